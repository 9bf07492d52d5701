/*
 * Represents a root certificate payload of an iOS configuration profile, holding the certificate
 * as raw DER bytes and an optional file name. The constructor sets the fixed type, version and
 * display name plus a fresh identity. initFromDict reads both values from a parsed dictionary, and
 * toDict writes the basic properties plus whichever value is set. Callers pass the certificate as
 * Base64 text, which is decoded on set and encoded on get.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.IOException;
import java.util.Base64;
import java.util.UUID;

/**
 * Payload of type com.apple.security.root: a root certificate (DER, given Base64 encoded) the device trusts.
 */
public class RootCertificate extends Payload {

	public static final String PAYLOAD_TYPE = "com.apple.security.root";

	protected static final String KEY_PAYLOADCONTENT = "PayloadContent";
	protected static final String KEY_PAYLOADCERTIFICATEFILENAME = "PayloadCertificateFileName";

	private byte[] payloadContent;
	private String payloadCertificateFileName;

	public RootCertificate() {
		setPayloadType(PAYLOAD_TYPE);
		setPayloadVersion(1);
		setPayloadDisplayName("Root certificate");
		// The identity is a fresh upper-case UUID, and the identifier swaps its dashes for dots,
		// so 1B4E28BA-2FA1-11D2-883F-0016D3CCA427 gives 1B4E28BA.2FA1.11D2.883F.0016D3CCA427.
		String uuid = UUID.randomUUID().toString().toUpperCase();
		setPayloadUUID(uuid);
		setPayloadIdentifier(uuid.replaceAll("-", "."));
	}

	@Override
	protected void initFromDict(NSDictionary dict) throws Exception {
		NSObject content = dict.objectForKey(KEY_PAYLOADCONTENT);
		// Content of any type other than data becomes null, and toDict then leaves it out.
		payloadContent = content instanceof NSData ? ((NSData) content).bytes() : null;
		NSObject fileName = dict.objectForKey(KEY_PAYLOADCERTIFICATEFILENAME);
		payloadCertificateFileName = fileName == null ? null : fileName.toString();
	}

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	@Override
	protected NSDictionary toDict() {
		NSDictionary dict = new NSDictionary();
		appendBasicPropsToDict(dict);
		if (payloadContent != null) {
			dict.put(KEY_PAYLOADCONTENT, new NSData(payloadContent));
		}
		if (payloadCertificateFileName != null) {
			dict.put(KEY_PAYLOADCERTIFICATEFILENAME, payloadCertificateFileName);
		}
		return dict;
	}

	/**
	 * @param payloadContentB64 the certificate, DER Base64 encoded; null or empty leaves the certificate out
	 * @throws IOException if the text is not Base64
	 */
	public void setPayloadContent(String payloadContentB64) throws IOException {
		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
			// so wrapped text decodes; an empty string gives null, so toDict omits the content.
			payloadContent = payloadContentB64 == null || payloadContentB64.isEmpty() ? null
					: Base64.getMimeDecoder().decode(payloadContentB64);
		} catch (IllegalArgumentException e) {
			throw new IOException("certificate is not Base64 encoded", e);
		}
	}

	/**
	 * @return the certificate, DER Base64 encoded, or null
	 */
	public String getPayloadContent() {
		// The basic encoder writes one unbroken line, even if the text was set with line breaks.
		return payloadContent == null ? null : Base64.getEncoder().encodeToString(payloadContent);
	}

	public String getPayloadCertificateFileName() {
		return payloadCertificateFileName;
	}

	public void setPayloadCertificateFileName(String payloadCertificateFileName) {
		this.payloadCertificateFileName = payloadCertificateFileName;
	}
}
