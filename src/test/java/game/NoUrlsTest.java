package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Suite;

/** Job 2: the main menu without portal and community URLs; one language: no list, no language row. */
public class NoUrlsTest {

    @Test
    public void plainMainMenu() throws Exception {
        Steps.useLangTxt("nourls", "[lang]\nen,English\n");
        Suite s = Steps.enter("Enable sound?").key(Suite.FIRE);
        Steps.wait(s, "Play");
        assertTrue(s.shows("Settings") && s.shows("Help") && s.shows("Quit"));
        assertFalse(s.shows("Share") || s.shows("More games"));
        Steps.choose(s, 1);
        Steps.wait(s, "Difficulty");
        assertFalse(s.shows("Language"));
        Steps.quit(s);
    }
}
