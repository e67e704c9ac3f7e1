/*
 * Drives one card or dice table: load seats the player and opponents from a level resource or menu
 * options, newHand or newDiceRound starts each round and deals, beginBettingRound with nextBettor
 * (or nextDiceBidder) passes turns, and payOut or settleHand moves chips when a hand ends. Nearly
 * all state is static and shared with GameScreen, which reads and writes state, showdown, viewMode
 * and menuLines. tick runs one 70 ms frame, passing the command that keyPressed got from mapKey to
 * GameScreen.onKey and advancing the timed states. Cards are ids rank + suit * 13, and
 * evaluateHand turns them into comparable scores.
 */
package app.game;

import java.io.DataInputStream;
import java.util.Random;

/**
 * Only lifecycle and key handling are instance methods; the table state is static, so every
 * instance shares one table and activeScreen points at the instance whose load ran last.
 */
public final class BattleScreen {
    /**
     * Set by the constructor; being static, the canvas of the most recently constructed screen is
     * the one every static method uses.
     */
    public static GameCanvas canvas;
    /**
     * Set by pause and cleared by resume. While true the key callbacks return at once, and tick
     * skips key routing and every timed state, only waiting out the frame.
     */
    public static boolean paused;
    /**
     * When true while messageLines is null, the three key callbacks drop every key. This class
     * only reads it.
     */
    public static boolean hasMessage;
    /**
     * tick hands it to GameScreen.onKey every frame and then resets it to -1, so only the last key
     * mapped within one frame is acted on.
     */
    public static int pendingCommand = -1; // Last command from mapKey
    /**
     * Counted up by tick before the frame's work; load resets it to 0, so the screen handoff in
     * tick happens on the second frame.
     */
    public static int frameCount;   // Frame counter
    /**
     * Set when play waits for the next step, such as after a settled hand or before a mapMode 5
     * seat acts. After settlement in mode 5 with several seats it stays false, so state 6 of tick
     * walks the seats every 28 frames and sets it again on reaching the dealer seat.
     */
    public static boolean waitingForEnd;
    /**
     * Read from setting 3 or the mode options. When true, newHand deals plain shuffled cards with
     * dealCards; when false the steered dealPoker is used, and dealHighCard and dealBlackjack get
     * their bias flag set.
     */
    public static boolean allowRetreat;
    /* Screen state */
    public static BattleScreen activeScreen; // Ref to screen
    /**
     * False after load; tick sets it on the first frame with frameCount above 1, removing the menu
     * panel and playing sound 1 once per load.
     */
    public boolean gameEntered;
    /**
     * tick returns this after every frame, and true ends its loop. finishLevel sets it and unload
     * clears it for the next game.
     */
    public static boolean finished = false;
    /**
     * Index of the first message line on screen; handleMessageKeys moves it in steps of
     * messageStep and resets it to 0 when the box closes.
     */
    public static int scrollOffset;        // Scroll level

    /* Message box */
    public static String[] messageLines;        // Message text lines
    /**
     * Height of the box: the line height TextRenderer.getScale(2) + 2 times the number of lines on
     * a page; -1 while no box is open.
     */
    public static int messageLength = -1;
    /**
     * Set by showMessage from the screen height, bottom margin and line scale for each position;
     * messageY is reset to 0 there.
     */
    public static int messageX;
    public static int messageY;
    /**
     * Lines per page, which is also the scroll step: 5, 3 or 2 depending on the position given to
     * showMessage, and 5 again after a close.
     */
    public static int messageStep = 5;
    /**
     * -1 means nothing follows. On close, 0 continues the game, 1 finishes the level with lastWon,
     * and 2 continues after showAllInReview.
     */
    public static byte messageState = -1;        // Message state

    /* Units */
    public static Seat[] units = new Seat[8];
    /**
     * In mapMode 5 payOut reassigns this to units[0] before settling.
     */
    public static Seat player;    // Reference to player unit

    /**
     * Indexed by position in GameScreen.seatOrder, not by seat index. load fills it, and newHand
     * and newDiceRound set a bust seat's entry to null.
     */
    public static Seat[] unitSprites = new Seat[8];
    /**
     * Parallel to unitSprites: load builds each entry as a Sprite from the cached image of the
     * Seat in the same slot, showing frame 1.
     */
    public static Sprite[] unitImages = new Seat[8];  // Image for unit
    /**
     * In the dice game the wagers of bust seats gather here when animateChips returns false, and
     * the last seat standing takes the total in newDiceRound.
     */
    public static int potTotal;
    /**
     * In card modes the amount to match this street: twice stake once the blinds are posted, 0 at
     * each later street. In the dice game the current bid count, one below the next human bid's
     * default.
     */
    public static int currentBet;
    /**
     * Chips outside any seat: wagers of seats removed in newHand and the odd remainders of split
     * pots. finishLevel adds them to gold and clears it.
     */
    public static int spareChips;
    /**
     * Street counter: -1 after load, 0 when a hand starts, raised by each later betting round; the
     * hand settles once it reaches maxTurns.
     */
    public static int turnIndex;

    /**
     * In card modes nextBettor raises it each time the turn passes the dealer seat, and each
     * street restarts it at 0. In the dice game it holds the called face, 1 to 6.
     */
    public static int currentCard;
    public static int potReward;
    /**
     * Street limit set by load: 1 in mode 3, 2 in mode 5, 4 otherwise.
     */
    public static int maxTurns;

    /**
     * Hands or dice rounds played since load, which sets -1. newHand(true) sets 0 and later hands
     * add one; newDiceRound adds one per round, so its first round is 0.
     */
    public static int roundCount;
    /**
     * Total dice held by all live seats, recounted by newDiceRound.
     */
    public static int diceInPlay;
    public static boolean skipRound;
    /**
     * Seat whose turn it is, an index into units.
     */
    public static byte activeUnit;
    public static int delayTicks;         // Step counter (to act)
    public static int delayLimit = 14;          // Max steps (to act)
    /**
     * In the dice game it holds the last bidder, and after a call the seat that lost it.
     */
    public static byte playerIndex;            // Dealer seat
    /**
     * First occupied seat after playerIndex; it posts stake as the first blind.
     */
    public static byte nextUnit;
    /**
     * Next occupied seat after nextUnit, posting twice stake; with only two seats it wraps back to
     * the dealer seat.
     */
    public static byte followingUnit;

    /**
     * Row p in payOut lists the seats contending side pot p, with -1 marking free or eliminated
     * entries; a dice call writes its winner to [0][0] and the bidder to [1][0].
     */
    public static byte[][] cardSuits = new byte[8][8]; // Winner seats per pot
    /**
     * Chips each seat won in the latest settlement; in a dice call, entry 0 counts the dice
     * showing the called face.
     */
    public static int[] cardScores = new int[8];
    /**
     * Highest handTotals[0] among pot contenders in payOut; settleHand sets it to 1 for outcome 0.
     */
    public static int maxScore;
    /**
     * Lowest qualifying low score from lowHandScore in mode 2, -1 when none; settleHand stores the
     * dealer's seatIndex or 0 here instead.
     */
    public static int bestScore;
    /**
     * Shared board cards, five of them in the board modes; dealHighCard, dealBlackjack and the
     * five-card deals set it to null.
     */
    public static int[] handCards;
    /**
     * Indexed by position. An entry of -1 is a card already dealt; any other value is a card id
     * rank + suit * 13. shuffleInts refills it with all 52 ids.
     */
    public static int[] deck = new int[52];
    public static Random random = new Random();        // Random
    /**
     * Next position for sequential dealing, also reused as a read index into dealt in dealPoker.
     * shuffleInts resets it to 0 whichever array it shuffles.
     */
    public static int deckPosition = 0;
    /**
     * Chooses the rules: 0 to 2 deal a five-card board with two (0) or four (1, 2) hole cards, 3
     * one card each, 5 five cards each against the dealer seat, 6 two-card totals against the
     * dealer seat; 4 starts in state 14 with the icon sprite.
     */
    public static int mode;         // Game mode
    /**
     * Starting chips for each seat and, in map mode 0, the level cost subtracted from gold on a
     * win.
     */
    public static int buyIn;
    /**
     * Level entry 2; a non-zero value leaves gold untouched by finishLevel, win or lose.
     */
    public static int bonus;
    /**
     * Base bet unit: the first blind, with twice it as the second. In the option modes it is
     * capped at a quarter of buyIn.
     */
    public static int stake;
    /**
     * Bet slider step: 1, or 10 when stake is at least 100; keyRepeated multiplies it by ten while
     * a key is held.
     */
    public static int stepSize;
    /**
     * Level entry 1: picks the intro image, table image 2 for values 1 and 3, and keeps the dealer
     * sprite only when 0.
     */
    public static int levelBonus;
    /**
     * load sets a default twelve-entry list; level entry 5 may replace it with a length-prefixed
     * one, and replaceLinkedUnits sets another.
     */
    public static byte[] cardSequence;
    /**
     * Both flags start at 1 in load; map modes 0 to 2 reset them to 0 and let level entries 6 and
     * 7 override them.
     */
    public static byte introFlag = 0;
    public static byte stateCode = 0;
    /**
     * Level flags: bit 1 lets opponents show a card face up, and bit 2 keeps one card out of the
     * deal.
     */
    public static int dealFlags;
    /**
     * Holds a card id kept out of the deal, -1 when none. It is set to card 12 when bit 2 of dealFlags
     * is on.
     */
    public static int keptOutCard = -1;
    public static int phase2 = 0;
    /**
     * In card modes beginBettingRound sets 1 in mode 5 and 0 otherwise, and nextBettor keeps
     * passing turns only while it is below aliveCount - targetCount. In the dice game 0 means
     * bidding goes on and any other value makes nextDiceBidder resolve the call.
     */
    public static int gameType;
    /**
     * Seats still dealt in. 1 means a single seat is left, and the hand, round or game moves to
     * settlement or a result.
     */
    public static int aliveCount;
    /**
     * Counted against aliveCount in beginBettingRound, nextBettor and tick state 16; newHand and
     * load reset it to 0.
     */
    public static int targetCount;
    public static int lastResult;
    /**
     * Outcome stored by showResult and passed to finishLevel when the result message, with
     * messageState 1, is closed.
     */
    public static boolean lastWon;

    /**
     * Stores the canvas in the static field that all methods share.
     */
    public BattleScreen(GameCanvas canvas) {
        BattleScreen.canvas = canvas;
    }

    /**
     * Passes the turn to the next seat that may act, skipping null seats and those with action 3
     * or 0, or ends the street. A seat with showTimerBar is played by tick in state 1; for other
     * seats a default bet is prepared and state 0 (or 17 in mapMode 5) waits for input. If the
     * search comes back to where it started outside mode 5, aliveCount is forced to 1 and
     * beginBettingRound settles the hand.
     */
    public static final void nextBettor() {
        // Restarts the countdown that tick uses before a computer seat acts.
        delayTicks = delayLimit;
        GameScreen.menuLines = null;
        // Mode 6 never rotates here: only the dealer seat's bubble is shown for 28 frames and the
        // current state keeps control.
        if (mode == 6) {
            if (units[playerIndex] != null) {
                units[playerIndex].bubbleTicks = 28;
            }
            return;
        }
        // Turns continue only while more than gameType seats are outside targetCount. Example:
        // aliveCount 4, targetCount 1 and gameType 0 give 0 < 3, so the next seat acts; aliveCount
        // 1 always ends the street.
        if (gameType < aliveCount - targetCount && aliveCount > 1) {
            byte startUnit = activeUnit;
            // The seat giving up the turn has its flag cleared unless it is 1.
            if (units[activeUnit] != null
                    && units[activeUnit].flag != 1) {
                units[activeUnit].flag = 0;
            }
            do {
                activeUnit++;
                activeUnit %= units.length;
                // Passing the dealer seat counts one lap in currentCard; in mode 5 the dealer seat
                // itself never takes a betting turn.
                if (activeUnit == playerIndex) {
                    currentCard++;
                    if (mode == 5) {
                        activeUnit++;
                        activeUnit %= units.length;
                    }
                }
                // Back at the starting seat with nobody able to act, the hand is treated as down
                // to one seat.
                if (startUnit == activeUnit
                        && mode != 5) {
                    aliveCount = 1;
                    beginBettingRound(false);
                    return;
                }
            } while (units[activeUnit] == null
                    || units[activeUnit].action == 3
                    || units[activeUnit].action == 0);
            // load sets showTimerBar on every opponent in map mode 3 and on computer seats in map
            // mode 5; such seats go to state 1, where tick waits delayTicks frames and calls their
            // decide method.
            if (units[activeUnit].showTimerBar) {
                // On the first tutorial slot, where slotCursor equals levelCount, the next
                // tutorial step is shown on streets 1 and 3.
                if (GameCanvas.slotCursor == GameScreen.levelCount
                        && (turnIndex == 1 || turnIndex == 3)) {
                    GameScreen.selectedValue = 1;
                    GameScreen.stageFlags++;
                    GameScreen.showTutorialStep(GameScreen.stageFlags, true, 3);
                }
                GameScreen.state = 1;
            } else {
                // The default human bet is twice stake, capped by the seat's chips. Example:
                // stake 10 and wager 15 give 15.
                units[activeUnit].pendingAmount = 2 * stake;
                if (units[activeUnit].wager
                        < 2 * stake) {
                    units[activeUnit].pendingAmount = units[activeUnit].wager;
                }
                // The slider starts at the default amount.
                GameScreen.selectedValue = units[activeUnit].pendingAmount;
                // Tutorial slot, streets 2 and 3: step 9 switches to view 1 with value 1; other
                // steps open slider view 2 at 2, or at 1 on step 11.
                if (GameCanvas.slotCursor == GameScreen.levelCount
                        && (turnIndex == 2 || turnIndex == 3)) {
                    GameScreen.stageFlags++;
                    GameScreen.showTutorialStep(GameScreen.stageFlags, true, 3);
                    if (GameScreen.stageFlags == 9) {
                        GameScreen.selectedValue = 1;
                        GameScreen.viewMode = 1;
                    } else {
                        GameScreen.viewMode = 2;
                        GameScreen.selectedValue = 2;
                        if (GameScreen.stageFlags == 11) {
                            GameScreen.selectedValue = 1;
                        }
                    }
                }
                // In mapMode 5 the seat's description is shown after altTexts[137] and state 17
                // waits, with waitingForEnd set, before that seat enters its bet.
                if (GameScreen.mapMode == 5) {
                    GameScreen.menuLines = MenuPanel.wrapText(GameCanvas.altTexts[137] + " "
                            + Seat.describeSeat(units[activeUnit]), -1, 0);
                    waitingForEnd = true;
                    GameScreen.state = 17;
                } else {
                    GameScreen.state = 0;
                }
            }
            return;
        }
        beginBettingRound(false);
    }

    /**
     * Opens a street. With first it clears showdown and turnIndex and, except in modes 5 and 6,
     * posts the blinds; otherwise it clears each seat's street commitment, advances turnIndex and
     * resets currentBet. It then settles through state 16 when one seat remains or every live seat
     * is in targetCount, settles at the last street, and else lets nextBettor choose who acts.
     */
    public static final void beginBettingRound(boolean first) {
        if (first) {
            GameScreen.showdown = false;
            turnIndex = 0;
            // Mode 5 starts at the dealer seat and mode 6 at seat 0, without blinds.
            if (mode == 5) {
                activeUnit = playerIndex;
            } else if (mode == 6) {
                activeUnit = 0;
            } else {
                // The seat after the dealer posts stake and the next seat twice that, which
                // currentBet records as the amount to match. Example: stake 10 gives blinds
                // of 10 and 20, with 20 to call.
                units[nextUnit].bet(stake);
                units[followingUnit].bet(2 * stake);
                activeUnit = followingUnit;
                currentBet = 2 * stake;
            }
        } else {
            // committed and the bubbles are per street, so they restart at 0.
            for (int n = 0; n < units.length; n++) {
                if (units[n] != null) {
                    units[n].committed = 0;
                    units[n].bubbleTicks = 0;
                }
            }
            turnIndex++;
            // Outside mapModes 4 and 5, every seat whose action is not 0, 3 or 9 goes back to -1
            // and must act again this street.
            if (GameScreen.mapMode != 5
                    && GameScreen.mapMode != 4) {
                for (int n = 0; n < units.length; n++) {
                    if (units[n] != null
                            && units[n].action != 0
                            && units[n].action != 3
                            && units[n].action != 9) {
                        units[n].action = -1;
                    }
                }
            }
            currentBet = 0;
            // On the first tutorial slot the first new street shows the next tutorial step.
            if (GameCanvas.slotCursor == GameScreen.levelCount
                    && turnIndex == 1) {
                GameScreen.stageFlags++;
                GameScreen.showTutorialStep(GameScreen.stageFlags, true, 3);
            }
        }
        // gameType 1 in mode 5 makes nextBettor stop passing turns one seat earlier than in other
        // modes.
        if (mode == 5) {
            gameType = 1;
        } else {
            gameType = 0;
        }
        currentCard = 0;
        // First level of map mode 0 on street 1: text 147 on the first hand when setting 3 is off,
        // text 148 on the second hand. messageState -1 means closing only resumes play.
        if (GameScreen.mapMode == 0 && GameCanvas.slotCursor == 0
                && turnIndex == 1) {
            if (roundCount == 0 && GameCanvas.getSetting(3) == 0) {
                showMessage(GameScreen.resolveName(GameCanvas.altTexts[147]), -1, -1);
                messageState = -1;
            } else if (roundCount == 1) {
                showMessage(GameScreen.resolveName(GameCanvas.altTexts[148]), -1, -1);
                messageState = -1;
            }
        }
        // With one seat left, settlement follows after the state 16 delay. showdown is set only
        // with targetCount above 0, a player action other than 0 and streets not exceeded;
        // otherwise turnIndex is taken back by one.
        if (aliveCount == 1) {
            if (targetCount > 0 && player.action != 0
                    && turnIndex <= maxTurns) {
                GameScreen.showdown = true;
            } else {
                GameScreen.showdown = false;
                turnIndex--;
            }
            delayTicks = delayLimit;
            if (units[activeUnit] != null) {
                units[activeUnit].bubbleTicks = 28;
            }
            GameScreen.state = 16;
            return;
        }
        // When every live seat is counted in targetCount before the last street, showAllInReview
        // may show and the hand settles through state 16.
        if (aliveCount == targetCount && turnIndex < maxTurns) {
            if (showAllInReview() && turnIndex < maxTurns) {
                turnIndex--;
                GameScreen.showdown = false;
            } else {
                GameScreen.showdown = true;
            }
            delayTicks = delayLimit;
            if (units[activeUnit] != null) {
                units[activeUnit].bubbleTicks = 28;
            }
            GameScreen.state = 16;
            return;
        }
        // Last street reached: mode 5 and the first tutorial slot settle after the state 16 delay;
        // other modes pay out at once and wait in state 6.
        if (turnIndex >= maxTurns) {
            GameScreen.showdown = true;
            if (mode == 5 || GameCanvas.slotCursor == GameScreen.levelCount) {
                delayTicks = delayLimit;
                units[activeUnit].bubbleTicks = 28;
                GameScreen.state = 16;
            } else {
                payOut();
                waitingForEnd = true;
                GameScreen.paused = true;
                GameScreen.state = 6;
            }
            return;
        }
        // In mode 6 no turn is passed here; otherwise nextBettor picks the first seat to act.
        if (aliveCount > 1 && mode != 6) {
            nextBettor();
        }
    }

