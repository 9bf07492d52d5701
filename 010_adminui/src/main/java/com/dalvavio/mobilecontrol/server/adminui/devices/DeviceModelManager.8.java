package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.DeviceServiceQualifier;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.AndroidProfileUtils;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.inject.Inject;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * View-scoped backing bean for the device actions on a single device page. Each action follows one
 * pattern: on* checks and opens a dialog, onConfirm* checks again and then acts, and onCancel*
 * only closes the dialog. The bean is Serializable because the view scope may keep its state
 * between requests.
 */
@ManagedBean(name = "deviceModelManager")
@ViewScoped
public class DeviceModelManager implements Serializable {

    @Inject
    private Logger                   logger;

    @Inject
    @DeviceServiceQualifier
    private DeviceService            deviceService;

    @Inject
    @MdmSystemConfiguration.MDMConfig
    private MdmSystemConfiguration   mdmSystemConfig;

    /**
     * The device the actions apply to. Every check and action reads it without a null test, so it
     * must be set before any of them runs.
     */
    private Device                   device;

    private boolean                  editMode;

    /**
     * Availability flags are cached results. The matching check method recomputes them from the
     * current device on every call, except nacAvailable, which the shown code never assigns and so
     * stays false by default.
     */
    private boolean                  wipeAvailable;

    private boolean                  lockDeviceWithCurrentCodeAvailable;

    private boolean                  resetCurrentLockCodeAvailable;

    private boolean                  removeLockCodeAvailable;

    private boolean                  nacAvailable;

    /**
     * The show* flags drive dialog visibility. They are set to true only after the matching check
     * passes.
     */
    private boolean                  showWipeDeviceDialog                   = false;

    private boolean                  showLockDeviceDialog                   = false;

    private boolean                  showRemoveLockCodeDialog               = false;

    private boolean                  showRemoveLockCodeForAndroidDialog     = false;

    private boolean                  showResetSMEPassword                   = false;

    private boolean                  showContainerResetPassword             = false;

    private boolean                  showResetActiveSyncId                  = false;

    private boolean                  showTriggerSMSecScanNowDialog          = false;

    /**
     * Supplies the customer id for the profile decryption key in onRemoveLockCodeForAndroid. It
     * must be set before that action runs.
     */
    private Customer                 customer;

    private String                   lockScreenPhonenumber;

    private String                   lockScreenMessage;

    /**
     * Holds the password generated in onRemoveLockCodeForAndroid until
     * onConfirmRemoveLockCodeForAndroid sends it. It stays null until a dialog has been prepared.
     */
    private String                   removeLockCodeForAndroid;

    /**
     * Holds only the last profile parsed in onRemoveLockCodeForAndroid, not all of them.
     */
    private SMCProfile               tmpAndroidProfile;

    public String onCancelContainerResetPassword() {
        logger.debug("onCancelContainerResetPassword()");
        showContainerResetPassword = false;
        return "";
    }

    public String onCancelTriggerSmsec() {
        logger.debug("onCancelTriggerSmsec()");
        showTriggerSMSecScanNowDialog = false;
        return "";
    }

