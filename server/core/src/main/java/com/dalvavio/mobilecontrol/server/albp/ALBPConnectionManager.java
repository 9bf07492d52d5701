package com.dalvavio.mobilecontrol.server.albp;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.jboss.logging.Logger;

/**
 * This Bean provides methods for initiating communication with the Activation Lock Bypass webservice
 * from apple. Therefore this bean creates a certificate authenticated https communication.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class ALBPConnectionManager implements Serializable {

	private static final long serialVersionUID = -3685026925892163939L;
	public static final String NO_MORE_DETAILS_GIVEN = "- no more details given -";
	public static final String ALBP_URL = "https://deviceservices-external.apple.com/deviceservicesworkers/escrowKeyUnlock";
	public static final String ORG_NAME = "Dalvavio Mobile Control - %s@%s";
	public static final String GUID = "---";
	public static final String ENCODING = "UTF-8";

	public static final String APNS_CERT_EXPIRED = "certificate_expired";
	public static final String APNS_CERT_REVOKED = "certificate_revoked";
	public static final String APNS_SSL_EXCEPTION = "sslhandshakeexception";
	
	/**
	 * only productType=X&serial=Y given
	 */
	public static final int URL_MODE_SERIAL_PRODUCTTYPE = 1;
	/**
	 * productType=X&serial=Y&imei=Z given
	 */
	public static final int URL_MODE_SERIAL_PRODUCTTYPE_IMEI = 2;
	/**
	 * productType=X&serial=Y&imei=Z&meid=P given
	 */
	public static final int URL_MODE_SERIAL_PRODUCTTYPE_IMEI_MEID = 3;
	/**
	 * productType=X&serial=Y&meid=P given
	 */
	public static final int URL_MODE_SERIAL_PRODUCTTYPE_MEID = 4;
	/**
	 * URL creation modes, tried in this order
	 */
	public static final List<Integer> ACTIVE_URL_MODES = Arrays.asList(
			URL_MODE_SERIAL_PRODUCTTYPE,
			URL_MODE_SERIAL_PRODUCTTYPE_IMEI,
			URL_MODE_SERIAL_PRODUCTTYPE_MEID,
			URL_MODE_SERIAL_PRODUCTTYPE_IMEI_MEID);

	@Inject
	private Logger logger;

	/**
	 * Sends a http post request to the ALBP service provided by apple with the stored token.
	 * @param serial device serial as sent by device to get token
	 * @param productType product type, also sent by device to get token
	 * @param escrowKey Pass Key
	 * @param keystore MDM certificate of the customer 
	 * @param keystorePassword MDM certificate password of the customer
	 * @param sslTrustStore truststore containing apple root certificate
	 * @param proxy
	 * @param imei Taken from DB, if device provided IMEI during enrollement and DB was updated with with it
	 * @param meid Taken from DB, if device provided MEID during enrollement and DB was updated with with it
	 * @param customer Customer name which can be set in portal
	 * @param user Portal user which initiated ALBP service request
	 * @return webservice result, code is mainly based on success or failure
	 */
	public ALBPServiceResult clearActivationLock(String serial, String productType, String escrowKey,
			KeyStore keystore, char[] keystorePassword, KeyStore sslTrustStore, Proxy proxy,
			String imei, String meid, String customer, String user)
			throws ALBPConnectionException {

		HttpClient httpClient = null;
		HttpPost httpPost = null;
		ALBPServiceResult webserviceResult = null;
		logger.debug("Clearing activation lock for device serial: " + serial + " productType: "
				+ productType + " escrowKey set? " + !StringUtils.isEmpty(escrowKey));

		try {
			// starting with minimal set (only serial + productType) and going up (serial + productType + imei + meid)
			// untill service will return success or auth error
			for (Integer urlCreationMode : ACTIVE_URL_MODES) {
				UrlEncodedFormEntity body = createRequestBody(escrowKey, String.format(ORG_NAME, user, customer), GUID);
				URL url = createRequestUrl(serial, productType, imei, meid, urlCreationMode);
				logger.debug("Trying urlCreationMode " + urlCreationMode + " generated url is: '" + url + "'");
				if (null == httpClient) {
					httpClient = generateHttpClient(keystore, keystorePassword, sslTrustStore, url, proxy);
				}
				if (null != httpClient) {
					httpPost = generatePostRequest(url);
					httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
					httpPost.setEntity(body);
					HttpResponse response = httpClient.execute(httpPost);
					String routingServerDetails = tryToGetResponse(response);
					webserviceResult = handleWebserviceResponse(response.getStatusLine()
							.getStatusCode(), routingServerDetails.toString());
				} else {
					throw new ALBPConnectionException(
							"Could create http client for connecting to ALBP webservice.");
				}
				// try next only if result is not found or invalid escrow key
				if (!ALBPServiceResult.notFoundOrEscrowKeyInvalid.equals(webserviceResult)) {
					break;
				}
			}
		} catch (Exception e) {
			if (isAPNSCertificateExpiredException(e)) {
				webserviceResult = ALBPServiceResult.apnsCertExpired;
				logger.error("APNS certificate is expired", e);
			} else if (isAPNSCertificateRevokedException(e)) {
				webserviceResult = ALBPServiceResult.apnsCertRevoked;
				logger.error("APNS certificate is revoked", e);
			} else {
				webserviceResult = ALBPServiceResult.connectionFailed;
				logger.error("Could not send remove activation lock request for device serial " + serial, e);
			}
		} finally {
			if (null != keystorePassword) {
				Arrays.fill(keystorePassword, '\u0000');
			}
			if (null != httpPost) {
				httpPost.releaseConnection();
			}
			if (httpClient instanceof CloseableHttpClient) {
				try {
					((CloseableHttpClient) httpClient).close();
				} catch (IOException e) {
					logger.debug("Could not close http client", e);
				}
			}

		}
		return webserviceResult;
	}

	/**
	 * Tries to read out response message body from apple.
	 * @param response http response
	 * @return response confirmation messages or failure details
	 */
	private String tryToGetResponse(HttpResponse response) {
		BufferedReader rd = null;
		String resultContent = NO_MORE_DETAILS_GIVEN;
		try {
			rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), ENCODING));
			resultContent = IOUtils.toString(rd);
		} catch (Exception ex) {
			return resultContent;
		} finally {
			IOUtils.closeQuietly(rd);
		}
		return resultContent;
	}

	/**
	 * Generates http post request containing ALBP service url.
	 * @param requestUrl apple ALBP url
	 * @return post request to apple ALBP url
	 */
	public HttpPost generatePostRequest(URL requestUrl) {
		return new HttpPost(requestUrl.toString());
	}

	/**
	 * Generates http client to communicate with apple ALBP service url.
	 * @param keystore MDM certificate of the customer 
	 * @param keystorePassword MDM certificate password of the customer
	 * @param sslTrustStore truststore containing apple root certificate
	 * @param albpUrl apple ALBP url
	 * @param proxy
	 * @return http client, or null if the url is missing or not https
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 * @throws KeyManagementException
	 * @throws ALBPConnectionException
	 */
	public HttpClient generateHttpClient(KeyStore keystore, char[] keystorePassword,
			KeyStore sslTrustStore, URL albpUrl, Proxy proxy)
			throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException,
			KeyManagementException, ALBPConnectionException {

		HttpClientBuilder httpClientBuilder = null;
		CloseableHttpClient httpClient = null;
		if (null != albpUrl) {
			String protocol = albpUrl.getProtocol();
			if (protocol.startsWith("https")) {
				// set proxy
				HttpHost httpHostProxy = null;
				if (proxy.type() == Proxy.Type.HTTP) {
					if (proxy.address() instanceof InetSocketAddress) {
						InetSocketAddress isa = (InetSocketAddress) proxy.address();
						httpHostProxy = new HttpHost(isa.getHostName(), isa.getPort());
					} else {
						throw new ALBPConnectionException("Unable to handle non-Inet proxy "
								+ "address: " + proxy.address());
					}
				}

				// key manager uses keystore with customers cert and password
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				kmf.init(keystore, keystorePassword);

				// trust manager uses truststore with apple root certificate
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
				tmf.init(sslTrustStore);
				SSLContext ssl = SSLContext.getInstance("SSL");
				ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

				// host names are not verified; the certificate chain is still checked against the truststore
				httpClientBuilder = HttpClientBuilder.create()
						.setHostnameVerifier(new X509HostnameVerifier() {
							public void verify(String host, SSLSocket ssl) throws IOException {
							}

							public void verify(String host, X509Certificate cert)
									throws SSLException {
							}

							public void verify(String host, String[] cns, String[] subjectAlts)
									throws SSLException {
							}

							public boolean verify(String s, SSLSession sslSession) {
								return true;
							}
						})
						.setSSLSocketFactory(new SSLConnectionSocketFactory(ssl))
						.setProxy(httpHostProxy);
				httpClient = httpClientBuilder.build();
			}
		}
		return httpClient;
	}


	/**
	 * Check response of apple webserver and translate it into ALBPServiceResult.
	 * @param statusCode HTTP status code; 200, 400, 404 and 500 are known
	 * @param responseOrReason Message body
	 * @return ALBP webservice result
	 * @throws IOException
	 * @throws ALBPConnectionException thrown for any other status code
	 */
	public ALBPServiceResult handleWebserviceResponse(int statusCode, String responseOrReason)
			throws IOException, ALBPConnectionException {
		ALBPServiceResult webservice = null;

		String logTemplate = "response from ALBP service :'%s', code was: %s";
		switch (statusCode) {
			case 200:
				webservice = ALBPServiceResult.successful;
				logger.debug(String.format(logTemplate, responseOrReason, statusCode));
				break;
			case 400:
				webservice = ALBPServiceResult.badRequest;
				logger.error(String.format(logTemplate, responseOrReason, statusCode));
				break;
			case 404:
				webservice = ALBPServiceResult.notFoundOrEscrowKeyInvalid;
				// not logged as an error
				logger.info(String.format(logTemplate, responseOrReason, statusCode));
				break;
			case 500:
				webservice = ALBPServiceResult.serverError;
				logger.error(String.format(logTemplate, responseOrReason, statusCode));
				break;
			default:
				throw new ALBPConnectionException("received unknown response from ALBP service :'"
						+ responseOrReason + "', code was: " + statusCode);
		}
		return webservice;
	}

	/**
	 * Creates a http request url used to address the webservice.
	 * Mode: URL_MODE_SERIAL_PRODUCTTYPE = 1
	 * @param serial device serial as sent by device to get token
	 * @param productType product type, also sent by device to get token
	 * @return url as string
	 * @throws ALBPConnectionException 
	 */
	public URL createRequestUrl(String serial, String productType) throws ALBPConnectionException {
		return createRequestUrl(serial, productType, null, null, URL_MODE_SERIAL_PRODUCTTYPE);
	}

	/**
	 * Creates a http request url used to address the webservice. There are different url 
	 * generation modes to choose from (see URL_MODE_* constants), depending if imei and/or meid
	 * are planned to be send along with serial and productType.
	 * @param serial device serial as sent by device to get token
	 * @param productType product type, also sent by device to get token
	 * @param imei Taken from DB, if device provided IMEI during enrollement and DB was updated with with it
	 * @param meid Taken from DB, if device provided MEID during enrollement and DB was updated with with it
	 * @param urlCreationMode this int decides if imei and/or meid should be send along with serial and productType
	 * @return url as string
	 * @throws ALBPConnectionException 
	 */
	public URL createRequestUrl(String serial, String productType, String imei, String meid, int urlCreationMode) 
			throws ALBPConnectionException {
		// serial and productType are always sent
		StringBuilder url = new StringBuilder();
		try {
			url.append(ALBP_URL);
			url.append("?serial=");
			url.append(URLEncoder.encode(serial, ENCODING));
			url.append("&productType=");
			url.append(URLEncoder.encode(productType, ENCODING));
			if( StringUtils.isNotEmpty(imei) && (URL_MODE_SERIAL_PRODUCTTYPE_IMEI == urlCreationMode || URL_MODE_SERIAL_PRODUCTTYPE_IMEI_MEID == urlCreationMode) ) {
				url.append("&imei=");
				url.append(URLEncoder.encode(imei, ENCODING));
			}
			if( StringUtils.isNotEmpty(meid) && (URL_MODE_SERIAL_PRODUCTTYPE_MEID == urlCreationMode || URL_MODE_SERIAL_PRODUCTTYPE_IMEI_MEID == urlCreationMode) ) {
				url.append("&meid=");
				url.append(URLEncoder.encode(meid, ENCODING));
			}
			return new URL(url.toString());
		} catch (Exception e) {
			throw new ALBPConnectionException("Could not create request url", e);
		}
	}

	/**
	 * Creates an url encoded form entity containing all needed fields for the ALBP. All parameters must not be
	 * null, also they must be not empty, because all are required.
	 * @param escrowKey Pass Key
	 * @param orgName arbitrary organization name
	 * @param guid arbitrary organization guid
	 * @return url encoded form entity for post requests to apple service
	 * @throws UnsupportedEncodingException
	 * @throws ALBPConnectionException thrown if pass key, orgName or guid is null or empty
	 */
	public UrlEncodedFormEntity createRequestBody(String escrowKey, String orgName, String guid)
			throws UnsupportedEncodingException, ALBPConnectionException {
		if (null == escrowKey || escrowKey.isEmpty() || null == orgName || orgName.isEmpty()
				|| null == guid || guid.isEmpty()) {
			throw new ALBPConnectionException(
					"Request body needs all three attributes to be not null or empty.");
		}
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("escrowKey", escrowKey));
		postParameters.add(
				new BasicNameValuePair("orgName", orgName));
		postParameters.add(new BasicNameValuePair("guid", guid));
		return new UrlEncodedFormEntity(postParameters, ENCODING);
	}
	
	/**
	 * Check if throwable is caused by expired APNS certificate
	 * @param t Throwable to be checked
	 * @return <code>true</code> if throwable is caused by expired APNS certificate
	 */
	public boolean isAPNSCertificateExpiredException(Throwable t) {
		return (t.getClass().toString().toLowerCase().contains(APNS_SSL_EXCEPTION) && t.getMessage().contains(APNS_CERT_EXPIRED)) 
				|| ((t.getCause() != null) && isAPNSCertificateExpiredException(t.getCause()));
	}
	
	/**
	 * Check if throwable is caused by revoked APNS certificate
	 * @param t Throwable to be checked
	 * @return <code>true</code> if throwable is caused by revoked APNS certificate
	 */
	public boolean isAPNSCertificateRevokedException(Throwable t) {
		return (t.getClass().toString().toLowerCase().contains(APNS_SSL_EXCEPTION) && t.getMessage().contains(APNS_CERT_REVOKED))
				|| ((t.getCause() != null) && isAPNSCertificateRevokedException(t.getCause()));
	}
}
