package game2;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import harness.Suite;
import org.junit.Test;

/** Daily exercises from the play menu: four exercises, the summary, statistics, once a day. */
public class DailyTest {
    @Test public void dailyExercises() {
        Game2 g = new Game2();
        g.play(1);
        assertEquals(6000, g.state());
        g.choose("dailyChoice", 0);
        // Four exercises, one of each group, then the summary with the day's total.
        List<String> seen = g.playTo(6002);
        assertEquals(6002, g.state());
        assertEquals(4, seen.size());
        for (int group = 0; group < 4; group++) {
            assertTrue(seen.get(group), Arrays.asList(ExerciseRuns.CLASSES[group]).contains(seen.get(group)));
        }
        Object profile = g.profile();
        assertEquals(1, Game2.num(profile, "historyCount"));
        assertEquals(g.flowInt("score"), ((short[]) Game2.get(profile, "history"))[0]);
        // Statistics graph, evaluation, back to the play menu.
        assertEquals(6001, g.runTo(3000, 6001));
        assertEquals(6006, g.runTo(3000, 6006));
        assertEquals(19, g.runTo(3000, 19));
        // Once per day: a second start only says it is done.
        g.play(1);
        g.choose("dailyChoice", 0);
        assertEquals(6008, g.state());
    }
}
