package com.dalvavio.mobilecontrol.server.wpenrollmentapi.protocol;

import static org.apache.commons.lang3.StringEscapeUtils.escapeXml10;

/**
 * Builds the answer to a GetPolicies request of the MDM enrollment interface: one certificate
 * policy (2048 bit key, SHA-1 with RSA) without further restrictions.
 */
public final class GetPoliciesResponse {

	private static final String TEMPLATE = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">" //$NON-NLS-1$
			+ "<s:Header>" //$NON-NLS-1$
			+ "<a:Action s:mustUnderstand=\"1\">http://schemas.microsoft.com/windows/pki/2009/01/enrollmentpolicy/IPolicy/GetPoliciesResponse</a:Action>" //$NON-NLS-1$
			+ "<a:RelatesTo>%s</a:RelatesTo>" //$NON-NLS-1$
			+ "</s:Header>" //$NON-NLS-1$
			+ "<s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" //$NON-NLS-1$
			+ "<GetPoliciesResponse xmlns=\"http://schemas.microsoft.com/windows/pki/2009/01/enrollmentpolicy\">" //$NON-NLS-1$
			+ "<response>" //$NON-NLS-1$
			+ "<policyID/>" //$NON-NLS-1$
			+ "<policyFriendlyName xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<nextUpdateHours xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<policiesNotChanged xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<policies><policy>" //$NON-NLS-1$
			+ "<policyOIDReference>0</policyOIDReference>" //$NON-NLS-1$
			+ "<cAs xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<attributes>" //$NON-NLS-1$
			+ "<policySchema>3</policySchema>" //$NON-NLS-1$
			+ "<privateKeyAttributes>" //$NON-NLS-1$
			+ "<minimalKeyLength>2048</minimalKeyLength>" //$NON-NLS-1$
			+ "<keySpec xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<keyUsageProperty xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<permissions xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<algorithmOIDReference xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<cryptoProviders xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "</privateKeyAttributes>" //$NON-NLS-1$
			+ "<supersededPolicies xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<privateKeyFlags xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<subjectNameFlags xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<enrollmentFlags xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<generalFlags xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<hashAlgorithmOIDReference>0</hashAlgorithmOIDReference>" //$NON-NLS-1$
			+ "<rARequirements xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<keyArchivalAttributes xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<extensions xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "</attributes>" //$NON-NLS-1$
			+ "</policy></policies>" //$NON-NLS-1$
			+ "</response>" //$NON-NLS-1$
			+ "<cAs xsi:nil=\"true\"/>" //$NON-NLS-1$
			+ "<oIDs><oID>" //$NON-NLS-1$
			+ "<value>1.3.14.3.2.29</value>" //$NON-NLS-1$
			+ "<group>1</group>" //$NON-NLS-1$
			+ "<oIDReferenceID>0</oIDReferenceID>" //$NON-NLS-1$
			+ "<defaultName>szOID_OIWSEC_sha1RSASign</defaultName>" //$NON-NLS-1$
			+ "</oID></oIDs>" //$NON-NLS-1$
			+ "</GetPoliciesResponse>" //$NON-NLS-1$
			+ "</s:Body>" //$NON-NLS-1$
			+ "</s:Envelope>"; //$NON-NLS-1$

	private GetPoliciesResponse() {
	}

	/**
	 * @param messageId the MessageID of the request the answer relates to
	 * @return the SOAP message
	 */
	public static String createGetPoliciesResponse(final String messageId) {
		return String.format(TEMPLATE, escapeXml10(messageId));
	}
}
