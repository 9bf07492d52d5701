package com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.lang.annotation.Annotation;
import java.util.Date;

import javax.enterprise.event.Event;
import javax.inject.Inject;

/**
 * Abstract class for handling expiration dates by firing an event for the expiring resource.
 * Events for non-MTA customers on a central backend are fired as central events.
 */
public abstract class AbstractNonMtaExpiryHandler implements CustomerExpiryHandler {

    @Inject
    @OnPremEvent
    protected Event<EventData> eventDataEvents;

    @Inject
    private SystemProperties properties;

    /**
     * Handles the expiration date of a customer by firing the event data provided
     * by {@link #getEventData(Customer, Date, long)}.
     * @param customer that should be affected
     * @param expirationDate the date at which the evaluation period expires
     * @param daysLeft the time to expiration date in days
     */
    @Override
    public void handleExpiration(Customer customer, Date expirationDate, long daysLeft) {
        // With no qualifiers, the injected on-prem event is fired.
        Annotation[] qualifiers = new Annotation[0];
        // The central qualifier is added only for non-MTA customers on a central backend. The MTA
        // customer always gets an on-prem event. A null customer id counts as non-MTA.
        if (!Customer.MTA_CUSTOMER_ID.equals(customer.getCustomerId()) && properties.isCentralBackend()) {
            qualifiers = new Annotation[]{CentralEvent.LITERAL};
        }
        // The subclass supplies the payload, and select applies the chosen qualifiers to it.
        eventDataEvents.select(qualifiers).fire(getEventData(customer, expirationDate, daysLeft));
    }

    /**
     * Provides an EventData object for further usage.
     * @param customer the corresponding customer
     * @param expirationDate expiration date
     * @param daysLeft days left to expiration date
     * @return EventData object depending on the expiring resource
     */
    protected abstract EventData getEventData(Customer customer, Date expirationDate, long daysLeft);
}
