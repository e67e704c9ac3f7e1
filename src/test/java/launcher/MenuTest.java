package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Suite;

/** Launcher jobs 3 to 7, in English (the first language). */
public class MenuTest {

    /** Job 3: left/right and 4/6 browse the five games, More games and About, wrapping around. */
    @Test
    public void browseWrapsAround() {
        Suite s = Suite.start().menu();
        assertTrue(s.shows("Game A"));
        assertEquals(0xc850a0, s.pixel(120, 60));   // top image 5 for game 0
        int gameImage = s.pixel(120, 120);
        s.key(Suite.RIGHT);
        assertTrue(s.shows("Game B"));
        assertEquals(0x2850a0, s.pixel(120, 60));   // top image 1 for game 1
        assertNotEquals(gameImage, s.pixel(120, 120));
        s.key('6');
        assertTrue(s.shows("Game C"));
        s.key('4').key('4').key(Suite.LEFT);
        assertTrue(s.shows("About"));
        s.key(Suite.LEFT);
        assertTrue(s.shows("More games"));
        s.key(Suite.RIGHT).key(Suite.RIGHT);
        assertTrue(s.shows("Game A"));
    }

    /** Job 4: About shows the jar's version; holding down scrolls it. */
    @Test
    public void aboutShowsVersionAndScrolls() {
        Suite s = Suite.start().menu();
        s.key(Suite.LEFT);
        assertTrue(s.shows("Version 1.0.0"));
        s.press(Suite.DOWN).sleep(600).release(Suite.DOWN).sleep(200);
        assertFalse(s.shows("Version 1.0.0"));
        assertTrue(s.shows("Game E: more to come."));
        s.press(Suite.UP).sleep(1500).release(Suite.UP).sleep(200);
        assertTrue(s.shows("Version 1.0.0"));
    }

    /** Job 5: More games shows the portal text; select asks for the portal URL and ends the suite. */
    @Test
    public void moreGamesOpensPortalAndEnds() {
        Suite s = Suite.start().menu();
        s.key(Suite.LEFT).key(Suite.LEFT);
        assertTrue(s.shows("More games are waiting for you."));
        s.key(Suite.FIRE);
        assertTrue(s.waitUntil(() -> s.ended(), 3000));
        assertEquals("http://localhost:8080/portal", s.platformRequest());
    }

    /** Job 6: right soft asks to quit; right soft goes back; select quits. */
    @Test
    public void exitQuestion() {
        Suite s = Suite.start().menu();
        s.key(Suite.SOFT_RIGHT);
        assertTrue(s.shows("Do you want to quit?"));
        s.key(Suite.SOFT_RIGHT);
        assertTrue(s.inMenu());
        assertFalse(s.ended());
        s.key(Suite.SOFT_RIGHT).key(Suite.FIRE);
        assertTrue(s.waitUntil(() -> s.ended(), 3000));
        assertNull(s.platformRequest());
    }

    /** Back from the exit question on About, the left soft icon stays off (select does nothing there). */
    @Test
    public void noSelectIconOnAboutAfterExitQuestion() {
        Suite s = Suite.start().menu();
        assertEquals(0x00c800, s.pixel(15, 311));
        s.key(Suite.LEFT).key(Suite.SOFT_RIGHT).key(Suite.SOFT_RIGHT);
        assertTrue(s.shows("About"));
        assertNotEquals(0x00c800, s.pixel(15, 311));
    }

    /** Job 7: select on entry 4 (not startable as a game) brings the launcher back. */
    @Test
    public void entryThatCannotStartBringsLauncherBack() {
        Suite s = Suite.start();
        Object first = s.menu().current();
        s.enterGame(4);
        s.menu();
        assertNotEquals(first, s.current());
        assertEquals("Menu", s.current().getClass().getName());
        assertFalse(s.ended());
    }
}
