/*
 * Builds the localized JSF dropdown options for the task view's type and status filters and holds
 * two fixed lists of status strings with membership checks. The type filter is assembled from
 * fixed entries, plus container entries when the customer has a Knox license, then sorted by label
 * with the blank-valued header entry kept first. The status filter keeps a fixed order. Every
 * label is looked up through Utilities.getLocalizedMessage when the method runs, and the only
 * shared state is the two unmodifiable lists.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskview;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.faces.model.SelectItem;

public class TaskviewUtilities {

	// No public constructor necessary
	private TaskviewUtilities() {}
	
	/**
	 * Returns a new array on each call, so it picks up the message texts in effect at call time
	 * and can differ per customer by the Knox check below.
	 */
	public static SelectItem[] getTransitionTypeFilterAsSelectItems(Customer customer) {

		List<SelectItem> transitionTypesFilterList = new ArrayList<>();
		
		// The header entry carries an empty value, and the comparator finds it again only by this
		// same localized label.
		transitionTypesFilterList.add(new SelectItem("", Utilities.getLocalizedMessage("general_tblhdr_type")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.decommission, Utilities.getLocalizedMessage("inv_devices_decommissionDevice")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.enroll, Utilities.getLocalizedMessage("transition_types_enroll")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.install_app, Utilities.getLocalizedMessage("transition_types_install_app")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.install_profile, Utilities.getLocalizedMessage("transition_types_install_profile")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.lock, Utilities.getLocalizedMessage("inv_devices_lock")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.send_msg, Utilities.getLocalizedMessage("transition_types_send_msg")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.sync, Utilities.getLocalizedMessage("transition_types_send_sync")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.taskbundle, Utilities.getLocalizedMessage("transition_types_send_taskbundle")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.uninstall_app, Utilities.getLocalizedMessage("transition_types_uninstall_app")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.uninstall_profile, Utilities.getLocalizedMessage("transition_types_uninstall_profile")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.unlock, Utilities.getLocalizedMessage("transition_types_send_unlock")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.wipe, Utilities.getLocalizedMessage("inv_devices_wipe")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.locate, Utilities.getLocalizedMessage("transition_types_locate")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.reset_app_protection_password, Utilities.getLocalizedMessage("transition_types_reset_app_protection_password")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.airplay, Utilities.getLocalizedMessage("transition_types_airplay")));
		transitionTypesFilterList.add(new SelectItem(TransitionType.schedule_os_update, Utilities.getLocalizedMessage("transition_types_schedule_os_update")));

		// With a Knox license four more entries are added, so the list grows from 18 to 22 items
		// before sorting.
		if (CustomerUtils.isKnoxLicenseAvailable(customer)) {
			transitionTypesFilterList.add(new SelectItem(TransitionType.container_lock, Utilities.getLocalizedMessage("transition_types_container_lock")));
			transitionTypesFilterList.add(new SelectItem(TransitionType.container_unlock, Utilities.getLocalizedMessage("transition_types_container_unlock")));
			transitionTypesFilterList.add(new SelectItem(TransitionType.container_reset_password, Utilities.getLocalizedMessage("transition_types_container_reset_password")));
			transitionTypesFilterList.add(new SelectItem(TransitionType.container_remove_all_settings, Utilities.getLocalizedMessage("transition_types_container_remove_all_settings")));
		}
		// Its position here has no effect, because the whole list is sorted afterwards.
		transitionTypesFilterList.add(new SelectItem(TransitionType.reconfigure_smc_app, Utilities.getLocalizedMessage("transition_types_reconfigure_smc_app")));

		// The "type" header entry stays first, the rest is sorted by label
		Collections.sort(transitionTypesFilterList, (first, second) -> {
			// This looks up the same key as the header entry, so both labels match whatever the
			// message lookup returns; it runs once per comparison.
			String typeLabel = Utilities.getLocalizedMessage("general_tblhdr_type");
			if (first.getLabel().equals(typeLabel)) {
				return -1;
			}
			if (second.getLabel().equals(typeLabel)) {
				return 1;
			} else {
				// String.compareTo is case-sensitive and compares character codes. For example,
				// "Wipe" sorts before "lock" because 'W' (87) is less than 'l' (108).
				return first.getLabel().compareTo(second.getLabel());
			}
		});
		
		// The array is sized to the list, so toArray fills it directly, with the header entry
		// first.
		return transitionTypesFilterList.toArray(new SelectItem[transitionTypesFilterList.size()]);
	}
	
	
	/**
	 * Unlike the type filter, these options are not sorted. They stay in the order written, with
	 * the blank-valued status header first and the states following from scheduled through failed.
	 */
	public static SelectItem[] getTransitionStateFilterAsSelectItems() {
		
		return new SelectItem[] {
			new SelectItem("", Utilities.getLocalizedMessage("general_tblhdr_status")),
			new SelectItem(TaskviewBean.TRANSITION_STATE_SCHEDULED, Utilities.getLocalizedMessage("transition_states_scheduled")),
			new SelectItem(TaskviewBean.TRANSITION_STATE_INPROGRESS, Utilities.getLocalizedMessage("transition_states_inprogress")),
			new SelectItem(TaskviewBean.TRANSITION_STATE_SUCCESSFUL, Utilities.getLocalizedMessage("transition_states_resultreceivedsucc")),
			new SelectItem(TaskviewBean.TRANSITION_STATE_SKIPPED, Utilities.getLocalizedMessage("transition_states_skipped")),
			new SelectItem(TaskviewBean.TRANSITION_STATE_FAILED, Utilities.getLocalizedMessage("transition_states_completelyfailed"))
			};
		
	}

	
	/**
	 * The entries are all lowercase, and callers must match them exactly because List.contains
	 * uses String.equals. Any attempt to modify the list throws UnsupportedOperationException.
	 */
	public static final List<String> INSTALL_APP_STATUS_LIST = Collections.unmodifiableList(Arrays.asList(
			"needsredemption",
			"redeeming",
			"prompting",
			"promptingforlogin",
			"installing",
			"validatingpurchase",
			"managed",
			"managedbutuninstalled",
			"promptingforupdate",
			"promptingforupdatelogin",
			"promptingformanagement",
			"updating",
			"validatingupdate",
			"unknown",
			"userinstalledapp",
			"userrejected",
			"updaterejected",
			"managementrejected",
			"failed",
			"queued"
	));

	/**
	 * These entries use mixed-case names, so a status such as "idle" in lowercase would not be
	 * found here.
	 */
	public static final List<String> SCHEDULE_OS_STATUS_LIST = Collections.unmodifiableList(Arrays.asList(
			"Idle",
			"Downloading",
			"DownloadFailed",
			"DownloadRequiresComputer",
			"DownloadInsufficientSpace",
			"DownloadInsufficientPower",
			"DownloadInsufficientNetwork",
			"Installing",
			"InstallInsufficientSpace",
			"InstallInsufficientPower",
			"InstallPhoneCallInProgress",
			"InstallFailed"
	));

	/**
	 * This is true only for an exact, case-sensitive match with one of the 12 entries, and null
	 * gives false.
	 */
	public static boolean scheduleOsStausIsKnown(String scheduleOsUpdateStatus) {
		return SCHEDULE_OS_STATUS_LIST.contains(scheduleOsUpdateStatus);
	}

	/**
	 * This is true only for an exact lowercase match with one of the 20 entries, so "Failed" is
	 * unknown while "failed" is known.
	 */
	public static boolean installAppStausIsKnown(String installAppStatus) {
		return INSTALL_APP_STATUS_LIST.contains(installAppStatus);
	}

}
