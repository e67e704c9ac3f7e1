/*
 * Checks the game menu, help topics, history text and scores screen by driving the emulator with
 * keys and reading the shown texts. One test edits the saved record and restarts the game to make
 * Continue appear. Each test ends with Steps.end.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Suite;

/** Jobs 4, 6 and 7: game menu, help, history and scores. */
public class GameMenuTest {

    @After
    public void end() {
        Steps.end();
    }

    @Before
    public void english() {
        Locale.setDefault(Locale.ENGLISH);
    }

    /** Job 4: new game comes back to the game menu; continue shows once progress is saved. */
    @Test
    public void gameMenuAndContinue() throws Exception {
        Suite s = Steps.gameMenu();
        assertTrue(s.shows("Custom game") && s.shows("History") && s.shows("Scores"));
        assertFalse(s.shows("Continue"));
        // FIRE on New game returns to the game menu after 500 ms.
        s.key(Suite.FIRE, 500);
        assertTrue(s.shows("New game"));
        s.key(Suite.SOFT_RIGHT);
        Steps.wait(s, "More games");

        byte[] saved = Steps.record();
        // Setting byte 55 of the saved record to 1 before restarting makes the game menu show
        // Continue.
        saved[55] = 1;
        Steps.writeRecord(saved);
        Steps.again(s, "Enable sound?").key(Suite.FIRE);
        Steps.wait(s, "More games").key(Suite.FIRE);
        Steps.wait(s, "Continue");
        s.save("game-continue");
        s.key(Suite.FIRE, 500);
        assertTrue(s.shows("Continue"));
        Steps.quit(s);
    }

    /** Job 6: help shows the manifest's version; the topic list skips entry 4 and jumps to a topic. */
    @Test
    public void helpTopics() {
        Suite s = Steps.firstStart();
        Steps.choose(s, 4);
        Steps.wait(s, "Version 1.0.0");
        s.save("game-help");
        s.key(Suite.SOFT_LEFT);
        Steps.wait(s, "Controls");
        assertTrue(s.shows("Credits"));
        // The topic list leaves out this entry.
        assertFalse(s.shows("Two players"));
        s.save("game-topics");
        // UP then FIRE opens Credits, and its text must be the second string drawn on screen.
        s.key(Suite.UP).key(Suite.FIRE);
        Steps.wait(s, "Credits: placeholder texts and art.");
        assertEquals("Credits: placeholder texts and art.", s.texts().get(1));
        Steps.quit(s);
    }

    /** Job 7: the history text; the scores with level, lines and today's date. */
    @Test
    public void historyAndScores() {
        Suite s = Steps.gameMenu();
        Steps.choose(s, 2);
        Steps.wait(s, "Stack the falling pieces and clear full lines.");
        s.save("game-history");
        s.key(Suite.SOFT_RIGHT);
        Steps.wait(s, "New game");
        Steps.choose(s, 1);
        Steps.wait(s, "Level 2500 - Lines 11");
        assertTrue(s.shows("Level 1000 - Lines 6") && s.shows("Level 600 - Lines 3"));
        // The score lines carry today's date in d.M.yyyy form, built from the test machine's
        // clock.
        assertTrue(s.shows("Date " + new SimpleDateFormat("d.M.yyyy").format(new Date()) + " - "));
        s.save("game-scores");
        assertEquals(144, Steps.count(s, 0xffc800));
        assertEquals(144, Steps.count(s, 0xc0c0c0));
        s.key(Suite.SOFT_RIGHT);
        Steps.wait(s, "New game");
        Steps.quit(s);
    }
}
