package com.dalvavio.mobilecontrol.server.adminui.devices;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestParameter;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.DeviceServiceQualifier;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupServiceQualifier;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.transition.TransitionList;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.ViewScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import org.jboss.logging.Logger;

@ManagedBean(name = "deviceModelManager")
@ViewScoped
public class DeviceModelManager implements Serializable {

    @Inject
    private Logger logger;

    @Inject
    @DeviceServiceQualifier
    private DeviceService deviceService;
    @Inject
    private SessionInformation sessionInfo;
    @Inject
    @DeviceGroupServiceQualifier
    private DeviceGroupService deviceGroupService;

    @Inject
    @MdmSystemConfiguration.MDMConfig
    private MdmSystemConfiguration mdmSystemConfig;

    @ManagedProperty("#{userBean}")
    private UserBean userBean;

    @Inject
    private TransitionList transitionList;

    private Device device;

    private Device deviceOriginal;

    private boolean editMode;

    private boolean newDevice;

    private String serialNumber;

    private Integer deviceTabsActiveIndex;

    /**
     * calculated offene Aktionen:
     * - number of tasks which are not part of a task bundle
     * and which are in an open state
     */
    private Integer countOfOpenTasks = 0;

    /**
     * List of names of device properties rendered as status only
     */
    private Set<String> devicePropertiesShowStatusOnly;

