/*
 * Drives the second game through pause and resume, then through the keys that leave it. Each test
 * enters the game with SoundGameTest.enter; pausing is judged by counting changes in the animated
 * pixel with SoundGameTest.changes.
 */
package sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Suite;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The second game entered from the launcher: pause and resume, the URL and quit.
 */
public class SoundEndTest {

    @Test
    public void pauseStopsThePictureAndResumeBringsItBack() throws Exception {
        Suite s = SoundGameTest.enter();
        // The animation must be running before the pause, or the zero count afterwards would prove
        // nothing.
        assertTrue(SoundGameTest.changes(s, 1000) > 0);
        MIDletBridge.getMIDletAccess().pauseApp();
        // Gives the pause time to take effect before counting starts.
        s.sleep(200);
        assertEquals("paused", 0, SoundGameTest.changes(s, 1200));
        // As MicroEmulator resumes the MIDlet when its window is restored.
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("resumed", SoundGameTest.changes(s, 1200) > 0);
    }

    @Test
    public void urlIsRequestedThenTheSuiteEnds() {
        Suite s = SoundGameTest.enter();
        s.key('*');
        assertTrue(s.waitUntil(() -> s.ended(), 5000));
        // '*' requests the game's URL and then ends the suite; '#' below ends it with no request.
        assertEquals("http://localhost/", s.platformRequest());
    }

    @Test
    public void quitEndsTheSuite() {
        Suite s = SoundGameTest.enter();
        s.key('#');
        assertTrue(s.waitUntil(() -> s.ended(), 5000));
        assertNull(s.platformRequest());
    }
}
