package app.game;

public final class GameScreen extends GameCanvas {

  // ---- in-game state, data tables, table renderer and controller (BattleScreen, Seat) ----

  // ---- end of in-game part ----

  // ---- constructor, start-up, menus and GameCanvas hooks ----

  private static final int BACKDROP = 0x102818;
  // Text ids of the seven variants' names, by variant number (modeCodes[i] - 66).
  private static final int[] variantTexts = { 57, 58, 59, 64, 65, 66, 67 };
  // The items of the quick-game and pass-the-phone setup screens, by modeValues index.
  private MenuItem[] setupItems;

  public GameScreen(GMIDlet m)
  {
    super(m);
  }

  public void onInit()
  {
    GMIDlet.allocImages(44);
    long start = System.currentTimeMillis();
    loadBackground();
    repaintNow();
    boolean fresh = loadFromRecordStore();
    onBeforeGame();
    boolean chooseLanguage = loadLanguages();
    loadLanguage(true);
    TextRenderer.init(getClass());
    int[] ui = { 2, 4, 18, 20, 32, 38, 42 };
    for(int i = 0; i < ui.length; i++)
      loadImageSlot("/ui" + ui[i], ui[i], false);
    try
    {
      java.io.DataInputStream in = new java.io.DataInputStream(getClass().getResourceAsStream("/a/snd"));
      GameFlow.load(in);
      in.close();
    } catch(Exception e) { }
    Sprite.loadTemplates(getClass());
    BattleScreen.delayLimit = (getSetting(2) != 0 ? 500 : 1000) / 70;
    createScreen(4, null);
    while(phase == -3)
    {
      updateSplash(start);
      try { Thread.sleep(50); } catch(InterruptedException e) { }
    }
    showScreen(fresh, chooseLanguage);
  }

  private MenuPanel listPanel(MenuPanel previous)
  {
    MenuPanel p = new MenuPanel(getWidth() - 15, getHeight(), 0, -1);
    p.vAlignment = 24;
    p.offsetY = 8;
    p.offsetX = p.screenItemWidth;
    if(previous != null) p.rightCommand = new MenuItem(3, 14, previous);
    p.guiWindow = this;
    return p;
  }

  // A centred message: the text, an optional second line, and a left command.
  private MenuPanel messagePanel(int textId, String line, MenuItem left)
  {
    MenuPanel p = new MenuPanel(getWidth() - 15, getHeight(), 0, -1);
    p.offsetY = p.itemH / 5;
    p.offsetX = (p.screenItemWidth >> 1) + 7;
    p.appendTextItem(2, textId, null);
    if(line != null) p.appendItem(2, line, 2);
    p.leftCommand = left;
    p.guiWindow = this;
    return p;
  }

  // A value chooser for modeValues[k]: the label, then the value cycled with left/right.
  private void addChoice(MenuPanel p, int textId, Object values, int k)
  {
    MenuItem item = new MenuItem(0, -1, values);
    item.textId = textId;
    item.index = modeValues[k];
    p.layoutItem(item, 0);
    setupItems[k] = item;
  }

  private MenuPanel setupPanel(MenuPanel previous, boolean hotSeat)
  {
    MenuPanel p = listPanel(previous);
    p.offsetX = p.screenItemWidth >> 1;
    p.vAlignment = 17;
    setupItems = new MenuItem[6];
    String[] names = new String[modeCodes.length];
    for(int i = 0; i < names.length; i++)
      names[i] = texts[variantTexts[modeCodes[i] - 66]];
    addChoice(p, 21, playerCounts, 0);
    if(hotSeat) addChoice(p, 31, extraSeatValues, 5);
    addChoice(p, 26, names, 1);
    setupItems[1].gap = 95;
    addChoice(p, 27, healthValues, 2);
    addChoice(p, 29, attackValues, 3);
    if(!hotSeat)
    {
      addChoice(p, 69, new String[] { texts[70], texts[71] }, 4);
      setupItems[4].gap = 99;
    }
    p.leftCommand = new MenuItem(0, 32, -1);
    p.leftCommand.gap = hotSeat ? 89 : 88;
    return p;
  }

