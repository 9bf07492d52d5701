/*
 * Runs a view-scoped self-service wizard: the user accepts an agreement, picks a platform and
 * device ownership, and then a device record is created or reconfigured and its enrollment is
 * started. init reads the customer configuration and SspUserBean to choose the first page,
 * preselect a platform and pick up a one-shot reconfigure request. onNext dispatches on
 * wizardState to one handler per page. The device-page handler calls
 * createDeviceAndStartTaskBundle, which saves the device and stores the ids of the enrollment or
 * decommission transition in fields. The page's poll then calls onPollWaitForTransition
 * repeatedly, first until the enrollment transition is active and carries a token, then until it
 * reaches status 100 or -3.
 */
package com.dalvavio.mobilecontrol.server.ssp.device;

import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.taskbundle.TaskBundleWizard;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.customer.sspconfig.SspPreselectedOwnership;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleService;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WinPhoneProfileService;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.ssp.enrollment.EnrollmentUrlFactoryBean;
import com.dalvavio.mobilecontrol.server.ssp.util.BrowserDetection;
import com.dalvavio.mobilecontrol.server.ssp.util.SspUserBean;
import com.dalvavio.mobilecontrol.server.ssp.util.Utilities;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionService;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.transition.taskbundle.TaskBundleTransition;
import com.dalvavio.mobilecontrol.server.transition.taskbundle.TaskBundleTransitionTask;

import java.io.Serializable;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.context.RequestContext;

/**
 * Named for EL lookup from the wizard page. View scope keeps every field alive across the ajax
 * requests of one view, and the polling phases rely on this to carry transition ids and flags from
 * one poll to the next.
 */
@Named("registerDeviceWizardBean")
@ViewScoped
public class RegisterDeviceWizardBean implements Serializable {

    private static final long serialVersionUID = -5836910841904867176L;
    /**
     * Client-side scripts run once the enrollment token is ready; which one runs depends on
     * isMobile, so a phone sees the mobile tab and a desktop browser sees the PC tab.
     */
    private static final String ACTIVE_TAB_SCRIPT_MOBILE = "activeTab('mobile')";
    private static final String ACTIVE_TAB_SCRIPT_PC = "activeTab('pc')";
    /**
     * Common log prefix for the three places that report a started enrollment (Android, iOS, and
     * Windows either at once or after decommission).
     */
    private static final String SUCCESSFUL_ENROLLMENT_FOR = "successfully started enrollment for ";
    /**
     * Form refreshed through RequestContext.update whenever a poll changes wizardState; also the
     * prefix of the ownership selector's client id.
     */
    private static final String WIZARD_FORM_ID = "wizardForm";
    /**
     * Values handed to the page through getPollInterval: the first is used while waiting for the
     * enrollment token, the second after the token has arrived.
     */
    private static final int POLL_INTERVAL_WAIT_FOR_READY = 2;
    private static final int POLL_INTERVAL_WAIT_FOR_COMPLETED = 5;
    /**
     * Always one of the page constants below, 1 to 6; onNext and onBack move it, and the poll
     * handlers jump straight to SUCCESS_PAGE or ERROR_PAGE.
     */
    private int wizardState;
    private boolean agreementCheckboxState;
    private boolean selectedAndroid;
    private boolean selectedIos;
    private boolean selectedWindowsphone;
    private boolean selectedWindowsdesktop;
    private boolean selectedDesktop;
    private boolean selectedMobile;
    /**
     * Second poll phase: set once the enrollment token is available and cleared on success or
     * failure; checkEnrollmentState runs only while it is true.
     */
    private boolean waitForEnrollment;
    /**
     * First poll phase: set when device creation starts and cleared once a token is found or
     * enrollment fails; it takes precedence over waitForEnrollment in onPollWaitForTransition.
     */
    private boolean startTransitionCheckerPoll;
    /**
     * Becomes true both when the token is ready and when enrollment fails during the first phase,
     * so it marks the end of the waiting step, not success.
     */
    private boolean enrollmentTransitionReady;
    /**
     * True unless the customer's ownership preselect is one of the fixed variants; when false and
     * an email is known, the device page is skipped.
     */
    private boolean ownerShipEnabled;
    private boolean renderPostAgreement;
    private boolean renderAgreement;
    /**
     * False when exactly one platform is enabled, since there is then nothing to choose; init
     * computes it and forces it off for reconfiguration.
     */
    private boolean renderPlatformSelect;
    /**
     * Names of the non-enroll tasks of the chosen Android or iOS task bundle. They are appended
     * per creation and reset only by init.
     */
    private List<String> pendingJobs;
    private OsPlatform selectedPlatform;
    private DeviceOwner selectedDeviceOwner;
    private String deviceEmail;
    private String deviceOwnerString;
    /**
     * Id of the enroll transition that both poll phases read; it stays null for Windows while a
     * decommission is still pending.
     */
    private Long enrollmentTransitionId;
    /**
     * Non-null only for Windows devices with an unfinished decommission transition; enrollment is
     * started once that transition reaches status 100.
     */
    private Long decommissionTransitionId;
    private String agreementText;
    private String postAgreementText;
    private String errorMessage;
    private String windowsEmail;
    private String windowsPassword;
    private String windowsUser;
    private String windowsServer;
    private String windowsDomain;
    /**
     * Number of devices the session user owns, refreshed before creation; it seeds the numeric
     * suffix of a new device name.
     */
    private int deviceCount;
    /**
     * Default true; init switches it off from a customer property.
     */
    private boolean renderInstallAppInstructions = true;

    /**
     * Equals the highest page number, ERROR_PAGE.
     */
    private static final int WIZARD_STATES = 6;
    private static final int AGREEMENT_PAGE = 1;
    private static final int PLATFORM_PAGE = 2;
    private static final int DEVICE_PAGE = 3;
    private static final int ENROLL_PAGE = 4;
    private static final int SUCCESS_PAGE = 5;
    private static final int ERROR_PAGE = 6;

    private static final String DEVICE_OWNER_PRIVATE = "private";
    private static final String DEVICE_OWNER_CORPORATE = "corporate";
    /**
     * Client id "wizardForm:selectOwnership" of the ownership selector that gets a red border when
     * no ownership is chosen.
     */
    private static final String DEVICE_OWNERSHIP_SELECTION_ID = WIZARD_FORM_ID + ":selectOwnership";

