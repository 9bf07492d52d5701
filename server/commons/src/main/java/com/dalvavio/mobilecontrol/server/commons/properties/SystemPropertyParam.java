package com.dalvavio.mobilecontrol.server.commons.properties;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a constant of {@link SystemProperties} that names a system property; the property is set to the default
 * value when the system properties do not give it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SystemPropertyParam {

    String defaultValue();
}
