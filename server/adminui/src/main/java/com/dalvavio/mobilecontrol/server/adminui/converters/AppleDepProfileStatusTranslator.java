/*
 * Picks a message key from a DEP profile status string and returns its localized text; the reverse
 * conversion always returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

/**
 * Translates an Apple DEP profile status string to its localized description.
 *
 */

@FacesConverter("appleDepProfileStatusTranslator")
public class AppleDepProfileStatusTranslator implements Converter {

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
		
		// Anything other than a String, e.g. an enum, is rejected with IllegalArgumentException
		// instead of being converted.
		if(!(value instanceof String)) {
			throw new IllegalArgumentException("Need String here.");
		}
		
		String profileStatus = value.toString();
		
		// Matching is exact and case-sensitive, so "Assigned" falls to the unknown key.
		switch(profileStatus) {
		case "assigned":
			ret = "inv_devices_appleDepDevices_profileStatus_assigned";
			break;
		case "empty":
			ret = "inv_devices_appleDepDevices_profileStatus_empty";
			break;
		case "pushed":
			ret = "inv_devices_appleDepDevices_profileStatus_pushed";
			break;
		case "removed":
			ret = "inv_devices_appleDepDevices_profileStatus_removed";
			break;
		// An empty status returns at once, skipping the lookup, so a blank status shows blank
		// rather than unknown.
		case "":
			return "";
		default:
			ret = "inv_devices_appleDepDevices_profileStatus_unknown";
			break;
		}
		
		ret = Utilities.getLocalizedMessage(ret);
		
		return ret;
	}

}
