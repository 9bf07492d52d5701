package com.dalvavio.mobilecontrol.server.maintenance.iosmdm;

import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManager;
import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.Customer_;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyPK_;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty_;
import com.dalvavio.mobilecontrol.server.device.Device_;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup_;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.Os_;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;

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
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.jboss.logging.Logger;

/** Triggers managed ios devices via apns whose last native synchronization is older than the configured update interval.
 *
 * When we do this, we must take care, that the last push notification send is a long time ago. Otherwise the push notifications would immediately follow another.
 */
@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn(value = {"ClusterNodeController"})
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class IOSMDMDeviceTriggerTimer implements Serializable {
    private static final long serialVersionUID = -744532243050477706L;

    // Caps how many devices one run triggers. The query returns the longest-unsynced devices
    // first, and the rest wait for later runs.
    private static final Integer MAX_DEVICES_PER_ITERATION = 100;
    
    @Inject
    Logger logger;
    
    @Inject
    MdmSystemConfiguration config;
    
    @Inject
    ClusterNodeController clusterNodeController;
    
    @Inject
    APNSConnectionManager apnsConnectionManager;

    @PersistenceContext
    EntityManager em;
    
    /**
     * This timer regularly triggers all devices, if its last native sync is longer ago than the configured ios mdm device info update interval.
     */
    @Schedule(minute = "*/1", second = "45", hour = "*", persistent = false)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void doWork() {
        // The schedule is non-persistent, so it fires on every cluster node. Only the master
        // continues, so each due device gets one push per run, not one per node.
        if (!clusterNodeController.isMasterNode()) {
            logger.debug("skipping ios mdm trigger timer, because this is not the master node");
            return;
        }

        // The configured interval is in minutes and is turned into milliseconds here. For example,
        // 60 gives 3,600,000 ms, and the 0.95 factor below cuts it to 3,420,000 ms (57 min). The
        // compound assignment truncates the result back to a long.
        long updateInterval = config.getCoreIosMdmDeviceInfoUpdateInterval() * 1000l * 60l;
        // correct update interval to take into consideration timer errors that could affect the real update interval
        updateInterval *= 0.95; 

        // The cutoff is now minus the shortened interval plus one minute. With a 60-minute
        // setting, a device qualifies once its last native sync is at least 56 minutes old.
        long lastSyncMaxAge = System.currentTimeMillis();
        lastSyncMaxAge -= updateInterval;
        lastSyncMaxAge += 60000l; //+1 min to avoid the time shift from now until the query is exec
        Date maxLastSynchronistation = new Date(lastSyncMaxAge);
        // Devices whose last trigger is newer than this are skipped. This keeps pushes to a device
        // at least the configured gap apart.
        long lastTriggerAttempt = System.currentTimeMillis() - config.getCoreMinApnsTriggerAttemptGap();

        List<Long> customerIds = null;
        try {
            customerIds = loadCustomers();
        }
        catch (PersistenceException e) {
            logger.error("could not load customer with valid apns certificate", e);
            return;
        }
        // Returning here means loadDevices never gets an empty customer id list for its IN clause.
        if (customerIds.isEmpty()) {
            logger.debug("did not find any customers with valid apns certifcate");
            return;
        }

        logger.debug("getting all ios devices with last ios sync date older than " + maxLastSynchronistation + " and last trigger attempt is lower than " + lastTriggerAttempt);
        List<Device> devices = null;
        try {
            devices = loadDevices(customerIds, maxLastSynchronistation, lastTriggerAttempt);
        }
        catch(PersistenceException e) {
            logger.error("could not load devices for daily ios mdm synchronization", e);
            return;
        }
        logger.debug("found " + devices.size() + " matching devices for this iteration");
        // A failure for one device is only logged and does not stop the rest of the batch.
        for (Device device : devices) {
            APNSConnectionManager.TriggerResult result = apnsConnectionManager.sendIosMDMPushNotification(device, false);
            // lastApnsNotLongEnoughAgo is expected throttling, so it is not reported as an error.
            if (result != APNSConnectionManager.TriggerResult.successful && result != APNSConnectionManager.TriggerResult.lastApnsNotLongEnoughAgo) {
                logger.error("could not trigger " + device + " trigger result is " + result);
            }
        }
    }

    /** load all non mta customers with an uploaded apns certificate that is neither expired nor revoked
     * 
     * @return ids of all customers with valid apns certificates
     */
    private List<Long> loadCustomers() {
        logger.debug("loadCustomers()");
        List<Long> customerIds = new ArrayList<>();
        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllNonMta", Customer.class);
        List<Customer> result = tq.getResultList();
        for (Customer customer : result) {
            //check if we have an uploaded certificate
            String apnsKeyStoreProp = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");
            // A customer counts only if the keystore property is non-empty, the certificate is not
            // expired and the "APNS revoked" property is not true. All three must hold.
            if (apnsKeyStoreProp != null && !apnsKeyStoreProp.isEmpty()
            // check if it is expired
                            && !CertTools.isCertExpired(customer) && !BooleanParser.isValueTrue(customer.getPropertyValue("APNS revoked"))) {
                customerIds.add(customer.getCustomerId());
            }
        }
        logger.debug("found " + customerIds.size() + " customers with valid apns certificate");
        return customerIds;
    }

    /** loads all managed ios devices, that belong to one of the given customers and have a last native synchronization date that is lesser than maxLastNativeSyncDate and a last trigger attempt that is
     * lesser than maxLastTriggerAttempt
     * 
     * @param customerIds list of customers that contain the devices that should be loaded
     * @param maxLastNativeSyncDate max last native synchronization date
     * @param maxLastTriggerAttempt max last trigger attempt
     * @return all devices that match the custom criteria, ordered by last native sync date
     */
    private List<Device> loadDevices(List<Long> customerIds, Date maxLastNativeSyncDate, final Long maxLastTriggerAttempt) {
        logger.debug("loadDevices()");
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Device> cq = cb.createQuery(Device.class);
        Root<Device> root = cq.from(Device.class);

        List<Predicate> predicates = new ArrayList<>(); 
        predicates.add(cb.equal(root.get(Device_.os).get(Os_.platform), OsPlatform.ios));
        
        predicates.add(cb.and(cb.equal(root.get(Device_.managedState), ManagedState.managed)));
        // join down to the customer from device, so we can check this paramter for the customer id
        predicates.add(cb.and(root.get(Device_.deviceGroup).get(DeviceGroup_.customer).get(Customer_.customerId).in(customerIds)));
        predicates.add(cb.and(cb.lessThanOrEqualTo(root.get(Device_.lastNativeSyncDate), maxLastNativeSyncDate)));
        // This is an inner join, so a device with no "Last Sync Trigger" property is never
        // selected and never triggered here.
        Join<Device, DeviceProperty> join = root.join(Device_.deviceProperties);
        predicates.add(cb.and(cb.equal(join.get(DeviceProperty_.id).get(DevicePropertyPK_.propertyKey), "Last Sync Trigger")));
        // The stored value is compared as text with the decimal millisecond string. Both must have
        // the same number of digits for text order to match numeric order.
        predicates.add(cb.and(cb.lessThanOrEqualTo(join.get(DeviceProperty_.value), String.valueOf(maxLastTriggerAttempt))));
        
        cq.select(root).where(predicates.toArray(new Predicate[predicates.size()]));
        
        // Sorting by oldest sync first makes the per-run limit drop the devices that synced most
        // recently.
        cq.orderBy(cb.asc(root.get(Device_.lastNativeSyncDate)));
        
        TypedQuery<Device> query2 = em.createQuery(cq);
        return query2.setMaxResults(MAX_DEVICES_PER_ITERATION).getResultList();
    }
}
