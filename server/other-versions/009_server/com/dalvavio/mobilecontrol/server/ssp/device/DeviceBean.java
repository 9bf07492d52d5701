/*
 * A view-scoped JSF bean that lists the signed-in user's devices, caches per-device data in maps
 * keyed by device id, and runs the device actions the user picks on the page. init loads the
 * devices, then fills the cached data (transitions, compliance violations, locations, Windows
 * Phone passcodes, whether SSP state is SELFPROVISIONING_FAILED), then builds each device's action
 * list; that order matters because building the actions reads the failure flags. onPerformAction
 * records the clicked device and row through setCurrentIdentifier, then either runs an action at
 * once or opens a confirm dialog whose onConfirm handler later acts on the stored currentDeviceId.
 * Each action handler first checks that the action is enabled in sspUserBean and that the id is in
 * userDeviceIds. onPollRefresh reloads everything and rebuilds a device's action list only when
 * its managed state or failure flag changed since the previous pass.
 */
package com.dalvavio.mobilecontrol.server.ssp.device;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.EASState;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.device.SMEState;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.ssp.util.SspUserBean;
import com.dalvavio.mobilecontrol.server.ssp.util.Utilities;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.DeviceLocationTools;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.AndroidProfileUtils;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.transition.TransitionService;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.context.RequestContext;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Exposed to EL as "deviceBean" and kept for the life of the view, so the cached maps and
 * currentDeviceId survive across the Ajax requests of one page; view-scoped beans must be
 * Serializable.
 */
@Named(value = "deviceBean")
@ViewScoped
public class DeviceBean implements Serializable {

	private static final long	serialVersionUID							= -8881521991916757955L;

	/**
	 * Fragments joined into the audit log lines written by the action handlers, giving "... by
	 * user <name> of customer <customer> for device with id <id>".
	 */
	private static final String	FOR_DEVICE_WITH_ID							= " for device with id ";

	private static final String	OF_CUSTOMER									= " of customer ";

	/**
	 * Suffix appended to fieldToUpdate to address one row's action table in a partial update, e.g.
	 * "indexForm:3" + ":actionTable".
	 */
	private static final String	ACTION_TABLE_ID								= ":actionTable";
	/**
	 * Attribute names read from the clicked component in setCurrentIdentifier, onShowViolations
	 * and onPerformAction.
	 */
	private static final String	CURRENT_ROW									= "currentRow";
	private static final String	DEVICE_ID									= "deviceId";
	/**
	 * Message key passed to Utilities.addMessageToContext as both summary and detail whenever an
	 * action fails.
	 */
	private static final String	GENERAL_ERROR								= "general_error";

	/**
	 * Client script run through RequestContext.execute to open the generic confirmation dialog
	 * after an immediate action.
	 */
	private static final String	CONFIRM_DIALOG_MODAL						= "jQuery('#dialogShowConfirm').modal()";

	/**
	 * Client script that hides the #dialogShowTasks dialog and calls enableButtons(); shared by
	 * the task delete and clear handlers.
	 */
	private static final String	SHOW_TASKS_DIALOG_AND_ENABLE_BUTTONS		= "jQuery('#dialogShowTasks').modal('hide'); enableButtons();";

	private static final String	USER										= "user ";

	/**
	 * Repeater id used by onPollRefresh to address one row's combo box as
	 * "deviceRepeater:<index>:comboBox".
	 */
	private static final String	DEVICE_REPEATER_ID							= "deviceRepeater";
	private static final String	DEVICE_ERRORS_ID							= ":deviceErrors";

	/**
	 * Persistence access for devices; released in destroy.
	 */
	@Inject
	private DeviceService		deviceService;

	/**
	 * Lists, loads and deletes transitions (device tasks); released in destroy.
	 */
	@Inject
	private TransitionService	transitionService;

	/**
	 * Supplies the customer-specific AES key and the init vector that generateAndroidPasscode
	 * needs to decrypt profile payloads.
	 */
	@Inject
	private MdmSystemConfiguration mdmSystemConfiguration;

	/**
	 * Holds which actions the SSP configuration enables, plus the wizard and SMC-app hand-over
	 * state that the redirecting actions set.
	 */
	@Inject
	private SspUserBean			sspUserBean;

	/**
	 * Current user, user id and customer name for the device count and the audit log lines.
	 */
	@Inject
	private SessionInformation	sessionInfo;

	@Inject
	private Logger				logger;

	/**
	 * Devices of the current user from deviceService.devicesOfUser; every per-device map below is
	 * filled by iterating this list.
	 */
	private List<Device>		devices;

	/**
	 * Actions offered per device id; rebuilt for all devices by refreshDeviceActions and for
	 * changed devices only by onPollRefresh.
	 */
	private Map<Long, List<DeviceAction>> deviceActions;
	/**
	 * Windows Phone passcode and its reset time, taken from device properties; entries are written
	 * only for Windows Phone devices, and the refresh does not clear these two maps.
	 */
	private Map<Long, String>	wpPasscodeForDevice;
	private Map<Long, Date>		wpPasscodeDateForDevice;
	/**
	 * Transitions per device after refreshDeviceTransitions has filtered out admin/system
	 * task-bundle tasks and finished admin, system and task-bundle transitions.
	 */
	private Map<Long, List<Transition>> deviceTransitions;
	private Map<Long, List<ComplianceViolation>> deviceComplianceViolations;
	private Map<Long, DeviceLocation> deviceLocations;
	/**
	 * True when the device's SSP state is SELFPROVISIONING_FAILED. Every id in userDeviceIds has
	 * an entry, because both are written in the same pass after the device loads.
	 */
	private Map<Long, Boolean>	deviceAdminBundleFailed;
	/**
	 * Snapshots from the previous pass, compared in onPollRefresh to detect a change of managed
	 * state or failure flag.
	 */
	private Map<Long, Boolean> deviceManagedLastIteration;
	private Map<Long, Boolean> deviceAdminBundleFailedLastIteration;
	/**
	 * Number of SSP-created, non-task-bundle transitions left per device after filtering.
	 */
	private Map<Long, Integer> userTransitionCountOfDevice;
	/**
	 * Whether a device has a finished (clearable) or an unfinished (abortable) SSP transition;
	 * both start false on each transition refresh.
	 */
	private Map<Long, Boolean> userTransitionOfDeviceClearable;
	private Map<Long, Boolean> userTransitionOfDeviceAbortable;
	/**
	 * Ids of devices that loaded in the last refresh; every action and dialog handler rejects a
	 * device id that is not in this set.
	 */
	private Set<Long> userDeviceIds;

	/**
	 * Android passcode generated by generateAndroidPasscode, kept until the user confirms it in
	 * onConfirmAndroidUnlock; actionUnlock clears it in its finally block.
	 */
	private String				tempPassword;

	/**
	 * Client-id prefix "<form>:<row>" built by setCurrentIdentifier; the suffixes ACTION_TABLE_ID
	 * and DEVICE_ERRORS_ID are appended for partial updates.
	 */
	private String				fieldToUpdate;

	/**
	 * Device the open dialog or pending confirmation refers to; set from the clicked component and
	 * reset to null when the id is not one of the user's.
	 */
	private Long				currentDeviceId;
	private String				currentRow;
	/**
	 * Device count seen last, compared by refreshDevices to decide whether the page must be
	 * reloaded.
	 */
	private int deviceCount;

