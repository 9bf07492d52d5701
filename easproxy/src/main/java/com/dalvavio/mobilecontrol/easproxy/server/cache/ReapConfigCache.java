/*
 * Holds the remote configuration behind a read-write lock and fetches it again lazily. getConfig
 * serves the cached object under the read lock; once nextRefreshTime has passed, one caller takes
 * the write lock and queries the adapter. A successful query sets the next fetch 30 minutes ahead,
 * while a failure keeps the old object and waits 60 minutes. The constructor queries once before
 * anything else, so an exception there leaves no instance.
 */
package com.dalvavio.mobilecontrol.easproxy.server.cache;

import com.dalvavio.mobilecontrol.easproxy.server.adapter.REAPAdapter;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.REAPAdapterException;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.REAPUnauthorizedException;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.model.ReapConfigResponseJson;
import com.dalvavio.mobilecontrol.easproxy.server.config.instance.InstanceConfiguration;
import com.dalvavio.mobilecontrol.easproxy.server.util.LogUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.Logger;

public class ReapConfigCache {

    private final Logger logger;

    protected static final Duration REFRESH_INTERVAL_SUCCESS = Duration.ofMinutes(30);
    protected static final Duration REFRESH_INTERVAL_FAILURE = Duration.ofMinutes(60);

    private final REAPAdapter adapter;

    private final ReentrantReadWriteLock rwl;

    private ReapConfigResponseJson config;

    protected Instant nextRefreshTime;

    public ReapConfigCache(REAPAdapter adapter, InstanceConfiguration configuration) {
        this.config = adapter.queryConfig();

        logger = LogUtil.createLogger(configuration, getClass());

        this.adapter = adapter;
        this.rwl = new ReentrantReadWriteLock();

        nextRefreshTime = Instant.now().plus(REFRESH_INTERVAL_SUCCESS);
    }

    public ReapConfigResponseJson getConfig() {
        rwl.readLock().lock();

        if (Instant.now().isAfter(nextRefreshTime)) {
            // upgrade to the write lock, then downgrade back to the read lock
            rwl.readLock().unlock();
            rwl.writeLock().lock();
            try {
                // Checked again because another thread may have refreshed while this one waited;
                // without the check, every waiting thread would query the adapter.
                if (Instant.now().isAfter(nextRefreshTime)) {
                    try {
                        config = adapter.queryConfig();
                        nextRefreshTime = Instant.now().plus(REFRESH_INTERVAL_SUCCESS);
                    } catch (REAPAdapterException | REAPUnauthorizedException e) {
                        logger.error("Failed retrieving config", e);
                        nextRefreshTime = Instant.now().plus(REFRESH_INTERVAL_FAILURE);
                    }
                }
                // Taking the read lock before releasing the write lock is the allowed downgrade,
                // so no writer can slip in before the return below.
                rwl.readLock().lock();
            } finally {
                rwl.writeLock().unlock();
            }
        }

        try {
            return config;
        } finally {
            rwl.readLock().unlock();
        }
    }
}
