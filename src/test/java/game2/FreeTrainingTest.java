package game2;

import static org.junit.Assert.*;

import java.util.Vector;

import harness.Suite;
import org.junit.Test;

/**
 * Free training with CodeBreakerScreen: hints, pause menu, right and wrong answers moving the
 * difficulty row, a perfect run reaching 1000 with the record trophy and the best score, a digit
 * in the frame the second-digit wait runs out, and quitting from the pause menu.
 */
public class FreeTrainingTest {
    Game2 g;

    /** The hidden part of the current row {a, op, b, result, answer, hidden}: 0 result, 1 a, 2 b. */
    int answer() {
        Object cb = g.exercise();
        int[] row = (int[]) ((Vector) Game2.get(cb, "guesses")).elementAt(Game2.num(cb, "completed"));
        return row[new int[] {3, 0, 2}[row[5]]];
    }

    /** Waits for the digit entry of the next row, types value and waits until it is judged. */
    void answerRow(int value) {
        final Object cb = g.exercise();
        assertTrue(g.s.waitUntil(() -> Game2.num(cb, "state") == 1, 3000));
        final int done = Game2.num(cb, "completed");
        // Real frame time, as a second digit must come within 15 frames.
        g.fast = false;
        g.s.type("" + value);
        g.fast = true;
        assertTrue(g.s.waitUntil(() -> Game2.num(cb, "completed") > done, 3000));
    }

    /** A wrong first digit; then key '0' is latched and the 15-frame wait set to run out at once. */
    void timeoutWithKey(final Object cb) {
        assertTrue(g.s.waitUntil(() -> Game2.num(cb, "state") == 1, 3000));
        g.fast = false;
        g.s.type(answer() == 1 ? "2" : "1");
        assertTrue(g.s.waitUntil(() -> Game2.num(cb, "state") == 2, 1000));
        try {
            Object screen = g.s.current();
            screen.getClass().getField("keyLatch").setInt(screen, 256);
            java.lang.reflect.Field timeLeft = cb.getClass().getDeclaredField("timeLeft");
            timeLeft.setAccessible(true);
            timeLeft.setInt(cb, -1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        assertTrue(g.s.waitUntil(() -> Game2.num(cb, "state") == 1, 3000));
        g.s.sleep(300);
        g.fast = true;
    }

    /** Right soft pauses; a key that lands as a new round starts is cleared, so press again. */
    void pause(final Object cb) {
        for (int i = 0; i < 5 && !(Boolean) Game2.get(cb, "paused"); i++) {
            g.s.key(Suite.SOFT_RIGHT, 100);
            g.s.waitUntil(() -> (Boolean) Game2.get(cb, "paused"), 1000);
        }
        assertTrue((Boolean) Game2.get(cb, "paused"));
    }

    void enter(int slot) {
        g.choose(Game2.SLOTS[0], slot);
        assertEquals(5001, g.state());
    }

    @Test public void codeBreaker() {
        g = new Game2();
        g.play(0);
        assertEquals(5000, g.runTo(5000, 5000));
        g.choose("menuIndex", 0);

        // Mode 1 (slot 1): the hints from the intro, the countdown, then a pause and continue.
        enter(1);
        g.s.key(Suite.SOFT_RIGHT, 100);
        assertEquals(5013, g.state());
        g.s.key(Suite.FIRE, 100);
        assertTrue(g.waitState(5003, 5000));
        Object cb = g.exercise();
        assertEquals(1, Game2.num(cb, "mode"));
        pause(cb);
        g.s.key(Suite.FIRE, 100);
        final Object game = cb;
        assertTrue(g.s.waitUntil(() -> !(Boolean) Game2.get(game, "paused"), 2000));

        // A perfect run: every right answer moves the row up, to the last of the 10, and the
        // score reaches the top of the meter.
        for (int round = 1; round <= 20; round++) {
            answerRow(answer());
            assertEquals(Math.min(round, 9), Game2.num(cb, "position"));
        }
        assertTrue(g.waitState(5004, 5000));
        assertEquals(1000, g.flowInt("score"));
        assertEquals(5014, g.runTo(3000, 5014));
        assertEquals(5005, g.runTo(3000, 5005));
        assertEquals(1000, ((short[]) Game2.get(g.profile(), "grid"))[1]);

        // Mode 0 (slot 0): a wrong answer keeps the row at 0, a right one moves it up, a wrong one
        // down again; quitting from the pause menu leaves without a result.
        enter(0);
        g.s.key(Suite.FIRE, 100);
        assertTrue(g.waitState(5003, 5000));
        cb = g.exercise();
        answerRow(answer() + 1);
        assertEquals(0, Game2.num(cb, "position"));
        answerRow(answer());
        assertEquals(1, Game2.num(cb, "position"));
        answerRow(answer() + 1);
        assertEquals(0, Game2.num(cb, "position"));
        assertEquals(3, Game2.num(cb, "completed"));
        // The wait for a second digit runs out in the frame that a digit key comes: one answer.
        timeoutWithKey(cb);
        assertEquals(4, Game2.num(cb, "completed"));
        pause(cb);
        g.choose("actionIndex", 1);
        assertTrue(g.waitState(5005, 3000));
        assertEquals(0, ((short[]) Game2.get(g.profile(), "grid"))[0]);
    }
}
