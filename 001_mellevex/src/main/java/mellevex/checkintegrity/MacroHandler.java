package mellevex.checkintegrity;

import java.util.Properties;

/**
 * Replaces the macros "@.NAME@" of a text with the values of NAME in the given properties. A
 * macro whose name has no value stays as it is, so the caller can tell that it was not given.
 */
public class MacroHandler
{
	public static final String MACRO_START = "@.";
	public static final String MACRO_END = "@";

	public String replaceMacros(String text, Properties properties)
	{
		if (text == null || properties == null)
			return text;

		StringBuilder res = new StringBuilder();
		int pos = 0;
		int start;
		while (-1 != (start = text.indexOf(MACRO_START, pos)))
		{
			int end = text.indexOf(MACRO_END, start + MACRO_START.length());
			if (end == -1)
				break;
			String value = properties.getProperty(text.substring(start + MACRO_START.length(), end));
			res.append(text, pos, start);
			if (value == null)
				res.append(text, start, end + MACRO_END.length());
			else
				res.append(value);
			pos = end + MACRO_END.length();
		}
		res.append(text.substring(pos));
		return res.toString();
	}

	/**
	 * @return true when the text still holds a macro (one without a value)
	 */
	public static boolean hasMacros(String text)
	{
		return text != null && text.indexOf(MACRO_START) != -1;
	}
}
