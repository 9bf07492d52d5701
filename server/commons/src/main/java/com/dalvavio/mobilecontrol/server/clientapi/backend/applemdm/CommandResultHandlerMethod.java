package com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method handling the result of the MDM command with the given id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CommandResultHandlerMethod {
    /**
     * The command id this handler method is for.
     */
    long commandId();

    /**
     * The command name of commandId().
     */
    String commandName();
}