    /**
     * Starts a card hand: resets counters, drops seats that can no longer cover the minimum stake,
     * and ends the level through showResult when the player holds a treasure on certain slots, is
     * out, or stands alone. Otherwise it moves the dealer seat, finds the two blind seats, deals
     * by mode and opens the first street with beginBettingRound(true). first marks the first hand
     * after load.
     */
    public static final void newHand(boolean first) {
        // bestScore -1 means no low-hand winner yet.
        targetCount = 0;
        aliveCount = 0;
        bestScore = -1;
        // Frames a computer seat waits: setting 2 of 0 gives 1000 / 70 = 14 frames, about a second
        // at 70 ms each; otherwise 500 / 70 = 7.
        delayLimit = (GameCanvas.getSetting(2) == 0 ? 1000 : 500) / 70;
        GameScreen.cooldown = GameScreen.animTable.length;
        boolean playerOut = false;
        if (GameScreen.mapMode == 0 || GameScreen.mapMode == 1
                || GameScreen.mapMode == 2) {
            // Map modes 0 to 2 take the retreat choice from setting 3 each hand; slots at or past
            // levelCount, which run tutorial steps, always use the steered deal.
            allowRetreat = GameCanvas.getSetting(3) != 0;
        }
        if (GameCanvas.slotCursor >= GameScreen.levelCount) {
            allowRetreat = false;
        }
        for (int n = 0; n < units.length; n++) {
            if (units[n] != null) {
                units[n].isDealer = false;
                units[n].bubbleTicks = 0;
                units[n].runningTotal = 0;
                // Opponents go back to animation mode 1, with their companion, except in mode 6.
                if (mode != 6
                        && units[n] != player) {
                    units[n].animMode = 1;
                    if (units[n].companion != null) {
                        units[n].companion.animMode = 1;
                    }
                }
                units[n].flag = 0;
                // To stay in, a seat needs two stakes plus one, or four stakes plus one in mode 5.
                // Example: stake 10 gives 21, or 41 in mode 5.
                int minStake = (mode == 5 ? 4 : 2) * stake + 1;
                // In map mode 0 an opponent holding a treasure on a level at or past currentLevel,
                // outside mode 5 and slot 4, is topped up to minStake + 1 and so stays in; with
                // stake 10 that is 22 chips.
                if (GameScreen.mapMode == 0
                        && units[n].treasure > 0
                        && units[n].wager < minStake
                        && units[n] != player && GameCanvas.slotCursor >= GameScreen.currentLevel && mode != 5
                        && GameCanvas.slotCursor != 4) {
                    units[n].wager = minStake + 1;
                }
                // A bust seat's remaining chips go to spareChips and its sprite slot is cleared.
                // Unless the seat is the player, it is also emptied.
                if (units[n].wager < minStake) {
                    spareChips += units[n].wager;
                    if (units[n] == player) {
                        playerOut = true;
                    }
                    // In mode 5, when the bust seat is the dealer seat, a new dealer seat is
                    // chosen before the bust seat goes.
                    if (mode == 5 && n == playerIndex) {
                        if (GameScreen.mapMode == 0) {
                            // The strongest remaining hand becomes the new banker
                            byte banker = playerIndex;
                            // The scan starts from the bust seat's own total and, using >=, ends
                            // on the last seat at or above the best total so far, so ties go to
                            // the higher index.
                            for (byte seat = 0; seat < units.length; seat++) {
                                if (seat != n
                                        && units[seat] != null
                                        && units[seat].action != 0
                                        && units[seat].handTotals[0]
                                        >= units[banker].handTotals[0]) {
                                    banker = seat;
                                }
                            }
                            // A treasure held by the old dealer seat passes to the new one.
                            if (units[playerIndex].treasure > 0) {
                                units[banker].treasure = units[playerIndex].treasure;
                            }
                            playerIndex = banker;
                        } else {
                            // Outside map mode 0 the role falls to the highest-numbered occupied
                            // seat other than the bust one, or to seat 0 if the scan reaches it.
                            playerIndex = (byte) (units.length - 1);
                            while (playerIndex > 0
                                    && (playerIndex == n
                                    || units[playerIndex] == null)) {
                                playerIndex--;
                            }
                        }
                    }
                    // Frees the sprite slot whose seatOrder entry matches this seat.
                    for (int s = 0; s < GameScreen.seatOrder.length; s++) {
                        if (units[n].seatIndex == GameScreen.seatOrder[s]) {
                            unitSprites[s] = null;
                            break;
                        }
                    }
                    // The player's Seat stays in units even when bust; other bust seats lose their
                    // image and their entry.
                    if (units[n] != player) {
                        Sprite.unloadImage(units[n].imageId);
                        units[n] = null;
                    }
                    System.gc();
                    GameFlow.play(9);
                } else {
                    units[n].action = -1;
                    aliveCount++;
                }
            }
        }
        // Map mode 0 on slots 8, 9, 11 and 12: a treasure in the player's hands wins the level at
        // once.
        if (GameScreen.mapMode == 0
                && player != null && player.treasure > 0
                && (GameCanvas.slotCursor == 8
                || GameCanvas.slotCursor == 9
                || GameCanvas.slotCursor == 11
                || GameCanvas.slotCursor == 12)) {
            showResult(true);
        } else if (playerOut) {
            showResult(false);
        } else if (aliveCount == 1) {
            showResult(player != null);
        } else {
            // First hand: in modes 5 and 6 the dealer seat is the first occupied one counting down
            // from 4 to 1, then from 7; tutorial slots use seat 3; all others seat 0.
            if (first) {
                roundCount = 0;
                lastResult = 0;
                playerIndex = 0;
                if (mode == 5 || mode == 6) {
                    playerIndex = 5;
                    do {
                        playerIndex--;
                        if (playerIndex <= 0) {
                            playerIndex = (byte) (units.length - 1);
                        }
                    } while (units[playerIndex] == null);
                } else if (GameCanvas.slotCursor >= GameScreen.levelCount) {
                    playerIndex = 3;
                }
            } else {
                // Later hands move the dealer seat to the next occupied index, wrapping at 8;
                // modes 5 and 6 keep it where it is.
                roundCount++;
                if (mode != 5
                        && mode != 6) {
                    do {
                        playerIndex++;
                        playerIndex %= units.length;
                    } while (units[playerIndex] == null);
                }
            }
            // nextUnit and followingUnit are the next two occupied seats after the dealer.
            // Example: with only seats 0 and 2 and dealer 0, nextUnit is 2 and followingUnit wraps
            // to 0, so the dealer posts the larger blind.
            nextUnit = playerIndex;
            do {
                nextUnit++;
                nextUnit %= units.length;
            } while (nextUnit != playerIndex
                    && units[nextUnit] == null);
            followingUnit = nextUnit;
            do {
                followingUnit++;
                followingUnit %= units.length;
            } while (followingUnit != playerIndex
                    && units[followingUnit] == null);
            potTotal = 0;
            currentBet = 0;
            potReward = 0;
            currentCard = 0;
            // Mode 6 starts its turns at seat 0, other modes at the dealer seat.
            activeUnit = mode == 6 ? (byte) 0 : playerIndex;
            if (units[playerIndex] != null) {
                units[playerIndex].isDealer = true;
            }
            // The table is laid out again only when at least two seats remain.
            if (aliveCount >= 2) {
                GameScreen.setupScreen(GameScreen.backdropIndex, true);
            }
            // Dealing: mode 3 one card each, mode 6 two-card hands, map modes 4 and 5 or
            // allowRetreat plain shuffled cards, and otherwise dealPoker steering the player's
            // hand.
            if (mode == 3) {
                dealHighCard(!allowRetreat);
            } else if (mode == 6) {
                GameScreen.viewMode = 0;
                // Mode 6 bet entry starts at stake and never exceeds the player's chips.
                if (GameScreen.selectedValue <= 0) {
                    GameScreen.selectedValue = stake;
                }
                if (GameScreen.selectedValue > player.wager) {
                    GameScreen.selectedValue = player.wager;
                }
                dealBlackjack(!allowRetreat);
            } else if (GameScreen.mapMode == 4
                    || GameScreen.mapMode == 5) {
                GameScreen.viewMode = 1;
                dealCards(units, mode);
            } else if (allowRetreat) {
                dealCards(units, mode);
            } else {
                dealPoker(mode, -1);
            }
            // The hand is live: GameScreen input resumes and the first street opens.
            GameScreen.paused = false;
            beginBettingRound(true);
        }
    }

    /**
     * In the bidding phase (gameType 0) it hands the bid to the next occupied seat, ending the
     * round when no seat but the last bidder remains. Otherwise it resolves the call: it reveals
     * every die showing currentCard, decides whether the bid stood and moves to state 13.
     */
    public static final void nextDiceBidder() {
        delayTicks = delayLimit;
        GameScreen.menuLines = null;
        if (gameType == 0) {
            // playerIndex keeps the seat that just bid, so it is the bidder if the next seat
            // calls.
            playerIndex = activeUnit;
            do {
                activeUnit++;
                activeUnit %= units.length;
                // Back at the last bidder means no other seat remains, so the round is forced to
                // end.
                if (playerIndex == activeUnit) {
                    aliveCount = 1;
                    newDiceRound();
                    return;
                }
            } while (units[activeUnit] == null);
            if (units[activeUnit].action == 7) {
                lastResult = 1;
            }
            // Computer seats go to state 10, where tick waits delayTicks frames and calls
            // decideHit.
            if (units[activeUnit].showTimerBar) {
                if (GameCanvas.slotCursor == GameScreen.levelCount + 1) {
                    GameScreen.stageFlags++;
                    GameScreen.showTutorialStep(GameScreen.stageFlags, true, 4);
                }
                GameScreen.state = 10;
            } else {
                // A human bid starts at one above currentBet, on face currentCard.
                units[activeUnit].pendingAmount = currentBet + 1;
                GameScreen.selectedValue = currentCard;
                // Second tutorial slot (levelCount + 1): steps 0 and 5 preset a bid of 2 on faces
                // 5 and 3, and step 3 opens slider view 2.
                if (GameCanvas.slotCursor == GameScreen.levelCount + 1) {
                    GameScreen.stageFlags++;
                    if (GameScreen.stageFlags == 0) {
                        units[activeUnit].pendingAmount = 2;
                        GameScreen.selectedValue = 5;
                    } else if (GameScreen.stageFlags == 3) {
                        GameScreen.viewMode = 2;
                    } else if (GameScreen.stageFlags == 5) {
                        units[activeUnit].pendingAmount = 2;
                        GameScreen.selectedValue = 3;
                    }
                    GameScreen.showTutorialStep(GameScreen.stageFlags, true, 4);
                }
                // In mapMode 5 the seat's description is shown and state 20 waits before its bid;
                // other modes take the bid in state 11.
                if (GameScreen.mapMode == 5) {
                    GameScreen.menuLines = MenuPanel.wrapText(GameCanvas.altTexts[137] + " "
                            + Seat.describeSeat(units[activeUnit]), -1, 0);
                    GameScreen.state = 20;
                } else {
                    GameScreen.state = 11;
                }
            }
            return;
        }
        // Only when the player is the bidder in map mode 0.
        if (GameScreen.mapMode == 0 && player != null
                && units[playerIndex] == player) {
            // Jokers take the value that was called
            for (int n = 0; n < player.cardValues.length; n++) {
                if (player.cardValues[n] == 7) {
                    player.cardValues[n] = currentCard;
                }
            }
        }
        // cardScores[0] counts the dice showing the called face on every seat, and each matching
        // die is flagged in cardShown.
        cardScores[0] = 0;
        for (int n = 0; n < units.length; n++) {
            if (units[n] != null) {
                for (int m = 0; m < units[n].cardValues.length; m++) {
                    if (currentCard == units[n].cardValues[m]) {
                        units[n].cardShown[m] = true;
                        cardScores[0]++;
                    }
                }
            }
        }
        cardSuits[1][0] = playerIndex;
        // The bid stands when at least as many dice show the face as the bidder named: the bidder
        // wins the call. playerIndex is left on the loser (the caller, else the bidder), and the
        // next round opens with the seat after it. Example: a bid of 4 with 5 matching dice wins
        // for the bidder.
        if (cardScores[0] >= units[playerIndex].pendingAmount) {
            cardSuits[0][0] = playerIndex;
            playerIndex = activeUnit;
        } else {
            cardSuits[0][0] = activeUnit;
        }
        // lastResult restarts at 0, sound 13 plays and state 13 shows the reveal.
        lastResult = 0;
        GameFlow.play(13);
        GameScreen.state = 13;
    }

    /**
     * Starts a dice round: seats with no dice left are removed, the rest are reset and counted,
     * and the level ends when the player is out or one seat remains. Otherwise the opening seat
     * and a random called face are set, dealDice rolls, and nextDiceBidder hands the first bid to
     * the seat after playerIndex.
     */
    public static final void newDiceRound() {
        diceInPlay = 0;
        lastResult = 0;
        aliveCount = 0;
        skipRound = false;
        // Same delay as newHand: 14 frames, or 7 when setting 2 is on.
        delayLimit = (GameCanvas.getSetting(2) == 0 ? 1000 : 500) / 70;
        GameScreen.idleCounter = 0;
        boolean playerOut = false;

        for (int n = 0; n < units.length; n++) {
            if (units[n] != null) {
                if (units[n].diceLeft <= 0) {
                    // When animateChips returns false the bust seat's wager goes to potTotal at
                    // once.
                    if (!GameScreen.animateChips(1, units[n].drawX, units[n].drawY,
                            GameScreen.tableX, GameScreen.tableY - GameScreen.marginBottom / 4,
                            units[n].wager, 10, 1)) {
                        potTotal += units[n].wager;
                    }
                    if (units[n] == player) {
                        playerOut = true;
                    }
                    for (int s = 0; s < GameScreen.seatOrder.length; s++) {
                        if (units[n].seatIndex == GameScreen.seatOrder[s]) {
                            unitSprites[s] = null;
                            break;
                        }
                    }
                    if (units[n] != player) {
                        Sprite.unloadImage(units[n].imageId);
                        units[n] = null;
                    }
                    System.gc();
                    GameFlow.play(9);
                } else {
                    units[n].action = -1;
                    // Each live seat's bid amount restarts at 1.
                    units[n].pendingAmount = 1;
                    if (units[n] != player) {
                        units[n].animMode = 2;
                        if (units[n].companion != null) {
                            units[n].companion.animMode = 2;
                        }
                    }
                    units[n].flag = 0;
                    aliveCount++;
                    // diceInPlay sums the dice still in play.
                    diceInPlay += units[n].diceLeft;
                }
            }
        }
        if (playerOut) {
            showResult(false);
        } else if (aliveCount == 1) {
            if (player == null) {
                showResult(false);
            } else {
                // The last seat standing collects potTotal.
                player.wager += potTotal;
                showResult(true);
            }
        } else {
            roundCount++;
            // roundCount starts at -1, so only the first round moves playerIndex on to the next
            // occupied seat; later rounds keep the seat left by the previous call.
            if (roundCount == 0) {
                do {
                    playerIndex++;
                    playerIndex %= units.length;
                } while (units[playerIndex] == null);
            }
            // Tutorial slots always open from seat 3.
            if (GameCanvas.slotCursor >= GameScreen.levelCount) {
                playerIndex = 3;
            }
            activeUnit = playerIndex;
            GameScreen.selectedValue = 1;
            currentBet = 0;
            // Face 1 to 6, since randomRange excludes its upper bound.
            currentCard = randomRange(1, 7);
            gameType = 0;
            if (aliveCount > 1) {
                // round picks the fixed tutorial rolls in dealDice, so tutorial rounds must be 0
                // or 1.
                dealDice(units, roundCount);
                nextDiceBidder();
            }
        }
    }

