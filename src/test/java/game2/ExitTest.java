package game2;

import static game2.Steps.*;
import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

/** Issue 5 job 5, issue 6 job 7: the exit entry asks; back returns, yes ends the suite. */
public class ExitTest {

    @Test
    public void exitAsks() {
        final Suite s = firstStart();
        choose(s, -1);
        see(s, "really want").key(BACK);
        see(s, "Main menu");
        choose(s, 0);
        see(s, "really want").key(OK);
        assertTrue(s.waitUntil(() -> s.ended(), 5000));
    }
}
