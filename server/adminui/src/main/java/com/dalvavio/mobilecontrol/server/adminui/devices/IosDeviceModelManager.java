/*
 * Backs the view-scoped iOS device detail page. It loads the device's iOS-specific state:
 * installed MDM and provisioning profiles, an OS version gate, supervision, AirPlay availability
 * and the assigned policy rows. It answers the view's right and visibility checks, and it drives
 * the select and confirm dialogs for installing profiles and apps, assigning container policies,
 * AirPlay mirroring, activation lock bypass and locking.
 * initializePlatformSpecificDeviceInformation must run before the checks, because they read the
 * labels, flags and identifier it stores. Each dialog action fills the shared dialog fields
 * inherited from the base class and names its confirm handler, which rechecks rights, turns the
 * selection into a device-service task and returns the tasks URL, or an empty outcome on failure.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.converters.ActiveAssignedComponentTypeToString;
import com.dalvavio.mobilecontrol.server.adminui.converters.ActiveAssignedObjectErrorToString;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObjectError;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestination;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestinationConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * View-scoped, so values set by one action, such as the dialog selection or the parsed AirPlay
 * configuration, are still present when the confirm request of the same view arrives.
 */
@Named("iosDeviceModelManager")
@ViewScoped
public class IosDeviceModelManager extends AbstractDeviceModelManager {

    private static final long serialVersionUID = 2476135489973413596L;

    /**
     * Bit masks tested against an app's management flag. For example, flag 5 has both bits (5 & 1
     * = 1, 5 & 4 = 4), while flag 2 has neither.
     */
    private static final int MANAGEMENT_FLAG_REMOVE_WITH_MDMPROFILE = 1;
    private static final int MANAGEMENT_FLAG_PREVENT_APPDATA_BACKUP = 4;

    @Inject
    protected IosProfileService iosProfileService;

    /**
     * Localized state labels loaded at initialization and appended to a per-row prefix in
     * refreshAssignedIosProfiles; they stay null until initialization has run.
     */
    protected String iosProfileStateApplied;
    protected String iosProfileStateApplying;
    protected String iosProfileStateUpdate;
    protected String iosProfileStateRemove;

    /**
     * Built at initialization by splitting the device's installed profiles on the provisioning
     * flag, so each profile lands in exactly one of the two lists.
     */
    protected List<InstalledProfile> installedMdmProfiles;
    /**
     * Filtered views for the page's tables; this class writes them only through their setters.
     */
    protected List<InstalledProfile> filteredInstalledMdmProfiles;
    protected List<InstalledProfile> installedProvisioningProfiles;
    protected List<InstalledProfile> filteredInstalledIosProvisioningProfiles;
    /**
     * Rows for the policies table, rebuilt by refreshAssignedIosProfiles. The list keeps its
     * previous value, possibly null, when the device has no assigned objects.
     */
    protected List<AssignedProfileContainer> assignedIosDalvavioContainerPolicies;
    protected boolean showInstalledIosProfile;
    /**
     * Profile shown in the details dialog, picked by uuid in onShowInstalledIosMdmProfileDetails.
     */
    protected InstalledProfile tmpInstalledProfile;
    /**
     * Device property naming the base MDM profile. checkDeleteInstalledProfile refuses deletion of
     * the MDM profile carrying this identifier.
     */
    protected String iosMDMBaseProfileIdentifier;
    protected List<InstalledApp> filteredInstalledIosApps;
    protected boolean requestAirPlayMirroringAvailable;
    /**
     * Parsed by onRequestAirplayMirroring and read back by its confirm handler to find the chosen
     * destination by device name.
     */
    protected IOSAirPlayDestinationConfiguration airPlayDestinationConfig;
    protected boolean showLockDeviceDialog;
    protected String lockScreenMessage;
    protected String lockScreenPhonenumber;

    /**
     * True when the reported OS version compares at or above 7.
     */
    protected boolean ios7Device;

    /**
     * Holds only the result of DeviceUtils.isIosDeviceSupervised; no version test feeds this flag.
     */
    protected boolean ios7AndSupervised;
    /**
     * Result of the most recent checkAppIsUninstallable call.
     */
    protected boolean isAppUninstallable;


    @Override
    @PreDestroy
    public void destroy() {
        // Releases the base class resources first, then the injected profile service.
        super.destroy();
        iosProfileService.destroy();
    }

    @Override
    protected Device createNewDevicePlatformSpecific() {
        logger.debug("create new ios device");
        return deviceService.create(OsPlatform.ios);
    }

