/*
 * Runs a block-counting round: a random isometric pile of blocks drops in from above the screen,
 * and the player types how many blocks it holds as one or two digits. setState(0) builds the pile
 * through buildStack and randomOccupancy, which leave exactly target cells filled. paintStack
 * walks those cells in a fixed order, each using the next block sprite and its fall counters.
 * update takes a first digit in state 1 and waits briefly for a second in state 2. States 3 and 4
 * show a mark before the answer is recorded and a new pile starts or state 5 ends the scene.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;

public final class BlockStackScene extends GameBase {
    /**
     * Row 0 holds each block's fall step count and row 1 its vertical pixel offset, which is
     * negative while the block is still above its resting place.
     */
    private int[][] rowCounters;
    /**
     * Slots 0 to 49 are block sprites from set 17, and slot 50 becomes the answer panel from set
     * 21.
     */
    private Sprite[] blockSprites = null;
    /**
     * Updates left in state 2 for a second digit to arrive.
     */
    private int dropTimer;
    /**
     * Indexed [level][row][lane]; a true cell holds a block, and level 0 is drawn lowest because
     * paintStack subtracts i * 22 from y.
     */
    public boolean[][][] occupancy;

    public final void init(GameFlowScreen screen, BitmapFont primaryFont, BitmapFont secondaryFont, SoundPlayer sound, int i, int j) {
        super.init(screen, primaryFont, secondaryFont, sound, i, j);

        setChoicesAndRounds(10, 10);
        setScoreRange(550, 2500);

        blockSprites = new Sprite[51];
        for (int k = 0; k < blockSprites.length; k++) {
            Sprite sprite = Sprite.spawn(17, 0);
            blockSprites[k] = sprite;
        }

        blockSprites[50] = screen.createSprite(21, 1);
        rowCounters = new int[2][51];

        setState(0);
    }

    public final boolean update() {
        switch (state) {
            case 0: // '\0'
                setState(1);
                break;

            case 1: // '\001'
                canvas.setHighlights(-1, 262143);
                // Key mask 262144 clears the entry; a cursor of -1 means nothing has been typed,
                // so paintStatus draws no number.
                if (isKeyDown(262144)) {
                    cursor = -1;
                    return true;
                }
                int i = getKeyIndex();
                if (0 <= i) {
                    // The first digit replaces the -1 with 0 before it is added.
                    if (-1 == cursor)
                        cursor = 0;
                    if (0 < cursor)
                        cursor *= 10;
                    // With target 12, typing 1 leaves cursor at 1, so state 2 waits for the next
                    // digit; typing 2 then gives 1 * 10 + 2 = 12.
                    cursor += i;
                    if (isTargetReached()) {
                        setState(3);
                    } else {
                        // The player has about 15 updates to add a second digit.
                        dropTimer = 15;
                        setState(2);
                    }
                }
                break;

            case 2: // '\002'
                canvas.setHighlights(262149, 262143);
                if (isKeyDown(262144)) {
                    cursor = -1;
                    setState(1);
                    return true;
                }
                // dropTimer is compared before it is decremented, so the values 15 down to 0 pass
                // and state 4 is set on the 17th update. A digit read in the same update still
                // runs below, and its setState overrides that.
                if (dropTimer-- < 0) {
                    setState(4);
                }
                int j = getKeyIndex();
                if (0 <= j) {
                    // A first digit of 0 is not multiplied, so typing 0 then 7 gives 7.
                    if (0 < cursor)
                        cursor *= 10;
                    cursor += j;

                    if (isTargetReached()) {
                        setState(3);
                    } else {
                        setState(4);
                    }
                    canvas.setHighlights(-1, 262143);
                }
                break;

            case 3: // '\003'
            case 4: // '\004'
                // The mark stays for 21 updates and the answer is recorded on the 22nd, because
                // frameCount is compared before it is incremented.
                if (20 < frameCount++) {
                    recordAnswer(3 == state);
                    if (isComplete()) {
                        setState(5);
                    } else {
                        setState(0);
                    }
                }
                break;

            case 5: // '\005'
                return false;
        }
        return true;
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                paintStack(g);
                break;

            case 2:
            case 1:
                paintStack(g);
                paintStatus(g);
                break;
            case 3:
            case 4:
                paintStack(g);
                paintStatus(g);

                sprites[0].update();
                sprites[0].paint(g, screenWidth / 2 + 20, panelY - 16);
                break;


            case 5:
                paintStack(g);
                break;
        }
    }

    private void paintStatus(Graphics g) {
        blockSprites[50].update();
        blockSprites[50].paint(g, (screenWidth - getHorizontalGap(blockSprites[50])) / 2 - 20, panelY - 6 - getVerticalGap(blockSprites[50]));
        // The typed number appears only after the panel's animation step completes and something
        // has been typed.
        if (blockSprites[50].isTickComplete() && 0 <= cursor) {
            int k = 0;
            glyphSpacing = k;
            fontIndex = k;
            paintNumber(g, cursor, k + (screenWidth - getHorizontalGap(blockSprites[50])) / 2 - 20 + 13, k + panelY - getVerticalGap(blockSprites[50]));
        }
    }

    public final void setState(int i) {
        switch (i) {
            case 0: // '\0'
                flushCanvas();
                resetStartTime();
                buildStack(position);
                break;

            case 1: // '\001'
                // The panel animation restarts on every entry to state 1, including after the
                // entry is cleared in state 2.
                blockSprites[50].startSequence(1, false);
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
        state = i;
    }

    private void buildStack(int i) {
        // Row layout of rowCosts: [0] levels, [1] rows, [2] lanes, and [3] and [4] bound the block
        // count.
        target = randomInRange(Levels.rowCosts[i][3], Levels.rowCosts[i][4]);
        occupancy = randomOccupancy(Levels.rowCosts[i][1], Levels.rowCosts[i][0], Levels.rowCosts[i][2], target);
        cursor = -1;
        // Only the first target sprites are reset, which are exactly the ones paintStack uses, one
        // per filled cell.
        for (int j = 0; j < target; j++) {
            blockSprites[j].startSequence(0, true);
            rowCounters[0][j] = 0;
            // Each block starts between screenHeight and screenHeight + 60 px above its place, so
            // the blocks land at different times.
            rowCounters[1][j] = -randomInRange(screenHeight, screenHeight + 60);
        }
    }

    private void paintStack(Graphics g) {
        int index = 0;
        int startY = panelY - 40 + 0;
        for (int i = 0; i < occupancy.length; i++) {
            // Rows and lanes run from high index to low so that blocks further back are painted
            // first and nearer ones overdraw them.
            for (int j = occupancy[i].length - 1; 0 <= j; j--) {
                for (int l = occupancy[i][j].length - 1; 0 <= l; l--) {
                    if (occupancy[i][j][l]) {
                        blockSprites[index].update();
                        if (rowCounters[1][index] < 0) {
                            rowCounters[0][index]++;
                            // Falling speeds up with each step: the offset grows by 9, then 19,
                            // then 29 px, because 98 * step / 10 is truncated.
                            rowCounters[1][index] += (int) ((long) ((98 * rowCounters[0][index])) / 10);

                            if (0 <= rowCounters[1][index]) {
                                // A block that reaches or passes its place snaps to offset 0 and
                                // switches to looping sequence 1.
                                rowCounters[1][index] = 0;
                                blockSprites[index].startSequence(1, true);
                            }
                        }
                        // An isometric projection: rows step 18 px left and lanes 18 px right,
                        // both rising 9 px, and levels rise 22 px. Level 1, row 0, lane 2 sits at
                        // x = screenWidth / 2 + 18 and y = startY - 40.
                        int x = 0 - 18 + screenWidth / 2 + -j * 18 + l * 18;
                        int y = startY
                                - (i * 22 + j * 9 + l * 9)
                                + rowCounters[1][index];
                        blockSprites[index].paint(g, x, y);
                        index++;
                    }
                }
            }
        }
        drawHud(g);
    }

    private boolean isTargetReached() {
        if (target == cursor)
            return true;
        return false;
    }

    private void paintNumber(Graphics g, int number, int j, int k) {
        int l = 0;
        // Negative numbers draw nothing; two-digit numbers put their digits 5 px either side of j.
        if (l <= number) {
            if (number < 10) {
                drawDigit(g, number, j, k, 20);
            } else {

                drawDigit(g, number / 10, (l - 5) + j, k, 20);
                drawDigit(g, number % 10, (l + 5) + j, k, 20);
            }
        }
    }

    private boolean[][][] randomOccupancy(int width, int height, int depth, int count) {
        // Counts the cells that must be emptied so that exactly target blocks stay.
        int remaining = width * height * depth - target;
        boolean[][][] grid = new boolean[height][width][depth];
        for (int level = 0; level < height; level++) {
            for (int row = 0; row < width; row++) {
                for (int lane = 0; lane < depth; lane++) {
                    grid[level][row][lane] = true;
                }
            }
        }

        // The corner at level 0, row 0, lane 0 is always the first cell emptied.
        grid[0][0][0] = false;
        remaining--;

        while (0 != remaining) {
            for (int level = 0; level < height; level++) {
                for (int row = 0; row < width; row++) {
                    // Coin flips on each row and each lane make each pass empty a random subset of
                    // the cells that qualify.
                    if (0 != randomIndex(2)) {
                        for (int lane = 0; lane < depth; lane++) {
                            if (0 != randomIndex(2)) {
                                int topEdge;
                                // A cell may be emptied only if it is on the top level or the cell
                                // above is empty, it is in row 0 or the previous row's cell is
                                // empty, and it is in lane 0 or the previous lane's cell is empty.
                                if (height - 1 != level && (level + 1 >= height || grid[level + 1][row][lane])) {
                                    topEdge = 0;
                                } else {
                                    topEdge = 1;
                                }
                                int sideEdge;
                                if (0 != row && (0 > row - 1 || grid[level][row - 1][lane])) {
                                    sideEdge = 0;
                                } else {
                                    sideEdge = 1;
                                }

                                int depthEdge;
                                if (0 != lane && (0 > lane - 1 || grid[level][row][lane - 1])) {
                                    depthEdge = 0;
                                } else {
                                    depthEdge = 1;
                                }

                                if (grid[level][row][lane] && 0 != topEdge && 0 != sideEdge && 0 != depthEdge) {
                                    grid[level][row][lane] = false;
                                    remaining--;
                                    // Returning here stops as soon as the count is met, even in
                                    // the middle of a pass.
                                    if (0 == remaining)
                                        return grid;
                                }
                            }
                        }
                    }
                }
            }
        }
        return grid;
    }

    public final void release() {
        // The fields are dropped before sprite sets 17 and 21 are released, so no sprite
        // references stay in this scene.
        blockSprites = null;
        occupancy = null;
        rowCounters = null;

        Sprite.releaseSprite(17);
        Sprite.releaseSprite(21);
        Sprite.refreshImages();
        System.gc();
    }
}
