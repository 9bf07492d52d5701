/*
 * Holds the EAS proxy settings, read from the database at startup and again through
 * ConfigurationInterceptor when they are stale. readConfiguration first derives an AES key and
 * init vector from two core values. It then loads each setting through typed helpers that fall
 * back to defaults on blank input, and decrypts the two SSL passwords. Finally it checks the
 * exchange URL and, when the resolver is enabled, its property; configCompleted and
 * lastConfigRefresh record the outcome, while lastRefreshAttempt throttles retries. Getters read
 * volatile fields without locking.
 */
package com.dalvavio.mobilecontrol.easproxy.easproxyservlet.config;

import com.dalvavio.mobilecontrol.easproxy.easproxyservlet.dbaccess.DatabaseAccess;
import com.dalvavio.mobilecontrol.easproxy.easproxyservlet.dbaccess.DatabaseAccessException;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;

/**
 * This class contains configuration for exchange proxy
 */
@ApplicationScoped
@Named("Configuration")
@Interceptors({ ConfigurationInterceptor.class })
public class Configuration implements Serializable {

	private static final long serialVersionUID = -8836427348454311307L;

	private Logger logger = Logger
			.getLogger(Configuration.class);

	// Case-insensitive spellings accepted as true by getConfiguredBooleanValue.
	public static final String VALUE_ENABLED = "1";
	public static final String VALUE_TRUE = "true";
	public static final String VALUE_YES = "yes";

	/**
	 * url of the exchange server, must use http or https
	 */
	private static final String PROPS_EAS_EXCHANGE_URL = "config.eas.exchangeUrl";
	private static final String DEFAULT_EAS_EXCHANGE_URL = "";

	/**
	 * switch to enable / disable verification
	 */
	private static final String PROPS_EAS_VERIFICATION_ENABLED = "config.eas.verificationEnabled";
	private static final boolean DEFAULT_EAS_VERIFICATION_ENABLED = true;

	private static final String PROPS_EAS_RESPONSE_CODE_ACCESS_DENIED = "config.eas.responseCodeAccessDenied";
	private static final int DEFAULT_EAS_RESPONSE_CODE_ACCESS_DENIED = HttpServletResponse.SC_FORBIDDEN;

	private static final String PROPS_EAS_RESPONSE_CODE_INTERNAL_ERROR = "config.eas.responseCodeInternalError";
	private static final int DEFAULT_EAS_RESPONSE_CODE_INTERNAL_ERROR = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

	/**
	 * timeout for establishing a connection to the exchange server
	 */
	private static final String PROPS_EAS_EXCHANGE_CONNECT_TIMEOUT = "config.eas.exchangeConnectTimeout";
	private static final int DEFAULT_EAS_EXCHANGE_CONNECT_TIMEOUT = 10;

	private static final String PROPS_EAS_SSL_KEYSTORE = "config.eas.sslKeystore";
	private static final String DEFAULT_EAS_SSL_KEYSTORE = "";

	private static final String PROPS_EAS_SSL_KEYSTORE_PASSWORD = "config.eas.sslKeystorePassword";
	private static final String DEFAULT_EAS_SSL_KEYSTORE_PASSWORD = "";

	private static final String PROPS_EAS_SSL_TRUSTSTORE = "config.eas.sslTruststore";
	private static final String DEFAULT_EAS_SSL_TRUSTSTORE = "";

	private static final String PROPS_EAS_SSL_TRUSTSTORE_PASSWORD = "config.eas.sslTruststorePassword";
	private static final String DEFAULT_EAS_SSL_TRUSTSTORE_PASSWORD = "changeit";

	/**
	 * shall the active sync id be resolved by eas proxy
	 */
	private static final String PROPS_EAS_ACTIVESYNCID_RESOLVER_ENABLED = "config.eas.activeSyncIdResolverEnabled";
	private static final boolean DEFAULT_EAS_ACTIVESYNCID_RESOLVER_ENABLED = true;