    @Override
    protected void initializePlatformSpecificDeviceInformation() {
        logger.debug("initializePlatformSpecificDeviceInformation()");
        // These labels must be loaded before refreshAssignedIosProfiles runs at the end of this
        // method, because it concatenates them into every row state.
        iosProfileStateApplied = facesContextService.getLocalizedMessage("config_appleiphone_profile_state_applied");
        iosProfileStateApplying =
            facesContextService.getLocalizedMessage("config_appleiphone_profile_state_applying");
        iosProfileStateUpdate =
            facesContextService.getLocalizedMessage("config_appleiphone_profile_state_update");
        iosProfileStateRemove =
            facesContextService.getLocalizedMessage("config_appleiphone_profile_state_remove");

        installedMdmProfiles = new ArrayList<>();
        installedProvisioningProfiles = new ArrayList<>();
        // A null profile collection leaves both lists empty rather than null, so the tables always
        // receive a list.
        if (device.getInstalledProfiles() != null) {
            for (InstalledProfile installedProfile : device.getInstalledProfiles()) {
                if (installedProfile.getProvisioningProfile()) {
                    installedProvisioningProfiles.add(installedProfile);
                } else {
                    installedMdmProfiles.add(installedProfile);
                }
            }
        }

        // May be null when the device never reported the property; the deletion check then treats
        // no profile as the base profile.
        iosMDMBaseProfileIdentifier = device.getPropertyValue("iOS MDM profile identifier");
        // Spaces are stripped before parsing, and the OS and its version must be non-null.
        // DefaultArtifactVersion compares numeric parts as numbers, so "12.4" ranks above "7" (12
        // > 7) while "6.1.3" ranks below it.
        DefaultArtifactVersion actualVersion =
            new DefaultArtifactVersion(device.getOs().getVersion().replaceAll(" ", ""));
        DefaultArtifactVersion minVersion = new DefaultArtifactVersion("7");
        int result = actualVersion.compareTo(minVersion);
        ios7Device = (result >= 0);

        ios7AndSupervised = DeviceUtils.isIosDeviceSupervised(device);

        // The && stops early, so the customer's AirPlay configuration is parsed only for devices
        // that pass the version check.
        requestAirPlayMirroringAvailable = ios7Device && this.airPlayDestinationsAvailable();
        refreshAssignedIosProfiles();
    }

    @Override
    protected void refreshPhoneNumberToShow() {
        // The stored number wins. The reported property is used only when the stored number is
        // null or empty and the property is non-empty, so a stored "" with a reported value shows
        // the reported value, while a missing property keeps the stored "".
        phoneNumberToShow = device.getPhonenumber();
        String phoneNumberPropValue = device.getPropertyValue("Reported phonenumber");
        if ((phoneNumberToShow == null || phoneNumberToShow.isEmpty())
                && phoneNumberPropValue != null && !phoneNumberPropValue.isEmpty()) {
            phoneNumberToShow = phoneNumberPropValue;
        }
    }

    @Override
    protected RequestUrlBuilder getPlatformSpecificUrlBuilder() {
        return new RequestUrlBuilder("/content/devices/showDevice/iosDevice.xhtml");
    }

    @Override
    protected void calculateActiveTabIndex(String requestTab) {
        // Tab names other than these three leave activeDeviceTabIndex at its current value.
        if ("compliance".equals(requestTab)) {
            activeDeviceTabIndex = calculateTheTabindexOfComplianceTab();
        } else if ("task".equals(requestTab)) {
            activeDeviceTabIndex = calculateTheTabindexOfTaskTab();
        } else if ("iosPolicies".equals(requestTab)) {
            activeDeviceTabIndex = calculateTheTabindexOfIosPoliciesTab();
        }
    }

    /**
     * Starts at 1 and counts one position for each optional tab that is shown before the tasks
     * tab. Example: a managed device with the profiles and apps rights, one compliance violation,
     * no advanced license, extended details off and no certificates gives 1 + 1 + 1 + 1 = 4.
     */
    protected Integer calculateTheTabindexOfTaskTab() {
        Integer tabIndexTasksTab = 1;
        if (deviceSecurityContext.hasShowIosProfilesRight() && isDeviceManaged()) {
            tabIndexTasksTab++;
        }
        if (deviceSecurityContext.hasShowIosPoliciesRight() && isDeviceManaged()
            && customer.getAdvancedLicense()) {
            tabIndexTasksTab++;
        }
        if (userBean.isExtendedDeviceDetailsActive()) {
            tabIndexTasksTab++;
        }
        // The internal-properties position counts only when extended details are active, the same
        // rule the compliance calculation applies in a single step.
        if (deviceSecurityContext.hasInternalPropertiesShowRight() && userBean.isExtendedDeviceDetailsActive()) {
            tabIndexTasksTab++;
        }
        if (device.getComplianceViolations() != null && device.getComplianceViolations().size() > 0) {
            tabIndexTasksTab++;
        }
        if (deviceSecurityContext.hasAppsShowRight() && isDeviceManaged()) {
            tabIndexTasksTab++;
        }
        if (device.getScanResult() != null && customer.getAdvancedLicense()) {
            tabIndexTasksTab++;
        }
        if (device.getInstalledCertificates() != null && device.getInstalledCertificates().size() > 0) {
            tabIndexTasksTab++;
        }
        return tabIndexTasksTab;
    }

    /**
     * Extended device details adds one position here, and a second one with the internal-properties
     * right.
     */
    protected Integer calculateTheTabindexOfComplianceTab() {
        // Example: a managed device with the profiles and policies rights, the advanced license,
        // extended details on and the internal-properties right gives 1 + 1 + 1 + 2 = 5.
        int tabIndexComplianceTab = 1;
        if (deviceSecurityContext.hasShowIosProfilesRight() && isDeviceManaged()) {
            tabIndexComplianceTab++;
        }
        if (deviceSecurityContext.hasShowIosPoliciesRight() && isDeviceManaged()
            && customer.getAdvancedLicense()) {
            tabIndexComplianceTab++;
        }
        if (userBean.isExtendedDeviceDetailsActive()) {
            tabIndexComplianceTab += deviceSecurityContext.hasInternalPropertiesShowRight() ? 2 : 1;
        }
        return tabIndexComplianceTab;
    }

