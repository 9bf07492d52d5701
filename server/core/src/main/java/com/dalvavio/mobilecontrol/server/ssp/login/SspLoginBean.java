/*
 * Backs the self-service portal login page as a request-scoped JSF bean. init reads the timeout
 * request parameter and the system configuration to decide what the customer field holds, whether
 * it can be edited, and whether password reset is offered. doLogin joins customer and user into
 * one login name, starts a fresh session and lets the container authenticate. It then asks
 * FailedLoginService for a failure record under that name. A record with a reason code becomes a
 * log line, a page message and, for some codes, an ErrorEvent; no record counts as success.
 * doLogout ends the session and redirects to the login page.
 */
package com.dalvavio.mobilecontrol.server.ssp.login;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent.ErrorCategory;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent.Severity;
import com.dalvavio.mobilecontrol.server.mdmuser.failedlogin.FailedLogin;
import com.dalvavio.mobilecontrol.server.mdmuser.failedlogin.FailedLoginService;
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

import org.jboss.logging.Logger;

@Named("sspLoginBean")
@RequestScoped
public class SspLoginBean implements Serializable {

    /** for serialization */
    private static final long serialVersionUID = 661924562363020873L;

    /**
     * Fragments for log and event texts: with customer c1 and user u1 the login name is c1[@]u1,
     * so a wrong password logs "failed login attempt for c1[@]u1: wrong credentials" and the event
     * text reads: login with username "c1[@]u1" failed - wrong credentials.
     */
    private static final String FAILED_ATTEMPT_FOR = "failed login attempt for ";
    private static final String WRONG_CREDENTIALS = ": wrong credentials";
    private static final String LOGIN_WITH_USERNAME = "login with username \"";
    private static final String FAILED_WRONG_CREDENTIALS = "\" failed - wrong credentials";
    /**
     * Message keys shown on the page; each is passed as both the summary and the detail argument
     * of Utilities.addMessageToContext.
     */
    private static final String INVALID_CREDENTIALS_MESSAGE = "login_invalidcredentials";
    private static final String NO_COOKIS_WARNING = "no_cookies_warning";

    /**
     * Queried after request.login; the reason code of the record it returns picks the branch taken
     * in doLogin.
     */
    @Inject
    private FailedLoginService failedLoginService;
    @Inject
    private Logger logger;
    /**
     * Fired for the wrong-credential codes and for an unreachable LDAP, carrying customer and user
     * as typed in the form rather than the combined name.
     */
    @Inject
    private Event<ErrorEvent> errorEvents;

    /** manages all system configuration settings */
    @Inject
    private MdmSystemConfiguration mdmSystemConfig;

    /**
     * Bound to the login form; init may prefill customer from configuration before the form is
     * shown.
     */
    private String customer;
    private String user;
    private String password;
    /**
     * False only when a default customer is configured, and in that case customer is fixed to that
     * default.
     */
    private boolean customerVisibleAndEditable;
    /**
     * Copied from configuration in init; the setter lets the page override it for this request
     * only.
     */
    private boolean passwordResetVisible;

    @PostConstruct
    public void init() {
        logger.debug("init()");

        /*
         * Show message if the session has timed out.
         */
        Boolean timeout = false;
        FacesContext facesContext = FacesContext.getCurrentInstance();
        String passedParam = facesContext.getExternalContext()
                .getRequestParameterMap().get("timeout");
        // Boolean.parseBoolean yields true only for "true" in any letter case, so timeout=yes or a
        // missing parameter shows no message.
        if (passedParam != null) {
            timeout = Boolean.parseBoolean(passedParam);
        }
        if (timeout) {
            Utilities.addMessageToContext(null,
                    "login_sessiontimedout",
                    "login_sessiontimedout",
                    FacesMessage.SEVERITY_ERROR);
        }

        /*
         * Determine if the customer input field should be disabled and
         * pre-populated.
         */
        String defaultCustomerName = mdmSystemConfig.getSspDefaultCustomer();
        String preselectedCustomerName = mdmSystemConfig.getSspPreselectedCustomer();

        // The default customer wins over the preselected one: with default empty and preselected
        // "c1" the field shows c1 and stays editable; with both null or empty, customer keeps its
        // initial null and the field stays editable.
        customerVisibleAndEditable = true;
        if ((defaultCustomerName != null)
                && !defaultCustomerName.isEmpty()) {
            /*
             * If there's a default customer configured, set and
             * disable customer field.
             */
            customer = defaultCustomerName;
            customerVisibleAndEditable = false;
        }
        else if ((preselectedCustomerName != null)
                && !preselectedCustomerName.isEmpty()) {
            /*
             * If there's a preselected customer configured, prepopulate but
             * don't disable customer field.
             */
            customer = preselectedCustomerName;
        }

        /*
         * Determine if the password reset feature is shown on the login
         * page.
         */
        passwordResetVisible = mdmSystemConfig.getSspPasswordResetOnLoginPage();

    }

