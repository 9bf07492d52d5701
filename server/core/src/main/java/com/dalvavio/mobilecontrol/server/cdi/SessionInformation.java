/*
 * Session-scoped bean that fills its user, customer, role and login fields from the container's
 * authenticated Subject when it is created. It walks the Subject's principals and uses the first
 * admin or self-service caller group that contains an SMCPrincipal. Admin sessions load the user
 * and customer from the database. Self-service sessions take the customer name from the principal
 * name and look up the user with a named query. The remaining fields hold ids and platforms that
 * other code selects during the session. setCustomerId is allowed only when mtaAccount was set
 * during init.
 */
package com.dalvavio.mobilecontrol.server.cdi;

import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.password.PasswordBean;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.login.SMCPrincipal;
import com.dalvavio.mobilecontrol.server.tools.login.admin.SMCAdminCallerGroup;
import com.dalvavio.mobilecontrol.server.tools.login.ssp.SMCSspCallerGroup;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;

import java.io.Serializable;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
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

import org.jboss.logging.Logger;

/**
 * Bean to manage the session information
 */
@SessionScoped
@Named("sessionInformation")
@Interceptors(DebugMethodCallInterceptor.class)
public class SessionInformation implements Serializable {
	/**
	 * serialisierungs ID
	 */
	private static final long serialVersionUID = 764438244239030717L;

	/**
	 * user name
	 */
	private String userName;

	/**
	 * name des zur zeit eingeloggten customers eines benutzers
	 */
	private String customerName;

	/**
	 * ID des zur Zeit eingeloggten Customers
	 */
	private Long customerId;

	/**
	 * login date
	 */
	private Date loginDate;
	
	/**
	 * flag if the account is an mta account
	 */
	private boolean mtaAccount;

	/**
	 * Taken from the loaded user's "pwd_needs_change" property; in self-service sessions it is set
	 * only when the customer uses internal user management.
	 */
	private boolean needsPasswordChange;

	/**
	 * True when the admin user has a non-empty GUID; the self-service branch never assigns it.
	 */
	private boolean ldapAdmin;

	/**
	 * user id
	 */
	private Long userId;

	/**
	 * is null for self service portal sessions
	 */
	private Long roleId;

	/**
	 * Setting this through setDeviceId also resets deviceTabsActiveIndex to 0.
	 */
	private Long deviceId;
	
	private Integer deviceTabsActiveIndex;

	private Long deviceGroupId;

	private Long complianceCriteriaSetId;

	private Long androidProfileId;

	private Long iosProfileId;

	private Long winPhoneProfileId;

	private Long winDesktopProfileId;

	private Long adminUserId;

	private Long taskBundleId;
	
	private Long userManagementId;
	
	private Long applicationId;
	
	private Long transitionId;
	
	private Long managedDocumentId;

	private Long appReputationId;

	private String ldapDn;

	private OsPlatform appType;

	private OsPlatform profileType;

	private Long installedProfileId;
	
	private OsPlatform platform;
	
	/**
	 * Regex matching the literal text "[@]"; init keeps the part before the first match as the
	 * customer name, so "acme[@]jdoe" yields "acme", and a name without the separator is kept
	 * whole.
	 */
	private static final String USER_CUSTOMER_SEPARATOR_SPLIT = "\\[@\\]";
	
	/**
	 * TransitionCreator.admin or TransitionCreator.ssp depending on which branch of init
	 * completed; null if neither did.
	 */
	private TransitionCreator transitionCreator;

	@Inject
	private Logger logger;

	@PersistenceContext
	private EntityManager em;

	@EJB
	private PasswordBean passwordBean;

