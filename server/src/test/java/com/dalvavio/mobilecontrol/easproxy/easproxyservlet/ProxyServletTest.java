/*
 * Tests ProxyServlet's gatekeeping for ActiveSync traffic. setUp puts mocks straight into the
 * servlet's fields, with configuration complete, verification on and denial and error codes of 403
 * and 500. request() builds a mocked Sync POST whose parameters, query string, content length and
 * body stream all agree. In the forwarding tests, a real HTTP server on the loopback address
 * stands in for Exchange, and the servlet is pointed at it through getExchangeUrl. The remaining
 * tests cover denial and resolving an unknown device id.
 */
package com.dalvavio.mobilecontrol.easproxy.easproxyservlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.easproxy.easproxyservlet.config.Configuration;
import com.dalvavio.mobilecontrol.easproxy.easproxyservlet.dbaccess.DatabaseAccess;
import com.dalvavio.mobilecontrol.easproxy.easproxyservlet.permissioncache.PermissionCache;
import com.dalvavio.mobilecontrol.easproxy.easproxyservlet.permissioncache.TrafficPermission;
import com.dalvavio.mobilecontrol.stubs.activesync.ActiveSyncServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

public class ProxyServletTest {

	private ProxyServlet servlet;
	private HttpServletResponse response;

	/**
	 * Mockito returns defaults for anything left unstubbed, so isActiveSyncIdResolverEnabled is
	 * false in every test except the resolver test.
	 */
	@Before
	public void setUp() {
		servlet = new ProxyServlet();
		servlet.config = mock(Configuration.class);
		servlet.dbAccess = mock(DatabaseAccess.class);
		servlet.permissionCache = mock(PermissionCache.class);
		servlet.resolver = mock(ActiveSyncIdResolver.class);
		when(servlet.config.isConfigCompleted()).thenReturn(true);
		when(servlet.config.isVerificationEnabled()).thenReturn(true);
		when(servlet.config.getResponseCodeAccessDenied()).thenReturn(403);
		when(servlet.config.getResponseCodeInternalError()).thenReturn(500);
		response = mock(HttpServletResponse.class);
	}

