package com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;

import java.time.LocalDate;
import java.util.Date;
import java.util.Set;

/**
 * Reports the expiry dates of one kind of customer item (e.g. a push certificate or a token) and
 * handles each of them once per configured number of days left.
 */
public interface CustomerExpiryHandler extends ExpiryHandler {

    /**
     * The expiry dates of the customer's items; null when there is nothing to report.
     */
    Set<LocalDate> getExpiryDates(Customer customer);

    void handleExpiration(Customer customer, Date expirationDate, long daysLeft);
}
