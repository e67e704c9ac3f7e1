/*
 * Runs a six-slot recognition round. setupRound builds the slot data for one of three modes and
 * picks a random target slot. update then moves from the title into a preview that shows only the
 * target for a countdown of updates, and from there into play, where the player moves a 3 by 2
 * cursor and confirms a slot. A match goes to STATE_CORRECT and anything else to STATE_WRONG;
 * after a pause, the answer is recorded and either the next round is set up or state 5 ends the
 * scene. The draw methods read the same cellLayout and offsetSecretCode that setupRound fills.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;

/**
 * Memory round: a preview shows one slot, then the player moves a 3x2 cursor and picks the
 * matching slot among six. Levels.positionTable[position][0] selects how the slots differ: 0 by their
 * glyphSpacing rows, 1 by random decorations, 2 by layered overlays.
 */
public final class ShuffleScene extends GameBase
{

    /**
     * Sprite 1 of set 33 is the looping highlight drawn over the cursor slot, sprite 0 is drawn at
     * every slot, and indexes 2..36 are the decorations and overlays the layout modes pick from.
     */
    public final void init(GameFlowScreen game, BitmapFont fontStrip, BitmapFont numberFont, SoundPlayer audio, int width, int height) {
        super.init(game, fontStrip, numberFont, audio, width, height);
        setChoicesAndRounds(16, 16);
        setScoreRange(825, 2200);
        tileImages = new Sprite[37];
        tileImages[0] = game.createSprite(33, 0);
        tileImages[1] = game.createSprite(33, 1);
        tileImages[1].startSequence(1, true);
        for (int i = 2; i < tileImages.length; i += 1)
        {
            Sprite tile = game.createSprite(33, i);
            tileImages[i] = tile;
        }

        titleSprite = new Sprite[1];
        titleSprite[0] = game.createSprite(21, 17);
        // Six slots, each with entry 0 for the slot center and entries 1..3 for three decorations
        // holding x, y and image index.
        cellLayout = new int[6][4][3];
        // Only rows 0..5 are read by the layout and drawing code, so Levels.permutations needs at
        // least six rows.
        offsetSecretCode = new int[Levels.permutations.length][3];
        setState(0);
    }

    /**
     * Returns false only in state 5. Preview and play both go through handleInput, which either
     * counts the preview down or reads keys. The result pause lasts 22 updates because resultDelay
     * is compared before it is incremented.
     */
    public final boolean update() {
        switch (state) {
            case STATE_TITLE:
                setState(STATE_PREVIEW);
                break;
            case STATE_READY:
                handleInput();
                break;
            case STATE_CORRECT:
            case STATE_WRONG:
                if (20 < resultDelay++) {
                    recordAnswer(STATE_CORRECT == state);
                    if (isComplete()) {
                        setState(5);
                    } else {
                        setState(STATE_TITLE);
                    }
                }
                break;
            case 5:
                return false;
            case STATE_PREVIEW:
                handleInput();
                break;
        }
        return true;
    }

    public final void paint(Graphics g) {
        switch (state) {
            case STATE_TITLE:
                drawHud(g);
                drawTitle(g);
                break;
            case STATE_READY:
                drawBoard(g);
                break;
            case STATE_CORRECT:
            case STATE_WRONG:
                drawBoard(g);
                sprites[0].update();
                sprites[0].paint(g, screenWidth / 2, screenHeight / 2);
                break;
            case 5:
                break;
            case STATE_PREVIEW:
                drawBoard(g);
                drawTitle(g);
                break;
        }
    }

    /**
     * The text appears only after isTickComplete reports that the title sprite's sequence has
     * finished.
     */
    private void drawTitle(Graphics g) {
        titleSprite[0].update();
        titleSprite[0].paint(g, screenWidth / 2, screenHeight / 2 - 76);
        if (titleSprite[0].isTickComplete()) {
            largeFont.drawString(g, GameScreen2.getText(851957), screenWidth / 2, screenHeight / 2 - 63, 3);
        }
    }

    /**
     * Entering STATE_TITLE sets up a new round; STATE_PREVIEW and STATE_READY need no entry work
     * and are only stored.
     */
    public final void setState(int count) {
        switch (count) {
            case STATE_TITLE:
                flushCanvas();
                resetStartTime();
                setupRound(position);
                titleSprite[0].startSequence(17, false);
                break;
            case STATE_CORRECT:
                resultDelay = 0;
                sprites[0].startSequence(0, false);
                break;
            case STATE_WRONG:
                canvas.vibrate2();
                resultDelay = 0;
                sprites[0].startSequence(3, false);
                break;
            case 5:
                stampEndTime();
                break;
        }

        state = count;
    }

