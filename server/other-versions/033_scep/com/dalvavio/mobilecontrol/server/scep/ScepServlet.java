/*
 * Relays SCEP requests from devices to the CA server configured for the customer that the request
 * path belongs to. Each handler checks the raw query string for an operation name and resolves
 * customer data from the path info through ScepUtilsBean. It then builds the CA address as the
 * customer's SCEP URL followed by "?" and the device's original query. proxyRequest issues a GET
 * to that address, over two-way TLS for https URLs, and copies the CA's status or body back to the
 * device; GetCACert does the same inline. A POSTed PKIOperation body is Base64- and URL-encoded
 * into a message parameter so that it also reaches the CA as a GET.
 */
package com.dalvavio.mobilecontrol.server.scep;

import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Enumeration;

import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * A Servlet implementation that functions as SCEP http server.
 */
@Interceptors({ DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
public class ScepServlet extends HttpServlet {

    private static final long serialVersionUID = -7831926442612547300L;

    private static final Logger LOGGER = Logger.getLogger(ScepServlet.class);

    // The operation names are matched with contains against the whole query string rather than
    // parsed from a parameter, so any query holding that text anywhere matches.
    private static final String OPERATION_GETCACERT = "GetCACert";
    private static final String OPERATION_GETCACAPS = "GetCACaps";
    private static final String OPERATION_PKIOPERATION = "PKIOperation";

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private ScepUtilsBean scepUtilsBean;

    // Dispatches on the first operation name found in the query, checked in the order GetCACaps,
    // GetCACert, PKIOperation.
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        LOGGER.info("SCEP GET request started with query \"" + req.getQueryString() + "\"");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("request path is \"" + req.getPathInfo() + "\"");
            LOGGER.debug("request query string is \"" + req.getQueryString() + "\"");
            logHeaders(req);
            logParameters(req);
        }
        // Both a missing and an empty query string are rejected with 400, since every branch below
        // needs an operation name in it.
        if (null == req.getQueryString() || req.getQueryString().isEmpty()) {
            LOGGER.debug("no query string, rejecting this invalid request");
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } else if (req.getQueryString().contains(OPERATION_GETCACAPS)) {
            LOGGER.debug("handling GetCACaps request");
            ScepUtilsBean.ScepCustomerInfo scepCustomerInfo = null;
            try {
                // The path info selects the customer; an unknown path gets 400, and the method
                // returns before any contact with the CA.
                scepCustomerInfo = scepUtilsBean.getCustomerSpecificScepData(req.getPathInfo());
            } catch (ScepServerUrlNotFoundException e) {
                LOGGER.warn("could not find matching device for request path \""
                        + req.getPathInfo() + "\", reason=" + e.getMessage());
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            String scepUrl = scepCustomerInfo.getScepUrl();
            // A customer with no SCEP URL configured gets 500 rather than 400.
            if (scepUrl == null || scepUrl.isEmpty()) {
                LOGGER.warn("received SCEP request but no SCEP URL is configured");
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } else {
                // Ensures a single slash before the query: a SCEP URL of "base/scep" with query
                // "operation=GetCACaps" becomes "base/scep/?operation=GetCACaps", and a URL
                // already ending in "/" is used as is.
                if (!scepUrl.endsWith("/")) {
                    scepUrl += "/";
                }
                StringBuilder caUrl = new StringBuilder();
                caUrl.append(scepUrl);
                caUrl.append("?");
                caUrl.append(req.getQueryString());
                // GetCACaps goes through proxyRequest, which answers with a fixed capability list
                // when the CA returns a non-200 status.
                proxyRequest(caUrl, scepCustomerInfo, resp);
            }
        } else if (req.getQueryString().contains(OPERATION_GETCACERT)) {
            LOGGER.debug("handling GetCACert request");
            ScepUtilsBean.ScepCustomerInfo scepCustomerInfo = null;
            try {
                scepCustomerInfo = scepUtilsBean.getCustomerSpecificScepData(req.getPathInfo());
            } catch (ScepServerUrlNotFoundException e) {
                LOGGER.warn("could not find matching device for request path \""
                        + req.getPathInfo() + "\", reason=" + e.getMessage());
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            String scepUrl = scepCustomerInfo.getScepUrl();
            if (scepUrl == null || scepUrl.isEmpty()) {
                LOGGER.warn("received SCEP request but no SCEP URL is configured");
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } else {
                if (!scepUrl.endsWith("/")) {
                    scepUrl += "/";
                }
                StringBuilder caUrl = new StringBuilder();
                caUrl.append(scepUrl);
                caUrl.append("?");
                caUrl.append(req.getQueryString());
                LOGGER.debug("connecting to CA server on \"" + caUrl.toString() + "\"");
                HttpURLConnection connection = null;
                InputStream caRespIn = null;
                OutputStream devReqOut = null;
                // The customer's flag chooses between the core HTTP proxy from configuration and a
                // direct connection.
                Proxy httpProxy =
                        scepCustomerInfo.isUseHttpProxy() ? config.getCoreHttpProxy()
                                : Proxy.NO_PROXY;
                try {
                    if (caUrl.toString().startsWith("https://")) {
                        // Prepare the SSL context to establish a connection using 2-way
                        // SSL authentication
                        KeyManagerFactory keyManagerFactory =
                                KeyManagerFactory.getInstance("SunX509");
                        // The client key comes from the core key store, which is the same for
                        // every customer.
                        keyManagerFactory.init(config.getCoreSSLKeyStoreKeyStore(), config
                                .getCoreSSLKeyStorePassword().toCharArray());
                        TrustManagerFactory trustManagerFactory =
                                TrustManagerFactory.getInstance("SunX509");
                        // The CA's certificate is checked against the customer's own trust store,
                        // so different customers can trust different CA roots.
                        trustManagerFactory.init(CustomerUtils.getSSLTrustStoreKeyStore(
                                scepCustomerInfo.getCustomer(), config));
                        SSLContext context = SSLContext.getInstance("TLS");
                        context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory
                                .getTrustManagers(), new SecureRandom());
                        connection =
                                (HttpsURLConnection) (new URL(caUrl.toString()))
                                        .openConnection(httpProxy);
                        ((HttpsURLConnection) connection).setSSLSocketFactory(context
                                .getSocketFactory());
                    } else {
                        connection =
                                (HttpURLConnection) (new URL(caUrl.toString()))
                                        .openConnection(httpProxy);
                    }
                    // Connect and read are each limited to 5000 ms, so an unresponsive CA ends in
                    // an exception and a 500 rather than a hung request.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setDefaultUseCaches(false);
                    connection.setAllowUserInteraction(false);

                    // getResponseCode sends the request and waits for the status line; any status
                    // other than 200 is copied to the device with no body.
                    int responseCode = connection.getResponseCode();
                    if (responseCode != 200) {
                        LOGGER.warn("received unsuccessful response from CA server, status="
                                + responseCode + ", message=\""
                                + connection.getResponseMessage() + "\"");
                        resp.setStatus(responseCode);
                    } else {
                        LOGGER.debug("received CA response headers: "
                                + connection.getHeaderFields());
                        caRespIn = connection.getInputStream();
                        // The whole CA body is buffered before anything is written, so a read
                        // failure still leads to the 500 in the catch instead of a partly sent
                        // response.
                        byte[] respData = IOUtils.toByteArray(caRespIn);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("received CA content: " + new String(respData));
                        }
                        // Content type and length are taken from the CA's headers, and the body is
                        // written as raw bytes, so the device receives the CA's data unchanged.
                        resp.setContentType(connection.getContentType());
                        resp.setContentLength(connection.getContentLength());
                        resp.setHeader("Content-Transfer-Encoding", "binary");
                        devReqOut = resp.getOutputStream();
                        devReqOut.write(respData);
                    }
                } catch (Exception e) {
                    // Any failure in TLS setup, connecting or copying is logged twice, once as a
                    // one-line message and once with its stack trace, and answered with 500.
                    LOGGER.error(String.format("%s: %s",
                            "could not query CA server for SCEP request", e.getMessage()));
                    LOGGER.error("Stacktrace of caught error", e);
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } finally {
                    // Both streams and the error stream are closed quietly before disconnecting,
                    // so an unread error body from a non-200 response is also released.
                    IOUtils.closeQuietly(caRespIn);
                    IOUtils.closeQuietly(devReqOut);
                    if (connection != null) {
                        IOUtils.closeQuietly(connection.getErrorStream());
                        connection.disconnect();
                    }
                }
            }
        } else if (req.getQueryString().contains(OPERATION_PKIOPERATION)) {
            // A GET PKIOperation already carries its message in the query, so the query is
            // forwarded unchanged through proxyRequest.
            ScepUtilsBean.ScepCustomerInfo scepCustomerInfo = null;
            try {
                scepCustomerInfo = scepUtilsBean.getCustomerSpecificScepData(req.getPathInfo());
            } catch (ScepServerUrlNotFoundException e) {
                LOGGER.warn("could not find matching device for request path \""
                        + req.getPathInfo() + "\", reason=" + e.getMessage());
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            String scepUrl = scepCustomerInfo.getScepUrl();
            if (scepUrl == null || scepUrl.isEmpty()) {
                LOGGER.warn("received SCEP request but no SCEP URL is configured");
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } else {
                if (!scepUrl.endsWith("/")) {
                    scepUrl += "/";
                }
                StringBuilder caUrl = new StringBuilder();
                caUrl.append(scepUrl);
                caUrl.append("?");
                caUrl.append(req.getQueryString());
                proxyRequest(caUrl, scepCustomerInfo, resp);
            }
        } else {
            LOGGER.debug("query string \"" + req.getQueryString() + "\" is unsupported");
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    // Forwards a prepared CA URL as a GET and writes the outcome into the device response. The
    // customer info decides the proxy and the trust store, and every exception is turned into a
    // 500 rather than passed to the caller.
    private void proxyRequest(StringBuilder caUrl, ScepUtilsBean.ScepCustomerInfo scepCustomerInfo,
            HttpServletResponse resp) {
        LOGGER.debug("connecting to CA server on \"" + caUrl.toString() + "\"");
        HttpURLConnection connection = null;
        InputStream caRespIn = null;
        OutputStream devReqOut = null;
        Proxy httpProxy =
                scepCustomerInfo.isUseHttpProxy() ? config.getCoreHttpProxy() : Proxy.NO_PROXY;
        try {
            if (caUrl.toString().startsWith("https://")) {
                // Prepare the SSL context to establish a connection using 2-way
                // SSL authentication
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
                keyManagerFactory.init(config.getCoreSSLKeyStoreKeyStore(), config
                        .getCoreSSLKeyStorePassword().toCharArray());
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance("SunX509");
                trustManagerFactory.init(CustomerUtils.getSSLTrustStoreKeyStore(
                        scepCustomerInfo.getCustomer(), config));
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory
                        .getTrustManagers(), new SecureRandom());
                connection =
                        (HttpsURLConnection) (new URL(caUrl.toString()))
                                .openConnection(httpProxy);
                ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
            } else {
                connection =
                        (HttpURLConnection) (new URL(caUrl.toString())).openConnection(httpProxy);
            }
            // Timeouts here are 10000 ms, twice those of the inline GetCACert path.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            connection.setAllowUserInteraction(false);

            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                // The GetCACaps test looks at the whole CA URL. For a failed capabilities query
                // the device gets a fixed list of three capabilities with the default 200 status
                // instead of the CA's error status.
                if (caUrl.toString().contains("GetCACaps")) {
                    resp.setContentType("text/plain");
                    // The list has one capability per line, each ending in a newline, and is
                    // written as text/plain.
                    resp.getWriter().write("POSTPKIOperation\nSHA-1\nDES3\n");
                } else {
                    LOGGER.warn("received unsuccessful response from CA server, status="
                            + responseCode + ", message=\""
                            + connection.getResponseMessage() + "\"");
                    resp.setStatus(responseCode);
                }
            } else {
                // On 200 the body is buffered and copied with the CA's content type and length, as
                // in the GetCACert path.
                LOGGER.debug("received CA response headers: " + connection.getHeaderFields());
                caRespIn = connection.getInputStream();
                byte[] respData = IOUtils.toByteArray(caRespIn);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("received CA content: " + new String(respData));
                }
                resp.setContentType(connection.getContentType());
                resp.setContentLength(connection.getContentLength());
                resp.setHeader("Content-Transfer-Encoding", "binary");
                devReqOut = resp.getOutputStream();
                devReqOut.write(respData);
            }
        } catch (Exception e) {
            LOGGER.error(String.format("%s: %s",
                    "could not query CA server for SCEP request", e.getMessage()));
            LOGGER.error("Stacktrace of caught error", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            IOUtils.closeQuietly(caRespIn);
            IOUtils.closeQuietly(devReqOut);
            if (connection != null) {
                IOUtils.closeQuietly(connection.getErrorStream());
                connection.disconnect();
            }
        }
    }

    // Accepts only PKIOperation; any other query, or none, gets 400. The device's request body is
    // read in full, turned into a message query parameter and forwarded to the CA as a GET through
    // proxyRequest.
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        LOGGER.info("SCEP POST request started with query \"" + req.getQueryString() + "\"");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("request path is \"" + req.getPathInfo() + "\"");
            LOGGER.debug("request query string is \"" + req.getQueryString() + "\"");
            logHeaders(req);
            logParameters(req);
        }
        if (null == req.getQueryString() || req.getQueryString().isEmpty()) {
            LOGGER.debug("no query string, rejecting this invalid request");
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } else if (req.getQueryString().contains(OPERATION_PKIOPERATION)) {
            byte[] reqData = null;
            // An IOException while reading leaves reqData null, which the check below treats the
            // same as an empty body.
            InputStream reqIn = req.getInputStream();

            try {
                reqData = IOUtils.toByteArray(reqIn);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("request data is \"" + new String(reqData) + "\"");
                }
            } catch (IOException e) {
                LOGGER.warn("could not read request content", e);
            } finally {
                IOUtils.closeQuietly(reqIn);
            }
            // A null or zero-length body is rejected with 400 before the customer is resolved.
            if (null == reqData || reqData.length == 0) {
                LOGGER.warn("client did not post any data, rejecting this request");
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            // Base64 output can contain "+", "/" and "=", which URL encoding turns into %2B, %2F
            // and %3D so that they survive as one query value; for example "YW+/" becomes
            // "YW%2B%2F".
            String encodedData = Base64.encodeBase64String(reqData);
            encodedData = URLEncoder.encode(encodedData, StandardCharsets.UTF_8.name());
            ScepUtilsBean.ScepCustomerInfo scepCustomerInfo = null;
            // The customer is resolved only after the body has been read, so a request with an
            // unknown path still has its whole body consumed before the 400.
            try {
                scepCustomerInfo = scepUtilsBean.getCustomerSpecificScepData(req.getPathInfo());
            } catch (ScepServerUrlNotFoundException e) {
                LOGGER.warn("could not find matching device for request path \""
                        + req.getPathInfo() + "\", reason=" + e.getMessage());
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            String scepUrl = scepCustomerInfo.getScepUrl();
            if (scepUrl == null || scepUrl.isEmpty()) {
                LOGGER.warn("received SCEP request but no SCEP URL is configured");
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } else {
                if (!scepUrl.endsWith("/")) {
                    scepUrl += "/";
                }
                StringBuilder caUrl = new StringBuilder();
                caUrl.append(scepUrl);
                caUrl.append("?");
                caUrl.append(req.getQueryString());
                // The encoded body is appended after the device's own query as a message
                // parameter, giving "scep/?operation=PKIOperation&message=...".
                caUrl.append("&message=");
                caUrl.append(encodedData);
                proxyRequest(caUrl, scepCustomerInfo, resp);
            }
        } else {
            LOGGER.debug("query string \"" + req.getQueryString() + "\" is unsupported");
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * Function for debugging to log the http request header.
     *
     * @param request
     *            request
     */
    private void logHeaders(HttpServletRequest request) {
        // Reached only when debug logging is on; writes one debug line per header name, with the
        // first value that getHeader returns.
        Enumeration<String> enumeration = request.getHeaderNames();
        LOGGER.debug("Http header: ");
        while (enumeration.hasMoreElements()) {
            String headerName = enumeration.nextElement();
            LOGGER.debug(headerName + ": " + request.getHeader(headerName));
        }
    }

    /**
     * Function for debugging to log the http request parameters.
     *
     * @param request
     *            request
     */
    private void logParameters(HttpServletRequest request) {
        // Like logHeaders, this runs only under debug logging and logs the first value of each
        // parameter name through getParameter.
        Enumeration<String> enumeration = request.getParameterNames();
        LOGGER.debug("Http params: ");
        while (enumeration.hasMoreElements()) {
            String paramName = enumeration.nextElement();
            LOGGER.debug(paramName + ": " + request.getParameter(paramName));
        }
    }
}
