/*
 * Plain HTTP listener whose constructor does all the setup. It installs an HttpListenerInitializer
 * built from the config, binds the inbound port, picks the protocol name to forward and starts the
 * statistics log.
 */
package com.dalvavio.mobilecontrol.smcproxy.listener;

import com.dalvavio.mobilecontrol.smcproxy.configuration.HttpListenerConfig;
import com.dalvavio.mobilecontrol.smcproxy.initializer.HttpListenerInitializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpListener extends AbstractListener {
    private static final Log LOGGER = LogFactory.getLog(HttpListener.class.getSimpleName());

    private HttpListenerConfig config;

    public HttpListener(HttpListenerConfig config) throws InterruptedException {
        super(config);

        this.config = config;
        // Must be set before bind so that every accepted channel gets the HTTP pipeline.
        this.bootstrap.childHandler(new HttpListenerInitializer(this, config.getEnabledHttpMethods(),
                config.getRedirectToHttps(),config.getAllIdleTimeout(),config.getForwardedHost()));

        // sync blocks until the port is bound and throws if binding fails, in which case no timer
        // is started.
        boundChannel = this.bootstrap.bind(config.getInboundPort()).sync().channel();
        // The forwarded protocol follows the config flag, not the plain HTTP this listener itself
        // accepts.
        if (config.getForwardedProtocolHttps()) {
            forwardedProtocol = "https";
        } else {
            forwardedProtocol = "http";
        }

        // start connection statistics
        LOGGER.debug("Creating new connection statistic timer for " + this);
        scheduleConnectionStatsLogTask();
        LOGGER.info("Created " + this + ". Allowed HTTP Methods are: " + config.getEnabledHttpMethods());
    }

    @Override
    public String toString() {
        return "HTTP listener on port " + config.getInboundPort();
    }
}
