package com.dalvavio.mobilecontrol.server.ssp.login;

import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.failedlogin.FailedLogin;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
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
import org.jboss.logging.Logger;

/**
 * Bean for login.xhtml
 *
 */
@Named("sspLoginBean")
@RequestScoped
public class SspLoginBean implements Serializable {

	private static final long serialVersionUID = 661924562363020873L;

	/**
	 * This class' logger
	 */
	private static final Logger LOGGER = Logger.getLogger(SspLoginBean.class);

	/**
	 * The separator between user and customer
	 */
	private static final String USER_CUSTOMER_SEPARATOR = "[@]";

	/**
	 * Part of the prefix of the log message for a failed login attempt
	 */
	private static final String FAILED_ATTEMPT_FOR = "failed login attempt for ";

	/**
	 * Part of the suffix of the log message for a failed login attempt
	 */
	private static final String WRONG_CREDENTIALS = ": wrong credentials";

	/**
	 * Part of the prefix of the log message for a failed login attempt
	 */
	private static final String LOGIN_WITH_USERNAME = "login with username \"";

	/**
	 * Part of the suffix of the log message for a failed login attempt
	 */
	private static final String FAILED_WRONG_CREDENTIALS = "\" failed - wrong credentials";

	/**
	 * Message key for displaying the message that the user's credentials where
	 * invalid
	 */
	private static final String INVALID_CREDENTIALS_MESSAGE = "login_invalidcredentials";

	/**
	 * Message key for the warning about cookies
	 */
	private static final String NO_COOKIS_WARNING = "no_cookies_warning";

	/**
	 * Needed to check whether the user failed login on before.
	 */
	@Inject
	private FailedLoginService fls;

	/**
	 * Used to fire events that are picked up in error log.
	 */
	@Inject
	private Event<ErrorEvent> errorEvents;

	@Inject
	private MdmSystemConfiguration mdmSystemConfig;

	/**
	 * The customer of the user.
	 */
	private String customer;

	/**
	 * The user login.
	 */
	private String user;

	/**
	 * The users password.
	 */
	private String password;

	/**
	 * This indicates whether or not the customer can be set by the user.
	 *false= will be taken from the MdmSystemConfiguration, true= user can set customer
	 */
	private boolean customerVisibleAndEditable;
	
	/**
	 * If set to false, the password reset page is not available
	 */
	private boolean passwordResetVisible;
	
	/**
	 * Controls if the link to the admin portal is set available.
	 */
	private boolean linkToAdminPortalVisible;

	/**
	 * Will load any messages needed before the page is rendered.
	 */
	@PostConstruct
	public void init() {
		LOGGER.debug("init()");

		Boolean timeout = false;
		FacesContext facesContext = FacesContext.getCurrentInstance();
		String passedParam = (String) facesContext.getExternalContext().getRequestParameterMap().get("timeout");
		if (passedParam != null) {
			// parseBoolean yields true only for "true", ignoring case. Any other value leaves the
			// flag false.
			timeout = Boolean.parseBoolean(passedParam);
		}
		if (timeout) {
			Utilities.addMessageToContext(null, "login_sessiontimedout", FacesMessage.SEVERITY_ERROR);
		}
		//check user defaults
		String defaultCustomerName = mdmSystemConfig.getSspDefaultCustomer();
		String preselectedCustomerName = mdmSystemConfig.getSspPreselectedCustomer();
		
		// Editable unless a default customer is configured. A default customer takes precedence
		// over a preselected one.
		customerVisibleAndEditable = true;

		if (defaultCustomerName != null && !defaultCustomerName.isEmpty()) {
			//a default customer was set - no editing allowed
			customer = defaultCustomerName;
			customerVisibleAndEditable = false; // field not editable in UI
		}
		else if (preselectedCustomerName != null && !preselectedCustomerName.isEmpty()) {
			// A preselected customer only pre-fills the field; the user can still change it.
			customer = preselectedCustomerName;
		}

		//allow/disallow reset password feature
		passwordResetVisible = mdmSystemConfig.getSspPasswordResetOnLoginPage();
		// allow/disallow switch to admin portal
		linkToAdminPortalVisible = mdmSystemConfig.getSspLinkToAdminPortalOnLoginPage();
	}

