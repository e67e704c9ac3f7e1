/*
 * Runs a scrolling arithmetic puzzle round. A grid three cells wide is filled with random add,
 * subtract-or-add and multiply cells, and some cells are closed so that an open path climbs from
 * the start row. The board scrolls down while the player steers a cursor up through it, and each
 * newly entered cell changes a running target. When the cursor nears the bottom panel or reaches
 * the answer row, the player types digits that must equal the target before a countdown runs out.
 * update drives the states (0 builds a level, 7 steers and scrolls, 1 and 2 take the answer, 3 and
 * 4 show success or failure, 5 ends), setState does each state's entry work, and paint draws what
 * the current state needs.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen2 extends GameBase
{
	/**
	 * scrollOffset is in hundredths of a pixel, since drawBoard and getCursorY divide it by 100,
	 * so 2400 is one 24-pixel row. cursorCol runs 0 to 2, and cursorRow counts up from the start
	 * row 0.
	 */
	private int	scrollOffset, cursorCol, cursorRow;

	private int[][]	cells; //< [0]: operation kind, [1]: value, [2]: selected, [3]: open

	/**
	 * Counts ticks spent in state 3 or 4; the result is recorded once this passes 20.
	 */
	private int	waitTicks = 0;

	private Sprite[]	cellSprites;
	private Sprite		selectorSprite;
	private Sprite		tileSprite;

	/**
	 * countdown limits answer entry in state 2. moveCount counts cells applied by applyCell, and
	 * pendingCount is the number of open play cells; both go to recordResult.
	 */
	private int	countdown, moveCount, pendingCount;

	public final void init( GameFlowScreen flow, BitmapFont font, BitmapFont titleFont,
							SoundPlayer soundPlayer, int screenWidth, int screenHeight )
	{
		super.init( flow, font, titleFont, soundPlayer, screenWidth, screenHeight );

		setChoicesAndRounds( 5, 5 );
		setScoreRange( 700, 2800 );

		// Strip tile that drawBackground repeats across the panel edge.
		tileSprite = flow.createSprite( 21, 39 );
		tileSprite.startSequence( 39, false );

		// Builds the first level; update moves on to state 7 on its first call.
		setState( 0 );
	}

	public final boolean update()
	{
		switch (state)
		{
		case 0:
			setState(7);
			break;

		case 1:
		{
			canvas.setHighlights(-1, 262143);
			// Key mask 262144 clears the typed answer back to -1, which drawCounter shows as
			// empty.
			if (isKeyDown(262144)) {
				cursor = -1;
				break;
			}
			final int key = getKeyIndex();
			if ( 0 <= key )
			{
				// Worked: cursor -1 and key 4 gives 0, then 4; a later 2 in state 2 gives 4*10+2 =
				// 42. A typed 0 stays 0, so the next digit replaces it.
				if (-1 == cursor) cursor = 0;
				if ( 0 < cursor ) cursor *= 10;
				cursor += key;
				if (isTargetReached()) {
					setState(3);
					break;
				}

				// The countdown starts at the first digit and is not reset by later digits.
				countdown = 15;
				setState(2);
			}
			break;
		}

		case 2:
		{
			canvas.setHighlights(262149, 262143);
			if (isKeyDown(262144)) {
				cursor = -1;
				setState(1);
				break;
			}

			// Post-decrement means checks at 15 down to 0 pass, so state 2 fails on its 17th tick.
			if (countdown-- < 0) {
				setState(4);
			}

			final int key = getKeyIndex();
			if ( 0 <= key )
			{
				if ( 0 < cursor ) cursor *= 10;
				cursor += key;
				if (isTargetReached()) {
					setState(3);
				} else if (target < cursor) {
					setState(4);
				}
				canvas.setHighlights(-1, 262143);
			}
			break;
		}

		case 3:
		case 4:
			// waitTicks is zeroed on entry to 3 or 4, so the result is recorded on the 22nd tick,
			// with state 3 counting as success.
			if ( 20 < waitTicks++ ) {
				recordResult( 3 == state, moveCount, pendingCount );
				if (isComplete()) {
					setState(5);
					break;
				}
				setState(0);
			}
			break;

		case 5:
			// false tells the caller this screen has finished.
			return false;

		case 7:
			handleInput();
			break;

		}

		return true;
	}


	public final void paint( Graphics g )
	{
		switch (state)
		{
		case 0:
			drawHud(g);
			return;

		case 1:
		case 2:
			drawBoard(g);
			return;

		case 3:
		case 4:
			drawBoard(g);
			// sprites[0] plays the success or failure sequence that setState started.
			sprites[0].update();
			sprites[0].paint(g, screenWidth /2, screenHeight /2);
			return;

		case 5:
			return;

		case 7:
			drawBoard(g);
			break;
		}
	}

	public final void setState(int newstate)
	{
		switch (newstate)
		{
		case 0:
			flushCanvas();
			resetStartTime();

			buildLevel(position);
			target = 0;
			cursor = -1;
			break;


		case 1:
			// Entering answer input swaps cell sequences: 1 and 3 (used cells, from applyCell) go
			// to 2, open cells go from 5 to 6, closed cells from 13 to 14, and the start cell goes
			// to 18.
			for ( int s = 0; s < cellSprites.length; s++ )
			{
				if ( 1 == cellSprites[s].sequenceId ||
					 3 == cellSprites[s].sequenceId )
					cellSprites[s].startSequence( 2, false );
				if ( 5 == cellSprites[s].sequenceId )
					cellSprites[s].startSequence( 6, false );
				if ( 13 == cellSprites[s].sequenceId )
					cellSprites[s].startSequence( 14, false );
				cellSprites[0].startSequence( 18, false );
			}
			cursor = -1;
			break;

		case 3:
			waitTicks = 0;
			sprites[0].startSequence( 0, false );
			break;

		case 4:
			canvas.vibrate2();
			waitTicks = 0;
			sprites[0].startSequence( 3, false );
			break;

		case 5:
			stampEndTime();
			break;

		case 7:
			target = 0;
			break;
		}

 		state = newstate;
	}

	private void buildLevel(int level)
	{
		scrollOffset = 0;
		cursorCol = 1;
		cursorRow = 0;
		moveCount = 0;
		pendingCount = 0;

		// stageParams[1] play rows plus a start row and an answer row, three cells each; 4 play rows
		// give 18 cells.
		cells = new int [ Levels.stageParams[level][1] *3 + 6 ][4];

		// Generated cells fill from cell 3 in the order add, kind 1, multiply. Their counts come
		// from stageParams[2..4] and their value ranges from [5..10]. Any unfilled cell keeps kind
		// 0 and value 0.
		int c = 3;

		for ( int i = 0; i < Levels.stageParams[level][2]; ++i, ++c )
		{
			if ( cells.length <= c ) break;

			cells[c][2] = 0;
			cells[c][0] = 0;
			cells[c][1] = randomInRange( Levels.stageParams[level][5], Levels.stageParams[level][6] );
		}
		for ( int i = 0; i < Levels.stageParams[level][3]; ++i, ++c )
		{
			if ( cells.length <= c ) break;

			cells[c][2] = 0;
			cells[c][0] = 1;
			cells[c][1] = randomInRange( Levels.stageParams[level][7], Levels.stageParams[level][8] );
		}
		for ( int i = 0; i < Levels.stageParams[level][4]; ++i, ++c )
		{
			if ( cells.length <= c ) break;

			cells[c][2] = 0;
			cells[c][0] = 2;
			cells[c][1] = randomInRange( Levels.stageParams[level][9], Levels.stageParams[level][10] );
		}
		// Every cell starts open. The pattern walk below closes cells only in play rows, so the
		// start and answer rows stay open.
		for ( int i = 0; i < cells.length; ++i )
			cells[i][3] = 1;

		shuffleRows(cells, 3, cells.length - 4);

		// Patterns 0, 1 and 2 leave only column 0, 1 or 2 open, 3 closes column 2, 4 closes column
		// 0, and 5 closes nothing. The first play row draws from {1, 3, 4}, and each of these
		// keeps column 1 open, so the fixed entry at column 1 is always open.
		int cc = randomIndex(3);
		int lastPattern = 1;

		// Row k lists the patterns that keep column k open, so after a single-column row the next
		// row still connects.
		final int ccc[][] = { { 1, 3, 4 },
							  { 0, 3, 5 },
							  { 2, 4, 5 } };

		cc = ccc[0][cc];

		// walk the rows and close cells so that an open path remains
		for ( int i = 3; i < cells.length - 3; i += 3 )
		{
			// True for the play row before the last one. The choice made there forces the final
			// play row to a single open column. With 4 play rows, cells has 18 entries and this is
			// i = 9.
			boolean lastRow = ( i == cells.length - 6 - 3 );
			final int prev = lastPattern;
			lastPattern = cc;
			switch (cc)
			{
			case 0:
				cells[i +1][3] = 0;
				cells[i +2][3] = 0;
				cc = ccc[1][randomIndex(3)];
				if (lastRow) cc = 0;
				break;
			case 1:
				cells[i][3] = 0;
				cells[i +2][3] = 0;
				cc = ccc[0][randomIndex(3)];
				if (lastRow) cc = 1;
				break;
			case 2:
				cells[i][3] = 0;
				cells[i +1][3] = 0;
				cc = ccc[2][randomIndex(3)];
				if (lastRow) cc = 2;
				break;

			case 3:
				cells[i +2][3] = 0;
				// Columns 0 and 1 are open. If the path came up in column 0, it goes on in column
				// 1 through pattern 1 or 4; otherwise it continues in column 0.
				cc = (0 == prev ? (0 == randomIndex(2) ? 1 : 4) : 0);
				if (lastRow && 4 == cc) cc = 1;
				break;
			case 4:
				cells[i][3] = 0;
				cc = (2 == prev ? (0 == randomIndex(2) ? 1 : 3) : 2);
				if (lastRow && 3 == cc) cc = 1;
				break;

			case 5:
				// Pattern 5 is only reached after 0 or 2, so the path crosses to the opposite
				// side.
				cc = 0 == prev ? 2 : 0;
				break;
			}

		}

		cellSprites = new Sprite [ cells.length ];
		for ( int i = 0; i < cellSprites.length; ++i )
		{
			cellSprites[i] = canvas.createSprite( 21, 0 );
			// Open cells start sequence 5 and are counted; closed cells start sequence 13.
			if ( 1 == cells[i][3] ) {
				cellSprites[i].startSequence( 5, false );
				pendingCount++;
			} else {
				cellSprites[i].startSequence( 13, false );
			}
		}
		// cellSprites[0] is drawn by drawStart and [1] by drawCounter. [2] loops as the
		// cursor-cell background in drawSelected.
		cellSprites[0].startSequence(17, false);
		cellSprites[1].startSequence(17, false);
		cellSprites[2].startSequence(11, true);
		selectorSprite = canvas.createSprite(21, 32);
		selectorSprite.startSequence(32, true);

		// Removes the six start and answer cells, which are always open.
		pendingCount -= 6;
	}

	private void advanceRow()
	{
		// Acts only from the start row. Once the start sprite finishes, the cursor steps into row
		// 1 column 1, which buildLevel keeps open, and applies that cell.
		if (0 != cursorRow) return;

		final int level = position;
		final int index = (cursorRow +1) *3 + cursorCol;
		if ( cursorRow < Levels.stageParams[level][1] + 1 &&
			 1 == cells[index][3] )
		{
			++cursorRow;
		}

		applyCell(cursorRow *3 + cursorCol);
	}


	private void drawBoard(Graphics g)
	{
		g.setClip(0, 0, screenWidth, panelY);

		final int level = position;
		final int scroll = (scrollOffset / 100);

		// The board is 132 px wide: three 40-px cells 46 px apart (2*46+40 = 132), centred. Row 0
		// sits at screenHeight-100 plus scroll, and each row is 24 px higher.
		int x = (screenWidth -132) / 2, y = (screenHeight -100) + scroll;

		for ( int i = 0; i < cells.length; ++i )
		{
			final int cx = x + (46 * (i %3));
			final int cy = y - (24 * (i /3));

			final boolean on = (cursorCol == i %3) && (cursorRow == i /3);
			final boolean op = ( 1 == i %3 ) && ( 1 == i /3 );

			// The start row is drawn once, at its middle cell, across the full width.
			if ( 0 == i / 3 )
			{
				if ( 1 == i )
				{
					drawStart( g, on, x, cy, 132, 20 );
				}
				continue;
			}

			if ( Levels.stageParams[level][1] < i /3 )
			{
				if ( cells.length -2 == i )
				{
					// answer row
					int py = cy;
					// In states 1 to 4, the answer row is pinned above the panel instead of
					// scrolling.
					if (isActiveState()) py = panelY -40;
					drawCounter( g, on, x, py, 132, 20 );
				}
				continue;
			}

			if ( 1 == cells[i][3] )
			{
				if ( 1 == cells[i][2] ){
					// The cell kind goes to drawSelected's xx and its value to op.
					drawSelected(g, i, on, op, cells[i][0], cells[i][1], cx, cy, 40, 20);
				} else if (cursorRow +1 < i / 3){
					drawSlot( g, i, on, 3, cx, cy, 40, 20 );
				} else {
					drawSlot( g, i, on, cells[i][0], cx, cy, 40, 20 );
				}
			} else {
				drawSlotAt( g, i, on, cx, cy, 40, 20 );
			}
		}

		final int px = screenHeight -40;
		drawBackground(g, px);

		g.setClip(0, 0, screenWidth, screenHeight);

		drawHud(g);
	}

	private boolean isActiveState()
	{
		return ( 1 == state ||
				 2 == state ||
				 3 == state ||
				 4 == state );
	}


	private void handleInput()
	{
		final int level = position;

		if ( isKeyDown( 4098 ) )
		{
			final int index = ((cursorRow) *3 + (cursorCol -1));
			if ( 1 == cells[index][3] )
			{
				--cursorCol;
				if ( cursorCol < 0 ) cursorCol = 0;
				applyCell(cursorRow *3 + cursorCol);
			}
		}

		if ( isKeyDown( 16392 ) )
		{
			final int index = ((cursorRow) *3 + (cursorCol +1) );
			if (1 == cells[index][3])
			{
				++cursorCol;
				if ( 3 <= cursorCol ) cursorCol = 2;
				applyCell(cursorRow *3 + cursorCol);
			}
		}

		if ( isKeyDown( 1028 ) )
		{
			final int index = ((cursorRow +1) *3 + cursorCol );
			System.out.println( "up: " + index + ", " + cursorRow + ", " + (Levels.stageParams[level][1] +1) + ", " + cells[index][3] );

			if ( cursorRow < Levels.stageParams[level][1] + 1 &&
				 1 == cells[index][3] ) {
				++cursorRow;
				final int y = getCursorY();
				// When the cursor row comes within 24 px of the top, the board shifts down a full
				// row.
				if ( y < 24 ) {
					scrollOffset += 2400;
				}
			}

			// Runs even when the move was blocked; applyCell ignores cells already used.
			applyCell(cursorRow *3 + cursorCol);
		}

		// Row 0 and the answer row act as single cells, so the column is forced to the middle.
		if ( 0 == cursorRow ) {
			cursorCol = 1;
		}

		if ( Levels.stageParams[level][1] < cursorRow ) {
			cursorCol = 1;
		}

		// The board scrolls by stageParams[0] hundredths of a pixel per tick until the cursor
		// reaches the panel or the last row. Then the round fails if the cursor is still at row 1
		// column 1, and otherwise answer entry begins.
		if ( (screenHeight -40) > getCursorY() +20
			 && cursorRow != (cells.length / 3) -1 )
		{
			scrollOffset += Levels.stageParams[level][0];
		}
		else if ( 1 == cursorRow && 1 == cursorCol )
		{
			setState( 4 );
		}
		else
		{
			setState( 1 );
		}

		if ( null != cellSprites && null != cellSprites[0] &&
			 cellSprites[0].isTickComplete() )
		{
			advanceRow();
		}
	}

	private void applyCell(final int index)
	{
		// The start row (cells 0 to 2) is skipped, and [2] marks a cell used, so each cell changes
		// target at most once.
		if ( 2 < index && 0 == cells[index][2] )
		{
			cells[index][2] = 1;
			switch ( cells[index][0] )
			{
			case 0:
				target += cells[index][1];
				break;
			case 1:
				// Worked: with target 7 and value 3, the cell turns into an add and target becomes
				// 10; with target 12 it becomes 9.
				if ( target <= 9 ) {
					cells[index][0] = 0;
					target += cells[index][1];
				} else {
					target -= cells[index][1];
				}
				break;
			case 2:
				target *= cells[index][1];
				break;
			}
			// Sequence 3 marks the cell as used; setState(1) later moves it to 2.
			cellSprites[index].startSequence(3, false);
			moveCount++;
		}
	}

	private void drawStart(Graphics g, boolean selected, int x, int y, int w, int h)
	{
		cellSprites[0].update();
		cellSprites[0].paint(g, (x - cellSprites[0].getFrameOffsetX()) +0, y);
		// Anchor 17 is Graphics.HCENTER | Graphics.TOP, centring the text over the row.
		if (7 == state && cellSprites[0].isTickComplete())
			largeFont.drawString(g, GameScreen2.getText(851956), x + (w /2) +0, y + 2, 17);
	}


	private void drawCounter(Graphics g, boolean selected, int x, int y, int w, int h)
	{
	    y -= 6;

		cellSprites[1].update();
		cellSprites[1].paint(g, (x - cellSprites[1].getFrameOffsetX()) +0, y);
		if (cellSprites[1].isTickComplete())
			largeFont.drawString(g, GameScreen2.getText(851955) + ": " + (-1 == cursor ? "" : String.valueOf(cursor)),
							 x + (w /2) +0, y + 2, 17);
	}


	private void drawSlot(Graphics g, int index, boolean selected, int op, int x, int y, int w, int h)
	{
		cellSprites[index].update();
		cellSprites[index].paint(g, x, y);
	}

	private void drawSlotAt(Graphics g, int index, boolean selected, int x, int y, int w, int h)
	{
		cellSprites[index].update();
		cellSprites[index].paint(g, x, y);
	}

	private void drawSelected(Graphics g, int index, boolean selected, boolean opaque, int xx,
							  int op, int x, int y, int w, int h)
	{
		if ( selected )
		{
			// Only while steering does the cursor cell show cell 2's looping background, the
			// selector and its number.
			if( 7 == state ) {
				fontIndex = 0;
				glyphSpacing = 2;
				cellSprites[2].update();
				cellSprites[2].paint(g, x, y);
				selectorSprite.update();
				selectorSprite.paint(g, x, y);
				drawNumber(g, opaque, valueWidth(xx), op, x +13, y +6);
			} else {
				fontIndex = 0;
				glyphSpacing = 0;
				cellSprites[index].update();
				cellSprites[index].paint(g, x, y);
			}
		} else {
			fontIndex = 0;
			glyphSpacing = 0;
			cellSprites[index].update();
			cellSprites[index].paint(g, x, y);
			if (7 == state)
				drawNumber(g, opaque, valueWidth(xx), op, x +13, y +6);
		}
	}

	/**
	 * Maps the cell kind to the glyph index that drawNumber draws before the value.
	 */
	private int valueWidth(int index)
	{
	    switch (index)
	    {
	    case 0:
	        return 12;
	    case 1:
	        return 11;
	    case 2:
	        return 13;
	    default:
	        return 10;
	    }
	}

	private void drawNumber(Graphics g, boolean selected, int opwidth, int operation, int x, int y)
	{
		// Worked: kind 2 with value 7 draws glyph 13 at x-5 and digit 7 at x+5. A value of 0
		// always uses glyph 12, and only value%10 is shown. When selected is true (row 1 column
		// 1), only the digit is drawn.
		if ( 0 == operation ) opwidth = 12;

		if (selected)
		{
			drawDigit(g, operation %10, x, y, 20);
			return;
		}

		drawDigit(g, opwidth, x -5, y, 20);
		drawDigit(g, operation %10, x +5, y, 20);
	}

	private int getCursorY()
	{
		// Worked: with screenHeight 320, scrollOffset 2400 and cursorRow 3, this gives 220 + 24 -
		// 72 = 172.
		return ( (screenHeight -100) + (scrollOffset / 100) ) - (cursorRow *24);
	}

	private boolean isTargetReached()
	{
		if (target == cursor) return true;
		return false;
	}

	public final void release()
	{
		cells = null;
		cellSprites = null;
		// Sprite set 21 holds every sprite this screen created, so it is released before
		// super.release.
		Sprite.releaseSprite(21);
		Sprite.refreshImages();

		super.release();
	}

	private void drawBackground(Graphics g, int y)
	{
	    final int dx = tileSprite.getBoundsWidth();
	    // Repeats the tile from x 0 to screenWidth in steps of its width.
	    for (int x = 0; x < screenWidth; x += dx)
	    	tileSprite.paint(g, x, y);
	}
}
