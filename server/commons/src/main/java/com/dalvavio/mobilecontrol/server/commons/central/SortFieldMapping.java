package com.dalvavio.mobilecontrol.server.commons.central;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the entity attribute that a sort key of a central list request sorts by.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface SortFieldMapping {
    SortFieldMappingType value();
}
