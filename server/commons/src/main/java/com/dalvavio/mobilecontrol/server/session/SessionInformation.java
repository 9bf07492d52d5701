package com.dalvavio.mobilecontrol.server.session;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyType;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUserDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser_;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.login.SMCPrincipal;
import com.dalvavio.mobilecontrol.server.tools.login.admin.SMCAdminCallerGroup;
import com.dalvavio.mobilecontrol.server.tools.login.ssp.SMCSspCallerGroup;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.session.password.PasswordBean;

import java.io.Serializable;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.security.auth.Subject;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * This class is used to store some session data at runtime
 */
@SessionScoped
@Named("SessionSessionInformation")
@Interceptors(DebugMethodCallInterceptor.class)
public class SessionInformation implements Serializable {

	/**
	 * Session-scoped beans may be serialized with the session. Changing this id makes previously
	 * stored instances unreadable.
	 */
	private static final long serialVersionUID = -7463570981378160074L;

	private final static Logger LOGGER = Logger.getLogger(SessionInformation.class);

	/**
	 * Username of the user that is currently logged in
	 */
	private String loggedInUserName;

	/**
	 * Customer name of the user that is currently logged in
	 */
	private String loggedInCustomerName;

	/**
	 * Id of the customer to which the user that is currently logged in belongs
	 */
	private Long loggedInCustomerId;

	/**
	 * Id of the user that is currently logged in (from user table)
	 */
	private Long loggedInUserId;

	/**
	 * The time and date, when the user did log in.
	 */
	protected Date loginDate;

	/**
	 * Id of the role that is currently logged in (from role table)
	 */
	private Long loggedInRoleId;

	private String loggedInLdapDn;

	/**
	 * the admin user trying to log in is a mta user
	 */
	protected boolean mtaAccount;

	/**
	 * the logged in user has set the property {@code pwd_needs_change} to true
	 */
	private boolean needsPasswordChange;

	/**
	 * this user is managed by an LDAP-Server
	 */
	private boolean ldapAdmin;

	/**
	 * the customer has the property {@code cloud.never.logged.in} set to true
	 */
	private boolean needsCustomerNameChange;

	/**
	 * Active index in the device tab view
	 */
	private Integer deviceTabsActiveIndex;

	/**
	 * Id of the selected device group
	 */
	private Long deviceGroupId;

	/**
	 * Id of the compliance criteria set
	 */
	private Long complianceCriteriaSetId;

	/**
	 * Id of the selected android profile
	 */
	private Long androidProfileId;

	/**
	 * Id of the selected android Iot policy
	 */
	private Long androidIotPolicyId;

	/**
	 * Id of the selected iOS profile
	 */
	private Long iosProfileId;

	/**
	 * Id of the selected macOS policy
	 */
	private Long macOsPolicyId;

	/**
	 * Id of the selected windows phone/mobile profile
	 */
	private Long winPhoneProfileId;

	/**
	 * Id of the selected windows desktop profile
	 */
	private Long winDesktopProfileId;

	/**
	 * Id of the selected windowsIoT policy
	 */
	private Long windowsIotPolicyId;

	/**
	 * Id of the selected installed profile
	 */
	private Long installedProfileId;

	/**
	 * Id of the selected task bundle
	 */
	private Long taskBundleId;

	private Long userManagementId;

	/**
	 * the selected application id
	 */
	private Long applicationId;

	/**
	 * Id of the selected transition
	 */
	private Long transitionId;

	/**
	 * Type of the approved app
	 */
	private OsPlatform appType;

	/**
	 * Type of the profiles type (Android, iOS, WindowsPhone 8, WindowsDesktop)
	 */
	private OsPlatform profileType;

	/**
	 * Type of the current platform (Android, iOS, WindowsPhone 8, WindowsDesktop)
	 */
	private OsPlatform platform;

	/**
	 * type of the selected mac os policy
	 */
	private MacOsPolicyType macOsPolicyType;

	/**
	 * The brackets are escaped so the regex matches the literal "[@]". Left unescaped, it would be
	 * a character class matching a lone "@".
	 */
	private static final String USER_CUSTOMER_SEPARATOR_SPLIT = "\\[@\\]";

