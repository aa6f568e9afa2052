/*
 * Runs getGatewayInfo against a local HTTP server on a free port. It checks that each two-word
 * answer line becomes a map entry and that the caller's values reach the query string. A second
 * test expects null both without the service property and when nothing listens.
 */
package dstar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class DStarGWNameServiceTest
{
	@AfterEach
	void clear()
	{
		// The property is global to the JVM, so it is cleared after each test to keep it from
		// leaking into others.
		System.clearProperty("dstar.nameservice");
	}

	@Test
	void parsesTheAnswerIntoTheMap() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String[] query = new String[1];
		server.createContext("/gw", exchange -> {
			query[0] = exchange.getRequestURI().getRawQuery();
			// The blank middle line trims to a single empty part, not two, so it adds no entry and
			// the map holds just two.
			byte[] body = "XRF001 gw1.example\n\nREF002 127.0.0.1\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			System.setProperty("dstar.nameservice", "http://127.0.0.1:" + server.getAddress().getPort() + "/gw");
			TreeMap<String,String> map = new DStarGWNameService().getGatewayInfo("N0CALL", "SN1", "FT1", "LI".getBytes(), "1.05");
			assertEquals(2, map.size());
			assertEquals("gw1.example", map.get("XRF001"));
			assertEquals("127.0.0.1", map.get("REF002"));
			assertTrue(query[0].contains("N0CALL") && query[0].contains("SN1") && query[0].contains("FT1") && query[0].contains("1.05"), query[0]);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	void returnsNullWithoutServiceOrAnswer() throws Exception
	{
		assertNull(new DStarGWNameService().getGatewayInfo("N0CALL", "", "", new byte[0], "1.05"));
		int port;
		// The socket is closed before use, so the port is known but nothing listens there; the
		// connection fails and getGatewayInfo turns that into null.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		System.setProperty("dstar.nameservice", "http://127.0.0.1:" + port + "/");
		assertNull(new DStarGWNameService().getGatewayInfo("N0CALL", "", "", new byte[0], "1.05"));
	}
}
