/*
 * Display-only converter that picks a message key for an assigned-object error and returns its
 * localized text; the reverse conversion always returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.assignedobject.ActiveAssignedObjectError;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter("activeAssignedObjectErrorToString")
public class ActiveAssignedObjectErrorToString implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
		return null;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {

		String ret = "";
		
		// Null is short-circuited before the enum conversion and lookup.
		if(value == null) {
			return "";
		}

		// The value must be an ActiveAssignedObjectError of either generation (both have the same
		// constants); other types throw ClassCastException.
		ActiveAssignedObjectError componentError = ActiveAssignedObjectError.valueOf(((Enum<?>) value).name());
		
    	// Any constant without a case of its own keeps the empty initial key.
    	switch (componentError) {
    		case CLIENT_COULD_NOT_APPLY: ret = "errordescr_server_container_client_apply_error";
        		break;
    		// Shares its key with MISSING_PLACEHOLDER, so both errors show the same description.
    		case FILL_PLACEHOLDERS: ret = "errordescr_server_export_placeholder_value_missing";
    			break;
    		case LDAP_LOOKUP: ret = "errordescr_server_container_ldap_lookup_error";
    			break;
    		case MISSING_PLACEHOLDER: ret = "errordescr_server_export_placeholder_value_missing";
    			break;
    		// NO_ERROR is given an empty key instead of a message key.
    		case NO_ERROR: ret = "";
    			break;
    		case UNKNOWN: ret = "errordescr_server_container_unknown_error";
	    	default:
				break;
    	}
    	
    	// The key chosen above is resolved once here, so every path, including NO_ERROR, goes
    	// through the message lookup.
    	ret = Utilities.getLocalizedMessage(ret);
    	
    	return ret;
	}

}
