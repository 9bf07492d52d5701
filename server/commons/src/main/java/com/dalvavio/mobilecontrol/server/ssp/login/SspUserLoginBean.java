/*
 * Handles the self-service portal login form as a request-scoped bean that builds on state
 * inherited from SspLoginBaseBean (customerName, customerVisibleAndEditable, externalContext,
 * requestParamMap, request, mdmSystemConfig). doLogin combines user and customer into one
 * container login name and swaps the old HTTP session for a new one. It then calls processLogin,
 * which swallows any exception, so success is judged afterwards from the FailedLogin record that
 * FailedLoginService hands back. When that record has a reason code, checkFailedLoginReason turns
 * it into a log line, a faces message and, for some codes, an ErrorEvent.
 */
package com.dalvavio.mobilecontrol.server.ssp.login;

import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.failedlogin.FailedLogin;
import com.dalvavio.mobilecontrol.server.session.service.mdmuser.failedlogin.FailedLoginService;
import com.dalvavio.mobilecontrol.server.ssp.util.Utilities;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.enterprise.context.RequestScoped;
import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Bean for the login of users
 */
@Named("sspUserLoginBean")
@RequestScoped
public class SspUserLoginBean extends SspLoginBaseBean implements Serializable {

	private static final long serialVersionUID = -5110282642405582894L;

	private static final Logger LOGGER = Logger.getLogger(SspUserLoginBean.class);

	/**
	 * Joins user and customer into the container login name, brackets included: "alice" and "acme"
	 * become "alice[@]acme".
	 */
	private static final String USER_CUSTOMER_SEPARATOR = "[@]";

	private static final String FAILED_ATTEMPT_FOR = "failed login attempt for ";

	/**
	 * Log suffix shared by reason codes 1, 4, 5, 7 and 8.
	 */
	private static final String	WRONG_CREDENTIALS           = ": wrong credentials";
	private static final String LOGIN_WITH_USERNAME         = "login with username \"";
	private static final String FAILED_WRONG_CREDENTIALS    = "\" failed - wrong credentials";
	private static final String INVALID_CREDENTIALS_MESSAGE = "login_invalidcredentials";

	/**
	 * the service to get the failed login details
	 */
	@Inject
	protected FailedLoginService fls;

	/**
	 * Fired for reason codes 1, 4, 5 and 8 with LOW severity, and for code 9 with HIGH severity in
	 * the LDAP category.
	 */
	@Inject
	protected Event<ErrorEvent> errorEvents;

	/** The username of the user to login */
	protected String userName;
	/** The password of the user to login */
	protected String password;

	/**
	 * Read from configuration in init; the login page reads it through isPasswordResetVisible.
	 */
	protected boolean passwordResetVisible;

	/**
	 * Initializes the UserLoginBean.
	 */
	@Override
	@PostConstruct
	public void init() {
		LOGGER.debug("init()");
		// Base initialisation runs first, so the values that checkShowChangeCustomer assigns below
		// are the ones in place when init ends.
		super.init();

		checkShowChangeCustomer();

		passwordResetVisible = mdmSystemConfig.getSspPasswordResetOnLoginPage();
	}

	/**
	 * Makes the customer editable unless a default customer is configured
	 */
	public void checkShowChangeCustomer() {
		String defaultCustomerName = mdmSystemConfig.getSspDefaultCustomer();
		// Reset to true on every call so that an empty or null default customer leaves the field
		// editable; a non-empty default fixes customerName and locks the field.
		customerVisibleAndEditable = true;
		if (StringUtils.isNotEmpty(defaultCustomerName)) {
			customerName = defaultCustomerName;
			customerVisibleAndEditable = false;
		}
	}

