package com.dalvavio.mobilecontrol.server.ewsproxy;

import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Four case variants of the path are mapped to the same servlet.
 */
@WebServlet(displayName = "EasEws", urlPatterns = {"/ews/Exchange.asmx", "/EWS/Exchange.asmx", "/ews/exchange.asmx", "/EWS/exchange.asmx"})
@Interceptors({DebugMethodCallInterceptor.class})
public class EasEwsProxyServlet extends HttpServlet {

    private static final long serialVersionUID = -8244371892186886727L;
    private static final Logger LOGGER = Logger
            .getLogger(EasEwsProxyServlet.class);
    // Upper bound in bytes for a request body. A declared length above it is rejected at once; an
    // undeclared one (-1) is rejected once the bounded read goes past it.
    static final long MAX_CONTENT_LENGTH = 4096;
    static final String M_UNSUBSCRIBE = "m:unsubscribe";
    static final String M_SUBSCRIBE = "m:subscribe";
    static final String HTTP_SCHEMAS_MICROSOFT_COM_EXCHANGE_SERVICES_2006_MESSAGES_UNSUBSCRIBE = "http://schemas.microsoft.com/exchange/services/2006/messages/Unsubscribe";
    static final String HTTP_SCHEMAS_MICROSOFT_COM_EXCHANGE_SERVICES_2006_MESSAGES_SUBSCRIBE = "http://schemas.microsoft.com/exchange/services/2006/messages/Subscribe";
    static final String SOAP_ACTION = "SOAPAction";


    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private EasEwsProxyConnectionFactory connectionFactory;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Stays null only on paths that end in a 400. A read body, even an empty one, yields a
        // non-null array.
        byte[] messageBytes = null;
        boolean validRequest = false;

        // When EWS is disabled or no Exchange URL is configured, the endpoint answers 404.
        if (!config.getEasEwsEnabled() || StringUtils.isEmpty(config.getEasExchangeUrl())) {
            LOGGER.debug("EWS/Internal easproxy disabled");
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        if (req.getContentLengthLong() > MAX_CONTENT_LENGTH) {
            LOGGER.debug("Content too large, exceeds " + MAX_CONTENT_LENGTH);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }


        String soapAction = req.getHeader(SOAP_ACTION);
        // Only Subscribe and Unsubscribe actions are forwarded. Any other or missing SOAPAction
        // leaves validRequest false and ends in 400.
        if (StringUtils.isNotEmpty(soapAction) &&
                (soapAction.equalsIgnoreCase(HTTP_SCHEMAS_MICROSOFT_COM_EXCHANGE_SERVICES_2006_MESSAGES_SUBSCRIBE) ||
                        soapAction.equalsIgnoreCase(HTTP_SCHEMAS_MICROSOFT_COM_EXCHANGE_SERVICES_2006_MESSAGES_UNSUBSCRIBE))) {

            //We cannot get the body again once we read it so if it's not empty read it and verify the message
            validRequest = req.getContentLengthLong() == 0;
            try {
                messageBytes = IOUtils.toByteArray(new BoundedInputStream(req.getInputStream(), MAX_CONTENT_LENGTH + 1));
                if (messageBytes.length > MAX_CONTENT_LENGTH) {
                    throw new IOException("Content too large, exceeds " + MAX_CONTENT_LENGTH);
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Soap Data: " + new String(messageBytes, StandardCharsets.UTF_8));
                }

                if (!validRequest) {
                    //The body is not empty, so verify the message
                    validRequest = verifySoapMessage(messageBytes);
                }
            } catch (Exception e) {
                // Read errors, parse errors and unexpected element types all end up here and are
                // answered with 400.
                ExceptionConstants.handleKnownException(LOGGER, e, "Failed parsing EWS Soap message");
                validRequest = false;
            }
        }

        if (!validRequest) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        handleValidRequest(messageBytes, req, resp);
    }

