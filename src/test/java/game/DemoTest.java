/*
 * Writes a language file with a bare demo header plus portal and community addresses, then goes
 * past the sound prompt and the vibration question. It checks that the menus drop Share, More
 * games, Custom game and History, and that the record store's name ends in _demo.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Suite;

/** Jobs 2 and 10: a [demo] header in lang.txt, even bare, gives the demo menus and a store of its own. */
public class DemoTest {

    @Test
    public void demoMenus() throws Exception {
        Steps.useLangTxt("demo", "[lang]\nen,English\n[demo]\n[urls]\nportal=http://localhost:8080/portal\n"
                + "community=http://localhost:8080/share?GID=7&g\n");
        Suite s = Steps.enter("Enable sound?").key(Suite.FIRE);
        Steps.wait(s, "Play");
        assertTrue(s.shows("Settings") && s.shows("Help") && s.shows("Quit"));
        assertFalse(s.shows("Share") || s.shows("More games"));
        s.key(Suite.FIRE);
        Steps.wait(s, "Use vibration?").key(Suite.FIRE);
        Steps.wait(s, "New game");
        assertTrue(s.shows("Scores"));
        assertFalse(s.shows("Custom game") || s.shows("History"));
        assertTrue(Steps.storeName().endsWith("_demo"));
        Steps.quit(s);
    }
}
