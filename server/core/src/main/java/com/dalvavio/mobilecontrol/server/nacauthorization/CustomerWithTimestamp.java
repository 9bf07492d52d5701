package com.dalvavio.mobilecontrol.server.nacauthorization;

import com.dalvavio.mobilecontrol.server.customer.Customer;

import java.io.Serializable;

/**
 * A customer authorized for network access control requests, and when (milliseconds) the authorization was given.
 */
public class CustomerWithTimestamp implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Customer customer;
    private final long timestamp;

    public CustomerWithTimestamp(Customer customer, long timestamp) {
        this.customer = customer;
        this.timestamp = timestamp;
    }

    public Customer getCustomer() {
        return customer;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