    /**
     * Leaves the table, setting finished first so tick ends its loop. Outside map mode 0 it
     * returns to the main menu, or in demo mode sends action 1200. In map mode 0 a loss charges
     * the level cost and opens screen 26; a win adds chips to gold, unlocks further levels, may
     * grant treasures or extra levels, and opens the next screen.
     */
    public static final void finishLevel(boolean won) {
        finished = true;
        if (GameScreen.mapMode != 0) {
            if (GameCanvas.demoMode) {
                MenuItem menuItem = new MenuItem(0, -1, -1);
                menuItem.actionId = 1200;
                GameCanvas.instance.onAction(menuItem, null);
            } else {
                canvas.setScreen(canvas.mainMenu);
            }
        } else if (!won) {
            // Without a bonus a loss costs levelCosts for the slot, never below 0. Example: gold
            // 60 and cost 100 leave 0.
            if (GameScreen.mapMode == 0 && bonus == 0) {
                GameScreen.gold -= GameScreen.levelCosts[GameCanvas.slotCursor];
                if (GameScreen.gold < 0) {
                    GameScreen.gold = 0;
                }
            }
            GameFlow.play(8);
            canvas.setScreen(canvas.createScreen(26, null));
        } else {
            if (GameScreen.mapMode == 0) {
                if (bonus == 0) {
                    // Winnings are the final chips plus spareChips, minus buyIn (the level
                    // cost); the last pot is already in the chips. Example: 250 chips, 10 extra
                    // and a cost of 100 raise gold by 160.
                    GameScreen.gold += player.wager + spareChips;
                    spareChips = 0;
                    GameScreen.gold -= buyIn;
                    if (GameScreen.gold < 0) {
                        GameScreen.gold = 0;
                    }
                }
                // saveChecksum takes the new gold only on a level at or past currentLevel.
                if (GameCanvas.slotCursor >= GameScreen.currentLevel) {
                    GameScreen.saveChecksum = GameScreen.gold;
                }
            }
            // The last slot leads to screen 38.
            if (GameCanvas.slotCursor + 1 >= GameScreen.levelCount) {
                canvas.setScreen(canvas.createScreen(38, null));
                return;
            }
            int nextScreen = 20;
            if (GameScreen.mapMode == 0) {
                // First clear of this map level: progress and unlocks follow.
                if (GameScreen.mapLevel(GameCanvas.slotCursor) >= GameScreen.currentLevel) {
                    // Slot 7 grants up to two extra levels: a text is loaded as a popup and action
                    // 12 is sent instead of advancing. Texts sit in blocks of three per slot from
                    // id 12 + slot * 3; offset 1 is loaded here, offsets 2 and 3 are the win and
                    // loss texts in showResult, and extra levels use blocks after the last regular
                    // slot.
                    if (GameCanvas.slotCursor == 7 && GameScreen.extraLevels < 2) {
                        GameScreen.extraLevels++;
                        GameScreen.popupLines = GameScreen.loadText(12
                                + (GameScreen.levelCount + GameScreen.extraLevels - 1)
                                        * 3
                                + 1, ((Object) GameCanvas.instance).getClass());
                        Thread.yield();
                        GameScreen.showPopup(0, 17, GameCanvas.screenHeight / 2 - 2
                                * TextRenderer.getScale(2), true);
                        GameScreen.textIndex = -1;
                        MenuItem menuItem = new MenuItem(0, -1, -1);
                        menuItem.actionId = 12;
                        GameCanvas.instance.onAction(menuItem, null);
                        return;
                    }
                    // currentLevel moves one past this map level; demo mode caps it at 2.
                    GameScreen.currentLevel = (byte) (GameScreen.mapLevel(GameCanvas.slotCursor) + 1);
                    if (GameCanvas.demoMode
                            && GameScreen.currentLevel > 2) {
                        GameScreen.currentLevel = 2;
                    }
                    // Treasure slots mark the player's treasure as collected in treasureFlags and
                    // lead to screen 30.
                    if (GameCanvas.slotCursor == 12 || GameCanvas.slotCursor == 7 || GameCanvas.slotCursor == 4
                            || GameCanvas.slotCursor == 9 || GameCanvas.slotCursor == 11 || GameCanvas.slotCursor == 8) {
                        if (player.treasure > 0) {
                            GameScreen.treasureFlags[player.treasure - 1] = 1;
                        }
                        nextScreen = 30;
                    }
                    // Slot 0 leads to screen 31 while level 1 is not yet cleared.
                    if (GameCanvas.slotCursor == 0 && GameScreen.levelCleared[1] == 0) {
                        nextScreen = 31;
                    }
                    // Slot 12 sets currentLevel to 12 while any treasure flag is still 0.
                    if (GameCanvas.slotCursor == 12) {
                        for (int n = 0; n < GameScreen.treasureFlags.length; n++) {
                            if (GameScreen.treasureFlags[n] == 0) {
                                GameScreen.currentLevel = 12;
                            }
                        }
                    }
                    // Unlocks depend on difficulty: hard mode has its own links for slots 6 to 9,
                    // normal mode adjusts level 8 after slots 5 and 6; otherwise the next slot
                    // opens.
                    if (GameScreen.hardMode) {
                        if (GameCanvas.slotCursor == 8) {
                            GameScreen.levelCleared[6] = 0;
                            GameScreen.levelCleared[9] = 1;
                        } else if (GameCanvas.slotCursor == 9) {
                            GameScreen.levelCleared[6] = 1;
                        } else if (GameCanvas.slotCursor == 6) {
                            GameScreen.levelCleared[7] = 1;
                        } else if (GameCanvas.slotCursor == 7) {
                            GameScreen.levelCleared[10] = 1;
                        } else {
                            GameScreen.levelCleared[GameCanvas.slotCursor + 1] = 1;
                        }
                    } else {
                        if (GameCanvas.slotCursor == 5) {
                            GameScreen.levelCleared[8] = 1;
                        } else if (GameCanvas.slotCursor == 6) {
                            GameScreen.levelCleared[8] = 0;
                        }
                        GameScreen.levelCleared[GameCanvas.slotCursor + 1] = 1;
                    }
                }
                // Slots 3 and 5 are marked not cleared again after any win.
                if (GameCanvas.slotCursor == 3
                        || GameCanvas.slotCursor == 5) {
                    GameScreen.levelCleared[GameCanvas.slotCursor] = 0;
                }
            }
            // In demo mode, clearing slot 2 leaves the game and sends action 1200.
            if (GameCanvas.demoMode
                    && GameCanvas.slotCursor == 2) {
                GameCanvas.instance.onLeaveGame();
                MenuItem menuItem = new MenuItem(0, -1, -1);
                menuItem.actionId = 1200;
                GameCanvas.instance.onAction(menuItem, null);
            } else {
                canvas.setScreen(canvas.createScreen(nextScreen, null));
            }
        }
    }

    /**
     * Restyles the seats at indices 2 and 3 with images 19 and 11 and names 50 and 37, dropping
     * seat 2's companion, and lays both out again; load calls it on slot 7 with extraLevels 1. It
     * also replaces cardSequence.
     */
    public static final void replaceLinkedUnits() {
        cardSequence = new byte[] { 3, 0, 2, 4, 3, 0, 2, 4, 7, 6, 8, 9 };
        for (int n = 0; n < units.length; n++) {
            if (units[n] != null) {
                if (units[n].seatIndex == 2) {
                    units[n].setSprite(Sprite.cache[19]);
                    units[n].nameIndex = 50;
                    if (units[n].companion != null) {
                        Sprite.unloadImage(units[n].companion.imageId);
                        units[n].companion = null;
                    }
                    Sprite.loadImage(19);
                    Sprite.flushCache();
                    units[n].layout(GameScreen.backdropIndex);
                } else if (units[n].seatIndex == 3) {
                    units[n].setSprite(Sprite.cache[11]);
                    units[n].nameIndex = 37;
                    Sprite.loadImage(11);
                    Sprite.flushCache();
                    units[n].layout(GameScreen.backdropIndex);
                }
            }
        }
    }

    /**
     * Records the outcome, plays sound 3 or 2, and opens the result message with messageState 1 so
     * that closing it calls finishLevel. In map mode 0 it also updates treasures and loads the
     * slot's win or loss text, falling back to a fixed text when none is found.
     */
    public static final void showResult(boolean won) {
        lastWon = won;
        GameScreen.textIndex = 0;
        GameScreen.popupLines = null;
        GameScreen.popupSprite = null;
        if (won) {
            GameFlow.play(3);
        } else {
            GameFlow.play(2);
        }
        if (GameScreen.mapMode == 0) {
            boolean lastTreasure = false;
            // Mode 4 treasures: winning slot 7 gives treasure 2; winning slot 12 gives the
            // highest-numbered treasure still 0 in treasureFlags, noting when it is the first one;
            // losing slot 12 clears the lowest flag that is 1.
            if (mode == 4) {
                if (GameCanvas.slotCursor == 7) {
                    if (won) {
                        player.treasure = 2;
                    }
                } else if (GameCanvas.slotCursor == 12) {
                    if (won) {
                        for (int n = GameScreen.treasureFlags.length - 1; n >= 0; n--) {
                            if (GameScreen.treasureFlags[n] == 0) {
                                player.treasure = n + 1;
                                if (n == 0) {
                                    lastTreasure = true;
                                }
                                break;
                            }
                        }
                    } else {
                        for (int n = 0; n < GameScreen.treasureFlags.length; n++) {
                            if (GameScreen.treasureFlags[n] == 1) {
                                GameScreen.treasureFlags[n] = 0;
                                break;
                            }
                        }
                    }
                }
            }
            // Winning slot 4 gives treasure 3.
            if (GameCanvas.slotCursor == 4 && won) {
                player.treasure = 3;
            }
            // The win text is block offset 2 and the loss text offset 3. Example: slot 4 losing
            // loads text 12 + 4 * 3 + 3 = 27; slot 7 with extra levels uses a block after the last
            // regular slot.
            if (GameCanvas.slotCursor == 7 && GameScreen.extraLevels > 0) {
                GameScreen.popupLines = GameScreen.loadText(12
                        + (GameScreen.levelCount + GameScreen.extraLevels - 1)
                                * 3
                        + (won ? 2 : 3), canvas.getClass());
            } else if (GameCanvas.slotCursor != 12 || lastTreasure) {
                if (GameCanvas.slotCursor >= GameScreen.currentLevel) {
                    GameScreen.popupLines = GameScreen.loadText(12
                            + GameCanvas.slotCursor * 3
                            + (won ? 2 : 3), canvas.getClass());
                }
            }
            Thread.yield();
            // Fallback one-line texts: 124 on a win, 128 on winning slot 12 at or past
            // currentLevel, 125 on a loss.
            if (GameScreen.popupLines == null
                    || GameScreen.popupLines.length == 0) {
                GameScreen.popupLines = new String[1];
                if (won) {
                    if (GameCanvas.slotCursor == 12 && GameCanvas.slotCursor >= GameScreen.currentLevel) {
                        GameScreen.popupLines[0] = GameCanvas.altTexts[128];
                    } else {
                        GameScreen.popupLines[0] = GameCanvas.altTexts[124];
                    }
                } else {
                    GameScreen.popupLines[0] = GameCanvas.altTexts[125];
                }
            }
            if (GameScreen.popupLines != null
                    && GameScreen.popupLines.length > 0) {
                GameScreen.state = 23;
                GameScreen.showPopup(GameScreen.textIndex, 5,
                        GameScreen.centerY - 2
                                * TextRenderer.getScale(2), true);
                showMessage(GameScreen.resolveName(GameScreen.popupLines[GameScreen.textIndex]), -1, -1);
                messageState = 1;
            } else {
                finishLevel(won);
            }
        } else {
            GameScreen.state = 23;
            showMessage(GameCanvas.altTexts[won ? 124 : 125], -1, -1);
            messageState = 1;
        }
    }

    /**
     * Opens the message box with text wrapped to width by MenuPanel.wrapText; position picks page
     * size and place: -1 five lines at the bottom, 1 two lines at the top, 3 and 4 five lines low
     * or high, any other value three lines. Example: with getScale(2) of 8 the line height is 10,
     * so position -1 gives messageLength 50 and messageStep 5.
     */
    public static final void showMessage(String text, int width, int position) {
        // Resetting here means callers that want a close action set messageState after this call;
        // handleMessageKeys saves and restores it around one.
        messageState = -1;
        messageLength = TextRenderer.getScale(2) + 2;
        if (position == -1) {
            messageLength *= 5;
            messageStep = 5;
            messageX = GameCanvas.screenHeight - GameScreen.marginBottom - 5
                    * TextRenderer.getScale(2);
        } else if (position == 1) {
            messageX = 5;
            messageLength *= 2;
            messageStep = 2;
        } else if (position == 3 || position == 4) {
            messageLength *= 5;
            if (position == 3) {
                messageX = GameScreen.height - GameScreen.marginBottom
                        - messageLength - 8 - 10;
            } else {
                messageX = 5;
            }
            messageStep = 5;
        } else {
            messageLength *= 3;
            messageStep = 3;
            messageX = GameCanvas.screenHeight - 5 * TextRenderer.getScale(2) - 22;
        }
        messageY = 0;
        messageLines = MenuPanel.wrapText(text, width, 2);
    }

    /**
     * Clears any pending key so nothing pressed before the pause is replayed.
     */
    public final void resume() {
        pendingCommand = -1;
        paused = false;
    }

    /**
     * Stops input and game logic; tick keeps only its frame wait.
     */
    public final void pause() {
        pendingCommand = -1;
        paused = true;
    }

    /**
     * Stores the mapped command for the next tick; a second key within the same frame replaces it.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            return;
        }
        if (hasMessage && messageLines == null) {
            return;
        }
        pendingCommand = mapKey(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (paused) {
            return;
        }
        if (hasMessage && messageLines == null) {
            return;
        }
        // Holding a key on the bet slider (viewMode 2, or 0 in mode 6) moves ten times faster: 10
        // per step, or 100 when stake is 100 or more.
        if (GameScreen.state == 0
                && (mode != 6 && GameScreen.viewMode == 2
                        || mode == 6
                                && GameScreen.viewMode == 0)) {
            stepSize = 10 * (stake >= 100 ? 10 : 1);
            pendingCommand = mapKey(keyCode);
        }
    }

    /**
     * Releasing the key returns the slider to its normal step of 1, or 10 with stake at least 100.
     */
    public final void keyReleased(int keyCode) {
        if (paused) {
            return;
        }
        if (hasMessage && messageLines == null) {
            return;
        }
        if (GameScreen.state == 0
                && (mode != 6 && GameScreen.viewMode == 2
                        || mode == 6
                                && GameScreen.viewMode == 0)) {
            stepSize = stake >= 100 ? 10 : 1;
        }
    }

