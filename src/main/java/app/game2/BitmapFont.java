/*
 * Draws text with a bitmap font made of a PNG page and a binary glyph file, or with a small system
 * font until loading succeeds. loadFont or loadFromResources reads both resources from under /c,
 * fills the charset-indexed part, rectangle and advance tables, and sets loaded. Width, height and
 * drawing all branch on that flag. Extra pages are the same PNG with its palette swapped by
 * buildPageImage, and setPageIndex picks the page drawString uses. Width-aware helpers shorten or
 * wrap strings, and static helpers pad numbers and splice text.
 */
package app.game2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{

	public int pageCount;

	private int pageIndex = 0;

	/**
	 * Indexed like charset: each entry is a flat run of triples (glyphRects index, x offset, y
	 * offset from the pen), or null when the font file marks the character as having no parts.
	 */
	private int[][] glyphParts;

	private int[][] glyphRects;

	private int[] charAdvances;

	private int lineHeight;
	private int baseline;
	private int spaceWidth;
	public int letterSpacing;

	private Font font;
	private boolean loaded = false;
	private String charset;
	private Image[] pageImages;

	/**
	 * Clip saved when a loaded drawString starts; clipTo intersects each glyph box with it and
	 * restoreClip puts it back.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	private byte[][] pageData;
	private int boldFlag;

	public BitmapFont()
	{
		this(null);
	}

	public BitmapFont(byte[][] pages)
	{
		this.pageCount = ((pages == null) ? 1 : pages.length);
		this.pageData = pages;
		this.font = Font.getFont(0, 1, 8);
		this.boldFlag = 0;
	}

	public final void setPageIndex(int pageIndex)
	{
		this.pageIndex = ((pageIndex > this.pageCount - 1) ? 0 : pageIndex);
	}

	public final int getLineHeight()
	{
		return this.loaded ? this.lineHeight : this.font.getHeight();
	}

	public final int getStringWidth(String s)
	{
		if (s == null || s.length() == 0)
		{
			return 0;
		}
		if (this.loaded)
		{
			// Each character adds its advance plus letterSpacing, bold adds one pixel, and the
			// trailing spacing is removed: widths 5 and 6 with spacing 1 give 5+1+6+1-1 = 12.
			int stringWidth = 0;
			for (int i = 0; i < s.length(); i++)
			{
				stringWidth += this.getCharWidth(s.charAt(i)) + this.letterSpacing;
			}
			if (this.boldFlag == 1)
			{
				++stringWidth;
			}
			return stringWidth - this.letterSpacing;
		}
		return this.font.stringWidth(s);
	}

	public final int getCharWidth(char c)
	{
		int charWidth = 0;
		if (this.loaded)
		{
			if (c == ' ')
			{
				charWidth = this.spaceWidth;
			}
			else
			{
				final int index2 = this.charset.indexOf(c);
				if (-1 != index2)
				{
					charWidth = this.charAdvances[index2];
				}
				else
				{
					charWidth = this.font.charWidth(c);
				}
			}
		}
		else
		{
			charWidth = this.font.charWidth(c);
		}
		return charWidth;
	}

	public final void drawString(Graphics graphics, String s, int n, int n2, int n3)
	{
		if (s == null || s.length() == 0)
		{
			return;
		}
		if (this.loaded)
		{
			graphics.setColor(16777215);
			final int baseline = this.baseline;
			int n4 = n;
			int n5 = n2;
			// Anchor bits follow Graphics: unless LEFT is set, HCENTER moves the pen back by half
			// the string width and RIGHT by the whole width.
			if ((n3 & 0x4) == 0x0)
			{
				if ((n3 & 0x1) != 0x0)
				{
					n4 = n4 - this.getStringWidth(s) / 2;
				}
				else if ((n3 & 0x8) != 0x0)
				{
					n4 -= this.getStringWidth(s);
				}
			}
			// Glyph offsets are relative to the baseline, so the pen y is moved there: with
			// lineHeight 12 and baseline 9, TOP at y 0, BOTTOM at y 12 and VCENTER at y 6 (6 + 6 -
			// 3) all give 9.
			if ((n3 & 0x40) == 0x0)
			{
				if ((n3 & 0x10) != 0x0)
				{
					n5 += baseline;
				}
				else if ((n3 & 0x20) != 0x0)
				{
					n5 += -(this.lineHeight - baseline);
				}
				else if ((n3 & 0x2) != 0x0)
				{
					n5 = n5 + (this.lineHeight / 2 - (this.lineHeight - baseline));
				}
			}
			this.saveClip(graphics);
			try
			{
				for (int stringWidth = 0; stringWidth < s.length(); ++stringWidth)
				{
					final char char1 = s.charAt(stringWidth);
					final int index2 = this.charset.indexOf(char1);
					if (char1 == ' ')
					{
						n4 += this.spaceWidth + this.letterSpacing;
					}
					else if (-1 != index2 && null != this.glyphParts[index2])
					{
						// Each part places one glyphRects region at the pen plus its own offset; a
						// character with zero parts draws nothing but still advances.
						for (int n8 = 0; n8 < this.glyphParts[index2].length / 3; ++n8)
						{
							final int n9 = this.glyphParts[index2][n8 * 3];
							final int n10 = this.glyphParts[index2][n8 * 3 + 1];
							final int n11 = this.glyphParts[index2][n8 * 3 + 2];
							final int n12 = this.glyphRects[n9][0];
							final int n13 = this.glyphRects[n9][1];
							final int n14 = this.glyphRects[n9][2];
							final int n15 = this.glyphRects[n9][3];
							this.drawImageRegion(graphics, this.pageImages[this.pageIndex], n4 + n10, n5 + n11, n12, n13, n14, n15);
							if (this.boldFlag == 1)
							{
								// Bold repeats the part one pixel to the right, the extra pixel
								// getStringWidth counts.
								this.drawImageRegion(graphics, this.pageImages[this.pageIndex], n4 + n10 + 1, n5 + n11, n12, n13, n14, n15);
							}
						}
						n4 += this.charAdvances[index2] + this.letterSpacing;
					}
					else
					{
						// Characters outside charset, or with no part list, use the Graphics font
						// with a TOP|LEFT anchor at the baseline-adjusted pen.
						final int charWidth = this.getCharWidth(char1);
						this.getLineHeight();
						// The clip is still that of the last glyph part drawn, so it is put back first.
						this.restoreClip(graphics);
						graphics.drawChar(char1, n4, n5, 20);
						n4 += charWidth + this.letterSpacing;
					}
				}
			}
			catch (Exception ex)
			{
			}
			this.restoreClip(graphics);
			return;
		}
		graphics.setFont(this.font);
		// Graphics.drawString rejects VCENTER for text, so it becomes TOP shifted up by half the
		// font height less 2; BASELINE becomes BOTTOM one line height lower.
		if ((n3 & 0x40) == 0x0)
		{
			if ((n3 & 0x2) != 0x0)
			{
				n3 = ((n3 & 0xFFFFFFFD) | 0x10);
				n2 -= this.font.getHeight() / 2 - 2;
			}
		}
		else
		{
			n3 = ((n3 & 0xFFFFFFBF) | 0x20);
			n2 += this.getLineHeight();
		}
		if (this.pageIndex == 0)
		{
			graphics.setColor(16751616);
		}
		else
		{
			graphics.setColor(7829367);
		}
		graphics.drawString(s, n, n2, n3);
	}

	/**
	 * Clips to the target box at (x, y) and draws the whole page image shifted by the source
	 * corner, so only that region shows; nothing is drawn when the box misses the saved clip.
	 */
	private void drawImageRegion(Graphics graphics, Image im, int x, int y, int n3, int n4, int n5, int n6)
	{
		if (this.clipTo(graphics, x, y, n5, n6))
		{
			graphics.drawImage(im, x - n3, y - n4, 20);
		}
	}

	private String fontName;

	public final void loadFont(String fontName)
	{
		this.fontName = fontName;
		this.loadFromResources(fontName + ".png", fontName + ".xft");
	}

	/**
	 * Re-reads the PNG so the palette is swapped on an unmodified copy; needs loadFont to have set
	 * fontName and allocated pageImages, otherwise the exception is swallowed and nothing changes.
	 */
	public final void loadPage(byte[] b, int n)
	{
		try
		{
			final byte[] resource = this.readResource(this.fontName + ".png");
			this.pageImages[n] = buildPageImage(resource, b);
		}
		catch (Exception ex)
		{
		}
	}

	public final void loadFromResources(String s, String s2)
	{
		try
		{
			if (null == s || null == s2)
			{
				this.loaded = false;
				return;
			}
			this.pageImages = new Image[this.pageCount];
			final byte[] resource = this.readResource(s);
			this.pageImages[0] = Image.createImage(resource, 0, resource.length);
			// buildPageImage patches the shared resource buffer in place, so page 0 is decoded
			// first and each later page overwrites the previous page's palette.
			for (int i = 1; i < this.pageCount; i++)
			{
				this.pageImages[i] = buildPageImage(resource, this.pageData[i]);
			}
			int n = 0;
			// Glyph file order: a skipped int, the charset as UTF, part lists, rectangles as
			// unsigned bytes, signed advances, then line height, baseline, space width and letter
			// spacing as signed bytes.
			final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(((s2.startsWith("/")) ? "/c" : "/c/") + s2));
			dataInputStream.readInt();
			this.charset = dataInputStream.readUTF();
			final short short1;
			this.glyphParts = new int[short1 = (short)dataInputStream.readShort()][];
			for (int j = 0; j < short1; ++j)
			{
				byte byte1;
				// A count of -1 leaves the entry null so drawString falls back for that character;
				// any other negative count throws and fails the whole load.
				if ((byte1 = (byte)dataInputStream.readByte()) == -1)
				{
					continue;
				}
				this.glyphParts[j] = new int[byte1 * 3];
				for (n = 0; n < byte1; ++n)
				{
					this.glyphParts[j][0 + n * 3] = (short)dataInputStream.readShort();
					this.glyphParts[j][1 + n * 3] = dataInputStream.readByte();
					this.glyphParts[j][2 + n * 3] = dataInputStream.readByte();
				}
			}
			final short short2;
			this.glyphRects = new int[short2 = (short)dataInputStream.readShort()][];
			for (n = 0; n < short2; ++n)
			{
				this.glyphRects[n] = new int[4];
				for (int k = 0; k < 4; ++k)
				{
					this.glyphRects[n][k] = (dataInputStream.readByte() & 0xFF);
				}
			}
			final short short3;
			this.charAdvances = new int[short3 = (short)dataInputStream.readShort()];
			for (n = 0; n < short3; ++n)
			{
				this.charAdvances[n] = dataInputStream.readByte();
			}
			this.lineHeight = dataInputStream.readByte();
			this.baseline = dataInputStream.readByte();
			this.spaceWidth = dataInputStream.readByte();
			this.letterSpacing = dataInputStream.readByte();

			dataInputStream.close();
			System.gc();
			this.loaded = true;
		}
		catch (Exception ex2)
		{
			// Any read or decode failure leaves the font unloaded, so every method uses the system
			// font.
			this.loaded = false;
		}
	}

	// Writes a new palette into the PNG's PLTE chunk in place and recomputes the chunk CRC.
	public static final Image buildPageImage(byte[] array, byte[] b)
	{
		int n = 0;
		try
		{
			// Scans for the four chunk-type bytes; n becomes the first palette byte. If none
			// match, n stays 0 and reading array[-6] throws, so null is returned.
			int i = 16;
			while (i < array.length)
			{
				if (array[i - 3] == 80 && array[i - 2] == 76 && array[i - 1] == 84 && array[i - 0] == 69)
				{
					n = i + 1;
					break;
				}
				++i;
			}
			final byte[] array2 = array;
			final int n2 = (0xFF & array[n - 6]) << 8 | 0xFF & array[n - 5];
			System.arraycopy(b, 0, array2, n, Math.min(n2, b.length));
			// The CRC covers the four type bytes plus the data, and is written big-endian right
			// after the data.
			final int n3 = ~crc32(array2, n - 4, n2 + 4);
			int n4 = n + n2;
			array2[n4++] = (byte)(n3 >> 24);
			array2[n4++] = (byte)(n3 >> 16);
			array2[n4++] = (byte)(n3 >> 8);
			array2[n4] = (byte)n3;
			return Image.createImage(array2, 0, array2.length);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	private void saveClip(Graphics graphics)
	{
		this.clipX = graphics.getClipX();
		this.clipY = graphics.getClipY();
		this.clipWidth = graphics.getClipWidth();
		this.clipHeight = graphics.getClipHeight();
	}

	private void restoreClip(Graphics graphics)
	{
		graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
	}

	/**
	 * Intersects the box with the saved clip; zero width or height still counts as a hit. Box (10,
	 * 10, 8, 8) against clip (0, 0, 14, 100) gives (10, 10, 4, 8).
	 */
	private boolean clipTo(Graphics graphics, int x, int y, int n3, int n4)
	{
		final int max = Math.max(x, this.clipX);
		final int max2 = Math.max(y, this.clipY);
		final int min = Math.min(x + n3, this.clipX + this.clipWidth);
		int n5 = Math.min(y + n4, this.clipY + this.clipHeight);
		n3 = min - max;
		n5 -= max2;
		if (n3 >= 0 && n5 >= 0)
		{
			graphics.setClip(max, max2, n3, n5);
			return true;
		}
		return false;
	}

	private byte[] readResource(String s) throws IOException
	{
		final InputStream resourceAsStream = this.getClass().getResourceAsStream(((s.startsWith("/")) ? "/c" : "/c/") + s);
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final byte[] array2 = new byte[2048];
		int read = 0;
		while ((read = resourceAsStream.read(array2)) != -1)
		{
			byteArrayOutputStream.write(array2, 0, read);
		}
		resourceAsStream.close();
		return byteArrayOutputStream.toByteArray();
	}

	public final String[] wrapText(String s, int n)
	{
		return this.splitLines(s, n);
	}

	private static int[] crcTable;

	// CRC-32 (polynomial 0xEDB88320) over n2 bytes starting at n, without the final inversion.
	private static final int crc32(final byte[] array, int n, int n2)
	{
		if (app.game2.BitmapFont.crcTable == null)
		{
			app.game2.BitmapFont.crcTable = new int[256];
			for (int n3 = 0; n3 < 256; ++n3)
			{
				int n4 = n3;
				for (int n5 = 8; n5 > 0; --n5)
				{
					if ((n4 & 0x1) == 0x1)
					{
						n4 = (n4 >>> 1 ^ -306674912);
					}
					else
					{
						n4 >>>= 1;
					}
				}
				app.game2.BitmapFont.crcTable[n3] = n4;
			}
		}
		int n6 = n;
		int n7 = -1;
		while (n2-- != 0)
		{
			n7 = (app.game2.BitmapFont.crcTable[(n7 ^ array[n6++]) & 0xFF] ^ n7 >>> 8);
		}
		return n7;
	}

	/**
	 * Left-pads with zeros by slicing a 16-zero prefix: padNumber(42, 5) keeps the last 5
	 * characters of sixteen zeros followed by "42", giving "00042".
	 */
	public static final String padNumber(final int n, final int n2)
	{
		final String string = String.valueOf(n);
		if (n2 <= string.length())
		{
			return string;
		}
		return ("0000000000000000" + string).substring(16 + string.length() - n2, 16 + string.length());
	}

	public static final String replacePercent(final String s, final String s2)
	{
		return replaceFirst(s, "%", s2);
	}

	/**
	 * Replaces the first occurrence of str inside str2 with string, so the edited text is the last
	 * argument; when str is absent, substring gets -1, throws, and str2 comes back unchanged.
	 */
	public static final String replaceFirst(final String string, final String str, final String str2)
	{
		try
		{
			return str2.substring(0, str2.indexOf(str)) + string + str2.substring(str2.indexOf(str) + str.length(), str2.length());
		}
		catch (Exception ex)
		{
			return str2;
		}
	}

	/**
	 * The ellipsis width is counted first, then characters until the total passes n; the
	 * overflowing character and all after it are dropped before "..." is appended.
	 */
	public final String ellipsize(String s, int n)
	{
		if (n >= this.getStringWidth(s))
		{
			return s;
		}
		int n4 = this.getStringWidth("...");
		int i;
		for (i = 0; i < s.length(); ++i)
		{
			n4 += this.getCharWidth(s.charAt(i)) + this.letterSpacing;
			if (n < n4)
			{
				break;
			}
		}
		s = s.substring(0, i);
		s = s + "...";
		return s;
	}

	// Breaks text into lines no wider than n; '|' forces a line break.
	public final String[] splitLines(final String s, final int n)
	{
		final Vector<String> vector = new Vector<String>(2);
		// i is the line start, n2 the last allowed break point, n3 the width measured since i, and
		// n5 the scan position; the loop runs one past the end, where '|' flushes the last line.
		int i = 0;
		int n2 = 0;
		int n3 = 0;
		final int length = s.length();
		int n5 = 0;
		while (n5 <= length)
		{
			int n6 = 0;
			char c = '|';
			if (n5 < length)
			{
				c = s.charAt(n5);
			}
			// A space or hyphen is a break point unless among the last two characters or followed
			// by ':', '?' or '!'; a hyphen breaks after itself so it stays on the first line.
			if ((c == ' ' || c == '-') && n5 < length - 2 && s.charAt(n5 + 1) != ':' && s.charAt(n5 + 1) != '?' && s.charAt(n5 + 1) != '!')
			{
				n2 = n5;
				if (c == '-')
				{
					n2 = n5 + 1;
				}
			}
			if (c == '|')
			{
				n6 = 1;
			}
			else
			{
				n3 += this.getCharWidth(c) + this.letterSpacing;
				// A line takes at least its first character, even one wider than n.
				if (n3 > n && n5 > i)
				{
					n6 = 1;
				}
			}
			if (n6 != 0)
			{
				// With no break point since the line start, or on '|', the line ends at the scan
				// position; otherwise scanning rewinds to the break point and measures again.
				// Example: "ab|cd" yields "ab" and "cd".
				if (n2 == i || c == '|')
				{
					n2 = n5;
				}
				if (n2 != i)
				{
					n5 = n2;
				}
				if (c == '|' || c == ' ')
				{
					++n5;
				}
				if (i <= n2)
				{
					vector.addElement(s.substring(i, n2).trim());
					i = n5;
					n2 = n5;
				}
				else
				{
					i = n5 + 1;
					n2 = n5 + 1;
				}
				n3 = 0;
			}
			else
			{
				++n5;
			}
		}
		final String[] array = new String[vector.size()];
		for (int n8 = 0; n8 < array.length; ++n8)
		{
			array[n8] = vector.elementAt(n8);
		}
		return array;
	}
}
