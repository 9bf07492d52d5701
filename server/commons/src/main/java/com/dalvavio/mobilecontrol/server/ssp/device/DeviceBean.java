/*
 * Backs a view-scoped JSF page on which a logged-in user sees their own devices and runs actions
 * on them. On creation it loads the device list. It then caches per-device data in maps keyed by
 * device id: transitions, compliance violations, location, Windows Phone passcode, admin-bundle
 * status and action menus. Finally it builds each device's action menu from that data.
 * onPollRefresh repeats the loading and rebuilds a menu only when that device's managed state or
 * admin-bundle flag changed. onPerformAction records the target device and row from the event,
 * then either runs an action at once or opens a confirmation dialog whose onConfirm* handler later
 * acts on currentDeviceId. Results reach the page through PrimeFaces component updates and
 * executed jQuery snippets.
 */
package com.dalvavio.mobilecontrol.server.ssp.device;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device_;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.commons.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.AndroidProfileUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.DeviceLocationTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.commons.user.DeviceAction;
import com.dalvavio.mobilecontrol.server.commons.user.UserBasedActionService;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.device.DeviceService;
import com.dalvavio.mobilecontrol.server.session.service.transition.TransitionService;
import com.dalvavio.mobilecontrol.server.ssp.util.SspUserBean;
import com.dalvavio.mobilecontrol.server.ssp.util.Utilities;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.context.RequestContext;

@Named("deviceBean")
@ViewScoped
public class DeviceBean implements Serializable {

    private static final long serialVersionUID = -8881521991916757955L;

    /**
     * Shared by every instance and passed into userBasedActionService.createActionListOfDevice so
     * the service logs under this class.
     */
    final static Logger LOGGER = Logger.getLogger(DeviceBean.class);

    /**
     * Log-message fragments joined with the user and customer names in the audit lines of each
     * action.
     */
    private static final String FOR_DEVICE_WITH_ID = " for device with id ";

    private static final String OF_CUSTOMER = " of customer ";

    /**
     * Appended to fieldToUpdate to address one row's action table, e.g. "form:3" becomes
     * "form:3:actionTable".
     */
    private static final String ACTION_TABLE_ID = ":actionTable";

    /**
     * Attribute names read from the component that fired an ActionEvent in setCurrentIdentifier
     * and onShowViolations.
     */
    private static final String CURRENT_ROW = "currentRow";

    private static final String DEVICE_ID = "deviceId";

    /**
     * Message key handed to Utilities.addMessageToContext whenever an action fails.
     */
    private static final String GENERAL_ERROR = "general_error";

    /**
     * Opens the generic confirmation dialog shown after immediate actions such as locate, lock,
     * sync and non-Android unlock.
     */
    private static final String CONFIRM_DIALOG_MODAL = "jQuery('#dialogShowConfirm').modal()";

    /**
     * Hides the tasks dialog and re-enables the page buttons after transitions were deleted or
     * cleared, or after that failed.
     */
    private static final String SHOW_TASKS_DIALOG_AND_ENABLE_BUTTONS = "jQuery('#dialogShowTasks').modal('hide'); enableButtons();";

    private static final String USER = "user ";

    /**
     * Prefix of the per-row combo box id that onPollRefresh updates, combined as
     * "deviceRepeater:<index>:comboBox".
     */
    private static final String DEVICE_REPEATER_ID = "deviceRepeater";

    /**
     * Appended to fieldToUpdate to refresh the error area of the current row.
     */
    private static final String DEVICE_ERRORS_ID = ":deviceErrors";

    /**
     * Platforms passed to devicesOfUser, so devices of other platforms never enter the device
     * list; the list cannot be modified, so the shared static stays fixed.
     */
    public static final List<OsPlatform> PLATFORMS = Collections.unmodifiableList(
            Arrays.asList(
                    OsPlatform.android,
                    OsPlatform.ios,
                    OsPlatform.windowsdesktop,
                    OsPlatform.windowsphone
            )
    );

    @Inject
    private DeviceService deviceService;

    @Inject
    private TransitionService transitionService;

    @Inject
    private SspUserBean sspUserBean;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private UserBasedActionService userBasedActionService;

    /**
     * Replaced on every refreshDevices; all per-device maps below are keyed by getDeviceId of
     * these devices.
     */
    private List<Device> devices;

    /**
     * Menu entries per device, built in refreshDeviceActions and rebuilt by onPollRefresh only
     * when a device's state changed.
     */
    private Map<Long, List<DeviceAction>> deviceActions;

    /**
     * Windows Phone passcode and its parsed date, read from device properties; these two maps are
     * not cleared on refresh, unlike the other per-device maps.
     */
    private Map<Long, String> wpPasscodeForDevice;

    private Map<Long, Date> wpPasscodeDateForDevice;

    /**
     * Transitions per device after filtering out those the user-based action service does not
     * consider relevant to the user.
     */
    private Map<Long, List<Transition>> deviceTransitions;

    private Map<Long, List<ComplianceViolation>> deviceComplianceViolations;

    /**
     * Holds an entry for every device that loaded, even when no location is known; the entry then
     * has its fields unset.
     */
    private Map<Long, DeviceLocation> deviceLocations;

    /**
     * True when userBasedActionService.isSspStateOk returned false; wipe, locate, lock, sync,
     * unlock and both password resets are refused while it is true.
     */
    private Map<Long, Boolean> deviceAdminBundleFailed;

    /**
     * Snapshots from the previous refresh, compared by onPollRefresh to decide whether a device's
     * action menu must be rebuilt.
     */
    private Map<Long, Boolean> deviceManagedLastIteration;

    private Map<Long, Boolean> deviceAdminBundleFailedLastIteration;

    /**
     * Number of SSP-created, non-task-bundle transitions per device, computed in
     * refreshDeviceTransitions.
     */
    private Map<Long, Integer> userTransitionCountOfDevice;

    /**
     * Whether a device has at least one finished (clearable) or unfinished (abortable) SSP-created
     * transition; both reset to false on each recount.
     */
    private Map<Long, Boolean> userTransitionOfDeviceClearable;

    private Map<Long, Boolean> userTransitionOfDeviceAbortable;

    /**
     * Ids of the devices that loaded in the last refresh; every action and dialog handler checks
     * membership before touching a device.
     */
    private Set<Long> userDeviceIds;

    // temporary variable for storing passwords for Android devices
    private String tempPassword;

    /**
     * Client-id prefix of the current row, e.g. clientId "form:repeater:3:btn" with row "3" gives
     * "form:3"; the constant suffixes are appended to it.
     */
    private String fieldToUpdate;

