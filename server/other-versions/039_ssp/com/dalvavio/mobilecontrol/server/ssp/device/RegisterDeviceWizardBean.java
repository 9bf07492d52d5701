/*
 * Runs the self-service wizard in which a logged-in user registers a device or reconfigures an
 * existing one, then waits in the browser until enrollment finishes. The integer wizardState holds
 * the current page, and onNext and onBack move it by handing off to one switchWizardState* method
 * per page. Once ownership and platform are known, createDeviceAndStartTaskBundle builds or
 * reloads the Device, attaches an internal user or an external user looked up over LDAP, and saves
 * it. It then starts either a task bundle (Android, iOS) or a direct enrollment (Windows) and
 * records the enrollment transition id. Page polls call onPollWaitForTransition, guided by two
 * shared flags: first startTransitionCheckerPoll until the enrollment token exists, then
 * waitForEnrollment until the transition reaches a final status. Android for Work bundles add
 * pages that look up or create a Google user before the device is created.
 */
package com.dalvavio.mobilecontrol.server.ssp.device;

import com.google.api.services.admin.directory.model.User;
import com.dalvavio.mobilecontrol.server.commons.afw.AFWOperationFailedException;
import com.dalvavio.mobilecontrol.server.commons.afw.AFWUtils;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.customer.sspconfig.SspPreselectedOwnership;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.Device_;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.commons.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle_;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition_;
import com.dalvavio.mobilecontrol.server.commons.transition.taskbundle.TaskBundleTransition;
import com.dalvavio.mobilecontrol.server.commons.transition.taskbundle.TaskBundleTransitionTask;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.TaskBundleWizard;
import com.dalvavio.mobilecontrol.server.commons.user.UserDAO;
import com.dalvavio.mobilecontrol.server.commons.user.User_;
import com.dalvavio.mobilecontrol.server.commons.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.afw.AndroidForWorkService;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.session.service.device.DeviceService;
import com.dalvavio.mobilecontrol.server.session.service.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.taskbundle.TaskBundleService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.windesktopprofile.WindowsDesktopProfileService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.winphoneprofile.WinPhoneProfileService;
import com.dalvavio.mobilecontrol.server.session.service.transition.TransitionService;
import com.dalvavio.mobilecontrol.server.session.service.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.ssp.enrollment.EnrollmentUrlFactoryBean;
import com.dalvavio.mobilecontrol.server.ssp.util.BrowserDetection;
import com.dalvavio.mobilecontrol.server.ssp.util.SspUserBean;
import com.dalvavio.mobilecontrol.server.ssp.util.Utilities;

import java.io.Serializable;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.primefaces.context.RequestContext;

/**
 * Manages display of the register wizards, validates and saves the user's input
 * to a device.
 */
@Named("registerDeviceWizardBean")
@ViewScoped
public class RegisterDeviceWizardBean implements Serializable {

	/**
	 * Fixed because the bean is Serializable and view-scoped, so it can be serialized with its
	 * view; changing the value makes earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -992229693822711406L;

	private static final Logger LOGGER = Logger.getLogger(RegisterDeviceWizardBean.class);

	@Inject
	private LdapLookupService ldapService;

	/**
	 * Client scripts run by prepareEnrollmentInformation once the token is ready; isMobile, taken
	 * from the User-Agent in init, decides which of the two runs.
	 */
	private static final String ACTIVE_TAB_SCRIPT_MOBILE = "activeTab('mobile')";

	private static final String ACTIVE_TAB_SCRIPT_PC = "activeTab('pc')";

	/**
	 * Prefix for the info log written each time an enrollment is started, on the task-bundle path
	 * and on both Windows paths.
	 */
	private static final String SUCCESSFUL_ENROLLMENT_FOR = "successfully started enrollment for ";
	
	/**
	 * Client id of the wizard form, re-rendered through RequestContext.update after each poll that
	 * changes the page; also the prefix of DEVICE_OWNERSHIP_SELECTION_ID.
	 */
	protected static final String WIZARD_FORM_ID = "wizardForm";

	/**
	 * Poll period in seconds while waiting for the enrollment token; prepareEnrollmentInformation
	 * swaps pollInterval to POLL_INTERVAL_WAIT_FOR_COMPLETED (5) once the token is found.
	 */
	private static int POLL_INTERVAL_WAIT_FOR_READY = 2; // in seconds
	private static int POLL_INTERVAL_WAIT_FOR_COMPLETED = 5; // in seconds

	/**
	 * Period in seconds for the AFW poll, which only re-renders the wizard form.
	 */
	private static final int AFW_POLL_INTERVAL_WAIT_FOR_COMPLETED = 1; // in seconds

	/**
	 * Holds one of the page constants 1 to 8; onBack does arithmetic on it, so the numeric order
	 * of those constants matters.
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
	 * Second poll phase: while true (and startTransitionCheckerPoll false), each poll calls
	 * checkEnrollmentState to watch for completion.
	 */
	protected boolean waitForEnrollment;
	/**
	 * First poll phase: while true, each poll waits for the enrollment token; it is checked before
	 * waitForEnrollment, so at most one phase runs per poll.
	 */
	protected boolean startTransitionCheckerPoll;
	/**
	 * Set true when polling for the token ends, whether the token arrived or the enrollment
	 * failed.
	 */
	private boolean enrollmentTransitionReady;
	/**
	 * False only when the customer fixes ownership; combined with a known email, this lets
	 * switchWizardStatePlatformPage skip the device page.
	 */
	private boolean ownerShipEnabled;
	private boolean renderPostAgreement;
	private boolean renderAgreement;
	/**
	 * True unless exactly one platform is enabled for the user, as computed in init.
	 */
	private boolean renderPlatformSelect;
	/**
	 * Names of the non-enroll tasks of each started task bundle, appended in
	 * startTaskbundleOrInstallProfile for display.
	 */
	protected List<String> pendingJobs;
	/**
	 * Set by switchWizardStatePlatformPage, by reconfiguration in init or by a resumed enrollment;
	 * most later branches compare against it without a null check.
	 */
	protected OsPlatform selectedPlatform;
	protected DeviceOwner selectedDeviceOwner;
	protected String deviceEmail;
	private String deviceOwnerString;
	/**
	 * Id of the enroll transition the polls read; set after starting a bundle, on a resumed
	 * enrollment or on a Windows enrollment, and null while a Windows decommission must finish
	 * first.
	 */
	protected Long enrollmentTransitionId;
	/**
	 * Active decommission transition of a Windows device; while it is set,
	 * waitForEnrollmentTransitionToBeReady waits for it before it enrolls.
	 */
	protected Long decommissionTransitionId;
	private String agreementText;
	private String postAgreementText;
	private String errorMessage;
	private String windowsEmail;
	private String windowsPassword;
	private String windowsUser;
	private String windowsServer;
	private String windowsDomain;
	private String windowsPpkgLink;
	private int deviceCount;
	private boolean renderInstallAppInstructions = true;

	/**
	 * Page numbers match the order of the wizard; WIZARD_STATES equals the highest one,
	 * ERROR_PAGE.
	 */
	public static final int WIZARD_STATES = 8;
	public static final int AGREEMENT_PAGE = 1;
	public static final int PLATFORM_PAGE = 2;
	public static final int DEVICE_PAGE = 3;
	public static final int ENROLL_PAGE = 4;
	public static final int SUCCESS_PAGE = 5;
	public static final int AFW_PAGE = 6;
	public static final int CREATE_AFW_USER_PAGE = 7;
	public static final int ERROR_PAGE = 8;

	/**
	 * Item values of the ownership choice; switchWizardStateDevicePage maps "private" to
	 * DeviceOwner.employee and "corporate" to DeviceOwner.corporate.
	 */
	private static String DEVICE_OWNER_PRIVATE = "private";
	private static String DEVICE_OWNER_CORPORATE = "corporate";

	/**
	 * Full client id of the ownership radio group, found in the view root to mark it with a red
	 * border when no ownership was chosen.
	 */
	private static String DEVICE_OWNERSHIP_SELECTION_ID = WIZARD_FORM_ID + ":selectOwnership";

	/**
	 * Set only in init from sspUserBean; when true, createOrReconfigureDevice reloads the device
	 * with reconfigureDeviceId instead of creating one.
	 */
	private boolean reconfigure;
	protected Long reconfigureDeviceId;
	private int pollInterval;
	/**
	 * Initialised to AFW_POLL_INTERVAL_WAIT_FOR_COMPLETED in init and exposed to the view with a
	 * setter.
	 */
	private int afwPollInterval;
	private String configureAppLink;
	private String appLink;
	private String appLinkUwp;
	protected boolean isMobile;
	/**
	 * Set after onNext has already run from the platform step, telling the view that the device
	 * page was passed without input.
	 */
	private boolean skipDeviceInfo;
	/**
	 * Candidate address of the Google user in the managed domain; shown on the create-user page
	 * and checked against afwManagedDomain before creation.
	 */
	protected String newAfwUserEmail;
	private String newAfwUserFirstName;
	private String newAfwUserLastName;
	/**
	 * Read from the customer property "android.afw.domain" when an AFW bundle is detected on the
	 * device page.
	 */
	protected String afwManagedDomain;
	/**
	 * Google user id and primary email found or created on the AFW pages;
	 * createDeviceAndStartTaskBundle copies them into user properties when they are not blank.
	 */
	private String afwUserId;
	protected String afwUserEmail;
	private String newAfwUserPassword;
	private String newAfwUserPasswordConfirm;

	/**
	 * True when the chosen Android bundle needs AFW; switchWizardStateAfwInfoPage branches on it.
	 */
	private boolean enrollAfw;
	private boolean waitForAfwCustomerEnrollment;

	private boolean afwEnrollmentInProgress;
	private boolean afwPollStart;