	/**
	 * The first matching group ends the loop with break, and groups without an SMCPrincipal member
	 * are skipped with continue. Every exception is logged and returns early, which can leave
	 * fields partly filled.
	 */
	@SuppressWarnings("unchecked")
	@PostConstruct
	private void init() {

		logger.debug("init()");
		try {
			// Aus dem Context das Subject holen und die Principals des Subjects
			// durchgehen
			Subject sub = (Subject) PolicyContext.getContext("javax.security.auth.Subject.container");

			// A null Subject throws NullPointerException here, which the generic catch below logs.
			for (Principal p : sub.getPrincipals()) {
				SMCPrincipal smcPrincipal = null;
				if (p instanceof SMCAdminCallerGroup) {
					SMCAdminCallerGroup adminGroup = (SMCAdminCallerGroup) p;

					// take the first SMCPrincipal of the group
					Enumeration<? extends Principal> callerPrincipals = adminGroup.members();
					while (callerPrincipals.hasMoreElements()) {
						Principal tmp = callerPrincipals.nextElement();
						if (tmp instanceof SMCPrincipal) {
							smcPrincipal = (SMCPrincipal) tmp;
							break;
						}
					}
					// This group has no SMCPrincipal member, so the next principal of the Subject
					// is tried.
					if (smcPrincipal == null) {
						continue;
					}

					loginDate = smcPrincipal.getLoginDate();
					userId = smcPrincipal.getUserId();
					// The login name comes from the stored user, not from the principal.
					MdmUser loggedInUser = passwordBean.loadMdmUser(userId);
					userName = loggedInUser.getLoginName();
					roleId = smcPrincipal.getRoleId();
					customerId = smcPrincipal.getCustomerId();
					needsPasswordChange = BooleanParser.isValueTrue((loggedInUser.getPropertyValue("pwd_needs_change")));
					ldapAdmin = loggedInUser.getGuid() != null && !loggedInUser.getGuid().isEmpty();

					// On either caught error the loop ends, and customerName, mtaAccount and
					// transitionCreator keep whatever values they had before.
					Customer currentCustomer = null;
					try {
						currentCustomer = em.find(Customer.class, customerId);
					} catch (ObjectNotFoundException e) {
						logger.error("could not find customer with id " + customerId);
						logger.debug(e);
						break;
					} catch (PersistenceOperationException e) {
						logger.error("could not find customer with id " + customerId + " - database error", e);
						break;
					}

					customerName = currentCustomer.getName();
					mtaAccount = currentCustomer.isMtaCustomer();

					transitionCreator = TransitionCreator.admin;

					break;
				} else if (p instanceof SMCSspCallerGroup) {
					SMCSspCallerGroup sspGroup = (SMCSspCallerGroup) p;

					// take the first SMCPrincipal of the group
					Enumeration<? extends Principal> callerPrincipals = sspGroup.members();
					while (callerPrincipals.hasMoreElements()) {
						Principal tmp = callerPrincipals.nextElement();
						if (tmp instanceof SMCPrincipal) {
							smcPrincipal = (SMCPrincipal) tmp;
							break;
						}
					}
					if (smcPrincipal == null) {
						continue;
					}
					customerId = smcPrincipal.getCustomerId();
					// The customer is loaded only to read its user management mode. Only the value
					// "internal" loads the internal self-service user to read the password-change
					// flag.
					Customer customer = passwordBean.loadCustomer(customerId);
					String managementMode = customer.getPropertyValue("general.usermanagement.mode");
					User tempUser = null;
					if(managementMode != null && managementMode.equals("internal")) {
						userId = smcPrincipal.getUserId();
						InternalUser internalUser = passwordBean.loadInternalSSPUser(userId);
						needsPasswordChange = BooleanParser.isValueTrue((internalUser.getPropertyValue("pwd_needs_change")));
					}
					loginDate = smcPrincipal.getLoginDate();
					// This shortened name is the lookup key for the named query below and is
					// replaced by the display name when a user is found.
					userName = smcPrincipal.getShortenedUsername();
					customerName = smcPrincipal.getName().split(USER_CUSTOMER_SEPARATOR_SPLIT)[0];
					ldapDn = smcPrincipal.getLdapDn();

					// Clearing the persistence context means the User returned below is newly
					// loaded rather than an instance already managed by this context.
					em.clear();
					TypedQuery<User> tq = em.createNamedQuery("User.getByUserAndCustomerName", User.class);
					tq.setParameter("userName", userName);
					tq.setParameter("customerName", customerName);
					try {
						// If no row matches, userId and userName keep their earlier values. More
						// than one match throws an exception that the outer catch logs.
						tempUser = tq.getSingleResult();
						userId = tempUser.getUserId();
						userName = tempUser.getDisplayName();
					} catch (NoResultException e) {
						logger.debug("could not find a user with loginname " + userName);
					}
					// Self-service sessions have no role and are never MTA accounts, so
					// setCustomerId always refuses them.
					roleId = null;
					customerId = smcPrincipal.getCustomerId();
					mtaAccount = false;

					transitionCreator = TransitionCreator.ssp;
					break;
				}
			}

		} catch (PolicyContextException e) {
			logger.error("could not get policy context \"javax.security.auth.Subject.container\"", e);
			return;
		} catch (Exception e) {
			logger.error("could not initialize session information bean", e);
			return;
		}

	}

