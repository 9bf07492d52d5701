/*
 * Defines the known device action identifiers as string constants and wraps one identifier per
 * instance. The constructor sets the identifier once and getId returns it. Nothing checks that a
 * passed id matches one of the constants, so any string, including null, is accepted.
 */
package com.dalvavio.mobilecontrol.server.commons.user;

public class DeviceAction {
    public static final String ACTION_DEFAULT = "action_default";
    public static final String ACTION_DECOMMISSION = "action_decommission";
    public static final String ACTION_SYNC = "action_sync";
    public static final String ACTION_LOCK = "action_lock";
    public static final String ACTION_UNLOCK = "action_unlock";
    public static final String ACTION_LOCATE = "action_locate";
    public static final String ACTION_RECONFIGURE = "action_reconfigure";
    public static final String ACTION_SHOW_VIOLATIONS = "action_show_violations";
    public static final String ACTION_DELETE = "action_delete";
    public static final String ACTION_RESET_APP_PROTECTION = "action_reset_app_protection";
    public static final String ACTION_RESET_SME = "action_reset_sme";
    public static final String ACTION_WIPE = "action_wipe";
    public static final String ACTION_WIPE_AFW = "action_wipe_afw";
    public static final String ACTION_RECONFIGURE_SMC_APP = "action_reconfigure_smc_app";
    public static final String ACTION_RESUME_ENROLLMENT = "action_resume_enrollment";
    public static final String ACTION_RESUME_SMC_APP_RECONFIGURATION = "action_resume_smc_app_reconfiguration";

    /**
     * Identifier of this action, normally one of the ACTION_ values; it has no setter, so it never
     * changes after construction.
     */
    private String id;

    public DeviceAction(String id) {
        this.id = id;
    }

    /**
     * Get action id
     *
     * @return action id
     */
    public String getId() {
        return id;
    }

}
