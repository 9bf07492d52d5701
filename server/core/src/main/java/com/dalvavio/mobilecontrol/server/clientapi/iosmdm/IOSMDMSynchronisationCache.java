/*
 * Caches installed-app information per device id as a list of JSON strings, in a shared Infinispan
 * cache that init obtains after injection. setInstalledAppInfo serializes the entries and stores
 * them for five minutes. getInstalledAppStateInfo parses them back into a map keyed by app
 * identifier, and removeInstalledAppInfo drops the device's entry. All three rely on init having
 * run first.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.infinispan.Cache;
import org.infinispan.manager.CacheContainer;
import org.jboss.logging.Logger;

@ApplicationScoped
public class IOSMDMSynchronisationCache implements Serializable {
    private static final long serialVersionUID = 4923405186738484937L;

    private static final String MANAGED_APPS_STATE_CACHE = "managedAppStateCache";

    @Inject
    private Logger logger;

    @Resource(lookup = "java:jboss/infinispan/container/mdmSystem")
    protected CacheContainer mdmSystemCacheContainer;
    /**
     * Keyed by device id; each value holds one JSON string per app entry, as written by
     * setInstalledAppInfo.
     */
    protected Cache<Long, List<String>> managedAppStateCache;

    @PostConstruct
    public void init() {
        logger.debug("init()");
        // Resolves the named cache once after injection; until this runs the field is null, so
        // every accessor depends on it.
        managedAppStateCache = mdmSystemCacheContainer.getCache(MANAGED_APPS_STATE_CACHE);
    }

    public Map<String, InstalledAppInfoEntry> getInstalledAppStateInfo(Long deviceId) {
        logger.debug("getInstalledAppStateInfo()");
        Map<String, InstalledAppInfoEntry> returnValue = new HashMap<>();
        // A missing key and an entry whose five-minute lifespan has passed both yield null here,
        // so the caller gets an empty map, never null.
        List<String> cacheValue = managedAppStateCache.get(deviceId);
        if (cacheValue != null) {
            for (String json : cacheValue) {
                try {
                    InstalledAppInfoEntry info = InstalledAppInfoEntry.fromJsonString(json);
                    // Entries are keyed by identifier, so if two stored entries share one, the
                    // later in the list replaces the earlier; entries that cannot be parsed are
                    // logged and skipped.
                    returnValue.put(info.getIdentifier(), info);
                } catch (Exception e) {
                    logger.error("could not read managed app info from json \"" + json + "\"", e);
                }
            }
        } else {
            logger.warn("could not find managed app info for device with id " + deviceId);
        }
        return returnValue;
    }

    public void setInstalledAppInfo(Long deviceId, Collection<InstalledAppInfoEntry> managedAppInfoList) {
        logger.debug("setInstalledAppInfo()");
        List<String> cacheValue = new ArrayList<>(managedAppInfoList.size());
        for (InstalledAppInfoEntry info : managedAppInfoList) {
            try {
                cacheValue.add(info.toJsonString());
            } catch (Exception e) {
                logger.error("could not write " + info + " to json", e);
            }
        }
        // Replaces the whole list for the device. Entries that failed to serialize are left out
        // instead of aborting the write, and the stored value expires after five minutes.
        managedAppStateCache.put(deviceId, cacheValue, 5, TimeUnit.MINUTES);
    }

    public void removeInstalledAppInfo(Long deviceId) {
        logger.debug("removeInstalledAppInfo()");
        managedAppStateCache.remove(deviceId);
    }
}