	/**
	 * name of device property for active sync user name.
	 */
	private static final String PROPS_EAS_ACTIVESYNC_USERNAME_PROPERTY = "config.eas.activeSyncUsernameProperty";
	private static final String DEFAULT_EAS_ACTIVESYNC_USERNAME_PROPERTY = "";

	/**
	 * Timeout for cache entries of denied permission
	 */
	private static final String PROPS_EAS_PERMISSION_DENIED_CACHE_TIMEOUT = "config.eas.permissionDeniedCacheTimeout";
	private static final long DEFAULT_EAS_PERMISSION_DENIED_CACHE_TIMEOUT = 30L;

	/**
	 * Timeout for cache entries of allowed permission
	 */
	private static final String PROPS_EAS_PERMISSION_ALLOWED_CACHE_TIMEOUT = "config.eas.permissionAllowedCacheTimeout";
	private static final long DEFAULT_EAS_PERMISSION_ALLOWED_CACHE_TIMEOUT = 600L;

	/**
	 * Configuration keys for mc core
	 */
	private static final String PROPS_CORE_INIT_TIMESTAMP = "config.core.InitTimestamp";
	private static final String PROPS_CORE_LICENSE_ID = "config.core.LicenseId";

	private volatile String exchangeUrl;
	private volatile int exchangeConnectTimeout;
	private volatile boolean verificationEnabled;
	private volatile int responseCodeAccessDenied;
	private volatile int responseCodeInternalError;
	private String accessLogPath;
	private volatile String sslKeystore;
	private volatile String sslKeystorePassword;
	private volatile String sslTruststore;
	private volatile String sslTruststorePassword;
	private volatile boolean activeSyncIdResolverEnabled;
	private volatile String activeSyncIdResolverProperty;
	private volatile long permissionDeniedCacheTimeout;
	private volatile long permissionAllowedCacheTimeout;
	private int accesLogCommitInterval;
	private int httpListenerReadTimeout;

	// Both start at 0, so a configuration that never completed always counts as due for reload.
	// lastConfigRefresh advances only on a valid read, lastRefreshAttempt on every call.
	private volatile long lastConfigRefresh = 0;
	private volatile long lastRefreshAttempt = 0;
	// False until a read passes the checks, and set back to false when a read fails after the AES
	// values are built.
	private volatile boolean configCompleted;

	@Inject
	@Default
	private DatabaseAccess dbAccess;

	@PostConstruct
	public void init() {
		logger.debug("init()");
		readConfiguration();
		// Fixed, not read from the database: 1800000 ms is 30 minutes.
		httpListenerReadTimeout = 1800000;

		logger.info("setting exchange connection read timeout to " + httpListenerReadTimeout + "ms");
	}

	// The key is the SHA-256 digest of the bytes from getAesKeyData, so it is 32 bytes, or null if
	// SHA-256 is unavailable.
	private byte[] generateAesKey(final String initTimeStamp, final String licenseId) {
		byte[] key = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			key = md.digest(getAesKeyData(initTimeStamp, licenseId));
		} catch (NoSuchAlgorithmException e) {
			logger.error("Could not create SHA-256 Key", e);
		}

