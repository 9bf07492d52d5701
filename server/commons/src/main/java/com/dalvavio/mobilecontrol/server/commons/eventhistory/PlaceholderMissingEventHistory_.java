package com.dalvavio.mobilecontrol.server.commons.eventhistory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA metamodel class for {@link PlaceholderMissingEventHistory}
 *
 */
@StaticMetamodel(PlaceholderMissingEventHistory.class)
@SuppressFBWarnings(
        value = { "UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD" })
public class PlaceholderMissingEventHistory_ extends EventHistory_
{
    // CHECKSTYLE:OFF
    public static volatile SingularAttribute<PlaceholderMissingEventHistory, String> placeholder;
    // CHECKSTYLE:ON
}
