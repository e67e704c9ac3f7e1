/*
 * A menu entry whose type code decides how its content or its text ids are drawn and measured.
 * paint draws any labels, then the content for the type, then the text from GameCanvas.texts. It
 * ends by translating the Graphics down by posY plus getHeight2, so the next item paints below it,
 * which means the two methods must stay in step for every type. startScroll sets up a marquee for
 * text wider than the view, and paint calls stepScroll on each frame while the item is the
 * parent's focused item.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {

/* constructors used */

	public MenuItem(int type_, int textIds_[]) {
		type = type_;
		textIds = null;
		content = textIds_;
		initType(type);
	}

	public MenuItem(int type_, int textIds_[], Object content_) {
		type = type_;
		textIds = textIds_;
		content = content_;
		initType(type);
	}

	public MenuItem(int type_, int textId_, Object content_) {
		type = type_;
		if (textId_ >= 0) {
			textIds = new int [1];
			textIds [0] = textId_;
		}
		content = content_;
		initType(type);
	}

	/**
	 * Content is null, so only the single text id is drawn, and the state waits in extra.
	 */
	public MenuItem(int type_, int textId_, int state_) {
		type = type_;
		extra = state_;
		if (textId_ >= 0) {
			textIds = new int [1];
			textIds [0] = textId_;
		}
		content = null;
		initType(type);
	}

	/**
	 * initType is not called here, so font keeps its default of 0; for type 9, index is the x
	 * offset of the third column.
	 */
	public MenuItem(int type_, String item1_, String item2_, String item3_, int index_) {
		type = type_;
		content = new String [3];
		((String []) content) [0] = item1_;
		((String []) content) [1] = item2_;
		((String []) content) [2] = item3_;
		textIds = null;
		index = index_;
	}

	/**
	 * Type 6 needs a Sprite as content, which is restarted and set to loop; types 0 and 8 use font
	 * 0 and every other type uses font 2.
	 */
	private void initType(int type_) {
		switch (type_) {
			case 0:
			case 8:
				font = 0;
			break;
			case 6:
				((Sprite) content).restart();
				((Sprite) content).looping = true;
				font = 2;
			break;
			default:
				font = 2;
			break;
		}
	}

