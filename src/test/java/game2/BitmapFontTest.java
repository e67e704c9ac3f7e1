package game2;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game2.BitmapFont;
import harness.Suite;
import org.junit.Test;

/** app.game2's text: a bitmap font drawing a string, and lines broken to a width (BitmapFont). */
public class BitmapFontTest {
    static void set(BitmapFont f, String name, Object value) throws Exception {
        Field field = BitmapFont.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(f, value);
    }

    /** A character the font lacks is drawn with the system font, also right after a glyph. */
    @Test public void missingCharacterFollowsAGlyph() throws Exception {
        Suite.start();
        // The font has one glyph, 'A': a red 4x4 square above the baseline.
        BitmapFont f = new BitmapFont();
        set(f, "charset", "A");
        set(f, "glyphParts", new int[][] {{0, 0, -4}});
        set(f, "glyphRects", new int[][] {{0, 0, 4, 4}});
        set(f, "charAdvances", new int[] {5});
        set(f, "lineHeight", 12);
        set(f, "baseline", 9);
        int[] red = new int[16];
        java.util.Arrays.fill(red, 0xff0000);
        set(f, "pageImages", new Image[] {Image.createRGBImage(red, 4, 4, false)});
        set(f, "loaded", true);
        Image img = Image.createImage(40, 40);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        f.drawString(g, "AW", 0, 0, 20);
        int[] px = new int[40 * 40];
        img.getRGB(px, 0, 40, 0, 0, 40, 40);
        assertEquals(0xff0000, px[5 * 40] & 0xffffff);
        int lit = 0;
        for (int i = 0; i < px.length; i++) {
            lit += i % 40 >= 5 && (px[i] & 0xffffff) != 0 ? 1 : 0;
        }
        assertTrue("the W after the A", lit > 10);
    }

    /** A character wider than the line gets a line of its own. */
    @Test(timeout = 20000) public void characterWiderThanTheLine() {
        Suite.start();
        assertArrayEquals(new String[] {"a", "b"}, new BitmapFont().wrapText("ab", 1));
    }
}
