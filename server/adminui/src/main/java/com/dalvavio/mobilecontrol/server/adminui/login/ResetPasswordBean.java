/*
 * Backs a view-scoped JSF password-reset form that takes a customer name and a user name. When the
 * system runs as a central backend, init redirects the browser to the configured central logout
 * URI, and it loads the reCAPTCHA site key and disabled flag in every mode. doResetPassword checks
 * the reCAPTCHA token unless it is disabled, asks the user service to send a reset mail, posts a
 * global message and redirects to the login page.
 */
package com.dalvavio.mobilecontrol.server.adminui.login;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.recaptcha.ReCaptcha;
import com.dalvavio.mobilecontrol.server.commons.recaptcha.ReCaptchaException;
import com.dalvavio.mobilecontrol.server.commons.recaptcha.ReCaptchaResponse;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserService;

import java.io.IOException;
import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named("resetPasswordBean")
@ViewScoped
public class ResetPasswordBean implements Serializable {

	private static final long serialVersionUID = -7362314122600290026L;

	private static final Logger LOGGER = Logger.getLogger(ResetPasswordBean.class);

    /**
     * Filled from the form through the setters and passed unchanged to the user service as the
     * customer and user names.
     */
    String customer;
    String user;
    String reCaptchaSiteKey;
    boolean reCaptchaDisabled;

    @Inject
    private MdmUserService mdmUserService;

    @Inject
    private SystemProperties systemProperties;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private ReCaptcha reCaptcha;
    
    @PostConstruct
    public void init() {
        if (this.isCloudMode()) {
        	try {
				FacesContext.getCurrentInstance().getExternalContext()
						.redirect(systemProperties.getProperty("central.logout.uri"));
			} catch (IOException e) {
				LOGGER.debug("Error redirecting to cloud login page" , e );
			}
        }
        // This runs even after a redirect has been requested, because the redirect call does not
        // end the method.
        this.reCaptchaSiteKey = this.mdmSystemConfiguration.getCoreReCaptchaSiteKey();
        this.reCaptchaDisabled = this.mdmSystemConfiguration.getCoreReCaptchaDisabled();
    }

    public String doResetPassword(){
	    // When the captcha is disabled, both the token lookup and the verify call are skipped
	    // entirely.
	    if (!this.reCaptchaDisabled) {
            try {
                // request parameter of google's site verification service
                String recaptchaResponse = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap()
                        .get("g-recaptcha-response");

                ReCaptchaResponse captchaResp = this.reCaptcha.verify(recaptchaResponse);
                if (!captchaResp.isSuccess()) {
                    Utilities.addGlobalMessageToContext("general_captcha_invalid", FacesMessage.SEVERITY_ERROR);
                    // An empty outcome keeps the user on the current view so the captcha error can
                    // be shown there.
                    return "";
                }
            }
            catch (ReCaptchaException e) {
                LOGGER.warn("could not verify reCAPTCHA", e);
                Utilities.addGlobalMessageToContext("general_captcha_invalid", FacesMessage.SEVERITY_ERROR);
                // A verification exception is treated the same as a failed check, showing the same
                // message and outcome.
                return "";
            }
        }

	    boolean resetPasswordFailed = this.mdmUserService.sendResetPasswordMailForUserAndCustomerName(this.customer, this.user);

	    // The failure message is shown only if sending failed and the user is an LDAP admin. Every
	    // other case, including a failed send for any other user, shows the email-sent message.
	    if (resetPasswordFailed && this.mdmUserService.isLdapAdmin(this.user, this.customer)) {
	        Utilities.addGlobalMessageToContext("login_resetPasswordFailedForLdapAdmin", FacesMessage.SEVERITY_ERROR);
        } else {
	        Utilities.addGlobalMessageToContext("login_resetPasswordEmailSent", FacesMessage.SEVERITY_INFO);
        }

        // The faces-redirect flag makes JSF answer with a client redirect to the login page rather
        // than rendering it directly.
        return "/login.xhtml?faces-redirect=true";
    }

    public String getReCaptchaSiteKey() {
        return this.reCaptchaSiteKey;
    }

    public String getCustomer() {
        return this.customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getUser() {
        return this.user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isCloudMode() {
		return this.systemProperties.isCentralBackend();
	}

    public boolean isReCaptchaDisabled() {
        return this.reCaptchaDisabled;
    }
}
