/*
 * Opens the help and quotations from the play menu and checks a quotation's year and second page.
 * It then backs out to the main menu and opens About for the version.
 */
package game2;

import static game2.Steps.*;
import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

/** Issue 6 jobs 4 and 5: about text with the version, the play menu's help, the quotations. */
public class AboutTest {

    @Test
    public void aboutHelpAndQuotations() {
        Suite s = firstStart();
        choose(s, 0);                           // Play
        see(s, "Free training");
        choose(s, -1);                          // Help
        see(s, "Train a little").key(BACK);
        see(s, "Quotations");
        choose(s, -1);                          // Quotations
        see(s, "Imagination");
        // The failure message lists every text on screen.
        assertTrue(s.texts().toString(), s.shows("Year:  1929"));
        s.key(OK);
        see(s, "knowledge.");
        s.save("game2-quotation");
        s.key(BACK);
        see(s, "Imagination").key(BACK);
        see(s, "Quotations").key(BACK);
        see(s, "Main menu");
        choose(s, 5);                           // About
        see(s, "Version 1.0.0");
    }
}
