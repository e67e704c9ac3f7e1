package game2;

import static org.junit.Assert.*;

import org.junit.Test;

/** Free training, group C: each exercise plays every round to its result, which is stored. */
public class ExercisesCTest {
    @Test public void groupC() {
        ExerciseRuns.group(2);
    }
}
