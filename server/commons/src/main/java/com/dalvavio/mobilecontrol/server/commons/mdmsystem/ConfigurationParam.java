/*
 * Marks a field whose value is a configuration key and tells AbstractConfigurationCacheBean how to
 * read it: its type, default, encryption, whether a missing value is fatal, logging and refresh
 * eviction.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmsystem;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigurationParam {
    public Class<?> type() default String.class;

    public String defaultValue() default "";

    /**
     * When set, null is returned before defaultValue is looked at, if nothing is stored.
     */
    public boolean defaultNull() default false;

    public boolean encrypted() default false;

    public boolean required() default false;

    public boolean logConfig() default true;

    public boolean refresh() default false;
}