	private boolean afwManagedGoogleDomainConfigured;
	/**
	 * Passed into task bundle creation, and it makes the internal user store
	 * "google_user_primary_email".
	 */
	private boolean afwManagedGoogleDomainEnrollment;

	/**
	 * Captured by handleRequestProcessing; the resume methods read URL parameters from it, so it
	 * must be set before they run.
	 */
	private HttpServletRequest request;

	/**
	 * Whether the enrollment transition is a Dalvavio container only enrollment.
	 */
	private boolean dalvavioContainerOnlyEnrollment = true;

	/**
	 * Fired by getExternalLdapUserData with a random id that also appears in the log line, so the
	 * two records can be matched.
	 */
	@Inject
	protected Event<ErrorEvent> errorEvents;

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

	@Inject
	private AndroidForWorkService afwService;

	@Inject
	private UserDAO userDao;

	/**
	 * Runs once per view: reads customer settings and SSP config, picks the first page, applies
	 * preset ownership and reconfiguration data, and finally checks the URL for a resumed
	 * enrollment.
	 */
	@PostConstruct
	public void init() {

		LOGGER.debug("init()");

		// Loaded with its properties, which supply the agreement text, the post-install text, the
		// ownership preselection and the install-instruction flag below.
		Customer thisCustomer = customerService.get(sessionInfo.getCurrentCustomerId(),
				Customer_.customerProperties);

		String userAgent = (String) FacesContext.getCurrentInstance().getExternalContext().getRequestHeaderMap()
				.get("User-Agent");
		// Decides later whether the mobile or the PC tab script runs when the enrollment data is
		// ready.
		this.isMobile = BrowserDetection.isMobile(userAgent);

		this.pendingJobs = new ArrayList<>();
		pollInterval = POLL_INTERVAL_WAIT_FOR_READY;
		afwPollInterval = AFW_POLL_INTERVAL_WAIT_FOR_COMPLETED;
		afwPollStart = false;
		afwEnrollmentInProgress = false;

		// Resets the enrollment URL factory before this run sets any token, email or QR option on
		// it.
		enrollmentUrlFactoryBean.clear();

		// if there is only one OS and not more, do not display platform dropdown
		this.renderPlatformSelect = false;
		// The four ORed terms are true only when exactly one platform is enabled; the negation
		// below then hides the select. Example: only iOS enabled gives true, so
		// renderPlatformSelect becomes false; two platforms, or none at all, leave it true.
		this.renderPlatformSelect |= (sspUserBean.isAndroidEnabled() && !sspUserBean.isIosEnabled()
				&& !sspUserBean.isWindowsphoneEnabled() && !sspUserBean.isWindowsdesktopEnabled());
		this.renderPlatformSelect |= (!sspUserBean.isAndroidEnabled() && sspUserBean.isIosEnabled()
				&& !sspUserBean.isWindowsphoneEnabled() && !sspUserBean.isWindowsdesktopEnabled());
		this.renderPlatformSelect |= (!sspUserBean.isAndroidEnabled() && !sspUserBean.isIosEnabled()
				&& sspUserBean.isWindowsphoneEnabled() && !sspUserBean.isWindowsdesktopEnabled());
		this.renderPlatformSelect |= (!sspUserBean.isAndroidEnabled() && !sspUserBean.isIosEnabled()
				&& !sspUserBean.isWindowsphoneEnabled() && sspUserBean.isWindowsdesktopEnabled());
		this.renderPlatformSelect = !this.renderPlatformSelect;

		// With the select hidden, exactly one enabled flag is true, so copying the flags
		// preselects that single platform.
		if (!renderPlatformSelect) {
			this.selectedAndroid = sspUserBean.isAndroidEnabled();
			this.selectedIos = sspUserBean.isIosEnabled();
			this.selectedWindowsphone = sspUserBean.isWindowsphoneEnabled();
			this.selectedWindowsdesktop = sspUserBean.isWindowsdesktopEnabled();
		}

		// Resets per-run state; the Windows credential fields stay null until
		// prepareEnrollmentInformation fills them for a Windows transition.
		this.reconfigure = false;
		this.reconfigureDeviceId = null;
		this.selectedDesktop = true;
		this.selectedMobile = false;
		this.agreementCheckboxState = false;
		this.startTransitionCheckerPoll = false;
		this.enrollmentTransitionReady = false;
		this.windowsPassword = null;
		this.windowsUser = null;
		this.windowsEmail = null;
		this.windowsServer = null;
		this.windowsDomain = null;
		this.windowsPpkgLink = null;

		// agreement text
		this.agreementText = thisCustomer.getPropertyValue("ssp.agreementtext");

		// The agreement page opens the wizard only when the SSP config enables it and the customer
		// text is not blank; otherwise the wizard starts at the platform page.
		if (sspUserBean.getCurrentSspConfig().isEnableAgreement() && StringUtils.isNotBlank(agreementText)) {
			this.wizardState = AGREEMENT_PAGE;
			this.renderAgreement = true;
		} else {
			this.wizardState = PLATFORM_PAGE;
			this.renderAgreement = false;
		}

		// post enrollment text
		this.postAgreementText = thisCustomer.getPropertyValue("ssp.postinstallmessage");
		// The post-install text needs the same pair of conditions: the config flag and non-blank
		// text.
		this.renderPostAgreement = sspUserBean.getCurrentSspConfig().isEnablePostInstallText()
				&& StringUtils.isNotBlank(postAgreementText);

		// load number of user's devices
		this.refreshDeviceCount();

		// should selectedDeviceOwner be set and disabled?
		SspPreselectedOwnership sdo = CustomerUtils.getSspDeviceOwnershipPreselect(thisCustomer);
		// Both corporate options preset "corporate", both employee options preset "private";
		// NO_PRESELECT leaves deviceOwnerString null, so the device page demands a choice.
		if (sdo.equals(SspPreselectedOwnership.CORPORATE_PRESELECTED)
				|| sdo.equals(SspPreselectedOwnership.CORPORATE_FIXED)) {
			this.deviceOwnerString = DEVICE_OWNER_CORPORATE;
		} else if (sdo.equals(SspPreselectedOwnership.EMPLOYEE_FIXED)
				|| sdo.equals(SspPreselectedOwnership.EMPLOYEE_PRESELECTED)) {
			this.deviceOwnerString = DEVICE_OWNER_PRIVATE;
		}

		// Ownership stays editable for NO_PRESELECT and the two *_PRESELECTED values; only the
		// *_FIXED values lock it.
		this.ownerShipEnabled = (sdo.equals(SspPreselectedOwnership.NO_PRESELECT)
				|| sdo.equals(SspPreselectedOwnership.CORPORATE_PRESELECTED) || sdo
					.equals(SspPreselectedOwnership.EMPLOYEE_PRESELECTED));

		// Reconfiguration takes the platform from the stored device's OS and clears the other
		// three flags, so switchWizardStatePlatformPage later resolves to that one platform.
		if (sspUserBean.isReconfigureDevice()) {
			this.reconfigure = true;
			this.reconfigureDeviceId = sspUserBean.getDeviceIdForWizard();
			Device tempDevice = deviceService.get(reconfigureDeviceId,false,false,false);
			if (tempDevice.getOs().isAndroidPlatform()) {
				this.selectedAndroid = true;
				this.selectedWindowsphone = false;
				this.selectedIos = false;
				this.selectedWindowsdesktop = false;
				this.selectedPlatform = OsPlatform.android;
			} else if (tempDevice.getOs().isIosPlatform()) {
				this.selectedIos = true;
				this.selectedAndroid = false;
				this.selectedWindowsphone = false;
				this.selectedWindowsdesktop = false;
				this.selectedPlatform = OsPlatform.ios;
			} else if (tempDevice.getOs().isWinPhonePlatform()) {
				this.selectedWindowsphone = true;
				this.selectedAndroid = false;
				this.selectedIos = false;
				this.selectedWindowsdesktop = false;
				this.selectedPlatform = OsPlatform.windowsphone;
			} else if (tempDevice.getOs().isWinDesktopPlatform()) {
				this.selectedWindowsdesktop = true;
				this.selectedWindowsphone = false;
				this.selectedAndroid = false;
				this.selectedIos = false;
				this.selectedPlatform = OsPlatform.windowsdesktop;
			}

			// immediately go to confirmation page -> skip agreement and platform
			// selection
			this.renderPlatformSelect = false;
			this.wizardState = DEVICE_PAGE;
		}

		// skip agreement and platform selection if neither is shown or a device is reconfigured
		if ((!renderPlatformSelect && !renderAgreement) || sspUserBean.isReconfigureDevice()) {
			// switchWizardStatePlatformPage can go on into onNext and the device page, so init may
			// already create the device and start enrollment when email and ownership are both
			// fixed.
			this.switchWizardStatePlatformPage();
		}

		// hide install app instructions if disabled for the customer
		if (!BooleanParser.isValueTrueOrDefault(thisCustomer.getPropertyValue("ssp.showInstallAppInstruction"),
				true)) {
			// The instructions are hidden only when the customer property does not count as true
			// under BooleanParser, which is given true as its default.
			this.renderInstallAppInstructions = false;
		}

		// cleanup variables from other wizard run
		sspUserBean.setDeviceIdForWizard(null);
		// The handoff values from sspUserBean are cleared only after both reads above, so the next
		// wizard opened without a reconfigure request starts a new enrollment.
		sspUserBean.setReconfigureDevice(false);

		// Runs last so that resume parameters in the URL override the page and platform chosen
		// above.
		handleRequestProcessing();
	}

	/**
	 * in case the user canceled an enrollment and now wants to continue, this
	 * method retrieves all necessary information and stores them to
	 * {@link RegisterDeviceWizardBean}
	 */
	protected void handleRequestProcessing() {
		this.request = (HttpServletRequest) (FacesContext.getCurrentInstance().getExternalContext()).getRequest();
		// Boolean.parseBoolean gives false for a missing parameter or any value other than "true"
		// in any case, so normal visits skip resumption.
		if (Boolean.parseBoolean(request.getParameter("resumeEnrollment"))) {
			prepareResumingConfigurationProcess();
		}
	}

