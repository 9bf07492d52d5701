/*
 * Plain bean with a customer id and the logged-in user name, plus a toString for logging. Unlike
 * the other messages, it has no uuid and no JSON annotations.
 */
package com.dalvavio.mobilecontrol.server.commons.messaging;

/**
 * This message tells the import-gateway to import the uploaded central export of a customer.
 */
public class ImportMessage {

    private Long customerId;

    private String loggedInUserName;

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getLoggedInUserName() {
        return loggedInUserName;
    }

    public void setLoggedInUserName(String loggedInUserName) {
        this.loggedInUserName = loggedInUserName;
    }

    @Override
    public String toString() {
        return "ImportMessage [customerId=" + customerId + ", loggedInUserName=" + loggedInUserName + "]";
    }
}
