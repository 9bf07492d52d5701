/*
 * Every minute at second 15, the master cluster node selects up to 100 managed devices whose "Next
 * MDM App Sync Trigger" property is due and whose "Last MDM App Sync Trigger" is missing or older
 * than the configured minimum gap. It then sends each device a platform-specific wake-up: an
 * Android sync command, a silent iOS push carrying "Synchronize", or a Windows Phone notification.
 * doWork computes the two cutoff timestamps and passes them to loadDevices, which builds the
 * criteria query. After each attempt doWork stamps the device's last-trigger property with the
 * current time, which keeps that device out of later runs until the gap has passed.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.apns.APNSConnectionManagerForApp;
import com.dalvavio.mobilecontrol.server.commons.apns.AppApnsResult;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.commons.device.DevicePropertyPK_;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceProperty_;
import com.dalvavio.mobilecontrol.server.commons.device.Device_;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationResult;
import com.dalvavio.mobilecontrol.server.worker.androidnotify.AndroidNotificationService;
import com.dalvavio.mobilecontrol.server.worker.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.worker.windowsappnotify.WindowsAppNotificationResult;
import com.dalvavio.mobilecontrol.server.worker.windowsappnotify.WindowsAppNotificationService;

import java.io.Serializable;
import java.util.ArrayList;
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
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.jboss.logging.Logger;

/**
 * Runs every minute on the master node and sends a synchronization trigger to the MDM app of managed devices whose
 * next app sync trigger is due and whose last trigger attempt is older than the configured minimum gap.
 *
 */
