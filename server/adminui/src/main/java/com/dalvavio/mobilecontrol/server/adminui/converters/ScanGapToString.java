/*
 * Turns a scan interval, given as a decimal string of milliseconds, into a localized label for
 * display. The value is parsed and matched against six fixed intervals, and the chosen message key
 * is resolved through Utilities.getLocalizedMessage. Conversion runs one way only: getAsObject
 * returns null for any submitted text.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter(value = "scanGapToString")
public class ScanGapToString implements Converter{

    /**
     * Intervals in milliseconds, all multiples of 6 hours (21,600,000), so 1 day is 86,400,000 and
     * 3 days 259,200,000; -1 maps to the none key.
     */
    private static final Long SCAN_GAP_NONE = -1L;
    private static final Long SCAN_GAP_6HOURS = 1000L * 60L * 60L * 6L;
    private static final Long SCAN_GAP_12HOURS = 2L * SCAN_GAP_6HOURS;
    private static final Long SCAN_GAP_1DAY = 4L * SCAN_GAP_6HOURS;
    private static final Long SCAN_GAP_2DAYS = 8L * SCAN_GAP_6HOURS;
    private static final Long SCAN_GAP_3DAYS = 12L * SCAN_GAP_6HOURS;

    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
        return null;
    }

    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {

        String ret = "";

        if(value == null)
            return Utilities.getLocalizedMessage("general_interval_none");

        // The value must be a String of decimal digits, or Long.parseLong throws
        // NumberFormatException. The constants are boxed Longs, so matching uses equals, which
        // compares values. An unmatched number such as 3600000 gets the none label.
        Long val = Long.parseLong((String)value);

        if(SCAN_GAP_NONE.equals(val))
            ret = "general_interval_none";
        else if(SCAN_GAP_6HOURS.equals(val))
            ret = "general_interval_6hours";
        else if(SCAN_GAP_12HOURS.equals(val))
            ret = "general_interval_12hours";
        else if(SCAN_GAP_1DAY.equals(val))
            ret = "general_interval_1day";
        else if(SCAN_GAP_2DAYS.equals(val))
            ret = "general_interval_2days";
        else if(SCAN_GAP_3DAYS.equals(val))
            ret = "general_interval_3days";
        else
            ret = "general_interval_none";

        ret = Utilities.getLocalizedMessage(ret);

        return ret;
    }
}
