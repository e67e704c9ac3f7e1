package app.game2;

/**
 * Constants shared by the screens and the exercises. Palettes are PNG PLTE bytes (RGB triplets)
 * for the 4-colour indexed images in /c/menu.bin; index 0 of the colours is the look before a
 * profile is chosen, 1..5 the profile's colour theme (icon 0..4).
 */
public interface GameData {
    byte[][] imageTemplates = {
        { (byte) 0x20, (byte) 0x50, (byte) 0x8c, (byte) 0x0c, (byte) 0x20, (byte) 0x40, (byte) 0x70, (byte) 0xa8, (byte) 0xe0, (byte) 0xff, (byte) 0xff, (byte) 0xff },
        { (byte) 0x2e, (byte) 0x7d, (byte) 0x32, (byte) 0x10, (byte) 0x30, (byte) 0x10, (byte) 0x80, (byte) 0xd0, (byte) 0x80, (byte) 0xff, (byte) 0xff, (byte) 0xff },
        { (byte) 0x9c, (byte) 0x2a, (byte) 0x2a, (byte) 0x40, (byte) 0x08, (byte) 0x08, (byte) 0xf0, (byte) 0x90, (byte) 0x80, (byte) 0xff, (byte) 0xff, (byte) 0xff },
        { (byte) 0xc0, (byte) 0x60, (byte) 0x10, (byte) 0x50, (byte) 0x20, (byte) 0x00, (byte) 0xff, (byte) 0xc0, (byte) 0x60, (byte) 0xff, (byte) 0xff, (byte) 0xff },
        { (byte) 0x5e, (byte) 0x35, (byte) 0x90, (byte) 0x20, (byte) 0x10, (byte) 0x40, (byte) 0xc0, (byte) 0xa0, (byte) 0xf0, (byte) 0xff, (byte) 0xff, (byte) 0xff }
    };

    /** Sprite type of the four background corner pieces per profile colour (0..4). */
    int[] colorSpriteTypes = { 7, 8, 9, 10, 11 };

    /** 0 menu music, 1..4 round music, 5 countdown beep. */
    String[] soundSources = { "m0", "m1", "m2", "m3", "m4", "beep" };

    /** Palette pages of the small font: page 1 is highlighted text. */
    byte[][] fontPath = { null, { (byte) 0xff, (byte) 0xd0, (byte) 0x40 } };

    int[] backgroundColors = { 0x1e3c78, 0x20508c, 0x2e7d32, 0x9c2a2a, 0xc06010, 0x5e3590 };

    int[] accentColors = { 0xf0c020, 0xa8e0ff, 0x80d080, 0xf09080, 0xffc060, 0xc0a0f0 };

    /** Row lengths of the name grid (40 characters), digit grid (11), icon and colour grids (5). */
    int[] letterRows = { 10, 10, 10, 10 };
    int[] digitRows = { 6, 5 };
    int[] iconRows = { 3, 2 };
    int[] colorRows = { 3, 2 };

    /** Frames of sprite type 14 shown for the icon and colour choices. */
    int[] iconIndices = { 0, 1, 2, 3, 4 };
    int[] colorIndices = { 5, 6, 7, 8, 9 };

    /** {x, y, w, h} on menu.bin image 20: top cap, body, bottom cap, separator, fill. */
    int[][] barTiles = { { 0, 0, 10, 5 }, { 0, 5, 10, 1 }, { 0, 6, 10, 10 }, { 0, 16, 10, 1 }, { 0, 17, 4, 1 } };

    /** Degrees 0..359 times 1000. */
    int[] cosTable = Trig.table(90);
    int[] sinTable = Trig.table(0);
    int[] angleScale = cosTable;

    final class Trig {
        static int[] table(int phase) {
            int[] t = new int[360];
            for (int d = 0; d < 360; d++) {
                t[d] = (int) Math.floor(1000 * Math.sin(Math.toRadians(d + phase)) + 0.5);
            }
            return t;
        }
    }
}
