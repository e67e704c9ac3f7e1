package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A UTF-8 text resource of "[name]" sections, each mapped to the array of its non-blank lines.
 * Both "x.txt" and "/x.txt" are read from "/d/x.txt"; LF and CRLF line ends are taken.
 */
public final class TextBundle {
   public Hashtable entries = new Hashtable();

   public TextBundle(String name) throws IOException {
      InputStream in = this.getClass().getResourceAsStream(new StringBuffer(name.startsWith("/") ? "/d" : "/d/").append(name).toString());
      if (null == in) {
         throw new IOException(name);
      } else {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();

         try {
            byte[] buffer = new byte[512];

            for(int count = in.read(buffer); 0 <= count; count = in.read(buffer)) {
               bytes.write(buffer, 0, count);
            }
         } finally {
            in.close();
         }

         String text = new String(bytes.toByteArray(), "UTF-8");
         String section = null;
         Vector lines = new Vector();
         int start = 0;

         while(start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
               end = text.length();
            }

            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
               line = line.substring(0, line.length() - 1);
            }

            if (line.startsWith("[") && line.endsWith("]")) {
               this.store(section, lines);
               section = line.substring(1, line.length() - 1);
               lines = new Vector();
            } else if (null != section && 0 < line.trim().length()) {
               lines.addElement(line);
            }

            start = end + 1;
         }

         this.store(section, lines);
      }
   }

   /**
    * A section with no lines is stored too, as an empty array.
    */
   private void store(String section, Vector lines) {
      if (null != section) {
         String[] values = new String[lines.size()];
         lines.copyInto(values);
         this.entries.put(section, values);
      }

   }

   /**
    * Returns null for a missing section.
    */
   public final String[] getSection(String name) {
      return (String[])this.entries.get(name);
   }

   public final boolean hasSection(String name) {
      return this.entries.containsKey(name);
   }

   public final void close() {
      this.entries.clear();
   }
}
