/*
 * Fixed set of compliance criterion kinds, grouped by prefix: general ones for all platforms, then
 * Android, iOS, Windows Phone and Windows Desktop specific ones. ComplianceCriteria stores one as
 * its criteriaKey, and unknown closes the list outside every platform group.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

public enum ComplianceCriteriaType {

    /**
     * General compliance criteria for all platforms
     */
    general_managed,
    general_min_osversion,
    general_max_osversion,
    general_min_clientversion,
    general_max_client_sync_gap,
    general_blacklisted_apps,
    general_whitelisted_apps,
    general_mandatory_apps,
    general_passcode_present,
    general_data_roaming_enabled,
    general_voice_roaming_enabled,
    general_smsec_max_scan_gap,
    general_smsec_malware_allowed,
    general_smsec_suspicious_allowed,
    general_smsec_unwanted_allowed,
    general_smsec_usage_access,

    /**
     * Android-specific compliance criteria
     */
    android_root_allowed,
    android_nonmarket_allowed,
    android_encryption_active,
    android_adb_allowed,
    android_knox_container_active,
    android_usage_access,

    /**
     * iOS-specific compliance criteria
     */
    ios_jailbreak_allowed,
    ios_max_app_sync_gap,
    ios_mandatory_profiles,
    ios_encryption_active,
    ios_app_locate_active,
    /**
     * Windows Phone-specific compliance criteria
     */
    wp_max_app_sync_gap,
    wp_encryption_active,
    /**
     * Windows Desktop-specific compliance criteria
     */
    wd_encryption_active,
    wd_defender_enabled,
    wd_defender_computer_state_clean,
    wd_defender_signature_up_to_date,

    /**
     * Declaration order sets each constant's ordinal(), so inserting a constant anywhere shifts
     * the ordinals of all that follow.
     */
    unknown
}