	/**
	 * checks all url parameter in order to be able to handle a continued
	 * configuration process
	 */
	protected void prepareResumingConfigurationProcess() {
		LOGGER.debug("prepareContinuingEnrollmentProcess()");

		waitForEnrollment = false;
		// Integer.valueOf throws NumberFormatException when "state" is missing or not numeric.
		wizardState = Integer.valueOf(request.getParameter("state"));

		String deviceId = request.getParameter("deviceId");
		String os = request.getParameter("os");
		String resumeEnrollment = request.getParameter("resumeEnrollment");

		// Resumption is accepted only for the enroll page (4) with deviceId, os and
		// resumeEnrollment all non-blank.
		if (isUrlParameterNotBlank(deviceId, os, resumeEnrollment) && ENROLL_PAGE == wizardState) {
			prepareEnrollmentResumingConfigurationProcess(deviceId, os);
		} else {
			LOGGER.error("error occurred. No process resuming available");
		}
	}

	/**
	 * True only when all three URL values are non-null and contain a non-whitespace character.
	 */
	protected boolean isUrlParameterNotBlank(String deviceId, String os, String resumeEnrollment) {
		return StringUtils.isNotBlank(deviceId) && StringUtils.isNotBlank(os)
				&& StringUtils.isNotBlank(resumeEnrollment);
	}

	/**
	 * provides all necessary steps for continuing enrollment process
	 */
	protected void prepareEnrollmentResumingConfigurationProcess(String deviceId, String os) {
		// Long.valueOf and the enum valueOf throw when the parameters are not a number or a known
		// OsPlatform name.
		Long currentDeviceId = Long.valueOf(deviceId);
		OsPlatform currentOs = OsPlatform.valueOf(os);
		selectedPlatform = currentOs;
		Device device = deviceService.get(currentDeviceId, false, false, false);
		// Refuses devices of other users and falls back to the device page, before any platform or
		// transition state is taken from the URL.
		if (!isDeviceOfLoggedInUser(device)) {
			LOGGER.error("error occurred. Device does not belong to logged in user");
			wizardState = DEVICE_PAGE;
			return;
		}
		// The os parameter must equal the stored device platform; a mismatch also falls back to
		// the device page.
		if (device.getOs().getPlatform().equals(currentOs)) {

			Customer customer = customerService.get(sessionInfo.getCurrentCustomerId(),
					Customer_.customerProperties);
			if (currentOs.equals(OsPlatform.android)) {
				selectedAndroid = true;

				// Managed Google accounts only mark AFW; a managed Google domain also marks domain
				// enrollment and reloads the Google primary email saved on the user at creation
				// time.
				if (CustomerUtils.isAfwManagedGoogleAccountsConfigured(customer)) {
					enrollAfw = true;
				} else if (CustomerUtils.isAfwManagedGoogleDomainConfigured(customer)) {
					enrollAfw = true;
					afwManagedGoogleDomainEnrollment = true;
					newAfwUserEmail = userDao.getUserProperty(device.getUser().getUserId(),
							sessionInfo.getCurrentCustomerId(), "google_user_primary_email");
				}
			} else if (currentOs.equals(OsPlatform.ios)) {
				selectedIos = true;
			} else if (currentOs.equals(OsPlatform.windowsdesktop)) {
				selectedWindowsdesktop = true;
			} else if (currentOs.equals(OsPlatform.windowsphone)) {
				selectedWindowsphone = true;
			} else {
				// OsPlatform values outside the four handled platforms are rejected.
				throw new IllegalArgumentException();
			}

			// look for active enrollment transition of device
			for (Transition transition : transitionService.listByDeviceIdWithProperties(currentDeviceId)) {
				if (transition.getTransitionType().equals(TransitionType.enroll)
						&& !transition.getStatus().equals(-3)) {
					enrollmentTransitionId = transition.getTransitionId();
					this.setDalvavioContainerOnlyEnrollment(TransitionUtils
							.isDalvavioContainerEnrollmentTransition(transition));
				}
			}
			// Checks at once, so a token already present moves the page straight into the
			// completion poll.
			waitForEnrollmentTransitionToBeReady();
		} else {
			LOGGER.error("error occurred. OS of device does not match with delivered os");
			wizardState = DEVICE_PAGE;
		}
	}

	/**
	 * Null-safe: a missing device or user counts as not owned, and Objects.equals also covers a
	 * null user id.
	 */
	private boolean isDeviceOfLoggedInUser(Device device) {
		return device != null && device.getUser() != null
				&& Objects.equals(device.getUser().getUserId(), sessionInfo.getLoggedInUserId());
	}

	/**
	 * refreshes device count of logged in user
	 */
	protected void refreshDeviceCount() {
		LOGGER.debug("refreshDeviceCount()");
		// deviceCount is the base of the numeric suffix in createOrReconfigureDevice, so it is
		// refreshed before each device creation.
		this.deviceCount = deviceService.countDevicesOfUser(sessionInfo.getLoggedInUserId());
	}

	/**
	 * method is responsible for switching the wizard state from the agreement
	 * page to the next one.
	 * 
	 * the next page of the agreement page may be platform selection or device
	 * info page (whom to set depends on several circumstances)
	 */
	protected void switchWizardStateAgreementPageMethod() {
		// Without the ticked checkbox the page stays and an error is attached to the "checkBox"
		// component.
		if (this.agreementCheckboxState) {

			// if platform selection is skipped
			if (!renderPlatformSelect) {
				// With platform selection hidden, the agreement page leads through the platform
				// logic straight to the device page.
				switchWizardStatePlatformPage();
			} else {
				this.wizardState = PLATFORM_PAGE;
			}
		} else {
			Utilities.addMessageToContext("checkBox", "accept_the_terms_error", FacesMessage.SEVERITY_ERROR);
		}
	}

	/**
	 * switches from the platform page to the device info page
	 */
	protected void switchWizardStatePlatformPage() {

		// switch to next state (device info page)
		this.wizardState = DEVICE_PAGE;

		// read selected platform
		if (this.selectedAndroid) {
			// When several flags are set, the first wins in the order Android, iOS, Windows Phone,
			// Windows desktop; with none set, selectedPlatform keeps its value.
			this.selectedPlatform = OsPlatform.android;
		} else if (this.selectedIos) {
			this.selectedPlatform = OsPlatform.ios;
		} else if (this.selectedWindowsphone) {
			this.selectedPlatform = OsPlatform.windowsphone;
		} else if (this.selectedWindowsdesktop) {
			this.selectedPlatform = OsPlatform.windowsdesktop;
		}

		// read preset email
		this.deviceEmail = sspUserBean.getEmailAddress();

		// skip device info page if email is known and ownership cannot be changed
		if (StringUtils.isNotBlank(deviceEmail) && !this.ownerShipEnabled) {
			// wizardState is already DEVICE_PAGE here, so onNext runs the device-page step, which
			// may create the device or open an AFW page.
			onNext();
			this.skipDeviceInfo = true;
		}
	}

	/**
	 * Handles the AFW info page: a managed Google domain first needs a Google user; managed
	 * accounts create the device directly.
	 */
	protected void switchWizardStateAfwInfoPage() {
		if (enrollAfw) {
			Customer customer = customerService.get(sessionInfo.getCurrentCustomerId(),
					Customer_.customerProperties);
			try {
				if (CustomerUtils.isAfwManagedGoogleDomainConfigured(customer)) {
					afwManagedGoogleDomainEnrollment = true;
					afwManagedGoogleDomainConfigured = true;

					// May end on CREATE_AFW_USER_PAGE instead of the enroll page when no Google
					// user is found.
					handleAfwManagedDomainEnrollment();
				} else {
					this.afwManagedGoogleDomainEnrollment = false;
					this.afwManagedGoogleDomainConfigured = false;
					// On this path the enroll page is set only after creation succeeds, and the
					// poll flag is set by createDeviceAndStartTaskBundle itself.
					createDeviceAndStartTaskBundle();
					wizardState = ENROLL_PAGE;
				}
			} catch (AFWOperationFailedException e) {
				LOGGER.error("could not query afw google user", e);
				errorMessage = Utilities.getLocalizedMessage("enrollment_error");
				wizardState = ERROR_PAGE;
			} catch (RuntimeException e) {
				LOGGER.error("SSP device creation failed for " + sessionInfo.getLoggedInUserName() + "@"
						+ sessionInfo.getLoggedInCustomerName(), e);
				errorMessage = Utilities.getLocalizedMessage("device_creation_general_error");
				wizardState = ERROR_PAGE;
			}
		} else {
			// The enroll page and the poll are switched on before creation and turned back off in
			// the catch, so a failure ends on the error page without polling.
			wizardState = ENROLL_PAGE;
			startTransitionCheckerPoll = true;
			try {
				// create device and start enrollment
				createDeviceAndStartTaskBundle();
				// Asks the page to run its disableButtons() function once the enrollment has been
				// started.
				RequestContext.getCurrentInstance().execute("disableButtons();");
			} catch (Exception e) {
				LOGGER.error("SSP device creation failed for " + sessionInfo.getLoggedInUserName() + "@"
						+ sessionInfo.getLoggedInCustomerName(), e);
				errorMessage = Utilities.getLocalizedMessage("device_creation_general_error");
				wizardState = ERROR_PAGE;
				startTransitionCheckerPoll = false;
			}
		}
	}

