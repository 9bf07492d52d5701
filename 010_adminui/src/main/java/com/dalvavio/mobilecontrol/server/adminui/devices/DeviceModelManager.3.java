package com.dalvavio.mobilecontrol.server.adminui.devices;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestParameter;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserServiceQualifier;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerServiceQualifier;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.DeviceLocationTools;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestinationConfiguration;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.jboss.logging.Logger;

/**
 * View-scoped bean holding one device and the actions available for it; it is Serializable so it
 * can be kept with the view state.
 */
@ManagedBean(name = "deviceModelManager")
@ViewScoped
public class DeviceModelManager implements Serializable {
    /**
     * These labels are resolved once, when the bean is created.
     */
    private String winphoneProfileStateApplied = Utilities.getLocalizedMessage("winPhone_profile_state_applied");

    private String winphoneProfileStateApplying = Utilities.getLocalizedMessage("winPhone_profile_state_applying");

    private String winphoneProfileStateUpdate = Utilities.getLocalizedMessage("winPhone_profile_state_update");

    private String winphoneProfileStateRemove = Utilities.getLocalizedMessage("winPhone_profile_state_remove");

    private String deviceModelName;

    @Inject
    private Logger logger;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    @CustomerServiceQualifier
    private CustomerService customerService;

    @Inject
    @MdmSystemConfiguration.MDMConfig
    private MdmSystemConfiguration mdmSystemConfig;

    @Inject
    @InternalUserServiceQualifier
    private InternalUserService internalUserService;

    private Device device;
    private boolean editMode;
    private boolean sendMessageAvailable;
    private boolean addLdapLinkAvailable;
    private boolean removeLdapLinkAvailable;
    private boolean sspToFinishedAvailable;
    private boolean syncAvailable;
    private boolean wipeAvailable;
    private boolean smsecAvailable;
    private boolean lockDeviceWithCurrentCodeAvailable;
    private boolean resetCurrentLockCodeAvailable;
    private boolean removeLockCodeAvailable;
    private boolean deviceLocationAvailable;
    private boolean requestDeviceLocationAvailable;
    private boolean requestAirPlayMirroringAvailable;
    private boolean easAvailable;
    private boolean advancedLicenseAvailable;
    private boolean nacAvailable;
    private boolean ios7Device;
    private boolean locateForAdminAllowed;
    private boolean knoxAvailable;
    private boolean knoxContainerAvailable;
    private boolean safeAvailable;
    private boolean activeSyncIdAvailable;

    private String smeProfileName;

    private boolean activationLockBypassCodeAvailable;
    private boolean productNameAvailable;
    private boolean supervised;
    private boolean activationLockBypassActivatedForCustomer;

    private String[] smeProfiles;

    private List<DeviceProperty> customDeviceProperties;
    private List<DeviceProperty> clientDeviceProperties;
    private List<DeviceProperty> serverDeviceProperties;
    private Map<String, String> customDevicePropertyCache;

    private boolean isInternalLdap = true;
    private InternalUser tmpInternalSspUser;
    private List<InstalledProfile> mdmProfiles;
    private List<InstalledProfile> provisioningProfiles;

    private Customer customer;

    private String iosMDMBaseProfileIdentifier;
    private boolean ios7AndSupervised;
    private String safeVersion;
    private String knoxVersion;
    private String knoxContainerState;
    private String knoxLicenseState;
    private String phoneNumberToShow;
    private Date locationDate;
    private String locationLocationAccuracy;
    private String locationUrlToGMaps;
    private List<AssignedProfileContainer> assignedWinPhoneProfiles;

    /*
     * counts the profile tabs shown before the Android policies tab
     */
    private Integer calculateTheTabindexOfAndroidPoliciesTab() {
        // Each condition must match the visibility of one tab placed before the Android policies
        // tab. For example, a managed Android device viewed with only DEVICE_SHOW_ANDROIDPROFILES
        // gives index 1.
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        Integer rtn = 0;
        if (context.isUserInRole("DEVICE_SHOW_ANDROIDPROFILES") && isAndroidDevice() && isDeviceManaged()) {
            rtn++;
        }
        if (context.isUserInRole("DEVICE_SHOW_IOSPROFILES") && isIosDevice() && isDeviceManaged()) {
            rtn++;
        }
        if (context.isUserInRole("DEVICE_SHOW_WINPHONEPROFILES") && isWinPhoneDevice()) {
            rtn++;
        }
        return rtn;
    }