	private TransitionCreator transitionCreator;

	/**
	 * Customer name of the customer of the device management center currently in focus
	 */
	private String currentCustomerName;

	/**
	 * The current customer records to focus on (in DMC mode)
	 */
	protected Long currentCustomerId;

	@PersistenceContext
	private EntityManager em;

	@Inject
	private PasswordBean passwordBean;

	@Inject
	private CustomerDAO customerDAO;

	@Inject
	private MdmUserDAO mdmUserDAO;

	@Inject
	private SystemProperties systemProperties;

	/**
	 * Fills the bean once per session from the caller's Subject. On any failure the error is only
	 * logged and the remaining fields stay unset, so callers must cope with null ids and names.
	 */
	@PostConstruct
	protected void init() {
		LOGGER.debug("init()");
		try {
			SMCPrincipal smcPrincipal = null;

			// The JACC context key "javax.security.auth.Subject.container" yields the container's
			// Subject for the current caller. If it yields null, the loop below throws, the
			// generic catch logs it, and every field keeps its default value.
			final Subject subject = (Subject) PolicyContext.getContext("javax.security.auth.Subject.container");

			// Principals are scanned in Subject order. The first admin or SSP caller group that
			// contains an SMCPrincipal decides the session, and the check at the loop's end stops
			// the scan.
			for (final Principal subjectPrincipal : subject.getPrincipals()) {
				if (subjectPrincipal instanceof SMCAdminCallerGroup) {
					final SMCAdminCallerGroup callerGroup = (SMCAdminCallerGroup) subjectPrincipal;

					for (final Enumeration<? extends Principal> members = callerGroup.members(); members
							.hasMoreElements();) {

						final Principal member = members.nextElement();
						if (member instanceof SMCPrincipal) {
							smcPrincipal = (SMCPrincipal) member;
							this.loginDate = smcPrincipal.getLoginDate();
							this.loggedInUserId = smcPrincipal.getUserId();
							// The properties attribute is requested because pwd_needs_change is
							// read from this user below.
							final MdmUser user = mdmUserDAO.getById(loggedInUserId, MdmUser_.mdmUserProperties);

							// in central UI mode the email is shown instead of the login name
							this.loggedInUserName = systemProperties.isCentralUI()
									? user.getEmail()
									: user.getLoginName();
							this.loggedInRoleId = smcPrincipal.getRoleId();
							this.loggedInCustomerId = smcPrincipal.getCustomerId();
							// The current customer starts as the login customer. Afterwards only
							// refreshCurrentCustomer changes it, and only for MTA accounts.
							this.currentCustomerId = this.loggedInCustomerId;
							this.needsPasswordChange = BooleanParser
									.isValueTrue(user.getPropertyValue("pwd_needs_change"));
							// A non-blank GUID on the user marks the admin as LDAP-managed.
							this.ldapAdmin = StringUtils.isNotBlank(user.getGuid());

							Customer customer = null;
							try {
								customer = customerDAO.getById(loggedInCustomerId, Customer_.customerProperties);
							}
							catch (final ObjectNotFoundException e) {
								LOGGER.error(
										String.format("%s: %s", "could not find customer with id " + loggedInCustomerId, e.getMessage()));
								LOGGER.debug("Stacktrace of caught error", e);
								// Returning here leaves the customer names, mtaAccount and
								// transitionCreator unset, while the user and role ids already
								// assigned remain.
								return;
							}
							catch (final PersistenceOperationException e) {
								LOGGER.error("could not find customer with id " + loggedInCustomerId + " - database error", e);
								return;
							}
							this.loggedInCustomerName = customer.getName();
							this.currentCustomerName = customer.getName();
							this.mtaAccount = customer.isMtaCustomer();
							this.needsCustomerNameChange = BooleanParser
									.isValueTrue(customer.getPropertyValue("cloud.never.logged.in"));
							// Marks transitions from this session as created by an admin. The SSP
							// branch uses ssp instead.
							this.transitionCreator = TransitionCreator.admin;
							break;
						}
					}
				}
				else if (subjectPrincipal instanceof SMCSspCallerGroup) {
					final SMCSspCallerGroup callerGroup = (SMCSspCallerGroup) subjectPrincipal;

					for (final Enumeration<? extends Principal> members = callerGroup.members(); members
							.hasMoreElements();) {
						final Principal member = members.nextElement();
						if (member instanceof SMCPrincipal) {
							smcPrincipal = (SMCPrincipal) member;

							this.loggedInCustomerId = smcPrincipal.getCustomerId();
							this.currentCustomerId = this.loggedInCustomerId;

							// Unlike the admin branch, a failed lookup here is not caught locally.
							// It reaches the outer catch (Exception), and the fields already
							// assigned stay set.
							final Customer customer = customerDAO.getById(loggedInCustomerId, Customer_.customerProperties);
							final String managementMode = customer.getPropertyValue("general.usermanagement.mode");

							// The password-change flag is only read in "internal" user-management
							// mode. In every other mode it stays false.
							if (managementMode != null && managementMode.equals("internal")) {
								this.loggedInUserId = smcPrincipal.getUserId();
								final InternalUser user = passwordBean.loadInternalSSPUser(loggedInUserId);
								this.needsPasswordChange = BooleanParser
										.isValueTrue(user.getPropertyValue("pwd_needs_change"));
							}
							this.loginDate = smcPrincipal.getLoginDate();
							this.loggedInUserName = smcPrincipal.getShortenedUsername();
							// The principal name is the login name SspLoginModule takes, customer[@]user, so
							// "tenant1[@]user1" gives "tenant1".
							this.loggedInCustomerName = smcPrincipal.getName().split(SessionInformation.USER_CUSTOMER_SEPARATOR_SPLIT)[0];
							this.loggedInLdapDn = smcPrincipal.getLdapDn();
							// Detaches all managed entities, so the named query in
							// refreshLoggedInUser loads fresh instances instead of returning ones
							// already held by this persistence context.
							em.clear();
							// This must run after loggedInUserName and loggedInCustomerName are
							// set, because the query uses both. It replaces loggedInUserId, so the
							// id assigned in the internal-mode block is discarded.
							refreshLoggedInUser();
							this.currentCustomerName = customer.getName();
							// SSP sessions carry no role. Because mtaAccount is false,
							// refreshCurrentCustomer always throws for them.
							this.loggedInRoleId = null;
							this.loggedInCustomerId = smcPrincipal.getCustomerId();
							this.mtaAccount = false;
							this.transitionCreator = TransitionCreator.ssp;
							break;
						}
					}
				}

				// Stop once a caller group has produced a principal, so later groups cannot
				// overwrite the session data.
				if (smcPrincipal != null) {
					break;
				}
			}
		}
		catch (final PolicyContextException e) {
			LOGGER.error("could not get policy context \"javax.security.auth.Subject.container\"", e);
		}
		catch (final Exception e) {
			LOGGER.error("could not initialize session information bean", e);
		}
	}

