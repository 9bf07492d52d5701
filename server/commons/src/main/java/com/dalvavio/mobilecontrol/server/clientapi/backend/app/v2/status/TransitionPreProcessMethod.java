package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.status;

import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that validates and preprocesses app status updates against the requirements of a transition.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TransitionPreProcessMethod {
    /**
     * The type of the transition this method validates and preprocesses.
     */
    TransitionType type();

    /**
     * The platforms supporting the transition; empty when left out.
     */
    OsPlatform[] supportedOsPlatforms() default {};
}