	/**
	 * The single params map backs both getParameterMap and getParameter. getParameter returns the
	 * first value, or null for a name that is absent, as a real request does.
	 */
	private static HttpServletRequest request(String deviceId, byte[] body) throws Exception {
		Map<String, String[]> params = new HashMap<>();
		params.put("Cmd", new String[] { "Sync" });
		params.put("User", new String[] { "alice" });
		params.put("DeviceId", new String[] { deviceId });
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameterMap()).thenReturn(params);
		when(request.getParameter(anyString())).thenAnswer(i -> {
			String[] values = params.get(i.getArgument(0));
			return values == null ? null : values[0];
		});
		when(request.getMethod()).thenReturn("POST");
		// Mirrors the parameters, so code that builds the forward URL from the raw query string
		// sees the same device id.
		when(request.getQueryString()).thenReturn("Cmd=Sync&User=alice&DeviceId=" + deviceId);
		when(request.getContentLength()).thenReturn(body.length);
		// By default no headers are copied. The Content-Type test overrides this stub.
		when(request.getHeaderNames()).thenReturn(Collections.emptyEnumeration());
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		// isFinished turns true once every byte has been read, and at once for an empty body.
		// setReadListener does nothing, so only blocking reads are served.
		when(request.getInputStream()).thenReturn(new ServletInputStream() {
			public int read() {
				return in.read();
			}
			public boolean isFinished() {
				return in.available() == 0;
			}
			public boolean isReady() {
				return true;
			}
			public void setReadListener(ReadListener listener) {
			}
		});
		return request;
	}

	@Test
	public void allowedDeviceIsForwardedToExchangeAndAnswerComesBack() throws Exception {
		ActiveSyncServer exchange = new ActiveSyncServer(0);
		try {
			when(servlet.config.getExchangeUrl())
					.thenReturn("http://127.0.0.1:" + exchange.getPort() + ActiveSyncServer.PATH);
			when(servlet.dbAccess.lookUpPermissionForActiveSyncId("ALLOWED")).thenReturn(TrafficPermission.TRAFFIC_ALLOWED);
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			// Collects what the servlet writes to the response so that it can be compared byte for
			// byte.
			when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
				public void write(int b) {
					answer.write(b);
				}
				public boolean isReady() {
					return true;
				}
				public void setWriteListener(WriteListener listener) {
				}
			});
			byte[] body = { 0x03, 0x01, 0x6a, 0x00 };

			servlet.doPost(request("ALLOWED", body), response);

			verify(response).setStatus(200);
			// The test expects the stub's reply to equal the sent body, so this shows that the
			// body reached the stub and that the reply came back unchanged.
			assertArrayEquals(body, answer.toByteArray());
		} finally {
			// Stops the stub even when an assertion fails, so the next test does not meet a server
			// that is still running.
			exchange.stop();
		}
	}

	@Test
	public void theDevicesContentTypeReachesExchangeOnce() throws Exception {
		// Records every Content-Type value the server receives. If the header were sent twice, the
		// list would hold two entries and the assertion would fail.
		List<String> contentTypes = new ArrayList<>();
		// Port 0 lets the operating system choose a free port, which is then read back through
		// getAddress().getPort().
		HttpServer exchange = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler reads the request body before it answers. A length of -1 in
		// sendResponseHeaders means the response has no body.
		exchange.createContext("/", e -> {
			contentTypes.addAll(e.getRequestHeaders().get("Content-Type"));
			e.getRequestBody().readAllBytes();
			e.sendResponseHeaders(200, -1);
			e.close();
		});
		exchange.start();
		try {
			when(servlet.config.getExchangeUrl()).thenReturn("http://127.0.0.1:" + exchange.getAddress().getPort() + "/");
			when(servlet.dbAccess.lookUpPermissionForActiveSyncId("ALLOWED")).thenReturn(TrafficPermission.TRAFFIC_ALLOWED);
			HttpServletRequest request = request("ALLOWED", new byte[] { 0x03 });
			// The content type is offered through getContentType and through the header
			// enumeration, so the check holds whichever source the servlet reads.
			when(request.getContentType()).thenReturn("application/vnd.ms-sync.wbxml");
			when(request.getHeaderNames()).thenReturn(Collections.enumeration(Collections.singletonList("Content-Type")));
			when(request.getHeader("Content-Type")).thenReturn("application/vnd.ms-sync.wbxml");

			servlet.doPost(request, response);

			assertEquals(Collections.singletonList("application/vnd.ms-sync.wbxml"), contentTypes);
		} finally {
			exchange.stop(0);
		}
	}

	@Test
	public void blockedAndUnknownDevicesGetAccessDeniedCode() throws Exception {
		when(servlet.dbAccess.lookUpPermissionForActiveSyncId("BLOCKED")).thenReturn(TrafficPermission.TRAFFIC_DENIED);
		when(servlet.dbAccess.lookUpPermissionForActiveSyncId("UNKNOWN"))
				.thenReturn(TrafficPermission.UNKNOWN_ACTIVE_SYNC_ID);

		servlet.doPost(request("BLOCKED", new byte[0]), response);
		servlet.doPost(request("UNKNOWN", new byte[0]), response);

		// Both TRAFFIC_DENIED and UNKNOWN_ACTIVE_SYNC_ID end in the configured 403. Because the
		// Exchange URL is never read, neither request was forwarded.
		verify(response, times(2)).setStatus(403);
		verify(servlet.config, never()).getExchangeUrl();
	}

	@Test
	public void unknownDeviceResolvedForItsUserIsLookedUpAgain() throws Exception {
		when(servlet.config.isActiveSyncIdResolverEnabled()).thenReturn(true);
		when(servlet.config.getActiveSyncIdResolverProperty()).thenReturn("sAMAccountName");
		// Consecutive answers: the first lookup sees the id as unknown, and the lookup after
		// resolving sees it as allowed.
		when(servlet.dbAccess.lookUpPermissionForActiveSyncId("NEW"))
				.thenReturn(TrafficPermission.UNKNOWN_ACTIVE_SYNC_ID, TrafficPermission.TRAFFIC_ALLOWED);
		// The resolver receives the User parameter of the request, the device id and the
		// configured property name.
		when(servlet.resolver.resolveActiveSyncId("alice", "NEW", "sAMAccountName")).thenReturn(true);

		assertEquals(TrafficPermission.TRAFFIC_ALLOWED, servlet.getTrafficPermission("NEW", request("NEW", new byte[0])));
		// The permission found after resolving must also be written to the cache.
		verify(servlet.permissionCache).updateTrafficPermission("NEW", TrafficPermission.TRAFFIC_ALLOWED);
	}
}