	/**
	 * Updates the user id and display name of the logged-in user from the database
	 */
	public void refreshLoggedInUser() {

		User tempUser = null;
		// Cleared first, so a failed lookup leaves null instead of the previous id.
		this.loggedInUserId = null;
		final TypedQuery<User> tq = em.createNamedQuery("User.getByUserAndCustomerName", User.class);
		tq.setParameter("userName", loggedInUserName);
		tq.setParameter("customerName", loggedInCustomerName);
		try {
			// getSingleResult throws NoResultException when no row matches. A
			// NonUniqueResultException for several rows is not caught here and propagates to the
			// caller.
			tempUser = tq.getSingleResult();
			if (tempUser == null) {
				throw new NoResultException();
			}
			this.loggedInUserId = tempUser.getUserId();
			// After a match, the field holds the display name instead of the name used in the
			// query.
			this.loggedInUserName = tempUser.getDisplayName();
		}
		catch (final NoResultException e) {
			LOGGER.trace(e);
			LOGGER.debug(String.format("%s: %s", "could not find a user with loginname " + loggedInUserName, e.getMessage()));
		}
	}

	/**
	 * @param customerId
	 *        the id of the new customer. Must not be {@code null}<br>
	 *        This parameter value MUST have been verified by the calling code!
	 */
	public void refreshCurrentCustomer(final Long customerId) {

		// Only MTA accounts may switch the customer in focus. The id itself is not checked here,
		// so callers must validate it.
		if (!isMtaAccount()) {
			throw new SecurityException("cannot change current customer for non mta account");
		}

		this.currentCustomerId = customerId;
		// The id must be assigned first, because getCurrentCustomer reads currentCustomerId.
		this.currentCustomerName = getCurrentCustomer().getName();
	}