    /*
     * counts the tabs shown before the iOS policies tab
     */
    private Integer calculateTheTabindexOfIosPoliciesTab() {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        Integer rtn = 0;
        if (context.isUserInRole("DEVICE_SHOW_ANDROIDPROFILES") && isAndroidDevice() && isDeviceManaged()) {
            rtn++;
        }
        if (context.isUserInRole("DEVICE_SHOW_IOSPROFILES") && isIosDevice() && isDeviceManaged()) {
            rtn++;
        }
        if (context.isUserInRole("DEVICE_SHOW_WINPHONEPROFILES") && isWinPhoneDevice()) {
            rtn++;
        }
        // The iOS policies tab also follows the Android policies tab, which is shown only for
        // managed Android devices with an advanced license.
        if (context.isUserInRole("ANDROID_POLICY_ASSIGNMENT") && isAndroidDevice() && isDeviceManaged()
                && isAdvancedLicenseAvailable()) {
            rtn++;
        }
        return rtn;
    }

    /*
     * splits the installed profiles of iOS devices into MDM and provisioning profiles;
     * Windows Phone devices only have MDM profiles
     */
    private void initInstalledProfiles() {
        // Devices on other platforms leave both lists untouched, and Windows Phone devices leave
        // provisioningProfiles untouched.
        if (isIosDevice()) {
            mdmProfiles = new ArrayList<>();
            provisioningProfiles = new ArrayList<>();
            for (InstalledProfile installedProfile : device.getInstalledProfiles()) {
                if (installedProfile.getProvisioningProfile()) {
                    provisioningProfiles.add(installedProfile);
                } else {
                    mdmProfiles.add(installedProfile);
                }
            }
        } else if (isWinPhoneDevice()) {
            mdmProfiles = new ArrayList<>();
            for (InstalledProfile installedProfile : device.getInstalledProfiles()) {
                mdmProfiles.add(installedProfile);
            }
        }
    }

