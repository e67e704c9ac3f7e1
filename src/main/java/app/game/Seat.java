/*
 * Models one seat at a card or dice table as an animated sprite: its cards, chips, current action
 * code, AI decisions and on-screen label. resetHand sizes the card arrays for the current
 * BattleScreen.mode and calls layout, which places the sprite, chip label and speech bubble. The
 * decide methods (decideHit, decideAction, decideResponse, decideDoubleDown) pick an action code
 * and hand off to continueWait, applyBet, payAnte, goAllIn or endTurn. Those payment methods move
 * chips into BattleScreen.potTotal unless GameScreen.animateChips takes them, and update the
 * shared BattleScreen betting globals. paint draws sprite, chips, cards and status in three layers
 * chosen by a bitmask.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Position, frame, stance and mirroring come from Sprite; this subclass adds per-seat money, cards
 * and AI state.
 */
public final class Seat extends Sprite {
  /**
   * Row index into the three-row actionThresholds table, and divisor (3 - strategyLevel) in
   * decideResponse, so it must stay within 0..2.
   */
  public int strategyLevel;
  /**
   * Card codes whose rank is taken as value % 13. resetHand sets the length per mode, takeCard
   * grows it up to 7, and a -1 in slot 0 makes decideResponse end the turn.
   */
  public int[] cardValues;
  /**
   * Parallel to cardValues; true marks a card drawn face up.
   */
  public boolean[] cardShown;
  /**
   * Seat 0 is laid out bottom centre; other values pick a slot in layout. Also indexes
   * BattleScreen.cardScores and shifts the bottom-edge pattern in paintGrid.
   */
  public int seatIndex;
  /**
   * Index into GameCanvas.altTexts for the seat's name. load treats -1 as a seat with no further
   * data.
   */
  public int nameIndex;
  /**
   * Chips still in front of the seat. Every payment method subtracts from it, and goAllIn pays it
   * all and sets it to 0.
   */
  public int wager;
  /**
   * Frames left to show the status bubble; set to 28 after a move and counted down in paint.
   */
  public int bubbleTicks;
  /**
   * Size of the seat's current raise or bid. The status line shows it for action 2 and for action
   * 7.
   */
  public int pendingAmount = 0;
  /**
   * Chips put in this hand in betting modes. decideHit reuses it for the chosen face, shown after
   * the "x" in the action-7 status.
   */
  public int runningTotal;
  /**
   * Chips paid toward BattleScreen.currentBet this round; the amount still owed is always computed
   * as currentBet - committed.
   */
  public int committed;
  /**
   * When set, paint draws a frame from image 20 beside the seat.
   */
  public boolean highlighted = false;
  /**
   * True from the no-argument constructor, false from the other. When true and this seat is
   * active, paint shows the name, a fixed text and a shrinking timer bar instead of the status.
   */
  public boolean showTimerBar = false;
  /**
   * Action code, -1 for none. endTurn sets 0, goAllIn 3, applyBet 2, payAnte and bet 9, decideHit
   * 7 or 8, placeStake 12. Decide methods skip seats at 0 or 3, and paint maps codes to status
   * texts.
   */
  public int action = -1;
  /**
   * Nine mode-dependent slots. takeCard writes 0 and 1 (two hand sums) and 2 (best total).
   * decideHit reads 0..7 with [card - 1] per face. decideResponse uses [1] as an index into the
   * nine-entry risk tables and [4..8] as its outs check.
   */
  public int[] handTotals = new int[9];
  /**
   * Starts at 5 in both constructors and is compared against bids in decideHit.
   */
  public int diceLeft;
  /**
   * Matched against BattleScreen.bestScore in paint and hasValue to pick the seat whose result is
   * shown.
   */
  public int turnOwner = 0;
  /**
   * Optional second sprite. setStance keeps its stance one below this seat's, and goAllIn shows a
   * copy of it in the reward popup.
   */
  public Sprite companion = null;
  /**
   * Reward parked on this seat. paint moves BattleScreen.potReward here, goAllIn hands it back,
   * and load tag 3 restores it.
   */
  public int savedReward = 0;
  /**
   * Anchor of the chip label and the start point of every chip animation from this seat.
   */
  public int drawX;
  public int drawY;
  /**
   * Label offsets are relative to baseX/baseY, not to the screen.
   */
  public int labelOffsetX;
  public int labelOffsetY;
  /**
   * Passed to paintGrid as side: 5 puts the pointer bottom centre, 4 bottom right, 6 near bottom
   * left.
   */
  public byte labelSide = 5;
  /**
   * Kept a multiple of 14 by layout so it divides evenly into 7-pixel tiles.
   */
  public int labelWidth;
  // Treasure held (1..3), 0 for none.
  public int treasure;
  // Reset to 0 each hand and on a change of turn.
  public int flag;
  // Marks the dealer seat.
  public boolean isDealer;
  public int aggression;

  /**
   * Passes no sprite index and does not call resetHand, so cardValues stays null until resetHand
   * runs; methods other than paint index it directly.
   */
  public Seat() {
    this.showTimerBar = true;
    this.diceLeft = 5;
    this.savedReward = 0;
  }

  /**
   * Needs BattleScreen.mode and GameScreen.layoutStyle already set, because resetHand sizes the
   * cards and lays out the seat from them.
   */
  public Seat(int spriteIndex, int nameIndex, int seatIndex, int wager) {
    super(Sprite.spriteIds[spriteIndex]);
    this.seatIndex = seatIndex;
    this.nameIndex = nameIndex;
    this.strategyLevel = 0;
    this.wager = wager;
    this.showTimerBar = false;
    this.diceLeft = 5;
    this.savedReward = 0;
    this.resetHand();
  }

  public final void resetHand() {
    // Two slots are the default; the branches below replace them for modes 1, 2, 3, 4 and 6.
    this.cardValues = new int[2];
    this.cardShown = new boolean[2];
    if (BattleScreen.mode == 2 || BattleScreen.mode == 1) {
      this.cardValues = new int[4];
      this.cardShown = new boolean[4];
    } else if (BattleScreen.mode == 4) {
      this.cardValues = new int[5];
      this.cardShown = new boolean[5];
    } else if (BattleScreen.mode == 3) {
      this.cardValues = new int[1];
      this.cardShown = new boolean[1];
      // In mode 3 each non-player seat's single card starts face up, while the player's stays
      // hidden.
      if (this != BattleScreen.player) {
        this.cardShown[0] = true;
      }
    } else if (BattleScreen.mode == 6) {
      this.cardValues = new int[2];
      this.cardShown = new boolean[2];
    }
    // Every hand restarts from the same baseline of twice stake that decideAction and
    // decideResponse also use.
    this.pendingAmount = 2 * BattleScreen.stake;
    this.runningTotal = 0;
    this.committed = 0;
    this.action = -1;
    // Layout runs last so it measures the current mode (labelWidth shrinks in mode 5).
    this.layout(GameScreen.layoutStyle);
  }

