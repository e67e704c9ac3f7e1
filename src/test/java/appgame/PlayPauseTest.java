/*
 * Pauses a quick game of variant 0 and continues it, then checks that one more key still changes
 * the table. After that it pauses again and quits through the pause menu back to the main menu,
 * and the suite must still be running.
 */
package appgame;

import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

public class PlayPauseTest {
    @Test public void continueThenQuitToTheMenu() {
        Suite s = VariantSteps.quick(0);
        assertTrue(s.waitUntil(() -> s.shows("0:All in") || s.shows("thinks..."), 5000));
        s.key(Suite.SOFT_LEFT);
        assertTrue(s.waitUntil(() -> s.shows("Continue") && s.shows("Main menu"), 3000));
        s.key(Suite.FIRE);
        // Back at the table, and the game goes on: the computer acts or the human's call counts.
        assertTrue(s.waitUntil(() -> s.shows("0:All in") || s.shows("Wins"), 8000));
        final String before = s.text();
        // After a result FIRE deals the next hand; otherwise '5' makes the human's call.
        s.key(s.shows("Wins") ? Suite.FIRE : '5');
        assertTrue(s.waitUntil(() -> !s.text().equals(before), 3000));
        s.key(Suite.SOFT_LEFT);
        assertTrue(s.waitForText("Main menu", 3000));
        // Three steps down from Continue, to the entry that asks "Quit this game?".
        MenuSteps.choose(s, 3);
        assertTrue(s.waitForText("Quit this game?", 3000));
        s.key(Suite.SOFT_LEFT);
        assertTrue(s.waitForText("High scores", 3000));
        assertFalse(s.ended());
    }
}
