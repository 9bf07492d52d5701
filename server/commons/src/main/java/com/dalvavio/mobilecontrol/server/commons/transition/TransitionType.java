/*
 * Enumerates the kinds of transition, each carrying a message string and a camel-case type
 * identifier. getMessageByIdentifier maps an identifier back to its message. Both strings are set
 * once by the constructor and read through the getters.
 */
package com.dalvavio.mobilecontrol.server.commons.transition;

public enum TransitionType {
  deassign_app("transition_types_deassign_app", "deassignApp"),
  decommission("inv_devices_decommissionDevice", "decommission"),
  enroll("transition_types_enroll", "enroll"),
  install_app("transition_types_install_app", "installApp"),
  install_profile("transition_types_install_profile", "installProfile"),
  legacy("transition_types_legacy", "legacy"),
  lock("inv_devices_lock", "lock"),
  /**
   * Constant names use underscores while identifiers are camel case, so valueOf and
   * getMessageByIdentifier take different inputs: "send_msg" resolves through valueOf but returns
   * null from the lookup, which expects "sendMsg".
   */
  send_msg("transition_types_send_msg", "sendMsg"),
  sync("transition_types_send_sync", "sync"),
  taskbundle("transition_types_send_taskbundle", "taskbundle"),
  uninstall_app("transition_types_uninstall_app", "uninstallApp"),
  uninstall_profile("transition_types_uninstall_profile", "uninstallProfile"),
  unlock("transition_types_send_unlock", "unlock"),
  wipe("inv_devices_wipe", "wipe"),
  locate("transition_types_locate", "locate"),
  reset_app_protection_password("transition_types_reset_app_protection_password",
          "resetAppProtectionPassword"),
  airplay("transition_types_airplay", "airplay"),
  container_lock("transition_types_container_lock", "containerLock"),
  container_unlock("transition_types_container_unlock", "containerUnlock"),
  container_reset_password("transition_types_container_reset_password", "containerResetPassword"),
  container_remove_all_settings("transition_types_container_remove_all_settings",
          "containerRemoveAllSettings"),
  reconfigure_smc_app("transition_types_reconfigure_smc_app", "reconfigureSmcApp"),
  activation_lock_bypass("transition_types_activation_lock_bypass", "activationLockBypass"),
  trigger_smsec_scan_now("transition_types_trigger_smsec_scan_now", "triggerSmsecScanNow"),
  decommission_smsec("transition_types_decommission_smsec", "decommissionSmsec"),
  schedule_os_update("transition_types_schedule_os_update", "scheduleOsUpdate"),
  scream("transition_types_scream", "scream"),
  enable_lost_mode("transition_types_enable_lost_mode", "enableLostMode"),
  disable_lost_mode("transition_types_disable_lost_mode", "disableLostMode"),
  open_teamviewer_session("transition_types_open_teamviewer_session", "openTeamViewerSession"),
  unknown("errordescr_server_unknown", "unknown");

  private String msgString;

  private String typeIdentifier;

  /**
   * Arguments come in message-then-identifier order, matching the two strings given for each
   * constant.
   */
  private TransitionType(String messageString, String typeIdentifier) {
    this.msgString = messageString;
    this.typeIdentifier = typeIdentifier;
  }

  /**
   * @return the msgString
   */
  public String getMessage() {
    return msgString;
  }

  /**
   * @return the typeIdentifier
   */
  public String getTypeIdentifier() {
    return typeIdentifier;
  }

  /**
   * Scans values() in declaration order with a case-sensitive equals and returns the first match's
   * message. All identifiers are distinct, so at most one entry can match. Returns null for an
   * unmatched or null identifier: "SendMsg" gives null, while "sendMsg" gives
   * "transition_types_send_msg".
   */
  public static String getMessageByIdentifier(String typeIdentifier) {
    for (TransitionType type : TransitionType.values()) {
      if (type.getTypeIdentifier().equals(typeIdentifier)) {
        return type.getMessage();
      }
    }

    return null;
  }

}