    /**
     * Set only when SspUserBean requested a reconfiguration; createDeviceAndStartTaskBundle then
     * reuses reconfigureDeviceId instead of creating a device.
     */
    private boolean reconfigure;
    private Long reconfigureDeviceId;
    /**
     * Read by the page's poll through getPollInterval; it starts at POLL_INTERVAL_WAIT_FOR_READY
     * and is raised once the token is ready.
     */
    private int pollInterval;
    private String configureAppLink;
    private String appLink;
    /**
     * Derived from the User-Agent header in init; it chooses the tab script run after the token
     * arrives.
     */
    private boolean isMobile;
    /**
     * Set after the platform step advanced straight into device creation, so the view can tell the
     * device-info page was bypassed.
     */
    private boolean skipDeviceInfo;

    @Inject
    private Logger logger;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private DeviceService deviceService;

    @Inject
    private DeviceGroupService deviceGroupService;

    @Inject
    private InternalUserService internalUserService;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private CustomerService customerService;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private TransitionService transitionService;

    @Inject
    private TaskBundleWizard taskBundleWizard;

    @Inject
    private TaskBundleService taskBundleService;

    @Inject
    private WinPhoneProfileService wpProfileService;

    @Inject
    private WindowsDesktopProfileService wdProfileService;

    @Inject
    private SspUserBean sspUserBean;

    @Inject
    private EnrollmentUrlFactoryBean enrollmentUrlFactoryBean;

    /**
     * Releases each injected service when the view scope ends; what each destroy call frees is
     * defined by the services.
     */
    @PreDestroy
    public void destroy() {
        deviceService.destroy();
        deviceGroupService.destroy();
        internalUserService.destroy();
        customerService.destroy();
        transitionService.destroy();
        taskBundleService.destroy();
        wpProfileService.destroy();
        wdProfileService.destroy();
    }

    @PostConstruct
    public void init() {
        logger.debug("init()");
        // Customer of the current session; its properties supply the agreement texts, the
        // install-instruction switch and the ownership preselect.
        Customer thisCustomer = customerService.get(sessionInfo.getCustomerId());
        // Header of the request that builds this view; BrowserDetection classifies it once and the
        // result is kept for the life of the view.
        final String userAgent = (String) FacesContext.getCurrentInstance()
                .getExternalContext()
                .getRequestHeaderMap()
                .get("User-Agent");
        isMobile = BrowserDetection.isMobile(userAgent);
        pendingJobs = new ArrayList<>();
        pollInterval = POLL_INTERVAL_WAIT_FOR_READY;
        // Clears enrollment URL data from an earlier run before this wizard fills it again.
        enrollmentUrlFactoryBean.clear();
        // Preselects the first enabled platform in the order Android, iOS, Windows Phone, Windows
        // desktop; if none is enabled, all four flags keep their default false.
        if (sspUserBean.isAndroidEnabled()) {
            selectedAndroid = true;
            selectedWindowsphone = false;
            selectedIos = false;
            selectedWindowsdesktop = false;
        } else if (sspUserBean.isIosEnabled()) {
            selectedIos = true;
            selectedAndroid = false;
            selectedWindowsphone = false;
            selectedWindowsdesktop = false;
        } else if (sspUserBean.isWindowsphoneEnabled()) {
            selectedWindowsphone = true;
            selectedAndroid = false;
            selectedIos = false;
            selectedWindowsdesktop = false;
        } else if (sspUserBean.isWindowsdesktopEnabled()) {
            selectedWindowsdesktop = true;
            selectedAndroid = false;
            selectedIos = false;
            selectedWindowsphone = false;
        }
        // Each of the four terms is true when exactly that one platform is enabled. The final
        // negation shows the selector in every other case. Example: only iOS enabled gives a
        // second term of true, so renderPlatformSelect ends false; with Android and iOS enabled
        // every term is false, so it ends true.
        renderPlatformSelect = false;
        renderPlatformSelect |= sspUserBean.isAndroidEnabled() && !sspUserBean.isIosEnabled()
                                && !sspUserBean.isWindowsphoneEnabled() && !sspUserBean.isWindowsdesktopEnabled();
        renderPlatformSelect |= !sspUserBean.isAndroidEnabled() && sspUserBean.isIosEnabled()
                                && !sspUserBean.isWindowsphoneEnabled() && !sspUserBean.isWindowsdesktopEnabled();
        renderPlatformSelect |= !sspUserBean.isAndroidEnabled() && !sspUserBean.isIosEnabled()
                                && sspUserBean.isWindowsphoneEnabled() && !sspUserBean.isWindowsdesktopEnabled();
        renderPlatformSelect |= !sspUserBean.isAndroidEnabled() && !sspUserBean.isIosEnabled()
                                && !sspUserBean.isWindowsphoneEnabled() && sspUserBean.isWindowsdesktopEnabled();
        renderPlatformSelect = !renderPlatformSelect;
        reconfigure = false;
        reconfigureDeviceId = null;
        selectedDesktop = true;
        selectedMobile = false;
        agreementCheckboxState = false;
        startTransitionCheckerPoll = false;
        enrollmentTransitionReady = false;
        windowsPassword = null;
        windowsUser = null;
        windowsEmail = null;
        windowsServer = null;
        windowsDomain = null;
        // With the agreement enabled the wizard starts on page 1; otherwise it starts on the
        // platform page.
        if (sspUserBean.getCurrentSspConfig().isEnableAgreement()) {
            wizardState = AGREEMENT_PAGE;
            renderAgreement = true;
        } else {
            wizardState = PLATFORM_PAGE;
            renderAgreement = false;
        }
        agreementText = thisCustomer.getPropertyValue("ssp.agreementtext");
        postAgreementText = thisCustomer.getPropertyValue("ssp.postinstallmessage");
        // The post-install text is shown only when the SSP config enables it and the customer
        // property holds a non-empty value.
        renderPostAgreement = sspUserBean.getCurrentSspConfig().isEnablePostInstallText()
                              && postAgreementText != null && !postAgreementText.isEmpty();
        refreshDeviceCount();
        // Fixed and preselected variants fill deviceOwnerString; NO_PRESELECT leaves it null, so
        // the device page insists on a choice before moving on.
        SspPreselectedOwnership sdo = CustomerUtils.getSspDeviceOwnershipPreselect(thisCustomer);
        if (sdo.equals(SspPreselectedOwnership.CORPORATE_PRESELECTED)
            || sdo.equals(SspPreselectedOwnership.CORPORATE_FIXED)) {
            deviceOwnerString = DEVICE_OWNER_CORPORATE;
        } else if (sdo.equals(SspPreselectedOwnership.EMPLOYEE_FIXED)
                   || sdo.equals(SspPreselectedOwnership.EMPLOYEE_PRESELECTED)) {
            deviceOwnerString = DEVICE_OWNER_PRIVATE;
        }
        // The user may change ownership only for NO_PRESELECT and the two PRESELECTED variants;
        // the FIXED variants lock the value set above.
        ownerShipEnabled = sdo.equals(SspPreselectedOwnership.NO_PRESELECT)
                           || sdo.equals(SspPreselectedOwnership.CORPORATE_PRESELECTED)
                           || sdo.equals(SspPreselectedOwnership.EMPLOYEE_PRESELECTED);
        // Reconfiguration takes the platform from the stored device's OS rather than from the
        // enabled-platform preselect, hides the platform selector and starts on the device page.
        if (sspUserBean.isReconfigureDevice()) {
            reconfigure = true;
            reconfigureDeviceId = sspUserBean.getDeviceIdForWizard();
            Device tempDevice = deviceService.get(reconfigureDeviceId);
            if (tempDevice.getOs().isAndroidPlatform()) {
                selectedAndroid = true;
                selectedWindowsphone = false;
                selectedIos = false;
                selectedWindowsdesktop = false;
                selectedPlatform = OsPlatform.android;
            } else if (tempDevice.getOs().isIosPlatform()) {
                selectedIos = true;
                selectedAndroid = false;
                selectedWindowsphone = false;
                selectedWindowsdesktop = false;
                selectedPlatform = OsPlatform.ios;
            } else if (tempDevice.getOs().isWinPhonePlatform()) {
                selectedWindowsphone = true;
                selectedAndroid = false;
                selectedIos = false;
                selectedWindowsdesktop = false;
                selectedPlatform = OsPlatform.windowsphone;
            } else if (tempDevice.getOs().isWinDesktopPlatform()) {
                selectedWindowsdesktop = true;
                selectedWindowsphone = false;
                selectedAndroid = false;
                selectedIos = false;
                selectedPlatform = OsPlatform.windowsdesktop;
            }
            renderPlatformSelect = false;
            wizardState = DEVICE_PAGE;
        }
        // When there is neither an agreement nor a platform choice, or when reconfiguring, the
        // platform step runs right away. That sets DEVICE_PAGE and may continue straight into
        // device creation.
        if ((!renderPlatformSelect && !renderAgreement) || sspUserBean.isReconfigureDevice()) {
            switchWizardStatePlatformPage();
        }
        // Instructions are hidden only when BooleanParser rejects the property value, with true
        // passed in as the default.
        if (!BooleanParser.isValueTrueOrDefault(thisCustomer.getPropertyValue("ssp.showInstallAppInstruction"), true)) {
            renderInstallAppInstructions = false;
        }
        // Consumes the one-shot reconfigure request so the next wizard view starts as a fresh
        // registration.
        sspUserBean.setDeviceIdForWizard(null);
        sspUserBean.setReconfigureDevice(false);
    }

