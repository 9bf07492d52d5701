/*
 * Runs a multi-step JSF wizard that assigns a user, collects device details, picks an enrollment
 * path and then starts enrollment for one new device. The user is found in the internal user store
 * or an external LDAP directory, or the step is skipped. PrimeFaces calls handleFlow on every tab
 * change; it dispatches on the (old tab, new tab) pair to a handler that checks input, fills the
 * shared device and selection fields, and sets the Back/Next/Finish button flags. After the last
 * step the page polls onPollWaitForTransition, first until the enrollment transition has a token
 * (then URLs, credentials and a QR code are prepared) and then until it succeeds or completely
 * fails. init must run first because it loads the customer the later steps use, and onCloseWizard
 * or onFinishDeviceEnrollment reset the state and return the page to go back to.
 */
package com.dalvavio.mobilecontrol.server.adminui.enrollmentwizard;

import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.StreamedQrCodeBean;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.taskbundle.TaskBundleWizard;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUserService;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupSearchFilter;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerProducer;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.mail.template.EnrollmentMailContent;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleService;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WinPhoneProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionService;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.transition.taskbundle.TaskBundleTransition;
import com.dalvavio.mobilecontrol.server.transition.taskbundle.TaskBundleTransitionTask;

import java.io.IOException;
import java.io.Serializable;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.jboss.logging.Logger;
import org.primefaces.context.RequestContext;
import org.primefaces.event.FlowEvent;

/**
 * View-scoped, so one instance keeps the wizard state across all ajax requests of one view; it is
 * Serializable so the instance can be stored with the view state.
 */
@Named("enrollmentWizardManager")
@ViewScoped
public class EnrollmentWizardManager implements Serializable {

    private static final long serialVersionUID = -3645303842646319553L;

    @Inject
    private Logger logger;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private InternalUserService internalUserService;
    @Inject
    private MdmSystemConfiguration mdmSystemConfig;
    @Inject
    private CustomerService customerService;
    @Inject
    private DeviceGroupService deviceGroupService;
    @Inject
    private DeviceService deviceService;
    @Inject
    private OsService osService;
    @Inject
    private TaskBundleService taskBundleService;
    @Inject
    private WinPhoneProfileService winphoneProfileService;
    @Inject
    private WindowsDesktopProfileService windesktopProfileService;

    @Inject
    private TransitionService transitionService;
    @Inject
    private ExternalUserService externalUserService;

    @Inject
    private TaskBundleWizard taskBundleWizard;
    @Inject
    private CommonResourceProvider commonResourceProvider;

    @Inject
    private UserBean userBean;

    @Inject
    @MailerProducer.MailerQualifier
    private Mailer mailer;

    @Inject
    private StreamedQrCodeBean streamedQrCodeBean;

    /**
     * Loaded once in init and then used for the user management mode, the customer-specific LDAP
     * key, and the mail language and sender name; it stays null if that load failed.
     */
    private Customer customer;

    // polling interval 5 seconds for enrollment
    private static final int POLL_INTERVAL_WAIT_FOR_COMPLETED = 5;

    /**
     * Client ids of the enclosing forms; updateForm and resetForm choose one of them from
     * fromDashboard.
     */
    private static final String LIST_DEVICES_FORM = "listDevicesForm";
    private static final String DASHBOARD_FORM = "dashboardForm";
    private static final String SUCCESSFUL_ENROLLMENT_FOR = "successfully started enrollment for ";
    /**
     * Tab ids of the wizard; handleFlow compares the PrimeFaces FlowEvent steps against these
     * strings, so they have to match the tab ids used in the view.
     */
    private static final String WIZARD_TAB_LDAP_FIRST = "enterUserSeachParameter";
    private static final String WIZARD_TAB_LDAP_SECOND = "selectDataSet";
    private static final String WIZARD_TAB_DEVICE_DETAILS = "deviceDetails";
    private static final String WIZARD_TAB_TASKBUNDLE = "selectTaskbundle";
    private static final String WIZARD_TAB_ENROLLMENT = "enrollmentProcess";
    /**
     * ASSIGN and SKIP are the values of selectedUserAssignmentMode; BUNDLE and ENROLL below are
     * the values of selectedTaskBundleOption.
     */
    private static final String SELECTED_OPTION_ASSIGN = "ASSIGN";
    private static final String SELECTED_OPTION_SKIP = "SKIP";
    private static final String SELECTED_OPTION_BUNDLE = "BUNDLE";
    private static final String SELECTED_OPTION_ENROLL = "ENROLL";
    /**
     * Message keys handed to Utilities.addGlobalMessageToContext as both summary and detail.
     */
    private static final String COULD_NOT_FIND = "could_not_find";
    private static final String ERROR_OCCURRED = "error_occurred";
    /**
     * Wrapped around each external search term, so an entry of "smi" becomes the filter value
     * "*smi*" and matches any value containing it.
     */
    private static final String LDAPWILDCARD = "*";

    /**
     * Button visibility flags read by the view; every flow handler sets all three together so no
     * stale combination remains from an earlier step.
     */
    private boolean showWizardBack = false;
    private boolean showWizardNext = false;
    private boolean showWizardFinish = false;

    /**
     * Set through setShowDeviceEnrollmentWizard, which also creates a fresh device, and cleared
     * when the wizard is closed or finished.
     */
    private boolean showDeviceEnrollmentWizard;

    /**
     * Either ASSIGN or SKIP; SKIP makes the first Next jump straight to device details and the
     * matching Back jump straight back.
     */
    private String selectedUserAssignmentMode;

    /**
     * Search terms bound to the first tab; initLdapWizard and onCloseWizard clear them to null.
     */
    private String ldapSearchParamUserName;
    private String ldapSearchParamLastName;
    private String ldapSearchParamFirstName;
    private String ldapSearchParamEmailAddress;

    // search results and selected values
    private boolean isInternalLdap = true;
    /**
     * True when the customer's user management mode is "none"; it only changes the button flags on
     * the task bundle tab and allows the Back move from there.
     */
    private boolean ldapNone = false;
    /**
     * Filled by the internal or external search in handleFlowStep1Next and shown on the second
     * tab.
     */
    private List<InternalUser> selectableInternalLdapUsers;
    private List<LdapLookupResult> selectableExternalLdapUsers;
    private String selectedLdapEmail;
    private String selectedLdapUser;
    /**
     * The row chosen on the second tab; a search with exactly one usable result preselects it, and
     * going Back from the second tab clears it.
     */
    private InternalUser selectedInternalLdapUser;
    private LdapLookupResult selectedExternalLdapUser;

    // stored values from UI
    private LdapServerConfig ldapServerConfig;
    /**
     * Id chosen in the device group list; handleFlowStep3next resolves it to a DeviceGroup on the
     * device.
     */
    private Long tmpDeviceGroupId;
    /**
     * Platform chosen on the device details tab; it decides the default OS, which bundles or
     * profiles are offered, the enrollment path in step 4, the QR code variant and the mail
     * layout.
     */
    private OsPlatform tmpDevicePlatform;

    // UI elements
    private List<SelectItem> deviceOwnerItems;
    /**
     * Label and value pairs for the device group and platform drop-downs, built in
     * initDeviceDetails.
     */
    private List<SelectItem> deviceGroupItems;
    private List<SelectItem> devicePlatforms;

    // device being enrolled
    private Device device;

    // display enrollment or policy and app selection
    private String selectedTaskBundleOption;
    // selection of task bundles
    private List<SelectItem> selectableTaskBundleOptions;

    /**
     * Candidates for the task bundle tab, rebuilt on each Next from device details; for Windows
     * they hold profile ids, otherwise task bundle ids.
     */
    private List<EnrollmentWizardBundleContainer> bundleContainers;
    /**
     * Chosen candidate; its id is read as a Windows profile id or a task bundle id depending on
     * tmpDevicePlatform.
     */
    private EnrollmentWizardBundleContainer selectedBundle;

    /**
     * Read from the "enrollmentToken" property of the enrollment transition once it is active;
     * while it is null the first polling phase continues.
     */
    private String enrollmentToken;

