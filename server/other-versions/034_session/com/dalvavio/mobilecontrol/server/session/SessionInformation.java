/*
 * Holds per-session facts about the signed-in caller, plus ids and platforms that screens store
 * between requests. When the bean is created, init reads the container's JAAS Subject through the
 * JACC policy context. It takes the first SMCPrincipal found inside an admin caller group or a
 * self-service (SSP) caller group and fills the user, customer, role, login date and flags from it
 * and from database lookups. Two customers are tracked: the logged-in customer, fixed at login,
 * and the current customer, which MTA accounts can switch with refreshCurrentCustomer, keeping its
 * name cached. The remaining fields are plain holders that init never touches.
 */
package com.dalvavio.mobilecontrol.server.session;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUserDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser_;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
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

import org.jboss.logging.Logger;

/**
 * Session scoped, so each HTTP session gets one instance, and init runs once for it; the name
 * makes it reachable from EL as sessionInformation.
 */
@SessionScoped
@Named("sessionInformation")
@Interceptors(DebugMethodCallInterceptor.class)
public class SessionInformation implements Serializable {

    /**
     * Session-scoped CDI beans must be passivation capable, which is why the class is Serializable
     * and fixes this id.
     */
    private static final long serialVersionUID = -7463570981378160074L;
    private static final Logger LOGGER = Logger.getLogger(SessionInformation.class);
    private String loggedInUserName;
    private String loggedInCustomerName;
    private Long loggedInCustomerId;
    private Long loggedInUserId;
    private Date loginDate;
    /**
     * Only the admin path sets a role; the SSP path sets it to null explicitly.
     */
    private Long loggedInRoleId;
    /**
     * Filled only on the SSP path, from the principal.
     */
    private String loggedInLdapDn;
    /**
     * True only for an admin whose customer reports isMtaCustomer; the SSP path forces false. It
     * gates refreshCurrentCustomer.
     */
    private boolean mtaAccount;
    private boolean needsPasswordChange;
    /**
     * True when the admin user has a non-null, non-empty guid; never set on the SSP path, so it
     * stays false there.
     */
    private boolean ldapAdmin;
    private boolean needsCustomerNameChange;

    // Data that should be filled as needed

    private Integer deviceTabsActiveIndex;
    /**
     * From here down, the ids and platforms are null until a caller sets them, and init leaves
     * them alone.
     */
    private Long deviceGroupId;
    private Long complianceCriteriaSetId;
    private Long androidProfileId;
    private Long androidIotPolicyId;
    private Long iosProfileId;
    private Long winPhoneProfileId;
    private Long winDesktopProfileId;
    private Long windowsIotPolicyId;
    private Long taskBundleId;
    private Long userManagementId;
    private Long applicationId;
    private Long transitionId;
    private Long managedDocumentId;
    private Long appReputationId;
    private Long approvedAfwManagedObjectId;
    private OsPlatform appType;
    private OsPlatform profileType;
    private OsPlatform platform;

    /**
     * A regex in which the brackets are escaped, so it matches the literal text "[@]". For
     * example, "user1[@]cust1" splits to ["user1", "cust1"], and index 1 gives "cust1".
     */
    private static final String USER_CUSTOMER_SEPARATOR_SPLIT = "\\[@\\]";

    /**
     * Set to admin or ssp according to the caller group that matched; stays null if init returns
     * early or fails.
     */
    private TransitionCreator transitionCreator;

    /**
     * Cached name of the customer currently worked in, so callers need not hit the database for it
     * each time.
     */
    private String currentCustomerName;
    /**
     * Starts equal to loggedInCustomerId; only refreshCurrentCustomer changes it afterwards.
     */
    private Long currentCustomerId;

    /**
     * Container-managed persistence context; the SSP path clears it before querying the user.
     */
    @PersistenceContext
    private EntityManager em;

    @Inject
    private PasswordBean passwordBean;
    @Inject
    private CustomerDAO customerDAO;
    @Inject
    private MdmUserDAO mdmUserDAO;

