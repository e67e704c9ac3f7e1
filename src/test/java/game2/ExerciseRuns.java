/*
 * Plays the five slots of one group in free training. For each slot it checks the exercise class,
 * that every round was completed, and that the score lies in 0..1000 and matches the profile's
 * best-score grid. It then returns to the group's exercise list.
 */
package game2;

import static org.junit.Assert.*;

/** Plays the five exercises of one free-training group from the launcher to their results. */
final class ExerciseRuns {
    /**
     * Rows are groups and columns are slots; the grid index is group * 5 + slot, so group 2, slot
     * 3 uses entry 13.
     */
    static final String[][] CLASSES = {
        {"CodeBreakerScreen", "CodeBreakerScreen", "PuzzleScreen2", "LevelScreen", "ArithmeticPuzzleScene"},
        {"LevelScene", "LaneRaceScene", "MemoryGame", "ShuffleScene", "SequenceScreen"},
        {"PlayStage", "OrbitScene", "PatternGame", "SlideGame", "MemoryMatchScene"},
        {"PathPuzzleScene", "BlockStackScene", "PuzzleScreen", "PathScreen", "TileBoardScene"}};

    static void group(int group) {
        Game2 g = new Game2();
        for (int slot = 0; slot < 5; slot++) {
            String name = group + "/" + slot + " " + CLASSES[group][slot];
            assertEquals(name, 5004, g.freeTraining(group, slot));
            // runTo stores the running exercise here, and its fields can still be read after the
            // flow unloads it.
            Object ex = g.last;
            assertEquals(name, "app.game2." + CLASSES[group][slot], ex.getClass().getName());
            assertEquals(name + " rounds", Game2.num(ex, "rounds"), Game2.num(ex, "completed"));
            int score = g.flowInt("score");
            assertTrue(name + " score " + score, 0 <= score && score <= 1000);
            short[] best = (short[]) Game2.get(g.profile(), "grid");
            assertEquals(name + " best", score, best[group * 5 + slot]);
            g.s.save("result-" + group + slot);
            // OK on the result goes back to the exercise list (or the record trophy first).
            assertTrue(name, 5005 + group == g.runTo(5000, 5005 + group));
            g.s.key(harness.Suite.SOFT_RIGHT, 100);
        }
    }
}