  public final void layout(int style) {
    // The label must fit the name (seats other than 0, outside mapMode 4) and also the widest of
    // status texts 77..87.
    this.labelWidth = 0;
    if (this.seatIndex != 0 && GameScreen.mapMode != 4) {
      this.labelWidth = 10 + TextRenderer.getTextWidth(2, GameCanvas.altTexts[this.nameIndex]);
      if (BattleScreen.mode == 5) {
        this.labelWidth -= 10;
      }
    }
    for (int textIndex = 77; textIndex <= 87; textIndex++) {
      int width = TextRenderer.getTextWidth(2, GameCanvas.altTexts[textIndex]);
      // Text 80 is shown with " +" and an amount appended, so five digits of room are added.
      if (textIndex == 80) {
        width += TextRenderer.getTextWidth(2, "00000");
      }
      if (width > this.labelWidth) {
        this.labelWidth = width;
      }
    }
    // Rounds up to the next multiple of 14, even when already a multiple: 40 gives (2 + 1) * 14 =
    // 42, and 42 gives (3 + 1) * 14 = 56.
    this.labelWidth = (this.labelWidth / 14 + 1) * 14;
    this.labelSide = 5;
    // Seat 0 sits centred below the anchor, with its label centred under the sprite.
    if (this.seatIndex == 0) {
      this.baseX = GameCanvas.screenWidth / 2;
      this.baseY = GameScreen.anchorY + GameScreen.anchorHeight / 2;
      this.labelOffsetX = -this.labelWidth / 2;
      this.labelOffsetY = this.getHeight();
      this.labelSide = 5;
      this.drawX = this.baseX + this.getHalfWidth();
      this.drawY = this.baseY + this.getHalfHeight();
    } else {
      // Other seats default to above the anchor. Styles 1 and 4 use four slots; other styles use
      // seven.
      this.baseY = GameScreen.anchorY - GameScreen.anchorHeight / 2;
      switch (style) {
        case 1:
        case 4:
          switch (this.seatIndex) {
            case 1:
              this.side = 1;
              this.baseX = GameScreen.anchorX - GameScreen.anchorWidth / 2 + 7;
              this.baseY = GameScreen.anchorY - 20;
              // Since the offset is relative to baseX, -baseX + 5 pins the label's left edge at
              // screen x 5 wherever the sprite is.
              this.labelOffsetX = -this.baseX + 5;
              this.drawX = this.baseX + this.getHalfWidth();
              this.drawY = this.baseY + this.getHalfHeight();
              break;
            case 2:
              this.side = 1;
              this.baseX = GameCanvas.screenWidth / 2 - this.getHalfWidth() + this.getWidth();
              this.labelOffsetX = -this.baseX + 5;
              this.labelSide = 4;
              this.drawX = this.baseX;
              this.drawY = this.baseY;
              break;
            case 3:
              this.side = 3;
              this.baseX = GameCanvas.screenWidth / 2 + this.getHalfWidth() - this.getWidth();
              // Right-side seats end their label 10 pixels short of screenWidth2: the offset is
              // screenWidth2 - baseX - 10 - labelWidth.
              this.labelOffsetX = GameScreen.screenWidth2 - this.baseX - 10 - this.labelWidth;
              this.labelSide = 6;
              this.drawX = this.baseX - 7;
              this.drawY = this.baseY;
              break;
            case 4:
              this.side = 3;
              this.baseX = GameScreen.anchorX + GameScreen.anchorWidth / 2 - 7;
              this.baseY = GameScreen.anchorY - 20;
              this.labelOffsetX = GameScreen.screenWidth2 - this.baseX - 10 - this.labelWidth;
              this.drawX = this.baseX + this.getWidth();
              this.drawY = this.baseY + this.getHalfHeight();
          }

          // All four-seat cases shift the chip anchor 7 up and left and hang the label below the
          // sprite.
          this.drawX -= 7;
          this.drawY -= 7;
          this.labelOffsetY = this.getHeight();
          break;
        default:
          // Seven-slot layout; labelOffsetY starts at 0 so case 4 can lift its label by half a
          // font height before the sprite height is added.
          this.labelOffsetY = 0;
          switch (this.seatIndex) {
            case 1:
              this.side = 1;
              this.baseX = GameScreen.anchorX - GameScreen.anchorWidth / 2;
              this.baseY = GameScreen.anchorY;
              this.labelOffsetX = -this.baseX + 5;
              this.labelSide = 6;
              this.drawX = this.baseX + this.getHalfWidth();
              this.drawY = this.baseY + this.getHalfHeight();
              break;
            case 2:
              this.side = 1;
              this.baseX = GameScreen.anchorX - GameScreen.anchorWidth / 2 + 10;
              this.baseY = GameScreen.anchorY - GameScreen.anchorHeight / 3;
              this.labelOffsetX = -this.baseX + 5;
              this.drawX = this.baseX + this.getHalfWidth();
              this.drawY = this.baseY + this.getHalfHeight();
              break;
            case 3:
              this.side = 1;
              // Style 5 spreads seats 3 and 5 to the thirds of the screen instead of clustering
              // them near the centre.
              if (style == 5) {
                this.baseX = GameCanvas.screenWidth / 3 - this.getHalfWidth();
              } else {
                this.baseX = GameCanvas.screenWidth / 2 - this.getHalfWidth() + this.getWidth();
              }

              this.labelOffsetX = -this.baseX + 5;
              this.labelSide = 4;
              this.drawX = this.baseX - 7;
              this.drawY = this.baseY;
              break;
            case 4:
              this.baseX = GameCanvas.screenWidth / 2;
              // The middle seat centres its label on half of screenWidth2.
              this.labelOffsetX = GameScreen.screenWidth2 / 2 - this.baseX - this.labelWidth / 2;
              this.labelOffsetY = -TextRenderer.getFontHeight(2) / 2;
              this.drawX = this.baseX;
              this.drawY = this.baseY;
              break;
            case 5:
              this.side = 3;
              if (style == 5) {
                this.baseX = 2 * GameCanvas.screenWidth / 3 - this.getWidth();
              } else {
                this.baseX = GameCanvas.screenWidth / 2 + this.getHalfWidth() - this.getWidth();
              }

              this.labelOffsetX = GameScreen.screenWidth2 - this.baseX - 5 - this.labelWidth;
              this.labelSide = 6;
              this.drawX = this.baseX + 7;
              this.drawY = this.baseY;
              break;
            case 6:
              this.side = 3;
              this.baseX = GameScreen.anchorX + GameScreen.anchorWidth / 2 - 10;
              this.baseY = GameScreen.anchorY - GameScreen.anchorHeight / 3;
              this.labelOffsetX = GameScreen.screenWidth2 - this.baseX - 5 - this.labelWidth;
              this.drawX = this.baseX + this.getWidth();
              this.drawY = this.baseY + this.getHalfHeight();
              break;
            case 7:
              this.side = 3;
              this.baseX = GameScreen.anchorX + GameScreen.anchorWidth / 2;
              this.baseY = GameScreen.anchorY + 5;
              this.labelOffsetX = GameScreen.screenWidth2 - this.baseX - 5 - this.labelWidth;
              this.labelSide = 4;
              this.drawX = this.baseX + this.getWidth();
              this.drawY = this.baseY + this.getHalfHeight();
          }

          this.drawY -= 7;
          this.labelOffsetY += this.getHeight();
      }
    }

    // Sprite coordinates are shorts, so base positions are narrowed here after all layout math is
    // done in ints.
    this.x = (short) this.baseX;
    this.y = (short) this.baseY;
  }

  public static final byte[][] thresholdTable = new byte[][]{{20, 45, 42, 33}, {38, 81, 64, 55}, {53, 87, 79, 70}, {65, 91, 87, 80}, {76, 95, 93, 88}, {85, 98, 97, 93}, {92, 100, 99, 97}, {97, 0, 100, 99}, {100, 0, 0, 100}};

  // Fold and raise chances, indexed by hand rank.
  public static final byte[] cautionLimits = new byte[]{60, 40, 20, 15, 10, 5, 3, 0, 0};

  /**
   * Fold base used instead of cautionLimits when BattleScreen.allowRetreat is set, indexed by
   * handTotals[1] (0..8).
   */
  public static final byte[] lowRiskLimits = new byte[]{30, 20, 10, 7, 0, 0, 0, 0, 0};

  /**
   * Raise base when retreat is not allowed; decideResponse also uses it as the cutoff between a
   * buyIn-share and a stake-multiple raise size.
   */
  public static final byte[] mediumRiskLimits = new byte[]{30, 33, 37, 40, 50, 55, 60, 70, 70};

  /**
   * Raise base and raise-size cutoff when BattleScreen.allowRetreat is set.
   */
  public static final byte[] highRiskLimits = new byte[]{35, 40, 45, 50, 60, 65, 70, 80, 90};

  // Stance roll bands {a, b}, indexed by strategy level: rolls under a take the first stance, the next b rolls the second.
  public static final byte[][] actionThresholds = new byte[][]{{70, 0}, {50, 10}, {30, 30}};

  /**
   * Stream order is seatIndex, nameIndex, then (unless nameIndex is -1) a short record count, the
   * tagged records and the Sprite's own data. A -1 leaves every other field at its previous value.
   */
  public final void load(DataInputStream in) throws IOException {
    this.seatIndex = in.readByte();
    this.nameIndex = in.readByte();
    if (this.nameIndex != -1) {
      // Defaults are set before the tagged records, so a record only overrides what it carries.
      this.strategyLevel = 0;
      this.wager = BattleScreen.buyIn;
      int count = in.readShort();

      while (--count >= 0) {
        byte tag = in.readByte();
        // Tag 0 is a byte strategyLevel, 1 a short wager, 2 a byte treasure, 3 a
        // byte savedReward. Any other tag consumes no payload, so its data bytes would be read as
        // the next tag.
        switch (tag) {
          case 0:
            this.strategyLevel = in.readByte();
            break;
          case 1:
            this.wager = in.readShort();
            break;
          case 2:
            this.treasure = in.readByte();
            break;
          case 3:
            this.savedReward = in.readByte();
        }
      }

      // Base sprite data follows the tagged records and must be read last.
      super.load(in);
    }
  }

