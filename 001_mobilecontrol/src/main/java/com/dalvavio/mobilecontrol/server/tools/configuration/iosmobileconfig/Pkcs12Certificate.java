package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Base64;

/**
 * Payload of type com.apple.security.pkcs12: a client certificate with its key (PKCS#12) and the password that opens
 * it. The payload's keys are written back as read.
 */
public class Pkcs12Certificate extends Payload {

	public static final String PAYLOAD_TYPE = "com.apple.security.pkcs12";

	protected static final String KEY_PAYLOADCONTENT = "PayloadContent";
	protected static final String KEY_PASSWORD = "Password";

	private NSDictionary read = new NSDictionary();

	@Override
	protected void initFromDict(NSDictionary dict) throws Exception {
		read = dict;
	}

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	@Override
	protected NSDictionary toDict() {
		NSDictionary dict = new NSDictionary();
		dict.putAll(read);
		appendBasicPropsToDict(dict);
		return dict;
	}

	/**
	 * @return the PKCS#12 keystore, Base64 encoded, or null
	 */
	public String getPayloadContent() {
		NSObject content = read.objectForKey(KEY_PAYLOADCONTENT);
		return content instanceof NSData ? Base64.getEncoder().encodeToString(((NSData) content).bytes()) : null;
	}

	public String getPayloadCertificateFileName() {
		NSObject fileName = read.objectForKey("PayloadCertificateFileName");
		return fileName == null ? null : fileName.toString();
	}

	public String getPassword() {
		NSObject password = read.objectForKey(KEY_PASSWORD);
		return password == null ? null : password.toString();
	}
}
