package com.dalvavio.mobilecontrol.server.commons.events;

import java.util.HashMap;
import java.util.Map;

/**
 * All possible types of system Events If the value of an EventType makes it to
 * the API specify its transfer name: toString() returns the transfer name
 */
public enum EventType {
	/**
	 * Customer
	 */
	CUSTOMER_NO_APNS_CERTIFICATE("customerNoApnsCertificate", EventSeverity.LOW, "event_type_customer_no_apns_certificate"),
	/**
	 * For the *_DEPENDENT severities, use getSeverityCalculated(data) where the data is at hand,
	 * since getSeverity resolves them with null.
	 */
	CUSTOMER_RENEW_APNS_CERTIFICATE("customerRenewApnsCertificate", EventSeverity.TIME_DEPENDENT,
	        "event_type_customer_renew_apns_certificate"),
	CUSTOMER_RENEW_SMC_LICENSE("customerRenewSmcLicense", EventSeverity.TIME_DEPENDENT,
	        "event_type_customer_renew_smc_license"),
	CUSTOMER_RENEW_APPLE_DEP_TOKEN("customerRenewDepToken", EventSeverity.TIME_DEPENDENT,
	        "event_type_customer_renew_dep_license"),
	CUSTOMER_RENEW_APPLE_VPP_TOKEN("customerRenewVppToken", EventSeverity.TIME_DEPENDENT,
	        "event_type_customer_renew_vpp_license"),
	CUSTOMER_RENEW_KNOX_LICENSE("customerRenewKnoxLicense", EventSeverity.TIME_DEPENDENT,
	        "event_type_customer_renew_knox_license"),
	CUSTOMER_RENEW_SSL_SERVER_CERT("customerRenewSslServerCert", EventSeverity.TIME_DEPENDENT,
	        "event_type_customer_renew_ssl_server_cert"),
	CUSTOMER_APNS_EXPIRED("customerApnsExpired", EventSeverity.HIGH, "event_type_customer_apns_expired"),
	CUSTOMER_APNS_RENEWED("customerApnsRenewed", EventSeverity.LOW, "event_type_customer_apns_renewed"),
	CUSTOMER_APNS_REVOKED("customerApnsRevoked", EventSeverity.HIGH, "event_type_customer_apns_revoked"),
	/**
	 * Certificates
	 */
	DEVICE_RENEW_INSTALLED_CERTIFICATE("mobileRenewCertificate", EventSeverity.TIME_DEPENDENT, "event_type_device_renew_certificate"),
	PROFILE_RENEW_INSTALLED_CERTIFICATE("profileRenewCertificate", EventSeverity.TIME_DEPENDENT,
	        "event_type_profile_renew_certificate"),
	/**
	 * Devices
	 */
	DEVICE_ADDED("mobileAdded", EventSeverity.LOW, "event_type_device_added"),
	DEVICE_WIPED("mobileWiped", EventSeverity.MEDIUM, "event_type_device_wiped"),
	DEVICE_LOCKED("mobileLocked", EventSeverity.MEDIUM, "event_type_device_locked"),
	DEVICE_LOCATED("mobileLocated", EventSeverity.MEDIUM, "event_type_device_located"),
	DEVICE_PW_RESET("mobilePwReset", EventSeverity.LOW, "event_type_device_pw_reset"),
	DEVICE_FIRST_TIME_ENROLLED("mobileEnrolled", EventSeverity.LOW, "event_type_device_first_time_enrolled"),
	DEVICE_SECONDARY_ENROLLED("mobileAppEnrolled", EventSeverity.LOW, "event_type_device_secondary_enrolled"),
	DEVICE_UNENROLLED("mobileUnenrolled", EventSeverity.LOW, "event_type_device_unenrolled"),
	DEVICE_NOW_COMPLIANT("mobileNowCompliant", EventSeverity.COMPLIANCE_VIOLATION_DEPENDENT, "event_type_device_now_compliant"),
	/**
	 * Transfer names need not follow constant names. This one is sent as "mobileNowNonCompliant",
	 * and every DEVICE_ constant uses a "mobile" prefix.
	 */
	DEVICE_COMPLIANCE_VIOLATION_DETECTED("mobileNowNonCompliant", EventSeverity.COMPLIANCE_VIOLATION_DEPENDENT,
			"event_type_device_now_non_compliant"),
	DEVICE_TASK_SUCCEEDED("mobileActionSucceeded", EventSeverity.LOW, "event_type_device_task_succeeded"),
	DEVICE_TASK_CANCELLED("mobileActionCancelled", EventSeverity.LOW, "event_type_device_task_cancelled"),
	DEVICE_TASK_SKIPPED("mobileActionSkipped", EventSeverity.LOW, "event_type_device_task_skipped"),
	DEVICE_TASK_FAILED("mobileActionFailed", EventSeverity.MEDIUM, "event_type_device_task_failed"),
	/**
	 * Dalvavio Security for Mobile (SMSEC) device related Events
	 */
	SMSEC_THREAT_DETECTED("smsecThreatDetected", EventSeverity.THREAT_TYPE_DEPENDENT, "event_type_smsec_threat_detected"),
	SMSEC_THREAT_CLEANED_UP("smsecThreatCleanedUp", EventSeverity.THREAT_TYPE_DEPENDENT, "event_type_smsec_threat_cleaned_up"),
	SMSEC_LOW_REP_APP_DETECTED("smsecLraDetected", EventSeverity.THREAT_TYPE_DEPENDENT, "event_type_smsec_low_rep_app_detected"),
	SMSEC_LOW_REP_APP_CLEANED_UP("smsecLraCleanedUp", EventSeverity.THREAT_TYPE_DEPENDENT, "event_type_smsec_low_rep_app_cleaned_up"),
	SMSEC_PUA_DETECTED("smsecPuaDetected", EventSeverity.THREAT_TYPE_DEPENDENT, "event_type_smsec_pua_detected"),
	SMSEC_PUA_CLEANED_UP("smsecPuaCleanedUp", EventSeverity.THREAT_TYPE_DEPENDENT, "event_type_smsec_pua_cleaned_up"),
	SMSEC_WEB_CONTROL_VIOLATION("smsecWebControlViolation", EventSeverity.THREAT_TYPE_DEPENDENT, "event_type_smsec_web_control_violation"),
	/**
	 * User
	 */
	USER_EMAIL_MISSING("userEmailMissing", EventSeverity.LOW, "event_type_user_email_missing"),
	PLACEHOLDER_MISSING("placeholderMissing", EventSeverity.LOW, "event_type_placeholder_missing"),
	/**
	 * AFW Enterprise
	 */
	CUSTOMER_AFW_ENTERPRISE_NOT_ENROLLED("afwEnterpriseNotEnrolled", EventSeverity.HIGH, "event_type_customer_afw_enterprise_not_enrolled"),
	/**
	 * EventType is not defined in the API
	 */
	UNKNOWN("unknown", EventSeverity.UNKNOWN, "general_unknown"),
	/**
	 * Apple DEP: the customer has to accept new terms of use in Apple's portal before DEP works again. Added after
	 * UNKNOWN, since event histories store the ordinal.
	 */
	CUSTOMER_DEP_REQUIRES_ACCEPTING_TERMS_OF_USE("customerDepRequiresAcceptingTermsOfUse", EventSeverity.HIGH,
	        "event_type_customer_dep_requires_accepting_terms_of_use"),
	/**
	 * Telecom expense management: the data usage of the device exceeded the threshold of its plan.
	 */
	DEVICE_TEM_THRESHOLD_EXCEEDED("mobileTemThresholdExceeded", EventSeverity.MEDIUM, "event_type_device_tem_threshold_exceeded");

