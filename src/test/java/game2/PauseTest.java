package game2;

import static game2.Steps.*;
import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

/** Issue 6 job 8: hiding the canvas (a call comes in) pauses a running exercise with the pause menu. */
public class PauseTest {

    @Test
    public void hidingPausesTheGame() throws Exception {
        Suite s = firstStart();
        choose(s, 0);                           // Play
        see(s, "Free training");
        choose(s, 0);
        see(s, "Practise any").key(OK);
        see(s, "Arithmetic");
        choose(s, 0);
        see(s, "Missing part");
        choose(s, 0);
        see(s, "Sums scroll by").key(OK);
        s.sleep(5000);                          // countdown, then the exercise runs
        assertFalse(s.shows("Continue"));
        s.current().getClass().getMethod("hideNotify").invoke(s.current());
        see(s, "Continue");
        assertTrue(s.shows("Pause") && s.shows("Quit"));
        s.save("game2-pause");
        s.key(OK);
        assertTrue(s.waitUntil(() -> !s.shows("Continue"), 3000));
    }
}
