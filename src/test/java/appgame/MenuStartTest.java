package appgame;

import static org.junit.Assert.*;

import harness.Suite;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** app.game's first start, its profiles, and what comes back after a restart (in this order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuStartTest {

    private static Suite s;

    static boolean hasColor(Suite s, int rgb) {
        for (int y = 0; y < Suite.HEIGHT; y += 2)
            for (int x = 0; x < Suite.WIDTH; x += 2)
                if (s.pixel(x, y) == rgb) return true;
        return false;
    }

    // Job 1: splash, language choice, name editor, sound prompt, main menu.
    @Test public void a_firstStart() {
        s = MenuSteps.enter();
        assertTrue("splash", s.waitUntil(() -> s.pixel(120, 160) == 0x102818 && s.pixel(4, 4) == 0xFFFFFF, 3000));
        assertTrue("two flags", s.waitUntil(() -> hasColor(s, 0x283CA0) && hasColor(s, 0xC8AA14), 15000));
        s.save("appgame-language");
        s.key(Suite.FIRE);
        assertTrue(s.waitForText("Enter your name:", 3000));
        assertTrue(s.shows("JACK"));
        s.key(Suite.UP).key(Suite.RIGHT).key(Suite.DOWN); // JACK -> JACJ -> JACJA -> JACJB
        assertTrue(s.waitForText("JACJB", 2000));
        s.key(Suite.SOFT_LEFT);
        assertTrue(s.waitForText("Enable sound?", 3000));
        s.key(Suite.SOFT_LEFT);
        assertTrue(s.waitForText("High scores", 3000));
        s.save("appgame-main-menu");
        assertTrue(s.shows("Play") && s.shows("Profiles") && s.shows("Options") && s.shows("Exit"));
    }

    // Job 2: three slots; an empty one asks a name; a named one offers play as, rename, delete.
    @Test public void b_profiles() throws Exception {
        MenuSteps.choose(s, 1);
        assertTrue(s.waitForText("JACJB", 3000));
        assertEquals(2, s.texts().stream().filter(t -> t.equals("- empty -")).count());
        s.key(Suite.DOWN).key(Suite.FIRE);
        assertTrue(s.waitForText("Enter your name:", 3000));
        s.key(Suite.SOFT_LEFT); // stores JACK in slot 2 and plays as it
        assertTrue(s.waitUntil(() -> s.shows("JACK") && s.shows("JACJB"), 3000));
        s.key(Suite.UP).key(Suite.FIRE);
        assertTrue(s.waitForText("Play as", 3000));
        assertTrue(s.shows("Rename") && s.shows("Delete"));
        s.key(Suite.FIRE, 400); // back to slot 1: slot 2's and slot 1's progress packed and saved
        assertTrue(((byte[][]) MenuSteps.savedSlots()[1])[0].length > 1);
        s.key(Suite.FIRE).key(Suite.FIRE); // main menu (on Profiles) -> slots -> slot 1
        s.key(Suite.DOWN).key(Suite.DOWN).key(Suite.FIRE);
        assertTrue(s.waitForText("Delete this profile?", 3000));
        s.key(Suite.SOFT_LEFT); // yes: back to the slot's options
        assertTrue(s.waitForText("Play as", 3000));
        s.key(Suite.SOFT_RIGHT);
        assertTrue(s.waitForText("JACJB", 3000));
        s.key(Suite.SOFT_RIGHT, 400); // back saves
        Object[] slots = MenuSteps.savedSlots();
        assertArrayEquals(new String[] { "JACJB", "JACK", "" }, (String[]) slots[0]);
        assertArrayEquals(new byte[] { -1 }, ((byte[][]) slots[1])[0]);
    }

    // Job 10: after a restart the language and name are not asked again; names and options stay.
    @Test public void c_restart() throws Exception {
        s.key(Suite.DOWN).key(Suite.DOWN).key(Suite.FIRE); // Profiles -> Options
        assertTrue(s.waitForText("Computer speed", 3000));
        s.key(Suite.DOWN).key(Suite.DOWN).key(Suite.RIGHT).key(Suite.SOFT_RIGHT, 400);
        s = MenuSteps.toMainMenu(MenuSteps.enter());
        MenuSteps.choose(s, 1);
        assertTrue(s.waitUntil(() -> s.shows("JACJB") && s.shows("JACK"), 3000));
        s.key(Suite.SOFT_RIGHT, 400);
        s.key(Suite.DOWN).key(Suite.DOWN).key(Suite.FIRE);
        assertTrue(s.waitForText("Fast", 3000));
    }
}
