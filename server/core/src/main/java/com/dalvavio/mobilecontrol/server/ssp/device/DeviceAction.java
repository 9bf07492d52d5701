/*
 * Holds a single device action id. The constants give the known ids, and getName turns the stored
 * id into a display name by using it as a localized message key.
 */
package com.dalvavio.mobilecontrol.server.ssp.device;

import com.dalvavio.mobilecontrol.server.ssp.util.Utilities;

public class DeviceAction {

	/**
	 * Each constant is also the message key that getName looks up, so every id needs a matching
	 * localized entry.
	 */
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
	public static final String ACTION_RECONFIGURE_SMC_APP = "action_reconfigure_smc_app";

	private String actionId;

	/**
	 * The id is stored without checks, so the constructor accepts any string.
	 */
	public DeviceAction(String actionId) {
		this.actionId = actionId;
	}

	public String getId() {
		return actionId;
	}

	public String getName() {
		return Utilities.getLocalizedMessage(actionId);
	}
}
