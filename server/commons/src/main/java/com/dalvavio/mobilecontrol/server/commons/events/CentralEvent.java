package com.dalvavio.mobilecontrol.server.commons.events;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.util.AnnotationLiteral;
import javax.inject.Qualifier;

/**
 * Qualifies events meant for a central (cloud) management; nothing observes them on an on-premise server.
 */
@Qualifier
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE })
public @interface CentralEvent {

    /** Instance of the qualifier, for programmatic selection (Event.select). */
    CentralEvent LITERAL = new Literal();

    final class Literal extends AnnotationLiteral<CentralEvent> implements CentralEvent {
        private static final long serialVersionUID = 1L;
    }
}