    protected Integer calculateTheTabindexOfIosPoliciesTab() {
        // Returns 0 or 1. Unlike the other two calculations, this one does not test the advanced
        // license.
        Integer tabIndexPoliciesTab = 0;
        if (deviceSecurityContext.hasShowIosPoliciesRight() && isDeviceManaged()) {
            tabIndexPoliciesTab++;
        }
        return tabIndexPoliciesTab;
    }

    /**
     * Rebuilds the policy rows from the device's iOS profile assignments. An assignment without an
     * assigned profile yields one remove row per active entry. An assigned profile yields a row
     * for its sse config and a separate row for its ssw config when it contains them, so a profile
     * with both gives two rows and one with neither gives none.
     */
    protected void refreshAssignedIosProfiles() {
        // Returns before the list is replaced, so an earlier list, or null, stays in place.
        if (device.getAssignedObjects() == null) {
            return;
        }
        assignedIosDalvavioContainerPolicies = new ArrayList<>();
        for (AssignedObject assignedObject : device.getAssignedObjects()) {
            if (!ManagedObjectType.iosProfile.equals(assignedObject.getManagedObjectType())) {
                continue;
            }

            // No profile is assigned any more; whatever is still active on the device is listed
            // with the remove state.
            if (assignedObject.getAssigned() == null) {
                for (Map.Entry<String, ActiveAssignedObject> entry : assignedObject
                    .getActiveAssignedObjects().entrySet()) {
                    if (entry.getValue() != null && entry.getValue().getActive() != null) {
                        // found active obj => attachen
                        AssignedProfileContainer container = new AssignedProfileContainer();
                        ActiveAssignedComponentTypeToString tmp =
                            new ActiveAssignedComponentTypeToString();
                        // The prefix is the converted map key followed by ": ", and the row state
                        // becomes that prefix plus the remove label.
                        String statePrefix = tmp.getAsString(null, null, entry.getKey()) + ": ";
                        container.setName(entry.getValue().getActive().getName());
                        container.setDescription(entry.getValue().getActive().getDescription());
                        container.setVersion(entry.getValue().getActive().getVersion());

                        container.setState(statePrefix + iosProfileStateRemove);
                        ActiveAssignedObjectErrorToString converter =
                            new ActiveAssignedObjectErrorToString();
                        // Error text is set only for errors other than NO_ERROR; otherwise it is
                        // cleared.
                        if (!ActiveAssignedObjectError.NO_ERROR.equals(entry.getValue().getError())) {
                            container.setError(converter.getAsString(null, null, entry.getValue()
                                .getError()));
                        } else {
                            container.setError(null);
                        }
                        assignedIosDalvavioContainerPolicies.add(container);
                    }
                }
                // Skips the branches below, which would cast and read a null assigned object.
                continue;
            }

            // The cast assumes that every assignment of the iosProfile type carries an IosProfile.
            IosProfile iosProfile = (IosProfile) assignedObject.getAssigned();
            if (ManagedObjectUtils.containsDalvavioContainerSseConfig(iosProfile)) {
                // Null when nothing has been applied under this key yet. The state then falls
                // through to applying, or to app-not-managed when the app is not enrolled.
                ActiveAssignedObject activeAssignedObject =
                    assignedObject.getActiveAssignedObjects().get("sse config profile");
                AssignedProfileContainer container = new AssignedProfileContainer();
                String statePrefix = facesContextService.getLocalizedMessage("general_sse") + ": ";
                container.setName(assignedObject.getAssigned().getName());
                container.setDescription(assignedObject.getAssigned().getDescription());
                container.setVersion(assignedObject.getAssigned().getVersion());

                // State precedence: app not enrolled, then a checksum that differs from the active
                // copy (update), an equal checksum (applied), otherwise applying. The profile's
                // checksum must be non-null whenever an active copy exists.
                if (!DeviceUtils.isSseAppEnrolled(device)) {
                    container.setState(statePrefix + profileStateAppNotManaged);
                } else if (activeAssignedObject != null && activeAssignedObject.getActive() != null) {
                    if (!iosProfile.getChecksum().equals(activeAssignedObject.getActive().getChecksum())) {
                        container.setState(statePrefix + iosProfileStateUpdate);
                    } else {
                        container.setState(statePrefix + iosProfileStateApplied);
                    }
                } else {
                    container.setState(statePrefix + iosProfileStateApplying);
                }

                ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();
                // Without an active object there is no error to report, so the error is cleared.
                if (activeAssignedObject != null
                    && !ActiveAssignedObjectError.NO_ERROR.equals(activeAssignedObject.getError())) {
                    container.setError(converter.getAsString(null, null, activeAssignedObject.getError()));
                } else {
                    container.setError(null);
                }
                assignedIosDalvavioContainerPolicies.add(container);
            }

            // Independent of the sse branch above, so a profile with both configs gets both rows.
            if (ManagedObjectUtils.containsDalvavioContainerSswConfig(iosProfile)) {
                ActiveAssignedObject activeAssignedObject =
                        assignedObject.getActiveAssignedObjects().get("ssw config profile");

                AssignedProfileContainer container = new AssignedProfileContainer();
                // Same state and error rules as the sse row, but using the ssw enrollment check,
                // the "ssw config profile" key and the general_sme prefix.
                String statePrefix = facesContextService.getLocalizedMessage("general_sme") + ": ";
                container.setName(assignedObject.getAssigned().getName());
                container.setDescription(assignedObject.getAssigned().getDescription());
                container.setVersion(assignedObject.getAssigned().getVersion());

                if (!DeviceUtils.isSswAppEnrolled(device)) {
                    container.setState(statePrefix + profileStateAppNotManaged);
                } else if (activeAssignedObject != null && activeAssignedObject.getActive() != null) {
                    if (!iosProfile.getChecksum().equals(activeAssignedObject.getActive().getChecksum())) {
                        container.setState(statePrefix + iosProfileStateUpdate);
                    } else {
                        container.setState(statePrefix + iosProfileStateApplied);
                    }
                } else {
                    container.setState(statePrefix + iosProfileStateApplying);
                }

                ActiveAssignedObjectErrorToString converter = new ActiveAssignedObjectErrorToString();
                if (activeAssignedObject != null
                        && !ActiveAssignedObjectError.NO_ERROR.equals(activeAssignedObject.getError())) {
                    container.setError(converter.getAsString(null, null, activeAssignedObject.getError()));
                } else {
                    container.setError(null);
                }
                assignedIosDalvavioContainerPolicies.add(container);
            }

        }
    }

