/*
 * Once a minute, on the master node only, sends an APNS MDM push to managed iOS devices whose last
 * native sync is old enough and whose last sync trigger is not too recent. doWork derives both
 * cutoffs from MdmSystemConfiguration and loads ids of customers with valid APNS settings through
 * CustomerDAO. It then queries at most 100 matching devices of those customers, oldest sync first,
 * and hands each to APNSConnectionManager. A failed customer or device query ends the run, leaving
 * the work to the next minute.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.iosmdm;

import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.commons.device.DevicePropertyPK_;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceProperty_;
import com.dalvavio.mobilecontrol.server.commons.device.Device_;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup_;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.os.Os_;
import com.dalvavio.mobilecontrol.server.worker.apns.APNSConnectionManager;
import com.dalvavio.mobilecontrol.server.worker.cluster.ClusterNodeController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.jboss.logging.Logger;

/**
 * Timer that sends APNS triggers to managed iOS devices whose last native sync is older than the configured
 * update interval. The timer is run every minute.
 */
@Singleton
@Startup
@DependsOn({"MdmSystemConfiguration", "ClusterNodeController", "APNSConnectionManager"})
@Interceptors({ DebugMethodCallInterceptor.class })
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class IOSMDMDeviceTriggerTimer implements Serializable {

    private static final long serialVersionUID = -744532243050477706L;

    private static final Logger LOGGER = Logger.getLogger(IOSMDMDeviceTriggerTimer.class);

    // Caps each run. Devices beyond the cap stay for later runs, and the oldest-sync ordering
    // decides which ones go first.
    private static final Integer MAX_DEVICES_PER_ITERATION = 100;

    @Inject
    MdmSystemConfiguration config;

    @Inject
    ClusterNodeController clusterNodeController;

    @Inject
    APNSConnectionManager apnsConnectionManager;

    @PersistenceContext
    EntityManager em;

    @Inject
    private CustomerDAO customerDAO;

    // Fires at second 45 of every minute. As a non-persistent timer, runs missed while the server
    // is down are not replayed.
    @Schedule(minute = "*/1", second = "45", hour = "*", persistent = false)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void doWork() {

        // Without this check, each node running the timer would push the same devices.
        if (!clusterNodeController.isMasterNode()) {
            LOGGER.debug("skipping ios mdm trigger timer, because this is not the master node");
            return;
        }
        // The setting is in minutes, so 60 gives 3,600,000 ms.
        long updateInterval = config.getCoreIosMdmDeviceInfoUpdateInterval() * 1000L * 60L; // milliseconds

        // Compound assignment truncates the double result back to long, so 3,600,000 becomes
        // 3,420,000.
        updateInterval *= 0.95; // decrease update interval by 5%
        Long lastSyncMaxAge =  System.currentTimeMillis();
        lastSyncMaxAge = lastSyncMaxAge - updateInterval;
        // With the 60-minute example, the cutoff is now minus 3,360,000 ms. Devices last synced 56
        // or more minutes ago therefore qualify, shortly before a full interval has passed.
        lastSyncMaxAge = lastSyncMaxAge + 60000L; // one minute extra

        final Date maxLastSynchronistation = new Date(lastSyncMaxAge);

        // Devices whose Last Sync Trigger value is above this millisecond timestamp are left out
        // of this run.
        long lastTriggerAttempt = System.currentTimeMillis() - config.getCoreMinApnsTriggerAttemptGap();

        List<Long> customerIds = null;
        try {
            customerIds = loadCustomers();
        } catch (PersistenceException e) {
            LOGGER.error("could not load customer with valid apns certificate", e);
            return;
        }

        // With no customers no device can match, so the device query is skipped entirely.
        if (customerIds.isEmpty()) {
            LOGGER.debug("did not find any customers with valid apns certifcate");
            return;
        }

        LOGGER.debug("getting all ios devices with last ios sync date older than " + maxLastSynchronistation
                + " and last trigger attempt is lower than " + lastTriggerAttempt);

        List<Device> devices = null;
        try {
            devices = loadDevices(customerIds, maxLastSynchronistation, lastTriggerAttempt);
        } catch (PersistenceException e) {
            LOGGER.error("could not load devices for daily ios mdm synchronization", e);
            return;
        }

        LOGGER.debug("found " + devices.size() + " matching devices for this iteration");

        // Results successful and lastApnsNotLongEnoughAgo both count as normal. Any other result
        // is logged, and the loop goes on to the next device.
        for (Device device : devices) {
            APNSConnectionManager.TriggerResult result = apnsConnectionManager.sendIosMDMPushNotification(device, false);
            if (result != APNSConnectionManager.TriggerResult.successful
                    && result != APNSConnectionManager.TriggerResult.lastApnsNotLongEnoughAgo) {
                LOGGER.error("could not trigger " + device + " trigger result is " + result);
            }
        }
    }

    private List<Long> loadCustomers() {
        LOGGER.debug("loadCustomers()");
        // Only ids are loaded, and the device query filters by them through an IN predicate.
        final List<Long> customerIds = customerDAO.listAllNonMtaIdsWithValidApnsSettings();
        LOGGER.debug("found " + customerIds.size() + " customers with valid apns certificate");
        return customerIds;
    }

    private List<Device> loadDevices(List<Long> customerIds, Date maxLastSynchronistation, Long lastTriggerAttempt) {
        LOGGER.debug("loadDevices()");

        final CriteriaBuilder cb = em.getCriteriaBuilder();
        final CriteriaQuery<Device> cq = cb.createQuery(Device.class);
        final Root<Device> root = cq.from(Device.class);
        final List<Predicate> predicates = new ArrayList<>();

        predicates.add(cb.equal(root.get(Device_.os).get(Os_.platform), OsPlatform.ios));
        // Wrapping a single predicate in cb.and has the same effect as the predicate alone. All
        // list entries are combined with AND in the where clause.
        predicates.add(cb.and(cb.equal(root.get(Device_.managedState), ManagedState.managed)));
        predicates.add(cb.and(root.get(Device_.deviceGroup).get(DeviceGroup_.customer).get(Customer_.customerId)
                .in(customerIds)));
        predicates.add(cb.and(cb.lessThanOrEqualTo(root.get(Device_.lastNativeSyncDate), maxLastSynchronistation)));

        // This is an inner join, so a device without a Last Sync Trigger property never matches
        // and is never triggered by this timer.
        Join<Device, DeviceProperty> lastTriggerJoin = root.join(Device_.deviceProperties);

        predicates.add(cb.and(cb.equal(lastTriggerJoin.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey),
                 "Last Sync Trigger")));
        // The property value is a string, so it is compared with the decimal text of
        // lastTriggerAttempt.
        predicates.add(cb.and(cb.lessThanOrEqualTo(lastTriggerJoin.get(DeviceProperty_.value),
                String.valueOf(lastTriggerAttempt))));

        cq.select(root).where(predicates.toArray(new Predicate[predicates.size()]));
        // Ordering by oldest sync puts the devices that have waited longest into the capped
        // result.
        cq.orderBy(cb.asc(root.get(Device_.lastNativeSyncDate)));

        final TypedQuery<Device> query = em.createQuery(cq);
        return query.setMaxResults(MAX_DEVICES_PER_ITERATION).getResultList();
    }

}
