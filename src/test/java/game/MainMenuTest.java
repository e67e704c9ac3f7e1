package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Suite;

/** Jobs 2 and 9 with the shipped lang.txt (portal and community URLs): the ways the main menu ends the suite. */
public class MainMenuTest {

    @After
    public void end() {
        Steps.end();
    }

    @Before
    public void english() {
        Locale.setDefault(Locale.ENGLISH);
    }

    /** Job 2: the full main menu; the exit dialog's no goes back, yes ends; the menu's quit ends. */
    @Test
    public void mainMenuExitDialogAndQuit() {
        Suite s = Steps.firstStart();
        for (String item : new String[] {"Play", "Share", "More games", "Settings", "Help", "Quit"}) {
            assertTrue(item, s.shows(item));
        }
        s.save("game-main");
        s.key(Suite.SOFT_RIGHT);
        Steps.wait(s, "Quit the game?");
        s.save("game-exit");
        s.key(Suite.FIRE);
        Steps.wait(s, "More games");
        s.key(Suite.SOFT_RIGHT);
        Steps.wait(s, "Quit the game?");
        s.key(Suite.UP).key(Suite.FIRE);
        assertTrue(s.waitUntil(s::ended, 3000));

        Steps.again(s, "Enable sound?").key(Suite.FIRE);
        Steps.wait(s, "More games");
        Steps.choose(s, 5);
        assertTrue(s.waitUntil(s::ended, 3000));
    }

    /** Job 9: the portal page asks for the portal URL and ends the suite. */
    @Test
    public void portalPage() {
        Suite s = Steps.firstStart();
        Steps.choose(s, 2);
        Steps.wait(s, "More games are waiting on the portal.");
        s.save("game-portal");
        s.key(Suite.SOFT_LEFT);
        assertTrue(s.waitUntil(s::ended, 3000));
        assertEquals("http://localhost:8080/portal", s.platformRequest());
    }

    /** Job 9: sharing asks for the community URL with the saved seed and the checksum of the top level. */
    @Test
    public void sharePage() throws Exception {
        Suite s = Steps.firstStart();
        Steps.choose(s, 1);
        Steps.wait(s, "Share your best level with the community.");
        s.key(Suite.SOFT_LEFT);
        assertTrue(s.waitUntil(s::ended, 3000));
        Matcher m = Pattern.compile("http://localhost:8080/share\\?GID=7&g=([0-9a-f]{32})&l=en&s=([0-9a-f]+)")
                .matcher(s.platformRequest());
        assertTrue(s.platformRequest(), m.matches());
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(Steps.record()));
        in.readInt();
        long time = in.readLong();
        String seed = String.format("%016x%08x%08x", time, in.readInt(), in.readInt());
        assertEquals(seed, m.group(1));
        // the key: the generator seeded from the seed's first 16 digits, stepped GID = 7 times
        int state = (int) (time << 4) + 19760418;
        int mul = state * state * 3 + state;
        int inc = state * state * 7 + state;
        for (int i = 0; i < 7; i++) {
            state = (state * mul + inc) >> 4;
        }
        int value = 2500 ^ state;
        int check = 256 - ((value & 0xff) + (value >> 8 & 0xff) + (value >> 16 & 0xff) + (value >>> 24) & 0xff) & 0xff;
        assertEquals(String.format("%02x", check) + Integer.toHexString(value), m.group(2));
    }
}