    /**
     * Called in init and again before creation so the name suffix in
     * createDeviceAndStartTaskBundle starts from the current count.
     */
    private void refreshDeviceCount() {
        logger.debug("refreshDeviceCount()");
        // Get current device count of user
        deviceCount = deviceService.countDevicesOfUser(sessionInfo.getUserId());
    }

    /**
     * Advances only with the checkbox ticked. If the platform selector is hidden it goes through
     * the platform step at once; otherwise it shows the platform page.
     */
    private void switchWizardStateAgreementPageMethod() {
        if (agreementCheckboxState) {
            if (!renderPlatformSelect) {
                switchWizardStatePlatformPage();
            } else {
                wizardState = PLATFORM_PAGE;
            }
        } else {
            // Attaches the localized error to the "checkBox" component and keeps the wizard on the
            // agreement page.
            Utilities.addMessageToContext("checkBox",
                                          "accept_the_terms_error",
                                          "accept_the_terms_error",
                                          FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Maps the platform flags to selectedPlatform in the same precedence as init. If no flag is
     * set, selectedPlatform keeps its previous value.
     */
    private void switchWizardStatePlatformPage() {
        wizardState = DEVICE_PAGE;
        if (selectedAndroid) {
            selectedPlatform = OsPlatform.android;
        } else if (selectedIos) {
            selectedPlatform = OsPlatform.ios;
        } else if (selectedWindowsphone) {
            selectedPlatform = OsPlatform.windowsphone;
        } else if (selectedWindowsdesktop) {
            selectedPlatform = OsPlatform.windowsdesktop;
        }
        deviceEmail = sspUserBean.getEmailAddress();
        // With a known email and fixed ownership there is nothing to enter. wizardState is already
        // DEVICE_PAGE here, so onNext runs switchWizardStateDevicePage and creates the device
        // within the same request.
        if (deviceEmail != null && !deviceEmail.isEmpty() && !ownerShipEnabled) {
            // if Email address is known and device ownership is not selectable,
            //   then go directly to next page and start enrollment
            onNext();
            // Set after onNext returns, whether or not creation succeeded.
            skipDeviceInfo = true;
        }
    }

    /**
     * Device page: the ownership string must be present; otherwise the selector is outlined in red
     * and the page stays.
     */
    private void switchWizardStateDevicePage() {
        if (deviceOwnerString != null && !deviceOwnerString.isEmpty()) {
            refreshDeviceCount();
            // Only the two known strings map to an owner; any other value leaves
            // selectedDeviceOwner unchanged.
            if (deviceOwnerString.equals(getDeviceOwnerPrivate())) {
                selectedDeviceOwner = DeviceOwner.employee;
            } else if (deviceOwnerString.equals(getDeviceOwnerCorporate())) {
                selectedDeviceOwner = DeviceOwner.corporate;
            }
            // Both the enroll page and the first poll phase are switched on before creation so the
            // poll starts with the page; the catch below reverts both.
            wizardState = ENROLL_PAGE;
            startTransitionCheckerPoll = true;
            try {
                createDeviceAndStartTaskBundle();
                // Runs only after creation returned normally, so a failure never triggers the
                // button-disabling script.
                RequestContext.getCurrentInstance().execute("disableButtons();");
            } catch (Exception e) {
                logger.error("SSP device creation failed for " + sessionInfo.getUserName() + "@"
                             + sessionInfo.getCustomerName(),
                        e);
                errorMessage = Utilities.getLocalizedMessage("device_creation_general_error");
                wizardState = ERROR_PAGE;
                startTransitionCheckerPoll = false;
            }
        } else {
            // Looks up the ownership selector by its client id and adds an inline red border to
            // flag the missing choice.
            FacesContext.getCurrentInstance()
                    .getViewRoot()
                    .findComponent(DEVICE_OWNERSHIP_SELECTION_ID)
                    .getAttributes()
                    .put("style", "border: 1px solid red");
        }
    }

    /**
     * Dispatches on the current page. ENROLL, SUCCESS and ERROR pages do nothing, since the poll
     * handlers move the wizard from there.
     */
    public String onNext() {
        logger.debug("onNext()");
        switch (wizardState) {
        case AGREEMENT_PAGE:
            switchWizardStateAgreementPageMethod();
            break;
        case PLATFORM_PAGE:
            switchWizardStatePlatformPage();
            break;
        case DEVICE_PAGE:
            switchWizardStateDevicePage();
            break;
        default:
            break;
        }
        return "";
    }

    /**
     * Steps back one page, skips a hidden platform page when an agreement exists, and never goes
     * below page 1. Example: from DEVICE_PAGE 3 with the selector hidden and the agreement shown,
     * 3 becomes 2, then 1.
     */
    public String onBack() {
        logger.debug("onBack()");
        wizardState--;
        if (wizardState == PLATFORM_PAGE && !renderPlatformSelect && renderAgreement) {
            wizardState = AGREEMENT_PAGE;
        }
        wizardState = Math.max(wizardState, 1);
        return "";
    }

    /**
     * Builds or reuses the device, sets ownership, group, user and Windows profile, saves it, then
     * starts enrollment: through a task bundle for Android and iOS, directly for Windows unless a
     * decommission is pending. Results go into enrollmentTransitionId, decommissionTransitionId
     * and pendingJobs.
     */
    private void createDeviceAndStartTaskBundle() throws LdapLookupException,
                                                         OperationFailedException,
                                                         UnknownException,
                                                         NoMoreDevicesAllowedException {
        logger.debug("createDeviceAndStartTaskBundle()");
        boolean uniqueName = false;
        long suffixCounter = 0;
        String suffixSeparator = "_";
        Device newDevice;
        // A reconfigured device keeps its stored name and description; only the fields set below
        // change.
        if (reconfigure) {
            newDevice = deviceService.get(reconfigureDeviceId);
            logger.info("reconfiguring " + newDevice);
        } else {
            logger.info("creating new device for " + sessionInfo.getUserName());
            newDevice = deviceService.create(selectedPlatform);
            // Tries names userName_(deviceCount+1), userName_(deviceCount+2) and so on until the
            // user has no device with that name. Example: deviceCount 2 and an existing "u_3" give
            // a first try of "u_3", then "u_4", which is free, so the device is named "u_4".
            while (!uniqueName) {
                // find a valid suffix.
                suffixCounter++;

                List<Device> devices = deviceService.devicesOfUserAndName(sessionInfo.getUserName()
                                                                          + suffixSeparator
                                                                          + String.valueOf(deviceCount + suffixCounter));
                uniqueName = devices.isEmpty();
            }
            String suffix = suffixSeparator + String.valueOf(deviceCount + suffixCounter);
            newDevice.setName(sessionInfo.getUserName() + suffix);
            newDevice.setDescription("");
        }
        // Ownership and SSP state are set for new and reconfigured devices alike.
        newDevice.setDeviceOwner(selectedDeviceOwner);
        newDevice.setSspState(SSPState.SELFPROVISIONING_INPROGRESS);
        // Group ids come from the current SSP config per platform; any platform other than
        // Android, iOS or Windows Phone gets the Windows desktop group.
        if (selectedPlatform.equals(OsPlatform.android)) {
            newDevice.setDeviceGroup(
                    deviceGroupService.get(sspUserBean.getCurrentSspConfig().getAndroidDeviceGroupId()));
        } else if (selectedPlatform.equals(OsPlatform.ios)) {
            newDevice.setDeviceGroup(deviceGroupService.get(sspUserBean.getCurrentSspConfig().getIosDeviceGroupId()));
        } else if (selectedPlatform.equals(OsPlatform.windowsphone)) {
            newDevice.setDeviceGroup(
                    deviceGroupService.get(sspUserBean.getCurrentSspConfig().getWinPhoneDeviceGroupId()));
        } else {
            newDevice.setDeviceGroup(
                    deviceGroupService.get(sspUserBean.getCurrentSspConfig().getWinDesktopDeviceGroupId()));
        }
        // Stored as a server-type device property, the same property type used for the LDAP GUID
        // below.
        newDevice.setProperty("RCS_MCC",
                "MANUAL_HREF",
                DevicePropertyType.server);

        // External users are built from a fresh LDAP lookup; a null result, which
        // getExternalLdapUserData returns on any lookup error, aborts creation with
        // LdapLookupException.
        if (sspUserBean.isExternalUser()) {
            LdapLookupResult ldapUserData = getExternalLdapUserData();
            if (ldapUserData == null) {
                throw new LdapLookupException();
            }
            newDevice.setProperty("LDAP Field GUID", ldapUserData.getFieldGuid(),
                    DevicePropertyType.server);
            ExternalUser externalUser = new ExternalUser();
            externalUser.setDistinguishedName(ldapUserData.getDistinguishedName());
            externalUser.setDisplayName(ldapUserData.getUsername());
            externalUser.setUserName(ldapUserData.getUsername());
            externalUser.setGuid(ldapUserData.getGuid());
            externalUser.setEmail(ldapUserData.getEmail());
            // Null first and last names become empty strings on the external user.
            if (ldapUserData.getFirstname() == null) {
                externalUser.setFirstName("");
            } else {
                externalUser.setFirstName(ldapUserData.getFirstname());
            }
            if (ldapUserData.getLastName() == null) {
                externalUser.setLastName("");
            } else {
                externalUser.setLastName(ldapUserData.getLastName());
            }
            // A missing LDAP email becomes empty on the user, and the device then falls back to
            // the wizard's deviceEmail; an empty LDAP email also falls back.
            if (ldapUserData.getEmail() == null) {
                externalUser.setEmail("");
            }
            if (ldapUserData.getEmail() == null || ldapUserData.getEmail().isEmpty()) {
                newDevice.setEmail(deviceEmail);
            } else {
                newDevice.setEmail(ldapUserData.getEmail());
            }
            newDevice.setUser(externalUser);
        } else {
            // Internal users are loaded by the session user id; their display name is overwritten
            // with the login name before the device is linked.
            InternalUser internalUser = internalUserService.get(sessionInfo.getUserId());
            //in case of internal users, set displayname to loginName
            internalUser.setDisplayName(internalUser.getLoginName());
            newDevice.setEmail(deviceEmail);
            newDevice.setUser(internalUser);
        }
        // Windows devices end up with exactly one assigned object, the profile chosen by platform
        // and ownership; with no owner set, the object gets a type and device but no profile.
        if (selectedPlatform.equals(OsPlatform.windowsphone) || selectedPlatform.equals(OsPlatform.windowsdesktop)) {
            AssignedObject windowsAssignedProfile = new AssignedObject();
            List<AssignedObject> assignedObjects = newDevice.getAssignedObjects();
            if (assignedObjects == null) {
                assignedObjects = new ArrayList<>();
            }
            windowsAssignedProfile.setDevice(newDevice);
            if (DeviceOwner.corporate.equals(selectedDeviceOwner) && selectedPlatform.equals(
                    OsPlatform.windowsphone)) {
                windowsAssignedProfile.setAssigned(
                        wpProfileService.get(sspUserBean.getCurrentSspConfig().getWinPhoneProfileIdCorporate()));
            } else if (DeviceOwner.employee.equals(selectedDeviceOwner) && selectedPlatform.equals(
                    OsPlatform.windowsphone)) {
                windowsAssignedProfile.setAssigned(
                        wpProfileService.get(sspUserBean.getCurrentSspConfig().getWinPhoneProfileIdPersonal()));
            }
            if (DeviceOwner.corporate.equals(selectedDeviceOwner) && selectedPlatform.equals(
                    OsPlatform.windowsdesktop)) {
                windowsAssignedProfile.setAssigned(
                        wdProfileService.get(sspUserBean.getCurrentSspConfig().getWinDesktopProfileIdCorporate()));
            } else if (DeviceOwner.employee.equals(selectedDeviceOwner) && selectedPlatform.equals(
                    OsPlatform.windowsdesktop)) {
                windowsAssignedProfile.setAssigned(
                        wdProfileService.get(sspUserBean.getCurrentSspConfig().getWinDesktopProfileIdPersonal()));
            }
            if (selectedPlatform.equals(OsPlatform.windowsphone)) {
                windowsAssignedProfile.setManagedObjectType(ManagedObjectType.winphoneProfile);
            }
            if (selectedPlatform.equals(OsPlatform.windowsdesktop)) {
                windowsAssignedProfile.setManagedObjectType(ManagedObjectType.windesktopProfile);
            }
            // Clearing drops any earlier assignments of a reconfigured device before the single
            // profile is added.
            assignedObjects.clear();
            assignedObjects.add(windowsAssignedProfile);
            newDevice.setAssignedObjects(assignedObjects);
        }
        // The device is saved before any transition is created, because the task bundle and
        // enrollDeviceNow take its device id.
        deviceService.save(newDevice);
        logger.info("successfully saved device: " + newDevice);
        // refresh the ssp user and the session information
        sspUserBean.refresh();
        sessionInfo.refresh();
        // Android: picks the task bundle id by ownership and schedules its transition for now. The
        // enroll task's transition id is kept, the last one found if several exist, and every
        // other task name of the bundle is listed as a pending job.
        if (selectedPlatform.equals(OsPlatform.android)) {
            Long taskbundleId = null;
            if (DeviceOwner.corporate.equals(selectedDeviceOwner)) {
                taskbundleId = sspUserBean.getCurrentSspConfig().getAndroidTaskBundleIdCorporate();
            } else if (DeviceOwner.employee.equals(selectedDeviceOwner)) {
                taskbundleId = sspUserBean.getCurrentSspConfig().getAndroidTaskBundleIdPersonal();
            }
            TaskBundleTransition enrollmentBundle = taskBundleWizard.createTaskBundleTransitionForDevice(newDevice.getDeviceId(),
                    taskbundleId, new Date(), sessionInfo.getCustomerId(), sessionInfo.getUserName(),
                    sessionInfo.getTransitionCreator());
            for (TaskBundleTransitionTask tbundletask : enrollmentBundle.getTasks()) {
                if (tbundletask.getAssociatedTransition().getTransitionType().equals(TransitionType.enroll)) {
                    enrollmentTransitionId = tbundletask.getAssociatedTransition().getTransitionId();
                }
            }
            // Pending-job names come from the bundle definition, not from the transition created
            // above.
            TaskBundle tb = taskBundleService.get(taskbundleId);
            for (TaskBundleTask tk : tb.getTaskBundleTasks()) {
                if (!TransitionType.enroll.equals(tk.getTransitionType())) {
                    pendingJobs.add(tk.getName());
                }
            }
            logger.info(SUCCESSFUL_ENROLLMENT_FOR + newDevice);
        } else if (selectedPlatform.equals(OsPlatform.ios)) {
            Long taskbundleId = null;
            if (DeviceOwner.corporate.equals(selectedDeviceOwner)) {
                taskbundleId = sspUserBean.getCurrentSspConfig().getIosTaskBundleIdCorporate();
            } else if (DeviceOwner.employee.equals(selectedDeviceOwner)) {
                taskbundleId = sspUserBean.getCurrentSspConfig().getIosTaskBundleIdPersonal();
            }
            TaskBundleTransition enrollmentBundle = taskBundleWizard.createTaskBundleTransitionForDevice(newDevice.getDeviceId(),
                    taskbundleId, new Date(), sessionInfo.getCustomerId(), sessionInfo.getUserName(),
                    sessionInfo.getTransitionCreator());
            for (TaskBundleTransitionTask tbundletask : enrollmentBundle.getTasks()) {
                if (tbundletask.getAssociatedTransition().getTransitionType().equals(TransitionType.enroll)) {
                    enrollmentTransitionId = tbundletask.getAssociatedTransition().getTransitionId();
                }
            }
            TaskBundle tb = taskBundleService.get(taskbundleId);
            for (TaskBundleTask tk : tb.getTaskBundleTasks()) {
                if (!TransitionType.enroll.equals(tk.getTransitionType())) {
                    pendingJobs.add(tk.getName());
                }
            }
            logger.info(SUCCESSFUL_ENROLLMENT_FOR + newDevice);
        } else if (selectedPlatform.equals(OsPlatform.windowsphone) || selectedPlatform.equals(
                OsPlatform.windowsdesktop)) {
            // Windows: any decommission transition of the device that is not in status -3 defers
            // enrollment. If several match, the last one listed wins, and the first poll phase
            // starts enrollment once it completes.
            decommissionTransitionId = null;
            for (Transition trans : transitionService.list(newDevice.getDeviceId())) {
                if (trans.getTransitionType().equals(TransitionType.decommission)
                    && !trans.getStatus().equals(-3)) {
                    decommissionTransitionId = trans.getTransitionId();
                }
            }
            // With no decommission pending, enrollment starts immediately, and the last non-failed
            // enroll transition of the device becomes the one to watch.
            if (decommissionTransitionId == null) {
                deviceService.enrollDeviceNow(newDevice.getDeviceId());
                for (Transition trans : transitionService.list(newDevice.getDeviceId())) {
                    if (trans.getTransitionType().equals(TransitionType.enroll)
                        && !trans.getStatus().equals(-3)) {
                        enrollmentTransitionId = trans.getTransitionId();
                    }
                }
                logger.info(SUCCESSFUL_ENROLLMENT_FOR + newDevice);
            } else {
                // Cleared so the first poll phase waits on the decommission before reading an
                // enrollment id.
                enrollmentTransitionId = null;
            }
        }
    }

    /**
     * Entry point for the page's poll. The token phase runs first; the completion phase runs only
     * after that one has handed over; with both flags false a poll does nothing.
     */
    public void onPollWaitForTransition() {
        if (startTransitionCheckerPoll) {
            waitForEnrollmentTransitionToBeReady();
        } else if (waitForEnrollment) {
            checkEnrollmentState();
        }
    }

    /**
     * Status 100 moves to the success page. Status -3 throws so that it shares the catch block
     * with lookup errors. Any other status leaves the state unchanged until the next poll.
     */
    private void checkEnrollmentState() {
        logger.debug("checkEnrollmentState()");
        try {
            Transition enrollmentTransition = transitionService.get(enrollmentTransitionId);
            // status 100: completed, status -3: failed
            if (enrollmentTransition.getTransitionType().equals(TransitionType.enroll)
                && enrollmentTransition.getStatus().equals(100)) {
                logger.info("enrollment successful for " + enrollmentTransition.getDevice());
                wizardState = SUCCESS_PAGE;
                waitForEnrollment = false;
                RequestContext.getCurrentInstance().update(WIZARD_FORM_ID);
            } else if (enrollmentTransition.getTransitionType().equals(TransitionType.enroll)
                       && enrollmentTransition.getStatus().equals(-3)) {
                throw new OperationFailedException("enrollment transition completely failed - error code: "
                                                   + enrollmentTransition.getErrorCode());
            }
        } catch (Exception e) {
            logger.error("Enrollment failed for a device of user " + sessionInfo.getUserName(), e);
            errorMessage = Utilities.getLocalizedMessage("enrollment_error");
            wizardState = ERROR_PAGE;
            waitForEnrollment = false;
            RequestContext.getCurrentInstance().update(WIZARD_FORM_ID);
        }
    }

    /**
     * Token phase: first resolves a pending Windows decommission, then waits until the enroll
     * transition is active and has a token, moving on to the completion phase or to the error
     * page.
     */
    private void waitForEnrollmentTransitionToBeReady() {
        logger.debug("waitForEnrollmentTransitionToBeReady()");
        Transition enrollmentTransition = null, decommissionTransition = null;
        // A decommission at status 100 starts enrollment of reconfigureDeviceId. At -3, or when
        // the lookup threw, it only logs and falls through to the enrollment check. Any other
        // status returns and waits for the next poll.
        if (decommissionTransitionId != null) {
            if ((selectedPlatform.equals(OsPlatform.windowsphone) || selectedPlatform.equals(
                    OsPlatform.windowsdesktop))) {
                try {
                    decommissionTransition = transitionService.get(decommissionTransitionId);
                } catch (Exception e) {
                    logger.error("Decommission failed for a device of user " + sessionInfo.getUserName());
                }
                if (decommissionTransition != null
                    && decommissionTransition.getTransitionType().equals(TransitionType.decommission)
                    && decommissionTransition.getStatus().equals(100)) {
                    decommissionTransitionId = null;
                    deviceService.enrollDeviceNow(reconfigureDeviceId);
                    for (Transition trans : transitionService.list(reconfigureDeviceId)) {
                        if (trans.getTransitionType().equals(TransitionType.enroll)
                            && !trans.getStatus().equals(-3)) {
                            enrollmentTransitionId = trans.getTransitionId();
                        }
                    }
                    logger.info(SUCCESSFUL_ENROLLMENT_FOR + decommissionTransition.getDevice());
                } else if (decommissionTransition != null
                           && decommissionTransition.getTransitionType().equals(TransitionType.decommission)
                           && decommissionTransition.getStatus().equals(-3)) {
                    logger.error("Decommission failed for a device of user " + sessionInfo.getUserName());
                } else if (decommissionTransition != null) {
                    return;
                }
            }
        }
        // Lookup errors are logged only at debug level; enrollmentTransition then stays null and
        // the error branch below handles it.
        try {
            enrollmentTransition = transitionService.get(enrollmentTransitionId);
        } catch (Exception e) {
            logger.debug(e);
        }
        // An active enroll transition without a token yet does nothing, so the next poll checks
        // again.
        if (enrollmentTransition != null && enrollmentTransition.getTransitionType().equals(
                TransitionType.enroll) && TransitionUtils.ACTIVE_TRANSITION_STATES.contains(
                enrollmentTransition.getStatus())) {
            String enrollmentToken = enrollmentTransition.getPropertyValue("enrollmentToken");
            if (enrollmentToken != null) {
                enrollmentUrlFactoryBean.setEnrollmentToken(enrollmentToken);
                enrollmentUrlFactoryBean.setDeviceEmail(enrollmentTransition.getDevice().getEmail());
                startTransitionCheckerPoll = false;
                waitForEnrollment = true;
                enrollmentTransitionReady = true;
                // Reset for each ready transition; only the Windows branch below turns it back on.
                enrollmentUrlFactoryBean.setSkipHashInQrCode(false);
                if (selectedPlatform.equals(OsPlatform.windowsphone) || selectedPlatform.equals(
                        OsPlatform.windowsdesktop)) {
                    // Windows enrollment shows credentials read from the transition's properties
                    // together with the customer's FQDN and name as server and domain.
                    windowsPassword = enrollmentTransition.getPropertyValue("enrollmentPassword");
                    windowsUser = enrollmentTransition.getPropertyValue("enrollmentUser");
                    windowsEmail = enrollmentTransition.getPropertyValue("enrollmentEmail");
                    windowsServer = enrollmentUrlFactoryBean.getCustomerFqdn();
                    windowsDomain = sessionInfo.getCustomerName();
                    enrollmentUrlFactoryBean.setSkipHashInQrCode(true);
                }
                // iOS gets the native client URL; every other platform gets the generic app link.
                if (selectedPlatform.equals(OsPlatform.ios)) {
                    appLink = enrollmentUrlFactoryBean.getNativeIosClientUrl();
                } else {
                    appLink = enrollmentUrlFactoryBean.getAppLink();
                }
                configureAppLink = enrollmentUrlFactoryBean.getSmcLink();
                if (isMobile) {
                    RequestContext.getCurrentInstance().execute(ACTIVE_TAB_SCRIPT_MOBILE);
                } else {
                    RequestContext.getCurrentInstance().execute(ACTIVE_TAB_SCRIPT_PC);
                }
                // Longer poll interval for the completion phase; the form update pushes the new
                // interval and links to the client.
                pollInterval = POLL_INTERVAL_WAIT_FOR_COMPLETED;
                RequestContext.getCurrentInstance().update(WIZARD_FORM_ID);
            }
        } else if (enrollmentTransition == null || (enrollmentTransition.getTransitionType()
                .equals(TransitionType.enroll) && enrollmentTransition.getStatus().equals(-3))) {
            logger.error("Enrollment failed for a device of user " + sessionInfo.getUserName());
            errorMessage = Utilities.getLocalizedMessage("enrollment_error");
            wizardState = ERROR_PAGE;
            waitForEnrollment = false;
            enrollmentTransitionReady = true;
            startTransitionCheckerPoll = false;
            RequestContext.getCurrentInstance().update(WIZARD_FORM_ID);
        }
    }

    /**
     * Derives the customer key, loads the TLS key and trust stores, decrypts the customer's LDAP
     * config, connects and looks up the session user's DN, closing the connection in the inner
     * finally. Any exception fires a HIGH LDAP ErrorEvent and returns null.
     */
    private LdapLookupResult getExternalLdapUserData() {
        logger.debug("getExternalLdapUserData()");
        LdapLookupService ldapService = new LdapLookupService();
        KeyStore sslTrustStore = null;
        KeyStore sslKeyStore = null;
        String sslKeyStorePwd = null;
        byte[] aesKey = null;
        LdapServerConfig ldapServerConfig = null;
        LdapLookupResult lookupResult = null;
        try {
            aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInfo.getCustomerId());
            sslTrustStore = mdmSystemConfiguration.getCoreSSLTrustStoreKeyStore();
            sslKeyStore = mdmSystemConfiguration.getCoreSSLKeyStoreKeyStore();
            sslKeyStorePwd = mdmSystemConfiguration.getCoreSSLKeyStorePassword();
            ldapServerConfig = CustomerUtils.getLdapServerConfig(customerService.get(sessionInfo.getCustomerId()),
                    aesKey, mdmSystemConfiguration.getAesInitVector());
            ldapService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);
            try {
                lookupResult = ldapService.getDetailedByDN(sessionInfo.getLdapDn());
            } finally {
                ldapService.close();
            }
        } catch (Exception e) {
            // The random id is placed in both the error event and the log line so the two can be
            // matched.
            final String errid = UUID.randomUUID().toString();
            errorEvents.fire(new ErrorEvent(e,
                    new Date(),
                    sessionInfo.getCustomerName(),
                    sessionInfo.getUserName(),
                    null,
                    ErrorEvent.Severity.HIGH,
                    "could not look up ldap user",
                    ErrorEvent.ErrorCategory.LDAP,
                    errid));
            logger.error("[id=" + errid + "] " + e);
        } finally {
            // Zeroes the derived key bytes on both the success and the failure path once the
            // config has been decrypted.
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
                aesKey = null;
            }
            ldapService = null;
            sslTrustStore = null;
            sslKeyStore = null;
            sslKeyStorePwd = null;
            ldapServerConfig = null;
        }
        return lookupResult;
    }