    public boolean checkShowAssignPoliciesTab() {
        // Shown when the device has assignments or is managed, and then only with the advanced
        // license and the policies right. For example, an unmanaged device with no assignments is
        // hidden whatever the rights. The compound operators evaluate every operand, so each
        // getter runs on every call.
        boolean assignedObjectTabAvailable =
            device.getAssignedObjects() != null && !device.getAssignedObjects().isEmpty();
        assignedObjectTabAvailable |= isDeviceManaged();
        assignedObjectTabAvailable &= sessionInfo.getCurrentCustomer().getAdvancedLicense();
        assignedObjectTabAvailable &= deviceSecurityContext.hasShowIosPoliciesRight();
        return assignedObjectTabAvailable;
    }

    /**
     * Overwrites the method from {@link AbstractDeviceModelManager}; the ssw feature is only available
     * with an advanced license.
     */
    @Override
    public boolean hasSswFeature() {
        return sessionInfo.getCurrentCustomer().getAdvancedLicense();
    }

    public boolean checkAssignDalvavioContainerPolicy() {
        // Also gates the confirm handler, so the right, the managed state, the license and the
        // edit mode are all checked again at submission.
        return deviceSecurityContext.hasAssignIosPoliciesRight()
            && isDeviceManaged() && sessionInfo.getCurrentCustomer().getAdvancedLicense() && !editMode;
    }

    public boolean isRemoveAppWithMDMProfile(Integer managementFlag) {
        // A null flag counts as unset; otherwise only bit 1 is tested, so 3 gives true and 2 gives
        // false.
        if (managementFlag == null) {
            return false;
        }
        return MANAGEMENT_FLAG_REMOVE_WITH_MDMPROFILE == (managementFlag & MANAGEMENT_FLAG_REMOVE_WITH_MDMPROFILE);
    }

    public boolean isAppDataPreventFromBackup(Integer managementFlag) {
        // Only bit 4 is tested: 4 and 5 give true, 3 gives false, and null gives false.
        if (managementFlag == null) {
            return false;
        }
        return MANAGEMENT_FLAG_PREVENT_APPDATA_BACKUP == (managementFlag & MANAGEMENT_FLAG_PREVENT_APPDATA_BACKUP);
    }

    public boolean checkRequestAirplayMirroring() {
        return deviceSecurityContext.hasRequestMirroringRight()
            && requestAirPlayMirroringAvailable && isDeviceManaged();
    }

    public boolean checkActivationLockBypass() {
        // Every condition must hold; serialNumber is the field inherited from the base class.
        return deviceSecurityContext.hasActivationLockBypassRight()
            && DeviceUtils.isProductNameAvailabale(device) && serialNumber != null
            && DeviceUtils.isActivationLockBypassCodeAvailabale(device)
            && DeviceUtils.isIosDeviceSupervised(device) && CustomerUtils.isActivationLockBypassActivated(customer);
    }

    @Override
    public boolean checkDeleteInstalledProfile(InstalledProfile installedProfile) {
        // Provisioning profiles need only the uninstall right. Other profiles must also differ
        // from the base MDM profile and be either managed or on a supervised device, so an
        // unmanaged profile on an unsupervised device cannot be deleted.
        boolean status = false;
        if (installedProfile.getProvisioningProfile()) {
            status = deviceSecurityContext.hasIosProfileUninstallRight();
        } else {
            status = deviceSecurityContext.hasIosProfileUninstallRight()
                && (iosMDMBaseProfileIdentifier == null || !iosMDMBaseProfileIdentifier.equals(installedProfile
                    .getIdentifier())) && (installedProfile.getIsManaged() || this.ios7AndSupervised);
        }
        return status;
    }

