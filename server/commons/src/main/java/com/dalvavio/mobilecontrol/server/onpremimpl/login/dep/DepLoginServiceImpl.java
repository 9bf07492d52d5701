/*
 * Authenticates a login for a customer and records each attempt in a FailedLogin entity keyed by
 * user and customer. The customer's user management mode picks the path. Internal users are
 * checked against a stored PBKDF2 hash, a lockout limit and the password policy. External users
 * are resolved through a chain of LDAP searches, tested for membership of a configured group, and
 * then verified by an LDAP bind. A successfully resolved user is added to the caller's userSet and
 * saved or refreshed as an ExternalUser. The EntityManager and the injected LdapLookupService are
 * shared by all steps, and the LDAP connection is opened, closed and closed again quietly within
 * one call.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.login.dep;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerType;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.failedlogin.FailedLogin;
import com.dalvavio.mobilecontrol.server.commons.tools.IntegerParser;
import com.dalvavio.mobilecontrol.server.commons.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.login.autoenrollment.AutoEnrollmentLoginService;
import com.dalvavio.mobilecontrol.server.commons.tools.login.dep.DepLoginService;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.UserUtils;
import com.dalvavio.mobilecontrol.server.commons.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUser;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.security.auth.login.LoginException;

import org.jboss.logging.Logger;

/**
 * Stateless bean exposed under two local interfaces; methods run without a transaction unless they
 * declare otherwise, and every call passes through the debug interceptor.
 */
