/*
 * Reads rows over JDBC through one connection held in a static field, and either returns them as
 * nested maps or streams them in batches to DDS, Kafka or HTTP bulk loaders. Each populate method
 * first counts the rows with a wrapping count query, then runs the select with a fetch size and
 * hands the open cursor to its pop method. A pop method turns every row into a table-to-columns
 * map, renames columns through the caller's maps, merges the row into a buffer through
 * OrganiseJoinData, and flushes the buffer every fetch-size rows and once more at the end with the
 * final flag set. The query and populateData overloads build maps for reading, grouped through
 * OrganiseGroupData or joined through OrganiseJoinData. A constructor must run before any other
 * call, because every method uses the static connection.
 */
package dbservice;

import com.datastax.driver.core.Cluster;
import com.google.common.io.CountingOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javabean.TableExpressions;

import org.apache.log4j.Logger;

import organiseData.group.OrganiseGroupData;
import organiseData.join.OrganiseJoinData;

import service.DdsBulkLoader;
import service.HttpBulkLoader;
import service.KafkaBulkLoader;

public class Dbservice
{
	private static Logger theLogger = Logger.getLogger(Dbservice.class.getName());
	/**
	 * Static, so every instance shares one connection, and each constructor replaces it for all
	 * instances, including ones built earlier.
	 */
	static Connection conn;

	/**
	 * Constructor with caller supplied connection object
	 * 
	 * @param connection
	 *            : a supplied connection object
	 */
	public Dbservice(final Connection connection)
	{
		// Stores the caller's connection in the shared field; shutdown on any instance will close
		// it.
		conn = connection;
	}

	/**
	 * Constructor opening a mysql connection
	 * 
	 * @param db_file_name_prefix
	 *            : host, port and database, appended to "jdbc:mysql://"
	 */
	public Dbservice(final String db_file_name_prefix) throws Exception
	{
		// Loading and instantiating the driver class registers it with DriverManager before the
		// connection is requested; here the argument is only host, port and database, and any
		// failure propagates because this constructor declares Exception.
		Class.forName("com.mysql.jdbc.Driver").newInstance();
		conn = DriverManager.getConnection("jdbc:mysql://" + db_file_name_prefix, "root", "DB_PASSWORD_PLACEHOLDER");
	}