    @Override
    public boolean checkDeviceNameEditable() {
        boolean status = super.checkDeviceNameEditable();

        // Editing is blocked only when the customer enables name sync and the device also reports
        // its name as synced; if either is not true, the parent's decision stands.
        status &= !BooleanParser.isValueTrue(customer.getPropertyValue("native.ios.syncDeviceNameEnabled")) ||
                                          !BooleanParser.isValueTrue(device.getPropertyValue("iOS MDM device name synced"));
        return status;

    }

    /**
     * Checks whether the given app can be uninstalled. An app with a size of 0 and version "?" is treated
     * as corrupted. Uninstalling requires the uninstall right, no active edit mode and either a managed or
     * a corrupted app.
     * 
     * @param app
     * @return {@code true} if app is good to be removed
     */
    public boolean checkAppIsUninstallable(InstalledApp app) {
        // The field is overwritten on every call, so it reflects only the last app checked.
        isAppUninstallable = false;

        boolean isCorruptedApp = false;
        // Calling equals on Long.valueOf(0L) also copes with a null size, which counts as not
        // corrupted.
        if (Long.valueOf(0L).equals(app.getAppSize()) && "?".equals(app.getVersion())) {
            isCorruptedApp = true;
        }

        // For example, an app with size 0 and version "?" but a status other than Managed is still
        // uninstallable when the right is held and edit mode is off.
        if (deviceSecurityContext.hasAppsUninstallRight() && !editMode &&
            ("Managed".equals(app.getStatus()) || isCorruptedApp)) {
            isAppUninstallable = true;
        }

        return isAppUninstallable;
    }

    /**
     * Offers only configuration, imported configuration and provisioning profiles. Container
     * configurations are assigned through onAssignDalvavioContainerPolicy instead.
     */
    public void onInstallProfile() {
        logger.debug("onInstallProfile()");
        try {
            // Lists every profile for the device's OS and keeps three types; the cast requires
            // every listed object to be an IosProfile.
            List<ManagedObject> tmpProfiles = iosProfileService.listByOsId(device.getOs().getOsId());
            dialogSelectableItems = new ArrayList<>(tmpProfiles.size());
            for (ManagedObject mo : tmpProfiles) {
                IosProfile tmpProfile = (IosProfile) mo;
                if (IosProfileType.configuration.equals(tmpProfile.getIosProfileType())
                    || IosProfileType.importedConfiguration.equals(tmpProfile.getIosProfileType())
                    || IosProfileType.provisioning.equals(tmpProfile.getIosProfileType())) {
                    dialogSelectableItems.add(createSelectItemFromManagedObject(mo));
                }
            }

            // With no candidates a warning is shown and the dialog is not opened.
            if (dialogSelectableItems.isEmpty()) {
                facesContextService.addGlobalMessageToContext("general_no_profile_to_install",
                    FacesMessage.SEVERITY_WARN);
                return;
            }

            Collections.sort(dialogSelectableItems, new SelectItemComparator());

            dialogMessage = facesContextService.getLocalizedMessage("inv_devices_install_profile_confirm");
            // Handler names are stored as strings for the dialog to invoke on confirm and on
            // close.
            dialogConfirmMethod = "onInstallProfileConfirmed";
            dialogCloseMethod = "onCloseDialog";

            // Preselects the first entry after sorting; the list is known to be non-empty at this
            // point.
            dialogSelectedItem = dialogSelectableItems.get(0).getValue().toString();

            showSelectObjectDialog = true;
        } catch (Exception e) {
            // Any failure while loading shows a generic error and leaves the dialog closed.
            facesContextService.displayErrorOccuredMessage();
            logger.error("could not load android profiles", e);
        }
    }

    public String onInstallProfileConfirmed() {
        logger.debug("onInstallProfileConfirmed()");
        // The transfer right is checked here, at submission, because opening the dialog does not
        // check it.
        if (!deviceSecurityContext.hasIosProfileTransferRight()) {
            logger.warn("user does not have permission to install an ios profile");
            deviceSecurityContext.rejectRequest();
            return "";
        }

        try {
            // dialogSelectedItem holds the chosen object's id as text, taken from the select item
            // value.
            Long selectedId = Long.valueOf(dialogSelectedItem);
            deviceService.installProfileForSingleDevice(device.getDeviceId(), selectedId);
            facesContextService.displayGeneralTaskCreatedMessage();
        } catch (PersistenceOperationException e) {
            logger.error("could not start install profile with " + dialogSelectedItem + " for " + device, e);
            facesContextService.displayErrorOccuredMessage();
            return "";
        } finally {
            // The finally block closes the dialog on success and on persistence failure alike; the
            // empty outcome keeps the user on the page.
            onCloseDialog();
        }
        return requestTasksUrl();
    }