    /**
     * Copies the permutation rows and shuffles their order, so the row each slot gets changes
     * every round, and resets the cursor to the top-left slot. countdown is the preview length in
     * updates, taken from the level table. Column 0 of the level table selects the layout builder,
     * and any other mode value builds nothing.
     */
    private void setupRound(int index) {
        for (int i = 0; i < offsetSecretCode.length; i += 1) {
            offsetSecretCode[i] = Levels.permutations[i];
        }

        shuffleRows(offsetSecretCode, 0, offsetSecretCode.length - 1);
        correctIndex = 0;
        wrongIndex = 0;
        target = randomIndex(6);
        countdown = Levels.positionTable[index][1];
        switch (Levels.positionTable[index][0]) {
            default:
                return;

            case 0:
                randomizeLayout(target);
                return;

            case 1:
                layoutRandomSlots(target);
                return;

            case 2:
                layoutOrderedSlots(target);
                break;
        }
    }

    /**
     * The highlight maps slot i to column i % 3 and row i / 3, the same mapping handleInput uses
     * for cursor; for example, slot 4 is column 1, row 1. No highlight is drawn during the
     * preview.
     */
    private void drawBoard(Graphics g) {
        switch (Levels.positionTable[position][0]) {
            default:
                break;

            case 0:
                drawSingleSlots(g);
                break;

            case 1:
                drawDoubleSlots(g);
                break;

            case 2:
                drawTripleSlots(g);
                break;
        }

        if (STATE_PREVIEW != state) {
            for (int i = 0; i < 6; i += 1) {
                int slotX = cellLayout[i][0][0] - tileImages[0].getFrameExtentY() / 2;
                int slotY = cellLayout[i][0][1] - tileImages[0].getFrameLastIndex() / 2;

                if (correctIndex == i % 3 && wrongIndex == i / 3) {
                    tileImages[1].update();
                    tileImages[1].paint(g, slotX, slotY);
                }
            }
        }

        drawHud(g);
    }

    private void handleInput() {
        // the preview counts down before the player may pick a slot
        if (STATE_PREVIEW == state) {
            // With a countdown of 30, the preview switches to play on its 30th update.
            countdown -= 1;
            if (countdown <= 0)
            {
                setState(STATE_READY);
                return;
            }
        } else {
            // correctIndex is the cursor column and wraps over 0..2; wrongIndex is the row and
            // wraps over 0..1.
            if (isKeyDown(4098)) {
                correctIndex -= 1;
                if (correctIndex < 0) {
                    correctIndex = 2;
                }
            }

            if (isKeyDown(16392)) {
                correctIndex += 1;
                if (3 <= correctIndex) {
                    correctIndex = 0;
                }
            }

            if (isKeyDown(1028)) {
                wrongIndex -= 1;
                if (wrongIndex < 0) {
                    wrongIndex = 1;
                }
            }

            if (isKeyDown(65552)) {
                wrongIndex += 1;
                if (2 <= wrongIndex) {
                    wrongIndex = 0;
                }
            }

            if (isKeyDown(8224)) {
                // The slot number is the column plus three times the row, so column 2 of row 1 is
                // slot 5.
                cursor = correctIndex + wrongIndex * 3;
                if (isCorrect())
                {
                    setState(STATE_CORRECT);
                    return;
                }
                setState(STATE_WRONG);
            }
        }
    }

    /**
     * Draws number as three digits (hundreds, tens, units) 9 pixels apart, starting at slotX + 2;
     * for 472, the digits 4, 7 and 2 go to slotX + 2, + 11 and + 20. Before each digit,
     * glyphSpacing is set from row digitI of offsetSecretCode, so slots sharing a number differ
     * only in digit styling. Each value must be 0..3 to index digitO.
     */
    private void drawSecretCode(Graphics g, int number, int digitI, int slotX, int slotY) {
        int[] digitO = new int[] {0, 1, 2, 3};
        fontIndex = 0;
        int charI = 0;
        glyphSpacing = digitO[offsetSecretCode[digitI][charI]];
        drawDigit(g, number / 100, (slotX + 2) + charI * 9, slotY, 20);
        charI = 1;
        glyphSpacing = digitO[offsetSecretCode[digitI][charI]];
        drawDigit(g, number / 10 % 10, (slotX + 2) + charI * 9, slotY, 20);
        charI = 2;
        glyphSpacing = digitO[offsetSecretCode[digitI][charI]];
        drawDigit(g, number % 10, (slotX + 2) + charI * 9, slotY, 20);
    }

