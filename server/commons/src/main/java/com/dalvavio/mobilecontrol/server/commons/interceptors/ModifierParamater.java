package com.dalvavio.mobilecontrol.server.commons.interceptors;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the parameter of an intercepted method that names the modifier (the user or system doing the change).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ModifierParamater {

    /**
     * @return false to ignore the marked parameter
     */
    boolean value() default true;
}