    public void onShowInstalledIosMdmProfileDetails(String uuid) {
        logger.debug("onShowInstalledIosMdmProfileDetails()");
        if (!deviceSecurityContext.hasShowIosProfilesRight()) {
            logger.warn("user does not have permission to show ios profile details");
            deviceSecurityContext.rejectRequest();
            return;
        }
        showInstalledIosProfile = true;

        // Searches only the MDM profiles, and uuid must be non-null. There is no break, so with
        // duplicate uuids the last match wins; with no match the previous selection stays while
        // the dialog still opens.
        for (InstalledProfile profile : installedMdmProfiles) {
            if (uuid.equals(profile.getUuid())) {
                tmpInstalledProfile = profile;
            }
        }
    }

    public void onCancelShowIosMdmInstalledProfileDialog() {
        showInstalledIosProfile = false;
    }

    public void onAssignDalvavioContainerPolicy() {
        logger.debug("onAssignDalvavioContainerPolicy()");
        try {
            // Same dialog flow as onInstallProfile, but only the container configuration type is
            // offered.
            List<ManagedObject> tmpProfiles = iosProfileService.listByOsId(device.getOs().getOsId());
            dialogSelectableItems = new ArrayList<>(tmpProfiles.size());
            for (ManagedObject mo : tmpProfiles) {
                IosProfile tmpProfile = (IosProfile) mo;
                if (IosProfileType.dalvavioContainerConfiguration.equals(tmpProfile.getIosProfileType())) {
                    dialogSelectableItems.add(createSelectItemFromManagedObject(mo));
                }
            }

            if (dialogSelectableItems.isEmpty()) {
                facesContextService.addGlobalMessageToContext("general_no_policy_to_assign",
                    FacesMessage.SEVERITY_WARN);
                return;
            }

            Collections.sort(dialogSelectableItems, new SelectItemComparator());

            dialogMessage = facesContextService.getLocalizedMessage("inv_devices_install_policy_confirm");
            dialogConfirmMethod = "onAssignDalvavioContainerPolicyConfirmed";
            dialogCloseMethod = "onCloseDialog";

            dialogSelectedItem = dialogSelectableItems.get(0).getValue().toString();

            showSelectObjectDialog = true;
        } catch (Exception e) {
            facesContextService.displayErrorOccuredMessage();
            logger.error("could not load ios dalvavio container policies", e);
        }
    }

    public String onAssignDalvavioContainerPolicyConfirmed() {
        logger.debug("onAssignDalvavioContainerPolicyConfirmed()");
        // Rechecks the conditions that show the assign action, including that edit mode is off.
        if (!checkAssignDalvavioContainerPolicy()) {
            logger.warn("user does not have permission to assign an ios dalvavio container policy");
            deviceSecurityContext.rejectRequest();
            return "";
        }

        try {
            Long selectedId = Long.valueOf(dialogSelectedItem);
            List<Long> ids = new ArrayList<>();
            // The service takes a list of device ids; this list holds only the current device.
            ids.add(device.getDeviceId());
            deviceService.assignIosProfileForDevices(ids, selectedId,
                IosProfileType.dalvavioContainerConfiguration, isDeviceManaged());
        } catch (PersistenceOperationException e) {
            logger.error("could not assign policy with id" + dialogSelectedItem + " for " + device, e);
            facesContextService.displayErrorOccuredMessage();
            return "";
        } finally {
            onCloseDialog();
        }
        // Redirects back to this device page with tab=iosPolicies, which calculateActiveTabIndex
        // maps to the policies tab; faces-redirect makes JSF send a redirect instead of a forward.
        RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
        rub.addParameter("tab", "iosPolicies");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        rub.addParameter("faces-redirect", "true");
        return rub.buildUrl();
    }

    public void onInstallApp() {
        logger.debug("onInstallApp()");
        try {
            // Offers every app for the OS, without any type filtering.
            List<ManagedObject> tmpApps = appService.listByOsId(device.getOs().getOsId());
            dialogSelectableItems = new ArrayList<>(tmpApps.size());
            for (ManagedObject mo : tmpApps) {
                dialogSelectableItems.add(createSelectItemFromManagedObject(mo));
            }

            if (dialogSelectableItems.isEmpty()) {
                facesContextService.addGlobalMessageToContext("general_no_apps_found",
                    FacesMessage.SEVERITY_WARN);
                return;
            }

            Collections.sort(dialogSelectableItems, new SelectItemComparator());

            dialogMessage = facesContextService.getLocalizedMessage("inv_devices_install_app_confirm");
            dialogConfirmMethod = "onInstallAppConfirmed";
            dialogCloseMethod = "onCloseDialog";

            dialogSelectedItem = dialogSelectableItems.get(0).getValue().toString();

            showSelectObjectDialog = true;
        } catch (Exception e) {
            facesContextService.displayErrorOccuredMessage();
            logger.error("could not load ios apps", e);
        }
    }

