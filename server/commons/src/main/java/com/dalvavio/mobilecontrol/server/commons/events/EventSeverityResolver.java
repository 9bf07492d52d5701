package com.dalvavio.mobilecontrol.server.commons.events;

import com.dalvavio.mobilecontrol.server.commons.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ThreatType;

/**
 * Interface for getting {@link EventSeverity}s.
 *
 */
public interface EventSeverityResolver
{
    /**
     * Message for the IllegalStateException that each resolver below throws on null data.
     */
    String NULL_NOT_ALLOWED_MSG = "Null not allowed here";

    /**
     * {@link EventSeverityResolver} for {@link ThreatType}.
     *
     */
    public static class ThreatTypeDependentResolver implements EventSeverityResolver
    {
        /**
         * If a ThreatType is given the a EventSeverity for the threat type will be returned.
         *
         * @param data threatType
         * @return eventSeverity
         */
        @Override
        public EventSeverity resolve(final Object data)
        {
            if (data == null)
            {
                throw new IllegalStateException(EventSeverityResolver.NULL_NOT_ALLOWED_MSG);
            }

            // Data that is not a ThreatType fails here with ClassCastException.
            ThreatType threatType = (ThreatType) data;
            if (ThreatType.lowrep.equals(threatType))
            {
                return EventSeverity.LOW;
            }
            else if (ThreatType.pua.equals(threatType))
            {
                return EventSeverity.MEDIUM;
            }
            else if (ThreatType.suspicious.equals(threatType))
            {
                return EventSeverity.MEDIUM;
            }
            else
            {
                // Every threat type not listed above is HIGH.
                return EventSeverity.HIGH;
            }
        }
    }

    /**
     * {@link EventSeverityResolver} for {@link ComplianceViolationSeverity}.
     *
     */
    public static class ComplianceViolationSeverityDependentResolver implements EventSeverityResolver
    {
        @Override
        public EventSeverity resolve(final Object data)
        {
            if (data == null)
            {
                throw new IllegalStateException(EventSeverityResolver.NULL_NOT_ALLOWED_MSG);
            }

            final ComplianceViolationSeverity complianceViolationSeverity = (ComplianceViolationSeverity) data;
            // Each constant is mapped explicitly; an unhandled constant throws rather than getting
            // a default severity.
            switch(complianceViolationSeverity)
            {
                case NOT_COMPLIANT_SEVERITY_HIGH:
                    return EventSeverity.HIGH;
                case NOT_COMPLIANT_SEVERITY_MEDIUM:
                    return EventSeverity.MEDIUM;
                case NOT_COMPLIANT_SEVERITY_LOW:
                    return EventSeverity.MEDIUM;
                case COMPLIANT:
                    return EventSeverity.LOW;
                default:
                    throw new IllegalStateException("Unknown type");
            }
        }
    }

    /**
     * {@link EventSeverityResolver} which returns severity {@link EventSeverity#HIGH} if <= 7 days
     * away, {@link EventSeverity#MEDIUM} if <= 30 days away or {@link EventSeverity#LOW} otherwise.
     *
     */
    public static class TimeDependentResolver implements EventSeverityResolver
    {
        /**
         * If a Long is given, then it will be interpreted as a number of days: if at most 7 days from now,
         * it is represented as {@link EventSeverity#HIGH},
         * otherwise if it's at most 30 days from now, it is a {@link EventSeverity#MEDIUM},
         * otherwise it is a {@link EventSeverity#LOW}
         * @param data number of days from now
         * @return eventSeverity
         */
        @Override
        public EventSeverity resolve(final Object data)
        {
            if (data == null)
            {
                throw new IllegalStateException(EventSeverityResolver.NULL_NOT_ALLOWED_MSG);
            }

            // Requires a Long, so an Integer fails the cast. For example, 7 gives HIGH, 8 and 30
            // give MEDIUM, and 31 gives LOW; zero or negative days stay HIGH.
            final Long daysLeft = (Long) data;
            EventSeverity severity = EventSeverity.HIGH;
            // Thresholds are checked in ascending order so that the 30-day check overrides the
            // 7-day one.
            if (daysLeft > 7)
            {
                severity = EventSeverity.MEDIUM;
            }
            if (daysLeft > 30)
            {
                severity = EventSeverity.LOW;
            }
            return severity;
        }
    }

    /**
     * Returns the {@link EventSeverity} for the given parameter.
     *
     * @param data object
     * @return eventSeverity
     */
    public EventSeverity resolve(final Object data);
}