    public String getAgreementText() {
        return agreementText;
    }

    public String getPostAgreementText() {
        return postAgreementText;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getWizardState() {
        return wizardState;
    }

    /**
     * Lets the view set any int; onNext ignores values other than the first three pages, and
     * onBack clamps only the lower end.
     */
    public void setWizardState(int wizzardState) {
        this.wizardState = wizzardState;
    }

    public boolean isAgreementCheckboxState() {
        return agreementCheckboxState;
    }

    public void setAgreementCheckboxState(boolean agreementCheckBoxState) {
        this.agreementCheckboxState = agreementCheckBoxState;
    }

    public boolean isSelectedIos() {
        return selectedIos;
    }

    public void setSelectedIos(boolean selectedIos) {
        this.selectedIos = selectedIos;
    }

    public boolean isSelectedWindowsphone() {
        return selectedWindowsphone;
    }

    public void setSelectedWindowsphone(boolean selectedWindowsphone) {
        this.selectedWindowsphone = selectedWindowsphone;
    }

    public boolean isSelectedAndroid() {
        return selectedAndroid;
    }

    public void setSelectedAndroid(boolean selectedAndroid) {
        this.selectedAndroid = selectedAndroid;
    }

    public boolean isSelectedDesktop() {
        return selectedDesktop;
    }

    public void setSelectedDesktop(boolean selectedDesktop) {
        this.selectedDesktop = selectedDesktop;
    }

    public boolean isSelectedMobile() {
        return selectedMobile;
    }

    public void setSelectedMobile(boolean selectedMobile) {
        this.selectedMobile = selectedMobile;
    }

    public String getDeviceEmail() {
        return deviceEmail;
    }

    public void setDeviceEmail(String deviceEmail) {
        this.deviceEmail = deviceEmail;
    }

    public String getDeviceOwnerString() {
        return deviceOwnerString;
    }

    public void setDeviceOwnerString(String selectedDeviceOwnerString) {
        this.deviceOwnerString = selectedDeviceOwnerString;
    }

    public boolean isWaitForEnrollment() {
        return waitForEnrollment;
    }

    public void setWaitForEnrollment(boolean waitForEnrollment) {
        this.waitForEnrollment = waitForEnrollment;
    }

    /**
     * Page numbers are exposed through getters so the view compares wizardState against them
     * instead of literals.
     */
    public int getWizardStates() {
        return WIZARD_STATES;
    }

    public int getAgreementPage() {
        return AGREEMENT_PAGE;
    }

    public int getPlatformPage() {
        return PLATFORM_PAGE;
    }

    public int getDevicePage() {
        return DEVICE_PAGE;
    }

    public int getErrorPage() {
        return ERROR_PAGE;
    }

    public int getEnrollPage() {
        return ENROLL_PAGE;
    }

    /**
     * The view binds the ownership choice to these strings, and switchWizardStateDevicePage maps
     * them back to DeviceOwner.
     */
    public String getDeviceOwnerPrivate() {
        return DEVICE_OWNER_PRIVATE;
    }

    public String getDeviceOwnerCorporate() {
        return DEVICE_OWNER_CORPORATE;
    }

    public int getSuccessPage() {
        return SUCCESS_PAGE;
    }

    public boolean isStartTransitionCheckerPoll() {
        return startTransitionCheckerPoll;
    }

    public void setStartTransitionCheckerPoll(boolean startTransitionCheckerPoll) {
        this.startTransitionCheckerPoll = startTransitionCheckerPoll;
    }

    public boolean isEnrollmentTransitionReady() {
        return enrollmentTransitionReady;
    }

    public void setEnrollmentTransitionReady(boolean enrollmentTransitionReady) {
        this.enrollmentTransitionReady = enrollmentTransitionReady;
    }

    /**
     * The Windows credential fields are filled by the token phase and reset to null in init.
     */
    public String getWindowsEmail() {
        return windowsEmail;
    }

    public void setWindowsEmail(String wpEmail) {
        this.windowsEmail = wpEmail;
    }

    public String getWindowsPassword() {
        return windowsPassword;
    }

    public void setWindowsPassword(String wpPassword) {
        this.windowsPassword = wpPassword;
    }

    public String getWindowsUser() {
        return windowsUser;
    }

    public void setWindowsUser(String wpUser) {
        this.windowsUser = wpUser;
    }

    public String getWindowsServer() {
        return windowsServer;
    }

    public void setWindowsServer(String wpServer) {
        this.windowsServer = wpServer;
    }

    public String getWindowsDomain() {
        return windowsDomain;
    }

    public void setWindowsDomain(String wpDomain) {
        this.windowsDomain = wpDomain;
    }

    /**
     * Read-only: fixed in init from the customer's ownership preselect.
     */
    public boolean isOwnerShipEnabled() {
        return ownerShipEnabled;
    }

    public boolean isReconfigure() {
        return reconfigure;
    }

    public void setReconfigure(boolean reconfigure) {
        this.reconfigure = reconfigure;
    }

    /**
     * The setter lets the view override the count, but switchWizardStateDevicePage refreshes it
     * from the service before naming.
     */
    public int getDeviceCount() {
        return deviceCount;
    }

    public void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
    }