    /**
     * First polling phase flag: set when enrollment is started in step 4 and cleared once the
     * token is available or the transition fails.
     */
    private boolean startTransitionCheckerPoll;

    /**
     * Second polling phase flag: set when the token is found and cleared on success or failure of
     * the enrollment transition.
     */
    private boolean waitForEnrollment;

    /**
     * Set in step 4 for Windows phone and Windows desktop so the view shows the native Windows
     * enrollment data.
     */
    private boolean renderWpNativeEnrollment;
    /**
     * Set in step 4 only for iOS so the view shows enrollment by token.
     */
    private boolean renderIosEnrollmentByToken;

    /**
     * Set by checkEnrollmentState when the enrollment transition reports a successful result.
     */
    private boolean enrollmentSuccessful;

    /**
     * Set by either polling phase on failure, and cleared again when a new enrollment starts in
     * step 4 or the wizard is closed.
     */
    private boolean enrollmentFailed;

    /**
     * Polling interval handed to the page; it stays 0 until step 4 sets it to
     * POLL_INTERVAL_WAIT_FOR_COMPLETED.
     */
    private int pollInterval;

    /**
     * Server URL built from the customer's "core.ServerFqdn" property; it is the base of every
     * enrollment and configuration link.
     */
    private String customerFqdn;

    /**
     * Email stored on the enrollment transition; it goes into the links and mail body and is the
     * default recipient of the instruction mail.
     */
    private String enrollmentEmail;

    /**
     * Token-based iOS enrollment URL for the customer server, exposed to the view.
     */
    private String enrollUrl;

    /**
     * Recipient of the instruction mail; it starts as enrollmentEmail and can be changed in the
     * view.
     */
    private String emailForSendingInstructions;

    /**
     * Windows enrollment credentials and domain, filled from the transition and customer only for
     * Windows platforms.
     */
    private String windowsPassword;
    private String windowsUser;
    private String windowsDomain;

    // needed to differ between index.xhtml and listDevices.xhtml
    private boolean fromDashboard;

    /**
     * Id of the enrollment transition found in step 4; both polling phases and the configuration
     * links read it.
     */
    private Long enrollmentTransitionId;

    /**
     * Sets fromDashboard from the view id, loads the session's customer, reads the user management
     * mode from it and then prepares the LDAP tab and the device details lists. If the customer
     * can't be loaded an error message is added and the method returns early, so the LDAP config,
     * select lists and device stay unset.
     */
    @PostConstruct
    public void init() {
        logger.debug("init()");

        // Only "/content/index.xhtml" counts as the dashboard; every other view is treated as the
        // device list page.
        String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();

        fromDashboard = false;

        if (viewId.equals("/content/index.xhtml")) {
            fromDashboard = true;
        }

        try {
            customer = customerService.get(sessionInfo.getCustomerId());
        } catch (ObjectNotFoundException e) {
            logger.error("could not find customer with id " + sessionInfo.getCustomerId(), e);

            Utilities.addGlobalMessageToContext(COULD_NOT_FIND, COULD_NOT_FIND, FacesMessage.SEVERITY_ERROR);
            return;
        } catch (PersistenceOperationException e) {
            logger.error("could not find customer with id " + sessionInfo.getCustomerId() + " - database error", e);

            Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
            return;
        }

        // Any mode other than "internal" or "none" (including a missing value) leaves both flags
        // false, which selects the external LDAP path.
        String userManagementMode = customer.getPropertyValue("general.usermanagement.mode");
        isInternalLdap = "internal".equals(userManagementMode);
        ldapNone = "none".equals(userManagementMode);

        // Must run after the customer is loaded because initLdapWizard derives the
        // customer-specific key from it.
        initLdapWizard();
        initDeviceDetails();
    }

    /**
     * Calls destroy on each injected data service when the view-scoped bean is discarded.
     */
    @PreDestroy
    public void destroy() {
        internalUserService.destroy();
        customerService.destroy();
        deviceGroupService.destroy();
        deviceService.destroy();

        taskBundleService.destroy();
        winphoneProfileService.destroy();
        windesktopProfileService.destroy();

        transitionService.destroy();
        externalUserService.destroy();
    }

    /**
     * Same target pages as onFinishDeviceEnrollment and onCloseWizard, used when handleFlow fails
     * the rights check.
     */
    private String getNavigationPageForError() {
        if (fromDashboard) {
            return "/content/index.xhtml";
        } else {
            return "/content/devices/listDevices.xhtml";
        }
    }