	/**
	 * init does not reset fields first, so values from the earlier run stay where the new run
	 * assigns nothing, for example ldapDn or ldapAdmin.
	 */
	public void refresh() {
		init();
	}

	/**
	 * Clears only customerId and userName, then releases passwordBean.
	 */
	@PreDestroy
	private void destroy() {
		logger.debug("destroy()");

		customerId = null;
		userName = null;

		passwordBean.destroy();
	}

	/**
	 * Queries the database on every call. With a null customerId, EntityManager.find throws
	 * IllegalArgumentException.
	 */
	public Customer getCurrentCustomer() {
		return em.find(Customer.class, customerId);
	}

	public String getUserName() {
		return userName;
	}

	public String getCustomerName() {
		return customerName;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public Date getLoginDate() {
		// Returns a copy so callers cannot change the stored date, or null if init never set
		// loginDate.
		return loginDate == null ? null : (Date) loginDate.clone();
	}

	public boolean isMtaAccount() {
		return mtaAccount;
	}

	public Long getUserId() {
		return userId;
	}

	public Long getRoleId() {
		return roleId;
	}

	public boolean isNeedsPasswordChange() {
		return needsPasswordChange;
	}

	public void setNeedsPasswordChange(boolean needsPasswordChange) {
		this.needsPasswordChange = needsPasswordChange;
	}

	/**
	 * Only MTA accounts may switch the working customer; any other account gets a
	 * SecurityException and the id stays unchanged.
	 */
	public void setCustomerId(Long customerId) {
		if (!isMtaAccount()) {
			throw new SecurityException("cannot change customer id for non mta account");
		}
		this.customerId = customerId;
	}

	/**
	 * True for an MTA account whose current customerId equals Customer.MTA_CUSTOMER_ID; false
	 * again after setCustomerId moves it to another customer.
	 */
	public boolean isMtaWorkingInMtaAccount() {
		return isMtaAccount() && Customer.MTA_CUSTOMER_ID.equals(getCustomerId());
	}

	/**
	 * Only the identity fields are included; the login date and the selection ids are left out.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SessionInformation [userName=");
		builder.append(userName);
		builder.append(", customerName=");
		builder.append(customerName);
		builder.append(", customerId=");
		builder.append(customerId);
		builder.append(", userId=");
		builder.append(userId);
		builder.append(", roleId=");
		builder.append(roleId);
		builder.append("]");
		return builder.toString();
	}

	public Long getDeviceId() {
		return deviceId;
	}

	/**
	 * The tab index returns to 0 on every call, even when the same device id is set again.
	 */
	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
		this.deviceTabsActiveIndex = 0;
	}

	public Long getDeviceGroupId() {
		return deviceGroupId;
	}

	public void setDeviceGroupId(Long deviceGroupId) {
		this.deviceGroupId = deviceGroupId;
	}

