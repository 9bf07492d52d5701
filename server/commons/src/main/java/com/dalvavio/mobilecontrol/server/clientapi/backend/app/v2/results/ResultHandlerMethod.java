package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.results;

import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method handling the result of a specific command, invoked when a results request holds a result for it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ResultHandlerMethod {
    /**
     * The command id this result handler method is for.
     */
    long commandId();

    /**
     * The command name of commandId().
     */
    String commandName();

    /**
     * The platforms the handler method is supported for; empty when left out.
     */
    OsPlatform[] supportedOsPlatforms() default {};
}