/* display */

	public final void paint(Graphics g_, int anchor) 
	{
		int realOffset = 0;
		
		// Labels appear only when the text at textId exists; with two labels in a font 10 pixels
		// high, yLabel ends at 20 and everything after is drawn 20 pixels lower.
		if (labels != null && GameCanvas.texts != null) {
			if (GameCanvas.texts[textId] != null) {
				int yLabel = 0;
				for (int i = 0; i < labels.length; i++) {
					if (labels[i] != null) {
						TextRenderer.drawString(2, labels[i], posX, posY + yLabel + 2, anchor);
						yLabel += TextRenderer.getFontHeight(2);
					}
				}
				realOffset = yLabel;
				g_.translate(0, realOffset);
			}
		}
		
		if (content != null) {
			switch (type) {
				case 0:
					int x_ = posX;
					if (content instanceof String) {
						TextRenderer.drawString(font, (String) content, x_, posY, anchor);						
					} else if (content instanceof String []) {
						TextRenderer.drawString(font, ((String []) content) [index], x_, posY, anchor);						
					} else if (content instanceof MenuItem) {
						((MenuItem) content).paint(g_, anchor);
					} else if (content instanceof Image) {
						GMIDlet.drawImage(((Image) content),  0, posY, anchor);
					} else if (content instanceof MenuItem[]) {
						((MenuItem []) content) [index].paint(g_, anchor);
					} else if (content instanceof int []) {
						String strPrint_ = "" + ((int []) content) [index];
						TextRenderer.drawString(font, strPrint_, x_, posY, anchor);						
					}
				break;
				case 1:
					TextRenderer.drawString(font, (String) content, posX, posY, anchor);
				break;
				case 5:		// horizontal bars
				{
					// fill bar
					g_.setColor(0xE0E0E0);
					// The bytes are {value, width, height} and the bar is centred on x = 0; with
					// width 80 and value 50 the fill starts at -40 and is 40 wide.
					byte [] content_ = (byte []) content;
					byte x = ((byte[]) content)[0];
					if (content_.length == 3) {		// Progress bar general
						g_.fillRect(-(((byte[]) content)[1] >> 1), posY, ((byte []) content) [1] * Math.min(x, 100) / 100, ((byte []) content) [2]);
					} else {				// Processing bar with animation
						// The animated form moves a block a quarter of the width across; with
						// width 80 and value 50 the block is 20 wide at -10, and content[3] steps
						// the value, kept in 0..100 by the % 101.
						int width_ = (((byte []) content) [1] >> 2);
						g_.fillRect((((byte []) content) [1] - width_) * x / 100 - (((byte[]) content)[1] >> 1), posY, width_, ((byte[]) content)[2]);
						((byte []) content) [0] = (byte) ((x + ((byte[]) content)[3]) % 101);
					}
					// draw frame
					g_.setColor(0xBBBBFF);
					g_.drawRect(-(((byte[]) content)[1] >> 1), posY, ((byte[]) content)[1], ((byte[]) content)[2]);
				}
				break;
				case 4:
					if (content instanceof byte []) {
						// Two bytes mean a stored image and its anchor; otherwise the bytes are
						// tile arguments, and textIds[0] shifts the strip to pick a frame.
						if (((byte[]) content).length == 2) {
							GMIDlet.drawStoredImage(((byte[]) content)[0], 0, posY, ((byte[]) content)[1]);
						} else {
							int frame0 = 0;
							if (textIds != null) frame0 = textIds [0];
							GMIDlet.drawImageTile(GMIDlet.images[((byte[]) content)[0]], -frame0, posY, ((byte[]) content)[1], ((byte[]) content)[2], ((byte[]) content)[3], ((byte[]) content)[4]);
						}
					} else if (content instanceof Image) {
						GMIDlet.drawImage((Image) content, 0, posY, anchor);
					}
				break;
				case 6:
				{
					// The sprite moves to its next frame only while the parent panel is animating;
					// otherwise it repeats its frame.
					if (parent.animating) 
						((Sprite) content).nextFrame();
					((Sprite) content).draw(0, posY);
				}
				break;
				case 8:		// string vector
				{
					int yOffset = posY;
					for (int i = 0; i < ((String []) content).length; ++i) {
						TextRenderer.drawString(font, ((String []) content) [i], posX, yOffset, anchor);
						yOffset += TextRenderer.getFontHeight(font) + 2;
					}
				}
				break;
				case 9:
				{
					String menuitem_[] = (String []) content;
					x_ = posX;
					// Anchors 17, 20 and 24 are HCENTER|TOP, LEFT|TOP and RIGHT|TOP, so the
					// columns are centred, left of x plus two spaces, and right of x + index.
					TextRenderer.drawString(font, menuitem_[0], x_, posY, 17);
					TextRenderer.drawString(font, menuitem_[1], x_ + TextRenderer.getStringWidth(2, "  "), posY, 20);
					TextRenderer.drawString(font, menuitem_[2], x_ + index, posY, 24);
				}
				break;
			}
			// The nested item's paint has already done its own translate, so returning skips a
			// second one and skips this item's own text.
			if (type == 0 && (content instanceof MenuItem || content instanceof MenuItem[])) return;
		}

		if (textIds != null) {
			switch (type) {
				case 0:
					if (GameCanvas.texts != null) {
						int chr = 0;
						// index chooses the text only when there are several ids and index is in
						// range; otherwise the first id is used.
						if (textIds.length > 1 && index < textIds.length)
							chr = index;
						String text = GameCanvas.texts [textIds [chr]];
						if (this == parent.focusedItem && scrollDir != 0) {
							// The clip is viewWidth wide and centred on 0, and the text starts at
							// its left edge, shifted by scrollPos.
							GMIDlet.graphics.setClip(-viewWidth / 2, 0, viewWidth, GameCanvas.instance.getHeight());
							TextRenderer.drawString(font, text, posX - viewWidth / 2 + scrollPos, posY, 20);
							stepScroll();
						} else
							TextRenderer.drawString(font, text, posX, posY, anchor);
					}
				break;
				case 1:
					TextRenderer.drawString(font, GameCanvas.texts [textIds [0]], posX,  posY, anchor);
				break;
				case 8:		// string vector
				{
					int yOffset = 0;
					for (int i = 0; i < textIds.length; ++i) {
						TextRenderer.drawString(font, GameCanvas.texts [textIds [i]], posX, posY + yOffset, anchor);
						yOffset += TextRenderer.getFontHeight(font) + 2;
					}
				}
				break;
			}
		}
		// The net move is posY plus the height, because realOffset takes back the label translate
		// done earlier.
		g_.translate(0, posY + getHeight2() - realOffset);
	}
	
