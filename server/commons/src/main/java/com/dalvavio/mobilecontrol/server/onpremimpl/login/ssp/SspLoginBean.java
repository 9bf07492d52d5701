/*
 * Authenticates self-service portal logins for a customer's user, either against internally stored
 * users with PBKDF2 password hashes or against the customer's LDAP directory. On success it fills
 * the caller's principal set with a caller group and a role group holding "ssp_ui_right".
 * authenticateSspUser first finds or persists a FailedLogin row keyed by user and customer, then
 * branches on the customer's "general.usermanagement.mode" property, and each failure path records
 * a numeric reason code on that row. The internal branch counts failed attempts and decides
 * whether a password change is required. The external branch delegates to authenticateLdapUser,
 * which searches the directory under several attribute forms, checks group membership and binds
 * with the found DN, handing the found name and DN back through two instance fields.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.login.ssp;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerType;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.failedlogin.FailedLogin;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.IntegerParser;
import com.dalvavio.mobilecontrol.server.commons.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.tools.login.SMCPrincipal;
import com.dalvavio.mobilecontrol.server.tools.login.ssp.SMCSspCallerGroup;
import com.dalvavio.mobilecontrol.server.tools.login.ssp.SMCSspRightPrincipal;
import com.dalvavio.mobilecontrol.server.tools.login.ssp.SMCSspRoleGroup;
import com.dalvavio.mobilecontrol.server.commons.user.UserUtils;
import com.dalvavio.mobilecontrol.server.commons.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUser;

import java.security.KeyStore;
import java.security.Principal;
import java.util.Arrays;
import java.util.Date;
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

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * bean to perform authentication against user management system
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SspLoginBean {

    private static final Logger LOGGER = Logger.getLogger(SspLoginBean.class);

    /**
     * A username starting with either prefix, compared in lower case, is taken as a complete
     * distinguished name and looked up directly instead of searched.
     */
    private static final String DN_PREFIX_1 = "uid=";
    private static final String DN_PREFIX_2 = "cn=";
    /**
     * Attribute names used only in the Active Directory search branch.
     */
    private static final String SAMACCOUNTNAME_FIELD = "sAMAccountName";
    private static final String USERPRINCIPALNAME_FIELD = "userPrincipalName";
    /**
     * Matches any string containing a backslash, such as "DOMAIN\jdoe"; the Java literal needs
     * four backslashes to give the regex an escaped backslash.
     */
    private static final String NETBIOS_REGEX = ".*\\\\.*";
    /**
     * Matches any string containing "@", such as "jdoe@corp".
     */
    private static final String DNS_REGEX = ".*@.*";

    /**
     * Used for FailedLogin rows and user lookups; changes to the managed entities loaded here are
     * written when the REQUIRES_NEW transaction of authenticateSspUser commits.
     */
    @PersistenceContext
    private EntityManager em;
    @Inject
    private CustomerDAO customerDAO;
    @Inject
    private MdmSystemConfiguration mdmSystemConfig;
    @Inject
    private LdapLookupService ldapService;

    /**
     * Set by authenticateLdapUser from the found directory entry and read when the external caller
     * principal is built; they stay null if no entry was found.
     */
    private String externalUserNameFromLdap;
    private String externalUserDn;

    /**
     * REQUIRES_NEW overrides the class-level NOT_SUPPORTED, so this call runs in its own
     * transaction. Returns true only when the two principal groups were added; otherwise the
     * reason code on the FailedLogin row records why. A LoginException escapes only when loading
     * that row fails, because errors on the LDAP path are caught below.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public boolean authenticateSspUser(String customerName, String userName, String loginData,
                                       char[] password, Set<Principal> principalList)
            throws LoginException {

        // Cleared at the start so the external principal is built only from values found during
        // this call.
        externalUserNameFromLdap = null;
        externalUserDn = null;

        boolean loginSucceeded = false;

        FailedLogin fl = null;
        // Primary key of the FailedLogin row, e.g. user "jdoe" of customer "acme" gives
        // "jdoe[@]acme".
        String jsecuser = userName + "[@]" + customerName;

        // A failed lookup is logged through handleKnownException and ends the login with a
        // LoginException.
        try {
            fl = em.find(FailedLogin.class, jsecuser);
        } catch (Exception e) {
            String msg = "error occured while loading failed login for jsecuser \"" + jsecuser + "\"";
            ExceptionConstants.handleKnownException(LOGGER, e, msg);
            throw new LoginException(msg);
        }
        // The first attempt for this key creates and persists a row with resource "sspgui". A row
        // exists after every path, including successful logins; failure paths only add a reason
        // code to it.
        if (fl == null) {
            fl = new FailedLogin();
            fl.setJsecUser(jsecuser);
            fl.setResource("sspgui");
            fl.setInsertDate(new Date());
            em.persist(fl);
        }

        // Loaded together with its properties so the getPropertyValue calls below can read the
        // customer settings.
        Customer customer = customerDAO.getByName(customerName, Customer_.customerProperties);

        // Codes 4 and 3 cover an unknown customer, and a disabled or MTA customer.
        if (customer == null) {
            LOGGER.info("could not find customer \"" + customerName + "\"");
            fl.setReasonCode(4);
        } else if (customer.getDisabled()) {
            LOGGER.info("customer \"" + customerName + "\" is disabled");
            fl.setReasonCode(3);
        } else if (customer.isMtaCustomer()) {
            LOGGER.warn("can't use SSP as super administrator.");
            fl.setReasonCode(3);
        } else {
            // "internal" and "external" select the user source; a null mode or any other value
            // ends with reason code 7.
            String managementMode = customer.getPropertyValue("general.usermanagement.mode");
            if (managementMode != null && managementMode != "none") {

                if (managementMode.equals("internal")) {

                    // internal user management
                    InternalUser internalUser = findInternalUserByNameAndCustomer(userName, customer);

                    // Code 5 means no internal user has this login for this customer.
                    if (internalUser == null) {
                        LOGGER.info("could not find user \"" + userName + "\"");
                        fl.setReasonCode(5);                // user not found

                    } else {
                        // If parsing yields null the attempts are not limited. With a limit of 3,
                        // a user with 3 recorded failures gets code 6 before the password is
                        // checked, so the counter stops growing.
                        Integer maxFailedLogins = IntegerParser.parseInt(customer.
                                getPropertyValue("pwdpolicy.maxFailedLogins"));
                        if (maxFailedLogins != null && internalUser.getFailedLoginAttempts() >= maxFailedLogins) {
                            LOGGER.info("user reached max failed login attempts");
                            fl.setReasonCode(6);

                        } else if (!UserPasswordUtils.verifyPasswordPBKDF2(password, internalUser.getPassword())) {
                            // The increment is made on the managed entity and committed with the
                            // transaction; code 1 marks a wrong password.
                            LOGGER.info("the password for this user is wrong");
                            internalUser.setFailedLoginAttempts(internalUser.getFailedLoginAttempts() + 1);
                            fl.setReasonCode(1);

                        } else {
                            // A correct password clears the failure counter and removes any
                            // pending reset token.
                            internalUser.setFailedLoginAttempts(0);
                            internalUser.deleteProperty("resetToken");

                            // reset "needs password change"-flag even on
                            // first login!

                            String isPasswordNeeded = "1";
                            // isPasswordNeeded becomes "0" only if the password passes the
                            // complexity check, is not expired and the pwd_needs_change property
                            // is not true; every other outcome leaves "1".
                            try {
                                String previousPasswords =
                                        internalUser.getPropertyValue("pwd_previous_passwords");
                                // no exception for uninitialized property
                                if (previousPasswords == null) {
                                    // An empty history is passed instead of null when the user has
                                    // no stored previous passwords.
                                    previousPasswords = "";
                                }
                                // The entered password is checked against the customer's current
                                // policy, so a password that no longer meets it forces a change
                                // through the catch below.
                                UserPasswordUtils.checkPasswordComplexity(String.valueOf(password), customer,
                                        previousPasswords, false);

                                boolean isPasswordExpired = UserPasswordUtils.isPasswordExpired(
                                        customer,
                                        UserUtils.getPwdLastChange(internalUser)
                                );

                                if (!isPasswordExpired && !BooleanParser.isValueTrue(internalUser
                                        .getPropertyValue("pwd_needs_change"))) {
                                    isPasswordNeeded = "0";
                                }
                            } catch (PasswordTooWeakException e) {
                                isPasswordNeeded = "1";
                            }

                            // Stored as "1" or "0" so the flag carries over to the next login; the
                            // same value, as a boolean, goes into the caller principal.
                            internalUser.setProperty("pwd_needs_change",
                                    isPasswordNeeded);

                            // successful login
                            // Create a caller principal consisting of a username
                            // and a list of groups.
                            SMCPrincipal callerPrincipal = new SMCPrincipal(internalUser.getUserId(),
                                    loginData, internalUser.getCustomer().getCustomerId(), null,
                                    new Date(), BooleanParser.isValueTrue(isPasswordNeeded),
                                    userName, "");

                            // create the callergroup
                            SMCSspCallerGroup callerGroup = new SMCSspCallerGroup();
                            callerGroup.addMember(callerPrincipal);

                            // create role group with rights
                            SMCSspRoleGroup rightPrincipalGroup = new SMCSspRoleGroup();
                            rightPrincipalGroup.addMember(
                                    new SMCSspRightPrincipal("ssp_ui_right"));

                            // Both groups are added to the caller-supplied set, which is changed
                            // only on a successful login.
                            principalList.add(callerGroup);
                            principalList.add(rightPrincipalGroup);
                            loginSucceeded = true;

                            // The last login date is set only after all principals have been
                            // built.
                            internalUser.setLastLoginDate(
                                    new Date(System.currentTimeMillis()));
                        }
                    }
                } else if (managementMode.equals("external")) {
                    // ldap
                    if (StringUtils.isEmpty(customer.getPropertyValue("ldap.Ssp.LoginGroup"))) {
                        // An empty SSP login group turns SSP off for LDAP users; the method
                        // returns at once with code 7 and does not query the directory.
                        LOGGER.error("SSP is disabled for this customer: " +
                                customer.getName());
                        fl.setReasonCode(7);        //ssp is disabled for this customer
                        return false;
                    }
                    // These characters have meaning in LDAP search filters, and the username is
                    // concatenated into filter strings in authenticateLdapUser; a username
                    // containing one is refused with code 8.
                    if (userName.contains("|") || userName.contains("&")
                            || userName.contains("(") || userName.contains(")")
                            || userName.contains("*") || userName.contains("<")
                            || userName.contains(">") || userName.contains("~")) {
                        LOGGER.error("username contains at least one forbidden character: | & ( ) * < > ~ !");
                        fl.setReasonCode(8);        //username contains forbidden character
                        return false;
                    }
                    // The local record may be absent. The login can still succeed, and the
                    // principal then gets a null user id.
                    ExternalUser externalUser = findExternalUserByNameAndCustomer(userName, customer);

                    try {
                        // The principal takes the directory username and DN from the instance
                        // fields and never requires a password change for LDAP users.
                        if (authenticateLdapUser(userName, customer, password)) {
                            if (externalUser != null) {
                                externalUser.setLastLoginDate(new Date(System.currentTimeMillis()));
                            }
                            // successful login
                            // Create a caller principal consisting of a username
                            // and a list of groups.
                            SMCPrincipal callerPrincipal = new SMCPrincipal(externalUser != null ? externalUser.getUserId() : null,
                                    loginData, customer.getCustomerId(), null,
                                    new Date(), false, externalUserNameFromLdap, externalUserDn);

                            // create the callergroup
                            SMCSspCallerGroup callerGroup = new SMCSspCallerGroup();
                            callerGroup.addMember(callerPrincipal);

                            // create role group with rights
                            SMCSspRoleGroup rightPrincipalGroup = new SMCSspRoleGroup();
                            rightPrincipalGroup.addMember(
                                    new SMCSspRightPrincipal("ssp_ui_right"));

                            principalList.add(callerGroup);
                            principalList.add(rightPrincipalGroup);
                            loginSucceeded = true;
                        } else {
                            LOGGER.info("the credentials for this user are wrong");
                            // Code 8 also covers an LDAP user who is found and binds but is not in
                            // the SSP login group, since authenticateLdapUser returns false for
                            // both.
                            fl.setReasonCode(8);
                        }
                    } catch (Exception e) {
                        // Any exception from the LDAP path, including LoginException and
                        // LdapLookupException, becomes code 9 and a false result instead of
                        // propagating.
                        fl.setReasonCode(9);
                    }
                } else {
                    // neither ldap nor internal user management
                    // (ssp is disabled for this customer)
                    fl.setReasonCode(7);
                }
            } else {
                // Reached when the mode property is null; same code as an unknown mode.
                fl.setReasonCode(7);
            }
        }
        // False on every path except the two success branches.
        return loginSucceeded;
    }

    /**
     * find user by loginname and customername.
     *
     * @param username username of the user
     * @param customer customer of the user
     * @return InternalUser-object if user was found, null otherwise
     */
    private InternalUser findInternalUserByNameAndCustomer(String username, Customer customer) {
        // The named query takes the login and the customer name. NoResultException is turned into
        // null, while other query exceptions propagate to the caller.
        TypedQuery<InternalUser> tq =
                em.createNamedQuery("InternalUser.getByLoginAndCustomer", InternalUser.class);
        tq.setParameter("param1", username);
        tq.setParameter("param2", customer.getName());

        InternalUser internalUser;

        try {
            internalUser = tq.getSingleResult();
        } catch (NoResultException e) {
            LOGGER.info("could not find a user with loginname "
                    + username);
            return null;
        }
        return internalUser;
    }

    /**
     * find external user by loginname and customername.
     *
     * @param username username of the external user
     * @param customer customer of the external user
     * @return ExternalUser-object if ldap user was found, null otherwise
     */
    private ExternalUser findExternalUserByNameAndCustomer(String username, Customer customer) {
        // Same lookup as for internal users; an absent external user is logged only at debug level
        // because the LDAP login can go on without it.
        TypedQuery<ExternalUser> tq =
                em.createNamedQuery("ExternalUser.getByLoginAndCustomer", ExternalUser.class);
        tq.setParameter("param1", username);
        tq.setParameter("param2", customer.getName());

        ExternalUser externalUser;

        try {
            externalUser = tq.getSingleResult();
        } catch (NoResultException e) {
            LOGGER.debug("could not find a ldap user with loginname "
                    + username + "this ok. The user reference will be created if the user creates a device.");
            return null;
        }
        return externalUser;
    }

    /**
     * Authenticates a user against the customer's LDAP server and checks membership in the SSP login group.
     */
    private boolean authenticateLdapUser(String username, Customer customer, char[] password)
            throws LoginException, LdapLookupException {
        // Declared outside the try so the finally block can zero the key bytes and drop the key
        // stores and password references on every path.
        byte[] aesKey = null;
        KeyStore sslTrustStore = null;
        KeyStore sslKeyStore = null;
        String sslKeyStorePwd = null;
        LdapServerConfig ldapServerConfig = null;
        boolean authenticated = false;
        boolean inGroup = false;
        try {
            String sspGroupName = customer.getPropertyValue("ldap.Ssp.LoginGroup");
            // The customer-specific key is needed by getLdapServerConfig to build the directory
            // configuration for this customer.
            aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());
            sslTrustStore = CustomerUtils.getSSLTrustStoreKeyStore(customer, mdmSystemConfig);
            sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
            sslKeyStorePwd = mdmSystemConfig.getCoreSSLKeyStorePassword();
            ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey);

            // This connection is used only for the searches below and is closed before the bind
            // with the user's DN.
            ldapService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);

            // A missing or unknown type only logs a warning; such a configuration runs both the
            // Active Directory and the non-AD search blocks.
            if ((ldapServerConfig.getType() == null) || (ldapServerConfig.getType().equals(LdapServerType.Unknown))) {
                LOGGER.warn("The LDAP server type is unknown for " + customer + ". Please choose a server type in the ldap configuration of the admin portal.");
            }

            // login with following identifiers, starting with explicit identifier if available:
            // 1.  dn
            // 2.  dns
            // 3.  netbios (domino)
            // 4.  compound name
            // 6.  sAMAccountName (active directory)
            //     uid (domino)
            // 7.  uid, cn (edirectory)
            // 9.  email
            // 10  alternative login field

            // Variant 1: enter complete dn
            LdapLookupResult llr = null;
            // A DN that cannot be found ends the login at once, and no other identifier forms are
            // tried.
            if ((username.toLowerCase().startsWith(DN_PREFIX_1)) || (username.toLowerCase().startsWith(DN_PREFIX_2))) {
                LOGGER.debug("login with fully entered dn");
                llr = ldapService.getDetailedByDN(username);
                if (llr == null) {
                    ldapService.close();
                    return false;
                }
            }

            // Variant 2: AD-type upn (dns)
            if ((llr == null) && ((ldapServerConfig.getType() == null) || (ldapServerConfig.getType().equals(LdapServerType.Unknown)) || (ldapServerConfig.getType().equals(LdapServerType.ActiveDirectory)))) {
                // Runs for Active Directory, unknown or missing server types when no DN lookup
                // matched.
                LOGGER.debug("trying activeDirectory fields");
                if (Pattern.matches(DNS_REGEX, username.toLowerCase())) {
                    LOGGER.debug("trying with dns");
                    // "jdoe@corp" is searched as userPrincipalName=jdoe@corp, then as
                    // sAMAccountName=jdoe; the fallback needs exactly one "@", so "a@b@c" skips
                    // it.
                    llr = ldapService.getFreeSearchFirst(USERPRINCIPALNAME_FIELD + '=' + username);
                    if (llr == null) {
                        // search with sAMAccountName if no result is found with userPrincipalName
                        String[] splitted = username.split("@");
                        if (splitted.length == 2) {
                            llr = ldapService.getFreeSearchFirst(SAMACCOUNTNAME_FIELD + '=' + splitted[0]);
                        }
                    }
                } else if (Pattern.matches(NETBIOS_REGEX, username.toLowerCase())) {
                    LOGGER.debug("login with fully entered netbios");
                    // "DOMAIN\jdoe" splits into two parts and is searched as sAMAccountName=jdoe.
                    String[] splitted = username.split("\\\\");
                    if (splitted.length == 2) {
                        llr = ldapService.getFreeSearchFirst(SAMACCOUNTNAME_FIELD + '=' + splitted[1]);
                    }
                } else {
                    // A plain name such as "jdoe" is searched as sAMAccountName=jdoe.
                    llr = ldapService.getFreeSearchFirst(SAMACCOUNTNAME_FIELD + '=' + username);
                }
            }

            // Runs for any type other than Active Directory, including unknown and missing types,
            // and only while nothing has matched yet.
            if ((llr == null) && ((ldapServerConfig.getType() == null) || !(ldapServerConfig.getType().equals(LdapServerType.ActiveDirectory)))) {
                LOGGER.debug("trying domino/edirectory/zimbra fields");
                // Variant 3: Domino-type with domain name (netbios)
                if (Pattern.matches(NETBIOS_REGEX, username.toLowerCase())) {
                    LOGGER.debug("login with fully entered netbios");
                    String[] splitted = username.split("\\\\");
                    if (splitted.length == 2) {
                        // Same backslash split as the AD branch, but the search uses the uid
                        // attribute.
                        llr = ldapService.getFreeSearchFirst("uid" + '=' + splitted[1]);
                    }
                }

                // Variant 4: Compound name with or without domain (Domino)
                // Variant 8: Zimbra-type (partial email, = uid!)
                if (llr == null && username.contains("@")) {
                    // "jdoe@corp" is searched as uid=jdoe; again only a single "@" splits into two
                    // parts.
                    LOGGER.debug("login with @");
                    String[] splitted = username.split("@");
                    // LDAP lookup with uid only
                    if (splitted.length == 2) {
                        llr = ldapService.getFreeSearchFirst("uid" + '=' + splitted[0]);
                    }
                }

                // Variant 6: uid (Domino, Edirectory, SUSE)
                if (llr == null) {
                    // The whole username is tried as uid, then as cn, and then against the
                    // configured email attribute.
                    LOGGER.debug("trying uid");
                    llr = ldapService.getFreeSearchFirst("uid" + '=' + username);
                }

                // Variant 7: cn (eDirectory)
                if (llr == null) {
                    LOGGER.debug("trying cn");
                    llr = ldapService.getFreeSearchFirst("cn" + '=' + username);
                }

                // Variant 9: Email
                if (llr == null && ldapServerConfig.getFieldEmailAddress() != null && !ldapServerConfig.getFieldEmailAddress().isEmpty()) {
                    // Tried only when the server configuration names an email attribute.
                    LOGGER.debug("trying email");
                    llr = ldapService.getFreeSearchFirst(ldapServerConfig.getFieldEmailAddress() + '=' + username);
                }
            }

            // Variant 10: alternative loginfield
            if (llr == null) {
                // The customer's alternative login attribute is tried for every server type as the
                // last search.
                String alternativeField = customer.getPropertyValue("ldap.AlternativeLoginField");
                if (alternativeField != null && !alternativeField.isEmpty()) {
                    llr = ldapService.getFreeSearchFirst(alternativeField + '=' + username);
                }
            }

            // An unknown user gives the same false result as a wrong password.
            if (llr == null) {
                // nothing found, we return an invalid login
                ldapService.close();
                return false;
            }

            // keep username and dn for creating external ldap user
            externalUserNameFromLdap = llr.getUsername();
            // Both values are kept before the group check and the bind so the caller can build the
            // principal from them.
            externalUserDn = llr.getDistinguishedName();
            // check group-membership
            if ("*".equals(sspGroupName)) {
                // A login group of "*" admits every found user; otherwise the entry's memberOf
                // values are compared case-insensitively with the configured group name.
                inGroup = true;
            } else {
                for (String group : llr.getMemberOfGroups()) {
                    if (group.equalsIgnoreCase(sspGroupName)) {
                        inGroup = true;
                    }
                }
            }
            // The lookup connection is closed before the separate bind check below.
            ldapService.close();

            // Binds with the found DN and the entered password; the result is combined with the
            // group check only after the finally block.
            authenticated = ldapService.authenticateUser(ldapServerConfig, llr.getDistinguishedName(),
                    password, sslKeyStore, sslKeyStorePwd, sslTrustStore);
        } catch (LdapLookupException e) {
            // LdapLookupException is rethrown unchanged, while every other failure is logged and
            // wrapped in a LoginException.
            LOGGER.debug("Ldap lookup error:", e);
            throw e;
        } catch (Exception e) {
            String message = "could not authenticate ldap user";
            ExceptionConstants.handleKnownException(LOGGER, e, message);
            throw new LoginException(message);
        } finally {
            // The finally block runs on every path; closeQuietly also closes the connection on
            // paths that returned or threw before close was called.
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

        // A successful bind without the required group only logs an error here, and the method
        // still returns false.
        if (authenticated && !inGroup) {
            LOGGER.error("Login failed! " + username + " is not a member of the required ldap group");
        }
        // True only when the bind succeeded and the user belongs to the SSP login group.
        return authenticated && inGroup;
    }
}
