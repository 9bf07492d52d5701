/*
 * Every tick, finds managed macOS devices whose last native sync is older than the configured
 * macOS update interval and pushes an MDM wake-up to each one through the APNS connection manager.
 * doWork runs only on the master node. It computes a sync cut-off date and a trigger cut-off
 * timestamp, and gets the IDs of customers with valid APNS settings through loadCustomers.
 * loadDevices then selects matching devices within those customers. For each device, doWork reads
 * the daemon magic value and the push server token from the device's properties and passes both to
 * the push call.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.macosmdm;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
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
import com.dalvavio.mobilecontrol.server.commons.tools.x509.APNSKeystoreTools;
import com.dalvavio.mobilecontrol.server.worker.apns.APNSConnectionManager;
import com.dalvavio.mobilecontrol.server.worker.cluster.ClusterNodeController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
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
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.collections4.CollectionUtils;
import org.jboss.logging.Logger;

/**
 * This timer ensures that every managed macos device got synchronized within the
 * last configured sync interval. If not, it triggers the device.
 */
@Singleton
@Startup
@DependsOn({ "MdmSystemConfiguration", "ClusterNodeController", "APNSConnectionManager" })
@Interceptors({ DebugMethodCallInterceptor.class })
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class MacOsMdmTriggerTimer implements Serializable {
    private static final long serialVersionUID = 2463072522477349778L;
    private static final Logger LOGGER = Logger.getLogger(MacOsMdmTriggerTimer.class);

    // how many devices shall be handled max per iteration
    static final Integer MAX_DEVICES_PER_ITERATION = 100;

    // Supplies the macOS device info update interval, in minutes, and the minimum gap between
    // trigger attempts.
    @Inject
    MdmSystemConfiguration config;

    @Inject
    ClusterNodeController clusterNodeController;

    @Inject
    APNSConnectionManager apnsConnectionManager;

    // Used only by loadDevices to build and run the criteria query.
    @PersistenceContext
    EntityManager em;

    @Inject
    private CustomerDAO customerDAO;

    // Fires every minute at second 15. The timer is non-persistent, so missed ticks are not kept
    // across a server restart. Each run gets its own transaction.
    @Schedule(minute = "*/1", second = "15", hour = "*", persistent = false)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void doWork (){
        // Non-master nodes return at once, so in a cluster only one node sends the pushes.
        if(!clusterNodeController.isMasterNode()){
            LOGGER.debug("skipping macos mdm trigger timer, because this is not the master node");
            return;
        }

        // calculate max last sync date
        long updateInterval = config.getCoreMacOsMdmDeviceInfoUpdateInterval() * 1000L * 60L;
        // Worked example for a 60-minute interval: 3,600,000 ms becomes 3,420,000 ms. Adding one
        // minute gives a cut-off of now minus 3,360,000 ms, so devices last synced 56 or more
        // minutes ago qualify.
        updateInterval = (long) (updateInterval * 0.95); // accept five percent tolerance
        Long lastSyncMaxAge = System.currentTimeMillis();
        lastSyncMaxAge -= updateInterval;
        lastSyncMaxAge += 1000L * 60L; // add one minute => let the normal sync do his work

        Date maxLastSynchronistation = new Date(lastSyncMaxAge);

        // The gap is subtracted straight from the millisecond clock, so it is used as
        // milliseconds. Devices with a later last-trigger stamp are excluded by loadDevices.
        long lastTriggerAttempt = System.currentTimeMillis() - config.getCoreMinApnsTriggerAttemptGap();

        List<Long> customerIds = null;

        try{
            // determine customer with valid apns settings
            customerIds = loadCustomers();

        }catch(PersistenceException e){
            LOGGER.error("could not load customer with valid apns certificate", e);
            return;
        }

        // With no eligible customer the device query would have nothing to match, so the tick
        // stops here.
        if(customerIds.isEmpty()){
            LOGGER.debug("did not find any customers with valid apns certifcate");
            return;
        }

        LOGGER.debug("getting all macos devices with last macos sync date older than " + maxLastSynchronistation + " and last trigger attempt is lower than " + lastTriggerAttempt);

        List<Device> devices = null;

        try{
            // load devices
            devices = loadDevices(customerIds, maxLastSynchronistation, lastTriggerAttempt);
        }catch(PersistenceException e){
            LOGGER.error("could not load devices for daily macos mdm synchronization", e);
            return;
        }

        LOGGER.debug("found " + devices.size() + " matching devices for this iteration");

        // trigger all devices
        for(Device device: devices){
            final Customer customer = device.getCustomer();

            // Devices whose customer's certificate is expired or revoked are skipped without any
            // log entry.
            if(APNSKeystoreTools.isCertExpired(customer) || APNSKeystoreTools.isCertRevoked(customer)){
                continue;
            }

            // Both values come from the device's stored properties and are passed to the push call
            // unchecked. If either property is absent, whatever getPropertyValue returns is passed
            // along.
            String magicValue = device.getPropertyValue("macOS MDM Daemon Magic Value");
            String pushServerToken = device.getPropertyValue("Apple push server token");
            APNSConnectionManager.TriggerResult result = apnsConnectionManager.sendMacOsMDMPushNotification(device, magicValue, pushServerToken);

            // A throttled result is expected, since the query already filters on the trigger gap.
            // Any other non-success result is logged, and the loop goes on to the next device.
            if(result != APNSConnectionManager.TriggerResult.successful && result != APNSConnectionManager.TriggerResult.lastApnsNotLongEnoughAgo){
                LOGGER.error("could not trigger " + device + " trigger result is " + result);
            }
        }
    }

    /**
     * Load customers with valid APNS certificates.
     *
     * @return valid customers
     * @throws PersistenceException if query fails
     */
    List<Long> loadCustomers () {
        LOGGER.debug("loadCustomers()");

        // A PersistenceException from the DAO propagates to doWork, which logs it and ends the
        // tick.
        List<Long> customerIds = customerDAO.listAllNonMtaIdsWithValidApnsSettings();

        LOGGER.debug("found " + customerIds.size() + " customers with valid apns certificate");

        return customerIds;
    }

    List<Device> loadDevices (List<Long> customerIds, Date maxLastSynchronistation, Long lastTriggerAttempt) {
        LOGGER.debug("loadDevices()");

        // Returns an empty list for null or empty IDs without querying, so no IN clause with an
        // empty value list is built.
        if(CollectionUtils.isEmpty(customerIds)){
            return Collections.emptyList();
        }

        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Device> cq = cb.createQuery(Device.class);
        Root<Device> root = cq.from(Device.class);

        final List<Predicate> predicates = new ArrayList<Predicate>();

        // where() combines all predicates with AND. Each cb.and here wraps a single predicate and
        // adds nothing.
        predicates.add(cb.equal(root.get(Device_.os).get(Os_.platform), OsPlatform.macos));
        predicates.add(cb.and(cb.equal(root.get(Device_.managedState), ManagedState.managed)));
        predicates.add(cb.and(root.get(Device_.deviceGroup).get(DeviceGroup_.customer).get(Customer_.customerId).in(customerIds)));
        // Under SQL comparison rules, devices with no lastNativeSyncDate fail this test and are
        // never triggered.
        predicates.add(cb.and(cb.lessThanOrEqualTo(root.get(Device_.lastNativeSyncDate), maxLastSynchronistation)));
        // last trigger join
        Join<Device, DeviceProperty> lastTriggerJoin = root.join(Device_.deviceProperties);
        // The inner join restricts matches to devices that have a "Last Sync Trigger" property
        // row; devices without one are excluded.
        predicates.add(cb.and(cb.equal(lastTriggerJoin.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey), "Last Sync Trigger")));
        // Compared as text: the stored value is checked against String.valueOf of the millisecond
        // timestamp.
        predicates.add(cb.and(cb.lessThanOrEqualTo(lastTriggerJoin.get(DeviceProperty_.value), String.valueOf(lastTriggerAttempt))));


        cq.select(root).where(predicates.toArray(new Predicate[predicates.size()]));
        // Ascending sync date puts the longest-unsynced devices first within the per-tick limit.
        cq.orderBy(cb.asc(root.get(Device_.lastNativeSyncDate)));

        TypedQuery<Device> query = em.createQuery(cq);

        // Caps each tick at 100 devices. Devices still matching appear again on the next tick, so
        // a backlog shrinks by up to 100 per minute.
        return query.setMaxResults(MAX_DEVICES_PER_ITERATION).getResultList();
    }
}
