package game2;

import static game2.Steps.*;
import static org.junit.Assert.*;

import harness.Suite;
import java.util.Calendar;
import org.junit.Test;

/** Issue 6 job 2: a profile born on today's day and month is greeted at the next start. */
public class BirthdayTest {

    @Test
    public void greetingOnBirthday() {
        Calendar now = Calendar.getInstance();
        String today = String.format("%02d%02d1990", now.get(Calendar.DATE), now.get(Calendar.MONTH) + 1);
        Suite s = firstStart(today);
        s.restart().enterGame(2);
        see(s, "Happy birthday,");
        assertTrue(s.texts().toString(), s.shows("AB! Have"));
        s.save("game2-birthday");
        s.key(OK);
        see(s, "play with");
    }
}