    /**
     * Check methods have two callers. The view passes true, so it can enable or hide a control
     * without side effects. Action handlers pass false, so a request that fails the check is
     * rejected. Both rights and device state must hold.
     */
    public boolean checkTriggerSmsec(boolean methodCallByUi) {

        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_SMSEC_SCAN_NOW") && BooleanParser.isValueTrue(device.getPropertyValue("smsec_app.enrolled"));

        // only direct (non-UI) calls are rejected
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onConfirmTriggerSmsec() {
        logger.debug("onConfirmTriggerSmsec()");

        // The check runs again on confirm because the rights or the device state can change after
        // the dialog was opened. A confirm request can also arrive without the dialog ever being
        // shown.
        if (!checkTriggerSmsec(false)) {
            return "";
        }

        showTriggerSMSecScanNowDialog = false;

        try {
            deviceService.triggerSMSecScanNow(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not create trigger SMSec scan now transition for " + device, e);
            return "";
        }

        // After the task is created, the redirect goes to the device page with the task tab
        // selected. A faces-redirect makes the browser issue a fresh GET, so reloading the page
        // does not post the action again.
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }

    public String onTriggerSmsec() {
        logger.debug("onTriggerSmsec()");
        if (!checkTriggerSmsec(false)) {
            return "";
        }

        showTriggerSMSecScanNowDialog = true;

        return "";
    }

    public boolean checkLockDevice(boolean methodCallByUi) {

        // Recompute the flag from the device first, so the status below reflects the device as it
        // is now.
        lockDeviceWithCurrentCodeAvailable = DeviceUtils.isLockDeviceWithCurrentCodeAvailable(device);
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_LOCK") && isLockDeviceWithCurrentCodeAvailable();

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onConfirmLockDevice() {
        logger.debug("onConfirmLockDevice()");

        if (!checkLockDevice(false)) {
            return "";
        }

        showLockDeviceDialog = false;

        try {
            deviceService.lockDeviceNow(device.getDeviceId(), lockScreenMessage, lockScreenPhonenumber);
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not create lock transition for " + device, e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }

    public String onLockDevice() {
        logger.debug("onLockDevice()");
        if (!checkLockDevice(false)) {
            return "";
        }

        showLockDeviceDialog = true;

        // Clear the previous input, so each lock dialog starts empty.
        lockScreenMessage = "";
        lockScreenPhonenumber = "";

        return "";
    }

    public boolean checkRemoveLockCode(boolean methodCallByUi) {

        removeLockCodeAvailable = DeviceUtils.isRemoveLockCodeAvailabale(device);
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_LOCK") && isRemoveLockCodeAvailable();

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onConfirmRemoveLockCode() {
        logger.debug("onConfirmRemoveLockCode()");

        if (!checkRemoveLockCode(false)) {
            return "";
        }

        showRemoveLockCodeDialog = false;

        try {
            // Null means no replacement code is sent. The Android variant sends the generated
            // password instead.
            deviceService.removeLockCodeNow(device.getDeviceId(), null);
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not create remove lock code transition for " + device, e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }

    public String onRemoveLockCode() {
        logger.debug("onRemoveLockCode()");
        if (!checkRemoveLockCode(false)) {
            return "";
        }

        showRemoveLockCodeDialog = true;
        return "";
    }

    public boolean checkRemoveLockCodeForAndroid(boolean methodCallByUi) {

        resetCurrentLockCodeAvailable = DeviceUtils.isResetCurrentLockCodeAvailable(device);
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_LOCK") && isResetCurrentLockCodeAvailable();

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onConfirmRemoveLockCodeForAndroid() {
        logger.debug("onConfirmRemoveLockCodeForAndroid()");

        if (!checkRemoveLockCodeForAndroid(false)) {
            return "";
        }

        showRemoveLockCodeForAndroidDialog = false;

        try {
            deviceService.removeLockCodeNow(device.getDeviceId(), removeLockCodeForAndroid);
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not create remove lock code transisition for " + device, e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }

    public boolean checkResetSMEPassword(boolean methodCallByUi) {

        // The user needs the right, an enrolled ssw or sse app, and the page must not be in edit
        // mode.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_RESETSMEPASSWORD") && ((BooleanParser.isValueTrue(device.getPropertyValue("ssw_app.enrolled"))) || (BooleanParser.isValueTrue(device.getPropertyValue("sse_app.enrolled")))) && !editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onResetSMEPassword() {
        logger.debug("onResetSMEPassword()");

        if (!checkResetSMEPassword(false)) {
            return "";
        }

        showResetSMEPassword = true;
        return "";
    }

    public String onConfirmResetSMEPassword() {
        logger.debug("onConfirmResetSMEPassword()");

        if (!checkResetSMEPassword(false)) {
            return "";
        }

        showResetSMEPassword = false;

        try {
            // Reload the device before changing it, so the property is set on the latest stored
            // copy rather than the copy held since the view was built. If the reload fails, the
            // user is sent back to the device list.
            device = deviceService.get(device.getDeviceId());

            refreshDeviceInformation();
        } catch (ObjectNotFoundException e) {
            logger.error("could not find device with id " + device.getDeviceId(), e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/devices/listDevices.xhtml");
            return "";
        } catch (PersistenceOperationException | NonUniqueException e) {
            logger.error("could not find device with id " + device.getDeviceId() + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/devices/listDevices.xhtml");
            return "";
        } catch (ConcurrentModificationException e) {
            logger.error("could not find device with id " + device.getDeviceId() + " - concurrency issue", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/devices/listDevices.xhtml");
            return "";
        }

        // This is a server-type property. The value "1" is written on every confirm.
        device.setProperty("SME reset", "1", DevicePropertyType.server);

        try {
            deviceService.save(device);
            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (ConcurrentModificationException cme) {
            logger.warn("could not save device \"" + device + "\"", cme);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (NoMoreDevicesAllowedException e) {
            Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached", "errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, e);
            return "";
        } catch (NonUniqueException nue) {
            // The serial number is passed as the message parameter for the uniqueness failure.
            String tmp[] = { device.getPropertyValue("serial number") };
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", tmp, FacesMessage.SEVERITY_ERROR);
            logger.info("could not save device", nue);
            return "";
        } catch (PersistenceOperationException poe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, poe);
            return "";
        } catch (OperationFailedException ofe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, ofe);
            return "";
        } catch (ObjectNotFoundException onfe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, onfe);
            return "";
        }
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }

    public boolean checkResetActiveSyncId(boolean methodCallByUi) {

        // Only managed Android devices that have an ActiveSync id can be reset, and not while in
        // edit mode.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_RESET_ACTIVE_SYNC_ID") && isDeviceManaged() && isAndroidDevice() && isActiveSyncIdAvailable() && !editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onResetActiveSyncId() {
        logger.debug("onResetActiveSyncId()");

        if (!checkResetActiveSyncId(false)) {
            return "";
        }

        showResetActiveSyncId = true;
        return "";
    }

    public String onConfirmResetActiveSyncId() {
        logger.debug("onConfirmResetActiveSyncId()");

        if (!checkResetActiveSyncId(false)) {
            return "";
        }

        showResetActiveSyncId = false;

        // Setting the custom property to an empty string clears it. Unlike the SME reset, the
        // view's copy is saved without reloading it first.
        device.setProperty("ActiveSync ID", "", DevicePropertyType.custom);
        try {
            deviceService.save(device);
            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (ConcurrentModificationException cme) {
            logger.warn("could not save device \"" + device + "\"", cme);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (NoMoreDevicesAllowedException e) {
            Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached", "errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, e);
            return "";
        } catch (NonUniqueException nue) {
            String tmp[] = { device.getPropertyValue("serial number") };
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", tmp, FacesMessage.SEVERITY_ERROR);
            logger.info("could not save device", nue);
            return "";
        } catch (PersistenceOperationException poe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, poe);
            return "";
        } catch (OperationFailedException ofe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, ofe);
            return "";
        } catch (ObjectNotFoundException onfe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, onfe);
            return "";
        }
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }

    public boolean checkDeleteSmeProfile(boolean methodCallByUi) {
        // Rejection is not decided here. The flag is passed on to the rights check.
        return SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_UNINSTALL", methodCallByUi);
    }

    public String onRemoveLockCodeForAndroid() {
        logger.debug("onRemoveLockCodeForAndroid()");
        if (!checkRemoveLockCodeForAndroid(false)) {
            return "";
        }

        // The dialog is opened before the profiles are read, and the catch below closes it again
        // if any step fails.
        showRemoveLockCodeForAndroidDialog = true;

        List<ProfileSection> passwordPolicySections = new ArrayList<>();

        byte[] aesKey = null;
        try {
            // The key is derived per customer, so it only decrypts profiles stored for this
            // customer.
            aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());

            // decrypt every installed profile and collect its password policy sections
            for (InstalledProfile profile : device.getInstalledProfiles()) {
                // Each payload is decrypted with the customer key and the system init vector, then
                // read as SMCProfile XML. A failure in any one profile aborts the whole action, so
                // no password is built from a partial set of policies.
                Serializer serializer = new Persister();
                tmpAndroidProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(AES.decodeAndDecrypt(profile.getPayload(), aesKey, mdmSystemConfig.getAesInitVector())));
                for (ProfileSection section : tmpAndroidProfile.getProfileSections()) {
                    // Only sections of type "passwordPolicy" are kept. Sections are gathered
                    // across all installed profiles, so with no profiles the list passed on is
                    // empty.
                    if ("passwordPolicy".equals(section.getType())) {
                        passwordPolicySections.add(section);
                    }
                }
            }
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not parse android smc profil for " + device, e);
            showRemoveLockCodeForAndroidDialog = false;
            return "";
        } finally {
            // The key bytes are zeroed on both success and failure, so the derived key does not
            // stay in this array after the method returns.
            if (aesKey != null) Arrays.fill( aesKey, (byte) 0 );
        }

        // The generated password must satisfy all the collected policies at once. It is stored for
        // the confirm step and is not sent here.
        removeLockCodeForAndroid = AndroidProfileUtils.generatePasswordFromPasswordPolicies(passwordPolicySections);

        return "";
    }

    public boolean checkWipeDevice(boolean methodCallByUi) {

        // Wipe is offered only for devices in the managed state.
        wipeAvailable = device.getManagedState().equals(ManagedState.managed);
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_WIPE") && wipeAvailable;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onConfirmWipeDevice() {
        logger.debug("onConfirmWipeDevice()");

        if (!checkWipeDevice(false)) {
            return "";
        }

        showWipeDeviceDialog = false;

        try {
            deviceService.wipeDeviceNow(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not create wipe transisition for " + device, e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }

    public boolean checkModifyNacState(boolean methodCallByUi) {

        // nacAvailable is read as last set rather than recomputed here. Edit mode blocks this
        // change as well.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_NAC_STATE") && nacAvailable && !editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

}
