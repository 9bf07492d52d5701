/*
 * Display-only converter that turns an application type into the localized label of the matching
 * create action; the reverse conversion always returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppType;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

@FacesConverter("applicationTypeToDescription")
public class ApplicationTypeToDescConverter implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		return null;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {

		String ret = "";

		// Null returns the empty initial value without a lookup.
		if(value == null) {
			return ret;
		}

		// Resolving by toString accepts both an AppType and its constant name as a String; any
		// other text throws IllegalArgumentException.
		AppType fileType = AppType.valueOf(value.toString());

    	switch (fileType) {
    		case androidFile:
    			ret = "appl_software_createAndroidPackage";
    			break;
    		case androidLink:
    			ret = "appl_software_createAndroidLink";
    			break;
    		case iosFile:
    			ret = "appl_software_createIosPackage";
    			break;
    		case iosLink:
    			ret = "appl_software_createIosLink";
    			break;
    		// Windows phone types map to the Windows Mobile keys.
    		case winphoneFile:
    			ret = "appl_software_createWindowsMobilePackage";
    			break;
    		case winphoneLink:
    			ret = "appl_software_createWindowsMobileLink";
    			break;
	    	// A constant without a case keeps the empty initial key.
	    	default:
				break;
    	}

    	ret = Utilities.getLocalizedMessage(ret);

    	return ret;
	}

}
