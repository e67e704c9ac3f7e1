/*
 * XFont draws launcher text with a bitmap font, built from a glyph sheet image and a binary
 * metrics resource, or with the small system font when none is loaded. load parses the metrics
 * into local arrays and then publishes them along with the sheet. A non-null sheet is the switch
 * that every measuring and drawing method checks. stringWidth, drawString and breakPages all step
 * by charWidth plus letterSpacing, so measured and drawn widths agree.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Launcher font: a bitmap font (glyph sheet + .xft metrics, the layout app.game2.BitmapFont
 * reads) when one loads, else the small system font. Text is always drawn in white.
 */
public class XFont
{
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private Image sheet;
	private String charset;
	private int[][] glyphParts;
	private int[][] glyphRects;
	private int[] advances;
	private int lineHeight, baseline, spaceWidth, letterSpacing;

	public XFont()
	{
	}

	/**
	 * Loads the glyph sheet and its metrics; on any failure the system font stays in use.
	 */
	public void load(final String image, final String metrics)
	{
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(metrics));
			in.readInt();
			String chars = in.readUTF();
			// One entry per charset character. Each holds a byte count of parts, where -1 leaves
			// the entry null so drawString uses the system font for that character. Each part is
			// three ints: a rect index, then signed x and y offsets.
			int[][] parts = new int[in.readShort()][];
			for (int i = 0; i < parts.length; i++)
			{
				int count = in.readByte();
				if (count == -1)
				{
					continue;
				}
				parts[i] = new int[count * 3];
				for (int j = 0; j < count; j++)
				{
					parts[i][j * 3] = in.readShort();
					parts[i][j * 3 + 1] = in.readByte();
					parts[i][j * 3 + 2] = in.readByte();
				}
			}
			int[][] rects = new int[in.readShort()][4];
			for (int i = 0; i < rects.length; i++)
			{
				for (int k = 0; k < 4; k++)
				{
					// Each rect is x, y, width and height on the sheet, read unsigned as 0..255.
					rects[i][k] = in.readByte() & 0xFF;
				}
			}
			int[] adv = new int[in.readShort()];
			for (int i = 0; i < adv.length; i++)
			{
				adv[i] = in.readByte();
			}
			lineHeight = in.readByte();
			baseline = in.readByte();
			spaceWidth = in.readByte();
			letterSpacing = in.readByte();
			in.close();
			// Fields are set only after every metric has been read, so a short or broken stream
			// leaves no half-filled tables. An image failure after this point is cleared by
			// unload.
			glyphParts = parts;
			glyphRects = rects;
			advances = adv;
			charset = chars;
			sheet = Image.createImage(image);
		}
		catch (Exception e)
		{
			unload();
		}
	}

	public void unload()
	{
		sheet = null;
		charset = null;
		glyphParts = null;
		glyphRects = null;
		advances = null;
	}

	public int getHeight()
	{
		// A lineHeight of zero or less falls back to the system font height.
		return null != sheet && lineHeight > 0 ? lineHeight : font.getHeight();
	}

	public int charWidth(final char c)
	{
		if (null == sheet)
		{
			return font.charWidth(c);
		}
		if (c == ' ')
		{
			return spaceWidth;
		}
		int i = charset.indexOf(c);
		return -1 != i ? advances[i] : font.charWidth(c);
	}

	public int stringWidth(final String s)
	{
		if (null == sheet)
		{
			return font.stringWidth(s);
		}
		int w = 0;
		for (int i = 0; i < s.length(); i++)
		{
			w += charWidth(s.charAt(i)) + letterSpacing;
		}
		// Spacing is added after each character, so the last one is taken off: widths 5 and 6 with
		// spacing 1 give 6 + 7 - 1 = 12.
		return s.length() > 0 ? w - letterSpacing : 0;
	}

	/**
	 * Draws s in white. Unlike Graphics.drawString, VCENTER is accepted.
	 */
	public void drawString(final Graphics g, final String s, int x, int y, final int anchor)
	{
		if (null == s)
		{
			return;
		}
		g.setColor(0xffffff);
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= stringWidth(s) / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= stringWidth(s);
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= getHeight() / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= getHeight();
		}
		if (null == sheet)
		{
			g.setFont(font);
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// Each glyph part is drawn by narrowing the clip to its rect and drawing the whole sheet
		// shifted so that rect lands at (dx, dy). The saved clip is restored after every part.
		final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int k = charset.indexOf(c);
			// A space draws nothing but still advances by spaceWidth below.
			if (c != ' ' && (-1 == k || null == glyphParts[k]))
			{
				g.setFont(font);
				g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
			}
			else if (c != ' ')
			{
				for (int j = 0; j < glyphParts[k].length; j += 3)
				{
					int[] r = glyphRects[glyphParts[k][j]];
					int dx = x + glyphParts[k][j + 1], dy = y + baseline + glyphParts[k][j + 2];
					g.clipRect(dx, dy, r[2], r[3]);
					g.drawImage(sheet, dx - r[0], dy - r[1], Graphics.TOP | Graphics.LEFT);
					g.setClip(cx, cy, cw, ch);
				}
			}
			x += charWidth(c) + letterSpacing;
		}
	}

	/**
	 * Wraps text into lines no wider than width ('|' forces a break) and splits them into pages of
	 * pageHeight / getHeight() lines; pageHeight <= 0 gives a single page.
	 */
	public String[][] breakPages(final String text, final int width, final int pageHeight)
	{
		Vector lines = new Vector();
		int start = 0;
		// Using <= makes a trailing '|' yield a final empty line, and empty text yields one page
		// holding one empty line.
		while (start <= text.length())
		{
			int end = text.indexOf('|', start);
			if (end < 0)
			{
				end = text.length();
			}
			String part = text.substring(start, end);
			while (stringWidth(part) > width)
			{
				// The cut shrinks until the prefix fits, never below 1, then moves back to the
				// last space before it when one exists past index 0.
				int cut = part.length() - 1;
				while (cut > 1 && stringWidth(part.substring(0, cut)) > width)
				{
					cut--;
				}
				int space = part.lastIndexOf(' ', cut);
				if (space > 0)
				{
					cut = space;
				}
				lines.addElement(part.substring(0, cut));
				part = part.substring(cut).trim();
			}
			lines.addElement(part);
			start = end + 1;
		}
		// For example, pageHeight 100 with height 12 gives 8 lines per page, so 20 lines make
		// pages of 8, 8 and 4.
		int perPage = pageHeight > 0 ? Math.max(1, pageHeight / getHeight()) : lines.size();
		String[][] pages = new String[(lines.size() + perPage - 1) / perPage][];
		for (int p = 0; p < pages.length; p++)
		{
			pages[p] = new String[Math.min(perPage, lines.size() - p * perPage)];
			for (int i = 0; i < pages[p].length; i++)
			{
				pages[p][i] = (String) lines.elementAt(p * perPage + i);
			}
		}
		return pages;
	}

	/**
	 * Puts value in place of the first '%' of text.
	 */
	public static String replace(final String value, final String text)
	{
		int i = text.indexOf('%');
		// For example, replace("5", "Level %") gives "Level 5"; text with no '%' comes back
		// unchanged.
		return i < 0 ? text : text.substring(0, i) + value + text.substring(i + 1);
	}
}