    @PostConstruct
    private void init() {
        LOGGER.debug("init()");
        try {
            Enumeration<? extends Principal> members;
            Principal tempPrincipal;

            SMCPrincipal smcPrincipal = null;

            // The key "javax.security.auth.Subject.container" is the standard JACC handle for the
            // authenticated Subject of the current request.
            Subject subject = (Subject) PolicyContext.getContext("javax.security.auth.Subject.container");

            // Only principals that are SMCAdminCallerGroup or SMCSspCallerGroup are inspected;
            // each group's members are scanned for the first SMCPrincipal.
            for (Principal subjectPrincipals : subject.getPrincipals()) {
                if (subjectPrincipals instanceof SMCAdminCallerGroup) {
                    SMCAdminCallerGroup callerGroup = (SMCAdminCallerGroup) subjectPrincipals;
                    members = callerGroup.members();
                    while (members.hasMoreElements()) {
                        tempPrincipal = members.nextElement();
                        if (tempPrincipal instanceof SMCPrincipal) {
                            smcPrincipal = (SMCPrincipal) tempPrincipal;

                            loginDate = smcPrincipal.getLoginDate();
                            loggedInUserId = smcPrincipal.getUserId();
                            // The user's properties are fetched with it, because pwd_needs_change
                            // is read from them two lines below.
                            MdmUser user = mdmUserDAO.getById(loggedInUserId, MdmUser_.mdmUserProperties);
                            loggedInUserName = user.getLoginName();
                            loggedInRoleId = smcPrincipal.getRoleId();
                            loggedInCustomerId = smcPrincipal.getCustomerId();
                            // The current customer begins as the login customer, so
                            // isMtaWorkingInMtaAccount depends on the login customer until a
                            // switch.
                            currentCustomerId = loggedInCustomerId;
                            needsPasswordChange = BooleanParser.isValueTrue(user.getPropertyValue("pwd_needs_change"));
                            ldapAdmin = user.getGuid() != null && !user.getGuid().isEmpty();

                            Customer customer = null;
                            try {
                                customer = customerDAO.getById(loggedInCustomerId, Customer_.customerProperties);
                            } catch (ObjectNotFoundException e) {
                                LOGGER.error(String.format("%s: %s", "could not find customer with id " + loggedInCustomerId, e.getMessage()));
                                LOGGER.debug("Stacktrace of caught error", e);
                                return;
                            } catch (PersistenceOperationException e) {
                                LOGGER.error("could not find customer with id " + loggedInCustomerId + " - database error", e);
                                return;
                            }
                            loggedInCustomerName = customer.getName();
                            currentCustomerName = customer.getName();
                            mtaAccount = customer.isMtaCustomer();
                            // The cloud.never.logged.in customer property drives
                            // needsCustomerNameChange.
                            needsCustomerNameChange = BooleanParser.isValueTrue(customer.getPropertyValue("cloud.never.logged.in"));

                            transitionCreator = TransitionCreator.admin;
                            // Leaves the member scan; the check below then leaves the outer
                            // principal loop.
                            break;
                        }
                    }
                } else if (subjectPrincipals instanceof SMCSspCallerGroup) {
                    SMCSspCallerGroup callerGroup = (SMCSspCallerGroup) subjectPrincipals;
                    members = callerGroup.members();
                    while (members.hasMoreElements()) {
                        tempPrincipal = members.nextElement();
                        if (tempPrincipal instanceof SMCPrincipal) {
                            smcPrincipal = (SMCPrincipal) tempPrincipal;

                            //out of the session info we just get...
                            loggedInCustomerId = smcPrincipal.getCustomerId();
                            currentCustomerId = loggedInCustomerId;
                            //..the customerId and then we load the customer from db...
                            Customer customer = customerDAO.getById(loggedInCustomerId, Customer_.customerProperties);
                            //..so we can see if its an internal or ldap account
                            final String managementMode = customer.getPropertyValue("general.usermanagement.mode");
                            // Only customers whose general.usermanagement.mode is exactly
                            // "internal" have an internal user loaded, and only for them is the
                            // password-change flag read. Any other value, or none, skips this
                            // block.
                            if (managementMode != null && managementMode.equals("internal")) {
                                //if its an internal account, we have to load the user
                                loggedInUserId = smcPrincipal.getUserId();
                                InternalUser user = passwordBean.loadInternalSSPUser(loggedInUserId);
                                needsPasswordChange = BooleanParser.isValueTrue(user.getPropertyValue("pwd_needs_change"));
                            }

                            loginDate = smcPrincipal.getLoginDate();
                            loggedInUserName = smcPrincipal.getShortenedUsername();
                            // If the principal name lacks "[@]", index 1 is out of bounds. The
                            // exception reaches the generic catch below and init stops there.
                            loggedInCustomerName = smcPrincipal.getName().split(USER_CUSTOMER_SEPARATOR_SPLIT)[1];
                            loggedInLdapDn = smcPrincipal.getLdapDn();

                            // Detaching every managed entity makes the named query in
                            // refreshLoggedInUser load fresh state rather than reuse entities
                            // already in the context.
                            em.clear();
                            // Needs loggedInUserName and loggedInCustomerName set just above. It
                            // also overwrites loggedInUserId, including any id set in the internal
                            // branch.
                            refreshLoggedInUser();

                            currentCustomerName = customer.getName();
                            loggedInRoleId = null;
                            loggedInCustomerId = smcPrincipal.getCustomerId();
                            mtaAccount = false;

                            transitionCreator = TransitionCreator.ssp;
                            break;
                        }
                    }
                }
                //principal found already? stop the loop
                if (smcPrincipal != null) {
                    break;
                }
            }
        } catch (PolicyContextException e) {
            LOGGER.error("could not get policy context \"javax.security.auth.Subject.container\"", e);
        } catch (Exception e) {
            LOGGER.error("could not initialize session information bean", e);
        }
    }

