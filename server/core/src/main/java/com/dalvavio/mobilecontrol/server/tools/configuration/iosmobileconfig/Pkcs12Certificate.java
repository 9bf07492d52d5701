package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSData;
import com.dd.plist.NSObject;

import java.io.IOException;
import java.util.Base64;

/**
 * Payload of type com.apple.security.pkcs12: a client certificate with its key (PKCS#12) and the password that opens
 * it. The payload's keys are written back as read.
 */
public class Pkcs12Certificate extends KeyedPayload {

	public static final String PAYLOAD_TYPE = "com.apple.security.pkcs12";

	protected static final String KEY_PAYLOADCONTENT = "PayloadContent";
	protected static final String KEY_PASSWORD = "Password";
	protected static final String KEY_PAYLOADCERTIFICATEFILENAME = "PayloadCertificateFileName";

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	/**
	 * @return the PKCS#12 keystore, Base64 encoded, or null
	 */
	public String getPayloadContent() {
		NSObject content = value(KEY_PAYLOADCONTENT);
		return content instanceof NSData ? Base64.getEncoder().encodeToString(((NSData) content).bytes()) : null;
	}

	/**
	 * Sets the PKCS#12 keystore, given Base64 encoded.
	 *
	 * @throws IOException if the text is not Base64
	 */
	public void setPayloadContent(String payloadContent) throws IOException {
		try {
			put(KEY_PAYLOADCONTENT, payloadContent == null ? null : new NSData(Base64.getMimeDecoder().decode(payloadContent)));
		} catch (IllegalArgumentException e) {
			throw new IOException("keystore is not Base64 encoded", e);
		}
	}

	public String getPassword() {
		return string(KEY_PASSWORD);
	}

	public void setPassword(String password) {
		put(KEY_PASSWORD, password);
	}

	public String getPayloadCertificateFileName() {
		return string(KEY_PAYLOADCERTIFICATEFILENAME);
	}

	public void setPayloadCertificateFileName(String payloadCertificateFileName) {
		put(KEY_PAYLOADCERTIFICATEFILENAME, payloadCertificateFileName);
	}
}
