package appgame;

import static org.junit.Assert.*;

import harness.Suite;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** app.game's high scores, help, about, save code and options (in this order, one suite run). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    private static Suite s;

    // Job 3: five rows "rank. name score".
    @Test public void a_highScores() {
        s = MenuSteps.firstStart();
        MenuSteps.choose(s, 2);
        assertTrue(s.waitForText("5. ", 3000));
        for (int i = 1; i <= 5; i++) assertTrue(s.shows(i + ". "));
        assertTrue(s.shows("8000") && s.shows("1000"));
        s.save("appgame-high-scores");
        s.key(Suite.SOFT_RIGHT);
    }

    // Job 5: a help page, and About with the version from the manifest.
    @Test public void b_helpAndAbout() {
        MenuSteps.choose(s, 2); // High scores -> Help
        assertTrue(s.waitForText("Controls", 3000));
        assertTrue(s.shows("Liar's dice"));
        s.key(Suite.FIRE);
        assertTrue(s.waitUntil(() -> s.text().contains("Up/down choose"), 3000));
        s.key(Suite.SOFT_RIGHT).key(Suite.SOFT_RIGHT);
        MenuSteps.choose(s, 2); // Help -> About
        assertTrue(s.waitForText("Version: 1.0.0", 3000));
        assertTrue(s.shows("Card and dice pack"));
        assertFalse(s.shows("DEMO"));
    }

    // Job 8: #57* deletes the save; the profiles are empty again.
    @Test public void c_saveCode() {
        assertNotNull(MenuSteps.save());
        s.type("#57*");
        assertTrue(s.waitUntil(() -> MenuSteps.save() == null, 2000));
        s.key(Suite.SOFT_RIGHT);
        for (int i = 0; i < 5; i++) s.key(Suite.UP, 100); // About -> Profiles
        s.key(Suite.FIRE);
        assertTrue(s.waitForText("- empty -", 3000));
        assertEquals(3, s.texts().stream().filter(t -> t.equals("- empty -")).count());
        s.key(Suite.SOFT_RIGHT);
    }

    // Job 4: volume, language (texts reload), speed, fair deals; back saves them.
    @Test public void d_options() throws Exception {
        MenuSteps.choose(s, 2); // Profiles -> Options
        assertTrue(s.waitForText("II", 3000)); // sound was turned on at the first start
        s.key(Suite.RIGHT);
        assertTrue(s.waitForText("IIII", 1000));
        s.key(Suite.RIGHT);
        assertTrue(s.waitForText("IIIIII", 1000));
        s.key(Suite.RIGHT);
        assertTrue(s.waitUntil(() -> !s.shows("IIIIII") && s.texts().stream().filter(t -> t.equals("Off")).count() == 2, 1000));
        s.key(Suite.DOWN).key(Suite.RIGHT);
        assertTrue(s.waitForText("Deutsch", 3000));
        assertTrue(s.shows("Sprache") && s.shows("Ton"));
        s.key(Suite.DOWN).key(Suite.RIGHT);
        assertTrue(s.waitForText("Schnell", 1000));
        s.key(Suite.DOWN).key(Suite.RIGHT);
        assertTrue(s.waitForText("An", 1000));
        s.save("appgame-options");
        s.key(Suite.SOFT_RIGHT, 400);
        assertArrayEquals(new byte[] { 0, 0, 1, 1, 1 }, MenuSteps.savedSettings());
        assertTrue(s.waitForText("Spielen", 2000));
    }
}
