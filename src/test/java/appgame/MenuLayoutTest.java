/*
 * Checks MenuPanel and MenuItem layout by calling them directly in this JVM, after device() sets
 * up the emulator device, the screen size and a 64-slot image table once for the class. Each test
 * sets GameCanvas.texts itself, because items refer to texts by id. Tests that paint call blank()
 * first, so lit pixels can only come from paint and the translation left on g shows where the next
 * item would start.
 */
package appgame;

import static org.junit.Assert.*;

import app.game.GMIDlet;
import app.game.GameCanvas;
import app.game.MenuItem;
import app.game.MenuPanel;
import harness.Suite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** How menu panels lay out their text lines and items, called in this JVM. */
public class MenuLayoutTest {

    private static Image image;
    private static Graphics g;

    @BeforeClass public static void device() {
        Suite.start(); // the emulator's device gives the fonts and images
        GameCanvas.screenWidth = Suite.WIDTH;
        GameCanvas.screenHeight = Suite.HEIGHT;
        GMIDlet.images = new Image[64];
    }

    /**
     * The image is filled black (color 0), so any non-black pixel counted later was drawn by
     * paint; the same Graphics is set as GMIDlet.graphics as well as passed to paint.
     */
    static void blank() {
        image = Image.createImage(100, 100);
        g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 100);
        GMIDlet.graphics = g;
    }

    /**
     * Both texts contain a blank line, and each is expected to give three items with the blank
     * line counted as one, six in all: "Two" at index 2 and "Have fun" from text id 0 at index 5.
     */
    @Test public void aBlankLineKeepsTheTextAfterIt() {
        GameCanvas.texts = new String[] { "Rules\n\nHave fun" };
        MenuPanel p = new MenuPanel(200, 300, -1, -1);
        p.appendTextItem(2, -1, "One\n\nTwo");
        p.appendTextItem(2, 0, null);
        assertEquals(6, p.items.size());
        assertEquals("Two", ((MenuItem) p.items.elementAt(2)).content);
        assertEquals("Have fun", ((MenuItem) p.items.elementAt(5)).content);
    }

    /**
     * The 20-pixel view is narrower than the text, so startScroll must set the scroll direction to
     * -1.
     */
    @Test public void scrollingMeasuresTheTextThatIsDrawn() {
        GameCanvas.texts = new String[] { "A text far wider than the view" };
        MenuItem item = new MenuItem(0, 0, -1);
        item.index = 1;
        item.startScroll(20);
        assertEquals(-1, item.scrollDir);
    }

    @Test public void aStringVectorDrawsItsTextIds() {
        blank();
        GameCanvas.texts = new String[] { "WWW", "MMM" };
        MenuItem item = new MenuItem(8, new int[] { 0, 1 }, null);
        item.paint(g, 20);
        // After paint the translation is left at the item's bottom, posY plus getHeight2, where
        // the next item starts.
        assertEquals(item.posY + item.getHeight2(), g.getTranslateY());
        int[] px = new int[100 * 100];
        image.getRGB(px, 0, 100, 0, 0, 100, 100);
        int lit = 0;
        // The mask drops the alpha byte so only the colour decides whether a pixel is lit.
        for (int p : px) if ((p & 0xffffff) != 0) lit++;
        assertTrue("the texts are drawn", lit > 0);
    }

    /**
     * With an offset but no label text, paint must still move the translation down by the whole
     * item height.
     */
    @Test public void anOffsetWithoutLabelsSpacesTheNextItem() {
        blank();
        MenuItem item = new MenuItem(1, -1, (Object) "x");
        item.offset = 6;
        item.paint(g, 20);
        assertEquals(item.posY + item.getHeight2(), g.getTranslateY());
    }
}
