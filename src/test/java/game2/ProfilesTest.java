/*
 * Walks from first start into the profile list, backs out of the name step through its help,
 * creates a second profile, then restarts to check that the chooser lists both and that picking
 * one reaches the main menu.
 */
package game2;

import static game2.Steps.*;
import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

/** Issue 6 job 1: the profile list, creating a second profile with step help, the chooser at start. */
public class ProfilesTest {

    @Test
    public void listCreateAndChooser() {
        Suite s = firstStart();
        choose(s, 1);
        see(s, "New profile");
        assertTrue(s.shows("AB") && s.shows("Last: 0"));
        choose(s, 1);
        see(s, "Name").key(BACK);
        see(s, "Pick the letters").key(BACK);
        newProfile(s, 1, "02021985");
        see(s, "Train a little").key(OK);
        see(s, "Main menu");
        again(s);
        see(s, "Last: 0");
        assertTrue("chooser lists both: " + s.texts(), s.shows("AB") && s.shows("A"));
        s.save("game2-profile-chooser");
        choose(s, 1);
        see(s, "Main menu");
    }
}
