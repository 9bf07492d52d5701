/*
 * Defines the four event severities, each with a lower-case transfer name returned by toString and
 * a message key, plus lookup by transfer name. Each constant is also an EventSeverityResolver that
 * returns itself, so a fixed severity can be used wherever the time, threat-type or
 * compliance-dependent resolvers declared here can be used.
 */
package com.dalvavio.mobilecontrol.server.commons.events;

import java.util.HashMap;
import java.util.Map;

/**
 * The severity of an event.
 *
 */
public enum EventSeverity implements EventSeverityResolver
{
    LOW("low", "event_severity_low"),
    MEDIUM("medium", "event_severity_medium"),
    HIGH("high", "event_severity_high"),
    UNKNOWN("unknown", "general_unknown");

    public static final EventSeverityResolver TIME_DEPENDENT = new TimeDependentResolver();
    public static final EventSeverityResolver THREAT_TYPE_DEPENDENT = new ThreatTypeDependentResolver();
    public static final EventSeverityResolver COMPLIANCE_VIOLATION_DEPENDENT = new ComplianceViolationSeverityDependentResolver();

    private static final Map<String, EventSeverity> MAP = new HashMap<>();

    /**
     * Runs after all constants exist and fills the map keyed by transfer name, so
     * fromString("high") returns HIGH while fromString("HIGH") throws.
     */
    static
    {
        for (EventSeverity evenSeverity : values())
        {
            MAP.put(evenSeverity.toString(), evenSeverity);
        }
    }

    private final String transferName;
    private final String message;

    EventSeverity(final String transferName, final String message)
    {
        this.transferName = transferName;
        this.message = message;
    }

    @Override
    public String toString()
    {
        return this.transferName;
    }

    /**
     * @return message key of the severity.
     */
    public String getMessage()
    {
        return this.message;
    }

    public static boolean isValid(String value)
    {
        // Checks the same map, so it is true exactly when fromString would not throw.
        return value != null && MAP.containsKey(value);
    }
    /**
     * Returns EventSeverity for given transferName.
     *
     * @param transferName the transferName
     * @return EventSeverity for transferName
     * @throws IllegalArgumentException if the transferName is invalid
     */
    public static EventSeverity fromString(final String transferName) throws IllegalArgumentException
    {
        EventSeverity evenSeverity = MAP.get(transferName);
        if (evenSeverity != null)
        {
            return evenSeverity;
        }
        throw new IllegalArgumentException("No matching EventSeverity for " + transferName);
    }

    @Override
    public EventSeverity resolve(final Object data)
    {
        // The input is ignored, so even null yields this constant, unlike the computing resolvers,
        // which reject null.
        return this;
    }
}
