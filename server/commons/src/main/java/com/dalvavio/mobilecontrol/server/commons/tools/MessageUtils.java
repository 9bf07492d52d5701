/*
 * Turns message keys from the core message bundle into text for one locale, and builds readable
 * descriptions of compliance criteria and event history entries. Instance methods read from the
 * bundle picked at construction. The static event history methods take a messageProvider function
 * instead, so any key-to-text lookup can be passed in, such as an instance's getLocalizedMessage.
 * mapEventHistoryTypeToDescription looks up the event type's base message and then hands it to a
 * generator chosen by type, which fills {0}, {1} and {2} from the concrete subclass. Date
 * placeholders go through getLocalizedDate with a caller-given pattern and locale, and
 * getPatternDate and getPatternBoth can supply such patterns for the bundle's locale.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.ComplianceViolationEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.DeviceCertExpirationEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.DeviceTaskEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.DeviceUnenrollmentEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.ExpirationEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.PlaceholderMissingEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.ProfileCertExpirationEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.SmSecEventHistory;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.function.Function;

/**
 * Each instance is bound to one bundle; the constructor is the only code here that sets it, so
 * serving another locale takes another instance.
 */
public class MessageUtils {

	/**
	 * Base name handed to ResourceBundle.getBundle, which resolves it on the classpath with locale
	 * suffixes, e.g. messages/core_messages_de_DE.properties, then
	 * messages/core_messages_de.properties, and so on.
	 */
	public static final String MESSAGE_BUNDLE = "messages.core_messages";
	/**
	 * Wrapped around an unknown key on both sides, so "foo" becomes " MISSING foo MISSING " and
	 * the gap shows up in output instead of throwing.
	 */
	public static final String MISSING_MESSAGE_MARKER = " MISSING ";
	/**
	 * Its text gets {0} replaced by the criteria type's string form, which is "null" when no type
	 * was given.
	 */
	public static final String MSG_COMPLIANCE_VIOLATION_UNKNOWN_CRITERIA_TYPE = "compliance_violation_unknown_criteria_type";
	public static final String MSG_COMPLIANCE_VIOLATION_LOCATION_FEATURE_NOT_ACTIVE = "compliance_violation_location_feature_not_active";
	public static final String MSG_COMPLIANCE_VIOLATION_ANDROID_DEBUG_BRIDGE_ENABLED = "compliance_violation_android_debug_bridge_enabled";
	public static final String MSG_COMPLIANCE_VIOLATION_UNWANTED_APP_DETECTED = "compliance_violation_unwanted_app_detected";
	public static final String MSG_COMPLIANCE_VIOLATION_SUSPICIOUS_APP_DETECTED = "compliance_violation_suspicious_app_detected";
	public static final String MSG_COMPLIANCE_VIOLATION_SMSEC_SCAN_GAP_TOO_LARGE = "compliance_violation_smsec_scan_gap_too_large";
	public static final String MSG_COMPLIANCE_VIOLATION_MALWARE_DETECTED = "compliance_violation_malware_detected";
	public static final String MSG_COMPLIANCE_VIOLATION_APP_NOT_WHITELISTED = "compliance_violation_app_not_whitelisted";
	public static final String MSG_COMPLIANCE_VIOLATION_APP_SYNC_GAP_TOO_LARGE = "compliance_violation_app_sync_gap_too_large";
	public static final String MSG_COMPLIANCE_VIOLATION_MANDATORY_IOS_PROFILE_NOT_INSTALLED = "compliance_violation_mandatory_ios_profile_not_installed";
	public static final String MSG_COMPLIANCE_VIOLATION_JAILBREAK_DETECTED = "compliance_violation_jailbreak_detected";
	public static final String MSG_COMPLIANCE_VIOLATION_ROOT_RIGHTS_DETECTED = "compliance_violation_root_rights_detected";
	public static final String MSG_COMPLIANCE_VIOLATION_NON_MARKET_APPS_ALLOWED = "compliance_violation_non_market_apps_allowed";
	public static final String MSG_COMPLIANCE_VIOLATION_ENCRYPTION_NOT_ACTIVE = "compliance_violation_encryption_not_active";
	public static final String MSG_COMPLIANCE_VIOLATION_VOICE_ROAMING_ACTIVE = "compliance_violation_voice_roaming_active";
	public static final String MSG_COMPLIANCE_VIOLATION_NO_PASSCODE_PRESENT = "compliance_violation_no_passcode_present";
	public static final String MSG_COMPLIANCE_VIOLATION_OS_VERSION_TOO_LOW = "compliance_violation_os_version_too_low";
	public static final String MSG_COMPLIANCE_VIOLATION_CLIENT_VERSION_TOO_LOW = "compliance_violation_client_version_too_low";
	public static final String MSG_COMPLIANCE_VIOLATION_SYNC_GAP_TOO_LARGE = "compliance_violation_sync_gap_too_large";
	public static final String MSG_COMPLIANCE_VIOLATION_MANDATORY_APP_NOT_INSTALLED = "compliance_violation_mandatory_app_not_installed";
	public static final String MSG_COMPLIANCE_VIOLATION_NOT_MANAGED = "compliance_violation_not_managed";
	public static final String MSG_COMPLIANCE_VIOLATION_DATA_ROAMING_ACTIVE = "compliance_violation_data_roaming_active";
	public static final String MSG_COMPLIANCE_VIOLATION_FOUND_BLACKLISTED_APP = "compliance_violation_found_blacklisted_app";
	public static final String MSG_COMPLIANCE_VIOLATION_CONTAINER_ACTIVE = "compliance_violation_container_active";
	public static final String MSG_COMPLIANCE_VIOLATION_MAX_OSVERSION = "compliance_violation_os_version_too_high";
	public static final String MSG_COMPLIANCE_VIOLATION_ANDROID_USAGE_ACCESS = "compliance_violation_android_usage_access_not_active";
	public static final String MSG_COMPLIANCE_VIOLATION_SMSEC_USAGE_ACCESS = "compliance_violation_smsec_usage_access_not_active";
	public static final String MSG_COMPLIANCE_VIOLATION_WINDOWSDESKTOP_DEFENDER_COMPUTER_STATE_NOT_CLEAN = "compliance_violation_windowsdesktop_defender_computer_state_not_clean";
	public static final String MSG_COMPLIANCE_VIOLATION_WINDOWSDESKTOP_DEFENDER_SIGNATURES_NOT_UP_TO_DATE = "compliance_violation_windowsdesktop_defender_signatures_not_up_to_date";
	public static final String MSG_COMPLIANCE_VIOLATION_WINDOWSDESKTOP_DEFENDER_TURNED_OFF = "compliance_violation_windowsdesktop_defender_turned_off";

