package com.dalvavio.mobilecontrol.server.tools.communication;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.exception.HttpLicenseActivatorException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jboss.logging.Logger;

/**
 * Helper class for sending or retrieving information about licenses with a
 * module server.
 * 
 */
@Stateful
@Interceptors(DebugMethodCallInterceptor.class)
public class HttpLicenseActivator implements Serializable {

	private static final long serialVersionUID = 4130503677912402189L;

	@Inject
	private MdmSystemConfiguration mdmSystemConfig;
	
	@Inject
	private Logger logger;

	/* module names and token error codes */
	public static final String PROPERTY_MODULE_ADVANCED = "smsec";
	public static final String PROPERTY_MODULE_SMC = "smc";
	public static final String PROPERTY_ERROR_READ_DATA_ERROR = "READ DATA ERROR";
	public static final String PROPERTY_ERROR_INVALID_TOKEN = "INVALID TOKEN";
	public static final String PROPERTY_ERROR_TOKENENTRY_NOT_VALID = "TOKENENTRY NOT VALID";
	public static final String PROPERTY_ERROR_TOKENENTRY_EXPIRED = "TOKENENTRY EXPIRED";
	public static final String PROPERTY_ERROR_MAXIMUM_REGISTERS_REACHED = "MAXIMUM REGISTERS REACHED";
	public static final String PROPERTY_ERROR_INTERNAL_ERROR = "INTERNAL ERROR";
	public static final String PROPERTY_ERROR_MODULE_INVALID = "MODULE INVALID";

	/** HTTP connection timeout in milliseconds */
	private static final int CONNECT_TIMEOUT_MS = 5000;

	private Long customerId = null;
	private String customerName = null;
	private String module = null;
	private String licenseKey = null;
	private String serverUrl = null;
	private Long usedLicenses = null;
	/** selects the license server URL instead of the full server URL */
	private boolean advanced = false;

	private KeyStore sslKeyStore = null;
	private String sslKeyStorePassword = null;
	private KeyStore sslTrustStore = null;

	private LicenseInfoRequest requestXml = null;
	private InfoResponse responseXml = null;

	/**
	 * Removes this stateful EJB.
	 */
	@Remove
	public void destroy() {

	}

	/**
	 * Checks if all mandatory properties are set.
	 * 
	 * @throws HttpLicenseActivatorException
	 *           if one of the mandatory properties is missing.
	 */
	private void checkNeededProperties() throws HttpLicenseActivatorException {

		// customerId and usedLicenses are only checked for null; the string properties are also
		// rejected when empty.
		if (customerId == null)
			throw new HttpLicenseActivatorException(
					"mandatory property not set: customerId");

		if (customerName == null || customerName.isEmpty())
			throw new HttpLicenseActivatorException(
					"mandatory property not set: customerName");

		if (module == null || module.isEmpty())
			throw new HttpLicenseActivatorException(
					"mandatory property not set: module");

		if (licenseKey == null || licenseKey.isEmpty())
			throw new HttpLicenseActivatorException(
					"mandatory property not set: licenceKey");

		if (serverUrl == null || serverUrl.isEmpty())
			throw new HttpLicenseActivatorException(
					"mandatory property not set: serverUrl");

		if (usedLicenses == null)
			throw new HttpLicenseActivatorException(
					"mandatory property not set: usedLicenses");

	}

	/**
	 * Creates the request xml with all available information.
	 */
	private String buildXml() throws Exception {

		// A new request replaces the previous one on each send and stays readable through
		// getRequestXml.
		this.requestXml = new LicenseInfoRequest();

		// The account is id and name joined by a dot: 42 and "demo" give "42.demo".
		requestXml.setAccount(customerId + "." + customerName);
		requestXml.setServerUrl(serverUrl);
		requestXml.setModule(module);
		requestXml.setToken(licenseKey);
		requestXml.setUsedLicenses(usedLicenses);

		return requestXml.toXml();
	}

