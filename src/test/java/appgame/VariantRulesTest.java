/*
 * Calls the variant rules directly on the static fields of BattleScreen, GameScreen and
 * GameCanvas, with no emulator running. The seat helper registers each Seat in BattleScreen.units,
 * which is where the rule methods look for seats. table runs before every test and again at the
 * start of the call, jokers and settle helpers, so scenarios run one after another see none of the
 * previous seats. Each test sets fields such as playerIndex, deck or gameType, then calls a rule
 * method and checks wagers and GameScreen.state.
 */
package appgame;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import app.game.BattleScreen;
import app.game.GameCanvas;
import app.game.GameScreen;
import app.game.Seat;
import org.junit.Before;
import org.junit.Test;

/** The rules under variants 3 to 6, called in this JVM outside the emulator. */
public class VariantRulesTest {

    /**
     * The cards start face down, with nine zeroed hand totals and a wager of 100, and the seat
     * replaces any seat already at that index. With no card arguments the hand is an empty array,
     * and diceLeft and runningTotal keep the Seat defaults.
     */
    static Seat seat(int index, int... cards) {
        Seat s = new Seat();
        s.seatIndex = index;
        s.cardValues = cards;
        s.cardShown = new boolean[cards.length];
        s.handTotals = new int[9];
        s.wager = 100;
        BattleScreen.units[index] = s;
        return s;
    }

    @Before public void table() {
        BattleScreen.units = new Seat[8];
        BattleScreen.messageLines = null;
        GameScreen.mapMode = 3;
        GameCanvas.slotCursor = 0;
    }

    // Seat 2 bid three twos and seat 0 calls: the seat that lost a die.
    int call(int[] caller, int[] bidder) {
        table();
        BattleScreen.player = seat(0, caller);
        seat(2, bidder).pendingAmount = 3;
        BattleScreen.currentCard = 2;
        BattleScreen.playerIndex = 2;
        BattleScreen.activeUnit = 0;
        BattleScreen.gameType = 1;
        BattleScreen.nextDiceBidder();
        assertEquals(13, GameScreen.state);
        // Only after state is forced to 12 does key code 4 through GameScreen.onKey carry out the
        // call; state 15 must follow.
        GameScreen.state = 12;
        GameScreen.onKey(4);
        assertEquals(15, GameScreen.state);
        // Seat 0's remaining dice show who lost: fewer than 5 means the caller lost, otherwise the
        // bidder at seat 2 is reported. This relies on seat 0 still holding 5 dice when the bid
        // fails, which the second case checks.
        return BattleScreen.units[0].diceLeft < 5 ? 0 : 2;
    }

    @Test public void diceCallLoserLosesADie() {
        // Three twos: the bid stands, the caller loses a die and bids first next.
        assertEquals(0, call(new int[] {2, 2, 3, 4, 5}, new int[] {2, 6, 6, 1, 1}));
        assertEquals(3, BattleScreen.cardScores[0]);
        assertEquals(2, BattleScreen.cardSuits[0][0]);
        assertEquals(0, BattleScreen.playerIndex);
        // Two twos: the bid fails and the bidder loses a die.
        assertEquals(2, call(new int[] {2, 3, 3, 4, 5}, new int[] {2, 6, 6, 1, 1}));
        // With one two in the caller's hand the count is two, below three, so seat 0 keeps 5 dice
        // and cardSuits[0][0] reads 0 instead of 2.
        assertEquals(0, BattleScreen.cardSuits[0][0]);
        assertEquals(5, BattleScreen.units[0].diceLeft);
    }

    @Test public void seatWithNoDiceIsOut() {
        // After newDiceRound, seat 2 with no dice has a null slot and two seats remain. diceInPlay
        // of 7 is seat 5's 2 plus 5 from seat 0, whose diceLeft keeps the Seat default; seat 5 is
        // rolled two values.
        BattleScreen.player = seat(0, 1);
        seat(2, 1).diceLeft = 0;
        seat(5, 1).diceLeft = 2;
        BattleScreen.roundCount = 0;
        BattleScreen.newDiceRound();
        assertNull(BattleScreen.units[2]);
        assertEquals(2, BattleScreen.aliveCount);
        assertEquals(7, BattleScreen.diceInPlay);
        assertEquals(2, BattleScreen.units[5].cardValues.length);
    }

