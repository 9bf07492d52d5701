/*
 * Display-only converter that maps an Android profile type to the localized label for its key,
 * with a generic unknown label for other types; the reverse conversion always returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter("androidProfileTypeToString")
public class AndroidProfileTypeToString implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
		return null;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {

		String ret = "";

		// Null gives an empty string before any cast or lookup.
		if(value == null) {
			return "";
		}

		// A value that is not an AndroidProfileType throws ClassCastException.
		AndroidProfileType androidProfileType = (AndroidProfileType)value;

    	switch (androidProfileType) {
    		// The device and Dalvavio container keys are shared with IosProfileTypeToString, so both
    		// platforms show the same labels.
    		case DEVICE_CONFIGURATION: ret = "config_general_createDeviceProfile";
        		break;
    		case CONTAINER_CONFIGURATION: ret = "config_general_createContainerProfile";
    			break;
    		// E.g. SMSEC_CONFIGURATION is shown as the localized config_general_createSmSecProfile
    		// text.
    		case SMSEC_CONFIGURATION: ret = "config_general_createSmSecProfile";
    			break;
    		case DALVAVIO_CONTAINER_CONFIGURATION: ret = "config_general_createDalvavioContainerProfile";
    			break;
	    	// Any constant without its own case falls back to the transition_states_unknown key.
	    	default:
	    		ret = "transition_states_unknown";
				break;
    	}

    	ret = Utilities.getLocalizedMessage(ret);

    	return ret;
	}
}