	/**
	 * jdbc connection
	 */
	public Dbservice(final String db_file_name_prefix, final String user, final String pass) throws SQLException
	{
		// A driver class that cannot be loaded or created is only printed; the connection attempt
		// below still runs, so the caller sees a problem, if any, as an SQLException from
		// getConnection.
		try
		{
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		}
		catch (final InstantiationException e1)
		{
			e1.printStackTrace();
		}
		catch (final IllegalAccessException e1)
		{
			e1.printStackTrace();
		}
		catch (final ClassNotFoundException e1)
		{
			e1.printStackTrace();
		}

		// A failure is printed and thrown on to the caller.
		try
		{
			// Unlike the single-argument constructor, db_file_name_prefix must here be the
			// complete JDBC URL.
			conn = DriverManager.getConnection(db_file_name_prefix, user, pass);
		}
		catch (final SQLException e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Counts the rows selectSQL would return by wrapping it as a derived table; the xcount alias
	 * is there because MySQL rejects an unnamed derived table. selectSQL must therefore be a plain
	 * select with no trailing semicolon. Returns -1 if the query fails or yields no row, and an
	 * SQL error is only printed. The pop methods divide by this count for their completion
	 * percentage.
	 */
	public synchronized int getTotalnumberOfRowsFromSelectSQL(final String selectSQL)
	{
		PreparedStatement st = null;
		ResultSet rs = null;

		int selectSQLcountInt = -1;

		final String selectSQLcount = "select count(*) from ( " + selectSQL + ") xcount";

		try
		{
			st = conn.prepareStatement(selectSQLcount);
			rs = st.executeQuery();

			if (rs.next())
			{
				selectSQLcountInt = rs.getInt(1);
			}

			// Closing the statement also closes rs.
			st.close();
		}
		catch (final SQLException e)
		{
			e.printStackTrace();
		}

		return selectSQLcountInt;
	}

	/**
	 * Runs selectSQL twice, once wrapped in a count for progress reporting and once for the data,
	 * whose cursor popDdsData drains into DdsBulkLoader. The fetch size doubles as the batch size,
	 * so with setFetchSize 500 the loader is called after every 500 rows and once more for the
	 * rest. The statement is closed only after popDdsData returns, because the cursor belongs to
	 * it. Returns 0 whenever it completes; failures surface as exceptions.
	 */
	public synchronized int populateDDS(final String selectSQL, final Map matchingStringsMap, final TableExpressions myArray[][], final String targeturl, final String targetdbusername,
			final String targetdbpassword, final String targettable, final Cluster cluster, final String[] targetkeys, final int setFetchSize, final int BulkLoaderthreads,
			final Map setdatasourcesMap, final Map setaliasesMap, final Map setkeyvaluepairsMap, final Map setcolumnmappingMap, final String mode) throws Exception
	{

		PreparedStatement st = null;
		ResultSet rs = null;
		int selectSQLcount = -1;
		final int rowtoprocess = setFetchSize;

		selectSQLcount = getTotalnumberOfRowsFromSelectSQL(selectSQL);

		st = conn.prepareStatement(selectSQL);
		st.setFetchSize(setFetchSize);
		rs = st.executeQuery();
		popDdsData(rs, matchingStringsMap, myArray, targeturl, targetdbusername, targetdbpassword, targettable, cluster, targetkeys, BulkLoaderthreads, rowtoprocess, setdatasourcesMap,
				setaliasesMap, setkeyvaluepairsMap, setcolumnmappingMap, mode, selectSQLcount);

		st.close();

		return 0;
	}

	/**
	 * Same count-then-stream sequence as populateDDS, ending in KafkaBulkLoader;
	 * sourcereadintervalinimillisecs is passed on so popKafkaData can pause before each row.
	 */
	public synchronized int populateKafka(final String selectSQL, final Map matchingStringsMap, final TableExpressions myArray[][], final String targeturl, final String targetdbusername,
			final String targetdbpassword, final String targettopic, final String[] targetkeys, final int setFetchSize, final int BulkLoaderthreads, final Map setdatasourcesMap,
			final Map setaliasesMap, final Map setkeyvaluepairsMap, final Map setcolumnmappingMap, final int sourcereadintervalinimillisecs, final String mode) throws Exception
	{

		PreparedStatement st = null;
		ResultSet rs = null;
		int selectSQLcount = 0;
		final int rowtoprocess = setFetchSize;

		selectSQLcount = getTotalnumberOfRowsFromSelectSQL(selectSQL);

		st = conn.prepareStatement(selectSQL);
		st.setFetchSize(setFetchSize);

		rs = st.executeQuery();

		popKafkaData(rs, matchingStringsMap, myArray, targeturl, targetdbusername, targetdbpassword, targettopic, targetkeys, BulkLoaderthreads, rowtoprocess, setdatasourcesMap, setaliasesMap,
				setkeyvaluepairsMap, setcolumnmappingMap, mode, selectSQLcount, sourcereadintervalinimillisecs);

		st.close();

		return 0;
	}

	/**
	 * Same count-then-stream sequence as populateDDS, ending in HttpBulkLoader, with the starting
	 * nesting level derived from targetdataformat before the cursor is handed over.
	 */
	public synchronized int populateHttp(final String selectSQL, final Map matchingStringsMap, final TableExpressions myArray[][], final String targeturl, final String targetdbusername,
			final String targetdbpassword, final String targethttpmethod, final String targetdataformat, final String targetrootelement, final String[] targetkeys, final int setFetchSize,
			final int BulkLoaderthreads, final Map setdatasourcesMap, final Map setaliasesMap, final Map setkeyvaluepairsMap, final Map setcolumnmappingMap,
			final OutputStream restresponsefilelocFileStream, final CountingOutputStream restresponsefilelocFileCountStream, final String restresponsefileformat,
			final int sourcereadintervalinimillisecs, final String mode) throws Exception
	{

		PreparedStatement st = null;
		ResultSet rs = null;
		int selectSQLcount = 0;
		final int rowtoprocess = setFetchSize;

		selectSQLcount = getTotalnumberOfRowsFromSelectSQL(selectSQL);

		st = conn.prepareStatement(selectSQL);
		st.setFetchSize(setFetchSize);

		rs = st.executeQuery();

		int startingNestingLevel;
		int startingNestingLevelTemp = 1;
		// the digits in the data format give the starting nesting level
		final String startingNestingLevelStr = targetdataformat.replaceAll("\\D+", "");

		theLogger.debug("In startingNestingLevelStr : " + startingNestingLevelStr);

		// Every non-digit is stripped, so "json2" gives "2" and "a1b2" gives "12"; a format
		// without digits leaves an empty string, and the default of 1 stays.
		if ((startingNestingLevelStr != null) && !startingNestingLevelStr.isEmpty())
		{
			startingNestingLevelTemp = Integer.parseInt(startingNestingLevelStr);
		}

		// Clamps to at least 1: "json0" parses to 0 and becomes 1.
		startingNestingLevel = Math.max(startingNestingLevelTemp, 1);

		popHttpData(rs, matchingStringsMap, myArray, targeturl, targetdbusername, targetdbpassword, targethttpmethod, targetdataformat, targetrootelement, targetkeys, BulkLoaderthreads, rowtoprocess,
				setdatasourcesMap, setaliasesMap, setkeyvaluepairsMap, setcolumnmappingMap, mode, selectSQLcount, restresponsefilelocFileStream, restresponsefilelocFileCountStream,
				restresponsefileformat, sourcereadintervalinimillisecs, startingNestingLevel);

		st.close();
		return 0;
	}

	/**
	 * close the DB
	 * 
	 * @throws SQLException
	 */
	public void shutdown() throws SQLException
	{

		// Closes the connection shared by every instance; later calls on any instance then throw
		// SQLException until a constructor opens a new one.
		conn.close();

	}

	/**
	 * sample select, not complete
	 * 
	 * @param expression
	 * @throws SQLException
	 */
	public synchronized void query(final String expression) throws SQLException
	{
		PreparedStatement st = null;
		ResultSet rs = null;

		// dump reads the result set to its end before the statement is closed, and closing the
		// statement also closes rs.
		st = conn.prepareStatement(expression);
		rs = st.executeQuery();
		dump(rs);
		st.close(); // NB!! do not forget this close
	}

	/**
	 * general read statement, select return map
	 * 
	 * @param expression
	 * @throws SQLException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized Map query(final String expression, final String expression1, final String expression2) throws SQLException, IOException
	{
		Statement st = null;
		ResultSet rs = null;

		// Uses a plain Statement, so expression is sent exactly as given; populateData reads the
		// whole cursor before st.close() invalidates it.
		st = conn.createStatement();

		rs = st.executeQuery(expression); // run the query

		final Map data = populateData(rs, expression1, expression2);
		st.close(); // NB!! do not forget this close
		return data;

	}

	/**
	 * run an update statement
	 * 
	 * @param expression
	 * @throws SQLException
	 */
	public synchronized void update(final String expression) throws SQLException
	{
		PreparedStatement st = null;
		st = conn.prepareStatement(expression);
		// executeUpdate returns the affected row count; only the value -1 is logged, any other
		// count passes silently, and SQL errors throw to the caller.
		final int i = st.executeUpdate();
		if (i == -1)
		{
			theLogger.debug("db error : " + expression);
		}
		st.close();
	}

	/**
	 * output rs data, just for test use
	 * 
	 * @param rs
	 * @throws SQLException
	 */
	public static void dump(final ResultSet rs) throws SQLException
	{
		// the order of the rows in a cursor
		// are implementation dependent unless you use the SQL ORDER statement

		final ResultSetMetaData meta = rs.getMetaData();
		final int colmax = meta.getColumnCount();
		int i;
		Object o = null;

		// Walks the cursor to its end, leaving rs positioned after the last row.
		while (rs.next())
		{

			for (i = 0; i < colmax; ++i)
			{
				o = rs.getObject(i + 1);

			}

			theLogger.debug(" ");
		}
	}

	/**
	 * read rs data, store in map
	 * columnName
	 * tableName
	 * 
	 * @param rs
	 * @throws SQLException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map populateData(final ResultSet rs, final String expression1, final String expression2) throws SQLException, IOException
	{

		int x;

		final ResultSetMetaData meta = rs.getMetaData();
		final int colmax = meta.getColumnCount();
		Object o = null;
		Map<String, String> attributes = null;

		String columnName = null;
		String tableName = null;
		// Each row becomes a fresh label-to-string map, and handledatamvel folds it into data
		// together with the two expression strings; the returned map replaces data for the next
		// row, so an empty result set returns the empty map created here.
		Map<String, Object> data = new HashMap();

		x = 0;
		while (rs.next())
		{
			x++;

			attributes = new HashMap();

			for (int i = 1; i < colmax + 1; i++)
			{
				o = rs.getObject(i);

				columnName = meta.getColumnLabel(i);
				tableName = meta.getTableName(i);

				// A label ending in "_" is split on the first literal, case-sensitive "_dot_". The
				// first character of the part before is dropped, and the part after becomes the
				// table with its trailing "_" kept: "XNAME_dot_CUSTOMER_" gives column "NAME" and
				// table "CUSTOMER_". Without "_dot_" the label stays as it is.
				if (columnName.endsWith("_"))
				{
					final String[] keyvalue = columnName.split("_dot_", 2);

					if (keyvalue.length > 1)
					{
						final String name = keyvalue[0].trim();
						final String value = keyvalue[1].trim();

						theLogger.debug("populateMap name(" + name + ")" + " ");
						columnName = name.substring(1);
						tableName = value;
					}

				}
				else
				{
					// Labels ending in "_" never reach this fallback, so they keep whatever table
					// the metadata reported, null included.
					if (tableName == null)
					{
						// fall back to a column that reports a table name
						int tsearch = 1;

						// Only columns 1 and 2 are consulted: column 1's table name if it reports
						// one, otherwise column 2's, which may itself be null.
						while (meta.getTableName(tsearch) == null)
						{
							++tsearch;
							if (meta.getTableName(tsearch) == null)
							{
								break;
							}
						}

						tableName = meta.getTableName(tsearch);
					}
				}

				theLogger.debug("columnName(" + columnName + ")" + " ");
				theLogger.debug("tableName(" + tableName + ")" + " ");

				// Null values are left out, so a column that is null in this row is absent from
				// the map rather than mapped to null.
				if (o != null)
				{
					attributes.put(columnName, o.toString());
				}

			}

			data = OrganiseGroupData.handledatamvel(attributes, data, expression1, expression2);
		}

		return data;
	}

	/**
	 * Constructor loading the given jdbc driver and opening a connection
	 * 
	 * @param db_file_name_prefix
	 * @param dbdriver
	 * @param dbuser
	 * @param dbpassword
	 */
	public Dbservice(final String db_file_name_prefix, final String dbdriver, final String dbuser, final String dbpassword) throws SQLException
	{
		// Same as the three-argument constructor except that the driver class name is supplied; a
		// wrong name is only printed and shows up, if at all, as an SQLException from
		// getConnection.
		try
		{
			Class.forName(dbdriver).newInstance();
		}
		catch (final InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (final IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (final ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		try
		{
			theLogger.debug("DriverManager.getConnection db_file_name_prefix(" + db_file_name_prefix + ")");

			// Takes the full JDBC URL. A failure is printed and thrown on to the caller.
			conn = DriverManager.getConnection(db_file_name_prefix, dbuser, dbpassword);
		}
		catch (final SQLException e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * general read statement, select
	 * 
	 * @param expression
	 * @throws SQLException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized Map query(final String expression, final TableExpressions[][] myArray) throws SQLException, IOException
	{
		PreparedStatement st = null;
		ResultSet rs = null;

		// Prepared without parameters, so expression must be complete SQL; populateData groups
		// each row by table and merges it through OrganiseJoinData according to myArray.
		st = conn.prepareStatement(expression);
		rs = st.executeQuery();

		final Map data = populateData(rs, myArray);

		st.close(); // NB!! do not forget this close
		return data;
	}

	/**
	 * read rs data, store in map
	 * columnName
	 * tableName
	 * 
	 * @param rs
	 * @throws SQLException
	 * @throws IOException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map populateData(final ResultSet rs, final TableExpressions[][] myArray) throws SQLException, IOException
	{
		int x;
		final ResultSetMetaData meta = rs.getMetaData();
		final int colmax = meta.getColumnCount();
		Object o = null;
		Map<String, Object> attributes = null;
		String columnName = null;
		String tableName = null;
		// data <tableName,attributes>
		Map<String, Map<String, Object>> tables = new HashMap();
		Map data = new HashMap();

		x = 0;
		while (rs.next())
		{

			x++;
			// tables is reused, so it is emptied at the start of each row and one row's columns
			// never carry into the next.
			tables.clear();

			for (int i = 1; i < colmax + 1; i++)
			{
				o = rs.getObject(i);
				if (o != null)
				{
					columnName = meta.getColumnLabel(i);
					tableName = meta.getTableName(i);

					// Same label split as the two-expression populateData: "XNAME_dot_CUSTOMER_"
					// gives column "NAME" under table "CUSTOMER_".
					if (columnName.endsWith("_"))
					{
						final String[] keyvalue = columnName.split("_dot_", 2);

						if (keyvalue.length > 1)
						{
							final String name = keyvalue[0].trim();
							final String value = keyvalue[1].trim();

							theLogger.debug("populateMap name(" + name + ")" + " ");
							columnName = name.substring(1);
							tableName = value;
						}

					}
					else
					{
						// Same two-column table fallback as above; when neither column reports a
						// table, the values are grouped under a null key, which HashMap accepts.
						if (tableName == null)
						{
							// fall back to a column that reports a table name
							int tsearch = 1;

							while (meta.getTableName(tsearch) == null)
							{
								++tsearch;
								if (meta.getTableName(tsearch) == null)
								{
									break;
								}
							}
							tableName = meta.getTableName(tsearch);
						}
					}

					// collect the columns per table
					attributes = tables.get(tableName);
					if (attributes == null)
					{
						attributes = new HashMap();
					}
					// Two columns with the same label and table keep only the later value.
					attributes.put(columnName, o.toString());
					tables.put(tableName, attributes);
				}
			}

			// organise the row based on the view definition
			data = OrganiseJoinData.INSTANCE.OrganisesFind(tables, data, myArray);
		}

		// Holds whatever OrganisesFind returned for the last row; an empty cursor returns the
		// empty map created above.
		return data;
	}

	/**
	 * read rs data, dds data
	 * columnName
	 * tableName
	 * 
	 * @param rs
	 * @param matchingStringsMap
	 * @param myArray
	 * @param targeturl
	 * @param targetdbusername
	 * @param targetdbpassword
	 * @param targettable
	 * @param cluster
	 * @param rowtoprocess
	 * @param setdatasourcesMap
	 * @param setaliasesMap
	 * @param setcolumnmappingMap
	 * @param mode
	 * @throws SQLException
	 * @throws InterruptedException
	 * @throws IOException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
	public static Map popDdsData(final ResultSet rs, final Map matchingStringsMap, final TableExpressions[][] myArray, final String targeturl, final String targetdbusername,
			final String targetdbpassword, final String targettable, final Cluster cluster, final String[] targetkeys, final int BulkLoaderthreads, final int rowtoprocess, final Map setdatasourcesMap,
			final Map setaliasesMap, final Map setkeyvaluepairsMap, final Map setcolumnmappingMap, final String mode, final int selectSQLcount) throws InterruptedException, Exception
	{
		// Builds a table-to-columns map for each row like populateData, but with its own label
		// rule, column renaming and batching. Rows are merged into data by OrganisesFind; every
		// rowtoprocess rows data is sent to DdsBulkLoader with the final flag false and then
		// cleared, and after the loop the remainder goes once more with the flag true, even when
		// it is empty because the last row completed a batch.
		int x;
		final ResultSetMetaData meta = rs.getMetaData();
		final int colmax = meta.getColumnCount();
		Object o = null;
		Map<String, Object> attributes = null;
		String columnName = null;
		String tableName = null;
		// data <tableName,attributes>
		Map<String, Map<String, Object>> tables = new HashMap();
		Map data = new HashMap();

		Boolean toexit = false;
		// Turns on renaming through matchingStringsMap; once true, nothing sets it back for the
		// rest of the cursor.
		Boolean toUpper = false;
		x = 0;

		while (rs.next())
		{

			x++;
			tables.clear();

			for (int i = 1; i < colmax + 1; i++)
			{
				o = rs.getObject(i);

				if (o != null)
				{
					columnName = meta.getColumnLabel(i);
					tableName = meta.getTableName(i);

					// A label ending in "_" carries its table. The part after the first "_dot_",
					// in any case, is the table with the trailing "_" removed, and the part before
					// it is the column. For example, "NAME_DOT_CUSTOMER_" gives column "NAME" and
					// table "CUSTOMER". A label without "_dot_" keeps its own name and table.
					if (columnName.endsWith("_"))
					{
						final String[] keyvalue = columnName.split("(?i)_dot_", 2);

						if (keyvalue.length > 1)
						{
							final String name = keyvalue[0].trim();
							final String value = keyvalue[1].trim();
							columnName = name;
							tableName = value.substring(0, value.length() - 1);
						}

					}

					// Runs on column 1 of the first row of each batch, since x restarts at 1 after
					// every flush, and only when that column is non-null; an entry for that column
					// name in matchingStringsMap turns toUpper on.
					if ((x == 1) && (i == 1))
					{
						theLogger.debug("popHttpData columnName(" + columnName + ")");
						theLogger.debug("popHttpData matchingStringsMap.containsValue(" + matchingStringsMap.get(columnName) + ")");

						if (matchingStringsMap.get(columnName) != null)
						{
							toUpper = true;
							theLogger.debug("popHttpData toUpper(" + toUpper + ")");
						}
					}

					// From then on every column name, not only the first, is replaced by its value
					// in matchingStringsMap.
					if (toUpper)
					{
						columnName = (String) matchingStringsMap.get(columnName);
					}
					// Same table fallback as in populateData, column 1's table or else column 2's;
					// labels split on "_dot_" already carry a table and skip it.
					if (tableName == null)
					{
						// fall back to a column that reports a table name
						int tsearch = 1;

						while (meta.getTableName(tsearch) == null)
						{
							++tsearch;
							if (meta.getTableName(tsearch) == null)
							{
								break;
							}
						}

						tableName = meta.getTableName(tsearch);
					}

					// collect the columns per table
					attributes = tables.get(tableName);
					if (attributes == null)
					{
						attributes = new HashMap();
					}
					// The lookup key is upper-cased, so the map's keys must be upper case: with
					// "NAME" mapped to "name_full", a column named "name" or "Name" is stored as
					// "name_full". A missing entry leaves the name unchanged, and this runs after
					// the matchingStringsMap renaming.
					if (setcolumnmappingMap != null)
					{
						final String tempcolumnName = (String) setcolumnmappingMap.get(columnName.toUpperCase());

						if (tempcolumnName != null)
						{
							columnName = tempcolumnName;
						}
					}
					attributes.put(columnName, o.toString());
					tables.put(tableName, attributes);
				}

			}

			// organise the row based on the view definition
			data = OrganiseJoinData.INSTANCE.OrganisesFind(tables, data, myArray);

			// rowtoprocess is the fetch size from populateDDS. With 250 rows and 100, loads happen
			// after rows 100 and 200, and the final call carries rows 201 to 250. If rowtoprocess
			// is 0 or negative, x never equals it and every row waits for the final call.
			if (x == rowtoprocess)
			{
				DdsBulkLoader.processDDS(data, targeturl, targetdbusername, targetdbpassword, targettable, cluster, targetkeys, BulkLoaderthreads, setdatasourcesMap, setaliasesMap,
						setkeyvaluepairsMap, mode, false);
				x = 0;
				data.clear();
			}

			final int getRowCount = rs.getRow();

			// rs.getRow() is the 1-based cursor position, so with selectSQLcount 250, row 125
			// gives 50.0. A count of -1 yields negative percentages and a count of 0 yields
			// infinity, and neither can stop the loop early.
			final float getCompletionRatefloat = (((float) getRowCount / selectSQLcount) * 100);

			final String getCompletionRate = String.format("%2.02f", getCompletionRatefloat);

			theLogger.debug("popDdsData selectSQLcount(" + selectSQLcount + ")" + " ");
			theLogger.debug("popDdsData rs rownum :" + getRowCount);
			theLogger.debug("popDdsData completion Percentage :" + getCompletionRate);

			// Stops once the row number equals the counted total, for example row 250 of 250, even
			// if the cursor could deliver more; otherwise the loop ends when rs.next() returns
			// false.
			if (getCompletionRatefloat == 100)
			{
				toexit = true;
				break;
			}
		}

		// Runs once after the loop, whether it ended at 100 percent or at the end of the cursor.
		DdsBulkLoader.processDDS(data, targeturl, targetdbusername, targetdbpassword, targettable, cluster, targetkeys, BulkLoaderthreads, setdatasourcesMap, setaliasesMap, setkeyvaluepairsMap,
				mode, true);

		// Returns the map handed to the final load call, holding the rows since the last flush.
		return data;
	}

	/**
	 * read rs data, kafka
	 * columnName
	 * tableName
	 * 
	 * @param rs
	 * @param matchingStringsMap
	 * @param myArray
	 * @param targeturl
	 * @param targetdbusername
	 * @param targetdbpassword
	 * @param targettopic
	 * @param rowtoprocess
	 * @param setdatasourcesMap
	 * @param setaliasesMap
	 * @param setcolumnmappingMap
	 * @param mode
	 * @throws SQLException
	 * @throws InterruptedException
	 * @throws IOException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
	public static Map popKafkaData(final ResultSet rs, final Map matchingStringsMap, final TableExpressions[][] myArray, final String targeturl, final String targetdbusername,
			final String targetdbpassword, final String targettopic, final String[] targetkeys, final int BulkLoaderthreads, final int rowtoprocess, final Map setdatasourcesMap,
			final Map setaliasesMap, final Map setkeyvaluepairsMap, final Map setcolumnmappingMap, final String mode, final int selectSQLcount, final int sourcereadintervalinimillisecs)
			throws InterruptedException, Exception
	{
		// Same per-row mapping, renaming, batching and completion stop as popDdsData, with
		// KafkaBulkLoader as the target.
		int x;
		final ResultSetMetaData meta = rs.getMetaData();
		final int colmax = meta.getColumnCount();
		Object o = null;
		Map<String, Object> attributes = null;
		String columnName = null;
		String tableName = null;
		// data <tableName,attributes>
		Map<String, Map<String, Object>> tables = new HashMap();
		Map data = new HashMap();

		Boolean toexit = false;
		Boolean toUpper = false;
		x = 0;

		while (rs.next())
		{
			// A positive interval throttles reading by sleeping before each row is processed, the
			// first included; 0 or less reads without pause. With 200 ms and 50 rows, the method
			// spends at least 10 seconds sleeping.
			if (sourcereadintervalinimillisecs > 0)
			{
				Thread.sleep(sourcereadintervalinimillisecs);
			}
			x++;
			tables.clear();

			for (int i = 1; i < colmax + 1; i++)
			{
				o = rs.getObject(i);

				if (o != null)
				{
					columnName = meta.getColumnLabel(i);
					tableName = meta.getTableName(i);

					if (columnName.endsWith("_"))
					{
						// Same case-insensitive "_dot_" split as in popDdsData.
						final String[] keyvalue = columnName.split("(?i)_dot_", 2);

						if (keyvalue.length > 1)
						{
							final String name = keyvalue[0].trim();
							final String value = keyvalue[1].trim();
							columnName = name;
							tableName = value.substring(0, value.length() - 1);
						}

					}

					// Renaming switch as in popDdsData, decided on column 1 of each batch's first
					// row.
					if ((x == 1) && (i == 1))
					{
						theLogger.debug("popHttpData columnName(" + columnName + ")");
						theLogger.debug("popHttpData matchingStringsMap.containsValue(" + matchingStringsMap.get(columnName) + ")");

						if (matchingStringsMap.get(columnName) != null)
						{
							toUpper = true;
							theLogger.debug("popHttpData toUpper(" + toUpper + ")");
						}
					}

					if (toUpper)
					{
						columnName = (String) matchingStringsMap.get(columnName);
					}
					if (tableName == null)
					{
						// fall back to a column that reports a table name
						int tsearch = 1;

						while (meta.getTableName(tsearch) == null)
						{
							++tsearch;
							if (meta.getTableName(tsearch) == null)
							{
								break;
							}
						}
						tableName = meta.getTableName(tsearch);
					}

					// collect the columns per table
					attributes = tables.get(tableName);
					if (attributes == null)
					{
						attributes = new HashMap();
					}
					if (setcolumnmappingMap != null)
					{
						final String tempcolumnName = (String) setcolumnmappingMap.get(columnName.toUpperCase());

						if (tempcolumnName != null)
						{
							columnName = tempcolumnName;
						}
					}
					attributes.put(columnName, o.toString());
					tables.put(tableName, attributes);
				}

			}

			// organise the row based on the view definition
			data = OrganiseJoinData.INSTANCE.OrganisesFind(tables, data, myArray);

			// Flushes every rowtoprocess rows, then clears the buffer so the next batch starts
			// empty.
			if (x == rowtoprocess)
			{
				KafkaBulkLoader.processKafka(data, targeturl, targetdbusername, targetdbpassword, targettopic, targetkeys, BulkLoaderthreads, setdatasourcesMap, setaliasesMap, setkeyvaluepairsMap,
						mode, false);
				x = 0;
				data.clear();
			}

			final int getRowCount = rs.getRow();

			final float getCompletionRatefloat = (((float) getRowCount / selectSQLcount) * 100);

			final String getCompletionRate = String.format("%2.02f", getCompletionRatefloat);

			theLogger.debug("popKafkaData completion Percentage :" + getCompletionRate);

			// Same completion stop as popDdsData: the loop ends when the row number reaches the
			// counted total.
			if (getCompletionRatefloat == 100)
			{
				toexit = true;
				break;
			}
		}
		KafkaBulkLoader.processKafka(data, targeturl, targetdbusername, targetdbpassword, targettopic, targetkeys, BulkLoaderthreads, setdatasourcesMap, setaliasesMap, setkeyvaluepairsMap, mode,
				true);
		return data;
	}

	/**
	 * read rs data, rest
	 * columnName
	 * tableName
	 * 
	 * @param rs
	 * @param matchingStringsMap
	 * @param myArray
	 * @param targeturl
	 * @param targetdbusername
	 * @param targetdbpassword
	 * @param rowtoprocess
	 * @param setdatasourcesMap
	 * @param setaliasesMap
	 * @param setcolumnmappingMap
	 * @param mode
	 * @param selectSQLcount
	 * @param restresponsefilelocFileStream
	 * @param restresponsefilelocFileCountStream
	 * @param restresponsefileformat
	 * @param sourcereadintervalinimillisecs
	 * @param startingNestingLevel
	 * @throws SQLException
	 * @throws InterruptedException
	 * @throws IOException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
	public static Map popHttpData(final ResultSet rs, final Map matchingStringsMap, final TableExpressions[][] myArray, final String targeturl, final String targetdbusername,
			final String targetdbpassword, final String targethttpmethod, final String targetdataformat, final String targetrootelement, final String[] targetkeys, final int BulkLoaderthreads,
			final int rowtoprocess, final Map setdatasourcesMap, final Map setaliasesMap, final Map setkeyvaluepairsMap, final Map setcolumnmappingMap, final String mode, final int selectSQLcount,
			final OutputStream restresponsefilelocFileStream, final CountingOutputStream restresponsefilelocFileCountStream, final String restresponsefileformat,
			final int sourcereadintervalinimillisecs, final int startingNestingLevel) throws InterruptedException, Exception
	{
		// Same mapping, renaming, batching and completion stop as popDdsData, sending batches to
		// HttpBulkLoader with the data format, root element, counting response stream, response
		// format and starting nesting level passed unchanged on every call.
		int x;

		final ResultSetMetaData meta = rs.getMetaData();

		final int colmax = meta.getColumnCount();
		Object o = null;
		Map<String, Object> attributes = null;
		// data <tableName,attributes>
		String columnName = null;
		String tableName = null;

		Map<String, Map<String, Object>> tables = new HashMap();
		Map data = new HashMap();

		Boolean toexit = false;
		Boolean toUpper = false;

		x = 0;
		// Read before the first next(), while the cursor sits before the first row, so it starts
		// at 0; it is overwritten for each row below.
		int getRowCount = rs.getRow();

		while (rs.next())
		{
			// Optional pause before each row, as in popKafkaData.
			if (sourcereadintervalinimillisecs > 0)
			{
				Thread.sleep(sourcereadintervalinimillisecs);
			}
			x++;
			tables.clear();

			for (int i = 1; i < colmax + 1; i++)
			{
				o = rs.getObject(i);

				if (o != null)
				{
					columnName = meta.getColumnLabel(i);
					tableName = meta.getTableName(i);

					if (columnName.endsWith("_"))
					{
						final String[] keyvalue = columnName.split("(?i)_dot_", 2);

						if (keyvalue.length > 1)
						{
							final String name = keyvalue[0].trim();
							final String value = keyvalue[1].trim();
							columnName = name;
							tableName = value.substring(0, value.length() - 1);
						}

					}

					if ((x == 1) && (i == 1))
					{
						theLogger.debug("popHttpData columnName(" + columnName + ")");

						theLogger.debug("popHttpData matchingStringsMap.containsValue(" + matchingStringsMap.get(columnName) + ")");

						if (matchingStringsMap.get(columnName) != null)
						{
							toUpper = true;
							theLogger.debug("popHttpData toUpper(" + toUpper + ")");
						}
					}

					if (toUpper)
					{
						columnName = (String) matchingStringsMap.get(columnName);
					}
					if (tableName == null)
					{
						// fall back to a column that reports a table name
						int tsearch = 1;

						while (meta.getTableName(tsearch) == null)
						{
							++tsearch;
							if (meta.getTableName(tsearch) == null)
							{
								break;
							}
						}

						tableName = meta.getTableName(tsearch);
					}

					// collect the columns per table
					attributes = tables.get(tableName);
					if (attributes == null)
					{
						attributes = new HashMap();
					}
					// Name mapping by upper-cased key, as in popDdsData, with the key and its
					// result logged.
					if (setcolumnmappingMap != null)
					{
						theLogger.debug("columnName.toUpperCase()(" + columnName.toUpperCase() + ")" + " ");
						final String tempcolumnName = (String) setcolumnmappingMap.get(columnName.toUpperCase());
						theLogger.debug("tempcolumnName(" + tempcolumnName + ")" + " ");

						if (tempcolumnName != null)
						{
							columnName = tempcolumnName;
						}
					}
					attributes.put(columnName, o.toString());
					tables.put(tableName, attributes);
				}

			}

			// organise the row based on the view definition
			data = OrganiseJoinData.INSTANCE.OrganisesFind(tables, data, myArray);

			// Batch flush with the final flag false, followed by clearing the buffer.
			if (x == rowtoprocess)
			{
				HttpBulkLoader.processHttp(data, targeturl, targetdbusername, targetdbpassword, targethttpmethod, targetdataformat, targetrootelement, targetkeys, BulkLoaderthreads, setdatasourcesMap,
						setaliasesMap, setkeyvaluepairsMap, restresponsefilelocFileCountStream, restresponsefileformat, startingNestingLevel, mode, false);
				x = 0;
				data.clear();
			}

			getRowCount = rs.getRow();

			final float getCompletionRatefloat = (((float) getRowCount / selectSQLcount) * 100);

			final String getCompletionRate = String.format("%2.02f", getCompletionRatefloat);

			theLogger.debug("popHttpData completion Percentage :" + getCompletionRate);

			if (getCompletionRatefloat == 100)
			{
				toexit = true;
				break;
			}
		}
		// The final call with the flag true carries the rows since the last flush.
		HttpBulkLoader.processHttp(data, targeturl, targetdbusername, targetdbpassword, targethttpmethod, targetdataformat, targetrootelement, targetkeys, BulkLoaderthreads, setdatasourcesMap,
				setaliasesMap, setkeyvaluepairsMap, restresponsefilelocFileCountStream, restresponsefileformat, startingNestingLevel, mode, true);

		return data;
	}

	/**
	 * general read statement, select return map
	 * 
	 * @param sql
	 * @param expressions
	 * @throws SQLException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public synchronized Map query(final String sql, final List expressions) throws SQLException, IOException
	{
		PreparedStatement st = null;
		ResultSet rs = null;

		// Prepared without parameters; the expression list goes to populateData, which reads every
		// row before the statement closes.
		st = conn.prepareStatement(sql);
		rs = st.executeQuery();

		final Map data = populateData(rs, expressions);
		st.close(); // NB!! do not forget this close
		return data;
	}

	/**
	 * read rs data, store in map
	 * columnName
	 * 
	 * @param rs
	 * @throws SQLException
	 * @throws IOException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map populateData(final ResultSet rs, final List expressions) throws SQLException, IOException
	{

		int x;

		final ResultSetMetaData meta = rs.getMetaData();
		final int colmax = meta.getColumnCount();
		Object o = null;
		// Sized to the list once, so toArray below fills this same array in list order.
		final String[] expressionsArray = new String[expressions.size()];
		Map<String, Object> attributes = null;
		String columnName = null;
		String tableName = null;
		String searchid = null;

		Map<String, Map<String, Object>> tables = new HashMap();
		Map<String, Object> maindata = new HashMap();
		Map<String, Object> filteredData = new HashMap();

		x = 0;
		while (rs.next())
		{
			x++;

			// Unlike the other overloads, there is no label splitting and no table lookup: keys
			// are the raw column labels, and only non-null values are kept.
			attributes = new HashMap();

			for (int i = 1; i < colmax + 1; i++)
			{
				o = rs.getObject(i);

				columnName = meta.getColumnLabel(i);

				if (o != null)
				{
					attributes.put(columnName, o.toString());
				}

			}
			// Copies the list into the array again for every row.
			expressions.toArray(expressionsArray);
			theLogger.debug("expressionsArray(" + expressionsArray + ")");
			theLogger.debug("expressions(" + expressions + ")");

			// Here the accumulated map comes first and the row second, the reverse of the
			// two-expression overload; the returned map becomes maindata for the next row, and an
			// empty cursor returns an empty map.
			maindata = OrganiseGroupData.handledatamvel(maindata, attributes, expressionsArray);
		}

		return maindata;
	}

	/**
	 * just small test
	 * 
	 * @param args
	 */
	public static void main(final String args[])
	{
		Dbservice db = null; // database handler

		Map data = null;

		try
		{
			db = new Dbservice("localhost:3306/test");
		}
		catch (final Exception ex1)
		{
			ex1.printStackTrace();
			return;
		}

		String sql = "";

		try
		{

			if (true)
			{
				sql = "select * from customer";

				// Both strings go, in this order, to the List overload of query, which passes them
				// as an array to OrganiseGroupData for every customer row.
				final String expression1 = "return NAME;";
				final String expression2 = "return STATE;";
				final List inputlist = new ArrayList();

				inputlist.add(expression1);
				inputlist.add(expression2);

				data = db.query(sql, inputlist);
			}
		}
		catch (final SQLException ex2)
		{
			ex2.printStackTrace();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
	}

}
