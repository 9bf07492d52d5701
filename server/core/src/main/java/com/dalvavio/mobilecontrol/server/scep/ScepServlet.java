/*
 * Relays SCEP requests from devices to the certificate authority configured for each device's
 * customer. ScepUtilsBean resolves the request path into a CA base URL and a proxy flag. The
 * device's query string is appended to that URL and the request is replayed to the CA as an HTTP
 * GET. GetCACaps and PKIOperation GETs, and PKIOperation POSTs, go through proxyRequest, while
 * GetCACert carries its own inline copy of the same forwarding with shorter timeouts. On success
 * the CA's body, content type and length are copied back to the device; CA failures become the
 * device's response status.
 */
package com.dalvavio.mobilecontrol.server.scep;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugRequestAndResponseInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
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

@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class ScepServlet extends HttpServlet {

	private static final long serialVersionUID = -7831926442612547300L;

	// Operations are detected by a substring test on the raw query string, not by parsing the
	// operation parameter.
	private static final String OPERATION_GETCACERT = "GetCACert";
	private static final String OPERATION_GETCACAPS = "GetCACaps";
	private static final String OPERATION_PKIOPERATION = "PKIOperation";

	@Inject
	private Logger logger;

	@Inject
	private MdmSystemConfiguration config;

	@Inject
	private ScepUtilsBean scepUtilsBean;

	// Branches on the first operation name found, testing GetCACaps, then GetCACert, then
	// PKIOperation, so a query holding several names takes the earliest branch. A missing or empty
	// query, or one naming none of the three, gets 400.
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		logger.info("SCEP GET request started with query \"" + req.getQueryString() + "\"");

		// Header and parameter dumps walk every header and parameter, so they are built only at
		// debug level.
		if (logger.isDebugEnabled()) {
			logger.debug("request path is \"" + req.getPathInfo() + "\"");
			logger.debug("request query string is \"" + req.getQueryString() + "\"");
			
			logHeaders(req);
			logParameters(req);
		}

		if (req.getQueryString() == null || req.getQueryString().isEmpty()) {
			logger.debug("no query string, rejecting this invalid request");
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		if (req.getQueryString().contains(OPERATION_GETCACAPS)) {
			logger.debug("handling GetCACaps request");
			
			com.dalvavio.mobilecontrol.server.scep.ScepUtilsBean.ScepCustomerInfo scepCustomerInfo = null;
			// An unresolvable path (no single UUID, unknown device or insert-date mismatch) counts
			// as a client error (400), whereas a resolved customer without a URL is a
			// configuration error (500).
			try {
				scepCustomerInfo = scepUtilsBean.getCustomerSpecificScepData( req.getPathInfo() );
			} catch (ScepServerUrlNotFoundException e) {
				logger.warn("could not find matching device for request path \"" + req.getPathInfo() + "\", reason="+e.getMessage());
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			String scepUrl = scepCustomerInfo.getScepUrl();
			if (scepUrl == null || scepUrl.isEmpty()) {
				logger.warn("received SCEP request but no SCEP URL is configured");
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			
			// Ensures one slash before the query; e.g. base .../scep becomes
			// .../scep/?operation=GetCACaps&message=x, with the device query copied verbatim.
			if(!scepUrl.endsWith("/") ) {
				scepUrl += "/";
			}

			StringBuilder caUrl = new StringBuilder();
			caUrl.append(scepUrl);
			caUrl.append("?");
			caUrl.append(req.getQueryString());
			
			proxyRequest(caUrl, scepCustomerInfo, resp);

		} else if (req.getQueryString().contains(OPERATION_GETCACERT)) {
			logger.debug("handling GetCACert request");

			com.dalvavio.mobilecontrol.server.scep.ScepUtilsBean.ScepCustomerInfo scepCustomerInfo = null;
			try {
				scepCustomerInfo = scepUtilsBean.getCustomerSpecificScepData( req.getPathInfo() );
			} catch (ScepServerUrlNotFoundException e) {
				logger.warn("could not find matching device for request path \"" + req.getPathInfo() + "\", reason="+e.getMessage());
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			String scepUrl = scepCustomerInfo.getScepUrl();
			if (scepUrl == null || scepUrl.isEmpty()) {
				logger.warn("received SCEP request but no SCEP URL is configured");
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			
			if(!scepUrl.endsWith("/") ) {
				scepUrl += "/";
			}

			StringBuilder caUrl = new StringBuilder();
			caUrl.append(scepUrl);
			caUrl.append("?");
			caUrl.append(req.getQueryString());

			logger.debug("connecting to CA server on \"" + caUrl.toString() + "\"");

			HttpURLConnection connection = null;
			InputStream caRespIn = null;
			OutputStream devReqOut = null;

			// Uses the core HTTP proxy from configuration only when the customer's flag is set;
			// otherwise connects directly.
			Proxy httpProxy = scepCustomerInfo.isUseHttpProxy() ? config.getCoreHttpProxy() : Proxy.NO_PROXY;

			try {
				// For HTTPS the core key store supplies the client certificate and the core trust
				// store validates the CA, with a new SSLContext built for every request.
				if (caUrl.toString().startsWith("https://")) {
					KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
					keyManagerFactory.init(config.getCoreSSLKeyStoreKeyStore(),
							config.getCoreSSLKeyStorePassword().toCharArray());

					TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
					trustManagerFactory.init(config.getCoreSSLTrustStoreKeyStore());

					SSLContext context = SSLContext.getInstance("TLS");
					context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());

					connection = (HttpsURLConnection) new URL(caUrl.toString()).openConnection(httpProxy);

					((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
				} else {
					connection = (HttpURLConnection) new URL(caUrl.toString()).openConnection(httpProxy);
				}

				// GetCACert allows 5 seconds each to connect and to read, half the limit in
				// proxyRequest.
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.setUseCaches(false);
				connection.setDefaultUseCaches(false);
				connection.setAllowUserInteraction(false);

				// The request is actually sent here; the calls above only configure the
				// connection.
				int responseCode = connection.getResponseCode();

				// A non-200 CA status is passed straight to the device, without a body.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					logger.warn("received unsuccessful response from CA server, status="+responseCode+", message=\""+connection.getResponseMessage()+"\"");
					resp.setStatus(responseCode);
				} else {
					logger.debug("received CA response headers: " + connection.getHeaderFields());
					
					caRespIn = connection.getInputStream();

					// The whole CA answer is buffered before anything is written, so a read
					// failure can still turn into a 500 before the response is committed.
					byte[] respData = IOUtils.toByteArray(caRespIn);

					if (logger.isDebugEnabled()) {
						logger.debug("received CA content: " + new String(respData));
					}

					// send content back to device
					resp.setContentType(connection.getContentType());
					// Type and length are taken from the CA so the device receives the bytes
					// exactly as the CA sent them.
					resp.setContentLength(connection.getContentLength());
					resp.setHeader("Content-Transfer-Encoding", "binary");
					devReqOut = resp.getOutputStream();
					devReqOut.write(respData);
				}

			} catch (Exception e) {
				// Any failure, from key store loading and TLS setup to I/O, ends as 500.
				logger.error("could not query CA server for SCEP request", e);
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} finally {
				// Both possible response streams are closed before disconnecting, whichever branch
				// ran.
				IOUtils.closeQuietly(caRespIn);
				IOUtils.closeQuietly(devReqOut);
				if (connection != null) {
					IOUtils.closeQuietly(connection.getErrorStream());
					connection.disconnect();
				}
			}
		} else if(req.getQueryString().contains(OPERATION_PKIOPERATION)) {
			com.dalvavio.mobilecontrol.server.scep.ScepUtilsBean.ScepCustomerInfo scepCustomerInfo = null;
			try {
				scepCustomerInfo = scepUtilsBean.getCustomerSpecificScepData( req.getPathInfo() );
			} catch (ScepServerUrlNotFoundException e) {
				logger.warn("could not find matching device for request path \"" + req.getPathInfo() + "\", reason="+e.getMessage());
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			String scepUrl = scepCustomerInfo.getScepUrl();
			if (scepUrl == null || scepUrl.isEmpty()) {
				logger.warn("received SCEP request but no SCEP URL is configured");
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			
			if(!scepUrl.endsWith("/") ) {
				scepUrl += "/";
			}

			StringBuilder caUrl = new StringBuilder();
			caUrl.append(scepUrl);
			caUrl.append("?");
			caUrl.append(req.getQueryString());
			
			proxyRequest(caUrl, scepCustomerInfo, resp);
		} else {
			logger.debug("query string \"" + req.getQueryString() + "\" is unsupported");
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
	
	// Opens a GET on the fully built caUrl, relays a 200 body to the device and maps every other
	// outcome onto the response status. Callers must already have checked that the base URL is
	// non-empty and must have appended the device query and, for POST, the message parameter.
	private void proxyRequest(StringBuilder caUrl, ScepUtilsBean.ScepCustomerInfo scepCustomerInfo, HttpServletResponse resp) {
		logger.debug("connecting to CA server on \"" + caUrl.toString() + "\"");

		HttpURLConnection connection = null;
		InputStream caRespIn = null;
		OutputStream devReqOut = null;

		Proxy httpProxy = scepCustomerInfo.isUseHttpProxy() ? config.getCoreHttpProxy() : Proxy.NO_PROXY;

		try {
			if (caUrl.toString().startsWith("https://")) {
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
				keyManagerFactory.init(config.getCoreSSLKeyStoreKeyStore(),
						config.getCoreSSLKeyStorePassword().toCharArray());

				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
				trustManagerFactory.init(config.getCoreSSLTrustStoreKeyStore());

				SSLContext context = SSLContext.getInstance("TLS");
				context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());

				connection = (HttpsURLConnection) new URL(caUrl.toString()).openConnection(httpProxy);

				((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
			} else {
				connection = (HttpURLConnection) new URL(caUrl.toString()).openConnection(httpProxy);
			}

			// Connect and read limits of 10 seconds each, double those of the GetCACert branch.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			connection.setAllowUserInteraction(false);

			int responseCode = connection.getResponseCode();

			// For GetCACaps a CA error is not passed on. The device gets a fixed capability list
			// instead, and since no status is set the container's default status stays in place.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				/* If the CA rejects a GetCACaps request, answer with a default
				 * set of capabilities. */
				if(caUrl.toString().contains(OPERATION_GETCACAPS)) {
					resp.setContentType("text/plain");
					// One capability keyword per line. Advertising POSTPKIOperation tells SCEP
					// clients they may send PKIOperation as a POST, which doPost accepts.
					resp.getWriter().write("POSTPKIOperation\nSHA-1\nDES3\n");
				} else {
					logger.warn("received unsuccessful response from CA server, status="+responseCode+", message=\""+connection.getResponseMessage()+"\"");
					resp.setStatus(responseCode);
				}
			} else {
				logger.debug("received CA response headers: " + connection.getHeaderFields());

				caRespIn = connection.getInputStream();

				byte[] respData = IOUtils.toByteArray(caRespIn);

				if (logger.isDebugEnabled()) {
					logger.debug("received CA content: " + new String(respData));
				}

				// send content back to device
				resp.setContentType(connection.getContentType());
				resp.setContentLength(connection.getContentLength());
				resp.setHeader("Content-Transfer-Encoding", "binary");
				devReqOut = resp.getOutputStream();
				devReqOut.write(respData);
			}

		} catch (Exception e) {
			// If body bytes were already written and the response is committed, this status change
			// no longer reaches the device.
			logger.error("could not query CA server for SCEP request", e);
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

	// POST accepts only PKIOperation. The binary request body is converted into the GET form that
	// proxyRequest sends to the CA.
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		logger.info("SCEP POST request started with query \"" + req.getQueryString() + "\"");

		if (logger.isDebugEnabled()) {
			logger.debug("request path is \"" + req.getPathInfo() + "\"");
			logger.debug("request query string is \"" + req.getQueryString() + "\"");

			logHeaders(req);
			logParameters(req);
		}

		if (req.getQueryString() == null || req.getQueryString().isEmpty()) {
			logger.debug("no query string, rejecting this invalid request");
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		if (req.getQueryString().contains(OPERATION_PKIOPERATION)) {
			byte[] reqData = null;

			InputStream reqIn = req.getInputStream();

			try {
				// A read failure is only logged; reqData stays null and the empty-body check below
				// rejects the request with 400.
				try {
					reqData = IOUtils.toByteArray(reqIn);

					if (logger.isDebugEnabled()) {
						logger.debug("request data is \"" + new String(reqData) + "\"");
					}
				} catch (IOException e) {
					logger.warn("could not read request content", e);
				}
			} finally {
				IOUtils.closeQuietly(reqIn);
			}

			if (reqData == null || reqData.length == 0) {
				logger.warn("client did not post any data, rejecting this request");
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			// The body is Base64-encoded, then URL-encoded so +, / and = survive as a query value;
			// e.g. bytes FB FF become "+/8=" and then "%2B%2F8%3D".
			String encodedData = Base64.encodeBase64String(reqData);
			encodedData = URLEncoder.encode(encodedData, "UTF-8");

			// The body is read and checked before the path is resolved, so an empty body gets 400
			// even when the device is unknown.
			com.dalvavio.mobilecontrol.server.scep.ScepUtilsBean.ScepCustomerInfo scepCustomerInfo = null;
			try {
				scepCustomerInfo = scepUtilsBean.getCustomerSpecificScepData( req.getPathInfo() );
			} catch (ScepServerUrlNotFoundException e) {
				logger.warn("could not find matching device for request path \"" + req.getPathInfo() + "\", reason="+e.getMessage());
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			String scepUrl = scepCustomerInfo.getScepUrl();
			if (scepUrl == null || scepUrl.isEmpty()) {
				logger.warn("received SCEP request but no SCEP URL is configured");
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			
			if(!scepUrl.endsWith("/") ) {
				scepUrl += "/";
			}

			StringBuilder caUrl = new StringBuilder();
			caUrl.append(scepUrl);
			caUrl.append("?");
			caUrl.append(req.getQueryString());
			// The device query already names PKIOperation; only the encoded body is added, e.g.
			// base/?operation=PKIOperation&message=%2B%2F8%3D.
			caUrl.append("&message=");
			caUrl.append(encodedData);

			proxyRequest(caUrl, scepCustomerInfo, resp);
		} else {
			logger.debug("query string \"" + req.getQueryString() + "\" is unsupported");
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	// Logs every request header name with its value; callers invoke it only when debug is enabled.
	private void logHeaders(HttpServletRequest request) {
		Enumeration<String> enumeration = request.getHeaderNames();
		
		String headerName = null;
		
		logger.debug("Http header: ");
		
		while (enumeration.hasMoreElements()) {
			headerName = enumeration.nextElement();
			logger.debug(headerName + ": " + request.getHeader(headerName));
		}
	}

	// Uses getParameter per name, so only the first value of a repeated parameter is logged.
	private void logParameters(HttpServletRequest request) {
		Enumeration<String> enumeration = request.getParameterNames();
		
		String paramName = null;
		
		logger.debug("Http params: ");
		
		while (enumeration.hasMoreElements()) {
			paramName = enumeration.nextElement();
			logger.debug(paramName + ": " + request.getParameter(paramName));
		}
	}
}
