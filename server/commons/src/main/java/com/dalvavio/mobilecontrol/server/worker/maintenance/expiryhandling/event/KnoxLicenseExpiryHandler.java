/*
 * Reads a customer's Samsung Knox license validity, stored as epoch milliseconds text in a
 * customer property, and returns it as a single local date in the system zone, or an empty set
 * when the property is unset or empty. It supplies the same day thresholds as the other expiry
 * handlers and builds a CUSTOMER_RENEW_KNOX_LICENSE event.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.expiryhandling.event;

import com.google.common.collect.Sets;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.AbstractNonMtaExpiryHandler;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;

/**
 * Handler for checking the Samsung knox condition
 */
@Named
@Dependent
public class KnoxLicenseExpiryHandler extends AbstractNonMtaExpiryHandler {


    /**
     * {@inheritDoc}
     */
    public Set<LocalDate> getExpiryDates(Customer customer) {

        String tmpKnoxLicenseValidDate = customer.getPropertyValue("samsung.knox.licenseValidUntil");

        if (StringUtils.isNotEmpty(tmpKnoxLicenseValidDate)) {
            // For example, "0" becomes 1970-01-01 when the zone is UTC. Text that is not a number
            // throws NumberFormatException, which is not caught here and reaches the caller.
            LocalDate result = LocalDate.from(Instant.ofEpochMilli(Long.parseLong(tmpKnoxLicenseValidDate))
                    .atZone(ZoneId.systemDefault()));

            return Sets.newHashSet(result);
        }

        // A missing or empty property yields no expiry date, so nothing is reported for this
        // customer.
        return Sets.newHashSet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long[] getDurations() {
        // Same day thresholds as the other expiry handlers: 90, 30, then each of the last seven
        // days.
        return new long[]{90, 30, 7, 6, 5, 4, 3, 2, 1};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected EventData getEventData(Customer customer, Date expiryDate, long daysLeft) {
        return EventGenerator.generateExpiryEvent(EventType.CUSTOMER_RENEW_KNOX_LICENSE, customer, expiryDate, daysLeft);
    }
}
