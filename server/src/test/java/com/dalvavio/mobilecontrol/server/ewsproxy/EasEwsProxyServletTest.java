/*
 * Tests the proxy servlet that forwards a device's web service requests to the mail server. Before
 * each test a fresh servlet gets a mocked configuration (proxy on, a fixed server url) and a
 * mocked connection factory written into its private fields, and a mocked response whose output
 * stream collects into a byte buffer. A local ActiveSync test server receives what is forwarded,
 * counts the requests and is stopped after every test. Besides the pass and refuse cases, the
 * tests check that an error answer's body is copied through and that the content type header is
 * sent only once.
 */
package com.dalvavio.mobilecontrol.server.ewsproxy;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.stubs.activesync.ActiveSyncServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The EWS proxy passes Subscribe requests to the mail server and refuses other requests. (The SOAP body check needs
 * the SAAJ implementation that WildFly provides, so the passing request here is an empty Subscribe.)
 */
public class EasEwsProxyServletTest {

    /**
     * A SOAP envelope whose body holds only an empty Subscribe element; every mocked request built
     * by the helper sends these bytes as its body.
     */
    private static final String SUBSCRIBE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" "
        + "xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"><soap:Body><m:Subscribe/></soap:Body></soap:Envelope>";

    private ActiveSyncServer mailServer;
    private EasEwsProxyServlet servlet;
    private MdmSystemConfiguration config;
    private EasEwsProxyConnectionFactory connectionFactory;
    private HttpServletResponse response;
    /**
     * Collects every byte the servlet writes to the response, so a test can compare the whole body
     * with a string.
     */
    private final ByteArrayOutputStream answer = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        // The port is not fixed here; tests read it back through getPort when they build a url to
        // the server.
        mailServer = new ActiveSyncServer(0);
        servlet = new EasEwsProxyServlet();
        config = mock(MdmSystemConfiguration.class);
        connectionFactory = mock(EasEwsProxyConnectionFactory.class);
        when(config.getEasEwsEnabled()).thenReturn(true);
        // The configured url carries no port; the test that reaches the server builds its own
        // connection to the real port and hands it over through the mocked factory.
        when(config.getEasExchangeUrl()).thenReturn("http://127.0.0.1/Microsoft-Server-ActiveSync");
        set("config", config);
        set("connectionFactory", connectionFactory);
        response = mock(HttpServletResponse.class);
        // A minimal servlet stream: each write goes straight into the answer buffer, and it always
        // reports ready, so no write listener is ever needed.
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
    }

    @After
    public void tearDown() {
        // Runs after every test, whether or not the test sent anything to the server.
        mailServer.stop();
    }

    @Test
    public void subscribePassesToTheMailServer() throws Exception {
        // The connection is opened to the local server's EWS path and returned by the mocked
        // factory, so the servlet's forwarded request lands on the test server.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + mailServer.getPort()
            + ActiveSyncServer.EWS_PATH).openConnection();
        connection.setRequestMethod("POST");
        HttpServletRequest request = request(EasEwsProxyServlet.HTTP_SCHEMAS_MICROSOFT_COM_EXCHANGE_SERVICES_2006_MESSAGES_SUBSCRIBE);
        // Overrides the body length the helper stubbed, so the servlet is told this request has a
        // length of zero.
        when(request.getContentLengthLong()).thenReturn(0L);
        when(connectionFactory.createExchangeEWSConnection(request)).thenReturn(connection);
        servlet.doPost(request, response);
        // The server's status 200 must be set on the response, and the server must have seen
        // exactly one request.
        verify(response).setStatus(200);
        assertEquals(1, mailServer.getRequestCount());
    }

    @Test
    public void otherActionsAndADisabledProxyAreRefused() throws Exception {
        // A GetItem action is not Subscribe, so the servlet answers 400.
        servlet.doPost(request("http://schemas.microsoft.com/exchange/services/2006/messages/GetItem"), response);
        verify(response).sendError(400);
        // With the proxy switched off even a Subscribe is refused with 404; across both calls the
        // factory is never asked for a connection.
        when(config.getEasEwsEnabled()).thenReturn(false);
        servlet.doPost(request(EasEwsProxyServlet.HTTP_SCHEMAS_MICROSOFT_COM_EXCHANGE_SERVICES_2006_MESSAGES_SUBSCRIBE), response);
        verify(response).sendError(404);
        verify(connectionFactory, never()).createExchangeEWSConnection(any());
    }

    @Test
    public void anErrorAnswerOfTheMailServerReachesTheDeviceWithItsBody() throws Exception {
        // copyStreams is called directly with status 500; the mocked connection only offers an
        // error stream, so the copied body proves that stream is read for this status.
        byte[] fault = "<soap:Fault/>".getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = mock(HttpURLConnection.class);
        when(connection.getErrorStream()).thenReturn(new ByteArrayInputStream(fault));
        servlet.copyStreams(500, connection, response.getOutputStream());
        assertEquals("<soap:Fault/>", answer.toString("UTF-8"));
    }

    @Test
    public void theRequestToTheMailServerCarriesTheDevicesContentTypeOnce() throws Exception {
        // Here the real connection factory builds the connection; only the request is mocked.
        HttpServletRequest request = request(EasEwsProxyServlet.HTTP_SCHEMAS_MICROSOFT_COM_EXCHANGE_SERVICES_2006_MESSAGES_SUBSCRIBE);
        when(request.getMethod()).thenReturn("POST");
        when(request.getContentType()).thenReturn("text/xml; charset=utf-8");
        // In the servlet API a content length of -1 means the length is not known.
        when(request.getContentLength()).thenReturn(-1);
        // Content-Type appears among the header names besides the separate content type getter, so
        // copying both would send it twice; the assertion wants exactly one value.
        when(request.getHeaderNames()).thenReturn(Collections.enumeration(Arrays.asList("Content-Type", EasEwsProxyServlet.SOAP_ACTION)));
        when(request.getHeader("Content-Type")).thenReturn("text/xml; charset=utf-8");
        // The connection is only built, never opened; request properties can be read only before a
        // connection is made, which the assertion relies on.
        HttpURLConnection connection = new EasEwsProxyConnectionFactory().createExchangeConnection(
            "http://127.0.0.1:" + mailServer.getPort() + ActiveSyncServer.EWS_PATH, request, null, null);
        assertEquals(Collections.singletonList("text/xml; charset=utf-8"), connection.getRequestProperties().get("Content-Type"));
    }

    /**
     * Builds a mocked request with the given action header, the Subscribe body as a stream with
     * its length, and a loopback remote address.
     */
    private static HttpServletRequest request(String soapAction) throws Exception {
        byte[] body = SUBSCRIBE.getBytes(StandardCharsets.UTF_8);
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getHeader(EasEwsProxyServlet.SOAP_ACTION)).thenReturn(soapAction);
        when(request.getContentLengthLong()).thenReturn((long) body.length);
        when(request.getRemoteAddr()).thenReturn("127.0.0.1");
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        // Each call to the helper gets its own stream over its own byte array; once drained, read
        // returns -1 and isFinished reports true.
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

    /**
     * Writes a private field of the servlet under test by name, looked up on EasEwsProxyServlet
     * itself.
     */
    private void set(String name, Object value) throws Exception {
        Field field = EasEwsProxyServlet.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(servlet, value);
    }
}
