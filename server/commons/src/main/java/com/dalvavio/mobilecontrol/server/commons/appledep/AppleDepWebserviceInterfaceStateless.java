package com.dalvavio.mobilecontrol.server.commons.appledep;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;

import javax.enterprise.context.Dependent;
import javax.interceptor.Interceptors;

/**
 * Dependent-scoped version of the communication class for the Apple DEP API: each injection point
 * gets its own instance and therefore its own session state.
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class AppleDepWebserviceInterfaceStateless extends AppleDepWebserviceInterface {

    private static final long serialVersionUID = 1L;
}
