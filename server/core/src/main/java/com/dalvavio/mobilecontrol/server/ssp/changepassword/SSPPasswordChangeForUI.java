/*
 * Backs the logged-in self-service page where a user changes their own password, either freely or
 * as a forced change. init opens a static modal when SspUserBean reports a required change and
 * loads the session customer's password policies. onChangePassword validates the inputs and checks
 * the old password unless the change is forced. It then checks complexity against the stored
 * password history, hashes, updates and saves the user, and clears the session flag before
 * redirecting to the index page. Each failure adds a localized message and stays on the view.
 */
package com.dalvavio.mobilecontrol.server.ssp.changepassword;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.core.user.UserUtils;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.ssp.util.SspUserBean;
import com.dalvavio.mobilecontrol.server.ssp.util.Utilities;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.context.RequestContext;

/**
 * View scoped, so the inputs and the loaded customer live as long as this page view.
 */
@Named("sspPasswordChangeForUI")
@ViewScoped
public class SSPPasswordChangeForUI extends AbstractPasswordPolicies implements Serializable {

    private static final long serialVersionUID = -2102782895365070687L;

    @Inject
    private Logger logger;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private CustomerService customerService;

    @Inject
    private InternalUserService internalUserService;

    @Inject
    private SspUserBean sspUserBean;

    private String oldPassword;

    private String newPassword;

    private String newPasswordConfirm;

    private Customer customer;

    @PostConstruct
    public void init() {
        logger.debug("init()");

        // The static backdrop keeps the dialog from closing on an outside click, holding the user
        // on the form until a successful change hides it.
        if(sspUserBean.isNeedsPasswordChange()) {
            RequestContext.getCurrentInstance().execute("jQuery('#forcePasswordChange').modal({'backdrop': 'static'})");
        }
        customer = customerService.get(sessionInfo.getCustomerId());
        loadPasswordPolicies(customer);
    }

    @PreDestroy
    public void destroy(){
        // Releases both injected services when the view ends.
        customerService.destroy();
        internalUserService.destroy();
    }

    public String onChangePassword() {
        if(validateInput()) {
            // The user is loaded by the session's user id, never from a form value.
            InternalUser user = internalUserService.get(sessionInfo.getUserId());

            // extra check for old password if user didn't need to change
            if (!sspUserBean.isNeedsPasswordChange() && !UserPasswordUtils.verifyPasswordPBKDF2(oldPassword, user.getPassword())) {
                FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage("userData_invalidPW"), Utilities.getLocalizedMessage("userData_invalidPW")));
                return "";
            }

            // check password complexity
            try {
                // The stored history property is passed to the complexity check together with the
                // customer whose policies apply.
                String previousPasswords = user.getPropertyValue("pwd_previous_passwords");
                UserPasswordUtils.checkPasswordComplexity(newPassword, customer, previousPasswords, true);
            }catch (PasswordTooWeakException e) {
                logger.debug(e);
                FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage("pwd_no_matching_policies"), Utilities.getLocalizedMessage("pwd_no_matching_policies")));
                return "";
            }

            logger.info("password changed, setting new value");
            try {
                // The hash is computed once and the same value is both stored and added to the
                // history. All changes are written by the single save below. The session flag is
                // cleared only after that save succeeds.
                String hash = UserPasswordUtils.hashPasswordPBKDF2(newPassword);
                user.setPassword(hash);
                // The time of the change is stored as epoch milliseconds in text form.
                user.setProperty("pwd_last_change", String.valueOf(new Date().getTime()));
                UserUtils.addPreviousPassword(user, hash);
                if (sspUserBean.isNeedsPasswordChange()) {
                    // Only a forced change opened the modal in init, so only then is a hide script
                    // queued.
                    RequestContext.getCurrentInstance().execute("jQuery('#forcePasswordChange').modal('hide')");
                }
                user.setProperty("pwd_needs_change", "0");
                internalUserService.save(user);
                sspUserBean.setNeedsPasswordChange(false);

                // clear input
                newPassword = null;
                newPasswordConfirm = null;
                oldPassword = null;
                sspUserBean.refresh();
                FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, Utilities.getLocalizedMessage("general_modifications_saved"), Utilities
                        .getLocalizedMessage("general_modifications_saved")));

            } catch (Exception e) {
                // The inputs are not cleared on this path, and enableButtons is queued so the form
                // can be submitted again.
                logger.error("could not save user", e);
                FacesContext
                        .getCurrentInstance()
                        .addMessage(
                                null,
                                new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage("error_occurred"), Utilities.getLocalizedMessage("error_occurred")));
                RequestContext.getCurrentInstance().execute("enableButtons();");
                return "";
            }

            // Reached only after a successful save. Input, old-password, complexity and save
            // failures stay on the page.
            RequestContext.getCurrentInstance().execute("enableButtons();");
            // faces-redirect=true makes the browser issue a new GET to the index page, which ends
            // this view.
            return "/content/index.xhtml?faces-redirect=true";
        }
        // Reached when validateInput fails; its message is already queued.
        return "";
    }

    /**
     * Assumes newPassword is non-null. The match test is case sensitive while the username test
     * ignores case, so Secret1 against secret1 fails the match and ADMIN for user admin is
     * refused.
     */
    private boolean validateInput(){
        if (!newPassword.equals(newPasswordConfirm)) {
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage("pwd_dont_match"), Utilities.getLocalizedMessage("pwd_dont_match")));
            return false;
        }

        if(newPassword.equalsIgnoreCase(sessionInfo.getUserName())) {
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage("pwd_equals_username"), Utilities.getLocalizedMessage("pwd_equals_username")));
            return false;
        }

        return true;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getNewPasswordConfirm() {
        return newPasswordConfirm;
    }

    public void setNewPasswordConfirm(String newPasswordConfirm) {
        this.newPasswordConfirm = newPasswordConfirm;
    }
}
