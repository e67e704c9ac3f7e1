/*
 * Runs a round in which cards are scattered over four screen regions (top, bottom, left, right)
 * and the player presses directions to clear regions in a required order. buildLevel draws one
 * card count per region, keeps those counts in draw order in groupCounts, shuffles a copy to size
 * the regions, scatters non-overlapping positions and starts each region's appear animation. A
 * press is correct when the chosen region is not yet cleared and its card count equals
 * groupCounts[groupIndex]. A wrong press, or the fourth correct one, arms a delay after which the
 * round is judged correct (state 3) or wrong (state 4); states 0, 1 and 5 build, play and finish.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;

public final class SlideGame extends GameBase {
   /**
    * First index is the region: 0 top, 1 bottom, 2 left, 3 right, matching the area table and the
    * direction numbers in pressDirection.
    */
   private int[][][] cardGroups;   // {group, card, {x, y}}
   /**
    * Holds the counts in the order they were drawn, before the shuffle, so it is the sequence the
    * presses must follow.
    */
   private int[] groupCounts;      // 그룹당 카드 수
   private int groupIndex;         // 다음 채울 그룹
   /**
    * True only after the last region is cleared correctly; read when delayTimer reaches zero.
    */
   private boolean allPlaced;
   /**
    * While positive, pressDirection ignores input; handleInput counts it down and judges the round
    * at zero.
    */
   private int delayTimer;
   private int[] groupStates;
   private Sprite[] groupSprites;

   public final void init(GameFlowScreen flow, BitmapFont fontA, BitmapFont fontB,
                          SoundPlayer sound, int w, int h) {
      super.init(flow, fontA, fontB, sound, w, h);
      setChoicesAndRounds(15, 15);
      setScoreRange(950, 2300);
      groupCounts = new int[4];
      groupStates = new int[4];  // 1=appearing, 2=disappearing
      // Sprites 0 to 3 draw the four regions' cards, and 4 to 7 are the up, down, left and right
      // arrows.
      groupSprites = new Sprite[8];
      for (int i = 0; i < groupSprites.length; i++) {
         Sprite spr = flow.createSprite(34, 0);
         groupSprites[i] = spr;
      }
      setState(0);
   }

   public final boolean update() {
      switch (this.state) {
         case 0:
            setState(1);
            break;
         case 1:
            handleInput();
            break;
         case 3:
         case 4:
            // The result animation runs until the 22nd update after entry, as frameCount is
            // post-incremented from 0.
            if (20 < frameCount++) {
               recordAnswer(3 == state);
               if (isComplete()) setState(5);
               else setState(0);
            }
            break;
         case 5:
            return false;
      }
      return true;
   }

   public final void paint(Graphics g) {
      switch (this.state) {
         case 0:
            drawArrows(g, screenWidth / 2, screenHeight / 2);
            drawHud(g);
            break;
         case 1:
            drawCards(g);
            break;
         case 3:
         case 4:
            drawCards(g);
            this.sprites[0].update();
            this.sprites[0].paint(g, screenWidth / 2, screenHeight / 2);
            break;
         case 5:
            drawCards(g);
            break;
      }
   }

   public final void setState(int newState) {
      switch (newState) {
         case 0:
            flushCanvas();
            resetStartTime();
            buildLevel(this.position);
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
      }
      this.state = newState;
   }

   private void buildLevel(int level) {
      groupIndex = 0;
      allPlaced = false;
      delayTimer = 0;

      cardGroups = new int[4][][];
      int[] cardsPerGroup = new int[4];
      for (int i = 0; i < cardsPerGroup.length; i++) {
         int v = randomInRange(
            Levels.gridLayouts[level][i][0], Levels.gridLayouts[level][i][1]);
         cardsPerGroup[i] = v;
         groupCounts[i] = v;
      }
      // Only the local copy is shuffled; for draws 3, 5, 2, 4, groupCounts stays [3, 5, 2, 4]
      // while, say, top may get 2 cards, and the player must first press whichever region holds 3.
      shuffle(cardsPerGroup);

      for (int i = 0; i < cardGroups.length; i++)
         cardGroups[i] = new int[cardsPerGroup[i]][2];

      // 그룹별 카드 배치 영역 {x, y, w, h}
      int[][] area = {
              {15, 20, screenWidth - 30, screenHeight / 3 - 20},                     // top
              {15, panelY / 3 * 2 + 10, screenWidth - 30, screenHeight / 3 - 20 - 10},  // bottom
              {15, 20, screenWidth / 3 - 15, panelY - 40},                             // left
              {screenWidth / 3 * 2, 20, screenWidth / 3 - 15, panelY - 40}           // right
      };

      for (int i = 0; i < cardGroups.length; i++) {
         for (int j = 0; j < cardGroups[i].length; ) {
            // Scatter half-range is capped by half the region and by the card count; 4 cards allow
            // up to plus or minus 30 pixels across and 40 down.
            int rangeW = Math.min(area[i][2] / 2, cardGroups[i].length * 15 / 2);
            int rangeH = Math.min(area[i][3] / 2, cardGroups[i].length * 20 / 2);

            int cx = area[i][0] + area[i][2] / 2 + randomInRange(-rangeW, rangeW);
            int cy = area[i][1] + area[i][3] / 2 + randomInRange(-rangeH, rangeH);

            // j advances only when the candidate clears every stored position, so a rejected point
            // is simply redrawn.
            if (!overlapsCard(cx, cy, 7, 7)) {
               cardGroups[i][j][0] = cx;  // x
               cardGroups[i][j][1] = cy;  // y
               j++;
            }
         }
      }

      // Each region's appear sequence is started, all region sprites are ticked once, and the
      // sequence is started again, leaving every region in state 1.
      for (int i = 0; i < 4; i++) {
         setGroupState(i, 1);
         stopSprites();
         setGroupState(i, 1);
      }

      // 화살표 초기 시퀀스
      groupSprites[6].startSequence(4, false); groupSprites[6].advanceFrames();
      groupSprites[4].startSequence(0, false); groupSprites[4].advanceFrames();
      groupSprites[7].startSequence(6, false); groupSprites[7].advanceFrames();
      groupSprites[5].startSequence(2, false); groupSprites[5].advanceFrames();
   }

   private boolean overlapsCard(int x, int y, int w, int h) {
      for (int i = 0; i < cardGroups.length; i++)
         for (int j = 0; j < cardGroups[i].length; j++) {
            int ox = cardGroups[i][j][0], oy = cardGroups[i][j][1];
            // Boxes are compared inclusively: with w = h = 7, points (10, 10) and (17, 12)
            // conflict, but (18, 10) does not.
            if (x <= ox + w && ox <= x + w && y <= oy + h && oy <= y + h)
               return true;
         }
      return false;
   }

   private void drawCards(Graphics g) {
      for (int i = 0; i < cardGroups.length; i++)
         for (int j = 0; j < cardGroups[i].length; j++) {
            int dx = cardGroups[i][j][0], dy = cardGroups[i][j][1];
            // A region in state 2 keeps drawing until its disappear sequence finishes its tick.
            switch (groupStates[i]) {
               case 0: case 1:
                  groupSprites[i].paint(g, dx, dy);
                  break;
               case 2: // disappearing
                  if (false == groupSprites[i].isTickComplete())
                     groupSprites[i].paint(g, dx, dy);
                  break;
            }
         }

      drawArrows(g, screenWidth / 2, screenHeight / 2);
      drawHud(g);
   }

   private void drawArrows(Graphics g, int cx, int cy) {
      // 3 is Graphics.HCENTER | Graphics.VCENTER, so drawArrow shifts each arrow left by half its
      // width and up by half its height.
      int anchor = 3;
      // 4-direction indicators in center cross
      int gap = 26;

      groupSprites[6].update();
      groupSprites[4].update();
      groupSprites[7].update();
      groupSprites[5].update();

      // LEFT
      drawArrow(g, groupSprites[6], cx - gap, cy, anchor);
      // UP
      drawArrow(g, groupSprites[4], cx, cy - gap, anchor);
      // RIGHT
      drawArrow(g, groupSprites[7], cx + gap, cy, anchor);
      // DOWN
      drawArrow(g, groupSprites[5], cx, cy + gap, anchor);
   }

   private void drawArrow(Graphics g, Sprite spr, int x, int y, int anchor) {
      int dx = x, dy = y;
      // horizontal anchor
      if (0 == (anchor & Graphics.LEFT)) {
         if (0 != (anchor & Graphics.HCENTER)) dx -= spr.getBoundsWidth() / 2;
         else if (0 != (anchor & Graphics.RIGHT)) dx -= spr.getBoundsWidth();
      }
      // vertical anchor
      if (0 == (anchor & Graphics.BASELINE)) {
         if (0 != (anchor & Graphics.TOP)) dy += spr.getBoundsHeight();
         else if (0 != (anchor & Graphics.BOTTOM)) dy += -spr.getBoundsHeight();
         else if (0 != (anchor & Graphics.VCENTER)) dy += -spr.getBoundsHeight() / 2;
      } else {
         dy = y;
      }
      spr.paint(g, dx, dy);
   }

   private void handleInput() {
      // At most one direction is handled per update, checked in the order left, right, up, down;
      // each press also plays that arrow's pressed sequence.
      if (isKeyDown(4098)) { pressDirection(2); groupSprites[6].startSequence(5, false); }
      else if (isKeyDown(16392)) { pressDirection(3); groupSprites[7].startSequence(7, false); }
      else if (isKeyDown(1028)) { pressDirection(0); groupSprites[4].startSequence(1, false); }
      else if (isKeyDown(65552)) { pressDirection(1); groupSprites[5].startSequence(3, false); }

      // 그룹 스프라이트 갱신
      stopSprites();

      // A press sets the delay to 10 and this same call lowers it to 9, so the verdict comes nine
      // updates after the press.
      if (0 < delayTimer) {
         delayTimer--;
         if (0 == delayTimer) {
            if (allPlaced) setState(3);
            else setState(4);
         }
      }
   }

   private void pressDirection(int direction) {
      if (0 < delayTimer) return; // 대기 중 다른 방향 입력 방지
      // direction to group: 0=top, 1=bottom, 2=left, 3=right; a cleared group (state 2) is a miss
      if (groupStates[direction] != 2 && cardGroups[direction].length == groupCounts[groupIndex]) {
         groupIndex++;
         // Reached after the fourth correct press, since cardGroups has four regions.
         if (cardGroups.length <= groupIndex) {
            allPlaced = true;
            delayTimer = 10; // 소멸 애니메이션 재생 후 성공 판정
         }
         setGroupState(direction, 2);
      } else {
         // A miss clears allPlaced, so earlier correct presses in the round do not count.
         allPlaced = false;
         delayTimer = 10; // 오답도 동일 딜레이 후 실패 판정
      }
   }

   /**
    * Each region has its own appear and disappear sequence id, picked by region index from the
    * tables below.
    */
   private void setGroupState(int group, int newState) {
      groupStates[group] = newState;
      switch (newState) {
         case 0: break;
         case 1: {
            // appear
            int[] seq = {8, 11, 14, 17};
            groupSprites[group].startSequence(seq[group], false);
            break;
         }
         case 2:
            // disappear
            int[] seq = {10, 13, 16, 19};
            groupSprites[group].startSequence(seq[group], false);
            break;
      }
   }

   /**
    * Ticks only the four region sprites, since groupStates has four entries; the arrow sprites are
    * ticked in drawArrows.
    */
   private void stopSprites() {
      for (int i = 0; i < groupStates.length; i++)
         groupSprites[i].update();
   }
}