		return key;
	}

	private byte[] getAesKeyData(final String initTimeStamp, final String licenseId) {
		// Uses the platform default charset, whereas the init vector uses UTF-8.
		byte[] s1 = initTimeStamp.getBytes();
		// The license id is reversed before the two are joined, so timestamp "12" and id "ab" give
		// the bytes of "12ba".
		byte[] s2 = StringUtils.reverse(licenseId).getBytes();

		byte[] keyData = new byte[s1.length + s2.length];
		System.arraycopy(s1, 0, keyData, 0, s1.length);
		System.arraycopy(s2, 0, keyData, s1.length, s2.length);

		return keyData;
	}

	/**
	 * read configuration from database
	 */
	public synchronized void readConfiguration() {
		logger.info("readConfiguration()");

		// Recorded before anything can fail, so a failed read still counts toward the
		// interceptor's one-minute retry limit.
		this.lastRefreshAttempt = System.currentTimeMillis();

		String initTimeStamp = null;
		String licenseId = null;
		byte[] aesInitVector = null;

		try {
			// Both core values default to null. If either is missing, an exception in this block
			// ends the method early, leaving every setting and configCompleted as they were.
			initTimeStamp = getConfiguredStringValue(PROPS_CORE_INIT_TIMESTAMP, null);
			licenseId = getConfiguredStringValue(PROPS_CORE_LICENSE_ID, null);

			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] tmp = md.digest(licenseId.getBytes("UTF-8"));
			// The init vector is the first 16 bytes of the 32-byte SHA-256 digest of the license
			// id.
			aesInitVector = new byte[16];
			System.arraycopy(tmp, 0, aesInitVector, 0, 16);
		} catch (Exception e) {
			logger.error("Could not create init vector for aes", e);
			return;
		}

		byte[] key = generateAesKey(initTimeStamp, licenseId);

		try {

			exchangeUrl = getConfiguredStringValue(PROPS_EAS_EXCHANGE_URL, DEFAULT_EAS_EXCHANGE_URL);
			exchangeConnectTimeout = getConfiguredIntegerValue(PROPS_EAS_EXCHANGE_CONNECT_TIMEOUT, DEFAULT_EAS_EXCHANGE_CONNECT_TIMEOUT);
			verificationEnabled = getConfiguredBooleanValue(PROPS_EAS_VERIFICATION_ENABLED, DEFAULT_EAS_VERIFICATION_ENABLED);
			responseCodeAccessDenied = getConfiguredIntegerValue(PROPS_EAS_RESPONSE_CODE_ACCESS_DENIED, DEFAULT_EAS_RESPONSE_CODE_ACCESS_DENIED);
			responseCodeInternalError = getConfiguredIntegerValue(PROPS_EAS_RESPONSE_CODE_INTERNAL_ERROR, DEFAULT_EAS_RESPONSE_CODE_INTERNAL_ERROR);
			sslKeystore = getConfiguredStringValue(PROPS_EAS_SSL_KEYSTORE, DEFAULT_EAS_SSL_KEYSTORE);
			// Stored passwords are decoded and decrypted with the key and init vector; a
			// decryption failure lands in the generic catch below.
			sslKeystorePassword = getConfiguredPasswordValue(PROPS_EAS_SSL_KEYSTORE_PASSWORD, DEFAULT_EAS_SSL_KEYSTORE_PASSWORD, key, aesInitVector);
			sslTruststore = getConfiguredStringValue(PROPS_EAS_SSL_TRUSTSTORE, DEFAULT_EAS_SSL_TRUSTSTORE);
			sslTruststorePassword = getConfiguredPasswordValue(PROPS_EAS_SSL_TRUSTSTORE_PASSWORD, DEFAULT_EAS_SSL_TRUSTSTORE_PASSWORD, key, aesInitVector);
			activeSyncIdResolverEnabled = getConfiguredBooleanValue(PROPS_EAS_ACTIVESYNCID_RESOLVER_ENABLED, DEFAULT_EAS_ACTIVESYNCID_RESOLVER_ENABLED);
			activeSyncIdResolverProperty = getConfiguredStringValue(PROPS_EAS_ACTIVESYNC_USERNAME_PROPERTY, DEFAULT_EAS_ACTIVESYNC_USERNAME_PROPERTY);
			permissionDeniedCacheTimeout = getConfiguredLongValue(PROPS_EAS_PERMISSION_DENIED_CACHE_TIMEOUT, DEFAULT_EAS_PERMISSION_DENIED_CACHE_TIMEOUT);
			permissionAllowedCacheTimeout = getConfiguredLongValue(PROPS_EAS_PERMISSION_ALLOWED_CACHE_TIMEOUT, DEFAULT_EAS_PERMISSION_ALLOWED_CACHE_TIMEOUT);

			// check complete configuration
			if (exchangeUrl == null || exchangeUrl.trim().length() < 1) {
				throw new MisconfigurationException("required configuration \"" + PROPS_EAS_EXCHANGE_URL + "\" is missing");
			} else if (!exchangeUrl.toLowerCase().startsWith("http://") && !exchangeUrl.toLowerCase().startsWith("https://")) {
				throw new MisconfigurationException("the protocol for configuration \"" + PROPS_EAS_EXCHANGE_URL + "\" is not allowed");
			}

			// When the resolver is enabled it needs a non-blank property key.
			if (activeSyncIdResolverEnabled && (activeSyncIdResolverProperty == null || activeSyncIdResolverProperty.trim().length() < 1)) {
				throw new MisconfigurationException("required configuration \"" + PROPS_EAS_ACTIVESYNC_USERNAME_PROPERTY + "\" is missing");
			}

			// Reached only when every value was read and both checks passed; when a check fails,
			// the fields still hold the newly read values.
			this.configCompleted = true;
			this.lastConfigRefresh = System.currentTimeMillis();
		} catch (MisconfigurationException e) {
			this.configCompleted = false;
			logger.error("Eas proxy is configured incorrectly [" + e.getMessage() + "]. EAS proxy will not work until proxy is configured correctly");
		} catch (Exception e) {
			this.configCompleted = false;
			logger.error("Failed to configure eas proxy. EAS proxy will not work until proxy is configured correctly", e);
		} finally {
			if (key != null) {
				// Zeroing the key after use keeps it from lingering in memory.
				Arrays.fill(key, (byte)0);
			}
		}
	}

	// Blank values become the default. Logging masks the two core values and prints values of up
	// to 100 characters in full. Longer values show their first 100 and last 10 characters, so a
	// 150-character value logs "(100/150 characters)".
	private String getConfiguredStringValue(final String configKey, final String defaultConfig) throws Exception {
		String configValue = null;

		configValue = this.dbAccess.getConfigurationValue(configKey);

		if (configValue == null || configValue.trim().length() == 0) {
			configValue = defaultConfig;
		}

		if (PROPS_CORE_INIT_TIMESTAMP.equals(configKey) || PROPS_CORE_LICENSE_ID.equals(configKey)) {
			// these values are the source of the aes key and must not be logged
			logger.info("setting config \"" + configKey + "\" to \"*****\" (" + configValue.length() + " characters)");
		} else if (configValue.length() <= 100) {
			logger.info("setting config \"" + configKey + "\" to \"" + configValue
					+ "\"");
		} else {
			logger.info("setting config \"" + configKey + "\" to (100/"
					+ configValue.length() + " characters) \""
					+ configValue.substring(0, 100) + "\""
					+ " ..... (last 10 characters \""
					+ configValue.substring(configValue.length() - 10) + "\")");
		}

		return configValue;
	}

	// Blank input gives the default. Text that Integer.valueOf rejects, such as "10s" or " 10"
	// with spaces, is logged and also replaced by the default.
	private int getConfiguredIntegerValue(final String configKey, final int defaultConfig) throws Exception {
		String configStringValue = null;
		Integer configIntegerValue = null;

		configStringValue = this.dbAccess.getConfigurationValue(configKey);

		if (configStringValue == null || configStringValue.trim().length() == 0) {
			configIntegerValue = defaultConfig;
		} else {
			try {
				configIntegerValue = Integer.valueOf(configStringValue);
			} catch (NumberFormatException e) {
				logger.error("could convert string to integer, using default value", e);
				configIntegerValue = defaultConfig;
			}
		}

		logger.info("setting config \"" + configKey + "\" to \""
				+ configIntegerValue +"\"");

		return configIntegerValue;
	}

	// Same rules as the integer helper, parsed with Long.valueOf.
	private long getConfiguredLongValue(final String configKey, final long defaultConfig) throws Exception {
		String configStringValue = null;
		Long configLongValue = null;

		configStringValue = this.dbAccess.getConfigurationValue(configKey);

		if (configStringValue == null || configStringValue.trim().length() == 0) {
			configLongValue = defaultConfig;
		} else {
			try {
				configLongValue = Long.valueOf(configStringValue);
			} catch (NumberFormatException e) {
				logger.error("could convert string to long, using default value", e);
				configLongValue = defaultConfig;
			}
		}

		logger.info("setting config \"" + configKey + "\" to \"" + configLongValue + "\"");

		return configLongValue;
	}

	// Blank input gives the default. Otherwise only "1", "true" or "yes" in any letter case mean
	// true, so "on" or "enabled" read as false rather than the default.
	private boolean getConfiguredBooleanValue(final String configKey, final boolean defaultConfig) throws Exception {
		String configStringValue = null;
		Boolean configBooleanValue = null;

		configStringValue = this.dbAccess.getConfigurationValue(configKey);

		if (configStringValue == null || configStringValue.trim().length() == 0) {
			configBooleanValue = defaultConfig;
		} else {
			configBooleanValue = VALUE_ENABLED.equalsIgnoreCase(configStringValue)
					|| VALUE_TRUE.equalsIgnoreCase(configStringValue)
					|| VALUE_YES.equalsIgnoreCase(configStringValue);
		}

		logger.info("setting config \"" + configKey + "\" to \""+ configBooleanValue + "\"");

		return configBooleanValue;
	}

	private String getConfiguredPasswordValue(final String configKey, final String defaultConfig, final byte[]	key, final byte[] initVector) throws DecryptionException, UnsupportedEncodingException, DatabaseAccessException {
		String configValue = null;

		configValue = this.dbAccess.getConfigurationValue(configKey);

		// Only null or zero-length values fall back to the default without decryption. Anything
		// else, even spaces, is decoded and decrypted, then read as UTF-8.
		if (configValue == null || configValue.length() == 0) {
			configValue = defaultConfig;
		} else {
			configValue = new String(AES.decodeAndDecrypt(configValue, key, initVector), "UTF-8");
		}

		// The password itself is never logged, only a mask.
		logger.info("setting config \"" + configKey + "\" to \"*****\"");

		return configValue;
	}

	public String getExchangeUrl() {
		return exchangeUrl;
	}

	public int getExchangeConnectTimeout() {
		return exchangeConnectTimeout;
	}

	public boolean isVerificationEnabled() {
		return verificationEnabled;
	}

	public int getResponseCodeAccessDenied() {
		return responseCodeAccessDenied;
	}

	public int getResponseCodeInternalError() {
		return responseCodeInternalError;
	}

	public String getAccessLogPath() {
		return accessLogPath;
	}

	public String getSslKeystore() {
		return sslKeystore;
	}

	public String getSslKeystorePassword() {
		return sslKeystorePassword;
	}

	public String getSslTruststore() {
		return sslTruststore;
	}

	public String getSslTruststorePassword() {
		return sslTruststorePassword;
	}

	public boolean isActiveSyncIdResolverEnabled() {
		return activeSyncIdResolverEnabled;
	}

	public String getActiveSyncIdResolverProperty() {
		return activeSyncIdResolverProperty;
	}

	public long getPermissionDeniedCacheTimeout() {
		return permissionDeniedCacheTimeout;
	}

	public long getPermissionAllowedCacheTimeout() {
		return permissionAllowedCacheTimeout;
	}

	public int getAccesLogCommitInterval() {
		return accesLogCommitInterval;
	}

	public long getLastConfigRefresh() {
		return lastConfigRefresh;
	}

	public long getLastRefreshAttempt() {
		return lastRefreshAttempt;
	}

	// True only after the latest read that got past the AES step also passed both checks.
	public boolean isConfigCompleted() {
		return configCompleted;
	}

	public int getHttpListenerReadTimeout() {
		return httpListenerReadTimeout;
	}

}
