/*
 * Holds what every proxy instance shares, built in the constructor from the instance and service
 * configurations: an instance-named logger, a random id, the TLS factory and the JSON access log.
 * startupInstance is called once after construction and, when the instance verifies devices or is
 * an Office 365 instance, opens the REAP keystore and builds the adapter with the two caches on
 * top of it; otherwise activeSyncIdCache stays null. Subclasses supply the transport through
 * shutdownInstance and logStatistics, which EASProxyService.stop calls with statistics first and
 * shutdown second.
 */
package com.dalvavio.mobilecontrol.easproxy.server;

import com.dalvavio.mobilecontrol.easproxy.server.accesslog.AccessLog;
import com.dalvavio.mobilecontrol.easproxy.server.accesslog.JsonAccessLog;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.REAPAdapter;
import com.dalvavio.mobilecontrol.easproxy.server.adapter.ResilientREAPAdapter;
import com.dalvavio.mobilecontrol.easproxy.server.cache.ActiveSyncIdCache;
import com.dalvavio.mobilecontrol.easproxy.server.cache.ReapConfigCache;
import com.dalvavio.mobilecontrol.easproxy.server.config.instance.InstanceConfiguration;
import com.dalvavio.mobilecontrol.easproxy.server.config.service.ServiceConfiguration;
import com.dalvavio.mobilecontrol.easproxy.server.util.ConfigEncrypter;
import com.dalvavio.mobilecontrol.easproxy.server.util.LogUtil;

import io.netty.util.concurrent.Future;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import lombok.Getter;

import org.apache.logging.log4j.Logger;

/**
 * One configured proxy instance: its access log and, where permissions are needed, the REAP adapter to the server
 * with the caches in front of it.
 */
@Getter
public abstract class AbstractEASProxyInstance implements EASProxyInstanceContext {

    /**
     * Passed to the REAP adapter as its connect and read timeouts: 10 s to open the connection, 60
     * s to wait for an answer.
     */
    private static final int REAP_CONNECT_TIMEOUT_MS = 10000;
    private static final int REAP_READ_TIMEOUT_MS = 60000;

    protected final Logger logger;

    protected final InstanceConfiguration configuration;

    protected final ServiceConfiguration serviceConfiguration;

    /**
     * Random per instance; prefixes the keys of secrets kept in memory.
     */
    protected final String id;

    protected final SSLContextFactory sslContextFactory;

    protected final AccessLog accessLog;

    /**
     * Not final: set only by startupInstance and left null when neither verification nor Office
     * 365 is configured, so any reader must expect null.
     */
    protected ActiveSyncIdCache activeSyncIdCache;

    protected AbstractEASProxyInstance(InstanceConfiguration configuration, ServiceConfiguration serviceConfiguration) {
        this.configuration = configuration;
        this.serviceConfiguration = serviceConfiguration;
        this.logger = LogUtil.createLogger(configuration, getClass());
        this.id = UUID.randomUUID().toString();
        this.sslContextFactory = new SSLContextFactory(serviceConfiguration);
        // Receives this while the constructor still runs; configuration and serviceConfiguration
        // are already assigned above, so the access log can read them through the context getters,
        // but subclass fields are not yet set.
        this.accessLog = new JsonAccessLog(this);
    }

    /**
     * Connects to the server's REAP endpoint when the instance asks it for permissions. The REAP keystore is opened
     * with the password generated from the instance's seed.
     */
    public void startupInstance() throws EASProxyInstanceException {
        // Both flags must be off to skip; an Office 365 instance connects to REAP even with
        // verification off.
        if (!configuration.isVerificationEnabled() && !configuration.isOffice365()) {
            logger.info("verification is disabled, the server is not asked for permissions");
            return;
        }
        char[] keystorePwd = ConfigEncrypter.generateKeystorePwd(configuration.getInitialKeystorePwdSeed());
        // The keystore stream is closed when this block ends, whether or not the adapter was
        // built.
        try (InputStream keyStoreIn = new FileInputStream(configuration.getRemoteEasServletCertPath())) {
            REAPAdapter adapter = new ResilientREAPAdapter(configuration.getRemoteEasServletUrl(), keyStoreIn,
                    keystorePwd, null, REAP_CONNECT_TIMEOUT_MS, REAP_READ_TIMEOUT_MS, Proxy.NO_PROXY);
            // The id cache and the config cache share the one adapter.
            activeSyncIdCache = new ActiveSyncIdCache(this, adapter, new ReapConfigCache(adapter, configuration));
        } catch (Exception e) {
            // Any failure here, from a missing keystore file to a wrong password, reaches the
            // caller as one checked exception; EASProxyService.start then stops the instances
            // started before this one.
            throw new EASProxyInstanceException(e);
        } finally {
            // Overwrites the derived password on success and failure alike, after the adapter has
            // been built from it.
            Arrays.fill(keystorePwd, '*');
        }
    }

    /**
     * EASProxyService.stop waits on each returned future before committing the access log.
     */
    public abstract List<Future<?>> shutdownInstance();

    public abstract void logStatistics();

}
