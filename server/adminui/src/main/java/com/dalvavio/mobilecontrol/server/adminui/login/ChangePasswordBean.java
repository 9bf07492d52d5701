/*
 * Backs a password-reset form for one admin user and keeps its state for the session. validate
 * checks the request values cid, uid, t and ut and answers 404 on any failure. Otherwise it loads
 * the user and customer through the PasswordBean and copies the customer's password-policy
 * properties into string fields for display. onChangePassword then compares the two entered
 * passwords, rejects one equal to the login name, stores the new password, logs the user in with
 * it and redirects. It depends on validate having loaded user and customer first, and a flag set
 * after success makes any later submit in the session get 404.
 */
package com.dalvavio.mobilecontrol.server.adminui.login;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.password.PasswordBean;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;

/**
 * Backing bean of the change password facelet
 */
@SessionScoped
@Named("changePasswordBean")
public class ChangePasswordBean implements Serializable {

    private static final long serialVersionUID = 1218906167950168427L;
    
    @Inject
    private Logger logger;
    
    /**
     * Loads the user and customer and stores the new password; its destroy is called when this
     * bean is destroyed.
     */
    @EJB
    private PasswordBean passwordBean;

    /**
     * cid and uid must parse as long values for validate to pass, t must be non-blank and is
     * handed unchanged to loadMdmUser, and ut passes only when it equals "a".
     */
    private String cid;
    private String uid;
    private String ut;
    private String t;
    /**
     * Filled from the form; both are set to null in the finally block of onChangePassword, so a
     * change attempt leaves no clear password in the session.
     */
    private String password;
    private String passwordConfirm;

    /**
     * Held as the raw customer property strings with no parsing; they stay null until
     * loadPasswordpolicies runs.
     */
    private String pwdMinLength;
    private String pwdMinLowerCase;
    private String pwdMinUpperCase;
    private String pwdMinDigits;
    private String pwdMinSymbols;
    private String pwdChangeIntervalDays;
    private String pwdHistoryLength;
    private String pwdMaxFailedLogins;
    
    /**
     * Set by validate; onChangePassword dereferences both, so it relies on validate having run in
     * the same session.
     */
    private Customer customer;
    private MdmUser user;
    
    /**
     * Set only after both the password change and the redirect have completed, and stays true for
     * the rest of the session.
     */
    private boolean passwordChangeSucceed;

    @PostConstruct
    public void init() {
        
    }
    
    @PreDestroy
    public void destroy() {
        // Releases the injected PasswordBean when the session scope ends.
        passwordBean.destroy();
    }

