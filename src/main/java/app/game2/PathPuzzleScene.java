/*
 * Runs a path-tracing puzzle on a row-major grid of int cell flags. At each round's start,
 * searchPath picks an edge cell and runs a randomized depth-first search (findPath, explore) that
 * grows a self-avoiding chain of exactly Levels.scoreThresholds[position] cells; those cells are
 * opened and all others stay closed. During play, handleInput moves the cursor to one open,
 * unvisited neighbor at a time: tryMove records the exit direction in the cell being left, and
 * markVisited flags the cell entered. After a short result animation, update records the answer
 * and then either starts the next round or ends the scene.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;

/**
 * Grid puzzle grown from an edge cell: the player walks the cursor over open cells. The round is
 * won when the visited count reaches Levels.scoreThresholds[position] and lost when no move is left.
 */
public final class PathPuzzleScene extends GameBase
{
    /**
     * Head node of the chain explore found, or null; findPath clears it and searchDone before each
     * search, and explore sets both when the chain reaches the wanted length.
     */
    private Node foundNode;
    private boolean searchDone = false;
    /**
     * Counts explore calls across every search of this scene; it is only ever incremented here.
     */
    public int depth = 0;

    /**
     * One step of a candidate chain: next points to the step before it, so following next from the
     * head ends at the start cell.
     */
    private static final class Node
    {

        Node(int i, int j)
        {
            x = i;
            y = j;
        }

        int x;
        int y;
        Node next;
    }


    /**
     * Fills tile slots 0..6 from sprite set 28, starting sequence i on sprite i, then enters
     * STATE_TITLE so the first puzzle is built at once.
     */
    public final void init(GameFlowScreen game, BitmapFont fontStrip, BitmapFont numberFont, SoundPlayer audio, int width, int height)
    {
        super.init(game, fontStrip, numberFont, audio, width, height);
        setChoicesAndRounds(10, 10);
        setScoreRange(920, 2200);
        tileImages = new Sprite[14];
        for (int i = 0; i < 7; i += 1)
        {
            Sprite tile = game.createSprite(28, i);
            tileImages[i] = tile;
            tileImages[i].startSequence(i, true);
        }

        setState(0);
    }

    /**
     * Returns false only in state 5, which tells the caller all rounds are done. In STATE_READY,
     * isSolved is tested before isStuck because no move is left after the last cell is visited
     * either; in the other order a finished path would count as a loss. The pause compares before
     * it increments, so the answer is recorded on the 22nd update.
     */
    public final boolean update()
    {
        switch (state)
        {
            case STATE_TITLE:
                setState(STATE_READY);
                break;
            case STATE_READY:
                handleInput();
                if (isSolved())
                {
                    setState(STATE_CORRECT);
                } else if (isStuck())
                {
                    setState(STATE_WRONG);
                }
                break;
            case STATE_CORRECT:
            case STATE_WRONG:
                if (20 < frameCount++)
                {
                    recordAnswer(STATE_CORRECT == state);
                    if (isComplete())
                    {
                        setState(5);
                    } else
                    {
                        setState(STATE_TITLE);
                    }
                }
                break;
            case 5:
                return false;
        }
        return true;
    }

    public final void paint(Graphics g)
    {
        switch (state)
        {
            case STATE_TITLE:
                break;
            case STATE_READY:
                drawGrid(g);
                break;
            case STATE_CORRECT:
            case STATE_WRONG:
                drawGrid(g);
                sprites[0].update();
                sprites[0].paint(g, (screenWidth / 2) + 0, (screenHeight / 2) + 0);
                break;
            case 5:
                break;
        }
    }

