/*
 * Runs a number-picking puzzle. Each round lays out an ordered grid of consecutive integers and
 * shows a target equal to the sum of a fixed number of them. The player moves a wrapping cursor
 * and picks that many distinct cells. init builds the sprite pool and enters state 0, which builds
 * the round for the inherited position index. update then moves through state 1 (input), then 3 or
 * 4 (feedback for a matching or wrong sum), then back to 0 or on to 5, where it returns false.
 * paint draws from the same state, and the inherited cursor field holds the running sum of picks.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;

public final class LevelScreen extends GameBase {
    /**
     * Board values in ascending order; entry i is drawn and selected at column i % cols, row i /
     * cols.
     */
    private int[] cellValues;
    /**
     * Parallel to cellValues; set once a cell is picked, which blocks a second pick of it and
     * switches its drawing to mode 3.
     */
    private boolean[] revealed;
    /**
     * Values chosen this round in pick order; -1 marks an empty slot, and drawCell prints no
     * number for it because it only prints positive values.
     */
    private int[] pickedValues;
    /**
     * Index of the slot the next pick fills; it stops at the last index instead of reaching the
     * length, because the last pick ends the round rather than incrementing.
     */
    private int pickedCount;
    /**
     * Cursor column, kept in 0..cols-1 by wrapping in handleInput.
     */
    private int cursorX;
    /**
     * Cursor row, kept in 0..rows-1 by wrapping in handleInput.
     */
    private int cursorY;
    /**
     * Sprite pool: 0..24 board cells, 25..30 picked-value slots, 31 the target box, 32 the strip
     * tile, 33 the cursor highlight.
     */
    private Sprite[] cells;

    /**
     * Creates all 34 sprites with the same createSprite arguments and starts the strip and cursor
     * sequences only here, since setupLevel restarts just indexes 0..31 each round; ends in
     * setState(0) so a board exists before the first update.
     */
    public final void init(GameFlowScreen flow, BitmapFont fontA, BitmapFont fontB, SoundPlayer sound, int screenW, int screenH) {
        super.init(flow, fontA, fontB, sound, screenW, screenH);
        setChoicesAndRounds(8, 8);
        setScoreRange(580, 2400);
        cells = new Sprite[34];
        for (int idx = 0; idx < cells.length; idx++) {
            Sprite sprite = flow.createSprite(22, 2);
            cells[idx] = sprite;
        }
        cells[32].startSequence(56, false);
        cells[32].advanceFrames();
        cells[33].startSequence(29, true);
        cells[33].advanceFrames();
        setState(0);
    }

    public final boolean update() {
        switch (state) {
            case 0:
                // State 0 lasts a single update, during which paint draws nothing; input is read
                // from the next update on.
                setState(1);
                break;
            case 1:
                handleInput();
                break;
            case 3:
            case 4:
                // The post-increment means the test sees 0, 1, ... 21, so the answer is recorded
                // on the 22nd update after entering state 3 or 4.
                if (20 < frameCount++) {
                    // State 3 is entered only when the final sum matched the target, so this
                    // records success for 3 and failure for 4.
                    recordAnswer(3 == state);
                    if (isComplete()) {
                        setState(5);
                        break;
                    }
                    // Another round: setState(0) rebuilds the board for the current position.
                    setState(0);
                }
                break;
            case 5:
                return false;
        }
        return true;
    }

    /**
     * States 0, 2 and 5 draw nothing; in 3 and 4 the feedback sprite is advanced by paint itself
     * and drawn over the board, 3 px right of screen centre.
     */
    public final void paint(Graphics graphics) {
        switch (state) {
            case 0:
                return;
            case 1:
                drawBoard(graphics);
                return;
            case 3:
            case 4:
            {
                drawBoard(graphics);
                sprites[0].update();
                sprites[0].paint(graphics, screenWidth / 2 + 3, screenHeight / 2 + 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Side effects run before state is stored: entering 0 clears the canvas, restarts the timer
     * and builds a new board; 3 and 4 reset frameCount and start sequence 0 or 3 on sprites[0], 4
     * also vibrating; 5 stamps the end time.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 0:
                flushCanvas();
                resetStartTime();
                setupLevel(position);
                break;
            case 3:
                frameCount = 0;
                sprites[0].startSequence(0, false);
                break;
            case 4:
                canvas.vibrate2();
                frameCount = 0;
                sprites[0].startSequence(3, false);
                break;
            case 5:
                stampEndTime();
                break;
        }
        state = newState;
    }

    /**
     * Reads {first value, last value, pick count} from levelRanges[level]; level must be below 8,
     * the length of levelRanges and columnCounts. Example {1, 4, 2}: cellValues becomes [1,2,3,4];
     * if the shuffle gives [3,1,4,2], target is 3 + 1 = 4, and the refill restores [1,2,3,4], so
     * some pick of two distinct cells can reach the target.
     */
    private void setupLevel(int level) {
        int start = Levels.levelRanges[level][0];
        int end = Levels.levelRanges[level][1] + 1;
        int count = Levels.levelRanges[level][2];
        cellValues = new int[end - start];
        int fill = 0;
        for (int value = start; value < end; ) cellValues[fill++] = value++;
        // The target is the sum of the first values after shuffling; the board itself stays ordered.
        shuffle(cellValues);
        target = 0;
        for (int k = 0; k < count; k++) target += cellValues[k];
        int pos = 0;
        for (int v = start; v < end; ) cellValues[pos++] = v++;
        revealed = new boolean[cellValues.length];
        for (int r = 0; r < revealed.length; r++) revealed[r] = false;
        pickedValues = new int[count];
        // Empty slots hold -1 so they are drawn as blank boxes.
        for (int p = 0; p < pickedValues.length; p++) pickedValues[p] = -1;
        pickedCount = 0;
        // cursor is the running sum that handleInput adds each pick to and isFinished compares
        // with target.
        cursor = 0;
        cursorX = 0;
        cursorY = 0;
        // Every board and slot sprite is restarted whatever this level's size, which clears reveal
        // animations left over from the previous round.
        for (int s = 0; s < 25; s++) cells[s].startSequence(2, false);
        for (int s = 25; s < 31; s++) cells[s].startSequence(16, false);
        cells[31].startSequence(59, false);
    }

    /**
     * Places cells on a 28 x 19 px pitch, centred horizontally plus 8 px and lifted 30 px above
     * vertical centre. Example: 4 cells in 2 columns on a 176 px screen give startX = (176 - 56) /
     * 2 + 8 = 68, so columns at x 68 and 96. The strip, pick slots, target and HUD follow.
     */
    private void drawBoard(Graphics graphics) {
        int cols = Levels.columnCounts[position];
        int startX = (screenWidth - cols * 28) / 2 + 8;
        int startY = (screenHeight - cellValues.length / cols * 19) / 2 - 30;
        int curIndex = cursorX + cursorY * cols;
        for (int i = 0; i < cellValues.length; i++) {
            int x = i % cols * 28 + startX;
            int y = i / cols * 19 + startY;
            if (curIndex == i) {
                // The highlight replaces the cell only once its sprite has finished with nothing
                // queued, so a just-picked cell plays its reveal before the cursor shows on it
                // again.
                if (cells[i].isTickComplete() && false == cells[i].hasPending) drawCursor(graphics, cellValues[i], x, y);
                else if (revealed[i]) drawCell(graphics, i, cellValues[i], 3, x, y);
                else drawCell(graphics, i, cellValues[i], 0, x, y);
            } else if (revealed[i]) drawCell(graphics, i, cellValues[i], 3, x, y);
            else drawCell(graphics, i, cellValues[i], 0, x, y);
        }
        drawStrip(graphics, screenHeight / 2 + 29);
        // Width for centring: a leading gap, plus a gap and the 12 px label step for each slot
        // counted.
        int total = getHorizontalGap(cells[31]) + 1;
        // Width is measured from at most three slots, because slots from index 3 on wrap to a
        // second line 20 px lower.
        for (int r = 0; r < Math.min(3, pickedValues.length); r++) {
            total += getHorizontalGap(cells[31]) + 1;
            total += 12;
        }
        int rowX = (screenWidth - total) / 2;
        int rowY = screenHeight / 2 + 38;
        if (3 <= pickedValues.length) rowY = screenHeight / 2 + 38;
        // Each slot advances 22 px and its label 12 px; glyph 10 follows the last slot and glyph
        // 12 the others, and the target box lands at the final rowX.
        for (int p = 0; p < pickedValues.length; p++) {
            if (3 == p) {
                rowX = (screenWidth - total) / 2;
                rowY = screenHeight / 2 + 58;
            }
            if (p <= pickedCount) drawCell(graphics, 25 + p, pickedValues[p], 1, rowX, rowY);
            else drawCell(graphics, 25 + p, pickedValues[p], 1, rowX, rowY);
            rowX += 22;
            if (pickedValues.length - 1 == p) drawLabel(graphics, 10, rowX, rowY + 3);
            else drawLabel(graphics, 12, rowX, rowY + 3);
            rowX += 12;
        }
        drawCell(graphics, 31, target, 4, rowX, rowY);
        drawHud(graphics);
    }

    /**
     * Each of the four direction tests moves the cursor one step and wraps, e.g. right from column
     * cols-1 returns to 0. A pick only acts on an unrevealed cell, so repeated presses on the same
     * cell are ignored.
     */
    private void handleInput() {
        int cols = Levels.columnCounts[position];
        int rows = cellValues.length / cols;
        if (isKeyDown(4098) && --cursorX < 0) cursorX = cols - 1;
        if (isKeyDown(16392) && cols <= ++cursorX) cursorX = 0;
        if (isKeyDown(0x404) && --cursorY < 0) cursorY = rows - 1;
        if (isKeyDown(0x10010) && rows <= ++cursorY) cursorY = 0;
        if (isKeyDown(8224)) {
            int index = cursorX + cursorY * cols;
            if (false == revealed[index]) {
                // The value goes into the slot at pickedCount, whose sprite is 25 + pickedCount.
                pickedValues[pickedCount] = cellValues[index];
                revealed[index] = true;
                cells[index].startSequence(7, false);
                cells[index].queueSequence(44, false);
                cells[pickedCount + 25].startSequence(44, false);
                cursor += pickedValues[pickedCount];
                // A pick into the last slot ends the round: with target 4, picking 1 then 3 sums
                // to 4 and enters state 3, while 1 then 2 sums to 3 and enters state 4.
                if (pickedCount < pickedValues.length - 1) pickedCount++;
                else if (isFinished()) setState(3);
                else setState(4);
            }
        }
    }

    /**
     * Paints the sprite at index each call and overlays the number only when it is positive and
     * the sprite has finished with nothing queued; mode goes into glyphSpacing.
     */
    private void drawCell(Graphics graphics, int index, int value, int mode, int x, int y) {
        cells[index].update();
        cells[index].paint(graphics, x, y);
        if (0 < value && cells[index].isTickComplete() && false == cells[index].hasPending) {
            fontIndex = 1;
            glyphSpacing = mode;
            drawNumber(graphics, value, x + 10, y + 4);
        }
    }

    /**
     * Unlike drawCell, always prints the value, with mode 2.
     */
    private void drawCursor(Graphics graphics, int value, int x, int y) {
        cells[33].update();
        cells[33].paint(graphics, x, y);
        fontIndex = 1;
        glyphSpacing = 2;
        drawNumber(graphics, value, x + 10, y + 4);
    }

    /**
     * The else binds to the inner if: negative values draw nothing, values below 10 one digit at
     * x, others value / 10 at x - 6 and value % 10 at x; e.g. 14 draws 1 at x - 6 and 4 at x.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y) {
        if (0 <= value) if (value < 10) drawDigit(graphics, value, x, y, 20);
        else {
            drawDigit(graphics, value / 10, x - 6 + 0, y, 20);
            drawDigit(graphics, value % 10, x + 0, y, 20);
        }
    }

    /**
     * Repeats the cells[32] tile from x = 0 in steps of its width while x is below screenWidth, so
     * the last tile may run past the edge.
     */
    private void drawStrip(Graphics graphics, int y) {
        int stripWidth = cells[32].getBoundsWidth();
        for (int x = 0; x < screenWidth; x += stripWidth) cells[32].paint(graphics, x, y);
    }

    /**
     * Draws one glyph index through drawDigit.
     */
    private void drawLabel(Graphics graphics, int value, int x, int y) {
        drawDigit(graphics, value, x, y, 20);
    }

    /**
     * Consulted only after the last pick; true when the running sum equals target.
     */
    private boolean isFinished() {
        if (target == cursor) return true;
        return false;
    }
}
