/*
 * Supplies a view-scoped support page with contact details taken from the current session's
 * customer. init fetches that customer by the session's customer id and copies six properties into
 * fields the page binds to. destroy releases the customer service when the view ends. The setters
 * change only these fields; nothing here writes them back to the customer.
 */
package com.dalvavio.mobilecontrol.server.ssp.support;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named("supportBean")
@ViewScoped
public class SupportBean implements Serializable {

    /** for serialization */
    private static final long serialVersionUID = -3377599755436750544L;

    @Inject
    private Logger logger;

    @Inject
    private CustomerService customerService;

    @Inject
    private SessionInformation sessionInfo;

    private String lastname;
    private String firstname;
    private String email;
    private String phone;
    private String mobile;
    private String additionalInformation;

    @PostConstruct
    public void init() {
        logger.debug("init()");

        // Expects the session's customer id to resolve to a customer, since the result is
        // dereferenced right away.
        Customer customer = customerService.get(sessionInfo.getCustomerId());
        lastname = customer.getPropertyValue("tc.lastName");
        firstname = customer.getPropertyValue("tc.firstName");
        email = customer.getPropertyValue("tc.email");
        phone = customer.getPropertyValue("tc.phone");
        mobile = customer.getPropertyValue("tc.mobile");
        additionalInformation = customer.getPropertyValue("tc.info");
        // Only the additional information gets an empty-string default; the other five fields stay
        // null when their property is unset.
        if (additionalInformation == null) {
            additionalInformation = "";
        }
    }

    /**
     * Runs when the view scope ends, so the injected customer service is released together with
     * this bean.
     */
    @PreDestroy
    public void destroy() {
        customerService.destroy();
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }
}
