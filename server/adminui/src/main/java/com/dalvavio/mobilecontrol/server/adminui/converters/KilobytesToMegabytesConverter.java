/*
 * Shows a kilobyte count, given as any value whose text parses as a number, in megabytes with one
 * decimal; the reverse conversion always returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

@FacesConverter("kilobytesToMegabytesConverter")
public class KilobytesToMegabytesConverter implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
		return null;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {

		if(value == null) {
			return "";
		}

		final String valueString = value.toString();

		double val;
		try {
			val = Double.parseDouble(valueString);
		} catch(NumberFormatException nfe) {
			// return unformatted value
			return valueString;
		}

		// E.g. 1000 KB: 0.9765625, then 9.765625, rounded to 10, giving "1.0 MB".
		val /= 1024;

		// calculate half up rounding with one decimal place
		val *= 10;
		// Math.round rounds halves upward, e.g. 1.25 MB becomes 1.3.
		val = Math.round(val);
		val /= 10;

		return String.valueOf(val) + " MB";
	}
}
