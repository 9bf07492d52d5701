/*
 * Handles one login form submission: init prepares display values, and doLogin authenticates the
 * combined customer and user name with the password through the servlet container. After the
 * attempt doLogin reads and removes any failed-login record for that name from FailedLoginService.
 * A record with a reason code decides the error text and may fire an ErrorEvent; otherwise the
 * container result decides between an error and a redirect to the index page. Being request
 * scoped, the bean holds form values and error text for one request only.
 */
package com.dalvavio.mobilecontrol.server.adminui.login;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mdmuser.failedlogin.FailedLogin;
import com.dalvavio.mobilecontrol.server.mdmuser.failedlogin.FailedLoginService;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.enterprise.context.RequestScoped;
import javax.enterprise.event.Event;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.jboss.logging.Logger;

/*
 * Backing bean of the login facelet
 */
@Named("loginBean")
@RequestScoped
public class LoginBean implements Serializable {

    private static final long serialVersionUID = -5279264252132625128L;

    @Inject
    private Logger logger;
    
    /**
     * Fired for credential failures and for an unreachable LDAP server.
     */
    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private FailedLoginService fls;

    private String customer;
    private String user;
    private String password;
    /**
     * Localized text shown by the view; doLogin resets it to empty before each attempt.
     */
    private String error;
    private String noCookieMsg;
    private String nodeName;

    /**
     * nodeName takes this system property, or the default text when it is not set.
     */
    private static final String NODE_NAME_PROP = "jboss.node.name";
    private static final String NODE_NAME_DEFAULT = "unknown node";
    
    @PostConstruct
    public void init() {
        Boolean timeout = false;
        nodeName = System.getProperty(NODE_NAME_PROP, NODE_NAME_DEFAULT);

        FacesContext facesContext = FacesContext.getCurrentInstance();

        // fetch request parameters
        String passedParam = facesContext.getExternalContext().getRequestParameterMap().get("timeout");

        // parse parameters
        if (passedParam != null) {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so
            // "timeout=yes" or a missing parameter shows no message.
            timeout = Boolean.parseBoolean(passedParam);
        }

        // show errors if needed
        if (timeout) {
            error = Utilities.getLocalizedMessage("login_sessiontimedout");
        }
    }

    /**
     * Callback method for login form
     */
    public String doLogin() {
        logger.debug("doLogin()");
        error = "";
        String jsecUser = this.customer + "[@]" + this.user;
        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        // clear session and create a new session id
        request.getSession().invalidate();
        request.getSession(true);
        boolean loggedIn = false;
        try {
            // Any exception from the container login counts as failure; the reason is looked up
            // afterwards.
            request.login(jsecUser, password);
            loggedIn = true;
        } catch (Exception e) {
            logger.info("login with username \"" + jsecUser + "\" failed");
        }

        // check whether a failed login was recorded for this user
        FailedLogin fl;
        try {
            // The record is removed as it is read, so each recorded failure affects one login
            // result; a database or concurrency error is treated as no record.
            fl = this.fls.getAndRemove(jsecUser);
        } catch (PersistenceOperationException e) {
            logger.error("login with username \"" + jsecUser + "\" failed - database error");
            fl = null;
        } catch (ConcurrentModificationException e) {
            logger.error("login with username \"" + jsecUser + "\" failed - concurrency issue");
            fl = null;
        }

        // A record with a reason code takes precedence even when request.login succeeded, keeping
        // the user on the form with that code's message.
        if (!(fl == null || fl.getReasonCode() == null)) {
            final int reasonCode = fl.getReasonCode();
            // Codes 1, 4, 5 and 8 show the invalid-credentials text and fire a LOW login error; 9
            // fires a HIGH LDAP event; 2, 3 and 6 only set a message; any other code leaves error
            // empty.
            switch (reasonCode) {
            case 1:
                error = Utilities.getLocalizedMessage("login_invalidcredentials");
                errorEvents.fire(new ErrorEvent(null, new Date(), customer, user, null, ErrorEvent.Severity.LOW, "login with username \"" + jsecUser + "\" failed - wrong credentials", ErrorEvent.ErrorCategory.LOGIN_ERROR_ADMINUI, null));
                break;
            case 2:
                error = Utilities.getLocalizedMessage("login_userdisabled");
                break;
            case 3:
                error = Utilities.getLocalizedMessage("login_customerdisabled");
                break;
            case 4:
            case 5:
                error = Utilities.getLocalizedMessage("login_invalidcredentials");
                errorEvents.fire(new ErrorEvent(null, new Date(), customer, user, null, ErrorEvent.Severity.LOW, "login with username \"" + jsecUser + "\" failed - wrong credentials", ErrorEvent.ErrorCategory.LOGIN_ERROR_ADMINUI, null));
                break;
            case 6:
                error = Utilities.getLocalizedMessage("login_maxAttemptsReached");
                break;
            case 8:
                error = Utilities.getLocalizedMessage("login_invalidcredentials");
                errorEvents.fire(new ErrorEvent(null, new Date(), customer, user, null, ErrorEvent.Severity.LOW, "login with username \"" + jsecUser + "\" failed - wrong credentials", ErrorEvent.ErrorCategory.LOGIN_ERROR_ADMINUI, null));
                break;
            case 9:
                error = Utilities.getLocalizedMessage("login_ldapUnreachable");
                errorEvents.fire(new ErrorEvent(null, new Date(), customer, user, null, ErrorEvent.Severity.HIGH, "ldap not reachable", ErrorEvent.ErrorCategory.LDAP, null));
                break;
            default:
                break;
            }

            // failed login due to invalid credentials or account disabled
            return "";
        } else if (!loggedIn) {
            // failed login without a recorded reason
            error = Utilities.getLocalizedMessage("login_invalidcredentials");
            return "";
        } else {
            // success, remove clear-text password for security reasons
            password = null;

            // store username in session
            request.getSession().setAttribute("username", jsecUser);

            // redirect user to index page
            return "/content/index.xhtml?faces-redirect=true";
        }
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

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    /**
     * Only stored for the view; nothing in this bean sets it.
     */
    public void setNoCookieMsg(String noCookieMsg) {
        this.noCookieMsg = noCookieMsg;
    }

    public String getNoCookieMsg() {
        return this.noCookieMsg;
    }
}
