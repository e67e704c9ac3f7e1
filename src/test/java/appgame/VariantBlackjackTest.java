package appgame;

import static org.junit.Assert.*;

import harness.Suite;
import org.junit.Test;

public class VariantBlackjackTest {
    @Test public void stakeStandSettleAndNextHand() {
        Suite s = VariantSteps.quick(6);
        assertTrue(s.waitForText("< 2 >  5:Bet", 5000));
        s.key(Suite.UP).key(Suite.FIRE);
        // A dealt blackjack settles at once; otherwise take a card, stand and let the dealer draw.
        if (s.waitForText("6:Stand", 2000) && s.key(Suite.FIRE).waitForText("6:Stand", 500)) {
            s.key('6');
        }
        assertTrue(s.waitUntil(() -> s.shows("Wins") || s.shows("Bust") || s.shows("Dealer busts"), 10000));
        s.sleep(200);
        assertEquals(200, VariantSteps.chips(s));
        s.key(Suite.FIRE);
        assertTrue(s.waitUntil(() -> s.shows("5:Bet") || s.shows("shuffled"), 5000));
    }
}
