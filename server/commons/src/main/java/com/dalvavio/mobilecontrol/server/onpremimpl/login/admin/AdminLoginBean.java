package com.dalvavio.mobilecontrol.server.onpremimpl.login.admin;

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
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUserDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUserUtils;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser_;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.failedlogin.FailedLogin;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.role.MdmRight;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.IntegerParser;
import com.dalvavio.mobilecontrol.server.commons.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.tools.login.SMCPrincipal;
import com.dalvavio.mobilecontrol.server.tools.login.admin.SMCAdminCallerGroup;
import com.dalvavio.mobilecontrol.server.tools.login.admin.SMCAdminRightPrincipal;
import com.dalvavio.mobilecontrol.server.tools.login.admin.SMCAdminRoleGroup;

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
import javax.persistence.PersistenceContext;
import javax.security.auth.login.LoginException;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class AdminLoginBean {

	private static final Logger LOGGER = Logger.getLogger(AdminLoginBean.class);

	protected static final String DN_PREFIX_1 = "uid=";
	protected static final String DN_PREFIX_2 = "cn=";

	private static final String SAMACCOUNTNAME_FIELD = "sAMAccountName";
	private static final String USERPRINCIPALNAME_FIELD = "userPrincipalName";

	private static final String NETBIOS_REGEX = ".*\\\\.*";
	private static final String DNS_REGEX = ".*@.*";

	@Inject
	private MdmSystemConfiguration mdmSystemConfig;

	@PersistenceContext
	private EntityManager em;

	@Inject
	private CustomerDAO customerDAO;

	@Inject
	private MdmUserDAO mdmUserDAO;

	@Inject
	private LdapLookupService ldapService;

	/**
	 * This is set only by authenticateLdapUser and read by authenticateAdminUser to link an LDAP
	 * entry to the local user.
	 */
	protected String lookedUpGuid = null;
	
	void clearState() {
		lookedUpGuid = null;
	}

	/**
	 * This method authenticates, and if possible authorizes,
	 * an mdmUser.  Note that it can be configured to ask LDAP
	 * to perform part of these tasks.
	 * <p/>
	 * Method returns false and records a reason code on the failed login
	 * entry if user/customer is unknown, disabled or password is wrong.
	 * <p/>
	 * If the login was successful, we create some {@link com.dalvavio.mobilecontrol.server.tools.login.SMCPrincipal}
	 * and {@link com.dalvavio.mobilecontrol.server.tools.login.admin.SMCAdminRightPrincipal} and add them
	 * to the given principal list.
	 *
	 * @param customerName  given customer name
	 * @param userName      given user name
	 * @param loginData     login data
	 * @param password      password in {@code char[]} format
	 * @param principalList principals that are added to the returned subject
	 * @return true if user is successfully authenticated/authorized
	 * @throws javax.security.auth.login.LoginException if the failed login data can't be loaded or saved
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public boolean authenticateAdminUser(final String customerName, final String userName, final String loginData,
										 final char[] password, final Set<Principal> principalList) throws LoginException {

		// This runs before any check so that every early return can record its reason code on the
		// failed login entry. If the entry can't be loaded or saved, the call fails with a
		// LoginException instead of returning false.
		FailedLogin fl = prepareFailedLoginData(userName, customerName);

		// The bean is pooled, so lookedUpGuid can still hold the GUID from an earlier call on this
		// instance. Resetting it keeps a stale GUID from passing the Stage III GUID comparison.
		clearState();

		String isPasswordNeeded = null;

		// search for the customer
		Customer customer = customerDAO.getByName(customerName, Customer_.customerProperties);

		// stop if we can't find the customer
		if (customer == null) {
			LOGGER.info("could not find customer \"" + customerName + "\"");
			fl.setReasonCode(4);
			return false;
		}

		// stop if customer is disabled
		if (customer.getDisabled()) {
			LOGGER.info("customer \"" + customerName + "\" is disabled");
			fl.setReasonCode(3);
			return false;
		}

		// Any other value, including null, means local PBKDF2 passwords are checked.
		boolean externalUserManagement = ("external".equals(CustomerUtils.getUserManagementMode(customer)));

		boolean authenticated = false;
		// These characters are special in LDAP search filters, and the user name is concatenated
		// straight into filters in authenticateLdapUser. The check applies only in external mode,
		// because local users never reach LDAP.
		if (externalUserManagement &&
				(userName.contains("|") || userName.contains("&") || userName.contains("(")|| userName.contains(")") || userName.contains("*") || userName.contains("<") || userName.contains(">") || userName.contains("~"))) {
			LOGGER.error("username contains at least one forbidden character: | & ( ) * < > ~");
			fl.setReasonCode(8);
			return false;
		}

		/*
		 * Stage I. Searching for MdmUser in Management Center DB
		 */
		// search for the user
		MdmUser user = mdmUserDAO.getByUserNameAndCustomerName(userName, customerName, 	MdmUser_.mdmUserProperties);
		// If the name is unknown locally, the LDAP entry is found and bound first, and the local
		// user is then matched by GUID, also after wrong credentials so that the lockout counter
		// applies. Because lookedUpGuid is then set, the Stage II bind is skipped.
		if (user == null && externalUserManagement) {
			try {
				authenticated = authenticateLdapUser(userName, customer, password);

				if (lookedUpGuid != null) {
					user = mdmUserDAO.getByUserGuidAndCustomerId(lookedUpGuid, customer.getCustomerId(), MdmUser_.mdmUserProperties);
				}
			} catch (Exception e) {
				   LOGGER.error("error searching via ldap", e);
				   fl.setReasonCode(9);
				   return false;
			}
		}

		if (user == null) {
			LOGGER.info("could not find user \"" + userName + "\"");
			fl.setReasonCode(5);
			return false;
		}

		/*
		 * Stage II. Searching for MdmUser in LDAP server
		 */
		// check if user reached his max login retries
		Integer maxFailedLogins = IntegerParser.parseInt(customer.getPropertyValue("pwdpolicy.maxFailedLogins"));
		// When IntegerParser yields null, no limit applies. With a limit of 5, once five failures
		// are counted even a correct password is rejected, because this check runs before any
		// password check.
		if (maxFailedLogins != null && user.getFailedLoginAttempts() >= maxFailedLogins) {
			LOGGER.info("user reached max failed login attempts");
			fl.setReasonCode(6);
			return false;
		}

		// try to log in through LDAP
		if (!authenticated && lookedUpGuid == null && user.getGuid() != null && !user.getGuid().isEmpty() && externalUserManagement) {
			try {
				authenticated = authenticateLdapUser(userName, customer, password);
			} catch (Exception e) {
				LOGGER.error("error searching via ldap", e);
				fl.setReasonCode(9);
				return false;
			}
		}

		/*
		 * Stage III. Password validation
		 */
		if (user.getGuid() != null && !user.getGuid().isEmpty() && externalUserManagement) {
			// validate password for ldap users
			boolean validGuid = user.getGuid().equalsIgnoreCase(lookedUpGuid) &&
					customer.getCustomerId().equals(user.getCustomer().getCustomerId());
			// If the LDAP lookup found no entry, lookedUpGuid is null and this comparison fails,
			// so the user gets reason 5 rather than 8.
			if (!validGuid) {
				LOGGER.error("fetched guids of " + userName + "are different to our db reference");
				fl.setReasonCode(5);
				return false;

			}
			// so the guid is valid, credentials are correct? -> ok

			if (!authenticated) {
				// the credentials are wrong -> user entered invalid password
				LOGGER.info("ldap credentials wrong for " + userName);
				user.setFailedLoginAttempts(user.getFailedLoginAttempts() + 1);
				fl.setReasonCode(8);
				return false;
			}
		} else {
			// validate password for non-ldap users

			// verify the user's password against the entered password.
			if (!UserPasswordUtils.verifyPasswordPBKDF2(password, user.getPassword())) {
				// the password is wrong
				LOGGER.info("the password for this user is wrong");
				user.setFailedLoginAttempts(user.getFailedLoginAttempts() + 1);
				fl.setReasonCode(1);
				return false;
			}

			authenticated = true;

			// password was entered correctly, and now we need to take a look at its expire date
				
			// remove any pending password reset token
			user.deleteProperty("resetToken");
			isPasswordNeeded = "1";
			
			// check password complexity and expiration
			try {
				// A correct but weak password only forces a change (PasswordTooWeakException leads
				// to "1"). Any other exception from this block propagates out of the method.
				final String previousPasswords = user.getPropertyValue("pwd_previous_passwords");

				UserPasswordUtils.checkPasswordComplexity(String.valueOf(password), customer, previousPasswords, false);
				boolean isPasswordExpired = UserPasswordUtils.isPasswordExpired(customer, MdmUserUtils.getPwdLastChange(
						user));

				// set password change info based on the "pwd_needs_change" value found in the database
				if (isPasswordExpired || BooleanParser.isValueTrue(user.getPropertyValue("pwd_needs_change"))) {
					isPasswordNeeded = "1";
				} else {
					isPasswordNeeded = "0";
				}
			} catch (PasswordTooWeakException e) {
				isPasswordNeeded = "1";
			}
			// The same "1"/"0" value is also passed to SMCPrincipal as its password-change flag.
			user.setProperty("pwd_needs_change", isPasswordNeeded);

		}

		/*
		 * Stage IV. Validating loginstate. Fill SMCPrincipal & SMCAdminRightPrincipal
		 */
		if (authenticated) {
			// reset the failed login counter
			user.setFailedLoginAttempts(0);

			// add some SMCPrincipal, SMCAdminRightPrincipal
			SMCPrincipal callerPrincipal = new SMCPrincipal(user.getUserId(), loginData, user.getCustomer().getCustomerId(), user.getMdmRole().getRoleId(), new Date(), BooleanParser.isValueTrue(isPasswordNeeded), "", "");
			SMCAdminCallerGroup callerGroup = new SMCAdminCallerGroup();
			callerGroup.addMember(callerPrincipal);
			Set<MdmRight> mdmRights = user.getMdmRole().getMdmRights();
			SMCAdminRoleGroup rightPrincipalGroup = new SMCAdminRoleGroup();
			// Every admin gets admin_ui_right in addition to the rights of their role. mta_right
			// is added only for MTA customers.
			rightPrincipalGroup.addMember(new SMCAdminRightPrincipal("admin_ui_right"));
			for (MdmRight mdmRight : mdmRights) {
				rightPrincipalGroup.addMember(new SMCAdminRightPrincipal(mdmRight.getName()));
			}
			if (user.getCustomer().isMtaCustomer()) {
				rightPrincipalGroup.addMember(new SMCAdminRightPrincipal("mta_right"));
			}
			principalList.add(callerGroup);
			principalList.add(rightPrincipalGroup);

			user.setLastLoginDate(new Date(System.currentTimeMillis()));

			return true;
		}

		return false;
	}

	FailedLogin prepareFailedLoginData(final String userName, final String customerName) throws LoginException {

		LOGGER.debug("prepareFailedLoginData()");

		FailedLogin fl = null;
		// The key has the form userName[@]customerName, for example "jdoe[@]cust1".
		String jsecuser = userName + "[@]" + customerName;
		try {
			fl = em.find(FailedLogin.class, jsecuser);
		} catch (Exception e) {
			String msg = "error occured while loading failed login for jsecuser \"" + jsecuser + "\"";
			ExceptionConstants.handleKnownException(LOGGER, e, msg);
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
				ExceptionConstants.handleKnownException(LOGGER, e, msg);
				throw new LoginException(msg);
			}
		}

		return fl;
	}

	/**
	 * This does a two-step LDAP login. First it looks up the entry through the configured service
	 * connection, and then it binds with the entry's DN and the given password. It returns false
	 * when no entry matches. LdapLookupException is rethrown unchanged, and any other failure
	 * becomes a LoginException.
	 */
	protected boolean authenticateLdapUser(String username, Customer customer, char[] password)
			throws LoginException, LdapLookupException {

		byte[] aesKey = null;
		// null-out security relevant objects after use so
		// they can be cleaned up by the garbage collector.
		KeyStore sslTrustStore = null;
		KeyStore sslKeyStore = null;
		String sslKeyStorePwd = null;
		LdapServerConfig ldapServerConfig = null;
		boolean authenticated = false;

		try {
			// The customer-specific key is needed to obtain the LDAP server config. Only this byte
			// array is overwritten in finally, while the other objects are just dereferenced.
			aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());
			sslTrustStore = CustomerUtils.getSSLTrustStoreKeyStore(customer, mdmSystemConfig);
			sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
			sslKeyStorePwd = mdmSystemConfig.getCoreSSLKeyStorePassword();

			ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey);

			// initialize the ldap service
			ldapService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);

			// A missing or Unknown type only logs a warning. Both the Active Directory and the
			// non-AD search branches below then run.
			if (ldapServerConfig.getType() == null || ldapServerConfig.getType().equals(LdapServerType.Unknown)) {
				LOGGER.warn("The LDAP server type is unknown for "
						+ customer + ". Please choose a server type in the ldap configuration of the admin portal.");
			}

			LdapLookupResult llr = null;

			// The prefix test ignores case. A DN-style name that matches no entry ends the search
			// at once, and no other strategy is tried.
			if (username.toLowerCase().startsWith(DN_PREFIX_1) || username.toLowerCase().startsWith(DN_PREFIX_2)) {
				LOGGER.debug("login with fully entered dn");
				llr = ldapService.getDetailedByDN(username);
				if (llr == null) {
					ldapService.close();
					return false;
				}
			}
			if (llr == null && ((ldapServerConfig.getType() == null) ||
					ldapServerConfig.getType().equals(LdapServerType.Unknown) ||
					ldapServerConfig.getType().equals(LdapServerType.ActiveDirectory))) {

				LOGGER.debug("trying activeDirectory fields");

				// it doesn't start with DN_PREFIX_1 && DN_PREFIX_2
				// login through AD is possible by using
				// in order:
				// 1. DNS -> userPrincipalName=xxx@yyy.zzz, then sAMAccountName with first part: xxx@yyy.zzz -> xxx
				// 2. NetBIOS -> sAMAccountName with second part: yyy\xxx -> xxx
				// 3. SamAccountName -> xxx
				if (Pattern.matches(DNS_REGEX, username.toLowerCase())) {
					LOGGER.debug("trying with dns");
					llr = this.ldapService.getFreeSearchFirst(USERPRINCIPALNAME_FIELD + "=" + username);
					if (llr == null) {
						String splitted[] = username.split("@");
						// Names with two '@' signs, or a trailing '@' (split drops trailing empty
						// parts), give a length other than 2 and skip the fallback.
						if (splitted.length == 2) {
							llr = this.ldapService.getFreeSearchFirst(SAMACCOUNTNAME_FIELD + "=" + splitted[0]);
						}
					}
				} else if (Pattern.matches(NETBIOS_REGEX, username.toLowerCase())) {
					LOGGER.debug("login with fully entered netbios");
					// The regex "\\\\" splits on one backslash: "CORP\jdoe" becomes ["CORP",
					// "jdoe"].
					String splitted[] = username.split("\\\\");
					if (splitted.length == 2) {
						llr = this.ldapService.getFreeSearchFirst(SAMACCOUNTNAME_FIELD + "=" + splitted[1]);
					}
				} else {
					// try if username is sAMAccountname
					llr = this.ldapService.getFreeSearchFirst(SAMACCOUNTNAME_FIELD + "=" + username);
				}
			}
			// For a null or Unknown type, this branch also runs after the AD fields miss, so such
			// servers get both sets of searches.
			if (llr == null && !LdapServerType.ActiveDirectory.equals(ldapServerConfig.getType())) {

				LOGGER.debug("trying domino/edirectory/zimbra fields");

				// login through domino can be done with
				// in order:
				// 1. netbios: second part: yyy\xxx -> xxx
				// 2. @: xxx@yyy.* -> xxx
				// 3. uid=xxx
				// 4. cn=xxx
				// 5. email=xxx

				if (Pattern.matches(NETBIOS_REGEX, username.toLowerCase())) {
					LOGGER.debug("login with fully entered netbios");
					String splitted[] = username.split("\\\\");
					if (splitted.length == 2) {
						llr = this.ldapService.getFreeSearchFirst("uid=" + splitted[1]);
					}
				}

				// A name with both a backslash and '@' can try both forms here.
				if (llr == null && username.contains("@")) {
					LOGGER.debug("login with @");
					String splitted[] = username.split("@");
					if (splitted.length == 2) {
						llr = this.ldapService.getFreeSearchFirst("uid=" + splitted[0]);
					}
				}

				if (llr == null) {
					LOGGER.debug("trying uid");
					llr = this.ldapService.getFreeSearchFirst("uid=" + username);
				}

				if (llr == null) {
					LOGGER.debug("trying cn");
					llr = this.ldapService.getFreeSearchFirst("cn=" + username);
				}

			   if (llr == null && ldapServerConfig.getFieldEmailAddress() != null
						&& !ldapServerConfig.getFieldEmailAddress().isEmpty()) {
				   LOGGER.debug("trying email");
				   llr = this.ldapService.getFreeSearchFirst(ldapServerConfig.getFieldEmailAddress() + "=" + username);
			   }
			}

			// catch alternative login
			if (llr == null) {
				// This is the last resort and applies to every server type, after all built-in
				// fields have failed.
				String alternativeField = customer.getPropertyValue("ldap.AlternativeLoginField");
				if (alternativeField != null && !alternativeField.isEmpty()) {
					llr = this.ldapService.getFreeSearchFirst(alternativeField + "=" + username);
				}
			}

			if (llr == null) {
				ldapService.close();
				return false;
			}

			// The GUID is set before the bind, so it stays set even when the password is wrong.
			// Stage III uses this to tell a wrong password (reason 8) from a GUID mismatch (reason
			// 5).
			lookedUpGuid = llr.getGuid();

			//close the ldap service before we can call authentication
			ldapService.close();

			//authenticate
			authenticated = ldapService.authenticateUser(ldapServerConfig, llr.getDistinguishedName(), password, sslKeyStore, sslKeyStorePwd, sslTrustStore);
		} catch (LdapLookupException e) {
			LOGGER.debug("Ldap lookup exception:", e);
			throw e;
		} catch (Exception e) {
			final String message = "could not authenticate ldap user";
			ExceptionConstants.handleKnownException(LOGGER, e, message);
			throw new LoginException(message);
		} finally {
			// make it clear we only use the stuff for this
			// call and don't keep it around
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

		return authenticated;
	}
}