    public boolean isRenderPostAgreement() {
        return renderPostAgreement;
    }

    public void setRenderPostAgreement(boolean renderPostAgreement) {
        this.renderPostAgreement = renderPostAgreement;
    }

    public boolean isRenderAgreement() {
        return renderAgreement;
    }

    public void setRenderAgreement(boolean renderAgreement) {
        this.renderAgreement = renderAgreement;
    }

    public boolean isRenderPlatformSelect() {
        return renderPlatformSelect;
    }

    public void setRenderPlatformSelect(boolean renderPlatformSelect) {
        this.renderPlatformSelect = renderPlatformSelect;
    }

    /**
     * Returns the live list, so callers see later additions from createDeviceAndStartTaskBundle.
     */
    public List<String> getPendingJobs() {
        return pendingJobs;
    }

    public void setPendingJobs(List<String> pendingJobs) {
        this.pendingJobs = pendingJobs;
    }

    /**
     * The view's poll reads this value on each render, so a form update is needed for the new
     * interval to take effect.
     */
    public int getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    public String getConfigureAppLink() {
        return configureAppLink;
    }

    public void setConfigureAppLink(String configureAppLink) {
        this.configureAppLink = configureAppLink;
    }

    /**
     * Set only by the token phase; null until the enrollment token is found.
     */
    public String getAppLink() {
        return appLink;
    }

    public void setAppLink(String appLink) {
        this.appLink = appLink;
    }

    /**
     * Set in init from the request's User-Agent; the setter allows the view to override it.
     */
    public boolean isMobile() {
        return isMobile;
    }

    public void setMobile(boolean isMobile) {
        this.isMobile = isMobile;
    }

    /**
     * Only switchWizardStatePlatformPage sets this to true.
     */
    public boolean isSkipDeviceInfo() {
        return skipDeviceInfo;
    }

    public void setSkipDeviceInfo(boolean skipDeviceInfo) {
        this.skipDeviceInfo = skipDeviceInfo;
    }

    public boolean isSelectedWindowsdesktop() {
        return selectedWindowsdesktop;
    }

    public void setSelectedWindowsdesktop(boolean selectedWindowsdesktop) {
        this.selectedWindowsdesktop = selectedWindowsdesktop;
    }

    /**
     * No setter: the value is decided once in init from the customer property.
     */
    public boolean isRenderInstallAppInstructions() {
        return renderInstallAppInstructions;
    }
}