/* get functions */	

	public final boolean isSelectable() {
		if (type == 3 || type == 0 || type == 8) 
			return true;
		else 
			return false;
	}

	/**
	 * Image content returns its bare height without offset, while other types add offset; types
	 * not listed fall through to the textIds check.
	 */
	public final int getHeight2() {
		int height = offset;
		if (content != null) {
			switch (type) {
				case 0:
					if (content instanceof MenuItem)
						return height + ((MenuItem) content).getHeight2();
					else if (content instanceof MenuItem[])
						return height + ((MenuItem []) content) [index].getHeight2();
					else if (content instanceof Image)
						return ((Image) content).getHeight();
					else
						return height + TextRenderer.getFontHeight(font);
				case 1:
				case 9:
					if (content instanceof MenuItem)
						return height + ((MenuItem) content).getHeight2();
					else if (content instanceof MenuItem[])
						return height + ((MenuItem []) content) [index].getHeight2();
					else
						return height + TextRenderer.getFontHeight(font);
				case 4:
					if (content instanceof byte []) {
						if (((byte[]) content).length == 2) 
							return height + GMIDlet.getImageHeight(((byte []) content) [0]);
						else
							return height + GMIDlet.getImageHeight(((byte []) content) [0]) / ((byte []) content) [2];
					} else if (content instanceof Image)
						return ((Image) content).getHeight();
					else
						return height + ((byte []) content) [2];						
				case 5:
					return height + ((byte []) content) [2];
				case 6:
					return height + ((Sprite) content).getHeight() + ((Sprite) content).getPadding();
				case 8:		// string vector
					// Each line takes the font height plus 2, the same step paint uses.
					return height + ((String []) content).length * (TextRenderer.getFontHeight(font) + 2);
			}						
		}
		if (textIds != null) {
			switch (type) {
				case 0:
					return height + TextRenderer.getFontHeight(font);
				case 1:
					return height + TextRenderer.getFontHeight(font);
				case 8:		// string vector
					return height + textIds.length * (TextRenderer.getFontHeight(font) + 2);
			}						
		}
		return height;
	}

/* item's scroll */
	public final void startScroll(int x_) {
		scrollDir = 0;
		String item = null;
		if (textIds != null)
			item = GameCanvas.texts [textIds [textIds.length > 1 && index < textIds.length ? index : 0]];
		if (item != null) { 
			viewWidth = x_;
			textWidth = TextRenderer.getStringWidth(font, item);
			if (textWidth > viewWidth) scrollDir = -1; 
		}
	}

	/**
	 * The marquee moves one pixel per call and turns at each end; with a view of 100 and text of
	 * 140, scrollPos swings between -41 and 1.
	 */
	public final void stepScroll() {
		if (scrollDir != 0) {
			if (scrollDir == -1) {
				if (scrollPos < viewWidth - textWidth) scrollDir = 1;
			} else {
				if (scrollPos > 0) scrollDir = -1;
			}
			scrollPos += scrollDir;
		}
	}

/* variables used */

	public int offset, posX, posY = 2;
	/**
	 * The text at textId must exist for labels to be drawn.
	 */
	public int textIds [] = null, textId = -1;
	public String labels [] = null;
	
	public int index;		// item's index in array
	public Object content;
	public int extra = -1;

	public int type;
	public boolean enabled;
	public MenuPanel parent;
	public int font;
	public int actionId;

	private int viewWidth = 0;
	private int textWidth = 0;
	/**
	 * 0 means no scrolling, -1 means moving left and 1 means moving right.
	 */
	public int scrollDir = 0;
	public int scrollPos = 0;
	
}
