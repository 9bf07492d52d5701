package com.dalvavio.mobilecontrol.server.commons.login;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.commons.user.cloud.CloudUser;

/**
 * Bean containing cloud user data
 */
public class CloudSessionInformation {

    /**
     * Both ids are fixed at construction and have no setters.
     */
    private String cloudUserId;

    private String cloudCustomerId;

    /**
     * cloudUser, mdmUser and customer stay null until their setters are called.
     */
    private CloudUser cloudUser;

    private MdmUser mdmUser;

    private Customer customer;


    /**
     * Constructs bean for cloud user data
     *
     * @param cloudUserId      the id of the cloud user
     * @param cloudCustomerId the id of the customer
     */
    public CloudSessionInformation(final String cloudUserId, final String cloudCustomerId) {
        this.cloudUserId = cloudUserId;
        this.cloudCustomerId = cloudCustomerId;
    }

    /**
     * Getter for private field cloudUserId.
     *
     * @return the cloudUserId
     */
    public String getCloudUserId() {
        return cloudUserId;
    }

    /**
     * Getter for private field cloudCustomerId.
     *
     * @return the cloudCustomerId
     */
    public String getCloudCustomerId() {
        return cloudCustomerId;
    }

    /**
     * Getter for private field cloudUser.
     *
     * @return the cloudUser
     */
    public CloudUser getCloudUser() {
        return cloudUser;
    }

    /**
     * Setter for private field cloudUser.
     *
     * @param cloudUser to set
     * @return instance of myself for chaining
     */
    public CloudSessionInformation setCloudUser(final CloudUser cloudUser) {
        // The setters return this, so they chain: new CloudSessionInformation(u,
        // c).setCloudUser(x).setCustomer(y).
        this.cloudUser = cloudUser;
        return this;
    }

    /**
     * Getter for private field mdmUser.
     *
     * @return the mdmUser
     */
    public MdmUser getMdmUser() {
        return mdmUser;
    }

    /**
     * Setter for private field mdmUser.
     *
     * @param mdmUser to set
     * @return instance of myself for chaining
     */
    public CloudSessionInformation setMdmUser(final MdmUser mdmUser) {
        this.mdmUser = mdmUser;
        return this;
    }

    /**
     * Getter for private field customer.
     *
     * @return the customer
     */
    public Customer getCustomer() {
        return customer;
    }

    /**
     * Setter for private field customer.
     *
     * @param customer to set
     * @return instance of myself for chaining
     */
    public CloudSessionInformation setCustomer(final Customer customer) {
        this.customer = customer;
        return this;
    }

}
