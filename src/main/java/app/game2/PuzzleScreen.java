package app.game2;

import javax.microedition.lcdui.Graphics;

/**
  Class for the game screen, puzzle kind.
 */
public final class PuzzleScreen
	extends GameBase
{
	/* ----------------------------------------------------------------------
	   member variables
	---------------------------------------------------------------------- */
	private int positions[];		// the current positions of all parts
	private int startPosition;		// the rail where the path starts
	private int curPosition;		// the current selection

	private Sprite railSprites[];

/**
 * Initialize for the game.
 *
 * @param code the "parent" controlling code, call-backs
 * @param lFont the large bitmap font for the title
 * @param mFont the medium bitmap font for rounds
 * @param splayers the sound players
 * @param screenWidth screen width
 * @param screenHeight screen height
 */
public final void init(GameFlowScreen code, BitmapFont lFont, BitmapFont mFont,
					   SoundPlayer splayers, int screenWidth, int screenHeight)
{
	// call parent for basic initialization
	super.init(code, lFont, mFont, splayers, screenWidth, screenHeight);

	setChoicesAndRounds(15, 15);
	setScoreRange(575, 2000);

	// load some images for later use
	railSprites = new Sprite[8];
	for(int i = 0; i < railSprites.length; i++)
	{
		Sprite spr = code.createSprite(23, i);
		railSprites[i] = spr;
	}

	setState(0);
}

/**
 * Update of the puzzle game.
 *
 * @return true game continues to run, false game is over
 */
public final boolean update()
{
	switch(state)
	{
		case 0:
			// a new puzzle is laid out, wait for the choice
			setState(7);
			// The layout is built in setState(0), so this state only hands over to input.
			break;

		case 7:
			handleInput();
			break;

		case 3:
		case 4:
			// show feedback to the main input answer
			if(20 < frameCount++)
			{
				// Reached on the 22nd update after setState reset frameCount to 0; state 3 counts
				// as a right answer.
				recordAnswer(3 == state);
				if(isComplete())
					setState(5);
				else
					setState(0);
			}
			break;

		case 5:
			return(false);
	}

	return(true);
}

/**
 * Painting the puzzle game.
 *
 * @param g the graphics object for the painting
 */
public final void paint(Graphics g)
{
	switch(state)
	{
		case 0:
		case 1:
		case 3:
		case 4:
		case 6:
		case 7:
			drawBoard(g);
			break;

		case 5:
			break;
	}

	return;
}

/**
 * Set the current state for the puzzle.
 *
 * @param newState the state to go to
 */
public final void setState(int newState)
{
	switch(newState)
	{
		case 0:
			// lay out a puzzle
			flushCanvas();
			resetStartTime();
			// position is the difficulty index into Levels.levelLayouts.
			initPositions(position);
			break;

		case 3:
			// right answer
			frameCount = 0;
			sprites[0].startSequence(0, false);
			break;

		case 4:
			// wrong answer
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
 * Initialize the puzzle with random parts.
 *
 * @param pos the position, telling the game difficulty
 */
private void initPositions(int pos)
{
	// create the target puzzle solution
	positions = new int[Levels.levelLayouts[pos][0]];

	// if we get a too simple, even solution, we try again
	for(int i = 0; i < 100; i++)
	{
		// If all 100 tries fail, the layout, start and target from the last try stay in use.
		if(buildPositions(pos))
			break;
	}

	// start the selection at the first rail
	curPosition = 0;

	flushCanvas();

	return;
}

/**
 * Build the positions from a suggested answer.
 *
 * @param pos the position, telling the game difficulty
 * @return true if a start rail with the wanted number of crossings was found
 */
private boolean buildPositions(int pos)
{
	// create the target puzzle solution
	for(int i = 0; i < positions.length; i++)
	{
		// Each cross rail joins rail p and p+1, so values run from 0 to rails-2; 4 rails and 6
		// lines give 0,1,2,0,1,2 before the shuffle. At least 2 rails are needed.
		positions[i] = i % (Levels.levelLayouts[pos][2] - 1);
	}

	// shuffle a lot, and we have a level to solve
	shuffle(positions);

	// make a number of crossings
	int cross = Levels.levelLayouts[pos][0] - Levels.levelLayouts[pos][1];

	// calculate where the final position planket, the target must be placed
	for(int start = 0; start < Levels.levelLayouts[pos][2]; start++)
	{
		// The path moves right at a cross rail starting on its rail and left at one ending on it.
		// matched counts the crossings taken, and the first start with exactly levelLayouts[pos][0] -
		// levelLayouts[pos][1] crossings is kept.
		int targetPos = start;
		int matched = 0;

		for(int i = 0; i < positions.length; i++)
		{
			if(targetPos == positions[i])
			{
				// we track a found number
				targetPos++;
				matched++;
			}
			else if(targetPos == positions[i] + 1)
			{
				// we track a found number
				targetPos--;
				matched++;
			}
		}

		// Set on every pass, so a failed build leaves the last rail tried as the start.
		startPosition = start;
		target = targetPos;

		// if we found a useful level, we continue
		if(cross == matched)
			return(true);
	}

	return(false);
}

/**
 * Draw the puzzle board.
 *
 * @param g the graphics object for the painting
 */
private void drawBoard(Graphics g)
{
	// draw the rails on which we build
	int railGap = (screenWidth - 60) / (Levels.levelLayouts[position][2] - 1);
	// Rails run from y 50 to screenHeight-50, and the outer rails sit 30 px in from each side: a
	// width of 240 with 4 rails gives x = 30, 90, 150, 210.
	int railHeight = screenHeight - 100;
	int x = 0, y = 0;
	int i;

	// draw vertical rails
	g.setColor(255);

	for(int rail = 0; rail < Levels.levelLayouts[position][2]; rail++)
	{
		x = 30 + railGap * rail;
		y = 0;
		drawTicks(g, x, 50, railHeight);
	}

	// draw the horizontal lines
	int lineGap = railHeight / (positions.length + 1);

	// draw the horizontal cross rails
	g.setColor(255);

	// i stays 0, so line n is drawn at 50 + lineGap*(n+1) and no line touches a rail end; a height
	// of 320 with 6 lines gives lineGap 220/7 = 31.
	i = 0;
	for(int line = 0; line < positions.length; line++)
	{
		x = 30 + railGap * positions[line];
		y = 50 + lineGap * (line + i + 1);
		drawRail(g, x, y, railGap);
	}

	// draw floating answer marks, left and right
	railSprites[0].update();
	railSprites[1].update();
	railSprites[2].update();
	// Centres the cursor on the selected rail with an arrow 5 px to either side.
	x = 30 + railGap * curPosition - getHorizontalGap(railSprites[2]) / 2;
	y = 50 + railHeight;
	railSprites[0].paint(g, x - railSprites[0].getBoundsWidth() - 5, y);
	railSprites[2].paint(g, x, y);
	railSprites[1].paint(g, x + railSprites[2].getBoundsWidth() + 5, y);

	// see if further line drawing has to be made
	if(3 == state || 4 == state)
	{
		int srow = 0, slevel = 0;
		int level = 0;

		// follow the path from the start rail
		int prow = startPosition;

		// draw playfield at the set level
		canvas.setThemeAccent(g);

		// first vertical segment, down to the first line
		x = 30 + railGap * prow + 0;
		y = 50;
		g.drawLine(x, y, x, y + lineGap + 0);
		// Each segment is drawn twice, one pixel apart, to make a 2 px line.
		g.drawLine(x + 1, y, x + 1, y + lineGap + 0);

		// This follows the same stepping rule as buildPositions, so the drawn path ends on target.
		for(int part = 0; part < positions.length; part++)
		{
			if(prow == positions[part])
			{
				// cross over to the right
				i = prow;
				prow++;

				x = 30 + railGap * i + 0;
				y = 50 + lineGap * (part + 1);
				g.drawLine(x, y + 0, x + railGap, y + 0);
				g.drawLine(x, y + 1, x + railGap, y + 1);
			}
			else if(prow == positions[part] + 1)
			{
				// cross over to the left
				prow--;
				i = prow;

				x = 30 + railGap * i + 0;
				y = 50 + lineGap * (part + 1);
				g.drawLine(x, y + 0, x + railGap, y + 0);
				g.drawLine(x, y + 1, x + railGap, y + 1);
			}

			// vertical segment down to the next line
			x = 30 + railGap * prow + 0;
			y = 50 + lineGap * (part + 1);
			g.drawLine(x, y + 0, x, y + lineGap + 1 + 0);
			g.drawLine(x + 1, y + 0, x + 1, y + lineGap + 1 + 0);

			// keep pointers to last sprite shown
			srow = x + 1;
			// The bottom of the last vertical segment, where the marker is painted; with no cross
			// rails it stays at 0,0.
			level = y + lineGap + 1;
		}

		// paint the marker at the end of the path
		sprites[0].update();
		sprites[0].paint(g, srow, level);
	}

	// mark the start rail
	railSprites[3].update();
	x = 30 + railGap * startPosition - railSprites[3].getBoundsWidth() / 2 + 0;
	y = 50 - railSprites[3].getBoundsHeight() / 2 - 8;
	railSprites[3].paint(g, x, y);

	// draw the HUD
	drawHud(g);

	return;
}

/**
 * Draw one horizontal cross rail.
 *
 * @param g the graphics object for the painting
 * @param x drawing position
 * @param y drawing position
 * @param len the rail length
 */
private void drawRail(Graphics g, int x, int y, int len)
{
	x -= 2;
	y -= 2;

	// draw the rail
	railSprites[5].update();
	// Tiles repeat every image width until len is covered, so the last one may run past the end.
	for(int i = 0; i < len; i += railSprites[5].getBoundsWidth())
		railSprites[5].paint(g, x + i, y);

	// paint in both ends
	railSprites[7].update();
	railSprites[7].paint(g, x, y - 2);
	railSprites[6].update();
	railSprites[6].paint(g, x + len - 2 - 0, y - 2);
}

/**
 * Draw the vertical rail.
 *
 * @param g the graphics object for the painting
 * @param x drawing position
 * @param y drawing position
 * @param len the rail length
 */
private void drawTicks(Graphics g, int x, int y, int len)
{
	int i;

	x -= 2;
	y -= 2;

	railSprites[4].update();
	for(i = 0; i < len; i += railSprites[4].getBoundsHeight())
		railSprites[4].paint(g, x, y + i);

	return;
}

/**
 * Control by keypad keys.
 */
private void handleInput()
{
	// move left and right
	if(isKeyDown(16392))
	{
		// Moves wrap around at both outer rails. Only one key is handled per update, with the
		// right move checked first.
		curPosition++;
		if(Levels.levelLayouts[position][2] <= curPosition)
			curPosition = 0;

		railSprites[1].startSequence(1, false);
	}
	else if(isKeyDown(4098))
	{
		curPosition--;
		if(curPosition < 0)
			curPosition = Levels.levelLayouts[position][2] - 1;

		railSprites[0].startSequence(0, false);
	}

	// confirm the selection
	else if(isKeyDown(8224))
	{
		if(isAtTarget())
			setState(3);
		else
			setState(4);
	}

	return;
}

/**
 * Check whether the selected rail is where the path ends.
 *
 * @return true if the selection is the solution
 */
private boolean isAtTarget()
{
	if(target == curPosition)
		return(true);
	else
		return(false);
}

/**
 * Release all resources, images, sounds and arrays.
 */
public final void release()
{
	positions = null;

	railSprites = null;

	// 23 is the sprite set loaded in init.
	Sprite.releaseSprite(23);
	Sprite.refreshImages();

	// call parent releasing
	super.release();

	return;
}
}