    /**
     * Used in SSP to refresh the loggedIn User
     */
    public void refreshLoggedInUser() {
        User tempUser = null;
        // The id is cleared first, so if no user matches it ends as null instead of keeping an
        // older value.
        loggedInUserId = null;

        TypedQuery<User> tq = em.createNamedQuery("User.getByUserAndCustomerName", User.class);
        tq.setParameter("userName", loggedInUserName);
        tq.setParameter("customerName", loggedInCustomerName);

        try {
            // On a hit, loggedInUserName becomes the display name, so a later call passes that
            // display name as userName. A NonUniqueResultException from getSingleResult is not
            // caught here.
            tempUser = tq.getSingleResult();
            loggedInUserId = tempUser.getUserId();
            loggedInUserName = tempUser.getDisplayName();
        } catch (NoResultException e) {
            LOGGER.trace(e);
            LOGGER.info(String.format("%s: %s", "could not find a user with loginname " + loggedInUserName, e.getMessage()));
        }
    }

    /**
     * Changes the currently worked in customer, which is only allowed for mta
     * accounts
     *
     * @param customerId
     */
    public void refreshCurrentCustomer(Long customerId) {
        // Throws SecurityException before any state changes, so a non-MTA session keeps its
        // current customer.
        if (!isMtaAccount()) {
            throw new SecurityException("cannot change current customer for non mta account");
        }

        // The id must be assigned first, because getCurrentCustomer loads by currentCustomerId. If
        // that lookup fails, the id is already changed but the cached name is not.
        currentCustomerId = customerId;
        // cache the name of the current customer
        currentCustomerName = getCurrentCustomer().getName();
    }

    public String getLoggedInUserName() {
        return loggedInUserName;
    }

    public String getLoggedInCustomerName() {
        return loggedInCustomerName;
    }

    /**
     * Returns its argument, so it can be used inline as an expression.
     */
    public String setLoggedInCustomerName(String loggedInCustomerName) {
        this.loggedInCustomerName = loggedInCustomerName;
        return loggedInCustomerName;
    }

    public Date getLoginDate() {
        // Returns a copy so callers cannot change the stored login date, or null if init never
        // set it, for example when no SMCPrincipal was found.
        return this.loginDate == null ? null : (Date) this.loginDate.clone();
    }

    public boolean isMtaAccount() {
        return mtaAccount;
    }

    /**
     * On the SSP path this is the id found by refreshLoggedInUser, or null when nothing matched.
     */
    public Long getLoggedInUserId() {
        return loggedInUserId;
    }

    public Long getLoggedInRoleId() {
        return loggedInRoleId;
    }

    public boolean isNeedsPasswordChange() {
        return needsPasswordChange;
    }

    /**
     * Lets the password flow clear the flag after a successful change, without reloading the user.
     */
    public void setNeedsPasswordChange(boolean needsPasswordChange) {
        this.needsPasswordChange = needsPasswordChange;
    }

