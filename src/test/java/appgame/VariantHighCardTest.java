package appgame;

import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

public class VariantHighCardTest {
    @Test public void ownCardHiddenUntilTheShowdown() {
        Suite s = VariantSteps.quick(3);
        // Hands the computer folds at once end before the player's turn.
        for (int hand = 0; hand < 5 && !s.shows("4:Fold"); hand++) {
            assertTrue(s.waitUntil(() -> s.shows("4:Fold") || s.shows("Wins"), 8000));
            if (!s.shows("4:Fold")) {
                s.key(Suite.FIRE, 300);
            }
        }
        // The opponent's card shows; the player's own lies face down.
        assertTrue(s.text().matches("(?s).*[\u2660\u2665\u2663\u2666].*"));
        assertEquals(0x2040A0, VariantSteps.ownHand(s));
        s.key('4');
        assertTrue(s.waitForText("Wins", 5000));
        s.sleep(200);
        assertEquals(0xFFFFFF, VariantSteps.ownHand(s));
    }
}
