/*
 * Holds two shared constant tables: flag values and three level resource paths.
 */
package app.game2;

public interface GameConfig
{
	int[] flagPowers = { 0, 1, 4, 8, 16, 32, 64, 128, 256, 512 };
	String[] levelFiles = { "/easy.bin", "/medium.bin", "/difficult.bin" };
}