@Stateless
@Local({DepLoginService.class, AutoEnrollmentLoginService.class})
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class DepLoginServiceImpl implements DepLoginService, AutoEnrollmentLoginService {

    private static final Logger LOGGER = Logger.getLogger(DepLoginServiceImpl.class);

    // Checked case-insensitively against the username to detect a login given as a full
    // distinguished name, such as "CN=...", which is then looked up directly.
    private static final String DN_PREFIX_1 = "uid=";
    private static final String DN_PREFIX_2 = "cn=";

    // Active Directory attribute names used to build search filters of the form
    // attribute=escapedValue.
    private static final String SAMACCOUNTNAME_FIELD = "sAMAccountName";
    private static final String USERPRINCIPALNAME_FIELD = "userPrincipalName";

    // Used with Pattern.matches, so each must match the whole lowercased username: the first needs
    // a backslash anywhere, the second an '@' anywhere.
    private static final String NETBIOS_REGEX = ".*\\\\.*";
    private static final String DNS_REGEX = ".*@.*";

    private static final String USER_CUSTOMER_SEPARATOR_SPLIT = "\\[@\\]";

    // Used to load or persist FailedLogin rows and to query users; changes to loaded entities are
    // written when the method's transaction ends.
    @PersistenceContext
    private EntityManager em;

    @Inject
    private MdmSystemConfiguration mdmSystemConfig;

    @Inject
    private LdapLookupService ldapService;

    // Delegates within this instance, so the container does not intercept the inner call and all
    // work runs in the new transaction started here.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Override
    public boolean authenticateUser(Customer customer, String username, char[] password, Set<User> userSet) throws LoginException {
        return authenticateDepUser(customer, username, password, userSet);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Override
    public boolean authenticateDepUser(Customer customer, String username, char[] password, Set<User> userSet) throws LoginException {
        boolean loginSucceeded = false;

        FailedLogin fl = null;
        /*
         * load or create the requested failed login entry
         */
        String jsecuser = username + "\\[@\\]" + customer.getName();
        try {
            fl = em.find(FailedLogin.class, jsecuser);
        } catch (Exception e) {
            String msg = "error occured while loading failed login for jsecuser \"" + jsecuser + "\"";
            LOGGER.fatal(msg, e);
            throw new LoginException(msg);
        }

        // The first attempt for a key creates and persists the entry; it stays in place even when
        // the login later succeeds, in which case no reason code is set on it.
        if (fl == null) {
            fl = new FailedLogin();
            fl.setJsecUser(jsecuser);
            fl.setResource("sspgui");
            fl.setInsertDate(new Date());
            em.persist(fl);
        }

        // A disabled customer short-circuits everything else: no user lookup, no password check,
        // and the method returns false.
        if (customer.getDisabled()) {
            LOGGER.info("customer \"" + customer.getName() + "\" is disabled");
            fl.setReasonCode(3);
        } else {
            String managementMode = customer.getPropertyValue("general.usermanagement.mode");

            /*
             * no usermanagement for this customer
             */
            if (managementMode == null || managementMode == "none") {
                fl.setReasonCode(7);
            } else if (managementMode.equals("internal")) {
                /*
                 * get the user by name and customer
                 */
                InternalUser internalUser = findInternalUserByNameAndCustomer(username, customer);
                /*
                 * user not found
                 */
                if (internalUser == null) {
                    LOGGER.info("could not find user \"" + username + "\"");
                    fl.setReasonCode(5);
                } else {
                    /*
                     * max failed logins reached
                     */
                    Integer maxFailedLogins = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.maxFailedLogins"));
                    if (maxFailedLogins != null && internalUser.getFailedLoginAttempts() >= maxFailedLogins) {
                        LOGGER.info("user reached max failed login attempts");
                        fl.setReasonCode(6);
                        /*
                         * password is wrong
                         */
                    } else if(!UserPasswordUtils.verifyPasswordPBKDF2(password, internalUser.getPassword())) {
                        LOGGER.info("the password for this user is wrong");
                        internalUser.setFailedLoginAttempts(internalUser.getFailedLoginAttempts() + 1);
                        fl.setReasonCode(1);
                        /*
                         * successful login
                         */
                    } else {
                        /*
                         * reset failed login attempts
                         */
                        internalUser.setFailedLoginAttempts(0);
                        internalUser.deleteProperty("resetToken");

                        // Starts as true so that any path that skips the assignment below counts
                        // as a failed login.
                        boolean isPasswordExpired = true;
                        try {
                            /*
                             * Fetch the user's password history and check the password
                             * complexity against it.
                             */
                            String previousPasswords = internalUser.getPropertyValue("pwd_previous_passwords");
                            if (null == previousPasswords) {
                                previousPasswords = "";
                            }
                            // Re-checks the current password against the policy and the stored
                            // history; a null history is treated as an empty one.
                            UserPasswordUtils.checkPasswordComplexity(String.valueOf(password), customer, previousPasswords, false);

                            /*
                             * Check if the current password is expired.
                             */
                            isPasswordExpired = UserPasswordUtils.isPasswordExpired(customer, UserUtils.getPwdLastChange(internalUser));
                        }catch(PasswordTooWeakException e){
                            LOGGER.error(String.format("%s: %s", "password too weak", e.getMessage()));
                            LOGGER.debug("Stacktrace of caught error", e);

                            isPasswordExpired = true;
                        }
                        // The user is added to userSet even when the result is false because of
                        // expiry or weakness, so the caller still receives the matched account.
                        userSet.add(internalUser);
                        /*
                         * an expired or too weak password makes the login fail
                         */
                        loginSucceeded = !isPasswordExpired;
                        internalUser.setLastLoginDate(new Date(System.currentTimeMillis()));
                    }
                }
            } else if (managementMode.equals("external")) {
                try {
                    /*
                     * try to login with ldap credentials
                     */
                    LdapLookupResult lookupResult = authenticateLdapUser(username, customer, password);
                    if (lookupResult != null) {
                        /*
                         * try to load the user by guid
                         */
                        ExternalUser externalUser = findExternalUserByGuidAndCustomer(lookupResult, customer);
                        /*
                         * if we cannot find the user, then create a new one
                         */
                        if (externalUser == null) {
                            // A user seen for the first time gets a fresh entity that is then
                            // filled from the lookup result.
                            externalUser = newExternalUser(customer);
                        }
                        /*
                         * update external user with ldap result
                         */
                        updateExternalUser(externalUser, lookupResult);
                        userSet.add(externalUser);
                        loginSucceeded = true;
                    } else {
                        LOGGER.info("the credentials for this user are wrong");
                        fl.setReasonCode(8);
                    }
                    /*
                     * multiple users found
                     */
                } catch (NonUniqueResultException e) {
                    throw e;
                } catch (Exception e) {
                    /*
                     * something went wrong while searching in ldap
                     */
                    fl.setReasonCode(9);
                }
            } else {
                fl.setReasonCode(7);
            }
        }

        return loginSucceeded;
    }

    // Sets only the audit user and owning customer; all directory fields are filled afterwards by
    // updateExternalUser.
    protected ExternalUser newExternalUser(Customer customer) {
        ExternalUser externalUser = new ExternalUser();
        externalUser.setInsertedBy("system");
        externalUser.setCustomer(customer);
        return externalUser;
    }

    protected void updateExternalUser(ExternalUser externalUser, LdapLookupResult lookupResult) {
        // A null id marks an entity not yet stored, so only users that already exist get an
        // updatedBy marker.
        if (externalUser.getUserId() != null) {
            externalUser.setUpdatedBy("system");
        }
        externalUser.setLastLoginDate(new Date(System.currentTimeMillis()));
        externalUser.setDistinguishedName(lookupResult.getDistinguishedName());
        // The directory username is used for both the display name and the login name.
        externalUser.setDisplayName(lookupResult.getUsername());
        externalUser.setUserName(lookupResult.getUsername());
        externalUser.setGuid(lookupResult.getGuid());
        externalUser.setEmail(lookupResult.getEmail());
        // Null first and last names are stored as empty strings; the email gets the same treatment
        // below, after it has been copied.
        if (lookupResult.getFirstname() == null) {
            externalUser.setFirstName("");
        } else {
            externalUser.setFirstName(lookupResult.getFirstname());
        }
        if (lookupResult.getLastName() == null) {
            externalUser.setLastName("");
        } else {
            externalUser.setLastName(lookupResult.getLastName());
        }
        if (lookupResult.getEmail() == null) {
            externalUser.setEmail("");
        }
    }

    // Matches by login name and customer name. No match gives null, while more than one match lets
    // NonUniqueResultException escape to the caller.
    private InternalUser findInternalUserByNameAndCustomer(String username, Customer customer) {
        final TypedQuery<InternalUser> tq = em.createNamedQuery("InternalUser.getByLoginAndCustomer", InternalUser.class);
        tq.setParameter("param1", username);
        tq.setParameter("param2", customer.getName());
        try {
            return tq.getSingleResult();
        } catch (NoResultException e) {
            LOGGER.info("could not find a user with loginname " + username);
        }
        return null;
    }

    // Unlike the internal query, this one binds the customer id rather than the customer name.
    protected ExternalUser findExternalUserByGuidAndCustomer(LdapLookupResult lookupResult, Customer customer) {
        final TypedQuery<ExternalUser> tq = em.createNamedQuery("ExternalUser.getByGuid", ExternalUser.class);
        tq.setParameter("param1", lookupResult.getGuid());
        tq.setParameter("param2", customer.getCustomerId());
        try {
            return tq.getSingleResult();
        } catch (NoResultException e) {
            LOGGER.debug("could not find a user with guid " + lookupResult.getGuid());
            return null;
        }
    }

    /**
     * Function will try to connect to the ldap server and to find a user by the username and
     * then check the combination of username and password against the ldap server if the
     * user exists.
     *
     * @param username      the username of the ldap user
     * @param customer      the Customer to find the externalLogin settings
     * @param password      the password of the ldap user
     * @return the lookup result of the authenticated group member, otherwise null
     * @throws LoginException   will throw a LoginException for errors that occurred during login
     */
    private LdapLookupResult authenticateLdapUser(String username, Customer customer, char[] password) throws LoginException, LdapLookupException {
        byte[] aesKey = null;
        KeyStore sslTrustStore = null;
        KeyStore sslKeyStore = null;
        String sslKeyStorePwd = null;
        LdapServerConfig ldapServerConfig = null;
        boolean authenticated = false;
        boolean inGroup = false;
        LdapLookupResult lookupResult = null;


        // The searches run in a fixed order and stop at the first hit: full DN, then Active
        // Directory attributes, then generic uid, cn and email attributes, then the customer's
        // alternative field.
        try {
            String sspGroupName = customer.getPropertyValue("ldap.Ssp.LoginGroup");

            // The per-customer key decrypts the stored LDAP server settings; it is wiped in the
            // finally block.
            aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());
            sslTrustStore = CustomerUtils.getSSLTrustStoreKeyStore(customer, mdmSystemConfig);
            sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
            sslKeyStorePwd = mdmSystemConfig.getCoreSSLKeyStorePassword();
            ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey);

            ldapService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);

            // An unset or Unknown type still works, but it runs both the AD search and the non-AD
            // search blocks below.
            if(ldapServerConfig.getType() == null || ldapServerConfig.getType().equals(LdapServerType.Unknown)) {
                LOGGER.warn("The LDAP server type is unknown for " + customer + ". Please choose a server type in the ldap configuration of the admin portal.");
            }

            //Try to find user by given DN (Distinguished Name) at given LDAP server with given connection params
            if (username.toLowerCase().startsWith(DN_PREFIX_1) || username.toLowerCase().startsWith(DN_PREFIX_2)) {
                LOGGER.debug("login with fully entered dn");
                lookupResult = ldapService.getDetailedByDN(username);
                if (lookupResult == null) {
                    ldapService.close();
                    return null;
                }
            }

            //Try to find user with AD specific attributes
            if (lookupResult == null && (ldapServerConfig.getType() == null || ldapServerConfig.getType().equals(LdapServerType.Unknown) || ldapServerConfig.getType().equals(LdapServerType.ActiveDirectory))) {
                LOGGER.debug("trying activeDirectory fields");
                //Try to find in userPrincipalName (DNS-Domain)
                if (Pattern.matches(DNS_REGEX, username.toLowerCase())) {
                    LOGGER.debug("trying with dns");
                    lookupResult = ldapService.getFreeSearchFirst(USERPRINCIPALNAME_FIELD + "=" + escapeFilterValue(username));
                    if (lookupResult == null) {
                        // For example, "user1@corp" is first searched as the userPrincipalName,
                        // then as the sAMAccountName "user1". With "user1@", split drops the
                        // trailing empty string, leaving a length of 1, so no fallback search
                        // runs.
                        String[] splitted = username.split("@");
                        if (splitted.length == 2) {
                            //try with old samAccountName
                            lookupResult = ldapService.getFreeSearchFirst(SAMACCOUNTNAME_FIELD + "=" + escapeFilterValue(splitted[0]));
                        }
                    }
                } else if (Pattern.matches(NETBIOS_REGEX, username.toLowerCase())) {
                    LOGGER.debug("login with fully entered netbios");
                    //Try to find in samAccountName (NetBIOS-Domain)
                    String[] splitted = username.split("\\\\");
                    if (splitted.length == 2) {
                        lookupResult = ldapService.getFreeSearchFirst(SAMACCOUNTNAME_FIELD + "=" + escapeFilterValue(splitted[1]));
                    }
                } else {
                    //Try only samAccountName
                    lookupResult = ldapService.getFreeSearchFirst(SAMACCOUNTNAME_FIELD + "=" + escapeFilterValue(username));
                }
            }

            //Try to find user with non-AD specific attributes
            if (lookupResult == null && (!LdapServerType.ActiveDirectory.equals(ldapServerConfig.getType()))) {
                LOGGER.debug("trying domino/edirectory/zimbra fields");
                if (Pattern.matches(NETBIOS_REGEX, username.toLowerCase())) {
                    LOGGER.debug("login with fully entered netbios");
                    //Try to find uid (domino)
                    String[] splitted = username.split("\\\\");
                    if (splitted.length == 2) {
                        lookupResult = ldapService.getFreeSearchFirst("uid=" + escapeFilterValue(splitted[1]));
                    }
                }
                if (lookupResult == null && username.contains("@")) {
                    LOGGER.debug("login with @");
                    //Try to find uid (edirectory, zimbra)
                    String[] splitted = username.split("@");
                    if (splitted.length == 2) {
                        lookupResult = ldapService.getFreeSearchFirst("uid=" + escapeFilterValue(splitted[0]));
                    }
                }
                if (lookupResult == null) {
                    LOGGER.debug("trying uid");
                    //Try to find uid (edirectory, zimbra)
                    lookupResult = ldapService.getFreeSearchFirst("uid=" + escapeFilterValue(username));
                }
                if (lookupResult == null) {
                    LOGGER.debug("trying cn");
                    //Try to find against cn
                    lookupResult = ldapService.getFreeSearchFirst("cn=" + escapeFilterValue(username));
                }
                // The configured email attribute name is used as the filter attribute, while the
                // whole username is used as its value.
                if (lookupResult == null && ldapServerConfig.getFieldEmailAddress() != null && !ldapServerConfig.getFieldEmailAddress().isEmpty()) {
                    LOGGER.debug("trying email");
                    //try to find against the first email attribute
                    lookupResult = ldapService.getFreeSearchFirst(ldapServerConfig.getFieldEmailAddress() + "=" + escapeFilterValue(username));
                }
            }

            if (lookupResult == null) {
                //try to find user against given alternative login field with the login id
                String alternativeField = customer.getPropertyValue("ldap.AlternativeLoginField");
                if (alternativeField != null && !alternativeField.isEmpty()) {
                    lookupResult = ldapService.getFreeSearchFirst(alternativeField + "=" + escapeFilterValue(username));
                }
            }

            // When nothing is found, the method returns without attempting a bind, so the password
            // is never sent for unknown users.
            if (lookupResult == null) {
                ldapService.close();
                return null;
            }

            // A null group setting never matches, because equalsIgnoreCase(null) is false, so
            // those users fail the group check.
            if ("*".equals(sspGroupName)) {
                // * means everyone is a member of a group, therefore everybody has access
                inGroup = true;
            } else {
                // Group names are compared case-insensitively against the memberOf values returned
                // by the search.
                for (String group : lookupResult.getMemberOfGroups()) {
                    if (group.equalsIgnoreCase(sspGroupName)) {
                        inGroup = true;
                    }
                }
            }
            // The search connection is closed before the bind; the bind receives the server config
            // and keystores again as arguments.
            ldapService.close();
            authenticated = ldapService.authenticateUser(ldapServerConfig, lookupResult.getDistinguishedName(), password, sslKeyStore, sslKeyStorePwd, sslTrustStore);
        } catch (LdapLookupException e) {
            LOGGER.debug(e);
            throw e;
        } catch (Exception e) {
            String message = "could not authenticate ldap user";
            LOGGER.fatal(message, e);
            throw new LoginException(message);
        } finally {
            // The decryption key bytes are zeroed whether the call succeeds or fails, and
            // closeQuietly makes sure the connection is released on early exits.
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
                aesKey = null;
            }
            sslTrustStore = null;
            sslKeyStore = null;
            sslKeyStorePwd = null;
            ldapServerConfig = null;
            ldapService.closeQuietly();
        }
        // Both checks must pass; a correct password for a user outside the group still returns
        // null and is logged as an error.
        if (authenticated && !inGroup) {
            LOGGER.error("Login failed! " + username + " is not a member of the required ldap group");
        }
        return authenticated && inGroup ? lookupResult : null;
    }

    // Escapes the characters that are special in LDAP search filters (RFC 4515) as backslash plus
    // two hex digits, handling one character at a time so no escape is applied twice. For example,
    // "a*(b)" becomes "a\2a\28b\29"; all other characters, including '=', pass through unchanged.
    private static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
