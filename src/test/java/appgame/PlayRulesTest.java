package appgame;

import static org.junit.Assert.*;

import app.game.BattleScreen;
import app.game.GMIDlet;
import app.game.GameCanvas;
import app.game.GameScreen;
import app.game.Seat;
import harness.Suite;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The hand rules the showdown of variants 0 to 2 rests on, and the table's sprite records, called in this JVM. */
public class PlayRulesTest {

    // "As Kh 2c" -> cards (rank 2..A = 0..12, suits s h c d = 0..3).
    static int[] cards(String s) {
        String[] t = s.split(" ");
        int[] c = new int[t.length];
        for (int i = 0; i < t.length; i++) {
            c[i] = "23456789TJQKA".indexOf(t[i].charAt(0)) + 13 * "shcd".indexOf(t[i].charAt(1));
        }
        return c;
    }

    static int[] hand(String hole, String board) {
        return BattleScreen.evaluateHand(cards(hole), cards(board));
    }

    static Seat seat(int n, int action, int total, int score) {
        Seat s = new Seat();
        s.seatIndex = n;
        s.action = action;
        s.runningTotal = total;
        s.handTotals = new int[9];
        s.handTotals[0] = score;
        BattleScreen.units[n] = s;
        return s;
    }

    @Before public void table() {
        BattleScreen.units = new Seat[8];
        BattleScreen.spareChips = 0;
        BattleScreen.dealFlags = 0;
        GameScreen.mapMode = 3;
        GameCanvas.slotCursor = 0;
    }

    @Test public void handsRankFromHighCardToStraightFlush() {
        String[] hands = { "2s 4h 7c 9d Js Kh 3c", "2s 2h 7c 9d Js Kh 4c", "2s 2h 7c 7d Js Kh 4c",
            "2s 2h 2c 7d Js Kh 4c", "5s 6h 7c 8d 9s Kh 2c", "2s 5s 7s 9s Js Kh 2c", "2s 2h 2c 7d 7s Kh 4c",
            "2s 2h 2c 2d 7s Kh 4c", "5s 6s 7s 8s 9s Kh 2c" };
        int last = -1;
        for (int k = 0; k < hands.length; k++) {
            int[] r = hand(hands[k].substring(0, 5), hands[k].substring(6));
            assertEquals(hands[k], k, r[1]);
            assertTrue(hands[k], r[0] > last);
            last = r[0];
        }
        // Kickers decide equal pairs; the wheel is the lowest straight.
        assertTrue(hand("As Kh", "Ac 9d 5s 3h 2c")[0] > hand("Ad Qh", "Ac 9d 5s 3h 2c")[0]);
        int[] wheel = hand("As 2h", "3c 4d 5s 9h Jc");
        assertEquals(4, wheel[1]);
        assertEquals(3, wheel[2]);
        assertTrue(hand("6s 2h", "3c 4d 5s 9h Jc")[0] > wheel[0]);
        // A card missing (-1) marks the hand incomplete.
        assertEquals(-1, BattleScreen.evaluateHand(new int[] { -1, 3 }, cards("3c 4d 5s 9h Jc"))[1]);
    }

    @Test public void fourHoleCardsPlayExactlyTwoWithThreeFromTheBoard() {
        // Four hearts on the board and one in the hand make no flush: the two threes make a pair.
        int[] r = BattleScreen.evaluateBestHand(cards("Ah 3s 3d 9c"), cards("2h 5h 8h Jh Kc"), false);
        assertEquals(1, r[1]);
        assertEquals(1, r[4]);
        assertEquals(2, r[5]);
        assertTrue(r[6] >= 4 && r[7] >= 4 && r[8] >= 4);
        // Trips on the board and a pair in the hand make a full house.
        assertEquals(6, BattleScreen.evaluateBestHand(cards("As Ad 4c 5c"), cards("Ks Kh Kd 2c 7h"), false)[1]);
        // Four kings on the board give three of a kind: at most three board cards play.
        assertEquals(3, BattleScreen.evaluateBestHand(cards("2c 4d 7d 9s"), cards("Ks Kh Kd Kc Qh"), false)[1]);
    }

    @Test public void lowHandNeedsThreeLowBoardCardsAndTwoLowHoleCards() {
        BattleScreen.handCards = cards("2h 4c 6d Kh Qs");
        Seat a = seat(0, 1, 10, 100);
        a.cardValues = cards("3s 7s Kc Kd");
        Seat b = seat(2, 1, 10, 200);
        b.cardValues = cards("5s 8h Qc Qd");
        Seat c = seat(4, 1, 10, 900);
        c.cardValues = cards("Ks Ah Ac Ad");
        Seat d = seat(6, 1, 10, 50);
        d.cardValues = cards("3d 9s Tc Td");
        byte[] seats = { 0, 2, 4, 6, -1, -1, -1, -1 };
        // 7-6-4-3-2 beats 8-6-5-4-2; the best high hand does not compete for the low.
        assertTrue(BattleScreen.lowHandScore(seats, 0, 900) > 0);
        assertEquals(-1, BattleScreen.lowHandScore(seats, 2, 900));
        assertEquals(-1, BattleScreen.lowHandScore(seats, 6, 900));
        BattleScreen.handCards = cards("2h 4c Td Kh Qs");
        assertEquals(-1, BattleScreen.lowHandScore(seats, 0, 900));
    }

