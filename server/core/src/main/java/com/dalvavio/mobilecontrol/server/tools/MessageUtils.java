/*
 * Resolves display texts for compliance violations from a resource bundle that each instance loads
 * once, for a chosen locale. A lookup by key returns the bundle entry. When the key is absent, it
 * returns the key framed by a marker, so gaps show up in the output instead of failing. A second
 * lookup builds on the first and substitutes numbered placeholders such as {0} in the resolved
 * text. The criteria mapping ties each ComplianceCriteriaType to one of the message key constants
 * and sends it through the plain lookup, falling back to a parameterised unknown-type text.
 */
package com.dalvavio.mobilecontrol.server.tools;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaType;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Each instance holds its own bundle, so a caller that needs several languages creates one
 * instance per locale; the static constants are key names into that bundle and are shared by all
 * instances.
 */
public class MessageUtils {

    /** Property file with texts. */
    public static final String MESSAGE_BUNDLE = "messages.core_messages";

    /** Key used if a message is not present within the property file. */
    public static final String MISSING_MESSAGE_MARKER = " MISSING ";

    /**
     * The MSG_ constants hold bundle keys, not texts; each value must match a key in the bundle's
     * property files, otherwise lookups return the marker form. Several criteria share one key,
     * for example the encryption checks.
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
    public static final String MSG_COMPLIANCE_VIOLATION_KNOX_CONTAINER_ACTIVE = "compliance_violation_android_knox_container_active";
    public static final String MSG_COMPLIANCE_VIOLATION_MAX_OSVERSION = "compliance_violation_os_version_too_high";
    public static final String MSG_COMPLIANCE_VIOLATION_ANDROID_USAGE_ACCESS = "compliance_violation_android_usage_access_not_active";
    public static final String MSG_COMPLIANCE_VIOLATION_SMSEC_USAGE_ACCESS = "compliance_violation_smsec_usage_access_not_active";

    /**
     * The Windows desktop Defender keys below are used only by the three wd_defender criteria in
     * mapCriteriaKeyToDisplayName.
     */
    public static final String MSG_COMPLIANCE_VIOLATION_WINDOWSDESKTOP_DEFENDER_COMPUTER_STATE_NOT_CLEAN = "compliance_violation_windowsdesktop_defender_computer_state_not_clean";

    public static final String MSG_COMPLIANCE_VIOLATION_WINDOWSDESKTOP_DEFENDER_SIGNATURES_NOT_UP_TO_DATE = "compliance_violation_windowsdesktop_defender_signatures_not_up_to_date";
    public static final String MSG_COMPLIANCE_VIOLATION_WINDOWSDESKTOP_DEFENDER_TURNED_OFF = "compliance_violation_windowsdesktop_defender_turned_off";

    /** Local language resource bundle. */
    protected ResourceBundle bundle;

    /**
     * ResourceBundle.getBundle picks the closest matching locale variant, falling back through the
     * default locale to the base bundle; if no bundle with that base name exists at all, it throws
     * MissingResourceException, so construction fails rather than every later lookup.
     */
    public MessageUtils(Locale locale) {
        bundle = ResourceBundle.getBundle(MESSAGE_BUNDLE, locale);
    }

    /**
     * Tries to get a language dependent message text for the given messages key.
     * If the key is not present within the property file, the key is placed in
     * a marker to signal it. It returns only messages without placeholder
     * parameters.
     * 
     * @param messageKey
     *            to get message for
     * @return
     *         the message
     */
    public String getLocalizedMessage(String messageKey) {
        // getObject searches this bundle and then its parent chain, and toString turns the stored
        // value into text. A null key throws NullPointerException, which is not caught here.
        try {
            return bundle.getObject(messageKey).toString();
        } catch (MissingResourceException e) {
            // Only a missing key is caught. The marker goes on both sides, so key foo yields "
            // MISSING foo MISSING " with its leading and trailing spaces, which callers receive as
            // ordinary text.
            return MISSING_MESSAGE_MARKER + messageKey + MISSING_MESSAGE_MARKER;
        }
    }

    /**
     * Tries to get a language dependent message text for the given messages key.
     * If the key is not present within the property file, the key is placed in
     * a marker to signal it. Placeholders are replaced with parameters.
     * 
     * @param textKey
     *            to get message for
     * @param values on which placeholders are to be replaced
     * @return
     *         the message
     */
    public String getLocalizedMessage(String textKey, String[] values) {
        // Resolution goes through the single-key lookup, so a missing key gives the marker form,
        // which holds no placeholders and passes through the loop unchanged.
        String message = getLocalizedMessage(textKey);

        // Placeholder {i} is filled from values[i] by literal replacement of every occurrence,
        // with no quoting or formatting rules. For text "Type {0} is unknown" and values {"x"},
        // the result is "Type x is unknown". Placeholders without a matching value stay as written
        // and extra values are ignored. A null array or a null element throws
        // NullPointerException. A value that itself contains {1} is rewritten again in the next
        // pass.
        for (int i = 0; i < values.length; i++) {
            message = message.replace("{" + i + "}", values[i]);
        }

        return message;
    }