	/**
	 * Runs once per view: creates the maps, then loads devices, cached data and action lists in
	 * that order.
	 */
	@PostConstruct
	public void init() {
		logger.debug("init()");

		deviceManagedLastIteration = new HashMap<>();
		deviceAdminBundleFailedLastIteration = new HashMap<>();
		userTransitionCountOfDevice = new HashMap<>();
		wpPasscodeForDevice = new HashMap<>();
		wpPasscodeDateForDevice = new HashMap<>();
		deviceTransitions = new HashMap<>();
		deviceComplianceViolations = new HashMap<>();
		deviceLocations = new HashMap<>();
		deviceAdminBundleFailed = new HashMap<>();
		userTransitionOfDeviceClearable = new HashMap<>();
		userTransitionOfDeviceAbortable = new HashMap<>();
		userDeviceIds = new HashSet<>();
		deviceActions = new HashMap<>();


		// Refreshed before the user id is read so the count and device list belong to the current
		// session user.
		sessionInfo.refresh();
		// Set before refreshDevices so that the first refresh sees an unchanged count and does not
		// redirect.
		deviceCount = deviceService.countDevicesOfUser(sessionInfo.getUserId());
		refreshDevices();

		// Must run before refreshDeviceActions, which reads deviceAdminBundleFailed through
		// createActionListOfDevice.
		refreshDeviceSpecificData();

		refreshDeviceActions();

	}

	@PreDestroy
	public void destroy() {
		// Releases the services' resources when the view is discarded.
		deviceService.destroy();
		transitionService.destroy();
	}

	/**
	 * Rebuilds every device's action list and stores the managed and failure snapshots that
	 * onPollRefresh compares against.
	 */
	private void refreshDeviceActions() {

		logger.debug("refreshDeviceActions()");

		deviceActions.clear();
		for (Device device : devices) {

			deviceActions.put(device.getDeviceId(), createActionListOfDevice(device.getDeviceId()));

			deviceManagedLastIteration.put(device.getDeviceId(), isManaged(device));
			deviceAdminBundleFailedLastIteration.put(device.getDeviceId(), deviceAdminBundleFailed.get(device.getDeviceId()));
		}

	}

	/**
	 * Reloads each device through deviceService.get and recomputes its cached data; a device that
	 * fails to load is logged and skipped, so it stays out of userDeviceIds and no action is
	 * accepted for it.
	 */
	private void refreshDeviceSpecificData() {

		logger.debug("refreshDeviceSpecificData()");


		// Cleared first so devices no longer in the list leave no stale violations, locations,
		// flags or ids behind.
		deviceComplianceViolations.clear();
		deviceLocations.clear();
		deviceAdminBundleFailed.clear();
		userDeviceIds.clear();

		for (Device device : devices) {

			Device lazyDevice;
			try {
				lazyDevice = deviceService.get(device.getDeviceId());
			} catch (Exception e) {
				logger.debug(e);
				logger.error("could not load device with id " + device.getDeviceId() + ": " + e.getMessage());
				continue;
			}

			userDeviceIds.add(device.getDeviceId());

			// Windows Phone devices carry the reset passcode and its time as properties; the time
			// uses the pattern yyyy-MM-dd HH:mm:ss.
			if (device.getOs().isWinPhonePlatform()) {

				String wpUnlockPasscode;

				String tmp = lazyDevice.getPropertyValue("Passcode reset to");

				wpUnlockPasscode = tmp;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date wpPasscodeDate = null;
				try {
					String toParse = lazyDevice.getPropertyValue("Passcode reset at");
					// A missing property leaves the date null; an unparsable one is logged and
					// also stored as null.
					if (toParse != null) {
						wpPasscodeDate = sdf.parse(toParse);
					}
				} catch (ParseException e) {
					logger.error(e);
				}
				wpPasscodeForDevice.put(device.getDeviceId(), wpUnlockPasscode);
				wpPasscodeDateForDevice.put(device.getDeviceId(), wpPasscodeDate);
			}

			// Copies the violations into a new list held by this bean.
			List<ComplianceViolation> violationList = new ArrayList<>();

			for (ComplianceViolation violation : lazyDevice.getComplianceViolations()) {
				violationList.add(violation);
			}

			deviceComplianceViolations.put(lazyDevice.getDeviceId(), violationList);

			// A DeviceLocation is stored for every loaded device, but its fields are set only when
			// URL, date and accuracy are all known; otherwise the URL stays null and
			// isDeviceLocationAvailable reports false.
			final DeviceLocation deviceLocation = new DeviceLocation();

			final Date locationDate = DeviceLocationTools.getLocationDate(lazyDevice);
			final String locationUrl = DeviceLocationTools.getUrlForLocation(lazyDevice);
			final String locationAccuracy = DeviceLocationTools.getLocationAccuracy(lazyDevice);

			if ((locationUrl != null) && (locationDate != null) && (locationAccuracy != null)) {
				deviceLocation.setUrl(locationUrl);
				deviceLocation.setDate(locationDate);
				deviceLocation.setAccuracy(locationAccuracy);
			}

			deviceLocations.put(device.getDeviceId(), deviceLocation);

			// Any state other than SELFPROVISIONING_FAILED, including null, counts as OK; the
			// stored flag is the inverse.
			boolean sspStateOk = device.getSspState() == null || !SSPState.SELFPROVISIONING_FAILED.equals(device.getSspState());

			deviceAdminBundleFailed.put(device.getDeviceId(), !sspStateOk);

			refreshDeviceTransitions(device.getDeviceId());

		}
	}

	/**
	 * Loads a device's transitions, removes those the user should not see, and records the count
	 * and the clearable/abortable flags of the SSP-created ones. Example: an admin wipe at status
	 * 100, an SSP sync at status 100 and an SSP lock at any other status leave the two SSP ones,
	 * with count 2 and both flags true.
	 */
	private void refreshDeviceTransitions(Long deviceId) {

		List<Transition> tlist = transitionService.list(deviceId);

		int userTransitionCount = 0;
		final Iterator<Transition> transitionIterator = tlist.iterator();

		// Reset before the scan so a device with no SSP transitions ends with both flags false.
		userTransitionOfDeviceClearable.put(deviceId, false);
		userTransitionOfDeviceAbortable.put(deviceId, false);

		while (transitionIterator.hasNext()){

			final Transition t = transitionIterator.next();
			boolean remove = false;

			// if task bundle task

			remove |= isTransitionOfAdminOrSystem(t) && isTransitionTaskBundleTask(t) && !isTransitionTaskBundle(t);
			// Removes admin/system task-bundle tasks, finished admin/system transitions, and any
			// finished task bundle; "finished" means status 100 or -3.
			remove |= isTransitionOfAdminOrSystem(t) && isTransitionFinished(t);

			// also remove finished task bundle transitions

			remove |= isTransitionTaskBundle(t) && isTransitionFinished(t);

			if (remove) {
				transitionIterator.remove();
			} else {

				// Only SSP-created, non-task-bundle transitions are counted; finished ones make
				// the list clearable, any other status makes it abortable.
				if (!isTransitionTaskBundle(t) && isTransitionOfSsp(t)) {

					if (isTransitionFinished(t)) {
						userTransitionOfDeviceClearable.put(deviceId, true);
					} else {
						userTransitionOfDeviceAbortable.put(deviceId, true);
					}
					userTransitionCount ++;

				}

			}

		}

		userTransitionCountOfDevice.put(deviceId, userTransitionCount);
		deviceTransitions.put(deviceId, tlist);

	}