    /**
     * Initializes device details and all required lists
     */
    private void initDeviceDetails() {
        // If the device groups can't be listed, an error message is added and the method returns
        // before any list or the device is built, so those fields stay null.
        List<DeviceGroup> deviceGroups;

        try {
            deviceGroups = deviceGroupService.listDeviceGroups();
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list",
                    FacesMessage.SEVERITY_ERROR);
            logger.error("database error", e);
            return;
        } catch (ConcurrentModificationException e) {
            Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list",
                    FacesMessage.SEVERITY_ERROR);
            logger.error("concurrency error", e);
            return;
        }

        // Fixed two entries whose values are the DeviceOwner constants and whose labels are
        // localized.
        deviceOwnerItems = new ArrayList<>(2);
        deviceOwnerItems
        .add(new SelectItem(DeviceOwner.corporate, Utilities.getLocalizedMessage("inv_devices_deviceOwner_corporate")));
        deviceOwnerItems
        .add(new SelectItem(DeviceOwner.employee, Utilities.getLocalizedMessage("inv_devices_deviceOwner_employee")));

        devicePlatforms = new ArrayList<>();

        // Only platforms active for the current user, according to UserBean, are offered; with
        // none active the list is empty.
        if (userBean.isPlatformAndroidActive()) {
            devicePlatforms.add(new SelectItem(OsPlatform.android, Utilities.getLocalizedMessage("platform_android")));
        }

        if (userBean.isPlatformIosActive()) {
            devicePlatforms.add(new SelectItem(OsPlatform.ios, Utilities.getLocalizedMessage("platform_ios")));
        }

        if (userBean.isPlatformWindowsPhoneActive()) {
            devicePlatforms.add(
                    new SelectItem(OsPlatform.windowsphone, Utilities.getLocalizedMessage("platform_windowsphone")));
        }

        if (userBean.isPlatformWindowsDesktopActive()) {
            devicePlatforms.add(
                    new SelectItem(OsPlatform.windowsdesktop, Utilities.getLocalizedMessage("platform_windowsdesktop")));
        }

        // With two or more platforms a "---" entry with a null value goes first; leaving it
        // selected gives a null tmpDevicePlatform, which handleFlowStep3next rejects with
        // platform_not_selected.
        if (devicePlatforms.size() > 1) {
            devicePlatforms.add(0, new SelectItem(null, "---"));
        }

        // Each group is offered with its id as value and its name as label.
        deviceGroupItems = new ArrayList<>(deviceGroups.size());

        for (DeviceGroup dg : deviceGroups) {
            deviceGroupItems.add(new SelectItem(dg.getDeviceGroupId(), dg.getName()));
        }

        // Placeholder device; setShowDeviceEnrollmentWizard replaces it with one from the device
        // service when the wizard is opened.
        device = new Device();
    }

    /**
     * initialize LDAP wizard.
     */
    private void initLdapWizard() {
        // Resets the first tab to ASSIGN mode with only Next visible and no search terms or
        // selections.
        selectedUserAssignmentMode = SELECTED_OPTION_ASSIGN;

        showWizardFinish = false;
        showWizardBack = false;
        showWizardNext = true;

        // remove all inputs
        ldapSearchParamEmailAddress = null;
        ldapSearchParamFirstName = null;
        ldapSearchParamLastName = null;
        ldapSearchParamUserName = null;

        selectedInternalLdapUser = null;
        selectedExternalLdapUser = null;

        // The key is derived per customer and is only needed to decrypt the stored LDAP server
        // settings.
        byte[] aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());

        try {
            // Only the external LDAP mode reads the server config; internal and "none" modes never
            // connect to a directory.
            if (!isInternalLdap && !ldapNone) {
                ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey,
                        mdmSystemConfig.getAesInitVector());
            }
        } finally {
            // Zeroing in finally clears the key bytes even when reading the config throws.
            Arrays.fill(aesKey, (byte) 0);
            aesKey = null;
        }
    }

    /**
     * Stops both polling phases so later polls do nothing, hides the wizard, resets the form and
     * returns the page the wizard was opened from.
     */
    public String onFinishDeviceEnrollment() {
        showWizardBack = false;
        showWizardFinish = false;
        showWizardNext = true;
        showDeviceEnrollmentWizard = false;
        startTransitionCheckerPoll = false;
        waitForEnrollment = false;

        // reset form data
        resetForm();

        if (fromDashboard) {
            return "/content/index.xhtml";
        } else {
            return "/content/devices/listDevices.xhtml";
        }
    }

    /**
     * Returns the tab id PrimeFaces shows next; returning oldStep keeps the user on the current
     * tab after a validation or service error. A pair of tabs not listed here returns newStep
     * without changing any state.
     */
    public String handleFlow(FlowEvent event) {
        String oldStep;
        String newStep;

        // With methodCallByUi false, missing rights also make checkStartEnrollmentWizard reject
        // the request, and here the user is sent back to the page of origin.
        if (!checkStartEnrollmentWizard(false)) {
            // rights required for UI
            Utilities.navigateToPage(getNavigationPageForError());
            return "";
        }

        oldStep = event.getOldStep();
        newStep = event.getNewStep();

        try {
            if (oldStep.equals(WIZARD_TAB_LDAP_FIRST) && newStep.equals(WIZARD_TAB_LDAP_SECOND)) {

                return handleFlowStep1Next(oldStep, newStep);

            } else if (oldStep.equals(WIZARD_TAB_LDAP_SECOND) && newStep.equals(WIZARD_TAB_LDAP_FIRST)) {
                return handleFlowStep2Back(oldStep, newStep);

            } else if (oldStep.equals(WIZARD_TAB_LDAP_SECOND) && newStep.equals(WIZARD_TAB_DEVICE_DETAILS)) {
                return handleFlowStep2Next(oldStep, newStep);

            } else if (oldStep.equals(WIZARD_TAB_DEVICE_DETAILS) && newStep.equals(WIZARD_TAB_LDAP_SECOND)) {
                return handleFlowStep3Back(oldStep, newStep);

            } else if (oldStep.equals(WIZARD_TAB_DEVICE_DETAILS) && newStep.equals(WIZARD_TAB_TASKBUNDLE)) {

                return handleFlowStep3next(oldStep, newStep);

            } else if (oldStep.equals(WIZARD_TAB_TASKBUNDLE) && newStep.equals(WIZARD_TAB_ENROLLMENT)) {
                return handleFlowStep4next(oldStep, newStep);

            } else if (ldapNone && oldStep.equals(WIZARD_TAB_TASKBUNDLE) && newStep.equals(WIZARD_TAB_DEVICE_DETAILS)) {
                // back
                showWizardBack = false;
                showWizardNext = true;
                showWizardFinish = false;
            }
        } catch (OperationFailedException e) {
            Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, e);
            return oldStep;
        } catch (NoMoreDevicesAllowedException e) {
            Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
                    "errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, e);
            return oldStep;
        } catch (UnknownException e) {
            Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);
            logger.error("could not start task bundle with id " + selectedBundle.getId() + " for " + device, e);
            return oldStep;
        }

        logger.debug("handleFlow() - step " + oldStep + " -> step " + newStep);
        return newStep;
    }

    /**
     * Saves the device and starts enrollment, then records the id of its enrollment transition for
     * polling. With ENROLL the device is enrolled directly; otherwise the chosen bundle or profile
     * drives it: Android and iOS get a task bundle transition, and Windows gets the chosen profile
     * attached and then a direct enrollment. Afterwards the first polling phase starts and all
     * wizard buttons are hidden.
     */
    private String handleFlowStep4next(String oldStep, String newStep)
            throws OperationFailedException, NoMoreDevicesAllowedException, UnknownException {
        String retVal;

        logger.debug("handleFlow() - step selectTaskbundle -> step enrollmentProcess");

        retVal = newStep;

        // Both render flags are recomputed on every call so a platform change after going back
        // doesn't leave an old flag set.
        renderWpNativeEnrollment = false;

        if (OsPlatform.windowsphone.equals(tmpDevicePlatform) || OsPlatform.windowsdesktop.equals(tmpDevicePlatform)) {
            renderWpNativeEnrollment = true;
        }

        renderIosEnrollmentByToken = false;

        if (OsPlatform.ios.equals(tmpDevicePlatform)) {
            renderIosEnrollmentByToken = true;
        }

        if (SELECTED_OPTION_ENROLL.equals(selectedTaskBundleOption)) {
            // save and enroll device
            deviceService.save(device);

            // start the enrollment process
            deviceService.enrollDeviceNow(device.getDeviceId());

            // Keeps the last enroll transition in list order that isn't completely failed; for
            // example, with a failed enroll followed by a pending one, the pending one's id is
            // kept.
            List<Transition> transitions = transitionService.list(device.getDeviceId());
            Iterator<Transition> transIter = transitions.iterator();
            while (transIter.hasNext()) {
                Transition trans = transIter.next();
                if (trans.getTransitionType().equals(TransitionType.enroll) && !trans.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
                    this.enrollmentTransitionId = trans.getTransitionId();
                }
            }

            logger.info(SUCCESSFUL_ENROLLMENT_FOR + device);

        } else {
            // task bundle selected
            if (selectedBundle == null) {
                Utilities.addGlobalMessageToContext("ldap_result_not_selected", "ldap_result_not_selected",
                        FacesMessage.SEVERITY_ERROR);
                return oldStep;
            }

            // For Windows the chosen profile becomes the device's only assigned object: the list
            // is cleared before adding, so earlier assignments on this device are dropped.
            if (OsPlatform.windowsphone.equals(tmpDevicePlatform) || OsPlatform.windowsdesktop.equals(tmpDevicePlatform)) {
                AssignedObject windowsAssignedProfile = new AssignedObject();

                List<AssignedObject> assignedObjects = device.getAssignedObjects();

                if (assignedObjects == null) {
                    assignedObjects = new ArrayList<>();
                }
                windowsAssignedProfile.setDevice(device);

                if (OsPlatform.windowsphone.equals(tmpDevicePlatform)) {
                    // selectedBundle ids for Windows come from the profile lists built in
                    // handleFlowStep3next, so they are looked up as profiles here.
                    windowsAssignedProfile.setAssigned(winphoneProfileService.get(selectedBundle.getId()));
                    windowsAssignedProfile.setManagedObjectType(ManagedObjectType.winphoneProfile);
                } else {
                    windowsAssignedProfile.setAssigned(windesktopProfileService.get(selectedBundle.getId()));

                    windowsAssignedProfile.setManagedObjectType(ManagedObjectType.windesktopProfile);
                }

                assignedObjects.clear();

                assignedObjects.add(windowsAssignedProfile);

                device.setAssignedObjects(assignedObjects);
            }

            // save device
            deviceService.save(device);

            logger.info("successfully saved device: " + device);

            if (OsPlatform.android.equals(tmpDevicePlatform)) {
                // The bundle transition is created for the saved device and the chosen bundle,
                // starting now; the enroll task's transition gives the id that polling watches,
                // the last such task winning.
                TaskBundleTransition enrollmentBundle = taskBundleWizard.createTaskBundleTransitionForDevice(
                        device.getDeviceId(), selectedBundle.getId(), new Date(), sessionInfo.getCustomerId(),
                        sessionInfo.getUserName(), sessionInfo.getTransitionCreator());

                for (TaskBundleTransitionTask tbundletask : enrollmentBundle.getTasks()) {
                    if (tbundletask.getAssociatedTransition().getTransitionType().equals(TransitionType.enroll)) {
                        this.enrollmentTransitionId = tbundletask.getAssociatedTransition().getTransitionId();
                    }
                }

                logger.info(SUCCESSFUL_ENROLLMENT_FOR + device);

            } else if (OsPlatform.ios.equals(tmpDevicePlatform)) {
                TaskBundleTransition enrollmentBundle = taskBundleWizard.createTaskBundleTransitionForDevice(
                        device.getDeviceId(), selectedBundle.getId(), new Date(), sessionInfo.getCustomerId(),
                        sessionInfo.getUserName(), sessionInfo.getTransitionCreator());

                for (TaskBundleTransitionTask tbundletask : enrollmentBundle.getTasks()) {
                    if (tbundletask.getAssociatedTransition().getTransitionType().equals(TransitionType.enroll)) {
                        this.enrollmentTransitionId = tbundletask.getAssociatedTransition().getTransitionId();
                    }
                }

                logger.info(SUCCESSFUL_ENROLLMENT_FOR + device);
            } else if (OsPlatform.windowsphone.equals(tmpDevicePlatform)
                    || OsPlatform.windowsdesktop.equals(tmpDevicePlatform)) {

                // Windows profiles carry no enroll task, so enrollment is started directly and the
                // id is found the same way as for ENROLL.
                deviceService.enrollDeviceNow(device.getDeviceId());

                List<Transition> transitions = transitionService.list(device.getDeviceId());
                Iterator<Transition> transIter = transitions.iterator();
                while (transIter.hasNext()) {
                    Transition trans = transIter.next();
                    if (trans.getTransitionType().equals(TransitionType.enroll) && !trans.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
                        this.enrollmentTransitionId = trans.getTransitionId();
                    }
                }

                logger.info(SUCCESSFUL_ENROLLMENT_FOR + device);
            }
        }

        // Clears any failure from an earlier attempt and switches the page to the first polling
        // phase.
        enrollmentFailed = false;

        startTransitionCheckerPoll = true;

        pollInterval = POLL_INTERVAL_WAIT_FOR_COMPLETED;

        updateForm();

        // no back and next button on pop up window visible
        showWizardBack = false;
        showWizardNext = false;
        showWizardFinish = false;

        return retVal;
    }

    /**
     * Requires a non-empty device name and email and a chosen platform, then sets the platform's
     * default OS and the chosen device group. It builds the candidates for the next tab: Windows
     * phone or desktop profiles for those platforms, otherwise task bundles of the platform whose
     * first task is an enroll. The option defaults to BUNDLE, and its label says policy for
     * Windows and task bundle for the others.
     */
    private String handleFlowStep3next(String oldStep, String newStep) {
        if (device.getName().isEmpty() || device.getEmail().isEmpty()) {
            logger.debug("required fields are missing");
            Utilities.addGlobalMessageToContext("user_mgnt_import_invalidEntry_mandatoryMissing",
                    "user_mgnt_import_invalidEntry_mandatoryMissing", FacesMessage.SEVERITY_ERROR);
            return oldStep;
        }

        if (tmpDevicePlatform == null) {
            logger.debug("platfrom is not selected");
            Utilities.addGlobalMessageToContext("platform_not_selected", "platform_not_selected",
                    FacesMessage.SEVERITY_ERROR);
            return oldStep;
        }
        // The OS object comes from the platform's default, replacing the platform the device was
        // created with.
        device.setOs(osService.getDefaultOs(tmpDevicePlatform));

        // initialize device group
        device.setDeviceGroup(deviceGroupService.get(tmpDeviceGroupId));

        // initialize task bundle list and selectable options
        bundleContainers = new ArrayList<>();

        if (OsPlatform.windowsphone.equals(tmpDevicePlatform)) {
            for (WindowsPhoneProfile profile : winphoneProfileService.list()) {
                bundleContainers.add(new EnrollmentWizardBundleContainer(profile.getManagedObjectId(),
                        profile.getName(), profile.getVersion()));
            }
        } else if (OsPlatform.windowsdesktop.equals(tmpDevicePlatform)) {
            for (WindowsDesktopProfile profile : windesktopProfileService.list()) {
                bundleContainers.add(new EnrollmentWizardBundleContainer(profile.getManagedObjectId(),
                        profile.getName(), profile.getVersion()));
            }
        } else {
            // A bundle qualifies only if its first task is an enroll: tasks [enroll, installApp]
            // qualify, [installApp, enroll] do not, and a bundle with no tasks is skipped.
            for (TaskBundle bundle : taskBundleService.list(tmpDevicePlatform)) {
                if (!bundle.getTaskBundleTasks().isEmpty()
                        && bundle.getTaskBundleTasks().get(0).getTransitionType()
                                .equals(TransitionType.enroll)) {
                    bundleContainers.add(
                            new EnrollmentWizardBundleContainer(bundle.getManagedObjectId(), bundle.getName(),
                                    bundle.getVersion()));
                }
            }
        }

        logger.debug("handleFlow() - step deviceDetails -> step selectTaskbundle");

        selectedTaskBundleOption = SELECTED_OPTION_BUNDLE;

        selectableTaskBundleOptions = new ArrayList<>();
        // ENROLL comes first in the option list but BUNDLE is preselected above.
        selectableTaskBundleOptions.add(new SelectItem(SELECTED_OPTION_ENROLL,
                Utilities.getLocalizedMessage("device_enrollment_wizard_task_bundle_selection_option_enroll")));

        if (OsPlatform.windowsdesktop.equals(tmpDevicePlatform) || OsPlatform.windowsphone.equals(tmpDevicePlatform)) {
            selectableTaskBundleOptions.add(new SelectItem(SELECTED_OPTION_BUNDLE,
                    Utilities.getLocalizedMessage("device_enrollment_wizard_policy_selection_option_policy")));
        } else {
            selectableTaskBundleOptions.add(new SelectItem(SELECTED_OPTION_BUNDLE,
                    Utilities.getLocalizedMessage("device_enrollment_wizard_task_bundle_selection_option_bundle")));
        }

        if (ldapNone) {
            // back
            showWizardBack = true;
            showWizardNext = true;
            showWizardFinish = false;
        }

        return newStep;
    }

    /**
     * Copies the chosen user onto the device: email, a generated unique device name and the owning
     * user. For internal users the login name becomes the display name. For external LDAP results
     * an ExternalUser is built from the result and the result's field GUID is stored as a server
     * device property.
     */
    private String handleFlowStep2Next(String oldStep, String newStep) {
        String userDisplayName;
        String userName;

        if (isInternalLdap) {
            if (selectedInternalLdapUser == null) {
                Utilities.addGlobalMessageToContext("ldap_result_not_selected", "ldap_result_not_selected",
                        FacesMessage.SEVERITY_ERROR);
                return oldStep;
            }

            // The display name is overwritten with the login name, so device names for internal
            // users are based on the login name.
            userDisplayName = selectedInternalLdapUser.getLoginName();
            selectedInternalLdapUser.setDisplayName(userDisplayName);
            device.setEmail(selectedInternalLdapUser.getEmail());
            userName = selectedInternalLdapUser.getDisplayName();

            device.setName(getDeviceNameForUser(userName, selectedInternalLdapUser.getUserId()));

            device.setUser(selectedInternalLdapUser);
        } else {
            if (selectedExternalLdapUser == null) {
                Utilities.addGlobalMessageToContext("ldap_result_not_selected", "ldap_result_not_selected",
                        FacesMessage.SEVERITY_ERROR);
                return oldStep;
            }

            device.setProperty("LDAP Field GUID", selectedExternalLdapUser.getFieldGuid(),
                    DevicePropertyType.server);

            ExternalUser externalUser = new ExternalUser();

            externalUser.setDistinguishedName(selectedExternalLdapUser.getDistinguishedName());
            externalUser.setDisplayName(selectedExternalLdapUser.getUsername());
            externalUser.setUserName(selectedExternalLdapUser.getUsername());
            externalUser.setGuid(selectedExternalLdapUser.getGuid());
            externalUser.setEmail(selectedExternalLdapUser.getEmail());
            // Missing first or last names become empty strings instead of null on the
            // ExternalUser.
            if (selectedExternalLdapUser.getFirstname() == null) {
                externalUser.setFirstName("");
            } else {
                externalUser.setFirstName(selectedExternalLdapUser.getFirstname());
            }
            if (selectedExternalLdapUser.getLastName() == null) {
                externalUser.setLastName("");
            } else {
                externalUser.setLastName(selectedExternalLdapUser.getLastName());
            }

            if (selectedExternalLdapUser.getEmail() == null) {
                externalUser.setEmail("");
            }

            // The device email is replaced only by a non-empty LDAP email, so an email already on
            // the device is kept otherwise.
            if (selectedExternalLdapUser.getEmail() != null && !selectedExternalLdapUser.getEmail().isEmpty()) {
                device.setEmail(selectedExternalLdapUser.getEmail());
            }

            // An existing external user with this GUID gives the id for counting devices; when
            // none exists yet userId stays null and numbering starts at 1.
            Long userId = null;
            try {
                ExternalUser tmpExternalUser = externalUserService.find(externalUser.getGuid());
                userId = tmpExternalUser.getUserId();
            } catch (ObjectNotFoundException e) {
                userId = null;
            }
            userName = externalUser.getDisplayName();
            device.setName(getDeviceNameForUser(userName, userId));
            device.setUser(externalUser);
        }

        logger.debug("handleFlow() - step selectDataSet -> step deviceDetails");

        return newStep;
    }

    /**
     * Builds "userName_N" with N starting one past the user's current device count and rising
     * until no device of that user has the name. For example, a user "jdoe" with 2 devices first
     * tries "jdoe_3"; if that is taken, "jdoe_4" is returned if free. With a null userId the count
     * is 0, so the first try is "jdoe_1".
     */
    private String getDeviceNameForUser(String userName, Long userId) {
        List<Device> devices;

        boolean uniqueName = false;
        String suffix;
        long suffixCounter = 0;
        String suffixSeparator = "_";

        int deviceCount = 0;

        if (userId != null) {
            deviceCount = deviceService.countDevicesOfUser(userId);
        }

        while (!uniqueName) {
            // count number of existing devices and add enumerator to the device name
            // the suffix is added to handle multiple devices with the same name of a device user

            suffixCounter++;

            devices = deviceService.devicesOfUserAndName(userName + suffixSeparator
                    + String.valueOf((deviceCount + suffixCounter)), userId);

            // Each round does one query, so the loop ends at the first free suffix.
            uniqueName = devices.isEmpty();
        }

        suffix = suffixSeparator + String.valueOf((deviceCount + suffixCounter));

        return userName + suffix;
    }

    /**
     * In SKIP mode the second tab was never visited going forward, so Back goes straight to the
     * first tab, where Back is hidden.
     */
    private String handleFlowStep3Back(String oldStep, String newStep) {
        showWizardFinish = false;
        showWizardBack = true;
        showWizardNext = true;

        if (SELECTED_OPTION_SKIP.equals(selectedUserAssignmentMode)) {
            logger.debug("handleFlow() - step deviceDetails -> step enterUserSeachParameter");
            showWizardBack = false;
            return WIZARD_TAB_LDAP_FIRST;
        }

        logger.debug("handleFlow() - step deviceDetails -> step selectDataSet");

        return newStep;
    }

    /**
     * Clears the selection so a new search can't reuse a row from the earlier results.
     */
    private String handleFlowStep2Back(String oldStep, String newStep) {
        logger.debug("handleFlow() - step selectDataSet -> step enterUserSeachParameter");

        showWizardFinish = false;
        showWizardBack = false;
        showWizardNext = true;

        selectedInternalLdapUser = null;
        selectedExternalLdapUser = null;

        return newStep;
    }

    /**
     * SKIP clears the device name and email and jumps to device details. Otherwise it searches
     * users: the external directory needs at least one non-empty term, each used as a substring
     * filter, and the internal store is searched by all four terms. On no results or an error the
     * user stays on the first tab; a single usable result is preselected.
     */
    private String handleFlowStep1Next(String oldStep, String newStep) {
        if (SELECTED_OPTION_SKIP.equals(selectedUserAssignmentMode)) {
            showWizardFinish = false;
            showWizardBack = true;
            showWizardNext = true;

            // Cleared so the device details tab starts empty instead of showing values from an
            // earlier assigned user.
            device.setName(null);
            device.setEmail(null);

            logger.debug("handleFlow() - step enterUserSeachParameter -> step deviceDetails");

            return WIZARD_TAB_DEVICE_DETAILS;
        } else {
            logger.debug("handleFlow() - step enterUserSeachParameter -> step selectDataSet");

            if (!isInternalLdap) {
                // external LDAP

                boolean valueSelected = false;

                // check if at least one field is set
                if (ldapSearchParamUserName != null && !ldapSearchParamUserName.isEmpty()) {
                    valueSelected = true;
                }
                if (ldapSearchParamEmailAddress != null && !ldapSearchParamEmailAddress.isEmpty()) {
                    valueSelected = true;
                }

                if (ldapSearchParamFirstName != null && !ldapSearchParamFirstName.isEmpty()) {
                    valueSelected = true;
                }

                if (ldapSearchParamLastName != null && !ldapSearchParamLastName.isEmpty()) {
                    valueSelected = true;
                }

                if (!valueSelected) {
                    logger.debug("search parameters are not set");
                    Utilities.addGlobalMessageToContext("search_params_not_given", "search_params_not_given",
                            FacesMessage.SEVERITY_ERROR);
                    return oldStep;
                }

                // read LDAP
                LdapLookupService lookup = new LdapLookupService();
                try {
                    KeyStore sslTrustStore = mdmSystemConfig.getCoreSSLTrustStoreKeyStore();

                    KeyStore sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
                    String sslKeyStorePwd = mdmSystemConfig.getCoreSSLKeyStorePassword();

                    LdapLookupSearchFilter filter = new LdapLookupSearchFilter();

                    if (ldapSearchParamUserName != null && !ldapSearchParamUserName.isEmpty()) {
                        filter.setUsername(LDAPWILDCARD + ldapSearchParamUserName + LDAPWILDCARD);
                    }
                    if (ldapSearchParamEmailAddress != null && !ldapSearchParamEmailAddress.isEmpty()) {
                        filter.setEmailAddress(LDAPWILDCARD + ldapSearchParamEmailAddress + LDAPWILDCARD);
                    }

                    if (ldapSearchParamFirstName != null && !ldapSearchParamFirstName.isEmpty()) {
                        filter.setFirstName(LDAPWILDCARD + ldapSearchParamFirstName + LDAPWILDCARD);
                    }

                    if (ldapSearchParamLastName != null && !ldapSearchParamLastName.isEmpty()) {
                        filter.setLastName(LDAPWILDCARD + ldapSearchParamLastName + LDAPWILDCARD);
                    }

                    // perform connection and search
                    lookup.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);
                    LdapLookupResult[] results = lookup.getList(filter);

                    if (results == null || results.length == 0) {
                        logger.debug("no results found ");

                        Utilities.addGlobalMessageToContext("ldap_results_not_found", "ldap_results_not_found",
                                FacesMessage.SEVERITY_ERROR);
                        return oldStep;
                    }

                    selectableExternalLdapUsers = new ArrayList<LdapLookupResult>();

                    // Results without a GUID are dropped because the GUID is what identifies the
                    // external user later in handleFlowStep2Next.
                    for (LdapLookupResult result : results) {
                        if (result.getGuid() == null || result.getGuid().length() == 0) {
                            logger.debug("ignore result without GUID: " + result);
                            continue;
                        }
                        logger.debug("found result: " + result);
                        selectableExternalLdapUsers.add(result);
                    }

                    // The single-result check is made after filtering, so exactly one result with
                    // a GUID gets preselected.
                    if (selectableExternalLdapUsers != null && selectableExternalLdapUsers.size() == 1) {
                        selectedExternalLdapUser = selectableExternalLdapUsers.get(0);
                    }
                } catch (Exception e) {
                    // A random id is written both to the log and to the fired ErrorEvent so the
                    // two can be matched; every exception from connecting, searching or reading
                    // results ends here.
                    String errid = UUID.randomUUID().toString();
                    String msg = "could not connect to ldap server";
                    logger.error("[id=" + errid + "] " + msg, e);

                    // create event
                    errorEvents.fire(new ErrorEvent(e, new Date(), sessionInfo.getCustomerName(),
                            sessionInfo.getUserName(), device, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.LDAP, errid));

                    Utilities.addGlobalMessageToContext("errordescr_server_ldap_unavailable",
                            "errordescr_server_ldap_unavailable", FacesMessage.SEVERITY_ERROR);
                    return oldStep;
                } finally {
                    try {
                        // Closing runs after success, no result or error; a failed close is only
                        // logged and doesn't change the returned step.
                        lookup.close();
                    } catch (Exception e) {
                        // ignore
                        logger.warn("could not close ldap server connection", e);
                    }
                }
            } else {
                // The internal search is refused only when all four terms are empty.
                if (ldapSearchParamUserName.isEmpty() && ldapSearchParamLastName.isEmpty()
                        && ldapSearchParamFirstName.isEmpty()
                        && ldapSearchParamEmailAddress.isEmpty()) {
                    logger.debug("search parameters are not set");

                    Utilities.addGlobalMessageToContext("search_params_not_given", "search_params_not_given",
                            FacesMessage.SEVERITY_ERROR);
                    return oldStep;
                }

                try {
                    // Failures from loading the list keep the user on the first tab with a generic
                    // error message.
                    selectableInternalLdapUsers = internalUserService.list(ldapSearchParamUserName,
                            ldapSearchParamFirstName, ldapSearchParamLastName, ldapSearchParamEmailAddress);
                } catch (PersistenceOperationException e) {
                    logger.error("could not load internal user list for " + sessionInfo.getUserName()
                            + " - database error");

                    Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);

                    return oldStep;
                } catch (ConcurrentModificationException e) {
                    logger.error("could not load internal user list for " + sessionInfo.getUserName()
                            + " - concurrency issue");

                    Utilities.addGlobalMessageToContext(ERROR_OCCURRED, ERROR_OCCURRED, FacesMessage.SEVERITY_ERROR);

                    return oldStep;
                }

                if (selectableInternalLdapUsers == null || selectableInternalLdapUsers.isEmpty()) {
                    logger.debug("no results found");

                    Utilities.addGlobalMessageToContext("ldap_results_not_found", "ldap_results_not_found",
                            FacesMessage.SEVERITY_ERROR);
                    return oldStep;
                }

                if (selectableInternalLdapUsers.size() == 1) {
                    selectedInternalLdapUser = selectableInternalLdapUsers.get(0);
                }
            }
        }

        // Reached only after a successful search; the second tab shows Back and Next.
        showWizardFinish = false;
        showWizardBack = true;
        showWizardNext = true;

        return newStep;
    }

    /**
     * Stops both polling phases, clears the failure flag, search terms, selections and platform,
     * refreshes and resets the form, and returns the page the wizard was opened from.
     */
    public String onCloseWizard() {
        logger.debug("onCloseWizard()");

        startTransitionCheckerPoll = false;

        waitForEnrollment = false;

        enrollmentFailed = false;

        showWizardFinish = false;
        showWizardBack = false;
        showWizardNext = true;

        showDeviceEnrollmentWizard = false;

        selectedInternalLdapUser = null;

        // remove all inputs
        ldapSearchParamEmailAddress = null;
        ldapSearchParamFirstName = null;
        ldapSearchParamLastName = null;
        ldapSearchParamUserName = null;

        selectedInternalLdapUser = null;
        selectedExternalLdapUser = null;

        tmpDevicePlatform = null;

        updateForm();

        // reset form data
        resetForm();

        if (fromDashboard) {
            return "/content/index.xhtml";
        } else {
            return "/content/devices/listDevices.xhtml";
        }
    }

    /**
     * Called by the page poll; the two phases are exclusive because the first phase clears its
     * flag before setting waitForEnrollment, and with neither flag set a poll does nothing.
     */
    public void onPollWaitForTransition() {
        if (startTransitionCheckerPoll) {
            waitForEnrollmentTransitionToBeReady();
        } else if (waitForEnrollment) {
            checkEnrollmentState();
        }
    }

    /**
     * Sends enrollment instructions to emailForSendingInstructions. Windows devices get an
     * eight-value body with credentials, configuration and enrollment links. iOS by token gets a
     * three-value body without a QR code. The remaining path uses links that carry the server
     * certificate hashes. The product logo is always attached, plus a QR code of the enrollment
     * URL on the Windows and non-token paths. Mail errors only add an error message.
     */
    public void onSendInstructionEmail(boolean iOSEnrollmentByToken) {
        String[] subjectParams;

        logger.debug("onSendInstructionEmail()");

        // A null or empty recipient is reported as a failed mail without trying to send.
        if (emailForSendingInstructions == null || emailForSendingInstructions.isEmpty()) {
            logger.error("mail not set");
            Utilities.addGlobalMessageToContext("errordescr_server_email_notification_failed",
                    "errordescr_server_email_notification_failed", FacesMessage.SEVERITY_ERROR);
            return;
        }

        try {
            String enrollmentLink;
            String configurationLink;
            String qrCodeContent = null;

            String[] bodyParams;

            if (device.getOs().isWinPhonePlatform() || device.getOs().isWinDesktopPlatform()) {

                // Windows links are built without certificate hashes (null), and the QR code
                // encodes the same enrollment URL.
                enrollmentLink = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken, enrollmentEmail,
                        null);

                logger.debug("generated enrollment url is \"" + enrollmentLink + "\"");

                configurationLink = EnrollmentUtils.generateConfigurationUrl(customerFqdn, enrollmentToken,
                        enrollmentTransitionId);

                logger.debug("generated configuration url is \"" + configurationLink + "\"");

                qrCodeContent = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken, enrollmentEmail,
                        null);

                // Entries are passed positionally to EnrollmentMailContent together with the
                // platform and the token flag.
                bodyParams = new String[8];

                bodyParams[0] = enrollmentEmail;
                bodyParams[1] = windowsPassword;
                bodyParams[2] = enrollmentToken;
                bodyParams[3] = windowsUser;
                bodyParams[4] = customerFqdn;
                bodyParams[5] = customer.getName();
                bodyParams[6] = configurationLink;
                bodyParams[7] = enrollmentLink;
            } else {
                // android or ios
                if (iOSEnrollmentByToken) {
                    // ios
                    enrollmentLink = EnrollmentUtils.generateEnrollmentUrlForIosByToken(customerFqdn, enrollmentToken);

                    logger.debug("generated enrollment url is \"" + enrollmentLink + "\"");

                    configurationLink = EnrollmentUtils.generateEnrollmentUrlForIosByToken(customerFqdn);

                    logger.debug("generated enrollment url with parameter is \"" + configurationLink + "\"");

                    bodyParams = new String[3];

                    bodyParams[0] = enrollmentToken;
                    bodyParams[1] = configurationLink;
                    bodyParams[2] = enrollmentLink;
                } else {

                    // This branch passes the server certificate hashes into both the enrollment
                    // link and the QR code content.
                    enrollmentLink = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken,
                            enrollmentEmail, mdmSystemConfig.getCoreServerSSLCertificateHashes());

                    logger.debug("generated enrollment url is \"" + enrollmentLink + "\"");

                    configurationLink = EnrollmentUtils.generateConfigurationUrl(customerFqdn, enrollmentToken,
                            enrollmentTransitionId);

                    logger.debug("generated configuration url is \"" + configurationLink + "\"");

                    qrCodeContent = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken, enrollmentEmail,
                            mdmSystemConfig.getCoreServerSSLCertificateHashes());

                    bodyParams = new String[5];
                    bodyParams[0] = enrollmentLink;
                    bodyParams[1] = configurationLink;
                    bodyParams[2] = enrollmentToken;
                    bodyParams[3] = customerFqdn;
                    bodyParams[4] = enrollmentEmail;

                    subjectParams = new String[1];
                    subjectParams[0] = device.getName();
                }
            }

            // The subject has one parameter, the device name, on every path.
            subjectParams = new String[1];
            subjectParams[0] = device.getName();

            MimeBodyPart prodLogoPart = MailerUtils
                    .getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));

            MimeBodyPart[] mimeBodyPart;

            if (qrCodeContent != null) {
                MimeBodyPart qrCodePart = MailerUtils.getQRCodeAsMimeBodyPart(qrCodeContent);

                mimeBodyPart = new MimeBodyPart[]{prodLogoPart, qrCodePart};
            } else {
                mimeBodyPart = new MimeBodyPart[]{prodLogoPart};
            }

            // The mail language comes from the customer's "email.default.language" property and
            // falls back to "en".
            String locale = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language", "en");

            MessageUtils msgUtils = new MessageUtils(new Locale(locale));

            EnrollmentMailContent enrollmentMailContent = new EnrollmentMailContent(bodyParams, subjectParams,
                    tmpDevicePlatform, msgUtils, iOSEnrollmentByToken);

            // send mail
            String tmpPersonalName = customer.getPropertyValue("email.personalName");

            // A configured sender personal name is passed to the mailer; without one the shorter
            // call is used.
            if (tmpPersonalName != null && !tmpPersonalName.isEmpty()) {
                mailer.sendHtmlMail(enrollmentMailContent.buildEmailSubject(), enrollmentMailContent.buildEmailContent(),
                        new String[]{emailForSendingInstructions}, mimeBodyPart, tmpPersonalName);
            } else {
                mailer.sendHtmlMail(enrollmentMailContent.buildEmailSubject(), enrollmentMailContent.buildEmailContent(),
                        new String[]{emailForSendingInstructions}, mimeBodyPart);
            }
            logger.info("enrollment mail successfully sent to " + emailForSendingInstructions);

            Utilities.addGlobalMessageToContext("device_enrollment_wizard_enrollment_sendInstructionMail_successful",
                    "device_enrollment_wizard_enrollment_sendInstructionMail_successful", FacesMessage.SEVERITY_INFO);

        } catch (MailerException | MessagingException | IOException e) {
            logger.error("could not send enrollment mail to " + emailForSendingInstructions + " for device " + device, e);

            Utilities.addGlobalMessageToContext("errordescr_server_email_notification_failed",
                    "errordescr_server_email_notification_failed", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Checks enrollment state
     */
    private void checkEnrollmentState() {
        logger.debug("checkEnrollmentState()");
        // check if the enrollment is done
        try {
            Transition enrollmentTransition = transitionService.get(enrollmentTransitionId);

            if (enrollmentTransition.getTransitionType().equals(TransitionType.enroll)
                    && enrollmentTransition.getStatus().equals(TransitionState.STATE_RESULT_SUCCESSFUL)) {

                logger.info("enrollment successful for " + enrollmentTransition.getDevice());

                this.enrollmentSuccessful = true;
                this.waitForEnrollment = false;

                showWizardBack = false;
                showWizardNext = false;
                showWizardFinish = true;
                updateForm();
            } else if (enrollmentTransition.getTransitionType().equals(TransitionType.enroll)
                    && enrollmentTransition.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
                this.enrollmentFailed = true;
                // Thrown only to reach the catch below together with the error code text for the
                // log.
                throw new OperationFailedException(
                        "enrollment transition completely failed - error code: " + enrollmentTransition.getErrorCode());
            }
        } catch (Exception e) {
            // if the catch is reached, the process already failed
            logger.error("Enrollment failed for a device of user " + sessionInfo.getUserName(), e);
            Utilities.addGlobalMessageToContext("device_enrollment_wizard_enrollment_error",
                    "device_enrollment_wizard_enrollment_error", FacesMessage.SEVERITY_ERROR);
            this.enrollmentFailed = true;
            waitForEnrollment = false;
            updateForm();
        }
    }

    /**
     * waits for enrollment transition
     */
    private void waitForEnrollmentTransitionToBeReady() {
        logger.debug("waitForEnrollmentTransitionToBeReady()");

        Transition enrollmentTransition = null;

        try {
            enrollmentTransition = transitionService.get(enrollmentTransitionId);
        } catch (Exception e) {
            // A failed lookup is only logged at debug level; the null transition then takes the
            // failure branch below.
            logger.debug(e);
        }

        if (enrollmentTransition != null && enrollmentTransition.getTransitionType().equals(TransitionType.enroll)
                && TransitionUtils.ACTIVE_TRANSITION_STATES.contains(enrollmentTransition.getStatus())) {

            enrollmentToken = enrollmentTransition.getPropertyValue("enrollmentToken");

            if (enrollmentToken != null) {
                startTransitionCheckerPoll = false;

                waitForEnrollment = true;

                // The customer is fetched again from the service here, and its "core.ServerFqdn"
                // property is turned into the customer server URL.
                customerFqdn = mdmSystemConfig.getCustomerizedServerUrl(
                        customerService.get(sessionInfo.getCustomerId()).getPropertyValue("core.ServerFqdn"));

                enrollmentEmail = enrollmentTransition.getPropertyValue("enrollmentEmail");

                enrollUrl = EnrollmentUtils.generateEnrollmentUrlForIosByToken(customerFqdn);

                emailForSendingInstructions = this.enrollmentEmail;

                if (OsPlatform.windowsphone.equals(tmpDevicePlatform)
                        || OsPlatform.windowsdesktop.equals(tmpDevicePlatform)) {
                    windowsPassword = enrollmentTransition.getPropertyValue("enrollmentPassword");

                    windowsUser = enrollmentTransition.getPropertyValue("enrollmentUser");

                    // The Windows domain shown to the user is the current customer's name.
                    windowsDomain = sessionInfo.getCurrentCustomer().getName();
                }

                // The boolean tells the QR code bean whether the device is Windows phone; the
                // transition id is passed as a string.
                streamedQrCodeBean.generateQrCodeForTransition(customerFqdn,
                        OsPlatform.windowsphone.equals(tmpDevicePlatform), enrollmentToken, device.getEmail(),
                        mdmSystemConfig.getCoreServerSSLCertificateHashes(),
                        String.valueOf(enrollmentTransition.getTransitionId()));

                showWizardBack = false;
                showWizardNext = false;
                showWizardFinish = false;

                // Re-set here so the second phase polls at the same interval.
                pollInterval = POLL_INTERVAL_WAIT_FOR_COMPLETED;

                updateForm();
            }
        } else if (enrollmentTransition == null
                || (enrollmentTransition.getTransitionType().equals(TransitionType.enroll) && enrollmentTransition
                        .getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED))) {
            // the enrollment transition is missing or has completely failed
            logger.error("Enrollment failed for a device of user " + sessionInfo.getUserName());
            Utilities.addGlobalMessageToContext("device_enrollment_wizard_enrollment_error",
                    "device_enrollment_wizard_enrollment_error", FacesMessage.SEVERITY_ERROR);
            waitForEnrollment = false;
            startTransitionCheckerPoll = false;
            enrollmentFailed = true;
            updateForm();
        }
    }

    /**
     * Updates form depending on page
     */
    private void updateForm() {
        if (fromDashboard) {
            RequestContext.getCurrentInstance().update(DASHBOARD_FORM);
        } else {
            RequestContext.getCurrentInstance().update(LIST_DEVICES_FORM);
        }
    }

    /**
     * Reset form to clear form data
     */
    private void resetForm() {
        RequestContext context = RequestContext.getCurrentInstance();

        if (fromDashboard) {
            context.reset(DASHBOARD_FORM);
        } else {
            context.reset(LIST_DEVICES_FORM);
        }
    }

    /**
     * Each call creates a new Android device from the device service, even when hiding the wizard,
     * so opening it always starts from a fresh device. The MANUAL_HREF server property is set on
     * every new device; the OS is replaced later from the chosen platform.
     */
    public void setShowDeviceEnrollmentWizard(boolean showDeviceEnrollmentWizard) {
        this.showDeviceEnrollmentWizard = showDeviceEnrollmentWizard;

        device = deviceService.create(OsPlatform.android);
        device.setProperty("RCS_MCC", "MANUAL_HREF", DevicePropertyType.server);
    }

    /**
     * Both DEVICE_CREATE and DEVICE_ENROLL rights are needed. With methodCallByUi true it only
     * reports the result, for example for rendering; with false a missing right also calls
     * SecurityUtilities.rejectRequest.
     */
    public boolean checkStartEnrollmentWizard(boolean methodCallByUi) {
        boolean status = false;

        if (SecurityUtilities.hasUserSufficientRights("DEVICE_CREATE")
                && SecurityUtilities.hasUserSufficientRights("DEVICE_ENROLL")) {
            status = true;
        }

        if (!status && !methodCallByUi) {
            // rights required for UI
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * True only for the two Windows platforms; it reads the chosen platform, not the device's OS.
     */
    public boolean checkAnyWindowsPlatformSelected() {
        if (OsPlatform.windowsdesktop.equals(tmpDevicePlatform) || OsPlatform.windowsphone.equals(tmpDevicePlatform)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isShowDeviceEnrollmentWizard() {
        return showDeviceEnrollmentWizard;
    }

    public String getLdapSearchParamUserName() {
        return ldapSearchParamUserName;
    }

    public void setLdapSearchParamUserName(String ldapSearchParamUserName) {
        this.ldapSearchParamUserName = ldapSearchParamUserName;
    }

    public String getLdapSearchParamLastName() {
        return ldapSearchParamLastName;
    }

    public void setLdapSearchParamLastName(String ldapSearchParamLastName) {
        this.ldapSearchParamLastName = ldapSearchParamLastName;
    }

    public String getLdapSearchParamFirstName() {
        return ldapSearchParamFirstName;
    }

    public void setLdapSearchParamFirstName(String ldapSearchParamFirstName) {
        this.ldapSearchParamFirstName = ldapSearchParamFirstName;
    }

    public String getLdapSearchParamEmailAddress() {
        return ldapSearchParamEmailAddress;
    }

    public void setLdapSearchParamEmailAddress(String ldapSearchParamEmailAddress) {
        this.ldapSearchParamEmailAddress = ldapSearchParamEmailAddress;
    }

    public boolean isShowWizardBack() {
        return showWizardBack;
    }

    public boolean isShowWizardNext() {
        return showWizardNext;
    }

    public boolean isShowWizardFinish() {
        return showWizardFinish;
    }

    public boolean isInternalLdap() {
        return isInternalLdap;
    }

    public LdapServerConfig getLdapServerConfig() {
        return ldapServerConfig;
    }

    public List<InternalUser> getSelectableInternalLdapUsers() {
        return selectableInternalLdapUsers;
    }

    public List<LdapLookupResult> getSelectableExternalLdapUsers() {
        return selectableExternalLdapUsers;
    }

    public String getSelectedLdapEmail() {
        return selectedLdapEmail;
    }

    public void setSelectedLdapEmail(String selectedLdapEmail) {
        this.selectedLdapEmail = selectedLdapEmail;
    }

    public String getSelectedLdapUser() {
        return selectedLdapUser;
    }

    public void setSelectedLdapUser(String selectedLdapUser) {
        this.selectedLdapUser = selectedLdapUser;
    }

    public InternalUser getSelectedInternalLdapUser() {
        return selectedInternalLdapUser;
    }

    public void setSelectedInternalLdapUser(InternalUser selectedInternalLdapUser) {
        this.selectedInternalLdapUser = selectedInternalLdapUser;
    }

    public LdapLookupResult getSelectedExternalLdapUser() {
        return selectedExternalLdapUser;
    }

    public void setSelectedExternalLdapUser(LdapLookupResult selectedExternalLdapUser) {
        this.selectedExternalLdapUser = selectedExternalLdapUser;
    }

    public String getSelectedUserAssignmentMode() {
        return selectedUserAssignmentMode;
    }

    public void setSelectedUserAssignmentMode(String selectedUserAssignmentMode) {
        this.selectedUserAssignmentMode = selectedUserAssignmentMode;
    }

    public List<SelectItem> getDeviceOwnerItems() {
        return deviceOwnerItems;
    }

    public Device getDevice() {
        return device;
    }

    public Long getTmpDeviceGroupId() {
        return tmpDeviceGroupId;
    }

    public void setTmpDeviceGroupId(Long tmpDeviceGroupId) {
        this.tmpDeviceGroupId = tmpDeviceGroupId;
    }

    public List<SelectItem> getDeviceGroupItems() {
        return deviceGroupItems;
    }

    public OsPlatform getTmpDevicePlatform() {
        return tmpDevicePlatform;
    }

    public void setTmpDevicePlatform(OsPlatform tmpDevicePlatform) {
        this.tmpDevicePlatform = tmpDevicePlatform;
    }

    public List<SelectItem> getDevicePlatforms() {
        return devicePlatforms;
    }

    public String getSelectedTaskBundleOption() {
        return selectedTaskBundleOption;
    }

    public void setSelectedTaskBundleOption(String selectedTaskBundleOption) {
        this.selectedTaskBundleOption = selectedTaskBundleOption;
    }

    public List<EnrollmentWizardBundleContainer> getBundleContainers() {
        return bundleContainers;
    }

    public EnrollmentWizardBundleContainer getSelectedBundle() {
        return selectedBundle;
    }

    public void setSelectedBundle(EnrollmentWizardBundleContainer selectedBundle) {
        this.selectedBundle = selectedBundle;
    }

    public Long getEnrollmentTransitionId() {
        return enrollmentTransitionId;
    }

    public String getEnrollmentToken() {
        return enrollmentToken;
    }

    /**
     * Zero until step 4 starts polling.
     */
    public int getPollInterval() {
        return pollInterval;
    }

    public boolean isRenderWpNativeEnrollment() {
        return this.renderWpNativeEnrollment;
    }

    public String getWindowsPassword() {
        return windowsPassword;
    }

    public String getWindowsUser() {
        return windowsUser;
    }

    public String getWindowsDomain() {
        return windowsDomain;
    }

    public boolean isStartTransitionCheckerPoll() {
        return startTransitionCheckerPoll;
    }

    public boolean isWaitForEnrollment() {
        return waitForEnrollment;
    }

    public String getCustomerFqdn() {
        return customerFqdn;
    }

    public String getEnrollmentEmail() {
        return enrollmentEmail;
    }

    public boolean isEnrollmentSuccessful() {
        return enrollmentSuccessful;
    }

    public String getEmailForSendingInstructions() {
        return emailForSendingInstructions;
    }

    public void setEmailForSendingInstructions(String emailForSendingInstructions) {
        this.emailForSendingInstructions = emailForSendingInstructions;
    }

    public boolean isEnrollmentFailed() {
        return enrollmentFailed;
    }

    public boolean isLdapNone() {
        return ldapNone;
    }

    /**
     * Replaces the injected UserBean whose platform flags initDeviceDetails reads.
     */
    public void setUserBean(UserBean userBean) {
        this.userBean = userBean;
    }

    public boolean isRenderIosEnrollmentByToken() {
        return renderIosEnrollmentByToken;
    }

    public String getEnrollUrl() {
        return enrollUrl;
    }

    public List<SelectItem> getSelectableTaskBundleOptions() {
        return selectableTaskBundleOptions;
    }

    public void setSelectableTaskBundleOptions(List<SelectItem> selectableTaskBundleOptions) {
        this.selectableTaskBundleOptions = selectableTaskBundleOptions;
    }

    /**
     * Reads the platform of the device's OS, so the device needs an OS, as set by the device
     * service on creation or by handleFlowStep3next.
     */
    public boolean isWindowsDesktopDevice() {
        return OsPlatform.windowsdesktop.equals(this.device.getOs().getPlatform());
    }

    /**
     * Same OS lookup as above, checking for Windows phone.
     */
    public boolean isWindowsPhoneDevice() {
        return OsPlatform.windowsphone.equals(this.device.getOs().getPlatform());
    }

}
