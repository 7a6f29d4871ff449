import java.util.Vector;

/**
 * String helpers that CLDC lacks.
 */
public final class StringUtil
{
	/**
	 * Splits text at every separator. Empty parts stay, so "a\n\nb" gives "a", "" and "b".
	 */
	public static String[] split(String separator, String text)
	{
		Vector parts = new Vector();
		int startPos = 0;
		int index = text.indexOf(separator);

		while(index >= 0)
		{
			parts.addElement(text.substring(startPos, index));
			// The search resumes after the whole separator, so separators longer than one
			// character work.
			startPos = index + separator.length();
			index = text.indexOf(separator, startPos);
		}
		// The tail is always added: "" gives one empty part, and a trailing separator gives a
		// trailing "".
		parts.addElement(text.substring(startPos));

		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