	/**
	 * Adds the actions that need a managed device whose SSP state has not failed; each needs its
	 * sspUserBean flag plus platform rules, and the list order follows the order of these checks.
	 */
	private void addActionsManagedBundleSuccess(List<DeviceAction> tempDeviceActions, Device lazyDevice) {

		// Locate also needs the device property locateAllowed to parse as true.
		if (sspUserBean.isLocateDeviceConfigured() && BooleanParser.isValueTrue(lazyDevice.getPropertyValue("locateAllowed")) && !lazyDevice.getOs().isWinDesktopPlatform()) {
			tempDeviceActions.add(new DeviceAction("action_locate"));
		}

		if (sspUserBean.isLockDeviceConfigured() && isWinPhone81OrHigherOrOtherPlatform(lazyDevice) && !lazyDevice.getOs().isWinDesktopPlatform()) {
			tempDeviceActions.add(new DeviceAction("action_lock"));
		}

		if (sspUserBean.isReconfigureSMCAppConfigured() && !lazyDevice.getOs().isAndroidPlatform() && !lazyDevice.getOs().isWinDesktopPlatform()) {
			tempDeviceActions.add(new DeviceAction("action_reconfigure_smc_app"));
		}

		if (sspUserBean.isResetAppProtectionPwdConfigured() && lazyDevice.getOs().isAndroidPlatform() && !lazyDevice.getOs().isWinDesktopPlatform()) {
			tempDeviceActions.add(new DeviceAction("action_reset_app_protection"));
		}

		// SME reset needs the flag, an Android or iOS device, and either ssw_app.enrolled or
		// sse_app.enrolled parsing as true.
		boolean checkAction = sspUserBean.isResetSmePwdConfigured();
		checkAction &= (lazyDevice.getOs().isAndroidPlatform() || lazyDevice.getOs().isIosPlatform());
		checkAction &= (BooleanParser.isValueTrue(lazyDevice.getPropertyValue("ssw_app.enrolled")) || BooleanParser.isValueTrue(lazyDevice.getPropertyValue("sse_app.enrolled")));

		if (checkAction) {
			tempDeviceActions.add(new DeviceAction("action_reset_sme"));
		}

		if (sspUserBean.isSyncDeviceConfigured()) {
			tempDeviceActions.add(new DeviceAction("action_sync"));
		}

		if (sspUserBean.isUnlockDeviceConfigured() && isWinPhone81OrHigherOrOtherPlatform(lazyDevice) && !lazyDevice.getOs().isWinDesktopPlatform()) {
			tempDeviceActions.add(new DeviceAction("action_unlock"));
		}

		if (sspUserBean.isWipeDeviceConfigured()) {
			tempDeviceActions.add(new DeviceAction("action_wipe"));
		}


	}

	/**
	 * Builds the action list for one device; an empty list is returned when sspUserBean reports no
	 * actions available.
	 */
	private List<DeviceAction> createActionListOfDevice(Long deviceId) {

		logger.debug("createActionListOfDevice()");

		List<DeviceAction> tempDeviceActions = new ArrayList<>();

		// implicitly load device

		Device lazyDevice = deviceService.get(deviceId);

		if (!sspUserBean.isActionAvailable()) {
			return tempDeviceActions;
		}

		// Decommission is offered only for managed devices and delete only for unmanaged ones, so
		// at most one of the two appears.
		if (sspUserBean.isDecommissionDeviceConfigured() && lazyDevice.getManagedState().equals(ManagedState.managed)) {
			tempDeviceActions.add(new DeviceAction("action_decommission"));
		}

		if (sspUserBean.isDeleteDeviceConfigured() && !lazyDevice.getManagedState().equals(ManagedState.managed)) {
			tempDeviceActions.add(new DeviceAction("action_delete"));
		}

		// Reconfigure needs both the corporate and the personal id of the device's platform to be
		// set, that is neither null nor -1; any platform other than Android, iOS and Windows Phone
		// uses the Windows desktop profile ids.
		boolean reconfigurePossible = false;

		if (lazyDevice.getOs().isAndroidPlatform()) {
			reconfigurePossible = (sspUserBean.getCurrentSspConfig().getAndroidTaskBundleIdCorporate() != null) &&
					(sspUserBean.getCurrentSspConfig().getAndroidTaskBundleIdCorporate() != -1) &&
					(sspUserBean.getCurrentSspConfig().getAndroidTaskBundleIdPersonal() != null) &&
					(sspUserBean.getCurrentSspConfig().getAndroidTaskBundleIdPersonal() != -1);
		} else if (lazyDevice.getOs().isIosPlatform()) {
			reconfigurePossible = (sspUserBean.getCurrentSspConfig().getIosTaskBundleIdCorporate() != null) &&
					(sspUserBean.getCurrentSspConfig().getIosTaskBundleIdCorporate() != -1) &&
					(sspUserBean.getCurrentSspConfig().getIosTaskBundleIdPersonal() != null) &&
					(sspUserBean.getCurrentSspConfig().getIosTaskBundleIdPersonal() != -1);
		} else if (lazyDevice.getOs().isWinPhonePlatform()) {
			reconfigurePossible = (sspUserBean.getCurrentSspConfig().getWinPhoneProfileIdCorporate() != null) &&
					(sspUserBean.getCurrentSspConfig().getWinPhoneProfileIdCorporate() != -1) &&
					(sspUserBean.getCurrentSspConfig().getWinPhoneProfileIdPersonal() != null) &&
					(sspUserBean.getCurrentSspConfig().getWinPhoneProfileIdPersonal() != -1);
		} else {
			reconfigurePossible = (sspUserBean.getCurrentSspConfig().getWinDesktopProfileIdCorporate() != null) &&
					(sspUserBean.getCurrentSspConfig().getWinDesktopProfileIdCorporate() != -1) &&
					(sspUserBean.getCurrentSspConfig().getWinDesktopProfileIdPersonal() != null) &&
					(sspUserBean.getCurrentSspConfig().getWinDesktopProfileIdPersonal() != -1);
		}

		if (sspUserBean.isReconfigureDeviceConfigured() && reconfigurePossible) {
			tempDeviceActions.add(new DeviceAction("action_reconfigure"));
		}

		// The unboxing here needs an entry in deviceAdminBundleFailed, which
		// refreshDeviceSpecificData writes for each device it could load.
		if (lazyDevice.getManagedState().equals(ManagedState.managed) && !deviceAdminBundleFailed.get(lazyDevice.getDeviceId())) {

			addActionsManagedBundleSuccess(tempDeviceActions, lazyDevice);

		}

		return tempDeviceActions;

	}

	/**
	 * True for Android and iOS, and for Windows Phone unless the version starts with "8.0"
	 * ("8.0.1" gives false, "8.1" and "10.0" give true); every other platform gives false.
	 */
	private static boolean isWinPhone81OrHigherOrOtherPlatform(Device device) {

		if (device.getOs().isAndroidPlatform() || device.getOs().isIosPlatform()) {
			return true;
		} else if (device.getOs().isWinPhonePlatform() && !device.getOs().getVersion().startsWith("8.0")) {
			return true;
		} else {
			return false;
		}

	}

	/*
	 *
	 * Show confirmation dialog on transition status change methods
	 *
	 */

	/**
	 * Executed by Decommission confirm dialog ok button
	 */
	public void onConfirmDecommission() {

		logger.debug("onConfirmDecommission()");

		actionDecommission(currentDeviceId);

		RequestContext.getCurrentInstance().execute("jQuery('#confirmDecommission').modal('hide'); enableButtons();");

	}

	/**
	 * Executed by Wipe confirm dialog ok button
	 */
	public void onConfirmWipe() {

		logger.debug("onConfirmWipe()");

		actionWipe(currentDeviceId);

		RequestContext.getCurrentInstance().execute("jQuery('#confirmWipe').modal('hide'); enableButtons();");

	}

	/**
	 * Executed by Delete confirm dialog ok button
	 * @throws IOException
	 */
	public void onConfirmDelete() throws IOException {

		logger.debug("onConfirmDelete()");

		if (actionDelete(currentDeviceId)) {
			FacesContext.getCurrentInstance().getExternalContext().redirect("/content/index.xhtml");
		}
		RequestContext.getCurrentInstance().execute("jQuery('#confirmDelete').modal('hide'); enableButtons();");

	}

