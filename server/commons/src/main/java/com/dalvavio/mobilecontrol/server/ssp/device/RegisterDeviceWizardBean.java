/*
 * Runs a JSF self-service wizard in which a logged-in user registers a new device, or reconfigures
 * an existing one, for enrollment. The integer wizardState selects the page. init() sets the
 * starting page from customer settings and the request. onNext() and onBack() move between the
 * page constants. The device page picks a task bundle from the SSP config by platform and
 * ownership, then either detours through the AFW pages to find or create a user in the managed
 * Google domain, or goes straight to createDeviceAndStartTaskBundle(). Once the device exists,
 * onPollWaitForTransition() runs in two phases, guarded by startTransitionCheckerPoll and then
 * waitForEnrollment. The first phase reads the enrollment transition until a token and app links
 * can be shown. The second moves the wizard to the success or error page. The state shared across
 * these calls includes the platform flags, selectedPlatform, selectedDeviceOwner and the
 * transition ids.
 */
package com.dalvavio.mobilecontrol.server.ssp.device;

import com.google.api.services.admin.directory.model.User;
import com.dalvavio.mobilecontrol.server.commons.afw.AFWOperationFailedException;
import com.dalvavio.mobilecontrol.server.commons.afw.AFWUtils;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.EnrollmentHandlingService;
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
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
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
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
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
import com.dalvavio.mobilecontrol.server.session.service.managedobject.winphoneprofile.WinPhoneProfileService;
import com.dalvavio.mobilecontrol.server.session.service.transition.TransitionService;
import com.dalvavio.mobilecontrol.server.session.service.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.ssp.enrollment.EnrollmentUrlFactoryBean;
import com.dalvavio.mobilecontrol.server.ssp.util.BrowserDetection;
import com.dalvavio.mobilecontrol.server.ssp.util.SspUserBean;
import com.dalvavio.mobilecontrol.server.ssp.util.Utilities;

import java.io.ByteArrayInputStream;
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
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

/**
 * View-scoped CDI bean that holds all wizard state for one view, so the poll and button requests
 * of the same page see the fields set by earlier requests. It implements Serializable because the
 * view scope keeps it between those requests.
 */
@Named("registerDeviceWizardBean")
@ViewScoped
public class RegisterDeviceWizardBean implements Serializable {

	private static final long serialVersionUID = -992229693822711406L;
	private static final Logger LOGGER = Logger.getLogger(RegisterDeviceWizardBean.class);

    /**
     * An EJB that queries the LDAP servers
     */
    @Inject
    private LdapLookupService    ldapService;

	/**
	 * EJB that provides the mobile configuration for enrollment
	 */
	@Inject private EnrollmentHandlingService enrollmentHandlingService;
    /**
     * Scripts to activate the tab for mobile or pc view.
     */
    private static final String ACTIVE_TAB_SCRIPT_MOBILE = "activeTab('mobile')";
    private static final String ACTIVE_TAB_SCRIPT_PC = "activeTab('pc')";

    /**
     * Prefix for the info log written after an enrollment or task bundle has been started; the
     * device is appended to it.
     */
    private static final String SUCCESSFUL_ENROLLMENT_FOR = "successfully started enrollment for ";
    /**
     * Client id of the wizard form. Poll handlers re-render it through RequestContext.update, and
     * it also prefixes DEVICE_OWNERSHIP_SELECTION_ID.
     */
    protected static final String WIZARD_FORM_ID = "wizardForm";

    // additional constants
    private static int POLL_INTERVAL_WAIT_FOR_READY = 2;
    /**
     * init() starts pollInterval at POLL_INTERVAL_WAIT_FOR_READY (2). prepareEnrollmentInformation
     * raises it to this value (5) once the enrollment token is known, so the page polls less often
     * while it waits for the device to finish.
     */
    private static int POLL_INTERVAL_WAIT_FOR_COMPLETED = 5;
    /**
     * Only copied into afwPollInterval by init(); nothing else in this bean changes it, so the AFW
     * poll interval stays 1 unless the view calls the setter.
     */
    private static final int AFW_POLL_INTERVAL_WAIT_FOR_COMPLETED = 1;

    /**
     * Member declaration
     */
    private int wizardState;
    /**
     * Must be true for the agreement page to advance. onBack() resets it to false whenever it
     * lands on the agreement page, so the user has to tick it again.
     */
    private boolean agreementCheckboxState;

    /**
     * Bound to the platform selection. When several flags are true, switchWizardStatePlatformPage
     * takes the first one in the order android, iOS, macOS, Windows phone, Windows desktop.
     */
    private boolean selectedAndroid;
    private boolean selectedIos;
    private boolean selectedMacOs;
    private boolean selectedWindowsphone;
    private boolean selectedWindowsdesktop;
    /**
     * Set to true by init() and only exposed through accessors otherwise; none of the wizard steps
     * read it.
     */
    private boolean selectedDesktop;
    /**
     * init() sets this to false; like selectedDesktop, it is only read and written through
     * accessors.
     */
    private boolean selectedMobile;

    /**
     * Second polling phase: once the enrollment token has been shown, onPollWaitForTransition
     * calls checkEnrollmentState while this is true. It is cleared on the success page and on the
     * error page.
     */
    protected boolean waitForEnrollment;
    /**
     * First polling phase: while true, each poll calls waitForEnrollmentTransitionToBeReady, and
     * this check wins over waitForEnrollment. It goes false once the token is found, when the
     * start fails, or on error.
     */
    protected boolean startTransitionCheckerPoll;

    /**
     * Set to true both when the token is found and when the enrollment fails. It marks the end of
     * the wait for readiness, not a successful enrollment.
     */
    private boolean enrollmentTransitionReady;
    /**
     * True only for NO_PRESELECT and the two *_PRESELECTED ownership settings. With a fixed
     * setting the user cannot change ownership, and the platform page may then skip the device
     * page.
     */
    private boolean ownerShipEnabled;

    /**
     * True only when the SSP config enables the post-install text and the customer property
     * ssp.postinstallmessage is not blank.
     */
    private boolean renderPostAgreement;
    /**
     * Drives onBack(): from the platform position it jumps to the agreement page only when the
     * agreement is shown and platform selection is hidden.
     */
    private boolean renderAgreement;
    /**
     * After init() this is false exactly when one of the five platforms is enabled, or when the
     * wizard reconfigures a device. With none enabled or several enabled it stays true.
     */
    private boolean renderPlatformSelect;

    /**
     * Names of the non-enroll tasks of the started task bundle, appended by
     * startTaskbundleOrInstallProfile. Only init() creates the list, so names accumulate if a
     * bundle is started more than once in the same view.
     */
    protected List<String> pendingJobs;

    /**
     * Set when the platform page is left, by reconfiguration in init(), or by a resumed
     * enrollment. Device creation, task bundle lookup and the poll handlers all call equals on it,
     * so they run only after it has been set.
     */
    protected OsPlatform selectedPlatform;
    /**
     * Mapped from deviceOwnerString on the device page. If that string matches neither owner
     * constant, this field keeps its previous value and the task bundle lookups return null.
     */
    protected DeviceOwner selectedDeviceOwner;
    /**
     * Overwritten with the SSP user's email every time the platform page is left. It becomes the
     * device email and the starting point of the managed Google domain lookup.
     */
    protected String deviceEmail;
    /**
     * Holds DEVICE_OWNER_PRIVATE or DEVICE_OWNER_CORPORATE. init() preselects it from the customer
     * setting; with NO_PRESELECT it stays null, and the device page refuses to continue until the
     * user picks one.
     */
    private String deviceOwnerString;

    /**
     * Id of the enroll transition that the poll handlers read. It is null while a Windows phone
     * decommission is still pending.
     */
    protected Long enrollmentTransitionId;
    /**
     * Set only on the Windows phone path, when the device already has a decommission transition
     * that has not completely failed. While set, enrollment is started only after that
     * decommission finishes.
     */
    protected Long decommissionTransitionId;

    private String agreementText;
    private String postAgreementText;
    /**
     * Localized text shown on ERROR_PAGE. Every branch that sets wizardState to ERROR_PAGE also
     * sets it, except a failed lookup of the enrollment transition inside
     * prepareEnrollmentInformation, which also sets it.
     */
    private String errorMessage;

    /**
     * The Windows enrollment fields are empty until prepareEnrollmentInformation copies them from
     * the enrollment transition's properties and the customer settings, for Windows phone and
     * Windows desktop only.
     */
    private String windowsEmail;
    private String windowsPassword;
    private String windowsUser;
    private String windowsServer;
    private String windowsDomain;
    private String windowsPpkgLink;

    /**
     * Number of devices of the logged-in user, refreshed on entry and on the device page.
     * createOrReconfigureDevice uses it as the base of the numeric name suffix.
     */
    private int deviceCount;

    /**
     * Starts true. init() sets it to false when BooleanParser, with a default of true, does not
     * read the customer property ssp.showInstallAppInstruction as true.
     */
    private boolean renderInstallAppInstructions = true;

    // 0 is invalid
    public final static int WIZARD_STATES = 8;
    /**
     * Page numbers run from 1 to 8. onBack() steps backwards by decrementing, so the AGREEMENT to
     * ENROLL order matters: from DEVICE_PAGE (3) one step back is PLATFORM_PAGE (2).
     */
    public final static int AGREEMENT_PAGE = 1;
    public final static int PLATFORM_PAGE = 2;
    public final static int DEVICE_PAGE = 3;
    public final static int ENROLL_PAGE = 4;
    public final static int SUCCESS_PAGE = 5;
    /**
     * The two AFW pages sit after SUCCESS_PAGE in the numbering. onBack() therefore does not
     * decrement from them and sends both straight to DEVICE_PAGE.
     */
    public final static int AFW_PAGE = 6;
	public final static int CREATE_AFW_USER_PAGE = 7;
    /**
     * Terminal page. onNext() has no case for it, for ENROLL_PAGE or for SUCCESS_PAGE, so Next
     * does nothing there.
     */
    public final static int ERROR_PAGE = 8;

    /**
     * Values that deviceOwnerString is compared with on the device page. The view reads them
     * through getDeviceOwnerPrivate() and getDeviceOwnerCorporate().
     */
    private static String DEVICE_OWNER_PRIVATE = "private";
    private static String DEVICE_OWNER_CORPORATE = "corporate";
    /**
     * Resolves to "wizardForm:selectOwnership". The device page looks up this component and gives
     * it a red border when no ownership was chosen.
     */
    private static String DEVICE_OWNERSHIP_SELECTION_ID = WIZARD_FORM_ID + ":selectOwnership";

