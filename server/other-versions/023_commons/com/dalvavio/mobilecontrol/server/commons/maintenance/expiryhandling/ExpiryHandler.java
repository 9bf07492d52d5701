package com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;

import java.time.LocalDate;
import java.util.Date;

/**
 * Interface to handle expiration of all kinds
 */
public interface ExpiryHandler {

    /**
     * Checks for any expiry date from the environment of the given Customer
     * @param customer the customer to check
     * @return the expiration date as LocalDate
     */
    LocalDate getExpiryDate(Customer customer);

    /**
     * Returns an array of distinct durations to handle.
     * @return the array of durations
     */
    long[] getDurations();

    /**
     * Handles the current state of the expiration date that is supposed to reach.
     * @param customer the customer that is affected to reach
     * @param expirationDate the date the particular item reaches the expiration date
     * @param daysUntilExpiry the amount of days remaining until the expiration date is reached. may be negative
     */
    void handleExpiration(Customer customer, Date expirationDate, long daysUntilExpiry);
}
