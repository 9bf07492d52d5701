/*
 * Dependent-scoped DEP web service client with debug and exception interceptors and no behavior of
 * its own. Each injection point gets its own instance, so the auth token and server token are not
 * shared between them.
 */
package com.dalvavio.mobilecontrol.server.appledep;

import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;

import javax.enterprise.context.Dependent;
import javax.interceptor.Interceptors;

/**
 * Dependent-scoped version of the communication class for the Apple DEP API.
 */
@SuppressWarnings("serial")
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class AppleDepWebserviceInterfaceStateless extends AppleDepWebserviceInterface {

    private static final long serialVersionUID = -2646731092400112916L;
}