    public void onRequestAirplayMirroring() {
        try {
            // The customer property holds the destination configuration as text, parsed from its
            // UTF-8 bytes. A missing property or an empty destination list shows a warning instead
            // of the dialog.
            String tmpConfigString = customer.getPropertyValue("apple.airplay.destinations");
            // Reset first, so a configuration from an earlier open does not survive a missing
            // property.
            airPlayDestinationConfig = null;
            if (tmpConfigString != null) {
                airPlayDestinationConfig =
                    IOSAirPlayDestinationConfiguration.readFromBytes(StringUtils.getBytesUtf8(tmpConfigString));
            }
            if (airPlayDestinationConfig == null || airPlayDestinationConfig.getParams().isEmpty()) {
                facesContextService.addGlobalMessageToContext("inv_devices_airplayDestination_noDestinations",
                    FacesMessage.SEVERITY_WARN);
                return;
            }

            dialogSelectableItems = new ArrayList<>(airPlayDestinationConfig.getParams().size());
            for (IOSAirPlayDestination destination : airPlayDestinationConfig.getParams()) {
                // The device name is both value and label, so the confirm handler matches the
                // selection by name.
                dialogSelectableItems.add(new SelectItem(destination.getDeviceName(), destination
                    .getDeviceName()));
            }

            Collections.sort(dialogSelectableItems, new SelectItemComparator());

            dialogNote = facesContextService.getLocalizedMessage("inv_devices_airplayDestination_dialogNote");
            dialogMessage = facesContextService.getLocalizedMessage("inv_devices_airplayDestination_dialog");
            dialogConfirmMethod = "onRequestAirplayMirroringConfirmed";
            dialogCloseMethod = "onCloseDialog";

            dialogSelectedItem = dialogSelectableItems.get(0).getValue().toString();

            showSelectObjectDialog = true;
        } catch (ParseException e) {
            // A parse failure logs only the message, without the stack trace, and shows a generic
            // error.
            logger.error("could not parse AirPlay destination json for customer with id=" + customer.getCustomerId()
                + ", reason: " + e.getMessage());
            facesContextService.displayErrorOccuredMessage();
        } catch (Exception e) {
            logger.error("could not load ios airplay destinations", e);
            facesContextService.displayErrorOccuredMessage();
        }
    }

    public String onRequestAirplayMirroringConfirmed() {
        logger.debug("onRequestAirplayMirroringConfirmed()");
        if (!checkRequestAirplayMirroring()) {
            logger.warn("user does not have permission to request airplay mirroring");
            deviceSecurityContext.rejectRequest();
            return "";
        }

        IOSAirPlayDestination airPlayDestination = null;
        // Reads the configuration stored by onRequestAirplayMirroring, which must have run earlier
        // in this view. There is no break, so with duplicate device names the last matching
        // destination is used.
        for (IOSAirPlayDestination destination : airPlayDestinationConfig.getParams()) {
            if (dialogSelectedItem.equals(destination.getDeviceName())) {
                airPlayDestination = destination;
            }
        }
        if (airPlayDestination == null) {
            logger.info("could not request AirPlay mirroring for " + device
                + ", because airPlayDestination could not be found");
            facesContextService.displayErrorOccuredMessage();
            return "";
        }

        try {
            // The destination is sent as JSON; toJsonString can throw UnknownException, which is
            // handled below.
            deviceService.requestAirPlayMirroringNow(device.getDeviceId(), airPlayDestination.toJsonString());
            facesContextService.displayGeneralTaskCreatedMessage();
        } catch (PersistenceOperationException e) {
            logger.error("could not request AirPlay mirroring for " + device, e);
            facesContextService.displayErrorOccuredMessage();
            return "";
        } catch (UnknownException e) {
            logger.error("could not read destination json string", e);
            facesContextService.displayErrorOccuredMessage();
            return "";
        }
        return requestTasksUrl();
    }

    public void onActivationLockBypass() {
        logger.debug("onActivationLockBypass()");
        // Uses the plain confirm dialog rather than the selection dialog, since there is nothing
        // to choose.
        showConfirmDialog = true;
        dialogConfirmMethod = "onActivationLockBypassConfirmed";
        dialogCloseMethod = "onCloseDialog";
        dialogMessage = facesContextService.getLocalizedMessage("inv_devices_activationLockBypass_confirm");
    }

    public String onActivationLockBypassConfirmed() {
        logger.debug("onActivationLockBypassConfirmed()");
        // Rechecks every bypass condition at submission, not just when the action is shown.
        if (!checkActivationLockBypass()) {
            logger.warn("user does not have permission for activation lock bypass");
            deviceSecurityContext.rejectRequest();
            return "";
        }

        try {
            deviceService.activationLockBypassForDeviceNow(device.getDeviceId());
            facesContextService.displayGeneralTaskCreatedMessage();
        } catch (PersistenceOperationException e) {
            logger
                .error("could not perform activation lock bypass for device with id: " + device.getDeviceId(), e);
            facesContextService.displayErrorOccuredMessage();
            return "";
        }
        return requestTasksUrl();
    }

    @Override
    public void onLockDevice() {
        logger.debug("onLockDevice()");
        // Clears the message and number so input from an earlier lock dialog does not carry over.
        showLockDeviceDialog = true;
        lockScreenMessage = "";
        lockScreenPhonenumber = "";
    }

    @Override
    public String onLockDeviceConfirmed() {
        logger.debug("onLockDeviceConfirmed()");
        if (!checkLockDevice()) {
            logger.warn("user does not have permission to lock device");
            deviceSecurityContext.rejectRequest();
            return "";
        }

        // Hidden only after the permission check passes and before the service call, so the dialog
        // is closed on success and on a persistence failure.
        showLockDeviceDialog = false;

        try {
            // Message and number are passed on as entered, including empty strings.
            deviceService.lockDeviceNow(device.getDeviceId(), lockScreenMessage, lockScreenPhonenumber);
            facesContextService.displayGeneralTaskCreatedMessage();
        } catch (PersistenceOperationException e) {
            logger.error("could not create lock transition for " + device, e);
            facesContextService.displayErrorOccuredMessage();
            return "";
        }
        return requestTasksUrl();
    }

