package appgame;

import static org.junit.Assert.*;

import harness.Suite;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Leaving app.game: more games and exit both end the suite. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuLeaveTest {

    // Job 6: the portal URL (on this machine) is requested and the suite ends.
    @Test public void a_moreGames() {
        final Suite s = MenuSteps.firstStart();
        MenuSteps.choose(s, 5);
        assertTrue(s.waitForText("Visit the portal for more games?", 3000));
        s.key(Suite.SOFT_LEFT);
        assertTrue(s.waitUntil(() -> s.ended(), 5000));
        assertEquals("http://localhost:8080/games", s.platformRequest());
    }

    // Job 7: exit asks first; no stays, yes ends the suite.
    @Test public void b_exit() {
        final Suite s = MenuSteps.toMainMenu(MenuSteps.enter());
        MenuSteps.choose(s, 7);
        assertTrue(s.waitForText("Exit the game?", 3000));
        s.key(Suite.SOFT_RIGHT);
        assertTrue(s.waitForText("Play", 3000));
        s.key(Suite.FIRE);
        assertTrue(s.waitForText("Exit the game?", 3000));
        s.key(Suite.SOFT_LEFT);
        assertTrue(s.waitUntil(() -> s.ended(), 5000));
        assertNull(s.platformRequest());
    }
}
