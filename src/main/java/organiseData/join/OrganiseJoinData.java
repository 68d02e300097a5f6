package organiseData.join;

import java.util.HashMap;
import java.util.Map;

import javabean.TableExpressions;

import org.mvel2.MVEL;

public enum OrganiseJoinData
{
	INSTANCE;

	/**
	 * Puts one row into data, following the view definition.
	 * 
	 * @param tables
	 *            : the row, table name to its columns
	 * @param data
	 *            : the top table's records so far, key to record
	 * @param myArray
	 *            : one branch a row, from the top table down; each table nests under the one
	 *            before it
	 * @return data
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map OrganisesFind(final Map tables, final Map data, final TableExpressions[][] myArray)
	{
		for (final TableExpressions[] branch : myArray)
		{
			Map records = data;
			Map record = null;

			for (final TableExpressions element : branch)
			{
				final Map columns = (Map) tables.get(element.getTableName());

				// the branch stops at a table that the row does not hold
				if (columns == null)
				{
					break;
				}

				if (record != null)
				{
					// this table's records sit inside the record above, under this table's name
					records = (Map) record.computeIfAbsent(element.getTableName(), name -> new HashMap());
				}

				// a new record is a copy of the table's columns
				record = (Map) records.computeIfAbsent(MVEL.eval(element.getExpression(), columns), key -> new HashMap(columns));
			}
		}

		return data;
	}
}
