package game2;

import static game2.Steps.*;
import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

/** Issue 5, jobs 3 and 4: first run to the main menu; the sound prompt at every start. */
public class FirstRunTest {

    @Test
    public void firstRunThenSoundPromptAgain() {
        Suite s = firstStart();
        for (String entry : new String[] {"Play", "Profiles", "Community", "Portal", "Options"}) {
            assertTrue(entry + " in " + s.texts(), s.shows(entry));
        }
        s.save("game2-main-menu");
        s.restart().enterGame(2);
        see(s, "play with").key(BACK);
        see(s, "Main menu");
    }
}
