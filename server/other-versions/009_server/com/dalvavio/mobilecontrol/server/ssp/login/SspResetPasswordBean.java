/*
 * Handles a password reset request for a customer and user typed into a view-scoped form.
 * doResetPassword asks CustomerService for the customer's user management mode and refuses with an
 * error when it is external. Otherwise it asks InternalUserService to send the reset mail. In both
 * cases it redirects back to the login page with a queued message.
 */
package com.dalvavio.mobilecontrol.server.ssp.login;

import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.ssp.util.Utilities;

import java.io.Serializable;

import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named("sspResetPasswordBean")
@ViewScoped
public class SspResetPasswordBean implements Serializable {

    /** for serialization */
    private static final long serialVersionUID = 8070165962468257130L;

    @Inject
    private Logger logger;

    @Inject
    private InternalUserService internalUserService;

    @Inject
    private CustomerService customerService;

    private String customer;
    private String user;

    /**
     * Releases both injected services when the view scope ends.
     */
    @PreDestroy
    public void destroy() {
        internalUserService.destroy();
        customerService.destroy();
    }

    public String doResetPassword() {
        logger.debug("doResetPassword()");

        /*
         * Evaluate the customer's user management mode. If it is external,
         * password reset is not supported.
         */
        String ldapMode = customerService.userManagementModeOfCustomerName(customer);

        // The constant-first comparison makes a null mode count as not external, so the reset is
        // attempted for it.
        if ("external".equals(ldapMode)) {
            Utilities.addMessageToContext(null,
                    "login_reset_pwd_not_supported",
                    "login_reset_pwd_not_supported",
                    FacesMessage.SEVERITY_ERROR);

            return "/login.xhtml?faces-redirect=true";
        }

        // Both outcomes lead to the same email-sent message and redirect; only the log line
        // differs.
        if (internalUserService.sendResetPasswordMailForUserAndCustomerName(customer, user)) {
            logger.info("successfully sent reset password mail for " + user + " of customer " + customer);
        } else {
            logger.info("password reset request for " + user + " of customer " + customer);
        }

        Utilities.addMessageToContext(null, "login_reset_pwd_email_sent", "login_reset_pwd_email_sent",
                FacesMessage.SEVERITY_INFO);

        return "/login.xhtml?faces-redirect=true";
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
}
