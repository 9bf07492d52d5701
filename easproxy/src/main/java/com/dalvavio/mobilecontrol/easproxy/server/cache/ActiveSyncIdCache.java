package com.dalvavio.mobilecontrol.easproxy.server.cache;

import com.dalvavio.mobilecontrol.easproxy.server.EASProxyInstanceContext;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.REAPAdapter;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.REAPAdapterException;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.REAPUnauthorizedException;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.model.ReapActiveSyncIdListResponseJson;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.model.ReapActiveSyncIdResolveResponseJson;
import com.dalvavio.mobilecontrol.easproxy.server.config.instance.InstanceConfiguration;
import com.dalvavio.mobilecontrol.easproxy.server.model.TrafficPermission;
import com.dalvavio.mobilecontrol.easproxy.server.util.LogUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

/**
 * Class to cache the response of REAP adapter requests at the cost of
 * real-time knowledge of new active sync ids.
 *
 */
public class ActiveSyncIdCache {

    private final Logger logger;

    // the REAP adapter to use
    private final REAPAdapter adapter;

    private final InstanceConfiguration config;

    /**
     * Ids that failed to resolve, mapped to their retry state. An entry is removed when a later
     * resolve or list refresh knows the id.
     */
    protected Map<String, UnknownActiveSyncIdIntervalContainer> unknownActiveSyncIds;

    /**
     * Both start one minute in the past so the constructor's refresh always runs. If that refresh
     * fails, every lookup throws until a list loads.
     */
    protected Instant nextRefresh = Instant.now().minus(Duration.ofMinutes(1));

    protected Instant listValidUntil = Instant.now().minus(Duration.ofMinutes(1));

    protected ReapConfigCache smcConfigCache;

    // cache of all known ids, needs to be thread safe to guarantee adequate behavior
    // NOTE: may not be consistent until the next refresh: old known ids may be deleted.
    //       but on the other hand if nobody else modifies sync ids the old known information are
    //       still valid
    protected Map<String, TrafficPermission> permissionCache;

    /**
     * @param context the context holding the configuration for the cache
     * @param adapter the REAP adapter to use
     * @param smcConfigCache the cache holding the REAP configuration
     */
    public ActiveSyncIdCache(EASProxyInstanceContext context, REAPAdapter adapter, ReapConfigCache smcConfigCache) {
        this.logger = LogUtil.createLogger(context, getClass());

        this.config = context.getConfiguration();

        this.unknownActiveSyncIds = new ConcurrentHashMap<>();
        this.permissionCache = new ConcurrentHashMap<>();

        this.adapter = adapter;
        this.smcConfigCache = smcConfigCache;
        // load all known ids
        this.refreshListCache();
    }

