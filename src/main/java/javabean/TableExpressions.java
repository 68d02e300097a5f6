package javabean;

/**
 * One element of a view definition: the table whose columns it takes, and the MVEL expression,
 * evaluated on those columns, whose value keys that table's records.
 */
public class TableExpressions
{
	private String tableName;
	private String expression;

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(final String tableName)
	{
		this.tableName = tableName;
	}

	public String getExpression()
	{
		return expression;
	}

	public void setExpression(final String expression)
	{
		this.expression = expression;
	}
}
