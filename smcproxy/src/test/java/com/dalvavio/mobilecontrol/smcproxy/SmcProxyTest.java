/*
 * Checks that an HTTP listener of the proxy forwards a client request to a local backend and
 * relays the backend's reply. The backend records the forwarded headers in one-element arrays that
 * the test thread reads after each request. Order matters: the backend starts first, then a free
 * port is found, the config is written, the proxy runs on its own thread, the port is polled, and
 * everything is stopped in the finally block.
 */
package com.dalvavio.mobilecontrol.smcproxy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class SmcProxyTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void httpListenerForwardsToBackendAndReturnsItsAnswer() throws Exception {
		// One-element arrays let the handler lambda store values, since a lambda cannot assign
		// captured locals.
		String[] forwardedProto = new String[1];
		String[] forwardedFor = new String[1];
		// Port 0 makes the system pick a free port.
		HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		backend.createContext("/", exchange -> {
			forwardedProto[0] = exchange.getRequestHeaders().getFirst("X-Forwarded-Proto");
			forwardedFor[0] = exchange.getRequestHeaders().getFirst("X-Forwarded-For");
			byte[] body = ("answer to " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		backend.start();

		int port;
		// Binding port 0 and closing the socket yields a port number that is free when the proxy
		// binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File config = folder.newFile("config.xml");
		Files.write(config.toPath(), ("<smc-proxy installation-timestamp=\"1\"><listeners>"
				+ "<http-listener inbound-port=\"" + port + "\" destination-address=\"127.0.0.1\" destination-port=\""
				+ backend.getAddress().getPort() + "\"/></listeners></smc-proxy>").getBytes(StandardCharsets.UTF_8));

		// Running main on a separate thread leaves the test thread free to send requests.
		Thread proxy = new Thread(() -> {
			try {
				SmcProxyService.main(new String[] { "-c", config.getPath() });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		proxy.start();
		try {
			waitForPort(port);
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/hello").openConnection();
			assertEquals(200, con.getResponseCode());
			try (InputStream in = con.getInputStream()) {
				assertEquals("answer to /hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			assertEquals("http", forwardedProto[0]);

			// the backend is told the client's own address, not one the client names
			con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/hello").openConnection();
			con.setRequestProperty("X-Forwarded-For", "203.0.113.7");
			assertEquals(200, con.getResponseCode());
			assertEquals("127.0.0.1", forwardedFor[0]);
		} finally {
			SmcProxyService.stop(null);
			proxy.join(10000);
			backend.stop(0);
		}
	}

	/**
	 * Tries to connect up to 100 times, 100 ms apart (about 10 seconds), and returns on the first
	 * success. If no attempt succeeds, it returns without error and the request that follows
	 * fails.
	 */
	private static void waitForPort(int port) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

}
