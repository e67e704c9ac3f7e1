/*
 * Drives the fourth game's settings screen and checks the screen pixels and the bytes of record 1
 * in the game's "d_" store. The first test checks these on the screen, after leaving it, and after
 * a restart that keeps the stores. The second test hides the game behind a Form and checks that
 * the first key after it shows again does not move the list cursor. Each test begins with
 * firstStart, which deletes the record stores, and end() quits any game still running.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.Suite;

/** Jobs 5 and 10: settings saved when leaving and loaded at the next start; pause and resume. */
public class SettingsTest {

    /**
     * These are exact RGB values counted with Steps.count. Which of them covers 64 pixels shows
     * the effects row's state.
     */
    static final int EFFECTS_ON = 0xffd020, EFFECTS_OFF = 0x808080;

    @After
    public void end() {
        Steps.end();
    }

    @Before
    public void english() {
        Locale.setDefault(Locale.ENGLISH);
    }

    @Test
    public void settingsSavedAndLoaded() throws Exception {
        Suite s = Steps.firstStart();
        // This goes three rows down the main menu; the wait for "Vibration" confirms that the
        // settings screen is open.
        Steps.choose(s, 3);
        Steps.wait(s, "Vibration");
        assertTrue(s.shows("Off") && s.shows("Normal") && s.shows("English"));
        s.key(Suite.RIGHT);
        assertTrue(s.shows("On"));
        s.key(Suite.DOWN);
        assertEquals(64, Steps.count(s, EFFECTS_ON));
        s.key(Suite.RIGHT);
        assertEquals(64, Steps.count(s, EFFECTS_OFF));
        // The last LEFT is held for 400 ms, which leaves 2 * 8 = 16 volume-bar pixels, against 7 *
        // 8 = 56 after RIGHT is held later.
        s.key(Suite.DOWN).key(Suite.LEFT).key(Suite.LEFT).key(Suite.LEFT, 400);
        assertEquals(2 * 8, Steps.count(s, FirstStartTest.VOLUME_BAR));
        // Byte 30 is still 0 here, because nothing is written while the screen stays open.
        assertEquals(0, Steps.record()[30]);
        // Leaving with the right soft key writes the record, so the bytes can be checked once the
        // main menu shows.
        s.key(Suite.SOFT_RIGHT);
        Steps.wait(s, "More games");
        byte[] saved = Steps.record();
        assertEquals(0, saved[20]);
        assertEquals(0, saved[25]);

        s.key(Suite.FIRE);
        Steps.wait(s, "Vibration");
        s.key(Suite.RIGHT, 400);
        assertEquals(7 * 8, Steps.count(s, FirstStartTest.VOLUME_BAR));
        s.key(Suite.DOWN).key(Suite.RIGHT);
        assertTrue(s.shows("Hard"));
        s.key(Suite.DOWN).key(Suite.RIGHT);
        Steps.wait(s, "Optionen");
        assertTrue(s.shows("Deutsch"));
        s.save("game-settings");
        s.key(Suite.SOFT_RIGHT);
        Steps.wait(s, "Mehr Spiele");
        saved = Steps.record();
        // After the second leave, bytes 3, 20, 21, 25, 29 and 30 all hold the new choices.
        assertEquals(2, saved[3]);
        assertEquals(1, saved[20]);
        assertEquals(0, saved[21]);
        assertEquals(1, saved[25]);
        assertEquals(2, saved[29]);
        assertEquals(1, saved[30]);

        // The record stores survive the restart, so the German prompt proves that the language was
        // loaded.
        Steps.again(s, "Ton einschalten?").key(Suite.FIRE);
        Steps.wait(s, "Mehr Spiele");
        Steps.choose(s, 3);
        Steps.wait(s, "Lautstärke");
        assertTrue(s.shows("An") && s.shows("Schwer") && s.shows("Deutsch"));
        assertEquals(64, Steps.count(s, EFFECTS_OFF));
        assertEquals(7 * 8, Steps.count(s, FirstStartTest.VOLUME_BAR));
        Steps.quit(s);
    }

    /** Hiding the game pauses it; the first key after only resumes, the next one acts. */
    @Test
    public void pauseOnHideResumeOnKey() {
        Suite s = Steps.firstStart();
        int row = cursorY(s);
        // Making a Form current hides the game canvas. Each 300 ms sleep gives the hide and show
        // time to reach the game.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable game = display.getCurrent();
        display.setCurrent(new Form("call"));
        s.sleep(300);
        display.setCurrent(game);
        s.sleep(300);
        s.key(Suite.DOWN);
        // The first DOWN only resumes the game, so the cursor stays on its row.
        assertEquals(row, cursorY(s));
        s.key(Suite.DOWN);
        assertTrue(cursorY(s) > row);
        Steps.quit(s);
    }

    /** The y of the list cursor (the arrow at x 10..17). */
    private static int cursorY(Suite s) {
        // This scans column 12 from y 60 to 299 and returns the first row of the exact cursor
        // colour, or -1 if none matches.
        for (int y = 60; y < 300; y++) {
            if (s.pixel(12, y) == 0xffe060) {
                return y;
            }
        }
        return -1;
    }
}