	public String getLoggedInUserName() {
		return loggedInUserName;
	}

	public String getLoggedInCustomerName() {
		return loggedInCustomerName;
	}

	/**
	 * Sets the customer name and returns it
	 */
	public String setLoggedInCustomerName(final String loggedInCustomerName) {
		this.loggedInCustomerName = loggedInCustomerName;
		return loggedInCustomerName;
	}

	public Date getLoginDate() {
		// Returns a copy, so callers cannot change the stored login date.
		return loginDate == null ? null : (Date) loginDate.clone();
	}

	public boolean isMtaAccount() {
		return mtaAccount;
	}

	public Long getLoggedInUserId() {
		return loggedInUserId;
	}

	public Long getLoggedInRoleId() {
		return loggedInRoleId;
	}

	public boolean isNeedsPasswordChange() {
		return needsPasswordChange;
	}

	public void setNeedsPasswordChange(final boolean needsPasswordChange) {
		this.needsPasswordChange = needsPasswordChange;
	}


	/**
	 * Returns true if this session is for an MTA account and the MTA customer is selected
	 */
	public boolean isMtaWorkingInMtaAccount() {
		// True only while an MTA account has the MTA customer in focus. After switching to another
		// customer, it returns false.
		return isMtaAccount() && Customer.MTA_CUSTOMER_ID.equals(this.currentCustomerId);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SessionInformation [userName=");
		builder.append(com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(loggedInUserName));
		builder.append(", customerName=");
		builder.append(com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(loggedInCustomerName));
		builder.append(", customerId=");
		builder.append(loggedInCustomerId);
		builder.append(", userId=");
		builder.append(loggedInUserId);
		builder.append(", roleId=");
		builder.append(loggedInRoleId);
		builder.append("]");
		return builder.toString();
	}

	public Long getDeviceGroupId() {
		return deviceGroupId;
	}

	public void setDeviceGroupId(final Long deviceGroupId) {
		this.deviceGroupId = deviceGroupId;
	}

	public Long getComplianceCriteriaSetId() {
		return complianceCriteriaSetId;
	}

	public void setComplianceCriteriaSetId(final Long complianceCriteriaSetId) {
		this.complianceCriteriaSetId = complianceCriteriaSetId;
	}

	public Long getAndroidProfileId() {
		return androidProfileId;
	}

	public void setAndroidProfileId(final Long androidProfileId) {
		this.androidProfileId = androidProfileId;
	}

	public Long getIosProfileId() {
		return iosProfileId;
	}

	public void setIosProfileId(final Long iosProfileId) {
		this.iosProfileId = iosProfileId;
	}

	public Long getWinPhoneProfileId() {
		return winPhoneProfileId;
	}

	public void setWinPhoneProfileId(final Long winPhoneProfileId) {
		this.winPhoneProfileId = winPhoneProfileId;
	}

	public Long getWinDesktopProfileId() {
		return winDesktopProfileId;
	}

	public void setWinDesktopProfileId(final Long winDesktopProfileId) {
		this.winDesktopProfileId = winDesktopProfileId;
	}

	public Long getUserManagementId() {
		return userManagementId;
	}

	public void setUserManagementId(final Long userManagementId) {
		this.userManagementId = userManagementId;
	}

	public Long getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(final Long applicationId) {
		this.applicationId = applicationId;
	}

	public Long getTransitionId() {
		return transitionId;
	}

	public void setTransitionId(final Long transitionId) {
		this.transitionId = transitionId;
	}

	public OsPlatform getAppType() {
		return appType;
	}

	public void setAppType(final OsPlatform appType) {
		this.appType = appType;
	}

	public Integer getDeviceTabsActiveIndex() {
		return deviceTabsActiveIndex;
	}

	public void setDeviceTabsActiveIndex(final Integer deviceTabsActiveIndex) {
		this.deviceTabsActiveIndex = deviceTabsActiveIndex;
	}

	public OsPlatform getProfileType() {
		return profileType;
	}

	public void setProfileType(final OsPlatform profileType) {
		this.profileType = profileType;
	}

	public OsPlatform getPlatform() {
		return platform;
	}

	public void setPlatform(final OsPlatform platform) {
		this.platform = platform;
	}

	public Long getTaskBundleId() {
		return taskBundleId;
	}

	public void setTaskBundleId(final Long taskBundleId) {
		this.taskBundleId = taskBundleId;
	}

	public Long getManagedDocumentId() {
		return managedDocumentId;
	}

	public void setManagedDocumentId(final Long managedDocumentId) {
		this.managedDocumentId = managedDocumentId;
	}

	public TransitionCreator getTransitionCreator() {
		return transitionCreator;
	}

	public String getLoggedInLdapDn() {
		return loggedInLdapDn;
	}

	public boolean isLdapAdmin() {
		return ldapAdmin;
	}

	private Long managedDocumentId;

	/**
	 * Id of app reputation
	 */
	private Long appReputationId;

	public Long getAppReputationId() {
		return appReputationId;
	}

	public void setAppReputationId(final Long appReputationId) {
		this.appReputationId = appReputationId;
	}

	public String getCurrentCustomerName() {
		return currentCustomerName;
	}

	/**
	 * Sets the current customer name and returns it
	 */
	public String setCurrentCustomerName(final String currentCustomerName) {
		this.currentCustomerName = currentCustomerName;
		return currentCustomerName;
	}

	public Long getCurrentCustomerId() {
		return currentCustomerId;
	}

	public Customer getCurrentCustomer() {
		return customerDAO.getById(currentCustomerId);
	}

	/**
	 * The current customer with its properties loaded, for callers that read them.
	 */
	public Customer getCurrentCustomerWithProperties() {
		return customerDAO.getById(currentCustomerId, Customer_.customerProperties);
	}

	/**
	 * Id of the selected approved AfW managed object
	 */
	private Long approvedAfwManagedObjectId = null;

	public Long getApprovedAfwManagedObjectId() {
		return approvedAfwManagedObjectId;
	}

	public void setApprovedAfwManagedObjectId(final Long approvedAfwManagedObjectId) {
		this.approvedAfwManagedObjectId = approvedAfwManagedObjectId;
	}

	public boolean isNeedsCustomerNameChange() {
		return needsCustomerNameChange;
	}

	public void setNeedsCustomerNameChange(final boolean needsCustomerNameChange) {
		this.needsCustomerNameChange = needsCustomerNameChange;
	}

	public Long getAndroidIotPolicyId() {
		return androidIotPolicyId;
	}

	public void setAndroidIotPolicyId(final Long androidIotPolicyId) {
		this.androidIotPolicyId = androidIotPolicyId;
	}

	public Long getWindowsIotPolicyId() {
		return windowsIotPolicyId;
	}

	public void setWindowsIotPolicyId(final Long windowsIotPolicyId) {
		this.windowsIotPolicyId = windowsIotPolicyId;
	}

	public void setLoggedInUserName(final String loggedInUserName) {
		this.loggedInUserName = loggedInUserName;
	}

	public Long getMacOsPolicyId() {
		return macOsPolicyId;
	}

	public void setMacOsPolicyId(Long macOsPolicyId) {
		this.macOsPolicyId = macOsPolicyId;
	}

	public Long getInstalledProfileId() {
		return installedProfileId;
	}

	public void setInstalledProfileId(Long installedProfileId) {
		this.installedProfileId = installedProfileId;
	}

	public MacOsPolicyType getMacOsPolicyType() {
		return macOsPolicyType;
	}

	public void setMacOsPolicyType(final MacOsPolicyType macOsPolicyType) {
		this.macOsPolicyType = macOsPolicyType;
	}
}
