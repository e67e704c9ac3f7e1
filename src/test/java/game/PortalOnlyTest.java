/*
 * Rewrites the suite jar so its language file lists only English and a portal URL, then checks
 * that the main menu gains "More games" but has no "Share".
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Suite;

/** Job 2: the main menu with a portal URL only. */
public class PortalOnlyTest {

    @Test
    public void portalMainMenu() throws Exception {
        // This must run before the suite first starts, because it redirects build.dir to the
        // rewritten jar.
        Steps.useLangTxt("portal", "[lang]\nen,English\n[urls]\nportal=http://localhost:8080/portal\n");
        Suite s = Steps.enter("Enable sound?").key(Suite.FIRE);
        Steps.wait(s, "More games");
        assertTrue(s.shows("Play") && s.shows("Settings") && s.shows("Quit"));
        assertFalse(s.shows("Share"));
        Steps.quit(s);
    }
}
