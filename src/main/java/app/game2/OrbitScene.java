/*
 * Runs a counting round: tiles orbit the screen centre at distinct radii around a centre tile, and
 * the player answers with a key whose index must equal the number of orbiters.
 * setState(STATE_INIT) builds the orbiters in initSprites, positions them once with updateSprites
 * and switches straight to STATE_ORBIT. In STATE_ORBIT each update advances every orbiter one
 * angular step until a key is read. The feedback states freeze the orbit and show a result sprite,
 * then record the answer and start a new round or reach statistics.
 */
package app.game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class OrbitScene extends GameBase {

	private static final int STATE_INIT = 0;
	private static final int STATE_ORBIT = 1;
	private static final int STATE_CORRECT = 3;
	private static final int STATE_WRONG = 4;
	private static final int STATE_STATISTICS = 5;

	private Vector orbiters = null;

	/**
	 * Counted down from 4 once per painted feedback frame.
	 */
	private int flashTimer = 0;
	private int centerIndex = 0;
	
	private int[] spawnParams = null;
	
	private Sprite[] tiles;

	public final void init( GameFlowScreen aCanvas, BitmapFont aFontSmall, BitmapFont aFontLarge, SoundPlayer aSoundPlayer, int w, int h ) {
		super.init( aCanvas, aFontSmall, aFontLarge, aSoundPlayer, w, h );

		setChoicesAndRounds( 20, 20 );
		setScoreRange( 675, 2000 );

		tiles = new Sprite[13];

		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = aCanvas.createSprite( 18, i );
			tiles[i].startSequence( i, true );
		}

		setState( STATE_INIT );
	}

	public final boolean update() {
		switch ( state ) {
		case STATE_ORBIT: // wait for player to input answer or not
			cursor = getKeyIndex();
			if ( 0 <= cursor ) {
				if ( isCorrect() ) {
					setState( STATE_CORRECT );
				} else {
					setState( STATE_WRONG );
				}
			}
			updateSprites();
			break;
		case STATE_CORRECT:
		case STATE_WRONG:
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
		case STATE_ORBIT:
			drawSprites( g );
			break;

		case STATE_CORRECT:
		case STATE_WRONG:
			drawSprites( g );
			// update feedback sprites
			sprites[ 0 ].update();
			sprites[ 0 ].paint( g, screenWidth / 2, screenHeight / 2 );

			updateFlash( g );
			break;
		}
	}

	public final void setState( int s ) {
		switch ( s ) {
		case STATE_INIT:
			flushCanvas();
			resetStartTime();
			initSprites( position );
			// Computes positions before the first paint; otherwise every orbiter would be drawn at
			// 0,0.
			updateSprites();

			s = STATE_ORBIT;
			break;

		case STATE_CORRECT:
			frameCount = 0;
			flashTimer = 4;
			sprites[ 0 ].startSequence( 0, false );
			break;

		case STATE_WRONG:
			canvas.vibrate2();
			frameCount = 0;
			flashTimer = 4;
			sprites[ 0 ].startSequence( 3, false );
			break;

		case STATE_STATISTICS:
			stampEndTime();
			break;
		}
		state = s;
	}

	private void initSprites( int level ) {
		orbiters = new Vector();

		int count = 0;
		int size = 0;
		int rot = 0;
		int y = 0;
		int[] s = null;

		// pick how many tiles orbit and which tile goes in the center of the screen
		count = randomInRange( Levels.slotTable[ level ][ 0 ], Levels.slotTable[ level ][ 1 ] );
		centerIndex = randomInRange( 0, 1 );

		// Shuffled radius slots 0..8 give each orbiter its own ring, so count must not exceed 9.
		int[] tmp = new int[ 9 ];
		for ( int i = 0; i < tmp.length; ++i ) {
			tmp[ i ] = i;
		}
		shuffle( tmp );

		// The correct answer is how many orbiters there are.
		target = count;
		for ( int i = 0, j = 0; i < count; ++i, ++j ) {
			// Ring spacing is a tenth of half the width minus 40; e.g. a 240-pixel screen gives 10
			// per slot, so slot 0 has radius 30 and slot 8 has 110.
			size = (((screenWidth - 40) / 2) / 10);
			size *= (tmp[ j ] + 1);
			size += 20;

			rot = randomInRange( Levels.rangeTable[ level ][ 0 ], Levels.rangeTable[ level ][ 1 ] );
			y = randomInRange( 2, 12 );

			// slot, draw flag, angular step, angle, radius, x, y, tile index
			s = new int[ 8 ];

			s[ 0 ] = tmp[ j ];
			s[ 1 ] = 0;
			s[ 2 ] = rot;
			s[ 3 ] = randomInRange( 0, 360 );
			s[ 4 ] = size;
			s[ 5 ] = 0;
			s[ 6 ] = 0;
			s[ 7 ] = y;

			orbiters.addElement( s );
		}

		if ( null == spawnParams ) {
			spawnParams = new int[ 240 ];
		}
		// Filled in triples of a randomInRange(0, 3) value, an x and a y; i advances twice inside
		// the body, and 240 divides by 3, so the last triple fits.
		for ( int i = 0; i < spawnParams.length; ++i ) {
			spawnParams[ i ] = randomInRange( 0, 3 );
			spawnParams[ ++i ] = randomInRange( 0, screenWidth );
			spawnParams[ ++i ] = randomInRange( 0, screenHeight );
		}
	}

	private void drawSprites( Graphics g ) {
		int[] s = null;
		int tmp = 0;
		int p = 0;

		// Half the frame height is used on both axes to centre the tile.
		p = tiles[ centerIndex ].getFrameExtentY() / 2;
		tiles[centerIndex].update();
		tiles[centerIndex].paint( g, (screenWidth - (p * 2)) / 2, (screenHeight- (p * 2)) / 2 );

		for ( int i = 0; i < orbiters.size(); ++i ) {
			s = (int[])orbiters.elementAt( i );
			if ( 0 == s[ 1 ] ) {
				tmp = s[ 7 ];
				p = tiles[ tmp ].getFrameExtentY() / 2;
				tiles[ tmp ].paint( g, s[ 5 ] - p, s[ 6 ] - p );
			}
		}

		drawHud( g );
	}

	private void updateSprites() {
		int[] s = null;

		for ( int i = 0; i < orbiters.size(); ++i ) {
			s = (int[])orbiters.elementAt( i );

			moveSprite( s );
		}
	}

	private void moveSprite( int[] s ) {
		// keep the angle within 0..359
		if ( 0 > s[ 3 ] ) {
			s[ 3 ] = 360 + s[3];
		}
		if ( 360 <= s[ 3 ] ) {
			s[ 3 ] -= 360;
		}

		int x = 0;
		int y = 0;

		x = (GameData.cosTable[ s[ 3 ] ] * s[ 4 ]) / 1000;
		// Sine is negated because screen y grows downward; e.g. angle 90 with radius 30 puts the
		// tile 30 pixels above the centre.
		y = (-GameData.sinTable[ s[ 3 ] ] * s[ 4 ]) / 1000;

		s[ 5 ] = x + (screenWidth / 2);
		s[ 6 ] = y + (screenHeight / 2);

		// The step is subtracted after positioning, so a positive step turns the tile clockwise on
		// screen.
		s[ 3 ] -= s[ 2 ];
	}

	private void updateFlash( Graphics g ) {
		if ( 0 < flashTimer ) {
			--flashTimer;
		}
	}

	private boolean isCorrect() {
		if ( target == cursor ) {
			return true;
		}
		return false;
	}

	public final void release() {
		spawnParams = null;

		tiles = null;

		orbiters = null;

		Sprite.releaseSprite( 18 );
		Sprite.refreshImages();

		super.release();
	}

}
