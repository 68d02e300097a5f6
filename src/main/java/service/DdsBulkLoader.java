/*
 * Writes batches of rows into a Cassandra table with INSERT ... JSON, one document a row, written
 * by BulkLoader's thread pool. One session and one prepared statement are kept in static fields
 * across calls, until a call with last set closes and clears them. The method is synchronized on
 * the class, so concurrent callers never share that state mid-batch.
 */
package service;

import java.util.Map;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Session;

import org.apache.log4j.Logger;

public class DdsBulkLoader
{
	private static Logger theLogger = Logger.getLogger(DdsBulkLoader.class.getName());

	/**
	 * Kept open across the batches of one load, until the last call.
	 */
	private static Session session;
	private static PreparedStatement insert;

	/**
	 * Inserts data's values, one JSON document a row, into targettable (keyspace.table).
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static synchronized void processDDS(final Map data, final String targeturl, final String targetdbusername, final String targetdbpassword, final String targettable,
			final Cluster cluster, final String[] targetkeys, final int BulkLoaderthreads, final Map setdatasourcesMap, final Map setaliasesMap, final Map setkeyvaluepairsMap,
			final String mode, final boolean last) throws Exception
	{
		theLogger.debug("processDDS rows(" + data.size() + ") last(" + last + ")");

		if (session == null)
		{
			session = cluster.connect();
		}

		if (!data.isEmpty())
		{
			final String query = "INSERT INTO " + targettable + " JSON ?";
			// The statement is prepared again only when targettable differs from the one the
			// cached statement was prepared for.
			if ((insert == null) || !insert.getQueryString().equals(query))
			{
				insert = session.prepare(query);
			}
			BulkLoader.load(data.values(), setaliasesMap, setkeyvaluepairsMap, BulkLoaderthreads, (record, document) -> session.execute(insert.bind(document)));
		}

		// The session is closed on the last call even when that batch is empty, so the next load
		// starts with a new connection.
		if (last)
		{
			session.close();
			session = null;
			insert = null;
		}
	}
}