  /**
   * Raises the standing bid (BattleScreen.currentBet as count, currentCard as face) or gives up. A
   * raise leaves the new count in pendingAmount, the face in runningTotal and action 7; giving up
   * sets action 8 and gameType 1.
   */
  public final void decideHit() {
    int count = BattleScreen.currentBet;
    int card = BattleScreen.currentCard;
    int roll = BattleScreen.randomRange(0, 100);
    // The face starts as the current one; the search loops below step it to another face.
    this.runningTotal = card;
    boolean giveUp = false;
    // On this slot the seat skips all evaluation: stage flags 2 or 6 raise the count by one on the
    // same face, otherwise it gives up at once. Both paths return before setStance.
    if (GameCanvas.slotCursor == GameScreen.levelCount + 1) {
      if (GameScreen.stageFlags == 2 || GameScreen.stageFlags == 6) {
        this.pendingAmount = BattleScreen.currentBet + 1;
        BattleScreen.currentBet = this.pendingAmount;
        BattleScreen.currentCard = this.runningTotal;
        this.action = 7;
        return;
      }

      BattleScreen.gameType = 1;
      this.action = 8;
      this.bubbleTicks = 28;
      return;
    } else if (count == 0 && this.diceLeft == 1) {
      if (BattleScreen.randomRange(0, 100) < 50) {
        this.runningTotal = this.handTotals[7];
      }
    } else if (BattleScreen.diceInPlay == count) {
      giveUp = true;
    } else if (BattleScreen.diceInPlay == count - 1) {
      if (this.handTotals[7] == card) {
        if (this.handTotals[7] == this.diceLeft) {
          this.pendingAmount = BattleScreen.diceInPlay;
        }
      } else {
        giveUp = true;
      }
    } else if (this.handTotals[card - 1] + BattleScreen.diceInPlay - this.diceLeft < count + 1) {
      giveUp = true;
    } else if (this.handTotals[card - 1] > count) {
      if (roll < 30) {
        this.pendingAmount = BattleScreen.currentBet + 1;
      } else if (roll < 60) {
        this.pendingAmount = this.handTotals[card - 1];
      } else if (roll < 80) {
        this.pendingAmount = this.handTotals[card - 1] + BattleScreen.diceInPlay / 10;
      } else {
        this.pendingAmount = this.handTotals[card - 1] + BattleScreen.diceInPlay / 8;
      }
    } else if (this.handTotals[card - 1] == count) {
      if (roll < 40) {
        this.pendingAmount = BattleScreen.currentBet + 1;
      } else if (roll < 70) {
        this.pendingAmount = this.handTotals[card - 1] + (BattleScreen.diceInPlay / 10 + 1);
      } else {
        this.pendingAmount = this.handTotals[card - 1] + (BattleScreen.diceInPlay / 8 + 1);
      }
    } else if (this.handTotals[0] <= count && this.handTotals[1] <= count && this.handTotals[2] <= count && this.handTotals[3] <= count && this.handTotals[4] <= count && this.handTotals[5] <= count) {
      if (this.handTotals[0] == count || this.handTotals[1] == count || this.handTotals[2] == count || this.handTotals[3] == count || this.handTotals[4] == count || this.handTotals[5] == count) {
        // Some face entry equals the count, so this seven-step cycle over indexes (face + 1) % 6
        // onward always finds one. The final ++ turns the 0-based index back into face 1..6: from
        // face 3, index 4 matching gives face 5.
        for (int step = 0; step < 7; step++) {
          this.runningTotal++;
          this.runningTotal %= 6;
          if (this.handTotals[this.runningTotal] == count) {
            this.runningTotal++;
            break;
          }
        }

        // skipRound lowers the give-up cutoff from 20 to 14. Rolls 50..59 keep the original face
        // and bid count + 1 on it.
        if (roll < 20 - (BattleScreen.skipRound ? 6 : 0)) {
          giveUp = true;
        } else if (roll < 50) {
          this.pendingAmount = this.handTotals[this.runningTotal - 1] + 1;
        } else if (roll < 60) {
          this.pendingAmount = count + 1;
          this.runningTotal = card;
        } else if (roll < 80) {
          this.pendingAmount = this.handTotals[this.runningTotal - 1] + BattleScreen.diceInPlay / 10 + 1;
        } else {
          this.pendingAmount = this.handTotals[this.runningTotal - 1] + BattleScreen.diceInPlay / 8 + 1;
        }
      } else if (this.handTotals[6] + BattleScreen.diceInPlay / 5 <= count) {
        if (roll < 80 - (BattleScreen.skipRound ? 26 : 0)) {
          giveUp = true;
        } else {
          this.pendingAmount = count + 1;
        }
      } else if (this.handTotals[6] + BattleScreen.diceInPlay / 8 <= count) {
        if (roll < 44 - (BattleScreen.skipRound ? 14 : 0)) {
          giveUp = true;
        } else if (roll < 60) {
          this.pendingAmount = count + 1;
        } else if (roll < 80) {
          this.pendingAmount = count + 1;
          this.runningTotal = this.handTotals[7];
        } else if (roll < 90) {
          this.pendingAmount = count + BattleScreen.diceInPlay / 10 + 1;
        } else {
          this.pendingAmount = count + BattleScreen.diceInPlay / 8 + 1;
        }
      } else if (roll < 18 - (BattleScreen.skipRound ? 6 : 0)) {
        giveUp = true;
      } else if (roll < 44) {
        this.pendingAmount = count + 1;
      } else if (roll < 70) {
        this.pendingAmount = count + 1;
        this.runningTotal = this.handTotals[7];
      } else if (roll < 90) {
        this.pendingAmount = count + BattleScreen.diceInPlay / 10 + 1;
      } else {
        this.pendingAmount = count + BattleScreen.diceInPlay / 8 + 1;
      }
    } else {
      // Some entry exceeds the count, so the cycle always finds the next such face and the bid
      // starts from that face's entry.
      for (int step = 0; step < 7; step++) {
        this.runningTotal++;
        this.runningTotal %= 6;
        if (this.handTotals[this.runningTotal] > count) {
          this.runningTotal++;
          break;
        }
      }

      if (roll < 40) {
        this.pendingAmount = this.handTotals[this.runningTotal - 1];
      } else if (roll < 70) {
        this.pendingAmount = this.handTotals[this.runningTotal - 1] + BattleScreen.diceInPlay / 10;
      } else if (roll < 90) {
        this.pendingAmount = this.handTotals[this.runningTotal - 1] + BattleScreen.diceInPlay / 8;
      } else {
        this.pendingAmount = this.handTotals[this.runningTotal - 1] + BattleScreen.diceInPlay / 6;
      }
    }

    // The give-up flag doubles as the aggressive flag, which in mode 4 swaps which stance the
    // strategy roll favours.
    this.setStance(giveUp);
    if (giveUp) {
      BattleScreen.gameType = 1;
      this.action = 8;
      this.bubbleTicks = 28;
    } else {
      // Keeping the face sets skipRound, which lowers the give-up cutoffs of the next decision.
      if (BattleScreen.currentCard == this.runningTotal) {
        BattleScreen.skipRound = true;
      } else {
        BattleScreen.skipRound = false;
      }

      BattleScreen.currentBet = this.pendingAmount;
      BattleScreen.currentCard = this.runningTotal;
      this.action = 7;
    }

  }

