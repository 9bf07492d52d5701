package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileSectionWithState;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.DeviceServiceQualifier;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.inject.Inject;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * ModelManger for Device info.
 */
@ManagedBean(name = "deviceModelManager")
@ViewScoped
public class DeviceModelManager implements Serializable {

    @Inject
    private Logger logger;

    @Inject
    @DeviceServiceQualifier
    private DeviceService deviceService;

    @Inject
    @MdmSystemConfiguration.MDMConfig
    private MdmSystemConfiguration mdmSystemConfig;

    private Device device;
    private boolean editMode;
    private boolean sendMessageAvailable;
    private boolean syncAvailable;

    private boolean activationLockBypassCodeAvailable;
    private boolean productNameAvailable;
    private boolean supervised;
    private boolean activationLockBypassActivatedForCustomer;

    private List<DeviceProperty> customDeviceProperties;
    private Map<String, String> customDevicePropertyCache;

    // customProperties dialog
    private DeviceProperty tmpCustomProp;
    private boolean showCustomPropertyDialog = false;
    private boolean showCustomPropertyDeleteDialog = false;
    private boolean newProperty = false;

    // text message
    private boolean showTextMessageDialog = false;
    private String textMessage;

    private boolean showInstalledIosProfile = false;

    private boolean showAndroidInstalledProfile = false;
    private boolean showAndroidInstalledProfileSectionDialog = false;

    private boolean showReconfigureSmcAppDialog = false;

    private boolean showActivationLockBypassDialog = false;

    /**
     * Until changed, the internal user right and page are used.
     */
    private boolean isInternalLdap = true; //default

    private List<InstalledProfile> mdmProfiles;
    private InstalledProfile tmpInstalledProfile;
    private SMCProfile tmpAndroidProfile;
    private List<AndroidProfileSectionWithState> androidProfileSections;

    // serial number for activation lock bypass
    private String serialNumber;

    private Customer customer;

