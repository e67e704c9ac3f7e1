package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and lays out text in a system font and one colour. '|' in a text forces a line break.
 */
public final class TextRenderer {
   private Font font = null;
   private int color = 0;

   public TextRenderer(Font font, int color) {
      this.font = font;
      this.color = color;
   }

   public final int getHeight() {
      return this.font.getHeight();
   }

   public final int stringWidth(String text) {
      return this.font.stringWidth(text);
   }

   /**
    * Graphics.drawString refuses VCENTER (2), so it becomes TOP moved up by half the height.
    */
   public final void drawString(Graphics g, String text, int x, int y, int anchor) {
      if (null != text && 0 < text.length()) {
         if (0 != (anchor & Graphics.VCENTER)) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= this.font.getHeight() / 2;
         }

         g.setFont(this.font);
         g.setColor(this.color);
         g.drawString(text, x, y, anchor);
      }
   }

   /**
    * Returns pages of lines no wider than width. A pageHeight of 0 or less gives one page of all
    * lines; otherwise each page holds pageHeight / font height lines, at least one. "||" gives an
    * empty line.
    */
   public final String[][] wrapText(String text, int width, int pageHeight) {
      Vector lines = new Vector();
      int start = 0;

      while(start <= text.length()) {
         int end = text.indexOf('|', start);
         if (end < 0) {
            end = text.length();
         }

         this.wrapLine(text.substring(start, end), width, lines);
         start = end + 1;
      }

      int rows = lines.size();
      if (0 < pageHeight) {
         rows = Math.max(1, pageHeight / this.font.getHeight());
      }

      int count = Math.max(1, (lines.size() + rows - 1) / rows);
      String[][] pages = new String[count][];

      for(int page = 0; page < count; ++page) {
         int first = page * rows;
         pages[page] = new String[Math.min(rows, lines.size() - first)];

         for(int i = 0; i < pages[page].length; ++i) {
            pages[page][i] = (String)lines.elementAt(first + i);
         }
      }

      return pages;
   }

   /**
    * Breaks at the last space that fits, or inside a word that is wider than the line alone.
    */
   private void wrapLine(String text, int width, Vector lines) {
      text = text.trim();

      while(width < this.font.stringWidth(text)) {
         int end = text.length() - 1;

         while(0 < end && width < this.font.substringWidth(text, 0, end)) {
            --end;
         }

         int space = text.lastIndexOf(' ', end);
         if (0 < space) {
            end = space;
         } else if (end <= 0) {
            end = 1;
         }

         lines.addElement(text.substring(0, end).trim());
         text = text.substring(end).trim();
      }

      lines.addElement(text);
   }

   /**
    * Cuts the text so that it and "..." fit in maxWidth.
    */
   public final String truncate(String text, int maxWidth) {
      if (this.font.stringWidth(text) <= maxWidth) {
         return text;
      } else {
         int end = text.length();

         while(0 < end && maxWidth < this.font.substringWidth(text, 0, end) + this.font.stringWidth("...")) {
            --end;
         }

         return text.substring(0, end) + "...";
      }
   }

   /**
    * Puts value in place of the first '%' of template; without one, template comes back unchanged.
    */
   public static String substitute(String value, String template) {
      int index = template.indexOf('%');
      return index < 0 ? template : template.substring(0, index) + value + template.substring(index + 1);
   }

   /**
    * Left-pads with zeros to the given number of digits, so padNumber(7, 2) gives "07".
    */
   public static String padNumber(int number, int digits) {
      StringBuffer text = new StringBuffer(String.valueOf(number));

      while(text.length() < digits) {
         text.insert(0, '0');
      }

      return text.toString();
   }
}
