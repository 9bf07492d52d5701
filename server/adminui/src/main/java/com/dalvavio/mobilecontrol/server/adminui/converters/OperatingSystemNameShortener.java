/*
 * Abbreviates versioned Windows names to WP, WM or WD for display and leaves other strings
 * unchanged; the reverse conversion always returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

@FacesConverter("operatingSystemNameShortener")
public class OperatingSystemNameShortener implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
		return null;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {

		String ret = "";

		if(value == null) {
			return "";
		}
		
		if(!(value instanceof String)) {
			return value.toString();
		}
		
		String valueString = (String)value;
		
		// Bare names are kept whole first, since "Windows Phone" contains "Windows " and would
		// otherwise fall to the last rule and become "WD Phone".
		if(valueString.equals("Windows Phone")) {
			ret = valueString;
		} else if(valueString.equals("Windows Mobile")) {
			ret = valueString;
		} else if(valueString.equals("Windows Desktop")) {
			ret = valueString;
		} else if(valueString.contains("Windows Phone ")) {
			ret = valueString.replaceAll("Windows Phone ", "WP ");
		} else if(valueString.contains("Windows Mobile ")) {
			ret = valueString.replaceAll("Windows Mobile ", "WM ");			
		} else if(valueString.contains("Windows Desktop ")) {
			ret = valueString.replaceAll("Windows Desktop ", "WD ");
        } else if(valueString.contains("Windows ")) {
            ret = valueString.replaceAll("Windows ", "WD ");
		} else {
			ret = valueString;
		}
		
		return ret;
	}
}
