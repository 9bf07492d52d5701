/*
 * Method annotation, kept at run time, that tags a result handler with a command id and name. It
 * can optionally limit the handler to OS platforms.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.results;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ResultHandlerMethod {
    long commandId();

    String commandName();

    /**
     * An empty array is the default when no platforms are given.
     */
    OsPlatform[] supportedOsPlatforms() default {};

}
