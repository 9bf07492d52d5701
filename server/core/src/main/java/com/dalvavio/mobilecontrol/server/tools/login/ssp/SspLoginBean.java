/*
 * Checks a self service portal login for one customer's user, against either the user's stored
 * password hash or the customer's LDAP directory, and on success adds a caller group and a role
 * group to the supplied principal set. authenticateSspUser loads or creates the FailedLogin record
 * for the combined customer and user key, then branches on the customer's user management mode.
 * Most failures return false and store a numeric reason code on that record instead of throwing.
 * The external branch calls authenticateLdapUser, which fills two instance fields that
 * authenticateSspUser reads right after a true result.
 */
package com.dalvavio.mobilecontrol.server.tools.login.ssp;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.UserUtils;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerType;
import com.dalvavio.mobilecontrol.server.mdmuser.failedlogin.FailedLogin;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.IntegerParser;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.tools.login.SMCPrincipal;

import java.io.Serializable;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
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

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * This session bean is in charge of the initial authentication against the database or LDAP.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SspLoginBean implements Serializable {
    private static final long serialVersionUID = -3439495732246088820L;

    /**
     * A username starting with either prefix, compared in lowercase, is read as a complete DN and
     * fetched directly instead of searched.
     */
    private static final String DN_PREFIX_1 = "uid=";
    private static final String DN_PREFIX_2 = "cn=";
    /**
     * Active Directory attribute names, used to build search filters such as sAMAccountName=jdoe.
     */
    private static final String SAMACCOUNTNAME_FIELD = "sAMAccountName";
    private static final String USERPRINCIPALNAME_FIELD = "userPrincipalName";
    /**
     * Matches any name containing a backslash, as in DOMAIN\jdoe; Pattern.matches must match the
     * whole string, hence the leading and trailing wildcards.
     */
    private static final String NETBIOS_REGEX = ".*\\\\.*";
    /**
     * Matches any name containing an @, as in name@domain.
     */
    private static final String DNS_REGEX = ".*@.*";

    /**
     * Assigned by authenticateLdapUser only once a directory entry has been found, and read by
     * authenticateSspUser only when that call returned true.
     */
    private String externalUserNameFromLdap;
    private String externalUserDn;

    @Inject
    private Logger logger;

    /**
     * Used for the FailedLogin record and the user lookups; changes to managed entities made in
     * authenticateSspUser are written when its own transaction commits.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Source of the customer-specific key, the init vector and the core SSL key and trust stores
     * used for the LDAP connection.
     */
    @Inject
    private MdmSystemConfiguration mdmSystemConfig;

    /**
     * Returns true only after adding one SMCSspCallerGroup and one SMCSspRoleGroup to
     * principalList, so the caller must pass a mutable set. REQUIRES_NEW overrides the class
     * default so the FailedLogin insert, the reason code and the failure counter updates run in a
     * transaction separate from the caller's.
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public boolean authenticateSspUser(String customerName, String userName, String loginData, char[] password, Set<Principal> principalList) throws LoginException {
        boolean loginSucceeded = false;
        FailedLogin fl = null;
        // Key of the FailedLogin record: customer name, the module's separator, then user name, so
        // the same user name under two customers gets two records.
        String jsecuser = customerName + SspLoginModule.USER_CUSTOMER_SEPARATOR + userName;

        // A failure while reading the record is logged as fatal and turned into a LoginException;
        // no later branch depends on this outcome.
        try {
            fl = em.find(FailedLogin.class, jsecuser);
        } catch (Exception e) {
            String msg = "error occured while loading failed login for jsecuser \"" + jsecuser + "\"";
            logger.fatal(msg, e);
            throw new LoginException(msg);
        }

        // On the first attempt for this key a record is created and persisted, so every branch
        // below has one to set a reason code on; a successful login leaves it persisted without
        // setting a reason code.
        if (fl == null) {
            fl = new FailedLogin();
            fl.setJsecUser(jsecuser);
            fl.setResource("sspgui");
            fl.setInsertDate(new Date());
            em.persist(fl);
        }

        // Reason codes set below: 4 unknown customer, 3 disabled customer, 5 unknown internal
        // user, 6 too many failed attempts, 1 wrong password, 7 unsupported management mode, 8
        // rejected external name or credentials, 9 error during LDAP authentication.
        Customer customer = findCustomerCustomerByName(customerName);
        if (customer == null) {
            logger.info("could not find customer \"" + customerName + "\"");
            fl.setReasonCode(4);
        } else if (customer.getDisabled()) {
            logger.info("customer \"" + customerName + "\" is disabled");
            fl.setReasonCode(3);
        } else {
            // Only the values internal and external lead to a login attempt; a missing property or
            // any other value ends with reason code 7.
            String managementMode = customer.getPropertyValue("general.usermanagement.mode");

            // if the customer has usermanagement disabled, the login is not allowed
            if (managementMode != null && managementMode != "none") {
                if (managementMode.equals("internal")) {
                    InternalUser internalUser = findInternalUserByNameAndCustomer(userName, customer);

                    // Defaults used when no legacy migration is pending; pwdNew is only computed
                    // for a migrating user.
                    boolean legacyMigration = false;
                    String saltB64 = "";
                    String pwdNew = "";
                    if (internalUser == null) {
                        logger.info("could not find user \"" + userName + "\"");
                        fl.setReasonCode(5);
                    } else {
                        // A migrated user keeps the old hash plus a Base64 salt in properties
                        // until the first successful login here.
                        legacyMigration = BooleanParser
                                        .isValueTrue(internalUser.getPropertyValue("legacy_migration_login"));
                        // get salt from the stored legacy migration property
                        if (legacyMigration) {
                            saltB64 = internalUser.getPropertyValue("legacy_migration_salt");
                            // The entered password is hashed with PBKDF2 using the stored legacy
                            // salt, and this derived value is what the legacy SSHA1 check compares
                            // against the stored hash.
                            pwdNew = UserPasswordUtils.hashPasswordPBKDF2(String.valueOf(password), Base64.decodeBase64(saltB64));
                        }

                        // When the parsed limit is null the lockout check is skipped and only the
                        // password decides.
                        Integer maxFailedLogins = IntegerParser
                                        .parseInt(customer.getPropertyValue("pwdpolicy.maxFailedLogins"));
                        // show error if password was entered wrong for the x.th time
                        if (maxFailedLogins != null && internalUser.getFailedLoginAttempts() >= maxFailedLogins) {
                            // Example: with a limit of 3 and 3 stored failures the login is
                            // refused with code 6 before the password is checked, and the counter
                            // is not raised further.
                            logger.info("user reached max failed login attempts");
                            fl.setReasonCode(6);
                            // normal PBKDF2 password verification or legacy migration check
                        } else if ((legacyMigration && !legacyLoginCheckAndVerification(internalUser, pwdNew))
                                        || (!legacyMigration
                                                        && !UserPasswordUtils.verifyPasswordPBKDF2(password, internalUser.getPassword()))) {
                            // Each wrong password raises the user's failure counter by one, which
                            // the lockout check reads on the next attempt; a failing legacy check
                            // counts the same way.
                            logger.info("the password for this user is wrong");
                            internalUser.setFailedLoginAttempts(internalUser.getFailedLoginAttempts() + 1);
                            fl.setReasonCode(1);
                        } else {
                            // reset the login attempts count
                            internalUser.setFailedLoginAttempts(0);
                            // delete reset token
                            internalUser.deleteProperty("resetToken");

                            // check policy
                            String isPasswordNeeded = "1";
                            // isPasswordNeeded starts at 1 and only drops to 0 if every check
                            // below passes, so a weak password keeps the user forced to change it.
                            try {
                                // Treated as empty when absent, so the complexity check then has
                                // no previous passwords to compare with.
                                String previousPasswords = internalUser.getPropertyValue("pwd_previous_passwords");

                                if (previousPasswords == null) {
                                    previousPasswords = "";
                                }

                                // migrate from the legacy hash to PBKDF2
                                if (legacyMigration) {
                                    // A successful legacy login replaces the hash with a fresh
                                    // PBKDF2 hash and removes both migration properties, so later
                                    // logins take the normal PBKDF2 path.
                                    internalUser.setPassword(UserPasswordUtils.hashPasswordPBKDF2(String.valueOf(password)));
                                    internalUser.deleteProperty("legacy_migration_login");
                                    internalUser.deleteProperty("legacy_migration_salt");
                                }

                                // check password policy
                                UserPasswordUtils.checkPasswordComplexity(String.valueOf(password), customer, previousPasswords, false);

                                // check max age of password
                                boolean isPasswordExpired = UserPasswordUtils.isPasswordExpired(customer,
                                                UserUtils.getPwdLastChange(internalUser));

                                // Reached only if the complexity check did not throw; the flag
                                // becomes 0 when the password is within the customer's maximum age
                                // and no pending change is marked.
                                if (!isPasswordExpired
                                                && !BooleanParser.isValueTrue(internalUser.getPropertyValue("pwd_needs_change"))) {
                                    isPasswordNeeded = "0";
                                }
                            } catch (NoSuchAlgorithmException e) {
                                // A hashing failure during migration ends the login with an
                                // exception rather than a reason code.
                                throw new LoginException("could not migrate password to PBKDF2");
                            } catch (PasswordTooWeakException e) {
                                // A password that no longer meets the customer's policy still logs
                                // in, but the principal is marked as needing a change.
                                isPasswordNeeded = "1";
                            }

                            // store result of password check
                            internalUser.setProperty("pwd_needs_change", isPasswordNeeded);

                            // collect caller groups
                            final SMCPrincipal callerPrincipal = new SMCPrincipal(internalUser.getUserId(), loginData, internalUser.getCustomer()
                                            .getCustomerId(), null, new Date(), BooleanParser.isValueTrue(isPasswordNeeded), userName, "");
                            // The principal carries the user id, loginData, customer id and the
                            // must-change flag; the group names CallerPrincipal and Roles are
                            // fixed by the group classes.
                            final SMCSspCallerGroup callerGroup = new SMCSspCallerGroup();
                            callerGroup.addMember(callerPrincipal);
                            final SMCSspRoleGroup rightPrincipalGroup = new SMCSspRoleGroup();
                            // A successful SSP login receives the SSP UI right, and that right
                            // alone.
                            rightPrincipalGroup.addMember(new SMCSspRightPrincipal(SspLoginModule.SSP_UI_RIGHT));

                            principalList.add(callerGroup);
                            principalList.add(rightPrincipalGroup);
                            loginSucceeded = true;
                            // The failure counter was already reset above; only the last login
                            // date is added here.
                            internalUser.setLastLoginDate(new Date(System.currentTimeMillis()));
                        }
                    }
                } else if (managementMode.equals("external")) {
                    // Names containing these LDAP filter characters are refused with code 8 before
                    // any lookup, since the name is later concatenated into search filters.
                    if (userName.contains("|") || userName.contains("&") || userName.contains("(") || userName.contains(")") || userName.contains("*")
                                    || userName.contains("<") || userName.contains(">") || userName.contains("~")) {
                        logger.error("username contains at least one forbidden character: | & ( ) * < > ~ !");
                        fl.setReasonCode(8);
                        // Returns at once; the reason code set on the record is still written with
                        // this method's transaction.
                        return false;
                    }

                    // A local record is optional: LDAP decides the login, and the record only
                    // supplies the user id and receives the last login date when present.
                    final ExternalUser externalUser = findExternalUserByNameAndCustomer(userName, customer);
                    try {
                        if (authenticateLdapUser(userName, customer, password)) {
                            if (externalUser != null) {
                                externalUser.setLastLoginDate(new Date(System.currentTimeMillis()));
                            }
                            // Without a local record the user id is null; name and DN come from
                            // the directory entry matched in authenticateLdapUser, and the
                            // must-change flag is always false.
                            final SMCPrincipal callerPrincipal = new SMCPrincipal(externalUser != null ? externalUser.getUserId() : null, loginData,
                                            customer.getCustomerId(), null, new Date(), false, externalUserNameFromLdap, externalUserDn);
                            final SMCSspCallerGroup callerGroup = new SMCSspCallerGroup();
                            callerGroup.addMember(callerPrincipal);
                            final SMCSspRoleGroup rightPrincipalGroup = new SMCSspRoleGroup();
                            rightPrincipalGroup.addMember(new SMCSspRightPrincipal(SspLoginModule.SSP_UI_RIGHT));

                            principalList.add(callerGroup);
                            principalList.add(rightPrincipalGroup);
                            loginSucceeded = true;
                        } else {
                            logger.info("the credentials for this user are wrong");
                            fl.setReasonCode(8);
                        }
                    } catch (Exception e) {
                        // Any exception from the LDAP path, LoginException and LdapLookupException
                        // included, becomes code 9 and a false result instead of propagating.
                        fl.setReasonCode(9);
                    }
                } else {
                    fl.setReasonCode(7);
                }
            } else {
                fl.setReasonCode(7);
            }
        }

        return loginSucceeded;
    }

    /**
     * Looks up a customer by exact name and returns null when none matches, which
     * authenticateSspUser turns into reason code 4.
     */
    private Customer findCustomerCustomerByName(String customername) {
        final TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectCustomerByNameEquals", Customer.class);
        tq.setParameter("param1", customername);
        try {
            return tq.getSingleResult();
        } catch (NoResultException e) {
            logger.info("could not find a customer with name " + customername);
            return null;
        }
    }

    /**
     * Finds the internal user by login name within the named customer, or null when there is none.
     */
    private InternalUser findInternalUserByNameAndCustomer(String username, Customer customer) {
        final TypedQuery<InternalUser> tq = em.createNamedQuery("InternalUser.getByLoginAndCustomer", InternalUser.class);
        tq.setParameter("param1", username);
        tq.setParameter("param2", customer.getName());
        try {
            return tq.getSingleResult();
        } catch (NoResultException e) {
            logger.info("could not find a user with loginname " + username);
            return null;
        }
    }

    /**
     * Same lookup for external users; a miss is logged at debug level only, because an LDAP user
     * needs no local record to log in.
     */
    private ExternalUser findExternalUserByNameAndCustomer(String username, Customer customer) {
        final TypedQuery<ExternalUser> tq = em.createNamedQuery("ExternalUser.getByLoginAndCustomer", ExternalUser.class);
        tq.setParameter("param1", username);
        tq.setParameter("param2", customer.getName());
        try {
            return tq.getSingleResult();
        } catch (NoResultException e) {
            logger.debug("could not find a user with loginname " + username);
            return null;
        }
    }

    /**
     * Does an LDAP authentication for an SSP user.
     * 
     * @param username
     *            The name of the user to authenticate.
     * @param customer
     *            The customer of the user.
     * @param password
     *            The password to check against.
     * @return true, if the credentials are good and the user is a member of the SSP login group. Otherwise false.
     * @throws LoginException
     *             An error occurred while authenticating.
     * @throws LdapLookupException
     *             The LDAP lookup failed.
     */
    private boolean authenticateLdapUser(String username, Customer customer, char[] password) throws LoginException, LdapLookupException {

        // all members of the configured LDAP group can log into the SSP
        byte[] aesKey = null;
        // Declared outside the try so the finally block can clear them; the key bytes are zeroed
        // there.
        KeyStore sslTrustStore = null;
        KeyStore sslKeyStore = null;
        String sslKeyStorePwd = null;
        LdapServerConfig ldapServerConfig = null;

        // Both must end true for a successful result: authenticated from the password bind,
        // inGroup from the group check.
        boolean authenticated = false;
        boolean inGroup = false;
        LdapLookupService ldapService = null;

        try {
            // Group whose members may log in; the value * admits every directory user, while a
            // missing value matches no group.
            String sspGroupName = customer.getPropertyValue("ldap.Ssp.LoginGroup");

            ldapService = createLdapLookupService();

            // Customer-specific key passed with the system init vector to CustomerUtils to obtain
            // this customer's LDAP server settings.
            aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());
            sslTrustStore = mdmSystemConfig.getCoreSSLTrustStoreKeyStore();
            sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
            sslKeyStorePwd = mdmSystemConfig.getCoreSSLKeyStorePassword();

            ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey, mdmSystemConfig.getAesInitVector());
            // Connection used for the searches below, opened with the core SSL key and trust
            // stores.
            ldapService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);

            // An unset or Unknown type is only warned about; with it both the Active Directory
            // searches and the other searches below can run.
            if (ldapServerConfig.getType() == null || ldapServerConfig.getType().equals(LdapServerType.Unknown)) {
                logger.warn("The LDAP server type is unknown for " + customer + ". Please choose a server type in the ldap configuration of the admin portal.");
            }

            // Each strategy below runs only while llr is still null, so the first hit wins and
            // later attempts are skipped.
            LdapLookupResult llr = null;

            // case insensitive
            if (username.toLowerCase().startsWith(SspLoginBean.DN_PREFIX_1) || username.toLowerCase().startsWith(SspLoginBean.DN_PREFIX_2)) {
                // A name starting with uid= or cn= is taken as a full DN; if no entry exists there
                // the login fails without trying any search.
                logger.debug("login with fully entered dn");
                llr = ldapService.getDetailedByDN(username);
                if (llr == null) {
                    ldapService.close();
                    return false;
                }
            }

            // Active Directory searches run for the ActiveDirectory, Unknown or unset server type.
            if (llr == null && (ldapServerConfig.getType() == null || ldapServerConfig.getType().equals(LdapServerType.Unknown)
                            || ldapServerConfig.getType().equals(LdapServerType.ActiveDirectory))) {
                logger.debug("trying activeDirectory fields");
                // Example: name@domain first tries userPrincipalName=name@domain, then
                // sAMAccountName=name; a name with two @ signs splits into three parts and gets
                // only the first search.
                if (Pattern.matches(SspLoginBean.DNS_REGEX, username.toLowerCase())) {
                    logger.debug("trying with dns");
                    llr = ldapService.getFreeSearchFirst(SspLoginBean.USERPRINCIPALNAME_FIELD + "=" + username);

                    if (llr == null) {
                        final String[] splitted = username.split("@");
                        if (splitted.length == 2) {
                            llr = ldapService.getFreeSearchFirst(SspLoginBean.SAMACCOUNTNAME_FIELD + "=" + splitted[0]);
                        }
                    }
                } else if (Pattern.matches(SspLoginBean.NETBIOS_REGEX, username.toLowerCase())) {
                    logger.debug("login with fully entered netbios");
                    // Example: DOMAIN\jdoe splits into DOMAIN and jdoe, and only jdoe is searched
                    // as sAMAccountName; more than one backslash skips the search.
                    final String[] splitted = username.split("\\\\");
                    if (splitted.length == 2) {
                        llr = ldapService.getFreeSearchFirst(SspLoginBean.SAMACCOUNTNAME_FIELD + "=" + splitted[1]);
                    }
                } else {
                    // A plain name is searched as sAMAccountName exactly as entered.
                    llr = ldapService.getFreeSearchFirst(SspLoginBean.SAMACCOUNTNAME_FIELD + "=" + username);
                }
            }

            // These searches run for every type except ActiveDirectory, so an Unknown or unset
            // type reaches them when the searches above found nothing.
            if (llr == null && !LdapServerType.ActiveDirectory.equals(ldapServerConfig.getType())) {
                logger.debug("trying domino/edirectory/zimbra fields");
                if (Pattern.matches(SspLoginBean.NETBIOS_REGEX, username.toLowerCase())) {
                    logger.debug("login with fully entered netbios");
                    final String[] splitted = username.split("\\\\");
                    if (splitted.length == 2) {
                        // The part after the backslash is tried as uid.
                        llr = ldapService.getFreeSearchFirst("uid=" + splitted[1]);
                    }
                }
                // For a name containing @, the part before it is tried as uid; split drops
                // trailing empty strings, so name@ yields one part and this search is skipped.
                if (llr == null && username.contains("@")) {
                    logger.debug("login with @");
                    final String[] splitted = username.split("@");
                    if (splitted.length == 2) {
                        llr = ldapService.getFreeSearchFirst("uid=" + splitted[0]);
                    }
                }
                // Then the full name as uid, followed by the full name as cn.
                if (llr == null) {
                    logger.debug("trying uid");
                    llr = ldapService.getFreeSearchFirst("uid=" + username);
                }
                if (llr == null) {
                    logger.debug("trying cn");
                    llr = ldapService.getFreeSearchFirst("cn=" + username);
                }
                // Last in this group, the configured e-mail attribute, if one is set, is compared
                // with the full name.
                if (llr == null && (ldapServerConfig.getFieldEmailAddress() != null && !ldapServerConfig.getFieldEmailAddress().isEmpty())) {
                    logger.debug("trying email");
                    llr = ldapService.getFreeSearchFirst(ldapServerConfig.getFieldEmailAddress() + "=" + username);
                }
            }

            if (llr == null) {
                // A customer-defined attribute is tried last, for every server type.
                String alternativeField = customer.getPropertyValue("ldap.AlternativeLoginField");
                if (alternativeField != null && !alternativeField.isEmpty()) {
                    llr = ldapService.getFreeSearchFirst(alternativeField + "=" + username);
                }
            }

            // No entry found by any strategy means failure without a password check.
            if (llr == null) {
                ldapService.close();
                return false;
            }

            // Saved for authenticateSspUser, which builds the caller principal from them after a
            // true result.
            externalUserNameFromLdap = llr.getUsername();
            externalUserDn = llr.getDistinguishedName();

            // if the configured ldap group name is equals "*", allow all users
            if ("*".equals(sspGroupName)) {
                inGroup = true;
            } else {
                // login only allowed for members of the configured group
                for (String group : llr.getMemberOfGroups()) {
                    // Group names are compared ignoring case against the entry's group
                    // memberships; the loop keeps running after a match without changing the
                    // result.
                    if (group.equalsIgnoreCase(sspGroupName)) {
                        inGroup = true;
                    }
                }
            }

            // The search connection is closed first; the password is then checked against the
            // matched entry's DN, not the name as typed, with the server settings and stores
            // passed again.
            ldapService.close();
            authenticated = ldapService.authenticateUser(ldapServerConfig, llr.getDistinguishedName(), password, sslKeyStore, sslKeyStorePwd, sslTrustStore);

        } catch (LdapLookupException e) {
            // Lookup failures propagate unchanged; any other error is logged and rethrown as a
            // LoginException with a generic message.
            logger.debug(e);
            throw e;
        } catch (Exception e) {
            String message = "could not authenticate ldap user";
            logger.fatal(message, e);
            throw new LoginException(message);
        } finally {
            // Runs on every exit including the early returns, so close can be called a second
            // time; errors from it are only logged.
            if (ldapService != null) {
                try {
                    ldapService.close();
                } catch (Exception e) {
                    logger.debug(e);
                }
            }
            // The customer key bytes are overwritten with zeros before the reference is dropped.
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
                aesKey = null;
            }
            sslTrustStore = null;
            sslKeyStore = null;
            sslKeyStorePwd = null;
            ldapServerConfig = null;
        }

        // A correct password for a user outside the group still fails; the error log tells this
        // case apart from wrong credentials.
        if (authenticated && !inGroup) {
            logger.error("Login failed! " + username + " is not a member of the required ldap group");
        }

        // Both conditions must hold; the password check runs even when the group check has already
        // failed.
        return authenticated && inGroup;
    }

    /**
     * Creates the LdapLookupService used for the LDAP lookup.
     * 
     * @return a LdapLookupService object.
     */
    protected LdapLookupService createLdapLookupService() {
        // Being protected, this is where a subclass can override creation to supply a different
        // LdapLookupService.
        return new LdapLookupService();
    }

    /**
     * Verifies the password using the legacy SSHA1 verification.
     * 
     * @param internalUser
     *            internal user
     * @param pwd
     *            password
     * @return true if pwd matches the internalUser password in the legacy verification
     */
    private boolean legacyLoginCheckAndVerification(InternalUser internalUser, String pwd) {

        // Any exception in the legacy check is logged and treated as a non-matching password, so
        // it counts as a failed attempt.
        try {
            return UserPasswordUtils.legacySSHA1Verification(pwd, internalUser.getPassword());
        } catch (Exception e) {
            logger.error("failed creating legacy migration hash", e);
            return false;
        }

    }
}