  /**
   * One-card betting decision. Seats already out (0) or all-in (3) are skipped. Chances come from
   * the player's rank, the other live seats' ranks, and how many seats bet or dropped.
   */
  public final void decideAction() {
    this.pendingAmount = 2 * BattleScreen.stake;
    if (this.action != 0 && this.action != 3) {
      this.setStance(false);
      int playerRank = BattleScreen.player.cardValues[0] % 13;
      int rankSum = 0;
      int folded = 0;
      int betting = 0;
      int highCard = 0;

      // Counts seats out, seats with a positive pendingAmount, and sums non-player ranks. highCard
      // marks any live other seat ranked above 10.
      for (int index = 0; index < BattleScreen.units.length; index++) {
        if (BattleScreen.units[index] != null && BattleScreen.units[index] != this) {
          if (BattleScreen.units[index].action == 0) {
            folded++;
          } else {
            if (BattleScreen.units[index].pendingAmount > 0) {
              betting++;
            }

            if (BattleScreen.units[index] != BattleScreen.player) {
              rankSum += BattleScreen.units[index].cardValues[0] % 13;
            }

            if (BattleScreen.units[index].cardValues[0] % 13 > 10) {
              highCard = 1;
            }
          }
        }
      }

      // Example: player rank 5, rankSum 12, two betting, one out gives 10 + 12 + 10 - 5 = 27 fold
      // and 73 raise. currentCard 2 lowers both by 10 to 17 and 63; a high card makes them 34 and
      // 31.
      int foldChance = playerRank * 2 + rankSum + betting * 5 - folded * 5;
      int raiseChance = 100 - foldChance;
      int cardPenalty = -BattleScreen.currentCard * 5;
      foldChance += cardPenalty;
      raiseChance += cardPenalty;
      if (highCard != 0) {
        foldChance *= 2;
        raiseChance /= 2;
        // A settled player who has staked more than 4 * stake makes this seat fold on every
        // roll.
        if (BattleScreen.player.runningTotal > 4 * BattleScreen.stake && BattleScreen.player.action == 3) {
          foldChance = 100;
        }
      }

      // Defaults to a call. A fold roll with nothing owed gives 6 instead of 0, so the seat stays
      // in. Raising needs a wager larger than the amount to call.
      this.action = 1;
      if (BattleScreen.randomRange(0, 100) < foldChance) {
        if (BattleScreen.currentBet - this.committed <= 0) {
          this.action = 6;
        } else {
          this.action = 0;
        }
      } else if (this.wager > BattleScreen.currentBet - this.committed && BattleScreen.randomRange(0, 100) < raiseChance) {
        this.action = 2;
      }

      // A call with no bet open, or by the followingUnit seat on turn 1, becomes action 4.
      if (this.action == 1 && (BattleScreen.currentBet == 0 || BattleScreen.turnIndex == 1 && this == BattleScreen.units[BattleScreen.followingUnit])) {
        this.action = 4;
      }

      int roll;
      switch (this.action) {
        case 0:
          // Case 0 leaves the hand; 1, 4 and 6 pay through continueWait; 2 sizes a raise and
          // applies it.
          this.endTurn();
          break;
        case 1:
        case 4:
        case 6:
          this.continueWait();
          return;
        case 2:
          if ((roll = BattleScreen.randomRange(0, 100)) < raiseChance) {
            // Under raiseChance the raise is a random multiple of 2 * stake; otherwise a random
            // hundredths share of buyIn.
            this.pendingAmount = BattleScreen.randomRange(1, 4) * (2 * BattleScreen.stake);
          } else {
            this.pendingAmount = BattleScreen.randomRange(5, 11) * BattleScreen.buyIn / 100;
          }

          // Caps the raise so call plus raise equals the remaining wager. Example: wager 50,
          // to-call 20, raise 40 becomes 30. applyBet then computes amount 50, which is not below
          // the wager, so it goes to goAllIn().
          if (this.wager < BattleScreen.currentBet - this.committed + this.pendingAmount) {
            this.pendingAmount = this.wager - (BattleScreen.currentBet - this.committed);
          }

          this.applyBet();
        default:
      }
    }
  }

  /**
   * Multi-card betting decision. It builds a fold chance from a base and a rank penalty, scales it
   * by table context and the seat's investment, then rolls fold, call, check or raise. A raise is
   * sized and capped as in decideAction.
   */
  public final void decideResponse() {
    int penalty = 0;
    this.pendingAmount = 2 * BattleScreen.stake;
    // On this slot the seat plays a fixed script: on turnIndex 2 it raises by 2, otherwise it
    // calls or checks.
    if (GameCanvas.slotCursor == GameScreen.levelCount) {
      if (BattleScreen.turnIndex == 2) {
        this.pendingAmount = 2;
        this.action = 2;
        this.applyBet();
      } else {
        this.continueWait();
      }

    } else {
      if (this.action != 0 && this.action != 3) {
        this.setStance(false);
        // A first card of -1 always ends the turn.
        if (this.cardValues[0] == -1) {
          this.endTurn();
        } else if (this.action == 6) {
          if (BattleScreen.currentBet != 0) {
            this.endTurn();
          } else {
            this.continueWait();
          }

        } else {
          // Each card adds 8 - rank, so high cards reduce the penalty. Ranks 2 and 11 give 6 +
          // (-3) = 3.
          for (int index = 0; index < this.cardValues.length; index++) {
            penalty += 8 - this.cardValues[index] % 13;
          }

          // On turn 0 the base is 20 or 30, lowered to 0 or 20 for a pair. Later turns read it
          // from the tables by handTotals[1].
          byte baseChance = BattleScreen.allowRetreat ? (byte) 20 : (byte) 30;
          if (BattleScreen.turnIndex == 0) {
            if (this.cardValues[0] % 13 == this.cardValues[1] % 13) {
              baseChance = BattleScreen.allowRetreat ? (byte) 0 : (byte) 20;
            }
          } else if (BattleScreen.allowRetreat) {
            baseChance = this.lowRiskLimits[this.handTotals[1]];
          } else {
            baseChance = this.cautionLimits[this.handTotals[1]];
          }

          int foldChance = baseChance + penalty;
          // On turn 0 the chance doubles after a lastResult above 2, and doubles again when the
          // player has bid above 2 * stake.
          if (BattleScreen.turnIndex == 0 && BattleScreen.lastResult > 2) {
            foldChance *= 2;
          }

          if (BattleScreen.turnIndex == 0 && BattleScreen.player != null && BattleScreen.player.pendingAmount > 2 * BattleScreen.stake) {
            foldChance *= 2;
          }

          if (BattleScreen.turnIndex == 0 && BattleScreen.player.handTotals[1] > this.handTotals[1] && BattleScreen.player.pendingAmount > 8 * BattleScreen.stake) {
            // The increase shrinks with strategy level: level 0 adds a third, 1 a half, 2 the
            // whole. Example: 30 at level 1 becomes 45.
            foldChance += foldChance / (3 - this.strategyLevel);
          }

          // handTotals[1] of 7 or 8 never folds; the later steps only scale the value, so it stays
          // 0.
          if (this.handTotals[1] == 8 || this.handTotals[1] == 7) {
            foldChance = 0;
          }

          // On later turns, facing an open bet above 2 * stake while still owing adds half again.
          if (BattleScreen.currentBet > 2 * BattleScreen.stake && BattleScreen.currentBet - this.committed > 0 && BattleScreen.turnIndex != 0) {
            foldChance += foldChance / 2;
          }

          // hasOuts is true when any of handTotals[4..8] is below the card count. Without it, fold
          // doubles and raise loses a quarter.
          boolean hasOuts = false;

          for (int index = 0; index < 5; index++) {
            if (this.handTotals[4 + index] < this.cardValues.length) {
              hasOuts = true;
              break;
            }
          }

          if (!hasOuts) {
            foldChance *= 2;
          }

          // The more this seat has already put in, the less it folds. With stake 10, over 80
          // halves the chance (rounding up, 25 to 13), over 160 quarters it and over 240 removes
          // it.
          if (this.runningTotal > 24 * BattleScreen.stake) {
            foldChance = 0;
          } else if (this.runningTotal > 16 * BattleScreen.stake) {
            foldChance /= 4;
          } else if (this.runningTotal > 8 * BattleScreen.stake) {
            foldChance -= foldChance / 2;
          }

          // Resolves as in decideAction: a fold roll with nothing owed becomes a check (6), and
          // raising is considered only when the wager exceeds the call.
          this.action = 1;
          if (BattleScreen.randomRange(0, 100) < foldChance) {
            if (BattleScreen.currentBet - this.committed <= 0) {
              this.action = 6;
            } else {
              this.action = 0;
            }
          } else if (this.wager > BattleScreen.currentBet - this.committed) {
            byte raiseBase = BattleScreen.allowRetreat ? (byte) 15 : (byte) 10;
            if (BattleScreen.turnIndex == 0) {
              if (this.cardValues[0] % 13 == this.cardValues[1] % 13) {
                raiseBase = BattleScreen.allowRetreat ? (byte) 25 : (byte) 20;
              }
            } else if (BattleScreen.allowRetreat) {
              raiseBase = this.highRiskLimits[this.handTotals[1]];
            } else {
              raiseBase = this.mediumRiskLimits[this.handTotals[1]];
            }

            // Example: base 40, penalty 4 gives 36. Owing more than 8 * stake drops it to 27, and
            // without outs to 21.
            int raiseChance = raiseBase - penalty;
            if (BattleScreen.currentBet - this.committed > 8 * BattleScreen.stake) {
              raiseChance -= raiseChance / 4;
            }

            if (!hasOuts) {
              raiseChance -= raiseChance / 4;
            }

            if (BattleScreen.randomRange(0, 100) < raiseChance) {
              this.action = 2;
            }
          }

          // Same conversion of a free call into action 4 as in decideAction.
          if (this.action == 1 && (BattleScreen.currentBet == 0 || BattleScreen.turnIndex == 1 && this == BattleScreen.units[BattleScreen.followingUnit])) {
            this.action = 4;
          }

          int roll;
          switch (this.action) {
            case 0:
              this.endTurn();
              break;
            case 1:
            case 4:
            case 6:
              this.continueWait();
              break;
            case 2:
              // The raise-size roll reuses the same table value. Under it the raise is a share of
              // buyIn; otherwise it is a multiple of 2 * stake.
              if ((roll = BattleScreen.randomRange(0, 100)) < (BattleScreen.allowRetreat ? this.highRiskLimits[this.handTotals[1]] : this.mediumRiskLimits[this.handTotals[1]])) {
                this.pendingAmount = BattleScreen.randomRange(5, 21) * BattleScreen.buyIn / 100;
              } else {
                this.pendingAmount = BattleScreen.randomRange(1, 4) * (2 * BattleScreen.stake);
              }

              // Same cap as decideAction: call plus raise never exceeds the wager, so applyBet
              // then routes to goAllIn.
              if (this.wager < BattleScreen.currentBet - this.committed + this.pendingAmount) {
                this.pendingAmount = this.wager - (BattleScreen.currentBet - this.committed);
              }

              this.applyBet();
          }

        }
      }
    }
  }

