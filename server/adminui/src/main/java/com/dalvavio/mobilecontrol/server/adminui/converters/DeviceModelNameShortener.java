/*
 * Shortens device model names for display by dropping vendor prefixes; the reverse conversion
 * always returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

@FacesConverter("deviceModelNameShortener")
public class DeviceModelNameShortener implements Converter {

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
		
		ret = (String)value;
		
		// replaceAll takes regex patterns, but these contain no special characters, so each is
		// replaced literally and case-sensitively; e.g. "Apple iPhone 12" becomes "iPhone 12".
		ret = ret.replaceAll("Apple ", "");
		ret = ret.replaceAll("NOKIA Lumia", "Lumia");
		ret = ret.replaceAll("Samsung Galaxy", "Galaxy");
		
		return ret;
	}
}
