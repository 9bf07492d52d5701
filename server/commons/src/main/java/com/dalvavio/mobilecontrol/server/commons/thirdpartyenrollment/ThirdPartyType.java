package com.dalvavio.mobilecontrol.server.commons.thirdpartyenrollment;

/**
 * Possible types of a ThirdPartyEnrollmentConfiguration
 */
public enum ThirdPartyType {
	/**
	 * SMSEC device with a generic MDM
	 */
	GENERIC_SMSEC,

	/**
	 * If stored by ordinal (JPA's default), reordering constants changes stored values' meaning.
	 */
	AZURE_MTD_SMSEC,

	/**
	 * Unrecognized type
	 */
	UNKNOWN
}