	/**
	 * Finds the Google user for deviceEmail: an address inside the managed domain is queried as
	 * is; any other address is rewritten as AFWUtils.getNameOfEmail(deviceEmail) plus "@" plus the
	 * domain and that address is queried.
	 */
	protected void handleAfwManagedDomainEnrollment() throws AFWOperationFailedException {
		afwManagedGoogleDomainEnrollment = true;
		User afwUser = null;

		if (AFWUtils.isEmailInDomain(afwManagedDomain, deviceEmail)) {
			afwUser = afwService.queryAfwUserByEmail(deviceEmail);

			if (afwUser != null) {
				// For an in-domain address, the email shown later becomes the user's primary email
				// as Google returns it.
				newAfwUserEmail = afwUser.getPrimaryEmail();
			}
		} else {
			newAfwUserEmail = AFWUtils.getNameOfEmail(deviceEmail) + "@" + afwManagedDomain;
			LOGGER.debug("user \"" + deviceEmail + "\" is not registered for google managed domain \""
					+ afwManagedDomain + "\", try to search user with email \"" + newAfwUserEmail + "\"");

			afwUser = afwService.queryAfwUserByEmail(newAfwUserEmail);
		}

		// No Google user: opens the create-user page prefilled with the SSP user's names and the
		// same candidate address as above.
		if (afwUser == null) {
			LOGGER.info("user \"" + deviceEmail + "\" is not registered for google managed domain \""
					+ afwManagedDomain + "\"");
			wizardState = CREATE_AFW_USER_PAGE;

			newAfwUserFirstName = sspUserBean.getFirstName();
			newAfwUserLastName = sspUserBean.getLastName();
			if (AFWUtils.isEmailInDomain(afwManagedDomain, deviceEmail)) {
				newAfwUserEmail = deviceEmail;
			} else {
				newAfwUserEmail = AFWUtils.getNameOfEmail(deviceEmail) + "@" + afwManagedDomain;
			}
		} else {
			LOGGER.info("user \"" + newAfwUserEmail + "\" already registered for google managed domain \""
					+ afwManagedDomain + "\"");

			// Stores the Google id and primary email, which createDeviceAndStartTaskBundle writes
			// into user properties.
			afwUserId = afwUser.getId();
			afwUserEmail = afwUser.getPrimaryEmail();
			wizardState = ENROLL_PAGE;
			startTransitionCheckerPoll = true;
			try {
				// create device and start enrollment
				createDeviceAndStartTaskBundle();
				RequestContext.getCurrentInstance().execute("disableButtons();");
			} catch (Exception e) {
				LOGGER.error("SSP device creation failed for " + sessionInfo.getLoggedInUserName() + "@"
						+ sessionInfo.getLoggedInCustomerName(), e);
				errorMessage = Utilities.getLocalizedMessage("device_creation_general_error");
				wizardState = ERROR_PAGE;
				startTransitionCheckerPoll = false;
			}
		}
	}

