/*
 * Implements expiry handling for profile certificates kept on Android profile managed objects. For
 * a customer, it lists the objects whose property keys start with the certificate-expiry prefix
 * and turns each into its expiration entries through a shared utility. When it is called with the
 * days left for an entry, it fires a certificate-about-to-expire event. The thresholds it supplies
 * are 90 and 30, then each value from 7 down to 1.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.expiryhandling.event;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.CustomerDependentObjectExpiryHandler;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.util.List;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.inject.Named;

@Named
@Dependent
public class ProfileCertExpiryHandler implements CustomerDependentObjectExpiryHandler<ManagedObject>
{
    /**
     * Fired events carry both qualifiers, so observers qualified with either one are notified.
     */
    @Inject
    @OnPremEvent
    @CentralEvent
    Event<EventData> eventDataEvents;

    @Inject
    AndroidProfileDAO managedObjectDAO;

    @Inject
    SystemProperties properties;

    @Override
    public long[] getDurations()
    {
        // Thresholds are in descending order, and below 7 they step by one, so the final stretch
        // gets one reminder per value.
        return new long[]{ 90, 30, 7, 6, 5, 4, 3, 2, 1 };
    }

    @Override
    public List<ManagedObject> getSignificantObjects(Customer customer)
    {
        return managedObjectDAO.listByManagedObjectPropertyKeyPrefix(customer.getCustomerId(), "ProfileCertExpiry");
    }

    @Override
    public Set<ExpirationInfo> getExpirationInfos(ManagedObject managedObject)
    {
        return ManagedObjectUtils.getProfileCertExpirationInfoFromManagedObject(managedObject);
    }

    @Override
    public void handleExpiration(ManagedObject managedObject, ExpirationInfo expirationInfo, long daysLeft)
    {
        final Customer customer = managedObject.getCustomer();

        // The MTA customer on a central backend gets no event, while every other customer, and the
        // MTA customer on any other backend, does.
        if (Customer.MTA_CUSTOMER_ID.equals(customer.getId()) && properties.isCentralBackend())
        {
            return;
        }

        // Send the events that the expiry of the profile certificate left the specified durations
        eventDataEvents.fire(EventGenerator.generateCertificateOfProfileAboutToExpireEvent(managedObject,
                customer, expirationInfo.getDate(), expirationInfo.getName(), daysLeft));
    }
}
