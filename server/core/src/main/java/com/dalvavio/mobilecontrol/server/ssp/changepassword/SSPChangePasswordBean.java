/*
 * Handles a password reset reached through a link, in two steps that share session-scoped state.
 * validate reads the link values cid, uid, ut and t and answers 404 for anything missing or
 * malformed. Otherwise it loads the user through PasswordBean with t, then the customer and its
 * password policies. onChangePassword later checks the typed password against its confirmation and
 * the user's display name, has PasswordBean store it, logs the session in with the new credentials
 * and redirects. A flag set after that redirect makes any further submission in the same session
 * answer 404.
 */
package com.dalvavio.mobilecontrol.server.ssp.changepassword;

import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.password.PasswordBean;
import com.dalvavio.mobilecontrol.server.ssp.util.Utilities;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.logging.Logger;

/**
 * Session scoped so that the user and customer found by validate are still present when the form
 * is submitted in a later request.
 */
@SessionScoped
@Named("sspChangePasswordBean")
public class SSPChangePasswordBean extends AbstractPasswordPolicies implements Serializable {

    private static final long   serialVersionUID = -3059240609495814715L;

    @Inject
    private Logger logger;

    @EJB
    private PasswordBean passwordBean;

    /**
     * Form input; both this and the confirmation are nulled after every attempt to store the
     * password, whatever its result.
     */
    private String password;

    private String passwordConfirm;

    // links parameter
    private String cid;
    /**
     * Raw link values as set through the setters; validate parses cid and uid as longs and
     * requires ut and t to be non-empty.
     */
    private String uid;
    private String ut;
    private String t;
    
    /**
     * Both stay null until validate succeeds; onChangePassword dereferences them, so it relies on
     * validate having run first in this session.
     */
    private Customer customer;
    private User user;

    /**
     * Set only after the password is stored, the login succeeds and the redirect is issued;
     * nothing resets it, so it blocks reuse for the rest of the session.
     */
    private boolean passwordChangeSucceed;

    @PostConstruct
    public void init(){
    }
    
