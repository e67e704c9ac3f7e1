/**
 * Shared constants of the launcher. Menu implements it and reads nothing from it yet.
 */
public interface Constants
{
}