  public final void hitOrStand() {
    // Draws one card per call while the best total is under 17, then sets every cardShown flag.
    if (this.handTotals[2] < 17) {
      this.takeCard();
      for (int index = 0; index < this.cardShown.length; index++) {
        this.cardShown[index] = true;
      }
    } else {
      // A best total of 17 or more stops drawing and settles with code 3.
      BattleScreen.settleHand(3);
    }

  }

  /**
   * On turn 0 the seat always stakes BattleScreen.stake via bet and takes action 10. Later, a live
   * seat pays the 3 * stake ante through payAnte or ends its turn.
   */
  public final void decideDoubleDown() {
    this.pendingAmount = BattleScreen.stake;
    if (BattleScreen.turnIndex == 0) {
      this.bet(BattleScreen.stake);
      this.action = 10;
      BattleScreen.gameType++;
    } else {
      if (this.action != 0 && this.action != 3) {
        this.setStance(false);
        if (this.handTotals[1] >= 5) {
          this.payAnte();
        } else {
          // Example: handTotals[1] 2 gives 70. A player card of rank 9 takes 27 (43), and own
          // ranks 3, 5 and 10 take 5 + 3 - 2 = 6 more, leaving 37. The player's card is read at
          // this seat's last card index.
          int chance = 10 * (this.handTotals[1] + 1) + 40;
          chance -= 3 * (BattleScreen.units[BattleScreen.playerIndex].cardValues[this.cardValues.length - 1] % 13);

          for (int index = 0; index < this.cardValues.length; index++) {
            chance -= 8 - this.cardValues[index] % 13;
          }

          int roll;
          if ((roll = BattleScreen.randomRange(0, 100)) < chance) {
            this.payAnte();
          } else {
            this.endTurn();
          }
        }
      }
    }
  }

  /**
   * Pays the amount owed to call, or nothing for a check, then advances gameType, which canAct
   * compares against 1.
   */
  public final void continueWait() {
    int toCall = BattleScreen.currentBet - this.committed;
    // Needs strictly more than the amount to call. An exact or short stack goes to goAllIn()
    // instead.
    if (this.wager > toCall) {
      if (toCall != 0) {
        // animateChips only decides whether potTotal grows. The seat's own committed, runningTotal
        // and wager change either way.
        if (!GameScreen.animateChips(1, this.drawX, this.drawY, GameScreen.anchorX, GameScreen.anchorY - GameScreen.anchorHeight / 4, toCall, 10, 1)) {
          BattleScreen.potTotal += toCall;
        }

        this.committed += toCall;
        this.runningTotal += toCall;
        this.wager -= toCall;
      }

      // Action 6 is kept so decideResponse can still tell a seat that checked from one that
      // called.
      if (this.action != 6) {
        this.action = toCall == 0 ? 4 : 1;
      }

      BattleScreen.gameType++;
    } else {
      this.goAllIn();
    }

  }

  /**
   * Pays a fixed 3 * stake without touching committed, so the amount owed to match currentBet is
   * unchanged.
   */
  public final void payAnte() {
    if (!GameScreen.animateChips(1, this.drawX, this.drawY, GameScreen.anchorX, GameScreen.anchorY - GameScreen.anchorHeight / 4, 3 * BattleScreen.stake, 10, 1)) {
      BattleScreen.potTotal += 3 * BattleScreen.stake;
    }

    this.runningTotal += 3 * BattleScreen.stake;
    this.wager -= 3 * BattleScreen.stake;
    BattleScreen.gameType++;
    this.action = 9;
  }

  public final void applyBet() {
    // amount is the call plus the raise. With currentBet 20, committed 5 and pendingAmount 10,
    // the seat pays 25 and currentBet becomes 30. currentBet is raised even when the goAllIn path
    // is taken.
    int amount = BattleScreen.currentBet + this.pendingAmount - this.committed;
    BattleScreen.currentBet += this.pendingAmount;
    // gameType is left at 0 unless the raise is paid from a remaining wager.
    BattleScreen.gameType = 0;
    // A wager equal to or below the amount goes to goAllIn() and pays everything. gameType then
    // stays 0 instead of 1.
    if (this.wager > amount) {
      if (!GameScreen.animateChips(1, this.drawX, this.drawY, GameScreen.anchorX, GameScreen.anchorY - GameScreen.anchorHeight / 4, amount, 10, 1)) {
        BattleScreen.potTotal += amount;
      }

      this.committed += amount;
      this.runningTotal += amount;
      this.wager -= amount;
      BattleScreen.gameType = 1;
      this.action = 2;
    } else {
      this.goAllIn();
    }

  }

  /**
   * Sets runningTotal and committed to the amount instead of adding, so it starts a hand's betting
   * from scratch.
   */
  public final void bet(int amount) {
    if (!GameScreen.animateChips(1, this.drawX, this.drawY, GameScreen.anchorX, GameScreen.anchorY - GameScreen.anchorHeight / 4, amount, 10, 1)) {
      BattleScreen.potTotal += amount;
    }

    this.runningTotal = amount;
    this.committed = amount;
    this.wager -= amount;
    this.action = 9;
  }

  /**
   * Sprites 0..22 switch to animation mode 1. Action 0 keeps the decide methods from reaching this
   * seat again, so aliveCount drops once per seat.
   */
  public final void endTurn() {
    this.resetPose();
    this.frame = 0;
    if (this.spriteId >= 0 && this.spriteId <= 22) {
      this.animMode = 1;
    }

    this.action = 0;
    BattleScreen.aliveCount--;
    GameFlow.play(6);
  }

  /**
   * Pays the whole wager. committed returns to 0 instead of growing, and targetCount counts the
   * seat.
   */
  public final void goAllIn() {
    if (!GameScreen.animateChips(1, this.drawX, this.drawY, GameScreen.anchorX, GameScreen.anchorY - GameScreen.anchorHeight / 4, this.wager, 10, 1)) {
      BattleScreen.potTotal += this.wager;
    }

    this.runningTotal += this.wager;
    this.wager = 0;
    this.committed = 0;
    this.action = 3;
    BattleScreen.targetCount++;
    // Releases a parked reward only in mapMode 0, from slot currentLevel onward and not on slot 7.
    // On slot 4 exactly two occupied seats are also required.
    if (this.savedReward > 0 && GameScreen.mapMode == 0 && GameCanvas.slotCursor >= GameScreen.currentLevel && GameCanvas.slotCursor != 7) {
      boolean eligible = false;
      if (GameCanvas.slotCursor == 4) {
        int occupied = 0;

        for (int index = 0; index < BattleScreen.units.length; index++) {
          if (BattleScreen.units[index] != null) {
            occupied++;
          }
        }

        if (occupied == 2) {
          eligible = true;
        }
      } else {
        eligible = true;
      }

      if (eligible) {
        BattleScreen.potReward = this.savedReward;
        this.savedReward = 0;
        // The popup starts with the companion's copy just off the left edge (posX = -width + 5),
        // centred vertically.
        GameScreen.popupX = (GameCanvas.screenWidth - 12) / 2 - 15;
        GameScreen.popupSprite = null;
        if (this.companion != null) {
          GameScreen.popupSprite = new Sprite(this.companion.spriteId);
          GameScreen.popupSprite.frame = 0;
          GameScreen.popupSprite.posY = GameScreen.centerY;
          GameScreen.popupSprite.posX = -GameScreen.popupSprite.getWidth() + 5;
          GameScreen.popupSprite.init();
          GameScreen.popupSprite.active = true;
        }

        BattleScreen.showMessage(GameCanvas.altTexts[126], -1, -1);
      }
    }

  }

