/*
 * Holds two sets of constants: string keys naming timestamp gaps, and gap lengths in milliseconds.
 * Each length is built from the smaller ones before it. Nothing here links a key to a length.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

public class TimestampConstants {
    /**
     * The five-minute and few-minutes keys are separate strings, so they never compare equal.
     */
    public static final String TIMESTAMP_GAP_FIVE_MINUTES = "timestamp_gap_five_minutes";
    public static final String TIMESTAMP_GAP_FEW_MINUTES = "timestamp_gap_few_minutes";
    public static final String TIMESTAMP_GAP_1_HOUR      = "timestamp_gap_1_hour";
    public static final String TIMESTAMP_GAP_12_HOURS    = "timestamp_gap_12_hours";
    public static final String TIMESTAMP_GAP_1_DAY       = "timestamp_gap_1_day";
    public static final String TIMESTAMP_GAP_3_DAYS      = "timestamp_gap_3_days";
    public static final String TIMESTAMP_GAP_1_WEEK      = "timestamp_gap_1_week";
    public static final String TIMESTAMP_GAP_1_MONTH     = "timestamp_gap_1_month";
    public static final String TIMESTAMP_GAP_6_MONTHS    = "timestamp_gap_6_months";
    public static final String TIMESTAMP_GAP_NEVER       = "timestamp_gap_never";

    // Definition of the time gaps in milliseconds
    public static final Long GAP_FEW_MINUTES = 5L * 60L * 1000L;  // 5 minutes
    public static final Long GAP_15_MIN      = 15L * 60L * 1000L; // 15 minutes
    /**
     * One hour is 3,600,000 ms. Every longer gap is derived from it, so changing it scales them
     * all.
     */
    public static final Long GAP_1_HOUR      = 3600L * 1000L;     // 1 hour
    public static final Long GAP_12_HOURS    = 12L * GAP_1_HOUR;  // 12 hours
    /**
     * 2 × 12 × 3,600,000 gives 86,400,000 ms per day.
     */
    public static final Long GAP_1_DAY       = 2L * GAP_12_HOURS; // 1 day
    public static final Long GAP_3_DAYS      = 3L * GAP_1_DAY;    // 3 days
    public static final Long GAP_1_WEEK      = 7L * GAP_1_DAY;    // 1 week
    /**
     * A month is fixed at 30 days, so it is 2,592,000,000 ms. That exceeds Integer.MAX_VALUE,
     * which is why the arithmetic uses long literals.
     */
    public static final Long GAP_1_MONTH     = 30L * GAP_1_DAY;   // 1 month
    /**
     * Derived constants must stay below the ones they multiply, because a forward reference to a
     * static field by simple name does not compile.
     */
    public static final Long GAP_6_MONTHS    = 6L * GAP_1_MONTH;  // 6 months
    public static final Long GAP_3_MONTH     = 3L * GAP_1_MONTH;  // 3 months
    public static final Long GAP_12_MONTHS   = 12L * GAP_1_MONTH; // 12 months
    public static final Long GAP_18_MONTHS   = 18L * GAP_1_MONTH; // 18 months
    public static final Long GAP_24_MONTHS   = 24L * GAP_1_MONTH; // 24 months
    public static final Long GAP_30_MONTHS   = 30L * GAP_1_MONTH; // 30 months
    /**
     * 36 × 2,592,000,000 gives 93,312,000,000 ms. These values are boxed Long objects, so compare
     * them with equals rather than ==.
     */
    public static final Long GAP_36_MONTHS   = 36L * GAP_1_MONTH; // 36 months
}
