/*
 * Command-line load that reads every customer row from the source database, keys each row by its
 * ID through a one-table view, and hands the rows to the Cassandra, Kafka or HTTP loader chosen by
 * args[0]. The service is shut down once that one load returns.
 */
package dbservice;

import java.util.HashMap;
import java.util.Map;

import com.datastax.driver.core.Cluster;

import javabean.TableExpressions;

import org.apache.log4j.Logger;

/**
 * Loads the customer table of localhost:3306/test, keyed by ID, with the first argument's loader:
 * "dds HOST KEYSPACE.TABLE", "kafka BOOTSTRAP_SERVERS TOPIC" or "http URL".
 */
public class LoadExample
{
	private static Logger theLogger = Logger.getLogger(LoadExample.class.getName());

	@SuppressWarnings("rawtypes")
	public static void main(final String[] args) throws Exception
	{
		final Dbservice db = new Dbservice("localhost:3306/test");
		final String sql = "select * from customer";
		final Map matchingStringsMap = new HashMap();

		final TableExpressions customer = new TableExpressions();
		customer.setTableName("customer");
		// The MVEL expression is evaluated on each row's customer columns, and its value keys that
		// row's record.
		customer.setExpression("return ID;");
		final TableExpressions[][] view = { { customer } };

		// Any first argument other than dds or kafka, not only http, takes the HTTP branch. With
		// no arguments, args[0] throws ArrayIndexOutOfBoundsException.
		if (args[0].equals("dds"))
		{
			final Cluster cluster = Cluster.builder().addContactPoint(args[1]).build();
			db.populateDDS(sql, matchingStringsMap, view, null, null, null, args[2], cluster, null, 100, 2, null, null, null, null, null);
			// The cluster is built in this branch and closed here after the load returns.
			cluster.close();
		}
		else if (args[0].equals("kafka"))
		{
			// The ID column's value becomes each Kafka message key.
			db.populateKafka(sql, matchingStringsMap, view, args[1], null, null, args[2], new String[] { "ID" }, 100, 2, null, null, null, null, 0, null);
		}
		else
		{
			db.populateHttp(sql, matchingStringsMap, view, args[1], null, null, "POST", "json", null, null, 100, 2, null, null, null, null, null, null, null, 0, null);
		}

		db.shutdown();
		theLogger.debug("Loaded " + sql + " with " + args[0]);
	}
}
