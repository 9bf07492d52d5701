package com.dalvavio.mobilecontrol.server.rs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Resources (or single methods) carrying this annotation are only served when the caller's
 * customer property propertyKey is true; a method's annotation wins over its class's.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RequiredTrueCustomerProperty {

    String propertyKey();
}
