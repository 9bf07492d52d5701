package com.dalvavio.mobilecontrol.easproxy.server.util;

import com.dalvavio.mobilecontrol.easproxy.server.EASProxyInstanceContext;
import com.dalvavio.mobilecontrol.easproxy.server.config.instance.InstanceConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loggers of an instance's classes are named after the class and the instance, e.g. "...InboundHandler.1_main",
 * so the log configuration can tell instances apart.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static Logger createLogger(final EASProxyInstanceContext context, final Class<?> clazz) {
        return createLogger(context.getConfiguration(), clazz);
    }

    public static Logger createLogger(final InstanceConfiguration configuration, final Class<?> clazz) {
        return LogManager.getLogger(String.format("%s.%d_%s", clazz.getName(),
                configuration.getInstanceDefinition().getInstanceId(),
                configuration.getInstanceDefinition().getInstanceName()));
    }
}
