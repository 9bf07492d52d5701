/*
 * Loads a PKCS12 keystore holding one certificate and reads from it the validity period, whether
 * it is a development certificate and a push topic. The keystore either comes Base64-encoded from
 * customer properties with an AES-encrypted password, or is passed in directly; both constructors
 * end in loadKeystore, which fills every field, and the getters only return what it stored.
 */
package com.dalvavio.mobilecontrol.server.tools.x509;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

public class APNSKeystoreTools {

	private static final Logger logger = Logger.getLogger(APNSKeystoreTools.class);

	private static final String FIELD_CN = "CN";
	private static final String FIELD_UID = "UID";
	/**
	 * Second prefix that, like UID, marks the subject field whose value becomes the push topic.
	 */
	private static final String FIELD_UID_NEW = "0.9.2342.19200300.100.1.1";
	private static final String CN_DEVELOPMENT = "Development";
	private static final String CN_PRODUCTION = "Production";
	private KeyStore keystore;
	private String pushTopic;
	private Date validFrom;
	private Date validTo;
	private boolean development;

	public APNSKeystoreTools(final Customer customer, byte[] customerKey, byte[] initVector) throws Exception {
		logger.debug("analyzing APNS keystore for customer id " + customer.getCustomerId());
		String tmpKeystore = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");
		String tmpKeystorePwd = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD");

		if ((tmpKeystore == null) || (tmpKeystore.length() < 1)) {
			throw new Exception("could not find keystore or password");
		}

		// Starts as an empty array so the finally block can clear it even when decryption fails
		// before assignment.
		char[] keystorePwd = new char[0];

		try {
			byte[] keystoreBytes = Base64.decodeBase64(tmpKeystore);
			keystorePwd = new String(AES.decodeAndDecrypt(tmpKeystorePwd, customerKey, initVector)).toCharArray();
			loadKeystore(new ByteArrayInputStream(keystoreBytes), keystorePwd);
		} catch (Exception e) {
			throw new Exception("could not load keystore for customer=\"" + customer + "\"", e);
		} finally {
			// Overwrites the decrypted password characters so they do not stay in memory after
			// loading.
			Arrays.fill(keystorePwd, '\000');
		}
	}

	/**
	 * The caller's password array is not cleared here; the caller keeps ownership of it.
	 */
	public APNSKeystoreTools(byte[] keystore, char[] password) throws Exception {
		logger.debug("analyzing APNS keystore");

		try {
			InputStream keystoreIn = new ByteArrayInputStream(keystore);
			loadKeystore(keystoreIn, password);
		} catch (Exception e) {
			throw new Exception("could not load keystore", e);
		}
	}

	private void loadKeystore(InputStream keystoreIn, char[] password) throws Exception {
		try {
			KeyStore tmp = KeyStore.getInstance("PKCS12");
			tmp.load(keystoreIn, password);

			// Exactly one entry is required, so the single alias read below names the only
			// certificate; a keystore with two entries is rejected.
			if (tmp.size() != 1) {
				throw new Exception("keystore has " + tmp.size() + " entries, but should have only one");
			}

			Enumeration<String> aliases = tmp.aliases();
			Certificate cert = tmp.getCertificate(aliases.nextElement());
			X509Certificate x509cert = (X509Certificate)cert;

			this.validFrom = x509cert.getNotBefore();
			this.validTo = x509cert.getNotAfter();

			String subject = x509cert.getSubjectDN().toString();
			// The subject is split on commas and each trimmed field is checked by prefix: a CN
			// field containing Development sets the flag, any other CN clears it, and in a UID
			// field the text after = becomes the push topic, so UID=topic.x yields topic.x.
			String[] fields = subject.split(",");

			for (String field : fields) {
				field = field.trim();

				if (field.startsWith(FIELD_CN)) {
					if (field.contains(CN_DEVELOPMENT)) {
						this.development = true;
					} else if (field.contains(CN_PRODUCTION)) {
						this.development = false;
					} else {
						this.development = false;
					}
				} else if (field.startsWith(FIELD_UID) || field.startsWith(FIELD_UID_NEW)) {
					String[] vals = field.split("=");
					this.pushTopic = vals[1];
				}
			}

			// Assigned only after parsing succeeds, so a failed load leaves the keystore null.
			this.keystore = tmp;
		} catch (Exception e) {
			throw new Exception("could not load keystore", e);
		}
	}

	public KeyStore getKeystore() {
		return this.keystore;
	}

	public String getPushTopic() {
		return this.pushTopic;
	}

	public boolean isDevelopmentCert() {
		return this.development;
	}

	public Date getValidFrom() {
		return this.validFrom;
	}

	public Date getValidTo() {
		return this.validTo;
	}
}