    /**
     * Callback method for change password form
     */
    public String onChangePassword() {
        logger.debug("onChangePassword()");
        
        // A submit after a completed change gets 404 instead of changing the password a second
        // time.
        if (passwordChangeSucceed) {
            sendNotFoundResponse();
            return "";
        }

        // check whether passwords match
        if (!this.password.equals(this.passwordConfirm)) {
            // The same message key is used for summary and detail, and the empty outcome keeps the
            // user on the form.
            Utilities.addGlobalMessageToContext("user_changePassword_passwords_dont_match", "user_changePassword_passwords_dont_match", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        
        // check whether password is equal to login name
        if (this.password.equalsIgnoreCase(user.getLoginName())) {
            // The comparison ignores case, so login name "Bob" with password "bob" is rejected.
            Utilities.addGlobalMessageToContext("user_changePassword_password_equals_username", "user_changePassword_password_equals_username", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        
        // Container login name joins customer name and login name, e.g. customer "c1" and login
        // "u1" give "c1[@]u1", the same form LoginBean builds.
        String jsecUser = this.customer.getName() + "[@]" + user.getLoginName();
        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        try {
            // The new password is stored first and then used for a container login; if the login
            // throws, changePasswordForMdmUser has already returned but the success flag stays
            // false.
            passwordBean.changePasswordForMdmUser(this.password, this.user, this.customer);
            request.login(jsecUser, password);
        } catch (NoSuchAlgorithmException e) {
            logger.info("could not set the new password for user " + user);
            return "";
        } catch(PasswordTooWeakException ptwe) {
            // These specific catches must come before catch Exception, or the compiler rejects
            // them as unreachable; only the weak-password case shows a message to the user.
            Utilities.addGlobalMessageToContext("user_changePassword_no_matching_policies", "user_changePassword_no_matching_policies", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (Exception e) {
            logger.info("login with username \"" + jsecUser + "\" failed");
            return "";
        } finally {
            // clear passwords
            password = null;
            // Runs on every outcome of the try, including success, but not on the earlier mismatch
            // or login-name returns.
            passwordConfirm = null;
        }
        
        // redirect user to index page
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        try {
            // The target is relative to the current page URL; on IOException the flag is not set,
            // so the form can be submitted again.
            context.redirect("../");
        } catch (IOException e) {
            logger.info("could not redirect to index page");
            return "";
        }        
        
        passwordChangeSucceed = true;
        return "";
    }

    /**
     * Called on activation of this bean
     */
    public void validate() {
        logger.debug("validate()");

        // get parameter values
        Long customerId = null;
        try {
            // Long.parseLong throws NumberFormatException for null or non-numeric text, so a
            // missing or bad cid only leaves customerId null for the check below.
            customerId = Long.parseLong(cid);
        } catch (Exception e) {
            logger.debug("could not parse customerId from parameter value \"cid\"");
        }
        Long userId = null;
        try {
            userId = Long.parseLong(uid);
        } catch (Exception e) {
            logger.debug("could not parse customerId from parameter value \"uid\"");
        }

        // check whether all required parameters were passed
        if (customerId == null) {
            // Each failed check sends 404 and returns at once, so user, customer and the policy
            // fields keep their previous values.
            logger.info("password reset request is missing parameter \"cid\"");
            sendNotFoundResponse();
            return;
        }

        if (userId == null) {
            logger.info("password reset request is missing parameter \"uid\"");
            sendNotFoundResponse();
            return;
        }

        if (StringUtils.isBlank(t)) {
            logger.info("password reset request is missing parameter \"t\"");
            sendNotFoundResponse();
            return;
        }

        if (StringUtils.isBlank(ut)) {
            logger.info("password reset request is missing parameter \"ut\"");
            sendNotFoundResponse();
            return;
        }

        // Any non-blank value other than "a" is rejected with 404.
        if ( !"a".equals(ut)) {
            logger.info("password reset request has invalid value \"" + ut + "\" for parameter \"ut\"");
            sendNotFoundResponse();
            return;
        }
        
        logger.info("received password reset request for customer=\"" + customerId + "\", user=\"" + userId + "\", userType=\"" + ut + "\"");
        
        // try to get user
        this.user = passwordBean.loadMdmUser(customerId, userId, t);
        
        // loadMdmUser gets t together with both ids; a null result ends with 404 before the
        // customer is looked up.
        if (this.user == null) {
            logger.info("could not find user for customerId=\"" + customerId + "\", user=\"" + userId + "\"");
            sendNotFoundResponse();
            return;
        }
        
        // get customer of user
        this.customer = passwordBean.loadCustomer(customerId);
        
        // get password policies
        loadPasswordpolicies();
    }
    
    /**
     * Loads the password policies for the current customer.
     */
    protected void loadPasswordpolicies() {
        // Needs customer to be set, so it runs only after loadCustomer in validate.
        this.pwdMinLength = this.customer.getPropertyValue("pwdpolicy.minLength");
        this.pwdMinLowerCase = this.customer.getPropertyValue("pwdpolicy.minLowerCase");
        this.pwdMinUpperCase = this.customer.getPropertyValue("pwdpolicy.minUpperCase");
        this.pwdMinDigits = this.customer.getPropertyValue("pwdpolicy.minDigits");
        this.pwdMinSymbols = this.customer.getPropertyValue("pwdpolicy.minSymbols");
        this.pwdChangeIntervalDays = this.customer.getPropertyValue("pwdpolicy.changeIntervalDays");
        this.pwdHistoryLength = this.customer.getPropertyValue("pwdpolicy.historyLength");
        this.pwdMaxFailedLogins = this.customer.getPropertyValue("pwdpolicy.maxFailedLogins");
    }
    
    /**
     * Sends back an 404 response to client.
     */
    protected void sendNotFoundResponse() {
        try {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            // responseComplete after responseSendError makes JSF skip the remaining lifecycle, so
            // no page is rendered over the error; an IOException is only logged.
            facesContext.getExternalContext().responseSendError(HttpServletResponse.SC_NOT_FOUND, "Not Found");
            facesContext.responseComplete();
        } catch (IOException e) {
            logger.error("Could not response to request", e);
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordConfirm() {
        return passwordConfirm;
    }

    public void setPasswordConfirm(String passwordConfirm) {
        this.passwordConfirm = passwordConfirm;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUt() {
        return ut;
    }

    public void setUt(String ut) {
        this.ut = ut;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getPwdMinLength() {
        return pwdMinLength;
    }

    public void setPwdMinLength(String pwdMinLength) {
        this.pwdMinLength = pwdMinLength;
    }

    public String getPwdMinLowerCase() {
        return pwdMinLowerCase;
    }

    public void setPwdMinLowerCase(String pwdMinLowerCase) {
        this.pwdMinLowerCase = pwdMinLowerCase;
    }

    public String getPwdMinUpperCase() {
        return pwdMinUpperCase;
    }

    public void setPwdMinUpperCase(String pwdMinUpperCase) {
        this.pwdMinUpperCase = pwdMinUpperCase;
    }

    public String getPwdMinDigits() {
        return pwdMinDigits;
    }

    public void setPwdMinDigits(String pwdMinDigits) {
        this.pwdMinDigits = pwdMinDigits;
    }

    public String getPwdMinSymbols() {
        return pwdMinSymbols;
    }

    public void setPwdMinSymbols(String pwdMinSymbols) {
        this.pwdMinSymbols = pwdMinSymbols;
    }

    public String getPwdChangeIntervalDays() {
        return pwdChangeIntervalDays;
    }

    public void setPwdChangeIntervalDays(String pwdChangeIntervalDays) {
        this.pwdChangeIntervalDays = pwdChangeIntervalDays;
    }

    public String getPwdHistoryLength() {
        return pwdHistoryLength;
    }

    public void setPwdHistoryLength(String pwdHistoryLength) {
        this.pwdHistoryLength = pwdHistoryLength;
    }

    public String getPwdMaxFailedLogins() {
        return pwdMaxFailedLogins;
    }

    public void setPwdMaxFailedLogins(String pwdMaxFailedLogins) {
        this.pwdMaxFailedLogins = pwdMaxFailedLogins;
    }

    /**
     * Package-private accessors for user and customer.
     */
    MdmUser getUser() {
        return user;
    }

    void setUser(MdmUser user) {
        this.user = user;
    }

    Customer getCustomer() {
        return customer;
    }

    void setCustomer(Customer customer) {
        this.customer = customer;
    }

}
