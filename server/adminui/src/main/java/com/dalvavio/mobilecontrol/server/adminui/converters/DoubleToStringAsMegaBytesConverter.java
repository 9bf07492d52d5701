/*
 * Formats a Double as a localized number with a megabyte unit label appended; the reverse
 * conversion always returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

@FacesConverter("doubleToStringAsMegaBytesConverter")
public class DoubleToStringAsMegaBytesConverter implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		return null;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {

		// The locale comes from the current view root, not from the context argument.
		Locale loc = FacesContext.getCurrentInstance().getViewRoot().getLocale();
		NumberFormat nf = DecimalFormat.getInstance(loc);
        nf.setMaximumFractionDigits(2);
        // Exactly two decimals with grouping; e.g. 1234.5 formats as "1,234.50" under an English
        // locale.
        nf.setMinimumFractionDigits(2);
        nf.setGroupingUsed(true);

        if(value instanceof Double){
        	String number = nf.format(value);
        	return number + " " + Utilities.getLocalizedMessage("customer_mgnt_file_size_mb");
        } else {
        	return "";
        }
	}
}
