/*
 * Display-only converter that maps an iOS profile type to the localized label for its key; the
 * reverse conversion always returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter("iosProfileTypeToString")
public class IosProfileTypeToString implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
		return null;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {

		String ret = "";

		// Null returns before the cast and the lookup.
		if(value == null) {
			return "";
		}

		// A value that is not an IosProfileType throws ClassCastException.
		IosProfileType iosProfileType = (IosProfileType)value;

    	switch (iosProfileType) {
    		// This key and the Dalvavio container key are shared with AndroidProfileTypeToString.
    		case configuration: ret = "config_general_createDeviceProfile";
        		break;
    		// Imported and provisioning profiles use iPhone-specific keys rather than the shared
    		// ones.
    		case importedConfiguration: ret = "config_appleiphone_importProfile";
    			break;
    		case provisioning: ret = "config_appleiphone_provisioningProfile";
    			break;
    		case dalvavioContainerConfiguration: ret = "config_general_createDalvavioContainerProfile";
    			break;
	    	// Unlike the Android converter there is no unknown key: an unmatched constant keeps
	    	// the empty initial key.
	    	default:
				break;
    	}

    	ret = Utilities.getLocalizedMessage(ret);

    	return ret;
	}

}