	/**
	 * Closes the dialog before acting, because a successful reconfiguration redirects to the
	 * wizard.
	 */
	public void onConfirmReconfiguration() {

		logger.debug("onConfirmReconfiguration()");

		RequestContext.getCurrentInstance().execute("jQuery('#confirmReconfiguration').modal('hide'); enableButtons();");

		actionReconfiguration(currentDeviceId);

	}

	/**
	 * The dialog is not closed here; actionReconfigureSmcApp redirects on success and closes it
	 * itself on failure.
	 */
	public void onConfirmReconfigureSmcApp() {

		logger.debug("onConfirmReconfigureSmcApp()");

		actionReconfigureSmcApp(currentDeviceId);

	}

	/*
	 * Android unlock implicitly has enable button trigger
	 */
	public void onConfirmAndroidUnlock() {

		logger.debug("onConfirmAndroidUnlock()");

		actionUnlock(currentDeviceId, tempPassword);

		RequestContext.getCurrentInstance().execute("jQuery('#dialogShowNewPassword').modal('hide'); jQuery('#dialogShowConfirm').modal(); enableButtons();");

	}

	/*
	 * End of show confirmation dialog methods
	 */

	private void actionReconfiguration(Long deviceId) {

		logger.debug("actionReconfiguration()");

		if (!sspUserBean.isReconfigureDeviceConfigured() || !userDeviceIds.contains(deviceId)) {
			return;
		}

		try {

			final List<Transition> transitionList = transitionService.list(deviceId);

			deleteTransitions(transitionList);

			final Device toBeChanged = deviceService.get(deviceId);

			if (toBeChanged.getManagedState().equals(ManagedState.managed)) {
				deviceService.decommissionDeviceNow(deviceId);
				toBeChanged.setSspState(SSPState.SELFPROVISIONING_DECOMMISSIONED);
				deviceService.save(toBeChanged);
				logger.info("decommission task created by user " + sessionInfo.getUserName() + OF_CUSTOMER + sessionInfo.getCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
			}

			sspUserBean.setDeviceIdForWizard(deviceId);
			sspUserBean.setReconfigureDevice(true);
			FacesContext.getCurrentInstance().getExternalContext().redirect("/content/registerDevice/wizard.xhtml");

			logger.info("device will be decommissioned soon and is ready for reconfiguration " + toBeChanged);

		} catch (Exception e) {

			// On any failure the wizard hand-over values are reset so the wizard does not open in
			// reconfigure mode for this device.
			sspUserBean.setDeviceIdForWizard(null);
			sspUserBean.setReconfigureDevice(false);
			Utilities.addMessageToContext(null, GENERAL_ERROR, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);

			RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);

			logger.error(e);

		}

	}

	/**
	 * Deletes one pending SSP reconfigure_smc_app transition, creates a new one, stores the device
	 * id for the instructions page and redirects to it.
	 */
	private void actionReconfigureSmcApp(Long deviceId) {

		logger.debug("actionReconfigureSmcApp()");

		if (!sspUserBean.isReconfigureSMCAppConfigured() || !userDeviceIds.contains(deviceId)) {
			return;
		}

		try {

			final List<Transition> transitionList = transitionService.list(deviceId);

			for (Transition t : transitionList) {
				// Pending means status neither -3 nor 100; only the first match is deleted, and it
				// is reloaded by id so the entity passed to delete is freshly loaded.
				if (t.getTransitionType().equals(TransitionType.reconfigure_smc_app) && isTransitionOfSsp(t) && !t.getStatus().equals(-3) && !t.getStatus().equals(100)) {
					final Transition tmp = transitionService.get(t.getTransitionId());
					transitionService.delete(tmp);
					break;
				}
			}

			deviceService.reconfigureSmcAppForDeviceNow(deviceId);
			sspUserBean.setDeviceIdForReconfigureSmcApp(deviceId);
			FacesContext.getCurrentInstance().getExternalContext().redirect("/content/reconfigureSmcApp/instructions.xhtml");

			logger.info("SMC app reconfiguration task created by user " + sessionInfo.getUserName() + OF_CUSTOMER + sessionInfo.getCustomerName() + FOR_DEVICE_WITH_ID + deviceId);

		} catch (Exception e) {

			sspUserBean.setDeviceIdForReconfigureSmcApp(null);

			RequestContext.getCurrentInstance().execute("jQuery('#confirmReconfigureSmcApp').modal('hide'); enableButtons();");

			logger.error("SMC app reconfiguration failed for device with id " + deviceId, e);

		}

	}

