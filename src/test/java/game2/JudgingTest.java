package game2;

import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

/**
 * The exercises that ask for a count or a number judge the typed value against their target: a
 * right one moves the difficulty row up, a wrong one down (not below 0).
 */
public class JudgingTest {
    static final int[][] EXERCISES = {{1, 0}, {1, 1}, {2, 0}, {2, 1}, {3, 1}};

    @Test public void typedAnswers() {
        final Game2 g = new Game2();
        for (int[] e : EXERCISES) {
            g.play(0);
            assertEquals(5000, g.runTo(5000, 5000));
            g.choose("menuIndex", e[0]);
            g.choose(Game2.SLOTS[e[0]], e[1]);
            assertEquals(5003, g.runTo(5000, 5003));
            final Object ex = g.exercise();
            String name = ex.getClass().getSimpleName();
            boolean balls = name.equals("PlayStage");
            for (int round = 1; round <= (balls ? 12 : 3); round++) {
                assertTrue(name, g.s.waitUntil(() -> Game2.num(ex, "state") == 1, 15000));
                int target = Game2.num(ex, "target");
                if (balls) {
                    highest(ex, target, round);
                }
                // Round 2 is answered wrong; a one-digit answer stays one digit.
                int value = round == 2 ? (target < 9 ? target + 1 : target - 1) : target;
                g.fast = false;
                g.s.type("" + value);
                g.fast = true;
                final int done = round;
                assertTrue(name, g.s.waitUntil(() -> Game2.num(ex, "completed") == done, 5000));
                if (round <= 3) {
                    assertEquals(name + " round " + round, round == 2 ? 0 : 1, Game2.num(ex, "position"));
                }
            }
            g.s.key(Suite.SOFT_RIGHT, 100);
            assertTrue(g.s.waitUntil(() -> (Boolean) Game2.get(ex, "paused"), 2000));
            g.choose("actionIndex", 1);
            assertTrue(g.waitState(5005 + e[0], 10000));
            g.s.key(Suite.SOFT_RIGHT, 100).key(Suite.SOFT_RIGHT, 100);
        }
    }

    /** Number tower: each round weighs its answer by its own cells, not those of earlier rounds. */
    @Test public void towerCountsEachRound() {
        final Game2 g = new Game2();
        g.play(0);
        assertEquals(5000, g.runTo(5000, 5000));
        g.choose("menuIndex", 0);
        g.choose(Game2.SLOTS[0], 2);
        assertEquals(5003, g.runTo(5000, 5003));
        final Object ex = g.exercise();
        // Untouched, round 1 ends when the board has scrolled; round 2 is then built.
        assertTrue(g.s.waitUntil(() -> Game2.num(ex, "completed") == 1 && Game2.num(ex, "state") == 7, 30000));
        g.fast = false;
        int[][] cells = (int[][]) Game2.get(ex, "cells");
        int open = 0, used, moves;
        for (int i = 3; i < cells.length - 3; i++) {
            open += cells[i][3];
        }
        // A move between the reads would mix two counts: read again until none came between.
        do {
            moves = Game2.num(ex, "moveCount");
            used = 0;
            for (int i = 0; i < cells.length; i++) {
                used += cells[i][2];
            }
        } while (moves != Game2.num(ex, "moveCount"));
        assertEquals("open cells", open, Game2.num(ex, "pendingCount"));
        assertEquals("moves", used, moves);
        g.fast = true;
    }

    /** Bouncing balls: the ball to type rises highest (launch speed [3], pull [6]/10 a tick). */
    static void highest(Object ex, int target, int round) {
        java.util.Vector<?> balls = (java.util.Vector<?>) Game2.get(ex, "targets");
        int[] rise = new int[balls.size()];
        for (int i = 0; i < rise.length; i++) {
            int[] b = (int[]) balls.get(i);
            for (int t = 1; b[3] - b[6] * t / 10 > 0; t++) {
                rise[i] += b[3] - b[6] * t / 10;
            }
        }
        for (int i = 0; i < rise.length; i++) {
            assertTrue("round " + round + " ball " + (i + 1) + " rises " + rise[i] + ", ball " + target + " " + rise[target - 1],
                    i == target - 1 || rise[i] < rise[target - 1]);
        }
    }
}
