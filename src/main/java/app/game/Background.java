package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * The name editor of screen 16: up/down change the letter under the cursor, left/right move the
 * cursor (right past the end adds a letter), '*' or clear deletes. Soft keys and fire are left to
 * the panel, whose left command stores getName().
 */
public final class Background {
  private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";
  private static final int MAX = 10;
  private static StringBuffer name = new StringBuffer();
  private static int cursor;
  private static int posX, posY;

  public static final boolean interceptKey(int key, MenuPanel p)
  {
    switch(key)
    {
      case -1: case 50:
        step(-1);
        break;
      case -2: case 56:
        step(1);
        break;
      case -3: case 52:
        if(cursor > 0) cursor--;
        break;
      case -4: case 54:
        if(cursor < name.length() - 1) cursor++;
        else if(name.length() < MAX) { name.append('A'); cursor = name.length() - 1; }
        break;
      case -8: case 42:
        if(name.length() > 1)
        {
          name.deleteCharAt(cursor);
          if(cursor >= name.length()) cursor = name.length() - 1;
        }
        break;
      default:
        return false;
    }
    MenuPanel.canvas.repaintNow();
    return true;
  }

  private static void step(int d)
  {
    int i = LETTERS.indexOf(name.charAt(cursor));
    i = (i + d + LETTERS.length()) % LETTERS.length();
    name.setCharAt(cursor, LETTERS.charAt(i));
  }

  // With g null, starts editing 'text' centred at (x, y); otherwise draws the name and cursor.
  public static final void drawName(Graphics g, int x, int y, String text, MenuPanel p)
  {
    if(g == null)
    {
      name.setLength(0);
      name.append(text.length() > MAX ? text.substring(0, MAX) : text);
      if(name.length() == 0) name.append('A');
      cursor = name.length() - 1;
      posX = x;
      posY = y;
      return;
    }
    String s = name.toString();
    int left = posX - TextRenderer.getStringWidth(0, s) / 2;
    int cx = left + TextRenderer.getStringWidth(0, s.substring(0, cursor));
    int cw = TextRenderer.charWidth(0, name.charAt(cursor));
    int h = TextRenderer.getFontHeight(0);
    g.setColor(0x804010);
    g.fillRect(cx - 1, posY - h, cw + 2, h);
    TextRenderer.drawString(0, s, posX, posY, Graphics.HCENTER | Graphics.BOTTOM);
  }

  public static final String getName()
  {
    return name.toString().trim();
  }
}
