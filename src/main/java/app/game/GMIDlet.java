/*
 * Runs the game's lifecycle for a wrapper MIDlet and holds static state shared across the game:
 * the display, the canvas, the current graphics context and an indexed image store. startApp
 * builds the display and full-screen canvas once and starts its loop, and destroyApp stops it by
 * setting the canvas loop state to -1. allocImages must run before any indexed loader or draw
 * call. The drawing helpers all go through the static graphics field, which must be set first. The
 * loaders read length-prefixed image data, and animated sprites add per-frame byte patches.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

/**
 * Wrapped game entry point; holds the shared display, canvas, graphics and
 * image store, and provides image loading and drawing helpers.
 */

public final class GMIDlet implements Wrapped {
	
	static {
		System.currentTimeMillis();
	}

	public static GameCanvas canvas;

	public static Display display;
	public static GMIDlet instance;
    public static Graphics graphics;
    public static Image[] images;

    
    public GMIDlet() {
    	instance = this;
    }

    
    public void startApp() throws MIDletStateChangeException {
        // The null check means a later startApp, such as a resume after pauseApp, keeps the
        // existing canvas and loop and does not build a second one.
        if ( display == null ) {
        	display = Display.getDisplay( WrapperMIDlet.getInstance() );
            canvas = new GameScreen( this );
			canvas.setFullScreenMode( true );
			display.setCurrent( canvas );
			canvas.startLoop();
        }
    }

	
	public void pauseApp() {
		if ( canvas != null )
			canvas.hideNotify();
	}
	
	
	public void destroyApp(boolean unconditional) {
		resetState();
	}

	
	public final void resetState() {
		canvas.loopState = -1;
	}


	public static final void allocImages( int n ) {
        images = new Image[n];
	}
	
	
	/**
	 * An empty slot reports 0 rather than throwing, so sizes can be asked before an image is
	 * loaded. An index outside the array still throws.
	 */
	public static final int getImageWidth(int index)
	{
		if ( images[index] == null )
			return 0;
		return images[index].getWidth();
	}
	
	public static final int getImageHeight(int index)
	{
		if ( images[index] == null )
			return 0;
		return images[index].getHeight();
	}	
	

    /**
     * Reads one sprite record: an attribute byte, a short data length, the base image bytes and,
     * if animated, a short frame count and one patch list per frame after the first. A negative
     * frameIdx stores every frame in consecutive slots from index. Otherwise only frame frameIdx
     * is built, and the rest of the record is still consumed so the stream ends up after it. A
     * zero data length returns early and leaves frames untouched.
     */
    public static final void loadSpriteFrames( DataInputStream in, Image[] images, byte[] frames, int index, int frameIdx, boolean multi ) throws IOException 
    {
		short mask = 0;
		Image spriteFrame = null;

		byte attribs = in.readByte();
		short nImageDataSize = in.readShort();

		boolean notAnim = false;
		// A clear attribute bit 2 means the sprite is not animated, so it has exactly one frame
		// and no patch lists follow.
		if( ( attribs & 2 ) == 0 ) {
			notAnim = true;
			frameIdx = 0;
		}

		// no data
		if ( nImageDataSize == 0)
			return;

		byte[] imageData = new byte[ nImageDataSize ];
		in.readFully( imageData );
		short nFrames = 1;

		if ( !notAnim )	{
			nFrames = in.readShort();
		}
		
		if ( frameIdx < 0) {
			// wczytaj wszystkie ramki
			int dstIdx = index;
			final byte[] modifiedData = new byte[ nImageDataSize ];

			for ( int i = 0 ; i < nFrames ; i++ ) {
				mask |= (1 << (8 + i));
				// Each frame restarts from the base image, so patches do not build on each other:
				// frame 2 is the base plus patch 2 only.
				System.arraycopy( imageData, 0, modifiedData, 0, imageData.length );
				if ( i > 0 ) {
					// Each change is a short byte offset and a new byte value, 3 bytes in all.
					// A count byte of 0 means a short count follows.
					int nFrameDataElements = in.readByte() & 0xFF;
					if ( nFrameDataElements == 0 ) {
						nFrameDataElements = in.readShort();
					}

					for ( int e = 0 ; e < nFrameDataElements ; e++ ) {
						int elementIdx = in.readShort();
						byte elementNewValue = in.readByte();

						// The offset is a signed short. An offset beyond the data, or above 32767,
						// throws and leaves the stream part-way through the record.
						modifiedData[ elementIdx ] = elementNewValue;
					}
				}

				if (images[dstIdx] == null) {
					images[dstIdx] = Image.createImage( modifiedData, 0, modifiedData.length );
					
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) { }
				}

				dstIdx++;
			}
		} else {
			int frame = 0;

			// Example with nFrames 4 and frameIdx 2: this loop skips patch 1, patch 2 is applied
			// below, and the trailing loop skips patch 3.
			if ( frameIdx > 0) {
				frame++;
				while ( frame < frameIdx ) {
					// pomijaj tablice zmian
					int nFrameDataElements = in.readByte() & 0xFF;
					if ( nFrameDataElements == 0 ) {
						nFrameDataElements = in.readShort();
					}

					in.skipBytes( nFrameDataElements * 3 );
					frame++;
				}

				int nFrameDataElements = in.readByte() & 0xFF;

				if ( nFrameDataElements == 0 ) {
					nFrameDataElements = in.readShort();
				}
				for (int i = 0; i < nFrameDataElements; i++) {
					int elementIdx = in.readShort();
					byte elementNewValue = in.readByte();

					imageData[elementIdx] = elementNewValue;
				}
			}

			mask |= (1 << (8 + frameIdx) );

			// With multi set, each frame gets its own slot at index + frameIdx. Without it, every
			// frame shares slot index. Either way, an occupied slot is kept and the decoded image
			// is dropped.
			if ( ( multi && images[ index + frameIdx ] == null )  || ( !multi && images[ index ] == null ) ) {
				spriteFrame = Image.createImage( imageData, 0, imageData.length );
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) { }

				if ( multi ) {
					images[ index + frameIdx ] = spriteFrame;
				} else {
					images[ index ] = spriteFrame;
				}
			}