  /**
   * Pays at most the wager. The player's stake is mirrored onto units[playerIndex], which must be
   * a different object for the mirrored call not to recurse.
   */
  public final void placeStake(int amount) {
    if (amount > this.wager) {
      amount = this.wager;
    }

    if (!GameScreen.animateChips(1, this.drawX, this.drawY, GameScreen.anchorX, GameScreen.anchorY - GameScreen.anchorHeight / 4, amount, 10, 1)) {
      BattleScreen.potTotal += amount;
    }

    this.runningTotal += amount;
    this.committed += amount;
    this.wager -= amount;
    if (this == BattleScreen.player) {
      BattleScreen.units[BattleScreen.playerIndex].placeStake(amount);
      this.action = 12;
      if (BattleScreen.gameType == 0 && this.handTotals[2] == 21) {
        // With gameType 0 and a best total of 21, the mirrored seat takes the stake a second time.
        // handTotals are then forced to 21 and 0, matching the adjustment in takeCard.
        BattleScreen.units[BattleScreen.playerIndex].placeStake(amount);
        this.handTotals[0] = 21;
        this.handTotals[1] = 0;
        BattleScreen.settleHand(0);
      }

      // Only the player's stake advances gameType.
      BattleScreen.gameType++;
    }

  }

  /**
   * Draws one more card while fewer than 7 are held. The new card starts face down because faces
   * gets a default false. It then recomputes both sums and the best total and settles or ends the
   * round when needed.
   */
  public final void takeCard() {
    if (this.cardValues.length < 7) {
      int[] cards = new int[this.cardValues.length + 1];
      boolean[] faces = new boolean[this.cardValues.length + 1];

      for (int index = 0; index < this.cardValues.length; index++) {
        cards[index] = this.cardValues[index];
        faces[index] = this.cardShown[index];
      }

      cards[this.cardValues.length] = BattleScreen.drawCard(-1, -1);
      // drawCard does not advance the deck here, so the position is moved past the drawn card.
      BattleScreen.deckPosition++;
      this.cardValues = cards;
      this.cardShown = faces;
      this.handTotals[0] = BattleScreen.handSum(this.cardValues, false);
      this.handTotals[1] = BattleScreen.handSum(this.cardValues, true);
      // Best total that does not exceed 21, or 0 when busted.
      int best = 0;
      // Example: sums 25 and 15 give best 15; 17 and 7 give 17; both above 21 give 0.
      if (this.handTotals[0] <= 21 && this.handTotals[0] >= this.handTotals[1]) {
        best = this.handTotals[0];
      }

      if (this.handTotals[1] <= 21 && this.handTotals[1] > best) {
        best = this.handTotals[1];
      }

      this.handTotals[2] = best;
      if (best == 0) {
        // A bust settles with 1 for the player and 2 for any other seat.
        BattleScreen.settleHand(this == BattleScreen.player ? 1 : 2);
      } else if (this.cardValues.length == 7) {
        // On a seventh card only the player acts; the inner test already holds, so it settles with
        // 3 when currentCard is 1.
        if (this == BattleScreen.player) {
          if (BattleScreen.currentCard == 1) {
            BattleScreen.settleHand(BattleScreen.currentCard == 1 ? 3 : 4);
          } else {
            this.finishRound();
          }
        }
      } else if (best == 21) {
        if (this == BattleScreen.player) {
          this.handTotals[0] = 21;
          this.handTotals[1] = 0;
          this.finishRound();
        }
      } else if (BattleScreen.currentBet > 0 && this.cardValues.length == 2) {
        // finishRound ignores seats other than the player, so this early finish only affects the
        // player's two-card hand when a bet is open.
        this.finishRound();
      }

    }
  }

  /**
   * Hands the turn from the player to the unit at playerIndex. Turn state, activeUnit and delay
   * timer are set together.
   */
  public final void finishRound() {
    if (this == BattleScreen.player) {
      // On slot 3 tutorial step 145 shows once per stage, since bit 32 is set before it is shown.
      if (GameCanvas.slotCursor == 3 && (GameScreen.stageFlags & 32) == 0 && GameScreen.mapMode == 0) {
        GameScreen.stageFlags |= 32;
        GameScreen.showTutorialStep(145, false, 4);
      }

      BattleScreen.turnIndex = 2;
      BattleScreen.activeUnit = BattleScreen.playerIndex;
      BattleScreen.delayTicks = BattleScreen.delayLimit;
      GameScreen.state = 1;
    }

  }

  /**
   * Order matters: the extra stake goes in before the card, and the round ends after the card is
   * dealt.
   */
  public final void doubleDown() {
    this.placeStake(GameScreen.selectedValue);
    this.takeCard();
    this.finishRound();
  }

  public final boolean isLocked() {
    return false;
  }

  /**
   * Allowed on turn 1 with exactly two cards and a best total of 9 to 11.
   */
  public final boolean canDoubleDown() {
    return BattleScreen.turnIndex == 1 && this.cardValues.length == 2 && this.handTotals[2] >= 9 && this.handTotals[2] <= 11;
  }

  public final boolean canAct() {
    return BattleScreen.gameType <= 1;
  }

