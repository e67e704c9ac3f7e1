package game2;

import static game2.Steps.*;
import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

/** Issue 6 job 1: edit a profile (checked birth date), then delete it with confirmation. */
public class ProfileEditTest {

    @Test
    public void editThenDelete() {
        Suite s = firstStart();
        choose(s, 1);
        see(s, "New profile");
        choose(s, 0);
        see(s, "Edit");
        choose(s, 1);
        see(s, "Name").key(OK).key(GO_ON);
        see(s, "Birth date").type("32").key(GO_ON);
        assertTrue("day 32 is refused", s.shows("Birth date"));
        s.key(Suite.DOWN).key(Suite.RIGHT).key(Suite.RIGHT).key(Suite.RIGHT).key(OK).key(OK);
        s.type("01").key(GO_ON);
        see(s, "Gender").key(OK);
        see(s, "Icon").key(OK);
        see(s, "Colour").key(OK);
        see(s, "ABA");
        choose(s, 1);
        see(s, "Delete this profile").key(OK);
        see(s, "Welcome");
        assertFalse(s.shows("ABA"));
    }
}
