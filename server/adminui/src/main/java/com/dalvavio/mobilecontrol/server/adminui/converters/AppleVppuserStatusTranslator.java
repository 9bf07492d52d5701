/*
 * Builds a line made of the localized VPP user status label followed by the status, translating
 * two known statuses and passing others through as given; the reverse conversion always returns
 * null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

@FacesConverter("appleVppuserStatusTranslator")
public class AppleVppuserStatusTranslator implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
		return null;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		String ret = Utilities.getLocalizedMessage("apple_vpp_user_status");
		
		// With no value only the label is shown.
		if(value == null) {			
			return ret;
		}

		final String userStatus = value.toString();
		
		switch(userStatus) {
			case "Registered" :
				return ret.concat(" " + Utilities.getLocalizedMessage("apple_vpp_user_status_registered"));
			case "Associated" :
				return ret.concat(" " + Utilities.getLocalizedMessage("apple_vpp_user_status_associated"));
			// Unrecognised statuses are appended raw; e.g. "Retired" gives the label, a space and
			// "Retired".
			default :
				return ret.concat(" " + userStatus);
		}
	}
}
