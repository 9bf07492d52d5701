/*
 * States a central import can be in, each paired with a fixed string that getMessage returns.
 * CentralImport stores the state by ordinal, so the order of these constants must not change.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

public enum CentralImportProgressState {

  FILE_NOT_UPLOADED("central_import_file_not_uploaded"),
  FILE_UPLOADED("central_import_file_uploaded"),
  MESSAGE_SENT("central_import_message_sent"),
  STARTED("central_import_started"),
  PROFILES_DONE("central_import_profiles_done"),
  APPGROUPS_DONE("central_import_app_groups_done"),
  FINISHED("central_import_finished"),
  FAILED("central_import_failed"),
  FAILED_TO_RESOLVE_USER_GROUPS("central_import_failed_to_resolve_user_groups"),
  UNKNOWN("central_import_unknown");

  private String message;

  CentralImportProgressState(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

}
