package com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm;

import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that builds the MDM command for a transition of the given type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TransitionPreProcessMethod {
    /**
     * The type of the transition this method prepares the command for.
     */
    TransitionType type();
}