    /**
     * Builds a table: resets shared state, reads the level resource (map modes 0 to 2) or the
     * option values (map modes 3 and 5) to create seats, loads images while
     * GameScreen.loadingStage climbs from 3 to 9 with a repaint after each, sets maxTurns and the
     * backdrop, opens the intro message or description, and fills the sprite slots. Any exception
     * is caught and discarded, so loading stops at the step that threw.
     */
    public final void load() {
        try {
            GameScreen.state = -1;
            GameScreen.width = GameCanvas.screenWidth;
            GameScreen.height = GameCanvas.screenHeight;
            GameScreen.screenWidth2 = GameScreen.width;
            GameScreen.centerX = GameScreen.width / 2;
            GameScreen.centerY = GameScreen.height / 2;
            GameScreen.stageFlags = 0;
            // -1 so the first newDiceRound counts round 0.
            roundCount = -1;
            turnIndex = -1;
            potTotal = 0;
            GameScreen.paused = false;
            delayLimit = (GameCanvas.getSetting(2) == 0 ? 1000 : 500) / 70;
            allowRetreat = GameCanvas.getSetting(3) != 0;
            // Map mode 3 takes the retreat flag from option 4; map modes 4 and 5 always deal
            // unsteered.
            if (GameScreen.mapMode == 3) {
                allowRetreat = GameScreen.modeValues[4] != 0;
            } else if (GameScreen.mapMode == 4
                    || GameScreen.mapMode == 5) {
                allowRetreat = true;
            }
            GameFlow.stop();
            // Each loadingStage change is followed by repaintNow so progress shows while loading.
            GameScreen.loadingStage = 3;
            activeScreen = this;
            canvas.repaintNow();
            System.gc();
            dealFlags = 0;
            // Counts the player; each created opponent adds one.
            aliveCount = 1;
            targetCount = 0;
            keptOutCard = -1;
            levelBonus = 0;
            bonus = 0;
            if (GameCanvas.slotCursor != 7) {
                GameScreen.extraLevels = 0;
            }
            byte floorId = 0;
            byte backgroundId = 0;
            cardSequence = null;
            cardSequence = new byte[] { 2, 3, 4, 6, 2, 3, 4, 6, 9, 10, 10, 11 };
            GameScreen.penalty = 0;
            GameScreen.penaltyCount = 0;
            introFlag = 1;
            stateCode = 1;
            if (GameScreen.mapMode != 0) {
                GameScreen.popupLines = null;
            }
            if (GameScreen.mapMode == 0 || GameScreen.mapMode == 1
                    || GameScreen.mapMode == 2) {
                introFlag = 0;
                stateCode = 0;
                // The name already starts with a slash, so the path becomes /a followed by it, for
                // example /a/l3 for slot 3.
                String name = "/l" + GameCanvas.slotCursor;
                DataInputStream stream = new DataInputStream(getClass()
                        .getResourceAsStream(new StringBuffer(name.startsWith("/") ? "/a" : "/a/").append(name).toString()));
                // Resource layout: image byte, mode byte, a short count of tagged entries, then a
                // short seat count followed by the seats, each read by Seat.load.
                byte imageId = stream.readByte();
                mode = stream.readByte();
                if (mode == 4) {
                    allowRetreat = true;
                }
                // Stake and buyIn come from per-slot tables, and the player Seat is created at
                // index 0 with buyIn.
                stake = GameScreen.levelScores[GameCanvas.slotCursor];
                buyIn = GameScreen.levelCosts[GameCanvas.slotCursor];
                units[0] = new Seat(imageId, 0, 0, buyIn);
                player = units[0];
                player.init();
                player.active = true;
                Sprite.loadImage(imageId);
                int entryCount = stream.readShort();
                // Each entry is a tag byte and its payload: one byte for tags 0 to 4, 6 and 7, and
                // a short length followed by that many bytes for tag 5; other tags read nothing
                // more.
                while (--entryCount >= 0) {
                    switch (stream.readByte()) {
                        case 0:
                            dealFlags = stream.readByte();
                            break;
                        case 1:
                            levelBonus = stream.readByte();
                            break;
                        case 2:
                            bonus = stream.readByte();
                            break;
                        case 3:
                            floorId = stream.readByte();
                            break;
                        case 4:
                            backgroundId = stream.readByte();
                            break;
                        case 5:
                            cardSequence = new byte[stream.readShort()];
                            for (int n = 0; n < cardSequence.length; n++) {
                                cardSequence[n] = stream.readByte();
                            }
                            break;
                        case 6:
                            introFlag = stream.readByte();
                            break;
                        case 7:
                            stateCode = stream.readByte();
                            break;
                        default:
                            break;
                    }
                }
                short seatCount = stream.readShort();
                for (int n = 0; n < seatCount; n++) {
                    Seat seat = new Seat();
                    seat.load(stream);
                    // On slot 3 every loaded seat is placed at index 3 with image 9.
                    if (GameCanvas.slotCursor == 3) {
                        seat.seatIndex = 3;
                        seat.imageId = 9;
                    }
                    Sprite.loadImage(seat.imageId);
                    units[seat.seatIndex] = seat;
                    units[seat.seatIndex].setState(0);
                    units[seat.seatIndex].init();
                    units[seat.seatIndex].active = true;
                    aliveCount++;
                }
                // On slot 7's first extra level two seats are restyled.
                if (GameCanvas.slotCursor == 7
                        && GameScreen.extraLevels == 1) {
                    replaceLinkedUnits();
                }
                stream.close();
                System.gc();
            } else if (GameScreen.mapMode == 3) {
                // Option modes: opponents is the chosen player count minus the player; mode is the
                // selected code minus 66, and mode 6 always has one opponent.
                int opponents = GameScreen.playerCounts[GameScreen.modeValues[0]] - 1;
                mode = GameScreen.modeCodes[GameScreen.modeValues[1]] - 66;
                if (mode == 6) {
                    opponents = 1;
                }
                buyIn = GameScreen.buyInValues[GameScreen.modeValues[2]];
                stake = GameScreen.stakeValues[GameScreen.modeValues[3]];
                // The stake is capped at a quarter of buyIn. Example: 100 and 30 give 25.
                if (4 * stake > buyIn) {
                    // Example: buyIn 100 and stake 30 give 4 * 30 = 120 > 100, so stake becomes
                    // 25.
                    stake = buyIn / 4;
                }
                units[0] = new Seat(0, 0, 0, buyIn);
                player = units[0];
                player.setState(0);
                player.init();
                player.active = true;
                Sprite.loadImage(0);
                aliveCount = 1;
                int[] seats;
                // Positions: one opponent sits at position 2, that is seat 3; otherwise a shuffle
                // of positions 0 to 3, or 0 to 6 with more than four opponents, where position 3
                // is swapped for the last shuffled entry. createUnit places each at position + 1.
                if (opponents == 1) {
                    seats = new int[] { 2 };
                } else {
                    seats = shuffleInts(new int[opponents > 4 ? 7 : 4]);
                }
                for (int n = 0; n < opponents; n++) {
                    if (opponents > 4
                            && seats[n] == 3) {
                        seats[n] = seats[6];
                    }
                    Seat seat = createUnit(seats, n, opponents);
                    seat.showTimerBar = true;
                    Sprite.loadImage(seat.imageId);
                    units[seat.seatIndex] = seat;
                    units[seat.seatIndex].setState(0);
                    units[seat.seatIndex].init();
                    units[seat.seatIndex].active = true;
                    aliveCount++;
                }
            } else if (GameScreen.mapMode == 5) {
                // humans counts the player too, and computers are cut so the table holds at most
                // seven seats. Example: 5 humans and 4 computers give 8 - 5 - 1 = 2 computers.
                int humans = GameScreen.playerCounts[GameScreen.modeValues[0]];
                int computers;
                if ((computers = GameScreen.extraSeatValues[GameScreen.modeValues[5]]) + humans > 7) {
                    computers = 8 - humans - 1;
                }
                mode = GameScreen.modeCodes[GameScreen.modeValues[1]] - 66;
                buyIn = GameScreen.buyInValues[GameScreen.modeValues[2]];
                stake = GameScreen.stakeValues[GameScreen.modeValues[3]];
                if (4 * stake > buyIn) {
                    stake = buyIn / 4;
                }
                units[0] = new Seat(0, 0, 0, buyIn);
                player = units[0];
                player.setState(0);
                player.init();
                player.active = true;
                Sprite.loadImage(0);
                aliveCount = 1;
                int[] seats = shuffleInts(new int[7]);
                int next = 0;
                // Human seats come first without showTimerBar, so they wait for input; computer
                // seats follow with it set.
                for (int n = 1; n < humans; n++) {
                    if (seats[n] == 3) {
                        seats[n] = seats[6];
                    }
                    Seat seat = createUnit(seats, next, 8);
                    next++;
                    seat.showTimerBar = false;
                    Sprite.loadImage(seat.imageId);
                    units[seat.seatIndex] = seat;
                    units[seat.seatIndex].setState(0);
                    units[seat.seatIndex].init();
                    units[seat.seatIndex].active = true;
                    aliveCount++;
                }
                for (int n = 0; n < computers; n++) {
                    Seat seat = createUnit(seats, next, 8);
                    next++;
                    seat.showTimerBar = true;
                    Sprite.loadImage(seat.imageId);
                    units[seat.seatIndex] = seat;
                    units[seat.seatIndex].setState(0);
                    units[seat.seatIndex].init();
                    units[seat.seatIndex].active = true;
                    aliveCount++;
                }
            }
            GameScreen.loadingStage = 4;
            canvas.repaintNow();
            // Images go to fixed slots: intro 36, floor 26, background 27 and table 10; unload
            // clears slots 26 and 27.
            GameCanvas.instance.loadImageSlot("/intro" + levelBonus, 36, true);
            GameScreen.loadingStage = 5;
            canvas.repaintNow();
            GameCanvas.instance.loadImageSlot("/floor" + floorId, 26, true);
            GameScreen.loadingStage = 6;
            canvas.repaintNow();
            GameCanvas.instance.loadImageSlot("/bg" + backgroundId, 27, true);
            GameScreen.loadingStage = 7;
            canvas.repaintNow();
            int tableId = 1;
            if (levelBonus == 3 || levelBonus == 1) {
                tableId = 2;
            }
            GameCanvas.instance.loadImageSlot("/tb" + tableId, 10, true);
            // Mode 4 uses the shared icon sprite, created once and reused across loads, and starts
            // stageFlags at -1.
            if (mode == 4) {
                GameScreen.stageFlags = -1;
                if (GameScreen.iconSprite == null) {
                    GameScreen.iconSprite = new Sprite(Sprite.cache[GameScreen.iconIndex]);
                    Sprite.loadImage(GameScreen.iconIndex);
                }
                GameScreen.iconSprite.init();
                GameScreen.iconSprite.active = true;
            }
            // The dealer sprite exists only with levelBonus 0; it is created once and kept while
            // that holds.
            if (levelBonus == 0) {
                if (GameScreen.dealerSprite == null) {
                    GameScreen.dealerSprite = new Sprite(Sprite.cache[GameScreen.dealerIndex]);
                    Sprite.loadImage(GameScreen.dealerIndex);
                    GameScreen.dealerSprite.init();
                    GameScreen.dealerSprite.active = true;
                    GameScreen.dealerSprite.setFrame(0);
                }
            } else {
                GameScreen.dealerSprite = null;
            }
            Sprite.flushCache();
            GameScreen.loadingStage = 8;
            canvas.repaintNow();
            stepSize = stake >= 100 ? 10 : 1;
            if (mode == 3) {
                maxTurns = 1;
            } else if (mode == 5) {
                maxTurns = 2;
            } else {
                maxTurns = 4;
            }
            GameScreen.backdropIndex = 0;
            // Backdrop by table size outside map modes 4 and 5: more than five seats give 0, or 5
            // when seat index 4 is used; five seats give 4; three or four give 1, or 4 when seat
            // index 2 or 3 is used; fewer give 1.
            if (GameScreen.mapMode != 4 && GameScreen.mapMode != 5) {
                if (aliveCount > 5) {
                    GameScreen.backdropIndex = 0;
                    for (int n = 0; n < units.length; n++) {
                        if (units[n] != null
                                && units[n].seatIndex == 4) {
                            GameScreen.backdropIndex = 5;
                            break;
                        }
                    }
                } else if (aliveCount == 5) {
                    GameScreen.backdropIndex = 4;
                } else if (aliveCount > 2) {
                    GameScreen.backdropIndex = 1;
                    boolean hasSeat2 = false;
                    boolean hasSeat3 = false;
                    for (int n = 0; n < units.length; n++) {
                        if (units[n] != null) {
                            if (units[n].seatIndex == 2) {
                                hasSeat2 = true;
                            }
                            if (units[n].seatIndex == 3) {
                                hasSeat3 = true;
                            }
                        }
                    }
                    if (hasSeat2 || hasSeat3) {
                        GameScreen.backdropIndex = 4;
                    }
                } else {
                    GameScreen.backdropIndex = 1;
                }
            }
            GameScreen.setupScreen(GameScreen.backdropIndex, true);
            GameScreen.cooldown = 0;
            GameScreen.popupSprite = null;
            // Intro: tutorial slots open altTexts[92] with messageState 0, so closing it calls
            // GameScreen.onKey(4), in state 14 for mode 4 or 2 otherwise; regular levels show
            // their description as menuLines in state 9; option modes open text 93, or 94 for mode
            // 4.
            if (GameScreen.mapMode == 0 || GameScreen.mapMode == 1
                    || GameScreen.mapMode == 2) {
                if (GameCanvas.slotCursor >= GameScreen.levelCount) {
                    showMessage(GameCanvas.altTexts[92], -1, 0);
                    messageState = 0;
                    GameScreen.state = mode == 4 ? 14 : 2;
                } else {
                    GameScreen.menuLines = MenuPanel.wrapText(GameCanvas.altTexts[GameCanvas.slotCursor], GameScreen.width - 24, 0);
                    GameScreen.state = 9;
                }
            } else {
                showMessage(GameCanvas.altTexts[mode == 4 ? 94 : 93], -1, 0);
                messageState = 0;
                GameScreen.state = mode == 4 ? 14 : 2;
            }
            // Sprite slots follow GameScreen.seatOrder: each slot gets the seat with that
            // seatIndex and a fresh Sprite of its image. Opponents with frames get animation 2 in
            // mode 4 with two or more frames, 1 outside mode 6 with one or more, else 0, and
            // companions copy it.
            unitSprites = new Seat[8];
            unitImages = new Sprite[8];
            for (int s = 0; s < GameScreen.seatOrder.length; s++) {
                for (int n = 0; n < units.length; n++) {
                    if (units[n] != null && units[n].seatIndex == GameScreen.seatOrder[s]) {
                        if (units[n].frames != null
                                && units[n] != player) {
                            units[n].animMode = 0;
                            if (mode == 4
                                    && units[n].frames.length >= 2) {
                                units[n].animMode = 2;
                            } else if (mode != 6
                                    && units[n].frames.length >= 1) {
                                units[n].animMode = 1;
                            }
                            if (units[n].companion != null) {
                                units[n].companion.animMode = units[n].animMode;
                            }
                        }
                        unitSprites[s] = units[n];
                        unitImages[s] = new Sprite(Sprite.cache[unitSprites[s].imageId]);
                        unitImages[s].init();
                        unitImages[s].active = true;
                        unitImages[s].setFrame(1);
                    }
                }
            }
            GameScreen.loadingStage = 9;
            canvas.repaintNow();
            // tick hands control to the game on its second frame.
            frameCount = 0;
            gameEntered = false;
        } catch (Exception ex) {
        }
    }

    /**
     * Releases seats, sprite slots and cached images, and clears finished for the next game.
     */
    public final void unload() {
        activeScreen = null;
        // Releases the floor and background image slots that load filled.
        GMIDlet.images[27] = null;
        GMIDlet.images[26] = null;
        for (int n = 0; n < units.length; n++) {
            if (units[n] != null) {
                if (units[n].companion != null) {
                    Sprite.unloadImage(units[n].companion.imageId);
                    units[n].companion = null;
                }
                Sprite.unloadImage(units[n].imageId);
                units[n] = null;
            }
        }
        GameScreen.dealerSprite = null;
        if (unitSprites != null) {
            for (int n = 0; n < unitSprites.length; n++) {
                if (unitSprites[n] != null) {
                    Sprite.unloadImage(unitSprites[n].imageId);
                    unitSprites[n] = null;
                }
            }
        }
        if (unitImages != null) {
            for (int n = 0; n < unitImages.length; n++) {
                if (unitImages[n] != null) {
                    Sprite.unloadImage(unitImages[n].imageId);
                    unitImages[n] = null;
                }
            }
        }
        if (Sprite.cache != null) {
            for (int n = 0; n < Sprite.cache.length; n++) {
                if (Sprite.cache[n] != null) {
                    int id = Sprite.cache[n].imageId;
                    // Keep images still used by the shared screen sprites
                    if ((GameScreen.popupSprite == null || GameScreen.popupSprite.imageId != id)
                            && (GameScreen.iconSprite == null || GameScreen.iconSprite.imageId != id)
                            && (GameScreen.dealerSprite == null || GameScreen.dealerSprite.imageId != id)) {
                        Sprite.unloadImage(Sprite.cache[n].imageId);
                    }
                }
            }
        }
        Sprite.flushCache();
        // Popup text is dropped when level 2 is cleared, except on slot 7 until extraLevels passes
        // 2.
        if (GameCanvas.slotCursor != 7 || GameCanvas.slotCursor == 7 && GameScreen.extraLevels > 2) {
            if (GameScreen.levelCleared[2] == 1) {
                GameScreen.popupLines = null;
            }
        }
        messageLines = null;
        finished = false;
        handCards = null;
        messageState = -1;
        // deckPosition 0 makes the next dealBlackjack reshuffle.
        deckPosition = 0;
        GameScreen.levelFlags = null;
        System.gc();
        Thread.yield();
    }

    public static final void handleMessageKeys() {
        boolean close = false;
        if (pendingCommand != -1) {
            if (pendingCommand == 8) {
                if ((scrollOffset -= messageStep) < 0) {
                    scrollOffset = 0;
                }
            } else if (pendingCommand == 7
                    || pendingCommand == 6) {
                if (scrollOffset + messageStep < messageLines.length) {
                    scrollOffset += messageStep;
                } else {
                    close = true;
                }
            } else if (pendingCommand == 9) {
                close = true;
            }
            pendingCommand = -1;
        }
        if (close) {
            scrollOffset = 0;
            messageLines = null;
            messageLength = -1;
            messageStep = 5;
            GameScreen.popupSprite = null;
            // First tutorial slot: steps below 3, steps 4 and 5, 13 and 14, and step 3 once
            // textIndex moved on all advance by one and show the step. Reaching step 4 shows text
            // 148 instead and stays on 3; step 2 deals the first hand; step 5 opens slider view 2
            // at value 2.
            if (GameCanvas.slotCursor == GameScreen.levelCount) {
                if (GameScreen.stageFlags < 3
                        || GameScreen.stageFlags > 3
                                && GameScreen.stageFlags < 6
                        || GameScreen.stageFlags > 12
                                && GameScreen.stageFlags < 15
                        || GameScreen.stageFlags == 3
                                && GameScreen.textIndex != 0) {
                    boolean shown = false;
                    if (GameScreen.stageFlags <= 0) {
                        GameScreen.showTutorialStep(0, true, 4);
                        shown = true;
                    }
                    GameScreen.stageFlags++;
                    if (GameScreen.stageFlags == 4) {
                        GameScreen.showTutorialStep(148, false, 4);
                        GameScreen.stageFlags--;
                    } else if (!shown) {
                        GameScreen.showTutorialStep(GameScreen.stageFlags, true,
                                GameScreen.stageFlags <= 3 ? 4 : 3);
                    }
                    if (GameScreen.stageFlags == 2) {
                        newHand(true);
                    } else if (GameScreen.stageFlags == 5) {
                        GameScreen.selectedValue = 2;
                        GameScreen.viewMode = 2;
                    }
                }
                // messageState 0 means closing continues the game through command 4, as after the
                // intro.
                if (messageState == 0) {
                    GameScreen.onKey(4);
                }
                return;
            }
            // Second tutorial slot: steps 0 and 9 advance when a message closes.
            if (GameCanvas.slotCursor == GameScreen.levelCount + 1) {
                if (GameScreen.stageFlags == 0
                        || GameScreen.stageFlags == 9) {
                    GameScreen.stageFlags++;
                    GameScreen.showTutorialStep(GameScreen.stageFlags, true,
                            GameScreen.stageFlags == 1 ? 3 : 4);
                }
                if (messageState == 0) {
                    GameScreen.onKey(4);
                }
                return;
            }
            // A multi-line popup shows its next line in a new box; messageState is kept so the
            // last line still triggers the follow-up.
            if (GameScreen.popupLines != null
                    && ++GameScreen.textIndex < GameScreen.popupLines.length) {
                GameScreen.showPopup(GameScreen.textIndex, 5,
                        GameScreen.centerY - 2 * TextRenderer.getScale(2), true);
                byte savedState = messageState;
                showMessage(GameScreen.resolveName(GameScreen.popupLines[GameScreen.textIndex]), -1, -1);
                messageState = savedState;
                return;
            }
            // All lines shown: the popup is dropped and messageState decides what follows.
            GameScreen.popupLines = null;
            if (messageState == 1) {
                messageState = -1;
                finishLevel(lastWon);
            } else if (messageState == 0) {
                GameScreen.onKey(4);
            } else if (messageState == 2) {
                // messageState 2 follows showAllInReview: the next street is counted, and near the
                // limit the hint text is dropped.
                turnIndex++;
                if (turnIndex >= maxTurns - 1) {
                    GameScreen.showdown = true;
                    GameScreen.menuLines = null;
                } else {
                    GameScreen.menuLines = MenuPanel.wrapText(GameCanvas.altTexts[92], -1, 0);
                }
            }
        }
    }

    /**
     * Runs one 70 ms frame: routes the pending key, advances the timed states, repaints and waits
     * out the rest of the frame. It returns finished, and true ends the loop.
     */
    public final boolean tick() {
        // Runs once after load, on the frame after frameCount passes 1: drops the menu panel,
        // repaints and plays sound 1.
        if (!gameEntered && frameCount > 1) {
            gameEntered = true;
            canvas.setScreen((MenuPanel) null);
            canvas.repaintNow();
            GameFlow.play(1);
        }
        long startTime = System.currentTimeMillis();
        frameCount++;
        if (!paused) {
            // The key is routed every frame, even -1, before the timed states.
            GameScreen.onKey(pendingCommand);
            pendingCommand = -1;

            // An open message freezes the timed states: the frame only repaints and waits a flat
            // 70 ms.
            if (messageLines != null) {
                canvas.repaintNow();
                synchronized (this) {
                    try {
                        wait(70L);
                    } catch (Exception e) {
                    }
                }
                return finished;
            }

            switch (GameScreen.state) {
                case 1:
                    // State 1: a computer seat acts when the countdown hits 0, using decideAction
                    // in mode 3, decideDoubleDown in mode 5, hitOrStand in mode 6 and
                    // decideResponse otherwise; its bubble shows for 28 frames and nextBettor
                    // moves on. With delayLimit 14 that is the 14th frame.
                    delayTicks--;
                    if (delayTicks == 0) {
                        if (units[activeUnit] != null) {
                            if (mode == 3) {
                                units[activeUnit].decideAction();
                            } else if (mode == 5) {
                                units[activeUnit].decideDoubleDown();
                            } else if (mode == 6) {
                                units[activeUnit].hitOrStand();
                            } else {
                                units[activeUnit].decideResponse();
                            }
                            units[activeUnit].bubbleTicks = 28;
                        }
                        nextBettor();
                    }
                    break;
                case 2:
                    // State 2 in mode 6 after the first hand: once more than 25 idle frames pass,
                    // command 4 is sent automatically.
                    if (mode == 6 && roundCount > 0) {
                        GameScreen.idleCounter++;
                        if (GameScreen.idleCounter > 25) {
                            GameScreen.onKey(4);
                        }
                    }
                    break;
                case 6:
                    // State 6 in mode 5 after settlement: every 28 frames the turn moves to the
                    // next seat whose action is not 0, and arriving back at the dealer seat sets
                    // waitingForEnd.
                    if (mode == 5 && !waitingForEnd) {
                        delayTicks--;
                        if (delayTicks <= 0) {
                            do {
                                activeUnit++;
                                activeUnit %= units.length;
                                delayTicks = 28;
                                if (activeUnit == playerIndex) {
                                    waitingForEnd = true;
                                    break;
                                }
                            } while (units[activeUnit] == null
                                    || units[activeUnit].action == 0);
                        }
                    } else {
                        waitingForEnd = true;
                    }
                    break;
                case 10:
                    // State 10: the dice computer seat acts through decideHit after the countdown,
                    // then nextDiceBidder moves on.
                    delayTicks--;
                    if (delayTicks == 0) {
                        if (units[activeUnit] != null) {
                            units[activeUnit].decideHit();
                        }
                        nextDiceBidder();
                    }
                    break;
                case 15:
                    // State 15: after more than 25 frames the icon is cleared and the next dice
                    // round starts; newDiceRound resets idleCounter.
                    GameScreen.idleCounter++;
                    if (GameScreen.idleCounter > 25) {
                        GameScreen.iconSprite.clear();
                        newDiceRound();
                    }
                    break;
                case 16:
                    // The settlement delay is held while every live seat is in targetCount with
                    // streets left and showdown off, unless at most one seat remains.
                    if (!(aliveCount == targetCount
                            && turnIndex < maxTurns
                            && !GameScreen.showdown)
                            || aliveCount <= 1) {
                        delayTicks--;
                    }
                    // Settlement fires once delayTicks drops below 0, one frame after it reaches
                    // 0: with delayLimit 14 that is 15 frames. payOut splits the pots and state 6
                    // waits with GameScreen paused.
                    if (delayTicks < 0) {
                        delayTicks = 0;
                        payOut();
                        if (GameCanvas.slotCursor == GameScreen.levelCount) {
                            GameScreen.stageFlags++;
                            GameScreen.showTutorialStep(GameScreen.stageFlags, true, 3);
                        }
                        // Mode 5 with several seats: activeUnit restarts at the dealer seat so
                        // state 6 can walk the seats.
                        if (mode == 5 && aliveCount > 1) {
                            waitingForEnd = false;
                            activeUnit = playerIndex;
                        } else {
                            waitingForEnd = true;
                        }
                        GameScreen.paused = true;
                        GameScreen.state = 6;
                    }
                    break;
                default:
                    break;
            }
            canvas.repaintNow();
        }
        // Frame pacing: work that took 20 ms leaves a 50 ms wait; an overrun frame only yields.
        long remaining = startTime + 70L - System.currentTimeMillis();
        if (remaining > 0L) {
            synchronized (this) {
                try {
                    wait(remaining);
                } catch (InterruptedException e) { // FrameDelay
                }
            }
        } else {
            Thread.yield();
        }
        return finished;
    }

