/*
 * Drives the custom-game editor reached from the game menu through its rows: piece slots, a speed
 * choice, a delay value and a rounds value. It checks each shown value after single taps and after
 * keys held for set times.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

import harness.Suite;

/** Job 8: the custom-game editor. */
public class EditorTest {

    @Before
    public void english() {
        Locale.setDefault(Locale.ENGLISH);
    }

    /** Job 8: slots with recoloured pieces, values, delay 10..1000 held, rounds down to 1. */
    @Test
    public void customGameEditor() {
        Suite s = Steps.gameMenu();
        Steps.choose(s, 1);
        Steps.wait(s, "Piece");
        int[] pieces = {0xe03030, 0x30c030, 0x3060f0, 0xf0d020};
        for (int slot = 0; slot < 5; slot++) {
            // The four colours repeat every four slots, so slot 4 checks the first colour again,
            // and each piece must cover 256 pixels.
            assertEquals("slot " + slot, 256, Steps.count(s, pieces[slot % 4]));
            if (slot == 1) {
                s.save("game-editor");
            }
            s.key(Suite.RIGHT);
        }
        s.key(Suite.DOWN);
        assertTrue(s.shows("Slowest"));
        s.key(Suite.RIGHT);
        assertTrue(s.shows("Slow"));
        s.key(Suite.LEFT).key(Suite.LEFT);
        assertTrue(s.shows("Fastest"));
        s.key(Suite.DOWN);
        assertTrue(s.shows("120"));
        s.key(Suite.RIGHT);
        assertTrue(s.shows("130"));
        // Holding LEFT for 1.2 s takes the delay from 130 to 10, and holding RIGHT for 7 s reaches
        // MAX. Later, holding LEFT for 600 ms brings the rounds from 4 down to 1.
        s.press(Suite.LEFT).sleep(1200).release(Suite.LEFT).sleep(200);
        assertTrue(s.shows("10"));
        s.press(Suite.RIGHT).sleep(7000).release(Suite.RIGHT).sleep(200);
        assertTrue(s.shows("MAX"));
        s.key(Suite.DOWN);
        assertTrue(s.shows("4"));
        s.press(Suite.LEFT).sleep(600).release(Suite.LEFT).sleep(200);
        assertTrue(s.shows("1"));
        s.key(Suite.FIRE);
        Steps.wait(s, "New game");
        Steps.quit(s);
    }
}