    @PostConstruct
    public void init() {

        logger.debug("init()");

        // Accounts working inside an MTA account are sent back to the index page before any
        // request parameter is read, so no device is loaded for them.
        if (sessionInfo.isMtaWorkingInMtaAccount()) {
            logger.error("user has insufficient rights. rejecting access.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/index.xhtml");
            return;
        }

        Long requestDeviceId = null;      // GET parameter for device id
        Boolean requestEdit = null;       // GET parameter if we are an edit mode
        Boolean requestNewDevice = null;  // GET parameter if we need to create a new device
        OsPlatform requestPlatform = null;// GET parameter for the device platform
        String requestTab = null;         // GET parameter for initial tab

        requestDeviceId = RequestParameter.getRequestParameterAsLong("id");
        requestEdit = RequestParameter.getRequestParameterAsBoolean("edit");
        requestNewDevice = RequestParameter.getRequestParameterAsBoolean("new");
        requestPlatform = RequestParameter.getRequestParameterAsOs("os");
        requestTab = RequestParameter.getRequestParameter("tab");

        // Without an id and without new=true the bean stays empty: device, deviceOriginal,
        // serialNumber and the status-only key set all remain null.
        if (requestDeviceId == null && (requestNewDevice == null || !requestNewDevice)) {
            return;
        }

        // Created before branching so the snapshot of editable fields at the end of init has a
        // target in both the create and the load path.
        deviceOriginal = new Device();

        // Creation mode needs both new=true and an os parameter. If the os is missing but an id is
        // given, the request falls through to the load branch below.
        if ((requestNewDevice != null) && requestNewDevice && (requestPlatform != null)) {

            // The DEVICE_CREATE check runs before deviceService.create, so a user without the
            // right never causes a device to be created.
            if (!SecurityUtilities.hasUserSufficientRights("DEVICE_CREATE", true)) {
                logger.error("user has insufficient rights. could not start device creation mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            }

            // A new device always opens on the first tab. The tab parameter below can still
            // override this.
            deviceTabsActiveIndex = 0;
            try {
                device = deviceService.create(requestPlatform);
            } catch (ObjectNotFoundException e2) {
                logger.error("could not create device - default os platform could not be found", e2);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
            } catch (PersistenceOperationException | NonUniqueException e2) {
                logger.error("could not create device - database error", e2);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
            } catch (ConcurrentModificationException e2) {
                logger.error("could not create device - concurrency issue", e2);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
            }
            editMode = true;
            newDevice = true;

            // New corporate device
            device.setDeviceOwner(DeviceOwner.corporate);

            // Add to the first device group
            try {
                // The new device joins whichever group listDeviceGroups returns first. An empty
                // list makes get(0) throw IndexOutOfBoundsException, which neither catch clause
                // handles.
                device.setDeviceGroup((DeviceGroup) deviceGroupService.listDeviceGroups().get(0));
            } catch (PersistenceOperationException e) {
                Utilities
                    .addGlobalMessageToContext("devicegroup_could_not_load_list",
                        "devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR);
                logger.error("database error", e);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
            } catch (ConcurrentModificationException e) {
                Utilities
                    .addGlobalMessageToContext("devicegroup_could_not_load_list",
                        "devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR);
                logger.error("concurrency error", e);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
            }

            // Defaults for a new device, stored as strings. ActiveSync traffic starts allowed
            // ("1") without auto permission ("0"). The ActiveSync ID is a custom property, while
            // the others are server properties.
            device.setProperty("ActiveSync ID", "", DevicePropertyType.custom);
            device.setProperty("ActiveSync traffic allowed", "1", DevicePropertyType.server);
            device.setProperty("ActiveSync traffic auto permission", "0", DevicePropertyType.server);
            device.setProperty("serial number", "", DevicePropertyType.server);
            device.setProperty("OmaDmBootstrapped", "0", DevicePropertyType.server);

            // Only Android devices get an extra default property. Every other platform keeps just
            // the five set above.
            switch (requestPlatform) {
                case android:
                    device.setProperty("SupportsEncryptedCommandSms", "1",
                        DevicePropertyType.server);
                    break;
                default:
                    break;
            }
        } else if (requestDeviceId != null) {

            // An id request needs the edit parameter too. A missing value is null here, and
            // unboxing it throws NullPointerException.
            editMode = requestEdit;

            // Rights are checked before the device is fetched. Edit mode needs DEVICE_UPDATE and
            // show mode needs DEVICE_SHOW, and a denied user never reaches the database lookup.
            if (editMode && !SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE", true)) {
                logger.error("user has insufficient rights. could not start device edit mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            } else if (!editMode && !SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW", true)) {
                logger.error("user has insufficient rights. could not start device show mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                return;
            } else {
                try {
                    device = deviceService.get(requestDeviceId);
                    // The open-task count depends on device, so it can only be refreshed after the
                    // lookup succeeds.
                    refreshDeviceInformation();
                } catch (ObjectNotFoundException e) {
                    logger.error("could not find device with id " + requestDeviceId, e);
                    Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                        FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                    return;
                } catch (PersistenceOperationException | NonUniqueException e) {
                    logger.error("could not find device with id " + requestDeviceId + " - database error", e);
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                    return;
                } catch (ConcurrentModificationException e) {
                    logger.error("could not find device with id " + requestDeviceId
                        + " - concurrency issue", e);
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/devices/listDevices.xhtml");
                    return;
                }
            }
            // Installed profiles are initialised only for devices that already exist, never in
            // creation mode.
            initInstalledProfiles();
            newDevice = false;
        }

        initializeDeviceProperties();

        // set activeIndex of tabView
        if ((requestTab != null) && requestTab.equals("compliance")) {
            // Tab indexes are computed after the device is loaded because each calculation depends
            // on the platform, the managed state and the device's collections. Unknown tab values
            // leave the index unchanged.
            deviceTabsActiveIndex = calculateTheTabindexOfComplianceTab();
        } else if ((requestTab != null) && requestTab.equals("task")) {
            deviceTabsActiveIndex = calculateTheTabindexOfTaskTab();
        } else if ((requestTab != null) && requestTab.equals("androidPolicies")) {
            deviceTabsActiveIndex = calculateTheTabindexOfAndroidPoliciesTab();
        } else if ((requestTab != null) && requestTab.equals("iosPolicies")) {
            deviceTabsActiveIndex = calculateTheTabindexOfIosPoliciesTab();
        }

        // keep a copy of the editable fields to check if something is changed by the admin
        deviceOriginal.setName(device.getName());
        deviceOriginal.setDescription(device.getDescription());
        deviceOriginal.setPhonenumber(device.getPhonenumber());
        deviceOriginal.setEmail(device.getEmail());
        deviceOriginal.setDeviceGroup(device.getDeviceGroup());
        deviceOriginal.setDeviceOwner(device.getDeviceOwner());

        // Read once per view. Later property edits do not update this field.
        serialNumber = DeviceUtils.getSerialNumber(device);

        // list of k/v which will be shown status only
        initDevicePropertiesShowStatusOnly();
    }

    public void refreshDeviceInformation() {
        // Counts only open tasks that are outside a task bundle. The value replaces the previous
        // count rather than adding to it.
        countOfOpenTasks = transitionList
            .countTransitionsByDeviceAndStatusWhichAreNotPartOfATaskbundle(device,
                TransitionUtils.OPEN_TRANSITION_STATES);
    }

    /**
     * Inits the list of all device property keys which will be shown as status only
     */
    public void initDevicePropertiesShowStatusOnly() {

        // A fresh set on each call, so keys removed from the configuration do not linger.
        devicePropertiesShowStatusOnly = new HashSet<>();

        // StringTokenizer skips empty tokens, so "a;;b;" yields only "a" and "b". It does not
        // trim, so "a; b" yields " b", which will not match the key "b". A null configuration
        // value makes the constructor throw NullPointerException.
        StringTokenizer stringTokenizer =
            new StringTokenizer(mdmSystemConfig.getGuiDevicePropertyKeysShowStatusOnly(),
                ";");

        while (stringTokenizer.hasMoreTokens()) {
            devicePropertiesShowStatusOnly.add(stringTokenizer.nextToken());
        }
    }

    /**
     * Returns the property value if the property key is not contained in the list.
     * Else returns the localized status only text
     *
     * @param propertyKey
     * @param propertyValue
     * @return
     */
    public String getDevicePropertyValueToShow(String propertyKey, String propertyValue) {
        // Keys are matched exactly and case-sensitively. A listed key always shows the localized
        // status text, whatever its value, including null. This requires
        // initDevicePropertiesShowStatusOnly to have run.
        return devicePropertiesShowStatusOnly.contains(propertyKey) ?
            Utilities.getLocalizedMessage("inv_devices_deviceProperty_showStatusOnly") :
            propertyValue;
    }

    /**
     * Checks the required rights to access the android profiles tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabAndroidProfiles(boolean methodCallByUi) {
        // Every check follows the same rule. A UI call (true) only hides the tab, while a direct
        // call (false) that fails also rejects the whole request. The right is checked first, and
        // the && chain stops before the device tests.
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_ANDROIDPROFILES") && isAndroidDevice() &&
                isDeviceManaged();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Checks the required rights to access the android policies tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabAndroidPolicies(boolean methodCallByUi) {
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_ANDROIDPOLICIES") && isAndroidDevice() &&
                isDeviceManaged() && isAdvancedLicenseAvailable();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Checks the required rights to access the ios profiles tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabIosProfiles(boolean methodCallByUi) {
        // check user rights and device
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_IOSPROFILES") && isIosDevice() &&
                isDeviceManaged();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Checks the required rights to access the ios policies tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabIosPolicies(boolean methodCallByUi) {
        // check user rights and device
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_IOSPOLICIES") && isIosDevice() &&
                isDeviceManaged() && isAdvancedLicenseAvailable();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Checks the required rights to access the winphone profiles tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabWinphoneProfiles(boolean methodCallByUi) {
        // check user rights and device
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_WINPHONEPROFILES") && isWinPhoneDevice() &&
                device != null && device.getDeviceId() != null;
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Always allows to access the device properties tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return always true
     */
    public boolean checkTabDeviceProperties(boolean methodCallByUi) {
        // Never rejects, whatever methodCallByUi is.
        return true;
    }

    /**
     * Checks if the custom properties tab may be accessed
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabCustomProperties(boolean methodCallByUi) {
        // Depends only on the user's extended-details setting. No right is checked.
        boolean status = userBean.isExtendedDeviceDetailsActive();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Checks the required rights to access the internal properties tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabInternalProperties(boolean methodCallByUi) {
        // check user rights
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_INTERNAL_PROPERTIES") &&
                userBean.isExtendedDeviceDetailsActive();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Checks the required rights to access the android apps tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabAndroidApps(boolean methodCallByUi) {
        // check user rights and device
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_SOFTWARE") && isAndroidDevice() &&
                isDeviceManaged();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Checks the required rights to access the android system apps tab.
     * Uses the same checks as the android apps tab.
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabAndroidSystemApps(boolean methodCallByUi) {
        // Delegating keeps both app tabs under identical rules. The task-tab index counts this
        // pair twice because both are visible together.
        return checkTabAndroidApps(methodCallByUi);
    }

    /**
     * Checks the required rights to access the android container apps tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabAndroidContainerApps(boolean methodCallByUi) {
        // check user rights and device
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_SOFTWARE") && isAndroidDevice()
                && isDeviceManaged() && isKnoxAvailable() && isKnoxContainerAvailable();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Checks the required rights to access the android container system apps tab.
     * Uses the same checks as the android container apps tab.
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabAndroidContainerSystemApps(boolean methodCallByUi) {
        // Same delegation as the system apps tab. The task-tab index counts the container pair
        // twice for the same reason.
        return checkTabAndroidContainerApps(methodCallByUi);
    }

    /**
     * Checks the required rights to access the ios apps tab
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabIosApps(boolean methodCallByUi) {
        // check user rights and device
        boolean status =
            SecurityUtilities.hasUserSufficientRights("DEVICE_SHOW_SOFTWARE") && isIosDevice() &&
                isDeviceManaged();
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Checks if the tab "Scan Results" should be visible or not. This is the case when
     *
     * - there is device
     * - the device has a scan result
     * - the current customer has an advanced license
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabScanResults(boolean methodCallByUi) {
        // All three conditions are needed. A scan result without an advanced license keeps the tab
        // hidden.
        boolean status = device != null && device.getScanResult() != null &&
            sessionInfo.getCurrentCustomer().getAdvancedLicense();

        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Checks if the tab "Compliance Violations" should be visible or not. This is the case when
     *
     * - there is device
     * - the device has compliance violations
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabComplianceViolations(boolean methodCallByUi) {
        // A null list and an empty list both hide the tab.
        boolean status = device != null && device.getComplianceViolations() != null &&
            device.getComplianceViolations().size() > 0;
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Checks if the tab "Info about certificates" should be visible or not. This is the case when
     *
     * - there is device
     * - the device has installed certificates
     *
     * @param methodCallByUi true if the method was called by the GUI
     * @return true if access is allowed, false otherwise
     */
    public boolean checkTabInstalledCertificates(boolean methodCallByUi) {
        boolean status = device != null && device.getInstalledCertificates() != null &&
            device.getInstalledCertificates().size() > 0;
        if (!status) {
            // if no access is allowed, we stop user request
            if (!methodCallByUi) {
                SecurityUtilities.rejectRequest();
            }
        }
        return status;
    }

    /**
     * Gives the tab-view position of the compliance tab. Counting starts at 1, and each optional
     * tab shown before it adds one. The conditions use container roles through isUserInRole, not
     * SecurityUtilities.
     */
    private Integer calculateTheTabindexOfComplianceTab() {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        int indexForCompliance = 1;

        if (context.isUserInRole("DEVICE_SHOW_ANDROIDPROFILES") && isAndroidDevice() &&
            isDeviceManaged()) {
            indexForCompliance++;
        }

        if (context.isUserInRole("DEVICE_SHOW_IOSPROFILES") && isIosDevice() && isDeviceManaged()) {
            indexForCompliance++;
        }

        if (context.isUserInRole("DEVICE_SHOW_WINPHONEPROFILES") && isWinPhoneDevice()) {
            indexForCompliance++;
        }

        if (context.isUserInRole("ANDROID_POLICY_ASSIGNMENT") && isAndroidDevice() &&
            isDeviceManaged() && isAdvancedLicenseAvailable()) {
            indexForCompliance++;
        }
        if (context.isUserInRole("IPHONE_POLICY_ASSIGNMENT") && isIosDevice() && isDeviceManaged() &&
            isAdvancedLicenseAvailable()) {
            indexForCompliance++;
        }
        // Extended device details add two positions here without checking
        // DEVICE_SHOW_INTERNAL_PROPERTIES. The task-tab calculation adds them one at a time, the
        // second only with that role.
        if (userBean.isExtendedDeviceDetailsActive()) {
            indexForCompliance = indexForCompliance +2;
        }
        return indexForCompliance;
    }


    /**
     * Same principle as the compliance index, but over every optional tab before the task tab, in
     * tab order. Example: a managed iOS device with DEVICE_SHOW_IOSPROFILES and
     * DEVICE_SHOW_SOFTWARE, extended details off, no violations, scan result or certificates gives
     * 1 + 1 (iOS profiles) + 1 (iOS apps) = 3. Adding or reordering a tab in the view means
     * changing this count to match.
     */
    private Integer calculateTheTabindexOfTaskTab() {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        Integer rtn = 1;

        if (context.isUserInRole("DEVICE_SHOW_ANDROIDPROFILES") && isAndroidDevice() &&
            isDeviceManaged()) {
            rtn++;
        }

        if (context.isUserInRole("DEVICE_SHOW_IOSPROFILES") && isIosDevice() && isDeviceManaged()) {
            rtn++;
        }

        if (context.isUserInRole("DEVICE_SHOW_WINPHONEPROFILES") && isWinPhoneDevice()) {
            rtn++;
        }

        if (context.isUserInRole("ANDROID_POLICY_ASSIGNMENT") && isAndroidDevice() &&
            isDeviceManaged() && isAdvancedLicenseAvailable()) {
            rtn++;
        }

        if (context.isUserInRole("IPHONE_POLICY_ASSIGNMENT") && isIosDevice() && isDeviceManaged() &&
            isAdvancedLicenseAvailable()) {
            rtn++;
        }

        if (userBean.isExtendedDeviceDetailsActive()) {
            rtn++;
        }

        // Mirrors checkTabInternalProperties, which needs both the role and extended details.
        if (context.isUserInRole("DEVICE_SHOW_INTERNAL_PROPERTIES") &&
            userBean.isExtendedDeviceDetailsActive()) {
            rtn++;
        }

        if (device != null && device.getComplianceViolations() != null &&
            device.getComplianceViolations().size() > 0) {
            rtn++;
        }

        if (context.isUserInRole("DEVICE_SHOW_SOFTWARE") && isAndroidDevice() &&
            isDeviceManaged()) {
            rtn++;
        }

        // Second identical block on purpose: it counts the Android system apps tab, which shares
        // the Android apps rules.
        if (context.isUserInRole("DEVICE_SHOW_SOFTWARE") && isAndroidDevice() &&
            isDeviceManaged()) {
            rtn++;
        }

        if (context.isUserInRole("DEVICE_SHOW_SOFTWARE") && isAndroidDevice()
            && isDeviceManaged() && isKnoxAvailable() && isKnoxContainerAvailable()) {
            rtn++;
        }

        // Counts the container system apps tab, which shares the container apps rules.
        if (context.isUserInRole("DEVICE_SHOW_SOFTWARE") && isAndroidDevice()
            && isDeviceManaged() && isKnoxAvailable() && isKnoxContainerAvailable()) {
            rtn++;
        }

        if (context.isUserInRole("DEVICE_SHOW_SOFTWARE") && isIosDevice() && isDeviceManaged()) {
            rtn++;
        }

        // Mirrors checkTabScanResults. A device without a scan result, or a customer without an
        // advanced license, adds nothing.
        if (device != null && device.getScanResult() != null &&
            sessionInfo.getCurrentCustomer().getAdvancedLicense()) {
            rtn++;
        }

        if (device != null && device.getInstalledCertificates() != null &&
            device.getInstalledCertificates().size() > 0) {
            rtn++;
        }

        return rtn;
    }

}
