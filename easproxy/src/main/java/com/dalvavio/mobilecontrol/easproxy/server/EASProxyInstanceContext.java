package com.dalvavio.mobilecontrol.easproxy.server;

import com.dalvavio.mobilecontrol.easproxy.server.config.instance.InstanceConfiguration;
import com.dalvavio.mobilecontrol.easproxy.server.config.service.ServiceConfiguration;

/**
 * What the parts of an instance (caches, access log) read from the instance they belong to.
 */
public interface EASProxyInstanceContext {

    InstanceConfiguration getConfiguration();

    ServiceConfiguration getServiceConfiguration();
}