  public MenuPanel createScreen(int id, MenuPanel previous)
  {
    MenuPanel p = super.createScreen(id, previous);
    if(p != null) return p;
    switch(id)
    {
      case 2:
        p = messagePanel(48, null, new MenuItem(0, 23, -1));
        p.leftCommand.gap = 6;
        p.rightCommand = new MenuItem(3, 24, previous);
        break;

      case 6:
        p = listPanel(null);
        p.layoutItem(new MenuItem(0, 16, -1), 16);
        p.layoutItem(new MenuItem(0, 3, -1), 7);
        p.layoutItem(new MenuItem(0, 7, -1), 13);
        p.layoutItem(new MenuItem(0, 55, -1), 5);
        break;

      case 19:
        p = messagePanel(49, null, new MenuItem(0, 23, -1));
        p.leftCommand.gap = 4;
        p.rightCommand = new MenuItem(3, 24, previous);
        break;

      // Career results: won (20), lost (26), treasure (30), next table open (31), all won (38).
      case 20:
      case 26:
      case 30:
      case 31:
      case 38:
        if(id != 26) addHighScore(gold);
        int text = id == 20 ? 36 : id == 26 ? 37 : id == 30 ? 38 : id == 31 ? 39 : 40;
        p = messagePanel(text, texts[35] + ": " + gold, new MenuItem(3, 16, id == 38 ? mainMenu : createScreen(24, mainMenu)));
        break;

      // Mode choice
      case 21:
        p = listPanel(previous);
        p.layoutItem(new MenuItem(0, 5, -1), 83);
        p.layoutItem(new MenuItem(0, 9, -1), 84);
        p.layoutItem(new MenuItem(0, 10, -1), 85);
        p.layoutItem(new MenuItem(0, 13, -1), 86);
        p.layoutItem(new MenuItem(0, 18, -1), 87);
        break;

      case 22:
      case 23:
        p = setupPanel(previous, id == 23);
        break;

      // Career: the open tables, with the gold on top
      case 24:
        p = listPanel(previous);
        p.appendItem(1, texts[35] + ": " + gold);
        for(int i = 0; i < levelCount; i++)
          if(i == 0 || levelCleared[i] != 0)
          {
            MenuItem item = new MenuItem(0, -1, altTexts[i]);
            item.gap = 100 + i;
            p.addItem(item);
          }
        break;

      // Help topics: pages 2 and 3, then one page per variant
      case 25:
        p = listPanel(previous);
        p.layoutItem(new MenuItem(0, 54, -1), 152);
        p.layoutItem(new MenuItem(0, 73, -1), 153);
        for(int i = 0; i < variantTexts.length; i++)
          p.layoutItem(new MenuItem(0, variantTexts[i], -1), 154 + i);
        break;

      // The story before slot 7's next stage
      case 27:
        p = messagePanel(68, null, new MenuItem(0, 16, -1));
        if(popupLines != null)
          for(int i = 0; i < popupLines.length; i++)
            p.appendItem(2, resolveName(popupLines[i]), 2);
        p.leftCommand.gap = 90;
        p.rightCommand = new MenuItem(3, 14, mainMenu);
        break;

      default:
        return null;
    }
    p.focusFirst();
    return p;
  }

  private void startGame(int mode, int slot)
  {
    mapMode = mode;
    slotCursor = slot;
    session = new BattleScreen(this);
    phase = -1;
    loopState = 4;
  }

  public void onAction(MenuItem selected, MenuPanel panel)
  {
    if(selected == null) return;
    int gap = selected.gap;
    switch(gap)
    {
      case 80: setScreen(createScreen(21, panel)); return;
      case 83: setScreen(createScreen(24, panel)); return;
      case 84: setScreen(createScreen(22, panel)); return;
      case 85: setScreen(createScreen(23, panel)); return;
      case 86: startGame(1, levelCount); return;
      case 87: startGame(1, levelCount + 1); return;
      case 88:
      case 89:
        for(int i = 0; i < setupItems.length; i++)
          if(setupItems[i] != null) modeValues[i] = setupItems[i].index;
        startGame(gap == 88 ? 3 : 5, 0);
        return;
      case 90: startGame(0, 7); return;
      case 12: setScreen(createScreen(27, null)); return;
      case 13: setScreen(createScreen(25, panel)); return;
      case 1200: showDemoScreen(); return;
    }
    if(gap >= 100 && gap < 150)
      startGame(0, gap - 100);
    else if(gap >= 150)
      showTextPage(gap - 150, panel);
    else
      super.onAction(selected, panel);
  }

