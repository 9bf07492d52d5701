/*
 * Formats a 24-hour HH:mm time string for display. When the injected LocaleChanger reports the
 * English format, it switches to a 12-hour clock with an a.m. or p.m. suffix; otherwise it returns
 * the text unchanged. It is a named request-scoped CDI bean, so views refer to it as
 * timeFencingTimeConverter, and it never turns text back into a value.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.locale.LocaleChanger;

import javax.enterprise.context.RequestScoped;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.inject.Inject;
import javax.inject.Named;

@Named("timeFencingTimeConverter")
@RequestScoped
public class TimeFencingTimeConverter implements Converter{

    /**
     * Source of the isEnFormat flag that decides between the two output forms.
     */
    @Inject
    private LocaleChanger localeChangerBean;

    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
        return null;
    }

    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {

        /*
         * The date picker returns a date string in HH:mm format. This converts the given time string to a readable string in
         * en-us format.
         */
        if(value==null)
            return "";

        // The value must be a String; any other non-null type fails this cast.
        String timeString = (String)value;
        boolean tmpPm = false;

        if(!localeChangerBean.isEnFormat())
            return timeString;

        // Only the hour and minute parts are used, so "14:30:00" gives "02:30 p.m."; the string
        // needs at least one colon for timeParts[1] to exist.
        String[] timeParts = timeString.split(":");

        String returnTime = timeParts[0];

        /*
         * Converts local timestamp to readable Timestamp (e.g. 14:00 to 02:00 p.m.)
         */
        switch (timeParts[0]){
        // Hours 13 to 23 lose twelve and get p.m., "12" stays 12 with p.m., and "00" becomes 12
        // a.m. Every other hour, "01" to "11" or an unpadded "9", is kept as given with a.m., so
        // "09:05" becomes "09:05 a.m.".
        case "00":
            returnTime = "12";
            tmpPm = false;
            break;
        case "12":
            returnTime = "12";
            tmpPm = true;
            break;
        case "13":
            returnTime = "01";
            tmpPm = true;
            break;
        case "14":
            returnTime = "02";
            tmpPm = true;
            break;
        case "15":
            returnTime = "03";
            tmpPm = true;
            break;
        case "16":
            returnTime = "04";
            tmpPm = true;
            break;
        case "17":
            returnTime = "05";
            tmpPm = true;
            break;
        case "18":
            returnTime = "06";
            tmpPm = true;
            break;
        case "19":
            returnTime = "07";
            tmpPm = true;
            break;
        case "20":
            returnTime = "08";
            tmpPm = true;
            break;
        case "21":
            returnTime = "09";
            tmpPm = true;
            break;
        case "22":
            returnTime = "10";
            tmpPm = true;
            break;
        case "23":
            returnTime = "11";
            tmpPm = true;
            break;
        default:
            returnTime = timeParts[0];
            tmpPm = false;
            break;
        }

        String ending = "";

        if(tmpPm)
            ending = " p.m.";
        else
            ending = " a.m.";

        returnTime = returnTime + ":" + timeParts[1] + ending;

        return returnTime;
    }

}
