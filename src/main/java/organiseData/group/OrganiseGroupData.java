package organiseData.group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mvel2.MVEL;

public class OrganiseGroupData
{
	private static Logger theLogger = Logger.getLogger(OrganiseGroupData.class.getName());

	/**
	 * Adds one row to maindata. Each expression, evaluated with MVEL on the row, keys one nesting
	 * level, and at the last level a list collects the rows that share those keys.
	 * 
	 * @param maindata
	 *            : the rows grouped so far
	 * @param attributes
	 *            : the row, column name to value
	 * @param expressions
	 *            : one MVEL expression a level
	 * @return maindata
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map handledatamvel(final Map maindata, final Map attributes, final String[] expressions)
	{
		Map level = maindata;

		for (int i = 0; i < expressions.length - 1; i++)
		{
			level = (Map) level.computeIfAbsent(MVEL.eval(expressions[i], attributes), key -> new HashMap());
		}
		if (expressions.length > 0)
		{
			((List) level.computeIfAbsent(MVEL.eval(expressions[expressions.length - 1], attributes), key -> new ArrayList())).add(attributes);
		}

		theLogger.debug("handledatamvel maindata(" + maindata + ")");
		return maindata;
	}

	/**
	 * The same for two expressions.
	 */
	@SuppressWarnings("rawtypes")
	public static Map handledatamvel(final Map attributes, final Map data, final String expression1, final String expression2)
	{
		return handledatamvel(data, attributes, new String[] { expression1, expression2 });
	}
}
