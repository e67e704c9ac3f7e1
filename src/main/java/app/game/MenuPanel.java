/*
 * A scrollable, paged list of menu items on a J2ME canvas: it builds items (wrapping long text
 * into static one-line items), tracks a focused index and the first visible index, turns key codes
 * into focus moves, value cycling and soft-key commands, and paints the header, soft-key icons,
 * scroll arrows and visible items. Items are added with layoutItem, addItem, appendItem or
 * appendTextItem. focusFirst then computes visibleCount, which starts at -1, and picks the first
 * focus. moveFocus keeps firstVisible moved so that focusIndex stays on screen. The static canvas
 * serves repaints and screen switches, and a static refreshThread repaints every 100 ms while
 * animating is set.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel implements Runnable{
    /**
     * Characters that end a word in wrapText; the break character stays attached to the end of the
     * word it ends.
     */
    private static char wordbreaks[] = { '\n', ' ', ',', '?', '-', ':', ';', '.', '!' };
    public GameCanvas guiWindow;
    public static GameCanvas canvas;

    public MenuItem focusedItem;

    /**
     * Alignment anchor handed to the decor drawing and to each item's paint; it starts at 17.
     */
    public int vAlignment;
    public MenuItem leftCommand;
    public MenuItem rightCommand;

    public int topIconId;
    public int headerTextIndex;
    public final int screenItemWidth;
    /**
     * Height left for items once the top icon, the header and a 4 px gap are taken off, e.g. 200 -
     * 30 (icon) - 12 (header font) - 4 = 154.
     */
    public int itemH;
    private int leftIconId; //leftSoftkeyIcon
    private int rightIconId; //rightSoftkeyIcon
    public int marginTop;
    public int visibleCount; //m_nItemsPerPage
    public int firstVisible; //m_nFrameOffset
    public int focusIndex; //m_nCursorIndex
    public int offsetY;
    private int scrollX; //lblScrollerX
    public int offsetX;
    public int textAreaHeight;
    public boolean arrowUp;
    public boolean arrowDown;

    public Vector items;
    /**
     * Bit 0x100 turns off wrap-around in moveFocus, 0x200000 makes key -6 ignore the focused item,
     * and 0x1000000 lets leading static lines be the wrap target.
     */
    public int flags;
    /**
     * Shared by every panel; setting it to null is what makes run stop.
     */
    public static Thread refreshThread;
    public boolean animating;
    /**
     * While set, up/down, the 53 fallback to the left command and the right command are all
     * ignored.
     */
    public boolean locked;



    public MenuPanel(int width, int height, int iconId, int headerID) {
	vAlignment = 17;
	this.rightIconId = -1;
	marginTop = 0;
	offsetY = 5;
	items = new Vector();
	visibleCount = -1;
	textAreaHeight = -1;
	focusIndex = -1;
	topIconId = -1;
	headerTextIndex = -1;
	screenItemWidth = width;
	itemH = height;

	if (iconId >= 0) {
	    topIconId = iconId;
	    itemH -= GMIDlet.getImageHeight(iconId);
	}

	if (headerID >= 0) {
	    headerTextIndex = headerID;
	    itemH -= TextRenderer.fontHeight(0);
	}

	if (headerID >= 0 || iconId >= 0) itemH -= 4;

	scrollX = width / 2;
	offsetX = width - 18;
	// A positive result here replaces the default available height in updateVisibleCount.
	textAreaHeight = GameCanvas.screenHeight - GMIDlet.getImageHeight(0) - GMIDlet.getImageHeight(42) - 5;
    }


    /**
     * Wraps the item's text with its own font but sizes offset from font 2: 2 plus one font-2 line
     * per wrapped line, so 3 lines at height 10 give 32.
     */
    public final void layoutItem(MenuItem item, int actionId) {
	item.actionId = actionId;
	if (item.textId > -1) {
	    item.labels = wrapText(GameCanvas.texts[item.textId], -1, item.font);
	    item.offset = 2 + TextRenderer.fontHeight(2) * item.labels.length;
	}
	addItem(item);
    }

    public final void addItem(MenuItem item) {
	items.addElement(item);

	item.parent = this;
    }

    /**
     * Type 2 with content does not return an item: a String becomes one type-1 line item per
     * wrapped line (posY 2), and a String[] recurses on each element, so null comes back.
     */
    public final MenuItem appendItem(int type, Object content, int font) {
	if (type == 2 && content != null) {

	    if (content instanceof String) {
		String[] x = wrapText((String) content, -1, font);
		MenuItem item;
		for (int k = 0; k < x.length; k++) {
		    item = new MenuItem(1, null, x[k]);
		    item.posY = 2;
		    item.font = font;
		    items.addElement(item);
		}

	    } else {
		int l = ((String[]) content).length;
		for (int k = 0; k < l; k++) appendItem(2, ((String[]) content)[k], font);
	    }
	    return null;
	}

	MenuItem item = new MenuItem(type, null, content);
	items.addElement(item);
	item.parent = this;
	return item;
    }

    /**
     * Same as the three-argument form, except that wrapping always uses font 2 and the line items
     * keep their default font.
     */
    public final MenuItem appendItem(int type, Object content) {
	if (type == 2 && content != null) {

	    if (content instanceof String) {
		String[] x = wrapText((String) content, -1, 2);
		for (int k = 0; k < x.length; k++) {
		    MenuItem item = new MenuItem(1, null, x[k]);
		    item.posY = 2;
		    items.addElement(item);
		}
	    } else {
		int l = ((String[]) content).length;
		for (int k = 0; k < l; k++) appendItem(2, ((String[]) content)[k], 2);
	    }
	    return null;
	}

	MenuItem item = new MenuItem(type, null, content);
	items.addElement(item);
	item.parent = this;
	return item;
    }

    /**
     * For type 2, text is first cut at explicit newlines and each segment is wrapped separately.
     * Both content and the textId text can be appended, and "Error!" is added only when both are
     * absent. Example "ab\ncd": segment 0..2, then lineStart 3 and segment 3..5, then lineStart 6
     * ends the loop.
     */
    public final MenuItem appendTextItem(int type, int textId, Object content) {
	if (type == 2) {

	    if (content != null) {
		if (content instanceof String) {
		    String text = (String) content;
 		    int lineStart = 0;
		    int nextLineStart = 0;
		    if ((nextLineStart = text.indexOf("\n")) < 0) nextLineStart = text.length();
		    while (lineStart < text.length()) {
			String[] l = wrapText(text.substring(lineStart, nextLineStart), -1, 2);
			for (int i1 = 0; i1 < l.length; i1++) items.addElement(new MenuItem(1, null, l[i1]));
			// The +1 skips the newline itself; after the last segment lineStart passes the length
			// and ends the loop.
			lineStart = nextLineStart + 1;
			if ((nextLineStart = text.indexOf("\n", lineStart)) < 0) nextLineStart = text.length();
		    }
 		} else {
		    int j1 = ((String[]) content).length;
		    for (int i2 = 0; i2 < j1; i2++) appendTextItem(2, -1, ((String[]) content)[i2]);
		}
	    }

	    if (textId >= 0) {
		int lineStart = 0;
		int nextLineStart;

		String longText = GameCanvas.texts[textId];
		if ((nextLineStart = longText.indexOf("\n")) < 0) nextLineStart = longText.length();
		while (lineStart < longText.length()) {
		    String[] aEachLine = wrapText(longText.substring(lineStart, nextLineStart), -1, 2);
		    for (int k2 = 0; k2 < aEachLine.length; k2++) items.addElement(new MenuItem(1, null, aEachLine[k2]));
		    lineStart = nextLineStart + 1;
		    if ((nextLineStart = longText.indexOf("\n", lineStart)) < 0) nextLineStart = longText.length();
		}
	    } else if (content == null) appendTextItem(2, -1, "Error!");

	    return null;
	}

	MenuItem item;
	// Other types get a single item, built from textId when one is given.
	if (textId != -1) item = new MenuItem(type, textId, content);
	else item = new MenuItem(type, null, content);
	items.addElement(item);
	item.parent = this;
	return item;
    }

    /**
     * Resets the window to the top and focuses the first selectable item among the visible ones.
     * If none is selectable, focus lands on the last visible one (3 items, none selectable, gives
     * index 2). On an empty list focusIndex ends at -1 and no item is focused.
     */
    public final void focusFirst() {
	firstVisible = 0;
	focusIndex = -1;
	if (focusedItem != null) {
	    focusedItem.scrollPos = 0;
	    focusedItem.scrollDir = 0;
	}
	updateVisibleCount();
	int i = Math.min(visibleCount, items.size());
	while (++focusIndex < i && !((MenuItem) items.elementAt(focusIndex)).isSelectable());

	if (focusIndex == i) focusIndex = i - 1;

	if (focusIndex >= 0) {
	    focusedItem = (MenuItem) items.elementAt(focusIndex);
	    scrollX = screenItemWidth / 2;
	    focusedItem.startScroll(screenItemWidth);
	}

	updateSoftKeys();
    }

    /**
     * Counts how many items from firstVisible fit, each taking getHeight2() + posY. With items 20
     * high and 70 available, three fit (60) and the fourth (80) stops the count, so visibleCount
     * is 3.
     */
    public final void updateVisibleCount() {
	int usedHeight = 0;
	int j = items.size();
	int k = itemH;
	int l;
	// The default is itemH - offsetY - (font-2 height + 12). A positive textAreaHeight replaces
	// it; a negative one subtracts a negative and so enlarges it.
	int availableHeight = (l = k - offsetY) - (TextRenderer.fontHeight(2) - 0 + 12);
	if (textAreaHeight > 0) availableHeight = textAreaHeight;
	if (textAreaHeight < 0) availableHeight -= textAreaHeight;
	int j1;
	for (j1 = firstVisible; j1 < j; j1++) {
	    MenuItem item = (MenuItem) items.elementAt(j1);
	    if ((usedHeight += item.getHeight2() + item.posY) > availableHeight) break;
	}
	visibleCount = j1 - firstVisible;
    }

    /**
     * true moves up. Without flag 0x100, moving past either end wraps: up from the top jumps to
     * the last item and scrolls the window to the end, and down from the bottom returns to
     * firstItem with the window at 0. Both wrap paths return before updateSoftKeys runs.
     */
    public final void moveFocus(boolean direction) {
	if (items == null || items.size() <= 0) return;
	MenuItem i = null;
	if (focusedItem != null) {
	    focusedItem.scrollPos = 0;
	    focusedItem.scrollDir = 0;
	}
	int firstItem = 0;
	// skip leading static lines; fall back to 0 if all are static
	scan: if ((flags & 0x1000000) == 0) {
	    do if (((MenuItem) items.elementAt(firstItem)).type != 1) break scan; while (++firstItem < items.size());
	    firstItem = 0;
	}

	if (direction) {
	    // The top bound is one above the window or firstItem, whichever is larger; e.g. firstItem
	    // 2 and firstVisible 0 give 2, so pressing up on index 2 wraps.
	    int maxIndex = Math.max(firstItem, firstVisible - 1);
	    if (focusIndex == maxIndex && (flags & 0x100) == 0) {
		focusedItem = (MenuItem) items.elementAt(focusIndex = items.size() - 1);
		focusedItem.startScroll(screenItemWidth);
		firstVisible = items.size() - visibleCount;
		updateVisibleCount();
		scrollX = screenItemWidth / 2;
		return;
	    }
	    // Steps back over non-selectable items, then the next loop slides the window up until the
	    // focus is visible again.
	    while (focusIndex > maxIndex) {
		i = (MenuItem) items
			.elementAt(--focusIndex);
		if (i.isSelectable()) break;
	    }
	    while (focusIndex < firstVisible) {
		--firstVisible;
		updateVisibleCount();
	    }
	} else {
	    // Allows one index past the window so that focus can step onto the next page, after which
	    // the window slides down.
	    int lastIndex = Math.min(items.size() - 1, firstVisible + visibleCount);
	    if (focusIndex == lastIndex && (flags & 0x100) == 0) {
		focusedItem = (MenuItem) items.elementAt(focusIndex = firstItem);	
		focusedItem.startScroll(screenItemWidth);
		firstVisible = 0;
		updateVisibleCount();
		return;
	    }
	    while (focusIndex < lastIndex) {
		i = (MenuItem) items.elementAt(++focusIndex);
		if (i.isSelectable()) break;
	    }
	    while (focusIndex >= firstVisible + visibleCount) {
		++firstVisible;
		updateVisibleCount();
	    }
	}
	scrollX = screenItemWidth / 2;	
	focusedItem = (MenuItem) items.elementAt(focusIndex);
	focusedItem.startScroll(screenItemWidth);
	updateSoftKeys();
    }

    /**
     * The left icon comes from the left command's first text id. If that has no icon and a type-0
     * item is focused, it gets 3 when its content is neither String nor MenuItem and it has no
     * textIds, or when it has a textId, and 0 otherwise. A type-8 item gets 0.
     */
    public final void updateSoftKeys() {
	leftIconId = rightIconId = -1;
	if (focusedItem != null) {
	    if (leftCommand != null) leftIconId = keyToIconId(leftCommand.textIds[0]);
	    if (leftIconId == -1) {
		if (focusedItem.type == 0) {

		    if ((!(focusedItem.content instanceof String)
			    && !(focusedItem.content instanceof MenuItem) && focusedItem.textIds == null) 
			    || focusedItem.textId != -1)
			leftIconId = 3;
		    else
			leftIconId = 0;

		} else if (focusedItem.type == 8) leftIconId = 0;
	    }
	}
	// With no focused item, only these two lookups set the icons.
	if (leftIconId == -1 && leftCommand != null)
	    leftIconId = keyToIconId(leftCommand.textIds[0]);
	if (rightIconId == -1 && rightCommand != null)
	    rightIconId = keyToIconId(rightCommand.textIds[0]);
    }

    /**
     * Gives a column of the nine-tile soft-key strip; unlisted ids give -1, which hides the icon.
     */
    private static int keyToIconId(int aKeyFromGame) {
	int ret = -1;
	switch (aKeyFromGame) {
	    case 14:
	    case 17:
	    case 56: ret = 1; break;

	    case 0:
	    case 6:
	    case 15:
	    case 23: ret = 0; break;

	    case 63: ret = 4; break;

	    case 72: ret = 2; break;

	    case 16: ret = 3; break;

	    case 2:
	    case 80: ret = 7; break;

	    case 24: ret = 8; break;
	    default: break;
	}
	return ret;
    }    

    /**
     * Up and down move the focus unless locked. On focused type-0 or type-8 items, 52 and 54
     * become -3 and -4, and the action keys cycle the item's value or pick the item as the
     * command. The left or right command is the fallback, and a type-3 command also switches the
     * canvas to the panel held in its content.
     */
    public final void handleKey(int aKeyFromGame) {
	MenuItem command = null;
 
 	//down key
	if ((aKeyFromGame == -2 || aKeyFromGame == 56) && !locked) {
	    moveFocus(false);//down
	    canvas.repaintNow();
 	//up key
	} else if ((aKeyFromGame == -1 || aKeyFromGame == 50) && !locked) {
	    moveFocus(true);//up
	    canvas.repaintNow();
	} else if (focusedItem != null && (focusedItem.type == 0 || focusedItem.type == 8)) {
	    if (aKeyFromGame == 52) {//4
		aKeyFromGame = -3;
	    } else if (aKeyFromGame ==54) {//6
		aKeyFromGame = -4;
	    }
	    if (aKeyFromGame == -3 || aKeyFromGame == -4
		    || aKeyFromGame == 0
		    || aKeyFromGame == -6 || aKeyFromGame == -5
		    || aKeyFromGame == 53) {
		command = focusedItem;
		// cycle through the item's values
		if (focusedItem.content instanceof Object[]
			&& focusedItem.type == 0
			&& focusedItem.actionId != 95
			&& focusedItem.actionId != 99) {
		    if (aKeyFromGame == -3) {
			if (--focusedItem.index < 0) focusedItem.index = ((Object[]) focusedItem.content).length - 1;
		    } else if (++focusedItem.index == ((Object[]) focusedItem.content).length) focusedItem.index = 0;

		    focusedItem.startScroll(screenItemWidth);
		} else if (focusedItem.textIds != null && focusedItem.textIds.length > 1 && focusedItem.type == 0) {


		    if (aKeyFromGame == -3) {
			if (--focusedItem.index < 0) focusedItem.index = focusedItem.textIds.length - 1;
		    } else if (++focusedItem.index >= focusedItem.textIds.length) {
			focusedItem.index = 0;
		    }

		    focusedItem.startScroll(screenItemWidth);
		} else if ((focusedItem.content instanceof int[]) && focusedItem.type == 0) {

		    if (aKeyFromGame == -3) {
			if (--focusedItem.index < 0) focusedItem.index = ((int[]) focusedItem.content).length - 1;
		    } else if (aKeyFromGame == -4) {
			if (++focusedItem.index >= ((int[]) focusedItem.content).length) focusedItem.index = 0;
		    } else 
			command = null;
		} else if (focusedItem.actionId == 95 || focusedItem.actionId == 99) {
		    if (aKeyFromGame == -3) {
			if (--focusedItem.index < 0) focusedItem.index = ((String[]) focusedItem.content).length - 1;
		    } else if (aKeyFromGame == -4) {
			if (++focusedItem.index >= ((String[]) focusedItem.content).length) focusedItem.index = 0;
		    } else 
			command = null;
		
		} else if (aKeyFromGame == -3 || aKeyFromGame == -4) {
		    command = null;
		}
	    }
	    canvas.repaintNow();
	}

	// With flag 0x200000, key -6 drops the focused item so that the left command handles it.
	if (aKeyFromGame == -6 && (flags & 0x200000) != 0) command = null;

	if (command == null && (aKeyFromGame == -6 || aKeyFromGame == -5
		|| aKeyFromGame == 0 || (!locked && aKeyFromGame == 53)) 
		&& leftCommand != null) command = leftCommand;

	// The right command fires only on -7, when unlocked, and only if no item is focused or the
	// focused item is disabled.
	if (command == null && aKeyFromGame == -7 && rightCommand != null
		&& !locked && (focusedItem == null || !focusedItem.enabled)) command = rightCommand;

	// The listener is told before the screen switch; clearing command stops a second notification
	// below.
	if (command != null && command.type == 3) {

	    if (guiWindow != null) guiWindow.onAction(command, this);
	    canvas.setScreen((MenuPanel) command.content);
	    command = null;
	}

	if (command != null && guiWindow != null) guiWindow.onAction(command, this);
    }

    /**
     * Starts the refresh thread when animating and none is running; otherwise clearing the static
     * field ends run. The translations below move the list down past the icon and header, and
     * offsetX/offsetY then shift the items.
     */
    public final void paint(Graphics g) {
	if (!animating) {
	    refreshThread = null;
	} else { 
	    if (refreshThread == null) {
		refreshThread = new Thread(this);
		refreshThread.start();
	    }
	}
	if (topIconId >= 0) {
	    if (topIconId == 0) GMIDlet.drawStoredImage(2,
		    -g.getTranslateX() + (canvas.getWidth() >> 1), 4, 17);

	    GMIDlet.drawStoredImage(topIconId,
		    -g.getTranslateX() + (canvas.getWidth() >> 1), 4, 17);
	    // The shift uses the height of image 2, not the height of topIconId itself.
	    g.translate(0, GMIDlet.getImageHeight(2));
	    if (GameCanvas.demoMode && topIconId == 0) GMIDlet.drawStoredImage(38, GameCanvas.screenWidth, -GMIDlet.getImageHeight(38) / 2,
                        24);
	}

	if (headerTextIndex >= 0) {
	    g.setColor(0xFF5900);
	    TextRenderer.drawString(0, GameCanvas.texts[headerTextIndex], screenItemWidth >> 1, 8, 0x11);
	    g.translate(0, TextRenderer.fontHeight(0));
	}

	if (topIconId >= 0 || headerTextIndex >= 0) g.translate(0, 4);

	// The soft-key strip in image 18 has 9 columns, so one tile is a ninth of its width;
	// subtracting the translation places the icons in screen coordinates.
	int dx = GMIDlet.getImageWidth(18) / 9;
	int dy = GMIDlet.getImageHeight(18);

	if (leftIconId != -1) GMIDlet.drawImageTile(GMIDlet.images[18],
		    -g.getTranslateX() + 2,
		    -g.getTranslateY() + GameCanvas.screenHeight - 0 - dy, 9, 1, leftIconId, 0);

	if (rightIconId != -1) GMIDlet.drawImageTile(GMIDlet.images[18],
		    -g.getTranslateX() + GameCanvas.screenWidth - 2 - dx,
		    -g.getTranslateY() + GameCanvas.screenHeight - 0 - dy, 9, 1, rightIconId, 0);

	boolean canDown = canScrollDown();
	boolean canUp = canScrollUp(); 

	if (canDown || canUp || arrowUp || arrowDown) {
	    int imgWidth = GMIDlet.getImageWidth(4);
	    GMIDlet.getImageWidth(4);
	    int column = 0;
	    int centerX = (-g.getTranslateX() + GameCanvas.screenWidth / 2);
	    // Image 4 holds two rows, row 0 drawn for up and row 1 for down, side by side at the
	    // centre.
	    if (canUp) GMIDlet.drawImageTile(GMIDlet.images[4],
		        centerX - imgWidth, -g.getTranslateY() + GameCanvas.screenHeight - 11, 1, 2, column, 0);
	    if (canDown) GMIDlet.drawImageTile(GMIDlet.images[4],
		        centerX, -g.getTranslateY() + GameCanvas.screenHeight - 11, 1, 2, column, 1);
	}

	if (focusedItem != null && focusedItem.extra != -1) {
	    // Marquee: it moves 2 px left per paint and restarts at half width once the whole string
	    // has gone past the left edge; with width 176 and a 100 px string it restarts when scrollX
	    // reaches -100.
	    scrollX -= 2;
	    if (scrollX + TextRenderer.stringWidth(2,
		        GameCanvas.altTexts[focusedItem.extra]) <= 0) scrollX = screenItemWidth / 2;
	    GMIDlet.graphics.setColor(13141786);
	    GMIDlet.graphics.fillRect(0, itemH - 22 - 15,
		        GameCanvas.screenWidth, TextRenderer.fontHeight(2));
	    TextRenderer.drawString(2, GameCanvas.altTexts[focusedItem.extra],
		        scrollX, itemH - 22 - 15, 0x14);
	}
	g.translate(offsetX, offsetY);

	int displayWidth = canvas.getWidth();
	int displayHeight = canvas.getHeight();
	int remaining = visibleCount;

	for (int i = firstVisible; i < items.size(); ++i) {
	    MenuItem item = (MenuItem) items.elementAt(i);
	    boolean isFocused = focusedItem != null && item == focusedItem
		        && (focusedItem.type == 0 || focusedItem.type == 8);

	    if (item.type == 0 || item.type == 8) {
		if (i == focusIndex) {
		    item.font = 1;
		} else {
		    item.font = 0;
		}
	    }

	    if (isFocused) g.translate(0, 0);

	    // The clip is reset to the full display in screen coordinates before each item.
	    g.setClip(-g.getTranslateX(), -g.getTranslateY(), displayWidth, displayHeight);
	    GameCanvas.instance.drawItemDecor(g, vAlignment, this, item, isFocused);
	    item.paint(g, vAlignment); 
	    
	    if (isFocused) g.translate(0, 0);
	    // Stops after visibleCount items; when visibleCount is 0 or -1 the counter never reaches
	    // zero and painting runs to the end of the list.
	    if (--remaining == 0) return;
	}

    }

    // Splits the text into lines that fit into the given pixel width.
    public final static String[] wrapText(String aString, int maxWidth, int font) {
 	// A non-positive width means the default, screen width minus 34.
 	if (maxWidth <= 0) maxWidth = GameCanvas.screenWidth - 10 - 24;
	// '|' acts as an explicit line break.
	aString = aString.replace('|', '\n');
	int l = 0;
	int lineCount = 0;
	String m = "";
	String wrapped = "";

	while (aString != null && aString.length() > 0) {
	    int len = aString.length();

	    // The earliest break character ends the word; the word keeps that character, and the last
	    // word without one takes the rest.
	    for (int n = 0; n < wordbreaks.length; ++n) {
		int idx;
		if ((idx = aString.indexOf(wordbreaks[n])) < len && idx != -1) len = idx;
	    }

	    String word;
	    if (len == aString.length()) {
		word = aString.substring(0, len);
		aString = "";
	    } else {
		word = aString.substring(0, len + 1);
		aString = aString.substring(len + 1, aString.length());
	    }

	    int wordWidth;
	    if (word.length() <= 1) wordWidth = TextRenderer.stringWidth(font, word);
	    else wordWidth = TextRenderer.stringWidth(font, word.trim());

	    int sw = 0;
	    // sw adds one space's width when trim shortened the word.
	    if (word.trim().length() != word.length()) sw = TextRenderer.stringWidth(font, " ");

	    // The word joins the current line only if it fits strictly and the line holds no newline
	    // yet; e.g. l 80 plus a 25 px word and a 4 px space is 109, which does not fit under 100,
	    // so the line is flushed.
	    if (l + wordWidth + sw < maxWidth && m.indexOf('\n') == -1) {
		m = m + word;
		l += wordWidth + sw;
	    } else {
		int charIndex = 0;
		// A word wider than the whole width is split by characters: all but the last fitting
		// character go on the current line, then the rest either starts a new line or is split
		// again on an empty line.
		if (wordWidth > maxWidth) {
		    while (charIndex < word.length()) {
			if (l + TextRenderer.charWidth(font, word.charAt(charIndex)) < maxWidth) {
			    l += TextRenderer.charWidth(font, word.charAt(charIndex));
			    charIndex++;
			    continue;
			}
			if (charIndex > 1) {
			    m = m + word.substring(0, charIndex - 1);
			    word = word.substring(charIndex - 1, word.length());
			    wordWidth = TextRenderer.stringWidth(font, word.trim());
			}
			if (wordWidth < maxWidth) {
			    if (m.indexOf('\n') == 0) lineCount++;
			    wrapped = wrapped + m;
			    if (m.indexOf('\n') == -1 || m.indexOf('\n') == 0) wrapped = wrapped + '\n';
			    m = word;
			    l = wordWidth + sw;
			    lineCount++;
			    break;
			}
			if (m.indexOf('\n') == 0) lineCount++;
			wrapped = wrapped + m;
			if (m.indexOf("\n") == -1 || m.indexOf('\n') == 0) wrapped = wrapped + '\n';
			m = "";
			lineCount++;
			l = 0;
			charIndex = 0;
		    }
		} else {
		    // Flushes the current line, adding a newline unless the line or the word already
		    // supplies one.
		    if (m.length() > 0) {
			wrapped = wrapped + m;
			if (m.indexOf('\n') == -1 && word.indexOf('\n') != 0) wrapped = wrapped + '\n';

			if (word.indexOf('\n') != 0 || aString.indexOf('\n') == 0 && word.indexOf('\n') == 0 || m.indexOf('\n') != -1) lineCount++; 
		    }
		    m = word;
		    l = wordWidth + sw;
		}
	    }

	    // The last word flushes whatever line is still pending.
	    if (aString.length() == 0 && word.length() > 0) wrapped = wrapped + m;
	}

	// The wrapped text is cut at each newline and trimmed; slots beyond the pieces found stay
	// null.
	String[] lines = new String[lineCount + 1];
	int pos = 0;

	for (int n = 0; pos != -1 && n < lines.length; n++) {
	    if ((pos = wrapped.indexOf("\n")) == -1) {
		aString = wrapped.substring(0, wrapped.length());
	    } else {
		aString = wrapped.substring(0, pos);
	    }
	    lines[n] = aString.trim();
	    if (pos >= wrapped.length() || pos == -1) break;
	    wrapped = wrapped.substring(pos + 1, wrapped.length());
	}
	return lines;
    }

    public final boolean canScrollUp() {
        if (this.firstVisible > 0) 
	    return true; 
        else 
	    return false;
    }

    public final boolean canScrollDown() {
	if (firstVisible + visibleCount < items.size()) 
	    return true; 
        else 
	    return false;
    }

    /**
     * Repaints every 100 ms and ignores interrupts. The second check after the sleep keeps it from
     * repainting once paint has cleared the field.
     */
    public final void run() {
        while (refreshThread != null) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            if (refreshThread == null) return;
            canvas.repaintNow();
        }

    }

}