    @Test public void highAndLowShareThePotInVariantTwo() {
        BattleScreen.mode = 2;
        BattleScreen.handCards = cards("2h 4c 6d Kh Qs");
        BattleScreen.player = seat(0, 1, 50, 100);
        BattleScreen.player.cardValues = cards("3s 7s Kc Kd");
        seat(2, 1, 50, 200).cardValues = cards("5s 8h Qc Qd");
        seat(4, 1, 50, 900).cardValues = cards("Ks Ah Ac Ad");
        BattleScreen.payOut();
        assertEquals(75, BattleScreen.cardScores[0]);
        assertEquals(0, BattleScreen.cardScores[2]);
        assertEquals(75, BattleScreen.cardScores[4]);
        // The better low wins however the seats lie in the pot's list.
        table();
        BattleScreen.player = seat(0, 1, 50, 900);
        BattleScreen.player.cardValues = cards("Ks Ah Ac Ad");
        seat(2, 1, 50, 200).cardValues = cards("5s 8h Qc Qd");
        seat(4, 1, 50, 100).cardValues = cards("3s 7s Kc Kd");
        BattleScreen.payOut();
        assertEquals(75, BattleScreen.cardScores[0]);
        assertEquals(0, BattleScreen.cardScores[2]);
        assertEquals(75, BattleScreen.cardScores[4]);
    }

    @Test public void sidePotsGoToTheBestHandAmongTheirContenders() {
        BattleScreen.mode = 0;
        BattleScreen.player = seat(0, 3, 50, 300);
        seat(2, 1, 100, 200);
        seat(4, 1, 100, 100);
        seat(6, 0, 70, 999);
        BattleScreen.payOut();
        // 50 from each of the four is the main pot; 50 more from the two callers and the folded
        // seat's last 20 are the side pot.
        assertEquals(200, BattleScreen.cardScores[0]);
        assertEquals(120, BattleScreen.cardScores[2]);
        assertEquals(0, BattleScreen.cardScores[4]);
        assertEquals(0, BattleScreen.cardScores[6]);
        // A tie splits the pot, the odd chip going to spareChips.
        table();
        BattleScreen.player = seat(0, 1, 51, 300);
        seat(2, 1, 51, 300);
        seat(4, 1, 51, 100);
        BattleScreen.payOut();
        assertEquals(76, BattleScreen.cardScores[0]);
        assertEquals(76, BattleScreen.cardScores[2]);
        assertEquals(1, BattleScreen.spareChips);
    }

    @Test public void steeredFourHoleCardDealKeepsItsPattern() {
        for (int i = 0; i < 30; i++) {
            table();
            BattleScreen.player = seat(0, 1, 0, 0);
            seat(3, 1, 0, 0).strategyLevel = 1;
            // Four of a kind: two of it in the hand and two on the board.
            assertEquals(7, BattleScreen.dealPoker(1, 7));
            assertEquals(7, BattleScreen.player.handTotals[1]);
            // No card is dealt twice (a computer hand may be left empty, -1).
            Set<Integer> seen = new HashSet<Integer>();
            int dealt = 0;
            for (int[] h : new int[][] { BattleScreen.player.cardValues, BattleScreen.units[3].cardValues, BattleScreen.handCards }) {
                for (int c : h) {
                    if (c >= 0) {
                        seen.add(c);
                        dealt++;
                    }
                }
            }
            assertEquals(dealt, seen.size());
        }
    }

    @Test public void aBustBankersTreasureFromItsLevelFileGoesToTheBestHandAndWinsTheSlot() throws Exception {
        // A level file's seat 2: name 5, one tagged entry (tag 2, the treasure it holds: 1), image 3.
        Seat banker = new Seat();
        banker.load(new DataInputStream(new ByteArrayInputStream(new byte[] { 2, 5, 0, 1, 2, 1, 3 })));
        BattleScreen.units[2] = banker;
        banker.action = 1;
        banker.handTotals = new int[9];
        banker.wager = 0;
        BattleScreen.player = seat(0, 1, 0, 500);
        BattleScreen.player.wager = 500;
        seat(4, 1, 0, 200).wager = 500;
        BattleScreen.mode = 5;
        BattleScreen.playerIndex = 2;
        BattleScreen.stake = 10;
        GameScreen.mapMode = 0;
        GameScreen.currentLevel = 14;
        GameCanvas.slotCursor = 11;
        GameCanvas.altTexts = new String[165];
        GameScreen.state = 0;
        try {
            BattleScreen.newHand(false);
        } catch (NullPointerException noDevice) {
            // The result box measures the device's fonts, which this JVM has not got.
        }
        // The best hand took the bank and its treasure, which wins slot 11 at once.
        assertEquals(1, BattleScreen.player.treasure);
        assertEquals(23, GameScreen.state);
    }

    @Test public void anAnimatedSpriteFrameWithMoreThan255ChangesIsReadToTheEndOfItsRecord() throws Exception {
        Suite.start();
        DataInputStream base = new DataInputStream(PlayRulesTest.class.getResourceAsStream("/a/s0"));
        base.readByte();
        byte[] png = new byte[base.readShort()];
        base.readFully(png);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeShort(png.length);
        out.write(png);
        out.writeShort(2);
        // Frame 1: a count byte of 0, then the count (300) as a short; each change keeps its byte.
        out.writeByte(0);
        out.writeShort(300);
        for (int i = 0; i < 300; i++) {
            out.writeShort(i % png.length);
            out.writeByte(png[i % png.length]);
        }
        out.writeByte(99);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Image[] images = new Image[2];
        byte[] frames = new byte[1];
        GMIDlet.loadSpriteFrames(in, images, frames, 0, -1, false);
        assertNotNull(images[0]);
        assertNotNull(images[1]);
        assertEquals(2, frames[0]);
        assertEquals("the stream ends after the record", 99, in.readByte());
    }
}
