/*
 * Sends records as JSON documents, one HTTP request each, through BulkLoader's thread pool, after
 * first walking down to the requested nesting level. Any response with status 400 or above fails
 * the whole call. Response bodies can be appended to a shared counting stream, which is flushed
 * only on the last call.
 */
package service;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.google.common.io.CountingOutputStream;
import com.google.gson.Gson;

import org.apache.log4j.Logger;

public class HttpBulkLoader
{
	private static Logger theLogger = Logger.getLogger(HttpBulkLoader.class.getName());

	/**
	 * One client is shared by every request from every call.
	 */
	private static final HttpClient client = HttpClient.newHttpClient();

	/**
	 * Sends the records at startingNestingLevel, one JSON document a request, to targeturl. Level 1
	 * is data's values, level n the records nested under the level n-1 ones. Each response body is
	 * written, followed by a line break, to restresponsefilelocFileCountStream when it is not null.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static synchronized void processHttp(final Map data, final String targeturl, final String targetdbusername, final String targetdbpassword, final String targethttpmethod,
			final String targetdataformat, final String targetrootelement, final String[] targetkeys, final int BulkLoaderthreads, final Map setdatasourcesMap, final Map setaliasesMap,
			final Map setkeyvaluepairsMap, final CountingOutputStream restresponsefilelocFileCountStream, final String restresponsefileformat, final int startingNestingLevel,
			final String mode, final boolean last) throws Exception
	{
		Collection<Map> records = data.values();
		// With startingNestingLevel 2, each customer record's map-valued columns, such as ORDERS,
		// give up their values, so the orders are sent. Level 0 or 1 sends data's values
		// unchanged. Columns whose values are not maps are skipped at each step.
		for (int level = 1; level < startingNestingLevel; level++)
		{
			final List<Map> nested = new ArrayList();
			for (final Map record : records)
			{
				for (final Object value : record.values())
				{
					if (value instanceof Map)
					{
						nested.addAll(((Map) value).values());
					}
				}
			}
			records = nested;
		}
		theLogger.debug("processHttp records(" + records.size() + ") last(" + last + ")");

		// Gson quotes and escapes the root name, so "customer" wraps each document as
		// {"customer":{...}}. A null or empty name sends the document bare.
		final String root = ((targetrootelement == null) || targetrootelement.isEmpty()) ? null : new Gson().toJson(targetrootelement);
		BulkLoader.load(records, setaliasesMap, setkeyvaluepairsMap, BulkLoaderthreads, (record, document) ->
		{
			final String body = (root == null) ? document : "{" + root + ":" + document + "}";
			final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(targeturl)).header("Content-Type", "application/json")
					.method(targethttpmethod, HttpRequest.BodyPublishers.ofString(body));
			if (targetdbusername != null)
			{
				// The Basic Authorization header is added only when a username is given. The
				// username and password are joined by ":" and Base64-encoded from UTF-8.
				final String credentials = targetdbusername + ":" + targetdbpassword;
				request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}

			final HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			// The IOException thrown here is rethrown by BulkLoader from the pool, so the caller
			// sees it directly and not an ExecutionException.
			if (response.statusCode() >= 400)
			{
				throw new IOException(targethttpmethod + " " + targeturl + " answered " + response.statusCode());
			}

			if (restresponsefilelocFileCountStream != null)
			{
				// Pool threads write in turn, so each response body and its line break stay
				// together.
				synchronized (restresponsefilelocFileCountStream)
				{
					restresponsefilelocFileCountStream.write(response.body());
					restresponsefilelocFileCountStream.write('\n');
					theLogger.debug("processHttp response bytes(" + restresponsefilelocFileCountStream.getCount() + ")");
				}
			}
		});

		// Earlier batches leave their bytes unflushed. Only the last call flushes.
		if (last && (restresponsefilelocFileCountStream != null))
		{
			restresponsefilelocFileCountStream.flush();
		}
	}
}
