package com.dalvavio.mobilecontrol.server.commons.servicestatus.httprequests;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a rest method whose request duration is recorded by {@link HttpRequestKeyPerformanceInterceptor}
 * under the given event type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HttpRequestKeyPerformanceContributor {

    HttpRequestPerformanceEventType eventType();
}
