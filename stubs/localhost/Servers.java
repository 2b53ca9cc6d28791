// Stand-ins for the servers the app reaches, all on 127.0.0.1:80 (stubs/hosts points their names here), with the data
// of stubs/data.sql in an H2 database: Backendless (its "find" call, run as SQL), the geo-IP service (/geoip) and the
// stream key server (/key).
package localhost;

import com.backendless.BackendlessCollection;
import com.backendless.persistence.BackendlessDataQuery;
import com.backendless.persistence.QueryOptions;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import weborb.client.ioEngine.AMFSerializationSettings;
import weborb.message.Body;
import weborb.message.Header;
import weborb.message.Message;
import weborb.types.IAdaptingType;
import weborb.util.io.ISerializer;
import weborb.util.io.Serializer;
import weborb.v3types.AckMessage;
import weborb.v3types.ErrMessage;
import weborb.v3types.ReqMessage;
import weborb.v3types.V3Message;

public class Servers
{
	public static final String URL = "http://localhost";
	private static Connection db;
	private static HttpServer server;

	/** Loads stubs/data.sql afresh and starts the servers if they are not running. */
	public static void start() throws Exception
	{
		if (db == null) db = DriverManager.getConnection("jdbc:h2:mem:stubs;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE");
		sql("DROP ALL OBJECTS");
		sql("RUNSCRIPT FROM 'stubs/data.sql'");
		if (server == null)
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/v1/binary", Servers::find);
			server.createContext("/geoip", Servers::geoip);
			server.createContext("/key", Servers::key);
			server.start();
		}
	}

	public static void stop()
	{
		server.stop(0);
		server = null;
	}

	public static void sql(String sql, Object... values) throws SQLException
	{
		try (PreparedStatement statement = prepare(sql, values))
		{
			statement.execute();
		}
	}

	private static PreparedStatement prepare(String sql, Object... values) throws SQLException
	{
		PreparedStatement statement = db.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
		return statement;
	}

	/** Backendless' find: {appId, version, table, query}; the rows come back as objects of the table's class. */
	private static void find(HttpExchange exchange) throws IOException
	{
		try
		{
			// Every request to /v1/binary is taken as a find call whatever operation it names,
			// while the Backendless service also saves, updates and removes objects.
			Message request = new AMFSerializationSettings().parseResponse(exchange.getRequestBody());
			ReqMessage req = (ReqMessage) ((IAdaptingType) ((Object[]) request.getRequestBodyData())[0]).defaultAdapt();
			Object[] args = (Object[]) ((Object[]) req.body.body)[0];
			String table = (String) ((IAdaptingType) args[2]).defaultAdapt();
			BackendlessDataQuery query = (BackendlessDataQuery) ((IAdaptingType) args[3]).defaultAdapt();
			QueryOptions options = query.getQueryOptions();
			V3Message answer;
			try (PreparedStatement statement = prepare("SELECT * FROM " + table + " WHERE " + query.getWhereClause()
					+ " ORDER BY " + String.join(", ", options.getSortBy()) + " LIMIT ? OFFSET ?", options.getPageSize(), options.getOffset()))
			{
				ResultSet rows = statement.executeQuery();
				ResultSetMetaData columns = rows.getMetaData();
				List<Object> data = new ArrayList<>();
				while (rows.next())
				{
					Map<String, Object> row = new HashMap<>();
					row.put("___class", table);
					for (int i = 1; i <= columns.getColumnCount(); i++) row.put(columns.getColumnLabel(i), rows.getObject(i));
					data.add(row);
				}
				// Only the rows are set, so the total count that a Backendless find reports is
				// left at the collection's default.
				BackendlessCollection<Object> collection = new BackendlessCollection<>();
				collection.setData(data);
				answer = new AckMessage(req.messageId, req.clientId, collection, new Hashtable());
			} catch (SQLException e)
			{
				answer = new ErrMessage(req.messageId, e);
			}
			String target = answer.isError() ? "/1/onStatus" : "/1/onResult";
			send(exchange, 200, Serializer.toBytes(new Message(3f, new Header[0], new Body[]{new Body(target, null, -1, answer)}), ISerializer.AMF3));
		} catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	/** The caller's address, and the country of the first range in GeoRanges that holds it. */
	private static void geoip(HttpExchange exchange) throws IOException
	{
		String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
		long caller = number(ip);
		String json = "{\"ip\":\"" + ip + "\"";
		try (PreparedStatement statement = prepare("SELECT * FROM GeoRanges"); ResultSet ranges = statement.executeQuery())
		{
			while (ranges.next())
			{
				if (number(ranges.getString("start_ip")) <= caller && caller <= number(ranges.getString("end_ip")))
				{
					json += ",\"country_code\":\"" + ranges.getString("country_code") + "\"";
					break;
				}
			}
		} catch (SQLException e)
		{
			throw new IOException(e);
		}
		send(exchange, 200, (json + "}").getBytes());
	}

	private static long number(String ip) throws IOException
	{
		long number = 0;
		for (byte part : InetAddress.getByName(ip).getAddress()) number = number << 8 | (part & 255);
		return number;
	}

	/** A fresh code for a viewer's basic-auth credentials, else 401 with the challenge. */
	private static void key(HttpExchange exchange) throws IOException
	{
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String[] login = auth == null ? new String[]{"", ""} : new String(Base64.getDecoder().decode(auth.substring(6))).split(":", 2);
		try (PreparedStatement statement = prepare("SELECT 1 FROM Viewers WHERE login = ? AND password = ?", (Object[]) login);
				ResultSet viewer = statement.executeQuery())
		{
			if (viewer.next())
			{
				send(exchange, 200, UUID.randomUUID().toString().getBytes());
				return;
			}
		} catch (SQLException e)
		{
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"key\"");
		send(exchange, 401, "Unauthorized".getBytes());
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
