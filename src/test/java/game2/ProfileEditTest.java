package game2;

import static game2.Steps.*;
import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

/**
 * Issue 6 job 1: edit a profile (checked birth date), then delete it with confirmation. Issue 19:
 * with a later profile made on other choices, Edit opens on the profile's own gender, icon and
 * colour, and OK keeps them.
 */
public class ProfileEditTest {

    @Test
    public void editThenDelete() {
        Suite s = firstStart();
        choose(s, 1);
        see(s, "New profile");
        choose(s, 1);
        see(s, "Name").key(OK).key(GO_ON);
        see(s, "Birth date").type("02021985").key(GO_ON);
        for (String step : new String[] {"Gender", "Icon", "Colour"}) {
            see(s, step).key(Suite.RIGHT).key(OK);
        }
        see(s, "Train a little").key(OK);
        see(s, "Main menu");
        choose(s, 0);
        see(s, "Profiles");
        choose(s, -1);
        see(s, "Edit");
        choose(s, 1);
        see(s, "Name").key(OK).key(GO_ON);
        see(s, "Birth date").type("32").key(GO_ON);
        assertTrue("day 32 is refused", s.shows("Birth date"));
        s.key(Suite.DOWN).key(Suite.RIGHT).key(Suite.RIGHT).key(Suite.RIGHT).key(OK).key(OK);
        s.type("01").key(GO_ON);
        ownChoices(s);
        see(s, "ABA").key(OK);
        see(s, "Name").key(GO_ON);
        see(s, "Birth date").key(GO_ON);
        ownChoices(s);
        see(s, "ABA");
        choose(s, 1);
        see(s, "Delete this profile").key(OK);
        see(s, "New profile");
        assertFalse(s.shows("ABA"));
    }

    /** AB's gender, icon and colour (the first of each) are shown, then OK. */
    private static void ownChoices(Suite s) {
        String[] steps = {"Gender", "Female", "Icon", "Blue", "Colour", "Corners"};
        for (int i = 0; i < steps.length; i += 2) {
            see(s, steps[i]);
            assertTrue(steps[i] + ": " + s.texts(), s.shows(steps[i + 1]));
            s.key(OK);
        }
    }
}
