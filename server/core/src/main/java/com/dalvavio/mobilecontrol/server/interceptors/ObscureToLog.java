package com.dalvavio.mobilecontrol.server.interceptors;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method parameter whose value the {@link DebugRequestAndResponseInterceptor} must not write to the log.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ObscureToLog {

    boolean value() default true;
}