	/**
	 * Logout of SSP
	 *
	 * @return URL to redirect to.
	 */
	public String doLogout() {

		LOGGER.info("logout " + FacesContext.getCurrentInstance().getExternalContext().getUserPrincipal().getName());

		// The redirect below makes the browser load the login page in a new request after the
		// session is gone.
		FacesContext.getCurrentInstance().getExternalContext().invalidateSession();

		return "/login.xhtml?faces-redirect=true";
	}

	/**
	 * Perform the login of a user on SSP.
	 */
	public String doLogin() {

		LOGGER.debug("doLogin()");
		String tempuser = this.user;

		// The container login name is user, the literal "[@]" and customer, e.g. user "u1" and
		// customer "c1" give "u1[@]c1". The same composite string is the key for the failed-login
		// lookup below.
		String jsecUser = tempuser + USER_CUSTOMER_SEPARATOR + getCustomer();

		HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext()
				.getRequest();

		// close session if any is open
		HttpSession session = request.getSession(false);
		// Any earlier session is dropped before login so attributes from before authentication do
		// not carry into the logged-in session. Failures such as an already invalidated session
		// are only logged at debug.
		if (session != null) {
			try {
				session.invalidate();
			} catch (Exception e) {
				LOGGER.debug("Stacktrace of caught error", e);
			}
		}

		// A fresh session exists before login so the username attribute can be stored on success.
		session = request.getSession(true);

		boolean loggedIn = false;
		try {
			request.login(jsecUser, this.password);
			loggedIn = true;
		} catch (Exception e) {
			LOGGER.info(String.format("%s: %s", LOGIN_WITH_USERNAME + jsecUser + "\" failed",
					e.getMessage()));
			LOGGER.debug("Stacktrace of caught error", e);
		}
		// The password is cleared after every attempt, successful or not, so it does not stay in
		// the bean or refill the form.
		this.password = null;

		// null if the login was successful
		FailedLogin failedLogin = fls.getAndRemove(jsecUser);
		// A recorded reason code overrides a successful request.login: the user is admitted only
		// when login succeeded and no reason was recorded.
		if (loggedIn && (failedLogin == null || failedLogin.getReasonCode() == null)) {
			session.setAttribute("username", jsecUser);

			LOGGER.info("Session with id=" + DigestUtils.sha256Hex(session.getId()) + " belongs to "
					+ StringUtils.obfuscate(jsecUser));

			return "/content/index.xhtml?faces-redirect=true";
		} else if (failedLogin == null || failedLogin.getReasonCode() == null) {
			LOGGER.info(FAILED_ATTEMPT_FOR + StringUtils.obfuscate(jsecUser) + WRONG_CREDENTIALS);
			Utilities.addMessageToContext(null, INVALID_CREDENTIALS_MESSAGE, FacesMessage.SEVERITY_ERROR);
		} else {

			// Codes 1, 4, 5 and 8 are handled the same way: log wrong credentials, fire a LOW
			// login error event, and show the invalid-credentials message. Any code not listed
			// adds no message.
			switch (failedLogin.getReasonCode()) {
			case 1:
				LOGGER.info(FAILED_ATTEMPT_FOR + StringUtils.obfuscate(jsecUser) + WRONG_CREDENTIALS);
				errorEvents.fire(new ErrorEvent(null, new Date(), customer, user, null, ErrorEvent.Severity.LOW,
						LOGIN_WITH_USERNAME + StringUtils.obfuscate(jsecUser) + FAILED_WRONG_CREDENTIALS,
						ErrorEvent.ErrorCategory.LOGIN_ERROR_SSP, null));
				Utilities.addMessageToContext(null, INVALID_CREDENTIALS_MESSAGE, FacesMessage.SEVERITY_ERROR);
				break;
			case 2:
				LOGGER.info(FAILED_ATTEMPT_FOR + StringUtils.obfuscate(jsecUser) + ": user disabled");
				Utilities.addMessageToContext(null, "login_userdisabled", FacesMessage.SEVERITY_ERROR);
				break;
			case 3:
				LOGGER.info(FAILED_ATTEMPT_FOR + StringUtils.obfuscate(jsecUser) + ": customer disabled");
				Utilities.addMessageToContext(null, "login_customerdisabled", FacesMessage.SEVERITY_ERROR);
				break;
			case 4:
				LOGGER.info(FAILED_ATTEMPT_FOR + StringUtils.obfuscate(jsecUser) + WRONG_CREDENTIALS);
				errorEvents.fire(new ErrorEvent(null, new Date(), customer, user, null, ErrorEvent.Severity.LOW,
						LOGIN_WITH_USERNAME + StringUtils.obfuscate(jsecUser) + FAILED_WRONG_CREDENTIALS,
						ErrorEvent.ErrorCategory.LOGIN_ERROR_SSP, null));
				Utilities.addMessageToContext(null, INVALID_CREDENTIALS_MESSAGE, FacesMessage.SEVERITY_ERROR);
				break;
			case 5:
				LOGGER.info(FAILED_ATTEMPT_FOR + StringUtils.obfuscate(jsecUser) + WRONG_CREDENTIALS);
				errorEvents.fire(new ErrorEvent(null, new Date(), customer, user, null, ErrorEvent.Severity.LOW,
						LOGIN_WITH_USERNAME + StringUtils.obfuscate(jsecUser) + FAILED_WRONG_CREDENTIALS,
						ErrorEvent.ErrorCategory.LOGIN_ERROR_SSP, null));
				Utilities.addMessageToContext(null, INVALID_CREDENTIALS_MESSAGE, FacesMessage.SEVERITY_ERROR);
				break;
			case 6:
				LOGGER.info(FAILED_ATTEMPT_FOR + StringUtils.obfuscate(jsecUser) + ": max attempts reached");
				Utilities.addMessageToContext(null, "login_maxAttemptsReached", FacesMessage.SEVERITY_ERROR);
				break;
			// This logs wrong credentials but shows the no-LDAP message.
			case 7:
				LOGGER.info(FAILED_ATTEMPT_FOR + StringUtils.obfuscate(jsecUser) + WRONG_CREDENTIALS);
				Utilities.addMessageToContext(null, "login_noLdap", FacesMessage.SEVERITY_ERROR);
				break;
			case 8:
				LOGGER.info(FAILED_ATTEMPT_FOR + StringUtils.obfuscate(jsecUser) + WRONG_CREDENTIALS);
				errorEvents.fire(new ErrorEvent(null, new Date(), customer, user, null, ErrorEvent.Severity.LOW,
						LOGIN_WITH_USERNAME + StringUtils.obfuscate(jsecUser) + FAILED_WRONG_CREDENTIALS,
						ErrorEvent.ErrorCategory.LOGIN_ERROR_SSP, null));
				Utilities.addMessageToContext(null, INVALID_CREDENTIALS_MESSAGE, FacesMessage.SEVERITY_ERROR);
				break;
			// Only this code logs at error level and fires a HIGH event in the LDAP category. It
			// has no break and falls into default, which only breaks.
			case 9:
				LOGGER.error(FAILED_ATTEMPT_FOR + StringUtils.obfuscate(jsecUser) + ": ldap not reachable");
				errorEvents.fire(new ErrorEvent(null, new Date(), customer, user, null, ErrorEvent.Severity.HIGH,
						"ldap not reachable", ErrorEvent.ErrorCategory.LDAP, null));
				Utilities.addMessageToContext(null, "login_ldapUnreachable", FacesMessage.SEVERITY_ERROR);
			default:
				break;
			}
		}

		// An empty outcome keeps the user on the login view, where the queued messages are
		// rendered.
		return "";

	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isCustomerVisibleAndEditable() {
		return customerVisibleAndEditable;
	}

	public void setCustomerVisibleAndEditable(boolean customerVisibleAndEditable) {
		this.customerVisibleAndEditable = customerVisibleAndEditable;
	}

	/**
	 * Adds the "no_cookies_warning" message to the context.
	 */
	public void enableCookieWarning() {
		Utilities.addMessageToContext(null, NO_COOKIS_WARNING, FacesMessage.SEVERITY_ERROR);
	}

	public boolean isPasswordResetVisible() {
		return passwordResetVisible;
	}

	public void setPasswordResetVisible(boolean passwordResetVisible) {
		this.passwordResetVisible = passwordResetVisible;
	}

	public boolean isLinkToAdminPortalVisible() {
		return linkToAdminPortalVisible;
	}

	public void setLinkToAdminPortalVisible(boolean linkToAdminPortalVisible) {
		this.linkToAdminPortalVisible = linkToAdminPortalVisible;
	}
}
