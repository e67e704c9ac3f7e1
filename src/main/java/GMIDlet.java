/**
 * Entry 4 of the suite. Its game is not in this source: the class holds only the URL table that
 * the launcher fills from lang.txt [urls].
 */
public class GMIDlet
{
	public static String[] urlNames;
	public static String[] urlValues;
}
