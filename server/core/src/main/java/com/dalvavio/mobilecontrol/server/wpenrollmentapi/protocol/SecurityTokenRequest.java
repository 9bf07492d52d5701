/*
 * Parses the XML of a security token request into plain fields plus a PKCS#10 certification
 * request; fromString is the only way to build one, and the private constructor does all the work
 * in a single pass over the DOM. The mandatory Username text is split into customer name and
 * activation token; Password, MessageID (stored in the inherited messageId), Action,
 * BinarySecurityToken, the ContextItem values and RequestType are optional. RequestType then
 * decides whether and how the binary token becomes the CSR. Any failure surfaces as a
 * ParseException, and the object is read-only once built.
 */
package com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol;

import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.tools.SignatureTools;

import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a Security Token Request message received over the MDM enrollment
 * interface of a Windows Phone device.
 */
public class SecurityTokenRequest extends EnrollmentRequest {

	public static final String SECURITY_TOKEN_REQUEST_ACTION_SUFFIX = "wstep"; //$NON-NLS-1$

	private String action;
	private String customerName;
	private String activationToken;
	private String password;
	private String applicationVersion;
	private String requestType;
	private String deviceType;
	/**
	 * Remains null unless RequestType ends with "issue" or "renew", compared case-insensitively.
	 */
	private PKCS10CertificationRequest csr;

	/**
	 * Extracts various fields from an XML formatted SecurityTokenRequest
	 * contained in the {@code content} argument and returns a new
	 * SecurityTokenRequest object built using those values.
	 * @param content
	 * contents of the request
	 * @return the SecurityTokenRequest object
	 * @throws ParseException
	 * if the content cannot be parsed or does not contain mandatory fields
	 */
	public static SecurityTokenRequest fromString(final String content) throws ParseException {
		return new SecurityTokenRequest(content);
	}