    /**
     * True when the wizard was opened for an existing device. createOrReconfigureDevice then loads
     * that device, keeping its name, instead of creating a new one.
     */
    private boolean reconfigure;
	/**
	 * Id of the device being reconfigured. It is also the device that gets enrolled once a pending
	 * Windows decommission completes.
	 */
	protected Long reconfigureDeviceId;
	/**
	 * Poll interval exposed to the view. It moves from POLL_INTERVAL_WAIT_FOR_READY to
	 * POLL_INTERVAL_WAIT_FOR_COMPLETED once the enrollment token is known.
	 */
	private int pollInterval;

    // app links
    private String configureAppLink;
    /**
     * Set only for iOS and Android once the enrollment token is known.
     */
    private String appLink;
	/**
	 * Set only for macOS from the transition's enrollmentToken property.
	 */
	private String macOsEnrollmentToken;
    
    // Universal Windows SMC link
    private String appLinkUwp;

    // mobileview | pc view
    protected boolean isMobile;
    /**
     * Set to true after the platform page has moved on past the device page by itself, which
     * happens when the email is known and ownership is fixed.
     */
    private boolean skipDeviceInfo;

	//Android for Work properties
	protected String newAfwUserEmail;
	/**
	 * Prefilled from the SSP user's first name when a new managed-domain user has to be created.
	 */
	private String newAfwUserFirstName;
	/**
	 * Prefilled from the SSP user's last name when a new managed-domain user has to be created.
	 */
	private String newAfwUserLastName;
	/**
	 * Read from the customer property android.afw.domain when the device page picks an AFW task
	 * bundle. It is the domain in which the Google user is searched for or created.
	 */
	protected String afwManagedDomain;
	/**
	 * Google user id, set once the user is found or created. It is stored on the device's user as
	 * property google_user_id.
	 */
	private String afwUserId;
	/**
	 * Primary email of the found or created Google user. It is stored as
	 * google_user_primary_email.
	 */
	protected String afwUserEmail;
	/**
	 * Taken from the task bundle property afwDeviceOwnerEnrollment, or, when an enrollment is
	 * resumed, from the enroll transition.
	 */
	protected boolean afwDeviceOwner;

	/**
	 * Checked for complexity against the customer's password policy and compared with the
	 * confirmation before the user is created.
	 */
	private String newAfwUserPassword;

	private String newAfwUserPasswordConfirm;

	/**
	 * indicates whether the enrollment is done via Android for Work
	 */
	private boolean enrollAfw;
	private boolean waitForAfwCustomerEnrollment;
	private boolean afwEnrollmentInProgress;
	/**
	 * init() sets this and afwEnrollmentInProgress to false; afterwards only the view changes
	 * them, through the setters.
	 */
	private boolean afwPollStart;
	private int afwPollInterval;
	/**
	 * Both managed-domain flags are set on the AFW info page. The enrollment flag is also passed
	 * to the task bundle wizard, and it decides whether google_user_primary_email is written for
	 * an internal user.
	 */
	private boolean afwManagedGoogleDomainConfigured;
	private boolean afwManagedGoogleDomainEnrollment;

	/**
	 * Captured in handleRequestProcessing and read by prepareResumingConfigurationProcess for the
	 * resume parameters.
	 */
	private HttpServletRequest request;

	/**
	 * Starts true and is overwritten from the enroll transition each time one is found.
	 */
	private boolean dalvavioContainerOnlyEnrollment = true;
	/**
	 * Customer-specific server URL resolved in init() from the property core.ServerFqdn. The macOS
	 * enrollment links are built from it.
	 */
	String customerFqdn;
    /**
     * Starts equal to isMobile, which comes from the User-Agent header; after that only the view
     * changes it.
     */
    protected boolean mobileViewSelected;

	/**
	 * Fired by getExternalLdapUserData when the LDAP lookup fails. The event carries a random id
	 * that is also written into the error log line, so the two can be matched.
	 */
	@Inject
	protected Event<ErrorEvent> errorEvents;

	/*
	 * EJBs
	 */
	@Inject private DeviceService deviceService;
	@Inject private DeviceGroupService deviceGroupService;
	@Inject private InternalUserService internalUserService;

	@Inject private SessionInformation sessionInfo;
	@Inject private CustomerService customerService;
	@Inject private MdmSystemConfiguration mdmSystemConfiguration;
    @Inject private TransitionService transitionService;
    @Inject private TaskBundleWizard taskBundleWizard;
	@Inject private TaskBundleService taskBundleService;
	@Inject private WinPhoneProfileService wpProfileService;
	@Inject private SspUserBean sspUserBean;

	@Inject private EnrollmentUrlFactoryBean enrollmentUrlFactoryBean;

	@Inject private AndroidForWorkService afwService;
	@Inject private UserDAO userDao;


