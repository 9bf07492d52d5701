package com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol;

import static org.apache.commons.lang3.StringEscapeUtils.escapeXml10;

import org.apache.commons.codec.binary.Base64;

/**
 * Builds the answer to a RequestSecurityToken request of the MDM enrollment interface: the
 * provisioning document (base64) as binary security token.
 */
public final class SecurityTokenResponse {

	private static final String TEMPLATE = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">" //$NON-NLS-1$
			+ "<s:Header>" //$NON-NLS-1$
			+ "<a:Action s:mustUnderstand=\"1\">http://schemas.microsoft.com/windows/pki/2009/01/enrollment/RSTRC/wstep</a:Action>" //$NON-NLS-1$
			+ "<a:RelatesTo>%s</a:RelatesTo>" //$NON-NLS-1$
			+ "</s:Header>" //$NON-NLS-1$
			+ "<s:Body>" //$NON-NLS-1$
			+ "<RequestSecurityTokenResponseCollection xmlns=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">" //$NON-NLS-1$
			+ "<RequestSecurityTokenResponse>" //$NON-NLS-1$
			+ "<TokenType>http://schemas.microsoft.com/5.0.0.0/ConfigurationManager/Enrollment/DeviceEnrollmentToken</TokenType>" //$NON-NLS-1$
			+ "<RequestedSecurityToken>" //$NON-NLS-1$
			+ "<BinarySecurityToken ValueType=\"http://schemas.microsoft.com/5.0.0.0/ConfigurationManager/Enrollment/DeviceEnrollmentProvisionDoc\"" //$NON-NLS-1$
			+ " EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd#base64binary\"" //$NON-NLS-1$
			+ " xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">%s</BinarySecurityToken>" //$NON-NLS-1$
			+ "</RequestedSecurityToken>" //$NON-NLS-1$
			+ "<RequestID xmlns=\"http://schemas.microsoft.com/windows/pki/2009/01/enrollment\">0</RequestID>" //$NON-NLS-1$
			+ "</RequestSecurityTokenResponse>" //$NON-NLS-1$
			+ "</RequestSecurityTokenResponseCollection>" //$NON-NLS-1$
			+ "</s:Body>" //$NON-NLS-1$
			+ "</s:Envelope>"; //$NON-NLS-1$

	private SecurityTokenResponse() {
	}

	/**
	 * @param messageId the MessageID of the request the answer relates to
	 * @param securityToken the provisioning document
	 * @return the SOAP message
	 */
	public static String createRequestSecurityTokenResponse(final String messageId, final byte[] securityToken) {
		return String.format(TEMPLATE, escapeXml10(messageId), Base64.encodeBase64String(securityToken));
	}
}
