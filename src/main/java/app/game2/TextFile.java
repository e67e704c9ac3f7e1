/*
 * Loads a resource from under /c, decodes it and splits it into named sections. readResource
 * supplies the bytes, readUtf8 turns them into text starting at the first '[', and load walks that
 * text line by line, storing each section's non-blank lines under its header name. getValues reads
 * a section back and answers with a placeholder array instead of null. After clear, getValues
 * returns its error placeholder.
 */
package app.game2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class TextFile {
    /**
     * Section name to String[] of its non-blank lines; a repeated header replaces the earlier
     * section, and a section with no non-blank lines is not stored.
     */
    public Hashtable entries;

    public final void clear() {
        entries = null;
        System.gc();
    }
    public TextFile() {
        entries = new Hashtable();
    }

    public TextFile(String resourceName) throws IOException {
        entries = new Hashtable();
        load(resourceName);
    }

    /**
     * Lines before the first header are ignored. The loop ends when no '\n' remains: that last
     * line is added if it is non-blank and inside a section, the pending section is stored, and
     * load returns.
     */
    public final void load(String resourceName) throws IOException {
        int index = 0;
        int lineStart = 0;
        String currentSection = null;
        Vector sectionLines = new Vector();
        String text = readUtf8(resourceName);
        while (true) {
            index = text.indexOf("\n", index);
            // Each line ends one character before the line break.
            String line = text.substring(lineStart, index == -1 ? text.length() : index - 1);
            if (index == -1 && currentSection != null && line != null && line.trim().length() > 0) sectionLines.addElement(line);
            if (line.startsWith("[") && line.endsWith("]") || index == -1) {
                if (currentSection != null && sectionLines.size() > 0) {
                    String[] lines = new String[sectionLines.size()];
                    sectionLines.copyInto(lines);
                    entries.put(currentSection, lines);
                    sectionLines = new Vector();
                }
                if (index == -1) return;
                // The header name drops the first and last characters, so "[menu]" becomes "menu".
                currentSection = line.substring(1, line.length() - 1);
                sectionLines = new Vector();
            } else if (currentSection != null && line != null && line.trim().length() > 0) sectionLines.addElement(line);
            lineStart = ++index;
        }
    }

    // Decodes UTF-8, falling back to the raw bytes on malformed input; text before the first '[' is skipped.
    public final String readUtf8(String resourceName) throws IOException {
        byte[] bytes;
        if ((bytes = readResource(resourceName)) == null) throw new IOException(new StringBuffer().append("resource not found: ").append(resourceName).toString());
        int length;
        // One char per byte is enough room, since every decoded char consumes at least one byte.
        char[] chars = new char[length = bytes.length];
        int pos = 0;
        int outLen = 0;
        // The top four bits of the lead byte choose the length: 0-7 one byte, 12-13 two, 14 three.
        // Any other lead, such as a stray continuation byte or a four-byte lead, takes the
        // fallback, which decodes with the platform default charset and keeps any text before '['.
        while (pos < length) switch ((bytes[pos] & 0xff) >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                chars[outLen++] = (char)(bytes[pos++] & 0xff);
                continue;
            case 12:
            case 13:
            {
                int lead = bytes[pos] & 0xff;
                pos += 2;
                if (pos > length) return new String(bytes, 0, length);
                byte b = bytes[pos - 1];
                if ((b & 0xc0) != 128) return new String(bytes, 0, length);
                // Example: C3 A9 gives (0x03 << 6) | 0x29 = 233.
                chars[outLen++] = (char)((lead & 0x1f) << 6 | (b & 0x3f) << 0);
                continue;
            }
            case 14:
            {
                int lead = bytes[pos] & 0xff;
                pos += 3;
                if (pos > length) return new String(bytes, 0, length);
                byte b = bytes[pos - 2];
                byte c = bytes[pos - 1];
                if ((b & 0xc0) != 128 || (c & 0xc0) != 128) return new String(bytes, 0, length);
                chars[outLen++] = (char)((lead & 0xf) << 12 | (b & 0x3f) << 6 | (c & 0x3f) << 0);
                continue;
            }
            default:
                return new String(bytes, 0, length);
        }
        int index;
        // With no '[' in the text, index ends at outLen and the result is empty.
        for (index = 0; index < outLen; index++) if (chars[index] == '[') break;
        return new String(chars, index, outLen - index);
    }

    /**
     * Both "x" and "/x" resolve to "/c/x". Reads byte by byte into a buffer; returns null when the
     * resource is absent or any exception occurs, and closes both streams either way.
     */
    public final byte[] readResource(String resourceName) {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] data = null;
        try {
            Class cls = getClass();
            String name = resourceName;
            if ((in = cls.getResourceAsStream(new StringBuffer(name.startsWith("/") ? "/c" : "/c/").append(name).toString())) != null) {
                out = new ByteArrayOutputStream();
                for (int value = in.read(); value >= 0;) {
                    out.write(value);
                    value = in.read();
                }
                data = out.toByteArray();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * A null key yields {"error: null"} through the catch, and a missing section {"null: " + key};
     * after clear the lookup throws and the error form is returned.
     */
    public final String[] getValues(String key) {
        try {
            if (key == null) throw new NullPointerException("key is null");
            if (entries.get(key) == null) return new String[] { new StringBuffer().append("null: ").append(key).toString() };
            return (String[])entries.get(key);
        } catch (Exception e) {
            return new String[] { new StringBuffer().append("error: ").append(key).toString() };
        }
    }
}
