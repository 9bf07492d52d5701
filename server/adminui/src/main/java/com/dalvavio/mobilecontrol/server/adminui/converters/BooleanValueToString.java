/*
 * Display-only converter that shows a flag stored as text as a localized yes or no; the reverse
 * conversion always returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter("booleanValueToString")
public class BooleanValueToString implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
		return null;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {

		String ret = "";
		
		if(value == null) {
			return "";
		}

		// The value must be a String, else ClassCastException; whatever BooleanParser does not
		// treat as true, including unrecognised text, shows as no.
		if(BooleanParser.isValueTrue((String) value)) {
			ret = "general_yes";
		} else {
			ret = "general_no";
		}
    	
    	ret = Utilities.getLocalizedMessage(ret);
    	
    	return ret;
	}

}