	/**
	 * Runs once per view. It loads the customer, finds out whether the browser is mobile, works
	 * out which pages to show and preselects platform and ownership. It switches to
	 * reconfiguration when sspUserBean asks for it, may move on past pages that need no input, and
	 * finally checks the request for a resumed enrollment.
	 */
	@PostConstruct()
	public void init() {
		LOGGER.debug("init()");
		// Loaded with its properties, because the FQDN, agreement texts, ownership preselection
		// and install-instruction flag below are all customer properties.
		Customer thisCustomer = customerService.get(sessionInfo.getCurrentCustomerId(), Customer_.customerProperties);
		customerFqdn=mdmSystemConfiguration.getCustomerizedServerUrl(thisCustomer.getPropertyValue("core.ServerFqdn"));
		String userAgent = FacesContext.getCurrentInstance().getExternalContext().getRequestHeaderMap().get("User-Agent");
		// Decides whether prepareEnrollmentInformation activates the mobile or the PC tab script.
		isMobile = BrowserDetection.isMobile(userAgent);
		pendingJobs = new ArrayList<String>();
		pollInterval = POLL_INTERVAL_WAIT_FOR_READY;
		afwPollInterval = AFW_POLL_INTERVAL_WAIT_FOR_COMPLETED;
		afwPollStart = false;
		afwEnrollmentInProgress = false;

		mobileViewSelected=isMobile;
		// The factory bean is emptied before this wizard fills it with a new transition's token,
		// email and enrollment type.
		this.enrollmentUrlFactoryBean.clear();

		// Each of the five clauses below is true only when exactly that platform is enabled and
		// the other four are not. After the negation, renderPlatformSelect is false only when one
		// platform is enabled. Example: only iOS enabled makes the second clause true, so the
		// result is false and no platform page is shown. Android and iOS both enabled leaves every
		// clause false, so the result is true.
		renderPlatformSelect = false;
		renderPlatformSelect |= sspUserBean.isAndroidEnabled()
			&&  !sspUserBean.isIosEnabled()
			&&  !sspUserBean.isMacOsEnabled()
			&&  !sspUserBean.isWindowsphoneEnabled()
			&&  !sspUserBean.isWindowsdesktopEnabled()
		;
		renderPlatformSelect |= !sspUserBean.isAndroidEnabled()
				&&  sspUserBean.isIosEnabled()
				&&  !sspUserBean.isMacOsEnabled()
				&&  !sspUserBean.isWindowsphoneEnabled()
				&&  !sspUserBean.isWindowsdesktopEnabled()
		;
		renderPlatformSelect |= !sspUserBean.isAndroidEnabled()
				&&  !sspUserBean.isIosEnabled()
				&&  sspUserBean.isMacOsEnabled()
				&&  !sspUserBean.isWindowsphoneEnabled()
				&&  !sspUserBean.isWindowsdesktopEnabled()
		;
		renderPlatformSelect |= !sspUserBean.isAndroidEnabled()
				&&  !sspUserBean.isIosEnabled()
				&&  !sspUserBean.isMacOsEnabled()
				&&  sspUserBean.isWindowsphoneEnabled()
				&&  !sspUserBean.isWindowsdesktopEnabled();
		renderPlatformSelect |= !sspUserBean.isAndroidEnabled()
				&&  !sspUserBean.isIosEnabled()
				&&  !sspUserBean.isMacOsEnabled()
				&&  !sspUserBean.isWindowsphoneEnabled()
				&&  sspUserBean.isWindowsdesktopEnabled();
		renderPlatformSelect = !renderPlatformSelect;

		// With one platform enabled, the flags are copied from the enabled settings, so the only
		// true flag is that platform's, ready for switchWizardStatePlatformPage.
		if  (!renderPlatformSelect)
		{
			selectedAndroid = sspUserBean.isAndroidEnabled();
			selectedIos = sspUserBean.isIosEnabled();
			selectedMacOs = sspUserBean.isMacOsEnabled();
			selectedWindowsphone = sspUserBean.isWindowsphoneEnabled();
			selectedWindowsdesktop = sspUserBean.isWindowsdesktopEnabled();
		}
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
		windowsPpkgLink = null;

		agreementText = thisCustomer.getPropertyValue("ssp.agreementtext");

		// The agreement page is shown only when the SSP config enables it and the customer's
		// agreement text is not blank; otherwise the wizard starts on the platform page.
		if (sspUserBean.getCurrentSspConfig().isEnableAgreement() && StringUtils.isNotBlank(agreementText)) {
			wizardState = AGREEMENT_PAGE;
			this.renderAgreement = true;
		} else {
			wizardState = PLATFORM_PAGE;
			this.renderAgreement = false;
		}
		this.postAgreementText = thisCustomer.getPropertyValue("ssp.postinstallmessage");
		renderPostAgreement = sspUserBean.getCurrentSspConfig().isEnablePostInstallText()
				&& StringUtils.isNotBlank(postAgreementText);

		// Counted now so that the name suffix is correct even when the wizard moves on past the
		// device page during init().
		refreshDeviceCount();

		// Corporate preselections map to "corporate" and employee preselections to "private".
		// NO_PRESELECT leaves deviceOwnerString null, so the user has to choose on the device
		// page.
		final SspPreselectedOwnership sdo = CustomerUtils.getSspDeviceOwnershipPreselect(thisCustomer);
		if (sdo.equals(SspPreselectedOwnership.CORPORATE_PRESELECTED)
				|| sdo.equals(SspPreselectedOwnership.CORPORATE_FIXED)) {
			deviceOwnerString = DEVICE_OWNER_CORPORATE;
		} else if (sdo.equals(SspPreselectedOwnership.EMPLOYEE_FIXED)
				|| sdo.equals(SspPreselectedOwnership.EMPLOYEE_PRESELECTED)) {
			deviceOwnerString = DEVICE_OWNER_PRIVATE;
		}
		// Ownership can be changed unless the setting is one of the *_FIXED values.
		ownerShipEnabled = sdo.equals(SspPreselectedOwnership.NO_PRESELECT)
				|| sdo.equals(SspPreselectedOwnership.CORPORATE_PRESELECTED)
				|| sdo.equals(SspPreselectedOwnership.EMPLOYEE_PRESELECTED);

		// set look for a valid reconfigure state
		if (sspUserBean.isReconfigureDevice()) {
			// When reconfiguring, the platform comes from the existing device's OS. Platform
			// selection is turned off and the wizard goes to the device page. If the OS matches
			// none of the five checks, selectedPlatform keeps its earlier value.
			reconfigure = true;
			reconfigureDeviceId = sspUserBean.getDeviceIdForWizard();
			Device tempDevice = deviceService.get(reconfigureDeviceId, false, false, false);
			if (tempDevice.getOs().isAndroidPlatform()) {
				selectedAndroid = true;
				selectedWindowsphone = false;
				selectedIos = false;
				selectedMacOs = false;
				selectedWindowsdesktop = false;
				selectedPlatform = OsPlatform.android;
			} else if (tempDevice.getOs().isIosPlatform()) {
				selectedIos = true;
				selectedMacOs = false;
				selectedAndroid = false;
				selectedWindowsphone = false;
				selectedWindowsdesktop = false;
				selectedPlatform = OsPlatform.ios;
			} else if (tempDevice.getOs().isMacOsPlatform()) {
				selectedMacOs = true;
				selectedAndroid = false;
				selectedIos = false;
				selectedWindowsphone = false;
				selectedWindowsdesktop = false;
				selectedPlatform = OsPlatform.macos;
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
		// The wizard moves on past the platform step when there is nothing to choose or accept, or
		// when it is reconfiguring. sspUserBean.isReconfigureDevice() is still true here because
		// it is reset only below.
		if ((renderPlatformSelect == false && renderAgreement == false)|| sspUserBean.isReconfigureDevice()) {
			switchWizardStatePlatformPage();
		}

		// isValueTrueOrDefault with default true: only a value that does not read as true hides
		// the install instructions.
		if (!BooleanParser.isValueTrueOrDefault(thisCustomer.getPropertyValue("ssp.showInstallAppInstruction"), true)) {
			renderInstallAppInstructions = false;
		}

		// set back state variables for reconfigure
		sspUserBean.setDeviceIdForWizard(null);
		// The reconfigure request is cleared on the shared sspUserBean after it has been read, so
		// the next time the wizard opens it starts a new registration. This must stay after the
		// check at the auto-advance step, which still reads it.
		sspUserBean.setReconfigureDevice(false);
		// Runs last so that a resumed enrollment can overwrite the page and platform chosen above.
		handleRequestProcessing();
	}

	/**
	 * Keeps the current servlet request for the resume helpers. Boolean.parseBoolean is true only
	 * for the text "true", ignoring case, so a missing or different resumeEnrollment parameter
	 * leaves the wizard as init() set it up.
	 */
	protected void handleRequestProcessing(){
		FacesContext context = FacesContext.getCurrentInstance();
		request = (HttpServletRequest) context.getExternalContext().getRequest();
		if(Boolean.parseBoolean(request.getParameter("resumeEnrollment"))){
			prepareResumingConfigurationProcess();
		}
	}


	/**
	 * Resumes an enrollment from the request parameters state, deviceId and os. The state
	 * parameter is parsed with Integer.valueOf first, so a missing or non-numeric value throws
	 * NumberFormatException. The resume goes ahead only when all three parameters are non-blank
	 * and state equals ENROLL_PAGE (4); otherwise only an error is logged.
	 */
	protected void prepareResumingConfigurationProcess(){
		LOGGER.debug("prepareContinuingEnrollmentProcess()");
		// Cleared so that nothing is treated as waiting for completion until
		// waitForEnrollmentTransitionToBeReady has found the token again.
		waitForEnrollment = false;
		wizardState = Integer.valueOf(request.getParameter("state"));
		String deviceId = request
				.getParameter("deviceId");
		String os = request
				.getParameter("os");
		String resumeEnrollment = request.getParameter("resumeEnrollment");
		if (isUrlParameterNotBlank(deviceId, os, resumeEnrollment)
				&& ENROLL_PAGE ==  wizardState) {
			prepareEnrollmentResumingConfigurationProcess(deviceId, os);
		} else {
			LOGGER.error("error occurred. No process resuming available");
		}
	}

	/**
	 * Non-blank here means StringUtils.isNotBlank, so null, empty and whitespace-only parameters
	 * all fail.
	 */
	protected boolean isUrlParameterNotBlank(String deviceId, String os,
			String resumeEnrollment) {
		return StringUtils.isNotBlank(deviceId) && StringUtils.isNotBlank(os)
				&& StringUtils.isNotBlank(resumeEnrollment);
	}

	/**
	 * Long.valueOf and OsPlatform.valueOf throw on a non-numeric id or an unknown platform name.
	 * The device must exist, be assigned to a user and belong to the logged-in user, and its
	 * platform must equal the requested one; otherwise the wizard falls back to DEVICE_PAGE
	 * without resuming.
	 */
	protected void prepareEnrollmentResumingConfigurationProcess(String deviceId,
			String os) {
		Long currentDeviceId = Long.valueOf(deviceId);
		OsPlatform currentOs = OsPlatform.valueOf(os);
		this.selectedPlatform = currentOs;
		Device device = deviceService.get(currentDeviceId, false, false, false);
		if (device == null || device.getUser() == null
				|| !Objects.equals(device.getUser().getUserId(), sessionInfo.getLoggedInUserId())) {
			LOGGER.error("error occurred. Device does not belong to the logged in user");
			wizardState = DEVICE_PAGE;
			return;
		}
		if(!device.getOs().getPlatform().equals(currentOs)){
			LOGGER.error("error occurred. OS of device does not match with delivered os");
			wizardState = DEVICE_PAGE;
			return;
		}
		// Only the flag of the resumed platform is set to true. The other flags keep the values
		// init() gave them.
		if (currentOs.equals(OsPlatform.android)) {
			this.selectedAndroid = true;
		} else if (currentOs.equals(OsPlatform.ios)) {
			this.selectedIos = true;
		} else if (currentOs.equals(OsPlatform.macos)) {
			this.selectedMacOs = true;
		} else if (currentOs.equals(OsPlatform.windowsdesktop)) {
			this.selectedWindowsdesktop = true;
		} else if (currentOs.equals(OsPlatform.windowsphone)) {
			this.selectedWindowsphone = true;
		} else {
			throw new IllegalArgumentException();

		}
		// Every enroll transition that has not completely failed overwrites the id and flags, so
		// the last matching transition in the list order wins.
		boolean afwProfileOwner=false;
		for (Transition transition : transitionService
				.listByDeviceIdWithProperties(currentDeviceId)) {
			if (transition.getTransitionType().equals(TransitionType.enroll)
					&& !transition.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
				this.enrollmentTransitionId = transition.getTransitionId();
				setDalvavioContainerOnlyEnrollment(TransitionUtils
						.isDalvavioContainerEnrollmentTransition(transition));
				afwDeviceOwner =TransitionUtils
						.isAfwDeviceOwnerEnrollmentTransition(transition);
				afwProfileOwner = TransitionUtils.isAfwProfileOwnerEnrollmentTransition(transition);
			}
		}
		// For an AFW device-owner or profile-owner enrollment, the AFW state is restored. With a
		// managed Google domain configured, the address shown again is read from the user property
		// google_user_primary_email.
		if(afwDeviceOwner || afwProfileOwner){
			enrollAfw = true;
			Customer customer = customerService.get(sessionInfo.getCurrentCustomerId(), Customer_.customerProperties);
			if(CustomerUtils.isAfwManagedGoogleDomainConfigured(customer)){
				afwManagedGoogleDomainEnrollment = true;
				newAfwUserEmail = userDao.getUserProperty(device.getUser().getUserId(),sessionInfo.getCurrentCustomerId(), "google_user_primary_email");
			}
		}
		// One readiness check is made right away. If the token is there, it switches the bean into
		// the second polling phase without waiting for a poll.
		waitForEnrollmentTransitionToBeReady();
	}

	protected void refreshDeviceCount() {
		LOGGER.debug("refreshDeviceCount()");
		// Counts the logged-in user's devices through DeviceService. The count feeds the name
		// suffix in createOrReconfigureDevice.
		deviceCount = deviceService.countDevicesOfUser(sessionInfo.getLoggedInUserId());
	}

	/**
	 * Without the ticked checkbox, an error message is attached to the component "checkBox" and
	 * the page stays. With it, the wizard goes to the platform page, or moves straight on through
	 * switchWizardStatePlatformPage when there is no platform to choose.
	 */
	protected void switchWizardStateAgreementPageMethod() {
		if (agreementCheckboxState) {
			if (renderPlatformSelect == false) {
				switchWizardStatePlatformPage();
			} else {
				wizardState = PLATFORM_PAGE;
			}
		} else {
			Utilities.addMessageToContext("checkBox", "accept_the_terms_error", FacesMessage.SEVERITY_ERROR);
		}
	}

    /**
     * Sets DEVICE_PAGE before anything else. That matters because the skip below calls onNext(),
     * which dispatches on wizardState and so runs the device page step in the same request.
     */
    protected void switchWizardStatePlatformPage() {
        wizardState = DEVICE_PAGE;
        if (selectedAndroid) {
            selectedPlatform = OsPlatform.android;
        } else if (selectedIos) {
            selectedPlatform = OsPlatform.ios;
        } else if (selectedMacOs) {
            selectedPlatform = OsPlatform.macos;
        } else if (selectedWindowsphone) {
            selectedPlatform = OsPlatform.windowsphone;
        } else if (selectedWindowsdesktop) {
			selectedPlatform = OsPlatform.windowsdesktop;
		}

        // skip the device info page if the email is known and ownership is fixed
		deviceEmail = sspUserBean.getEmailAddress();
        if (StringUtils.isNotBlank(deviceEmail) && !ownerShipEnabled) {
			onNext();
			skipDeviceInfo = true;
		}
	}

	/**
	 * Runs when Next is pressed on the AFW page. With a managed Google domain configured, the
	 * Google user is looked up or created first. Otherwise the device is created at once and the
	 * enroll page follows. An AFWOperationFailedException shows the enrollment error; any
	 * RuntimeException, including the IllegalStateException from device creation, shows the device
	 * creation error.
	 */
	protected void switchWizardStateAfwInfoPage() {
		if (enrollAfw) {
			Customer customer = customerService.get(
					sessionInfo.getCurrentCustomerId(),
					Customer_.customerProperties);
			try {
				if(CustomerUtils.isAfwManagedGoogleDomainConfigured(customer)){
					afwManagedGoogleDomainEnrollment = true;
					afwManagedGoogleDomainConfigured = true;
					handleAfwManagedDomainEnrollment();

				}else{
					afwManagedGoogleDomainEnrollment = false;
					afwManagedGoogleDomainConfigured = false;
					createDeviceAndStartTaskBundle();
					wizardState = ENROLL_PAGE;
				}
			} catch (AFWOperationFailedException e) {
				LOGGER.error("could not query afw google user", e);
				errorMessage = Utilities
						.getLocalizedMessage("enrollment_error");
				wizardState = ERROR_PAGE;
			} catch (RuntimeException e) {
				LOGGER.error("SSP device creation failed for " + sessionInfo.getLoggedInUserName() + "@" + sessionInfo.getLoggedInCustomerName(), e);
				errorMessage = Utilities.getLocalizedMessage("device_creation_general_error");
				wizardState = ERROR_PAGE;
			}

		} else {
			// Path for a wizard on AFW_PAGE without an AFW enrollment. Polling is armed before
			// creation and turned off again if creation throws.
			wizardState = ENROLL_PAGE;
			startTransitionCheckerPoll = true;

			try {
				createDeviceAndStartTaskBundle();
				// The client-side disableButtons() script runs only after the device was created
				// and its task bundle started.
				RequestContext.getCurrentInstance().execute("disableButtons();");
			} catch(Exception e) {
				LOGGER.error("SSP device creation failed for " + sessionInfo.getLoggedInUserName() + "@" + sessionInfo.getLoggedInCustomerName(), e);
				errorMessage = Utilities.getLocalizedMessage("device_creation_general_error");
				wizardState = ERROR_PAGE;
				startTransitionCheckerPoll = false;
			}
        }
	}

	/**
	 * Looks up the user in the managed Google domain. An address already in the domain is searched
	 * as it is. Any other address is rebuilt from the name that AFWUtils.getNameOfEmail derives
	 * from it, joined by "@" to afwManagedDomain, and searched in that form. Found: the id and
	 * primary email are stored and the device is created. Not found: CREATE_AFW_USER_PAGE opens,
	 * prefilled with the SSP user's names and the proposed address.
	 */
	protected void handleAfwManagedDomainEnrollment()
			throws AFWOperationFailedException {
		User afwUser;
		afwManagedGoogleDomainEnrollment = true;
		if(AFWUtils.isEmailInDomain(afwManagedDomain, deviceEmail)){
			afwUser = afwService.queryAfwUserByEmail(deviceEmail);
			if(afwUser != null){
				newAfwUserEmail = afwUser.getPrimaryEmail();
			}
		}else{
			newAfwUserEmail=AFWUtils.getNameOfEmail(deviceEmail);
			// A blank derived name means the address had no usable name part. The error page is
			// shown and no lookup is made.
			if(!StringUtils.isNotBlank(newAfwUserEmail)){
				LOGGER.error("Email address contains not allowed characters. Input is invalid.");
				errorMessage=Utilities.getLocalizedMessage("user_name_contains_not_allowed_chars",deviceEmail);
				wizardState = ERROR_PAGE;
				return;
			}
			newAfwUserEmail+="@"+ afwManagedDomain;
			LOGGER.debug("user \"" + deviceEmail + "\" is not registered for google managed domain \"" + afwManagedDomain + "\", try to search user with email \"" + newAfwUserEmail + "\"");
 			afwUser = afwService.queryAfwUserByEmail(newAfwUserEmail);
		}
		// The proposed address is computed again with the same in-domain rule, so the create page
		// offers the address that was just searched.
		if(afwUser == null){
				LOGGER.info("user \"" + deviceEmail + "\" is not registered for google managed domain \"" + afwManagedDomain + "\"");
				wizardState = CREATE_AFW_USER_PAGE;
                newAfwUserFirstName = sspUserBean.getFirstName();
                newAfwUserLastName = sspUserBean.getLastName();
				if(AFWUtils.isEmailInDomain(afwManagedDomain, deviceEmail)){
					newAfwUserEmail = deviceEmail;
				}else{
					newAfwUserEmail = AFWUtils.getNameOfEmail(deviceEmail) + "@" + afwManagedDomain;
				}
		}else{
			LOGGER.info("user \"" + newAfwUserEmail + "\" already registered for google managed domain \"" + afwManagedDomain+"\"");
			afwUserId = afwUser.getId();
			afwUserEmail = afwUser.getPrimaryEmail();
			wizardState = ENROLL_PAGE;
			startTransitionCheckerPoll = true;
			try {
				createDeviceAndStartTaskBundle();
				RequestContext.getCurrentInstance().execute("disableButtons();");
              } catch(Exception e) {
                LOGGER.error("SSP device creation failed for " + sessionInfo.getLoggedInUserName() + "@" + sessionInfo.getLoggedInCustomerName(), e);
                errorMessage = Utilities.getLocalizedMessage("device_creation_general_error");
                wizardState = ERROR_PAGE;
                startTransitionCheckerPoll = false;
              }
		}
	}

	/**
	 * create a new google managed domain user
	 */
	protected void switchWizardStateCreateAfwUser() {
		// Checks run in this order: the address must be in the managed domain, the fields must
		// pass validateAfwUserCredentials, and the password must equal its confirmation. Each
		// failure adds a global FacesMessage and returns, leaving the wizard on this page so the
		// user can correct the input.
		if (! AFWUtils.isEmailInDomain(afwManagedDomain, newAfwUserEmail)) {
			FacesContext.getCurrentInstance().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities
							.getLocalizedMessage("afw_email_domain_dont_match"), Utilities
							.getLocalizedMessage("afw_email_domain_dont_match")));
			return;
		}
		if(!validateAfwUserCredentials()){
			LOGGER.error("Validation failed for several reasons.");
			return;
		}
		if (! newAfwUserPassword.equals(newAfwUserPasswordConfirm)) {
			FacesContext.getCurrentInstance().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities
							.getLocalizedMessage("pwd_dont_match"), Utilities
							.getLocalizedMessage("pwd_dont_match")));
			return;
		}
		try {
			// The password is handed over as UTF-8 bytes, together with the SSP user's name and
			// email.
			User afwUser = afwService.createAfwUser(newAfwUserFirstName, newAfwUserLastName, newAfwUserEmail, org.apache.commons.codec.binary.StringUtils
					.getBytesUtf8(newAfwUserPassword),sspUserBean.getUserName(),sspUserBean.getEmailAddress());

			afwUserId = afwUser.getId();
			afwUserEmail = afwUser.getPrimaryEmail();
			LOGGER.info("user \"" +newAfwUserEmail+"\" successfully registered for google managed domain \""+afwManagedDomain+"\"");
			// From here on the steps match the existing-user path: polling is armed, the device is
			// created, and the buttons are disabled, or the error page is shown if creation
			// throws.
			wizardState = ENROLL_PAGE;
			startTransitionCheckerPoll = true;
			try {
				createDeviceAndStartTaskBundle();
				RequestContext.getCurrentInstance().execute("disableButtons();");
            } catch(Exception e) {
                LOGGER.error("SSP device creation failed for " + sessionInfo.getLoggedInUserName() + "@" + sessionInfo.getLoggedInCustomerName(), e);
                errorMessage = Utilities.getLocalizedMessage("device_creation_general_error");
                wizardState = ERROR_PAGE;
                startTransitionCheckerPoll = false;
              }

		} catch (AFWOperationFailedException e) {
			LOGGER.error("could not create afw google user", e);
			errorMessage = Utilities
					.getLocalizedMessage("enrollment_error");
			wizardState = ERROR_PAGE;
		}
	}

	/**
	 * validates user input for google credentials
	 *
	 * @return true if user input is valid
	 */
	protected boolean validateAfwUserCredentials() {
		// The first failing rule adds its message and returns false. The rules are: both names
		// non-blank, both accepted by AFWUtils.isNameValid, neither longer than 60 characters, an
		// address that splits into exactly two parts at "@", and a password that passes the
		// customer's complexity policy.
		if (StringUtils.isBlank(newAfwUserFirstName)
				|| StringUtils.isBlank(newAfwUserLastName)) {
			FacesContext.getCurrentInstance().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities
							.getLocalizedMessage("afw_user_first_last_name_is_empty"),
							Utilities
							.getLocalizedMessage("afw_user_first_last_name_is_empty")));
			return false;
		}
		if (!AFWUtils.isNameValid(newAfwUserFirstName)
				|| !AFWUtils.isNameValid(newAfwUserLastName)) {
			FacesContext.getCurrentInstance().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities
							.getLocalizedMessage("afw_user_first_last_name_contains_not_allowed_chars"),
							Utilities
							.getLocalizedMessage("afw_user_first_last_name_contains_not_allowed_chars")));
			return false;
		}
		if (newAfwUserFirstName.length() > 60 || newAfwUserLastName.length() > 60) {
			FacesContext.getCurrentInstance().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities
							.getLocalizedMessage("afw_user_first_last_name_too_large"),
							Utilities
							.getLocalizedMessage("afw_user_first_last_name_too_large")));
			return false;
		}

		// String.split drops trailing empty parts, so an address ending in "@" gives one part, and
		// "x@y@z" gives three; both are rejected.
		String [] userNameDomain = newAfwUserEmail.split("@");
		if(userNameDomain.length != 2){
			FacesContext.getCurrentInstance().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities
							.getLocalizedMessage("afw_user_credentials_validiation_failed"),
							Utilities
							.getLocalizedMessage("afw_user_credentials_validiation_failed")));
			return false;
		}
		try {
			// A PasswordTooWeakException is turned into the pwd_no_matching_policies message. The
			// exception itself is logged only at debug level.
			UserPasswordUtils.checkPasswordComplexity(newAfwUserPassword, customerService
					.get(sessionInfo.getCurrentCustomerId(),
							Customer_.customerProperties),null,false);
		} catch (PasswordTooWeakException e) {
			FacesContext.getCurrentInstance().addMessage(
					null,
					new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities
							.getLocalizedMessage("pwd_no_matching_policies"),
							Utilities
									.getLocalizedMessage("pwd_no_matching_policies")));
			LOGGER.info("Validation failed. Password is too weak.");
			LOGGER.debug(e);
			return false;
		}

		return true;
	}

    /**
     * With no ownership chosen, the selection component gets a red border and the page stays.
     * Otherwise the device count is refreshed and the task bundle for platform and owner is
     * loaded. An Android bundle with an enroll task and an AFW profile opens AFW_PAGE; any other
     * bundle, or none, leads to device creation and ENROLL_PAGE.
     */
    protected void switchWizardStateDevicePage() {
        // check if owner was set and data is OK
        if (StringUtils.isBlank(deviceOwnerString)) {
			FacesContext.getCurrentInstance().getViewRoot().findComponent(DEVICE_OWNERSHIP_SELECTION_ID).getAttributes().put("style", "border: 1px solid red");
			return;
		}

		refreshDeviceCount();

        // map the selected ownership to the device owner
        if (deviceOwnerString.equals(getDeviceOwnerPrivate())) {
            selectedDeviceOwner = DeviceOwner.employee;
        } else if (deviceOwnerString.equals(getDeviceOwnerCorporate())) {
            selectedDeviceOwner = DeviceOwner.corporate;
        }

        // getTaskBundleIdFromConfig has no branch for Windows phone and returns null for it, so
        // Windows phone devices always take the direct path.
        Long taskbundleId = getTaskBundleIdFromConfig(selectedPlatform, selectedDeviceOwner);
		TaskBundle tb = null;
		if(taskbundleId!=null){
			tb = taskBundleService.get(taskbundleId,false,false,TaskBundle_.taskBundleTasks, ManagedObject_.managedObjectProperties);
        }
        if (tb != null && isAfwTaskBundle(tb)) {
			// show next page and enroll user for afw
			enrollAfw = true;
			wizardState = AFW_PAGE;
			// The managed domain is read from the customer property android.afw.domain. Both the
			// AFW info page and the user creation page check addresses against it.
			afwManagedDomain = customerService.get(
					sessionInfo.getCurrentCustomerId(),
					Customer_.customerProperties).getPropertyValue(
					"android.afw.domain");
			// BooleanParser.isValueTrue on the bundle property afwDeviceOwnerEnrollment decides
			// whether this is a device-owner enrollment.
			afwDeviceOwner =  BooleanParser.isValueTrue(tb.getPropertyValue("afwDeviceOwnerEnrollment"));

		} else {
			enrollAfw = false;
			wizardState = ENROLL_PAGE;
			startTransitionCheckerPoll = true;

			try {
				// create device
				createDeviceAndStartTaskBundle();
				RequestContext.getCurrentInstance().execute("disableButtons();");
            } catch(Exception e) {
                LOGGER.error("SSP device creation failed for " + sessionInfo.getLoggedInUserName() + "@" + sessionInfo.getLoggedInCustomerName(), e);
                errorMessage = Utilities.getLocalizedMessage("device_creation_general_error");
                wizardState = ERROR_PAGE;
                startTransitionCheckerPoll = false;
              }
		}
	}

	/**
	 * Returns false for any platform other than Android. For Android it needs at least one enroll
	 * task and at least one task whose managed object is an AndroidProfile of either AFW
	 * configuration type. A bundle with only one of the two is not treated as AFW.
	 */
	protected boolean isAfwTaskBundle(TaskBundle tb) {
		boolean isEnrollmentTask = false;
		boolean isAfwProfile = false;
		if(!OsPlatform.android.equals(selectedPlatform)){
			return false;
		}
		for (TaskBundleTask task : tb.takeTaskBundleTasksList()) {
			if (TransitionType.enroll.equals(task.getTransitionType())) {
				isEnrollmentTask = true;
			} else if (task.getManagedObject() instanceof AndroidProfile
					&& (AndroidProfileType.ANDROID_FOR_WORK_CONFIGURATION
							.equals(((AndroidProfile) task.getManagedObject())
									.getAndroidProfileType())
							|| AndroidProfileType.ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION
									.equals(((AndroidProfile) task
											.getManagedObject())
											.getAndroidProfileType()))) {
				isAfwProfile = true;
			}
		}

		return isEnrollmentTask && isAfwProfile;
	}

	/**
	 * Dispatches the Next button on wizardState. For ENROLL_PAGE, SUCCESS_PAGE and ERROR_PAGE
	 * there is no case, so the state does not change. The page step methods may call
	 * createDeviceAndStartTaskBundle and change wizardState themselves.
	 */
	public String onNext() {
		LOGGER.debug("onNext()");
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
     * Both AFW pages go back to DEVICE_PAGE. Any other page steps back by one. Example: on
     * DEVICE_PAGE (3), with platform selection hidden and the agreement shown, the result 2
     * becomes AGREEMENT_PAGE (1). Math.max keeps the result at AGREEMENT_PAGE or above.
     */
    public String onBack() {
		LOGGER.debug("onBack()");
		if (wizardState == AFW_PAGE || wizardState == CREATE_AFW_USER_PAGE) {
			wizardState = DEVICE_PAGE;
		} else {
			wizardState--;
			if (wizardState == PLATFORM_PAGE
					&& renderPlatformSelect == false
					&& renderAgreement == true) {
				wizardState = AGREEMENT_PAGE;
			}
			wizardState = Math.max(wizardState, AGREEMENT_PAGE);
			if (wizardState == AGREEMENT_PAGE) {
				// Going back to the agreement page clears the checkbox, so the user has to accept
				// again before moving forward.
				agreementCheckboxState = false;
			}

		}
		return "";
	}

	/**
	 * Creates a new device and assigns it to the currently logged in user
	 */
	protected void createDeviceAndStartTaskBundle() {
		// Order of steps: build or load the device, attach its user, assign objects, save, refresh
		// the session's user, then start the bundle or profile. The user has to be attached before
		// the save so that it is saved with the device. Each save failure is logged and rethrown
		// as IllegalStateException, which every caller turns into the error page.
		LOGGER.debug("createDeviceAndStartTaskBundle()");

		Device newDevice = createOrReconfigureDevice();

		if (this.sspUserBean.isExternalUser()) {
			final LdapLookupResult ldapUserData = getExternalLdapUserData();
			// An external user is rebuilt from the LDAP entry of the logged-in DN. The LDAP email
			// is used for the device when it is not blank; otherwise the email from the wizard is
			// used.
			final ExternalUser externalUser = createExternalUserFromLdap(ldapUserData);
			if (StringUtils.isNotBlank(ldapUserData.getEmail())) {
				newDevice.setEmail(ldapUserData.getEmail());
			} else {
				newDevice.setEmail(deviceEmail);
			}
			newDevice.setUser(externalUser);
		} else {
			// internal user: assign to current user
			InternalUser internalUser = internalUserService.get(sessionInfo.getLoggedInUserId(),
					User_.userProperties);

			// The display name is reset to the login name on every run. The Google properties are
			// added only when an AFW user was found or created. The internal user is saved before
			// it is attached to the device.
			internalUser.setDisplayName(internalUser.getLoginName());
			if (StringUtils.isNotBlank(this.afwUserId)) {
				internalUser.setProperty(
						"google_user_id",
						afwUserId);
			}
			if(afwManagedGoogleDomainEnrollment) {
				internalUser.setProperty("google_user_primary_email", afwUserEmail);
			}
			newDevice.setEmail(deviceEmail);

			internalUserService.save(internalUser);
			newDevice.setUser(internalUser);
		}

		// Only Windows phone devices get objects assigned here; for other platforms the device's
		// assigned objects are left as they are.
		assignObjectsToDevice(newDevice);

		try {
			deviceService.save(newDevice);
		} catch (ExternalServiceIOException e) {
			LOGGER.error("Error occurred while saving device: "
					+ newDevice.getName() + ". " + e.getMessage());
			LOGGER.debug(e);
			throw new IllegalStateException("could not save device " + newDevice.getName(), e);
		} catch (OperationFailedException e) {
			LOGGER.error("Error occurred while saving device: "
					+ newDevice.getName() + ". " + e.getMessage());
			LOGGER.debug(e);
			throw new IllegalStateException("could not save device " + newDevice.getName(), e);
		} catch (NoMoreDevicesAllowedException e) {
			LOGGER.error("Error occurred while saving device: "
					+ newDevice.getName() + ". " + e.getMessage());
			LOGGER.debug(e);
			throw new IllegalStateException("could not save device " + newDevice.getName(), e);
		} catch (ExternalServicePreconditionException e) {
			LOGGER.error("Error occurred while saving device: "
					+ newDevice.getName() + ". " + e.getMessage());
			LOGGER.debug(e);
			throw new IllegalStateException("could not save device " + newDevice.getName(), e);
		}
		LOGGER.info("successfully saved device: " + newDevice);

		// refresh current user
        sspUserBean.refresh();
        // Both the SSP user bean and the session's logged-in user are refreshed after the save, so
        // their cached user data includes the new device and properties before the enrollment
        // starts.
        sessionInfo.refreshLoggedInUser();

		// startTransitionCheckerPoll follows whether the bundle or profile actually started, so a
		// failed start stops the readiness polling and is passed on to the caller.
		try {
			startTaskbundleOrInstallProfile(newDevice);
			startTransitionCheckerPoll = true;
		} catch (UnknownException e) {
			startTransitionCheckerPoll = false;
			LOGGER.error("Error occurred while starting a taskbundle or installing a profile. "
					+ e.getMessage());
			LOGGER.debug(e);
			throw new IllegalStateException(e);
		}
	}

    /**
     * A new device is named after the login name plus "_" and a number. The number starts at
     * deviceCount + 1 and goes up until no device of that name exists. Example: with deviceCount
     * 2, the suffix "_3" is tried first, and "_4" if a device with "_3" already exists. A
     * reconfigured device is loaded with its properties, compliance violations and assigned
     * objects and keeps its name.
     */
    protected Device createOrReconfigureDevice() {
        // device naming convention: user name + index
        boolean uniqueName = false;
        long suffixCounter = 0L;
        String suffixSeparator = "_";
        Device newDevice;

        if (reconfigure) {
            newDevice = deviceService.get(reconfigureDeviceId, true, false, false,
                    Device_.deviceProperties, Device_.complianceViolations, Device_.assignedObjects);
            LOGGER.info("reconfiguring " + newDevice);
        } else {
            LOGGER.info("creating new device for " + sessionInfo.getLoggedInUserName());
            newDevice = deviceService.create(selectedPlatform);
			while (!uniqueName) {
				suffixCounter++;
				List<Device> devices = deviceService.devicesOfUserAndName(sessionInfo.getLoggedInUserName() + suffixSeparator + (deviceCount + suffixCounter));
				uniqueName = devices.isEmpty();
			}
			String suffix = suffixSeparator  + (deviceCount + suffixCounter) ;
            newDevice.setName(sessionInfo.getLoggedInUserName() + suffix);
			newDevice.setDescription("");
		}
		// Both new and reconfigured devices get the chosen owner and the
		// self-provisioning-in-progress state.
		newDevice.setDeviceOwner(selectedDeviceOwner);
		newDevice.setSspState(SSPState.SELFPROVISIONING_INPROGRESS);
		// The device group comes from the SSP config per platform. The final else covers Windows
		// desktop and any platform not listed before it.
		if (selectedPlatform.equals(OsPlatform.android)) {
			newDevice.setDeviceGroup(deviceGroupService.get(sspUserBean.getCurrentSspConfig().getAndroidDeviceGroupId(), true));
		} else if (selectedPlatform.equals(OsPlatform.ios)) {
			newDevice.setDeviceGroup(deviceGroupService.get(sspUserBean.getCurrentSspConfig().getIosDeviceGroupId(), true));
		} else if (selectedPlatform.equals(OsPlatform.macos)) {
			newDevice.setDeviceGroup(deviceGroupService.get(sspUserBean.getCurrentSspConfig().getMacOsDeviceGroupId(), true));
		} else if (selectedPlatform.equals(OsPlatform.windowsphone)) {
			newDevice.setDeviceGroup(deviceGroupService.get(sspUserBean.getCurrentSspConfig().getWinPhoneDeviceGroupId(), true));
		} else {
			newDevice.setDeviceGroup(deviceGroupService.get(sspUserBean.getCurrentSspConfig().getWinDesktopDeviceGroupId(), true));
		}
		newDevice.setProperty("RCS_MCC", "MANUAL_HREF", DevicePropertyType.server);
		return newDevice;
	}

	/**
	 * For Windows phone only, every object already assigned to the device is replaced by one
	 * Windows phone profile, the corporate or personal one from the SSP config by ownership. If
	 * the owner is neither corporate nor employee, the new entry's profile stays unset.
	 */
	protected void assignObjectsToDevice(Device newDevice) {
		if (selectedPlatform.equals(OsPlatform.windowsphone)) {
			AssignedObject windowsAssignedProfile = new AssignedObject();
			Set<AssignedObject> assignedObjects = newDevice.getAssignedObjects();
			if (assignedObjects == null) {
				assignedObjects = new HashSet<AssignedObject>();
			}
			windowsAssignedProfile.setDevice(newDevice);
			if (DeviceOwner.corporate.equals(selectedDeviceOwner)) {
				windowsAssignedProfile.setAssigned(wpProfileService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(
						sspUserBean.getCurrentSspConfig().getWinPhoneProfileIdCorporate(), false, false));
			} else if (DeviceOwner.employee.equals(selectedDeviceOwner)) {
				windowsAssignedProfile.setAssigned(wpProfileService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(
						sspUserBean.getCurrentSspConfig().getWinPhoneProfileIdPersonal(), false, false));
			}
			windowsAssignedProfile.setManagedObjectType(ManagedObjectType.winphoneProfile);
			assignedObjects.clear();
			assignedObjects.add(windowsAssignedProfile);
			newDevice.setAssignedObjects(assignedObjects);
		}
	}

	/**
	 * Windows phone uses a direct enrollment instead of a task bundle. If the device already has a
	 * decommission transition that has not completely failed, enrollment is put off:
	 * enrollmentTransitionId becomes null and the polling code starts it after the decommission
	 * succeeds. Other platforms start the configured task bundle now, take the enroll task's
	 * transition id, and record the remaining task names as pending jobs.
	 */
	protected void startTaskbundleOrInstallProfile(final Device device) throws UnknownException {
		Long taskbundleId = null;
		if (selectedPlatform.equals(OsPlatform.windowsphone)) {
			this.decommissionTransitionId = null;
			// Each matching decommission transition overwrites the id, so the last one in the list
			// is the one the polling code waits for.
			for (final Transition trans : transitionService.list(device.getDeviceId())) {
				if (trans.getTransitionType().equals(TransitionType.decommission)
						&& !trans.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
					this.decommissionTransitionId = trans.getTransitionId();
				}
			}
			if (this.decommissionTransitionId == null) {
				// Enrollment starts immediately. The enroll transition it creates is then found by
				// listing the device's transitions again.
				deviceService.enrollDeviceNow(device.getDeviceId());
				for (final Transition trans : transitionService.list(device.getDeviceId())) {
					if (trans.getTransitionType().equals(TransitionType.enroll)
							&& !trans.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
						enrollmentTransitionId = trans.getTransitionId();
						final Transition transition = transitionService.get(enrollmentTransitionId, Transition_.transitionProperties);
						setDalvavioContainerOnlyEnrollment(TransitionUtils.isDalvavioContainerEnrollmentTransition(transition));
					}
				}
				LOGGER.info(SUCCESSFUL_ENROLLMENT_FOR + device);
			}else {
				this.enrollmentTransitionId = null;
			}

		} else {
			taskbundleId = getTaskBundleIdFromConfig(selectedPlatform, this.selectedDeviceOwner);
			// The bundle transition is scheduled with the current time. The managed-domain flag is
			// passed so the wizard can handle AFW enrollments in a managed Google domain.
			final TaskBundleTransition enrollmentBundle = taskBundleWizard.createTaskBundleTransitionForDevice(device.getDeviceId(), taskbundleId, new Date(), sessionInfo.getCurrentCustomerId(),
					sessionInfo.getLoggedInUserName(),sessionInfo.getTransitionCreator(),afwManagedGoogleDomainEnrollment);

			// get enrollmentTransitionId
			for (TaskBundleTransitionTask tbundletask : enrollmentBundle.getTasks()) {
				if (tbundletask.getAssociatedTransition().getTransitionType()
						.equals(TransitionType.enroll)) {
					this.enrollmentTransitionId = tbundletask
							.getAssociatedTransition().getTransitionId();
					setDalvavioContainerOnlyEnrollment(TransitionUtils
							.isDalvavioContainerEnrollmentTransition(tbundletask
									.getAssociatedTransition()));
				}
			}

			// The bundle is loaded again with its tasks; every task that is not the enroll task
			// becomes an entry in pendingJobs, shown as work still to come.
			final TaskBundle tb = taskBundleService.get(taskbundleId, false, false, TaskBundle_.taskBundleTasks);
			for (final TaskBundleTask tk : tb.takeTaskBundleTasksList()) {
				if (!TransitionType.enroll.equals(tk.getTransitionType())) {
					pendingJobs.add(tk.getName());
				}
			}
			LOGGER.info(SUCCESSFUL_ENROLLMENT_FOR + device);
		}
	}

	/**
	 * Returns null for Windows phone, which has no branch here, and for any owner that is neither
	 * corporate nor employee. The device page uses null to mean "not an AFW bundle".
	 */
	protected Long getTaskBundleIdFromConfig(final OsPlatform platform, final DeviceOwner deviceOwner) {
		Long taskbundleId = null;

		if (platform.equals(OsPlatform.android)) {
			taskbundleId = getAndroidTaskBundleIdFromConfig(deviceOwner);
		} else if (platform.equals(OsPlatform.ios)) {
			taskbundleId = getIosTaskBundleIdFromConfig(deviceOwner);
		} else if (platform.equals(OsPlatform.macos)) {
			taskbundleId = getMacOsTaskBundleIdFromConfig(deviceOwner);
		} else if (platform.equals(OsPlatform.windowsdesktop)) {
			taskbundleId = getWinDesktpOsTaskBundleIdFromConfig(deviceOwner);
		}
		return taskbundleId;
	}

	/**
	 * Corporate devices map to the corporate bundle id of the current SSP config, employee devices
	 * to the personal one, and anything else to null. The iOS, macOS and Windows desktop variants
	 * below follow the same rule.
	 */
	protected Long getAndroidTaskBundleIdFromConfig(final DeviceOwner deviceOwner){
		Long taskbundleId = null;
		if(DeviceOwner.corporate.equals(deviceOwner)) {
			taskbundleId = sspUserBean.getCurrentSspConfig().getAndroidTaskBundleIdCorporate();
		} else if(DeviceOwner.employee.equals(deviceOwner)) {
			taskbundleId = sspUserBean.getCurrentSspConfig().getAndroidTaskBundleIdPersonal();
		}
		return taskbundleId;
	}

	protected Long getIosTaskBundleIdFromConfig(final DeviceOwner deviceOwner){
		Long taskbundleId = null;
		if(DeviceOwner.corporate.equals(deviceOwner)) {
			taskbundleId  = sspUserBean.getCurrentSspConfig().getIosTaskBundleIdCorporate();
		} else if(DeviceOwner.employee.equals(deviceOwner)) {
			taskbundleId = sspUserBean.getCurrentSspConfig().getIosTaskBundleIdPersonal();
		}
		return taskbundleId;
	}

	protected Long getMacOsTaskBundleIdFromConfig(final DeviceOwner deviceOwner){
		Long taskbundleId = null;
		if(DeviceOwner.corporate.equals(deviceOwner)) {
			taskbundleId  = sspUserBean.getCurrentSspConfig().getMacOsTaskBundleIdCorporate();
		} else if(DeviceOwner.employee.equals(deviceOwner)) {
			taskbundleId = sspUserBean.getCurrentSspConfig().getMacOsTaskBundleIdPersonal();
		}
		return taskbundleId;
	}
	
	protected Long getWinDesktpOsTaskBundleIdFromConfig(final DeviceOwner deviceOwner){
		Long taskbundleId = null;
		if(DeviceOwner.corporate.equals(deviceOwner)) {
			taskbundleId  = sspUserBean.getCurrentSspConfig().getWinDesktopTaskBundleIdCorporate();
		} else if(DeviceOwner.employee.equals(deviceOwner)) {
			taskbundleId = sspUserBean.getCurrentSspConfig().getWinDesktopTaskBundleIdPersonal();
		}
		return taskbundleId;
	}

		/**
		 * create ExternalUser from data of an LdapLookupResult
		 */
		protected ExternalUser createExternalUserFromLdap(final LdapLookupResult ldapUserData) {
			// Null first and last names become empty strings. The email is copied from LDAP and
			// then replaced by an empty string when LDAP has none. Google user id and primary
			// email are added only when they are not blank.
			final ExternalUser user = new ExternalUser();
			user.setDistinguishedName(ldapUserData.getDistinguishedName());
			user.setDisplayName(ldapUserData.getUsername());
			user.setUserName(ldapUserData.getUsername());
			user.setGuid(ldapUserData.getGuid());
			user.setEmail(ldapUserData.getEmail());
			if (StringUtils.isNotBlank(this.afwUserId)) {
				user.setProperty("google_user_id",
						afwUserId);
			}
			if (StringUtils.isNotBlank(this.afwUserEmail)) {
				user.setProperty("google_user_primary_email",
						afwUserEmail);
			}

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
         * Called by each poll. The first phase runs while startTransitionCheckerPoll is true and
         * waits for the enrollment token; after that, waitForEnrollment drives the check for
         * completion. With both false, the poll does nothing.
         */
        public void onPollWaitForTransition() {
            if (this.startTransitionCheckerPoll) {
                waitForEnrollmentTransitionToBeReady();
            } else if (waitForEnrollment) {
                checkEnrollmentState();
            }
		}

		/**
		 * Only re-renders the wizard form so the view can show the AFW state again; no state in
		 * the bean changes.
		 */
		public void onAfwPollWaitForTransition() {
			RequestContext.getCurrentInstance().update(WIZARD_FORM_ID);
		}

        /**
         * A successful or skipped enroll transition opens the success page and stops polling. A
         * completely failed one throws an OperationFailedException into this method's own catch.
         * Any exception, including a failed lookup, opens the error page and stops polling. Any
         * other status leaves everything as it is, so the next poll checks again.
         */
        protected void checkEnrollmentState() {
            LOGGER.debug("checkEnrollmentState()");
            try {
                final Transition enrollmentTransition = transitionService.get(enrollmentTransitionId);

                if (enrollmentTransition.getTransitionType().equals(TransitionType.enroll)
                        && (enrollmentTransition.getStatus().equals(TransitionState.STATE_RESULT_SUCCESSFUL)
                        || enrollmentTransition.getStatus().equals(TransitionState.STATE_SKIPPED)
                )) {
                    LOGGER.info("enrollment successful for " + enrollmentTransition.getDevice());
                    wizardState = SUCCESS_PAGE;
                    waitForEnrollment = false;
                    RequestContext.getCurrentInstance().update(WIZARD_FORM_ID);
                } else if (enrollmentTransition.getTransitionType().equals(TransitionType.enroll)
                        && enrollmentTransition.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
                    throw new OperationFailedException("enrollment transition completely failed - error code: " + enrollmentTransition.getErrorCode());
                }
            } catch (final Exception e) {
                LOGGER.error("Enrollment failed for a device of user " + sessionInfo.getLoggedInUserName(), e);
                errorMessage = Utilities.getLocalizedMessage("enrollment_error");

                wizardState = ERROR_PAGE;
                waitForEnrollment = false;
                RequestContext.getCurrentInstance().update(WIZARD_FORM_ID);
            }
        }

		/**
		 * For Windows with a pending decommission, the decommission is checked first. Success or
		 * skip clears the id, enrolls the reconfigured device and picks up its new enroll
		 * transition. A complete failure is logged and the enrollment check below still runs. A
		 * decommission that is still running returns at once, so the next poll checks again. If
		 * the lookup itself throws, the method continues as if no decommission were pending.
		 */
		protected void waitForEnrollmentTransitionToBeReady() {
		LOGGER.debug("waitForEnrollmentTransitionToBeReady()");
        Transition enrollmentTransition = null;
        Transition decommissionTransition = null;

		if (decommissionTransitionId != null && (selectedPlatform.equals(OsPlatform.windowsphone)
				|| selectedPlatform.equals(OsPlatform.windowsdesktop))) {
			try {
				decommissionTransition = transitionService.get(decommissionTransitionId);
			} catch (Exception e) {
				LOGGER.debug(e);
				LOGGER.error("Decommission failed for a device of user " + sessionInfo.getLoggedInUserName());
			}
			if (decommissionTransition != null
					&& decommissionTransition.getTransitionType().equals(TransitionType.decommission)
					&& (decommissionTransition.getStatus().equals(TransitionState.STATE_RESULT_SUCCESSFUL)
					|| decommissionTransition.getStatus().equals(TransitionState.STATE_SKIPPED))) {
				decommissionTransitionId = null;

				deviceService.enrollDeviceNow(reconfigureDeviceId);

				for (final Transition trans : transitionService.list(reconfigureDeviceId)) {
					if (trans.getTransitionType().equals(TransitionType.enroll)
							&& !trans.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
						enrollmentTransitionId = trans.getTransitionId();
					}
				}
				LOGGER.info(SUCCESSFUL_ENROLLMENT_FOR + decommissionTransition.getDevice());
			} else if (decommissionTransition != null
					&& decommissionTransition.getTransitionType().equals(TransitionType.decommission)
					&& decommissionTransition.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
				LOGGER.error("Decommission failed for a device of user " + sessionInfo.getLoggedInUserName());
			} else if (decommissionTransition != null) {
				return;
			}
		}

            // Lookup errors are only logged at debug level; the null transition that results is
            // treated as a failure by prepareEnrollmentInformation.
            try {
                enrollmentTransition = transitionService.get(enrollmentTransitionId,
                        Transition_.transitionProperties);
            } catch (Exception e) {
                LOGGER.debug(e);
            }

            prepareEnrollmentInformation(enrollmentTransition);
        }

        /**
         * For an active enroll transition that has an enrollmentToken property, the token, email
         * and enrollment type are published through the factory bean and polling switches to the
         * wait for completion. An active transition without a token changes nothing, so the next
         * poll retries. A null transition or a completely failed enroll transition opens the error
         * page. Any other status changes nothing.
         */
        protected void prepareEnrollmentInformation(Transition enrollmentTransition) {
            if (enrollmentTransition != null && enrollmentTransition.getTransitionType().equals(TransitionType.enroll)
                    && TransitionUtils.ACTIVE_TRANSITION_STATES.contains(enrollmentTransition.getStatus())) {

                String enrollmentToken = enrollmentTransition.getPropertyValue("enrollmentToken");
                if (enrollmentToken != null) {
                    enrollmentUrlFactoryBean.setSupportedEnrollmentType(EnrollmentUtils.getEnrollmentTypeEnum(enrollmentTransition));
                    enrollmentUrlFactoryBean.setEnrollmentToken(enrollmentToken);
                    enrollmentUrlFactoryBean.setDeviceEmail(enrollmentTransition.getDevice().getEmail());
                    startTransitionCheckerPoll = false;
					waitForEnrollment = true;
					enrollmentTransitionReady = true;
					// The hash is kept in the QR code by default; the Windows branch below turns
					// it off.
					enrollmentUrlFactoryBean.setSkipHashInQrCode(false);

					if (selectedPlatform.equals(OsPlatform.windowsphone) || selectedPlatform.equals(OsPlatform.windowsdesktop)) {
						// Windows phone and desktop enrollment data come from the transition
						// properties enrollmentPassword, enrollmentUser and enrollmentEmail, the
						// factory's FQDN and the customer name. The view displays them for manual
						// entry on the device.
						windowsPassword = enrollmentTransition.getPropertyValue("enrollmentPassword");
						windowsUser = enrollmentTransition.getPropertyValue("enrollmentUser");
						windowsEmail = enrollmentTransition.getPropertyValue("enrollmentEmail");
						windowsServer = enrollmentUrlFactoryBean.getCustomerFqdn();
						windowsDomain = sessionInfo.getLoggedInCustomerName();

						// The provisioning package link is built from the server, the transition
						// id and the transition property windowsEnrollmentUUID.
						windowsPpkgLink = EnrollmentUtils.generateWindowsPpkgFileUrl(windowsServer, enrollmentTransition.getTransitionId(), enrollmentTransition.getPropertyValue("windowsEnrollmentUUID"));
						enrollmentUrlFactoryBean.setSkipHashInQrCode(true);

						appLinkUwp = enrollmentUrlFactoryBean.getUniversalWindowsSmcAppUrl();
					}

					if (selectedPlatform.equals(OsPlatform.ios)) {
						appLink = enrollmentUrlFactoryBean.getNativeIosClientUrl();
					} else if (OsPlatform.android.equals(selectedPlatform)) {
						appLink = enrollmentUrlFactoryBean.getAppLink();
					}

					if (selectedPlatform.equals(OsPlatform.macos)){
						macOsEnrollmentToken= enrollmentTransition.getPropertyValue("enrollmentToken");

					}
					configureAppLink = enrollmentUrlFactoryBean.getSmcLink();
					// The tab script follows the User-Agent based isMobile, not
					// mobileViewSelected.
					if (isMobile) {
						RequestContext.getCurrentInstance().execute(ACTIVE_TAB_SCRIPT_MOBILE);
					} else {
						RequestContext.getCurrentInstance().execute(ACTIVE_TAB_SCRIPT_PC);
					}
					// A slower interval is used from now on, because polling only needs to find
					// out when the device has finished enrolling.
					pollInterval = POLL_INTERVAL_WAIT_FOR_COMPLETED;
					RequestContext.getCurrentInstance().update(WIZARD_FORM_ID);
				}
			} else if (enrollmentTransition == null || (enrollmentTransition.getTransitionType().equals(TransitionType.enroll)
					&& enrollmentTransition.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED))) {
				LOGGER.error("Enrollment failed for a device of user " + sessionInfo.getLoggedInUserName());
				errorMessage = Utilities.getLocalizedMessage("enrollment_error");
				wizardState = ERROR_PAGE;
				waitForEnrollment = false;
				enrollmentTransitionReady = true;
				startTransitionCheckerPoll = false;
				RequestContext.getCurrentInstance().update(WIZARD_FORM_ID);
			}

		}

		/**
		 * Loads the customer's LDAP settings and key material, connects, and reads the entry of
		 * the logged-in user's DN. The connection is closed in the inner finally even when the
		 * read throws. Any failure, including a missing entry, fires an ErrorEvent of severity
		 * HIGH and category LDAP and logs it under a random id, and the method then returns null.
		 */
		protected LdapLookupResult getExternalLdapUserData() {
			LOGGER.debug("getExternalLdapUserData()");
			KeyStore sslTrustStore = null;
			KeyStore sslKeyStore = null;
			String sslKeyStorePwd = null;
			byte[] aesKey = null;
			LdapServerConfig ldapServerConfig = null;

			LdapLookupResult lookupResult = null;
			try {
				final Customer customer = customerService.get(sessionInfo.getCurrentCustomerId(),Customer_.customerProperties);

				aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInfo.getCurrentCustomerId());
				sslTrustStore = CustomerUtils.getSSLTrustStoreKeyStore(customer, mdmSystemConfiguration);
				sslKeyStore = mdmSystemConfiguration.getCoreSSLKeyStoreKeyStore();
				sslKeyStorePwd = mdmSystemConfiguration.getCoreSSLKeyStorePassword();
				ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey);
				ldapService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);
				try {
					lookupResult = ldapService.getDetailedByDN(sessionInfo
							.getLoggedInLdapDn());
				} finally {
					ldapService.close();
				}

				if (lookupResult == null) {
					throw new LdapLookupException("no ldap entry found for the logged in user");
				}

			} catch (final Exception e) {
				final String errid = UUID.randomUUID().toString();
				errorEvents.fire(new ErrorEvent(e, new Date(), sessionInfo
						.getLoggedInCustomerName(), sessionInfo
						.getLoggedInUserName(), null, ErrorEvent.Severity.HIGH,
						"could not look up ldap user", ErrorEvent.ErrorCategory.LDAP,
						errid));
				LOGGER.error("[id=" + errid + "] " + e);
			} finally {
				if (aesKey != null) {
					// The customer-specific key is overwritten with zeros in the finally block, so
					// the bytes do not stay in the array after the lookup, whether it succeeded or
					// failed.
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

		/**
		 * Downloads the Mac OS mobile configuration file that configures device
		 * enrollment via the URL
		 */
	public StreamedContent getMacOsProfileFile(final String token) {
		// get the data for the mobile configuration file from the EJB
		final EnrollmentHandlingService.MobileConfigResultDTO result = enrollmentHandlingService.getMobileConfig(token, OsPlatform.macos);
			// if an error occurred we stop here
			if (result.getErrorMsg() != null) {
				// A non-null error message from the service yields null, so no file is offered for
				// download.
				return null;
			}

            // create a stream to send the data to the client
            final ByteArrayInputStream bais = new ByteArrayInputStream(result.getEntity());

            // The entity bytes are streamed from memory under the Apple configuration-profile
            // content type with a fixed file name, so the browser treats the download as a macOS
            // configuration profile.
            return new DefaultStreamedContent(bais, "application/x-apple-aspen-config", "mac_os_config.mobileconfig");
		}


        /*
		 * Getters for Plain Old Java Objects
		 */
        public String getAgreementText() {
            return this.agreementText;
        }

        public String getPostAgreementText() {
            return this.postAgreementText;
        }

        public String getErrorMessage() {
            return this.errorMessage;
        }

        public int getWizardState() {
            return this.wizardState;
        }

        /**
         * Lets the view set any page number directly. The step logic in onNext() and onBack()
         * assumes one of the page constants from 1 to 8.
         */
        public void setWizardState(int wizzardState) {
            this.wizardState = wizzardState;
        }

        public boolean isAgreementCheckboxState() {
            return this.agreementCheckboxState;
        }

        public void setAgreementCheckboxState(boolean agreementCheckBoxState) {
            this.agreementCheckboxState = agreementCheckBoxState;
        }

        public boolean isSelectedIos() {
            return this.selectedIos;
        }

        public void setSelectedIos(boolean selectedIos) {
            this.selectedIos = selectedIos;
        }

        public boolean isSelectedWindowsphone() {
            return this.selectedWindowsphone;
        }

        public void setSelectedWindowsphone(boolean selectedWindowsphone) {
            this.selectedWindowsphone = selectedWindowsphone;
        }

        public boolean isSelectedAndroid() {
            return this.selectedAndroid;
        }

        public void setSelectedAndroid(boolean selectedAndroid) {
            this.selectedAndroid = selectedAndroid;
        }

        public boolean isSelectedDesktop() {
            return this.selectedDesktop;
        }

        public void setSelectedDesktop(boolean selectedDesktop) {
            this.selectedDesktop = selectedDesktop;
        }

        public boolean isSelectedMobile() {
            return this.selectedMobile;
        }

        public void setSelectedMobile(boolean selectedMobile) {
            this.selectedMobile = selectedMobile;
        }

        public String getDeviceEmail() {
            return this.deviceEmail;
        }

        public void setDeviceEmail(String deviceEmail) {
            this.deviceEmail = deviceEmail;
        }

        public String getDeviceOwnerString() {
            return this.deviceOwnerString;
        }

        public void setDeviceOwnerString(String selectedDeviceOwnerString) {
            this.deviceOwnerString = selectedDeviceOwnerString;
        }

        public boolean isWaitForEnrollment() {
            return this.waitForEnrollment;
        }

        public void setWaitForEnrollment(boolean waitForEnrollment) {
            this.waitForEnrollment = waitForEnrollment;
        }

        /**
         * Exposes the highest page number (8) to the view.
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

	public boolean isStartTransitionCheckerPoll() {
		return startTransitionCheckerPoll;
	}

	public void setStartTransitionCheckerPoll(boolean startTransitionCheckerPoll) {
		this.startTransitionCheckerPoll = startTransitionCheckerPoll;
	}

		public boolean isEnrollmentTransitionReady() {
			return enrollmentTransitionReady;
		}

		public void setEnrollmentTransitionReady(
				boolean enrollmentTransitionReady) {
			this.enrollmentTransitionReady = enrollmentTransitionReady;
		}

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

		public boolean isOwnerShipEnabled() {
			return ownerShipEnabled;
		}

	    public boolean isReconfigure() {
	        return reconfigure;
	    }

	    public void setReconfigure(boolean reconfigure) {
	        this.reconfigure = reconfigure;
	    }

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
		 * Returns the live list, so entries added by startTaskbundleOrInstallProfile show up in
		 * the view on its next render.
		 */
		public List<String> getPendingJobs() {
			return pendingJobs;
		}

		public void setPendingJobs(List<String> pendingJobs) {
			this.pendingJobs = pendingJobs;
		}

		/**
		 * Read by the view's poll component: POLL_INTERVAL_WAIT_FOR_READY until the token is
		 * found, POLL_INTERVAL_WAIT_FOR_COMPLETED afterwards.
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

	public String getAppLink() {
		return this.appLink;
	}

	/**
	 * Built by EnrollmentUtils from customerFqdn, which init() resolved; unlike the token-based
	 * links, it carries no enrollment token.
	 */
	public String getMacOsEnrollmentLinkNoToken(){
		return EnrollmentUtils.generateEnrollmentUrlForMacOs(customerFqdn);

	}

	public String getMacOsEnrollmentLinkNoTokenShort(){
		return EnrollmentUtils.generateEnrollmentUrlForIosByToken(customerFqdn);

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

        public void setWaitForAfwCustomerEnrollment(
				final boolean waitForAfwCustomerEnrollment) {
			this.waitForAfwCustomerEnrollment = waitForAfwCustomerEnrollment;
		}

		/**
		 * Static access to the AFW poll constant, which init() also copies into afwPollInterval.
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

                public void setAfwEnrollmentInProgress( boolean afwEnrollmentInProgress ) {
                        this.afwEnrollmentInProgress =afwEnrollmentInProgress ;
                }

        public boolean isAfwPollStart() {
            return afwPollStart;
        }

        public void setAfwPollStart(final boolean afwPollStart) {
            this.afwPollStart = afwPollStart;
        }

		public String getAfwUserId() {
			return afwUserId;
		}

		public void setAfwUserId(final String afwUserId) {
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

	public void setAfwManagedGoogleDomainConfigured(
			boolean afwManagedGoogleDomainConfigured) {
		this.afwManagedGoogleDomainConfigured = afwManagedGoogleDomainConfigured;
	}

	public boolean isAfwManagedGoogleDomainEnrollment() {
		return afwManagedGoogleDomainEnrollment;
	}

	public void setAfwManagedGoogleDomainEnrollment(
			boolean afwManagedGoogleDomainEnrollment) {
		this.afwManagedGoogleDomainEnrollment = afwManagedGoogleDomainEnrollment;
	}

	public String getAfwUserEmail() {
		return afwUserEmail;
	}

	public void setAfwUserEmail(String afwUserEmail) {
		this.afwUserEmail = afwUserEmail;
	}

	/**
	 * Reflects the enroll transition found last, as TransitionUtils classifies it; it stays true
	 * until a transition has been inspected.
	 */
	public boolean isDalvavioContainerOnlyEnrollment() {
		return dalvavioContainerOnlyEnrollment;
	}

	public void setDalvavioContainerOnlyEnrollment(
			boolean dalvavioContainerOnlyEnrollment) {
		this.dalvavioContainerOnlyEnrollment = dalvavioContainerOnlyEnrollment;
	}

	public boolean isSelectedMacOs() {
		return selectedMacOs;
	}

	public void setSelectedMacOs(boolean selectedMacOs) {
		this.selectedMacOs = selectedMacOs;
	}

	public String getMacOsEnrollmentToken(){ return this.macOsEnrollmentToken;}

	public void setMacOsEnrollmentToken(String macOsEnrollmentToken){
		this.macOsEnrollmentToken = macOsEnrollmentToken;
	}

	public boolean isAfwDeviceOwner() {
		return afwDeviceOwner;
	}

	public void setAfwDeviceOwner(boolean afwDeviceOwner) {
		this.afwDeviceOwner = afwDeviceOwner;
	}

	public boolean isMobileViewSelected() {
		return mobileViewSelected;
	}

	public void setMobileViewSelected(boolean mobileView) {
		this.mobileViewSelected = mobileView;
	}
}