    /**
     * Entering STATE_TITLE rebuilds the puzzle for the current position, which is why update
     * passes through it between rounds; the two result states reset the pause counter and start
     * result sequence 0 or 3.
     */
    public final void setState(int i)
    {
        switch (i)
        {
            default:
                break;
            case STATE_TITLE:
                flushCanvas();
                resetStartTime();
                searchPath(position);
                flushCanvas();
                break;
            case STATE_READY:
                flushCanvas();
                break;
            case STATE_CORRECT:
                frameCount = 0;
                sprites[0].startSequence(0, false);
                break;
            case STATE_WRONG:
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

    /**
     * Case 0 picks the left column, 1 the right column, 2 the top row and 3 the bottom row, with
     * the other coordinate random along that edge; the cursor starts on the same cell.
     */
    private void pickStart(int i)
    {
        switch (randomIndex(4))
        {
            default:
                break;
            case 0:
                startX = 0;
                startY = randomIndex(Levels.gridSizes[i][1]);
                break;
            case 1:
                startX = Levels.gridSizes[i][0] - 1;
                startY = randomIndex(Levels.gridSizes[i][1]);
                break;
            case 2:
                startX = randomIndex(Levels.gridSizes[i][0]);
                startY = 0;
                break;
            case 3:
                startX = randomIndex(Levels.gridSizes[i][0]);
                startY = Levels.gridSizes[i][1] - 1;
                break;
        }

        curX = startX;
        curY = startY;
    }

    /**
     * The flag array has rows times columns entries, indexed x + y * columns, and starts all zero.
     * Start cells are redrawn until findPath finds a chain of the threshold length from one of
     * them.
     */
    private void searchPath(int i)
    {
        cellFlags = new int[Levels.gridSizes[i][1] * Levels.gridSizes[i][0]];
        do
        {
            pickStart(i);

        } while (null == findPath(Levels.scoreThresholds[i], startX, startY));

        // The start counts as visited, so it is already one of the threshold cells that isSolved
        // counts.
        markVisited(curX, curY, cellFlags);
        // findPath runs a fresh shuffled search, so the opened cells come from this result, not
        // from the one that ended the loop.
        for (Node currentPathStep = findPath(Levels.scoreThresholds[i], startX, startY); null != currentPathStep; currentPathStep = currentPathStep.next)
        {
            // Opening keeps the visited bit set above, since setCellOpen rewrites only the low
            // four bits.
            setCellOpen(currentPathStep.x, currentPathStep.y, true, cellFlags);
        }
    }

    /**
     * Cells are 18 pixels, or 10 pixels with image indexes shifted by 7 when there are more than
     * 100 columns, and the grid is centered; for example, 9 columns on a 240-pixel screen start at
     * x = (240 - 162) / 2 = 39. Closed cells, and visited cells not yet left, use image 6; open
     * unvisited cells use image 0. The cursor image is painted after the loop so it sits on top.
     */
    private void drawGrid(Graphics g)
    {
        int cellWidth = 18;
        int cellHeight = 18;
        int imageBase = 0;
        int columns = Levels.gridSizes[position][0];
        int rows = Levels.gridSizes[position][1];
        if (100 < columns)
        {
            cellWidth = 10;
            cellHeight = 10;
            imageBase = 7;
        }

        int originX = (screenWidth - cellWidth * columns) / 2;
        int originY = (screenHeight - cellHeight * rows) / 2;
        int cursorX = 0;
        int cursorY = 0;

        for (int currentY = 0; currentY < rows; currentY += 1)
        {
            for (int currentX = 0; currentX < columns; currentX += 1)
            {
                int drawX = originX + cellWidth * currentX;
                int drawY = originY + cellHeight * currentY;

                if (this.curX == currentX && this.curY == currentY)
                {
                    cursorX = drawX;
                    cursorY = drawY;
                }

                if (isOpen(cellFlags[currentX + currentY * columns]))
                {
                    if (isVisited(cellFlags[currentX + currentY * columns]))
                    {
                        // Kinds 1..4 are the exit directions tryMove stores: 1 left, 2 right, 3
                        // up, 4 down.
                        switch (getCellKind(cellFlags[currentX + currentY * columns]))
                        {
                            default:
                                tileImages[6 + imageBase].update();
                                tileImages[6 + imageBase].paint(g, drawX, drawY);
                                break;
                            case 4:
                                tileImages[1 + imageBase].update();
                                tileImages[1 + imageBase].paint(g, drawX, drawY);
                                break;
                            case 2:
                                tileImages[3 + imageBase].update();
                                tileImages[3 + imageBase].paint(g, drawX, drawY);
                                break;
                            case 3:
                                tileImages[2 + imageBase].update();
                                tileImages[2 + imageBase].paint(g, drawX, drawY);
                                break;
                            case 1:
                                tileImages[4 + imageBase].update();
                                tileImages[4 + imageBase].paint(g, drawX, drawY);
                                break;
                        }
                    } else
                    {
                        tileImages[0 + imageBase].update();
                        tileImages[0 + imageBase].paint(g, drawX, drawY);
                    }
                } else
                {
                    tileImages[6 + imageBase].update();
                    tileImages[6 + imageBase].paint(g, drawX, drawY);
                }
            }
        }

        tileImages[5 + imageBase].update();
        tileImages[5 + imageBase].paint(g, cursorX, cursorY);
        drawHud(g);
    }

    /**
     * Handles at most one direction key per frame, tested in the order up, down, left, right.
     * tryMove writes the exit direction into the cell being left before the cursor moves, so that
     * cell can never be left again and drawGrid shows its direction.
     */
    private void handleInput()
    {
        if (isKeyDown(1028))
        {
            if (tryMove(curX, curY, 3, cellFlags))
            {
                curY--;
                markVisited(curX, curY, cellFlags);
                return;
            }
        } else if (isKeyDown(65552))
        {
            if (tryMove(curX, curY, 4, cellFlags))
            {
                curY++;
                markVisited(curX, curY, cellFlags);
                return;
            }
        } else if (isKeyDown(4098))
        {
            if (tryMove(curX, curY, 1, cellFlags))
            {
                curX--;
                markVisited(curX, curY, cellFlags);
                return;
            }
        } else if (isKeyDown(16392))
        {
            if (tryMove(curX, curY, 2, cellFlags))
            {
                curX++;
                markVisited(curX, curY, cellFlags);
            }
            return;
        }
    }

    /**
     * Every visited cell is either the start or was reached through canMove, which requires an
     * open cell, and the open cells number exactly the threshold, so equality means every open
     * cell has been visited.
     */
    private boolean isSolved()
    {
        int visitedCount = 0;

        for (int i = 0; i < cellFlags.length; i += 1)
        {
            if (isVisited(cellFlags[i]))
            {
                visitedCount++;
            }
        }

        int targetCount;
        if ((targetCount = Levels.scoreThresholds[position]) == visitedCount)
        {
            return true;
        }
        return false;
    }

    private boolean isStuck()
    {

        if (!canMove(curX, curY, 3, cellFlags) && !canMove(curX, curY, 4, cellFlags) && !canMove(curX, curY, 1, cellFlags) && !canMove(curX, curY, 2, cellFlags))
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the visited nibble, bits 8..11, to 1 while keeping the open bit and the exit direction.
     */
    private boolean markVisited(int x, int y, int[] cells)
    {

        cells[x + y * Levels.gridSizes[position][0]] = 256 | cells[x + y * Levels.gridSizes[position][0]] & 0xFFFFF0FF;
        return true;
    }

    private boolean isVisited(int value)
    {
        if (0 != (value & 0xf00))
            return true;
        return false;
    }

    private boolean isCellVisited(int i, int j, int[] ai1)
    {
        return isVisited(cellFlags[i + j * Levels.gridSizes[position][0]]);
    }

    private boolean isOpen(int value)
    {
        if (0 != (value & 1))
        {
            return true;
        }
        return false;
    }

    private boolean isCellOpen(int i, int j, int[] level)
    {
        return isOpen(cellFlags[i + j * Levels.gridSizes[position][0]]);
    }

    /**
     * Replaces the low four bits with the open flag, leaving the exit direction and visited bits
     * untouched.
     */
    private void setCellOpen(int x, int y, boolean open, int[] darr)
    {

        cellFlags[x + y * Levels.gridSizes[position][0]] = cellFlags[x + y * Levels.gridSizes[position][0]] & ~0xf;
        cellFlags[x + y * Levels.gridSizes[position][0]] |= open ? 1 : 0;
    }

    /**
     * Reads bits 4..7, where tryMove stores the exit direction; 0 means the cell has not been
     * left.
     */
    private int getCellKind(int value)
    {
        return 15 & value >> 4;
    }

    /**
     * On success, stores direction in bits 4..7 of the current cell; for example, a flag of 0x101
     * (visited, open) left to the right becomes 0x121.
     */
    private boolean tryMove(int i, int j, int direction, int[] level)
    {
        if (canMove(i, j, direction, level))
        {
            level[i + j * Levels.gridSizes[position][0]] = level[i + j * Levels.gridSizes[position][0]] & ~0xf0 | direction << 4;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * A move is refused when it would leave the grid, when the current cell already has an exit
     * direction, or when the neighbor is closed or already visited. Direction 1 is x - 1, 2 is x +
     * 1, 3 is y - 1 and 4 is y + 1.
     */
    private boolean canMove(int i, int j, int direction, int[] level)
    {
        if ((i - 1 < 0 && 1 == direction) || (Levels.gridSizes[position][0] == i + 1 && 2 == direction) || (j - 1 < 0 && 3 == direction) || (Levels.gridSizes[position][1] == j + 1 && 4 == direction) || 0 != (level[i + j * Levels.gridSizes[position][0]] & 0xf0))
        {
            return false;
        }
        if (1 == direction && !isCellOpen(i - 1, j, level))
        {
            return false;
        }
        if (2 == direction && !isCellOpen(i + 1, j, level))
        {
            return false;
        }
        if (3 == direction && !isCellOpen(i, j - 1, level))
        {
            return false;
        }
        if (4 == direction && !isCellOpen(i, j + 1, level))
        {
            return false;
        }
        if (1 == direction && isCellVisited(i - 1, j, level))
        {
            return false;
        }
        if (2 == direction && isCellVisited(i + 1, j, level))
        {
            return false;
        }
        if (3 == direction && isCellVisited(i, j - 1, level))
        {
            return false;
        }
        return (4 != direction || !isCellVisited(i, j + 1, level));
    }

    public final void release()
    {
        cellFlags = null;
        tileImages = null;
        Sprite.releaseSprite(28);
        Sprite.refreshImages();
        super.release();
    }

    private Sprite[] tileImages;
    /**
     * One int per cell: bit 0 open, bits 4..7 exit direction, bits 8..11 visited.
     */
    private int[] cellFlags;
    private int startX = 0;
    private int startY = 0;
    private int curX = 0;
    private int curY = 0;
    /**
     * Neighbor offsets in the order down, right, up, left, with y growing downward as in drawGrid;
     * explore tries them in shuffled order.
     */
    private final int[][] dirOffsets = new int[][] {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    private static final int STATE_TITLE = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_CORRECT = 3;
    private static final int STATE_WRONG = 4;


    /**
     * length is the wanted chain length and x, y the start cell. Returns the matching node, or
     * null when explore finds none.
     */
    private Node findPath(int length, int x, int y)
    {
        searchDone = false;
        foundNode = null;
        explore(new Node(x, y), length);
        return foundNode;
    }

    /**
     * Extends the chain at node by one free neighbor at a time, trying directions in shuffled
     * order so each search can give a different shape. For example, with i = 3 from (0,0): (0,0),
     * then (1,0), then (1,1) reaches three nodes, and the stored head is (1,1), with next (1,0)
     * and then (0,0). If no such chain exists, every branch is tried and foundNode stays null.
     */
    private void explore(Node node, int i)
    {
        depth++;
        if (searchDone) return;
        int j = countNodes(node);

        if (i == j)
        {
            foundNode = node;
            searchDone = true;
        }

        int ai[] =
                {
                        0, 1, 2, 3
                };

        shuffle(ai);
        for (int k = 0; k < 4; k++)
        {
            int x = node.x + dirOffsets[ai[k]][0];
            int y = node.y + dirOffsets[ai[k]][1];

            if (!isFreeCell(node, x, y))
            {
                continue;
            }

            Node step = new Node(x, y);
            step.next = node;
            explore(step, i);
        }
    }

    /**
     * A cell is free when it lies inside the grid and is not already in the chain, which keeps
     * chains self-avoiding.
     */
    private boolean isFreeCell(Node pathStart, int x, int y)
    {
        for (Node currentPathStep = pathStart; null != currentPathStep; currentPathStep = currentPathStep.next)
        {
            if (currentPathStep.x == x && currentPathStep.y == y)
            {
                return false;
            }
        }

        int maxScreenWidth = Levels.gridSizes[position][0] - 1;
        int maxScreenHeight = Levels.gridSizes[position][1] - 1;
        if (x >= 0 && y >= 0 && maxScreenWidth >= x && maxScreenHeight >= y)
        {
            return true;
        }
        return false;
    }

    /**
     * Walks next back to the start; it runs on every explore call.
     */
    private int countNodes(Node pathStart)
    {
        int nodeCount = 0;
        for (Node currentPathStep = pathStart; null != currentPathStep; currentPathStep = currentPathStep.next)
        {
            nodeCount++;
        }
        return nodeCount;
    }

}
