/*
 * Runs a pair-matching card game on a grid. Each round builds a shuffled deck of paired symbols
 * and shows it face up for a level-dependent number of ticks. It then hides the cards, and the
 * player moves a cursor and flips two cards per turn. update() drives a state machine (0 build, 6
 * preview, 7 play, 3 and 4 result animation, 5 finished), setState() runs each state's entry work,
 * and paint() draws the board for the current state. Input, drawing and the hide/reveal helpers
 * all read and write cardStates.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;

public final class MemoryGame extends GameBase {
   /**
    * Rows are in row-major grid order, so the card under the cursor is row cursorX + cursorY *
    * columns.
    */
   private int[][] cardStates; // {symbolId, faceUp(0/1), matched(0/1)}
   private int cursorX, cursorY;
   /**
    * Row index of the first card flipped in the current turn, or -1 between turns.
    */
   private int firstPicked;
   /**
    * Counts accepted flips; an even value means the next flip starts a new pair.
    */
   private int turnCount;
   private Sprite[] cardSprites;
   /**
    * Counts ticks in state 6 to time the preview, and in state 7 while no first card is picked.
    */
   private int flipTimer = 0;

   public final void init(GameFlowScreen flow, BitmapFont fontA, BitmapFont fontB,
                          SoundPlayer sound, int w, int h) {
      super.init(flow, fontA, fontB, sound, w, h);
      setChoicesAndRounds(8, 8);
      setScoreRange(1000, 2500);
      // drawCard uses sprites 0, 2, 3 and 5 + symbolId, and drawCursor uses sprite 1, so symbol
      // ids must stay below 20.
      cardSprites = new Sprite[25];
      for (int i = 0; i < cardSprites.length; i++)
         cardSprites[i] = flow.createSprite(25, i);

      // Only the cursor sprite is started, looping, so it keeps animating across rounds.
      cardSprites[1].startSequence(1, true);
      setState(0);
   }

   public final boolean update() {
      switch (this.state) {
         case 0:
            setState(6);
            break;
         case 3:
         case 4:
            // frameCount is reset to 0 on entry and post-incremented, so the test first passes on
            // the 22nd update, with frameCount at 21.
            if (20 < frameCount++) {
               // Entering state 3 records a correct answer and state 4 a wrong one; back in state
               // 0 a new grid is built.
               recordAnswer(3 == state);
               if (isComplete()) setState(5);
               else setState(0);
            }
            break;
         case 5:
            return false;
         case 6:
            // Preview length: with a step cost of 30, flipTimer reaches 31 on the 32nd update, and
            // entering state 7 hides every unmatched card.
            if (Levels.stepCosts[this.position] < flipTimer++)
               setState(7);
            break;
         case 7:
            handleInput();
            break;
      }
      return true;
   }

   public final void paint(Graphics g) {
      switch (this.state) {
         case 0:
            drawBoard(g);
            break;
         case 3:
         case 4:
            drawBoard(g);
            this.sprites[0].update();
            this.sprites[0].paint(g, screenWidth / 2 + 0, screenHeight / 2 + 0);
            break;
         case 5:
            break;
         case 6:
            drawBoard(g);
            break;
         case 7:
            drawBoard(g);
            break;
      }
   }

   public final void setState(int newState) {
      switch (newState) {
         case 0:
            flushCanvas();
            resetStartTime();
            buildGrid(this.position);
            flipTimer = 0;
            break;
         case 3:
            this.frameCount = 0;
            this.sprites[0].startSequence(0, false);
            break;
         case 4:
            canvas.vibrate2();
            this.frameCount = 0;
            this.sprites[0].startSequence(3, false);
            break;
         case 5:
            stampEndTime();
            break;
         case 6:
            flipTimer = 0;
            break;
         case 7:
            flushCanvas();
            hideAll();
            break;
      }

      this.state = newState;
   }

   private void buildGrid(int level) {
      cardStates = new int[Levels.stepSizes[level]][3];

      // 각 심볼당 2장씩 생성
      for (int i = 0; i < cardStates.length / 2; i++) {
         cardStates[i * 2][0] = i;
         cardStates[i * 2 + 1][0] = i;
         // Cards start face up and unmatched so the preview in state 6 shows the whole deck.
         cardStates[i * 2][1] = 1; cardStates[i * 2 + 1][1] = 1;
         cardStates[i * 2][2] = 0; cardStates[i * 2 + 1][2] = 0;
      }
      shuffleRows(cardStates, 0, cardStates.length - 1);

      cursorX = 0;
      cursorY = 0;
      firstPicked = -1;
      turnCount = 0;
   }

   private void drawBoard(Graphics g) {
      // Cards take 29 by 39 pixel cells and the grid is centred; for 16 cards in 4 columns, gridW
      // is 116 and gridH is 39 * 16 / 4 = 156, multiplying before dividing.
      int gridW = 29 * GameData2.columnCounts[this.position];
      int ox = (screenWidth - gridW) / 2;
      int gridH = 39 * cardStates.length / GameData2.columnCounts[this.position];
      int oy = (screenHeight - gridH) / 2;
      int idx = 0;
      // Row count is cards divided by columns in integer division, the same value the cursor wrap
      // uses.
      for (int j = 0; j < cardStates.length / GameData2.columnCounts[this.position]; j++) {
         for (int i = 0; i < GameData2.columnCounts[this.position]; i++) {
            int dx = ox + 29 * i;
            int dy = oy + 39 * j;

            drawCard(g, dx, dy,
               1 == cardStates[idx][1], 1 == cardStates[idx][2], cardStates[idx][0]);

            // The cursor is drawn only while the player is picking (state 7).
            if (cursorX == i && cursorY == j && 7 == state)
               drawCursor(g, dx, dy);

            idx++;
         }
      }
      drawHud(g);
   }

   private void drawCard(Graphics g, int x, int y,
                         boolean open, boolean matched, int symbolId) {
      // A face-up card layers the back, the symbol inset by 2 pixels, then an overlay; a matched
      // card also gets sprite 3.
      if (open) {
         cardSprites[0].update(); cardSprites[0].paint(g, x, y);
         cardSprites[5 + symbolId].update(); cardSprites[5 + symbolId].paint(g, x + 2, y + 2);
         cardSprites[2].update(); cardSprites[2].paint(g, x, y);

         if (matched) {
            // matched
            cardSprites[3].update(); cardSprites[3].paint(g, x, y);
         } else {
            cardSprites[2].update(); cardSprites[2].paint(g, x, y);
         }
      } else {
         cardSprites[0].update(); cardSprites[0].paint(g, x, y);
      }
   }

   private void drawCursor(Graphics g, int x, int y) {
      cardSprites[1].update(); cardSprites[1].paint(g, x, y);
   }

   private void handleInput() {
      if (isKeyDown(4098)) {
         cursorX--;
         if (cursorX < 0)
            cursorX = GameData2.columnCounts[this.position] - 1;
      }
      if (isKeyDown(16392)) {
         cursorX++;
         if (GameData2.columnCounts[this.position] <= cursorX)
            cursorX = 0;
      }
      if (isKeyDown(1028)) {
         cursorY--;
         if (cursorY < 0)
            cursorY = cardStates.length / GameData2.columnCounts[this.position] - 1;
      }
      if (isKeyDown(65552)) {
         cursorY++;
         if (cardStates.length / GameData2.columnCounts[this.position] <= cursorY)
            cursorY = 0;
      }

      if (isKeyDown(8224)) {
         int idx = cursorX + cursorY * GameData2.columnCounts[this.position];
         // 이미 뒤집혔거나 짝을 찾은 카드는 무시
         if (0 == cardStates[idx][2] && 0 == cardStates[idx][1]) {
            if (0 == turnCount % 2) {
               // Starting a new pair turns back any unmatched card still showing before the first
               // pick is opened.
               hideAll();
               firstPicked = idx;
               cardStates[idx][1] = 1;
            } else {
               cardStates[idx][1] = 1;
               // Equal symbol ids make a match and both rows are marked matched, which keeps them
               // face up through hideAll.
               if (cardStates[firstPicked][0] == cardStates[idx][0]) {
                  cardStates[firstPicked][2] = cardStates[idx][2] = 1;
                  // When two or fewer unmatched cards remain, the rest are shown and the round
                  // ends as correct.
                  if (fewCardsLeft()) {
                     revealAll();
                     setState(3);
                  }
               } else {
                  // A single mismatch ends the round as wrong.
                  setState(4);
               }
               flipTimer = 0;
               firstPicked = -1;
            }
            turnCount++;
         }
      }

      // While no first card is picked, flipTimer counts up and hideAll fires once, on the tick it
      // equals the step cost exactly.
      if (0 == turnCount % 2) {
         if (Levels.stepCosts[this.position] == flipTimer)
            hideAll();
         flipTimer++;
      }
   }

   private void hideAll() {
      for (int i = 0; i < cardStates.length; i++)
         if (0 == cardStates[i][2])
            cardStates[i][1] = 0;
   }

   private void revealAll() {
      for (int i = 0; i < cardStates.length; i++)
         if (0 == cardStates[i][2])
            cardStates[i][1] = 1;
   }

   /**
    * Counts unmatched rows and returns false as soon as a third is found, so 0, 1 or 2 remaining
    * gives true.
    */
   private boolean fewCardsLeft() {
      int k = 0;
      for (int i = 0; i < cardStates.length; i++)
         if (0 == cardStates[i][2])
            if (2 < ++k) return false;
      return true;
   }

   /**
    * Drops the card arrays and releases sprite set 25 before the base class releases its own
    * resources.
    */
   public final void release() {
      cardStates = null;
      cardSprites = null;
      Sprite.releaseSprite(25);
      Sprite.refreshImages();
      super.release();
   }
}
