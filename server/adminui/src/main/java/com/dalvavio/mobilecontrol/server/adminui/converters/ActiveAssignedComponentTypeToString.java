/*
 * Display-only converter that turns a component type string into its localized label; the reverse
 * direction always yields null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter("activeAssignedComponentTypeToString")
public class ActiveAssignedComponentTypeToString implements Converter {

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

		// Any non-String value throws ClassCastException here.
		String componentType = (String)value;
		
    	// Only the three profile strings shown are matched, case-sensitively; e.g. "sse config
    	// profile" becomes the localized "general_sse" text, and anything else keeps an empty key.
    	switch (componentType) {
    		case "smsec config profile": ret = "general_smsec";
        		break;
    		case "sse config profile": ret = "general_sse";
    			break;
    		case "ssw config profile": ret = "general_sme";
    			break;
	    	default:
	    		ret = "";
				break;
    	}
    	
    	ret = Utilities.getLocalizedMessage(ret);
    	
    	return ret;
	}

}
