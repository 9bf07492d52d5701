package com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm;

import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that processes the data of a finished transition of the given type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TransitionPostProcessMethod {
    /**
     * The type of the transition whose result data this method processes.
     */
    TransitionType type();
}