    /**
     * true, iff current user is mta and has switched to MTA
     * @return false, if user isn't mta user OR currently working in different customer than MTA
     *         true, if mta user AND currently working in MTA
     */
    public boolean isMtaWorkingInMtaAccount() {
        // For example, an MTA session that has switched to another customer has a
        // currentCustomerId that differs from Customer.MTA_CUSTOMER_ID, so the result is false.
        return (isMtaAccount() && Customer.MTA_CUSTOMER_ID.equals(currentCustomerId));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The user and customer names pass through a StringUtils helper before being appended,
        // while the ids are appended unchanged.
        builder.append("SessionInformation [userName=");
        builder.append(StringUtils.obfuscate(loggedInUserName));
        builder.append(", customerName=");
        builder.append(StringUtils.obfuscate(loggedInCustomerName));
        builder.append(", customerId=");
        builder.append(loggedInCustomerId);
        builder.append(", userId=");
        builder.append(loggedInUserId);
        builder.append(", roleId=");
        builder.append(loggedInRoleId);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Plain holders for the item a screen is working on, kept across requests in this session.
     */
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

    public Long getUserManagementId() {
        return userManagementId;
    }

    public void setUserManagementId(Long userManagementId) {
        this.userManagementId = userManagementId;
    }

    public Long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(Long applicationId) {
        this.applicationId = applicationId;
    }

    public Long getTransitionId() {
        return transitionId;
    }

    public void setTransitionId(Long transitionId) {
        this.transitionId = transitionId;
    }

    public OsPlatform getAppType() {
        return appType;
    }

    public void setAppType(OsPlatform appType) {
        this.appType = appType;
    }

    public Integer getDeviceTabsActiveIndex() {
        return deviceTabsActiveIndex;
    }

    public void setDeviceTabsActiveIndex(Integer deviceTabsActiveIndex) {
        this.deviceTabsActiveIndex = deviceTabsActiveIndex;
    }

    public OsPlatform getProfileType() {
        return profileType;
    }

    public void setProfileType(OsPlatform profileType) {
        this.profileType = profileType;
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

    /**
     * Either admin or ssp after a complete init; null when init failed or returned early.
     */
    public TransitionCreator getTransitionCreator() {
        return transitionCreator;
    }

    /**
     * Null for admin sessions, since only the SSP path assigns it.
     */
    public String getLoggedInLdapDn() {
        return loggedInLdapDn;
    }

    public boolean isLdapAdmin() {
        return ldapAdmin;
    }

    public Long getAppReputationId() {
        return appReputationId;
    }

    public void setAppReputationId(Long appReputationId) {
        this.appReputationId = appReputationId;
    }

    /**
     * Cached current customer name
     */
    public String getCurrentCustomerName() {
        // Can drift from the database, since it is refreshed only by init, refreshCurrentCustomer
        // and the setter below.
        return currentCustomerName;
    }

    /**
     * Sets the cached current customer name and returns it
     */
    public String setCurrentCustomerName(String name) {
        this.currentCustomerName = name;
        return name;
    }

    public Long getCurrentCustomerId() {
        return currentCustomerId;
    }

    /**
     * Represents customer we're currently working in - usually just logged in customer
     * MTA users should be able to switch this
     */
    public Customer getCurrentCustomer() {
        // Goes to the DAO on every call and caches nothing; callers that need only the name should
        // use getCurrentCustomerName.
        return customerDAO.getById(currentCustomerId);
    }

    public Long getApprovedAfwManagedObjectId() {
        return approvedAfwManagedObjectId;
    }

    public void setApprovedAfwManagedObjectId(Long approvedAfwManagedObjectId) {
        this.approvedAfwManagedObjectId = approvedAfwManagedObjectId;
    }

    /**
     * Set at admin login from the cloud.never.logged.in customer property; the SSP path never sets
     * it.
     */
    public boolean isNeedsCustomerNameChange() {
        return needsCustomerNameChange;
    }

    /**
     * Lets the flow that renames the customer clear the flag for the rest of the session.
     */
    public void setNeedsCustomerNameChange(boolean needsCustomerNameChange) {
        this.needsCustomerNameChange = needsCustomerNameChange;
    }

    public Long getAndroidIotPolicyId() {
        return androidIotPolicyId;
    }

    /**
     * Like the other holders, never set by init; it stays null until a screen stores a policy id.
     */
    public void setAndroidIotPolicyId(Long androidIotPolicyId) {
        this.androidIotPolicyId = androidIotPolicyId;
    }

    public Long getWindowsIotPolicyId() {
        return windowsIotPolicyId;
    }

    /**
     * Same contract as the Android IoT policy id: a plain session-held value, null until set.
     */
    public void setWindowsIotPolicyId(Long windowsIotPolicyId) {
        this.windowsIotPolicyId = windowsIotPolicyId;
    }
}
