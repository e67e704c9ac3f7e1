package game2;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import app.game2.WeekTable;
import harness.Suite;
import org.junit.Test;

/**
 * Weekly competition: the four exercises of the week, the summary, the submit that requests the
 * community URL and ends the suite, once a week; and week 53, which the 52-week table wraps.
 */
public class WeeklyTest {
    @Test public void weeklyCompetition() {
        Game2 g = new Game2();
        g.play(2);
        assertEquals(7000, g.state());
        g.choose("weeklyChoice", 0);
        List<String> week = new ArrayList<String>();
        for (int group = 0; group < 4; group++) {
            week.add(ExerciseRuns.CLASSES[group][WeekTable.currentWeekBitField(group)]);
        }
        assertEquals(week, g.playTo(7006));
        assertEquals(7006, g.state());
        assertEquals(WeekTable.currentWeekNumber(), ((Number) Game2.get(g.profile(), "timestamp")).intValue());
        assertEquals(7008, g.runTo(3000, 7008));
        // The submit waits 100 ms before the request, so frames run at their own pace here.
        g.fast = false;
        g.s.key(Suite.FIRE, 500);
        final Suite s = g.s;
        assertTrue(s.waitUntil(() -> s.ended(), 5000));
        String url = s.platformRequest();
        assertTrue(url, url.startsWith("http://localhost"));
        assertTrue(url, url.endsWith("&ex=" + WeekTable.currentWeekValue() + "&w=f"));

        // Once a week: after a restart the start only says it is done.
        g = new Game2();
        g.play(2);
        g.choose("weeklyChoice", 0);
        assertEquals(7007, g.state());
    }

    @Test public void week53() {
        assertEquals(WeekTable.valueAt(1), WeekTable.valueAt(53));
        for (int field = 0; field < 4; field++) {
            assertEquals(WeekTable.bitField(1, field), WeekTable.bitField(53, field));
        }
    }
}
