/*
 * Lists the stages of a central export job, each paired with a message id;
 * CentralExportDAO.saveFinal sets FINISHED when a job completes.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

/**
 * Export job states
 */
public enum CentralExportProgressState {

    NOT_STARTED("central_export_not_started"),

    STARTED("central_export_started"),

    PROFILES_DONE("central_export_profiles_done"),

    APPGROUPS_DONE("central_export_app_groups_done"),

    FINISHED("central_export_finished"),

    FAILED("central_export_failed"),

    UNKNOWN("central_export_unknown");

    /** Message id for localisation */
    private String message;

    private CentralExportProgressState(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
