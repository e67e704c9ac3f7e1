package appgame;

import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

public class VariantDiceTest {
    @Test public void callsCostDiceUntilOneSideIsOut() {
        // The computer plays fast (options), so a whole match fits in the test's time.
        Suite s = MenuSteps.choose(MenuSteps.firstStart(), 3);
        assertTrue(s.waitForText("Computer speed", 3000));
        s.key(Suite.DOWN).key(Suite.DOWN).key(Suite.RIGHT).key(Suite.SOFT_RIGHT, 400);
        assertTrue(s.waitForText("Play", 2000));
        VariantSteps.quick(s.key(Suite.UP, 100).key(Suite.UP, 100).key(Suite.UP, 100), 4);
        long end = System.currentTimeMillis() + 45000;
        int calls = 0;
        // Bid the least, call every bid; each call shows "count x face / bid" until a side has no dice.
        while (!s.shows("the table") && System.currentTimeMillis() < end) {
            String t = s.text();
            if (t.contains("0:Liar!")) {
                s.key('0', 100);
            } else if (t.contains("5:Bid")) {
                s.key(Suite.FIRE, 100);
            } else if (t.matches("(?s).*\\dx\\d / \\d.*")) {
                calls++;
                s.key(Suite.FIRE, 100);
            } else {
                s.sleep(50);
            }
        }
        assertTrue(s.text(), s.shows("You won the table!") || s.shows("You lost the table."));
        assertTrue(calls >= 5);
    }
}