	/**
	 * Resolved bundle; its getLocale() is the locale that was actually found, which the pattern
	 * and time zone methods format with.
	 */
	protected ResourceBundle bundle;

	/**
	 * ResourceBundle.getBundle falls back through shorter locales and the default locale to the
	 * base bundle, and throws MissingResourceException only if no bundle for the base name exists.
	 */
	public MessageUtils(String locale) {
		bundle = ResourceBundle.getBundle(MESSAGE_BUNDLE, localeFromString(locale));
	}

	/**
	 * Accepts underscore forms and BCP 47 tags: "de_DE" gives Locale("de","DE"); "de_" splits to
	 * ["de"], so country is ""; "de_DE_x" has three parts, so country is also "" and only the
	 * language stays; "en-US" goes to forLanguageTag; null or blank gives English.
	 */
	protected static Locale localeFromString(String languageTag) {
		Locale locale = Locale.ENGLISH;
		// Underscore is not a BCP 47 separator, so this branch must run before forLanguageTag
		// would see such a string.
		if(StringUtils.isNotBlank(languageTag) && languageTag.contains("_")) {
			String[] languageAndCode = languageTag.split("_");
			String language = languageAndCode[0];
			String country = languageAndCode.length == 2 ? languageAndCode[1] : "";
			locale = new Locale(language, country);
		} else if (StringUtils.isNotBlank(languageTag)){
			return Locale.forLanguageTag(languageTag);
		}
		return locale;
	}

	/**
	 * getObject plus toString also handles non-String bundle values; a missing key yields the
	 * marked key instead of an exception, so callers always get text.
	 */
	public String getLocalizedMessage(String messageKey) {
		try {
			return bundle.getObject(messageKey).toString();
		} catch (MissingResourceException e) {
			return MISSING_MESSAGE_MARKER + messageKey + MISSING_MESSAGE_MARKER;
		}
	}

