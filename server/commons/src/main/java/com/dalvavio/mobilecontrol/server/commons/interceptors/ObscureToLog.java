package com.dalvavio.mobilecontrol.server.commons.interceptors;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a parameter whose value must not appear in the log (passwords, tokens, ...): the debug interceptors print
 * it obscured.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ObscureToLog {

    /**
     * @return false to log the marked parameter in plain text after all
     */
    boolean value() default true;
}
