/*
 * Enumerates transition kinds, each pairing a message key with a type identifier string. The
 * identifier often differs from the constant name (install_app has "installApp"), so lookups by
 * stored identifiers must go through getMessageByIdentifier rather than valueOf.
 */
package com.dalvavio.mobilecontrol.server.commons.transition;

/**
 * Supported transition types.
 *
 * The msgString contains the message key of the type; the typeIdentifier is the identifier of the type.
 */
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
    schedule_os_update("transition_types_schedule_os_update", "scheduleOsUpdate"),
    unknown("errordescr_server_unknown", "unknown");

    /**
     * Message keys are not unique to their constant's name and some share the "inv_devices_"
     * prefix, e.g. decommission, lock and wipe.
     */
    private String msgString;
    private String typeIdentifier;

    private TransitionType(String msgString, String typeIdentifier) {
        this.msgString = msgString;
        this.typeIdentifier = typeIdentifier;
    }

    public String getMessage() {
        return msgString;
    }

    public String getTypeIdentifier() {
        return typeIdentifier;
    }

    /**
     * Linear scan over all constants with a case-sensitive match on the identifier; returns the
     * first match's message key, or null when nothing matches, including for a null argument,
     * since equals(null) is false.
     */
    public static String getMessageByIdentifier(String typeIdentifier) {
        for (TransitionType type: TransitionType.values()) {
            if (type.getTypeIdentifier().equals(typeIdentifier)) {
                return type.getMessage();
            }
        }

        // The unknown constant is not used as a fallback; callers receive null and must handle it.
        return null;
    }
}
