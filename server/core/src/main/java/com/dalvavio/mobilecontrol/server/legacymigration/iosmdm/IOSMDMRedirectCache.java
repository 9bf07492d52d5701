package com.dalvavio.mobilecontrol.server.legacymigration.iosmdm;

import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.redirectrule.RedirectRule;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.infinispan.Cache;
import org.infinispan.manager.CacheContainer;
import org.jboss.logging.Logger;

/**
 * Cache mapping a UDID to its redirect urls and to its device id
 */

@Startup
@Singleton(name = "IOSMDMRedirectCache")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class IOSMDMRedirectCache implements Serializable {

    private static final long serialVersionUID = 3587621284819000212L;

    public static final String UDID_TO_DEVICE_ID_CACHE = "udidToDeviceIdCache";
    public static final String UDID_MDM_REDIRECT_URL_CACHE = "udidMdmRedirectUrlCache";
    public static final String UDID_CHECKIN_REDIRECT_URL_CACHE = "udidCheckinRedirectUrlCache";

    @Inject
    Logger logger;

    @PersistenceContext
    EntityManager em;

    @Resource(lookup = "java:jboss/infinispan/container/mdmSystem")
    private CacheContainer mdmSystemCacheContainer;

    // maps from udid to (MDM) servlet path url
    Cache<String, String> mdmRedirectUrls;
    // maps from udid to (Checkin) servlet path url
    Cache<String, String> checkinRedirectUrls;
    Cache<String, Long> deviceIdCache;


    volatile boolean redirectUrlCacheInitialized;
    volatile boolean deviceIdCacheInitialized;

    /**
     * ReadWriteLock to make the fill-data to caches thread safe. multiple parallel client requests can result in
     * multiple fill requests to the cache
     */
    private ReadWriteLock rwLock = new ReentrantReadWriteLock(false);

    @PostConstruct
    protected void init() {
        logger.debug("init()");

        redirectUrlCacheInitialized = false;
        deviceIdCacheInitialized = false;

        mdmRedirectUrls = mdmSystemCacheContainer.getCache(UDID_MDM_REDIRECT_URL_CACHE);
        checkinRedirectUrls = mdmSystemCacheContainer.getCache(UDID_CHECKIN_REDIRECT_URL_CACHE);
        deviceIdCache = mdmSystemCacheContainer.getCache(UDID_TO_DEVICE_ID_CACHE);

        mdmRedirectUrls.clear();
        checkinRedirectUrls.clear();
        deviceIdCache.clear();

        fillUdidToDeviceIdCache();
        fillFromRedirectUrl();
    }


    /**
     * Fill UDID to device id mapping into cache
     */
    void fillUdidToDeviceIdCache() {
        logger.debug("fillUdidToDeviceIdCache()");
        try {

            rwLock.writeLock().lock();

            TypedQuery<DeviceProperty> tq = em.createNamedQuery("DeviceProperty.selectAllByPropKey", DeviceProperty.class);
            tq.setParameter("param1", "legacyIosMdmEnrolled");
            List<DeviceProperty> result = tq.getResultList();

            logger.info("found " + result.size() + " device with old ios mdm interface configured");

            for (DeviceProperty devProp : result) {
                deviceIdCache.put(devProp.getValue(), devProp.getDevice().getDeviceId());
            }

            deviceIdCacheInitialized = true;

        } catch (Exception e) {
            logger.error("could not read legacy ios mdm enrolled devices", e);
        } finally {
            rwLock.writeLock().unlock();
        }
    }


    /**
     * Fill redirect urls from the redirect rules into cache
     */
    void fillFromRedirectUrl() {
        logger.debug("fillFromRedirectUrl()");
        try {

            rwLock.writeLock().lock();

            TypedQuery<RedirectRule> tq = em.createNamedQuery("redirectrule.selectAll", RedirectRule.class);

            List<RedirectRule> rules = tq.getResultList();

            logger.info("redirect rule contains " + rules.size() + " entries");

            for (RedirectRule rule : rules) {
                mdmRedirectUrls.put(rule.getSerialNumber(), rule.getTarget());

                // try to build checkin redirect rule out of given rule
                String checkInTarget = StringUtils.replace(rule.getTarget(), "IOSMDMServlet", "IOSMDMCheckinServlet");
                checkinRedirectUrls.put(rule.getSerialNumber(), checkInTarget);
            }

            redirectUrlCacheInitialized = true;
        } catch (Exception e) {
            logger.error("could not read redirect rules", e);
        } finally {
            rwLock.writeLock().unlock();
        }
    }


    /**
     * gets the MDM redirect url for a given udid
     *
     * @return url path or null, if not found
     * @throws IllegalStateException if the cache could not be initialized
     */
    public String getMdmRedirectUrl(String udid) throws IllegalStateException {

        boolean initialized;
        try {
            rwLock.readLock().lock();
            initialized = redirectUrlCacheInitialized;
        } finally {
            rwLock.readLock().unlock();
        }

        // lazy initialize the redirect rules for the first time; the read lock is released
        // before, because it cannot be upgraded to the write lock taken by the fill method
        if (!initialized) {
            fillFromRedirectUrl();
            if (!redirectUrlCacheInitialized) {
                throw new IllegalStateException("could not get mdm redirect url for udid " + udid + ", because cache is not initialized");
            }
        }

        return mdmRedirectUrls.get(udid);
    }


    /**
     * gets the checkin redirect url for a given udid
     *
     * @return url path or null, if not found
     * @throws IllegalStateException if the cache could not be initialized
     */
    public String getCheckinRedirectUrl(String udid) throws IllegalStateException {

        boolean initialized;
        try {
            rwLock.readLock().lock();
            initialized = redirectUrlCacheInitialized;
        } finally {
            rwLock.readLock().unlock();
        }

        // lazy initialize the redirect rules for the first time
        if (!initialized) {
            fillFromRedirectUrl();
            if (!redirectUrlCacheInitialized) {
                throw new IllegalStateException("could not get mdm check in redirect url for udid " + udid + ", because cache is not initialized");
            }
        }

        return checkinRedirectUrls.get(udid);
    }


    /**
     * gets the device id for a given udid or null
     *
     * @return the device id or null if not found
     * @throws IllegalStateException if the cache could not be initialized
     */
    public Long getDeviceIdFromUdid(String udid) throws IllegalStateException {

        boolean initialized;
        try {
            rwLock.readLock().lock();
            initialized = deviceIdCacheInitialized;
        } finally {
            rwLock.readLock().unlock();
        }

        // lazy initialize the device ids for the first time
        if (!initialized) {
            fillUdidToDeviceIdCache();
            if (!deviceIdCacheInitialized) {
                throw new IllegalStateException("could not get device id for udid " + udid + ", because cache is not initialized");
            }
        }

        return deviceIdCache.get(udid);
    }
}
