/*
 * Lists the transition kinds. Each constant pairs a message key with a type identifier string, and
 * both are readable through getters.
 */
package com.dalvavio.mobilecontrol.server.commons.transition;

public enum TransitionType {
    decommission("inv_devices_decommissionDevice", "decommission"),
    enroll("transition_types_enroll", "enroll"),
    install_app("transition_types_install_app", "installApp"),
    install_profile("transition_types_install_profile", "installProfile"),
    legacy("transition_types_legacy", "legacy"),
    lock("inv_devices_lock", "lock"),
    send_msg("transition_types_send_msg", "sendMsg"),
    sync("transition_types_send_sync", "sync"),
    taskbundle("transition_types_send_taskbundle", "taskbundle"),
    uninstall_app("transition_types_uninstall_app", "uninstallApp"),
    uninstall_profile("transition_types_uninstall_profile", "uninstallProfile"),
    unlock("transition_types_send_unlock", "unlock"),
    wipe("inv_devices_wipe", "wipe"),
    locate("transition_types_locate", "locate"),
    reset_app_protection_password("transition_types_reset_app_protection_password", "resetAppProtectionPassword"),
    airplay("transition_types_airplay", "airplay"),
    container_lock("transition_types_container_lock", "containerLock"),
    container_unlock("transition_types_container_unlock", "containerUnlock"),
    container_reset_password("transition_types_container_reset_password", "containerResetPassword"),
    container_remove_all_settings("transition_types_container_remove_all_settings", "containerRemoveAllSettings"),
    reconfigure_smc_app("transition_types_reconfigure_smc_app", "reconfigureSmcApp"),
    activation_lock_bypass("transition_types_activation_lock_bypass", "activationLockBypass"),
    trigger_smsec_scan_now("transition_types_trigger_smsec_scan_now", "triggerSmsecScanNow"),
    decommission_smsec("transition_types_decommission_smsec", "decommissionSmsec"),
    unknown("errordescr_server_unknown", "unknown");

    /**
     * Message key returned by getMessage. Most keys start with transition_types_, but
     * decommission, lock and wipe use inv_devices_ keys, and unknown uses
     * errordescr_server_unknown.
     */
    private String msgString;
    /**
     * Identifier returned by getTypeIdentifier: the constant name in camel case without
     * underscores. For example, reset_app_protection_password gives resetAppProtectionPassword,
     * while single-word names such as sync stay unchanged.
     */
    private String typeIdentifier;

    /**
     * Both fields are set only here and have no setters, so each constant's strings stay fixed.
     */
    TransitionType(final String pMsgString, final String typeIdentifier) {
        msgString = pMsgString;
        this.typeIdentifier = typeIdentifier;
    }

    public String getMessage() {
        return msgString;
    }

    public String getTypeIdentifier() {
        return typeIdentifier;
    }
}
