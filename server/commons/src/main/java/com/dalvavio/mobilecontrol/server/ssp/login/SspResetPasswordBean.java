package com.dalvavio.mobilecontrol.server.ssp.login;

import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.recaptcha.ReCaptcha;
import com.dalvavio.mobilecontrol.server.commons.recaptcha.ReCaptchaException;
import com.dalvavio.mobilecontrol.server.commons.recaptcha.ReCaptchaResponse;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.session.service.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.ssp.util.Utilities;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * Bean for the password reset dialog.
 */
@Named("sspResetPasswordBean")
@ViewScoped
public class SspResetPasswordBean implements Serializable {

    private static final long serialVersionUID = 8070165962468257130L;

    private static final Logger LOGGER = Logger.getLogger(SspResetPasswordBean.class);

    @Inject
    private InternalUserService internalUserService;

    @Inject
    private CustomerService customerService;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private ReCaptcha reCaptcha;

    /** The name of the customer to identify the search context */
    private String customer;

    /** The username to be sent reset information */
    private String user;

    /**
     * key of the reCAPTCHA to be used
     */
    private String reCaptchaSiteKey;

    /**
     * indicates whether reCAPTCHA is disabled
     */
    protected boolean reCaptchaDisabled;

    /**
     * Initializes the ResetPasswordBean.
     */
    @PostConstruct
    public void init() {
        LOGGER.debug("init()");
        reCaptchaSiteKey = mdmSystemConfiguration.getCoreReCaptchaSiteKey();
        reCaptchaDisabled = mdmSystemConfiguration.getCoreReCaptchaDisabled();
    }

    /**
     * Action to send the password reset information per e-mail to the user.
     * 
     * @return The navigation path
     */
    public String doResetPassword() {
        LOGGER.debug("doResetPassword()");
        // The captcha is checked before any customer or user lookup, so unverified requests never
        // reach those services. When reCAPTCHA is disabled by configuration, the whole check is
        // skipped.
        if (!reCaptchaDisabled) {
            try {
                // This is the form field the reCAPTCHA widget posts. If the field is absent, null
                // is passed to verify.
                String recaptchaResponse = FacesContext.getCurrentInstance().getExternalContext()
                        .getRequestParameterMap().get("g-recaptcha-response");
                ReCaptchaResponse captchaResp = reCaptcha.verify(recaptchaResponse);
                if (!captchaResp.isSuccess()) {
                    Utilities.addMessageToContext(null, "general_captcha_invalid", FacesMessage.SEVERITY_ERROR);
                    // An empty outcome keeps the user on the current view, so the error message
                    // can be shown.
                    return "";
                }
            } catch (ReCaptchaException e) {
                // A verification error is reported to the user exactly like an invalid captcha.
                LOGGER.warn("could not verify reCAPTCHA", e);
                Utilities.addMessageToContext(null, "general_captcha_invalid", FacesMessage.SEVERITY_ERROR);
                return "";
            }
        }

        // Customers in "external" or "azure" user management mode are refused with a message. Any
        // other mode, including null, continues to the reset mail.
        String ldapMode = customerService.userManagementModeOfCustomerName(customer);
        if ("external".equals(ldapMode) || "azure".equals(ldapMode)) {
            Utilities.addMessageToContext(null, "login_reset_pwd_not_supported", FacesMessage.SEVERITY_ERROR);
            return "/login.xhtml?faces-redirect=true";
        }
        if (internalUserService.sendResetPasswordMailForUserAndCustomerName(customer, user)) {
            LOGGER.info("successfully sent reset password mail for " + user + " of customer " + customer);
        } else {
            LOGGER.info("password reset request for " + user + " of customer " + customer);
        }
        // The same message is shown whether or not a mail was sent, so the page does not reveal
        // whether the user or customer exists.
        Utilities.addMessageToContext(null, "login_reset_pwd_email_sent", FacesMessage.SEVERITY_INFO);
        return "/login.xhtml?faces-redirect=true";
    }

    /**
     * @return The key of the chosen reCAPTCHA
     */
    public String getReCaptchaSiteKey() {
        return reCaptchaSiteKey;
    }

    /**
     * Gets the customer.
     * 
     * @return The customer
     */
    public String getCustomer() {
        return customer;
    }

    /**
     * Sets the customer
     */
    public void setCustomer(String customer) {
        this.customer = customer;
    }

    /**
     * Gets the user.
     * 
     * @return The user
     */
    public String getUser() {
        return user;
    }

    /**
     * Sets the user
     * 
     * @param user
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * 
     * @return true-> if reCaptcha disabled.
     */
    public boolean isReCaptchaDisabled() {
        return reCaptchaDisabled;
    }
}