  /**
   * layers is a bitmask: 1 animates, places and highlights the sprite; 2 draws chips and cards; 4
   * draws the bubble and results. In states 2, 14 and 20 only the layer-1 update runs, and both
   * branches return true.
   */
  public final boolean paint(int posX, int posY, int layers) {
    if ((layers & 1) == 1) {
      this.animate();
      super.setPosition(posX, posY);
    }

    if (GameScreen.state != 2 && GameScreen.state != 14 && GameScreen.state != 20) {
      int lineHeight = TextRenderer.getFontHeight(2);
      if ((layers & 2) == 2) {
        // While paused the label shows the remaining wager, otherwise the chips put in this hand.
        int amount = GameScreen.paused ? this.wager : this.runningTotal;
        GameScreen.drawLabel(amount, this.drawX, this.drawY, GameScreen.paused && amount > 0 ? BattleScreen.bonus : -1, BattleScreen.mode != 4 && amount > 0 ? 2 : -1, GameScreen.bgImage == GMIDlet.images[12]);
      }

      if ((layers & 1) == 1 && this.highlighted) {
        int frameWidth = GMIDlet.images[20].getWidth() / 3;
        // The frame is one third of image 20's width. Mirrored seats below index 3 place it half a
        // frame right, others a full frame left.
        GMIDlet.drawStoredImageRegion(20, this.drawX + (this.seatIndex < 3 && this.mirror == 1 ? frameWidth / 2 : -frameWidth), this.drawY, 0, 0, frameWidth, GMIDlet.images[20].getHeight(), 0);
      }

      // Cards are drawn for non-zero seats outside mapMode 5, in mapMode 4, and for any seat that
      // is not the player.
      if ((layers & 2) == 2 && (this.seatIndex != 0 && GameScreen.mapMode != 5 || GameScreen.mapMode == 4 || BattleScreen.player != this)) {
        int offsetX;
        int offsetY;
        if (BattleScreen.mode == 4) {
          offsetX = this.seatIndex == 0 ? this.getWidth() : -15;
          offsetY = this.seatIndex == 0 ? this.getHalfHeight() : -5;
        } else if (BattleScreen.mode == 5) {
          offsetX = this.seatIndex == 0 ? this.getWidth() : -(this.cardValues.length * 16) / 4;
          if (GameScreen.state != 6 && GameScreen.state != 16) {
            offsetX /= 2;
          }

          offsetY = this.seatIndex == 0 ? this.getHalfHeight() : this.drawY - this.baseY - 23 - 2;
        } else if (BattleScreen.mode == 3) {
          offsetX = this.drawX - this.baseX - (this.side == 1 ? 17 : -8);
          offsetY = this.drawY - this.baseY - 23 - 2;
        } else {
          // Centres the hand: 2 cards start at -16. With 4 cards, -32 is halved to -16 because the
          // spacing is only 8 per card.
          offsetX = this.seatIndex == 0 ? this.getWidth() : -(this.cardValues.length * 16) / 2;
          if (this.cardValues.length > 2) {
            offsetX /= 2;
          }

          offsetY = this.seatIndex == 0 ? this.getHalfHeight() : this.drawY - this.baseY - 23 - 3;
        }

        if (this.cardValues != null) {
          for (int cardIndex = 0; cardIndex < this.cardValues.length; cardIndex++) {
            // Seats with action 0 draw no cards.
            if (this.action != 0) {
              if (BattleScreen.mode == 4) {
                if (GameScreen.state != 15) {
                  int iconStyle = 4;
                  if (GameScreen.state == 12) {
                    iconStyle = this.cardShown[cardIndex] ? 3 : 2;
                  }

                  GameScreen.drawUnitIcon(this.cardValues[cardIndex], this.baseX + offsetX, this.baseY + offsetY, iconStyle, cardIndex);
                  // Mode 4 lays out three cards then a second row. From start X: cards at X, X+10,
                  // X+20, then X+5 and X+15, 10 pixels higher.
                  offsetX += 10;
                  if (cardIndex == 2) {
                    offsetX -= 25;
                    offsetY -= 10;
                  }
                }
              } else if (BattleScreen.mode != 5 || this != BattleScreen.units[BattleScreen.playerIndex]) {
                // In mode 6 the player unit's hand runs across the top, centred on screenWidth2,
                // 33 apart or 22 beyond five cards. Cards show face up once revealed after turn 0,
                // or all of them after turn 1.
                if (BattleScreen.mode == 6 && this == BattleScreen.units[BattleScreen.playerIndex]) {
                  int spacing = 33;
                  if (this.cardValues.length > 5) {
                    spacing = 22;
                  }

                  GameScreen.drawCard(this.cardValues[cardIndex], (GameScreen.screenWidth2 - this.cardValues.length * spacing) / 2 + cardIndex * spacing, 0, this.cardShown[cardIndex] && BattleScreen.turnIndex > 0 || BattleScreen.turnIndex > 1 ? 0 : 5);
                  if (BattleScreen.turnIndex > 1 && this.handTotals[2] > 0) {
                    TextRenderer.drawText(0, "" + this.handTotals[2], GameScreen.screenWidth2 - 5, 55, 24);
                  }
                } else if ((GameScreen.showdown && BattleScreen.mode != 5 || GameScreen.showdown && this == BattleScreen.units[BattleScreen.activeUnit] || this.cardShown[cardIndex]) && GameScreen.state != 17 && (BattleScreen.mode != 3 || BattleScreen.mode == 3 && (GameScreen.state == 0 || GameScreen.state == 1 || GameScreen.state == 6))) {
                  GameScreen.drawCard(this.cardValues[cardIndex], this.baseX + offsetX, this.baseY + offsetY, 2);
                  offsetX += 8;
                }
              }
            }
          }
        }
      }

      if ((layers & 4) == 4) {
        // The bubble countdown pauses in mapModes 4 and 5 except in states 0 and 11.
        if (this.bubbleTicks > 0 && (GameScreen.mapMode != 5 && GameScreen.mapMode != 4 || GameScreen.state == 0 || GameScreen.state == 11)) {
          this.bubbleTicks--;
        }

        if ((GameScreen.state != 6 && GameScreen.state != 16 && GameScreen.state != 12 && this.seatIndex != 0 && BattleScreen.delayLimit != 1 || GameScreen.mapMode == 5 && GameScreen.state != 6 && GameScreen.state != 12 && GameScreen.state != 14) && BattleScreen.messageLines == null) {
          if (this.action != -1 && this.bubbleTicks > 0 || this == BattleScreen.units[BattleScreen.activeUnit] && GameScreen.state != 17 && GameScreen.state != 20 && GameScreen.state != 15 && GameScreen.mapMode != 5 || GameScreen.mapMode == 5 && this.bubbleTicks > 0 || GameScreen.mapMode == 4) {
            boolean singleLine = true;
            // The frame is one line tall only when the seat has no action, no ticks left, and the
            // player is not the active unit.
            if (this.action != -1 || this.bubbleTicks > 0 || BattleScreen.units[BattleScreen.activeUnit] == BattleScreen.player) {
              singleLine = false;
            }

            this.paintGrid(GMIDlet.graphics, this.baseX + this.labelOffsetX, this.baseY - 2 * lineHeight + this.labelOffsetY, this.labelWidth, singleLine ? lineHeight : 2 * lineHeight, this.labelSide);
          }

          // The bar shrinks with delayTicks: width 56, delayLimit 100, delayTicks 75 gives 56 - 25
          // * 56 / 100 = 42. bubbleTicks is refilled every frame so the bubble lingers 28 frames
          // after the turn.
          if (this.showTimerBar && this == BattleScreen.units[BattleScreen.activeUnit] && this.action != 8 && GameScreen.state != 16 && GameScreen.state != 15) {
            this.bubbleTicks = 28;
            TextRenderer.drawText(2, describeSeat(this), this.baseX + this.labelOffsetX + this.labelWidth / 2, this.baseY - lineHeight + this.labelOffsetY, 33);
            TextRenderer.drawText(2, GameCanvas.altTexts[97], this.baseX + this.labelOffsetX + this.labelWidth / 2, this.baseY + this.labelOffsetY, 33);
            GMIDlet.graphics.setColor(10291726);
            GMIDlet.graphics.fillRect(this.baseX + this.labelOffsetX + 2, this.baseY - lineHeight + this.labelOffsetY - 2, this.labelWidth - (BattleScreen.delayLimit - BattleScreen.delayTicks) * this.labelWidth / BattleScreen.delayLimit, 2);
          } else if (this.bubbleTicks > 0 || GameScreen.mapMode == 4) {
            String status = "";
            // Codes without a case, such as 12, show an empty status.
            switch (this.action) {
              case -1:
                status = "";
                break;
              case 0:
                status = GameCanvas.altTexts[77];
                break;
              case 1:
                status = GameCanvas.altTexts[79];
                break;
              case 2:
                status = GameCanvas.altTexts[80] + " +" + this.pendingAmount;
                break;
              case 3:
                status = GameCanvas.altTexts[87];
                break;
              case 4:
              case 6:
                status = GameCanvas.altTexts[78];
                break;
              case 7:
                status = GameCanvas.altTexts[88] + " " + this.pendingAmount + "x" + this.runningTotal;
                break;
              case 8:
                status = GameCanvas.altTexts[89];
                break;
              case 9:
                status = GameCanvas.altTexts[81];
                break;
              case 10:
                status = GameCanvas.altTexts[82];
                break;
              case 11:
                status = GameCanvas.altTexts[164];
            }

            if (this.action == 8) {
              // Action 8 blinks, visible 5 frames out of each 10.
              if (BattleScreen.frameCount % 10 < 5) {
                TextRenderer.drawText(0, status, this.baseX + this.labelOffsetX + this.labelWidth / 2, this.baseY + this.labelOffsetY - TextRenderer.getFontHeight(0) / 2 + 6, 33);
              }
            } else {
              TextRenderer.drawText(2, describeSeat(this), this.baseX + this.labelOffsetX + this.labelWidth / 2, this.baseY - lineHeight + this.labelOffsetY, 33);
              TextRenderer.drawText(2, status, this.baseX + this.labelOffsetX + this.labelWidth / 2, this.baseY + this.labelOffsetY, 33);
            }
          }
        }

        if (GameScreen.state == 6) {
          if (BattleScreen.mode == 5 && this == BattleScreen.units[BattleScreen.activeUnit] && BattleScreen.activeUnit != BattleScreen.playerIndex) {
            // Mode 5 compares this seat's score with 4 * stake and gives the player the opposite
            // text; at exactly 4 * stake both show text 98.
            TextRenderer.drawText(1, GameCanvas.altTexts[BattleScreen.cardScores[this.seatIndex] >= 4 * BattleScreen.stake ? 98 : 134], this.baseX + this.labelOffsetX, this.baseY + this.labelOffsetY, 36);
            TextRenderer.drawText(1, GameCanvas.altTexts[BattleScreen.cardScores[this.seatIndex] <= 4 * BattleScreen.stake ? 98 : 134], BattleScreen.units[BattleScreen.playerIndex].baseX + BattleScreen.units[BattleScreen.playerIndex].labelOffsetX, BattleScreen.units[BattleScreen.playerIndex].baseY + BattleScreen.units[BattleScreen.playerIndex].labelOffsetY, 36);
          } else if (BattleScreen.mode == 6) {
            // Mode 6 defaults to text 98, or 134 for a zero score. The bestScore seat gets 73 or
            // 74, and seat 0 with maxScore 1 also gets hint 72 above.
            String result = GameCanvas.altTexts[98];
            if (BattleScreen.cardScores[this.seatIndex] == 0) {
              result = GameCanvas.altTexts[134];
            }

            if (BattleScreen.bestScore == this.seatIndex) {
              result = GameCanvas.altTexts[this.seatIndex == 0 ? 73 : 74];
            } else if (BattleScreen.maxScore == 1 && this.seatIndex == 0) {
              String hint = GameCanvas.altTexts[72];
              int hintWidth = TextRenderer.getTextWidth(1, hint);
              TextRenderer.drawText(1, hint, GameScreen.centerX - hintWidth / 2, this.baseY + this.labelOffsetY - TextRenderer.getFontHeight(0), 36);
              result = GameCanvas.altTexts[98];
            }

            int textWidth = TextRenderer.getTextWidth(1, result);
            TextRenderer.drawText(1, result, GameScreen.centerX - textWidth / 2, this.seatIndex == 0 ? this.baseY + this.labelOffsetY : 50, this.seatIndex == 0 ? 36 : 20);
          } else if (BattleScreen.cardScores[this.seatIndex] > 0 && BattleScreen.mode != 5 && (this.handTotals[0] == BattleScreen.maxScore || BattleScreen.mode == 2 && BattleScreen.bestScore > 0 && this.turnOwner == BattleScreen.bestScore)) {
            // Painting the result also moves BattleScreen.potReward into this seat's savedReward
            // and zeroes the global. goAllIn() hands it back later. This branch therefore changes
            // state, not just the screen.
            if (BattleScreen.potReward > 0) {
              this.savedReward = BattleScreen.potReward;
              BattleScreen.potReward = 0;
            }

            String result = GameCanvas.altTexts[98];
            int textWidth = TextRenderer.getTextWidth(1, result);
            int shift;
            // Pulls the text left just enough to end at screenWidth2.
            if (this.baseX + this.labelOffsetX + textWidth > GameScreen.screenWidth2) {
              shift = GameScreen.screenWidth2 - (this.baseX + this.labelOffsetX + textWidth);
            } else {
              shift = 0;
            }

            TextRenderer.drawText(1, result, this.baseX + this.labelOffsetX + shift, this.baseY + this.labelOffsetY, 36);
          }
        }
      }

      return true;
    } else {
      return true;
    }
  }