@Singleton
@Startup
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@DependsOn({"MdmSystemConfiguration", "ClusterNodeController"})
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class MDMAppDeviceTriggerTimer implements Serializable {

    private static final long serialVersionUID = -7048541925088627621L;

    private static final Logger LOGGER = Logger.getLogger(MDMAppDeviceTriggerTimer.class);

    // Caps the batch per run; matching devices beyond the first 100 (oldest app sync date first)
    // wait for a later minute.
    private static final Integer MAX_DEVICES_PER_ITERATION = 100;

    @Inject
    MdmSystemConfiguration config;

    @Inject
    ClusterNodeController clusterNodeController;

    @PersistenceContext
    EntityManager em;

    @Inject
    AndroidNotificationService androidNotificationService;

    @Inject
    WindowsAppNotificationService windowsAppNotificationservice;

    @Inject
    APNSConnectionManagerForApp apnsConnectionManagerForApp;

    // The timer is non-persistent, so ticks missed while the server is down are not replayed. Each
    // run gets its own new transaction, unlike the class default of no transaction.
    @Schedule(minute = "*/1", second = "15", hour = "*", persistent = false)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void doWork() {

        // Other nodes run the same schedule but return here, so a due device is contacted by one
        // node only.
        if (!clusterNodeController.isMasterNode()) {
            LOGGER.debug("skipping mdm app trigger timer, because this is not the master node");
            return;
        }

        // devices triggered within the configured minimum gap are not to be triggered again
        long lastTriggerAttempt = System.currentTimeMillis() - config.getCoreMinAppTriggerAttemptGap();
        // Both cutoffs are epoch milliseconds. With a gap of 300000 ms, a device last triggered
        // 200000 ms ago is skipped, and one triggered 300000 ms or more ago qualifies if its next
        // trigger is at or before now.
        long nextSyncTrigger = System.currentTimeMillis();
        LOGGER.debug("getting all devices for mdm app synchronization trigger (Next MDM App Sync Trigger lower equal than " + nextSyncTrigger + ", " + "Last MDM App Sync Trigger" + " lower equal than " + lastTriggerAttempt + ")");
        List<Device> devices = loadDevices(lastTriggerAttempt , nextSyncTrigger);
        LOGGER.debug("found " + devices.size() + " matching devices for this iteration");

        // Devices on any other platform get no notification, but they still receive the
        // last-trigger stamp below.
        for (Device device : devices) {
            if (device.getOs().isAndroidPlatform()) {
                AndroidNotificationResult result = androidNotificationService.sendSyncCommand(device, "", String.valueOf(0));
                // A failed send is only logged; the device is not retried within this run.
                if (!AndroidNotificationResult.SUCCESSFUL.equals(result)) {
                    LOGGER.error("could not trigger android smc app on " + device + ", trigger result is " + result);
                }
            } else if (device.getOs().isIosPlatform()) {
                AppApnsResult result = apnsConnectionManagerForApp.sendSilentCommandPushNotification(device, "Synchronize", null, null);
                if (!AppApnsResult.successful.equals(result)) {
                    LOGGER.error("could not trigger ios smc app on " + device + ", trigger result is " + result);
                }
            } else if (device.getOs().isWinPhonePlatform()) {
                WindowsAppNotificationResult result = windowsAppNotificationservice.sendNotificationSyncTrigger(device);
                if (!WindowsAppNotificationResult.SUCCESSFUL.equals(result)) {
                    LOGGER.error("could not trigger wp smc app on " + device + ", trigger result is " + result);
                }
            }
            // The stamp is written after every attempt, successful or not, so a failed device also
            // waits the full minimum gap. It is stored as decimal millisecond text, the same form
            // that loadDevices compares against.
            device.setProperty("Last MDM App Sync Trigger", String.valueOf(System.currentTimeMillis()), DevicePropertyType.server);
        }
    }

    // Returns devices matching every predicate in the list, because the where clause combines them
    // with AND. Results are ordered by lastAppSyncDate ascending and limited to
    // MAX_DEVICES_PER_ITERATION. Both arguments are turned into strings because property values
    // are stored and compared as text.
    protected List<Device> loadDevices(Long lastTriggerAttempt, Long nextSyncTrigger) {
        LOGGER.debug("loadDevices()");

        // create the query
        final CriteriaBuilder cb = em.getCriteriaBuilder();
        final CriteriaQuery<Device> cq = cb.createQuery(Device.class);
        final Root<Device> root = cq.from(Device.class);

        // restrictions: Device State == managed
        final List<Predicate> predicates = new ArrayList<>();
        predicates.add(cb.and(cb.equal(root.get(Device_.managedState), ManagedState.managed)));

        // restrictions: next trigger <= current date
        final Join<Device, DeviceProperty> triggerJoin = root.join(Device_.deviceProperties, JoinType.INNER);
        predicates.add(cb.and(cb.equal(triggerJoin.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey), "Next MDM App Sync Trigger")));
        // This is a text comparison. It agrees with numeric order as long as the stored value and
        // the cutoff have the same number of digits.
        predicates.add(cb.and(cb.lessThanOrEqualTo(triggerJoin.get(DeviceProperty_.value), String.valueOf(nextSyncTrigger))));

        // restriction: last device trigger older than the configured minimum gap
        final Join<Device, DeviceProperty> lastTriggerJoin = root.join(Device_.deviceProperties, JoinType.LEFT);
        // The key test is placed in the ON clause, so a device lacking a last-trigger property
        // still produces a row with null values instead of being dropped.
        lastTriggerJoin.on(cb.equal(lastTriggerJoin.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey), "Last MDM App Sync Trigger"));
        // A null value means the device was never triggered, which counts as eligible. Otherwise
        // the last trigger must be at or before now minus the gap.
        predicates.add(cb.or(cb.isNull(lastTriggerJoin.get(DeviceProperty_.value)), cb.lessThanOrEqualTo(lastTriggerJoin.get(DeviceProperty_.value), String.valueOf(lastTriggerAttempt))));


        cq.select(root)
            .where(predicates.toArray(new Predicate[predicates.size()]));

        // order by last app sync date, oldest first
        cq.orderBy(cb.asc(root.get(Device_.lastAppSyncDate)));

        // fetch the results from the db
        final TypedQuery<Device> query = em.createQuery(cq);
        // The limit applies after ordering, so the returned devices are the matches that have gone
        // longest without an app sync.
        return query.setMaxResults(MAX_DEVICES_PER_ITERATION).getResultList();
    }

}