    /**
     * Maps from existing criteria to display name for GUI.
     * 
     * @param complianceCriteriaType
     *            type to get text for.
     * 
     * @return
     *         display text for type.
     */
    public String mapCriteriaKeyToDisplayName(ComplianceCriteriaType complianceCriteriaType) {
        // Checks run in order and the first equal type returns; each branch does the plain key
        // lookup without parameters. A null argument throws NullPointerException at this first
        // equals call, because equals is called on the argument itself.
        if (complianceCriteriaType.equals(ComplianceCriteriaType.general_blacklisted_apps)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_FOUND_BLACKLISTED_APP);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.general_data_roaming_enabled)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_DATA_ROAMING_ACTIVE);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.general_managed)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_NOT_MANAGED);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.general_mandatory_apps)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_MANDATORY_APP_NOT_INSTALLED);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.general_max_client_sync_gap)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_SYNC_GAP_TOO_LARGE);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.general_min_clientversion)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_CLIENT_VERSION_TOO_LOW);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.general_min_osversion)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_OS_VERSION_TOO_LOW);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.general_passcode_present)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_NO_PASSCODE_PRESENT);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.general_voice_roaming_enabled)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_VOICE_ROAMING_ACTIVE);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.android_encryption_active)) {
            // The same encryption key serves the android, ios, wp and wd encryption criteria, so
            // all four show identical text and changing that bundle entry changes all of them.
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_ENCRYPTION_NOT_ACTIVE);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.android_nonmarket_allowed)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_NON_MARKET_APPS_ALLOWED);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.android_root_allowed)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_ROOT_RIGHTS_DETECTED);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.ios_encryption_active)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_ENCRYPTION_NOT_ACTIVE);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.ios_jailbreak_allowed)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_JAILBREAK_DETECTED);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.ios_mandatory_profiles)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_MANDATORY_IOS_PROFILE_NOT_INSTALLED);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.ios_max_app_sync_gap)) {
            // ios_max_app_sync_gap shares this app sync gap key with wp_max_app_sync_gap further
            // down.
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_APP_SYNC_GAP_TOO_LARGE);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.general_whitelisted_apps)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_APP_NOT_WHITELISTED);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.general_smsec_malware_allowed)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_MALWARE_DETECTED);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.general_smsec_max_scan_gap)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_SMSEC_SCAN_GAP_TOO_LARGE);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.general_smsec_suspicious_allowed)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_SUSPICIOUS_APP_DETECTED);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.general_smsec_unwanted_allowed)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_UNWANTED_APP_DETECTED);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.android_adb_allowed)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_ANDROID_DEBUG_BRIDGE_ENABLED);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.ios_app_locate_active)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_LOCATION_FEATURE_NOT_ACTIVE);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.android_knox_container_active)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_KNOX_CONTAINER_ACTIVE);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.general_max_osversion)) {
            // general_max_osversion maps to the key whose text value names an OS version that is
            // too high, the opposite check to general_min_osversion above.
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_MAX_OSVERSION);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.android_usage_access)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_ANDROID_USAGE_ACCESS);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.wp_max_app_sync_gap)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_APP_SYNC_GAP_TOO_LARGE);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.wp_encryption_active)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_ENCRYPTION_NOT_ACTIVE);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.general_smsec_usage_access)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_SMSEC_USAGE_ACCESS);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.wd_encryption_active)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_ENCRYPTION_NOT_ACTIVE);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.wd_defender_computer_state_clean)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_WINDOWSDESKTOP_DEFENDER_COMPUTER_STATE_NOT_CLEAN);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.wd_defender_signature_up_to_date)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_WINDOWSDESKTOP_DEFENDER_SIGNATURES_NOT_UP_TO_DATE);
        } else if (complianceCriteriaType.equals(ComplianceCriteriaType.wd_defender_enabled)) {
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_WINDOWSDESKTOP_DEFENDER_TURNED_OFF);
        } else {
            // Any type not matched above falls through to the unknown-type key, with
            // String.valueOf of the type as {0}. If that key is itself missing, the marker form is
            // returned and the type text is dropped.
            return getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_UNKNOWN_CRITERIA_TYPE, new String[] { String.valueOf(complianceCriteriaType) } );
        }
    }

}
