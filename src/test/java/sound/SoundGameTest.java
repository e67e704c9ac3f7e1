/*
 * Enters the second game from the launcher and checks its screen, its frame rate, which player
 * plays each sound event and the stored sound level. Shared helpers live here and SoundEndTest
 * uses them too: enter waits for the game's screen, changes counts colour changes of the animated
 * pixel, started reads MicroEmulator's private player list, and savedOption reads the stored
 * level. Sound state is read through reflection on emulator fields, since the game itself shows
 * only text.
 */
package sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import harness.Suite;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The second game entered from the launcher: start, sounds and the sound option.
 */
public class SoundGameTest {

    /**
     * The top-left colours of frames 0, 1 and 2 of the animated record.
     */
    static final int RED = 0xff0000, GREEN = 0x00a000, BLUE = 0x0000ff;

    static Suite enter() {
        Suite s = Suite.start().enterGame(1);
        // The screen text is the failure message, so a failed start shows what was displayed
        // instead.
        assertTrue(s.text(), s.waitForText("# quit", 10000));
        return s;
    }

    /** Colour changes of the animated record's first pixel during ms. */
    static int changes(Suite s, int ms) {
        int n = 0;
        int last = s.pixel(5, 5);
        // Polls every 10 ms, so a frame that shows for less than that can be missed.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; s.sleep(10)) {
            int p = s.pixel(5, 5);
            if (p != last) {
                // Every new colour must be one of the three frame colours, so anything else drawn
                // over that pixel fails the test.
                assertTrue(Integer.toHexString(p), p == RED || p == GREEN || p == BLUE);
                n++;
                last = p;
            }
        }
        return n;
    }

    /** The started media player MicroEmulator holds, or null. */
    static Player started() throws Exception {
        // MicroEmulator keeps its players in a private static list; the first one in the STARTED
        // state is returned.
        Field f = MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        for (Object p : (List<?>) f.get(null)) {
            if (((Player) p).getState() == Player.STARTED) {
                return (Player) p;
            }
        }
        return null;
    }

    static byte[] savedOption() throws Exception {
        // Opened without create, so this throws when the game has not yet saved the option.
        RecordStore rs = RecordStore.openRecordStore("b_op", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        return r;
    }

    @Test
    public void startShowsImagesAndStringsAndRunsAtSixteenFrames() {
        Suite s = enter();
        assertTrue(s.shows("6-7 play event 6-7 once") && s.shows("Sound ") && s.shows("Playing"));
        assertFalse("the URL entry is data, not a line", s.shows("localhost"));
        // The grey of the single-frame record.
        assertEquals(0x808080, s.pixel(30, 10));
        s.save("sound-start");
        // Four loop passes per frame of the animated record: about 12 changes in 3 s at 16 fps.
        int n = changes(s, 3000);
        assertTrue("frame changes " + n, n >= 9 && n <= 14);
    }

    @Test
    public void eachEventPlaysItsSoundAndANewOneReplacesIt() throws Exception {
        Suite s = enter();
        s.key('3');
        assertTrue(s.text(), s.waitForText("Playing 3 4 5", 2000));
        Player midi = started();
        // iLoopCount is MicroEmulator's private field for the player's loop count.
        Field loop = midi.getClass().getDeclaredField("iLoopCount");
        loop.setAccessible(true);
        assertEquals("events 0..5 loop", -1, loop.getInt(midi));
        s.key('4');
        assertTrue(s.shows("Playing 3 4 5"));
        // Events 3, 4 and 5 share one sound, so key 4 keeps the same player running instead of
        // starting a new one.
        assertSame(midi, started());
        s.key('6');
        assertTrue(s.waitUntil(() -> !s.shows("Playing 3"), 2000));
        // Event 6 has another sound, so the MIDI player is closed rather than just stopped.
        assertEquals(Player.CLOSED, midi.getState());
        s.save("sound-event6");
        // Without an audio device the wav player fails and the sound is dropped; with one, it
        // plays once.
        Player wav = started();
        assertTrue(wav == null ? s.shows("Playing\n") : s.shows("Playing 6 7"));
        s.key('9');
        assertTrue(s.waitForText("Playing\n", 2000));
        assertNull(started());
    }

    @Test
    public void soundOptionStepsAppliesSavesAndIsRestored() throws Exception {
        Suite s = enter();
        assertTrue(s.shows("Sound 100"));
        s.key('3');
        assertTrue(s.waitForText("Playing 3 4 5", 2000));
        // Key 8 steps the level 100, off, 33, 66, and the record stores the step: off is 0 and 66
        // is 2.
        s.key('8');
        assertTrue(s.waitForText("Sound off", 2000));
        assertFalse("off stops the sound", s.shows("Playing 3"));
        assertArrayEquals(new byte[] { 0 }, savedOption());
        s.key('3').key('8');
        assertTrue(s.waitForText("Sound 33", 2000));
        assertFalse("nothing played while off", s.shows("Playing 3"));
        s.key('3').key('8');
        assertTrue(s.waitForText("Sound 66", 2000));
        assertTrue(s.shows("Playing 3 4 5"));
        assertArrayEquals(new byte[] { 2 }, savedOption());

        RecordStore rs = RecordStore.openRecordStore("b_op", false);
        // Writing 1 directly before the restart shows that the level shown (33) is read back from
        // the store rather than kept from the last step.
        rs.setRecord(1, new byte[] { 1 }, 0, 1);
        rs.closeRecordStore();
        s.restart();
        enter();
        assertTrue(s.text(), s.shows("Sound 33"));
    }
}