  // The menu backdrop; MenuPanel paints over it and leaves the origin moved.
  public void updateScreen()
  {
    javax.microedition.lcdui.Graphics g = graphics;
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(BACKDROP);
    g.fillRect(0, 0, getWidth(), getHeight());
  }

  public void afterPaintScreen()
  {
    javax.microedition.lcdui.Graphics g = graphics;
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, getWidth(), getHeight());
    if(currentScreen != null && (currentScreen.flags & 0x20000) != 0)
      Background.drawName(g, 0, 0, null, currentScreen);
  }

  // The loading screen: a bar over the steps 1, 2, 3..9 (loadingStage), 10 and 11.
  public void onLoadComplete()
  {
    javax.microedition.lcdui.Graphics g = graphics;
    int w = getWidth(), h = getHeight();
    g.setColor(BACKDROP);
    g.fillRect(0, 0, w, h);
    int step = dotCount == 2 && loadingStage > 2 ? loadingStage : dotCount;
    TextRenderer.drawString(0, texts[34], w / 2, h / 2 - 4, 33);
    g.setColor(0xc8871a);
    g.drawRect(w / 4, h / 2, w / 2, 6);
    g.fillRect(w / 4, h / 2, w / 2 * Math.min(step, 11) / 11, 6);
  }

  // The current profile's progress, packed into its save slot: gold, current level, extra
  // stages, hard mode, checksum, the open tables and the treasures. {-1} is a new profile.
  public void onLeaveGame()
  {
    try
    {
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
      out.writeInt(gold);
      out.writeByte(currentLevel);
      out.writeByte(extraLevels);
      out.writeBoolean(hardMode);
      out.writeInt(saveChecksum);
      out.writeByte(levelCleared.length);
      for(int i = 0; i < levelCleared.length; i++) out.writeByte(levelCleared[i]);
      out.writeByte(treasureFlags.length);
      for(int i = 0; i < treasureFlags.length; i++) out.writeByte(treasureFlags[i]);
      out.close();
      savedSlots[selectedSlot] = bytes.toByteArray();
    } catch(Exception e) { }
  }

  public void onBeforeGame()
  {
    byte[] data = savedSlots[selectedSlot];
    onSlotCleared();
    if(data == null || data.length < 2) return;
    try
    {
      java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
      gold = in.readInt();
      currentLevel = in.readByte();
      extraLevels = in.readByte();
      hardMode = in.readBoolean();
      saveChecksum = in.readInt();
      int n = in.readByte();
      for(int i = 0; i < n; i++) levelCleared[i] = in.readByte();
      n = in.readByte();
      for(int i = 0; i < n; i++) treasureFlags[i] = in.readByte();
    } catch(Exception e)
    {
      onSlotCleared();
    }
  }

  public void onSlotCleared()
  {
    gold = 0;
    currentLevel = 0;
    extraLevels = 0;
    hardMode = false;
    saveChecksum = 0;
    for(int i = 0; i < levelCleared.length; i++) levelCleared[i] = 0;
    for(int i = 0; i < treasureFlags.length; i++) treasureFlags[i] = 0;
  }

  // The save code: deletes record store a_op and forgets the profiles and high scores.
  public static final void deleteStore(int n)
  {
    try
    {
      javax.microedition.rms.RecordStore.deleteRecordStore("a_op");
    } catch(Exception e) { }
    GameCanvas c = instance;
    for(int i = 0; i < 3; i++)
    {
      c.slotNames[i] = null;
      c.savedSlots[i] = new byte[] { -1 };
    }
    c.selectedSlot = c.currentSlot = 0;
    slotCursor = 0;
    c.onSlotCleared();
    initHighScores();
  }

  // ---- end of menu part ----
}
