package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas {

  // Game family: 0 career, 1/2 level file outside the career (the tutorials), 3 quick game against
  // the computer, 5 pass-the-phone.
  public static int mapMode;
  // In-game state: -1 loading, 0 human turn, 1 computer delay, 2/14 before the first hand or dice
  // round, 6 hand over, 9 level title, 10 computer bid delay, 11 human bid, 12/13 dice call shown,
  // 15 next dice round, 16 settlement delay, 17/20 phone handed to the next human, 23 result.
  public static int state = -1;
  public static int stageFlags;
  public static final int levelCount = 14;
  // Amount on the bet slider (dice: the face of the bid).
  public static int selectedValue;
  // Bet UI: 0 blackjack stake entry, 1 action choice, 2 raise slider.
  public static int viewMode;
  // Showdown: every hand is shown.
  public static boolean showdown;
  // Hand over: the seats show their chips.
  public static boolean paused;
  public static String[] menuLines;
  public static String[] popupLines;
  public static Sprite popupSprite;
  public static int popupX;
  public static int textIndex;
  public static int anchorX, anchorY, anchorWidth, anchorHeight;
  public static int tableX, tableY, marginBottom;
  public static int width, height, screenWidth2, centerX, centerY;
  public static int backdropIndex, layoutStyle;
  public static Image bgImage;
  // Seat paint order, back to front.
  public static int[] seatOrder = { 4, 3, 5, 2, 6, 1, 7, 0 };
  public static Sprite dealerSprite, iconSprite;
  // Sprite ids of the croupier and of the dice cup.
  public static int dealerIndex = 38, iconIndex = 39;
  // Career progress of the current profile.
  public static byte currentLevel;
  public static byte[] levelCleared = new byte[levelCount + 2];
  public static byte[] treasureFlags = new byte[3];
  public static int extraLevels;
  public static int gold;
  public static int saveChecksum;
  public static boolean hardMode;
  // Buy-in (the player's chips) and stake per slot; the two tutorials are the last two.
  public static int[] levelCosts = { 100, 150, 200, 200, 300, 400, 500, 600, 800, 1000, 1200, 1500, 2000, 2500, 20, 20 };
  public static int[] levelScores = { 5, 5, 10, 10, 10, 20, 20, 25, 40, 50, 50, 75, 100, 100, 1, 1 };
  // Quick game and pass-the-phone choices: players, variant, chips, stake, fair deals, computers.
  public static int[] modeValues = new int[6];
  public static int[] playerCounts = { 2, 3, 4, 5, 6, 7 };
  // Variant codes; the code less 66 is the variant.
  public static int[] modeCodes = { 66, 67, 68, 69, 70, 71, 72 };
  public static int[] buyInValues = { 100, 200, 500, 1000 };
  public static int[] stakeValues = { 2, 5, 10, 20, 50 };
  public static int[] extraSeatValues = { 0, 1, 2, 3, 4, 5 };
  // altTexts id of the name of each figure.
  public static byte[] unitNameIndices = new byte[38];
  public static int idleCounter;
  public static int loadingStage, dotCount;
  public static int cooldown;
  public static int[] animTable = new int[4];
  public static int penalty, penaltyCount;
  public static Object levelFlags;

  static {
    levelCleared[0] = 1;
    for(int i = 0; i < unitNameIndices.length; i++) unitNameIndices[i] = (byte)(28 + i);
  }

  // Lays the table out for the seats: style is the backdrop layout 0, 1, 4 or 5 (Seat.layout).
  public static final void setupScreen(int style, boolean relayout)
  {
    layoutStyle = style;
    width = screenWidth;
    height = screenHeight;
    marginBottom = 22;
    anchorX = width / 2;
    anchorY = (height - marginBottom) / 2;
    // The side seats stand far enough in that the cards, dice and chips beside their figures stay
    // on the screen.
    anchorWidth = width - 100;
    anchorHeight = (height - marginBottom) / 3;
    tableX = anchorX;
    tableY = anchorY;
    bgImage = GMIDlet.images[27];
    // Each seat starts a fresh hand laid out in the new style.
    if(relayout)
      for(int n = 0; n < BattleScreen.units.length; n++)
        if(BattleScreen.units[n] != null) BattleScreen.units[n].resetHand();
  }

  // Shows tutorial step id (page 12 of the texts; the dice tutorial's steps start at 20) or, when
  // isStep is false, altTexts[id], in the message box at position.
  public static final void showTutorialStep(int id, boolean isStep, int position)
  {
    String text = null;
    // textIndex tells the message close whether a step (1) or a hint (0) is open.
    textIndex = isStep ? 1 : 0;
    if(!isStep)
      text = altTexts[id];
    else
    {
      String[] steps = loadText(12, GameScreen.class);
      if(slotCursor == levelCount + 1) id += 20;
      if(steps != null && id >= 0 && id < steps.length) text = steps[id];
    }
    if(text != null && text.length() > 0)
      BattleScreen.showMessage(resolveName(text), -1, position);
  }

  // Slides in the portrait of the level's first opponent next to popup line 'line'.
  public static final void showPopup(int line, int anchor, int y, boolean show)
  {
    popupSprite = null;
    if(!show) return;
    for(int n = 1; n < BattleScreen.units.length; n++)
    {
      Seat s = BattleScreen.units[n];
      if(s != null && s != BattleScreen.player)
      {
        popupSprite = new Sprite(s.imageId);
        popupSprite.posY = y - popupSprite.getHeight();
        popupSprite.posX = -popupSprite.getWidth();
        popupX = anchor == 17 ? (screenWidth - popupSprite.getWidth()) / 2 : 5;
        popupSprite.init();
        popupSprite.active = true;
        return;
      }
    }
  }

  // Page 'page' of the language's text file, null when there is none.
  public static final String[] loadText(int page, Class c)
  {
    try
    {
      DataInputStream in = new DataInputStream(c.getResourceAsStream("/a/text__" + languages[languageIndex] + ".txt"));
      for(int i = 0; i < page; i++)
      {
        int n = in.readShort();
        for(int j = 0; j < n; j++) in.skipBytes(in.readShort());
      }
      String[] lines = GMIDlet.readStringArray(in);
      in.close();
      return lines;
    }
    catch(Exception e)
    {
      return null;
    }
  }

  // Puts the profile's name in place of "%n".
  public static final String resolveName(String s)
  {
    int i;
    if(s == null || (i = s.indexOf("%n")) < 0) return s;
    return s.substring(0, i) + instance.getSlotName(instance.selectedSlot) + resolveName(s.substring(i + 2));
  }

  public static final int mapLevel(int slot)
  {
    return slot;
  }

  // True when a chip animation takes the amount to the pot. None runs here: chips go straight to
  // the pot, and the caller credits it at once.
  public static final boolean animateChips(int type, int x0, int y0, int x1, int y1, int amount, int steps, int kind)
  {
    return false;
  }

  /**
   * In-game controller, called every frame with the command of the last key (-1 for none): 0 up,
   * 1 down, 2 left, 3 right, 4 fire, 5 '0', 10/11 right soft, 12 '*'.
   */
  public static final void onKey(int cmd)
  {
    if(BattleScreen.messageLines != null)
    {
      BattleScreen.handleMessageKeys();
      return;
    }
    Seat seat = BattleScreen.units[BattleScreen.activeUnit];
    switch(state)
    {
      case 9:
        if(cmd != 4) return;
        // The first key closes the level title and shows the level's intro text, the first time
        // the level is played (slot 7's later stages had theirs before the table); closing its last
        // page starts the game.
        if(menuLines != null)
        {
          menuLines = null;
          popupLines = mapMode != 0 || slotCursor < currentLevel || slotCursor == 7 && extraLevels > 0 ? null
              : loadText(13 + 3 * slotCursor, GameScreen.class);
          if(popupLines != null && popupLines.length > 0)
          {
            textIndex = 0;
            showPopup(0, 5, centerY - 2 * TextRenderer.getScale(2), true);
            BattleScreen.showMessage(resolveName(popupLines[0]), -1, -1);
            BattleScreen.messageState = 0;
            return;
          }
          popupLines = null;
        }
        // fall through
      case 2:
      case 14:
        if(cmd != 4) return;
        menuLines = null;
        // In blackjack state 2 also holds the reshuffle notice before a dealt hand.
        if(state == 2 && BattleScreen.roundCount >= 0)
          state = 0;
        else if(BattleScreen.mode == 4)
          BattleScreen.newDiceRound();
        else
          BattleScreen.newHand(true);
        return;
      case 17:
      case 20:
        // Pass-the-phone: the seat to act is now the one whose cards are shown.
        if(cmd != 4) return;
        menuLines = null;
        BattleScreen.player = seat;
        state = state == 17 ? 0 : 11;
        return;
      case 0:
        if(seat != null) humanTurn(cmd, seat);
        return;
      case 11:
        if(seat != null) humanBid(cmd, seat);
        return;
      case 13:
        // The dice tutorial has a step for each call shown.
        if(slotCursor == levelCount + 1) showTutorialStep(++stageFlags, true, 4);
        state = 12;
        return;
      case 12:
        if(cmd != 4) return;
        // The loser of the call loses a die: nextDiceBidder leaves it in playerIndex (the caller
        // when the bid stands, else the bidder), and the next round opens after it.
        BattleScreen.units[BattleScreen.playerIndex].diceLeft--;
        if(mapMode == 5) BattleScreen.player = BattleScreen.units[0];
        // The dice tutorial has fixed rolls for two rounds.
        if(slotCursor == levelCount + 1 && BattleScreen.roundCount >= 1)
        {
          BattleScreen.finishLevel(true);
          return;
        }
        idleCounter = 0;
        state = 15;
        return;
      case 16:
        // All seats all in after the fold review: each key shows the next street, as closing the
        // review did; the last one lets the settlement run.
        if(cmd != 4 || menuLines == null) return;
        if(++BattleScreen.turnIndex >= BattleScreen.maxTurns - 1)
        {
          showdown = true;
          menuLines = null;
        }
        return;
      case 6:
        if(cmd != 4 || !BattleScreen.waitingForEnd) return;
        // The card tutorial has one fixed deal.
        if(slotCursor == levelCount)
          BattleScreen.finishLevel(true);
        else
          BattleScreen.newHand(false);
        return;
      default:
        return;
    }
  }

  // The human's move in state 0.
  private static void humanTurn(int cmd, Seat seat)
  {
    int step = BattleScreen.stepSize;
    int toCall = BattleScreen.currentBet - seat.committed;
    if(BattleScreen.mode == 6)
    {
      if(viewMode == 0)
      {
        // Stake entry, then the up-card shows and the hand is played.
        if(cmd == 0 || cmd == 3) selectedValue += step;
        else if(cmd == 1 || cmd == 2) selectedValue -= step;
        selectedValue = Math.max(1, Math.min(selectedValue, seat.wager));
        if(cmd == 4)
        {
          seat.placeStake(selectedValue);
          viewMode = 1;
          if(state == 0) BattleScreen.beginBettingRound(false);
        }
      }
      else if(cmd == 4)
        seat.takeCard();
      else if(cmd == 3 || cmd == 10 || cmd == 11)
        seat.finishRound();
      else if(cmd == 0 && seat.canDoubleDown())
        seat.doubleDown();
      return;
    }
    if(BattleScreen.mode == 5)
    {
      // Ante on the first street; then call three antes or fold.
      if(cmd == 4 && BattleScreen.turnIndex == 0)
      {
        seat.bet(BattleScreen.stake);
        seat.action = 10;
        BattleScreen.gameType++;
      }
      else if(cmd == 4)
        seat.payAnte();
      else if(cmd == 2 && BattleScreen.turnIndex > 0)
        seat.endTurn();
      else
        return;
      BattleScreen.nextBettor();
      return;
    }
    if(viewMode == 2)
    {
      // Raise slider.
      if(cmd == 0 || cmd == 3) selectedValue += step;
      else if(cmd == 1 || cmd == 2) selectedValue -= step;
      selectedValue = Math.max(1, Math.min(selectedValue, seat.wager - toCall));
      if(cmd == 10 || cmd == 11)
      {
        viewMode = 1;
        return;
      }
      if(cmd != 4) return;
      seat.pendingAmount = selectedValue;
      if(selectedValue > 0) seat.applyBet();
      else seat.continueWait();
    }
    else if(cmd == 4)
      seat.continueWait();
    else if(cmd == 2)
      seat.endTurn();
    else if(cmd == 3)
    {
      viewMode = 2;
      return;
    }
    else if(cmd == 5)
    {
      // All in: a raise of everything beyond the call.
      seat.pendingAmount = seat.wager - toCall;
      if(seat.pendingAmount > 0) seat.applyBet();
      else seat.continueWait();
    }
    else
      return;
    viewMode = 1;
    BattleScreen.nextBettor();
  }

  // The human's bid in state 11: up/down the count, left/right the face, fire bids, '0' or right
  // soft calls the last bid.
  private static void humanBid(int cmd, Seat seat)
  {
    if(cmd == 0) seat.pendingAmount++;
    else if(cmd == 1) seat.pendingAmount--;
    else if(cmd == 3) selectedValue = selectedValue % 6 + 1;
    else if(cmd == 2) selectedValue = (selectedValue + 4) % 6 + 1;
    if(cmd == 0 || cmd == 1)
      seat.pendingAmount = Math.max(BattleScreen.currentBet + 1, Math.min(seat.pendingAmount, BattleScreen.diceInPlay));
    if(selectedValue < 1 || selectedValue > 6) selectedValue = 1;
    if(cmd == 4 && seat.pendingAmount > BattleScreen.currentBet)
    {
      BattleScreen.skipRound = BattleScreen.currentCard == selectedValue;
      BattleScreen.currentBet = seat.pendingAmount;
      BattleScreen.currentCard = selectedValue;
      seat.runningTotal = selectedValue;
      seat.action = 7;
    }
    else if((cmd == 5 || cmd == 10 || cmd == 11) && BattleScreen.currentBet > 0)
    {
      BattleScreen.gameType = 1;
      seat.action = 8;
    }
    else
      return;
    seat.bubbleTicks = 28;
    BattleScreen.nextDiceBidder();
  }

  private static final String RANKS = "23456789TJQKA";
  private static final String SUITS = "\u2660\u2665\u2663\u2666";

  // Card 0..51 (rank card % 13 from '2' to ace, suit card / 13): style 0 large face, 5 large
  // back, 2 small face.
  public static final void drawCard(int card, int x, int y, int style)
  {
    Graphics g = GMIDlet.graphics;
    boolean large = style == 0 || style == 5;
    int w = large ? 28 : 14;
    int h = large ? 38 : 20;
    g.setColor(style == 5 || card < 0 ? 0x2040A0 : 0xFFFFFF);
    g.fillRect(x, y, w, h);
    g.setColor(0);
    g.drawRect(x, y, w - 1, h - 1);
    if(style == 5 || card < 0) return;
    g.setColor((card / 13 & 1) == 1 ? 0xC00000 : 0);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.drawChar(RANKS.charAt(card % 13), x + 2, y, 20);
    g.drawChar(SUITS.charAt(card / 13), x + (large ? 2 : w - 2), y + h - 1, large ? 36 : 40);
  }

  // A seat's chips: the amount beside a chip (icon >= 0).
  public static final void drawLabel(int amount, int x, int y, int bonus, int icon, boolean alt)
  {
    if(amount <= 0) return;
    Graphics g = GMIDlet.graphics;
    if(icon >= 0)
    {
      g.setColor(0xC02020);
      g.fillArc(x - 4, y - 4, 9, 9, 0, 360);
      g.setColor(0xFFFFFF);
      g.drawArc(x - 4, y - 4, 8, 8, 0, 360);
    }
    TextRenderer.drawText(alt ? 0 : 2, "" + amount, x + 7, y, Graphics.VCENTER | Graphics.LEFT);
  }

  // Pips of the faces 1..6 and the joker (7) on a 3x3 grid.
  private static final short[] PIPS = { 0x10, 0x101, 0x111, 0x145, 0x155, 0x16D, 0xBA };

  // Die 'value': style 4 hidden, 2 shown, 3 shown and counted in the call.
  public static final void drawUnitIcon(int value, int x, int y, int style, int index)
  {
    Graphics g = GMIDlet.graphics;
    g.setColor(style == 4 ? 0x604020 : style == 3 ? 0xFFD040 : 0xFFFFFF);
    g.fillRect(x, y, 10, 10);
    g.setColor(0);
    g.drawRect(x, y, 10, 10);
    if(style == 4 || value < 1 || value > 7) return;
    if(value == 7) g.setColor(0xC00000);
    for(int p = 0; p < 9; p++)
      if((PIPS[value - 1] >> p & 1) != 0) g.fillRect(x + 2 + p % 3 * 3, y + 2 + p / 3 * 3, 2, 2);
  }

  // The table: backdrop, figures, board, pot, seats' chips and cards, the human's hand, bubbles,
  // croupier, dice cup, portrait, caption, bet UI and the message box.
  public void onTransition()
  {
    Graphics g = graphics;
    GMIDlet.graphics = g;
    int w = screenWidth;
    int h = screenHeight;
    g.setClip(0, 0, w, h);
    g.setColor(0x105020);
    g.fillRect(0, 0, w, h);
    if(GMIDlet.images[27] != null) g.drawImage(GMIDlet.images[27], w / 2, 0, Graphics.TOP | Graphics.HCENTER);
    if(GMIDlet.images[10] != null) g.drawImage(GMIDlet.images[10], anchorX, anchorY, Graphics.VCENTER | Graphics.HCENTER);
    if(state < 0) return;
    Seat[] seats = BattleScreen.unitSprites;
    Seat[] units = BattleScreen.units;
    Seat player = BattleScreen.player;
    if(dealerSprite != null)
    {
      dealerSprite.animate();
      dealerSprite.draw(anchorX - dealerSprite.getHalfWidth(), anchorY - anchorHeight / 2 - dealerSprite.getHeight());
    }
    for(int s = 0; s < seatOrder.length; s++)
      if(seats[s] != null)
      {
        seats[s].paint(seats[s].baseX, seats[s].baseY, 1);
        seats[s].draw(seats[s].x, seats[s].y);
      }
    // Board cards, overlapping so that they fit between the side seats: the flop on the second
    // street, one more on each later one, all at the showdown.
    int[] board = BattleScreen.handCards;
    if(board != null && state != 2)
    {
      int shown = showdown ? 5 : BattleScreen.turnIndex > 0 ? Math.min(5, 2 + BattleScreen.turnIndex) : 0;
      for(int c = 0; c < shown && c < board.length; c++)
      {
        int cx = anchorX - 34 + c * 16;
        drawCard(board[c], cx, anchorY - 19, 0);
        if(isWinningCard(-1, c)) markCard(cx, anchorY - 19, 28, 38);
      }
    }
    if(BattleScreen.potTotal > 0 && !paused)
      TextRenderer.drawText(0, "" + BattleScreen.potTotal, anchorX, anchorY + 21, Graphics.TOP | Graphics.HCENTER);
    // Dealer button.
    if(BattleScreen.mode != 4 && BattleScreen.playerIndex >= 0 && units[BattleScreen.playerIndex] != null
        && units[BattleScreen.playerIndex].isDealer)
    {
      Seat d = units[BattleScreen.playerIndex];
      g.setColor(0xFFFFFF);
      g.fillArc(d.drawX - 12, d.drawY - 4, 9, 9, 0, 360);
      g.setColor(0);
      g.drawChar('D', d.drawX - 8, d.drawY - 5, Graphics.TOP | Graphics.HCENTER);
    }
    for(int s = 0; s < seatOrder.length; s++)
      if(seats[s] != null) seats[s].paint(seats[s].baseX, seats[s].baseY, 2);
    // Pass-the-phone: while a computer acts the phone may lie with any human (after a call or a
    // settled hand the view is seat 0's), so no hand shows.
    if(player != null && player.cardValues != null && state != 2 && state != 9 && state != 14 && state != 17 && state != 20
        && (mapMode != 5 || state != 1 && state != 10))
      drawOwnHand(player);
    // Variant 5: Seat leaves the banker's hand out; it lies face down in a row at the top until
    // the showdown.
    Seat banker = BattleScreen.mode == 5 && BattleScreen.playerIndex >= 0 ? units[BattleScreen.playerIndex] : null;
    if(banker != null && banker != player && banker.cardValues != null && state != 2)
      for(int c = 0; c < banker.cardValues.length; c++)
        drawCard(banker.cardValues[c], (screenWidth2 - banker.cardValues.length * 30) / 2 + c * 30, 0,
            showdown && (state == 6 || state == 16) ? 0 : 5);
    for(int s = 0; s < seatOrder.length; s++)
      if(seats[s] != null) seats[s].paint(seats[s].baseX, seats[s].baseY, 4);
    if(iconSprite != null && iconSprite.active)
    {
      iconSprite.animate();
      iconSprite.draw(anchorX - iconSprite.getHalfWidth(), anchorY - iconSprite.getHalfHeight());
    }
    if(popupSprite != null && popupSprite.active)
    {
      if(popupSprite.posX < popupX) popupSprite.posX = Math.min(popupX, popupSprite.posX + 12);
      popupSprite.draw(popupSprite.posX, popupSprite.posY);
    }
    int lh = TextRenderer.getScale(2) + 2;
    if(menuLines != null)
      drawBox(menuLines, 0, menuLines.length, anchorY - menuLines.length * lh / 2, lh);
    if(BattleScreen.messageLines == null && (state == 0 || state == 11))
      drawBetUi(lh);
    if(state == 12)
    {
      // The call: the dice counted, against the bid.
      drawBox(new String[] { BattleScreen.cardScores[0] + "x" + BattleScreen.currentCard + " / "
          + units[BattleScreen.cardSuits[1][0]].pendingAmount }, 0, 1, anchorY - lh / 2, lh);
    }
    if(BattleScreen.messageLines != null)
    {
      String[] m = BattleScreen.messageLines;
      drawBox(m, BattleScreen.scrollOffset, Math.min(BattleScreen.messageStep, m.length - BattleScreen.scrollOffset),
          BattleScreen.messageX, lh);
    }
  }

  // Whether card c of seat seatIndex (board card c when seatIndex < 0) is in a winning hand of a
  // finished hand.
  private static boolean isWinningCard(int seatIndex, int c)
  {
    if(state != 6 || BattleScreen.mode > 3) return false;
    Seat[] units = BattleScreen.units;
    for(int n = 0; n < units.length; n++)
    {
      Seat s = units[n];
      if(s == null || (seatIndex >= 0 && n != seatIndex) || BattleScreen.cardScores[n] <= 0 || s.action == 0) continue;
      if(s.handTotals[0] != BattleScreen.maxScore
          && !(BattleScreen.mode == 2 && BattleScreen.bestScore > 0 && s.turnOwner == BattleScreen.bestScore)) continue;
      if(s.hasValue(seatIndex >= 0 ? c : s.cardValues.length + c)) return true;
    }
    return false;
  }

  private static void markCard(int x, int y, int w, int h)
  {
    GMIDlet.graphics.setColor(0xFFCC00);
    GMIDlet.graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
  }

  // The human's own cards or dice above the soft keys; in variant 3 the card stays hidden until
  // the showdown.
  private static void drawOwnHand(Seat p)
  {
    int y = screenHeight - marginBottom - 40;
    int seatNo = 0;
    for(int n = 0; n < BattleScreen.units.length; n++)
      if(BattleScreen.units[n] == p) seatNo = n;
    for(int c = 0; c < p.cardValues.length; c++)
    {
      if(BattleScreen.mode == 4)
      {
        if(p.action != 0 && state != 15)
          drawUnitIcon(p.cardValues[c], 4 + c * 12, y + 26, state == 12 && p.cardShown[c] ? 3 : 2, c);
        continue;
      }
      if(p.action == 0 && state != 6) continue;
      int x = 4 + c * (p.cardValues.length > 4 ? 12 : 18);
      boolean hidden = BattleScreen.mode == 3 && !showdown && state != 6;
      drawCard(p.cardValues[c], x, y, hidden ? 5 : 0);
      if(isWinningCard(seatNo, c)) markCard(x, y, 28, 38);
    }
    if(BattleScreen.mode == 6 && p.handTotals[2] > 0)
      TextRenderer.drawText(0, "" + p.handTotals[2], 6 + p.cardValues.length * 18 + 14, y, Graphics.TOP | Graphics.LEFT);
  }

  // The choices of the human's turn, as a line above the message area.
  private static void drawBetUi(int lh)
  {
    Seat seat = BattleScreen.units[BattleScreen.activeUnit];
    if(seat == null || seat.showTimerBar) return;
    String line;
    if(state == 11)
      line = "\u2195" + seat.pendingAmount + " x \u2194" + selectedValue + "  5:" + altTexts[88]
          + (BattleScreen.currentBet > 0 ? "  0:" + altTexts[89] : "");
    else if(BattleScreen.mode == 6)
      line = viewMode == 0 ? "< " + selectedValue + " >  5:" + altTexts[81]
          : "5:" + altTexts[165] + "  6:" + altTexts[166] + (seat.canDoubleDown() ? "  2:" + altTexts[167] : "");
    else if(BattleScreen.mode == 5)
      line = "5:" + altTexts[BattleScreen.turnIndex == 0 ? 82 : 81] + (BattleScreen.turnIndex > 0 ? "  4:" + altTexts[77] : "");
    else if(viewMode == 2)
      line = altTexts[80] + " < " + selectedValue + " >  5:OK";
    else
      line = "4:" + altTexts[77] + "  5:" + altTexts[BattleScreen.currentBet - seat.committed > 0 ? 79 : 78]
          + "  6:" + altTexts[80] + "  0:" + altTexts[87];
    drawBox(new String[] { line }, 0, 1, screenHeight - marginBottom - 48 - lh, lh);
  }

  // A dark box across the screen with 'count' lines from 'first', top at y.
  private static void drawBox(String[] lines, int first, int count, int y, int lh)
  {
    Graphics g = GMIDlet.graphics;
    g.setColor(0x202020);
    g.fillRect(4, y - 2, screenWidth - 8, count * lh + 4);
    g.setColor(0xC0A060);
    g.drawRect(4, y - 2, screenWidth - 9, count * lh + 3);
    for(int i = 0; i < count && first + i < lines.length; i++)
      TextRenderer.drawText(2, lines[first + i], screenWidth / 2, y + i * lh, Graphics.TOP | Graphics.HCENTER);
  }

  private static final int BACKDROP = 0x102818;
  // Text ids of the seven variants' names, by variant number (modeCodes[i] - 66).
  private static final int[] variantTexts = { 57, 58, 59, 64, 65, 66, 67 };
  // The items of the quick-game and pass-the-phone setup screens, by modeValues index.
  private MenuItem[] setupItems;

  public GameScreen(GMIDlet m)
  {
    super(m);
  }

  public void onInit()
  {
    GMIDlet.allocImages(44);
    long start = System.currentTimeMillis();
    loadBackground();
    repaintNow();
    boolean fresh = loadFromRecordStore();
    onBeforeGame();
    boolean chooseLanguage = loadLanguages();
    loadLanguage(true);
    TextRenderer.init(getClass());
    int[] ui = { 2, 4, 18, 20, 32, 38, 42 };
    for(int i = 0; i < ui.length; i++)
      loadImageSlot("/ui" + ui[i], ui[i], false);
    try
    {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/a/snd"));
      GameFlow.load(in);
      in.close();
    } catch(Exception e) { }
    Sprite.loadTemplates(getClass());
    createScreen(4, null);
    while(phase == -3)
    {
      updateSplash(start);
      try { Thread.sleep(50); } catch(InterruptedException e) { }
    }
    showScreen(fresh, chooseLanguage);
  }

  private MenuPanel listPanel(MenuPanel previous)
  {
    MenuPanel p = new MenuPanel(getWidth() - 15, getHeight(), 0, -1);
    p.vAlignment = 24;
    p.offsetY = 8;
    p.offsetX = p.screenItemWidth;
    if(previous != null) p.rightCommand = new MenuItem(3, 14, previous);
    p.guiWindow = this;
    return p;
  }

  // A centred message: the text, an optional second line, and a left command.
  private MenuPanel messagePanel(int textId, String line, MenuItem left)
  {
    MenuPanel p = new MenuPanel(getWidth() - 15, getHeight(), 0, -1);
    p.offsetY = p.itemH / 5;
    p.offsetX = (p.screenItemWidth >> 1) + 7;
    p.appendTextItem(2, textId, null);
    if(line != null) p.appendItem(2, line, 2);
    p.leftCommand = left;
    p.guiWindow = this;
    return p;
  }

  // A value chooser for modeValues[k]: the label, then the value cycled with left/right.
  private void addChoice(MenuPanel p, int textId, Object values, int k)
  {
    MenuItem item = new MenuItem(0, -1, values);
    item.textId = textId;
    item.index = modeValues[k];
    p.layoutItem(item, 0);
    setupItems[k] = item;
  }

  private MenuPanel setupPanel(MenuPanel previous, boolean hotSeat)
  {
    MenuPanel p = listPanel(previous);
    p.offsetX = p.screenItemWidth >> 1;
    p.vAlignment = 17;
    setupItems = new MenuItem[6];
    String[] names = new String[modeCodes.length];
    for(int i = 0; i < names.length; i++)
      names[i] = texts[variantTexts[modeCodes[i] - 66]];
    addChoice(p, 21, playerCounts, 0);
    if(hotSeat) addChoice(p, 31, extraSeatValues, 5);
    addChoice(p, 26, names, 1);
    setupItems[1].actionId = 95;
    addChoice(p, 27, buyInValues, 2);
    addChoice(p, 29, stakeValues, 3);
    if(!hotSeat)
    {
      addChoice(p, 69, new String[] { texts[70], texts[71] }, 4);
      setupItems[4].actionId = 99;
    }
    p.leftCommand = new MenuItem(0, 32, -1);
    p.leftCommand.actionId = hotSeat ? 89 : 88;
    return p;
  }

  public MenuPanel createScreen(int id, MenuPanel previous)
  {
    MenuPanel p = super.createScreen(id, previous);
    if(p != null) return p;
    switch(id)
    {
      case 2:
        p = messagePanel(48, null, new MenuItem(0, 23, -1));
        p.leftCommand.actionId = 6;
        p.rightCommand = new MenuItem(3, 24, previous);
        break;

      case 6:
        p = listPanel(null);
        p.layoutItem(new MenuItem(0, 16, -1), 16);
        p.layoutItem(new MenuItem(0, 3, -1), 7);
        p.layoutItem(new MenuItem(0, 7, -1), 13);
        p.layoutItem(new MenuItem(0, 55, -1), 5);
        break;

      case 19:
        p = messagePanel(49, null, new MenuItem(0, 23, -1));
        p.leftCommand.actionId = 4;
        p.rightCommand = new MenuItem(3, 24, previous);
        break;

      // Career results: won (20), lost (26), treasure (30), next table open (31), all won (38).
      case 20:
      case 26:
      case 30:
      case 31:
      case 38:
        if(id != 26) addHighScore(gold);
        int text = id == 20 ? 36 : id == 26 ? 37 : id == 30 ? 38 : id == 31 ? 39 : 40;
        p = messagePanel(text, texts[35] + ": " + gold, new MenuItem(3, 16, id == 38 ? mainMenu : createScreen(24, mainMenu)));
        break;

      // Mode choice
      case 21:
        p = listPanel(previous);
        p.layoutItem(new MenuItem(0, 5, -1), 83);
        p.layoutItem(new MenuItem(0, 9, -1), 84);
        p.layoutItem(new MenuItem(0, 10, -1), 85);
        p.layoutItem(new MenuItem(0, 13, -1), 86);
        p.layoutItem(new MenuItem(0, 18, -1), 87);
        break;

      case 22:
      case 23:
        p = setupPanel(previous, id == 23);
        break;

      // Career: the open tables; a demo offers none past its cap (currentLevel)
      case 24:
        p = listPanel(previous);
        for(int i = 0; i < levelCount; i++)
          if(i == 0 || levelCleared[i] != 0 && (!demoMode || i <= currentLevel))
          {
            MenuItem item = new MenuItem(0, -1, altTexts[i]);
            item.actionId = 100 + i;
            p.addItem(item);
          }
        break;

      // Help topics: pages 2 and 3, then one page per variant
      case 25:
        p = listPanel(previous);
        p.layoutItem(new MenuItem(0, 54, -1), 152);
        p.layoutItem(new MenuItem(0, 73, -1), 153);
        for(int i = 0; i < variantTexts.length; i++)
          p.layoutItem(new MenuItem(0, variantTexts[i], -1), 154 + i);
        break;

      // The story before slot 7's next stage
      case 27:
        p = messagePanel(68, null, new MenuItem(0, 16, -1));
        if(popupLines != null)
          for(int i = 0; i < popupLines.length; i++)
            p.appendItem(2, resolveName(popupLines[i]), 2);
        p.leftCommand.actionId = 90;
        p.rightCommand = new MenuItem(3, 14, mainMenu);
        break;

      default:
        return null;
    }
    p.focusFirst();
    return p;
  }

  private void startGame(int mode, int slot)
  {
    mapMode = mode;
    slotCursor = slot;
    // The last table's showdown and turn must not show on the new one.
    showdown = false;
    BattleScreen.activeUnit = 0;
    session = new BattleScreen(this);
    phase = -1;
    loopState = 4;
  }

  public void onAction(MenuItem selected, MenuPanel panel)
  {
    if(selected == null) return;
    int actionId = selected.actionId;
    switch(actionId)
    {
      case 80: setScreen(createScreen(21, panel)); return;
      case 83: setScreen(createScreen(24, panel)); return;
      case 84: setScreen(createScreen(22, panel)); return;
      case 85: setScreen(createScreen(23, panel)); return;
      case 86: startGame(1, levelCount); return;
      case 87: startGame(1, levelCount + 1); return;
      case 88:
      case 89:
        for(int i = 0; i < setupItems.length; i++)
          if(setupItems[i] != null) modeValues[i] = setupItems[i].index;
        startGame(actionId == 88 ? 3 : 5, 0);
        return;
      case 90: startGame(0, 7); return;
      case 12: setScreen(createScreen(27, null)); return;
      case 13: setScreen(createScreen(25, panel)); return;
      case 1200: showDemoScreen(); return;
    }
    if(actionId >= 100 && actionId < 150)
      startGame(0, actionId - 100);
    else if(actionId >= 150)
      showTextPage(actionId - 150, panel);
    else
      super.onAction(selected, panel);
  }

  // The menu backdrop; MenuPanel paints over it and leaves the origin moved.
  public void updateScreen()
  {
    Graphics g = graphics;
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(BACKDROP);
    g.fillRect(0, 0, getWidth(), getHeight());
  }

  public void afterPaintScreen()
  {
    Graphics g = graphics;
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, getWidth(), getHeight());
    if(currentScreen != null && (currentScreen.flags & 0x20000) != 0)
      Background.drawName(g, 0, 0, null, currentScreen);
  }

  // The loading screen: a bar over the steps 1, 2, 3..9 (loadingStage), 10 and 11.
  public void onLoadComplete()
  {
    Graphics g = graphics;
    int w = getWidth(), h = getHeight();
    g.setColor(BACKDROP);
    g.fillRect(0, 0, w, h);
    int step = dotCount == 2 && loadingStage > 2 ? loadingStage : dotCount;
    TextRenderer.drawString(0, texts[34], w / 2, h / 2 - 4, 33);
    g.setColor(0xc8871a);
    g.drawRect(w / 4, h / 2, w / 2, 6);
    g.fillRect(w / 4, h / 2, w / 2 * Math.min(step, 11) / 11, 6);
  }

  // The current profile's progress, packed into its save slot: gold, current level, extra
  // stages, hard mode, checksum, the open tables and the treasures. {-1} is a new profile.
  public void onLeaveGame()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(gold);
      out.writeByte(currentLevel);
      out.writeByte(extraLevels);
      out.writeBoolean(hardMode);
      out.writeInt(saveChecksum);
      out.writeByte(levelCleared.length);
      for(int i = 0; i < levelCleared.length; i++) out.writeByte(levelCleared[i]);
      out.writeByte(treasureFlags.length);
      for(int i = 0; i < treasureFlags.length; i++) out.writeByte(treasureFlags[i]);
      out.close();
      savedSlots[selectedSlot] = bytes.toByteArray();
    } catch(Exception e) { }
  }

  public void onBeforeGame()
  {
    byte[] data = savedSlots[selectedSlot];
    onSlotCleared();
    if(data == null || data.length < 2) return;
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      gold = in.readInt();
      currentLevel = in.readByte();
      extraLevels = in.readByte();
      hardMode = in.readBoolean();
      saveChecksum = in.readInt();
      int n = in.readByte();
      for(int i = 0; i < n; i++) levelCleared[i] = in.readByte();
      n = in.readByte();
      for(int i = 0; i < n; i++) treasureFlags[i] = in.readByte();
    } catch(Exception e)
    {
      onSlotCleared();
    }
  }

  public void onSlotCleared()
  {
    gold = 0;
    currentLevel = 0;
    extraLevels = 0;
    hardMode = false;
    saveChecksum = 0;
    for(int i = 0; i < levelCleared.length; i++) levelCleared[i] = 0;
    for(int i = 0; i < treasureFlags.length; i++) treasureFlags[i] = 0;
  }

  // The save code: deletes record store a_op and forgets the profiles and high scores.
  public static final void deleteStore(int n)
  {
    try
    {
      RecordStore.deleteRecordStore("a_op");
    } catch(Exception e) { }
    GameCanvas c = instance;
    for(int i = 0; i < 3; i++)
    {
      c.slotNames[i] = null;
      c.savedSlots[i] = new byte[] { -1 };
    }
    c.selectedSlot = c.currentSlot = 0;
    slotCursor = 0;
    c.onSlotCleared();
    initHighScores();
  }
}