	/**
	 * Sends the license activation request xml with all available information and
	 * stores the response xml.
	 * 
	 * @return true if the license was sent successfully
	 * @throws HttpLicenseActivatorException the checkNeeded properties might throw an  
	 * 		   HttpLicenseActivatorException. 
	 */
	public boolean sendLicense() throws HttpLicenseActivatorException {
		// Validation runs outside the try block, so a missing property reaches the caller as an
		// exception instead of a false return.
		checkNeededProperties();

		boolean result = false;

		HttpURLConnection connection = null;

		OutputStream out = null;
		BufferedWriter bufferedOutWriter = null;

		try {

			String licUrl = "";

			if (advanced) {
				licUrl = mdmSystemConfig.getCoreSmcModuleLicenseServerUrl();
			} else
				licUrl = mdmSystemConfig.getCoreSmcModuleFullServerUrl();

			// The target comes from configuration; the serverUrl property is only sent inside the
			// request body.
			URL licenseServer = new URL(licUrl);

			// prepare the data to be send
			String data = buildXml();

			// get the components for ssl from the config settings
			sslTrustStore = mdmSystemConfig.getCoreSSLTrustStoreKeyStore();
			// The SSL fields are overwritten from configuration on every send, so values set
			// through the setters are replaced.
			sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
			sslKeyStorePassword = mdmSystemConfig.getCoreSSLKeyStorePassword();

			Proxy proxy = Proxy.NO_PROXY;

			// Try to determine if the request is for a server on the local machine.
			// In this case no proxy will be used.
			if (!licUrl.contains("localhost") && !licUrl.contains("127.0.0.1")) {
				// if this is not a local request get the proxy from config settings
				proxy = mdmSystemConfig.getCoreHttpProxy();
			}

			// if this is a ssl connection
			if (licUrl.startsWith("https://")) {

				// initialize the key and trust manager factorys and the context
				KeyManagerFactory keyManagerFactory = KeyManagerFactory
						.getInstance("SunX509");
				// A null key store password throws here, and the call returns false.
				keyManagerFactory.init(sslKeyStore, sslKeyStorePassword.toCharArray());

				TrustManagerFactory trustManagerFactory = TrustManagerFactory
						.getInstance("SunX509");
				trustManagerFactory.init(sslTrustStore);

				SSLContext context = SSLContext.getInstance("TLS");
				// The key managers present the configured client key store and the trust managers
				// check the server against the configured trust store.
				context.init(keyManagerFactory.getKeyManagers(),
						trustManagerFactory.getTrustManagers(), new SecureRandom());

				// initialize the Connection with certs and other ssl stuff
				connection = (HttpsURLConnection) licenseServer.openConnection(proxy);
				((HttpsURLConnection) connection).setSSLSocketFactory(context
						.getSocketFactory());
			} else {
				connection = (HttpURLConnection) licenseServer.openConnection(proxy);
			}

			// Only the connect phase is limited, to 5000 ms; reading the response has no timeout
			// set here.
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			// Redirects are not followed, so a 3xx answer fails the status check below.
			connection.setInstanceFollowRedirects(false);
			connection.setAllowUserInteraction(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Content-Type", "text/xml");

			connection.setRequestMethod("POST");

			// write the xml-doc into the connections
			connection.connect();
			out = connection.getOutputStream();
			// No charset is given, so the XML is encoded with the platform default.
			bufferedOutWriter = new BufferedWriter(new OutputStreamWriter(out));
			bufferedOutWriter.write(data);
			bufferedOutWriter.flush();
			
			logger.info("Sending license from module=\""+module+"\"");

			if (logger.isTraceEnabled()){
				logger.trace("url=\""+licUrl+"\"");
				logger.trace("data=\""+data+"\"");
			}

			int httpStatusCode = connection.getResponseCode();

			// Only 200 counts as success; other 2xx codes are treated as failures too.
			if (httpStatusCode != HttpURLConnection.HTTP_OK){
				connection.disconnect();
				
				logger.error("Could not send license key, status code = \""
						+ httpStatusCode+"\"");
				
				throw new HttpLicenseActivatorException(
						"Could not send license, status code = \""
								+ httpStatusCode+"\"");
			}
			else{
				logger.info("License key successfully sent");
			}

			// responseXml is assigned only on success, so after a failed call it keeps the value
			// from an earlier call.
			responseXml = InfoResponse.fromXml(connection.getInputStream());
			connection.disconnect();
			result = true;

		} catch (Exception e) {
			// Every failure after validation ends here, including the non-200 exception thrown
			// above, so the caller only sees false.
			logger.error("Could not send license: ",e);
		} finally {
			if (bufferedOutWriter != null) {
				try {
					// Closing the writer also closes the connection's output stream.
					bufferedOutWriter.close();
				} catch (IOException e) {
					logger.warn("could not close license activator output stream", e);
				}
			}
		}

		return result;
	}

	/**
	 * Parses the module responses for token/license activation into key/value
	 * pairs.
	 * 
	 * @param lines with the module response
	 * @return map with key/value pairs.
	 */
	public Map<String, String> getKeyValueMap(String[] lines) {

		Map<String, String> map = new HashMap<String, String>();

		for (String line : lines) {
			// remove all whitespace from the line
			line = line.replaceAll("\\s+", "");

			if (line.startsWith(new String(new byte[] { 73, 78, 83, 69, 82, 84 }))
					&& line.contains(new String(new byte[] { 39, 108, 105, 99 }))) {
				String substring = line.substring(line.indexOf(new String(new byte[] {
						39, 108, 105, 99 })));
				// Drops the marker's first character; the key runs up to the next single quote.
				substring = substring.substring(1);
				String key = substring.substring(0, substring.indexOf("'"));
				// Skips the key and the three characters after it; the value runs up to the
				// following single quote.
				substring = substring.substring(0 + key.length() + 3);

				// A matching line without the expected quotes makes indexOf return -1, and
				// substring then throws StringIndexOutOfBoundsException.
				String value = substring.substring(0, substring.indexOf("'"));

				// With duplicate keys, the later line wins.
				map.put(key, value);
			}
		}

		return map;
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();

		buffer.append(", customerId: \"" + this.customerId + "\"");
		buffer.append(", customerName: \"" + this.customerName + "\"");
		buffer.append(", serverUrl: \"" + this.serverUrl + "\"");
		buffer.append(", module: \"" + this.module + "\"");
		buffer.append(", license: \"" + this.licenseKey + "\"");

		return buffer.toString();
	}

	/**
	 * @return the customerId
	 */
	public long getCustomerId() {
		// Unboxing throws NullPointerException if setCustomerId has not been called.
		return customerId;
	}

	/**
	 * @param customerId
	 *          the customerId to set
	 */
	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	/**
	 * @return the customerName
	 */
	public String getCustomerName() {
		return customerName;
	}

	/**
	 * @param customerName
	 *          the customerName to set
	 */
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	/**
	 * @return the module
	 */
	public String getModule() {
		return module;
	}

	/**
	 * @param module
	 *          the module to set
	 */
	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * @return the serverUrl
	 */
	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * @param serverUrl
	 *          the serverUrl to set
	 */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * @return the licenseKey
	 */
	public String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * @param licenseKey
	 *          the licenseKey to set
	 */
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	/**
	 * @return the usedLicenses
	 */
	public Long getUsedLicenses() {
		return usedLicenses;
	}

	/**
	 * @param usedLicenses
	 *          the usedLicenses to set
	 */
	public void setUsedLicenses(Long usedLicenses) {
		this.usedLicenses = usedLicenses;
	}

	/**
	 * @return the sslKeyStore
	 */
	public KeyStore getSslKeyStore() {
		return sslKeyStore;
	}

	/**
	 * @param sslKeyStore
	 *          the sslKeyStore to set
	 */
	public void setSslKeyStore(KeyStore sslKeyStore) {
		this.sslKeyStore = sslKeyStore;
	}

	/**
	 * @return the sslKeyStorePassword
	 */
	public String getSslKeyStorePassword() {
		return sslKeyStorePassword;
	}

	/**
	 * @param sslKeyStorePassword
	 *          the sslKeyStorePassword to set
	 */
	public void setSslKeyStorePassword(String sslKeyStorePassword) {
		this.sslKeyStorePassword = sslKeyStorePassword;
	}

	/**
	 * @return the sslTrustStore
	 */
	public KeyStore getSslTrustStore() {
		return sslTrustStore;
	}

	/**
	 * @param sslTrustStore
	 *          the sslTrustStore to set
	 */
	public void setSslTrustStore(KeyStore sslTrustStore) {
		this.sslTrustStore = sslTrustStore;
	}

	/**
	 * @return the requestXml
	 */
	public LicenseInfoRequest getRequestXml() {
		return requestXml;
	}

	/**
	 * @param requestXml
	 *          the requestXml to set
	 */
	public void setRequestXml(LicenseInfoRequest requestXml) {
		this.requestXml = requestXml;
	}

	/**
	 * @return the responseXml
	 */
	public InfoResponse getResponseXml() {
		return responseXml;
	}

	/**
	 * @param responseXml
	 *          the responseXml to set
	 */
	public void setResponseXml(InfoResponse responseXml) {
		this.responseXml = responseXml;
	}

	public boolean isAdvanced() {
		return advanced;
	}

	public void setAdvanced(boolean advanced) {
		this.advanced = advanced;
	}

}
