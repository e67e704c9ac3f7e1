package game2;

import static org.junit.Assert.*;

import org.junit.Test;

/** Free training, group D: each exercise plays every round to its result, which is stored. */
public class ExercisesDTest {
    @Test public void groupD() {
        ExerciseRuns.group(3);
    }
}