    /**
     * Device targeted by the dialogs and their confirm handlers; set back to null when the event
     * names a device outside userDeviceIds.
     */
    private Long currentDeviceId;

    private String currentRow;

    /**
     * Device count from the last check; refreshDevices redirects to the start page when the
     * current count differs.
     */
    private int deviceCount;

    /**
     * Platform resolved by the two resume actions and written into their redirect query strings.
     */
    protected OsPlatform os;

    /**
     * The maps are created first because every refresh clears or fills them. The logged-in user is
     * refreshed before its id is read. deviceCount is stored before refreshDevices, so its first
     * comparison normally finds no change. Device data is loaded before the action menus because
     * building a menu reads deviceAdminBundleFailed.
     */
    @PostConstruct
    public void init() {
        LOGGER.debug("init()");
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
        sessionInfo.refreshLoggedInUser();
        deviceCount = deviceService.countDevicesOfUser(sessionInfo.getLoggedInUserId());
        refreshDevices();
        refreshDeviceSpecificData();
        refreshDeviceActions();
    }

    /**
     * Builds each menu and records the baseline snapshots that onPollRefresh compares against; a
     * device that failed to load has no admin-bundle entry, so null is passed and stored for it.
     */
    private void refreshDeviceActions() {
        LOGGER.debug("refreshDeviceActions()");
        deviceActions.clear();
        for (Device device : devices) {
            deviceActions.put(device.getDeviceId(), createActionListOfDevice(device.getDeviceId()));
            deviceManagedLastIteration.put(device.getDeviceId(), isManaged(device));
            deviceAdminBundleFailedLastIteration.put(device.getDeviceId(), deviceAdminBundleFailed.get(device.getDeviceId()));
        }
    }

