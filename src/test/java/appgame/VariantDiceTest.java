package appgame;

import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

public class VariantDiceTest {
    @Test public void callsCostDiceUntilOneSideIsOut() {
        Suite s = VariantSteps.quick(4);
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