    /*
     * loads the customer and works out which device data and actions are available
     */
    private void initializeDeviceProperties() {
        logger.debug("initializeDeviceProperties()");
        // A missing customer shows an error, navigates back to the device list and skips
        // everything below, so all availability flags keep their defaults.
        try {
            customer = customerService.get(sessionInfo.getCustomerId());
        } catch (ObjectNotFoundException e) {
            logger.error("could not find customer with id " + sessionInfo.getCustomerId(), e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);

            Utilities.navigateToPage("/content/devices/listDevices.xhtml");

            return;
        } catch(PersistenceOperationException e) {
            logger.debug(e);
        }

        locationDate = DeviceLocationTools.getLocationDate(device);
        locationLocationAccuracy = DeviceLocationTools.getLocationAccuracy(device);
        locationUrlToGMaps = DeviceLocationTools.getUrlForLocation(device);
        sendMessageAvailable = DeviceUtils.isSendMessageAvailable(device);
        syncAvailable = DeviceUtils.isSyncAvailable(device);
        // Wipe is offered only for devices in the managed state.
        wipeAvailable = device.getManagedState().equals(ManagedState.managed);
        // SMSec also needs the customer's advanced license.
        smsecAvailable = DeviceUtils.isSmsecManaged(device) && customer.getAdvancedLicense();
        knoxAvailable = DeviceUtils.isKnoxAvailable(device);
        knoxContainerAvailable = DeviceUtils.isKnoxContainerAvailable(device);
        safeAvailable = DeviceUtils.isSafeAvailable(device);

        if (isAndroidDevice()) {
            safeVersion = DeviceUtils.parseSafeVersion(device.getPropertyValue("safe_version"));
            knoxVersion = DeviceUtils.parseKnoxVersion(device.getPropertyValue("knox_version"));
            knoxContainerState = getKnoxContainerState(device.getPropertyValue("knox_container_state"));
            knoxLicenseState = getKnoxLicenseState(device.getPropertyValue("knox_license_state"));
        }
        refreshPhoneNumberToShow();

        this.locateForAdminAllowed = BooleanParser.isValueTrue(customer.getPropertyValue("general.allowAdminLocate"));
        // A location is offered only when both the position and its date are known.
        this.deviceLocationAvailable = DeviceLocationTools.getLocation(device) != null && DeviceLocationTools.getLocationDate(device) != null;
        this.requestDeviceLocationAvailable = BooleanParser.isValueTrue(device.getPropertyValue("locateAllowed"));

        String activeSyncId = device.getPropertyValue("ActiveSync ID");
        // An empty ActiveSync ID counts as absent.
        this.activeSyncIdAvailable = activeSyncId != null && !activeSyncId.isEmpty();
        // The EAS proxy check reads the certificate fingerprint from the MTA customer, not from
        // the customer of the session.
        this.easAvailable = CustomerUtils.isEasProxy(customer,
                customerService.getCustomerPropertyValue(Customer.MTA_CUSTOMER_ID, "reap.cert.fingerprint.0"),
                mdmSystemConfig);
        this.advancedLicenseAvailable = customer.getAdvancedLicense();
        this.nacAvailable = CustomerUtils.isNac(customer, mdmSystemConfig);

        this.smeProfileName = device.getPropertyValue("SME profileName");
        // An empty or missing SME profile name leaves smeProfiles unchanged.
        if (this.smeProfileName != null && !this.smeProfileName.isEmpty()) {
            smeProfiles = new String[]{this.smeProfileName};
        }

        // SSP finish is only available for devices with a device ID whose self provisioning is not finished
        sspToFinishedAvailable = false;

        // A null SSP state or a missing device ID keeps SSP finish unavailable.
        if (device.getSspState() != null
                && !SSPState.SELFPROVISIONING_FINISHED.equals(device.getSspState())
                && device.getDeviceId() != null) {
            sspToFinishedAvailable = true;
        }

        // The OS version is compared as a Maven artifact version after removing spaces, so "7.1.2"
        // or "7 .1" rank at or above "7" and "6.1.6" below it. This flag is set for every
        // platform, so an Android "8.0" also counts; only ios7AndSupervised and the AirPlay check
        // below add the iOS condition.
        DefaultArtifactVersion actualVersion = new DefaultArtifactVersion(device.getOs().getVersion().replaceAll(" ", ""));
        DefaultArtifactVersion minVersion = new DefaultArtifactVersion("7");

        int result = actualVersion.compareTo(minVersion);
        this.ios7Device = result >= 0;

        this.ios7AndSupervised = false;
        // Supervision is checked only for iOS devices at version 7 or later, so an older or
        // non-iOS supervised device leaves this false.
        if (device.getOs().getPlatform().equals(OsPlatform.ios)) {
            if (result >= 0) {
                this.ios7AndSupervised = DeviceUtils.isIosDeviceSupervised(device);
            }
        }

        // AirPlay mirroring needs iOS 7 or later and at least one configured destination.
        requestAirPlayMirroringAvailable = isIosDevice() && ios7Device && airPlayDestinationsAvailable();

        // iOS command availability
        resetCurrentLockCodeAvailable = DeviceUtils.isResetCurrentLockCodeAvailable(device);
        lockDeviceWithCurrentCodeAvailable = DeviceUtils.isLockDeviceWithCurrentCodeAvailable(device);
        removeLockCodeAvailable = DeviceUtils.isRemoveLockCodeAvailabale(device);
        activationLockBypassCodeAvailable = DeviceUtils.isActivationLockBypassCodeAvailabale(device);
        productNameAvailable = DeviceUtils.isProductNameAvailabale(device);
        supervised = DeviceUtils.isIosDeviceSupervised(device);
        activationLockBypassActivatedForCustomer = CustomerUtils.isActivationLockBypassActivated(customer);

        String userManagementMode = customer.getPropertyValue("general.usermanagement.mode");

        // Both flags are only ever set to true here; any other mode, including a missing one,
        // leaves them as they were.
        if("external".equals(userManagementMode) || "internal".equals(userManagementMode))  {
            removeLdapLinkAvailable = true;
            addLdapLinkAvailable = true;
        }

        // Defaults to true until this point; any mode other than "internal", including null, turns
        // it off.
        isInternalLdap = "internal".equals(userManagementMode);

        // load the internal SSP user linked to the device
        if (isInternalLdap && device.getUser() != null) {
            String internalSSPUser = device.getPropertyValue("sspUserID");

            if (internalSSPUser != null && !internalSSPUser.isEmpty()) {
                try {
                    // The stored user ID must parse as a long. Any failure is only logged, and
                    // tmpInternalSspUser keeps its earlier value.
                    tmpInternalSspUser = internalUserService.get(Long.parseLong(internalSSPUser));
                } catch (NumberFormatException e) {
                    logger.error("could not parse ssp user id from device properties");
                } catch (ObjectNotFoundException e) {
                    logger.error("could not find ssp user", e);
                } catch (PersistenceOperationException | NonUniqueException e) {
                    logger.error("database error", e);
                } catch (ConcurrentModificationException e) {
                    logger.error("concurrency issue", e);
                }
            }
        }

        // The "new" request parameter tells the edit mode whether a new device is being created.
        if(editMode) {
            initEditMode(RequestParameter.getRequestParameterAsBoolean("new"));
        }

        // read iOS-MDM-profile-Identifier from device properties
        this.iosMDMBaseProfileIdentifier = device.getPropertyValue("iOS MDM profile identifier");
        // used for display the device-modelname
        this.deviceModelName = Utilities.getDeviceModelNameWithUnresolvedModel(device);

        // refresh the tabs depending on the rights
        refreshTabsDependingOnRights();
    }

