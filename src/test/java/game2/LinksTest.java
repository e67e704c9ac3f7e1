/*
 * Drives the game from first start into the Extras and main-menu link screens, checking that each
 * one's OK ends the suite and leaves a platform request.
 */
package game2;

import static game2.Steps.*;
import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

/** Issue 6 job 6: more games, community and portal pages request their URL and end the suite. */
public class LinksTest {

    @Test
    public void linksOpenUrlsAndEnd() {
        final Suite s = firstStart();
        choose(s, 0);                           // Play
        see(s, "Extras");
        choose(s, 4);
        see(s, "More games");
        choose(s, 1);
        see(s, "games on the").key(OK);
        // The suite must have ended before the request is read; for the community link only the
        // prefix up to id= is compared, so what follows it is not checked.
        assertTrue(s.waitUntil(() -> s.ended(), 5000));
        assertTrue(s.platformRequest(), s.platformRequest().startsWith("http://localhost:8080/community?GID=1&id="));
        again(s);
        see(s, "Main menu");
        choose(s, 3);                           // Portal
        see(s, "waiting on the").key(OK);
        assertTrue(s.waitUntil(() -> s.ended(), 5000));
        assertEquals("http://localhost:8080/portal", s.platformRequest());
    }
}
