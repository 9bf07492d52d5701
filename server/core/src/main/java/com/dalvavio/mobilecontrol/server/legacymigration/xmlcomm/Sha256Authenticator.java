package com.dalvavio.mobilecontrol.server.legacymigration.xmlcomm;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.legacymigration.RC4;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * Provides authentication of SHA-256 data based on device properties.
 *
 */
public class Sha256Authenticator {
	public static final String PROPERTY_XMLCOMM_CLIENT_USERNAME = "XmlCommunicationClientUsername";
	public static final String PROPERTY_XMLCOMM_CLIENT_PASSWORD = "XmlCommunicationClientPassword";
	public static final String PROPERTY_XMLCOMM_CLIENT_NONCE = "XmlCommunicationClientNonce";

	private static Logger logger = Logger.getLogger(Sha256Authenticator.class);

	private static final String SEPARATOR = ":";

	/**
	 * Authenticates a given set of data against the properties of a given
	 * device.
	 * 
	 * @param data
	 *            The data to authenticate.
	 * @param device
	 *            The device to authenticate against.
	 * @return True if data and device properties match, otherwise false.
	 * @throws Exception
	 *             in case of error
	 */
	public boolean login(String data, Device device) throws Exception {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

		String expectedUsername = device.getPropertyValue(PROPERTY_XMLCOMM_CLIENT_USERNAME);
		String expectedPassword = device.getPropertyValue(PROPERTY_XMLCOMM_CLIENT_PASSWORD);
		expectedPassword = RC4.decryptValue(expectedPassword);
		String clientNonce = device.getPropertyValue(PROPERTY_XMLCOMM_CLIENT_NONCE);
		byte[] expectedNonce = Base64.decodeBase64(clientNonce);

		byte[] userAndPwd = (expectedUsername + SEPARATOR + expectedPassword).getBytes("UTF-8");
		byte[] userAndPwdHashB64 = (Base64.encodeBase64String(sha256.digest(userAndPwd)) + SEPARATOR).getBytes("UTF-8");

		byte[] completed = new byte[userAndPwdHashB64.length + expectedNonce.length];

		System.arraycopy(userAndPwdHashB64, 0, completed, 0, userAndPwdHashB64.length);
		System.arraycopy(expectedNonce, 0, completed, userAndPwdHashB64.length, expectedNonce.length);

		String computed = Base64.encodeBase64String(sha256.digest(completed));
		logger.debug("comparing computed cred with received cred");
		return computed.equals(data);

	}

}
