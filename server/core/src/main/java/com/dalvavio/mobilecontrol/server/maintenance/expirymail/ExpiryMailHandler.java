package com.dalvavio.mobilecontrol.server.maintenance.expirymail;

import com.dalvavio.mobilecontrol.server.customer.Customer;

import java.time.LocalDate;
import java.util.Date;

/**
 * classes which implement this interface can send mails for specific expiry token
 */
public interface ExpiryMailHandler
{
    /**
     * Null means there is nothing to check for this customer.
     */
    LocalDate getExpiryDate(Customer customer);

    /**
     * Days before expiry that trigger a mail.
     */
    long[] getDurations();

    void sendExpiryMail(Customer customer, Date expirationDate, long daysLeft);
}
