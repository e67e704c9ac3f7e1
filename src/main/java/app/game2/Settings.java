package app.game2;

// Sprite decoding switches. paletteSkipCount decodes that many sprite images without the profile
// palette before the palette applies; 0 applies it always.
public final class Settings
{
    public static int paletteSkipCount = 0;
}
