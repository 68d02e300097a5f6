package service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.log4j.Logger;

public class KafkaBulkLoader
{
	private static Logger theLogger = Logger.getLogger(KafkaBulkLoader.class.getName());

	/**
	 * Kept open across the batches of one load, until the last call.
	 */
	private static KafkaProducer<String, String> producer;

	/**
	 * Sends data's values, one JSON document a row, to targettopic on the brokers at targeturl.
	 * Each document's key is the row's values for targetkeys, joined by ",".
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static synchronized void processKafka(final Map data, final String targeturl, final String targetdbusername, final String targetdbpassword, final String targettopic,
			final String[] targetkeys, final int BulkLoaderthreads, final Map setdatasourcesMap, final Map setaliasesMap, final Map setkeyvaluepairsMap, final String mode, final boolean last)
			throws Exception
	{
		theLogger.debug("processKafka rows(" + data.size() + ") last(" + last + ")");

		if (producer == null)
		{
			final Properties props = new Properties();
			props.put("bootstrap.servers", targeturl);
			producer = new KafkaProducer<String, String>(props, new StringSerializer(), new StringSerializer());
		}

		BulkLoader.load(data.values(), setaliasesMap, setkeyvaluepairsMap, BulkLoaderthreads, (record, document) ->
		{
			String key = null;
			if ((targetkeys != null) && (targetkeys.length > 0))
			{
				final List<String> values = new ArrayList();
				for (final String targetkey : targetkeys)
				{
					values.add(String.valueOf(record.get(targetkey)));
				}
				key = String.join(",", values);
			}
			producer.send(new ProducerRecord<String, String>(targettopic, key, document)).get();
		});

		if (last)
		{
			producer.close();
			producer = null;
		}
	}
}
