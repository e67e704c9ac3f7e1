package game2;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import app.game2.GameBase;
import org.junit.Test;

/**
 * The scoring rules every exercise shares (GameBase): the difficulty row, the hit ratio and the
 * time between the exercise's bounds make a score of 0..1000.
 */
public class ScoringTest {
    static GameBase game(int choices, int rounds, int min, int max) {
        GameBase g = new GameBase();
        g.setChoicesAndRounds(choices, rounds);
        g.setScoreRange(min, max);
        g.resetStartTime();
        return g;
    }

    /** Ends the session as if it had lasted tenths tenths of a second. */
    static void end(GameBase g, long tenths) throws Exception {
        g.stampEndTime();
        Field start = GameBase.class.getDeclaredField("startTime");
        start.setAccessible(true);
        Field end = GameBase.class.getDeclaredField("endTime");
        end.setAccessible(true);
        start.setLong(g, end.getLong(g) - tenths * 100);
    }

    @Test public void perfectRunReachesTheTop() throws Exception {
        // CodeBreaker's 40 rounds on 10 rows: the row stops at the last one, and so does the best case.
        GameBase g = game(10, 40, 400, 2600);
        for (int i = 1; i <= 40; i++) {
            assertEquals(Math.min(i, 9), g.recordAnswer(true));
        }
        assertTrue(g.isComplete());
        end(g, 399);
        assertEquals(1000, g.getScore());
    }

    @Test public void wrongAnswersLowerRowAndScore() throws Exception {
        GameBase g = game(5, 5, 700, 2800);
        assertEquals(0, g.recordAnswer(false));
        assertEquals(1, g.recordAnswer(true));
        assertEquals(2, g.recordAnswer(true));
        assertEquals(1, g.recordAnswer(false));
        assertFalse(g.isComplete());
        assertEquals(2, g.recordAnswer(true));
        assertTrue(g.isComplete());
        end(g, 100);
        // Rows 1+2+2 of the best 1+2+3+4+4, times 3 right of 5.
        assertEquals(5 * 3 * 1000 / (14 * 5), g.getScore(), 1);
    }

    @Test public void slowPlayLowersScore() throws Exception {
        GameBase g = game(4, 3, 1000, 2000);
        for (int i = 0; i < 3; i++) {
            g.recordAnswer(true);
        }
        end(g, 1500);
        // Halfway between the bounds: ((1500 - 2000) / (1000 - 2000)) squared.
        assertEquals(250, g.getScore(), 1);
        end(g, 2000);
        assertEquals(0, g.getScore());
        end(g, 5000);
        assertEquals(0, g.getScore());
    }

    @Test public void weightedAnswersScaleTheScore() throws Exception {
        // PuzzleScreen2 weighs a right answer by the cells used of those open.
        GameBase g = game(5, 2, 700, 2800);
        g.recordResult(true, 2, 4);
        g.recordResult(true, 4, 4);
        end(g, 100);
        assertEquals(750, g.getScore(), 1);
    }
}
