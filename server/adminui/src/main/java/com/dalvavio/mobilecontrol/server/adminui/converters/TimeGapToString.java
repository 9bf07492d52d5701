/*
 * Maps a time interval, given as a decimal string of milliseconds, to a localized label. The
 * parsed number is compared with nine fixed intervals from none up to four weeks, and the matching
 * message key is resolved through Utilities.getLocalizedMessage. Text is not converted back;
 * getAsObject returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter(value = "timeGapToString")
public class TimeGapToString implements Converter{

	/**
	 * Intervals in milliseconds, each built from the one above it: 12 hours is 43,200,000, 1 day
	 * 86,400,000, 1 week 604,800,000 and 4 weeks 2,419,200,000; -1 maps to the none key.
	 */
	private static final Long TIME_GAP_NONE = -1L;
	private static final Long TIME_GAP_6HOURS = 1000L * 60L * 60L * 6L;
	private static final Long TIME_GAP_12HOURS = 2L * TIME_GAP_6HOURS;
	private static final Long TIME_GAP_1DAY = 2L * TIME_GAP_12HOURS;
	private static final Long TIME_GAP_2DAYS = 2L * TIME_GAP_1DAY;
	private static final Long TIME_GAP_3DAYS = 3L * TIME_GAP_1DAY;
	private static final Long TIME_GAP_1WEEK = 7L * TIME_GAP_1DAY;
	private static final Long TIME_GAP_2WEEKS = 2L * TIME_GAP_1WEEK;
	private static final Long TIME_GAP_4WEEKS = 4L * TIME_GAP_1WEEK;

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
		return null;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {

		String ret = "";

		if(value == null)
			return Utilities.getLocalizedMessage("general_interval_none");

		// A non-numeric string makes Long.parseLong throw NumberFormatException. A number between
		// two intervals, such as 2 hours, is not rounded and gets the none label.
		Long val = Long.parseLong((String)value);

		if(TIME_GAP_NONE.equals(val))
			ret = "general_interval_none";
		else if(TIME_GAP_6HOURS.equals(val))
			ret = "general_interval_6hours";
		else if(TIME_GAP_12HOURS.equals(val))
			ret = "general_interval_12hours";
		else if(TIME_GAP_1DAY.equals(val))
			ret = "general_interval_1day";
		else if(TIME_GAP_2DAYS.equals(val))
			ret = "general_interval_2days";
		else if(TIME_GAP_3DAYS.equals(val))
			ret = "general_interval_3days";
		else if(TIME_GAP_1WEEK.equals(val))
			ret = "general_interval_1week";
		else if(TIME_GAP_2WEEKS.equals(val))
			ret = "general_interval_2weeks";
		else if(TIME_GAP_4WEEKS.equals(val))
			ret = "general_interval_4weeks";
		else
			ret = "general_interval_none";

		ret = Utilities.getLocalizedMessage(ret);

		return ret;
	}
}