    /**
     * Turns a key code into a command. With a message open: -1 or '2' scroll back (8), -2 or '8'
     * forward (7), -5, 0 or '5' forward or close (6), -7 close (9). Otherwise -3, '1' or '4' give
     * 2; -4, '3' or '6' give 3; -1 or '2' give 0; -2 or '8' give 1; -5, 0 or '5' give 4; '0' gives
     * 5 and '*' gives 12; any other key gives -1.
     */
    public static final int mapKey(int k) {
        if (messageLines != null) {
            if (k == -1 || k == 50) {
                return 8;
            }
            if (k == -2 || k == 56) {
                return 7;
            }
            if (k == -5 || k == 0
                    || k == 53) {
                return 6;
            }
            if (k == -7) {
                return 9;
            }
            return -1;
        }
        if (k == -3) {
            return 2;
        }
        if (k == -4) {
            return 3;
        }
        if (k == -1) {
            return 0;
        }
        if (k == -2) {
            return 1;
        }
        if (k == -5 || k == 0) {
            return 4;
        }
        // -7 gives 11 while the player's action is 0 outside state 6, else 10.
        if (k == -7) {
            if (player.action == 0
                    && GameScreen.state != 6) {
                return 11;
            }
            return 10;
        }
        if (k == 42) {
            return 12;
        }
        switch (k) {
            case '0':
                return 5;
            case '1':
                return 2;
            case '4':
                return 2;
            case '2':
                return 0;
            case '3':
                return 3;
            case '6':
                return 3;
            case '5':
                return 4;
            case '8':
                return 1;
        }
        return -1;
    }

    /**
     * Resets the sprite to frame 0; k is not read.
     */
    public final void resetSprite(Sprite p, int k) {
        p.setFrame(0);
    }

    /**
     * Rolls diceLeft dice per seat with faces 1..6 (7 is a joker) and counts them in
     * handTotals[face - 1]. round indexes the fixed tutorial rolls, which hold rounds 0 and 1 of
     * five dice each.
     */
    public static final void dealDice(Seat[] d, int round) {
        if (d == null) {
            return;
        }
        // Fixed rolls for the tutorial levels
        int[][] playerDice = { { 5, 2, 5, 1, 4 }, { 3, 3, 1, 3, 6 } },
                otherDice = { { 6, 2, 1, 4, 6 }, { 4, 3, 6, 4, 2 } };
        for (int n = 0; n < d.length; n++) {
            if (d[n] != null && d[n].diceLeft > 0) {
                d[n].cardValues = new int[d[n].diceLeft];
                d[n].cardShown = new boolean[d[n].diceLeft];
                d[n].handTotals = new int[9];
                // handTotals[6] tracks the largest count of one face so far and handTotals[7] the
                // face that first reached it. Example: dice 5, 2, 5, 1, 4 end with handTotals[6] =
                // 2 and handTotals[7] = 5.
                d[n].handTotals[6] = 0;
                d[n].action = -1;
                for (int m = 0; m < d[n].cardValues.length; m++) {
                    // Tutorial slots use the fixed rolls, one row for the player and one for every
                    // other seat.
                    if (GameCanvas.slotCursor >= GameScreen.levelCount) {
                        d[n].cardValues[m] = player == d[n] ? playerDice[round][m] : otherDice[round][m];
                    } else if (GameScreen.mapMode == 0
                            && player == d[n]
                            && GameCanvas.slotCursor > 2
                            && randomRange(0, 100) < 10) {
                        d[n].cardValues[m] = 7; // joker
                    } else {
                        d[n].cardValues[m] = randomRange(1, 7);
                    }
                    d[n].handTotals[d[n].cardValues[m] - 1]++;
                    if (d[n].handTotals[d[n].cardValues[m] - 1] > d[n].handTotals[6]) {
                        d[n].handTotals[6] = d[n].handTotals[d[n].cardValues[m] - 1];
                        d[n].handTotals[7] = d[n].cardValues[m];
                    }
                }
            }
        }
    }

