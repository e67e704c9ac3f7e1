package appgame;

import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

public class VariantStudTest {
    @Test public void anteCallAndPaidAgainstTheBanker() {
        Suite s = VariantSteps.quick(5);
        assertTrue(s.waitForText("5:Ante", 5000));
        // The banker's five cards lie face down at the top.
        assertEquals(0x2040A0, s.pixel(120, 10));
        s.key(Suite.FIRE);
        assertTrue(s.waitForText("5:Bet  4:Fold", 5000));
        s.key(Suite.FIRE);
        // Ante 2 and the call of three antes make a pot of 8.
        assertTrue(s.waitUntil(() -> s.texts().contains("8"), 3000));
        assertTrue(s.waitUntil(() -> s.shows("Wins") && s.shows("Loses"), 8000));
        assertEquals(0xFFFFFF, s.pixel(120, 10));
        assertEquals(200, VariantSteps.chips(s));
        // The next hand follows once every seat is revealed.
        for (int i = 0; i < 20 && !s.shows("5:Ante"); i++) {
            s.key(Suite.FIRE, 300);
        }
        assertTrue(s.shows("5:Ante"));
    }
}
