package game2;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** What an exercise asks about can be read on the 240x320 screen (issue 21). */
public class ReadableTest {
    /** Chooses exercise (group, slot) in free training and waits for its intro (5001). */
    static Game2 intro(int group, int slot) {
        Game2 g = new Game2();
        g.play(0);
        assertEquals(5000, g.runTo(5000, 5000));
        g.choose("menuIndex", group);
        g.choose(Game2.SLOTS[group], slot);
        assertTrue(g.waitState(5001, 3000));
        return g;
    }

    /** Goes on from the intro to the exercise, once its state is st. */
    static Object play(Game2 g, int st) {
        // At full speed the first state can pass before the test looks.
        g.fast = false;
        assertEquals(5003, g.runTo(15000, 5003));
        Object ex = g.exercise();
        assertTrue(g.s.waitUntil(() -> Game2.num(ex, "state") == st, 5000));
        g.s.sleep(300);
        return ex;
    }

    static int count(BufferedImage img, int rgb, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                n += (img.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /** Groups: the intro fits the four lines of its box. */
    @Test public void groupsIntro() {
        Game2 g = intro(2, 3);
        assertTrue(((String[]) Game2.get(g.flow(), "lines")).length <= 4);
    }

    /** Missing part: the digits of the row being answered show on its white band. */
    @Test public void answerRow() {
        Game2 g = intro(0, 0);
        play(g, 1);
        g.s.type("7");
        BufferedImage img = g.s.screen();
        int y = 30;
        while (y < 300 && count(img, 0xffffff, y, y + 18) < 18 * 200) {
            y++;
        }
        assertTrue("white band", y < 300);
        assertTrue("digits on the band", count(img, 0x000000, y, y + 18) > 20);
    }

    /** Pairs: in the preview, cards of different symbols look different. */
    @Test public void pairs() {
        Game2 g = intro(1, 2);
        Object ex = play(g, 6);
        int[][] cards = (int[][]) Game2.get(ex, "cardStates");
        assertEquals("first level: 2 by 2", 4, cards.length);
        // Cells are 29 by 39 px, centred (MemoryGame.drawBoard); card 0 against one of another symbol.
        int ox = (240 - 58) / 2, oy = (Game2.num(ex, "screenHeight") - 78) / 2;
        int other = cards[1][0] != cards[0][0] ? 1 : 2;
        BufferedImage img = g.s.screen();
        assertFalse(same(img, ox + 4, oy + 4, img, ox + 29 * (other % 2) + 4, oy + 39 * (other / 2) + 4));
    }

    /** True or false: the equations, the one under the column marker too, show on the panel. */
    @Test public void trueOrFalse() {
        Game2 g = intro(0, 4);
        Object ex = play(g, 1);
        BufferedImage img = g.s.screen();
        int panelY = Game2.num(ex, "panelY");
        assertTrue("equations", count(img, 0x000000, 24, panelY) > 20);
        assertTrue("marked column", count(img, 0x30a030, 24, panelY) > 20);
    }

    /** Sum up: the strip and the picks lie below the board, the board's lower row stays whole. */
    @Test public void sumUp() {
        Game2 g = intro(0, 3);
        play(g, 1);
        // First board: 2 by 2 cells 28 by 19 px apart from (100, 111); the lower left cell's left edge.
        for (int y = 130; y < 146; y++) {
            assertEquals("y " + y, 0xffffff, g.s.pixel(100, y));
        }
    }

    /** Duplicates: the card under the cursor shows as it does without the cursor. */
    @Test public void cursor() {
        Game2 g = intro(2, 4);
        Object ex = play(g, 7);
        // First level: 2 by 2 cards 29 px apart, centred (MemoryMatchScene.drawGrid); the cursor starts on card 0.
        int x = 91 + 4, y = (Game2.num(ex, "screenHeight") - 58) / 2 + 4;
        BufferedImage on = g.s.screen();
        g.s.key(harness.Suite.RIGHT, 300);
        assertTrue(same(on, x, y, g.s.screen(), x, y));
    }

    /** Find the pattern: "Remember!" reads on its banner (/c/s21, Runners and Out of view too), no box crosses it. */
    @Test public void banner() {
        Game2 g = intro(1, 3);
        Object ex = play(g, 6);
        // The words come once the banner's animation has run (ShuffleScene.drawTitle).
        Object title = ((Object[]) Game2.get(ex, "titleSprite"))[0];
        assertTrue(g.s.waitUntil(() -> ticked(title), 5000));
        g.s.sleep(200);
        BufferedImage img = g.s.screen();
        int y = Game2.num(ex, "screenHeight") / 2 - 63;
        for (int x = 60; x < 180; x++) {
            assertNotEquals("x " + x, 0xffffff, img.getRGB(x, y) & 0xffffff);
        }
    }

    static boolean ticked(Object sprite) {
        try {
            return (Boolean) sprite.getClass().getMethod("isTickComplete").invoke(sprite);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean same(BufferedImage a, int x0, int y0, BufferedImage b, int x1, int y1) {
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                if (a.getRGB(x0 + x, y0 + y) != b.getRGB(x1 + x, y1 + y)) {
                    return false;
                }
            }
        }
        return true;
    }
}
