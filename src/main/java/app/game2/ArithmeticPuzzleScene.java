/*
 * Runs a round-based arithmetic puzzle on a row of vertically scrolling columns. Each column shows
 * one equation, and some have their shown result pushed off by two. The player moves a column
 * cursor and picks the columns whose equations are correct. In update and setState, state 0 builds
 * a board and passes straight to 1, state 1 reads input, and states 3 and 4 show a right or wrong
 * mark before recordAnswer starts a new board or ends in state 5. The cells array is shared by
 * building, input and painting, and cursor counts correct picks against target.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;

public final class ArithmeticPuzzleScene extends GameBase {
    /**
     * Index into cells of the column under the cursor; buildPuzzle clamps it and handleCursorInput
     * wraps it, so it stays within 0 to column count - 1.
     */
    private int selectedColumn;
    private Sprite[] equationSprites;
    /**
     * One row of nine ints per column: op1, operator glyph, op2, shown result, 1 if that result is
     * right, scroll offset, extra scroll speed, 1 while still pickable, and the value passed as
     * paintEquation's last argument.
     */
    private int[][] cells = null;

    public final void init(GameFlowScreen screen, BitmapFont primaryFont, BitmapFont secondaryFont, SoundPlayer sound, int i, int j) {
        super.init(screen, primaryFont, secondaryFont, sound, i, j);
        setChoicesAndRounds(7, 7);
        setScoreRange(750, 2500);
        // Sprites come from set 29, one per frame index k; slot 9 tiles the background and slots
        // 11 to 14 draw the cursor frame in paintDigitRow.
        equationSprites = new Sprite[15];
        for (int k = 0; k < equationSprites.length; k++) {
            Sprite sprite = screen.createSprite(29, k);
            equationSprites[k] = sprite;
        }

        // This looping sequence is the one paintTiles advances at random while tiling.
        equationSprites[9].startSequence(9, true);
        setState(0);
    }

    public final boolean update() {
        switch (state) {
            case 0: // '\0'
                // The board for this round was already built by setState(0), so state 0 only moves
                // on to input.
                setState(1);
                break;

            case 1: // '\001'
                handleCursorInput();
                break;

            case 3: // '\003'
            case 4: // '\004'
                // frameCount is compared before it is incremented, so the checks at 0 through 20
                // fail and the answer is recorded on the 22nd update after setState(3) or
                // setState(4).
                if (20 < frameCount++) {
                    // State 3 is the correct outcome and state 4 the wrong one.
                    recordAnswer(3 == state);
                    if (isComplete()) {
                        setState(5);
                    } else {
                        setState(0);
                    }
                }
                break;

            case 5:
                // Only state 5 makes update return false; every other state returns true.
                return false;

            default:
                break;
        }
        return true;
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 0: // '\0'
                return;

            case 1: // '\001'
                paintBoard(g);
                return;

            case 3:
            case 4:
                paintBoard(g);

                // Uses the same column spacing as paintBoard, shifted 3 px right, so the mark sits
                // over the chosen column 15 px above panelY.
                int paintX = (screenWidth / (cells.length + 1)) * (selectedColumn + 1) + 3;
                int paintY = panelY - 15;
                sprites[0].update();
                sprites[0].paint(g, paintX, paintY);
                break;

            default:
                return;
        }
    }

    public final void setState(int stateId) {
        switch (stateId) {
            case 0: // '\0'
                flushCanvas();
                resetStartTime();
                // position indexes the rows of Levels.difficultyTable and Levels.chanceTable.
                buildPuzzle(position);
                break;

            case 3: // '\003'
                frameCount = 0;
                sprites[0].startSequence(0, false);
                break;

            case 4: // '\004'
                canvas.vibrate2();
                frameCount = 0;
                sprites[0].startSequence(3, false);
                break;

            case 5:
                stampEndTime();
                break;
        }
        state = stateId;
    }


    private void buildPuzzle(int index) {
        // cursor restarts at zero because it counts correct picks made on this board only.
        cursor = 0;
        // Row layout, as used here and in createCell and paintBoard: [0] and [1] bound the
        // operands, [2] is the column count, [3] and [4] bound the number of wrong columns, [5] is
        // the base scroll speed and [6] bounds the extra speed of each column.
        int count = Levels.difficultyTable[index][2];
        // A lower level has fewer columns, so the column cursor is kept inside the new board.
        selectedColumn = Math.min(selectedColumn, count - 1);
        cells = new int[count][];
        for (int i = 0; i < count; i++) {
            int[] cell = createCell(index);
            // regenerate while the candidate matches an existing cell
            while (matchesAll(cell)) {
                cell = createCell(index);
            }

            cells[i] = cell;
        }

        // The first wrongCount cells get a wrong result below, and the rest stay correct.
        int wrongCount = randomInRange(Levels.difficultyTable[index][3], Levels.difficultyTable[index][4]);

        // target is the number of true equations the player must find; for example, 5 columns with
        // 2 wrong gives a target of 3.
        target = cells.length - wrongCount;
        for (int j1 = 0; j1 < wrongCount; j1++) {
            // The result moves by 2 but stays within 0 to 99: a result of 1 becomes 3, 98 becomes
            // 96, and any other result moves up or down at random.
            if (cells[j1][3] - 2 < 0) {
                cells[j1][3] += 2;
            } else if (99 < cells[j1][3] + 2) {
                cells[j1][3] -= 2;
            } else {
                cells[j1][3] += (0 == randomIndex(2) ? 2 : -2);
            }

            // Clearing the flag makes handleCursorInput treat a pick of this column as wrong.
            cells[j1][4] = 0;
        }
        // The altered cells are the first wrongCount entries before this call over the full index
        // range.
        shuffleRows(cells, 0, cells.length - 1);
    }

    /**
     * True when the candidate's first four entries equal those of any filled cell. The first
     * unfilled slot ends the scan.
     */
    private boolean matchesAll(int[] candidate) {
        // flag only ever goes from false to true, so a single matching cell makes the result true.
        boolean flag = false;
        for (int i = 0; i < cells.length; i++) {
            int[] existing = cells[i];
            if (null == existing) {
                // buildPuzzle fills cells in index order, so the first null marks the end of the
                // filled part.
                break;
            }
            boolean m = true;
            // Only op1, operator, op2 and result are compared; the scroll fields may differ
            // between equal equations.
            for (int j = 0; j < 4; j++) {
                if (candidate[j] != existing[j]) {
                    m = false;
                    break;
                }
            }
            if (flag || m) {
                flag = true;
            } else {
                flag = false;
            }
        }
        return flag;
    }


    private int[] createCell(int index) {
        int[][] weights = Levels.chanceTable;
        int[] level = Levels.difficultyTable[index];

        int roll = randomIndex(100);

        int op1 = randomInRange(level[0], level[1]);

        int op2 = randomInRange(level[0], level[1]);

        // If the weights of this row sum to less than the roll, op stays 4, no case below matches,
        // the result stays 0 and operatorFor gives glyph 10.
        int op = 4;
        int result = 0;

        // Subtracts each weight in turn until the roll reaches zero or below; with weights {40,
        // 30, 20, 10} and a roll of 55, 55 - 40 = 15 and 15 - 30 = -15, so op becomes 1.
        for (int operator = 0; operator < 4; operator++) {
            if ((roll -= weights[index][operator]) <= 0) {
                op = operator;
                break;
            }
        }

        switch (op) {
            case 0:
                result = op1 + op2;
                // When the sum passes 99, op2 is kept below 99 and op1 is redrawn with bound 99 -
                // op2; for example, 70 + 50 = 120 redraws op1 with bound 49.
                if (99 < result) {
                    if (99 <= op2)
                        op2--;
                    op1 = randomIndex(Math.max(1, 99 - op2));
                    result = op1 + op2;
                }
                break;
            case 1:
                // op1 is at least 1 so the bound for op2 is positive, and op2 is drawn with op1 as
                // its bound.
                if (op1 <= 0) {
                    op1 = 1;
                }
                op2 = randomIndex(Math.max(1, op1));
                result = op1 - op2;
                break;
            case 2:
                result = op1 * op2;
                // A product over 99 is redrawn up to 16 times with op1 above 1 and op2 bounded by
                // 99 / op1; for example, 12 * 9 = 108, and a redraw of op1 = 7 gives op2 a bound
                // of 14. After the loop the last drawn pair is used.
                if (99 < result) {
                    for (int tries = 0; tries < 16; tries++) {
                        op1 = randomInRange(level[0], level[1]);
                        if (1 >= op1) continue;
                        op2 = randomIndex(Math.max(1, 99 / op1));
                        if (1 >= op1 || 1 >= op2) continue;
                        break;
                    }
                    result = op1 * op2;
                }
                // A zero operand becomes 1, so a product of zero is never kept.
                if (0 == result) {
                    if (0 == op1) op1 = 1;
                    if (0 == op2) op2 = 1;
                    result = op1 * op2;
                }
                break;
            case 3:
                // Each try rounds op1 down to a multiple of op2 and stops once the quotient is
                // above 1; for example, op1 = 17 and op2 = 5 give op1 = 15 and a result of 3.
                for (int tries = 0; tries < 16; tries++) {
                    op1 = randomInRange(level[0], level[1]);
                    if (0 >= op1) continue;
                    if (1 < (op2 = randomIndex(op1))) {
                        op1 = op1 / op2 * op2;
                        if (1 < op1 / op2)
                            break;
                    }
                }
                // Forcing op2 to at least 1 keeps the integer division from dividing by zero.
                if (0 >= op2) op2 = 1;
                result = op1 / op2;
                break;
        }
        // A new cell starts marked correct and pickable, at offset 0 with tint value 0, and with
        // an extra speed drawn from level[6].
        return new int[]{op1, operatorFor(op), op2, result, 1, 0, randomIndex(level[6]), 1, 0};
    }

    /**
     * Maps the operation index from createCell to a glyph index for drawDigit; glyph 10 is also
     * the one paintEquation draws before the result.
     */
    private int operatorFor(int kind) {
        switch (kind) {
            case 0:
                return 12;
            case 1:
                return 11;
            case 2:
                return 13;
            case 3:
                return 14;
            default:
                return 10;
        }
    }

    private void paintBoard(Graphics g) {
        if (null != cells) {
            // The board band runs from y = 24 down to panelY, and the clip keeps scrolling
            // equations inside it.
            int panelTop = 2 * 12;
            int panelH = panelY - panelTop;
            g.setClip(0, panelTop, screenWidth, panelY - panelTop);
            paintTiles(g, 0, panelTop, screenWidth, panelY - panelTop);

            for (int col = 0; col < cells.length; col++) {
                // Columns are spaced evenly by screenWidth / (count + 1); for example, a width of
                // 176 with 5 columns gives a step of 29, so columns sit at x = 29, 58, 87 and so
                // on.
                int colX = screenWidth / (cells.length + 1) * (col + 1);
                int tint = 0;
                // A selected column that is still pickable gets value 2; others use their stored
                // cells[col][8], which becomes 3 after a correct pick.
                if (selectedColumn == col && 1 == cells[selectedColumn][7]) {
                    tint = 2;
                } else {
                    tint = cells[col][8];
                }

                int diffColor = 0;
                // Draws copies of the equation from -2 to +2 screen heights around the offset, one
                // period apart, where a period is 1.5 times the drawn height, so the column looks
                // like an endless strip.
                int scroll = -screenHeight * 2;

                do {
                    if (scroll >= screenHeight * 2) break;
                    diffColor = paintEquation(g, colX, panelTop, cells[col], cells[col][5] + scroll, tint);
                    scroll += diffColor + diffColor / 2;
                } while (true);
                // The offset grows by the level speed plus this column's extra speed. Once it
                // passes one period it is pulled back by that period, so the strip loops without a
                // jump. A drawn height of 84 gives a period of 126.
                cells[col][5] += Levels.difficultyTable[position][5] + cells[col][6];
                if (diffColor + diffColor / 2 < cells[col][5])
                    cells[col][5] -= diffColor + diffColor / 2;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            // The clip is reset first because the cursor frame is drawn at the panel's top and
            // bottom edges, outside the board band.
            int cursorX = screenWidth / (cells.length + 1) * (selectedColumn + 1) + 0;
            paintDigitRow(g, cursorX, panelTop, panelH);
        }
        drawHud(g);
    }

    private void paintTiles(Graphics g, int x, int y, int w, int h) {
        for (int py = 0; py < h; py += 8) {
            for (int px = 0; px < w; px += 6) {

                // All tiles share one sprite, so advancing it on a coin flip before each paint
                // gives neighbouring tiles different frames.
                if (0 == randomIndex(2)) {
                    equationSprites[9].update();
                }
                equationSprites[9].paint(g, px + x, py + y);
            }
        }
    }

    private void handleCursorInput() {
        int columnCount = Levels.difficultyTable[position][2];
        do {
            // The do-while(false) block serves only so that break can skip the move when key mask
            // 4098 is not down.
            if ((!isKeyDown(4098))) {
                break;
            }

            // Moving left from column 0 wraps to the last column, using the same count as
            // buildPuzzle.
            --selectedColumn;
            if (selectedColumn < 0) selectedColumn = columnCount - 1;

        } while (false);

        do {
            if ((!isKeyDown(16392))) {
                break;
            }
            selectedColumn++;
            if (columnCount <= selectedColumn) selectedColumn = 0;
        } while (false);

        // Only a column still marked pickable reacts to key mask 8224, so a correct column cannot
        // be counted twice.
        if ((isKeyDown(8224)) && 1 == cells[selectedColumn][7]) {
            if (1 == cells[selectedColumn][4]) {
                // The column is marked used and given value 3 so that paintBoard shows it as
                // found.
                cells[selectedColumn][7] = 0;
                cells[selectedColumn][8] = 3;
                cursor++;
                if (isTargetReached()) {
                    setState(3);
                    return;
                }
            } else {
                // Any wrong pick ends the board at once as a wrong answer.
                setState(4);
                return;
            }
        }
        return;

    }

    // returns the height of the drawn equation, measured from its top
    private int paintEquation(Graphics g, int colX, int top, int[] cell, int x, int y) {
        // Glyphs are stacked 12 px apart, with the first one 12 px below top + x, and numbers up
        // to 99 take one or two glyphs. For 12 + 3 = 15, the code adds 24, 12, 12, 12 and 24,
        // giving a height of 84.
        int nextY = 0;
        fontIndex = 0;
        // The last argument is stored in glyphSpacing before any glyph is drawn, and fontIndex 0
        // picks the digit set.
        glyphSpacing = y;
        int ab = 0;
        int bb = 0;
        nextY = top + x;
        ab = cell[0];
        if (ab < 10) {
            nextY += 12;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            drawDigit(g, ab, colX, nextY, 20);
        } else {
            drawDigit(g, ab / 10, colX, nextY += 12, 20);
            nextY += 12;
            drawDigit(g, ab % 10, colX, nextY, 20);
        }
        nextY += 12;
        drawDigit(g, cell[1], colX, nextY, 20);

        bb = cell[2];
        if (bb < 10) {
            nextY += 12;
            drawDigit(g, bb, colX, nextY, 20);
        } else {
            drawDigit(g, bb / 10, colX, nextY += 12, 20);
            nextY += 12;
            drawDigit(g, bb % 10, colX, nextY, 20);
        }
        drawDigit(g, 10, colX, nextY += 12, 20);

        ab = cell[3];
        if (ab < 10) {
            nextY += 12;
            drawDigit(g, ab, colX, nextY, 20);
        } else {
            drawDigit(g, ab / 10, colX, nextY += 12, 20);
            nextY += 12;
            drawDigit(g, ab % 10, colX, nextY, 20);
        }

        return nextY - (top + x);
    }

    private void paintDigitRow(Graphics g, int x, int y, int h) {
        // Repeats sprite 14 across the full width, once along the top edge y and once along the
        // bottom edge y + h.
        for (int px = 0; px < screenWidth; px += getHorizontalGap(equationSprites[14])) {
            equationSprites[14].paint(g, px, y);
            equationSprites[14].paint(g, px, y + h);
        }

        // The vertical bar at x is drawn as sprite 12 at the top, sprite 13 repeated down to the
        // last piece, and sprite 11 at the bottom. Each piece is shifted left by half of sprite
        // 11's vertical gap.
        equationSprites[12].paint(g, x - getVerticalGap(equationSprites[11]) / 2, y);
        for (int py = 0; py < h - getVerticalGap(equationSprites[11]); py += getVerticalGap(equationSprites[13])) {
            equationSprites[13].paint(g, x - getVerticalGap(equationSprites[11]) / 2, y + py);
        }

        equationSprites[11].paint(g, x - getVerticalGap(equationSprites[11]) / 2, (y + h) - getVerticalGap(equationSprites[11]));
    }

    private boolean isTargetReached() {
        // cursor counts the correct picks, so this is true once every true equation on the board
        // has been found.
        if (target == cursor)
            return true;
        return false;
    }


}
