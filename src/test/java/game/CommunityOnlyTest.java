/*
 * Starts the game with a language file whose urls section lists only a community address, and
 * checks that the main menu offers Share but no More games before quitting.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Suite;

/** Job 2: the main menu with a community URL only. */
public class CommunityOnlyTest {

    @Test
    public void communityMainMenu() throws Exception {
        Steps.useLangTxt("community", "[lang]\nen,English\n[urls]\ncommunity=http://localhost:8080/share?GID=7&g\n");
        Suite s = Steps.enter("Enable sound?").key(Suite.FIRE);
        Steps.wait(s, "Share");
        assertTrue(s.shows("Play") && s.shows("Settings") && s.shows("Quit"));
        assertFalse(s.shows("More games"));
        Steps.quit(s);
    }
}