	public static final String EVENT_TYPE_KEY = "EVENT_TYPE_KEY";
	/**
	 * {@link String EventType names} mapped to the respective {@link EventType EventTypes} allows creation of a {@link EventType}
	 * from a name using {@link #fromString(String)} (the transferred name is unique within the enum)
	 */
	private static final Map<String, EventType> MAP;

	/*
	 * static block: create mapping of names and EventTypes
	 */
	static {
		// The map is filled in a static block because enum constants are built before other static
		// fields are set, so the constructor cannot add itself to MAP.
		MAP = new HashMap<>();

		for (final EventType eventType : EventType.values()) {
			// Keyed by toString(), the transfer name, not by name(). If two constants shared a
			// transfer name, only the later one would stay in the map, because put replaces the
			// earlier entry.
			MAP.put(eventType.toString(), eventType);
		}

	}

	private final String transferName;

	/**
	 * The message used to display this type of event
	 */
	private final String message;

	/**
	 * Resolver of an {@link EventType event type's} {@link EventType#getSeverity() severity}.
	 */
	private final EventSeverityResolver severityResolver;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            The name of the type as it is transferred over the API
	 * @param severityResolver
	 *            The resolver of the {@link EventSeverity severity} of the event type.
	 * @param message
	 *            The message used to display this type of event
	 */
	private EventType(final String name, final EventSeverityResolver severityResolver, final String message) {
		// The transfer name is what toString returns and what MAP is keyed on, so changing it
		// changes both the API value and fromString lookups.
		this.transferName = name;
		this.message = message;
		this.severityResolver = severityResolver;
	}