	/**
	 * Fills {0}, {1}, ... by plain text replacement rather than MessageFormat, so apostrophes and
	 * braces in the text stay literal. E.g. "Task {0} on {1}" with ["lock", "phone"] gives "Task
	 * lock on phone". Replacement runs in index order, so a value for {0} that itself contains
	 * "{1}" is also replaced in the next step.
	 */
	public String getLocalizedMessage(String textKey, String[] values) {
		String message = this.getLocalizedMessage(textKey);
		for (int i = 0; i < values.length; i++) {
			message = message.replace("{" + i + "}", values[i]);
		}
		return message;
	}

	/**
	 * Several criteria share one key: the encryption checks for android, ios, wp and wd all map to
	 * the encryption message, and ios and wp app sync gaps share the app sync gap message.
	 * Comparing from the constant side keeps a null argument from throwing; null ends in the
	 * unknown branch.
	 */
	public String mapCriteriaKeyToDisplayName(final ComplianceCriteriaType complianceCriteriaType) {
		if (ComplianceCriteriaType.general_blacklisted_apps.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_FOUND_BLACKLISTED_APP);
		} else if (ComplianceCriteriaType.general_data_roaming_enabled.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_DATA_ROAMING_ACTIVE);
		} else if (ComplianceCriteriaType.general_managed.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_NOT_MANAGED);
		} else if (ComplianceCriteriaType.general_mandatory_apps.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_MANDATORY_APP_NOT_INSTALLED);
		} else if (ComplianceCriteriaType.general_max_client_sync_gap.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_SYNC_GAP_TOO_LARGE);
		} else if (ComplianceCriteriaType.general_min_clientversion.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_CLIENT_VERSION_TOO_LOW);
		} else if (ComplianceCriteriaType.general_min_osversion.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_OS_VERSION_TOO_LOW);
		} else if (ComplianceCriteriaType.general_passcode_present.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_NO_PASSCODE_PRESENT);
		} else if (ComplianceCriteriaType.general_voice_roaming_enabled.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_VOICE_ROAMING_ACTIVE);
		} else if (ComplianceCriteriaType.android_encryption_active.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_ENCRYPTION_NOT_ACTIVE);
		} else if (ComplianceCriteriaType.android_nonmarket_allowed.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_NON_MARKET_APPS_ALLOWED);
		} else if (ComplianceCriteriaType.android_root_allowed.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_ROOT_RIGHTS_DETECTED);
		} else if (ComplianceCriteriaType.ios_encryption_active.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_ENCRYPTION_NOT_ACTIVE);
		} else if (ComplianceCriteriaType.ios_jailbreak_allowed.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_JAILBREAK_DETECTED);
		} else if (ComplianceCriteriaType.ios_mandatory_profiles.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_MANDATORY_IOS_PROFILE_NOT_INSTALLED);
		} else if (ComplianceCriteriaType.ios_max_app_sync_gap.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_APP_SYNC_GAP_TOO_LARGE);
		} else if (ComplianceCriteriaType.general_whitelisted_apps.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_APP_NOT_WHITELISTED);
		} else if (ComplianceCriteriaType.general_smsec_malware_allowed.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_MALWARE_DETECTED);
		} else if (ComplianceCriteriaType.general_smsec_max_scan_gap.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_SMSEC_SCAN_GAP_TOO_LARGE);
		} else if (ComplianceCriteriaType.general_smsec_suspicious_allowed.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_SUSPICIOUS_APP_DETECTED);
		} else if (ComplianceCriteriaType.general_smsec_unwanted_allowed.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_UNWANTED_APP_DETECTED);
		} else if (ComplianceCriteriaType.android_adb_allowed.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_ANDROID_DEBUG_BRIDGE_ENABLED);
		} else if (ComplianceCriteriaType.ios_app_locate_active.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_LOCATION_FEATURE_NOT_ACTIVE);
		} else if (ComplianceCriteriaType.general_container_active.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_CONTAINER_ACTIVE);
		} else if (ComplianceCriteriaType.general_max_osversion.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_MAX_OSVERSION);
		} else if (ComplianceCriteriaType.android_usage_access.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_ANDROID_USAGE_ACCESS);
		} else if (ComplianceCriteriaType.wp_max_app_sync_gap.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_APP_SYNC_GAP_TOO_LARGE);
		} else if (ComplianceCriteriaType.wp_encryption_active.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_ENCRYPTION_NOT_ACTIVE);
		} else if (ComplianceCriteriaType.general_smsec_usage_access.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_SMSEC_USAGE_ACCESS);
		} else if (ComplianceCriteriaType.wd_encryption_active.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_ENCRYPTION_NOT_ACTIVE);
		} else if (ComplianceCriteriaType.wd_defender_computer_state_clean.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_WINDOWSDESKTOP_DEFENDER_COMPUTER_STATE_NOT_CLEAN);
		} else if (ComplianceCriteriaType.wd_defender_signature_up_to_date.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_WINDOWSDESKTOP_DEFENDER_SIGNATURES_NOT_UP_TO_DATE);
		} else if (ComplianceCriteriaType.wd_defender_enabled.equals(complianceCriteriaType)) {
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_WINDOWSDESKTOP_DEFENDER_TURNED_OFF);
		} else {
			// Any type not listed above, including one added to the enum later, lands here with
			// its name inserted into {0}.
			return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_UNKNOWN_CRITERIA_TYPE, new String[] { String.valueOf(complianceCriteriaType) });
		}
	}

	/**
	 * pattern and currentLocale are used only by the certificate and expiration cases. Each
	 * generator checks the subclass and that the base message is not null, and returns the base
	 * text unchanged otherwise, so a mismatched subclass gives the template with its placeholders
	 * unfilled.
	 */
	public static String mapEventHistoryTypeToDescription(EventHistory eventHistory, String pattern, Locale currentLocale, Function<String, String> messageProvider) {
		// getType() must not be null; it is dereferenced here for the base message key before the
		// switch.
		String message = messageProvider.apply(eventHistory.getType().getMessage());
		switch (eventHistory.getType()) {

		// All four task outcomes share one template shape where {0} is the localized task action.
		case DEVICE_TASK_SUCCEEDED:
		case DEVICE_TASK_CANCELLED:
		case DEVICE_TASK_SKIPPED:
		case DEVICE_TASK_FAILED:
			message = generateDeviceTaskEventHistoryMessage(message, eventHistory, messageProvider);
			break;
		case PLACEHOLDER_MISSING:
			message = generatePlaceholderMissingEventHistoryMessage(message, eventHistory);
			break;
		case SMSEC_LOW_REP_APP_CLEANED_UP:
		case SMSEC_LOW_REP_APP_DETECTED:
		case SMSEC_PUA_CLEANED_UP:
		case SMSEC_PUA_DETECTED:
		case SMSEC_THREAT_CLEANED_UP:
		case SMSEC_THREAT_DETECTED:
			message = generateSmSecEventHistoryMessage(message, eventHistory, messageProvider);
			break;
		case DEVICE_COMPLIANCE_VIOLATION_DETECTED:
			message = generateComplianceViolationEventHistoryMessage(message, eventHistory, messageProvider);
			break;
		case DEVICE_RENEW_INSTALLED_CERTIFICATE:
			message = generateDeviceCertExpirationEventHistoryMessage(message, eventHistory, pattern, currentLocale);
			break;
		// Both enrollment kinds fill {0} with the app name.
		case DEVICE_FIRST_TIME_ENROLLED:
		case DEVICE_SECONDARY_ENROLLED:
			message = generateDeviceUnenrollmentEventHistoryMessage(message, eventHistory, messageProvider);
			break;
		case PROFILE_RENEW_INSTALLED_CERTIFICATE:
			message = generateProfileCertExpirationEventHistoryMessage(message, eventHistory, pattern, currentLocale);
			break;
		// These renewals only carry an expiration date, inserted as {0}.
		case CUSTOMER_RENEW_SSL_SERVER_CERT:
		case CUSTOMER_RENEW_APNS_CERTIFICATE:
		case CUSTOMER_RENEW_KNOX_LICENSE:
		case CUSTOMER_RENEW_APPLE_VPP_TOKEN:
		case CUSTOMER_RENEW_APPLE_DEP_TOKEN:
		case CUSTOMER_RENEW_SMC_LICENSE:
			message = generateExpirationEventHistoryMessage(message, eventHistory, pattern, currentLocale);
			break;

		// Types without placeholders keep the base message as looked up.
		default:
			break;
		}
		return message;
	}


	/**
	 * The task action identifier is first turned into a transition message key by TransitionType,
	 * then localized via messageProvider; only {0} is filled.
	 */
	protected static String generateDeviceTaskEventHistoryMessage(String message, EventHistory eventHistory, Function<String, String> messageProvider) {
		if (eventHistory instanceof DeviceTaskEventHistory && message != null) {
			DeviceTaskEventHistory placeholderMissingEventHistory = (DeviceTaskEventHistory) eventHistory;
			String transitionTypeMessageKey = TransitionType.getMessageByIdentifier(placeholderMissingEventHistory.getTaskAction());
			return message.replace("{0}", messageProvider.apply(transitionTypeMessageKey));
		} else {
			return message;
		}
	}

	/**
	 * The placeholder name is inserted as stored, without localization.
	 */
	protected static String generatePlaceholderMissingEventHistoryMessage(String message, EventHistory eventHistory) {
		if (eventHistory instanceof PlaceholderMissingEventHistory && message != null) {
			PlaceholderMissingEventHistory placeholderMissingEventHistory = (PlaceholderMissingEventHistory) eventHistory;
			return message.replace("{0}", placeholderMissingEventHistory.getPlaceholder());
		} else {
			return message;
		}
	}

	/**
	 * {0} is the threat name, or the localized "general_unknown" text when the name is blank; {1}
	 * is the threat identifier.
	 */
	protected static String generateSmSecEventHistoryMessage(String message, EventHistory eventHistory, Function<String, String> messageProvider) {
		if (eventHistory instanceof SmSecEventHistory && message != null) {
			SmSecEventHistory smSecEventHistory = (SmSecEventHistory) eventHistory;
			String threadName = smSecEventHistory.getThreatName();
			if (StringUtils.isBlank(threadName)) {
				threadName = messageProvider.apply("general_unknown");
			}
			return message.replace("{0}", threadName).replace("{1}", smSecEventHistory.getThreatIdentifier());
		} else {
			return message;
		}
	}

	/**
	 * The criteria text comes from the key "event_violation_" plus the type's toString, e.g.
	 * "event_violation_general_mandatory_apps".
	 */
	protected static String generateComplianceViolationEventHistoryMessage(String message, EventHistory eventHistory, Function<String, String> messageProvider) {
		if (eventHistory instanceof ComplianceViolationEventHistory && message != null) {
			ComplianceViolationEventHistory complianceViolationEventHistory = (ComplianceViolationEventHistory) eventHistory;
			ComplianceCriteriaType complianceCriteriaType = complianceViolationEventHistory.getComplianceCriteriaType();

			// App related criteria types also get the app identifier inserted
			if ((ComplianceCriteriaType.general_blacklisted_apps.equals(complianceCriteriaType) ||
					ComplianceCriteriaType.general_whitelisted_apps.equals(complianceCriteriaType) ||
					ComplianceCriteriaType.general_mandatory_apps.equals(complianceCriteriaType))
					&& complianceViolationEventHistory.getAppIdentifier() != null) {
				// Because replace swaps every {0} in the first pass, the second pass only reaches
				// a {0} brought in by the criteria text. E.g. base "Violation: {0}" and criteria
				// text "App {0} missing" give "Violation: App {0} missing", then "Violation: App
				// com.x missing".
				String messageValue = message.replace("{0}", messageProvider.apply("event_violation_" + complianceCriteriaType));
				messageValue = messageValue.replace("{0}", complianceViolationEventHistory.getAppIdentifier());
				return messageValue;
			} else {
				// Non-app criteria, or app criteria without an identifier, get only the criteria
				// text; a {0} inside that text stays as it is.
				return message.replace("{0}", messageProvider.apply("event_violation_" + complianceCriteriaType));
			}

		} else {
			return message;
		}
	}

	/**
	 * {0} is the certificate name and {1} the formatted expiration date; defaultString turns a
	 * null date into "" so the date slot is emptied.
	 */
	protected static String generateDeviceCertExpirationEventHistoryMessage(String message, EventHistory eventHistory, String pattern, Locale currentLocale) {
		if (eventHistory instanceof DeviceCertExpirationEventHistory && message != null) {
			DeviceCertExpirationEventHistory deviceCertExpirationEventHistory = (DeviceCertExpirationEventHistory) eventHistory;
			return message.replace("{0}", deviceCertExpirationEventHistory.getCertificateName()).replace("{1}",
					org.apache.commons.lang3.StringUtils.defaultString(getLocalizedDate(deviceCertExpirationEventHistory.getExpirationDate(), pattern, currentLocale)));
		} else {
			return message;
		}
	}

	/**
	 * Known internal app identifiers are replaced with their localized name from
	 * "general_app_name_" plus the identifier; any other identifier is inserted as is.
	 */
	protected static String generateDeviceUnenrollmentEventHistoryMessage(String message, EventHistory eventHistory, Function<String, String> messageProvider) {
		if (eventHistory instanceof DeviceUnenrollmentEventHistory && message != null) {
			DeviceUnenrollmentEventHistory deviceUnenrollmentEventHistory = (DeviceUnenrollmentEventHistory) eventHistory;
			String appName = deviceUnenrollmentEventHistory.getAppIdentifier();
			if (org.apache.commons.lang3.StringUtils.equalsAny(deviceUnenrollmentEventHistory.getAppIdentifier(), "mdm_agent", "smc", "smsec", "sse", "dalvavio_container", "3rd", "ssw")) {
				appName = messageProvider.apply("general_app_name_" + appName);
			}
			return message.replace("{0}", appName);
		} else {
			return message;
		}
	}

	/**
	 * {0} is the certificate name, {1} the profile name and {2} the formatted expiration date,
	 * empty when the date is null.
	 */
	protected static String generateProfileCertExpirationEventHistoryMessage(String message, EventHistory eventHistory, String pattern, Locale currentLocale) {
		if (eventHistory instanceof ProfileCertExpirationEventHistory && message != null) {
			ProfileCertExpirationEventHistory profileCertExpirationEventHistory = (ProfileCertExpirationEventHistory) eventHistory;
			return message.replace("{0}", profileCertExpirationEventHistory.getCertificateName()).replace("{1}", profileCertExpirationEventHistory.getProfile().getName()).replace("{2}",
					org.apache.commons.lang3.StringUtils.defaultString(getLocalizedDate(profileCertExpirationEventHistory.getExpirationDate(), pattern, currentLocale)));
		} else {
			return message;
		}
	}

	/**
	 * A null expiration date leaves {0} replaced by an empty string.
	 */
	protected static String generateExpirationEventHistoryMessage(String message, EventHistory eventHistory, String pattern, Locale currentLocale) {
		if (eventHistory instanceof ExpirationEventHistory && message != null) {
			ExpirationEventHistory expirationEventHistory = (ExpirationEventHistory) eventHistory;
			return message.replace("{0}", org.apache.commons.lang3.StringUtils.defaultString(getLocalizedDate(expirationEventHistory.getExpirationDate(), pattern, currentLocale)));
		} else {
			return message;
		}
	}

	/**
	 * Null in, null out; callers wrap the result with defaultString. A new SimpleDateFormat is
	 * built per call, so no formatter instance is shared between threads. An invalid pattern makes
	 * the constructor throw IllegalArgumentException.
	 */
	public static String getLocalizedDate(Date date, String pattern, Locale currentLocale) {
		if (date == null) {
			return null;
		}
		DateFormat df = new SimpleDateFormat(pattern, currentLocale);
		return df.format(date);
	}

	/**
	 * Medium date pattern for the bundle's resolved locale, which may be broader than the
	 * requested one, e.g. "de" when "de_AT" was asked for but only "de" exists. The cast relies on
	 * the platform returning a SimpleDateFormat and throws ClassCastException otherwise.
	 */
	public String getPatternDate() {
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, bundle.getLocale());
		SimpleDateFormat sdf = (SimpleDateFormat) df;
		return sdf.toPattern();
	}

	/**
	 * Medium date style combined with full time style, so the pattern includes the time zone name.
	 */
	public String getPatternBoth() {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL, bundle.getLocale());
		SimpleDateFormat sdf = (SimpleDateFormat) df;
		return sdf.toPattern();
	}

	/**
	 * Returns the resolved locale, which is the root locale when only the base bundle matched.
	 */
	public Locale getLocale() {
		return bundle.getLocale();
	}

	/**
	 * Produces "short = long" for the JVM's default time zone, named in the bundle's locale, e.g.
	 * "CET = Central European Standard Time".
	 */
	public String getServerTimeZone() {
		StringBuilder builder = new StringBuilder();

		// Both names are asked for with daylight set to whether daylight saving is currently in
		// effect, so the names match the time that applies now.
		boolean daylight = TimeZone.getDefault().inDaylightTime(new Date());
		builder.append(TimeZone.getDefault().getDisplayName(daylight, TimeZone.SHORT, bundle.getLocale()));
		// Separator between the short and long names.
		builder.append(" = ");
		builder.append(TimeZone.getDefault().getDisplayName(daylight, TimeZone.LONG, bundle.getLocale()));

		return builder.toString();
	}

}