    public void onCloseLockDeviceDialog() {
        logger.debug("onCloseLockDeviceDialog");
        // Clears the input on cancel for the same reason onLockDevice does when opening the
        // dialog.
        lockScreenMessage = "";
        lockScreenPhonenumber = "";
        showLockDeviceDialog = false;
    }

    protected boolean airPlayDestinationsAvailable() {
        // Same parsing as onRequestAirplayMirroring, but into a local variable, so the field is
        // left untouched. Because initialization calls this, a broken configuration shows an error
        // on page load and disables mirroring. Only ParseException is caught here.
        try {
            String tmpConfigString = customer.getPropertyValue("apple.airplay.destinations");
            IOSAirPlayDestinationConfiguration tmpAirPlayDestinationConfig = null;
            if (tmpConfigString != null) {
                tmpAirPlayDestinationConfig =
                    IOSAirPlayDestinationConfiguration.readFromBytes(StringUtils.getBytesUtf8(tmpConfigString));
            }
            if (tmpAirPlayDestinationConfig == null || tmpAirPlayDestinationConfig.getParams().isEmpty()) {
                return false;
            }
            return true;
        } catch (ParseException e) {
            logger.error("could not parse AirPlay destination json for customer with id=" + customer.getCustomerId()
                + ", reason: " + e.getMessage());
            facesContextService.displayErrorOccuredMessage();
            return false;
        }
    }

    public List<InstalledProfile> getInstalledMdmProfiles() {
        // Returns the list itself, so changes made through it act on the bean's state.
        return installedMdmProfiles;
    }

    public void setInstalledMdmProfiles(List<InstalledProfile> installedMdmProfiles) {
        this.installedMdmProfiles = installedMdmProfiles;
    }

    public List<InstalledProfile> getFilteredInstalledMdmProfiles() {
        return filteredInstalledMdmProfiles;
    }

    public void setFilteredInstalledMdmProfiles(List<InstalledProfile> filteredInstalledMdmProfiles) {
        this.filteredInstalledMdmProfiles = filteredInstalledMdmProfiles;
    }

    public List<InstalledProfile> getInstalledProvisioningProfiles() {
        return installedProvisioningProfiles;
    }

    public void setInstalledProvisioningProfiles(List<InstalledProfile> installedProvisioningProfiles) {
        this.installedProvisioningProfiles = installedProvisioningProfiles;
    }

    public List<InstalledProfile> getFilteredInstalledIosProvisioningProfiles() {
        return filteredInstalledIosProvisioningProfiles;
    }

    public void setFilteredInstalledIosProvisioningProfiles(List<InstalledProfile> filteredInstalledIosProvisioningProfiles) {
        this.filteredInstalledIosProvisioningProfiles = filteredInstalledIosProvisioningProfiles;
    }

    public boolean isShowInstalledIosProfile() {
        return showInstalledIosProfile;
    }

    public void setShowInstalledIosProfile(boolean showInstalledIosProfile) {
        this.showInstalledIosProfile = showInstalledIosProfile;
    }

    public InstalledProfile getTmpInstalledProfile() {
        return tmpInstalledProfile;
    }

    public void setTmpInstalledProfile(InstalledProfile tmpInstalledProfile) {
        this.tmpInstalledProfile = tmpInstalledProfile;
    }

    public List<AssignedProfileContainer> getAssignedIosDalvavioContainerPolicies() {
        return assignedIosDalvavioContainerPolicies;
    }

    public void setAssignedIosDalvavioContainerPolicies(
            List<AssignedProfileContainer> assignedIosDalvavioContainerPolicies) {
        this.assignedIosDalvavioContainerPolicies = assignedIosDalvavioContainerPolicies;
    }

    public List<InstalledApp> getFilteredInstalledIosApps() {
        return filteredInstalledIosApps;
    }

    public void setFilteredInstalledIosApps(List<InstalledApp> filteredInstalledIosApps) {
        this.filteredInstalledIosApps = filteredInstalledIosApps;
    }

    public boolean isShowLockDeviceDialog() {
        return showLockDeviceDialog;
    }

    public void setShowLockDeviceDialog(boolean showLockDeviceDialog) {
        this.showLockDeviceDialog = showLockDeviceDialog;
    }

    public String getLockScreenMessage() {
        return lockScreenMessage;
    }

    public void setLockScreenMessage(String lockScreenMessage) {
        this.lockScreenMessage = lockScreenMessage;
    }

    public String getLockScreenPhonenumber() {
        return lockScreenPhonenumber;
    }

    public void setLockScreenPhonenumber(String lockScreenPhonenumber) {
        this.lockScreenPhonenumber = lockScreenPhonenumber;
    }

    /**
     * Exposes the supervised flag computed at initialization, which the delete check for MDM
     * profiles also uses.
     */
    public boolean isIos7AndSupervised() {
        return ios7AndSupervised;
    }

}
