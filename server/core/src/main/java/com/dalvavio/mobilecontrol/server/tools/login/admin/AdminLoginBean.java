/*
 * Authenticates an administrator of a named customer, either against a PBKDF2 hash stored with the
 * local user or, when the customer's user management mode is "external" and the user carries a
 * guid, against the customer's LDAP directory. authenticateAdminUser drives the flow. It loads or
 * creates a FailedLogin row keyed by customer and user name and sets a reason code on it for each
 * rejection. It resolves customer and user through named JPA queries, enforces the failed-login
 * limit, and on success fills the caller's principal set with a caller group and a group of right
 * principals. authenticateLdapUser searches the directory for the login in several attribute
 * forms, records the entry's guid in lookedUpGuid, then checks the password against the found
 * distinguished name.
 */
package com.dalvavio.mobilecontrol.server.tools.login.admin;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerType;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserUtils;
import com.dalvavio.mobilecontrol.server.mdmuser.failedlogin.FailedLogin;
import com.dalvavio.mobilecontrol.server.mdmuser.role.MdmRight;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.IntegerParser;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.tools.login.SMCPrincipal;

import java.io.Serializable;
import java.security.KeyStore;
import java.security.Principal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.security.auth.login.LoginException;

import org.jboss.logging.Logger;

/**
 * Methods run without a container transaction except authenticateAdminUser, which opens its own;
 * reason codes, failure counters and properties changed on managed entities there are committed
 * when it returns normally, including on the false paths.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class AdminLoginBean implements Serializable {
    private static final long serialVersionUID = -4510345837973881779L;

    // Prefixes for distinguished names.
    protected static final String DN_PREFIX_1 = "uid=";
    /**
     * Both prefixes are used twice: a login starting with either, in any letter case, is taken as
     * a full distinguished name, and otherwise they are prepended to the login to build filters
     * such as uid=jdoe or cn=jdoe.
     */
    protected static final String DN_PREFIX_2 = "cn=";
    // Active directory username formats
    private static final String SAMACCOUNTNAME_FIELD = "sAMAccountName";
    private static final String USERPRINCIPALNAME_FIELD = "userPrincipalName";
    /**
     * NETBIOS_REGEX matches any login containing a backslash, such as CORP\jdoe; DNS_REGEX matches
     * any login containing "@", such as jdoe@corp.
     */
    private static final String NETBIOS_REGEX = ".*\\\\.*";
    private static final String DNS_REGEX = ".*@.*";

    /**
     * Guid of the entry found by the last authenticateLdapUser call, or null when no entry was
     * found; authenticateAdminUser uses it to map an alias to a local user and to compare with the
     * stored guid.
     */
    protected String lookedUpGuid;
    /**
     * Set to "1" or "0" only on the local-password path, where it is stored as pwd_needs_change
     * and becomes the principal's flag; it stays null on the directory path.
     */
    private String isPasswordNeeded;

    @Inject
    private Logger logger;

    @Inject
    private MdmSystemConfiguration mdmSystemConfig;

    @PersistenceContext
    private EntityManager em;

    /**
     * Returns true only after a successful check, and only then adds principals to principalList.
     * Each false return first sets a reason code: 4 unknown customer, 3 disabled customer, 8
     * forbidden character or wrong directory password, 5 unknown user or guid mismatch, 6 lockout,
     * 9 directory error, 1 wrong local password. Lookup and persistence failures are thrown as
     * LoginException.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public boolean authenticateAdminUser(String customerName, String userName,
                                         String loginData, char[] password, Set<Principal> principalList) throws LoginException {

        // Both fields are read later in this call as markers of what happened in it, so values
        // left by an earlier call on the same bean instance must not leak in.
        lookedUpGuid = null;
        isPasswordNeeded = null;

        // Fetched or created before any check so that every rejection below can set its reason
        // code on a managed entity.
        FailedLogin fl = prepareFailedLoginData(userName, customerName);
        Customer customer = findCustomerByName(customerName);

        if (customer == null) {
            logger.info("could not find customer \"" + customerName + "\"");
            fl.setReasonCode(4);
            return false;
        }

        if (customer.getDisabled()) {
            logger.info("customer \"" + customerName + "\" is disabled");
            fl.setReasonCode(3);
            return false;
        }

        // Only the exact string "external" enables the directory paths; any other mode, including
        // null, leads to the local hash check.
        boolean externalUserManagement = "external".equals(CustomerUtils.getUserManagementMode(customer));
        boolean authenticated = false;

        // Checked only in external mode, where the name is inserted into directory search filters;
        // a name such as a*b is rejected with code 8 before any lookup.
        if (externalUserManagement
                && (userName.contains("|")
                || userName.contains("&")
                || userName.contains("(")
                || userName.contains(")")
                || userName.contains("*")
                || userName.contains("<")
                || userName.contains(">")
                || userName.contains("~"))) {
            logger.error("username contains at least one forbidden character: | & ( ) * < > ~ !");
            fl.setReasonCode(8);
            return false;
        }

        // No match gives null rather than an exception, which lets the alias lookup below run.
        MdmUser user = findUserByNameAndCustomer(userName, customer);

        // if no username matches, it could be that there is an ldap alias for the user
        if (user == null && externalUserManagement) {
            try {
                // If this finds no directory entry, lookedUpGuid stays null, user stays null and
                // the method ends with code 5.
                authenticated = authenticateLdapUser(userName, customer, password);

                if (lookedUpGuid != null) {
                    // The directory guid maps a login alias to the local user, also after wrong
                    // credentials so that the lockout counter applies. Because lookedUpGuid is
                    // already set here, the second LDAP call below is skipped.
                    user = findUserByGuidAndCustomer(lookedUpGuid, customer);
                }
            } catch (Exception e) {
                // Any failure here, including a LoginException from authenticateLdapUser or the
                // guid query, is turned into code 9 and false instead of propagating.
                logger.error("error searching via ldap", e);
                fl.setReasonCode(9);
                return false;
            }
        }

        if (user == null) {
            logger.info("could not find user \"" + userName + "\"");
            fl.setReasonCode(5);
            return false;
        }

        // When the property yields null no limit applies; with a limit of 3, a user with 3
        // recorded failures is refused with code 6 before any password is checked.
        Integer maxFailedLogins = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.maxFailedLogins"));

        if (maxFailedLogins != null && user.getFailedLoginAttempts() >= maxFailedLogins) {
            logger.info("user reached max failed login attempts");
            fl.setReasonCode(6);
            return false;
        }

        // Reaching this point with lookedUpGuid null means the user was found directly by login
        // name, so the directory is queried now; users without a guid, or outside external mode,
        // go to the local hash check instead.
        if (!authenticated && lookedUpGuid == null && user.getGuid() != null && !user.getGuid().isEmpty() && externalUserManagement) {
            try {
                authenticated = authenticateLdapUser(userName, customer, password);
            } catch (Exception e) {
                logger.error("error searching via ldap", e);
                fl.setReasonCode(9);
                return false;
            }
        }

        // The directory guid must equal the stored one ignoring case, so stored AB12 and looked-up
        // ab12 pass, and the user must belong to this customer; a null lookedUpGuid never matches
        // and gives code 5.
        if (user.getGuid() != null && !user.getGuid().isEmpty() && externalUserManagement) {
            boolean validGuid = (user.getGuid().equalsIgnoreCase(lookedUpGuid)
                    && customer.getCustomerId().equals(user.getCustomer().getCustomerId()));

            if (!validGuid) {
                logger.error("fetched guids of " + userName + "are different to our db reference");
                fl.setReasonCode(5);
                return false;
            }

            // Only a wrong directory password with a matching guid counts toward the lockout limit
            // on this path.
            if (!authenticated) {
                logger.info("ldap credentials wrong for " + userName);
                user.setFailedLoginAttempts(user.getFailedLoginAttempts() + 1);
                fl.setReasonCode(8);
                return false;
            }
        } else {
            // Also taken by external-mode users whose stored guid is null or empty, so they log in
            // with the local hash.
            if (!UserPasswordUtils.verifyPasswordPBKDF2(password, user.getPassword())) {
                logger.info("the password for this user is wrong");
                user.setFailedLoginAttempts(user.getFailedLoginAttempts() + 1);
                fl.setReasonCode(1);
                return false;
            }
            authenticated = true;
            user.deleteProperty("resetToken");
            // The flag starts at "1" and drops to "0" only when the complexity check passes, the
            // password has not expired and pwd_needs_change is not already true; a
            // PasswordTooWeakException keeps "1". For example, a strong unexpired password with
            // pwd_needs_change already true still yields "1".
            isPasswordNeeded = "1";
            try {
                String previousPasswords = user.getPropertyValue("pwd_previous_passwords");
                // checks if user password complies with password policy (minLen, numSpecialSigns, ...)
                UserPasswordUtils.checkPasswordComplexity(String.valueOf(password), customer, previousPasswords, false);

                // checks if user password has expired (passwordlifetime)
                boolean isPasswordExpired = UserPasswordUtils.isPasswordExpired(customer,
                        MdmUserUtils.getPwdLastChange(user));
                if (!isPasswordExpired && !BooleanParser.isValueTrue(user.getPropertyValue("pwd_needs_change"))) {
                    isPasswordNeeded = "0";
                }
            }
            catch (PasswordTooWeakException e) {
                isPasswordNeeded = "1";
            }

            // Because the stored flag is read back above, this method never lowers a stored true
            // flag by itself.
            user.setProperty("pwd_needs_change", isPasswordNeeded);
        }

        if (authenticated) {
            // Any successful login resets the failure counter to zero.
            user.setFailedLoginAttempts(0);

            // The principal keeps the raw loginData (customer, separator and user) together with
            // the customer id, role id, login time and password-change flag.
            SMCPrincipal callerPrincipal = new SMCPrincipal(user.getUserId(), loginData, user.getCustomer()
                    .getCustomerId(), user.getMdmRole().getRoleId(), new Date(), BooleanParser
                    .isValueTrue(isPasswordNeeded), "", "");
            SMCAdminCallerGroup callerGroup = new SMCAdminCallerGroup();
            callerGroup.addMember(callerPrincipal);
            List<MdmRight> mdmRights = user.getMdmRole().getMdmRights();
            SMCAdminRoleGroup rightPrincipalGroup = new SMCAdminRoleGroup();

            // Every successful admin login gets ADMIN_UI_RIGHT first, then one right principal per
            // right name of the user's role, plus MTA_RIGHT when the customer is flagged as an MTA
            // customer.
            rightPrincipalGroup.addMember(new SMCAdminRightPrincipal(AdminLoginModule.ADMIN_UI_RIGHT));
            for (MdmRight mdmRight : mdmRights) {
                rightPrincipalGroup.addMember(new SMCAdminRightPrincipal(mdmRight.getName()));
            }
            if(user.getCustomer().isMtaCustomer()){
                rightPrincipalGroup.addMember(new SMCAdminRightPrincipal(AdminLoginModule.MTA_RIGHT));
            }

            // Principals go only into the caller's set here; the login module copies them into the
            // Subject when it commits.
            principalList.add(callerGroup);
            principalList.add(rightPrincipalGroup);
            user.setLastLoginDate(new Date(System.currentTimeMillis()));
            return true;
        }

        return false;
    }

    /**
     * Keyed by customerName + "[@]" + userName, for example c1[@]u1. An existing row is reused;
     * otherwise a new row with resource "admingui" is persisted, so a row exists after every
     * attempt that reaches this point, successful or not. Load or save failures become
     * LoginException.
     */
    FailedLogin prepareFailedLoginData(String userName, String customerName) throws LoginException {
        logger.debug("prepareFailedLoginData()");
        FailedLogin fl = null;

        String jsecuser = customerName + AdminLoginModule.USER_CUSTOMER_SEPARATOR + userName;

        try {
            fl = em.find(FailedLogin.class, jsecuser);
        } catch (Exception e) {
            String msg = "error occured while loading failed login for jsecuser \"" + jsecuser + "\"";
            logger.fatal(msg, e);
            throw new LoginException(msg);
        }

        if (fl == null) {
            fl = new FailedLogin();
            fl.setJsecUser(jsecuser);
            fl.setResource("admingui");
            fl.setInsertDate(new Date());
            try {
                em.persist(fl);

            } catch (Exception e) {
                String msg = "error occured while saving failed login for jsecuser \"" + jsecuser + "\"";
                logger.fatal(msg, e);
                throw new LoginException(msg);
            }
        }

        return fl;
    }

    /**
     * Returns null when no user has this guid within the customer; any other query failure
     * propagates unwrapped, and the caller maps it to code 9.
     */
    MdmUser findUserByGuidAndCustomer(String guid, Customer customer){
        TypedQuery<MdmUser> tq = em.createNamedQuery("MdmUser.find_by_guid_and_customer", MdmUser.class);
        tq.setParameter("guid", guid);
        tq.setParameter("customerId", customer.getCustomerId());

        try {
            return tq.getSingleResult();
        } catch (NoResultException e) {
            logger.info("could not find a Mdmuser with guid " + guid);
            return null;
        }
    }

    /**
     * Matches the customer name exactly; returns null when none exists, and throws LoginException
     * for any other failure, including more than one matching customer.
     */
    Customer findCustomerByName(String customername) throws LoginException {
        logger.debug("findCustomerByName()");
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectCustomerByNameEquals", Customer.class);
        tq.setParameter("param1", customername);

        try {
            return tq.getSingleResult();
        } catch (NoResultException e) {
            logger.info("could not find a customer with name " + customername);
            return null;
        } catch (Exception e) {
            String msg = "error occured while loading customer " + customername;
            logger.fatal(msg, e);
            throw new LoginException(msg);
        }
    }

    /**
     * The user is matched by login name and customer name, not customer id; null on no match,
     * LoginException on other failures.
     */
    MdmUser findUserByNameAndCustomer(String username, Customer customer) throws LoginException {
        TypedQuery<MdmUser> tq = em.createNamedQuery("MdmUser.find_user_by_name_and_customer", MdmUser.class);
        tq.setParameter("param1", username);
        tq.setParameter("param2", customer.getName());

        try {
            return tq.getSingleResult();
        } catch (NoResultException e) {
            logger.info("could not find a user with loginname " + username);
            return null;
        } catch (Exception e) {
            String msg = "error occured while loading user " + username + " of "
                    + "customer " + customer.getName();
            logger.fatal(msg, e);
            throw new LoginException(msg);
        }
    }

    /**
     * Creates a fresh service for each authentication; being protected, it can be overridden to
     * supply a different service.
     */
    protected LdapLookupService createLdapService() {
        return new LdapLookupService();
    }

    /**
     * Authenticate an LDAP User.
     *
     * @param username The login name of the user.
     * @param customer The customer to which to login.
     * @param password The password of the user.
     * @return <code>true</code> if the user is authenticated for the provided customer. Otherwise <code>false</code>
     */
    protected boolean authenticateLdapUser(String username, Customer customer, char[] password) throws LoginException, LdapLookupException{
        // Key material and configuration are held in locals declared outside the try so the
        // finally block can zero the AES key bytes and drop the other references on every exit.
        byte[] aesKey = null;
        KeyStore sslTrustStore = null;
        KeyStore sslKeyStore = null;
        String sslKeyStorePwd = null;
        LdapServerConfig ldapServerConfig = null;
        boolean authenticated = false;
        LdapLookupService ldapService = null;
        try {
            ldapService = createLdapService();
            // The customer-specific key and the system init vector are needed to build this
            // customer's LDAP configuration.
            aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());
            sslTrustStore = mdmSystemConfig.getCoreSSLTrustStoreKeyStore();
            sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
            sslKeyStorePwd = mdmSystemConfig.getCoreSSLKeyStorePassword();
            ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey, mdmSystemConfig.getAesInitVector());
            // This connection, made with the core SSL stores, serves only the searches below.
            ldapService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);

            // A null or Unknown type only logs a warning; such servers then go through both the
            // Active Directory stage and the generic stage below.
            if (ldapServerConfig.getType() == null || ldapServerConfig.getType().equals(LdapServerType.Unknown)) {
                logger.warn("The LDAP server type is unknown for " + customer + ". Please choose a server type in the ldap configuration of the admin portal.");
            }

            LdapLookupResult llr = null;

            // A login such as CN=John,OU=Staff is looked up directly; if that entry does not exist
            // the method returns false at once without trying other forms, and if it exists the
            // later stages are skipped.
            if (username.toLowerCase().startsWith(DN_PREFIX_1) || username.toLowerCase().startsWith(DN_PREFIX_2)) {
                logger.debug("login with fully entered dn");
                //user provided full dn, try with given dn
                llr = ldapService.getDetailedByDN(username);

                if (llr == null) {
                    ldapService.close();
                    return false;
                }
            }

            // Active Directory stage. jdoe@corp tries userPrincipalName=jdoe@corp, then
            // sAMAccountName=jdoe; CORP\jdoe tries sAMAccountName=jdoe; plain jdoe tries
            // sAMAccountName=jdoe. A login splitting into more than two parts, such as a@b@c, gets
            // no sAMAccountName try.
            if ( null == llr && (ldapServerConfig.getType() == null
                    || ldapServerConfig.getType().equals(LdapServerType.Unknown)
                    || ldapServerConfig.getType().equals(LdapServerType.ActiveDirectory))) {
                logger.debug("trying activeDirectory fields");
                // The "@" test comes first, so a login holding both "@" and a backslash is handled
                // as a principal name.
                if (Pattern.matches(DNS_REGEX, username.toLowerCase())) {
                    logger.debug("trying with dns");

                    // we assume that the first part is a username and the second part
                    // is a domain/realm. We can skip searching for the realm
                    // and just check the username.
                    llr = ldapService.getFreeSearchFirst(USERPRINCIPALNAME_FIELD + "=" + username);
                    if (llr == null) {
                        String[] splitted = username.split("@");
                        if (splitted.length == 2) {
                            llr = ldapService.getFreeSearchFirst(SAMACCOUNTNAME_FIELD + "=" + splitted[0]);
                        }
                    }
                } else if (Pattern.matches(NETBIOS_REGEX, username.toLowerCase())) {
                    logger.debug("login with fully entered netbios");
                    String[] splitted = username.split("\\\\");
                    if (splitted.length == 2) {
                        llr = ldapService.getFreeSearchFirst(SAMACCOUNTNAME_FIELD + "=" + splitted[1]);
                    }
                } else {
                    // neither a domain nor a WINS netbios name has been given; just try a
                    // simple username
                    llr = ldapService.getFreeSearchFirst(SAMACCOUNTNAME_FIELD + "=" + username);
                }
            }

            // Generic stage for every type except Active Directory, stopping at the first hit: uid
            // from the part after a backslash, uid from the part before "@", uid and cn with the
            // whole login, then the configured email attribute. For jdoe@corp the filters are
            // uid=jdoe, uid=jdoe@corp, cn=jdoe@corp, then the email field.
            if (null == llr && !LdapServerType.ActiveDirectory.equals(ldapServerConfig.getType())) {
                logger.debug("trying domino/edirectory/zimbra fields");

                if (Pattern.matches(NETBIOS_REGEX, username.toLowerCase())) {
                    logger.debug("login with fully entered netbios");
                    String[] splitted = username.split("\\\\");
                    if (splitted.length == 2) {
                        llr = ldapService.getFreeSearchFirst(DN_PREFIX_1 + splitted[1]);
                    }
                }

                if (llr == null && username.contains("@")) {
                    logger.debug("login with @");
                    // we assume that the first part is a username and the second part
                    // is a domain/realm. We can skip searching for the realm
                    // and just check the username.
                    String[] splitted = username.split("@");
                    if (splitted.length == 2) {
                        llr = ldapService.getFreeSearchFirst(DN_PREFIX_1 + splitted[0]);
                    }
                }

                if (llr == null) {
                    logger.debug("trying uid");
                    // either UID is a common field in this ldap, or it's partially used
                    llr = ldapService.getFreeSearchFirst(DN_PREFIX_1 + username);
                }

                if (llr == null) {
                    logger.debug("trying cn");
                    // try with common name
                    llr = ldapService.getFreeSearchFirst(DN_PREFIX_2 + username);
                }

                if (llr == null && ldapServerConfig.getFieldEmailAddress() != null && !ldapServerConfig.getFieldEmailAddress().isEmpty()) {
                    logger.debug("trying email");
                    llr = ldapService.getFreeSearchFirst(ldapServerConfig.getFieldEmailAddress() + "=" + username);
                }
            }

            if (null == llr) {
                // The customer's alternative login attribute is the last resort and applies to
                // every server type.
                String alternativeField = customer.getPropertyValue("ldap.AlternativeLoginField");

                if (alternativeField != null && !alternativeField.isEmpty()) {
                    llr = ldapService.getFreeSearchFirst(alternativeField + "=" + username);
                }
            }

            if (null == llr) {
                // No entry was found, so lookedUpGuid stays null and the caller sees an unknown
                // alias or a guid mismatch.
                ldapService.close();
                return false;
            }

            // the GUID is always taken from the server, never from user input
            lookedUpGuid = llr.getGuid();
            // The guid is recorded before the password check, so it is known even when the
            // password is wrong. The search connection is closed first; authenticateUser receives
            // the configuration and stores itself and checks the password against the found
            // distinguished name.
            ldapService.close();
            authenticated = ldapService.authenticateUser(ldapServerConfig, llr.getDistinguishedName(), password,
                    sslKeyStore, sslKeyStorePwd, sslTrustStore);
        } catch (LdapLookupException e) {
            // Lookup exceptions pass through unchanged; any other failure becomes a LoginException
            // with a generic message.
            logger.debug(e);
            throw e;
        } catch (Exception e) {
            String message = "could not authenticate ldap user";
            logger.fatal(message, e);
            throw new LoginException(message);
        } finally {
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
                aesKey = null;
            }
            sslTrustStore = null;
            sslKeyStore = null;
            sslKeyStorePwd = null;
            ldapServerConfig = null;

            // close may run here a second time after an earlier close; failures at this point are
            // only logged.
            if (ldapService != null) {
                try {
                    ldapService.close();
                } catch (Exception e) {
                    logger.debug(e);
                }
            }
        }
        return authenticated;
    }
}
