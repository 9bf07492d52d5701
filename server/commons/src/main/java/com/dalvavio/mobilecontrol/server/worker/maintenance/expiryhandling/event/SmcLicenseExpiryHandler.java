/*
 * Determines a customer's license expiry as a local date in the system zone. It uses the
 * customer's validUntil, and only for the MTA customer with no validUntil falls back to a date
 * derived from two transition-state entries of the system configuration. It returns one date or an
 * empty set, and builds CUSTOMER_RENEW_SMC_LICENSE events for the shared expiry handling.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.expiryhandling.event;

import com.google.common.collect.Sets;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.AbstractNonMtaExpiryHandler;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.MdmUtils;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;

/**
 * Handler for checking the validation date of the SMC "about object"
 */
@Named
@Dependent
public class SmcLicenseExpiryHandler extends AbstractNonMtaExpiryHandler {

    @Inject
    MdmSystemConfiguration mdmSystemConfiguration;

    /**
     * {@inheritDoc}
     */
    public Set<LocalDate> getExpiryDates(Customer customer) {
        Date expiryDate = customer.getValidUntil();

        // The configuration fallback applies only to the MTA customer id; any other customer
        // without validUntil gets an empty set.
        if (expiryDate == null && Customer.MTA_CUSTOMER_ID.equals(customer.getCustomerId())) {
            expiryDate = getFromMdmConfig();
        }

        if (expiryDate != null) {
            // The time of day is dropped, so the result is the calendar date of the expiry instant
            // in the server's zone.
            LocalDate result = LocalDate.from(expiryDate.toInstant().atZone(ZoneId.systemDefault()));
            return Sets.newHashSet(result);
        }
        return Sets.newHashSet();
    }

    /**
     * Returns the expiry date from the mdm configuration.
     *
     * @return the expiry date
     */
    Date getFromMdmConfig() {
        // Reads two transition-state values from the system configuration, under keys given as
        // UTF-8 byte arrays.
        String tmpParam2 = mdmSystemConfiguration.getTransitionState(new String(new byte[]{108, 105, 99, 95, 50}, StandardCharsets.UTF_8));
        String tmpParam4 = mdmSystemConfiguration.getTransitionState(new String(new byte[]{108, 105, 99, 95, 52}, StandardCharsets.UTF_8));

        // Both values are needed. If either is null or empty, null is returned and getExpiryDates
        // yields an empty set.
        if (StringUtils.isNotEmpty(tmpParam2) && StringUtils.isNotEmpty(tmpParam4)) {
            return MdmUtils.getAboutValidDate(tmpParam2, tmpParam4);
        }

        return null;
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
        return EventGenerator.generateExpiryEvent(EventType.CUSTOMER_RENEW_SMC_LICENSE, customer, expiryDate, daysLeft);
    }
}
