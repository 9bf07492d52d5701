/*
 * Describes how long ago a point in time lies. It buckets the difference between the current clock
 * and the given Timestamp or Date into ranges from a few minutes to a month, then localizes the
 * bucket's key through Utilities.getLocalizedMessage. Null renders the never label, and text is
 * not converted back.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import java.sql.Timestamp;
import java.util.Date;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter(value = "timestampToStringConverter")
public class TimestampToStringConverter implements Converter{

    /**
     * Bucket boundaries in milliseconds: 1 hour is 3,600,000, 1 day 86,400,000, and the month a
     * flat 30 days, 2,592,000,000.
     */
    public static final Long GAP_1_HOUR = 1000L * 60L * 60L;
    public static final Long GAP_12_HOURS = 12L * GAP_1_HOUR;
    public static final Long GAP_1_DAY = 2L * GAP_12_HOURS;
    public static final Long GAP_3_DAYS = 3L * GAP_1_DAY;
    public static final Long GAP_1_WEEK = 7L * GAP_1_DAY;
    public static final Long GAP_1_MONTH = 30L * GAP_1_DAY;

    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
        return null;
    }

    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {

        String ret = "";

        if(value == null)
            ret = "timestamp_gap_never";
        else if(value instanceof Timestamp){
            Timestamp ts = (Timestamp)value;
            Long currentTs = System.currentTimeMillis();
            Long diff = currentTs - ts.getTime();

            // Each lower bound is inclusive and each upper bound exclusive. Exactly 12 hours ago
            // gives the 12 hours key, 2 days ago (172,800,000) the 1 day key, and 40 days ago the
            // 1 month key. A time in the future yields a negative difference and lands in the few
            // minutes bucket.
            if(diff < GAP_1_HOUR)
                ret = "timestamp_gap_few_minutes";
            else if(diff >= GAP_1_HOUR && diff < GAP_12_HOURS)
                ret = "timestamp_gap_1_hour";
            else if(diff >= GAP_12_HOURS && diff < GAP_1_DAY)
                ret = "timestamp_gap_12_hours";
            else if(diff >= GAP_1_DAY && diff < GAP_3_DAYS)
                ret = "timestamp_gap_1_day";
            else if(diff >= GAP_3_DAYS && diff < GAP_1_WEEK)
                ret = "timestamp_gap_3_days";
            else if(diff >= GAP_1_WEEK && diff < GAP_1_MONTH)
                ret = "timestamp_gap_1_week";
            else
                ret = "timestamp_gap_1_month";
        } else if(value instanceof Date) {
            Date ts = (Date)value;
            Long currentTs = System.currentTimeMillis();
            Long diff = currentTs - ts.getTime();

            if(diff < GAP_1_HOUR)
                ret = "timestamp_gap_few_minutes";
            else if(diff >= GAP_1_HOUR && diff < GAP_12_HOURS)
                ret = "timestamp_gap_1_hour";
            else if(diff >= GAP_12_HOURS && diff < GAP_1_DAY)
                ret = "timestamp_gap_12_hours";
            else if(diff >= GAP_1_DAY && diff < GAP_3_DAYS)
                ret = "timestamp_gap_1_day";
            else if(diff >= GAP_3_DAYS && diff < GAP_1_WEEK)
                ret = "timestamp_gap_3_days";
            else if(diff >= GAP_1_WEEK && diff < GAP_1_MONTH)
                ret = "timestamp_gap_1_week";
            else
                ret = "timestamp_gap_1_month";
        }

        ret = Utilities.getLocalizedMessage(ret);

        return ret;
    }
}