  // Tiled 7-pixel frame; side picks the edge tile that carries the pointer.
  public final void paintGrid(Graphics gfx, int x, int y, int width, int height, int side) {
    // Rows and columns run from -1 to size / 7, so one ring of edge tiles surrounds the interior.
    // Each tile is cut from a 3 by 6 sheet, column tile % 3 and row tile / 3: tile 17 is column 2,
    // row 5.
    for (int row = -1; row < height / 7 + 1; row++) {
      for (int col = -1; col < width / 7 + 1; col++) {
        int tile;
        if (col == -1) {
          if (row == -1) {
            tile = 12;
          } else if (row >= height / 7) {
            tile = 15;
          } else {
            tile = (row & 1) == 1 ? 5 : 3;
            if (row == height / 7 / 2 && side == 7) {
              tile = 4;
            }
          }
        } else if (col >= width / 7) {
          if (row == -1) {
            tile = 13;
          } else if (row >= height / 7) {
            tile = 16;
          } else {
            tile = (row & 1) == 0 ? 11 : 9;
            if (row == height / 7 / 2 && side == 3) {
              tile = 10;
            }
          }
        } else if (row == -1) {
          // Every fourth top tile may swap to tile 2 depending on wager & tileMask; the bottom
          // edge shifts that pattern by seatIndex.
          tile = (col & 3) == 3 && (this.wager & tileMask) == 0 ? 2 : 0;
          if (col == width / 7 / 2 && side == 1) {
            tile = 1;
          }
        } else if (row >= height / 7) {
          tile = (col + this.seatIndex & 3) == 1 && (this.wager & tileMask) == 0 ? 8 : 6;
          if (col == width / 7 / 2 && side == 5 || col == width / 7 - 1 && side == 4 || col == 1 && side == 6) {
            tile = 7;
          }
        } else {
          tile = 17;
        }

        GMIDlet.drawImageTile(GMIDlet.images[32], x + col * 7 + 2, y + row * 7 + 2, 3, 6, tile % 3, tile / 3);
      }
    }

  }

  /**
   * Picks stance 0, 2 or 3 from a 0..99 roll, with bands set by mode, strategy level or hand
   * strength. It lowers the result by one for sprite ids 23..37 and applies it to the seat and,
   * one lower again, to the companion.
   */
  public final void setStance(boolean aggressive) {
    int roll = BattleScreen.randomRange(0, 100);
    int stance = 0;
    if (BattleScreen.mode == 4) {
      if (aggressive) {
        // Example at level 1 ({50, 10}): aggressive rolls under 50 give 3, 50..59 give 2, the rest
        // 0; not aggressive swaps 3 and 2.
        if (roll < actionThresholds[this.strategyLevel][0]) {
          stance = 3;
        } else if (roll < actionThresholds[this.strategyLevel][0] + actionThresholds[this.strategyLevel][1]) {
          stance = 2;
        }
      } else if (roll < actionThresholds[this.strategyLevel][0]) {
        stance = 2;
      } else if (roll < actionThresholds[this.strategyLevel][0] + actionThresholds[this.strategyLevel][1]) {
        stance = 3;
      }
    } else if (BattleScreen.mode == 3) {
      int rankSum = 0;
      int others = 0;

      for (int index = 0; index < BattleScreen.units.length; index++) {
        if (BattleScreen.units[index] != null && BattleScreen.units[index] != this) {
          rankSum += BattleScreen.units[index].cardValues[0] % 13;
          others++;
        }
      }

      int threshold = 0;
      if (others != 0) {
        // Threshold is 7 times the other seats' average rank. An average of 6 gives 42: rolls
        // under 42 give 3, 42..57 give 2, the rest 0. Above 50 the middle band is empty.
        threshold = 7 * rankSum / others;
      }

      if (roll < threshold) {
        stance = 3;
      } else if (roll < 100 - threshold) {
        stance = 2;
      }
    } else if (this.handTotals[1] < 2) {
      if (roll < actionThresholds[this.strategyLevel][0]) {
        stance = 3;
      } else if (roll < actionThresholds[this.strategyLevel][0] + actionThresholds[this.strategyLevel][1]) {
        stance = 2;
      }
    } else if (this.handTotals[1] >= 3) {
      if (roll < actionThresholds[this.strategyLevel][0]) {
        stance = 2;
      } else if (roll < actionThresholds[this.strategyLevel][0] + actionThresholds[this.strategyLevel][1]) {
        stance = 3;
      }
    }

    if (this.spriteId > 22 && this.spriteId <= 37 && --stance < 0) {
      stance = 0;
    }

    // Only applied when it differs from the current stance.
    if (stance != this.stanceIndex) {
      this.setStanceIndex(stance);
    }

    if (this.companion != null) {
      if (--stance < 0) {
        stance = 0;
      }

      if (this.companion.stanceIndex != stance) {
        this.companion.setStanceIndex(stance);
      }
    }

  }

  /**
   * For the mode 2 winner the hand is re-evaluated together with BattleScreen.handCards and its
   * slots 4..8 checked. Otherwise the stored handTotals[4..8] are searched.
   */
  public final boolean hasValue(int value) {
    if (BattleScreen.mode == 2 && BattleScreen.bestScore > 0 && this.turnOwner == BattleScreen.bestScore) {
      int[] evaluated = BattleScreen.evaluateBestHand(this.cardValues, BattleScreen.handCards, true);

      for (int index = 0; index < 5; index++) {
        if (evaluated[4 + index] == value) {
          return true;
        }
      }

      return false;
    } else {
      for (int index = 0; index < 5; index++) {
        if (this.handTotals[4 + index] == value) {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Returns the name plus a trailing space, or "" for null. Seat 0 and the player (outside mapMode
   * 5) use the selected save slot's name.
   */
  public static final String describeSeat(Seat seat) {
    String label = "";
    if (seat != null) {
      String name;
      if ((seat != BattleScreen.player || GameScreen.mapMode == 5) && seat.seatIndex != 0) {
        name = GameCanvas.altTexts[seat.nameIndex];
      } else {
        name = GameCanvas.instance.getSlotName(GameCanvas.instance.selectedSlot);
      }

      label = name + " ";
    }

    return label;
  }
}
