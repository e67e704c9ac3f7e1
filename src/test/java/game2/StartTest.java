package game2;

import static game2.Steps.*;
import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

/** Issue 5, jobs 1 and 2: splash, logo, loading; the language choice at first start. */
public class StartTest {

    /** Job 1: splash (dark blue), the white logo, then loading ends on the first screen. */
    @Test
    public void splashLogoLoading() {
        final Suite s = enter(true);
        assertTrue("splash", s.waitUntil(() -> s.pixel(2, 2) == 0x1848bb, 5000));
        assertTrue("logo", s.waitUntil(() -> s.pixel(2, 2) == 0xffffff, 5000));
        see(s, "Deutsch");
    }

    /** Job 2: two languages offered; after choosing one, the texts are that language's. */
    @Test
    public void languageChoice() {
        Suite s = enter(true);
        see(s, "Deutsch");
        assertTrue(s.shows("English"));
        s.key(Suite.DOWN).key(OK);
        see(s, "Mit Ton spielen?");
        s.save("game2-language-de");
    }
}
