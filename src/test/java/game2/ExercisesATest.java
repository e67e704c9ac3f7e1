package game2;

import static org.junit.Assert.*;

import org.junit.Test;

/** Free training, group A: each exercise plays every round to its result, which is stored. */
public class ExercisesATest {
    @Test public void groupA() {
        ExerciseRuns.group(0);
    }
}
