/*
 * Covers the first start: the language list and the sound prompt, then the vibration question
 * shown on the first Play. Both tests begin with the record stores deleted and use Steps to
 * restart the game and read the saved record.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Suite;

/** Jobs 1 and 3: language list, sound prompt, first-play question. */
public class FirstStartTest {

    /** Green pixels of the volume bar in the settings: (2 + 5 * volume) x 8. */
    static final int VOLUME_BAR = 0x40c040;

    @After
    public void end() {
        Steps.end();
    }

    @Before
    public void firstStart() {
        Locale.setDefault(Locale.ENGLISH);
        // Deleting the stores makes each test a true first start, with no saved language or
        // settings.
        Suite.deleteRecordStores();
    }

    /** Job 1: two languages, the choice is saved and not asked again; sound no / yes set the volume. */
    @Test
    public void languageThenSoundPrompt() throws Exception {
        Suite s = Steps.enter("Deutsch");
        assertTrue(s.shows("English"));
        s.save("game-language");
        s.key(Suite.DOWN).key(Suite.FIRE);
        Steps.wait(s, "Ton einschalten?");
        s.save("game-sound");
        assertEquals(2, Steps.record()[3]);
        s.key(Suite.DOWN).key(Suite.FIRE);
        Steps.wait(s, "Mehr Spiele");
        Steps.choose(s, 3);
        Steps.wait(s, "Lautstärke");
        // By the VOLUME_BAR formula, 2 × 8 pixels means volume 0 after answering no to sound.
        assertEquals(2 * 8, Steps.count(s, VOLUME_BAR));
        s.key(Suite.SOFT_RIGHT);
        Steps.wait(s, "Mehr Spiele");
        byte[] saved = Steps.record();
        assertEquals(0, saved[20]);
        assertEquals(0, saved[25]);

        // After the restart the language list is skipped, which shows the earlier choice was
        // saved.
        Steps.again(s, "Ton einschalten?");
        assertFalse(s.shows("English"));
        s.key(Suite.FIRE);
        Steps.wait(s, "Mehr Spiele");
        Steps.choose(s, 3);
        Steps.wait(s, "Lautstärke");
        // 17 × 8 pixels is (2 + 5 × 3) × 8, so answering yes sets volume 3.
        assertEquals(17 * 8, Steps.count(s, VOLUME_BAR));
        Steps.quit(s);
    }

    /** Job 3: the question is shown until answered; back leads to the main menu and stays there. */
    @Test
    public void firstPlayQuestionOnce() throws Exception {
        Suite s = Steps.firstStart();
        s.key(Suite.FIRE);
        Steps.wait(s, "Use vibration?");
        assertTrue(s.shows("Off") && s.shows("On") && s.shows("More info"));
        s.save("game-question");
        // Going back from the question reaches the main menu without the exit dialog.
        s.key(Suite.SOFT_RIGHT, 500);
        assertTrue(s.shows("More games"));
        assertFalse(s.shows("Quit the game?"));

        s.key(Suite.FIRE);
        Steps.choose(s, 2);
        Steps.wait(s, "Vibration: the phone shakes when lines clear.");
        s.save("game-more-info");
        s.key(Suite.SOFT_RIGHT);
        Steps.wait(s, "Use vibration?");
        s.key(Suite.UP).key(Suite.FIRE);
        Steps.wait(s, "New game");
        byte[] saved = Steps.record();
        assertEquals(1, saved[30]);
        assertEquals(0, saved[31]);

        // Play from the main menu now opens the game menu directly, since the question was
        // answered.
        s.key(Suite.SOFT_RIGHT);
        Steps.wait(s, "More games");
        s.key(Suite.FIRE);
        Steps.wait(s, "New game");
        assertFalse(s.shows("Use vibration?"));
        Steps.quit(s);
    }
}