	public Long getComplianceCriteriaSetId() {
		return complianceCriteriaSetId;
	}

	public void setComplianceCriteriaSetId(Long complianceCriteriaSetId) {
		this.complianceCriteriaSetId = complianceCriteriaSetId;
	}

	public Long getAndroidProfileId() {
		return androidProfileId;
	}

	public void setAndroidProfileId(Long androidProfileId) {
		this.androidProfileId = androidProfileId;
	}

	public Long getIosProfileId() {
		return iosProfileId;
	}

	public void setIosProfileId(Long iosProfileId) {
		this.iosProfileId = iosProfileId;
	}

	public Long getWinPhoneProfileId() {
		return winPhoneProfileId;
	}

	public void setWinPhoneProfileId(Long winPhoneProfileId) {
		this.winPhoneProfileId = winPhoneProfileId;
	}
	

	public Long getWinDesktopProfileId() {
		return winDesktopProfileId;
	}

	public void setWinDesktopProfileId(Long winDesktopProfileId) {
		this.winDesktopProfileId = winDesktopProfileId;
	}

	public Long getAdminUserId() {
		return adminUserId;
	}

	public void setAdminUserId(Long adminUserId) {
		this.adminUserId = adminUserId;
	}

	/**
	 * @return userManagementId
	 */
	public Long getUserManagementId() {
		return userManagementId;
	}

	/**
	 * @param userManagementId
	 */
	public void setUserManagementId(Long userManagementId) {
		this.userManagementId = userManagementId;
	}

	/**
	 * @return applicationId
	 */
	public Long getApplicationId() {
		return applicationId;
	}

	/**
	 * 
	 * @param applicationId
	 */
	public void setApplicationId(Long applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * 
	 * @return transitionId
	 */
	public Long getTransitionId() {
		return transitionId;
	}

	/**
	 * 
	 * @param transitionId
	 */
	public void setTransitionId(Long transitionId) {
		this.transitionId = transitionId;
	}
	
	/**
	 * 
	 * @return appType
	 */
	public OsPlatform getAppType() {
		return appType;
	}

	/**
	 * 
	 * @param appType
	 */
	public void setAppType(OsPlatform appType) {
		this.appType = appType;
	}

	/**
	 * 
	 * @return activeIndex
	 */
	public Integer getDeviceTabsActiveIndex() {
		return deviceTabsActiveIndex;
	}

	/**
	 * @param activeIndex the activeIndex to set
	 */
	public void setDeviceTabsActiveIndex(Integer activeIndex) {
		this.deviceTabsActiveIndex = activeIndex;
	}

	public OsPlatform getProfileType() {
		return profileType;
	}

	public void setProfileType(OsPlatform profileType) {
		this.profileType = profileType;
	}

	public Long getInstalledProfileId() {
		return installedProfileId;
	}

	public void setInstalledProfileId(Long installedProfileId) {
		this.installedProfileId = installedProfileId;
	}

	public OsPlatform getPlatform() {
		return platform;
	}

	public void setPlatform(OsPlatform platform) {
		this.platform = platform;
	}

	public Long getTaskBundleId() {
		return taskBundleId;
	}

	public void setTaskBundleId(Long taskBundleId) {
		this.taskBundleId = taskBundleId;
	}

	public Long getManagedDocumentId() {
		return managedDocumentId;
	}

	public void setManagedDocumentId(Long managedDocumentId) {
		this.managedDocumentId = managedDocumentId;
	}

	public TransitionCreator getTransitionCreator() {
		return transitionCreator;
	}
	
	public String getLdapDn() {
		return ldapDn;
	}

	/**
	 * Only the admin branch of init assigns this, so it stays false for self-service sessions.
	 */
	public boolean isLdapAdmin()
	{
			return ldapAdmin;
	}

	public Long getAppReputationId() {
		return appReputationId;
	}

	public void setAppReputationId(Long appReputationId) {
		this.appReputationId = appReputationId;
	}
}
