package service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.google.gson.Gson;

/**
 * What the bulk loaders share: each record becomes a JSON document, and the documents are written
 * by a pool of threads.
 */
class BulkLoader
{
	/**
	 * Writes one document to the target.
	 */
	interface DocumentWriter
	{
		void write(Map record, String document) throws Exception;
	}

	/**
	 * Returns when every record is written, and throws the first failure.
	 * 
	 * @param records
	 *            : the records, column name to value
	 * @param setaliasesMap
	 *            : a column name to the name it takes in the document
	 * @param setkeyvaluepairsMap
	 *            : entries added to every document
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static void load(final Collection<Map> records, final Map setaliasesMap, final Map setkeyvaluepairsMap, final int BulkLoaderthreads, final DocumentWriter writer) throws Exception
	{
		final Gson gson = new Gson();
		final ExecutorService pool = Executors.newFixedThreadPool(Math.max(BulkLoaderthreads, 1));
		final List<Future> futures = new ArrayList();

		try
		{
			for (final Map record : records)
			{
				final Map document = new LinkedHashMap();
				for (final Object entry : record.entrySet())
				{
					final Map.Entry column = (Map.Entry) entry;
					final Object alias = (setaliasesMap == null) ? null : setaliasesMap.get(column.getKey());
					document.put((alias == null) ? column.getKey() : alias, column.getValue());
				}
				if (setkeyvaluepairsMap != null)
				{
					document.putAll(setkeyvaluepairsMap);
				}

				final String json = gson.toJson(document);
				futures.add(pool.submit(() ->
				{
					writer.write(record, json);
					return null;
				}));
			}

			for (final Future future : futures)
			{
				future.get();
			}
		}
		catch (final ExecutionException e)
		{
			throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
		}
		finally
		{
			pool.shutdownNow();
		}
	}
}