    /**
     * Mode 0: the preview shows one centered slot styled with the target's row; play shows all six
     * slots with the same number, each styled with its own row.
     */
    private void drawSingleSlots(Graphics g) {
        int tileX;
        int tileY;
        int slotI;
        if (STATE_PREVIEW == state) {
            tileX = (screenWidth - tileImages[0].getFrameExtentY()) / 2;
            tileY = (screenHeight - tileImages[0].getFrameLastIndex()) / 2;
            tileImages[0].paint(g, tileX, tileY);
            drawSecretCode(g, secretCode, target, tileX, tileY + 11);
            return;
        }

        for (slotI = 0; slotI < 6; slotI += 1) {
            tileX = cellLayout[slotI][0][0] - tileImages[0].getFrameExtentY() / 2;
            tileY = cellLayout[slotI][0][1] - tileImages[0].getFrameLastIndex() / 2;
            tileImages[0].paint(g, tileX, tileY);
            drawSecretCode(g, secretCode, slotI, tileX, tileY + 11);
        }
    }

    /**
     * Mode 1: decoration offsets are relative to the slot's top-left corner. In the preview,
     * secretCode holds the target slot index, so the centered tile repeats that slot's
     * decorations.
     */
    private void drawDoubleSlots(Graphics g) {
        int tileX;
        int tileY;
        int wrongI;
        int correctI;
        if (STATE_PREVIEW == state) {
            tileX = (screenWidth - tileImages[0].getFrameExtentY()) / 2;
            tileY = (screenHeight - tileImages[0].getFrameLastIndex()) / 2;
            tileImages[0].paint(g, tileX, tileY);
            for (wrongI = 1; wrongI < 4; wrongI += 1) {
                tileImages[cellLayout[secretCode][wrongI][2]].paint(g, cellLayout[secretCode][wrongI][0] + tileX, cellLayout[secretCode][wrongI][1] + tileY);
            }
            return;
        }

        for (correctI = 0; correctI < 6; correctI += 1) {
            tileX = cellLayout[correctI][0][0] - tileImages[0].getFrameExtentY() / 2;
            tileY = cellLayout[correctI][0][1] - tileImages[0].getFrameLastIndex() / 2;
            tileImages[0].paint(g, tileX, tileY);
            for (wrongI = 1; wrongI < 4; wrongI += 1) {
                tileImages[cellLayout[correctI][wrongI][2]].paint(g, cellLayout[correctI][wrongI][0] + tileX, cellLayout[correctI][wrongI][1] + tileY);
            }
        }
    }

    /**
     * Mode 2: all three overlays are drawn at the slot's top-left corner, stacked in layer order.
     */
    private void drawTripleSlots(Graphics g) {
        int tileX;
        int tileY;
        int wrongI;
        int correctI;
        if (STATE_PREVIEW == state) {
            tileX = (screenWidth - tileImages[0].getFrameExtentY()) / 2;
            tileY = (screenHeight - tileImages[0].getFrameLastIndex()) / 2;
            tileImages[0].paint(g, tileX, tileY);
            for (wrongI = 1; wrongI < 4; wrongI += 1) {
                tileImages[cellLayout[secretCode][wrongI][2]].paint(g, tileX, tileY);
            }
            return;
        }

        for (correctI = 0; correctI < 6; correctI += 1) {
            tileX = cellLayout[correctI][0][0] - tileImages[0].getFrameExtentY() / 2;
            tileY = cellLayout[correctI][0][1] - tileImages[0].getFrameLastIndex() / 2;
            tileImages[0].paint(g, tileX, tileY);
            for (wrongI = 1; wrongI < 4; wrongI += 1) {
                tileImages[cellLayout[correctI][wrongI][2]].paint(g, tileX, tileY);
            }
        }
    }