			frame++;

			while ( frame < nFrames ) {
				int nFrameDataElements = in.readByte() & 0xFF;
				if ( nFrameDataElements == 0 ) {
					nFrameDataElements = in.readShort();
				}
				in.skipBytes( nFrameDataElements * 3 );
				frame++;
			}
		}


		frames[index] = (byte)nFrames;
		frames[index] |= mask;
		

		// Attribute bit 4 is carried into the top bit of the frame descriptor byte.
		if ( ( attribs & 4 ) != 0 ) {
			frames[index] |= (byte) 0x80;
		}
	}


    /**
     * The slot is cleared first, so a zero or negative length leaves it null and the method
     * returns null. A negative index reads the image without storing it.
     */
    public static final Image readImage( DataInputStream in, int index, boolean skipPrefix ) throws IOException	
    {
        Image image = null;
        if ( index >= 0 )
    	   images[index] = null;

        if ( skipPrefix ) {
             in.readByte();
        }
        
        short nImageDataSize = in.readShort();

        if ( nImageDataSize > 0) {
        	final byte[] dataBytes = new byte[ nImageDataSize ];
            in.readFully( dataBytes, 0, nImageDataSize );
            image = Image.createImage( dataBytes, 0, dataBytes.length );
            
            try {
            	Thread.sleep(50);
            } catch (InterruptedException e) { }

            if ( index >= 0 )
                images[index] = image;
        }
        
        return image;
    }


    public static final void drawImage( Image img, int x, int y, int anchor ) {
        graphics.drawImage( img, x, y, anchor );
    }


    public static final void drawStoredImage( int index, int x, int y, int anchor) {
        graphics.drawImage( images[index], x, y, anchor );
    }


    public static final void drawImageTile( Image image, int x, int y, int tilesX, int tilesY, int tileX, int tileY ) {
    	// Example: a 64x32 image with tilesX 4 and tilesY 2 gives 16x16 tiles, and tile (2,1) is
    	// read from source position (32,16).
    	final int tileW = image.getWidth() / tilesX;
    	final int tileH = image.getHeight() / tilesY;

        graphics.drawRegion(image, tileX * tileW, tileY * tileH, tileW, tileH, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }


    public static final void drawStoredImageRegion( int index, int x, int y, int regionX,
                                                     int regionY, int regionWidth, int regionHeight, int transform ) {
        final Image image = images[index];
        graphics.drawRegion( image, regionX, regionY, regionWidth, regionHeight, transform, x, y, Graphics.TOP | Graphics.LEFT );
    }


    public static final String[] readStringArray( DataInputStream in ) throws IOException {
    	// The count is a signed short, so a negative count throws NegativeArraySizeException
    	// before any string is read.
    	final short num = in.readShort();

    	final String[] strings = new String[num];

    	for ( int i = 0 ; i < num ; ++i ) {
    		strings[i] = in.readUTF();
		}

    	return strings;
    }

}
