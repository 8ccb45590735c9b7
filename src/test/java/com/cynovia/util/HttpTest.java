/*
 * Checks the game's HTTP commands against a real local server. sendPacket posts its payload and
 * passes the reply to onRecvPacket, sendLog posts a form with type, body and destination, and a
 * closed port gives status 2 with a null reply. The server turns each request into method, URI and
 * body text in a queue that the test polls, while packets() settles the host until the callback
 * appears.
 */
package com.cynovia.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.quatenex.SJLGPPP.GameHost;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HTTP: sendPacket and sendLog post to a server on 127.0.0.1 that the test starts. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

	/** Settles until the native side got a packet result, for at most about 20 s. */
	private static List<String> packets() {
		// The loop stops at the first onRecvPacket line, and 150 rounds bound the wait.
		for (int i = 0; i < 150 && GameHost.natives("onRecvPacket").isEmpty(); i++) {
			GameHost.settle();
		}
		return GameHost.natives("onRecvPacket");
	}

	private static Map<String, String> form(String body) {
		Map<String, String> m = new HashMap<String, String>();
		// Decodes the URL-encoded body; if a name is repeated, its last value wins.
		for (NameValuePair p : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
			m.put(p.getName(), p.getValue());
		}
		return m;
	}

	@Test
	public void packetAndLogArePosted() throws Exception {
		final BlockingQueue<String> posted = new LinkedBlockingQueue<String>();
		// Port 0 lets the system pick a free port, read back below to build the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// Each request becomes one string so that the test can split method, path and body at
			// fixed offsets.
			posted.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] reply = "pong".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			GameHost.launch(true);
			GameHost.run("sendPacket|" + base + "/packet|hi there&more");
			assertEquals("native onRecvPacket(0, \"pong\", \"" + base + "/packet\")", packets().get(0));
			String packet = posted.poll(10, TimeUnit.SECONDS);
			// 13 is the length of "POST /packet " counting the space before the body.
			assertEquals("POST /packet ", packet.substring(0, 13));
			// The payload arrives as the form field ep, and its & and spaces survive encoding and
			// decoding.
			assertEquals("{ep=hi there&more}", form(packet.substring(13)).toString());

			GameHost.run("sendLog|" + base + "/log|score=10");
			String log = posted.poll(20, TimeUnit.SECONDS);
			// 10 is the length of "POST /log " counting the trailing space.
			assertEquals("POST /log ", log.substring(0, 10));
			Map<String, String> fields = form(log.substring(10));
			assertEquals("queue", fields.get("type"));
			assertEquals("score=10", fields.get("body"));
			assertEquals(false, fields.get("destination").isEmpty());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void unreachableServerReports2() throws Exception {
		int port;
		// The socket closes when the try block ends, leaving a port with no listener for the
		// request to fail against.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/packet";
		GameHost.launch(true);
		GameHost.run("sendPacket|" + url + "|hi");
		// The reply argument is null when the connection fails.
		assertEquals("native onRecvPacket(2, null, \"" + url + "\")", packets().get(0));
	}
}