    /**
     * Computes the six slot centers: columns sit at one, two and three quarters of the width, and
     * rows at one and two thirds of the height, with slot 1 raised and slot 4 lowered by 12
     * pixels. On a 240 by 320 screen this puts slot 0 at (60, 106), slot 1 at (120, 94) and slot 4
     * at (120, 224).
     */
    private void randomizeLayout(int i) {
        secretCode = (randomInRange(100, 999));
        // 666 is swapped for 777, so that number is never shown.
        if (666 == secretCode) {
            secretCode = 777;
        }

        for (int i2 = 0; i2 < 6; i2 += 1) {
            int localX = (screenWidth / 4) + (screenWidth / 4) * (i2 % 3);
            int localY = (screenHeight / 3) + (screenHeight / 3) * (i2 / 3);
            if (1 == i2) {
                localY -= 12;
            }

            if (4 == i2) {
                localY += 12;
            }
            cellLayout[i2][0][0] = localX;
            cellLayout[i2][0][1] = localY;
        }
    }

    /**
     * Mode 1: the same centers, plus three random decorations per slot, each kept 3 pixels inside
     * the slot; getFrameExtentY and getFrameLastIndex serve as width and height throughout this
     * class.
     */
    private void layoutRandomSlots(int i) {
        secretCode = i;
        for (int i2 = 0; i2 < 6; i2 += 1) {
            int localX = (screenWidth / 4) + (screenWidth / 4) * (i2 % 3);
            int localY = (screenHeight / 3) + (screenHeight / 3) * (i2 / 3);
            if (1 == i2) {
                localY -= 12;
            }

            if (4 == i2) {
                localY += 12;
            }

            cellLayout[i2][0][0] = localX;
            cellLayout[i2][0][1] = localY;

            for (int localI = 1; localI < 4; localI += 1) {
                cellLayout[i2][localI][2] = randomInRange(2, 21);
                cellLayout[i2][localI][0] = randomInRange(3, tileImages[0].getFrameExtentY() - tileImages[cellLayout[i2][localI][2]].getFrameExtentY() - 3);
                cellLayout[i2][localI][1] = randomInRange(3, tileImages[0].getFrameLastIndex() - tileImages[cellLayout[i2][localI][2]].getFrameLastIndex() - 3);

                // A repeat of the image in the same decoration entry of an earlier slot steps
                // localI back so it is redrawn; at most five earlier slots are compared, so the
                // retry ends whenever the image range offers more than five choices.
                for (int previousI = 0; previousI < i2; previousI += 1) {
                    if (cellLayout[i2][localI][2] == cellLayout[previousI][localI][2]) {
                        localI -= 1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mode 2: layer k of slot i takes image 22 + 5 * k plus the slot's permutation value k, so a
     * row {2, 0, 3} gives images 24, 27 and 35. The largest index reached with values up to 4 is
     * 36, the last of the 37 sprites.
     */
    private void layoutOrderedSlots(int i) {
        secretCode = i;
        for (int i2 = 0; i2 < 6; i2 += 1) {
            int localX = (screenWidth / 4) + (screenWidth / 4) * (i2 % 3);
            int localY = (screenHeight / 3) + (screenHeight / 3) * (i2 / 3);
            if (1 == i2) {
                localY -= 12;
            }

            if (4 == i2) {
                localY += 12;
            }

            cellLayout[i2][0][0] = localX;
            cellLayout[i2][0][1] = localY;

            for (int localI = 1; localI < 4; localI += 1) {
                cellLayout[i2][localI][2] = 22 + (localI - 1) * 5 + offsetSecretCode[i2][localI - 1];
                cellLayout[i2][localI][0] = localX;
                cellLayout[i2][localI][1] = localY;
            }
        }
    }

    private boolean isCorrect() {
        if (target == cursor) {
            return true;
        }
        return false;
    }

    public final void release() {
        cellLayout = null;
        tileImages = null;
        Sprite.releaseSprite(33);
        Sprite.refreshImages();
        super.release();
    }

    private Sprite[] tileImages;
    /**
     * Preview updates left before play starts.
     */
    private int countdown;
    /**
     * In mode 0, the three-digit number every slot shows; in modes 1 and 2, the target slot index
     * the preview draws from.
     */
    private int secretCode;
    private int correctIndex;
    private int wrongIndex;
    private Sprite[] titleSprite;
    /**
     * Row i gives slot i its per-digit or per-layer values; setupRound refills it from
     * Levels.permutations each round.
     */
    private int[][] offsetSecretCode;
    private int[][][] cellLayout;
    private int resultDelay = 0;
    private static final int STATE_TITLE = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_CORRECT = 3;
    private static final int STATE_WRONG = 4;
    private static final int STATE_PREVIEW = 6;
}
