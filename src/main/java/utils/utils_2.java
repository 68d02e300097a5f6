package utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public enum utils_2
{
	INSTANCE;

	private static Logger theLogger = Logger.getLogger(utils_2.class.getName());

	/**
	 * Finds the aliases that a SQL statement writes.
	 * 
	 * @param inputstr
	 *            : the text searched
	 * @param searchexpr2
	 *            : each of its matches holds, as group 1, the text that ends in an alias
	 * @param searchexpr3
	 *            : applied to that group 1, gives the alias as its own group 1
	 * @return the alias upper-cased to the alias as written
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map matchingStrings(final String inputstr, final String searchexpr2, final String searchexpr3)
	{
		final Map results = new HashMap();
		final Pattern aliasPattern = Pattern.compile(searchexpr3);
		final Matcher matcher = Pattern.compile(searchexpr2).matcher(inputstr);

		while (matcher.find())
		{
			final Matcher aliasMatcher = aliasPattern.matcher(matcher.group(1));

			if (aliasMatcher.find())
			{
				final String alias = aliasMatcher.group(1);
				theLogger.debug("matchingStrings alias(" + alias + ")");
				results.put(alias.toUpperCase(), alias);
			}
		}

		return results;
	}
}
