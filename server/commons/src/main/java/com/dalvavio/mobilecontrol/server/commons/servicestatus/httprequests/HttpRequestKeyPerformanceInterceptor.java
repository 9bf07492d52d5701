package com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests;

import com.dalvavio.mobilecontrol.server.monitoring.CallEvent;
import com.dalvavio.mobilecontrol.server.monitoring.MonitorSink;

import java.io.Serializable;

import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * Records the duration of each call of a method annotated with {@link HttpRequestKeyPerformanceContributor},
 * whether it returns or throws, under the name of its event type.
 */
public class HttpRequestKeyPerformanceInterceptor implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private MonitorSink monitoring;

    @AroundInvoke
    protected Object measureRequest(final InvocationContext ic) throws Exception {
        HttpRequestKeyPerformanceContributor contributor = ic.getMethod().getAnnotation(HttpRequestKeyPerformanceContributor.class);
        if (contributor == null || !monitoring.isActive()) {
            return ic.proceed();
        }
        long start = System.currentTimeMillis();
        try {
            return ic.proceed();
        } finally {
            monitoring.addCall(new CallEvent("httprequest#" + contributor.eventType().name(), System.currentTimeMillis() - start));
        }
    }
}