	/**
	 * Creates the decommission task, then loads the device and marks its SSP state as
	 * decommissioned, and refreshes the row's task list and action table.
	 */
	private void actionDecommission(Long deviceId) {

		logger.debug("actionDecommission()");

		if (!sspUserBean.isDecommissionDeviceConfigured() || !userDeviceIds.contains(deviceId)) {
			return;
		}

		try {
			deviceService.decommissionDeviceNow(deviceId);
			final Device toBeChanged = deviceService.get(deviceId);

			toBeChanged.setSspState(SSPState.SELFPROVISIONING_DECOMMISSIONED);
			deviceService.save(toBeChanged);

			logger.info("decommission task created by user " + sessionInfo.getUserName() + OF_CUSTOMER + sessionInfo.getCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
			refreshDeviceTransitions(deviceId);
			RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
		} catch (Exception e) {
			Utilities.addMessageToContext(null, GENERAL_ERROR, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
			logger.error("could not create decommission transition for " + deviceId, e);
			RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
		}

	}

	private void actionWipe(Long deviceId) {

		logger.debug("actionWipe()");

		// userDeviceIds is checked first, so the failure flag is unboxed only for ids that have an
		// entry; a device whose SSP state failed gets no wipe.
		if (!sspUserBean.isWipeDeviceConfigured() || (!userDeviceIds.contains(deviceId) || deviceAdminBundleFailed.get(deviceId))) {
			return;
		}

		try {
			deviceService.wipeDeviceNow(deviceId);
			logger.info("wipe task created by user " + sessionInfo.getUserName() + OF_CUSTOMER + sessionInfo.getCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
			refreshDeviceTransitions(deviceId);
			RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
		} catch (Exception e) {
			Utilities.addMessageToContext(null, GENERAL_ERROR, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
			logger.error("could not create wipe transition for " + deviceId, e);
			RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
		}

	}

	/**
	 * Returns true only when the device was deleted, which tells onConfirmDelete to redirect;
	 * every refusal or failure returns false.
	 */
	private boolean actionDelete(Long deviceId) {

		logger.debug("actionDelete()");

		if (sspUserBean.isDeleteDeviceConfigured() && userDeviceIds.contains(deviceId)) {
			try {
				final List<Transition> transitionList = transitionService.list(currentDeviceId);

				deleteTransitions(transitionList);
				deviceService.delete(deviceService.get(deviceId));

				logger.info("device with id " + deviceId + " deleted by user " + sessionInfo.getUserName() + OF_CUSTOMER + sessionInfo.getCustomerName());

				return true;

			} catch (Exception e) {
				logger.error("failed to delete device with id " + deviceId, e);
				Utilities.addMessageToContext(null, GENERAL_ERROR, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
				RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
			}
		}
		return false;

	}

	/**
	 * Creates a locate task; currentDeviceId is the same id here because onPerformAction passes it
	 * in.
	 */
	private void actionLocate(Long deviceId) {

		logger.debug("actionLocate()");

		if (!sspUserBean.isLocateDeviceConfigured() || (!userDeviceIds.contains(deviceId) || deviceAdminBundleFailed.get(deviceId))) {
			return;
		}

		try {
			deviceService.locateDeviceNow(deviceId);
			logger.info("locate task created by user " + sessionInfo.getUserName() + OF_CUSTOMER + sessionInfo.getCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
			refreshDeviceTransitions(currentDeviceId);
			RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
		} catch (Exception e) {
			logger.error("failed to create locate transition for device with id " + deviceId, e);
			Utilities.addMessageToContext(null, GENERAL_ERROR, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
			RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
		}

	}

	private void actionLock(Long deviceId) {

		logger.debug("actionLock()");

		if (!sspUserBean.isLockDeviceConfigured() || (!userDeviceIds.contains(deviceId) || deviceAdminBundleFailed.get(deviceId))) {
			return;
		}

		try {
			// Lock is requested with two empty strings as its extra arguments.
			deviceService.lockDeviceNow(deviceId, "", "");
			logger.info("lock task created by user " + sessionInfo.getUserName() + OF_CUSTOMER + sessionInfo.getCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
			refreshDeviceTransitions(currentDeviceId);
			RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
		} catch (Exception e) {
			logger.error("failed to create lock transition for device with id " + deviceId, e);
			Utilities.addMessageToContext(null, GENERAL_ERROR, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
			RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
		}

	}

	private void actionResetAppProtectionPassword(Long deviceId) {

		logger.debug("actionResetAppProtectionPassword()");

		if (!sspUserBean.isResetAppProtectionPwdConfigured() || (!userDeviceIds.contains(deviceId) || deviceAdminBundleFailed.get(deviceId))) {
			return;
		}

		try {
			deviceService.resetAppProtectionPasswordNow(deviceId);
			logger.info("app protection password reset task created by user " + sessionInfo.getUserName() + OF_CUSTOMER + sessionInfo.getCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
			refreshDeviceTransitions(currentDeviceId);
			RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
		} catch (Exception e) {
			logger.error("failed to create app protection password reste transition for device with id " + deviceId, e);
			Utilities.addMessageToContext(null, GENERAL_ERROR, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
			RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
		}

	}

	/**
	 * Creates no task: it sets the server-side property "SME reset" to "1" on the device and saves
	 * it.
	 */
	private void actionResetSMEPassword(Long deviceId) {

		logger.debug("actionResetSMEPassword()");

		if (!sspUserBean.isResetSmePwdConfigured() || (!userDeviceIds.contains(deviceId) || deviceAdminBundleFailed.get(deviceId))) {
			return;
		}

		try {

			final Device tempDevice = deviceService.get(deviceId);
			tempDevice.setProperty("SME reset", "1", DevicePropertyType.server);
			deviceService.save(tempDevice);

			logger.info("SME password reset flag set by user " + sessionInfo.getUserName() + OF_CUSTOMER + sessionInfo.getCustomerName() + FOR_DEVICE_WITH_ID + deviceId);

			refreshDeviceTransitions(currentDeviceId);
			RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);

		} catch (Exception e) {
			logger.error("failed to set SME password reset flag for device with id " + deviceId, e);
			Utilities.addMessageToContext(null, GENERAL_ERROR, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
			RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
		}

	}

	private void actionSync(Long deviceId) {

		logger.debug("actionSync()");

		if (!sspUserBean.isSyncDeviceConfigured() || (!userDeviceIds.contains(deviceId) || deviceAdminBundleFailed.get(deviceId))) {
			return;
		}

		try {
			deviceService.syncDeviceNow(deviceId);
			logger.info("Sync task created by user " + sessionInfo.getUserName() + OF_CUSTOMER + sessionInfo.getCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
			refreshDeviceTransitions(currentDeviceId);
			RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
		} catch (Exception e) {
			logger.error("failed to create sync transition for device with id " + deviceId, e);
			Utilities.addMessageToContext(null, GENERAL_ERROR, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
			RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
		}

	}

	/**
	 * Removes the stored passcode properties from the loaded device, then requests the lock-code
	 * removal; newPassword is the generated Android passcode or null for other platforms.
	 */
	private void actionUnlock(Long deviceId, String newPassword) {

		logger.debug("actionUnlock()");

		if (!sspUserBean.isUnlockDeviceConfigured() || (!userDeviceIds.contains(deviceId) || deviceAdminBundleFailed.get(deviceId))) {
			return;
		}

		try {

			final Device tempDevice = deviceService.get(deviceId);
			tempDevice.removeProperty("Passcode reset at");
			tempDevice.removeProperty("Passcode reset to");
			deviceService.removeLockCodeNow(deviceId, newPassword);

			logger.info("unlock task created by user " + sessionInfo.getUserName() + OF_CUSTOMER + sessionInfo.getCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
			refreshDeviceTransitions(deviceId);
			RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);

		} catch (Exception e) {
			logger.error("failed to create unlock transition for device with id " + deviceId, e);
			Utilities.addMessageToContext(null, GENERAL_ERROR, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
			RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
			return;
		} finally {
			// Runs on success and on failure, so the generated passcode is not kept; a refusal at
			// the guard returns before the try and leaves it in place.
			tempPassword = null;
		}

		// Only reached on success; Windows Phone users are told the new passcode will appear
		// shortly, which refreshDeviceSpecificData later reads from the device properties.
		if (deviceService.get(deviceId).getOs().isWinPhonePlatform()) {
			Utilities.addMessageToContext(null, "action_unlock_wp_passcode_soon", "action_unlock_wp_passcode_soon", FacesMessage.SEVERITY_INFO);
			RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
		}

	}

	/**
	 * Unlike the other dialog handlers this reads only the device id, so fieldToUpdate keeps the
	 * row of the previous click.
	 */
	public void onShowViolations(ActionEvent ae) {

		logger.debug("onShowViolations()");

		if (sspUserBean.isShowViolationsConfigured()) {

			currentDeviceId = (Long) ae.getComponent().getAttributes().get(DEVICE_ID);
			if (userDeviceIds.contains(currentDeviceId)) {
				RequestContext.getCurrentInstance().execute("jQuery('#dialogShowViolations').modal()");
			} else {
				currentDeviceId = null;
			}

		}

	}

	public void onShowTasks(ActionEvent ae) {

		logger.debug("onShowTasks()");

		setCurrentIdentifier(ae);
		if (userDeviceIds.contains(currentDeviceId)) {
			RequestContext.getCurrentInstance().execute("jQuery('#dialogShowTasks').modal()");
		} else {
			currentDeviceId = null;
		}

	}

	public void onShowWpCode(ActionEvent ae) {

		logger.debug("onShowWpCode()");

		setCurrentIdentifier(ae);
		if (userDeviceIds.contains(currentDeviceId)) {
			RequestContext.getCurrentInstance().execute("jQuery('#dialogShowWpCode').modal()");
		} else {
			currentDeviceId = null;
		}

	}

	/**
	 * Reloads the device list and redirects to the index page when the count differs from the last
	 * one, e.g. 2 before and 3 now; the new count is stored whether or not the redirect succeeds.
	 */
	private void refreshDevices() {

		logger.debug("refreshDevices");

		devices = deviceService.devicesOfUser();
		int tmp = deviceService.countDevicesOfUser(sessionInfo.getUserId());

		// device count has changed
		if (tmp != deviceCount) {
			try {
				// reload the index page
				FacesContext.getCurrentInstance().getExternalContext().redirect("/content/index.xhtml");
			} catch (IOException e) {
				logger.error("error while redirectoring", e);
			}
		}

		deviceCount = tmp;

	}

	/**
	 * Dispatches the chosen action. Decommission, wipe, delete and both reconfigurations only open
	 * a confirm dialog and act in their onConfirm handlers; the other actions run at once and then
	 * show a confirmation.
	 */
	public void onPerformAction(ActionEvent ae) {

		logger.debug("onPerformAction()");

		setCurrentIdentifier(ae);

		if (!userDeviceIds.contains(currentDeviceId)) {
			currentDeviceId = null;
			return;
		}

		final String selectedAction = (String) ae.getComponent().getAttributes().get("actionId");

		// A missing action or the "action_default" placeholder only re-enables the buttons.
		if ((selectedAction != null) && (!selectedAction.equals(getDefaultAction()))) {

			if (selectedAction.equals("action_decommission")) {
				RequestContext.getCurrentInstance().execute("jQuery('#confirmDecommission').modal()");
			} else if (selectedAction.equals("action_wipe")) {
				RequestContext.getCurrentInstance().execute("jQuery('#confirmWipe').modal()");
			} else if (selectedAction.equals("action_delete")) {
				RequestContext.getCurrentInstance().execute("jQuery('#confirmDelete').modal()");
			} else if (selectedAction.equals("action_locate")) {
				actionLocate(currentDeviceId);
				RequestContext.getCurrentInstance().execute(CONFIRM_DIALOG_MODAL);
			} else if (selectedAction.equals("action_lock")) {
				actionLock(currentDeviceId);
				RequestContext.getCurrentInstance().execute(CONFIRM_DIALOG_MODAL);
			} else if (selectedAction.equals("action_reconfigure")) {
				RequestContext.getCurrentInstance().execute("jQuery('#confirmReconfiguration').modal()");
			} else if (selectedAction.equals("action_reconfigure_smc_app")) {
				RequestContext.getCurrentInstance().execute("jQuery('#confirmReconfigureSmcApp').modal()");
			} else if (selectedAction.equals("action_reset_app_protection")) {
				actionResetAppProtectionPassword(currentDeviceId);
				RequestContext.getCurrentInstance().execute(CONFIRM_DIALOG_MODAL);
			} else if (selectedAction.equals("action_reset_sme")) {
				actionResetSMEPassword(currentDeviceId);
				RequestContext.getCurrentInstance().execute("jQuery('#dialogShowConfirmAction').modal()");
			} else if (selectedAction.equals("action_sync")) {
				actionSync(currentDeviceId);
				RequestContext.getCurrentInstance().execute(CONFIRM_DIALOG_MODAL);
			} else if (selectedAction.equals("action_unlock")) {
				// Android unlock first generates and shows a passcode; the unlock itself waits for
				// onConfirmAndroidUnlock.
				Device lazyDevice = deviceService.get(currentDeviceId);
				if (lazyDevice.getOs().isAndroidPlatform()) {
					generateAndroidPasscode(lazyDevice);
				} else {
					actionUnlock(currentDeviceId, null);
					RequestContext.getCurrentInstance().execute(CONFIRM_DIALOG_MODAL);
				}

			}

		} else {
			RequestContext.getCurrentInstance().execute("enableButtons()");
		}

	}

	/**
	 * Decrypts every installed profile with the customer key, parses it as an XML SMCProfile,
	 * collects all passwordPolicy sections and generates a passcode that meets them, then shows it
	 * in a dialog. A failure on any profile shows an error and generates no passcode.
	 */
	private void generateAndroidPasscode(Device device) {

		List<ProfileSection> passwordPolicySections = new ArrayList<>();
		byte[] aesKey = null;

		try {
			aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInfo.getCustomerId());
			for (InstalledProfile profile : device.getInstalledProfiles()) {

				Serializer serializer = new Persister();

				SMCProfile tmpAndroidProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(
						AES.decodeAndDecrypt(profile.getPayload(), aesKey, mdmSystemConfiguration.getAesInitVector())));
				for (ProfileSection section : tmpAndroidProfile.getProfileSections()) {

					if ("passwordPolicy".equals(section.getType())) {
						passwordPolicySections.add(section);
					}

				}

			}

		} catch (Exception e) {
			Utilities.addMessageToContext(null, "error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
			logger.error("could not parse android smc profile for " + currentDeviceId, e);
			return;
		} finally {
			// The key bytes are overwritten with zeros on every path once decryption is done.
			if (aesKey != null) {
				Arrays.fill(aesKey, (byte) 0);
			}
		}

		tempPassword = AndroidProfileUtils.generatePasswordFromPasswordPolicies(passwordPolicySections);
		// The localized text with the passcode is built into a JavaScript string literal and
		// passed to addTextElement before the dialog opens.
		String executionString = "addTextElement('#dialogShowNewPasswordPasswordText','" +
				Utilities.getLocalizedMessage("action_unlock_new_password_text", new String[] {tempPassword})
				+ "'); jQuery('#dialogShowNewPassword').modal()";
		RequestContext.getCurrentInstance().execute(executionString);

	}

	/**
	 * Called by the page poll: reloads devices and cached data, then rebuilds the action list and
	 * updates the combo box of each device whose managed state or failure flag changed, e.g. row 2
	 * updates "deviceRepeater:2:comboBox".
	 */
	public void onPollRefresh() {

		logger.debug("onPollRefresh()");

		refreshDevices();

		refreshDeviceSpecificData();

		for (Device device : devices) {
			// Devices with no snapshot yet (new since the last pass) are skipped; the Boolean and
			// boolean operands of != are compared by value after unboxing.
			if (deviceManagedLastIteration.get(device.getDeviceId()) != null
					&& deviceAdminBundleFailedLastIteration.get(device.getDeviceId()) != null
					&& ((deviceManagedLastIteration.get(device.getDeviceId()) != isManaged(device)
					|| !deviceAdminBundleFailedLastIteration.get(device.getDeviceId()).equals(deviceAdminBundleFailed.get(device.getDeviceId()))))) {

				deviceActions.put(device.getDeviceId(), createActionListOfDevice(device.getDeviceId()));
				RequestContext.getCurrentInstance().update(DEVICE_REPEATER_ID + ":" + devices.indexOf(device) + ":comboBox");

			}
			// The snapshot is stored for every device so the next poll compares against this pass.
			deviceManagedLastIteration.put(device.getDeviceId(), isManaged(device));
			deviceAdminBundleFailedLastIteration.put(device.getDeviceId(), deviceAdminBundleFailed.get(device.getDeviceId()));
		}

	}

	/**
	 * Only SSP-created transitions that are neither a task bundle nor part of one, and are not
	 * install_profile or enroll, can be aborted.
	 */
	public boolean isTransitionAbortable(Transition t) {

		boolean rtn = true;
		rtn &= !isTransitionTaskBundle(t);
		rtn &= !isTransitionTaskBundleTask(t);
		rtn &= isTransitionOfSsp(t);
		rtn &= (!t.getTransitionType().equals(TransitionType.install_profile));
		rtn &= (!t.getTransitionType().equals(TransitionType.enroll));

		return rtn;

	}

	/**
	 * Deletes every SSP-created, non-task-bundle transition of the current device that is still in
	 * progress, then reloads the task list and updates the row.
	 */
	public void onDeleteTransitionOfCurrentDevice(ActionEvent ae) {

		logger.debug("onDeleteTransitionOfCurrentDevice()");

		if (!userDeviceIds.contains(currentDeviceId)) {
			return;
		}

		try {

			final List<Transition> tlist = deviceTransitions.get(currentDeviceId);
			final Iterator<Transition> transitionIterator = tlist.iterator();

			while (transitionIterator.hasNext()) {

				final Transition t = transitionIterator.next();
				if (!isTransitionTaskBundle(t) && isTransitionOfSsp(t) && isTransitionInProgress(t)) {
					// A transition already gone from the store is ignored; any other failure
					// aborts the loop and reaches the catch below.
					reloadAndDeleteTransition(t);
					transitionIterator.remove();
				}
			}

			logger.info(USER+ sessionInfo.getUserName() + OF_CUSTOMER + sessionInfo.getCustomerName() + " deleted transitions");

			refreshDeviceTransitions(currentDeviceId);
			RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);

			RequestContext.getCurrentInstance().execute(SHOW_TASKS_DIALOG_AND_ENABLE_BUTTONS);

		} catch (Exception e) {
			logger.error("failed deleting transitions of device with id " + currentDeviceId, e);
			Utilities.addMessageToContext(null, GENERAL_ERROR, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
			RequestContext.getCurrentInstance().update("indexForm");
			RequestContext.getCurrentInstance().execute(SHOW_TASKS_DIALOG_AND_ENABLE_BUTTONS);
		}

		RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);

	}

	/**
	 * Deletes the finished SSP-created, non-task-bundle transitions of the current device from the
	 * store and from the cached list.
	 */
	public void onClearTransitionOfCurrentDevice(ActionEvent ae) {


		logger.debug("onClearTransitionofCurrentDevice()");

		if (!userDeviceIds.contains(currentDeviceId)) {
			return;
		}

		try {

			final List<Transition> tlist = deviceTransitions.get(currentDeviceId);
			final Iterator<Transition> transitionIterator = tlist.iterator();

			while (transitionIterator.hasNext()) {

				final Transition t = transitionIterator.next();
				if (!isTransitionTaskBundle(t) && isTransitionOfSsp(t) && isTransitionFinished(t)) {
					final Transition tmp = transitionService.get(t.getTransitionId());
					transitionService.delete(tmp);
					transitionIterator.remove();
				}
			}

			logger.info(USER+ sessionInfo.getUserName() + OF_CUSTOMER + sessionInfo.getCustomerName() + "deleted transitions");

			deviceTransitions.put(currentDeviceId, tlist);

			userTransitionOfDeviceClearable.put(currentDeviceId, false);
			userTransitionOfDeviceClearable.put(currentDeviceId, false);

			// With no transitions left the tasks dialog closes and the action table updates;
			// otherwise the dialog stays open and only the buttons are re-enabled.
			if (deviceTransitions.get(currentDeviceId).isEmpty()) {

				RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
				RequestContext.getCurrentInstance().execute(SHOW_TASKS_DIALOG_AND_ENABLE_BUTTONS);

			} else {
				RequestContext.getCurrentInstance().execute("enableButtons();");
			}

		} catch (Exception e) {
			logger.error("failed deleting transitions of device with id " + currentDeviceId, e);
			Utilities.addMessageToContext(null, GENERAL_ERROR, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
			RequestContext.getCurrentInstance().update("indexForm");
			RequestContext.getCurrentInstance().execute("jQuery('#dialogShowTasks').modal('hide'); enableButtons();");
		}

	}

	/**
	 * Clears the stored Windows Phone passcode and its time on the device and saves it, drops the
	 * cached passcode, then closes the dialog on success and failure alike.
	 */
	public void onHideWpPasscode() {

		logger.debug("onHideWpPasscode()");

		if (!userDeviceIds.contains(currentDeviceId)) {
			return;
		}

		try {
			final Device tempDevice = deviceService.get(currentDeviceId);
			tempDevice.setProperty("Passcode reset to", null, DevicePropertyType.device);
			tempDevice.setProperty("Passcode reset at", null, DevicePropertyType.device);
			deviceService.save(tempDevice);

			wpPasscodeForDevice.put(currentDeviceId, null);

			logger.info(USER+ sessionInfo.getUserName() + OF_CUSTOMER + sessionInfo.getCustomerName() + "deleted wp temp. passcode");


		} catch (Exception e) {
			logger.error("failed deleting wp temp. passcode of device with id " + currentDeviceId, e);
			Utilities.addMessageToContext(null, GENERAL_ERROR, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
			RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
		}

		RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
		RequestContext.getCurrentInstance().execute("jQuery('#dialogShowWpCode').modal('hide'); enableButtons();");

	}

	/**
	 * Derives fieldToUpdate from the clicked component: client id "indexForm:deviceRepeater:3:btn"
	 * with row attribute 3 gives "indexForm:3". A client id without ':' makes substring throw, and
	 * a missing row attribute becomes the text "null".
	 */
	private void setCurrentIdentifier(ActionEvent ae) {

		currentDeviceId = (Long) ae.getComponent().getAttributes().get(DEVICE_ID);

		currentRow = String.valueOf(ae.getComponent().getAttributes().get(CURRENT_ROW));

		String clientId = ae.getComponent().getClientId();
		clientId = clientId.substring(0, clientId.indexOf(":"));

		fieldToUpdate = clientId + ":" + currentRow;

	}

	/**
	 * Returns null for a device id with no cached transitions.
	 */
	public List<Transition> getTransitions(Long deviceId) {
		return deviceTransitions.get(deviceId);
	}

	/**
	 * Throws NullPointerException for a device id with no cached transitions.
	 */
	public Integer getTransitionsCount(Long deviceId) {
		return deviceTransitions.get(deviceId).size();
	}

	public List<Transition> getTransitionsOfCurrentDevice() {
		return deviceTransitions.get(currentDeviceId);
	}

	public Integer getCountOwnTransitionsOfCurrentDevice(){
		return userTransitionCountOfDevice.get(currentDeviceId);
	}

	/**
	 * Uses the transition's own name when it has one, otherwise a localized label for its type; "
	 * (admin)" is appended for admin transitions and SSP-created task bundles, " (system)" for
	 * system ones.
	 */
	public String getTransitionName(Transition transition) {

		String ret = "";
		String ret2 = "";

		if (transition.getTransitionCreator().equals(TransitionCreator.admin) || (TransitionType.taskbundle.equals(transition.getTransitionType()) && transition.getTransitionCreator().equals(TransitionCreator.ssp))) {
			ret2 = " (admin)";
		} else if (transition.getTransitionCreator().equals(TransitionCreator.system)) {
			ret2 = " (system)";
		}

		if (transition.getName() != null) {
			return transition.getName() + ret2;
		} else {

			if (TransitionType.decommission.equals(transition.getTransitionType())) {
				ret = "inv_devices_decommissionDevice";
			} else if (TransitionType.enroll.equals(transition.getTransitionType())) {
				ret = "transition_types_enroll";
			} else if (TransitionType.install_app.equals(transition.getTransitionType())) {
				ret = "transition_types_install_app";
			} else if (TransitionType.install_profile.equals(transition.getTransitionType())) {
				ret = "transition_types_install_profile";
			} else if (TransitionType.legacy.equals(transition.getTransitionType())) {
				ret = "transition_types_legacy";
			} else if (TransitionType.lock.equals(transition.getTransitionType())) {
				ret = "inv_devices_lock";
			} else if (TransitionType.send_msg.equals(transition.getTransitionType())) {
				ret = "transition_types_send_msg";
			} else if (TransitionType.sync.equals(transition.getTransitionType())) {
				ret = "transition_types_send_sync";
			} else if (TransitionType.taskbundle.equals(transition.getTransitionType())) {
				ret = "transition_types_send_taskbundle";
			} else if (TransitionType.uninstall_app.equals(transition.getTransitionType())) {
				ret = "transition_types_uninstall_app";
			} else if (TransitionType.uninstall_profile.equals(transition.getTransitionType())) {
				ret = "transition_types_uninstall_profile";
			} else if (TransitionType.unlock.equals(transition.getTransitionType())) {
				ret = "transition_types_send_unlock";
			} else if (TransitionType.wipe.equals(transition.getTransitionType())) {
				ret = "inv_devices_wipe";
			} else if (TransitionType.locate.equals(transition.getTransitionType())) {
				ret = "transition_types_locate";
			} else if (TransitionType.airplay.equals(transition.getTransitionType())) {
				ret = "transition_types_airplay";
			} else if (TransitionType.reset_app_protection_password.equals(transition.getTransitionType())) {
				ret = "transition_types_reset_app_protection_password";
			} else if (TransitionType.container_lock.equals(transition.getTransitionType())) {
				ret = "transition_types_container_lock";
			} else if (TransitionType.container_unlock.equals(transition.getTransitionType())) {
				ret = "transition_types_container_unlock";
			} else if (TransitionType.container_remove_all_settings.equals(transition.getTransitionType())) {
				ret = "transition_types_container_remove_all_settings";
			} else if (TransitionType.container_reset_password.equals(transition.getTransitionType())) {
				ret = "transition_types_container_reset_password";
			} else if (TransitionType.reconfigure_smc_app.equals(transition.getTransitionType())) {
				ret = "transition_types_reconfigure_smc_app";
			}

			// A type not matched above leaves the key empty before localization.
			return Utilities.getLocalizedMessage(ret) + ret2;

		}
	}

	/**
	 * Deletes each transition, reloaded by id, except task-bundle tasks; a failed delete is logged
	 * and the loop goes on with the rest.
	 */
	private void deleteTransitions(List<Transition> list) {

		for (Transition t : list) {
			// Do not remove task bundle task transitions
			if (t.getAssociatedTaskBundleTask() != null) {
				continue;
			}

			try {
				final Transition tmp = transitionService.get(t.getTransitionId());
				transitionService.delete(tmp);
			} catch (Exception e) {
				logger.debug(e);
				logger.error("failed to delete " + t + ". " + e.getMessage());
			}
		}
	}

	/**
	 * Only ObjectNotFoundException is swallowed, so a transition deleted elsewhere does not stop
	 * the caller; other exceptions propagate.
	 */
	private void reloadAndDeleteTransition(Transition t) {
		try {
			final Transition tmp = transitionService.get(t.getTransitionId());
			transitionService.delete(tmp);
		} catch (ObjectNotFoundException e) {
			logger.debug(e);
		}
	}

	/**
	 * True when any cached transition of the device has a status other than -3 or 100; it checks
	 * the filtered list, not the stored one.
	 */
	public boolean isPendingTransitionExistent(Long deviceId) {

		final List<Transition> tlist = deviceTransitions.get(deviceId);
		for (Transition t : tlist) {
			if (!t.getStatus().equals(-3) && !t.getStatus().equals(100)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Access counts as granted when the state is allowed by an admin or by compliance; the other
	 * two checks follow the same rule.
	 */
	public boolean isDocumentAccess(Device device) {
		return (device.getSmeState().equals(SMEState.ALLOWED_BY_ADMIN) || device.getSmeState().equals(SMEState.ALLOWED_BY_COMPLIANCE));
	}

	public boolean isEmailAccess(Device device) {
		return (device.getEasState().equals(EASState.ALLOWED_BY_ADMIN) || device.getEasState().equals(EASState.ALLOWED_BY_COMPLIANCE));
	}

	public boolean isNetworkAccess(Device device) {
		return (device.getNacState().equals(NACState.ALLOWED_BY_ADMIN) || device.getNacState().equals(NACState.ALLOWED_BY_COMPLIANCE));
	}

	/**
	 * A missing entry yields null, not the empty list; the fallback applies only when the lookup
	 * throws.
	 */
	public List<ComplianceViolation> getDeviceComplianceViolations() {

		try {
			return deviceComplianceViolations.get(currentDeviceId);
		} catch (Exception e) {
			logger.error(e);
			return new LinkedList<>();
		}

	}

	private boolean isTransitionOfSsp(Transition t) {
		return TransitionCreator.ssp.equals(t.getTransitionCreator());
	}

	private boolean isTransitionOfAdminOrSystem(Transition t) {
		return TransitionCreator.admin.equals(t.getTransitionCreator()) || TransitionCreator.system.equals(t.getTransitionCreator());
	}

	private boolean isTransitionTaskBundle(Transition t) {
		return TransitionType.taskbundle.equals(t.getTransitionType());
	}

	private boolean isTransitionTaskBundleTask(Transition t) {
		return t.getAssociatedTaskBundleTask() != null;
	}

	/**
	 * Status 100 and -3, the values isTransitionCompleted and isTransitionFailed test, both count
	 * as finished.
	 */
	private boolean isTransitionFinished(Transition t) {
		return t.getStatus().equals(100) || t.getStatus().equals(-3);
	}

	/**
	 * These getters assume a cached location for the id, which exists for every device loaded in
	 * the last refresh.
	 */
	public Date getDeviceLocationDate(Long deviceId) {
		return deviceLocations.get(deviceId).getDate();
	}

	public String getDeviceLocationAccuracy(Long deviceId) {
		return deviceLocations.get(deviceId).getAccuracy();
	}

	public String getDeviceLocationUrl(Long deviceId) {
		return deviceLocations.get(deviceId).getUrl();
	}

	/**
	 * Reports a location only when its URL was set; an uncached id is logged and gives false.
	 */
	public boolean isDeviceLocationAvailable(Long deviceId) {
		try {
			// prevent null pointer exception if device has no information about location
			return deviceLocations.get(deviceId).getUrl() != null;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	/**
	 * No recorded flag for the current device reads as false.
	 */
	public boolean isDeviceTransitionAbortable() {

		Boolean rtn = userTransitionOfDeviceAbortable.get(currentDeviceId);
		if (rtn == null) {
			return false;
		}
		return rtn;
	}

	public boolean isDeviceTransitionClearable() {

		Boolean rtn = userTransitionOfDeviceClearable.get(currentDeviceId);
		if (rtn == null) {
			return false;
		}
		return rtn;
	}

	public boolean isTransitionCompleted(Transition t) {
		return t.getStatus().equals(100);
	}

	public boolean isTransitionInProgress(Transition t) {
		return !t.getStatus().equals(-3) && !t.getStatus().equals(100);
	}

	public boolean isTransitionFailed(Transition t) {
		return t.getStatus().equals(-3);
	}

	public boolean isCompliant(Device device) {
		return device.getCompliant();
	}

	public boolean isManaged(Device device) {
		return device.getManagedState().equals(ManagedState.managed);
	}

	public List<Device> getDevices() {
		return devices;
	}

	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}

	/**
	 * Placeholder id of the combo box's default entry; onPerformAction ignores it.
	 */
	public String getDefaultAction() {
		return "action_default";
	}

	public Long getCurrentDeviceId() {
		return currentDeviceId;
	}

	public void setCurrentDeviceId(Long currentDeviceId) {
		this.currentDeviceId = currentDeviceId;
	}

	public List<DeviceAction> getDeviceActions(Long deviceId) {
		return deviceActions.get(deviceId);
	}

	public Date getWpPasscodeDateForCurrentDevice() {
		return wpPasscodeDateForDevice.get(currentDeviceId);
	}

	public String getWpPasscodeForCurrentDevice() {
		return wpPasscodeForDevice.get(currentDeviceId);
	}

	public String getWpPasscodeForDevice(Long deviceId) {
		return wpPasscodeForDevice.get(deviceId);
	}


	public int getDeviceCount() {
		return deviceCount;
	}

	public void setDeviceCount(int deviceCount) {
		this.deviceCount = deviceCount;
	}

	/**
	 * Unknown device ids count as failed, which hides actions that require a working device.
	 */
	public boolean getDeviceAdminBundleFailed(Long deviceId) {

		Boolean rtn = deviceAdminBundleFailed.get(deviceId);

		// if null return true and not false, so unknown devices are treated as failed

		if (rtn == null) {
			return true;
		}
		return deviceAdminBundleFailed.get(deviceId);

	}

	public String getDeviceRepeaterId() {
		return DEVICE_REPEATER_ID;
	}


	public String getModelName(Device device) {
		return Utilities.getDeviceModelName(device);
	}

}