	/**
	 * Checks in order: candidate email in the managed domain, field validation, password
	 * confirmation; only then the Google user is created and the device is set up.
	 */
	protected void switchWizardStateCreateAfwUser() {
		if (AFWUtils.isEmailInDomain(afwManagedDomain, newAfwUserEmail)) {
			if (!validateAfwUserCredentials()) {
				// validateAfwUserCredentials adds a message only for a weak password; other
				// failures only log here.
				LOGGER.info("Validation failed for several reasons.");
			} else {
				if (!newAfwUserPassword.equals(newAfwUserPasswordConfirm)) {
					FacesContext.getCurrentInstance().addMessage(
							null,
							new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities
									.getLocalizedMessage("pwd_dont_match"), Utilities
									.getLocalizedMessage("pwd_dont_match")));
					return;
				}
				try {
					// Sends the password as UTF-8 bytes, together with the SSP user's name and
					// email.
					User afwUser = afwService.createAfwUser(newAfwUserFirstName, newAfwUserLastName,
							newAfwUserEmail, org.apache.commons.codec.binary.StringUtils.getBytesUtf8(newAfwUserPassword),
							sspUserBean.getUserName(), sspUserBean.getEmailAddress());

					// user does not exist -> register
					afwUserId = afwUser.getId();
					afwUserEmail = afwUser.getPrimaryEmail();
					LOGGER.info("user \"" + newAfwUserEmail
							+ "\" successfully registered for google managed domain \"" + afwManagedDomain + "\"");
					wizardState = ENROLL_PAGE;
					startTransitionCheckerPoll = true;

					// Device creation runs only after the Google user exists; a failure here shows
					// the error page and this method does not remove that user.
					try {
						// create device and start enrollment
						createDeviceAndStartTaskBundle();
						RequestContext.getCurrentInstance().execute("disableButtons();");
					} catch (Exception e) {
						LOGGER.error("SSP device creation failed for " + sessionInfo.getLoggedInUserName() + "@"
								+ sessionInfo.getLoggedInCustomerName(), e);
						errorMessage = Utilities.getLocalizedMessage("device_creation_general_error");
						wizardState = ERROR_PAGE;
						startTransitionCheckerPoll = false;
					}
				} catch (AFWOperationFailedException e) {
					LOGGER.error("could not create afw google user", e);
					errorMessage = Utilities.getLocalizedMessage("enrollment_error");
					wizardState = ERROR_PAGE;
				}
			}
		} else {
			FacesContext.getCurrentInstance().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities
							.getLocalizedMessage("afw_email_domain_dont_match"), Utilities
							.getLocalizedMessage("afw_email_domain_dont_match")));
		}
	}

	/**
	 * Rules: both names non-blank and at most 60 characters, email split on '@' into exactly two
	 * parts, a local part without the listed characters, and a password meeting the customer
	 * policy.
	 */
	protected boolean validateAfwUserCredentials() {
		if (!StringUtils.isBlank(newAfwUserFirstName) && !StringUtils.isBlank(newAfwUserLastName)) {
			if (newAfwUserFirstName.length() > 60 || newAfwUserLastName.length() > 60) {
				return false;
			}

			String[] userNameDomian = newAfwUserEmail.split("@");

			// split drops trailing empty parts, so "ann@" yields one part and "a@b@c" three; both
			// are rejected.
			if (userNameDomian.length != 2) {
				return false;
			}

			// Rejects a local part containing any of & = < > + , or two or more dots in a row, as
			// in "ann..lee".
			if (userNameDomian[0].matches(".*([&=<>+,]|(\\.){2,}).*")) {
				return false;
			}
			try {
				// Checks the password against the current customer's policy; a weak password adds
				// the "pwd_no_matching_policies" message.
				UserPasswordUtils.checkPasswordComplexity(newAfwUserPassword, customerService.get(
						sessionInfo.getCurrentCustomerId(), Customer_.customerProperties), null, false);
				return true;
			} catch (PasswordTooWeakException e) {
				FacesContext.getCurrentInstance().addMessage(
						null,
						new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities
								.getLocalizedMessage("pwd_no_matching_policies"), Utilities
								.getLocalizedMessage("pwd_no_matching_policies")));
				LOGGER.info("Validation failed. Password is too weak.");
				LOGGER.debug(e);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * method provides all actions needed on device confiruration page before
	 * switching to the given next page.
	 */
	protected void switchWizardStateDevicePage() {

		// No ownership chosen: the radio group gets a red border and the wizard stays on the
		// device page.
		if (StringUtils.isBlank(deviceOwnerString)) {
			FacesContext
					.getCurrentInstance()
					.getViewRoot()
					.findComponent(DEVICE_OWNERSHIP_SELECTION_ID)
					.getAttributes()
					.put("style",
							"border: 1px solid red"); // change border color of
														// radio button to red
			return;
		}

		// refresh device count of currently logged in user
		refreshDeviceCount();

		// read out device owner
		if (deviceOwnerString.equals(getDeviceOwnerPrivate())) {
			this.selectedDeviceOwner = DeviceOwner.employee;
		} else if (deviceOwnerString.equals(getDeviceOwnerCorporate())) {
			this.selectedDeviceOwner = DeviceOwner.corporate;
		}

		// AFW bundles go to the AFW page first and load the managed domain; the other bundles
		// create the device at once.
		if (isAfwTaskBundle()) {
			this.enrollAfw = true;
			wizardState = AFW_PAGE;
			afwManagedDomain = customerService
					.get(sessionInfo.getCurrentCustomerId(), Customer_.customerProperties)
					.getPropertyValue("android.afw.domain");
		} else {
			this.enrollAfw = false;
			// create device and start process of enrollement and task-bundle
			wizardState = ENROLL_PAGE;
			this.startTransitionCheckerPoll = true;
			try {
				createDeviceAndStartTaskBundle();
				RequestContext.getCurrentInstance().execute("disableButtons();");
			} catch (Exception e) {
				LOGGER.error("SSP device creation failed for " + sessionInfo.getLoggedInUserName() + "@"
						+ sessionInfo.getLoggedInCustomerName(), e);
				errorMessage = Utilities.getLocalizedMessage("device_creation_general_error");
				wizardState = ERROR_PAGE;
				startTransitionCheckerPoll = false;
			}
		}
	}

	/**
	 * True only for Android when the bundle chosen for the current ownership has an enroll task
	 * and an Android for Work configuration profile task.
	 */
	protected boolean isAfwTaskBundle() {
		boolean isEnrollmentTask = false;
		boolean isAfwProfile = false;

		if(!OsPlatform.android.equals(selectedPlatform)) {
			return false;
		}
		
		Long taskbundleId = getTaskBundleIdFromConfig(selectedPlatform, this.selectedDeviceOwner);
		TaskBundle tb = taskBundleService.get(taskbundleId, false,false, TaskBundle_.taskBundleTasks);

		for (TaskBundleTask task : tb.getTaskBundleTasks()) {
			// The else-if means an enroll task is never also checked as a profile task.
			if (TransitionType.enroll.equals(task.getTransitionType())) {
				isEnrollmentTask = true;
			} else if (task.getManagedObject() instanceof AndroidProfile
					&& AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION.equals(((AndroidProfile) task
							.getManagedObject()).getAndroidProfileType())) {
				isAfwProfile = true;
			}
		}
		return isEnrollmentTask && isAfwProfile;
	}

	/**
	 * Switches to the next wizard state.
	 */
	public String onNext() {
		LOGGER.debug("onNext()");
		// The enroll, success and error pages fall to the default branch, where Next does nothing.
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

		case AFW_PAGE:
			switchWizardStateAfwInfoPage();
			break;

		case CREATE_AFW_USER_PAGE:
			switchWizardStateCreateAfwUser();
			break;

		default:
			break;
		}
		return "";
	}

	/**
	 * The AFW pages return to the device page; other pages step back one number, skip a hidden
	 * platform page when an agreement exists, never go below 1, and clear the checkbox on the
	 * agreement page. Example: page 3, select hidden, agreement shown goes 3 to 2 to 1.
	 */
	public String onBack() {
		LOGGER.debug("onBack()");
		if (wizardState == AFW_PAGE || wizardState == CREATE_AFW_USER_PAGE) {
			wizardState = DEVICE_PAGE;
		} else {
			wizardState--;

			if ((wizardState == PLATFORM_PAGE) && !renderPlatformSelect && renderAgreement) {
				wizardState = AGREEMENT_PAGE;
			}

			wizardState = Math.max(wizardState, AGREEMENT_PAGE);

			// reset checkbox
			if (wizardState == AGREEMENT_PAGE) {
				this.agreementCheckboxState = false;
			}
		}

		return "";
	}

	/**
	 * creates {@link Device} from inputs of the user, assigns it to the logged
	 * in user and starts the task bundle or the enrollment
	 */
	protected void createDeviceAndStartTaskBundle() {
		// Order matters: the device gets its user and assignments before the save, and the task
		// bundle starts afterwards because it reads the device id of the saved device.
		LOGGER.debug("createDeviceAndStartTaskBundle()");
		Device newDevice = createOrReconfigureDevice();

		// External users come from LDAP; the LDAP email is used for the device when it is not
		// blank, otherwise deviceEmail.
		if (sspUserBean.isExternalUser()) {
			// retrieve data from LDAP server
			LdapLookupResult ldapUserData = getExternalLdapUserData();

			// add user to the system
			ExternalUser externalUser = createExternalUserFromLdap(ldapUserData);
			if (StringUtils.isNotBlank(ldapUserData.getEmail())) {
				newDevice.setEmail(ldapUserData.getEmail());
			} else {
				newDevice.setEmail(deviceEmail);
			}
			newDevice.setUser(externalUser);
		} else {
			// query and update internal user
			InternalUser internalUser = internalUserService.get(sessionInfo.getLoggedInUserId(),
					User_.userProperties);
			// The display name is set to the login name, which is why the user data is refreshed
			// after the save.
			internalUser.setDisplayName(internalUser.getLoginName());

			if (StringUtils.isNotBlank(afwUserId)) {
				internalUser.setProperty("google_user_id", afwUserId);
			}

			// The Google primary email is stored only for a managed-domain enrollment; the Google
			// id whenever one is set.
			if (this.afwManagedGoogleDomainEnrollment) {
				internalUser.setProperty("google_user_primary_email", afwUserEmail);
			}

			newDevice.setEmail(deviceEmail);
			internalUserService.save(internalUser);
			newDevice.setUser(internalUser);
		}

		// Windows devices get their single profile assignment here, before the save.
		assignObjectsToDevice(newDevice);

		try {
			// Each checked failure of the save is logged and rethrown as IllegalStateException;
			// the callers show "device_creation_general_error" for it.
			deviceService.save(newDevice);
		} catch (ExternalServiceIOException e) {
			LOGGER.error("Error occurred while saving device: " + newDevice.getName() + ". " + e.getMessage());
			LOGGER.debug(e);
			throw new IllegalStateException(e);
		} catch (OperationFailedException e) {
			LOGGER.error("Error occurred while saving device: " + newDevice.getName() + ". " + e.getMessage());
			LOGGER.debug(e);
			throw new IllegalStateException(e);
		} catch (NoMoreDevicesAllowedException e) {
			LOGGER.error("Error occurred while saving device: " + newDevice.getName() + ". " + e.getMessage());
			LOGGER.debug(e);
			throw new IllegalStateException(e);
		} catch (ExternalServicePreconditionException e) {
			LOGGER.error("Error occurred while saving device: " + newDevice.getName() + ". " + e.getMessage());
			LOGGER.debug(e);
			throw new IllegalStateException(e);
		}
		
		LOGGER.info("successfully saved device: " + newDevice);

		// updating profile for logged in user (display name could have changed)
		sspUserBean.refresh();
		sessionInfo.refreshLoggedInUser();

		// The poll flag follows whether the start succeeded. On an UnknownException the error is
		// logged, polling stays off and the failure is passed on to the caller.
		try {
			startTaskbundleOrInstallProfile(newDevice);
			startTransitionCheckerPoll = true;
		} catch (UnknownException e) {
			startTransitionCheckerPoll = false;
			LOGGER.error("Error occurred while starting a taskbundle or installing a profile. " + e.getMessage());
			LOGGER.debug(e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * creates new device in case of enrollment or queries local device in case
	 * of reconfiguration
	 * 
	 * @return newly created device or queried device
	 */
	protected Device createOrReconfigureDevice() {
		// The name is the login name plus "_" plus a number, starting at deviceCount + 1 and
		// rising until no device of that name exists. Example: user jdoe with 2 devices tries
		// jdoe_3, then jdoe_4 if jdoe_3 is taken.
		boolean uniqueName = false;
		long suffixCounter = 0;
		String suffixSeparator = "_";
		Device newDevice;
		if (this.reconfigure) {
			// Loaded with properties, compliance violations and assigned objects;
			// assignObjectsToDevice later replaces those assignments.
			newDevice = deviceService.get(this.reconfigureDeviceId, true, false, false, Device_.deviceProperties,
					Device_.complianceViolations, Device_.assignedObjects);
			LOGGER.info("reconfiguring " + newDevice);
		} else {
			LOGGER.info("creating new device for " + sessionInfo.getLoggedInUserName());
			newDevice = deviceService.create(selectedPlatform);
			List<Device> devices;
			while (!uniqueName) {
				suffixCounter++;
				devices = deviceService.devicesOfUserAndName(sessionInfo.getLoggedInUserName() + suffixSeparator
						+ String.valueOf(deviceCount + suffixCounter));
				uniqueName = devices.isEmpty();
			}
			final String suffix = suffixSeparator + String.valueOf(deviceCount + suffixCounter);
			newDevice.setName(sessionInfo.getLoggedInUserName() + suffix);
			newDevice.setDescription(""); // empty device description
		}

		// Ownership and the in-progress SSP state are set for new and reconfigured devices alike.
		newDevice.setDeviceOwner(this.selectedDeviceOwner);
		newDevice.setSspState(SSPState.SELFPROVISIONING_INPROGRESS);

		// The device group comes from the SSP config for each platform; any platform other than
		// Android, iOS and Windows Phone gets the Windows desktop group.
		if (selectedPlatform.equals(OsPlatform.android)) {
			newDevice.setDeviceGroup(deviceGroupService.get(sspUserBean.getCurrentSspConfig()
					.getAndroidDeviceGroupId(), true));
		} else if (selectedPlatform.equals(OsPlatform.ios)) {
			newDevice
					.setDeviceGroup(deviceGroupService.get(sspUserBean.getCurrentSspConfig().getIosDeviceGroupId(),
							true));
		} else if (selectedPlatform.equals(OsPlatform.windowsphone)) {
			newDevice.setDeviceGroup(deviceGroupService.get(sspUserBean.getCurrentSspConfig()
					.getWinPhoneDeviceGroupId(), true));
		} else {
			newDevice.setDeviceGroup(deviceGroupService.get(sspUserBean.getCurrentSspConfig()
					.getWinDesktopDeviceGroupId(), true));
		}

		// initialize RCS specific device properties with default values
		newDevice.setProperty("RCS_MCC", "MANUAL_HREF", DevicePropertyType.server);
		return newDevice;
	}

	/**
	 * assignes objects to device (currently only for Windows Phone/Desktop)
	 * 
	 * @param newDevice
	 *            object assignments are applied to
	 */
	protected void assignObjectsToDevice(Device newDevice) {
		// Windows only: builds one assignment to the phone or desktop profile configured for the
		// ownership and replaces all earlier assignments, so the device ends with exactly that
		// one.
		if (selectedPlatform.equals(OsPlatform.windowsphone) || selectedPlatform.equals(OsPlatform.windowsdesktop)) {
			AssignedObject windowsAssignedProfile = new AssignedObject();
			Set<AssignedObject> assignedObjects = newDevice.getAssignedObjects();
			if (assignedObjects == null) {
				assignedObjects = new HashSet<>();
			}
			windowsAssignedProfile.setDevice(newDevice);

			// If the ownership is neither corporate nor employee, the assignment gets no profile,
			// only a type.
			if (DeviceOwner.corporate.equals(selectedDeviceOwner) && selectedPlatform.equals(OsPlatform.windowsphone)) {
				windowsAssignedProfile.setAssigned(wpProfileService
						.getByManagedObjectIdAndCustomerIdInAssignedCustomers(sspUserBean.getCurrentSspConfig()
								.getWinPhoneProfileIdCorporate(), false, false));
			} else if (DeviceOwner.employee.equals(selectedDeviceOwner)
					&& selectedPlatform.equals(OsPlatform.windowsphone)) {
				windowsAssignedProfile.setAssigned(wpProfileService
						.getByManagedObjectIdAndCustomerIdInAssignedCustomers(sspUserBean.getCurrentSspConfig()
								.getWinPhoneProfileIdPersonal(), false, false));
			}
			if (DeviceOwner.corporate.equals(selectedDeviceOwner)
					&& selectedPlatform.equals(OsPlatform.windowsdesktop)) {
				windowsAssignedProfile.setAssigned(wdProfileService
						.getByManagedObjectIdAndCustomerIdInAssignedCustomers(sspUserBean.getCurrentSspConfig()
								.getWinDesktopProfileIdCorporate(), false, false));
			} else if (DeviceOwner.employee.equals(selectedDeviceOwner)
					&& selectedPlatform.equals(OsPlatform.windowsdesktop)) {
				windowsAssignedProfile.setAssigned(wdProfileService
						.getByManagedObjectIdAndCustomerIdInAssignedCustomers(sspUserBean.getCurrentSspConfig()
								.getWinDesktopProfileIdPersonal(), false, false));
			}

			if (selectedPlatform.equals(OsPlatform.windowsphone)) {
				windowsAssignedProfile.setManagedObjectType(ManagedObjectType.winphoneProfile);
			}
			if (selectedPlatform.equals(OsPlatform.windowsdesktop)) {
				windowsAssignedProfile.setManagedObjectType(ManagedObjectType.windesktopProfile);
			}
			assignedObjects.clear();
			assignedObjects.add(windowsAssignedProfile);
			newDevice.setAssignedObjects(assignedObjects);
		}
	}

	/**
	 * starts task bundle on phone to configure it or installs and assigns
	 * profile for windows devices.
	 * 
	 * @param device
	 *            to which taskbundle should be applied or to which profile
	 *            should be assigned
	 */
	protected void startTaskbundleOrInstallProfile(final Device device) throws UnknownException {
		// Android and iOS start the configured task bundle at once; Windows enrolls directly
		// unless an active decommission exists, in which case the poll enrolls later.
		Long taskbundleId = null;
		if (!selectedPlatform.equals(OsPlatform.windowsphone) && !selectedPlatform.equals(OsPlatform.windowsdesktop)) {
			taskbundleId = getTaskBundleIdFromConfig(selectedPlatform, this.selectedDeviceOwner);
			// The managed-domain flag is passed on so the bundle transition knows about
			// managed-domain enrollment.
			TaskBundleTransition enrollmentBundle = this.taskBundleWizard.createTaskBundleTransitionForDevice(
					device.getDeviceId(), taskbundleId, new Date(), sessionInfo.getCurrentCustomerId(),
					sessionInfo.getLoggedInUserName(), sessionInfo.getTransitionCreator(),
					this.afwManagedGoogleDomainEnrollment);
			// The bundle's enroll transition supplies the id the polls watch; with several enroll
			// tasks the last one wins.
			for (TaskBundleTransitionTask tbundletask : enrollmentBundle.getTasks()) {
				if (tbundletask.getAssociatedTransition().getTransitionType().equals(TransitionType.enroll)) {
					enrollmentTransitionId = tbundletask.getAssociatedTransition().getTransitionId();
					this.setDalvavioContainerOnlyEnrollment(TransitionUtils
							.isDalvavioContainerEnrollmentTransition(tbundletask.getAssociatedTransition()));
				}
			}

			// Reloads the bundle definition to list its tasks; every non-enroll task name is
			// appended to pendingJobs.
			TaskBundle tb = taskBundleService.get(taskbundleId, false,false, TaskBundle_.taskBundleTasks);
			for (TaskBundleTask tk : tb.getTaskBundleTasks()) {
				if (!TransitionType.enroll.equals(tk.getTransitionType())) {
					this.pendingJobs.add(tk.getName());
				}
			}

			LOGGER.info(SUCCESSFUL_ENROLLMENT_FOR + device);
		} else {
			this.decommissionTransitionId = null;
			// Keeps the last decommission transition whose status is not -3.
			for (Transition trans : transitionService.list(device.getDeviceId())) {
				if (trans.getTransitionType().equals(TransitionType.decommission)
						&& !trans.getStatus().equals(-3)) {
					this.decommissionTransitionId = trans.getTransitionId();
				}
			}
			// Without an active decommission the device is enrolled now and its enroll transition
			// is reloaded with properties for the container flag; otherwise the id is cleared and
			// the poll waits.
			if (this.decommissionTransitionId == null) {
				deviceService.enrollDeviceNow(device.getDeviceId());
				for (Transition trans : transitionService.list(device.getDeviceId())) {
					if (trans.getTransitionType().equals(TransitionType.enroll)
							&& !trans.getStatus().equals(-3)) {
						this.enrollmentTransitionId = trans.getTransitionId();
						Transition transition = transitionService
								.get(enrollmentTransitionId, Transition_.transitionProperties);
						this.setDalvavioContainerOnlyEnrollment(TransitionUtils
								.isDalvavioContainerEnrollmentTransition(transition));
					}
				}
				LOGGER.info(SUCCESSFUL_ENROLLMENT_FOR + device);
			} else {
				// we have to wait for decommission process to be completed
				enrollmentTransitionId = null;
			}
		}
	}

	/**
	 * queries taskbundle id from configuration table
	 */
	protected Long getTaskBundleIdFromConfig(final OsPlatform platform, final DeviceOwner deviceOwner) {
		// Returns null for Windows platforms and for an ownership that is neither corporate nor
		// employee.
		Long taskbundleId = null;

		if (platform.equals(OsPlatform.android)) {
			taskbundleId = getAndroidTaskBundleIdFromConfig(deviceOwner);
		} else if (platform.equals(OsPlatform.ios)) {
			taskbundleId = getIosTaskBundleIdFromConfig(deviceOwner);
		}

		return taskbundleId;
	}

	/**
	 * Picks the corporate or the personal Android bundle from the current SSP config.
	 */
	protected Long getAndroidTaskBundleIdFromConfig(final DeviceOwner deviceOwner) {
		Long taskbundleId = null;

		if (DeviceOwner.corporate.equals(deviceOwner)) {
			taskbundleId = sspUserBean.getCurrentSspConfig().getAndroidTaskBundleIdCorporate();
		} else if (DeviceOwner.employee.equals(deviceOwner)) {
			taskbundleId = sspUserBean.getCurrentSspConfig().getAndroidTaskBundleIdPersonal();
		}

		return taskbundleId;
	}

	/**
	 * Picks the corporate or the personal iOS bundle from the current SSP config.
	 */
	protected Long getIosTaskBundleIdFromConfig(final DeviceOwner deviceOwner) {
		Long taskbundleId = null;

		if (DeviceOwner.corporate.equals(deviceOwner)) {
			taskbundleId = sspUserBean.getCurrentSspConfig().getIosTaskBundleIdCorporate();
		} else if (DeviceOwner.employee.equals(deviceOwner)) {
			taskbundleId = sspUserBean.getCurrentSspConfig().getIosTaskBundleIdPersonal();
		}

		return taskbundleId;
	}

	/**
	 * extracts all necessary information from provided ldap result and creates
	 * valid {@link ExternalUser}
	 * 
	 * @param ldapUserData
	 *            information set that contains user data
	 * 
	 * @return valid user that can be stored to the system
	 */
	protected ExternalUser createExternalUserFromLdap(LdapLookupResult ldapUserData) {
		// Display name and user name both take the LDAP user name; null first name, last name or
		// email become "", and the email is first copied and then replaced with "" when null.
		ExternalUser user = new ExternalUser();

		user.setDistinguishedName(ldapUserData.getDistinguishedName());
		user.setDisplayName(ldapUserData.getUsername());
		user.setUserName(ldapUserData.getUsername());
		user.setGuid(ldapUserData.getGuid());
		user.setEmail(ldapUserData.getEmail());

		// Google ids found on the AFW pages are also stored on external users.
		if (StringUtils.isNotBlank(afwUserId)) {
			user.setProperty("google_user_id", afwUserId);
		}

		if (StringUtils.isNotBlank(afwUserEmail)) {
			user.setProperty("google_user_primary_email", afwUserEmail);
		}

		// use default values in case there is no data available for the user
		if (ldapUserData.getFirstname() == null) {
			user.setFirstName("");
		} else {
			user.setFirstName(ldapUserData.getFirstname());
		}

		if (ldapUserData.getLastName() == null) {
			user.setLastName("");
		} else {
			user.setLastName(ldapUserData.getLastName());
		}

		if (ldapUserData.getEmail() == null) {
			user.setEmail("");
		}

		return user;
	}

	/**
	 * polls either for the enrollment transition to become ready or for the
	 * enrollment to complete
	 */
	public void onPollWaitForTransition() {
		// The token phase takes precedence; once prepareEnrollmentInformation clears
		// startTransitionCheckerPoll, the same poll starts watching for completion.
		if (startTransitionCheckerPoll) {
			waitForEnrollmentTransitionToBeReady();
		} else if (waitForEnrollment) {
			checkEnrollmentState();
		}
	}

	/**
	 * Only re-renders the wizard form so the AFW page reflects the current state.
	 */
	public void onAfwPollWaitForTransition() {
		RequestContext.getCurrentInstance().update(WIZARD_FORM_ID);
	}

	/**
	 * checks whether the enrollment (and all other enrollment tranisitons) on
	 * the phone are completed successfully
	 */
	protected void checkEnrollmentState() {
		// Status 100 or 101 ends on the success page and -3 on the error page; any other status
		// leaves the page as it is until the next poll. Any exception, a failed lookup too, also
		// ends on the error page.
		LOGGER.debug("checkEnrollmentState()");

		try {
			Transition enrollmentTransition = transitionService.get(enrollmentTransitionId);
			if (enrollmentTransition.getTransitionType().equals(TransitionType.enroll)
					&& (enrollmentTransition.getStatus().equals(100) || enrollmentTransition
							.getStatus().equals(101))) {
				LOGGER.info("enrollment successful for " + enrollmentTransition.getDevice());
				wizardState = SUCCESS_PAGE;
				waitForEnrollment = false;
				RequestContext.getCurrentInstance().update(WIZARD_FORM_ID);
			} else if (enrollmentTransition.getTransitionType().equals(TransitionType.enroll)
					&& enrollmentTransition.getStatus().equals(-3)) {
				// Thrown into the catch below so that failure and lookup errors share one error
				// path.
				throw new OperationFailedException("enrollment transition completely failed - error code: "
						+ enrollmentTransition.getErrorCode());
			}
		} catch (Exception e) {
			LOGGER.error("Enrollment failed for a device of user " + sessionInfo.getLoggedInUserName(), e);
			errorMessage = Utilities.getLocalizedMessage("enrollment_error");
			wizardState = ERROR_PAGE;
			waitForEnrollment = false;
			RequestContext.getCurrentInstance().update(WIZARD_FORM_ID);
		}
	}

	/**
	 * checks whether the enrollment to be started by the taskbundle has already
	 * sent the enrollment values to the phone
	 */
	protected void waitForEnrollmentTransitionToBeReady() {
		// For Windows with a pending decommission, a decommission with status 100 or 101 enrolls
		// the device and takes its enroll transition; then the enrollment transition is loaded and
		// evaluated.
		LOGGER.debug("waitForEnrollmentTransitionToBeReady()");

		Transition enrollmentTransition = null;
		Transition decommissionTransition = null;

		if (this.decommissionTransitionId != null
				&& (selectedPlatform.equals(OsPlatform.windowsphone) || selectedPlatform
						.equals(OsPlatform.windowsdesktop))) {
			try {
				decommissionTransition = transitionService.get(decommissionTransitionId);
			} catch (Exception e) {
				LOGGER.debug(e);
				LOGGER.error("Decommission failed for a device of user " + sessionInfo.getLoggedInUserName());
			}
			if (decommissionTransition != null
					&& decommissionTransition.getTransitionType().equals(TransitionType.decommission)
					&& (decommissionTransition.getStatus().equals(100) || decommissionTransition
							.getStatus().equals(101))) {
				this.decommissionTransitionId = null;
				// Enrolls by reconfigureDeviceId, because decommissionTransitionId is set only for
				// an existing device that is being reconfigured.
				deviceService.enrollDeviceNow(reconfigureDeviceId);
				for (Transition trans : transitionService.list(reconfigureDeviceId)) {
					if (trans.getTransitionType().equals(TransitionType.enroll)
							&& !trans.getStatus().equals(-3)) {
						this.enrollmentTransitionId = trans.getTransitionId();
					}
				}
				LOGGER.info(SUCCESSFUL_ENROLLMENT_FOR + decommissionTransition.getDevice());
			} else if (decommissionTransition != null
					&& decommissionTransition.getTransitionType().equals(TransitionType.decommission)
					&& decommissionTransition.getStatus().equals(-3)) {
				// A failed decommission is only logged; the code falls through and evaluates
				// whatever enrollmentTransitionId holds.
				LOGGER.error("Decommission failed for a device of user " + sessionInfo.getLoggedInUserName());
			} else if (decommissionTransition != null) {
				// startTransitionCheckerPoll stays true, so the next poll checks the decommission
				// again.
				return; // we wait if decommission transition exists
			}
		}

		try {
			// Exceptions are only logged at debug level; the transition then stays null and
			// prepareEnrollmentInformation shows the error page.
			enrollmentTransition = transitionService.get(enrollmentTransitionId,
					Transition_.transitionProperties);
		} catch (Exception e) {
			LOGGER.debug(e);
		}

		prepareEnrollmentInformation(enrollmentTransition);
	}

	/**
	 * prepares the enrollment information send to the phone.
	 * 
	 * 1) in case of enrollment failed the phone could not be configured, which
	 * results in an error conditions causing a redirect to the error page.
	 * 
	 * 2) in case the the enrollment information is already retrieveable, they
	 * are read out of the transition and stored in the wizard bean for further
	 * later usage.
	 * 
	 * 3) if the enrollment information are not completely created till now, the
	 * method does nothing.
	 */
	protected void prepareEnrollmentInformation(final Transition enrollmentTransition) {

		// An active enroll transition without a token changes nothing, so the poll simply repeats;
		// a null transition or status -3 ends on the error page.
		if (enrollmentTransition != null
				&& enrollmentTransition.getTransitionType().equals(TransitionType.enroll)
				&& TransitionUtils.ACTIVE_TRANSITION_STATES.contains(enrollmentTransition.getStatus())) {
			String enrollmentToken = enrollmentTransition.getPropertyValue("enrollmentToken");
			if (enrollmentToken != null) {
				enrollmentUrlFactoryBean.setAfwEmmManagedUserEnrollment(TransitionUtils
						.checkEmmManagedAfwUserEnrollmentTransition(enrollmentTransition));
				enrollmentUrlFactoryBean.setEnrollmentToken(enrollmentToken);
				enrollmentUrlFactoryBean.setDeviceEmail(enrollmentTransition.getDevice().getEmail());
				// Switches from the token phase to the completion phase of
				// onPollWaitForTransition.
				this.startTransitionCheckerPoll = false;
				this.waitForEnrollment = true;
				this.enrollmentTransitionReady = true;
				// The QR hash is used by default and skipped only for Windows.
				enrollmentUrlFactoryBean.setSkipHashInQrCode(false);
				if (selectedPlatform.equals(OsPlatform.windowsphone)
						|| selectedPlatform.equals(OsPlatform.windowsdesktop)) {
					// Windows enrollment needs these credentials, the customer FQDN as server, the
					// customer name as domain and a ppkg link built from the transition id and its
					// Windows UUID.
					this.windowsPassword = enrollmentTransition.getPropertyValue("enrollmentPassword");
					this.windowsUser = enrollmentTransition.getPropertyValue("enrollmentUser");
					this.windowsEmail = enrollmentTransition.getPropertyValue("enrollmentEmail");
					this.windowsServer = enrollmentUrlFactoryBean.getCustomerFqdn();
					this.windowsDomain = sessionInfo.getLoggedInCustomerName();
					this.windowsPpkgLink = EnrollmentUtils.generateWindowsPpkgFileUrl(this.windowsServer,
							enrollmentTransition.getTransitionId(),
							enrollmentTransition.getPropertyValue("windowsEnrollmentUUID"));
					enrollmentUrlFactoryBean.setSkipHashInQrCode(true);
					this.appLinkUwp = enrollmentUrlFactoryBean.getUniversalWindowsSmcAppUrl();
				}

				// iOS links to the native client; every other platform uses the general app link.
				if (selectedPlatform.equals(OsPlatform.ios)) {
					this.appLink = enrollmentUrlFactoryBean.getNativeIosClientUrl();
				} else {
					this.appLink = enrollmentUrlFactoryBean.getAppLink();
				}

				this.configureAppLink = enrollmentUrlFactoryBean.getSmcLink();
				if (isMobile) {
					RequestContext.getCurrentInstance().execute(ACTIVE_TAB_SCRIPT_MOBILE);
				} else {
					RequestContext.getCurrentInstance().execute(ACTIVE_TAB_SCRIPT_PC);
				}
				// Once the token is known, completion is polled every 5 seconds instead of every
				// 2.
				pollInterval = POLL_INTERVAL_WAIT_FOR_COMPLETED;
				RequestContext.getCurrentInstance().update(WIZARD_FORM_ID);
			}
		} else if (enrollmentTransition == null
				|| (enrollmentTransition.getTransitionType().equals(TransitionType.enroll)
						&& enrollmentTransition.getStatus().equals(-3))) {

			LOGGER.error("Enrollment failed for a device of user " + sessionInfo.getLoggedInUserName());
			errorMessage = Utilities.getLocalizedMessage("enrollment_error");
			wizardState = ERROR_PAGE;
			waitForEnrollment = false;
			// Set true on failure too, so the view stops showing the wait for the token.
			this.enrollmentTransitionReady = true;
			startTransitionCheckerPoll = false;
			RequestContext.getCurrentInstance().update(WIZARD_FORM_ID);
		}
	}

	/**
	 * requests the own ldap user information from the LDAP of the customer
	 * 
	 * @return {@link LdapLookupResult} valid if lookup was successful or null
	 *         otherwise
	 */
	protected LdapLookupResult getExternalLdapUserData() {
		// Connects with the customer's LDAP config, decrypted with a key derived for that
		// customer, plus the core SSL key store and the customer trust store, and looks up the
		// logged-in user's DN. Any failure fires a HIGH LDAP ErrorEvent and returns null.
		LOGGER.debug("getExternalLdapUserData()");

		KeyStore sslTrustStore = null;
		KeyStore sslKeyStore = null;
		String sslKeyStorePwd = null;
		byte[] aesKey = null;
		LdapServerConfig ldapServerConfig = null;
		LdapLookupResult lookupResult = null;
		try {
			Customer customer = customerService.get(sessionInfo.getCurrentCustomerId(),
					Customer_.customerProperties);
			aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInfo.getCurrentCustomerId());
			sslTrustStore = CustomerUtils.getSSLTrustStoreKeyStore(customer, mdmSystemConfiguration);
			sslKeyStore = mdmSystemConfiguration.getCoreSSLKeyStoreKeyStore();
			sslKeyStorePwd = mdmSystemConfiguration.getCoreSSLKeyStorePassword();
			ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey);

			ldapService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);
			try {
				// The inner finally closes the LDAP connection even when the lookup throws.
				lookupResult = ldapService.getDetailedByDN(sessionInfo.getLoggedInLdapDn());
			} finally {
				ldapService.close();
			}

			if (lookupResult == null) {
				// A missing entry is turned into an exception so it takes the same reporting path
				// as other failures.
				throw new LdapLookupException();
			}

		} catch (Exception e) {
			// One random id ties the fired ErrorEvent to this log line.
			String errid = UUID.randomUUID().toString();
			errorEvents.fire(new ErrorEvent(e, new Date(),  sessionInfo.getLoggedInCustomerName(),
					sessionInfo.getLoggedInUserName(), null, ErrorEvent.Severity.HIGH,
					"could not look up ldap user", ErrorEvent.ErrorCategory.LDAP, errid));
			LOGGER.error("[id=" + errid + "] " + e);
		} finally {
			// Overwrites the customer key bytes with zeros and drops the key store references once
			// the lookup is done, on success and on failure.
			if (aesKey != null) {
				Arrays.fill(aesKey, (byte) 0);
				aesKey = null;
			}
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

	/**
	 * The view renders the page whose constant equals this value.
	 */
	public int getWizardState() {
		return wizardState;
	}

	/**
	 * The view can set any value here; no range check is done.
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

	public void setDeviceEmail(final String deviceEmail) {
		this.deviceEmail = deviceEmail;
	}

	public String getDeviceOwnerString() {
		return deviceOwnerString;
	}

	public void setDeviceOwnerString(final String selectedDeviceOwnerString) {
		this.deviceOwnerString = selectedDeviceOwnerString;
	}

	public boolean isWaitForEnrollment() {
		return waitForEnrollment;
	}

	public void setWaitForEnrollment(final boolean waitForEnrollment) {
		this.waitForEnrollment = waitForEnrollment;
	}

	/**
	 * Equals the highest page number, ERROR_PAGE (8).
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
	 * Both values double as the choice items and the strings compared in
	 * switchWizardStateDevicePage.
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

	public int getAfwPage() {
		return AFW_PAGE;
	}

	public int getCreateAfwUserPage() {
		return CREATE_AFW_USER_PAGE;
	}

	/**
	 * Read by the view to know whether the token phase of polling is active.
	 */
	public boolean isStartTransitionCheckerPoll() {
		return startTransitionCheckerPoll;
	}

	public void setStartTransitionCheckerPoll(final boolean startTransitionCheckerPoll) {
		this.startTransitionCheckerPoll = startTransitionCheckerPoll;
	}

	/**
	 * True after polling for the token ends, on success or failure alike.
	 */
	public boolean isEnrollmentTransitionReady() {
		return enrollmentTransitionReady;
	}

	public void setEnrollmentTransitionReady(final boolean enrollmentTransitionReady) {
		this.enrollmentTransitionReady = enrollmentTransitionReady;
	}

	public String getWindowsEmail() {
		return windowsEmail;
	}

	public void setWindowsEmail(final String wpEmail) {
		this.windowsEmail = wpEmail;
	}

	public String getWindowsPassword() {
		return windowsPassword;
	}

	public void setWindowsPassword(final String wpPassword) {
		this.windowsPassword = wpPassword;
	}

	public String getWindowsUser() {
		return windowsUser;
	}

	public void setWindowsUser(final String wpUser) {
		this.windowsUser = wpUser;
	}

	public String getWindowsServer() {
		return windowsServer;
	}

	public void setWindowsServer(final String wpServer) {
		this.windowsServer = wpServer;
	}

	public String getWindowsDomain() {
		return windowsDomain;
	}

	public void setWindowsDomain(final String wpDomain) {
		this.windowsDomain = wpDomain;
	}

	/**
	 * False only for fixed ownership presets, in which case the view can show the choice without
	 * letting it change.
	 */
	public boolean isOwnerShipEnabled() {
		return ownerShipEnabled;
	}

	public boolean isReconfigure() {
		return reconfigure;
	}

	public void setReconfigure(final boolean reconfigure) {
		this.reconfigure = reconfigure;
	}

	/**
	 * Number of the user's devices at the last refresh; the base for the device name suffix.
	 */
	public int getDeviceCount() {
		return deviceCount;
	}

	public void setDeviceCount(final int deviceCount) {
		this.deviceCount = deviceCount;
	}

	public boolean isRenderPostAgreement() {
		return renderPostAgreement;
	}

	public void setRenderPostAgreement(final boolean renderPostAgreement) {
		this.renderPostAgreement = renderPostAgreement;
	}

	public boolean isRenderAgreement() {
		return renderAgreement;
	}

	public void setRenderAgreement(final boolean renderAgreement) {
		this.renderAgreement = renderAgreement;
	}

	public boolean isRenderPlatformSelect() {
		return renderPlatformSelect;
	}

	public void setRenderPlatformSelect(final boolean renderPlatformSelect) {
		this.renderPlatformSelect = renderPlatformSelect;
	}

	/**
	 * Names of the non-enroll tasks of the started bundle for display; the same list is appended
	 * to on each start.
	 */
	public List<String> getPendingJobs() {
		return pendingJobs;
	}

	public void setPendingJobs(List<String> pendingJobs) {
		this.pendingJobs = pendingJobs;
	}

	/**
	 * 2 seconds until the token is found, 5 seconds afterwards.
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
	 * Native iOS client URL for iOS, the general app link for other platforms; set when the token
	 * is ready.
	 */
	public String getAppLink() {
		return appLink;
	}

	public void setAppLink(String appLink) {
		this.appLink = appLink;
	}

	public boolean isMobile() {
		return isMobile;
	}

	public void setMobile(boolean isMobile) {
		this.isMobile = isMobile;
	}

	/**
	 * True when onNext passed the device page on its own because the email was known and ownership
	 * fixed.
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

	public boolean isRenderInstallAppInstructions() {
		return renderInstallAppInstructions;
	}

	public String getNewAfwUserPassword() {
		return newAfwUserPassword;
	}

	public void setNewAfwUserPassword(String newAfwUserPassword) {
		this.newAfwUserPassword = newAfwUserPassword;
	}

	public String getNewAfwUserPasswordConfirm() {
		return newAfwUserPasswordConfirm;
	}

	public void setNewAfwUserPasswordConfirm(String newAfwUserPasswordConfirm) {
		this.newAfwUserPasswordConfirm = newAfwUserPasswordConfirm;
	}

	public String getNewAfwUserEmail() {
		return newAfwUserEmail;
	}

	public void setNewAfwUserEmail(String newAfwUserEmail) {
		this.newAfwUserEmail = newAfwUserEmail;
	}

	public String getNewAfwUserFirstName() {
		return newAfwUserFirstName;
	}

	public void setNewAfwUserFirstName(String newAfwUserFirstName) {
		this.newAfwUserFirstName = newAfwUserFirstName;
	}

	public String getNewAfwUserLastName() {
		return newAfwUserLastName;
	}

	public void setNewAfwUserLastName(String newAfwUserLastName) {
		this.newAfwUserLastName = newAfwUserLastName;
	}

	public boolean isEnrollAfw() {
		return enrollAfw;
	}

	public void setEnrollAfw(boolean enrollAfw) {
		this.enrollAfw = enrollAfw;
	}

	public String getAfwManagedDomain() {
		return afwManagedDomain;
	}

	public boolean isWaitForAfwCustomerEnrollment() {
		return waitForAfwCustomerEnrollment;
	}

	public void setWaitForAfwCustomerEnrollment(boolean waitForAfwCustomerEnrollment) {
		this.waitForAfwCustomerEnrollment = waitForAfwCustomerEnrollment;
	}

	/**
	 * Static, so it returns the constant AFW interval, unlike getAfwPollInterval.
	 */
	public static int getAfwPollIntervalWaitForCompleted() {
		return AFW_POLL_INTERVAL_WAIT_FOR_COMPLETED;
	}

	public int getAfwPollInterval() {
		return afwPollInterval;
	}

	public void setAfwPollInterval(int afwPollInterval) {
		this.afwPollInterval = afwPollInterval;
	}

	public boolean isAfwEnrollmentInProgress() {
		return afwEnrollmentInProgress;
	}

	public void setAfwEnrollmentInProgress(boolean afwEnrollmentInProgress) {
		this.afwEnrollmentInProgress = afwEnrollmentInProgress;
	}

	public boolean isAfwPollStart() {
		return afwPollStart;
	}

	public void setAfwPollStart(boolean afwPollStart) {
		this.afwPollStart = afwPollStart;
	}

	public String getAfwUserId() {
		return afwUserId;
	}

	public void setAfwUserId(String afwUserId) {
		this.afwUserId = afwUserId;
	}

	public String getAppLinkUwp() {
		return appLinkUwp;
	}

	public void setAppLinkUwp(String appLinkUwp) {
	}

	public String getWindowsPpkgLink() {
		return windowsPpkgLink;
	}

	public boolean isAfwManagedGoogleDomainConfigured() {
		return afwManagedGoogleDomainConfigured;
	}

	public void setAfwManagedGoogleDomainConfigured(boolean afwManagedGoogleDomainConfigured) {
		this.afwManagedGoogleDomainConfigured = afwManagedGoogleDomainConfigured;
	}

	public boolean isAfwManagedGoogleDomainEnrollment() {
		return afwManagedGoogleDomainEnrollment;
	}

	public void setAfwManagedGoogleDomainEnrollment(boolean afwManagedGoogleDomainEnrollment) {
		this.afwManagedGoogleDomainEnrollment = afwManagedGoogleDomainEnrollment;
	}

	public String getAfwUserEmail() {
		return afwUserEmail;
	}

	public void setAfwUserEmail(String afwUserEmail) {
		this.afwUserEmail = afwUserEmail;
	}

	/**
	 * Starts true and takes the value from the last enroll transition recorded, on start or on
	 * resume.
	 */
	public boolean isDalvavioContainerOnlyEnrollment() {
		return dalvavioContainerOnlyEnrollment;
	}

	public void setDalvavioContainerOnlyEnrollment(boolean dalvavioContainerOnlyEnrollment) {
		this.dalvavioContainerOnlyEnrollment = dalvavioContainerOnlyEnrollment;
	}
}