    /**
     * Returns an empty outcome on every path, so navigation never comes from the return value:
     * failures stay on the page with a message, and success leaves by redirect.
     */
    public String onChangePassword(){
        logger.debug("onChangePassword()");
    
        if(passwordChangeSucceed){
            sendNotFoundResponse();
            return "";
        }

        // first check if password and confirmation match
        if(!password.equals(passwordConfirm)){
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage("pwd_dont_match"), Utilities.getLocalizedMessage("pwd_dont_match")));
            return "";
        }
        
        // then check if password equals username
        if(password.equalsIgnoreCase(user.getDisplayName())){
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage("pwd_equals_username"), Utilities.getLocalizedMessage("pwd_equals_username")));
            return "";
        }
        
        // build username for login
        String jsecUser = customer.getName() + "[@]" + user.getDisplayName();
        
        // request.login below uses jsecUser, which joins customer name and display name with [@],
        // so customer north and user user1 give north[@]user1.
        HttpServletRequest request = (HttpServletRequest)FacesContext.getCurrentInstance().getExternalContext().getRequest();
        try{
            // The password is stored before the login, so if the login fails the generic catch
            // reports error_occurred even though the new password is already saved.
            passwordBean.changePasswordForInternalUser(password, user, customer);
            request.login(jsecUser, password);
        }catch(NoSuchAlgorithmException e){
            logger.info("could not set the new password for user " + user);
            logger.debug(e);
            return "";
        }catch(PasswordTooWeakException e){
            // PasswordBean signals a password that fails the customer's policies with
            // PasswordTooWeakException.
            logger.debug(e);
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage("pwd_no_matching_policies"), Utilities.getLocalizedMessage("pwd_no_matching_policies")));
            return "";
        }catch(Exception e){
            // Any other failure, including a rejected request.login, lands here.
            logger.debug(e);
            logger.info("login with username \"" + jsecUser + "\" failed");
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage("error_occurred"), Utilities.getLocalizedMessage("error_occurred")));
            return "";
        }finally{
            // clear password and confirmation properties
            password = null;
            // The finally block nulls the inputs on success and on each failure return alike, so
            // the form never redisplays them.
            passwordConfirm = null;
        }
        
        
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        
        try{
            // The redirect target is the empty relative path, which the log message below calls
            // the index page.
            context.redirect("");
        }catch(IOException e){
            logger.debug(e);
            logger.info("could not redirect to index page");
            return "";
        }
        // Reached only after the redirect is issued; a failed redirect leaves the flag false, so
        // the link can still be used.
        passwordChangeSucceed = true;
        return "";
    }
    
    /**
     * Checks run in a fixed order and the first failure answers 404 and stops: cid, uid, t, ut,
     * then ut must equal s. On failure, user, customer and policies keep whatever values they had
     * before.
     */
    public void validate(){
        logger.debug("validate()");
        Long customerId = null;
        try{
            // Long.parseLong throws for null as well as for text such as 12a, so both leave
            // customerId null and are later reported as a missing parameter.
            customerId = Long.parseLong(cid);
        }catch(Exception e){
            logger.debug("could not parse customerId from parameter value \"cid\"", e);
        }
        
        Long userId = null;
        try{
            userId = Long.parseLong(uid);
        }catch(Exception e){
            logger.debug("could not parse userId from parameter value \"uid\"", e);
        }
        
        if(customerId == null){
            logger.info("password reset request is missing parameter \"cid\"");
            sendNotFoundResponse();
            return;
        }
        
        if(userId == null){
            logger.info("password reset request is missing parameter \"uid\"");
            sendNotFoundResponse();
            return;
        }
        
        if(t == null || t.isEmpty()){
            logger.info("password reset request is missing parameter \"t\"");
            sendNotFoundResponse();
            return;
        }
        
        if(ut == null || ut.isEmpty()){
            logger.info("password reset request is missing parameter \"ut\"");
            sendNotFoundResponse();
            return;
        }
        
        // ut=s is the only supported value
        if(!"s".equals(ut)){
            logger.info("password reset request has invalid value \"" + ut + "\" for parameter \"ut\"");
            sendNotFoundResponse();
            return;
        }
        
        logger.info("received password reset request for customer=\"" + customerId + "\", user=\"" + userId + "\", userType=\"" + ut + "\"");
        // t is passed along with both ids; a null result for any reason gets the same 404.
        user = passwordBean.loadUser(customerId, userId, t);
        if(user == null){
            logger.info("could not find user for customerId=\"" + customerId + "\", user=\"" + userId + "\"");
            sendNotFoundResponse();
            return;
        }
        
        customer = passwordBean.loadCustomer(customerId);
        
        // Policies come from the loaded customer's properties and are then readable through the
        // inherited getters.
        loadPasswordPolicies(customer);
    }

    /**
     * Calling responseComplete after sending the error keeps JSF from rendering the view into the
     * already committed response; an IOException is only logged.
     */
    private void sendNotFoundResponse(){
        try {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            facesContext.getExternalContext().responseSendError(HttpServletResponse.SC_NOT_FOUND, "Not Found");
            facesContext.responseComplete();
        } catch (IOException e) {
            logger.error("Could not response to request", e);
        }
    }
    
    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }
    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }
    /**
     * @return the passwordConfirm
     */
    public String getPasswordConfirm() {
        return passwordConfirm;
    }
    /**
     * @param passwordConfirm the passwordConfirm to set
     */
    public void setPasswordConfirm(String passwordConfirm) {
        this.passwordConfirm = passwordConfirm;
    }
    
    /**
     * @return the cid
     */
    public String getCid() {
        return cid;
    }

    /**
     * @param cid the cid to set
     */
    public void setCid(String cid) {
        this.cid = cid;
    }

    /**
     * @return the uid
     */
    public String getUid() {
        return uid;
    }

    /**
     * @param uid the uid to set
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * @return the ut
     */
    public String getUt() {
        return ut;
    }

    /**
     * @param ut the ut to set
     */
    public void setUt(String ut) {
        this.ut = ut;
    }

    /**
     * @return the t
     */
    public String getT() {
        return t;
    }

    /**
     * @param t the t to set
     */
    public void setT(String t) {
        this.t = t;
    }

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        this.user = user;
    }
}