	/**
	 * Private constructor that initializes the SecurityTokenRequest object by
	 * parsing the contents.
	 * @param content
	 * contents of the request
	 * @throws ParseException
	 * failed to extract request attributes from content
	 */
	private SecurityTokenRequest(final String content) throws ParseException {
		// Every exception raised below, including the ParseExceptions thrown on purpose, is caught
		// by the outer handler and wrapped once more, so callers see the specific message only as
		// the cause.
		try {
			final Document document = DOMTools.documentFromString(content);

			// get the mandatory elements
			String userName = null;
			Element element = DOMTools.getFirstElementByTagNameNS(document.getDocumentElement(),
			                                                      "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", //$NON-NLS-1$
			                                                      "Username"); //$NON-NLS-1$
			// Username is the one element whose absence is rejected; every later lookup tolerates
			// a missing element and leaves its field null.
			if (element == null) {
				throw new ParseException("could not parse mandatory element \"Username\""); //$NON-NLS-1$
			}
			userName = DOMTools.getElementText(element);

			// For "acme\tok42" the customer name is "acme" and the activation token "tok42"; for
			// "a\b\c" only "a" and "b" are kept. For "acme\" split drops the trailing empty
			// string, so index 1 throws and the request fails to parse.
			if (userName.contains("\\")) { //$NON-NLS-1$
				customerName = userName.split("\\\\")[0]; //$NON-NLS-1$
				activationToken = userName.split("\\\\")[1]; //$NON-NLS-1$
			} else {
				customerName = null;
				activationToken = userName;
			}

			// get the not mandatory elements
			element = DOMTools.getFirstElementByTagNameNS(document.getDocumentElement(),
			                                               "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", //$NON-NLS-1$
			                                               "Password"); //$NON-NLS-1$
			if (element != null) {
				password = DOMTools.getElementText(element);
			}

			element = DOMTools.getFirstElementByTagNameNS(document.getDocumentElement(),
			                                               "http://www.w3.org/2005/08/addressing", //$NON-NLS-1$
			                                               "MessageID"); //$NON-NLS-1$
			if (element != null) {
				messageId = DOMTools.getElementText(element);
			}
			element = DOMTools.getFirstElementByTagNameNS(document.getDocumentElement(),
			                                               "http://www.w3.org/2005/08/addressing", //$NON-NLS-1$
			                                               "Action"); //$NON-NLS-1$
			if (element != null) {
				action = DOMTools.getElementText(element);
			}

			// Stays null when BinarySecurityToken is absent; it is only read further down when
			// RequestType selects the issue or renew branch.
			String binarySecurityToken = null;
			element = DOMTools.getFirstElementByTagNameNS(document.getDocumentElement(),
			                                               "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", //$NON-NLS-1$
			                                               "BinarySecurityToken"); //$NON-NLS-1$
			if (element != null) {
				binarySecurityToken = DOMTools.getElementText(element);
			}

			// Collects every ContextItem in the authorization namespace; the loop only picks out
			// the ApplicationVersion and DeviceType items.
			final List<Element> elements = DOMTools.getElementsByTagNameNS(document.getDocumentElement(),
			                                                               "http://schemas.xmlsoap.org/ws/2006/12/authorization", //$NON-NLS-1$
			                                                               "ContextItem"); //$NON-NLS-1$
			for (final Element elem : elements) {
				// getAttribute yields an empty string when Name is missing, so unnamed items match
				// neither branch. A repeated name overwrites the value taken from an earlier item,
				// so the last one wins.
				if ("ApplicationVersion".equals(elem.getAttribute("Name"))) { //$NON-NLS-1$ //$NON-NLS-2$
					final Element versionElement = DOMTools.getFirstElementByTagNameNS(elem,
					                                                                   "http://schemas.xmlsoap.org/ws/2006/12/authorization", //$NON-NLS-1$
					                                                                   "Value"); //$NON-NLS-1$
					if (versionElement != null) {
						applicationVersion = DOMTools.getElementText(versionElement);
					}
				}
				if ("DeviceType".equals(elem.getAttribute("Name"))) { //$NON-NLS-1$ //$NON-NLS-2$
					final Element typeElement = DOMTools.getFirstElementByTagNameNS(elem,
					                                                                "http://schemas.xmlsoap.org/ws/2006/12/authorization",//$NON-NLS-1$
					                                                                "Value"); //$NON-NLS-1$
					if (typeElement != null) {
						deviceType = DOMTools.getElementText(typeElement);
					}
				}
			}

			element = DOMTools.getFirstElementByTagNameNS(document.getDocumentElement(),
			                                               "http://docs.oasis-open.org/ws-sx/ws-trust/200512", //$NON-NLS-1$
			                                               "RequestType"); //$NON-NLS-1$
			if (element != null) {
				requestType = DOMTools.getElementText(element);
			}

			// The match is on the suffix, so a full action URI ending in "/Issue" is recognised as
			// well as a bare "Issue".
			if (requestType != null && requestType.toLowerCase(Locale.ROOT).endsWith("issue")) { //$NON-NLS-1$
				try {
					// For issue requests the token is a single base64 layer over the encoded
					// certification request.
					csr = new PKCS10CertificationRequest(Base64.decodeBase64(binarySecurityToken));
				} catch (final Exception e) {
					throw new ParseException("failed to decode CSR data from request", e); //$NON-NLS-1$
				}
			} else if (requestType != null && requestType.toLowerCase().endsWith("renew")) { //$NON-NLS-1$
				// For renew requests the token is decoded twice: the base64 token is first
				// decoded, then the bytes returned by SignatureTools.stripSignature are treated as
				// base64 text and decoded again before being parsed as the request. Any other
				// RequestType leaves csr null without an error.
				final byte[] signedCsr = Base64.decodeBase64(binarySecurityToken);
				final byte[] unsignedB64Csr = SignatureTools.stripSignature(signedCsr);
				final byte[] binaryCsr = Base64.decodeBase64(unsignedB64Csr);

				csr = new PKCS10CertificationRequest(binaryCsr);
			}
		} catch (final Exception e) {
			throw new ParseException("could not extract attributes from SecurityToken request", e); //$NON-NLS-1$
		}
	}

	public String getAction() {
		return action;
	}

	public String getCustomerName() {
		return customerName;
	}

	/**
	 * Either the part after the backslash in Username or the whole Username when there is no
	 * backslash.
	 */
	public String getActivationToken() {
		return activationToken;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Null when no ContextItem named ApplicationVersion with a Value child was present.
	 */
	public String getApplicationVersion() {
		return applicationVersion;
	}

	public String getRequestType() {
		return requestType;
	}

	public PKCS10CertificationRequest getCsr() {
		return csr;
	}

	public String getDeviceType() {
		return this.deviceType;
	}

	/**
	 * Masks the password; messageId, requestType, deviceType and the CSR are not included in the
	 * output.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SecurityTokenRequest [action="); //$NON-NLS-1$
		builder.append(action);
		builder.append(", customerName="); //$NON-NLS-1$
		builder.append(customerName);
		builder.append(", activationToken="); //$NON-NLS-1$
		builder.append(activationToken);
		builder.append(", applicationVersion="); //$NON-NLS-1$
		builder.append(applicationVersion);
		builder.append(", password=******]"); //$NON-NLS-1$
		return builder.toString();
	}
}
