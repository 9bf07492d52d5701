/*
 * Holds string keys naming timestamp gap choices and the matching durations in milliseconds, each
 * duration built from a shorter one.
 */
package com.dalvavio.mobilecontrol.server.tools;

import java.util.concurrent.TimeUnit;

/**
 * Constants class for timestamp limits.
 *
 */
public class TimestampConstants {

    /**
     *  Use these as constant identifiers only.
     */
    public static final String TIMESTAMP_GAP_FEW_MINUTES = "timestamp_gap_few_minutes";

    public static final String TIMESTAMP_GAP_1_HOUR = "timestamp_gap_1_hour";
    
    public static final String TIMESTAMP_GAP_12_HOURS = "timestamp_gap_12_hours";
    
    public static final String TIMESTAMP_GAP_1_DAY = "timestamp_gap_1_day";
        
    public static final String TIMESTAMP_GAP_3_DAYS = "timestamp_gap_3_days";
    
    public static final String TIMESTAMP_GAP_1_WEEK = "timestamp_gap_1_week";
    
    public static final String TIMESTAMP_GAP_1_MONTH = "timestamp_gap_1_month";
    
    /**
     * TIMESTAMP_GAP_FEW_MINUTES and TIMESTAMP_GAP_NEVER have no millisecond counterpart in this
     * class.
     */
    public static final String TIMESTAMP_GAP_NEVER = "timestamp_gap_never";
    
    /**
     * TimeUnit gives 3,600,000 ms; 12 hours is then 43,200,000 and a day 86,400,000.
     */
    public static final Long GAP_1_HOUR = TimeUnit.HOURS.toMillis(1);
    
    public static final Long GAP_12_HOURS = 12l * GAP_1_HOUR;
    
    public static final Long GAP_1_DAY = 2l * GAP_12_HOURS;
    
    public static final Long GAP_3_DAYS = 3l * GAP_1_DAY;
    
    public static final Long GAP_1_WEEK = 7l * GAP_1_DAY;
    
    /**
     * A month is a flat 30 days, 2,592,000,000 ms, which exceeds the int maximum of 2,147,483,647,
     * so the long arithmetic here is required.
     */
    public static final Long GAP_1_MONTH = 30l * GAP_1_DAY;
}