	/**
	 * Action to log the user in.
	 * <p/>
	 * It tries to login the user of the given combination of username and password of
	 * the given customer name. If the combination is valid, the user is logged in and the
	 * browser will be navigated to the portal page.
	 *
	 * @return The navigation path
	 */
	public String doLogin() {
		LOGGER.debug("doLogin()");
		String tempuser = userName;
		externalContext = FacesContext.getCurrentInstance().getExternalContext();
		requestParamMap = externalContext.getRequestParameterMap();
		// A non-blank request parameter overrides customerName, even a configured default; a blank
		// or missing one keeps the current value.
		if (StringUtils.isNotBlank(requestParamMap.get("customerName"))) {
			customerName = requestParamMap.get("customerName");
		}

		// Kept in the inherited field because processLogin calls login on it.
		request = (HttpServletRequest) externalContext.getRequest();

		// get the session
		HttpSession session = request.getSession(false);

		final String jsecUser = tempuser + USER_CUSTOMER_SEPARATOR + customerName;

		// invalidate the old session (if any)
		invalidateSession(session);

		// recreate the session for the new user - with new session ID
		session = request.getSession(true);

		// The login runs against the freshly created session; processLogin never throws, so the
		// next steps decide the outcome.
		processLogin(jsecUser);

		// the password is no longer needed after the login attempt
		password = null;
		// check whether the login was successful
		FailedLogin fl = fls.getAndRemove(jsecUser);
		if (fl == null || fl.getReasonCode() == null) {
			LOGGER.info("Session with id=" + DigestUtils.sha256Hex(session.getId()) + " belongs to "
					+ com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(jsecUser));
			return "/content/index.xhtml?faces-redirect=true";
		}

		// Only reached with a non-null reason code, which checkFailedLoginReason needs because it
		// unboxes that code to an int.
		checkFailedLoginReason(jsecUser, fl);

		// The empty outcome causes no redirect, so the login view is shown again with the queued
		// messages.
		return "";
	}

