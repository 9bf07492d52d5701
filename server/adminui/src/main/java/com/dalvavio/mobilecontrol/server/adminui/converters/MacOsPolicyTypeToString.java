/*
 * Turns a macOS policy type into localized display text for JSF views by looking up a message key
 * built from the enum constant's name; getAsObject returns null for every input.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyType;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

/** The text of a macOS policy type (device or user), as the other profile type converters give theirs. */
@FacesConverter("macOsPolicyTypeToString")
public class MacOsPolicyTypeToString implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
		return null;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {
		if (value == null) {
			// A null value renders as empty text instead of a lookup.
			return "";
		}
		// A constant named X looks up the key config_macos_policy_type_X; any value that is not a
		// MacOsPolicyType throws ClassCastException.
		return Utilities.getLocalizedMessage("config_macos_policy_type_" + ((MacOsPolicyType) value).name());
	}

}
