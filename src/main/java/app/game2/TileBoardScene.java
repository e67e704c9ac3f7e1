/*
 * Runs a visual matching round: a model frame holding three pieces is drawn at the top, above
 * three candidate frames, of which only the target copies the model, possibly turned as a whole.
 * setupBoard picks the target and layoutBoard fills board, which drawBoard paints. handleInput
 * moves a wrapping selection across the candidates, and confirming compares it with the target.
 * The feedback states show a result sprite, then record the answer and deal a new board or reach
 * statistics.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;

public final class TileBoardScene extends GameBase {

	private static final int STATE_INIT = 0;
	private static final int STATE_ACCEPT_INPUT	= 1;
	private static final int STATE_CORRECT = 3;
	private static final int STATE_WRONG = 4;
	private static final int STATE_STATISTICS = 5;

	private Sprite[] tiles;
	/**
	 * board[b][0] holds board b's frame position; board[b][1..3] hold each piece's x offset, y
	 * offset and tile index. Boards 0..2 are the candidates.
	 */
	private int[][][] board;
	private int selection;

	public final void init( GameFlowScreen aCanvas, BitmapFont aFontSmall, BitmapFont aFontLarge, SoundPlayer aSoundPlayer, int w, int h ) {
		super.init( aCanvas, aFontSmall, aFontLarge, aSoundPlayer, w, h );

		setChoicesAndRounds( 10, 10 );
		setScoreRange( 450, 1600 );

		board = new int[ 4 ][4][3];

		// Index 0 is the frame and 1 the selection cursor; piece tiles are grouped by (index - 2)
		// / 20.
		tiles = new Sprite[ 63 ];

		tiles[ 0 ] = aCanvas.createSprite( 35, 0 );

		tiles[ 1 ] = aCanvas.createSprite( 35, 1 );
		tiles[ 1 ].startSequence( 1, true );

		for ( int i = 2; i < tiles.length; ++i ) {
			Sprite tile = aCanvas.createSprite( 35, i );
			tiles[ i ] = tile;
		}

		setState( STATE_INIT );
	}

	public final boolean update() {
		switch ( state ) {
		case STATE_INIT:
			setState( STATE_ACCEPT_INPUT );
			break;

		case STATE_ACCEPT_INPUT: // move the selection and choose an answer
			handleInput();
			break;

		case STATE_CORRECT:
		case STATE_WRONG: // quick delay before next round begins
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
		case STATE_INIT:
			drawScene( g );
			break;
		case STATE_ACCEPT_INPUT:
			drawScene( g );
			break;
		case STATE_CORRECT:
		case STATE_WRONG:
			drawScene( g );

			// display feedback animation
			sprites[ 0 ].update();
			sprites[ 0 ].paint( g, screenWidth / 2, screenHeight / 2 );
			break;
		}
	}

	public final void setState( int s ) {
		switch ( s ) {
		case STATE_INIT:
			flushCanvas();
			resetStartTime();
			setupBoard( position );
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

	private void setupBoard( int level ) {
		// Serves both as the correct answer and as the candidate slot that copies the model.
		target = randomIndex( 3 );
		selection = 0;

		layoutBoard( level );
	}

	private void drawScene( Graphics g ) {
		drawBoard( g );

		drawHud( g );
	}

	private void layoutBoard( int level ) {
		int i = 0;
		int j = 0;
		int mx = 0;
		int my = 0;

		int base = 0;
		int amt = 0;
		int dir = 0;


		// Candidates are centred at a quarter, half or three quarters of the screen width, by
		// index.
		board[ target ][ 0 ][ 0 ] = (screenWidth / 4) + ((screenWidth / 4) * (target % 3));
		board[ target ][ 0 ][ 1 ] = (screenHeight / 2) + 20;

		// board 3 is the model; the correct answer gets an identical copy
		for ( i = 1; i < 4; ++i ) {
			dir = randomIndex( 3 );
			// Each piece takes a tile from group dir; e.g. dir 1 gives 23..41, whose (index - 2) /
			// 20 is 1.
			board[ 3 ][ i ][ 2 ] = randomInRange( 3 + (dir * 20), 21 + (dir * 20) );
			board[ target ][ i ][ 2 ] = board[ 3 ][ i ][ 2 ];

			// Offsets start at 3 and keep the piece 4 pixels short of the frame's far edge,
			// measured with the gaps of the frame and the piece.
			board[ 3 ][ i ][ 0 ] = randomInRange( 3, getHorizontalGap( tiles[ 0 ] ) - getHorizontalGap( tiles[ board[ 3 ][ i ][ 2 ] ] ) - 4 );
			board[ 3 ][ i ][ 1 ] = randomInRange( 3, getVerticalGap( tiles[ 0 ] ) - getVerticalGap( tiles[ board[ 3 ][ i ][ 2 ] ] ) - 4 );
			board[ target ][ i ][ 0 ] = board[ 3 ][ i ][ 0 ];
			board[ target ][ i ][ 1 ] = board[ 3 ][ i ][ 1 ];
		}

		// Decoy pieces are shifted by amt pixels; a level with 0 swaps tile groups instead.
		amt = Levels.ticksPerLevel[ level ];

		dir = 0;
		base = randomIndex( 4 );

		for ( i = 0; i < board.length - 1; ++i ) {
			if ( target != i ) {
				board[ i ][ 0 ][ 0 ] = (screenWidth / 4) + ((screenWidth / 4) * (i % 3));
				board[ i ][ 0 ][ 1 ] = (screenHeight / 2) + 20;

				for ( j = 1; j < 4; ++j ) {
					if ( 0 == amt ) {
						// no shift: swap the tile for one from another group
						board[ i ][ j ][ 2 ] = board[ target ][ j ][ 2 ];
						// dir counts decoys, so the two decoys move each piece into the two other
						// groups; e.g. index 25 in group 1 becomes 45 and 5, so neither decoy
						// matches the target or the other.
						if ( ((board[ i ][ j ][ 2 ] - 2) / 20) == 0 ) {
							if ( 0 == dir ) {
								board[ i ][ j ][ 2 ] += 20;
							} else {
								board[ i ][ j ][ 2 ] += 40;
							}
						} else if ( ((board[ i ][ j ][ 2 ] - 2) / 20) == 1 ) {
							if ( 0 == dir ) {
								board[ i ][ j ][ 2 ] += 20;
							} else {
								board[ i ][ j ][ 2 ] -= 20;
							}
						} else if ( ((board[ i ][ j ][ 2 ] - 2) / 20) == 2 ) {
							if ( 0 == dir ) {
								board[ i ][ j ][ 2 ] -= 20;
							} else {
								board[ i ][ j ][ 2 ] -= 40;
							}
						}

						board[ i ][ j ][ 0 ] = board[ target ][ j ][ 0 ];
						board[ i ][ j ][ 1 ] = board[ target ][ j ][ 1 ];
					} else {
						board[ i ][ j ][ 2 ] = board[ target ][ j ][ 2 ];
						board[ i ][ j ][ 0 ] = board[ target ][ j ][ 0 ];
						board[ i ][ j ][ 1 ] = board[ target ][ j ][ 1 ];

						mx = getHorizontalGap( tiles[ 0 ] ) - getHorizontalGap( tiles[ board[ i ][ j ][ 2 ] ] ) - 4;
						my = getVerticalGap( tiles[ 0 ] ) - getVerticalGap( tiles[ board[ i ][ j ][ 2 ] ] ) - 4;

						// Pieces whose (j + i + base) % 3 is 0 move right and the others left. The
						// y test below reduces to the same expression, so each piece moves
						// diagonally, and a shift that would leave the range between 3 and mx or
						// my is skipped.
						if ( 0 == ((j + i + base) % 3) ) {
							if ( (board[ i ][ j ][ 0 ] + amt) < mx ) {
								board[ i ][ j ][ 0 ] += amt;
							}
						} else {
							if ( 3 < (board[ i ][ j ][ 0 ] - amt) ) {
								board[ i ][ j ][ 0 ] -= amt;
							}
						}

						if ( 0 == ((j + i + base + 3) % 3) ) {
							if ( (board[ i ][ j ][ 1] + amt) < my ) {
								board[ i ][ j ][ 1 ] += amt;
							}
						} else {
							if ( 3 < (board[ i ][ j ][ 1 ] - amt) ) {
								board[ i ][ j ][ 1 ] -= amt;
							}
						}
					}
				}
				++dir;
			}
		}

		// When the level enables turning, each candidate, the target included, gets a random
		// quarter turn, and a base of 3 leaves it unturned. The model is never turned.
		if ( Levels.enabledFlags[ level ] ) {
			for ( j = 0; j < board.length - 1; ++j ) {
				base = randomIndex( 4 );

				for ( i = 1; i < 4; ++i ) {


					dir = board[ j ][ i ][ 2 ];

					mx = getHorizontalGap( tiles[ 0 ] );
					my = getVerticalGap( tiles[ 0 ] );

					int tmpax = 0;
					int tmpay = 0;
					switch ( base ) {
					case 0: //clockwise 90
						dir = rotateIndex( dir, 90 );
						tmpax = board[ j ][ i ][ 0 ];
						tmpay = board[ j ][ i ][ 1 ];

						board[ j ][ i ][ 0 ] = mx - tmpay - getHorizontalGap( tiles[ dir ] );
						board[ j ][ i ][ 1 ] = tmpax;
						break;
					case 1: //clockwise 180
						dir = rotateIndex( dir, 180 );
						board[ j ][ i ][ 0 ] = mx - getHorizontalGap( tiles[ dir ] ) - board[ j ][ i ][ 0 ];
						board[ j ][ i ][ 1 ] = my - getVerticalGap( tiles[ dir ] ) - board[ j ][ i ][ 1 ];
						break;
					case 2: //clockwise 270
						dir = rotateIndex( dir, 270 );
						int tmpx = board[ j ][ i ][ 0 ];
						board[ j ][ i ][ 0 ] = board[ j ][ i ][ 1 ];
						board[ j ][ i ][ 1 ] = my - getVerticalGap( tiles[ dir ] ) - tmpx;
						break;

					}


					// Stores the turned tile so the drawn piece matches its new orientation.
					board[ j ][ i ][ 2 ] = dir;

				}


			}
		}

	}

	/**
	 * Maps a piece tile to its turned counterpart within the same group of 20. Local ids 0 and 3
	 * stay, 1 and 2 swap on quarter turns only, and ids from 4 up turn within their block of four.
	 * E.g. index 27 is id 5 in group 1, and a 90 degree turn gives (5+1)%4+4 = 6, returning 28.
	 */
	private int rotateIndex( int index, int degrees ) {
		int id = 0;
		int diff = 0;

		int amt = 0;

		switch ( degrees ) {

		case 90:
			amt = 1;
			break;

		case 180:
			amt = 2;
			break;

		case 270:
			amt = 3;
			break;

		}

		id = ((index - 2) % 20);

		if ( 0 != id && 3 != id ) {
			if ( 1 == id || 2 == id ) {
				if (90 == degrees || 270 == degrees) {
					id = (1 == id) ? 2 : 1;
				}
			} else {
				diff = id / 4;
				id = ((id + amt) % 4) + (diff * 4);
			}
		}

		diff = ((index - 2) / 20);

		index = (diff * 20) + id + 2;

		return index;
	}

	private void drawBoard( Graphics g ) {


		int i = 0;
		int j = 0;

		int x = 0;
		int y = 0;

		x = (screenWidth - tiles[ 0 ].getBoundsWidth()) / 2;
		// The model frame is centred horizontally and lifted 40 pixels above the vertical centre.
		y = ((screenHeight - tiles[ 0 ].getBoundsHeight()) / 2) - 40;

		tiles[ 0 ].paint( g, x, y );

		for ( j = 1; j < 4; ++j ) {
			tiles[ board[ 3 ][ j ][ 2 ] ].paint( g, x + board[ 3 ][ j ][ 0 ], y + board[ 3 ][ j ][ 1 ] );
		}

		for ( i = 0; i < 3; ++i ) {
			// The stored x is the frame's centre, so half the frame width is subtracted.
			x = board[ i ][ 0 ][ 0 ] - (tiles[ 0 ].getBoundsWidth() / 2);
			y = board[ i ][ 0 ][ 1 ];
			if ( 1 == i ) {
				y += 10;
			}
			tiles[ 0 ].paint( g, x, y );

			for ( j = 1; j < 4; ++j ) {
				tiles[ board[ i ][ j ][ 2 ] ].paint( g, x + board[ i ][ j ][ 0 ], y + board[ i ][ j ][ 1 ] );
			}

			if ( selection == i ) {
				//cursor

				tiles[ 1 ].update();
				tiles[ 1 ].paint( g, x, y );
			}

		}
	}

	private void handleInput() {
		// previous board
		if ( isKeyDown( 4098 ) ) {
			selection = selection - 1;
			if ( 0 > selection ) {
				selection = 2;
			}
		}

		// next board
		if ( isKeyDown( 16392 ) ) {
			selection = selection + 1;
			if ( 3 <= selection ) {
				selection = 0;
			}
		}

		// confirm
		if ( isKeyDown( 8224 ) ) {
			// Copies the choice into cursor, which isSolved compares with target.
			cursor = selection;
			if ( isSolved() ) {
				setState( STATE_CORRECT );
			} else {
				setState( STATE_WRONG );
			}
		}

	}

	private boolean isSolved() {
		if ( target == cursor ) {
			return true;
		}
		return false;
	}

	public final void release() {
		board = null;

		tiles = null;

		Sprite.releaseSprite( 35 );
		Sprite.refreshImages();

		super.release();
	}

}
