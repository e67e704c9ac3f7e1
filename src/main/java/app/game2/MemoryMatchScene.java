/*
 * Runs a memory-matching round on a grid of cards. setState(STATE_INIT) deals a grid for the
 * current position, and update passes through STATE_ENTRY into STATE_ACCEPT_INPUT, where
 * handleKeys moves a wrapping cursor and compares pairs of picks. Each card is a two-int row of
 * grid, shared by initGrid, drawGrid, handleKeys and allMatched. Matching every pair ends the
 * round as correct and any mismatched pair ends it as wrong. After a short feedback delay the
 * answer is recorded and either a new grid is dealt or statistics are reached.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;

public final class MemoryMatchScene extends GameBase {

	private static final int STATE_INIT = 0;
	private static final int STATE_CORRECT = 3;
	private static final int STATE_WRONG = 4;
	private static final int STATE_STATISTICS = 5;
	private static final int STATE_ENTRY = 6;
	private static final int STATE_ACCEPT_INPUT  = 7;

	/**
	 * Rows are cards in row-major order; [0] is the face id and [1] becomes 1 once the card is
	 * matched.
	 */
	private int[][] grid;
	private int cursorCol;
	private int cursorRow;
	/**
	 * Grid index of the pending first pick, or -1 when no card is waiting for its partner.
	 */
	private int firstPick;
	/**
	 * Its parity tells whether the next accepted pick opens or closes a pair.
	 */
	private int pickCount;

	private Sprite[] tiles;

	public final void init( GameFlowScreen aCanvas, BitmapFont aFontSmall, BitmapFont aFontLarge, SoundPlayer aSoundPlayer, int w, int h ) {
		super.init( aCanvas, aFontSmall, aFontLarge, aSoundPlayer, w, h );

		setChoicesAndRounds( 12, 12 );
		setScoreRange( 800, 2500 );

		// Sprites 5..24 are card faces, so face ids up to 19 stay inside this array.
		tiles = new Sprite[ 25 ];
		for ( int i = 0; i < tiles.length; ++i ) {
			tiles[ i ] = aCanvas.createSprite( 25, i );
		}
		tiles[ 1 ].startSequence( 1, true ); //cursor

		setState( STATE_INIT );
	}

	public final boolean update() {
		switch ( state ) {
		case STATE_ENTRY:
			setState( STATE_ACCEPT_INPUT );
			break;

		case STATE_INIT:
			setState( STATE_ENTRY );
			break;

		case STATE_ACCEPT_INPUT:
			handleKeys(); // check input to see if both cards are matched
			break;

		case STATE_CORRECT:
		case STATE_WRONG: // quick delay before next round begins
			// The post-increment keeps the feedback on screen for about 22 updates before the
			// answer is recorded.
			if ( 20 < frameCount++ ) {
				recordAnswer( STATE_CORRECT == state );
				if ( isComplete() ) {
					setState( STATE_STATISTICS );
				} else {
					setState( STATE_INIT );
				}
			}
			break;

		case STATE_STATISTICS:
			return false;

		}
		return true;
	}

	public final void paint( Graphics g ) {
		switch ( state ) {
		case STATE_ENTRY:
		case STATE_INIT:
			drawGrid( g );
			break;

		case STATE_ACCEPT_INPUT:
			drawGrid( g );
			break;

		case STATE_CORRECT:
		case STATE_WRONG:
			drawGrid( g );
			// update feedback sprites
			sprites[ 0 ].update();
			sprites[ 0 ].paint( g, (screenWidth / 2) + 0, screenHeight / 2 );
			break;
		}
	}

	public final void setState( int s ) {
		switch ( s ) {
		case STATE_INIT:
			flushCanvas();
			resetStartTime();
			initGrid( position );
			break;

		case STATE_CORRECT:
			frameCount = 0;
			sprites[ 0 ].startSequence( 0, false );
			break;

		case STATE_WRONG:
			canvas.vibrate2();
			frameCount = 0;
			sprites[ 0 ].startSequence( 3, false );
			break;

		case STATE_STATISTICS:
			stampEndTime();
			break;
		}
		state = s;
	}

	private void initGrid( int level ) {
		int i = 0;
		int j = 0;

		int numCards = 0;
		int numPairs = 0;

		numCards = GameData2.levelLayouts[ level ][ 0 ];
		numPairs = GameData2.levelLayouts[ level ][ 1 ];

		grid = new int[ numCards ][2];

		// The offset j makes consecutive faces wrap at 20; e.g. j=18 with six cards gives
		// 18,19,0,1,2,3. Faces stay distinct while numCards is at most 20.
		j = randomIndex( 20 );
		for ( i = 0; i < grid.length; ++i ) {
			grid[ i ][ 0 ] = Math.min( 19, (i + j) % 20 );
			grid[ i ][ 1 ] = 0;
		}

		shuffleRows( grid, 0, grid.length - 1 );
		//make pairs by copying each odd card onto the even card before it
		for ( i = 0; i < numPairs; ++i ) {
			// Only the first 2*numPairs rows become pairs; any rows beyond that keep unique faces
			// and can never be matched.
			grid[ i * 2 ][ 0 ] = grid[ (i * 2) + 1 ][ 0 ];
		}
		// The second shuffle scatters the pairs, which would otherwise sit side by side.
		shuffleRows( grid, 0, grid.length - 1 );

		cursorCol = 0;
		cursorRow = 0;
		firstPick = -1;
		pickCount = 0;
	}

	private void drawGrid( Graphics g ) {
		int i = 0;
		int j = 0;

		int x = 0;
		int y = 0;

		int cols = 0;
		int startX = 0;
		int startY = 0;

		cols = GameData2.levelLayouts[position][2];

		startX = (screenWidth - (29 * cols)) / 2;
		// Cells are 29 pixels apart and the grid is centred; e.g. a 176-pixel-wide screen with 4
		// columns gives startX (176-116)/2 = 30.
		startY = (screenHeight - (29 * grid.length / cols)) / 2;


		i = 0;
		for ( y = 0; y < grid.length / cols; ++y ) {
			for ( x = 0; x < cols; ++x ) {
				j = startX + (29 * x);
				drawCell( g, j, startY + (29 * y), (1 == grid[ i ][ 1 ]), grid[ i ][ 0 ] );

				if ( firstPick == i ) {
					drawSelector( g, j, startY + (29 * y) );
				}

				++i;
			}
		}
		drawCursor( g, startX + (29 * cursorCol), startY + (29 * cursorRow) );

		drawHud( g );
	}

	private void drawCell( Graphics g, int x, int y, boolean visible, int id ) {
		tiles[ 0 ].update();
		tiles[ 0 ].paint( g, x, y );

		tiles[ 5 + id ].update();
		tiles[ 5 + id ].paint( g, x + 2, y + 2 );

		// overlay for matched cards
		if ( visible ) {
			tiles[ 3 ].update();
			tiles[ 3 ].paint( g, x, y );
		}
	}

	private void drawCursor( Graphics g, int x, int y ) {
		tiles[ 1 ].update();
		tiles[ 1 ].paint( g, x, y );
	}

	private void drawSelector( Graphics g, int x, int y ) {
		tiles[ 2 ].update();
		tiles[ 2 ].paint( g, x, y );
	}

	private void handleKeys() {
		int tmp = 0;
		int cols = GameData2.levelLayouts[position][2];

		// left
		if ( isKeyDown( 4098 ) ) {
			cursorCol = cursorCol - 1;
			if ( 0 > cursorCol ) {
				cursorCol = cols - 1;
			}
		}

		// right
		if ( isKeyDown( 16392 ) ) {
			cursorCol = cursorCol + 1;
			if ( cols <= cursorCol ) {
				cursorCol = 0;
			}
		}

		// up
		if ( isKeyDown( 1028 ) ) {
			cursorRow = cursorRow - 1;
			if ( 0 > cursorRow ) {
				cursorRow = (grid.length / cols) - 1;
			}
		}

		// down
		if ( isKeyDown( 65552 ) ) {
			cursorRow = cursorRow + 1;
			if ( (grid.length / cols) <= cursorRow ) {
				cursorRow = 0;
			}
		}

		// select card
		if ( isKeyDown( 8224 ) ) {
			// Converts the cursor to the same row-major index that drawGrid walks.
			tmp = cursorCol + (cursorRow * cols);
			// Selecting a matched card does nothing and does not count as a pick.
			if ( 0 == grid[ tmp ][ 1 ] ) {
				if ( 0 == (pickCount % 2) ) {
					firstPick = tmp;
				} else {
					if ( grid[ firstPick ][ 0] == grid[ tmp ][ 0 ] ) {
						// Picking the same card twice marks nothing, but firstPick is still
						// cleared so the next pick opens a fresh pair.
						if ( firstPick != tmp ) {
							int[] sel = grid[ firstPick ];
							grid[ tmp ][ 1 ] = 1;
							sel[ 1 ] = 1;
							if ( allMatched() ) {
								setState( STATE_CORRECT );
							}
						}
					} else {
						// One mismatched pair ends the whole round as wrong.
						setState( STATE_WRONG );
					}
					firstPick = -1;
				}
				pickCount++;
			}
		}
	}

	private boolean allMatched() {
		// Only paired cards are required, so the round can finish with unique leftover cards
		// unmatched.
		int matches = GameData2.levelLayouts[position][1] * 2;
		for (int i = 0; i < grid.length; ++i ) {
			if ( 1 == grid[ i ][ 1 ] ) {
				--matches;
			}
		}
		if ( 0 >= matches ) {
			return true;
		}
		return false;
	}

	public final void release() {
		grid = null;

		tiles = null;

		Sprite.releaseSprite( 25 );
		Sprite.refreshImages();

		super.release();
	}

}