    /*
     * uses the reported phone number property when the device has no phone number set
     */
    private void refreshPhoneNumberToShow() {
        // Without a device, phoneNumberToShow keeps its previous value.
        if(this.device != null) {
            phoneNumberToShow = this.device.getPhonenumber();
            String phoneNumberPropValue = null;

            // Only Android and iOS have a reported phone number property.
            if(this.device.getOs().isAndroidPlatform()) {
                phoneNumberPropValue = this.device.getPropertyValue("phone_number");
            } else if(this.device.getOs().isIosPlatform()) {
                phoneNumberPropValue = this.device.getPropertyValue("Reported phonenumber");
            }

            // The device's own phone number wins; the reported property is used only when that
            // number is null or empty.
            if ((phoneNumberToShow == null || phoneNumberToShow.isEmpty()) && phoneNumberPropValue != null && !phoneNumberPropValue.isEmpty()) {
                phoneNumberToShow = phoneNumberPropValue;
            }
        }
    }

    /**
     * Each list is loaded only when the check for its tab passes, so hidden tabs cost no loading.
     */
    private void refreshTabsDependingOnRights() {
        // refresh assigned winphone profiles
        if (checkTabWinphoneProfiles(true)) {
            refreshAssignedWinPhoneProfiles();
        }

        // refresh installed windows phone and android applications
        if (checkTabAndroidApps(true)) {
            refreshInstalledWinPhoneAndAndroidApps();
        }

        // refresh installed android container applications
        if (checkTabAndroidContainerApps(true)) {
            refreshInstalledContainerAndroidApps();
        }

        // refresh installed android system container applications
        if (checkTabAndroidContainerSystemApps(true)) {
            refreshInstalledContainerSystemAndroidApps();
        }

        // refresh assigned Android profiles
        if (checkTabAndroidProfiles(true)) {
            refreshAssignedAndroidProfiles();
        }

        // refresh assigned iOS profiles
        if (checkTabIosProfiles(true)) {
            refreshAssignedIosProfiles();
        }

        // refresh system application list
        if(checkTabAndroidSystemApps(true)) {
            refreshInstalledSystemApps();
        }

        // refresh device properties
        if(checkTabCustomProperties(true) || checkTabInternalProperties(true) || checkTabDeviceProperties(true)) {
            refreshDeviceProperties();
        }
    }

