/*
 * Joins a list of lower-case English day names into one comma-separated string of localized day
 * labels for display. Each recognised name is looked up through Utilities.getLocalizedMessage and
 * appended with a trailing separator, and the last separator is cut off at the end. The reverse
 * direction always returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

/**
 *
 * Converts a given array list with a collection of days of the week into a readable string.
 *
 */

@FacesConverter(value = "timeFencingDaysOfWeekConverter")
public class TimeFencingDaysOfWeekConverter implements Converter{

    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
        return null;
    }

    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {

        // Only an ArrayList is accepted; null, any other List implementation or any other type
        // renders as an empty string.
        if(value == null || !(value instanceof ArrayList))
            return "";

        @SuppressWarnings("unchecked")
        List<String> daysOfWeek = (ArrayList<String>) value;

        StringBuilder sb = new StringBuilder();

        // Names are matched case-sensitively and in list order. Unknown entries such as "Monday"
        // or "mon" are skipped, and a duplicate is appended each time it occurs.
        for(String day:daysOfWeek){
            switch (day){
            case "monday":
                sb.append(Utilities.getLocalizedMessage("general_dayOfWeek_monday"));
                sb.append(", ");
                break;
            case "tuesday":
                sb.append(Utilities.getLocalizedMessage("general_dayOfWeek_tuesday"));
                sb.append(", ");
                break;
            case "wednesday":
                sb.append(Utilities.getLocalizedMessage("general_dayOfWeek_wednesday"));
                sb.append(", ");
                break;
            case "thursday":
                sb.append(Utilities.getLocalizedMessage("general_dayOfWeek_thursday"));
                sb.append(", ");
                break;
            case "friday":
                sb.append(Utilities.getLocalizedMessage("general_dayOfWeek_friday"));
                sb.append(", ");
                break;
            case "saturday":
                sb.append(Utilities.getLocalizedMessage("general_dayOfWeek_saturday"));
                sb.append(", ");
                break;
            case "sunday":
                sb.append(Utilities.getLocalizedMessage("general_dayOfWeek_sunday"));
                sb.append(", ");
                break;
            default:
                break;
            }
        }

        // nothing to strip when no known day was appended
        if(sb.length() < 2)
            return "";

        // Dropping the last two characters removes the final ", ". For ["monday","friday"] the
        // builder holds the Monday label, ", ", the Friday label and ", ", so the result ends at
        // the Friday label.
        return sb.substring(0, sb.length()-2).toString();
    }

}