    /**
     * When methodCallByUi is false, a failed check also calls rejectRequest. Action handlers pass
     * false, so rights and state are checked again on submit, not only when the page is rendered.
     * Handlers that return void pass true and show an error message instead.
     */
    public boolean checkReconfigureSmcApp(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_RECONFIGURE_SMC_APP") && isDeviceManaged() && !editMode &&
                (isWinPhoneDevice() || isIosDevice());
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onReconfigureSmcApp() {
        logger.debug("onReconfigureSmcApp()");

        if (!checkReconfigureSmcApp(false)) {
            return "";
        }

        showReconfigureSmcAppDialog = true;
        return "";
    }

    public String onConfirmReconfigureSmcApp() {
        logger.info("onConfirmReconfigureSmcApp()");

        if (!checkReconfigureSmcApp(false)) {
            return "";
        }

        showReconfigureSmcAppDialog = false;

        try {
            deviceService.reconfigureSmcAppForDeviceNow(device.getDeviceId());

            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not reconfigure smc app for device with id: " + device.getDeviceId(), e);
            return "";
        }

        // Redirects to the task tab of the same device, where the created task is listed.
        // faces-redirect makes JSF send a redirect rather than a forward.
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }

    public boolean checkActivationLockBypass(boolean methodCallByUi) {
        // All flags and serialNumber must have been filled in beforehand. A null serial number
        // alone blocks the bypass.
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_PERFORM_ACTIVATION_LOCK_BYPASS", methodCallByUi) &&
                productNameAvailable && (serialNumber != null) && activationLockBypassCodeAvailable && supervised &&
                activationLockBypassActivatedForCustomer && !editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onActivationLockBypass() {
        logger.debug("onActivationLockBypass()");

        if (!checkActivationLockBypass(false)) {
            return "";
        }

        showActivationLockBypassDialog = true;
        return "";
    }

    public String onConfirmActivationLockBypass() {
        logger.info("onConfirmActivationLockBypass()");

        if (!checkActivationLockBypass(false)) {
            return "";
        }

        showActivationLockBypassDialog = false;

        try {
            deviceService.activationLockBypassForDeviceNow(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not perform activation lock bypass for device with id: " + device.getDeviceId(),
                    e
            );
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }


    public boolean checkSyncDeviceNow(boolean methodCallByUi) {
        // Refreshed from the device on every call, so isSyncAvailable reflects the current device.
        syncAvailable = DeviceUtils.isSyncAvailable(device);
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_SYNC") && isSyncAvailable();

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onSyncDeviceNow() {
        logger.info("onSyncDeviceNow()");

        if (!checkSyncDeviceNow(false)) {
            return "";
        }

        try {
            deviceService.syncDeviceNow(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not sync device with id: " + device.getDeviceId(), e);
            return "";
        }
        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }


    public boolean checkSendTextMessageToDevice(boolean methodCallByUi) {
        // Refreshed from the device on every call, so isSendMessageAvailable reflects the current
        // device.
        sendMessageAvailable = DeviceUtils.isSendMessageAvailable(device);
        boolean status = SecurityUtilities.hasUserSufficientRights("TEXTSMS_CREATE") && isSendMessageAvailable();

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }


    public String onSendTextMessageToDevice() {
        logger.debug("onSendTextMessageToDevice()");

        if (!checkSendTextMessageToDevice(false)) {
            return "";
        }
        // Cleared each time so the dialog never shows an earlier message.
        textMessage = "";
        showTextMessageDialog = true;
        return "";
    }

    public String onConfirmSendTextMessageToDevice() {
        logger.debug("onConfirmSendTextMessageToDevices()");

        if (!checkSendTextMessageToDevice(false)) {
            return "";
        }

        // Null or empty text is refused with the standard minimum-length message (minimum 1) on
        // the textarea, and the dialog stays open.
        if (textMessage == null || textMessage.isEmpty()) {
            Utilities.addErrorToComponent("showDeviceForm:textMessageTextarea", "javax.faces.validator.LengthValidator.MINIMUM", "javax.faces.validator.LengthValidator.MINIMUM", new String[]{"1"}, FacesMessage.SEVERITY_ERROR);
            return "";
        }

        showTextMessageDialog = false;

        try {
            deviceService.sendTextMessageToDevice(device.getDeviceId(), textMessage);
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not sync device with id: " + device.getDeviceId(), e);
            return "";
        }

        RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }

    public boolean checkNewCustomProperty(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE") &&
                SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_CUSTOM_PROPERTIES") && editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public void onNewCustomProperty() {
        logger.debug("onNewCustomProperty()");

        if (!checkNewCustomProperty(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        showCustomPropertyDialog = true;
        newProperty = true;
        // Typed as custom so the duplicate check can tell it apart from device-reported
        // properties.
        tmpCustomProp = new DeviceProperty();
        tmpCustomProp.setType(DevicePropertyType.custom);
    }

    public boolean checkEditCustomProperty(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_CUSTOM_PROPERTIES") && editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public void onEditCustomProperty(String key) {
        logger.debug("onEditCustomProperty()");

        if (!checkEditCustomProperty(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");

            return;
        }

        showCustomPropertyDialog = true;
        newProperty = false;

        // A null key, or a key not found below, opens the dialog with whatever tmpCustomProp
        // already holds.
        if (key == null) {
            return;
        }

        for (DeviceProperty prop : customDeviceProperties) {
            if (prop.getPropertyKey().equals(key)) {
                tmpCustomProp = prop;
                break;
            }
        }

    }

    public void onCancelCustomProperty() {
        logger.debug("onCancelCustomProperty()");
        showCustomPropertyDialog = false;
        newProperty = false;
        // A fresh object, so the next dialog does not show the cancelled input. Its type is not
        // set here.
        tmpCustomProp = new DeviceProperty();
    }

    public void onCancelDeleteCustomPropertyDialog() {
        logger.debug("cancelDeleteCustomPropertyDialog()");
        showCustomPropertyDeleteDialog = false;
    }

    public boolean checkApplyCustomProperty(boolean methodCalledByUi) {
        // && binds tighter than ||: a new property needs the create rights, and an existing one
        // needs the edit rights.
        if (newProperty && !checkNewCustomProperty(methodCalledByUi) || !newProperty && !checkEditCustomProperty(methodCalledByUi)) {
            return false;
        }
        return true;
    }

    public void onApplyCustomProperty() {
        logger.debug("onApplyCustomProperty()");

        if (!checkApplyCustomProperty(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        boolean duplicate = false;
        // A new key is a duplicate if the device already has a non-custom property with that key,
        // or a custom one still in the cache. It is also a duplicate if the key is only in the
        // cache, because it was added earlier in this session. A stored custom key deleted in this
        // session is no longer cached, so it may be added again. Edits skip this check.
        if (newProperty && device.getDeviceProperties().containsKey(tmpCustomProp.getPropertyKey())) {
            if (DevicePropertyType.custom.equals(device.getDeviceProperties().get(tmpCustomProp.getPropertyKey()).getType())
                    && customDevicePropertyCache.containsKey(tmpCustomProp.getPropertyKey())) {
                duplicate = true;
            } else if (!DevicePropertyType.custom.equals(device.getDeviceProperties().get(tmpCustomProp.getPropertyKey()).getType())) {
                duplicate = true;
            }
        } else if (newProperty && customDevicePropertyCache.containsKey(tmpCustomProp.getPropertyKey())) {
            duplicate = true;
        }

        if (duplicate) {
            Utilities.addErrorToComponent("showDeviceForm:customPropertyName", "propertykey_duplicate", "propertykey_duplicate", null,  FacesMessage.SEVERITY_ERROR);
            return;
        }

        if (newProperty) {
            // An edited property is the same object that is already in the list, so only new ones
            // are added.
            customDeviceProperties.add(tmpCustomProp);
        }

        // The cache maps key to value for the custom properties pending on this page. The
        // duplicate check and delete rely on it matching the list.
        customDevicePropertyCache.put(tmpCustomProp.getPropertyKey(), tmpCustomProp.getValue());

        // Re-sorted after both add and edit, since an edit may change the key.
        Collections.sort(customDeviceProperties, new DevicePropertyComparator());
        showCustomPropertyDialog = false;
        // Changes stay in memory until the device is saved.
        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }

    public boolean checkDeleteCustomProperty(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_CUSTOM_PROPERTIES") && editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public void onDeleteCustomProperty(String propertyKey) {
        logger.debug("onConfirmDeleteCustomProperty()");

        if (!checkDeleteCustomProperty(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        for (DeviceProperty prop : customDeviceProperties) {
            if (prop.getPropertyKey().equals(propertyKey)) {
                tmpCustomProp = prop;
                break;
            }
        }

        showCustomPropertyDeleteDialog = true;
    }

    public void onConfirmDeleteCustomProperty() {
        logger.debug("onDeleteCustomProperty()");

        if (!checkDeleteCustomProperty(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        showCustomPropertyDeleteDialog = false;
        // tmpCustomProp was chosen by onDeleteCustomProperty. Removing it from both cache and list
        // lets the same key be added again as new.
        customDevicePropertyCache.remove(tmpCustomProp.getPropertyKey());
        customDeviceProperties.remove(tmpCustomProp);
        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }


    public boolean checkShowComplianceCriteriaSet(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("COMPLIANCECRITERIASET_SHOW") && !editMode;

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onShowComplianceCriteriaSet() {
        logger.debug("onShowComplianceCriteriaSet()");

        if (!checkShowComplianceCriteriaSet(false)) {
            return "";
        }

        return "/content/compliance/showComplianceCriteriaSetContainer.xhtml?faces-redirect=true";
    }

    public boolean checkShowDeviceGroup(boolean methodCallByUi) {
        // The group link is offered only when checkSetDeviceGroup(true) is false, so show and set
        // never apply together.
        boolean status =
                SecurityUtilities.hasUserSufficientRights("DEVICEGROUP_SHOW") && !checkSetDeviceGroup(true);

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onShowDeviceGroup() {
        logger.debug("onShowDeviceGroup()");

        if (!checkShowDeviceGroup(false)) {
            return "";
        }
        return "/content/devicegroups/showDeviceGroup.xhtml?faces-redirect=true";
    }

    public boolean checkShowInternalSspUSer(boolean methodCallByUi) {
        boolean status = false;

        // The right checked here matches the page onShowInternalSspUSer navigates to.
        if (isInternalLdap) {
            status = SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_SHOW") && !editMode;
        } else {
            status = SecurityUtilities.hasUserSufficientRights("EXTERNAL_USER_SHOW") && !editMode;
        }

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onShowInternalSspUSer() {
        logger.debug("onShowInternalSspUSer()");

        if (!checkShowInternalSspUSer(false)) {
            return "";
        }

        if (isInternalLdap) {
            return "/content/internalusers/showInternalUser.xhtml?faces-redirect=true";
        }
        return "/content/externalusers/showExternalUser.xhtml?faces-redirect=true";
    }

    public boolean checkShowInstalledIosMdmProfileDetails(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_IOSPROFILES", methodCallByUi);
    }

    public void onShowInstalledIosMdmProfileDetails(String uuid) {
        logger.debug("onShowInstalledIosMdmProfileDetails()");

        if (!checkShowInstalledIosMdmProfileDetails(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");

            return;
        }

        showInstalledIosProfile = true;

        // There is no break, so if several profiles share the uuid, the last one wins. If none
        // match, the previous tmpInstalledProfile is shown.
        for (InstalledProfile profile : mdmProfiles) {
            if (uuid.equals(profile.getUuid())) {
                tmpInstalledProfile = profile;
            }
        }
    }

    public boolean checkShowInstalledAndroidProfileDetails(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_ANDROIDPROFILES", methodCallByUi);
    }

    public void onShowInstalledAndroidProfileDetails(String uuid) {
        logger.debug("onShowInstalledAndroidProfileDetails()");

        if (!checkShowInstalledAndroidProfileDetails(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");

            return;
        }

        // Only the first profile with a matching uuid is decrypted. The loop breaks after it even
        // if parsing fails. If no profile matches, nothing changes and no dialog opens.
        for (InstalledProfile profile : device.getInstalledProfiles()) {
            if (uuid.equals(profile.getUuid())) {
                byte[] aesKey = null;

                try {
                    // The payload is decrypted with a key derived from the customer id, so
                    // customer must be set first. A null customer throws inside the try and ends
                    // in the general error message.
                    aesKey = mdmSystemConfig.generateCustomerSpecificKey(this.customer.getCustomerId());

                    final Serializer serializer = new Persister();
                    // The decrypted bytes are XML, which Simple XML reads into an SMCProfile.
                    tmpAndroidProfile = serializer.read(SMCProfile.class,
                            new ByteArrayInputStream(AES.decodeAndDecrypt(profile.getPayload(), aesKey, mdmSystemConfig.getAesInitVector())));

                    // create list of sections including state
                    androidProfileSections = new ArrayList<>();
                    for (ProfileSection section : tmpAndroidProfile.getProfileSections()) {
                        androidProfileSections.add(new AndroidProfileSectionWithState(section));
                    }

                    // These flags are set only after the whole profile and its sections are built.
                    // A failing profile leaves the previous view state as it was.
                    showAndroidInstalledProfile = true;
                    showAndroidInstalledProfileSectionDialog = false;
                } catch (Exception e) {
                    logger.error("could not parse android smc profile", e);
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                } finally {
                    // The key is zeroed in finally so it does not stay in memory after either
                    // success or failure. It is still null if generating the key threw.
                    if (aesKey != null) {
                        // reset aesKey
                        Arrays.fill(aesKey, (byte) 0);
                    }
                }
                break;
            }
        }
    }

    public boolean checkShowInstalledWinPhoneProfileDetails(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_WINPHONEPROFILES", methodCallByUi);
    }
}