    /**
     * Returns the cached permission, or asks the server to resolve an unknown id when the resolver
     * is enabled. Returns UNKNOWN_ACTIVE_SYNC_ID while an id stays unresolved or waits for its
     * next try. Throws when the proxy is unauthorized or the list has expired.
     */
    public TrafficPermission getTrafficPermissionForActiveSyncId(
            String activeSyncId, String username, String deviceType, String deviceOs)
            throws ActiveSyncIdCacheException {
        logger.debug("getTrafficPermissionForActiveSyncId()");

        // check if we need to refresh our list
        if (nextRefresh.isBefore(Instant.now())) {
            // Other adapter failures are handled inside refreshListCache, and the old list keeps
            // serving until listValidUntil passes.
            try {
                logger.info("cache needs to be refreshed");
                // refresh the local permission cache
                this.refreshListCache();
            } catch (REAPUnauthorizedException e) {
                throw new ActiveSyncIdCacheException("could not refresh active sync id list, " +
                        "remote eas proxy is unauthorized", e);
            }
        }

        // check when the current list expires
        if (listValidUntil.isBefore(Instant.now())) {
            // no traffic is allowed while the cache list is expired
            throw new ActiveSyncIdCacheException("the active sync id list is expired");
        }

        // try to load permission from cache
        TrafficPermission trafficPermission = permissionCache.get(activeSyncId);
        // This lookup takes no lock. permissionCache is a ConcurrentHashMap, so concurrent reads
        // during a refresh are allowed.
        if (trafficPermission != null) {
            return trafficPermission;
        }

        // if the resolver is not enabled we can return now
        if (!smcConfigCache.getConfig().isResolverEnabled()) {
            return TrafficPermission.UNKNOWN_ACTIVE_SYNC_ID;
        }

        // synchronized block to allow only one thread to send the resolve request
        synchronized (this) {
            // get unknown ids to check if activeSyncId is in the list
            UnknownActiveSyncIdIntervalContainer intervalContainer = this.unknownActiveSyncIds.get(activeSyncId);

            // if the active sync id is not in the "unknown ids" list
            // or we should check this active sync id again to send a resolve request
            if (intervalContainer == null || intervalContainer.getNextTry().isBefore(Instant.now())) {
                // check if some other thread changed the cache in the meantime
                trafficPermission = permissionCache.get(activeSyncId);
                // Checked again under the lock, because a thread that held it before may have
                // resolved this id or refreshed the list.
                if (trafficPermission != null) {
                    return trafficPermission;
                }

                // send a request to the smc server
                try {
                    logger.info("try to resolve active sync id \"{}\" with username '{}'", activeSyncId, username);

                    // The remote call runs while holding the lock, so other resolves and list
                    // refreshes on this cache wait behind it.
                    ReapActiveSyncIdResolveResponseJson resolveResult = adapter.resolveActiveSyncId(
                            activeSyncId, username, deviceType, deviceOs, config.isTravelerSupportEnabled(),
                            config.isOffice365()
                    );

                    // if the server knows the id now it will be added to the local lists
                    if (ReapActiveSyncIdResolveResponseJson.RESULT_ALLOWED.equals(resolveResult.getResult())) {
                        this.permissionCache.put(activeSyncId, TrafficPermission.TRAFFIC_ALLOWED);
                        this.unknownActiveSyncIds.remove(activeSyncId);
                        return TrafficPermission.TRAFFIC_ALLOWED;
                    }

                    // if the server knows the id now it will be added to the local lists
                    if (ReapActiveSyncIdResolveResponseJson.RESULT_DENIED.equals(resolveResult.getResult())) {
                        this.permissionCache.put(activeSyncId, TrafficPermission.TRAFFIC_DENIED);
                        this.unknownActiveSyncIds.remove(activeSyncId);
                        return TrafficPermission.TRAFFIC_DENIED;
                    }

                    // if the resolve request failed, set new retry intervals
                    if (ReapActiveSyncIdResolveResponseJson.RESULT_ERROR.equals(resolveResult.getResult())) {
                        logger.error("Mobile reported error while resolving {}: {}",
                                activeSyncId, resolveResult.getErrorMessage());

                        // This is the first failure for the id.
                        if (intervalContainer == null) {
                            intervalContainer = new UnknownActiveSyncIdIntervalContainer();
                        }

                        // The wait grows linearly by resolveCacheTime per failure and is capped at
                        // maxResolveCacheTime. With 60 s and 300 s, the waits are 60, 120, 180,
                        // 240, 300, 300 s.
                        Duration cacheTime = intervalContainer.getLastCacheTimeIncrease()
                                .plus(this.getResolveCacheTime());

                        // check that we do not exceed the max cache time
                        if (cacheTime.compareTo(this.getMaxResolveCacheTime()) > 0) {
                            cacheTime = this.getMaxResolveCacheTime();
                        }

                        intervalContainer.setLastCacheTimeIncrease(cacheTime);
                        intervalContainer.setNextTry(Instant.now()
                                .plus(intervalContainer.getLastCacheTimeIncrease()));
                        unknownActiveSyncIds.put(activeSyncId, intervalContainer);

                        logger.info(
                                "smc server could not resolve active sync id \"{}\", next resolve will be at {}",
                                activeSyncId,
                                Date.from(intervalContainer.getNextTry())
                        );
                    }
                } catch (REAPUnauthorizedException e) {
                    throw new ActiveSyncIdCacheException("could not resolve active sync id, " +
                            "remote eas proxy is unauthorized", e);
                } catch (REAPAdapterException e) {
                    // An adapter failure schedules no retry, so the next lookup for this id asks
                    // the server again.
                    logger.error("could not resolve active sync id \"{}\": {}", activeSyncId, e);

                    logger.warn("active sync id list cache will expire at {}", Date.from(listValidUntil));
                }
            }
        }

        // Reached on a reported error, an adapter failure, an unrecognised result, or while the id
        // waits for its next try.
        return TrafficPermission.UNKNOWN_ACTIVE_SYNC_ID;
    }