    private boolean airPlayDestinationsAvailable() {
        try {
            // A missing configuration, a configuration without parameters and an unparsable one
            // all count as no AirPlay destinations; a parse error also adds a global error
            // message.
            String tmpConfigString = customer.getPropertyValue("apple.airplay.destinations");

            IOSAirPlayDestinationConfiguration tmpAirPlayDestinationConfig = null;

            if (tmpConfigString != null) {
                // The configuration is stored as a string and parsed from its UTF-8 bytes.
                tmpAirPlayDestinationConfig = IOSAirPlayDestinationConfiguration.readFromBytes(StringUtils.getBytesUtf8(tmpConfigString));
            }

            // if a configuration exists return TRUE if the configuration has AirPlay parameters available
            if (tmpAirPlayDestinationConfig != null && !tmpAirPlayDestinationConfig.getParams().isEmpty()) {
                return true;
            } else {
                // if the config does not exist or if there aren't any AirPlay parameters available return false
                return false;
            }
        } catch (ParseException e) {
            logger.error("could not parse AirPlay destination json for customer with id=" + customer.getCustomerId() + ", reason: " + e.getMessage());
            // if a parse exception occurs add a message to the message context and return false
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);

            return false;
        }
    }

    /**
     * Splits the properties of the device into server, client and custom device properties
     * and sorts each list.
     */
    public void refreshDeviceProperties() {
        Map<String, DeviceProperty> devprops = this.device.getDeviceProperties();
        customDevicePropertyCache = new HashMap<>();

        // Initialize list
        customDeviceProperties = new ArrayList<>();
        clientDeviceProperties = new ArrayList<>();
        serverDeviceProperties = new ArrayList<>();

        Collection<DeviceProperty> devProps = devprops.values();
        for (DeviceProperty devProp : devProps) {
            // A property without a type is listed with the server properties.
            if (DevicePropertyType.server.equals(devProp.getType()) || devProp.getType() == null) {
                // Add to server list
                serverDeviceProperties.add(devProp);
            } else if (DevicePropertyType.device.equals(devProp.getType())) {
                // Add to device list
                clientDeviceProperties.add(devProp);
            } else if(DevicePropertyType.clientfeature.equals(devProp.getType())) {
                // Client feature properties share the list with device properties.
                clientDeviceProperties.add(devProp);
            } else if (DevicePropertyType.custom.equals(devProp.getType())) {
                // Add to custom list
                customDeviceProperties.add(devProp);
                // Only custom properties go into the cache, keyed by property key; properties of
                // any other type are not listed at all.
                customDevicePropertyCache.put(devProp.getPropertyKey(), devProp.getValue());
            }
        }

        DevicePropertyComparator comparator = new DevicePropertyComparator();

        Collections.sort(customDeviceProperties, comparator);
        Collections.sort(serverDeviceProperties, comparator);
        Collections.sort(clientDeviceProperties, comparator);

        // The filtered lists are the same sorted instances, so each refresh drops any earlier
        // filtering.
        filteredCustomDeviceProperties = customDeviceProperties;
        filteredServerDeviceProperties = serverDeviceProperties;
        filteredClientDeviceProperties = clientDeviceProperties;
    }

    private List<DeviceProperty> filteredClientDeviceProperties;
    private List<DeviceProperty> filteredServerDeviceProperties;
    private List<DeviceProperty> filteredCustomDeviceProperties;

    protected void refreshAssignedWinPhoneProfiles() {
        // The list is replaced before the null check, so a device without assigned objects shows
        // an empty list, not the previous one.
        this.assignedWinPhoneProfiles = new ArrayList<>();

        if(device.getAssignedObjects() == null) {
            return;
        }

        for (AssignedObject assignedObject : device.getAssignedObjects()) {
            if (!ManagedObjectType.winphoneProfile.equals(assignedObject.getManagedObjectType())) {
                continue;
            }

            // Create container to transfer the informations from the AssignedObject to the facelet
            AssignedProfileContainer container = new AssignedProfileContainer();

            ManagedObjectRevision active = null;
            // Check if the "active" revision for winphone is set
            if (assignedObject.getActiveAssignedObjects().containsKey("native windows phone client")) {
                active = assignedObject.getActiveAssignedObjects().get("native windows phone client").getActive();
            }
            // Only "assigned" revision is set -> profile not already applied
            if (assignedObject.getAssigned() != null && active == null) {
                container.setName(assignedObject.getAssigned().getName());
                container.setDescription(assignedObject.getAssigned().getDescription());
                container.setVersion(assignedObject.getAssigned().getVersion());

                container.setState(winphoneProfileStateApplying);

                // "active" revision set -> will be removed on the device
            } else if (assignedObject.getAssigned() == null && active != null) {
                container.setName(active.getName());
                container.setDescription(active.getDescription());
                container.setVersion(active.getVersion());

                container.setState(winphoneProfileStateRemove);

                // check if "active" (and) "assigned" revision is set
            } else if (active != null) {
                container.setName(assignedObject.getAssigned().getName());
                container.setDescription(assignedObject.getAssigned().getDescription());
                container.setVersion(assignedObject.getAssigned().getVersion());

                // Same checksum of active and assigned revision -> profile installed
                if (active.getChecksum().equals(assignedObject.getAssigned().getChecksum())) {
                    container.setInstalled(true);
                    container.setState(winphoneProfileStateApplied);
                } else {
                    // Checksums differ -> setting state "UPDATE"
                    container.setState(winphoneProfileStateUpdate);
                }
            } else {
                logger.warn("found a broken assigned object entry for " + device + " with " + assignedObject);
                continue;
            }
            assignedWinPhoneProfiles.add(container);
        }
    }

}
