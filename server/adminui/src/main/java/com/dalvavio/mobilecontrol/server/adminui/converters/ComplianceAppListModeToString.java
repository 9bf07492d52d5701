/*
 * Display-only converter that labels the three app-list compliance criteria with localized text
 * and shows nothing for any other criterion; the reverse conversion always returns null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaType;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter("complianceAppListModeToString")
public class ComplianceAppListModeToString implements Converter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
		return null;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {

		String ret = "";
		
		// Null is handled before the cast.
		if(value == null) {
			return "";
		}

		// A value that is not a ComplianceCriteriaType throws ClassCastException.
		ComplianceCriteriaType criteriaType = (ComplianceCriteriaType)value;
		
    	switch (criteriaType) {
    		case general_blacklisted_apps: ret = "compliance_settings_generalBlacklistedApps";
        		break;
    		case general_whitelisted_apps: ret = "compliance_settings_generalWhitelistedApps";
    			break;
    		case general_mandatory_apps: ret = "compliance_settings_generalMandatoryApps";
    			break;
	    	// Other criteria return an empty string directly, skipping the message lookup, so only
	    	// the list modes get a label.
	    	default:
	    		return("");
    	}
    	
    	ret = Utilities.getLocalizedMessage(ret);
    	
    	return ret;
	}

}