    /**
     * Reads the principal's name before invalidating the session, so it expects a logged-in user;
     * the redirect makes the browser request the login page anew.
     */
    public String doLogout() {
        logger.info("logout " + FacesContext.getCurrentInstance().getExternalContext().getUserPrincipal()
                .getName());
        FacesContext.getCurrentInstance().getExternalContext().invalidateSession();

        return "/login.xhtml?faces-redirect=true";
    }

    /**
     * Returns the redirect to the content index on success, or an empty outcome after a recorded
     * failure, having queued a message for the page.
     */
    public String doLogin() {
        logger.debug("doLogin()");

        // prefix username with customer
        String tempuser = this.user;

        // The container sees the combined name: customer c1 and user u1 give c1[@]u1, and a null
        // customer gives null[@]u1 through string concatenation.
        String jsecUser = getCustomer() + "[@]" + tempuser;

        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance()
                .getExternalContext().getRequest();

        // Dropping the old session and creating a new one before authenticating means the login
        // runs in a fresh session and nothing stored earlier carries over.
        request.getSession().invalidate();
        request.getSession(true);

        // Exceptions from request.login are only logged; whether the attempt counts as failed is
        // decided below from the failure record, not from this catch.
        try {
            request.login(jsecUser, password);
        } catch (Exception e) {
            logger.info("login with username \"" + jsecUser + "\" failed");
            logger.debug(e);
        }

        // Clearing the password keeps it out of the bean once the attempt is made, so a
        // redisplayed form shows the field empty.
        password = null;

        // The record is looked up by the same combined name passed to request.login, so both must
        // be built the same way.
        FailedLogin fl = failedLoginService.getAndRemove(jsecUser);

        // A missing record, or one without a reason code, falls through to the success path.
        if (fl != null) {
            if (fl.getReasonCode() != null) {
                // Codes 1, 4, 5 and 8 are handled alike: an info log, a LOW event in the
                // LOGIN_ERROR_SSP category, and the invalid-credentials message.
                switch (fl.getReasonCode()) {
                // wrong credentials
                case 1:
                    logger.info(FAILED_ATTEMPT_FOR + jsecUser + WRONG_CREDENTIALS);
                    errorEvents.fire(
                            new ErrorEvent(
                                    null,
                                    new Date(),
                                    customer,
                                    user,
                                    null,
                                    Severity.LOW,
                                    LOGIN_WITH_USERNAME + jsecUser
                                    + FAILED_WRONG_CREDENTIALS,
                                    ErrorCategory.LOGIN_ERROR_SSP,
                                    null));
                    Utilities.addMessageToContext(null, INVALID_CREDENTIALS_MESSAGE,
                            INVALID_CREDENTIALS_MESSAGE, FacesMessage.SEVERITY_ERROR);
                    return "";

                // user disabled
                case 2:
                    // Codes 2, 3 and 6 (user disabled, customer disabled, max attempts) each log
                    // and show their own message but fire no event.
                    logger.info(FAILED_ATTEMPT_FOR + jsecUser + ": user disabled");
                    Utilities.addMessageToContext(null,
                            "login_userdisabled",
                            "login_userdisabled", FacesMessage.SEVERITY_ERROR);
                    return "";

                // customer disabled
                case 3:
                    logger.info(FAILED_ATTEMPT_FOR + jsecUser + ": customer disabled");
                    Utilities.addMessageToContext(null,
                            "login_customerdisabled",
                            "login_customerdisabled", FacesMessage.SEVERITY_ERROR);
                    return "";

                case 4:
                    logger.info(FAILED_ATTEMPT_FOR + jsecUser + WRONG_CREDENTIALS);
                    errorEvents.fire(
                            new ErrorEvent(
                                    null,
                                    new Date(),
                                    customer,
                                    user,
                                    null,
                                    Severity.LOW,
                                    LOGIN_WITH_USERNAME + jsecUser
                                    + FAILED_WRONG_CREDENTIALS,
                                    ErrorCategory.LOGIN_ERROR_SSP,
                                    null));
                    Utilities.addMessageToContext(null, INVALID_CREDENTIALS_MESSAGE,
                            INVALID_CREDENTIALS_MESSAGE, FacesMessage.SEVERITY_ERROR);
                    return "";

                case 5:
                    logger.info(FAILED_ATTEMPT_FOR + jsecUser + WRONG_CREDENTIALS);
                    errorEvents.fire(
                            new ErrorEvent(
                                    null,
                                    new Date(),
                                    customer,
                                    user,
                                    null,
                                    Severity.LOW,
                                    LOGIN_WITH_USERNAME + jsecUser
                                    + FAILED_WRONG_CREDENTIALS,
                                    ErrorCategory.LOGIN_ERROR_SSP,
                                    null));
                    Utilities.addMessageToContext(null, INVALID_CREDENTIALS_MESSAGE,
                            INVALID_CREDENTIALS_MESSAGE, FacesMessage.SEVERITY_ERROR);
                    return "";

                // max attempts reached
                case 6:
                    logger.info(FAILED_ATTEMPT_FOR + jsecUser + ": max attempts reached");
                    Utilities.addMessageToContext(null,
                            "login_maxAttemptsReached",
                            "login_maxAttemptsReached", FacesMessage.SEVERITY_ERROR);
                    return "";

                // Code 7 logs the wrong-credentials text but shows the login_noLdap message and
                // fires no event.
                case 7:
                    logger.info(FAILED_ATTEMPT_FOR + jsecUser + WRONG_CREDENTIALS);
                    Utilities.addMessageToContext(null,
                            "login_noLdap",
                            "login_noLdap", FacesMessage.SEVERITY_ERROR);
                    return "";

                case 8:
                    logger.info(FAILED_ATTEMPT_FOR + jsecUser + WRONG_CREDENTIALS);
                    errorEvents.fire(
                            new ErrorEvent(
                                    null,
                                    new Date(),
                                    customer,
                                    user,
                                    null,
                                    Severity.LOW,
                                    LOGIN_WITH_USERNAME + jsecUser
                                    + FAILED_WRONG_CREDENTIALS,
                                    ErrorCategory.LOGIN_ERROR_SSP,
                                    null));
                    Utilities.addMessageToContext(null, INVALID_CREDENTIALS_MESSAGE,
                            INVALID_CREDENTIALS_MESSAGE, FacesMessage.SEVERITY_ERROR);
                    return "";

                // ldap not reachable
                case 9:
                    // Code 9 is the only one logged at error level and raised as a HIGH event in
                    // the LDAP category; its fixed event text omits the login name.
                    logger.error(FAILED_ATTEMPT_FOR + jsecUser + ": ldap not reachable");
                    errorEvents.fire(
                            new ErrorEvent(
                                    null,
                                    new Date(),
                                    customer,
                                    user,
                                    null,
                                    Severity.HIGH,
                                    "ldap not reachable",
                                    ErrorCategory.LDAP,
                                    null));
                    Utilities.addMessageToContext(null,
                            "login_ldapUnreachable",
                            "login_ldapUnreachable", FacesMessage.SEVERITY_ERROR);
                    return "";
                // Any other code returns the empty outcome with no log line or message.
                default:
                    return "";
                }
            }
        }

        // Stores the combined name, not the bare user, as the username attribute of the session
        // created before request.login.
        request.getSession().setAttribute("username", jsecUser);
        logger.info("successfully logged in " + jsecUser);
        return "/content/index.xhtml?faces-redirect=true";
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
     * Only queues the no-cookies message at error severity; it does not inspect cookies itself.
     */
    public void enableCookieWarning() {
        Utilities.addMessageToContext(null, NO_COOKIS_WARNING, NO_COOKIS_WARNING, FacesMessage.SEVERITY_ERROR);
    }

    public boolean isPasswordResetVisible() {
        return passwordResetVisible;
    }

    public void setPasswordResetVisible(boolean passwordResetVisible) {
        this.passwordResetVisible = passwordResetVisible;
    }
}
