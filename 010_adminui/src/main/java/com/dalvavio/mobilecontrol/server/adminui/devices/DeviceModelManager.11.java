package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileSectionWithState;
import com.dalvavio.mobilecontrol.server.adminui.profiles.winphone.WindowsPhoneConfigWithState;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.DeviceServiceQualifier;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.AppRestrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.PasswordPolicy;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.Pkcs12Certificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.Restrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.Scep;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.Wifi;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.WindowsPhoneConfig;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.inject.Inject;
import org.jboss.logging.Logger;

/**
 * View-scoped JSF bean that keeps dialog flags and the pending profile or app between requests of
 * one view; it is Serializable because view state may be serialized.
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

    private Customer customer;

    /**
     * Indicates if the install profile dialog panel should be rendered.
     */
    private boolean showInstallProfileDialog;

    private boolean showDeleteInstalledProfile;

    /**
     * Is TRUE if the uninstall app dialog should opened.
     */
    private boolean showUninstalledAppDialog = false;

    private boolean showAndroidInstalledProfile;

    private boolean showAndroidInstalledProfileSectionDialog;

    /**
     * <p>
     * Holds the IOS MDM base profile identifier so that it can be hidden to
     * avoid the deinstallaton of our MDM profile when IOS device is rendered.
     */
    private String iosMDMBaseProfileIdentifier;

    /**
     * <p>
     * Indicates if the underlying IOS device is supervised on iOS 7, which
     * allows removing profiles that are not managed.
     */
    private boolean ios7AndSupervised;

    /**
     * Indexed by onShowAndroidProfileSection, so positions must match what the page shows.
     */
    private List<AndroidProfileSectionWithState> androidProfileSections;

    private AndroidProfileSectionWithState androidProfileSection;

    /**
     * Opens one section's detail dialog and hides the profile dialog;
     * onBackAndroidInstalledProfileSection reverses both flags.
     */
    public String onShowAndroidProfileSection(Integer index) {
        logger.debug("onShowAndroidProfileSection()");

        if (!checkShowInstalledAndroidProfileDetails(false)) {
            return "";
        }

        // Unboxing throws NullPointerException for a null index; the index must lie within
        // androidProfileSections.
        int temp = index;
        androidProfileSection = androidProfileSections.get(temp);
        showAndroidInstalledProfile = false;
        showAndroidInstalledProfileSectionDialog = true;
        return "";
    }

    public String onBackAndroidInstalledProfileSection() {
        logger.debug("onBackAndroidInstalledProfileSection()");
        showAndroidInstalledProfile = true;
        showAndroidInstalledProfileSectionDialog = false;
        return "";
    }

    public String onCancelAndroidInstalledProfileDialog() {
        logger.debug("onCancelAndroidInstalledProfileDialog()");
        showAndroidInstalledProfile = false;
        return "";
    }

    public String onCancelInstalledProfile() {
        logger.debug("onCancelInstalledProfile()");
        showDeleteInstalledProfile = false;
        return "";
    }

    /**
     * Indicate if the available confgurations should be rendered.
     */
    private boolean showAssignPolicyDialog = false;

    public String onCancelAssignPolicy() {
        logger.debug("onCancelAssignPolicy()");
        showAssignPolicyDialog = false;
        return "";
    }

    /**
     * Decides whether the given profile may be removed. UI callers pass true to get only the
     * boolean; action handlers pass false so a denial also calls rejectRequest. Devices that are
     * neither Android nor iOS are always denied, and installedProfile must be non-null for iOS.
     */
    public boolean checkDeleteInstalledProfile(boolean methodCallByUi,
            InstalledProfile installedProfile) {
        boolean status = false;


        if (isAndroidDevice()) {
            status = SecurityUtilities.hasUserSufficientRights(
                    "ANDROID_PROFILE_UNINSTALL");
        } else if (isIosDevice()) {
            if (installedProfile.getProvisioningProfile()) {
                status = SecurityUtilities.hasUserSufficientRights(
                        "IPHONE_PROFILE_UNINSTALL");
            } else {
                // For a non-provisioning iOS profile the right alone is not enough. The MDM base
                // profile can never be removed, and unmanaged profiles only on supervised iOS 7
                // devices.
                status = SecurityUtilities.hasUserSufficientRights(
                        "IPHONE_PROFILE_UNINSTALL")
                        && ((iosMDMBaseProfileIdentifier == null) || !iosMDMBaseProfileIdentifier
                        .equals(installedProfile.getIdentifier()))
                        && ((installedProfile.getIsManaged()) || ios7AndSupervised);
            }

        }
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    public void onDeleteInstalledProfile(InstalledProfile installedProfile) {
        logger.debug("onDeleteIosInstalledMdmProfile()");

        // Passes true so a denial only shows an error message here instead of rejecting the
        // request.
        if (!checkDeleteInstalledProfile(true, installedProfile)) {
            // add global error message because any concrete component could be
            // identified any more
            Utilities.addGlobalMessageToContext(
                    "error_occurred",
                    "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        showDeleteInstalledProfile = true;
        // Kept in the view-scoped bean between opening the dialog and onConfirmDeinstallProfile;
        // cancelling does not clear it.
        tmpInstalledProfileToDelete = installedProfile;
    }

    private InstalledProfile tmpInstalledProfileToDelete;

    public String onConfirmDeinstallProfile() {
        logger.debug("onConfirmDeinstallProfile()");

        // Checked again at confirmation with false, since the dialog was opened in an earlier
        // request; a denial here also calls rejectRequest.
        if (!checkDeleteInstalledProfile(false, tmpInstalledProfileToDelete)) {
            return "";
        }

        showDeleteInstalledProfile = false;

        try {
            deviceService.uninstallProfileForSingleDevice(device.getDeviceId(),
                    tmpInstalledProfileToDelete);
            Utilities.addGlobalMessageToContext(
                    "general_task_created",
                    "general_task_created",
                    FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            logger.error("could not start uninstall profile with id "
                    + tmpInstalledProfileToDelete.getInstalledProfileId()
                    + " for " + device, e);
            Utilities.addGlobalMessageToContext(
                    "error_occurred",
                    "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        }

        // The redirect is built whether or not the task was created, so both outcomes lead to the
        // device's task tab.
        RequestUrlBuilder rub = new RequestUrlBuilder(
                "/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        // faces-redirect is for redirection to another page and rendering it in
        // this very place
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();
    }

    public String onCancelDeinstallApp() {
        logger.debug("onCancelDeinstallApp()");
        showUninstalledAppDialog = false;
        return "";
    }

    private InstalledProfile tmpInstalledProfile;

    public void onShowInstalledWinPhoneProfileDetails() {
        logger.debug("onShowInstalledWinPhoneProfileDetails()");

        if (!checkShowInstalledWinPhoneProfileDetails(true)) {
            // add global error message because any concrete component could be
            // identified any more
            Utilities.addGlobalMessageToContext(
                    "error_occurred",
                    "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        // The flag is set before loading, so it remains true on every early return and on the
        // exception path below.
        showInstalledWinPhoneProfile = true;
        byte[] aesKey = null;
        try {
            List<InstalledProfile> installedProfiles = device
                    .getInstalledProfiles();
            // Exactly one installed profile is expected for a Windows Phone device; a null list,
            // zero or several profiles only log and return, leaving the previous section list
            // untouched.
            if (installedProfiles == null || installedProfiles.size() != 1) {
                logger.error("no installed profiles for device:"
                        + device.getDeviceId());
                return;
            }

            tmpInstalledProfile = installedProfiles.get(0);

            // The key is derived from the customer ID, so customer must be set before this runs;
            // the IV comes from the system configuration rather than the customer.
            aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer
                    .getCustomerId());
            byte[] decryptedPayload = AES.decodeAndDecrypt(
                    tmpInstalledProfile.getPayload(),
                    aesKey,
                    mdmSystemConfig.getAesInitVector());
            WindowsPhoneConfig tmpWinPhoneConfig = WindowsPhoneConfig
                    .fromXml(new String(decryptedPayload, "UTF-8"));

            PasswordPolicy tmpPwdPolicy = null;
            Restrictions tmpRestrictions = null;
            List<EasAccount> tmpEasAccs = null;
            List<RootCertificate> tmpCaCerts = null;
            List<Pkcs12Certificate> tmpPkcs12Certs = null;
            List<Wifi> tmpWifiPolicy = null;
            List<Scep> tmpSceps = null;
            AppRestrictions tmpAppRestrictions = null;

            // The list is replaced only after the payload has decrypted and parsed; a later
            // exception leaves it partly filled.
            tmpWinPhoneConfigSectionsWithState = new ArrayList<WindowsPhoneConfigWithState>();

            // WLAN
            if (tmpWinPhoneConfig.getWifis() != null) {
                tmpWifiPolicy = tmpWinPhoneConfig.getWifis();
                for (Wifi wifi : tmpWifiPolicy) {
                    tmpWinPhoneConfigSectionsWithState
                            .add(new WindowsPhoneConfigWithState(wifi));
                }
            }
            // PASSWORT
            if (tmpWinPhoneConfig.getPasswordPolicy() != null) {
                tmpPwdPolicy = tmpWinPhoneConfig.getPasswordPolicy();
                tmpWinPhoneConfigSectionsWithState
                        .add(new WindowsPhoneConfigWithState(tmpPwdPolicy));
            }

            // RESTRICTIONS
            if (tmpWinPhoneConfig.getRestrictions() != null) {
                tmpRestrictions = tmpWinPhoneConfig.getRestrictions();
                tmpWinPhoneConfigSectionsWithState
                        .add(new WindowsPhoneConfigWithState(tmpRestrictions));
            }

            // EAS
            if (tmpWinPhoneConfig.getEasAccounts() != null) {
                tmpEasAccs = tmpWinPhoneConfig.getEasAccounts();
                for (EasAccount eas : tmpEasAccs) {
                    tmpWinPhoneConfigSectionsWithState
                            .add(new WindowsPhoneConfigWithState(eas));
                }
            }

            // ROOT CERTS (ON TAB CERTS)
            if (tmpWinPhoneConfig.getRootCertificates() != null) {
                tmpCaCerts = tmpWinPhoneConfig.getRootCertificates();
                for (RootCertificate caCert : tmpCaCerts) {
                    tmpWinPhoneConfigSectionsWithState
                            .add(new WindowsPhoneConfigWithState(caCert));
                }
            }

            // CLIENT CERTS (ON TAB CERTS)
            if (tmpWinPhoneConfig.getPkcs12Certificates() != null) {
                tmpPkcs12Certs = tmpWinPhoneConfig.getPkcs12Certificates();
                for (Pkcs12Certificate clientCert : tmpPkcs12Certs) {
                    tmpWinPhoneConfigSectionsWithState
                            .add(new WindowsPhoneConfigWithState(clientCert));
                }
            }

            // SCEP CERTS (ON TAB CERTS)
            if (tmpWinPhoneConfig.getSceps() != null) {
                tmpSceps = tmpWinPhoneConfig.getSceps();
                for (Scep scep : tmpSceps) {
                    tmpWinPhoneConfigSectionsWithState
                            .add(new WindowsPhoneConfigWithState(scep));
                }
            }
            // APP RESTRICTIONS
            if (tmpWinPhoneConfig.getAppRestrictions() != null) {
                tmpAppRestrictions = tmpWinPhoneConfig.getAppRestrictions();
                tmpWinPhoneConfigSectionsWithState
                        .add(new WindowsPhoneConfigWithState(tmpAppRestrictions));
            }

        } catch (Exception e) {
            Utilities.addGlobalMessageToContext(
                    "error_occurred",
                    "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            logger.error("could not parse WindowsPhoneConfig from installed profile \""
                    + tmpInstalledProfile
                    + "\" for device \""
                    + device
                    + "\".", e);
            return;
        } finally {
            if (aesKey != null) {
                // The per-customer key is zeroed in finally so its bytes do not stay in memory
                // after success, an early return or a failure; aesKey stays null if the failure
                // happens before the key is generated.
                Arrays.fill(aesKey, (byte) 0);
            }
        }
    }

    /**
     * Contains all passed windows phone sections that can be shown with their
     * settings.
     */
    private List<WindowsPhoneConfigWithState> tmpWinPhoneConfigSectionsWithState;

    private boolean showInstalledWinPhoneProfile = false;

    /**
     * Uninstalling apps needs the right and edit mode; on iOS the app status must also equal
     * "Managed" exactly, and a null status fails. Other platforms are always denied.
     */
    public boolean checkUninstallApp(boolean methodCallByUi,
            InstalledApp installedApp) {
        boolean status = false;

        if (isAndroidDevice()) {
            status = SecurityUtilities
                    .hasUserSufficientRights("SOFTWARE_UNINSTALL")
                    && editMode;
        } else if (isIosDevice()) {
            status = SecurityUtilities
                    .hasUserSufficientRights("SOFTWARE_UNINSTALL")
                    && editMode
                    && "Managed".equals(installedApp.getStatus());
        }
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    private InstalledApp tmpInstalledAppToDelete;

    public void onUninstallApp(InstalledApp app) {
        logger.debug("onUninstallApp()");

        if (!checkUninstallApp(true, app)) {
            // add global error message because any concrete component could be
            // identified any more
            Utilities.addGlobalMessageToContext(
                    "error_occurred",
                    "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        showUninstalledAppDialog = true;
        tmpInstalledAppToDelete = app;
    }

    public String onConfirmUninstallApp() {
        logger.debug("onConfirmUninstallApp()");

        // Re-checked on confirm with false so a denial rejects the request instead of showing a
        // message.
        if (!checkUninstallApp(false, tmpInstalledAppToDelete)) {
            return "";
        }

        showUninstalledAppDialog = false;

        try {
            deviceService.uninstallAppForSingleDevice(device.getDeviceId(),
                    tmpInstalledAppToDelete);
            Utilities.addGlobalMessageToContext(
                    "general_task_created",
                    "general_task_created",
                    FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException e) {
            logger.error("could not start uninstall app with id "
                    + tmpInstalledAppToDelete.getInstalledAppId() + " for "
                    + device, e);
            Utilities.addGlobalMessageToContext(
                    "error_occurred",
                    "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        }

        RequestUrlBuilder rub = new RequestUrlBuilder(
                "/content/devices/showDevice.xhtml");
        rub.addParameter("tab", "task");
        rub.addParameter("id", String.valueOf(device.getDeviceId()));
        // faces-redirect is for redirection to another page and rendering it in
        // this very place
        rub.addParameter("faces-redirect", "true");

        return rub.buildUrl();
    }

    public String onCancelInstallProfile() {
        logger.debug("onCancelInstallProfile()");

        showInstallProfileDialog = false;
        return "";
    }

    /**
     * Starts from allowed and only withdraws permission. Android and iOS need a managed device
     * plus the transfer right, Windows Phone needs the right and a non-null device ID, and any
     * other platform is allowed.
     */
    public boolean checkInstallProfile(boolean methodCallByUi) {
        boolean status = true;
        if (isAndroidDevice()
                && isDeviceManaged()
                && !SecurityUtilities
                .hasUserSufficientRights("ANDROID_PROFILE_TRANSFER")) {
            status = false;
        } else if (isIosDevice()
                && isDeviceManaged()
                && !SecurityUtilities
                .hasUserSufficientRights("IPHONE_PROFILE_TRANSFER")) {
            status = false;
        } else if (isWinPhoneDevice()
                && !SecurityUtilities
                .hasUserSufficientRights("WINDOWS_PHONE_PROFILE_TRANSFER")) {
            status = false;
        }

        // Applied after the rights checks so an unmanaged Android or iOS device is refused even
        // when the user holds the right.
        if (((isAndroidDevice() || isIosDevice()) && !isDeviceManaged())) {
            status = false;
        }

        if (isWinPhoneDevice() && device.getDeviceId() == null) {
            status = false;
        }

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    public String onInstallProfile() {
        // Delegates with a null argument, unlike the assign handlers, which pass a specific
        // profile type.
        return onInstallProfile(null);
    }

    /**
     * The else-if order matters: an unmanaged Android device fails first, then a missing license,
     * then iOS is refused outright; devices that are neither Android nor iOS pass once the license
     * is available.
     */
    public boolean checkAssignSmSecProfile(boolean methodCallByUi) {
        boolean status = true;
        // condition 1: android_device && device managed
        if (isAndroidDevice() && !isDeviceManaged()) {
            status = false;
            // condition 2: is smsec license available
        } else if (!isAdvancedLicenseAvailable()) {
            status = false;
            // condition 3: device == ios
        } else if (isIosDevice()) {
            status = false;
            // condition 4: android && right ANDROID_POLICY_ASSIGNMENT
        } else if (isAndroidDevice()
                && !SecurityUtilities
                .hasUserSufficientRights("ANDROID_POLICY_ASSIGNMENT")) {
            status = false;
        }

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;

    }

    public String onAssignSmSecProfile() {
        logger.debug("onAssignSmSecProfile()");

        // Passing false makes a denied direct request call rejectRequest rather than return
        // quietly.
        if (!checkAssignSmSecProfile(false)) {
            return "";
        }

        return onInstallProfile(AndroidProfileType.SMSEC_CONFIGURATION);
    }

    /**
     * Unmanaged Android or iOS devices fail before the license check, and each of those platforms
     * then needs its own policy-assignment right.
     */
    public boolean checkAssignDalvavioContainerProfile(boolean methodCallByUi) {
        boolean status = true;
        // condition 1: (android || ios) && device not managed
        if ((isAndroidDevice() || isIosDevice()) && !isDeviceManaged()) {
            status = false;
            // condition 2: is SC license available
        } else if (!isAdvancedLicenseAvailable()) {
            status = false;
            // condition 3: ios && right IPHONE_POLICY_ASSIGNMENT
        } else if (isIosDevice()
                && !SecurityUtilities
                .hasUserSufficientRights("IPHONE_POLICY_ASSIGNMENT")) {
            status = false;
            // condition 4: android && right ANDROID_POLICY_ASSIGNMENT
        } else if (isAndroidDevice()
                && !SecurityUtilities
                .hasUserSufficientRights("ANDROID_POLICY_ASSIGNMENT")) {
            status = false;
        }

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public String onAssignDalvavioContainerProfile() {
        logger.debug("onAssignDalvavioContainerProfile()");

        if (!checkAssignDalvavioContainerProfile(false)) {
            return "";
        }

        // Any device that is not iOS gets the Android container profile type.
        if (isIosDevice()) {
            return onInstallProfile(IosProfileType.dalvavioContainerConfiguration);
        } else {
            return onInstallProfile(AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION);
        }
    }
}