    // Jokers (7) rolled by the player and by another seat in 300 rolls of five dice.
    int[] jokers(int mapMode, int slot) {
        table();
        GameScreen.mapMode = mapMode;
        GameCanvas.slotCursor = slot;
        BattleScreen.player = seat(0);
        Seat other = seat(3);
        int[] n = new int[2];
        for (int i = 0; i < 300; i++) {
            // Each pass calls dealDice on units from index 0, and the counts read the first five
            // values of seats 0 and 3, so 300 passes check 1500 dice of each seat.
            BattleScreen.dealDice(BattleScreen.units, 0);
            for (int d = 0; d < 5; d++) {
                n[0] += BattleScreen.player.cardValues[d] == 7 ? 1 : 0;
                n[1] += other.cardValues[d] == 7 ? 1 : 0;
            }
        }
        return n;
    }

    @Test public void jokersOnlyForThePlayerOnCareerSlotsAboveTwo() {
        // On mapMode 0 at slot 7 the player must roll more than 50 jokers in 1500 dice while seat
        // 3 rolls none; slot 2, and mapMode 3, give the player none.
        int[] career = jokers(0, 7);
        assertTrue(career[0] > 50);
        assertEquals(0, career[1]);
        assertEquals(0, jokers(0, 2)[0]);
        assertEquals(0, jokers(3, 7)[0]);
    }

    @Test public void highCardDealGivesEachCardOnce() {
        // Seven fresh seats replace the last deal's seats each time, and a HashSet rejects any
        // repeated first card among the seven in any of 300 deals.
        for (int deal = 0; deal < 300; deal++) {
            for (int n = 0; n < 7; n++) {
                seat(n);
            }
            BattleScreen.player = BattleScreen.units[0];
            BattleScreen.dealHighCard(true);
            Set<Integer> cards = new HashSet<>();
            for (int n = 0; n < 7; n++) {
                assertTrue(cards.add(BattleScreen.units[n].cardValues[0]));
            }
        }
    }

    // Player and dealer staked 10 each; the settlement's chips of player and dealer.
    int[] settle(int outcome, int playerBest, int dealerBest) {
        table();
        BattleScreen.player = seat(0);
        Seat dealer = seat(2);
        BattleScreen.playerIndex = 2;
        for (Seat s : new Seat[] { BattleScreen.player, dealer }) {
            // Each side has 10 staked and 90 left, so a win reads 110 against 90 and a push
            // returns both to 100.
            s.runningTotal = 10;
            s.wager = 90;
        }
        BattleScreen.player.handTotals[2] = playerBest;
        dealer.handTotals[2] = dealerBest;
        BattleScreen.settleHand(outcome);
        assertEquals(6, GameScreen.state);
        return new int[] { BattleScreen.player.wager, dealer.wager };
    }

    @Test public void blackjackSettlementOutcomes() {
        // Outcomes 0 and 2 pay the player the dealer's 10 and outcome 1 does the reverse. Outcome
        // 3 compares the best totals: 20 against 19 wins, 18 against 19 loses and 19 against 19
        // pushes.
        assertArrayEquals(new int[] {110, 90}, settle(0, 21, 0));
        assertEquals(1, BattleScreen.maxScore);
        assertArrayEquals(new int[] {90, 110}, settle(1, 0, 18));
        assertArrayEquals(new int[] {110, 90}, settle(2, 18, 0));
        assertEquals(2, BattleScreen.bestScore);
        assertArrayEquals(new int[] {110, 90}, settle(3, 20, 19));
        assertArrayEquals(new int[] {90, 110}, settle(3, 18, 19));
        assertArrayEquals(new int[] {100, 100}, settle(3, 19, 19));
    }

