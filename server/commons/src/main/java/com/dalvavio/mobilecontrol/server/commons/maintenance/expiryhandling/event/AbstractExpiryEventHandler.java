/*
 * Base for expiry handlers that raise events instead of sending mail. It supplies a fixed set of
 * three durations, 7, 14 and 31 days, taken from the nested enum. Subclasses supply the expiry
 * date lookup and the handling of each due expiration. The enum pairs each duration with a
 * severity, so less time left means higher severity. Its static map lets a raw day count be
 * checked, or turned back into its constant.
 */
package com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.event;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.events.EventSeverity;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.ExpiryHandler;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Abstract class, extended by all handlers who create expiration Events
 */
public abstract class AbstractExpiryEventHandler implements ExpiryHandler{

    /**
     * A handle to the corresponding MDM-System-Configuration
     */
    @Inject
    protected MdmSystemConfiguration config;

    /**
     * Built from the enum constants, so every value returned by getDurations resolves through
     * fromDuration.
     */
    private long[] durations = {
            ExpiryEventDurations.SEVEN_DAYS.getDuration(),
            ExpiryEventDurations.FOURTEEN_DAYS.getDuration(),
            ExpiryEventDurations.THIRTYONE_DAYS.getDuration()};

    public abstract LocalDate getExpiryDate(Customer customer);

    public abstract void handleExpiration(Customer customer, Date expirationDate, long remainingDays);

    @Override
    public long[] getDurations() {
        return durations;
    }

    /**
     * Enum holding all durations to handle, including the related event severity
     */
    public enum ExpiryEventDurations {
        SEVEN_DAYS(7L, EventSeverity.HIGH),
        FOURTEEN_DAYS(14L, EventSeverity.MEDIUM),
        THIRTYONE_DAYS(31L, EventSeverity.LOW);

        /**
         * Keyed by the day count and filled once by the static block below, after all constants
         * have been constructed.
         */
        private static final Map<Long, ExpiryEventDurations> MAP = new HashMap<>();

        static {
            for (ExpiryEventDurations expiryDuration : values()) {
                MAP.put(expiryDuration.getDuration(), expiryDuration);
            }
        }

        private final Long duration;
        private final EventSeverity severity;

        ExpiryEventDurations(Long duration, EventSeverity severity) {
            this.duration = duration;
            this.severity = severity;
        }

        /**
         * False for null and for any day count outside 7, 14 and 31; for example, isValid(30L) is
         * false.
         */
        public static boolean isValid(Long duration) {
            return (duration != null && MAP.containsKey(duration));
        }

        /**
         * A HashMap lookup with a null key returns null here, so null also ends in the exception.
         * For example, fromDuration(14L) gives FOURTEEN_DAYS with MEDIUM severity.
         */
        public static ExpiryEventDurations fromDuration(Long duration) throws IllegalArgumentException {
            ExpiryEventDurations expiryDuration = MAP.get(duration);
            if (expiryDuration != null) {
                return expiryDuration;
            }
            throw new IllegalArgumentException("No matching ExpiryEventDurations for " + duration);
        }

        public Long getDuration() {
            return duration;
        }

        public EventSeverity getSeverity() {
            return severity;
        }

        @Override
        public String toString() {
            // Renders only the day count, so THIRTYONE_DAYS prints as "31".
            return String.valueOf(this.duration);
        }
    }
}