	/**
	 * Maps the reason code to feedback. Codes 1, 4, 5 and 8 are handled the same way: a
	 * wrong-credentials log, a LOW login event and the invalid-credentials message. Code 7 logs
	 * wrong credentials but shows the no-LDAP message and fires no event. Code 9 logs at error
	 * level and fires a HIGH LDAP event. Any other code falls to default and adds nothing, so the
	 * user gets no message.
	 */
	protected void checkFailedLoginReason(String jsecUser, FailedLogin fl) {
		// different failures on login can occur
		int reasonCode = fl.getReasonCode();
		switch(reasonCode) {
			case 1:
				LOGGER.info(FAILED_ATTEMPT_FOR + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(jsecUser) + WRONG_CREDENTIALS);
				errorEvents.fire(new ErrorEvent(null, new Date(), customerName, userName, null,
						ErrorEvent.Severity.LOW, LOGIN_WITH_USERNAME + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(jsecUser) + FAILED_WRONG_CREDENTIALS,
						ErrorEvent.ErrorCategory.LOGIN_ERROR_SSP, null));

				Utilities.addMessageToContext(null, INVALID_CREDENTIALS_MESSAGE, FacesMessage.SEVERITY_ERROR);
				break;
			case 2:
				LOGGER.info(FAILED_ATTEMPT_FOR + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(jsecUser) + ": user disabled");
				Utilities.addMessageToContext(null, "login_userdisabled", FacesMessage.SEVERITY_ERROR);
				break;
			case 3:
				LOGGER.info(FAILED_ATTEMPT_FOR + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(jsecUser) + ": customer disabled");
				Utilities.addMessageToContext(null, "login_customerdisabled", FacesMessage.SEVERITY_ERROR);
				break;
			case 4:
				LOGGER.info(FAILED_ATTEMPT_FOR + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(jsecUser) + WRONG_CREDENTIALS);
				errorEvents.fire(new ErrorEvent(null, new Date(), customerName, userName, null,
						ErrorEvent.Severity.LOW, LOGIN_WITH_USERNAME + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(jsecUser) + FAILED_WRONG_CREDENTIALS,
						ErrorEvent.ErrorCategory.LOGIN_ERROR_SSP, null));

				Utilities.addMessageToContext(null, INVALID_CREDENTIALS_MESSAGE, FacesMessage.SEVERITY_ERROR);
				break;
			case 5:
				LOGGER.info(FAILED_ATTEMPT_FOR + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(jsecUser) + WRONG_CREDENTIALS);
				errorEvents.fire(new ErrorEvent(null, new Date(), customerName, userName, null,
						ErrorEvent.Severity.LOW, LOGIN_WITH_USERNAME + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(jsecUser) + FAILED_WRONG_CREDENTIALS,
						ErrorEvent.ErrorCategory.LOGIN_ERROR_SSP, null));

				Utilities.addMessageToContext(null, INVALID_CREDENTIALS_MESSAGE, FacesMessage.SEVERITY_ERROR);
				break;
			case 6:
				LOGGER.info(FAILED_ATTEMPT_FOR + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(jsecUser) + ": max attempts reached");
				Utilities.addMessageToContext(null, "login_maxAttemptsReached", FacesMessage.SEVERITY_ERROR);
				break;
			case 7:
				LOGGER.info(FAILED_ATTEMPT_FOR + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(jsecUser) + WRONG_CREDENTIALS);
				Utilities.addMessageToContext(null, "login_noLdap", FacesMessage.SEVERITY_ERROR);
				break;
			case 8:
				LOGGER.info(FAILED_ATTEMPT_FOR + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(jsecUser) + WRONG_CREDENTIALS);
				errorEvents.fire(new ErrorEvent(null, new Date(), customerName, userName, null,
						ErrorEvent.Severity.LOW, LOGIN_WITH_USERNAME + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(jsecUser) + FAILED_WRONG_CREDENTIALS,
						ErrorEvent.ErrorCategory.LOGIN_ERROR_SSP, null));

				Utilities.addMessageToContext(null, INVALID_CREDENTIALS_MESSAGE, FacesMessage.SEVERITY_ERROR);
				break;

			case 9:
				// The only branch that logs at error level.
				LOGGER.error(FAILED_ATTEMPT_FOR + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(jsecUser) + ": ldap not reachable");
				errorEvents.fire(new ErrorEvent(null, new Date(), customerName, userName, null,
						ErrorEvent.Severity.HIGH, "ldap not reachable", ErrorEvent.ErrorCategory.LDAP, null));
				Utilities.addMessageToContext(null, "login_ldapUnreachable", FacesMessage.SEVERITY_ERROR);
				break;
			case 10:
				LOGGER.info(FAILED_ATTEMPT_FOR + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(jsecUser) + ": no SSP group configuration found");
				Utilities.addMessageToContext(null, "login_customerHasNoSspConfigs", FacesMessage.SEVERITY_ERROR);
				break;
			// Unlisted codes produce no log line and no user message.
			default:
				break;
		}
	}

	/**
	 * Performs the container login
	 * 
	 * @param jsecUser
	 */
	protected void processLogin(String jsecUser) {
		// Needs request to be set and password to still hold the submitted value; doLogin clears
		// password only after this call returns.
		try {
			// Execute login
			request.login(jsecUser, password);
		} catch (Exception e) {
			// Any exception from the container login is logged here and not rethrown; the
			// FailedLogin record is what the caller uses to detect failure.
			LOGGER.info(String.format("%s: %s", "login with username \"" + jsecUser + "\" failed", e.getMessage()));
			LOGGER.debug("Stacktrace of caught error", e);
		}
	}

	/**
	 * A redirect outcome back to the login page, with no other state change.
	 */
	public String redirectToLoginPage() {
		LOGGER.debug("redirectToLoginPage()");
		return "/login.xhtml?faces-redirect=true";
	}

	/**
	 * Gets the username.
	 * 
	 * @return The username
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Sets the username.
	 * 
	 * @param userName
	 *            The username to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Gets the password.
	 * 
	 * @return The password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the password.
	 * 
	 * @param password
	 *            The password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isPasswordResetVisible() {
		return passwordResetVisible;
	}

	public void setPasswordResetVisible(boolean passwordResetVisible) {
		this.passwordResetVisible = passwordResetVisible;
	}
}
