package com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol;

import static org.apache.commons.lang3.StringEscapeUtils.escapeXml10;

/**
 * Builds the answer to a Discovery request of the MDM enrollment interface: on-premise
 * authentication and the addresses of the policy and enrollment services.
 */
public final class DiscoveryResponse {

	private static final String TEMPLATE = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">" //$NON-NLS-1$
			+ "<s:Header>" //$NON-NLS-1$
			+ "<a:Action s:mustUnderstand=\"1\">http://schemas.microsoft.com/windows/management/2012/01/enrollment/IDiscoveryService/DiscoverResponse</a:Action>" //$NON-NLS-1$
			+ "<a:RelatesTo>%s</a:RelatesTo>" //$NON-NLS-1$
			+ "</s:Header>" //$NON-NLS-1$
			+ "<s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" //$NON-NLS-1$
			+ "<DiscoverResponse xmlns=\"http://schemas.microsoft.com/windows/management/2012/01/enrollment\">" //$NON-NLS-1$
			+ "<DiscoverResult>" //$NON-NLS-1$
			+ "<AuthPolicy>OnPremise</AuthPolicy>" //$NON-NLS-1$
			+ "<EnrollmentPolicyServiceUrl>%s</EnrollmentPolicyServiceUrl>" //$NON-NLS-1$
			+ "<EnrollmentServiceUrl>%s</EnrollmentServiceUrl>" //$NON-NLS-1$
			+ "</DiscoverResult>" //$NON-NLS-1$
			+ "</DiscoverResponse>" //$NON-NLS-1$
			+ "</s:Body>" //$NON-NLS-1$
			+ "</s:Envelope>"; //$NON-NLS-1$

	private DiscoveryResponse() {
	}

	/**
	 * @param messageId the MessageID of the request the answer relates to
	 * @param policyServiceUrl address of the policy service
	 * @param serviceUrl address of the enrollment service
	 * @return the SOAP message
	 */
	public static String createDiscoverResponse(final String messageId, final String policyServiceUrl, final String serviceUrl) {
		return String.format(TEMPLATE, escapeXml10(messageId), escapeXml10(policyServiceUrl), escapeXml10(serviceUrl));
	}
}
