package com.dalvavio.mobilecontrol.easproxy.easproxyservlet.permissioncache;

import com.dalvavio.mobilecontrol.easproxy.easproxyservlet.config.Configuration;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.infinispan.Cache;
import org.infinispan.manager.CacheContainer;
import org.jboss.logging.Logger;

/**
 * Permission cache
 *
 * This EJB caches traffic permissions per active sync id.
 *
 */
@Startup
@Singleton(name = "PermissionCache")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class PermissionCache
        implements Serializable {

    private org.jboss.logging.Logger logger = Logger.getLogger(PermissionCache.class);

    /**
    * generated serial version ID
    */
    private static final long serialVersionUID = -5361467179270946573L;

    /**
     * cache name
     */
    protected static final String CACHE_NAME = "trafficPermission";

    /**
     * mdm system instance cache container
     */
    @Resource(lookup = "java:jboss/infinispan/container/mdmSystem")
    CacheContainer easSystemCacheContainer;

    /**
     * configuration
     */
    @Inject
    @Default
    Configuration config;

    /**
     * permission cache
     */
    private Cache<String, TrafficPermission> permissionCache;

    /**
     * Post construct
     */
    @PostConstruct
    public void init() {
        logger.debug("init()");
        // Runs after injection, because the container field is still null in the constructor;
        // @Startup makes this happen at deployment.
        permissionCache = easSystemCacheContainer.getCache(CACHE_NAME);
    }

    /**
     * Returns traffic permission cached for given active sync id.
     *
     * @param activeSyncId active sync id
     *
     * @return traffic permission from cache
     */
    public TrafficPermission getTrafficPermission(final String activeSyncId) {
        // Null when the id was never cached or its entry has expired. With bean-managed
        // concurrency and no locks, concurrent calls reach the cache directly.
        return permissionCache.get(activeSyncId);
    }

    /**
     * Updates the given permission in cache
     *
     * @param activeSyncId active sync id
     * @param permission traffic permission instance
     */
    public void updateTrafficPermission(final String activeSyncId, final TrafficPermission permission) {
        logger.debug("updateTrafficPermission()");
        // Constant first, so a null permission does not throw here; anything other than
        // TRAFFIC_ALLOWED, null included, gets the denied timeout.
        if (TrafficPermission.TRAFFIC_ALLOWED.equals(permission)) {
            // The entry expires after this many seconds. Both timeouts are read on every call, so
            // a changed configuration affects only later puts.
            permissionCache.put(activeSyncId, permission, config.getPermissionAllowedCacheTimeout(),  TimeUnit.SECONDS);
        } else {
            permissionCache.put(activeSyncId, permission, config.getPermissionDeniedCacheTimeout(), TimeUnit.SECONDS);
        }
    }
}
