package com.dalvavio.mobilecontrol.server.clientapi.app.v3.results;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Add to a method implementing the handling of the result of a specific
 * command. The method will be invoked if a result for the delivered command
 * is found in a Results-Request.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD })
public @interface ResultHandlerMethod {

    /**
     * Get the command id this result handler method is for.
     */
    long commandId();

    /**
     * Get the command name of commandId().
     */
    String commandName();

    /**
     * Set explicit set of OS platforms the handler method is supported for.
     * Optional, default is an empty set.
     */
    OsPlatform[] supportedOsPlatforms() default {};

    /**
     * Set to true if the command is a transition based command, i.e. the
     * reference id delivered back by the client in the corresponding result is
     * the transition id. Optional, default is true.
     */
    boolean isTransitionBasedCommand() default true;
}