    @Test public void dealerDrawsToSeventeen() {
        BattleScreen.player = seat(0, 8, 9);
        BattleScreen.player.handTotals[2] = 20;
        Seat dealer = seat(2, 8, 2);
        dealer.handTotals[2] = 14;
        BattleScreen.playerIndex = 2;
        // Both stake 5 from 100, so the player's 20 beating the dealer's 18 gives 100 + 5 + 5 =
        // 110.
        BattleScreen.player.runningTotal = dealer.runningTotal = 5;
        // Only twos are left in the deck: 14, 16, 18 and the dealer stands.
        BattleScreen.deck = new int[52];
        java.util.Arrays.fill(BattleScreen.deck, -1);
        BattleScreen.deck[0] = 0;
        BattleScreen.deck[13] = 13;
        BattleScreen.deck[26] = 26;
        GameScreen.state = 1;
        for (int i = 0; i < 5 && GameScreen.state != 6; i++) {
            dealer.hitOrStand();
        }
        assertEquals(4, dealer.cardValues.length);
        assertEquals(18, dealer.handTotals[2]);
        assertEquals(110, BattleScreen.player.wager);
    }

    @Test public void doubleDownDoublesTheStakeForOneCard() {
        BattleScreen.player = seat(0, 3, 16);
        BattleScreen.player.handTotals[2] = 10;
        seat(2, 8, 7);
        BattleScreen.playerIndex = 2;
        BattleScreen.deck = new int[52];
        BattleScreen.gameType = 1;
        BattleScreen.turnIndex = 1;
        GameScreen.selectedValue = 5;
        // After a stake of 5, doubleDown raises both the player's and the dealer's runningTotal to
        // 10 and deals one card, after which doubling is no longer offered.
        BattleScreen.player.placeStake(5);
        assertTrue(BattleScreen.player.canDoubleDown());
        BattleScreen.player.doubleDown();
        assertEquals(10, BattleScreen.player.runningTotal);
        assertEquals(10, BattleScreen.units[2].runningTotal);
        assertEquals(3, BattleScreen.player.cardValues.length);
        assertFalse(BattleScreen.player.canDoubleDown());
        // The dealer plays next.
        assertEquals(1, GameScreen.state);
        assertEquals(2, BattleScreen.activeUnit);
    }

    @Test public void studPaysEachSeatAgainstTheBanker() {
        BattleScreen.mode = 5;
        BattleScreen.stake = 2;
        BattleScreen.player = seat(0);
        BattleScreen.playerIndex = 2;
        seat(2).handTotals[0] = 100;
        // Scores against the banker's 100: two pair (category 2) higher, lower, equal, folded.
        int[][] hands = { {0, 200, 2, 9}, {4, 50, 1, 9}, {5, 100, 0, 9}, {6, 300, 3, 0} };
        for (int[] h : hands) {
            // Seat 0 reuses BattleScreen.player rather than calling seat again, so player and
            // units[0] stay the same object.
            Seat s = h[0] == 0 ? BattleScreen.player : seat(h[0]);
            s.handTotals[0] = h[1];
            s.handTotals[1] = h[2];
            s.action = h[3];
            s.runningTotal = 8;
            s.wager = 92;
        }
        BattleScreen.payOut();
        // Seat 0 gets its 8 back and wins 18, written as 3 × 3 × the stake of 2. Seats 4 (lower)
        // and 6 (folded) lose their 8, and seat 5 (equal) gets its 8 back. The banker pays 18 and
        // collects the two lost stakes of 8.
        assertEquals(92 + 8 + 3 * 3 * 2, BattleScreen.units[0].wager);
        assertEquals(92, BattleScreen.units[4].wager);
        assertEquals(100, BattleScreen.units[5].wager);
        assertEquals(92, BattleScreen.units[6].wager);
        assertEquals(100 - 18 + 8 + 8, BattleScreen.units[2].wager);
    }
}
