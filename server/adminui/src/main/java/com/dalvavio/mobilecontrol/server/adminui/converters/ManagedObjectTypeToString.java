/*
 * Display-only converter that maps each managed object type to the localized label for its key,
 * falling back to an unknown label; the reverse conversion always returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter("managedObjectTypeToString")
public class ManagedObjectTypeToString implements Converter {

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

		// A value that is not a ManagedObjectType throws ClassCastException.
		ManagedObjectType managedObjectType = (ManagedObjectType)value;
		
    	switch (managedObjectType) {
    		case androidProfile: ret = "general_managedObjectType_androidProfile";
        		break;
    		case app: ret = "general_managedObjectType_app";
    			break;
    		case managedDocument: ret = "general_managedObjectType_managedDocument";
    			break;
    		// The winphone profile type is labelled with the Windows Mobile policy key.
    		case winphoneProfile: ret = "general_managedObjectType_windowsMobilePolicy";
    			break;
    		case windesktopProfile: ret = "general_managedObjectType_windowsDesktopPolicy";
				break;
			// E.g. iosProfile shows the localized general_managedObjectType_iosProfile text.
			case iosProfile:
				ret = "general_managedObjectType_iosProfile";
				break;
    		case taskbundle:
    			ret = "general_managedObjectType_taskbundle";
    			break;
	    	// Any other constant gets the unknown key, so the lookup always has a message key to
	    	// resolve.
	    	default:
				ret = "general_managedObjectType_unknown";
				break;
    	}
    	
		ret = Utilities.getLocalizedMessage(ret);
		
    	return ret;
	}

}
