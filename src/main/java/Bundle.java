import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Text resource of [section] blocks, one entry per non-blank line (UTF-8, CR LF or LF).
 */
public class Bundle
{
	public Hashtable hash = new Hashtable();

	public Bundle(final String name) throws IOException
	{
		InputStream is = getClass().getResourceAsStream(name);
		if (null == is)
		{
			throw new IOException(name);
		}
		InputStreamReader in = new InputStreamReader(is, "UTF-8");
		Vector entries = null;
		StringBuffer line = new StringBuffer();
		int c;
		do
		{
			c = in.read();
			if (c == '\n' || c == -1)
			{
				String s = line.toString().trim();
				line.setLength(0);
				if (s.startsWith("[") && s.endsWith("]"))
				{
					entries = new Vector();
					hash.put(s.substring(1, s.length() - 1), entries);
				}
				else if (s.length() > 0 && null != entries)
				{
					entries.addElement(s);
				}
			}
			else if (c != '\r' && c != 0xFEFF)
			{
				line.append((char) c);
			}
		}
		while (c != -1);
		in.close();
	}

	/**
	 * Entries of a section in file order, or null when the file has no such section.
	 */
	public String[] getArray(final String key)
	{
		Vector entries = (Vector) hash.get(key);
		if (null == entries)
		{
			return null;
		}
		String[] values = new String[entries.size()];
		entries.copyInto(values);
		return values;
	}
}