    /**
     * retrieves and saves informations of the device from the db
     */
    private void refreshDeviceSpecificData() {
        // Only devices that load successfully are added to userDeviceIds, so actions on a device
        // that failed to load are refused until a later refresh loads it. A failed load is logged
        // at debug level and the loop moves on.
        LOGGER.debug("refreshDeviceSpecificData()");
        deviceComplianceViolations.clear();
        deviceLocations.clear();
        deviceAdminBundleFailed.clear();
        userDeviceIds.clear();
        Device lazyDevice;
        for (Device device : devices) {
            try {
                // Loads the device with its properties and compliance violations fetched, since
                // both are read below.
                lazyDevice = deviceService.get(device.getDeviceId(), false, false, false, Device_.deviceProperties,
                        Device_.complianceViolations);
            } catch(final Exception e) {
                LOGGER.debug(String.format("%s: %s", "could not load device with id " + device.getDeviceId(), e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
                continue;
            }
            userDeviceIds.add(device.getDeviceId());
            if (device.getOs().isWinPhonePlatform()) {
                // save passcode and passcode date for Windows Phone
                String wpUnlockPasscode = lazyDevice.getPropertyValue("Passcode reset to");
                wpPasscodeForDevice.put(device.getDeviceId(), wpUnlockPasscode);
                // The stored reset time must match this pattern; on a ParseException the error is
                // logged and the date stays null, while the passcode is still cached.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date wpPasscodeDate = null;
                try {
                    String toParse = lazyDevice.getPropertyValue("Passcode reset at");
                    if (toParse != null) {
                        wpPasscodeDate = sdf.parse(toParse);
                    }
                } catch (ParseException e) {
                    LOGGER.error(e);
                }
                wpPasscodeForDevice.put(device.getDeviceId(), wpUnlockPasscode);
                wpPasscodeDateForDevice.put(device.getDeviceId(), wpPasscodeDate);
            }
            // The violations are copied into a new list, so the cached value is a separate list
            // from the device's collection.
            List<ComplianceViolation> violationList = new ArrayList<>();
            for (ComplianceViolation violation : lazyDevice.getComplianceViolations()) {
                violationList.add(violation);
            }
            deviceComplianceViolations.put(lazyDevice.getDeviceId(), violationList);

            // The URL, date and accuracy are set only when all three are non-null; otherwise a
            // DeviceLocation with nothing set is stored, so the location getters still find an
            // entry for this id.
            DeviceLocation deviceLocation = new DeviceLocation();
            Date locationDate = DeviceLocationTools.getLocationDate(lazyDevice);
            String locationUrl = DeviceLocationTools.getUrlForLocation(lazyDevice);
            String locationAccuracy = DeviceLocationTools.getLocationAccuracy(lazyDevice);
            if ((locationUrl != null) && ((locationDate != null) && locationAccuracy != null)) {
                deviceLocation.setUrl(locationUrl);
                deviceLocation.setDate(locationDate);
                deviceLocation.setAccuracy(locationAccuracy);
            }
            deviceLocations.put(device.getDeviceId(), deviceLocation);

            boolean sspStateOk = userBasedActionService.isSspStateOk(device);
            // The flag is the inverse of the service result: a state that is not OK marks the
            // admin bundle as failed.
            deviceAdminBundleFailed.put(device.getDeviceId(), !sspStateOk);
            // Transitions are reloaded for every loaded device on each refresh, so the tasks
            // dialog and the counters follow the service's current list.
            refreshDeviceTransitions(device.getDeviceId());
        }
    }

    /**
     * this gets all transitions of the device and determined which transitions
     * the user can change (clear/abort) or there are otherwise relevant
     */
    private void refreshDeviceTransitions(Long deviceId) {
        // Walks the service's list once. Transitions the action service deems irrelevant to the
        // user are removed through the iterator, so the list itself is edited and then cached.
        // Among the rest, only SSP-created, non-task-bundle ones are counted: finished ones set
        // the clearable flag and unfinished ones the abortable flag. For example, the list
        // [irrelevant X, finished SSP lock, pending SSP sync, admin task bundle] caches three
        // entries with count 2 and both flags true.
        List<Transition> tlist = transitionService.list(deviceId);
        int userTransitionCount = 0;
        // Both flags are reset before the loop so a true value from an earlier refresh cannot
        // survive when no matching transition remains.
        userTransitionOfDeviceClearable.put(deviceId, false);
        userTransitionOfDeviceAbortable.put(deviceId, false);
        for (Iterator<Transition> transitionIterator = tlist.iterator(); transitionIterator.hasNext(); ) {
            Transition t = transitionIterator.next();
            boolean remove = !userBasedActionService.isTransitionUserRelevant(t);
            if (remove) {
                transitionIterator.remove();
                continue;
            }
            if (!isTransitionTaskBundle(t) && isTransitionOfSsp(t)) {
                if (isTransitionFinished(t)) {
                    userTransitionOfDeviceClearable.put(deviceId, true);
                } else {
                    userTransitionOfDeviceAbortable.put(deviceId, true);
                }
                userTransitionCount += 1;
            }
        }
        userTransitionCountOfDevice.put(deviceId, userTransitionCount);
        deviceTransitions.put(deviceId, tlist);
    }

    /**
     * creates the action list for the dropdown menu according to the rights and
     * the state of the device
     */
    protected List<DeviceAction> createActionListOfDevice(Long deviceId) {
        LOGGER.debug("createActionListOfDevice()");
        Device lazyDevice = deviceService.get(deviceId, false, false, false, Device_.deviceProperties);
        return userBasedActionService.createActionListOfDevice(LOGGER, lazyDevice, sspUserBean.getCurrentSspConfig(), deviceAdminBundleFailed.get(lazyDevice.getDeviceId()));
    }

    // actions from dialogs

    /**
     * sets the actual decommission transition
     */
    public void onConfirmDecommission() {
        LOGGER.debug("onConfirmDecommission()");
        // currentDeviceId was set by onPerformAction when the dialog was opened;
        // actionDecommission repeats the membership and configuration checks.
        actionDecommission(currentDeviceId);
        RequestContext.getCurrentInstance().execute("jQuery('#confirmDecommission').modal('hide'); enableButtons();");
    }

    /**
     * sets the actual wipe transition
     */
    public void onConfirmWipe() {
        LOGGER.debug("onConfirmWipe()");
        actionWipe(currentDeviceId);
        RequestContext.getCurrentInstance().execute("jQuery('#confirmWipe').modal('hide'); enableButtons();");
    }

    /**
     * sets the actual wipeAfw transition
     */
    public void onConfirmWipeAfw() {
        LOGGER.debug("onConfirmWipeAfw()");
        actionWipe(currentDeviceId);
        RequestContext.getCurrentInstance().execute("jQuery('#confirmWipeAfw').modal('hide'); enableButtons();");
    }

    /**
     * deletes the device
     */
    public void onConfirmDelete() throws IOException {
        LOGGER.debug("onConfirmDelete()");
        // The start page is loaded only when the device really was deleted; the dialog-hiding
        // script is queued in both cases.
        if (actionDelete(currentDeviceId)) {
            FacesContext.getCurrentInstance().getExternalContext().redirect(FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath() + "/content/index.xhtml");
        }
        RequestContext.getCurrentInstance().execute("jQuery('#confirmDelete').modal('hide'); enableButtons();");
    }

    /**
     * runs after clicking on the OK button in the 'device decommissions now' dialog
     */
    public void onConfirmReconfiguration() {
        LOGGER.debug("onConfirmReconfiguration()");
        // The hide script is queued before the action runs, because on success the action
        // redirects to the registration wizard.
        RequestContext.getCurrentInstance().execute("jQuery('#confirmReconfiguration').modal('hide'); enableButtons();");
        actionReconfiguration(currentDeviceId);
    }

    /**
     * reconfigures the SMC app
     */
    public void onConfirmReconfigureSmcApp() {
        LOGGER.debug("onConfirmReconfigureSmcApp()");
        actionReconfigureSmcApp(currentDeviceId);
    }

    /**
     * runs after clicking OK in the Android unlock password dialog or selecting
     * the action
     */
    public void onConfirmAndroidUnlock() {
        LOGGER.debug("onConfirmAndroidUnlock()");
        actionUnlock(currentDeviceId, tempPassword);
        RequestContext.getCurrentInstance().execute("jQuery('#dialogShowNewPassword').modal('hide'); jQuery('#dialogShowConfirm').modal(); enableButtons();");
    }

    /**
     * removes the transitions of the device, decommissions a managed device and
     * redirects to the registration wizard for reconfiguration
     */
    private void actionReconfiguration(Long deviceId) {
        LOGGER.debug("actionReconfiguration()");
        if (!sspUserBean.isReconfigureDeviceConfigured() || !userDeviceIds.contains(deviceId)) {
            return;
        }
        try {
            List<Transition> transitionList = transitionService.list(deviceId);
            deleteTransitions(transitionList);
            Device toBeChanged = deviceService.get(deviceId, true, false, false, Device_.deviceProperties);
            if (toBeChanged.getManagedState().equals(ManagedState.managed)) {
                // create decommission task
                deviceService.decommissionDeviceNow(deviceId);
                // mark the device as decommissioned by self provisioning; the managed state stays unchanged
                toBeChanged.setSspState(SSPState.SELFPROVISIONING_DECOMMISSIONED);
                deviceService.save(toBeChanged);
                LOGGER.info("decommission task created by " + USER + sessionInfo.getLoggedInUserName() + OF_CUSTOMER + sessionInfo.getLoggedInCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
            }

            // trigger ssp wizard to reconfigure device
            sspUserBean.setDeviceIdForWizard(deviceId);
            sspUserBean.setReconfigureDevice(true);
            FacesContext.getCurrentInstance().getExternalContext().redirect(FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath() + "/content/registerDevice/wizard.xhtml");

            LOGGER.info("device will be decommissioned soon and is ready for reconfiguration " + toBeChanged);
        } catch (Exception e) {
            sspUserBean.setDeviceIdForWizard(null);
            sspUserBean.setReconfigureDevice(false);
            Utilities.addMessageToContext(null, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
            RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
            LOGGER.error(e);
        }
    }

    /**
     * Function to trigger SMC app reconfiguration.
     */
    private void actionReconfigureSmcApp(Long deviceId) {
        LOGGER.debug("actionReconfigureSmcApp()");
        if (!sspUserBean.isReconfigureSMCAppConfigured() || !userDeviceIds.contains(deviceId)) {
            return;
        }
        try {
            List<Transition> transitions = transitionService.list(deviceId);
            for (Transition t : transitions) {
                if (t.getTransitionType().equals(TransitionType.reconfigure_smc_app) && isTransitionOfSsp(t) && !TransitionUtils.FINAL_TRANSITON_STATES.contains(t.getStatus())) {
                    Transition reloadedTransition = transitionService.get(t.getTransitionId(), new Object[0]);
                    transitionService.delete(reloadedTransition);
                    break;
                }
            }
            deviceService.reconfigureSmcAppForDeviceNow(deviceId);
            sspUserBean.setDeviceIdForReconfigureSmcApp(deviceId);
            FacesContext.getCurrentInstance().getExternalContext().redirect(FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath() + "/content/reconfigureSmcApp/instructions.xhtml");
            LOGGER.info("SMC app reconfiguration task created by " + USER + sessionInfo.getLoggedInUserName() + OF_CUSTOMER + sessionInfo.getLoggedInCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
        } catch (Exception e) {
            sspUserBean.setDeviceIdForReconfigureSmcApp(null);
            RequestContext.getCurrentInstance().execute("jQuery('#confirmReconfigureSmcApp').modal('hide'); enableButtons();");
            LOGGER.error("SMC app reconfiguration failed for device with id " + deviceId, e);
        }
    }

    /**
     * creates decommission transition and sets the device state internally to
     * decommissioned
     */
    private void actionDecommission(Long deviceId) {
        LOGGER.debug("actionDecommission()");
        if (sspUserBean.isDecommissionDeviceConfigured() && userDeviceIds.contains(deviceId)) {
            try {
                deviceService.decommissionDeviceNow(deviceId);
                Device toBeChanged = deviceService.get(deviceId, true, false, false, Device_.deviceProperties);
                toBeChanged.setSspState(SSPState.SELFPROVISIONING_DECOMMISSIONED);
                deviceService.save(toBeChanged);
                LOGGER.info("decommission task created by " + USER + sessionInfo.getLoggedInUserName() + OF_CUSTOMER + sessionInfo.getLoggedInCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
                refreshDeviceTransitions(deviceId);
                RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
            } catch (Exception e) {
                Utilities.addMessageToContext(null, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
                LOGGER.error("could not create decommission transition for " + deviceId, e);
                RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
            }
        }
    }

    /**
     * calls wipeDeviceNow
     */
    private void actionWipe(Long deviceId) {
        LOGGER.debug("actionWipe()");

        // Because of short-circuit evaluation the admin-bundle lookup happens only for ids in
        // userDeviceIds, and those always received an entry in the same refresh pass, so unboxing
        // finds a value.
        if (!sspUserBean.isWipeDeviceConfigured() || !userDeviceIds.contains(deviceId) || deviceAdminBundleFailed.get(deviceId)) {
            return;
        }

        try {
            deviceService.wipeDeviceNow(deviceId);
            LOGGER.info("wipe task created by " + USER + sessionInfo.getLoggedInUserName() + OF_CUSTOMER + sessionInfo.getLoggedInCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
            refreshDeviceTransitions(deviceId);
            RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
        } catch (Exception e) {
            Utilities.addMessageToContext(null, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
            LOGGER.error("could not create wipe transition for " + deviceId, e);
            RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
        }
    }

    /**
     * deletes device and it's transitions
     */
    private boolean actionDelete(Long deviceId) {
        LOGGER.debug("actionDelete()");
        if (!sspUserBean.isDeleteDeviceConfigured() || !userDeviceIds.contains(deviceId)) {
            return false;
        }
        try {
            List<Transition> transitionList = transitionService.list(currentDeviceId);
            deleteTransitions(transitionList);
            deviceService.delete(deviceService.get(deviceId, false, false, false));
            LOGGER.info("device with id " + deviceId + " deleted by " + USER + sessionInfo.getLoggedInUserName() + OF_CUSTOMER + sessionInfo.getLoggedInCustomerName());
            return true;
        } catch (Exception e) {
            LOGGER.error("failed to delete device with id " + deviceId, e);
            Utilities.addMessageToContext(null, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
            RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
        }
        return false;
    }

    /**
     * calls locateDeviceNow
     */
    protected void actionLocate(Long deviceId) {
        LOGGER.debug("actionLocate()");
        if (!sspUserBean.isLocateDeviceConfigured() || !userDeviceIds.contains(deviceId) || deviceAdminBundleFailed.get(deviceId)) {
            return;
        }
        try {
            deviceService.locateDeviceNow(deviceId);
            LOGGER.info("locate task created by " + USER + sessionInfo.getLoggedInUserName() + OF_CUSTOMER + sessionInfo.getLoggedInCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
            refreshDeviceTransitions(currentDeviceId);
            RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
        } catch (Exception e) {
            LOGGER.error("failed to create locate transition for device with id " + deviceId, e);
            Utilities.addMessageToContext(null, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
            RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
        }
    }

    /**
     * calls lockDeviceNow
     */
    protected void actionLock(Long deviceId) {
        LOGGER.debug("actionLock()");
        if (!sspUserBean.isLockDeviceConfigured() || !userDeviceIds.contains(deviceId) || deviceAdminBundleFailed.get(deviceId)) {
            return;
        }
        try {
            // Two empty strings are passed as the lock call's further arguments.
            deviceService.lockDeviceNow(deviceId, "", "");
            LOGGER.info("lock task created by " + USER + sessionInfo.getLoggedInUserName() + OF_CUSTOMER + sessionInfo.getLoggedInCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
            refreshDeviceTransitions(currentDeviceId);
            RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
        } catch (Exception e) {
            LOGGER.error("failed to create lock transition for device with id " + deviceId, e);
            Utilities.addMessageToContext(null, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
            RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
        }
    }

    /**
     * calls resetAppProtectionPasswordNow
     */
    private void actionResetAppProtectionPassword(Long deviceId) {
        LOGGER.debug("actionResetAppProtectionPassword()");
        if (!sspUserBean.isResetAppProtectionPwdConfigured() || !userDeviceIds.contains(deviceId) || deviceAdminBundleFailed.get(deviceId)) {
            return;
        }
        try {
            deviceService.resetAppProtectionPasswordNow(deviceId);
            LOGGER.info("app protection password reset task created by " + USER + sessionInfo.getLoggedInUserName() + OF_CUSTOMER + sessionInfo.getLoggedInCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
            refreshDeviceTransitions(currentDeviceId);
            RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
        } catch (Exception e) {
            LOGGER.error("failed to create app protection password reste transition for device with id " + deviceId, e);
            Utilities.addMessageToContext(null, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
            RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
        }
    }

    /**
     * Instead of calling a service task, it sets the server-side device property "SME reset" to
     * "1" and saves the device, then refreshes the row as the other actions do. It is refused when
     * not configured, when the device is outside userDeviceIds or when its admin bundle failed.
     */
    private void actionResetSMEPassword(Long deviceId) {
        LOGGER.debug("actionResetSMEPassword()");
        if (!sspUserBean.isResetSmePwdConfigured() || !userDeviceIds.contains(deviceId) || deviceAdminBundleFailed.get(deviceId)) {
            return;
        }
        try {
            Device tempDevice = deviceService.get(deviceId, true, false, false, Device_.deviceProperties);
            tempDevice.setProperty("SME reset", "1", DevicePropertyType.server);
            deviceService.save(tempDevice);
            LOGGER.info("SME password reset flag set by " + USER + sessionInfo.getLoggedInUserName() + OF_CUSTOMER + sessionInfo.getLoggedInCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
            refreshDeviceTransitions(currentDeviceId);
            RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
        } catch (Exception e) {
            LOGGER.error("failed to set SME password reset flag for device with id " + deviceId, e);
            Utilities.addMessageToContext(null, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
            RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
        }
    }

    /**
     * calls syncDeviceNow
     */
    protected void actionSync(Long deviceId) {
        LOGGER.debug("actionSync()");
        if (!sspUserBean.isSyncDeviceConfigured() || !userDeviceIds.contains(deviceId) || deviceAdminBundleFailed.get(deviceId))
            return;
        try {
            deviceService.syncDeviceNow(deviceId);
            LOGGER.info("Sync task created by " + USER + sessionInfo.getLoggedInUserName() + OF_CUSTOMER + sessionInfo.getLoggedInCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
            refreshDeviceTransitions(currentDeviceId);
            RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
        } catch (Exception e) {
            LOGGER.error("failed to create sync transition for device with id " + deviceId, e);
            Utilities.addMessageToContext(null, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
            RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
        }
    }

    /**
     * calls removeLockCodeNow The action_unlock_wp_passcode... message gets shown
     * after unlocking passcode for a windows phone device
     */
    protected void actionUnlock(Long deviceId, String newPassword) {
        LOGGER.debug("actionUnlock()");
        if (!sspUserBean.isUnlockDeviceConfigured() || !userDeviceIds.contains(deviceId) || deviceAdminBundleFailed.get(deviceId)) {
            return;
        }
        try {
            // remove potentially set Windows Phone unlock password
            Device tempDevice = deviceService.get(deviceId, true, false, false, Device_.deviceProperties);
            tempDevice.removeProperty("Passcode reset at");
            tempDevice.removeProperty("Passcode reset to");

            deviceService.save(tempDevice);

            // set Android unlock password or keep for regular Windows Phone unlock procedure

            deviceService.removeLockCodeNow(deviceId, newPassword);
            LOGGER.info("unlock task created by " + USER + sessionInfo.getLoggedInUserName() + OF_CUSTOMER + sessionInfo.getLoggedInCustomerName() + FOR_DEVICE_WITH_ID + deviceId);
            refreshDeviceTransitions(deviceId);
            RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
        } catch (Exception e) {
            LOGGER.error("failed to create unlock transition for device with id " + deviceId, e);
            Utilities.addMessageToContext(null, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
            RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
            // Returning from the catch block skips the Windows Phone message; finally still clears
            // tempPassword first.
            return;
        } finally {
            tempPassword = null;
        }
        // show informational message for Windows Phone devices
        if (deviceService.get(deviceId, false, false, false).getOs().isWinPhonePlatform()) {
            Utilities.addMessageToContext(null, "action_unlock_wp_passcode_soon", FacesMessage.SEVERITY_INFO);
            RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
        }
    }

    /**
     * Redirects SSP UI to SMC App reconfiguration instructions page.
     */
    protected void actionResumeSMCAppReconfiguration(Long deviceId) {
        LOGGER.debug("actionResumeSMCAppReconfiguration()");
        try {
            boolean resumeAppReconfiguration = false;
            if (deviceService.get(deviceId, false, false, false).getOs().isIosPlatform()) {
                os = OsPlatform.ios;
            } else if (deviceService.get(deviceId, false, false, false).getOs().isWinPhonePlatform()) {
                os = OsPlatform.windowsphone;
            } else {
                LOGGER.error("error occurred. Os does not support SMC App reconfiguration");
                return;
            }
            resumeAppReconfiguration = true;
            sspUserBean.setDeviceIdForReconfigureSmcApp(deviceId);
            FacesContext.getCurrentInstance().getExternalContext().redirect(FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath() + "/content/reconfigureSmcApp/instructions.xhtml?deviceId=" + deviceId + "&"+ "os" + "=" + os + "&" + "resumeAppReconfiguration" + "=" + resumeAppReconfiguration);
        } catch (IOException e) {
            LOGGER.error("Error occurred while redirecting to instruction page: ",e);
        }
    }

    /**
     * Redirects SSP UI to enrollment instructions page.
     */
    protected void actionResumeEnrollment(Long deviceId) {
        LOGGER.debug("actionResumeEnrollment()");
        try {
            boolean resumeEnrollment = false;
            if (deviceService.get(deviceId, false, false, false).getOs().isAndroidPlatform()) {
                os = OsPlatform.android;
            } else if (deviceService.get(deviceId, false, false, false).getOs().isIosPlatform()) {
                os = OsPlatform.ios;
            } else if (deviceService.get(deviceId, false, false, false).getOs().isWinPhonePlatform()) {
                os = OsPlatform.windowsphone;
            } else if (deviceService.get(deviceId, false, false, false).getOs().isWinDesktopPlatform()) {
                os = OsPlatform.windowsdesktop;
            } else {
                LOGGER.error("error occurred. Unknown os found.");
                return;
            }
            resumeEnrollment = true;
            FacesContext.getCurrentInstance().getExternalContext().redirect(FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath() + "/content/registerDevice/wizard.xhtml?state=4&deviceId=" + deviceId + "&" + "os" + "=" + os + "&" + "resumeEnrollment" + "=" + resumeEnrollment);
        } catch (IOException e) {
            LOGGER.error("Error occurred while redirecting to instructions page: ", e);
        }
    }

    /**
     * sets currentDeviceId to start and show the compliance violation dialog
     *
     * @param ae The AJAX event that triggered this call
     */
    public void onShowViolations(ActionEvent ae) {
        LOGGER.debug("onShowViolations()");
        if (sspUserBean.isShowViolationsConfigured()) {
            currentDeviceId = (Long) ae.getComponent().getAttributes().get(DEVICE_ID);
            if (userDeviceIds.contains(currentDeviceId)) {
                RequestContext.getCurrentInstance().execute("jQuery('#dialogShowViolations').modal()");
            } else {
                currentDeviceId = null;
            }
        }
    }

    /**
     * sets currentDeviceId to start and show the tasks dialog
     *
     * @param ae The AJAX event that triggered this call
     */
    public void onShowTasks(ActionEvent ae) {
        LOGGER.debug("onShowTasks()");
        // Sets currentDeviceId, currentRow and fieldToUpdate before the ownership check; a foreign
        // id is then reset to null so the dialog getters find nothing.
        setCurrentIdentifier(ae);
        if (userDeviceIds.contains(currentDeviceId)) {
            RequestContext.getCurrentInstance().execute("jQuery('#dialogShowTasks').modal()");
        } else {
            currentDeviceId = null;
        }
    }

    /**
     * sets currentDeviceId to start and show the WpCode dialog
     *
     * @param ae The AJAX event that triggered this call
     */
    public void onShowWpCode(ActionEvent ae) {
        LOGGER.debug("onShowWpCode()");
        setCurrentIdentifier(ae);
        if (userDeviceIds.contains(currentDeviceId)) {
            RequestContext.getCurrentInstance().execute("jQuery('#dialogShowWpCode').modal()");
        } else {
            currentDeviceId = null;
        }
    }

    /**
     * refreshes devices and redirects to the start page if a device has been added
     * or removed
     */
    private void refreshDevices() {
        LOGGER.debug("refreshDevices");
        devices = deviceService.devicesOfUser(PLATFORMS);
        int currentDeviceCount = deviceService.countDevicesOfUser(sessionInfo.getLoggedInUserId());
        if (currentDeviceCount != deviceCount) {
            try {
                FacesContext.getCurrentInstance().getExternalContext().redirect(FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath() + "/content/index.xhtml");
            } catch (IOException e) {
                LOGGER.error("error while redirecting", e);
            }
        }
        deviceCount = currentDeviceCount;
    }

    /**
     * executes the action for the current device and makes the chosen action ask
     * for confirmation
     *
     * @param ae
     */
    public void onPerformAction(ActionEvent ae) {
        LOGGER.debug("onPerformAction()");

        setCurrentIdentifier(ae);
        if (!userDeviceIds.contains(currentDeviceId)) {
            currentDeviceId = null;
            return;
        }
        // get the action name
        String selectedAction = (String) ae.getComponent().getAttributes().get("actionId");
        if (selectedAction == null || selectedAction.equals("action_default")) {
            RequestContext.getCurrentInstance().execute("enableButtons()");
        } else if (selectedAction.equals("action_decommission")) {
            RequestContext.getCurrentInstance().execute("jQuery('#confirmDecommission').modal()");
        } else if (selectedAction.equals("action_wipe")) {
            RequestContext.getCurrentInstance().execute("jQuery('#confirmWipe').modal()");
        } else if (selectedAction.equals("action_wipe_afw")) {
            RequestContext.getCurrentInstance().execute("jQuery('#confirmWipeAfw').modal()");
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
            // Installed apps and profiles are fetched because generateAndroidPasscode reads the
            // device's password policies from its profiles.
            Device lazyDevice = deviceService.get(currentDeviceId, false, false, false, Device_.installedApps, Device_.installedProfiles);
            if (lazyDevice.getOs().isAndroidPlatform()) {
                // android devices need to enter a new password - get policy from assigned profiles and then ask the user
                generateAndroidPasscode(lazyDevice);
            } else {
                // call unlock function directly for other platforms
                actionUnlock(currentDeviceId, null);
                RequestContext.getCurrentInstance().execute(CONFIRM_DIALOG_MODAL);
            }
        } else if (selectedAction.equals("action_resume_enrollment")) {
            actionResumeEnrollment(currentDeviceId);
        } else if (selectedAction.equals("action_resume_smc_app_reconfiguration")) {
            actionResumeSMCAppReconfiguration(currentDeviceId);
        }
    }

    /**
     * this collects sspProfiles and extracts sections from it and copies it into a
     * temporary variable - then the user gets asked for the temporary password
     * to delete the lock screen password
     */
    protected void generateAndroidPasscode(Device device) {
        List<ProfileSection> passwordPolicySections = null;
        try {
            passwordPolicySections = userBasedActionService.getPasswordPoliciesOfDevice(device, sessionInfo.getCurrentCustomerId());
        } catch (Exception e) {
            Utilities.addMessageToContext(null, "error_occurred", FacesMessage.SEVERITY_ERROR);
            RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
            LOGGER.error("could not parse android smc profile for " + currentDeviceId, e);
            return;
        }
        tempPassword = AndroidProfileUtils.generatePasswordFromPasswordPolicies(passwordPolicySections);
        String executionString = "addTextElement('#dialogShowNewPasswordPasswordText','" + Utilities.getLocalizedMessage("action_unlock_new_password_text", tempPassword) + "'); " + "jQuery('#dialogShowNewPassword').modal()";
        RequestContext.getCurrentInstance().execute(executionString);
    }

    /**
     * refreshes the devices and updates the action lists if anything has changed
     */
    public void onPollRefresh() {
        LOGGER.debug("onPollRefresh()");
        refreshDevices();
        refreshDeviceSpecificData();
        for (Device device : devices) {
            boolean managedStateChanged = (deviceManagedLastIteration.get(device.getDeviceId()) != null)
                    && (!deviceManagedLastIteration.get(device.getDeviceId()).equals(isManaged(device)));
            boolean deviceAdminBundleFailedLastIterationChanged = (deviceAdminBundleFailedLastIteration.get(device.getDeviceId()) != null)
                    && (!deviceAdminBundleFailedLastIteration.get(device.getDeviceId()).equals(deviceAdminBundleFailed.get(device.getDeviceId())));

            if (deviceManagedLastIteration.get(device.getDeviceId()) != null && deviceAdminBundleFailedLastIteration.get(device.getDeviceId()) != null
                    && (managedStateChanged || deviceAdminBundleFailedLastIterationChanged)) {
                deviceActions.put(device.getDeviceId(), createActionListOfDevice(device.getDeviceId()));
                RequestContext.getCurrentInstance().update(DEVICE_REPEATER_ID + ":" + devices.indexOf(device) + ":comboBox");
            }
            // The snapshots are overwritten after the comparison, so the next poll compares
            // against this refresh.
            deviceManagedLastIteration.put(device.getDeviceId(), isManaged(device));
            deviceAdminBundleFailedLastIteration.put(device.getDeviceId(), deviceAdminBundleFailed.get(device.getDeviceId()));
        }
    }

    /**
     * True only for an SSP-created transition that is neither a task bundle nor part of one and is
     * not of type install_profile or enroll; an SSP lock gives true, while an SSP enroll or any
     * admin-created transition gives false.
     */
    public boolean isTransitionAbortable(Transition t) {
        boolean rtn = true;
        rtn &= !isTransitionTaskBundle(t);
        rtn &= !isTransitionTaskBundleTask(t);
        rtn &= isTransitionOfSsp(t);
        rtn &= !t.getTransitionType().equals(TransitionType.install_profile);
        rtn &= !t.getTransitionType().equals(TransitionType.enroll);
        return rtn;
    }

    /**
     * deletes the pending/aborted/failed transitions for the current device
     *
     * @param ae
     */
    public void onDeleteTransitionOfCurrentDevice(ActionEvent ae) {
        LOGGER.debug("onDeleteTransitionOfCurrentDevice()");
        if (!userDeviceIds.contains(currentDeviceId)) {
            return;
        }
        try {
            List<Transition> tlist = deviceTransitions.get(currentDeviceId);
            for (Iterator<Transition> transitionIterator = tlist.iterator(); transitionIterator.hasNext(); ) {
                Transition t = transitionIterator.next();
                if (isTransitionTaskBundle(t) || !isTransitionOfSsp(t)) {
                    continue;
                }
                if (isTransitionInProgress(t)) {
                    reloadAndDeleteTransition(t);
                    // Removes the entry from the cached list in place; the refresh below then
                    // replaces the whole list anyway.
                    transitionIterator.remove();
                }
            }
            LOGGER.info(USER + sessionInfo.getLoggedInUserName() + OF_CUSTOMER + sessionInfo.getLoggedInCustomerName() + " deleted transitions");
            refreshDeviceTransitions(currentDeviceId);
            RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
            RequestContext.getCurrentInstance().execute(SHOW_TASKS_DIALOG_AND_ENABLE_BUTTONS);
        } catch (Exception e) {
            LOGGER.error("failed deleting transitions of device with id " + currentDeviceId, e);
            Utilities.addMessageToContext(null, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
            RequestContext.getCurrentInstance().update("indexForm");
            RequestContext.getCurrentInstance().execute(SHOW_TASKS_DIALOG_AND_ENABLE_BUTTONS);
        }
        RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
    }

    /**
     * deletes the success transitions for the device
     */
    public void onClearTransitionOfCurrentDevice(ActionEvent ae) {
        LOGGER.debug("onClearTransitionofCurrentDevice()");
        if (!userDeviceIds.contains(currentDeviceId)) {
            return;
        }

        try {
            List<Transition> tlist = deviceTransitions.get(currentDeviceId);
            for (Iterator<Transition> transitionIterator = tlist.iterator(); transitionIterator.hasNext(); ) {
                Transition t = transitionIterator.next();
                if (isTransitionTaskBundle(t) || !isTransitionOfSsp(t)) {
                    continue;
                }
                if (isTransitionFinished(t)) {
                    Transition reloadedTransition = transitionService.get(t.getTransitionId());
                    transitionService.delete(reloadedTransition);
                    transitionIterator.remove();
                }
            }
            LOGGER.info(USER + sessionInfo.getLoggedInUserName() + OF_CUSTOMER + sessionInfo.getLoggedInCustomerName() + "deleted transitions");
            deviceTransitions.put(currentDeviceId, tlist);
            userTransitionOfDeviceClearable.put(currentDeviceId, false);
            userTransitionOfDeviceClearable.put(currentDeviceId, false);
            if (deviceTransitions.get(currentDeviceId).isEmpty()) {
                RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
                RequestContext.getCurrentInstance().execute(SHOW_TASKS_DIALOG_AND_ENABLE_BUTTONS);
            } else {
                RequestContext.getCurrentInstance().execute("enableButtons();");
            }
        } catch (Exception e) {
            LOGGER.error("failed deleting transitions of device with id " + currentDeviceId, e);
            Utilities.addMessageToContext(null, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
            RequestContext.getCurrentInstance().update("indexForm");
            RequestContext.getCurrentInstance().execute(SHOW_TASKS_DIALOG_AND_ENABLE_BUTTONS);
        }
    }

    /**
     * deletes the temporary passcode for Windows Phone devices
     */
    public void onHideWpPasscode() {
        LOGGER.debug("onHideWpPasscode()");
        if (!userDeviceIds.contains(currentDeviceId)) {
            return;
        }
        try {
            Device tempDevice = deviceService.get(currentDeviceId, true, false, false, Device_.deviceProperties);
            tempDevice.setProperty("Passcode reset to", null, DevicePropertyType.device);
            tempDevice.setProperty("Passcode reset at", null, DevicePropertyType.device);
            deviceService.save(tempDevice);
            wpPasscodeForDevice.put(currentDeviceId, null);
            LOGGER.info(USER + sessionInfo.getLoggedInUserName() + OF_CUSTOMER + sessionInfo.getLoggedInCustomerName() + "deleted wp temp. passcode");
        } catch (Exception e) {
            LOGGER.error("failed deleting wp temp. passcode of device with id " + currentDeviceId, e);
            Utilities.addMessageToContext(null, GENERAL_ERROR, FacesMessage.SEVERITY_ERROR);
            RequestContext.getCurrentInstance().update(fieldToUpdate + DEVICE_ERRORS_ID);
        }
        RequestContext.getCurrentInstance().update(fieldToUpdate + ACTION_TABLE_ID);
        RequestContext.getCurrentInstance().execute("jQuery('#dialogShowWpCode').modal('hide'); enableButtons();");
    }

    /**
     * this sets currentRow and the fieldToUpdate according to the deviceRepeaters
     * row
     */
    protected void setCurrentIdentifier(ActionEvent ae) {
        currentDeviceId = (Long) ae.getComponent().getAttributes().get(DEVICE_ID);
        currentRow = String.valueOf(ae.getComponent().getAttributes().get(CURRENT_ROW));
        String clientId = ae.getComponent().getClientId();
        clientId = clientId.substring(0, clientId.indexOf(":"));
        fieldToUpdate = clientId + ":" + currentRow;
    }

    public List<Transition> getTransitions(Long deviceId) {
        return deviceTransitions.get(deviceId);
    }

    /**
     * Requires a cached entry for the id, which exists only for devices that loaded in the last
     * refresh; otherwise size() is called on null.
     */
    public Integer getTransitionsCount(Long deviceId) {
        return deviceTransitions.get(deviceId).size();
    }

    public List<Transition> getTransitionsOfCurrentDevice() {
        return deviceTransitions.get(currentDeviceId);
    }

    /**
     * Returns null when currentDeviceId is null or has no count.
     */
    public Integer getCountOwnTransitionsOfCurrentDevice() {
        return userTransitionCountOfDevice.get(currentDeviceId);
    }

    /**
     * Admin-created transitions and SSP-created task bundles get " (admin)", system-created ones "
     * (system)", and all others no suffix. The stored name is used when present; otherwise the
     * localized message of the transition type. For example, an SSP task bundle without a name
     * yields the type's localized text plus " (admin)".
     */
    public String getTransitionName(Transition transition) {
        String creatorSuffix = "";
        if (transition.getTransitionCreator().equals(TransitionCreator.admin)
                || (TransitionType.taskbundle.equals(transition.getTransitionType()) && transition.getTransitionCreator().equals(TransitionCreator.ssp))) {
            creatorSuffix = " (admin)";
        } else if (transition.getTransitionCreator().equals(TransitionCreator.system)) {
            creatorSuffix = " (system)";
        }
        if (transition.getName() != null) {
            return transition.getName() + creatorSuffix;
        } else {
            String messageKey = transition.getTransitionType().getMessage();
            return Utilities.getLocalizedMessage(messageKey) + creatorSuffix;
        }
    }

    /**
     * deletes transitions for the currentDevices
     *
     * @param list
     */
    private void deleteTransitions(List<Transition> list) {
        for (Transition t : list) {
            if (t.getAssociatedTaskBundleTask() != null) continue;
            try {
                transitionService.delete(transitionService.get(t.getTransitionId()));
            } catch (Exception e) {
                LOGGER.error(String.format("%s: %s", "failed to delete " + t, e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
            }
        }
    }

    /**
     * this reloads the transition from db and deletes it
     */
    private void reloadAndDeleteTransition(Transition t) {
        Transition reloadedTransition;
        try {
            reloadedTransition = transitionService.get(t.getTransitionId());
            transitionService.delete(reloadedTransition);
        } catch (ObjectNotFoundException e) {
            LOGGER.debug("Stacktrace of caught error", e);
            // transition no longer exists
        }
    }

    /**
     * True as soon as one cached transition is not in a final state; an empty list gives false,
     * and a device without a cached entry causes an exception.
     */
    public boolean isPendingTransitionExistent(Long deviceId) {
        List<Transition> tlist = deviceTransitions.get(deviceId);
        for (Transition t : tlist) {
            if (TransitionUtils.FINAL_TRANSITON_STATES.contains(t.getStatus())) continue;
            return true;
        }
        return false;
    }

    /**
     * These three checks delegate to DeviceUtils for the per-device access flags shown on the
     * page.
     */
    public boolean isDocumentAccess(Device device) {
        return DeviceUtils.isContainerAllowed(device);
    }

    public boolean isEmailAccess(Device device) {
        return DeviceUtils.isEasAllowed(device);
    }

    public boolean isNetworkAccess(Device device) {
        return DeviceUtils.isNacAllowed(device);
    }

    /**
     * Returns null when the current device has no cached violations.
     */
    public List<ComplianceViolation> getDeviceComplianceViolations() {
        try {
            return deviceComplianceViolations.get(currentDeviceId);
        } catch (Exception e) {
            LOGGER.error(e);
            return new LinkedList<>();
        }
    }

    private boolean isTransitionOfSsp(Transition t) {
        return TransitionCreator.ssp.equals(t.getTransitionCreator());
    }

    private boolean isTransitionTaskBundle(Transition t) {
        return TransitionType.taskbundle.equals(t.getTransitionType());
    }

    private boolean isTransitionTaskBundleTask(Transition t) {
        return t.getAssociatedTaskBundleTask() != null;
    }

    /**
     * The exact complement of isTransitionInProgress, both testing membership in
     * TransitionUtils.FINAL_TRANSITON_STATES.
     */
    private boolean isTransitionFinished(Transition t) {
        return TransitionUtils.FINAL_TRANSITON_STATES.contains(t.getStatus());
    }

    /**
     * The location getters need a cached entry for the id; for a device without a known location
     * the entry exists but its fields are unset.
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
     * False when no URL was set, or when the lookup throws because the id has no entry.
     */
    public boolean isDeviceLocationAvailable(Long deviceId) {
        try {
            return deviceLocations.get(deviceId).getUrl() != null;
        } catch (Exception e) {
            LOGGER.error(e);
            return false;
        }
    }

    /**
     * A missing entry, e.g. with no current device, counts as false for both flags.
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

    /**
     * Successful and skipped both count as completed; only completely failed counts as failed in
     * isTransitionFailed.
     */
    public boolean isTransitionCompleted(Transition t) {
        return t.getStatus().equals(TransitionState.STATE_RESULT_SUCCESSFUL) || t.getStatus().equals(TransitionState.STATE_SKIPPED);
    }

    public boolean isTransitionInProgress(Transition t) {
        return !TransitionUtils.FINAL_TRANSITON_STATES.contains(t.getStatus());
    }

    public boolean isTransitionFailed(Transition t) {
        return t.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED);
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

    /**
     * Replaces the list without refreshing any of the per-device maps.
     */
    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    /**
     * The same id onPerformAction treats as "no action": it only re-enables the buttons.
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

    /**
     * Returns null for a device without a built menu.
     */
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

    /**
     * Changes the baseline that refreshDevices compares the current count against.
     */
    public void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
    }

    /**
     * A device without an entry counts as failed, so callers treat it as blocked.
     */
    public boolean getDeviceAdminBundleFailed(Long deviceId) {
        Boolean rtn = deviceAdminBundleFailed.get(deviceId);
        if (rtn == null) {
            return true;
        }
        return deviceAdminBundleFailed.get(deviceId);
    }

    /**
     * The same prefix onPollRefresh uses when it builds per-row combo box ids.
     */
    public String getDeviceRepeaterId() {
        return DEVICE_REPEATER_ID;
    }

    public String getModelName(Device device) {
        return Utilities.getDeviceModelName(device);
    }

    public String getDeviceActionName(String actionId) {
        return Utilities.getLocalizedMessage(actionId);
    }

    public Set<Long> getUserDeviceIds() {
        return userDeviceIds;
    }

    /**
     * Replaces the set that gates every action; the next refreshDeviceSpecificData clears and
     * refills whichever set is held.
     */
    public void setUserDeviceIds(Set<Long> userDeviceIds) {
        this.userDeviceIds = userDeviceIds;
    }
}
