/*
 * Turns Windows-style line breaks in a String into HTML break tags for display; the reverse
 * conversion always returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter("linebreaksForString")
public class LinebreaksForString implements Converter {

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

		// A non-String value throws ClassCastException.
		String val = (String) value;
		
		// Only CRLF pairs are replaced; a lone \n or \r stays as it is.
		ret = val.replace("\r\n", "<br/>");
		
    	return ret;
	}

}