    /**
     * Deals without steering from a fresh shuffle, taking cards in order from deckPosition 0.
     * Modes 0 to 2 get a five-card board and two (mode 0) or four (modes 1, 2) hole cards per
     * seat, scored by evaluateHand or evaluateBestHand; mode 5 gives five cards each with no
     * board; other types only shuffle. A card equal to keptOutCard is replaced by the next one.
     * Example: eight seats in mode 1 use 5 + 8 * 4 = 37 cards, plus one per skip.
     */
    public static final void dealCards(Seat[] d, int type) {
        if (d == null) {
            return;
        }
        // An id already in keptOutCard is kept; without bit 2 it is cleared.
        if ((dealFlags & 2) == 2) {
            if (keptOutCard < 0) {
                keptOutCard = 12;
            }
        } else {
            keptOutCard = -1;
        }
        deck = shuffleInts(deck);
        switch (type) {
            case 0:
            case 1:
            case 2:
                int card;
                handCards = new int[5];
                for (int n = 0; n < 5; n++) {
                    if ((card = deck[deckPosition++]) == keptOutCard) {
                        card = deck[deckPosition++];
                    }
                    handCards[n] = card;
                }
                for (int n = 0; n < d.length; n++) {
                    if (d[n] != null) {
                        if (type != 2 && type != 1) {
                            d[n].cardValues = new int[2];
                            d[n].cardShown = new boolean[2];
                            for (int m = 0; m < 2; m++) {
                                if ((card = deck[deckPosition++]) == keptOutCard) {
                                    card = deck[deckPosition++];
                                }
                                d[n].cardValues[m] = card;
                            }
                            d[n].handTotals = evaluateHand(d[n].cardValues, handCards);
                        } else {
                            d[n].cardValues = new int[4];
                            d[n].cardShown = new boolean[4];
                            for (int m = 0; m < 4; m++) {
                                if ((card = deck[deckPosition++]) == keptOutCard) {
                                    card = deck[deckPosition++];
                                }
                                d[n].cardValues[m] = card;
                            }
                            d[n].handTotals = evaluateBestHand(d[n].cardValues, handCards, false);
                            d[n].turnOwner = 0;
                        }
                    }
                }
                return;
            case 5:
                // Mode 5 has no board and no kept-out card, and the view switches to 1.
                handCards = null;
                keptOutCard = -1;
                GameScreen.viewMode = 1;
                for (int n = 0; n < d.length; n++) {
                    if (d[n] != null) {
                        d[n].cardValues = new int[5];
                        d[n].cardShown = new boolean[5];
                        d[n].cardValues[0] = deck[deckPosition++];
                        d[n].cardValues[1] = deck[deckPosition++];
                        d[n].cardValues[2] = deck[deckPosition++];
                        d[n].cardValues[3] = deck[deckPosition++];
                        d[n].cardValues[4] = deck[deckPosition++];
                        d[n].handTotals = evaluateHand(d[n].cardValues, null);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Deals two cards to the player and two to the dealer seat, the first face up, and scores
     * every seat's cards. drawCard marks cards -1 in deck without moving deckPosition, so
     * deckPosition is raised by 4 afterwards to count toward the reshuffle. Returns -1.
     */
    public static final int dealBlackjack(boolean favourPlayer) {
        if (units == null || player == null) {
            return -1;
        }
        handCards = null;
        GameScreen.menuLines = null;
        GameScreen.state = 0;
        // Reshuffle on the first deal or once past two thirds: 2 * 52 / 3 = 34, so after nine
        // deals deckPosition is 36 and the tenth reshuffles; later reshuffles show text 138 in
        // state 2.
        if (deckPosition == 0
                || deckPosition > 2 * deck.length / 3) {
            if (deckPosition > 0) {
                GameScreen.menuLines = MenuPanel.wrapText(GameCanvas.altTexts[138], -1, 0);
                GameScreen.idleCounter = 0;
                GameScreen.state = 2;
            }
            deck = shuffleInts(deck);
        }
        player.cardValues = new int[2];
        player.cardShown = new boolean[2];
        for (int n = 0; n < player.cardValues.length; n++) {
            int roll = randomRange(0, 100);
            // favourPlayer gives each player card a 20% chance to be drawn from ranks 8 to 12,
            // falling back to any card when that rank is gone.
            if (favourPlayer && roll < 20) {
                player.cardValues[n] = drawCard(-1, randomRange(8, 13));
                if (player.cardValues[n] == -1) {
                    player.cardValues[n] = drawCard(-1, -1);
                }
            } else {
                player.cardValues[n] = drawCard(-1, -1);
            }
        }
        if (units[playerIndex] != null) { // Dealer
            units[playerIndex].cardValues = new int[2];
            units[playerIndex].cardShown = new boolean[2];
            for (int n = 0; n < units[playerIndex].cardValues.length; n++) {
                units[playerIndex].cardValues[n] = drawCard(-1, -1);
            }
            units[playerIndex].cardShown[0] = true;
        }
        for (int n = 0; n < units.length; n++) {
            if (units[n] != null) {
                units[n].handTotals = new int[9];
                // handTotals[0] counts the first ace as 11 and handTotals[1] every ace as 1, or is
                // 0 without an ace. Example: an ace and rank 5 give 18 and 8, so the best total is
                // 18.
                units[n].handTotals[0] = handSum(units[n].cardValues, false);
                units[n].handTotals[1] = handSum(units[n].cardValues, true);
                // 2 - best total not above 21
                units[n].handTotals[2] = units[n].handTotals[0] <= 21 ? units[n].handTotals[0]
                        : 0;
                if (units[n].handTotals[1] <= 21
                        && units[n].handTotals[1] > units[n].handTotals[2]) {
                    units[n].handTotals[2] = units[n].handTotals[1];
                }
            }
        }
        deckPosition += 4;
        return -1;
    }

    /**
     * Mode 3 deals one card per seat, scored by rank alone in handTotals[0]. When rigged, the
     * player's rank is weighted: a roll of 0 to 99 maps through cumulative limits 1, 3, 5, 7, 9,
     * 12, 17, 24, 34, 47, 62 and 80 to ranks 0 to 11, and 80 or more gives 12, so higher ranks are
     * likelier. Example: roll 50 gives rank 10. That card is marked -1 so no other seat gets it.
     */
    public static final int dealHighCard(boolean rigged) {
        if (units == null || player == null) {
            return -1;
        }
        handCards = null;
        deck = shuffleInts(deck);
        if (rigged) {
            int suit = randomRange(0, 4);
            player.cardValues = new int[1];
            int roll = randomRange(0, 100);
            int rank = 12;
            if (roll < 1) {
                rank = 0;
            } else if (roll < 3) {
                rank = 1;
            } else if (roll < 5) {
                rank = 2;
            } else if (roll < 7) {
                rank = 3;
            } else if (roll < 9) {
                rank = 4;
            } else if (roll < 12) {
                rank = 5;
            } else if (roll < 17) {
                rank = 6;
            } else if (roll < 24) {
                rank = 7;
            } else if (roll < 34) {
                rank = 8;
            } else if (roll < 47) {
                rank = 9;
            } else if (roll < 62) {
                rank = 10;
            } else if (roll < 80) {
                rank = 11;
            }
            int card = rank + suit * 13;
            player.cardValues = new int[1];
            player.cardValues[0] = card;
            player.cardShown = new boolean[1];
            for (int n = 0; n < deck.length; n++) {
                if (deck[n] == card) {
                    deck[n] = -1;
                }
            }
        }
        for (int n = 0; n < units.length; n++) {
            if (units[n] != null) {
                if (!rigged || units[n] != player) {
                    units[n].cardValues = new int[1];
                    // Steps over a dealt card; after the fresh shuffle only the player's rigged
                    // card can be -1.
                    if (deck[deckPosition] == -1) {
                        deckPosition++;
                    }
                    units[n].cardValues[0] = deck[deckPosition++];
                    units[n].cardShown = new boolean[1];
                    units[n].cardShown[0] = true;
                }
                units[n].handTotals = new int[9];
                units[n].handTotals[0] = units[n].cardValues[0] % 13;
            }
        }
        return -1;
    }

    // Deals poker hands, steering the player's hand towards a chosen pattern
    public static final int dealPoker(int type, int pattern) {
        // Builds the player's hand around a pattern 0 to 8, high card up to straight flush, taking
        // target from pickPattern unless given. The pattern cards are placed first, most patterns
        // rerolling while an accidental straight appears, and random fillers avoiding avoidRank
        // complete the hand; order scatters cards across the dealt slots, and the deck is then
        // rebuilt without them. Opponents get cards aimed at patterns picked by their
        // strategyLevel. Returns target when the player's hand type matches, else -1; tutorial
        // slots get fixed cards and return 6.
        if (units == null || deck == null) {
            return -1;
        }
        handCards = new int[5];
        if (GameCanvas.slotCursor >= GameScreen.levelCount) {
            handCards[0] = 38;
            handCards[1] = 42;
            handCards[2] = 43;
            handCards[3] = 6;
            handCards[4] = 4;
            for (int n = 0; n < units.length; n++) {
                if (units[n] != null) {
                    units[n].cardValues = new int[2];
                    units[n].cardShown = new boolean[2];
                    units[n].cardValues[0] = units[n] == player ? 25 : 12;
                    units[n].cardValues[1] = units[n] == player ? 17 : 45;
                    units[n].handTotals = evaluateHand(units[n].cardValues, handCards);
                }
            }
            return 6;
        }
        // Mode 5 draws its pattern from column 3 of the threshold table, other modes from column
        // 0.
        int target = pattern == -1 ? pickPattern(type == 5 ? 3 : 0) : pattern;
        int suit = randomRange(0, 4);
        // The deck starts in order, so every id sits at its own index until dealt.
        for (int n = 0; n < deck.length; n++) {
            deck[n] = n;
        }
        int[] ranks = shuffleInts(new int[13]);
        // avoidRank, 0 to 11, is a rank fillers must not use; straights and straight flushes set
        // it themselves.
        int avoidRank = randomRange(0, 12);
        int count = 7;
        int[] order;
        // Four-hole modes use nine slots: the first two placed cards land in hole slots 0 to 3,
        // the next five on the board at 4 to 8, and the last two in the remaining hole slots, so a
        // pattern is built from two hole cards and three board cards.
        if (type == 2 || type == 1) {
            count = 9;
            int[] holeOrder = shuffleInts(new int[4]);
            int[] boardOrder = shuffleInts(new int[5]);
            order = new int[9];
            order[0] = holeOrder[0];
            order[1] = holeOrder[1];
            order[2] = boardOrder[0] + 4;
            order[3] = boardOrder[1] + 4;
            order[4] = boardOrder[2] + 4;
            order[5] = boardOrder[3] + 4;
            order[6] = boardOrder[4] + 4;
            order[7] = holeOrder[2];
            order[8] = holeOrder[3];
        } else if (type == 5) {
            count = 5;
            order = shuffleInts(new int[5]);
            GameScreen.viewMode = 1;
            handCards = null;
        } else {
            order = shuffleInts(new int[7]);
        }
        int[] dealt = new int[count];
        int placed = 0;
        int card;
        switch (target) {
            // High card: seven different ranks with suits cycling, so no pair and at most two
            // cards of a suit; the card a slot held in the previous attempt is returned to the
            // deck first.
            case 0:
                do {
                    placed = 0;
                    ranks = shuffleInts(ranks);
                    for (int r = 6; r >= 0 && placed < count; r--) {
                        deck[dealt[order[placed]]] = dealt[order[placed]];
                        suit = (suit + 1) % 4;
                        card = ranks[r] + suit * 13;
                        dealt[order[placed++]] = card;
                        deck[card] = -1;
                    }
                } while (highestRank(dealt, -1) > 0);
                break;
            // Pair: ranks[0] in two suits, the second one or two suits on, then five single ranks.
            case 1:
                do {
                    placed = 0;
                    ranks = shuffleInts(ranks);
                    card = ranks[0] + suit * 13;
                    placed++;
                    dealt[order[0]] = card;
                    deck[card] = -1;
                    suit = (suit + randomRange(1, 3)) % 4;
                    card = ranks[0] + suit * 13;
                    placed++;
                    dealt[order[1]] = card;
                    deck[card] = -1;
                    for (int r = 4; r >= 0 && placed < count; r--) {
                        suit = (suit + 1) % 4;
                        card = ranks[r + 1] + suit * 13;
                        dealt[order[placed++]] = card;
                        deck[card] = -1;
                    }
                } while (highestRank(dealt, -1) > 0);
                break;
            // Two pair: ranks[0] and ranks[1] twice each in different suits, then three singles.
            case 2:
                do {
                    placed = 0;
                    ranks = shuffleInts(ranks);
                    card = ranks[0] + suit * 13;
                    placed++;
                    dealt[order[0]] = card;
                    deck[card] = -1;
                    int pairSuit = (suit + randomRange(1, 3)) % 4;
                    card = ranks[0] + pairSuit * 13;
                    placed++;
                    dealt[order[1]] = card;
                    deck[card] = -1;
                    int secondSuit = randomRange(0, 4);
                    card = ranks[1] + secondSuit * 13;
                    placed++;
                    dealt[order[2]] = card;
                    deck[card] = -1;
                    suit = (secondSuit + randomRange(1, 3)) % 4;
                    card = ranks[1] + suit * 13;
                    placed++;
                    dealt[order[3]] = card;
                    deck[card] = -1;
                    for (int r = 2; r >= 0 && placed < count; r--) {
                        suit = (suit + 1) % 4;
                        card = ranks[r + 2] + suit * 13;
                        dealt[order[placed++]] = card;
                        deck[card] = -1;
                    }
                } while (highestRank(dealt, -1) > 0);
                break;
            // Three of a kind: ranks[0] in three suits, where thirdSuit steps from secondSuit to
            // the first suit used by neither card; then four singles.
            case 3:
                do {
                    placed = 0;
                    ranks = shuffleInts(ranks);
                    card = ranks[0] + suit * 13;
                    placed++;
                    dealt[order[0]] = card;
                    deck[card] = -1;
                    int secondSuit = (suit + randomRange(1, 3)) % 4;
                    card = ranks[0] + secondSuit * 13;
                    placed++;
                    dealt[order[1]] = card;
                    deck[card] = -1;
                    int thirdSuit;
                    for (thirdSuit = secondSuit; thirdSuit == suit || thirdSuit == secondSuit; thirdSuit = (thirdSuit + 1) % 4) {
                    }
                    card = ranks[0] + thirdSuit * 13;
                    placed++;
                    dealt[order[2]] = card;
                    deck[card] = -1;
                    for (int r = 3; r >= 0 && placed < count; r--) {
                        suit = (suit + 1) % 4;
                        card = ranks[r + 1] + suit * 13;
                        dealt[order[placed++]] = card;
                        deck[card] = -1;
                    }
                } while (highestRank(dealt, -1) > 0);
                break;
            // Straight: five descending ranks from a top of 4 to 12 with cycling suits; avoidRank
            // ends one below the run so fillers cannot extend it downward. Example: top 9 deals 9,
            // 8, 7, 6, 5 and keeps 4 out.
            case 4:
                avoidRank = randomRange(4, 13);
                for (int r = 4; r >= 0 && placed < count; r--) {
                    suit = (suit + 1) % 4;
                    card = avoidRank + suit * 13;
                    dealt[order[placed++]] = card;
                    deck[card] = -1;
                    avoidRank--;
                }
                break;
            // Flush: five ranks in one suit, then two more ranks in other suits.
            case 5:
                do {
                    placed = 0;
                    ranks = shuffleInts(ranks);
                    for (int r = 4; r >= 0 && placed < count; r--) {
                        card = ranks[r] + suit * 13;
                        dealt[order[placed++]] = card;
                        deck[card] = -1;
                    }
                    for (int r = 1; r >= 0 && placed < count; r--) {
                        suit = (suit + 1) % 4;
                        card = ranks[r + 5] + suit * 13;
                        dealt[order[placed++]] = card;
                        deck[card] = -1;
                    }
                } while (highestRank(dealt, -1) > 0);
                break;
            // Full house: ranks[0] in three suits and ranks[1] in two, then two singles, with no
            // reroll.
            case 6: {
                card = ranks[0] + suit * 13;
                placed++;
                dealt[order[0]] = card;
                deck[card] = -1;
                int secondSuit = (suit + randomRange(1, 3)) % 4;
                card = ranks[0] + secondSuit * 13;
                placed++;
                dealt[order[1]] = card;
                deck[card] = -1;
                int thirdSuit;
                for (thirdSuit = secondSuit; thirdSuit == suit || thirdSuit == secondSuit; thirdSuit = (thirdSuit + 1) % 4) {
                }
                card = ranks[0] + thirdSuit * 13;
                placed++;
                dealt[order[2]] = card;
                deck[card] = -1;
                int pairSuit = (suit + 1) % 4;
                card = ranks[1] + pairSuit * 13;
                placed++;
                dealt[order[3]] = card;
                deck[card] = -1;
                suit = (pairSuit + 1) % 4;
                card = ranks[1] + suit * 13;
                placed++;
                dealt[order[4]] = card;
                deck[card] = -1;
                for (int r = 1; r >= 0 && placed < count; r--) {
                    suit = (suit + 1) % 4;
                    card = ranks[r + 2] + suit * 13;
                    dealt[order[placed++]] = card;
                    deck[card] = -1;
                }
                break;
            }
            // Four of a kind: avoidRank in all four suits, which also keeps fillers off that rank.
            case 7:
                for (int s = 3; s >= 0 && placed < count; s--) {
                    card = avoidRank + s * 13;
                    dealt[order[placed++]] = card;
                    deck[card] = -1;
                }
                break;
            // Straight flush: five descending ranks from a top of 4 to 12, all in one suit.
            case 8:
                avoidRank = randomRange(4, 13);
                for (int r = 4; r >= 0 && placed < count; r--) {
                    card = avoidRank + suit * 13;
                    dealt[order[placed++]] = card;
                    deck[card] = -1;
                    avoidRank--;
                }
                break;
            default:
                break;
        }
        // Fill the remaining slots with random cards that do not improve the pattern
        int slot = 0;
        // Each filler comes from a random deck position holding a card not yet dealt and not of
        // avoidRank; that position is then marked -1.
        for (int n = placed; n < dealt.length; n++) {
            for (card = -1; card == -1 || card % 13 == avoidRank; card = deck[slot]) {
                slot = randomRange(0, 52);
            }
            dealt[order[n]] = card;
            deck[slot] = -1;
        }
        // deckPosition is reused below as the read index into dealt.
        deckPosition = 0;
        // A kept-out card that was dealt is swapped for another drawn card.
        if ((dealFlags & 2) == 2) {
            if (keptOutCard < 0) {
                keptOutCard = 12;
            }
            for (int n = 0; n < dealt.length; n++) {
                if (dealt[n] == keptOutCard) {
                    dealt[n] = drawCard(-1, -1);
                }
            }
        }
        // The rebuilt deck holds every id except the dealt cards and the kept-out card.
        for (int n = 0; n < deck.length; n++) {
            deck[n] = n;
        }
        for (int n = 0; n < dealt.length; n++) {
            deck[dealt[n]] = -1;
        }
        if ((dealFlags & 2) == 2) {
            deck[keptOutCard] = -1;
        }
        if (type == 2 || type == 1) {
            // dealt already holds the hole cards at 0..3 and the board at 4..8.
            player.cardValues = new int[4];
            System.arraycopy(dealt, 0, player.cardValues, 0, 4);
            System.arraycopy(dealt, 4, handCards, 0, 5);
            player.handTotals = evaluateBestHand(player.cardValues, handCards, false);
            player.turnOwner = 0;
        } else if (type == 5) {
            player.cardValues = new int[5];
            player.cardShown = new boolean[5];
            for (int n = 0; n < player.cardValues.length; n++) {
                player.cardValues[n] = dealt[deckPosition++];
            }
            player.handTotals = evaluateHand(player.cardValues, null);
        } else {
            for (int n = 0; n < handCards.length; n++) {
                handCards[n] = dealt[deckPosition++];
            }
            player.cardValues = new int[2];
            player.cardValues[0] = dealt[deckPosition++];
            player.cardValues[1] = dealt[deckPosition++];
            player.handTotals = evaluateHand(player.cardValues, handCards);
        }
        // Each opponent gets up to three attempts: a pattern from pickPattern(strategyLevel + 1),
        // then hole cards drawn to make it with the board. A hit sets attempt to 2 so the loop
        // ends; a miss on attempts 0 and 1 puts the cards back; the third attempt's cards are
        // kept. In mode 5 one set of five random cards ends the loop.
        for (int n = 0; n < units.length; n++) {
            if (units[n] != player && units[n] != null) {
                units[n].cardShown = new boolean[type != 2 && type != 1 ? 2 : 4];
                for (int attempt = 0; attempt < 3; attempt++) {
                    int wanted = pickPattern(units[n].strategyLevel + 1);
                    if (type == 2 || type == 1) {
                        units[n].cardValues = new int[4];
                    } else if (type == 5) {
                        units[n].cardValues = new int[5];
                        units[n].cardShown = new boolean[5];
                        attempt = 3;
                    } else {
                        units[n].cardValues = new int[2];
                    }
                    for (int m = 0; m < units[n].cardValues.length; m++) {
                        units[n].cardValues[m] = -1;
                    }
                    if (type == 5) {
                        for (int m = 0; m < units[n].cardValues.length; m++) {
                            units[n].cardValues[m] = drawCard(-1, -1);
                        }
                        units[n].handTotals = evaluateHand(units[n].cardValues, null);
                    } else {
                        // pick is a random board slot where the board scans start.
                        int pick = randomRange(0, handCards.length);
                        switch (wanted) {
                            case 0:
                                units[n].cardValues[0] = drawCard(-1, -1);
                                units[n].cardValues[1] = drawCard(-1, -1);
                                break;
                            case 1: { // pair with the board
                                int tries = 0;
                                // Draws a card matching a board rank, trying each board slot once
                                // from pick.
                                units[n].cardValues[0] = drawCard(-1, handCards[pick] % 13);
                                for (; units[n].cardValues[0] == -1 && tries < handCards.length; tries++) {
                                    pick++;
                                    pick %= handCards.length;
                                    units[n].cardValues[0] = drawCard(-1, handCards[pick] % 13);
                                }
                                if (units[n].cardValues[0] != -1) {
                                    units[n].cardValues[1] = drawCard(-1, -1);
                                }
                                break;
                            }
                            case 2: { // two pair with the board
                                int tries = 0;
                                units[n].cardValues[0] = drawCard(-1, handCards[pick] % 13);
                                for (; units[n].cardValues[0] == -1 && tries < handCards.length - 1; tries++) {
                                    pick++;
                                    pick %= handCards.length;
                                    units[n].cardValues[0] = drawCard(-1, handCards[pick] % 13);
                                }
                                if (units[n].cardValues[0] != -1) {
                                    int second = (pick + 1) % handCards.length;
                                    units[n].cardValues[1] = drawCard(-1, handCards[second] % 13);
                                    // second scans the other board slots for a second rank to
                                    // pair.
                                    while (units[n].cardValues[1] == -1 && second != pick) {
                                        second++;
                                        second %= handCards.length;
                                        units[n].cardValues[1] = drawCard(-1, handCards[second] % 13);
                                    }
                                }
                                break;
                            }
                            case 3: { // three of a kind
                                // Searches from pick for a board rank with at least one copy on
                                // the board and three in all; -1 entries give -1 % 13 = -1 and are
                                // never counted. Two on the board need one hole card of that rank,
                                // one needs two, three or more need none.
                                int checked = 0;
                                while (checked < handCards.length) {
                                    avoidRank = handCards[pick] % 13;
                                    int inDeck = 0;
                                    int onBoard = 0;
                                    for (int m = 0; m < handCards.length; m++) {
                                        if (handCards[m] % 13 == avoidRank) {
                                            onBoard++;
                                        }
                                    }
                                    checked++;
                                    pick++;
                                    pick %= handCards.length;
                                    for (int m = 0; m < deck.length; m++) {
                                        if (deck[m] % 13 == avoidRank) {
                                            inDeck++;
                                        }
                                    }
                                    if (onBoard > 0 && onBoard + inDeck >= 3) {
                                        if (onBoard >= 3) {
                                            units[n].cardValues[0] = drawCard(-1, -1);
                                            units[n].cardValues[1] = drawCard(-1, -1);
                                            break;
                                        }
                                        if (onBoard == 2) {
                                            units[n].cardValues[0] = drawCard(-1, avoidRank);
                                            units[n].cardValues[1] = drawCard(-1, -1);
                                            break;
                                        }
                                        units[n].cardValues[0] = drawCard(-1, avoidRank);
                                        units[n].cardValues[1] = drawCard(-1, avoidRank);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 4: { // straight
                                // Scans ranks 0 to 12 for five in a row made of board ranks plus
                                // at most two deck ranks, then draws those deck ranks. Example:
                                // board ranks 3, 4 and 6 with 5 and 7 still in the deck draw a 5
                                // and a 7. A rank in neither place, or a third deck rank, restarts
                                // the run.
                                int boardRun = 0;
                                int deckRun = 0;
                                int first = -1;
                                int second = -1;
                                boolean[] onBoard = new boolean[13];
                                for (int m = 0; m < handCards.length; m++) {
                                    onBoard[handCards[m] % 13] = true;
                                }
                                boolean[] inDeck = new boolean[13];
                                for (int m = 0; m < deck.length; m++) {
                                    if (deck[m] != -1) {
                                        inDeck[deck[m] % 13] = true;
                                    }
                                }
                                for (int r = 0; r <= 12; r++) {
                                    if (!onBoard[r] && !inDeck[r]) {
                                        boardRun = 0;
                                        deckRun = 0;
                                        first = -1;
                                        second = -1;
                                    } else {
                                        if (onBoard[r]) {
                                            boardRun++;
                                        } else if (inDeck[r]) {
                                            deckRun++;
                                            if (first == -1) {
                                                first = r;
                                            } else if (second == -1) {
                                                second = r;
                                            }
                                            if (deckRun > 2) {
                                                boardRun = 0;
                                                deckRun = 0;
                                                first = -1;
                                                second = -1;
                                            }
                                        }
                                        if (boardRun + deckRun == 5) {
                                            units[n].cardValues[0] = drawCard(-1, first);
                                            units[n].cardValues[1] = drawCard(-1, second);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case 5: { // flush
                                // Looks for a board suit with at least three cards and five in
                                // all; four on the board need one suited hole card, three need
                                // two.
                                int checked = 0;
                                while (checked < handCards.length) {
                                    suit = handCards[pick] / 13;
                                    int inDeck = 0;
                                    int onBoard = 0;
                                    for (int m = 0; m < handCards.length; m++) {
                                        if (handCards[m] / 13 == suit) {
                                            onBoard++;
                                        }
                                    }
                                    checked++;
                                    pick++;
                                    pick %= handCards.length;
                                    for (int m = 0; m < deck.length; m++) {
                                        if (deck[m] / 13 == suit) {
                                            inDeck++;
                                        }
                                    }
                                    if (onBoard > 2 && onBoard + inDeck >= 5) {
                                        if (onBoard > 4) {
                                            units[n].cardValues[0] = drawCard(-1, -1);
                                            units[n].cardValues[1] = drawCard(-1, -1);
                                            break;
                                        }
                                        if (onBoard == 4) {
                                            units[n].cardValues[0] = drawCard(suit, -1);
                                            units[n].cardValues[1] = drawCard(-1, -1);
                                            break;
                                        }
                                        units[n].cardValues[0] = drawCard(suit, -1);
                                        units[n].cardValues[1] = drawCard(suit, -1);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 6: { // full house
                                // First finds a board rank for the three: two on the board take
                                // one more of it, one takes two. Then any hole slot still empty
                                // pairs a different board rank.
                                int checked = 0;
                                while (checked < handCards.length) {
                                    avoidRank = handCards[pick] % 13;
                                    int inDeck = 0;
                                    int onBoard = 0;
                                    for (int m = 0; m < handCards.length; m++) {
                                        if (handCards[m] % 13 == avoidRank) {
                                            onBoard++;
                                        }
                                    }
                                    checked++;
                                    pick++;
                                    pick %= handCards.length;
                                    for (int m = 0; m < deck.length; m++) {
                                        if (deck[m] % 13 == avoidRank) {
                                            inDeck++;
                                        }
                                    }
                                    if (onBoard <= 0 || onBoard + inDeck < 3) {
                                        continue;
                                    }
                                    if (onBoard == 2) {
                                        units[n].cardValues[0] = drawCard(-1, avoidRank);
                                    } else if (onBoard == 1) {
                                        units[n].cardValues[0] = drawCard(-1, avoidRank);
                                        units[n].cardValues[1] = drawCard(-1, avoidRank);
                                    }
                                    break;
                                }
                                int tries = 0;
                                if (units[n].cardValues[0] == -1) {
                                    for (; units[n].cardValues[0] == -1 && tries < handCards.length; tries++) {
                                        pick++;
                                        pick %= handCards.length;
                                        if (handCards[pick] % 13 != avoidRank) {
                                            units[n].cardValues[0] = drawCard(-1, handCards[pick] % 13);
                                        }
                                    }
                                    if (units[n].cardValues[0] != -1) {
                                        units[n].cardValues[1] = drawCard(-1, -1);
                                    }
                                    break;
                                }
                                if (units[n].cardValues[1] == -1) {
                                    for (int retry = 0; units[n].cardValues[1] == -1 && retry < handCards.length; retry++) {
                                        pick++;
                                        pick %= handCards.length;
                                        if (handCards[pick] % 13 != avoidRank) {
                                            units[n].cardValues[1] = drawCard(-1, handCards[pick] % 13);
                                        }
                                    }
                                }
                                break;
                            }
                            case 7: { // four of a kind
                                // Needs a board rank with two or more copies and four in all;
                                // three on the board take one hole card, two take two.
                                int checked = 0;
                                while (checked < handCards.length) {
                                    avoidRank = handCards[pick] % 13;
                                    int inDeck = 0;
                                    int onBoard = 0;
                                    for (int m = 0; m < handCards.length; m++) {
                                        if (handCards[m] % 13 == avoidRank) {
                                            onBoard++;
                                        }
                                    }
                                    checked++;
                                    pick++;
                                    pick %= handCards.length;
                                    for (int m = 0; m < deck.length; m++) {
                                        if (deck[m] % 13 == avoidRank) {
                                            inDeck++;
                                        }
                                    }
                                    if (onBoard > 1 && onBoard + inDeck >= 4) {
                                        if (onBoard >= 4) {
                                            units[n].cardValues[0] = drawCard(-1, -1);
                                            units[n].cardValues[1] = drawCard(-1, -1);
                                            break;
                                        }
                                        if (onBoard == 3) {
                                            units[n].cardValues[0] = drawCard(-1, avoidRank);
                                            units[n].cardValues[1] = drawCard(-1, -1);
                                            break;
                                        }
                                        units[n].cardValues[0] = drawCard(-1, avoidRank);
                                        units[n].cardValues[1] = drawCard(-1, avoidRank);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 8: // straight flush
                                // Repeats the straight scan inside each suit, stopping at the
                                // first suit that yields both cards.
                                for (int s = 0; s < 4; s++) {
                                    int boardRun = 0;
                                    int deckRun = 0;
                                    int first = -1;
                                    int second = -1;
                                    boolean[] onBoard = new boolean[13];
                                    for (int m = 0; m < handCards.length; m++) {
                                        if (handCards[m] / 13 == s) {
                                            onBoard[handCards[m] % 13] = true;
                                        }
                                    }
                                    boolean[] inDeck = new boolean[13];
                                    for (int m = 0; m < deck.length; m++) {
                                        if (deck[m] != -1 && deck[m] / 13 == s) {
                                            inDeck[deck[m] % 13] = true;
                                        }
                                    }
                                    for (int r = 0; r <= 12; r++) {
                                        if (!onBoard[r] && !inDeck[r]) {
                                            boardRun = 0;
                                            deckRun = 0;
                                            first = -1;
                                            second = -1;
                                        } else {
                                            if (onBoard[r]) {
                                                boardRun++;
                                            } else if (inDeck[r]) {
                                                deckRun++;
                                                if (first == -1) {
                                                    first = r;
                                                } else if (second == -1) {
                                                    second = r;
                                                }
                                                if (deckRun > 2) {
                                                    boardRun = 0;
                                                    deckRun = 0;
                                                    first = -1;
                                                    second = -1;
                                                }
                                            }
                                            if (boardRun + deckRun == 5) {
                                                units[n].cardValues[0] = drawCard(first != -1 ? s : -1, first);
                                                units[n].cardValues[1] = drawCard(second != -1 ? s : -1, second);
                                                break;
                                            }
                                        }
                                    }
                                    if (units[n].cardValues[0] != -1
                                            && units[n].cardValues[1] != -1) {
                                        break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // Hole cards are kept only when both were drawn; the hand is then checked
                        // against the wanted pattern.
                        if (units[n].cardValues[0] != -1
                                && units[n].cardValues[1] != -1) {
                            units[n].handTotals = evaluateHand(units[n].cardValues, handCards);
                            if (units[n].handTotals[1] == wanted) {
                                attempt = 2;
                            } else if (attempt < 2) {
                                // Put the cards back and try another pattern
                                deck[units[n].cardValues[0]] = units[n].cardValues[0];
                                deck[units[n].cardValues[1]] = units[n].cardValues[1];
                                units[n].cardValues[0] = -1;
                                units[n].cardValues[1] = -1;
                            }
                        } else {
                            // A partial draw goes back to the deck and handTotals[1] becomes -1.
                            if (units[n].cardValues[0] != -1) {
                                deck[units[n].cardValues[0]] = units[n].cardValues[0];
                                units[n].cardValues[0] = -1;
                            }
                            if (units[n].cardValues[1] != -1) {
                                deck[units[n].cardValues[1]] = units[n].cardValues[1];
                                units[n].cardValues[1] = -1;
                            }
                            units[n].handTotals[1] = -1;
                        }
                    }
                }
            }
        }
        // Four-hole modes: opponents whose first card was drawn get two more random hole cards,
        // and evaluateBestHand scores them once all four exist.
        if (type == 2 || type == 1) {
            for (int n = 0; n < units.length; n++) {
                if (units[n] != player && units[n] != null) {
                    units[n].turnOwner = 0;
                    if (units[n].cardValues[0] != -1) {
                        units[n].cardValues[2] = drawCard(-1, -1);
                        units[n].cardValues[3] = drawCard(-1, -1);
                        if (units[n].cardValues[1] != -1
                                && units[n].cardValues[2] != -1
                                && units[n].cardValues[3] != -1) {
                            units[n].handTotals = evaluateBestHand(units[n].cardValues, handCards, false);
                        }
                    }
                }
            }
        }
        // Bit 1 of dealFlags: each opponent shows at most one card face up, each card having a 20%
        // chance.
        if ((dealFlags & 1) == 1) {
            for (int n = 0; n < units.length; n++) {
                if (units[n] != null && units[n] != player) {
                    for (int m = 0; m < units[n].cardValues.length; m++) {
                        if (randomRange(0, 100) < 20) {
                            units[n].cardShown[m] = true;
                            break;
                        }
                    }
                }
            }
        }
        if (player.handTotals[1] == target) {
            return target;
        }
        return -1;
    }

    /**
     * Draws a matching card from a random start, scanning forward and wrapping at 52 through up to
     * 53 positions; a suit or rank of -1 matches anything. The card is marked -1 and returned, and
     * -1 means nothing matched. Example: rank 5 with any suit returns whichever of ids 5, 18, 31
     * and 44 is met first. deckPosition is not changed.
     */
    public static final int drawCard(int suit, int rank) {
        if (deck == null) {
            return -1;
        }
        int tries = 0;
        int pos = randomRange(0, 52);
        do {
            if (deck[pos] != -1
                    && (suit == deck[pos] / 13 || suit == -1)
                    && (rank == deck[pos] % 13 || rank == -1)) {
                int card = deck[pos];
                deck[pos] = -1;
                return card;
            }
            pos++;
            pos %= 52;
            tries++;
        } while (tries <= deck.length);
        return -1;
    }

    /**
     * Rolls 0 to 99 and returns the first row of Seat.thresholdTable whose entry in column level
     * is above the roll, or 0 when none is. The rows act as cumulative limits: if column level
     * held 50 and 80 in rows 0 and 1, a roll of 65 would give 1.
     */
    public static final int pickPattern(int level) {
        int result = 0;
        int rnd;
        if ((rnd = randomRange(0, 100)) < Seat.thresholdTable[0][level]) {
            result = 0;
        } else if (rnd < Seat.thresholdTable[1][level]) {
            result = 1;
        } else if (rnd < Seat.thresholdTable[2][level]) {
            result = 2;
        } else if (rnd < Seat.thresholdTable[3][level]) {
            result = 3;
        } else if (rnd < Seat.thresholdTable[4][level]) {
            result = 4;
        } else if (rnd < Seat.thresholdTable[5][level]) {
            result = 5;
        } else if (rnd < Seat.thresholdTable[6][level]) {
            result = 6;
        } else if (rnd < Seat.thresholdTable[7][level]) {
            result = 7;
        } else if (rnd < Seat.thresholdTable[8][level]) {
            result = 8;
        }
        return result;
    }

    /**
     * Discards a's contents, fills it with 0 to length - 1 and shuffles it in place with
     * Fisher-Yates, swapping each position with a random one at or after it. Returns the same
     * array and always resets deckPosition to 0, even for rank or seat arrays.
     */
    public static final int[] shuffleInts(int[] a) {
        for (int i = 0; i < a.length; i++) {
            a[i] = i;
        }
        for (int i = 0; i < a.length; i++) {
            int j = i + randomRange(0, a.length - i);
            int t = a[j];
            a[j] = a[i];
            a[i] = t;
        }
        deckPosition = 0;
        return a;
    }

    /**
     * Returns a value from the lower bound up to, not including, the upper one, in either argument
     * order; equal bounds give 0. nextInt() % k lies from -(k - 1) to k - 1, so its absolute value
     * is 0 to k - 1. Example: (1, 7) gives 1 to 6.
     */
    public static final int randomRange(int p1, int p2) {
        if (p1 == p2) {
            return 0;
        }
        int k = p1 > p2 ? p1 - p2 : p2 - p1;
        return (p1 > p2 ? p2 : p1) + Math.abs(random.nextInt() % k);
    }

    /**
     * Bubble sort in place, each pass one element shorter; it stops after a pass without swaps,
     * and arrays of 0 or 1 elements return at once.
     */
    public static final void sortAscending(int[] a) {
        int k;
        if ((k = a.length) <= 1) {
            return;
        }
        boolean swapped;
        do {
            swapped = false;
            k--;
            for (int i = 0; i < k; i++) {
                if (a[i] > a[i + 1]) {
                    int temp = a[i];
                    a[i] = a[i + 1];
                    a[i + 1] = temp;
                    swapped = true;
                }
            }
        } while (swapped);
    }

    /**
     * Settles a two-seat hand between the player and the dealer seat, with pot as both seats'
     * runningTotal. Outcomes 0, 2 and 4 give the player the pot, 1 gives it to the dealer seat and
     * takes half the pot off both runningTotals, and 3 compares best totals in handTotals[2],
     * splitting on a tie. Ends in state 6 with GameScreen paused.
     */
    public static final void settleHand(int outcome) {
        int pot = player.runningTotal + units[playerIndex].runningTotal;
        maxScore = 0;
        bestScore = -1;
        for (int n = 0; n < cardScores.length; n++) {
            cardScores[n] = 0;
        }
        switch (outcome) {
            case 0:
            case 2:
                // Outcome 2 records the dealer's seatIndex in bestScore; outcome 0 sets maxScore
                // to 1.
                if (outcome == 2) {
                    bestScore = units[playerIndex].seatIndex;
                } else {
                    maxScore = 1;
                }
                player.wager += pot;
                cardScores[0] += pot;
                units[playerIndex].setState(2);
                break;
            case 1:
                bestScore = 0;
                units[playerIndex].wager += pot;
                cardScores[playerIndex] += pot;
                units[playerIndex].runningTotal -= pot / 2;
                player.runningTotal -= pot / 2;
                units[playerIndex].setState(1);
                break;
            case 3:
                if (player.handTotals[2] > units[playerIndex].handTotals[2]) {
                    player.wager += pot;
                    cardScores[0] += pot;
                    units[playerIndex].setState(2);
                } else if (player.handTotals[2] < units[playerIndex].handTotals[2]) {
                    units[playerIndex].wager += pot;
                    cardScores[playerIndex] += pot;
                    units[playerIndex].setState(1);
                } else {
                    // A tie gives each seat half; an odd pot such as 25 pays 12 and 12.
                    player.wager += pot / 2;
                    cardScores[0] += pot / 2;
                    units[playerIndex].wager += pot / 2;
                    cardScores[playerIndex] += pot / 2;
                }
                break;
            case 4:
                player.wager += pot;
                cardScores[0] += pot;
                units[playerIndex].setState(2);
                break;
            default:
                break;
        }
        GameScreen.paused = true;
        GameScreen.state = 6;
    }

    /**
     * Pays out the finished hand. Mode 5 settles each seat against the dealer seat. Other modes
     * build side pots from the distinct runningTotal levels of seats whose action is not 0, give
     * each pot to its contenders with the best handTotals[0] (in mode 2 also to qualifying low
     * hands), and record per-seat winnings in cardScores.
     */
    public static final void payOut() {
        if (GameScreen.mapMode == 5 && units[0] != null) {
            player = units[0];
        }
        maxScore = 0;
        bestScore = -1;
        // Contender lists and winnings start empty for every pot.
        for (int n = 0; n < cardSuits.length; n++) {
            for (int m = 0; m < cardSuits[n].length; m++) {
                cardSuits[n][m] = -1;
            }
        }
        for (int n = 0; n < cardScores.length; n++) {
            cardScores[n] = 0;
        }
        if (mode == 5) {
            // Every seat plays against the banker
            for (int n = 0; n < units.length; n++) {
                if (units[n] != null && units[n] != player) {
                    units[n].animMode = 0;
                    if (units[n].companion != null) {
                        units[n].companion.animMode = 0;
                    }
                }
                // An equal total returns the stake. A higher total wins the stake plus (category +
                // 1) * 3 * BattleScreen.stake, taken from the banker. A lower total or action 0 loses
                // the stake to the banker. Example: base stake 10 and two pair (category 2) win 90.
                if (units[n] != null && n != playerIndex) {
                    int stake = units[n].runningTotal;
                    if (units[n].action != 0
                            && units[n].handTotals[0] >= units[playerIndex].handTotals[0]) {
                        if (units[n].handTotals[0] == units[playerIndex].handTotals[0]) {
                            units[n].wager += stake;
                            cardScores[n] += stake;
                        } else {
                            int multiplier = units[n].handTotals[1] + 1;
                            int winnings = multiplier * (3 * BattleScreen.stake);
                            units[playerIndex].wager -= winnings;
                            cardScores[n] += stake + winnings;
                            units[n].wager += stake + winnings;
                            GameFlow.play(13);
                        }
                    } else {
                        units[playerIndex].wager += stake;
                        cardScores[playerIndex] += stake;
                    }
                }
            }
            return;
        }
        int[] stakes = new int[8];
        int stakeCount = 0;
        // Distinct stake levels: each seat with action other than 0 adds its runningTotal once.
        // The check includes stakes[stakeCount], still 0, so a runningTotal of 0 is never added.
        for (byte n = 0; n < units.length; n++) {
            if (units[n] != null) {
                if (units[n] != player) {
                    units[n].animMode = 0;
                    if (units[n].companion != null) {
                        units[n].companion.animMode = 0;
                    }
                }
                if (units[n].action != 0) {
                    boolean isNew = true;
                    for (int m = stakeCount; m >= 0; m--) {
                        if (units[n].runningTotal == stakes[m]) {
                            isNew = false;
                        }
                    }
                    if (isNew) {
                        stakes[stakeCount] = units[n].runningTotal;
                        stakeCount++;
                    }
                }
            }
        }
        // Unused entries stay 0 and sort first; the pot loop skips them.
        sortAscending(stakes);
        // Each distinct stake level forms a side pot
        int paid = 0;
        for (int p = 0; p < stakes.length; p++) {
            if (stakes[p] > 0) {
                // level is this pot's slice per seat. Example: totals 50, 100 and 100 give a pot
                // of 3 * 50 = 150 for all three and 2 * 50 = 100 for the two larger.
                int level = stakes[p] - paid;
                int pot = 0;
                int contenders = 0;
                for (byte n = 0; n < units.length; n++) {
                    if (units[n] != null) {
                        // A seat with action 0 still pays into pots up to its total but never
                        // contends; its runningTotal is cleared once used up.
                        if (units[n].action == 0
                                && units[n].runningTotal > 0) {
                            if (units[n].runningTotal > stakes[p]) {
                                pot += level;
                            } else {
                                pot += units[n].runningTotal - paid;
                                units[n].runningTotal = 0;
                            }
                        } else if (units[n].runningTotal >= stakes[p]) {
                            pot += level;
                            cardSuits[p][contenders] = n;
                            contenders++;
                        }
                    }
                }
                paid += level;
                // best starts at 0, so contenders all scoring 0 still share the pot.
                int best = 0;
                for (int w = 0; w < cardSuits[p].length; w++) {
                    if (cardSuits[p][w] != -1 && units[cardSuits[p][w]].handTotals[0] > best) {
                        best = units[cardSuits[p][w]].handTotals[0];
                    }
                }
                if (best > maxScore) {
                    maxScore = best;
                }
                int winners = 0;
                for (int w = 0; w < cardSuits[p].length; w++) {
                    if (cardSuits[p][w] != -1) {
                        if (units[cardSuits[p][w]].handTotals[0] == best) {
                            winners++;
                        } else if (mode == 2) {
                            int low;
                            if ((low = lowHandScore(cardSuits[p], cardSuits[p][w], best)) > 0) {
                                winners++;
                                if (low < bestScore || bestScore == -1) {
                                    bestScore = low;
                                }
                            } else {
                                cardSuits[p][w] = -1;
                            }
                        } else {
                            cardSuits[p][w] = -1;
                        }
                    }
                }
                // Winners take equal shares, and the remainder goes to spareChips. Example: 100
                // among 3 winners gives 33 each and 1 to spareChips.
                int share = pot / winners;
                spareChips += pot % winners;
                for (int w = 0; w < cardSuits[p].length; w++) {
                    if (cardSuits[p][w] != -1) {
                        units[cardSuits[p][w]].wager += share;
                        cardScores[cardSuits[p][w]] += share;
                    }
                }
            }
        }
        // Sound 13 plays when the player's score equals the top score of any pot.
        if (maxScore == player.handTotals[0]) {
            GameFlow.play(13);
        }
    }

    /**
     * Scores every choice of two of four hole cards with three of the five board cards, 6 * 10 =
     * 60 hands, keeping the best by evaluateHand score. With low, only cards of rank 6 or less
     * take part and the lowest score wins, 0 meaning no qualifying hand. Positions are the hole
     * index 0 to 3 and the board index + 4.
     */
    public static final int[] evaluateBestHand(int[] hole, int[] board, boolean low) {
        // 0 score, 1 type, 2-3 sub scores, 4-8 positions of the chosen cards
        int[] best = new int[9];
        if (low) {
            best[0] = Integer.MAX_VALUE;
            for (int a = 0; a < 3; a++) {
                if (hole[a] % 13 > 6) {
                    continue;
                }
                for (int b = a + 1; b < 4; b++) {
                    if (hole[b] % 13 > 6) {
                        continue;
                    }
                    // The low branch assumes five board cards; the high branch follows
                    // board.length.
                    for (int c = 0; c < 3; c++) {
                        if (board[c] % 13 > 6) {
                            continue;
                        }
                        for (int d = c + 1; d < 5; d++) {
                            if (board[d] % 13 > 6) {
                                continue;
                            }
                            for (int e = d + 1; e < 5; e++) {
                                if (board[e] % 13 > 6) {
                                    continue;
                                }
                                int[] score = evaluateHand(new int[] { hole[a], hole[b], board[c], board[d], board[e] }, null);
                                if (score[0] < best[0]) {
                                    best[0] = score[0];
                                    best[1] = score[1];
                                    best[2] = score[2];
                                    best[3] = score[3];
                                    best[4] = a;
                                    best[5] = b;
                                    best[6] = c + 4;
                                    best[7] = d + 4;
                                    best[8] = e + 4;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            best[0] = 0;
            for (int a = 0; a < 3; a++) {
                for (int b = a + 1; b < 4; b++) {
                    for (int c = 0; c < board.length - 2; c++) {
                        for (int d = c + 1; d < board.length - 1; d++) {
                            for (int e = d + 1; e < board.length; e++) {
                                int[] score = evaluateHand(new int[] { hole[a], hole[b], board[c], board[d], board[e] }, null);
                                if (score[0] > best[0]) {
                                    best[0] = score[0];
                                    best[1] = score[1];
                                    best[2] = score[2];
                                    best[3] = score[3];
                                    best[4] = a;
                                    best[5] = b;
                                    best[6] = c + 4;
                                    best[7] = d + 4;
                                    best[8] = e + 4;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (low && best[0] == Integer.MAX_VALUE) {
            best[0] = 0;
        }
        return best;
    }

    // Result: 0 score, 1 hand type (0 high card .. 8 straight flush), 2 sub score, 4-8 positions of the used cards
    public static final int[] evaluateHand(int[] hole, int[] board) {
        // Every entry starts at -1 and is returned unchanged when there are no cards or any card
        // is -1, so an incomplete hand scores -1.
        int[] result = new int[9];
        for (int n = 0; n < result.length; n++) {
            result[n] = -1;
        }
        int total = 0;
        if (board != null) {
            total = board.length;
        }
        if (hole != null) {
            total += hole.length;
        }
        if (total == 0) {
            return result;
        }
        int[] cards = new int[total];
        if (hole != null) {
            System.arraycopy(hole, 0, cards, 0, hole.length);
        }
        if (board != null) {
            // Board cards follow the hole cards, so card positions in the result count hole cards
            // first.
            System.arraycopy(board, 0, cards, hole.length, board.length);
        }
        for (int n = 0; n < cards.length; n++) {
            if (cards[n] == -1) {
                return result;
            }
        }
        boolean straight = false;
        boolean flush = false;
        // Only five cards count, so kickers fill whatever the group leaves of five.
        byte kickerCount = (byte) (cards.length > 5 ? 5 : cards.length);
        byte[] groupCounts = new byte[6];
        byte[] rankCounts = new byte[13];
        byte[][] groupRanks = new byte[6][2];
        byte straightTop = 0;
        byte[] suitCounts = new byte[4];
        byte flushSuit = 0;
        for (int n = 0; n < cards.length; n++) {
            int card = cards[n];
            byte rank = (byte) (card % 13);
            byte suit = (byte) (card / 13);
            rankCounts[rank]++;
            // groupCounts[k] counts ranks held exactly k times: each card moves its rank from
            // bucket k - 1 to k, so bucket 0 goes negative and is never read.
            groupCounts[rankCounts[rank]]++;
            if (rankCounts[rank] != 0) {
                groupCounts[rankCounts[rank] - 1]--;
            }
            if (++suitCounts[suit] >= 5) {
                flush = true;
                flushSuit = suit;
            }
        }
        // Rank 12 starts the run at 1, so 12, 0, 1, 2, 3 is a straight topped at 3.
        byte run = (byte) (rankCounts[12] != 0 ? 1 : 0);
        for (int n = 0; n < 6; n++) {
            groupRanks[n][0] = 13;
            groupRanks[n][1] = 13;
        }
        // groupRanks[k][0] ends as the highest rank held k times and [1] the next, 13 meaning
        // none, because ranks are scanned upward.
        for (int r = 0; r < 13; r++) {
            if (rankCounts[r] != 0) {
                if (++run >= 5) {
                    straight = true;
                    straightTop = (byte) r;
                }
            } else {
                run = 0;
            }
            byte size;
            if ((size = rankCounts[r]) != 0) {
                groupRanks[size][1] = groupRanks[size][0];
                groupRanks[size][0] = (byte) r;
            }
        }
        int picked = 0;
        int flushTop;
        // Category bases step by 371293, which is 13^5, more than any sub score of five base-13
        // digits, so a higher category always scores more. A straight flush scores base 8 * 371293
        // plus its top rank.
        if (straight && flush && (flushTop = highestRank(cards, flushSuit)) > 0) {
            result[0] = 2970344 + flushTop;
            result[1] = 8;
            for (int n = 0; n < cards.length; n++) {
                if (cards[n] / 13 == flushSuit && cards[n] % 13 > flushTop - 5
                        && (cards[n] % 13 <= flushTop || flushTop == 3 && cards[n] % 13 == 12)) {
                    result[4 + picked] = n;
                    picked++;
                }
            }
            return result;
        }
        int score;
        // Four of a kind: the quad rank times 13 plus the best other rank as one kicker; [1] is
        // cleared so only the quad rank is excluded.
        if (groupCounts[4] != 0) { // four of a kind
            result[1] = 7;
            int withRank = 2599051 + groupRanks[4][0] * 13;
            groupRanks[4][1] = 13;
            result[2] = rankScore(rankCounts, 1, groupRanks[4]);
            score = withRank + result[2];
            int kicker = -1;
            for (int n = 0; n < cards.length; n++) {
                if (cards[n] % 13 == groupRanks[4][0] && picked < 4) {
                    result[4 + picked] = n;
                    picked++;
                } else if (kicker == -1) {
                    kicker = n;
                } else if (cards[n] % 13 >= cards[kicker] % 13) {
                    kicker = n;
                }
            }
            result[8] = kicker;
        } else if (groupCounts[3] >= 2) { // full house from two triples
            result[1] = 6;
            int withRank = 2227758 + groupRanks[3][0] * 13;
            result[2] = groupRanks[3][1];
            score = withRank + result[2];
            for (int n = 0; n < cards.length; n++) {
                if (cards[n] % 13 == groupRanks[3][0]) {
                    result[4 + picked] = n;
                    picked++;
                }
            }
            for (int n = 0; n < cards.length && picked < 5; n++) {
                if (cards[n] % 13 == groupRanks[3][1]) {
                    result[4 + picked] = n;
                    picked++;
                }
            }
        } else if (groupCounts[3] == 1 && groupCounts[2] != 0) { // full house
            result[1] = 6;
            int withRank = 2227758 + groupRanks[3][0] * 13;
            result[2] = groupRanks[2][0];
            score = withRank + result[2];
            for (int n = 0; n < cards.length; n++) {
                if (cards[n] % 13 == groupRanks[3][0]) {
                    result[4 + picked] = n;
                    picked++;
                }
            }
            for (int n = 0; n < cards.length && picked < 5; n++) {
                if (cards[n] % 13 == groupRanks[2][0]) {
                    result[4 + picked] = n;
                    picked++;
                }
            }
        } else if (flush) {
            result[1] = 5;
            result[2] = countSuit(cards, 5, flushSuit);
            score = 1856465 + result[2];
            boolean[] present = new boolean[13];
            for (int n = 0; n < cards.length; n++) {
                if (cards[n] / 13 == flushSuit) {
                    present[cards[n] % 13] = true;
                }
            }
            for (int r = 12; r >= 0 && picked < 5; r--) {
                if (present[r]) {
                    for (int n = 0; n < cards.length; n++) {
                        if (cards[n] % 13 == r && cards[n] / 13 == flushSuit) {
                            result[4 + picked] = n;
                            picked++;
                            break;
                        }
                    }
                }
            }
        } else if (straight) {
            result[1] = 4;
            result[2] = straightTop;
            score = 1485172 + straightTop;
            boolean[] present = new boolean[13];
            for (int n = 0; n < cards.length; n++) {
                if (cards[n] % 13 > straightTop - 5
                        && (cards[n] % 13 <= straightTop || straightTop == 3 && cards[n] % 13 == 12)) {
                    present[cards[n] % 13] = true;
                }
            }
            for (int r = 12; r >= 0 && picked < 5; r--) {
                if (present[r]) {
                    for (int n = 0; n < cards.length; n++) {
                        if (cards[n] % 13 == r) {
                            result[4 + picked] = n;
                            picked++;
                            break;
                        }
                    }
                }
            }
        } else if (groupCounts[3] == 1) { // three of a kind
            result[1] = 3;
            int withRank = 1113879 + groupRanks[3][0] * 13 * 13;
            result[2] = rankScore(rankCounts, kickerCount - 3, groupRanks[3]);
            score = withRank + result[2];
            for (int n = 0; n < cards.length; n++) {
                if (cards[n] % 13 == groupRanks[3][0]) {
                    result[4 + picked] = n;
                    picked++;
                }
            }
            boolean[] present = new boolean[13];
            for (int n = 0; n < cards.length; n++) {
                if (cards[n] % 13 != groupRanks[3][0]) {
                    present[cards[n] % 13] = true;
                }
            }
            for (int r = 12; r >= 0 && picked < 5; r--) {
                if (present[r]) {
                    for (int n = 0; n < cards.length; n++) {
                        if (cards[n] % 13 == r) {
                            result[4 + picked] = n;
                            picked++;
                        }
                    }
                }
            }
        } else if (groupCounts[2] >= 2) { // two pair
            result[1] = 2;
            int withTop = 742586 + groupRanks[2][0] * 13 * 13;
            int withBoth = withTop + groupRanks[2][1] * 13;
            result[2] = rankScore(rankCounts, kickerCount - 4, groupRanks[2]);
            score = withBoth + result[2];
            for (int n = 0; n < cards.length; n++) {
                if (cards[n] % 13 == groupRanks[2][0] || cards[n] % 13 == groupRanks[2][1]) {
                    result[4 + picked] = n;
                    picked++;
                }
            }
            boolean[] present = new boolean[13];
            for (int n = 0; n < cards.length; n++) {
                if (cards[n] % 13 != groupRanks[2][0] && cards[n] % 13 != groupRanks[2][1]) {
                    present[cards[n] % 13] = true;
                }
            }
            for (int r = 12; r >= 0 && picked < 5; r--) {
                if (present[r]) {
                    for (int n = 0; n < cards.length; n++) {
                        if (cards[n] % 13 == r) {
                            result[4 + picked] = n;
                            picked++;
                            break;
                        }
                    }
                }
            }
        } else if (groupCounts[2] == 1) { // pair
            result[1] = 1;
            int withRank = 371293 + groupRanks[2][0] * 13 * 13 * 13;
            result[2] = rankScore(rankCounts, kickerCount - 2, groupRanks[2]);
            score = withRank + result[2];
            for (int n = 0; n < cards.length; n++) {
                if (cards[n] % 13 == groupRanks[2][0]) {
                    result[4 + picked] = n;
                    picked++;
                }
            }
            boolean[] present = new boolean[13];
            for (int n = 0; n < cards.length; n++) {
                if (cards[n] % 13 != groupRanks[2][0]) {
                    present[cards[n] % 13] = true;
                }
            }
            for (int r = 12; r >= 0 && picked < 5; r--) {
                if (present[r]) {
                    for (int n = 0; n < cards.length; n++) {
                        if (cards[n] % 13 == r) {
                            result[4 + picked] = n;
                            picked++;
                        }
                    }
                }
            }
        } else { // high card
            result[1] = 0;
            result[2] = rankScore(rankCounts, kickerCount, groupRanks[2]);
            score = 0 + result[2];
            boolean[] present = new boolean[13];
            for (int n = 0; n < cards.length; n++) {
                present[cards[n] % 13] = true;
            }
            for (int r = 12; r >= 0 && picked < 5; r--) {
                if (present[r]) {
                    for (int n = 0; n < cards.length; n++) {
                        if (cards[n] % 13 == r) {
                            result[4 + picked] = n;
                            picked++;
                        }
                    }
                }
            }
        }
        result[0] = score;
        return result;
    }

    // Low hand score of a seat, or -1 when it does not qualify or is beaten
    public static final int lowHandScore(byte[] seats, int seat, int bestHigh) {
        // Needs at least three board cards and two of the seat's cards of rank 6 or less; the
        // seat's low score is kept in turnOwner. It returns -1 when another contender without the
        // best high hand has a lower positive low score; -1 entries in seats are skipped.
        int lowBoard = 0;
        for (int n = 0; n < handCards.length; n++) {
            if (handCards[n] % 13 <= 6) {
                lowBoard++;
            }
        }
        if (lowBoard < 3) {
            return -1;
        }
        int lowHole = 0;
        for (int n = 0; n < units[seat].cardValues.length; n++) {
            if (units[seat].cardValues[n] % 13 <= 6) {
                lowHole++;
            }
        }
        if (lowHole < 2) {
            return -1;
        }
        int[] low = evaluateBestHand(units[seat].cardValues, handCards, true);
        units[seat].turnOwner = low[0];
        if (units[seat].turnOwner <= 0) {
            return -1;
        }
        for (int n = 0; n < seats.length; n++) {
            int[] other;
            if (seats[n] != seat && seats[n] != -1 && units[seats[n]].handTotals[0] != bestHigh
                    && (other = evaluateBestHand(units[seats[n]].cardValues, handCards, true))[0] > 0
                    && other[0] < units[seat].turnOwner) {
                return -1;
            }
        }
        return units[seat].turnOwner;
    }

    /**
     * Multiplies base exponent times; 0 or a negative exponent gives 1. Example: (13, 3) gives
     * 2197.
     */
    public static final int powerOf(int base, int exponent) {
        int result = 1;
        while (exponent-- > 0) {
            result *= base;
        }
        return result;
    }

    /**
     * Builds an opponent at seat seats[index] + 1 with buyIn. A player count of 1 draws an image
     * from 24 to 37; otherwise images 1 to 7, or 8 to 22 when the position lies from low to high
     * (1 to 2, or 2 to 4 with more than four players), are redrawn until no seat uses them.
     * Positions at or above high get aggression 3, at or below low aggression 1.
     */
    public static final Seat createUnit(int[] seats, int index, int playerCount) {
        int imageId = 0;
        int low = playerCount > 4 ? 2 : 1;
        int high = playerCount > 4 ? 4 : 2;
        boolean taken = true;
        if (playerCount == 1) {
            imageId = randomRange(24, 38);
        } else {
            // Pick an image that no other seat uses yet
            while (taken) {
                imageId = randomRange(1, 8);
                if (seats[index] >= low && seats[index] <= high) {
                    imageId = randomRange(8, 23);
                }
                taken = false;
                if (units != null) {
                    for (int n = 0; n < units.length; n++) {
                        if (units[n] != null && units[n].imageId == imageId) {
                            taken = true;
                            break;
                        }
                    }
                }
            }
        }
        byte nameId = GameScreen.unitNameIndices[imageId];
        Seat seat = new Seat(imageId, nameId, seats[index] + 1, buyIn);
        if (seats[index] >= high) {
            seat.aggression = 3;
        } else if (seats[index] <= low) {
            seat.aggression = 1;
        }
        return seat;
    }

    // Blackjack total; with softAces every ace counts 1, otherwise the first one counts 11
    public static final int handSum(int[] cards, boolean softAces) {
        // Card values: ranks 0 to 8 score rank + 2, ranks 9 to 11 score 10, and rank 12 scores 11
        // once or 1. Example: two rank-12 cards give 12 without softAces and 2 with it; with
        // softAces a hand lacking rank 12 returns 0.
        int total = 0;
        boolean hasAce = false;
        for (int n = 0; n < cards.length; n++) {
            int value;
            if ((value = cards[n] % 13) == 12) {
                if (softAces) {
                    value = -1;
                } else {
                    value = hasAce ? -1 : 9;
                }
                hasAce = true;
            } else if (value > 8) {
                value = 8;
            }
            total += value + 2;
        }
        if (softAces && !hasAce) {
            return 0;
        }
        return total;
    }

    public static final int rankScore(byte[] rankCounts, int count, byte[] excluded) {
        // Adds the count highest ranks present and not excluded as base-13 digits, highest first.
        // Example: ranks 12, 8 and 5 with count 3 give 12 * 169 + 8 * 13 + 5 = 2137. At least
        // count such ranks must be present.
        int sum = 0;
        int rank = 12;
        while (count != 0) {
            while (rankCounts[rank] == 0 || rank == excluded[0] || rank == excluded[1]) {
                rank--;
            }
            count--;
            sum += powerOf(13, count) * rank;
            rank--;
        }
        return sum;
    }

    public static final int countSuit(int[] cards, int count, byte suit) {
        // Same digits as rankScore, over the ranks present in suit; at least count of them must
        // exist.
        int sum = 0;
        boolean[] inrange = new boolean[13];
        for (int n = 0; n < cards.length; n++) {
            if (cards[n] / 13 == suit) {
                inrange[cards[n] % 13] = true;
            }
        }
        int rank = 12;
        while (count != 0) {
            while (!inrange[rank]) {
                rank--;
            }
            count--;
            sum += powerOf(13, count) * rank;
            rank--;
        }
        return sum;
    }

    // Top rank of the highest straight in the given suit (-1 for any suit), or 0
    public static final int highestRank(int[] cards, int suit) {
        // Rank 12 opens the run, so the wheel tops at 3; the last top found is the highest, and 0
        // means no straight since a real top is never below 3. Example: ranks 4 to 9 give 9.
        boolean[] inrange = new boolean[13];
        for (int n = 0; n < cards.length; n++) {
            int card = cards[n];
            if (suit == -1 || card / 13 == suit) {
                inrange[card % 13] = true;
            }
        }
        int run = inrange[12] ? 1 : 0;
        int top = 0;
        for (int r = 0; r < 13; r++) {
            if (inrange[r]) {
                if (++run >= 5) {
                    top = r;
                }
            } else {
                run = 0;
            }
        }
        return top;
    }

    /**
     * When the player's action is 3 in mode 0 outside map modes 3 to 5, it scores every action-3
     * seat against the first 2 + turnIndex board cards and compares hands: verdict 1 if any beats
     * the reference hand, else 0 if the reference beats any, else 2. The reference is the
     * player's, or, when some such seat has a companion or an image above 23, the first one whose
     * shown image is above 23. A verdict opens a text with messageState 2. Returns true whenever
     * the condition holds, even if nothing is shown.
     */
    public static final boolean showAllInReview() {
        boolean shown = false;
        int[][] hands = new int[units.length][];
        int imageId = 0;
        int verdict = -1;
        if (player.action == 3 && mode == 0 && GameScreen.mapMode != 3 && GameScreen.mapMode != 4
                && GameScreen.mapMode != 5) {
            int special = 0;
            for (int n = 0; n < units.length; n++) {
                if (units[n] != null && units[n].action == 3) {
                    // turnIndex 1 gives three board cards, 2 gives four.
                    int[] board = new int[2 + turnIndex];
                    System.arraycopy(handCards, 0, board, 0, board.length);
                    hands[n] = evaluateHand(units[n].cardValues, board);
                    if (units[n].companion != null || units[n].imageId > 23) {
                        special++;
                    }
                }
            }
            if (special <= 0) {
                for (int n = 0; n < hands.length; n++) {
                    if (hands[n] != null) {
                        if (hands[0][0] > hands[n][0]) {
                            verdict = 0;
                        } else {
                            if (hands[0][0] != hands[n][0]) {
                                verdict = 1;
                                break;
                            }
                            if (verdict != 0) {
                                verdict = 2;
                            }
                        }
                    }
                }
                imageId = 23;
            } else {
                for (int n = 0; n < units.length; n++) {
                    if (units[n] != null && units[n].action == 3) {
                        if (units[n].companion != null) {
                            imageId = units[n].companion.imageId;
                        } else {
                            imageId = units[n].imageId;
                        }
                        if (imageId > 23) {
                            for (int m = 0; m < hands.length; m++) {
                                if (hands[m] != null && n != m) {
                                    if (hands[n][0] > hands[m][0]) {
                                        verdict = 0;
                                    } else {
                                        if (hands[n][0] != hands[m][0]) {
                                            verdict = 1;
                                            break;
                                        }
                                        if (verdict != 0) {
                                            verdict = 2;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            shown = true;
        }
        if (shown && verdict >= 0) {
            GameScreen.popupSprite = null;
            GameScreen.popupX = (GameCanvas.screenWidth - 12) / 2 - 15;
            if (imageId >= 0) {
                GameScreen.popupSprite = new Sprite(imageId);
                GameScreen.popupSprite.animMode = 0;
                Sprite.loadImage(imageId);
                Sprite.flushCache();
                GameScreen.popupSprite.posY = GameCanvas.screenHeight / 2 + 4;
                GameScreen.popupSprite.posX = -GameScreen.popupSprite.getWidth() + 5 + 12;
                GameScreen.popupSprite.init();
                GameScreen.popupSprite.active = true;
            }
            // The text is 149 + 2 * verdict plus 0 or 1. Example: verdict 1 shows text 151 or 152.
            int textId = verdict * 2 + 149 + randomRange(0, 2);
            showMessage(GameCanvas.altTexts[textId], -1, -1);
            messageState = 2;
        }
        return shown;
    }
}