	/**
	 * @param name
	 *            name of an event type, for example 'smsecPuaDetected'
	 * @return returns true if the {@link String} passed corresponds to an {@link EventType} that is part of the API
	 *         (false if not or null-value passed)
	 */
	public static boolean isValid(final String name) {
		// Null yields false here, whereas fromString throws for it.
		return name != null && MAP.containsKey(name);
	}

	/**
	 * @param name
	 *            name of an event type, for example 'smsecPuaDetected'
	 * @return matching enum constant for an event type, for example 'SMSEC_PUA_DETECTED'
	 * @throws IllegalArgumentException
	 *             <ul>
	 *             <li>thrown if no matching {@link EventType} is found for the specified name</li>
	 *             <li>{@code null} returns illegal argument exception</li>
	 *             </ul>
	 */
	public static EventType fromString(final String name) throws IllegalArgumentException {
		// HashMap.get accepts null and returns null, so a null name ends in the
		// IllegalArgumentException below, not a NullPointerException.
		final EventType eventType = MAP.get(name);
		if (eventType != null) {
			return eventType;
		}
		// "unknown" is itself a transfer name and resolves to UNKNOWN, so only names outside the
		// map reach this throw.
		throw new IllegalArgumentException("No matching EventType for " + name);
	}

	/**
	 * @return name of the event type, as it is transferred over the API
	 */
	@Override
	public String toString() {
		// Enum valueOf still expects the constant name, e.g. "SMSEC_PUA_DETECTED". Use fromString
		// for the transfer name "smsecPuaDetected".
		return transferName;
	}

	/**
	 * @return Text to create an event along with a type and placeholders
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return The severity of this event type resolved without any data (e.g. a threat type).
	 */
	public EventSeverity getSeverity() {
		// Every constant's resolver is called with null here, including the TIME_DEPENDENT,
		// COMPLIANCE_VIOLATION_DEPENDENT and THREAT_TYPE_DEPENDENT ones, so each resolves without
		// the data it depends on.
		return severityResolver.resolve(null);
	}

	/**
	 * Calculation of an event type's severity using the given data.
	 * 
	 * @param data
	 *            The data the severity depends on
	 * @return The severity of this event's type.
	 */
	public EventSeverity getSeverityCalculated(final Object data) {
		return severityResolver.resolve(data);
	}

}
