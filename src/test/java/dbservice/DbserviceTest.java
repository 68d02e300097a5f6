/*
 * Tests the service end to end against an in-memory H2 customer table of five rows and an orders
 * table of three. They cover grouping by expressions, nesting joined rows by a view, HTTP,
 * Cassandra and Kafka loads, and closing of the count query. One static Dbservice is shared by
 * every test, so a test that swaps its connection must restore it.
 */
package dbservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.google.common.io.CountingOutputStream;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import javabean.TableExpressions;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.BeforeClass;
import org.junit.Test;

import utils.utils_2;

/**
 * H2 is the source. The Cassandra and Kafka tests need the servers that .ci/servers starts.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DbserviceTest
{
	private static Dbservice db;

	@BeforeClass
	public static void createTables() throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after connections close, so the
		// tables created here outlast this method.
		db = new Dbservice("jdbc:h2:mem:test;DB_CLOSE_DELAY=-1", "org.h2.Driver", "sa", "");
		db.update("create table customer (ID int primary key, NAME varchar(20), STATE varchar(2))");
		db.update("insert into customer values (1, 'Alice', 'CA'), (2, 'Bob', 'NY'), (3, 'Alice', 'CA'), (4, 'Carol', 'TX'), (5, 'Alice', 'NY')");
		db.update("create table orders (OID int primary key, CID int)");
		db.update("insert into orders values (10, 1), (11, 1), (12, 2)");
	}

	// Each pair of arguments, a table name then its expression, becomes one element of a single
	// branch. An odd trailing argument is dropped by the integer division.
	private static TableExpressions[][] view(final String... tablesAndExpressions)
	{
		final TableExpressions[] branch = new TableExpressions[tablesAndExpressions.length / 2];
		for (int i = 0; i < branch.length; i++)
		{
			branch[i] = new TableExpressions();
			branch[i].setTableName(tablesAndExpressions[2 * i]);
			branch[i].setExpression(tablesAndExpressions[2 * i + 1]);
		}
		return new TableExpressions[][] { branch };
	}

	@Test
	public void groupsRowsByEachExpression() throws Exception
	{
		final List expressions = new ArrayList();
		expressions.add("return NAME;");
		expressions.add("return STATE;");
		final Map byList = db.query("select * from customer", expressions);

		// The customers group first by name and then by state. Alice, for example, has two CA rows
		// (IDs 1 and 3) and one NY row (ID 5).
		assertEquals(Map.of("Alice", Map.of("CA", 2, "NY", 1), "Bob", Map.of("NY", 1), "Carol", Map.of("TX", 1)), sizes(byList));
		// Values come back as strings, and the second row in Alice's CA list is expected to be ID
		// 3.
		assertEquals("3", ((Map) ((List) ((Map) byList.get("Alice")).get("CA")).get(1)).get("ID"));
		assertEquals(sizes(byList), sizes(db.query("select * from customer", "return NAME;", "return STATE;")));
	}

	// Turns name to state to row list into name to state to row count, so groupings can be
	// compared without the rows.
	private static Map sizes(final Map grouped)
	{
		final Map sizes = new HashMap();
		for (final Object name : grouped.keySet())
		{
			final Map states = new HashMap();
			((Map<Object, List>) grouped.get(name)).forEach((state, rows) -> states.put(state, rows.size()));
			sizes.put(name, states);
		}
		return sizes;
	}

	@Test
	public void nestsJoinedRowsByTheView() throws Exception
	{
		final Map data = db.query("select c.ID, c.NAME, o.OID from customer c join orders o on o.CID = c.ID", view("CUSTOMER", "return ID;", "ORDERS", "return OID;"));

		// The inner join drops customers 3 to 5. Each customer record keeps only its own columns,
		// with its orders nested under ORDERS and keyed by OID: 10 and 11 for customer 1, 12 for
		// customer 2.
		assertEquals(Map.of("1", Map.of("ID", "1", "NAME", "Alice", "ORDERS", Map.of("10", Map.of("OID", "10"), "11", Map.of("OID", "11"))), "2",
				Map.of("ID", "2", "NAME", "Bob", "ORDERS", Map.of("12", Map.of("OID", "12")))), data);
	}

	@Test
	public void postsEveryRowInBatches() throws Exception
	{
		final List<String> requests = Collections.synchronizedList(new ArrayList());
		final List<Map> bodies = Collections.synchronizedList(new ArrayList());
		// Port 0 takes a free port, read back for the URL. The handler records each method with
		// its Authorization header and parsed body, answers "ok", and answers 500 on /fail.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			bodies.add(new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class));
			final int status = exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200;
			exchange.sendResponseHeaders(status, 2);
			exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		final String url = "http://127.0.0.1:" + server.getAddress().getPort();

		try
		{
			// H2 gives the labels back upper-cased; the SQL's own spelling comes from its aliases
			final String sql = "select ID as Id_dot_customer_, NAME as CustName_dot_customer_ from customer";
			// The first match captures "ID as Id" and the second "NAME as CustName". The alias
			// pattern keeps the text after the last space, giving {ID: Id, CUSTNAME: CustName}.
			// That is why the view's expression can say Id.
			final Map matchingStringsMap = utils_2.INSTANCE.matchingStrings(sql, " (.*?)_dot_", ".* \\s*(.*)");
			final ByteArrayOutputStream responses = new ByteArrayOutputStream();
			final CountingOutputStream counting = new CountingOutputStream(responses);

			db.populateHttp(sql, matchingStringsMap, view("CUSTOMER", "return Id;"), url, "user", "secret", "PUT", "json", "customer", null, 2, 2, null, Map.of("CustName", "name"),
					Map.of("source", "h2"), null, counting, counting, "text", 0, null);

			final String auth = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
			// Five customers give five PUT requests, each carrying the same Basic header built
			// from user:secret.
			assertEquals(Collections.nCopies(5, "PUT " + auth), requests);
			assertEquals(5, new HashSet(bodies).size());
			// Customer 5's body shows the alias map renaming CustName to name, the added source
			// entry, and the customer root element.
			assertTrue(bodies.contains(Map.of("customer", Map.of("Id", "5", "name", "Alice", "source", "h2"))));
			// Each of the five response bodies is written followed by a line break.
			assertEquals("ok\nok\nok\nok\nok\n", responses.toString(StandardCharsets.UTF_8));

			// json2: the records one level down, the orders, are sent
			requests.clear();
			bodies.clear();
			db.populateHttp("select c.ID, o.OID from customer c join orders o on o.CID = c.ID", new HashMap(), view("CUSTOMER", "return ID;", "ORDERS", "return OID;"), url, null, null,
					"POST", "json2", null, null, 10, 1, null, null, null, null, null, null, "text", 0, null);
			assertEquals(Set.of(Map.of("OID", "10"), Map.of("OID", "11"), Map.of("OID", "12")), new HashSet(bodies));
			// No username was given, so no Authorization header was sent and getFirst returns
			// null.
			assertEquals(Collections.nCopies(3, "POST null"), requests);

			try
			{
				db.populateHttp("select ID from customer", new HashMap(), view("CUSTOMER", "return ID;"), url + "/fail", null, null, "POST", "json", null, null, 10, 1, null, null, null,
						null, null, null, "text", 0, null);
				fail("a status of 500 must fail the load");
			}
			catch (final IOException e)
			{
				// The 500 status surfaces as the IOException itself, carrying the status in its
				// message.
				assertTrue(e.getMessage().contains("500"));
			}
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void closesTheCountQuery() throws Exception
	{
		final Connection h2 = Dbservice.conn;
		final List<Statement> statements = new ArrayList();
		// The proxy forwards every call to the real H2 connection and records each Statement it
		// hands out. The test can then check that the count query closed its statement.
		Dbservice.conn = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class }, (proxy, method, args) ->
		{
			final Object result = method.invoke(h2, args);
			if (result instanceof Statement)
			{
				statements.add((Statement) result);
			}
			return result;
		});

		try
		{
			assertEquals(5, db.getTotalnumberOfRowsFromSelectSQL("select * from customer"));
			assertTrue(statements.get(0).isClosed());
		}
		finally
		{
			// The connection is static and shared by every test, so it is restored even when an
			// assertion fails.
			Dbservice.conn = h2;
		}
	}

	@Test
	public void insertsEveryRowIntoCassandra() throws Exception
	{
		try (Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").withPort(9042).build(); Session session = cluster.connect())
		{
			session.execute("CREATE KEYSPACE IF NOT EXISTS dbservice WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
			session.execute("CREATE TABLE IF NOT EXISTS dbservice.customer (id int PRIMARY KEY, name text, state text, source text)");
			session.execute("TRUNCATE dbservice.customer");

			// a null column after a row that had a value stays null
			db.populateDDS("select ID, NAME, nullif(STATE, 'NY') as STATE_dot_CUSTOMER_ from customer order by ID", new HashMap(), view("CUSTOMER", "return ID;"), null, null, null,
					"dbservice.customer", cluster, null, 2, 2, null, null, Map.of("source", "h2"), null, null);

			final Map rows = new HashMap();
			for (final Row row : session.execute("SELECT id, name, state, source FROM dbservice.customer"))
			{
				rows.put(row.getInt("id"), row.getString("name") + " " + row.getString("state") + " " + row.getString("source"));
			}
			// nullif turned both NY states (IDs 2 and 5) into null. Every row carries the added
			// source entry.
			assertEquals(Map.of(1, "Alice CA h2", 2, "Bob null h2", 3, "Alice CA h2", 4, "Carol TX h2", 5, "Alice null h2"), rows);
		}
	}

	@Test
	public void sendsEveryRowToKafka() throws Exception
	{
		// A topic and consumer group new to each run make the earliest offset reset read only this
		// run's five messages. Polling stops after 30 seconds.
		final String topic = "customers" + System.currentTimeMillis();
		db.populateKafka("select ID, NAME, STATE from customer", new HashMap(), view("CUSTOMER", "return ID;"), "localhost:9092", null, null, topic, new String[] { "ID", "STATE" }, 2, 2, null,
				null, null, Map.of("NAME", "customerName"), 0, null);

		final Properties props = new Properties();
		props.put("bootstrap.servers", "localhost:9092");
		props.put("group.id", topic);
		props.put("auto.offset.reset", "earliest");
		final Map received = new HashMap();
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(props, new StringDeserializer(), new StringDeserializer()))
		{
			consumer.subscribe(List.of(topic));
			final long end = System.currentTimeMillis() + 30000;
			while ((received.size() < 5) && (System.currentTimeMillis() < end))
			{
				for (final ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1)))
				{
					received.put(record.key(), record.value());
				}
			}
		}
		assertEquals(5, received.size());
		// The message key joins ID and STATE with a comma, giving 2,NY for Bob. The key is taken
		// from the row before NAME is renamed to customerName in the document.
		assertEquals(Map.of("customerName", "Bob", "ID", "2", "STATE", "NY"), new Gson().fromJson((String) received.get("2,NY"), Map.class));
	}
}