    /**
     * Replaces permissionCache with the server's list. On failure, the old entries stay,
     * listValidUntil is left unchanged, and the next attempt waits one full refresh interval.
     */
    protected void refreshListCache() {
        logger.debug("refreshAdapterResult()");

        // synchronized block to allow only one thread to refresh the cache
        synchronized (this) {

            // check one more time if the cache time is expired (double check)
            // it might be possible that another thread has refreshed the cache in the meantime
            if (nextRefresh.isBefore(Instant.now())) {
                try {
                    // try to load the list
                    ReapActiveSyncIdListResponseJson reapResult = adapter.listActiveSyncIds();

                    // Clearing first drops ids the server no longer lists. Lock-free readers may
                    // briefly see a partial map. With the resolver off, they then get
                    // UNKNOWN_ACTIVE_SYNC_ID.
                    this.permissionCache.clear();
                    reapResult.getAllowed().forEach(
                            s -> this.permissionCache.put(s, TrafficPermission.TRAFFIC_ALLOWED)
                    );
                    // Denied entries are put last, so an id present in both lists ends up denied.
                    reapResult.getDenied().forEach(
                            s -> this.permissionCache.put(s, TrafficPermission.TRAFFIC_DENIED)
                    );

                    logger.info("cache list successfully refreshed");

                    // if we have a valid reap result, remove ids from the unknown list which
                    // are now known
                    if (!this.unknownActiveSyncIds.isEmpty()) {
                        // Ids the list now knows need no retry state, and their entries would
                        // otherwise keep blocking nothing but memory.
                        this.unknownActiveSyncIds.keySet().removeAll(reapResult.getAllowed());
                        this.unknownActiveSyncIds.keySet().removeAll(reapResult.getDenied());
                    }

                    // Both times count from this successful refresh. With a 300 s interval and a
                    // 3600 s maximum, lookups keep working through an hour of failed refreshes.
                    nextRefresh = Instant.now().plus(this.getRefreshListInterval());
                    listValidUntil = Instant.now().plus(this.getMaxCacheListTime());

                    logger.info("active sync id list refreshed, next refresh at {}, max valid until {}",
                            Date.from(nextRefresh), Date.from(listValidUntil));

                } catch (REAPAdapterException e) {
                    logger.error("could not refresh active sync id list", e);

                    logger.warn("active sync id list cache will expire at {}", Date.from(listValidUntil));

                    // set new refresh time, the next refresh will be tried after the refresh interval
                    nextRefresh = Instant.now().plus(this.getRefreshListInterval());
                }
            } else {
                logger.debug("skipping cache refresh because of concurrency");
            }
        }
    }


    //-----------------------------
    // configuration access helpers
    //-----------------------------
    Duration getRefreshListInterval() {
        // Office 365 uses the local PowerShell interval, in milliseconds, instead of the server's
        // value in seconds.
        if (config.isOffice365()) {
            return Duration.ofMillis(config.getPsExecutionInterval());
        }
        return Duration.ofSeconds(
                smcConfigCache.getConfig().getRefreshListInterval()
        );
    }

    Duration getMaxCacheListTime() {
        return Duration.ofSeconds(
                smcConfigCache.getConfig().getMaxCacheListTime()
        );
    }

    Duration getResolveCacheTime() {
        return Duration.ofSeconds(
                smcConfigCache.getConfig().getResolveCacheTime()
        );
    }

    Duration getMaxResolveCacheTime() {
        return Duration.ofSeconds(
                smcConfigCache.getConfig().getMaxResolveCacheTime()
        );
    }


    //-----------------------
    // interval data container
    //-----------------------
    /**
     * Interval container class which contains the current cache interval for a specific id and the
     * next date for resolving this id again.
     */
    static class UnknownActiveSyncIdIntervalContainer {
        // specifies when we need to check again in case the id could not be resolved
        private Instant nextTry;

        // specifies by how much the cache time was increased last
        private Duration lastCacheTimeIncrease;

        public UnknownActiveSyncIdIntervalContainer() {
            // Starts at zero, so the first failure waits exactly one resolveCacheTime.
            this.lastCacheTimeIncrease = Duration.ofSeconds(0);
        }

        public UnknownActiveSyncIdIntervalContainer(Duration lastCacheTimeIncrease, Instant nextTry) {
            this.lastCacheTimeIncrease = lastCacheTimeIncrease;
            this.nextTry = nextTry;
        }

        public Instant getNextTry() {
            return nextTry;
        }

        public void setNextTry(Instant nextTry) {
            this.nextTry = nextTry;
        }

        public Duration getLastCacheTimeIncrease() {
            return lastCacheTimeIncrease;
        }

        public void setLastCacheTimeIncrease(Duration lastCacheTimeIncrease) {
            this.lastCacheTimeIncrease = lastCacheTimeIncrease;
        }


    }
}
