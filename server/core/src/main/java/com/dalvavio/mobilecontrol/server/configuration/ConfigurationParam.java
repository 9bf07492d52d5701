/*
 * Marks a field of MdmSystemConfiguration as a setting; kept at runtime because the configuration
 * reads it by reflection to choose the conversion type, the default, null handling and logging.
 */
package com.dalvavio.mobilecontrol.server.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigurationParam
{
    public Class<?> type() default String.class;

    public String defaultValue() default "";

    public boolean defaultNull() default false;

    public boolean encrypted() default false;

    public boolean required() default false;
    
    public boolean logConfig() default true;
}