    // Synchronized, so this servlet instance forwards only one request to Exchange at a time.
    synchronized void handleValidRequest(byte[] messageBytes, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            HttpURLConnection exchangeConnection = connectionFactory.createExchangeEWSConnection(req);
            // setDoOutput must happen before connect(), because HttpURLConnection rejects it once
            // connected.
            prepareConnection(exchangeConnection, messageBytes);
            LOGGER.debug("try to open connection to exchange");
            exchangeConnection.connect();
            LOGGER.debug("connection to exchange established");
            if (messageBytes != null) {
                // The body is sent after connect(). An empty body writes zero bytes.
                exchangeConnection.getOutputStream().write(messageBytes);
            }

            int exchangeConnectionResponseCode = extractResponseCode(exchangeConnection);

            buildResponse(exchangeConnection, exchangeConnectionResponseCode, resp);

            LOGGER.info(String.format("Successfully handled Exchange EWS request of %s", req.getRemoteAddr()));
        } catch (IOException | HttpConnectionException e) {
            ExceptionConstants.handleKnownException(LOGGER, e, "Failed to proxy Exchange EWS Request");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * Verifies that the SOAP message body contains exactly one child SOAP element
     * which may be either the m:subscribe or m:unsubscribe element.
     *
     * @param messageBytes The bytes of the SOAP message
     * @return true if the message is valid, false if it is not
     * @throws IOException If the SOAP message cannot be read
     * @throws SOAPException If the SOAP message cannot be parsed or verified
     */
    boolean verifySoapMessage(byte[] messageBytes) throws IOException, SOAPException {

        MessageFactory messageFactory = MessageFactory.newInstance();
        // No MIME headers are passed, so the factory parses the bytes with its default protocol.
        SOAPMessage message = messageFactory.createMessage(new MimeHeaders(), new ByteArrayInputStream(messageBytes));
        SOAPBody body = message.getSOAPBody();
        boolean found = false;
        String element;
        int counter = 0;

        //Needs to have only m:subscribe or m:unsubscribe element inside the body
        for (Iterator<?> it = body.getChildElements(); it.hasNext(); ) {
            // Names are lower-cased, so the prefix must be exactly "m". For example, "m:Subscribe"
            // becomes "m:subscribe" and matches.
            Object node = it.next();
            if (!(node instanceof SOAPElement)) {
                continue;
            }
            element = ((SOAPElement) node).getElementName().getQualifiedName().toLowerCase();
            found = element.equals(M_SUBSCRIBE) || element.equals(M_UNSUBSCRIBE);
            counter++;
        }

        // found only reflects the last child, so counter == 1 is what enforces a single element.
        // An empty body gives 0 and is rejected, and two children give 2 and are rejected.
        return (counter == 1 && found);
    }


    int extractResponseCode(HttpURLConnection exchangeConnection) throws IOException {

        int exchangeConnectionResponseCode = exchangeConnection.getResponseCode();
        LOGGER.debug("received response code from exchange is "
                + exchangeConnectionResponseCode);

        // HttpURLConnection returns -1 when the response is not valid HTTP.
        if (exchangeConnectionResponseCode == -1) {
            // no valid response code could be read, answer with "internal server error"
            exchangeConnectionResponseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            LOGGER.debug("received responsecode -1, sending internalerror '"
                    + exchangeConnectionResponseCode + "' back");
        }
        return exchangeConnectionResponseCode;
    }

    void buildResponse(HttpURLConnection exchangeConnection, int exchangeConnectionResponseCode, HttpServletResponse resp) throws IOException {
        resp.setContentType(exchangeConnection.getContentType());
        if (exchangeConnection.getContentLength() >= 0) {
            resp.setContentLength(exchangeConnection.getContentLength());
        }
        transferHeaders(exchangeConnection, resp);
        // The status is set after all headers and before any body bytes are written.
        resp.setStatus(exchangeConnectionResponseCode);

        copyStreams(exchangeConnectionResponseCode, exchangeConnection, resp.getOutputStream());
    }

    void prepareConnection(HttpURLConnection exchangeConnection, byte[] messageBytes) {

        if (messageBytes != null) {
            // support for put and post requests
            exchangeConnection.setDoOutput(true);
        }
        exchangeConnection.setDoInput(true);
    }


    void copyStreams(int exchangeConnectionResponseCode, HttpURLConnection connection, ServletOutputStream outputStream) throws IOException {

        // A 200 response body is read from the input stream. For any other status the body is read
        // from the error stream, which avoids getInputStream throwing for error codes.
        if (exchangeConnectionResponseCode == HttpServletResponse.SC_OK) {
            try {
                IOUtils.copyLarge(connection.getInputStream(), outputStream);
            } finally {
                // getInputStream returns the stream opened above, so this closes it.
                IOUtils.closeQuietly(connection.getInputStream());
                IOUtils.closeQuietly(outputStream);
            }
        } else {
            InputStream errorStream = connection.getErrorStream();
            try {
                if (errorStream != null) {
                    IOUtils.copyLarge(errorStream, outputStream);
                }
            } finally {
                IOUtils.closeQuietly(errorStream);
                IOUtils.closeQuietly(outputStream);
            }
        }
    }

    /**
     * Sets the header given from an exchange connection to the response that will be send to a client device.
     *
     * @param exchangeConnection Responsible connection.
     * @param deviceResponse     Response that will be send.
     */
    void transferHeaders(HttpURLConnection exchangeConnection, HttpServletResponse deviceResponse) {
        LOGGER.debug("transferHeaders()");
        String contentType = exchangeConnection.getContentType();
        if (contentType == null || contentType.isEmpty()) {
            contentType = "*/*";
        }
        deviceResponse.setContentType(contentType);

        Map<String, List<String>> exchangeConnectionHeaderFields = exchangeConnection.getHeaderFields();
        // exchangeConnectionHeaderFields.entrySet() will never be null, just empty
        Set<Map.Entry<String, List<String>>> exchangeConnectionHeaderFieldsEntrySet = exchangeConnectionHeaderFields.entrySet();
        LOGGER.debug("---------------------------------------------");
        for (Map.Entry<String, List<String>> entry : exchangeConnectionHeaderFieldsEntrySet) {
            String key = entry.getKey();
            // HttpURLConnection stores the status line under a null key, and it must not be sent
            // as a header.
            if (key == null) {
                continue;
            }
            List<String> values = entry.getValue();
            StringBuilder sb = new StringBuilder();
            Iterator<String> iter = values.iterator();
            // Repeated headers are joined into one value. For example, ["a", "b"] becomes "a,b".
            while (iter.hasNext()) {
                sb.append(iter.next());
                if (iter.hasNext()) {
                    sb.append(",");
                }
            }

            LOGGER.debug("adding header: '" + key + "' with value '"
                    + sb.toString() + "'");

            deviceResponse.addHeader(key, sb.toString());
        }
        LOGGER.debug("---------------------------------------------");
    }

    /**
     * Sends an HttpServletResponse with the status code SC_METHOD_NOT_ALLOWED.
     *
     * @param resp response, that will be modified.
     * @throws IOException If an I/O error occurs while sending the response.
     */
    void responseMethodNotAllowed(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }


    // POST is the only method that is proxied. Every other method gets 405.
    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        responseMethodNotAllowed(resp);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        responseMethodNotAllowed(resp);
    }

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        responseMethodNotAllowed(resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        responseMethodNotAllowed(resp);
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        responseMethodNotAllowed(resp);
    }

    @Override
    protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        responseMethodNotAllowed(resp);
    }
}
