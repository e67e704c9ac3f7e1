/*
 * Runs one Sudoku session on an 81-cell board. startGame either keeps the static board (mode 0) or
 * loads a packed puzzle for the chosen difficulty. After that, update() reads keys through the
 * host each frame, moves a wrapping cursor, places digits or pencil marks, and checks them, while
 * paint() draws the grid with the glyph sprites. Each cell is a bit set: digit bits from
 * GameConfig.flagPowers combined with the given, placed and pencil flags, and collectValues turns
 * these into plain digits for the row, column and box checks. One undo snapshot of board, cursor
 * and input mode is taken before every change. Static fields keep board, timer, difficulty and
 * puzzle progress across instances.
 */
package app.game2;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class SudokuGame implements GameData, GameConfig, IdTables {
    /**
     * Scratch tallies for the full duplicate scan (skipIndex -1); each check clears them before it
     * counts.
     */
    private int[] digitCounts = new int[9];
    /**
     * Buffer reused by every collectValues call, so a candidate written into it by tryPlaceValue
     * is overwritten on the next call.
     */
    private int[] cellValues = new int[81];
    public GameFlowScreen host = null;
    public static int[] stateSlots = new int[3];
    /**
     * Set to 4 when a placement is rejected and counted down each frame; only positive odd values
     * (3, 1) draw the red conflict look, so the error blinks twice.
     */
    public int flashCounter = 0;
    /**
     * Index of the clashing cell found by the row (0), column (1) and box (2) check, or -1 when
     * that check found none.
     */
    public int[] conflictCells = new int[3];
    // Cell flags: 1024 = given digit, 2048 = placed digit, 4096 = pencil marks.
    public static int[] board = null;
    /**
     * Kept static so that a mode 0 restart can go on from the time already played.
     */
    public static long elapsedMillis = 0L;
    /**
     * True places full digits; false toggles pencil marks.
     */
    public static boolean inputMode = true;
    public static int difficulty = 0;
    public static int gameMode = 0;
    /**
     * Next puzzle number to read from each difficulty's level file.
     */
    public static int[] puzzleIndex = new int[3];
    public static boolean paused = false;
    /**
     * Allocated in startGame with the board's length, before the first saveState.
     */
    private int[] savedBoard = null;
    private boolean savedInputMode = true;
    private int savedCursorCol = 0;
    private int savedCursorRow = 0;
    private int offsetX;
    private int offsetY;
    /**
     * 17 means running and drawable, 9 means exit on the next update; 0, 3 and 16 are set only
     * while startGame runs.
     */
    private int phase = 0;
    private int cursorCol = 0;
    private int cursorRow = 0;
    private boolean suspended = false;
    private boolean solved = false;
    private long startTime = 0L;
    /**
     * Frames since the last handled key; at exactly 40 the cursor switches to its idle animation.
     */
    private int idleFrames = 0;
    private Sprite[] glyphs;
    /**
     * Glyph index and animation sequence used for the cursor: 3 while keys are active, then 4,
     * then alternating 2 and 4 as each sequence ends.
     */
    private int cursorSprite = 3;
    /**
     * Base glyph for drawText, where digit d uses fontIndex + d - 1: 5 given, 14 placed, 23 placed
     * under the cursor, 32 flashing conflict.
     */
    private int fontIndex = 0;

    public SudokuGame(GameFlowScreen host) {
        new Random();
        this.host = host;
    }

    /**
     * Modes 1 to 3 choose difficulty 0 to 2, and mode 0 leaves difficulty alone. Mode 0 reuses the
     * static board and continues the clock from elapsedMillis. Any other mode loads a fresh puzzle
     * and starts the clock at zero. board must be non-null before savedBoard is sized from it, and
     * the first snapshot lets undo return to the starting position.
     */
    public final void startGame(int originX, int originY, int mode, BitmapFont bitFont1, BitmapFont bitFont2) {
        phase = 0;
        host.setHighlights(-1, -1);
        phase = 3;
        offsetX = originX;
        offsetY = originY;
        switch (mode) {
            case 1:
                difficulty = 0;
                break;
            case 2:
                difficulty = 1;
                break;
            case 3:
                difficulty = 2;
                break;
            default:
                break;
        }
        gameMode = mode;
        suspended = false;
        if (0 == gameMode) {
            phase = 3;
            loadGlyphs();
            phase = 16;
            resumeTimer();
            phase = 17;
        } else {
            phase = 3;
            loadPuzzle();
            loadGlyphs();
            phase = 16;
            startTime = System.currentTimeMillis();
            phase = 17;
        }
        savedBoard = new int[board.length];
        saveState();
        updateModeIndicator();
    }

    /**
     * Shows the current input mode through the host's highlight pair, the same values used by the
     * in-game toggle.
     */
    public final void updateModeIndicator() {
        if (!inputMode) {
            host.setHighlights(262152, 262143);
        } else {
            host.setHighlights(262151, 262143);
        }
    }

    /**
     * Returns false only on the frame after the solved screen is confirmed, once glyphs have been
     * released; otherwise true. While suspended nothing advances.
     */
    public final boolean update() {
        if (suspended) {
            return true;
        }
        switch (phase) {
            case 9:
                unloadGlyphs();
                return false;
            case 17:
                // Once solved, only the confirm key is read; it ends the run through phase 9 and
                // stops the host core.
                if (solved) {
                    if (isKeyPressed(270368)) {
                        phase = 9;
                        stateSlots[1] = 0;
                        host.stopCore();
                    }
                    break;
                }
                // The clock updates first, then cursor movement, then the action keys, so a digit
                // pressed in the same frame as a move lands on the new cell.
                updateElapsed();
                moveCursor();
                handleActions();
                if (isKeyPressed(262144)) {
                    idleFrames = 0;
                    if (inputMode) {
                        inputMode = false;
                        host.setHighlights(262152, 262143);
                    } else {
                        inputMode = true;
                        host.setHighlights(262151, 262143);
                    }
                }
                // Counts the flash down. Only positive values have a visible effect, so a count
                // below zero looks the same as zero.
                if (0 != getHostState() || 0 < flashCounter || 3 != cursorSprite) {
                    flashCounter--;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Only the running phase draws anything; the timer is handled first, then the grid.
     */
    public final void paint(Graphics g) {
        if (suspended) {
            return;
        }
        if (suspended) {
            return;
        }
        switch (phase) {
            case 0:
                return;
            case 3:
                return;
            case 15:
                return;
            case 16:
                return;
            case 17:
                if (solved) {
                    drawTimer(g);
                    drawBoard(g);
                } else {
                    drawTimer(g);
                    drawBoard(g);
                }
                break;
            default:
                break;
        }
    }

    public final void suspend() {
        suspended = true;
    }

    /**
     * Rebasing startTime before unsuspending leaves the time spent suspended out of elapsedMillis.
     */
    public final void resume() {
        resumeTimer();
        suspended = false;
        if (solved) {
            host.setHighlights(262140, -1);
        } else if (!inputMode) {
            host.setHighlights(262152, 262143);
        } else {
            host.setHighlights(262151, 262143);
        }
    }

    /**
     * Difficulty 0 skips puzzle 0 the first time it is used. When readPuzzle returns null for an
     * index past the file's count, the index wraps to 0 and the read is retried. For example, with
     * 5 puzzles and index 5 the retry reads puzzle 0 and leaves the index at 1.
     */
    private void loadPuzzle() {
        if (0 == difficulty && 0 == puzzleIndex[difficulty]) {
            puzzleIndex[difficulty]++;
        }

        byte[] bytes = readPuzzle(GameConfig.levelFiles[difficulty], puzzleIndex[difficulty]);
        if (null == bytes) {
            puzzleIndex[difficulty] = 0;
            bytes = readPuzzle(GameConfig.levelFiles[difficulty], puzzleIndex[difficulty]);
        }

        puzzleIndex[difficulty]++;
        // Fresh board of 81 zeros; empty puzzle cells (digit 0) stay 0 because setCellValue
        // ignores them.
        board = new int[bytes.length];

        for (int i = 0; i < 81; i++) {
            setCellValue(i, bytes[i]);
        }
    }

    /**
     * Builds 50 sprites from sprite set 36, one per frame index. An exception stops the loop and
     * is swallowed, leaving later entries null.
     */
    private void loadGlyphs() {
        try {
            glyphs = new Sprite[50];
            for (int i = 0; i < glyphs.length; i++) {
                glyphs[i] = Sprite.spawn(36, i);
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Drops the sprite array and releases set 36 so the images can be collected.
     */
    public final void unloadGlyphs() {
        if (null != glyphs) {
            glyphs = null;
            Sprite.releaseSprite(36);
            Sprite.refreshImages();
        }
        System.gc();
    }

    /**
     * Marks a puzzle digit as given, which makes the cell immune to clearing and placing.
     */
    private void setCellValue(int cellIndex, int digit) {
        if (0 != digit) {
            board[cellIndex] = 1024 | GameConfig.flagPowers[digit];
        }
    }

    /**
     * Given cells are refused and return false. Otherwise the cell becomes a pencil cell with no
     * marks, which drawCell paints as empty.
     */
    private boolean clearCell(int cellIndex) {
        if ((board[cellIndex] & 1024) != 0) {
            return false;
        } else {
            saveState();
            board[cellIndex] = 4096;
            return true;
        }
    }

    /**
     * Full-digit mode rejects given cells and any digit that clashes in the row, column or box; a
     * clash starts the flash with conflictCells naming the clashing cells. Pressing the digit
     * already placed in a cell removes it. Pencil mode toggles the digit's bit and turns the cell
     * into a pencil cell, so a placed 3 followed by pencil 5 leaves marks 3 and 5.
     */
    private boolean placeDigit(int cellIndex, int digit) {
        if (inputMode) {
            if ((board[cellIndex] & 1024) != 0) {
                return false;
            }

            if (!tryPlaceValue(cellIndex % 9, cellIndex / 9, digit)) {
                flashCounter = 4;
                return false;
            }

            saveState();
            if (0 != (board[cellIndex] & GameConfig.flagPowers[digit]) && 0 != (board[cellIndex] & 2048)) {
                board[cellIndex] = 4096;
            } else {
                board[cellIndex] = GameConfig.flagPowers[digit] | 2048;
            }
        } else {
            if ((board[cellIndex] & 1024) != 0) {
                return false;
            }

            saveState();
            if (0 != (board[cellIndex] & GameConfig.flagPowers[digit])) {
                board[cellIndex] = board[cellIndex] & ~GameConfig.flagPowers[digit];
                board[cellIndex] = board[cellIndex] & ~2048;
                board[cellIndex] = board[cellIndex] | 4096;
            } else {
                board[cellIndex] = board[cellIndex] | GameConfig.flagPowers[digit];
                board[cellIndex] = board[cellIndex] & ~2048;
                board[cellIndex] = board[cellIndex] | 4096;
            }
        }

        // Any accepted change rechecks the whole board; once solved, update only waits for the
        // confirm key.
        if (isFilled()) {
            solved = true;
            showSolved();
            host.setHighlights(262140, -1);
        }
        return true;
    }

    /**
     * Anchor bits: 4 keeps x; otherwise 1 centres and 8 right-aligns, using getFrameExtentY times
     * the text length as the width. 64 keeps y; otherwise 16, 32 and 2 shift y by
     * getFrameLastIndex, by its negative, or by minus half of it. Each character is painted at
     * startX with glyph fontIndex plus its position in "123456789"; callers pass a single digit.
     */
    private void drawText(Graphics g, String text, int x, int y, int anchor) {
        int startX = x;
        int startY = y;
        if (0 == (4 & anchor)) {
            if ((anchor & 1) != 0) {
                startX -= glyphs[fontIndex].getFrameExtentY() * text.length() / 2;
            } else if ((anchor & 8) != 0) {
                startX -= glyphs[fontIndex].getFrameExtentY() * text.length();
            }
        }

        if (0 == (64 & anchor)) {
            if ((anchor & 16) != 0) {
                startY += glyphs[fontIndex].getFrameLastIndex();
            } else if ((anchor & 32) != 0) {
                startY += -glyphs[fontIndex].getFrameLastIndex();
            } else if ((anchor & 2) != 0) {
                startY += -glyphs[fontIndex].getFrameLastIndex() / 2;
            }
        } else {
            startY = y;
        }

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            glyphs[fontIndex + "123456789".indexOf(ch)].paint(g, startX, startY);
        }
    }

    /**
     * Same placement rules as drawText but always uses the small digit glyphs starting at 41, for
     * pencil marks.
     */
    private void drawSmallText(Graphics g, String text, int x, int y, int anchor) {
        int startX = x;
        int startY = y;
        int index = 0;
        if (0 == (4 & anchor)) {
            if ((anchor & 1) != 0) {
                startX -= glyphs[41].getFrameExtentY() * text.length() / 2;
            } else if ((anchor & 8) != 0) {
                startX -= glyphs[41].getFrameExtentY() * text.length();
            }
        }

        if (0 == (64 & anchor)) {
            if ((anchor & 16) != 0) {
                startY += glyphs[41].getFrameLastIndex();
            } else if ((anchor & 32) != 0) {
                startY += -glyphs[41].getFrameLastIndex();
            } else if ((anchor & 2) != 0) {
                startY += -glyphs[41].getFrameLastIndex() / 2;
            }
        } else {
            startY = y;
        }

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            glyphs[41 + "123456789".indexOf(ch)].paint(g, startX, startY);
        }
    }

    /**
     * Masking with ~7168 removes the three flag bits and leaves only digit bits, so a pencil cell
     * can draw several marks. Given and placed digits are centred in the cell. Pencil mark j sits
     * in a 3x3 layout: for j = 5, x is +2+5 and y is +2+6-1, the middle slot.
     */
    private void drawCell(Graphics g, int index, int currentX, int currentY, int col, int row) {
        if (board[index] != 0) {
            for (int j = 1; j <= 9; j++) {
                if ((board[index] & ~7168 & GameConfig.flagPowers[j]) != 0) {
                    if ((board[index] & 1024) != 0) {
                        if (0 < flashCounter && 1 == flashCounter % 2) {
                            if (conflictCells[0] == index || conflictCells[1] == index || conflictCells[2] == index) {
                                fontIndex = 32;
                            } else {
                                fontIndex = 5;
                            }
                        } else {
                            fontIndex = 5;
                        }

                        drawText(g, String.valueOf(j), currentX + 8 - 1, currentY + 8 + 0, 3);
                    } else if ((board[index] & 2048) != 0) {
                        if (0 < flashCounter && 1 == flashCounter % 2) {
                            if (conflictCells[0] == index || conflictCells[1] == index || conflictCells[2] == index) {
                                fontIndex = 32;
                            } else {
                                fontIndex = 14;
                            }
                        } else {
                            if (cursorCol == col && cursorRow == row) {
                                fontIndex = 23;
                            } else {
                                fontIndex = 14;
                            }
                        }

                        drawText(g, String.valueOf(j), currentX + 8 - 1, currentY + 8 + 0, 3);
                    } else if ((board[index] & 4096) != 0) {
                        drawSmallText(g, String.valueOf(j), currentX + 2 + (j - 1) % 3 * 5 + 0,
                                currentY + 2 + (j - 1) / 3 * 6 - 1, 3);
                    }
                }
            }
        }
    }

    private void drawBanner(Graphics g, int x, int y) {
        glyphs[0].paint(g, x, y);
    }

    private void drawBadge(Graphics g, int x, int y) {
        glyphs[1].paint(g, x, y);
    }

    /**
     * The cursor cell blinks between a red 17x17 fill and glyph 0 while the flash count is
     * positive. Cells sharing the cursor's row, column or 3x3 box use glyph 0, and all other cells
     * use glyph 1.
     */
    private void drawCellHighlight(Graphics g, int x, int y, int col, int row) {
        if (0 < flashCounter && cursorCol == col && cursorRow == row) {
            if (1 == flashCounter % 2) {
                g.setColor(16711680);
                g.fillRect(x + 1, y + 1, 17, 17);
            } else {
                drawBanner(g, x, y);
            }
        } else if (cursorCol == col || cursorRow == row) {
            drawBanner(g, x, y);
        } else if (cursorCol / 3 == col / 3 && cursorRow / 3 == row / 3) {
            drawBanner(g, x, y);
        } else {
            drawBadge(g, x, y);
        }
    }

    /**
     * Cells step 18 pixels from (5,14), with one extra pixel after every third column and row. The
     * cursor formula reduces to col*18 + col/3 + 5, matching the loop: column 4 gives 5+72+1 = 78
     * either way. The cursor sprite is drawn one pixel up and left of that.
     */
    private void drawBoard(Graphics g) {
        int startX = 5;
        int startY = 14;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                drawCellHighlight(g, startX, startY, col, row);
                drawCell(g, row * 9 + col, startX, startY, col, row);
                startX += 18;
                if ((col + 1) % 3 == 0) {
                    startX++;
                }
            }

            startX = 5;
            startY += 18;
            if ((row + 1) % 3 == 0) {
                startY++;
            }
        }

        int cursorX = cursorCol * 17 + (cursorCol / 3 * 1 + cursorCol * 1) + 5;
        int cursorY = cursorRow * 17 + (cursorRow / 3 * 1 + cursorRow * 1) + 14;
        drawSprite(g, glyphs[cursorSprite], cursorX - 1, cursorY - 1);
    }

    /**
     * In idle mode, each time the current sequence completes the cursor swaps between sequences 2
     * and 4. The sprite advances before it is painted.
     */
    private void drawSprite(Graphics g, Sprite spr, int x, int y) {
        if (null != spr) {
            if (spr.isTickComplete() && 3 != cursorSprite) {
                cursorSprite = 2 == cursorSprite ? 4 : 2;
                spr.startSequence(cursorSprite, true);
            }

            spr.update();
            spr.paint(g, x, y);
        }
    }

    private void drawTimer(Graphics g) {
        formatElapsed();
    }

    /**
     * Hours are unpadded, while minutes and seconds are padded to two digits: 3,725,000 ms gives 1
     * h, 2 min, 5 s, shown as "1:02:05".
     */
    private String formatElapsed() {
        long hours = elapsedMillis / 3600000L;
        long minutes = (elapsedMillis - hours * 3600000L) / 60000L;
        long seconds = (elapsedMillis - (hours * 3600000L + minutes * 60000L)) / 1000L;
        return new StringBuffer().append(hours).append(":")
                .append(10L <= minutes ? String.valueOf(minutes) : new StringBuffer().append("0").append(minutes).toString())
                .append(":")
                .append(10L <= seconds ? String.valueOf(seconds) : new StringBuffer().append("0").append(seconds).toString())
                .toString();
    }

    private void updateElapsed() {
        elapsedMillis = System.currentTimeMillis() - startTime;
    }

    /**
     * With 90,000 ms already played, startTime is set 90 seconds back so updateElapsed continues
     * from there.
     */
    private void resumeTimer() {
        startTime = System.currentTimeMillis() - elapsedMillis;
    }

    private void showSolved() {
        host.setHighlights(262140, -1);
    }

    /**
     * At most one direction is applied per frame, in the order left, right, up, down. Each axis
     * wraps, so left from column 0 goes to 8 and down from row 8 goes to 0. Key 32 only counts as
     * activity.
     */
    private void moveCursor() {
        idleFrames++;

        if (isKeyPressed(32)) {
            idleFrames = 0;
        } else if (isKeyDown(2)) {
            idleFrames = 0;
            cursorCol--;
            if (cursorCol < 0) {
                cursorCol = 8;
            }
        } else if (isKeyDown(8)) {
            idleFrames = 0;
            cursorCol++;
            if (9 <= cursorCol) {
                cursorCol = 0;
            }
        } else if (isKeyDown(4)) {
            idleFrames = 0;
            cursorRow--;
            if (cursorRow < 0) {
                cursorRow = 8;
            }
        } else if (isKeyDown(16)) {
            idleFrames = 0;
            cursorRow++;
            if (9 <= cursorRow) {
                cursorRow = 0;
            }
        }

        // Any handled key restores the active cursor; 40 quiet frames switch it once to the idle
        // sequence.
        if (idleFrames == 0) {
            cursorSprite = 3;
        }
        if (idleFrames == 40) {
            cursorSprite = 4;
        }
    }

    /**
     * The else-if chain applies at most one action per frame to the cursor cell. Key bits 512
     * through 131072, each doubling the last, select digits 1 to 9; 256 clears and 128 undoes.
     * Undo restores only the last snapshot, so pressing it twice gives the same state.
     */
    private void handleActions() {
        int cell = cursorRow * 9 + cursorCol;

        if (isKeyPressed(256)) {
            idleFrames = 0;
            clearCell(cell);
        } else if (isKeyPressed(512)) {
            idleFrames = 0;
            placeDigit(cell, 1);
        } else if (isKeyPressed(1024)) {
            idleFrames = 0;
            placeDigit(cell, 2);
        } else if (isKeyPressed(2048)) {
            idleFrames = 0;
            placeDigit(cell, 3);
        } else if (isKeyPressed(4096)) {
            idleFrames = 0;
            placeDigit(cell, 4);
        } else if (isKeyPressed(8192)) {
            idleFrames = 0;
            placeDigit(cell, 5);
        } else if (isKeyPressed(16384)) {
            idleFrames = 0;
            placeDigit(cell, 6);
        } else if (isKeyPressed(32768)) {
            idleFrames = 0;
            placeDigit(cell, 7);
        } else if (isKeyPressed(65536)) {
            idleFrames = 0;
            placeDigit(cell, 8);
        } else if (isKeyPressed(131072)) {
            idleFrames = 0;
            placeDigit(cell, 9);
        } else if (isKeyPressed(128)) {
            idleFrames = 0;
            restoreState();
        }
    }

    /**
     * With skipIndex -1 this scans the whole row for any duplicate using digitCounts. Otherwise it
     * looks for a cell other than skipIndex that holds the digit and records it in
     * conflictCells[0]. Values outside 1 to 9, such as empty 0, are ignored.
     */
    private boolean checkRow(int[] values, int row, int skipIndex, int digit) {
        conflictCells[0] = -1;

        if (skipIndex == -1) {
            for (int i = 0; i < 9; i++) {
                digitCounts[i] = 0;
            }
        }

        for (int col = 0; col < 9; col++) {
            int idx = row * 9 + col;

            if (values[idx] > 0 && 10 > values[idx]) {
                if (skipIndex == -1) {
                    digitCounts[values[idx] - 1]++;

                    if (2 <= digitCounts[values[idx] - 1]) {
                        return false;
                    }
                } else if (skipIndex != idx && digit == values[idx]) {
                    conflictCells[0] = idx;
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Same two modes as checkRow, walking down a column and reporting clashes in conflictCells[1].
     */
    private boolean checkColumn(int[] values, int col, int skipIndex, int digit) {
        conflictCells[1] = -1;

        if (skipIndex == -1) {
            for (int i = 0; i < 9; i++) {
                digitCounts[i] = 0;
            }
        }

        for (int row = 0; row < 9; row++) {
            int idx = row * 9 + col;

            if (values[idx] > 0 && 10 > values[idx]) {
                if (skipIndex == -1) {
                    digitCounts[values[idx] - 1]++;

                    if (2 <= digitCounts[values[idx] - 1]) {
                        return false;
                    }
                } else if (skipIndex != idx && digit == values[idx]) {
                    conflictCells[1] = idx;
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * boxX and boxY range from 0 to 2. For the box at boxX 1, boxY 2, its top-left cell is 2*27 +
     * 0 + 3 = 57. Clashes are reported in conflictCells[2].
     */
    private boolean checkBox(int[] values, int boxX, int boxY, int skipIndex, int digit) {
        int arrayIndex = 0;
        conflictCells[2] = -1;

        if (skipIndex == -1) {
            for (int i = 0; i < 9; i++) {
                digitCounts[i] = 0;
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int idx = boxY * 3 * 9 + row * 9 + (boxX * 3 + col);

                if (values[idx] > 0 && 10 > values[idx]) {
                    if (skipIndex == -1) {
                        digitCounts[values[idx] - 1]++;

                        if (2 <= digitCounts[values[idx] - 1]) {
                            return false;
                        }
                    } else if (skipIndex != idx && digit == values[idx]) {
                        conflictCells[2] = idx;
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Only given or placed cells (mask 3072) produce a digit, taking the lowest digit whose bit is
     * set. Pencil and empty cells give 0, so pencil marks never cause conflicts.
     */
    private int[] collectValues() {
        for (int i = 0; i < 81; i++) {
            if ((board[i] & 3072) != 0) {
                for (int digit = 1; digit <= 9; digit++) {
                    if ((board[i] & ~7168 & GameConfig.flagPowers[digit]) != 0) {
                        cellValues[i] = digit;
                        break;
                    }
                }
            } else {
                cellValues[i] = 0;
            }
        }

        return cellValues;
    }

    /**
     * All three checks always run, so each conflictCells slot is refreshed. Placing 7 at column 4,
     * row 1 tests box (1,0), column 4 and row 1 against target index 13.
     */
    private boolean tryPlaceValue(int col, int row, int value) {
        int[] values = collectValues();
        boolean valid = true;
        int targetIndex = row * 9 + col;
        values[targetIndex] = value;

        if (!checkBox(values, col / 3, row / 3, targetIndex, value))
            valid = false;
        if (!checkColumn(values, col, targetIndex, value))
            valid = false;
        if (!checkRow(values, row, targetIndex, value))
            valid = false;

        return valid;
    }

    /**
     * Every cell must hold a given or placed digit before the full duplicate scan runs.
     */
    private boolean isFilled() {
        for (int i = 0; i < board.length; i++) {
            if (0 == (3072 & board[i])) {
                return false;
            }
        }

        return isBoardValid();
    }

    /**
     * Runs the full duplicate scans for every unit, once for each of its cells, and stops at the
     * first unit holding a digit twice.
     */
    private boolean isBoardValid() {
        int[] values = collectValues();

        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (!checkBox(values, col / 3, row / 3, -1, -1)) {
                    return false;
                }

                if (!checkColumn(values, col, -1, -1)) {
                    return false;
                }

                if (!checkRow(values, row, -1, -1)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * A single snapshot overwritten before each change, so undo goes back exactly one step.
     */
    private void saveState() {
        savedInputMode = inputMode;
        savedCursorCol = cursorCol;
        savedCursorRow = cursorRow;

        for (int i = 0; i < board.length; i++) {
            savedBoard[i] = board[i];
        }
    }

    /**
     * Restores the snapshot and refreshes the mode highlight, since the input mode may have
     * changed.
     */
    private void restoreState() {
        inputMode = savedInputMode;
        cursorCol = savedCursorCol;
        cursorRow = savedCursorRow;

        for (int i = 0; i < board.length; i++) {
            board[i] = savedBoard[i];
        }
        updateModeIndicator();
    }

    /**
     * The resource is read from under /c. Its first byte counts the puzzles, and each puzzle packs
     * 81 cells as 4-bit values, high nibble first, in 41 bytes. Puzzle 2 skips 82 bytes, and byte
     * j fills cells 2j and 2j+1, with the 82nd nibble dropped. Any failure, including an index at
     * or above the count, prints the trace and returns null.
     */
    private byte[] readPuzzle(String resourceName, int puzzleIdx) {
        InputStream is = null;
        DataInputStream dis = null;
        byte[] result = null;

        try {
            result = new byte[81];

            String name = resourceName;
            is = getClass().getResourceAsStream(new StringBuffer(name.startsWith("/") ? "/c" : "/c/").append(name).toString());
            dis = new DataInputStream(is);

            // First byte holds the number of puzzles in the file.
            byte count;
            if ((count = dis.readByte()) <= puzzleIdx) {
                throw new Exception("too much index");
            }

            // Each puzzle takes 41 bytes, two 4-bit cells per byte.
            dis.skip(puzzleIdx * 41);

            for (int j = 0; j < 41; j++) {
                byte packed = dis.readByte();

                result[j * 2] = (byte) (packed >> 4 & 0xF);

                if (j * 2 + 1 < 81) {
                    result[j * 2 + 1] = (byte) (packed & 0xF);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            try {
                if (is != null) is.close();
                if (dis != null) dis.close();
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Forwards to the host's core level, which update uses when deciding whether to count the
     * flash down.
     */
    public final int getHostState() {
        return host.getCoreLevel();
    }

    /**
     * Direction keys are read with this host flag check, unlike the action keys.
     */
    public final boolean isKeyDown(int state) {
        return host.isCoreFlagSet(state);
    }

    /**
     * Action, digit, mode and confirm keys are read with this host item check.
     */
    public final boolean isKeyPressed(int state) {
        return host.isCoreItemSet(state);
    }
}
