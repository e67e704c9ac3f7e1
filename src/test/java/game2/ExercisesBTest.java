package game2;

import static org.junit.Assert.*;

import org.junit.Test;

/** Free training, group B: each exercise plays every round to its result, which is stored. */
public class ExercisesBTest {
    @Test public void groupB() {
        ExerciseRuns.group(1);
    }
}
