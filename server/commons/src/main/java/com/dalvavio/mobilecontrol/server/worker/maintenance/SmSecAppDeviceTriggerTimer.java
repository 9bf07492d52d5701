package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.apns.APNSConnectionManagerForSmSecApp;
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
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.jboss.logging.Logger;

/**
 * the purpose of this class is, to send a synchronization request to all devices, which have
 * the property  "Next SmSec App Sync Trigger" set and the time has passed, so that the synchronization
 * request must be triggered now
 */
@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn({"MdmSystemConfiguration", "ClusterNodeController"})
@Interceptors({DebugMethodCallInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class SmSecAppDeviceTriggerTimer implements Serializable {

    // Startup singleton that runs two schedules on the master node only. The active trigger runs
    // at second 15 of each minute and the silent trigger at second 45, so the two never start
    // together.
    private static final long serialVersionUID = 7441449788998337350L;

    private final static Logger LOGGER = Logger.getLogger(SmSecAppDeviceTriggerTimer.class);

    private static final String SMSEC_IDENTIFIER = "smsec_app.";

    @Inject
    MdmSystemConfiguration config;

    @Inject
    ClusterNodeController clusterNodeController;

    @PersistenceContext
    EntityManager em;

    @Inject
    AndroidNotificationService androidNotificationService;

    @Inject
    APNSConnectionManagerForSmSecApp apnsConnectionManagerForSmSecApp;


    /**
     * Runs once a minute on the master node. It does the following:
     *
     * - get all managed devices for which property "Next SmSec App Sync Trigger" is lower equal than the
     *   current time and "Last SmSec App Sync Trigger" is lower equal than the current time minus the minimum
     *   trigger gap. For each of those devices the following is done:
     *        - if the device is an apple device, then a message notification is sent.
     *        - if the device is an android device, then a sync command is sent.
     *        - the device property "Last SmSec App Sync Trigger" is set to the current time
     */
    @Schedule(minute = "*/1", second = "15", hour = "*", persistent = false)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void triggerActively() {

        if(!clusterNodeController.isMasterNode()) { //Only MasterNode may continue
            LOGGER.debug("skipping active smsec app trigger timer, because this is not the master node");
            return;
        }

        // Cutoff for the last attempt. For example, with now = 1,000,000 ms and a gap of 300,000
        // ms, devices last triggered at or before 700,000 qualify.
        long lastTriggerAttempt = getCurrentTimeMillis() - config.getCoreMinSmSecAppTriggerAttemptGap();
        long nextSyncTrigger = getCurrentTimeMillis();

        LOGGER.debug("getting all devices for smsec app synchronization trigger " +
                "(Next SmSec App Sync Trigger lower equal than " + nextSyncTrigger +
                ", Last SmSec App Sync Trigger lower equal than " + lastTriggerAttempt +
                ")");
        List<Device> devices = loadDevicesForActiveTrigger(lastTriggerAttempt, nextSyncTrigger);
        LOGGER.debug("found " + devices.size() + " matching devices for this iteration");

        for (Device device : devices) {
            if (device.getOs().isAndroidPlatform()) {
                triggerAndroidDevice(device);

            } else if (device.getOs().isIosPlatform()) {
                // The property below is written even when sending failed, because the trigger
                // methods only log the result. A failed device therefore waits the full gap before
                // it is retried.
                triggerIosDeviceActively(device);
            } else {
                // no IOS or Android device, therefore we skip this one!
                continue;
            }

            device.setProperty("Last SmSec App Sync Trigger",
                    String.valueOf(getCurrentTimeMillis()),
                    DevicePropertyType.server);

        }

    }

    /**
     * Runs once a minute on the master node. It does the following:
     *
     * - get all managed devices for which property "Last SmSec App Silent Sync Trigger" is lower equal than
     *   current time - config.getCoreSmSecAppSilentTriggerAttemptGap().
     *   For each of those devices the following is done:
     *        - if the device is an apple device, then a silent push notification is sent with the
     *          command Synchronize.
     *        - the device property "Last SmSec App Silent Sync Trigger" is set to the current time
     */
    @Schedule(minute = "*/1", second = "45", hour = "*", persistent = false)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void triggerSilently() {

        if(!clusterNodeController.isMasterNode()) { //Only MasterNode may continue
            LOGGER.debug("skipping silent smsec app trigger timer, because this is not the master node");
            return;
        }

        long lastTriggerAttempt = getCurrentTimeMillis() - config.getCoreSmSecAppSilentTriggerAttemptGap();

        LOGGER.debug("getting all devices for smsec app silent synchronization trigger " +
                "(Last SmSec App Silent Sync Trigger lower equal than " + lastTriggerAttempt +
                ")");
        List<Device> devices = loadDevicesForSilentTrigger(lastTriggerAttempt);
        LOGGER.debug("found " + devices.size() + " matching devices for this iteration");

        for (Device device : devices) {
            // Only iOS devices get the property updated. Other devices that carry it remain
            // unchanged and match again on the next run.
            if (device.getOs().isIosPlatform()) {
                triggerIosDeviceSilently(device);

                device.setProperty("Last SmSec App Silent Sync Trigger",
                        String.valueOf(getCurrentTimeMillis()),
                        DevicePropertyType.server);
            }

        }

    }

    // Protected so a subclass can supply a different clock.
    protected long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    protected void triggerIosDeviceSilently(Device device) {
        AppApnsResult result = apnsConnectionManagerForSmSecApp.sendSilentCommandPushNotification(device, "Synchronize", null, null);
        if (!AppApnsResult.successful.equals(result)) {
            LOGGER.error("could not trigger ios smsec app on " + device + ", trigger result is " + result);
        }
    }

    protected void triggerIosDeviceActively(Device device) {
        AppApnsResult result = apnsConnectionManagerForSmSecApp.sendMessageNotification(device);
        if (!AppApnsResult.successful.equals(result)) {
            LOGGER.error("could not trigger ios smsec app on " + device + ", trigger result is " + result);
        }
    }

    protected void triggerAndroidDevice(Device device) {
        // SMSEC_IDENTIFIER and "0" are passed through to sendSyncCommand as they are.
        AndroidNotificationResult result =
                androidNotificationService.sendSyncCommand(device, SMSEC_IDENTIFIER, String.valueOf(0));
        if (!AndroidNotificationResult.SUCCESSFUL.equals(result)) {
            LOGGER.error("could not trigger android smsec app on " + device + ", trigger result is " + result);
        }
    }


    // Property values are compared as strings, which is lexicographic. This matches numeric order
    // only when both values have the same number of digits; for example, "999" sorts after "1000".
    // Each iteration returns at most getSmSecAppDeviceTriggerMaxDevicesPerIteration devices, and
    // the rest are picked up on later runs.
    protected List<Device> loadDevicesForActiveTrigger(Long lastTriggerAttempt, Long nextSyncTrigger) {
        LOGGER.debug("loadDevices()");
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Device> cq = cb.createQuery(Device.class);
        Root<Device> root = cq.from(Device.class);

        List<Predicate> predicates = new ArrayList<>();

        //devices have to be managed!!!
        predicates.add(cb.and(cb.equal(root.get(Device_.managedState), ManagedState.managed)));

        //get the device property for next sync triggers. It always has to exist, so a inner
        //join is enough here
        Join<Device, DeviceProperty> triggerJoin = root.join(Device_.deviceProperties, JoinType.INNER);
        predicates.add(cb.and(
                cb.equal(triggerJoin.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey),
                        "Next SmSec App Sync Trigger")
        ));

        //this property must not be later than "now"
        predicates.add(cb.and(
                cb.lessThanOrEqualTo(triggerJoin.get(DeviceProperty_.value), String.valueOf(nextSyncTrigger))
        ));

        //get the device property for last sync triggers.
        Join<Device, DeviceProperty> lastTriggerJoin = root.join(Device_.deviceProperties, JoinType.LEFT);
        // Two joins over the same collection let each one match a different property row. This
        // join is LEFT, but its key is tested in the WHERE clause, so a device without "Last SmSec
        // App Sync Trigger" yields no row and is not selected.
        predicates.add(cb.and(
                cb.equal(lastTriggerJoin.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey),
                        "Last SmSec App Sync Trigger")
        ));

        //the last trigger attempt must be at most now minus min gap
        predicates.add(cb.and(
                cb.lessThanOrEqualTo(lastTriggerJoin.get(DeviceProperty_.value), String.valueOf(lastTriggerAttempt))
        ));

        cq.select(root).where(predicates.toArray(new Predicate[predicates.size()]));

        TypedQuery<Device> query = em.createQuery(cq);
        return query.setMaxResults(config.getSmSecAppDeviceTriggerMaxDevicesPerIteration()).getResultList();
    }

    // Uses the same string comparison and per-iteration cap as the active query. Devices without
    // "Last SmSec App Silent Sync Trigger" are never selected.
    protected List<Device> loadDevicesForSilentTrigger(Long lastTriggerAttempt) {
        LOGGER.debug("loadDevices()");
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Device> cq = cb.createQuery(Device.class);
        Root<Device> root = cq.from(Device.class);

        List<Predicate> predicates = new ArrayList<>();

        //devices have to be managed!!!
        predicates.add(cb.and(cb.equal(root.get(Device_.managedState), ManagedState.managed)));

        //get the device property for last silent sync triggers. It always has to exist, so a inner
        //join is enough here
        Join<Device, DeviceProperty> lastTriggerJoin = root.join(Device_.deviceProperties, JoinType.INNER);
        predicates.add(cb.and(
                cb.equal(lastTriggerJoin.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey),
                        "Last SmSec App Silent Sync Trigger")
        ));

        //the last silent trigger attempt must be at most now minus the silent gap
        predicates.add(cb.and(
                cb.lessThanOrEqualTo(lastTriggerJoin.get(DeviceProperty_.value), String.valueOf(lastTriggerAttempt))
        ));

        cq.select(root).where(predicates.toArray(new Predicate[predicates.size()]));

        TypedQuery<Device> query = em.createQuery(cq);
        return query.setMaxResults(config.getSmSecAppDeviceTriggerMaxDevicesPerIteration()).getResultList();
    }

}
