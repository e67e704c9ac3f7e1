/*
 * Draws and measures strings with three system fonts made on first use; drawString turns the
 * requested anchor into a top-left point from the chosen font's metrics and then draws at that
 * point, while the other measuring methods delegate to the font metrics.
 */
package app.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in three styles over the device's system fonts: 0 menu, 1 focused or result, 2 small
 * body text. Each style has its own colour. Anchors are Graphics anchors; HCENTER is tested
 * first, so 0x05 centres.
 */
public final class TextRenderer {
  private static Font[] fonts;
  private static final int[] colors = { 0xFFFFFF, 0xFFCC33, 0xF0E0C0 };

  public static final void init(Class c)
  {
    fonts = new Font[] {
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
    };
  }

  // The system fonts need no font file; the stream is only closed.
  public static final void loadFont(DataInputStream in)
  {
    try { in.close(); } catch(Exception e) { }
  }

  private static Font font(int f)
  {
    // Builds the fonts if init was never called; init does not use its class argument.
    if(fonts == null) init(null);
    // A style outside 0..2 falls back to 2, so style 5 draws as small body text; the colour lookup
    // below clamps the same way.
    return fonts[f < 0 || f > 2 ? 2 : f];
  }

  public static final void drawString(int f, String s, int x, int y, int anchor)
  {
    if(s == null) return;
    Font fn = font(f);
    Graphics g = GMIDlet.graphics;
    // Shifts x to the left edge: with HCENTER, a 40-pixel-wide string anchored at x 100 starts at
    // 80, and RIGHT moves it left by the full width.
    if((anchor & Graphics.HCENTER) != 0) x -= fn.stringWidth(s) / 2;
    else if((anchor & Graphics.RIGHT) != 0) x -= fn.stringWidth(s);
    // Vertical anchors shift y to the top edge; TOP, or no vertical bit, leaves y unchanged.
    if((anchor & Graphics.BOTTOM) != 0) y -= fn.getHeight();
    else if((anchor & Graphics.BASELINE) != 0) y -= fn.getBaselinePosition();
    else if((anchor & Graphics.VCENTER) != 0) y -= fn.getHeight() / 2;
    g.setFont(fn);
    g.setColor(colors[f < 0 || f > 2 ? 2 : f]);
    // The position is already top-left, so the caller's anchor is not passed on.
    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static final void drawText(int f, String s, int x, int y, int anchor)
  {
    drawString(f, s, x, y, anchor);
  }

  public static final int getFontHeight(int f)
  {
    return font(f).getHeight();
  }

  public static final int fontHeight(int f)
  {
    return getFontHeight(f);
  }

  public static final int measure(int f)
  {
    return getFontHeight(f);
  }

  public static final int getScale(int f)
  {
    return getFontHeight(f);
  }

  public static final int getStringWidth(int f, String s)
  {
    return s == null ? 0 : font(f).stringWidth(s);
  }

  public static final int stringWidth(int f, String s)
  {
    return getStringWidth(f, s);
  }

  public static final int getTextWidth(int f, String s)
  {
    return getStringWidth(f, s);
  }

  public static final int charWidth(int f, char c)
  {
    return font(f).charWidth(c);
  }
}
