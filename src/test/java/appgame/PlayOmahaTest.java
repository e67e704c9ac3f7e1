/*
 * Plays quick games of variant 1 and stops at the first hand that ends in a showdown with five
 * board cards and a single Wins. On that hand it checks the cards marked in GOLD: exactly three
 * board cards, and none or two of the player's four hole cards. In each hand the player calls with
 * '5' whenever 0:All in shows, until Wins appears. The test fails if 8 hands pass without such a
 * showdown.
 */
package appgame;

import static org.junit.Assert.*;

import harness.Suite;
import java.util.Collections;
import org.junit.Test;

public class PlayOmahaTest {
    static final int GOLD = 0xFFCC00;

    @Test public void fourHoleCardsAndTheWinningTwoPlusThreeMarked() {
        Suite s = VariantSteps.quick(1);
        for (int hand = 0; hand < 8; hand++) {
            assertTrue(s.waitUntil(() -> s.shows("0:All in") || s.shows("Wins"), 8000));
            // Four hole cards.
            for (int c = 0; c < 4; c++) {
                // Hole cards sit 18 pixels apart from x 13 on row 278; white there means the card
                // is face up.
                assertEquals(0xFFFFFF, s.pixel(13 + 18 * c, 278));
            }
            for (int i = 0; i < 40 && !s.shows("Wins"); i++) {
                if (s.shows("0:All in")) s.key('5', 250); else s.sleep(250);
            }
            assertTrue(s.waitForText("Wins", 5000));
            s.sleep(200);
            // Only a full board with a single Wins text gives one winning hand to check; any other
            // ending moves on to the next hand.
            if (PlayHoldemTest.board(s) == 5 && Collections.frequency(s.texts(), "Wins") == 1) {
                int board = 0;
                int own = 0;
                for (int c = 0; c < 5; c++) {
                    // Marks are read 15 pixels left of the board face probes and 10 left of the
                    // hole card probes.
                    board += s.pixel(85 + 16 * c, 150) == GOLD ? 1 : 0;
                }
                for (int c = 0; c < 4; c++) {
                    own += s.pixel(3 + 18 * c, 278) == GOLD ? 1 : 0;
                }
                // The winner's hand: exactly three board cards, and two of the player's if it won.
                assertEquals(3, board);
                // 0 when another seat won, 2 when the player's own hand won.
                assertTrue("own " + own, own == 0 || own == 2);
                return;
            }
            s.key(Suite.FIRE, 400);
        }
        fail("no showdown with one winner");
    }
}
