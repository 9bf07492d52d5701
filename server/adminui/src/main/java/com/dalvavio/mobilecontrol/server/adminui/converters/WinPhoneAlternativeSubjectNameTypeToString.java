/*
 * Turns a string code for an alternative subject name type into localized text for JSF display.
 * getAsString maps five codes to message keys, two under the appleiphone prefix and three under
 * the windowsphone prefix, then localizes the key through Utilities. A null value returns an empty
 * string before any lookup.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter(value = "winPhoneAlternativeSubjectNameTypeToString")
public class WinPhoneAlternativeSubjectNameTypeToString implements Converter {

    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
        return null;
    }

    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {
        String ret = "";
        if (value == null) {
            return "";
        }

        // The value must be a String, or the cast throws ClassCastException. A switch on a String
        // compares with equals, so "3" matches but "03" or " 3" fall to default.
        String v = (String) value;
        switch (v) {
            case "3":
                ret = "config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_dnsName";
                break;
            case "9":
                ret = "config_windowsphone_editConfiguration_scep_alternativeSubjectName_settings_registeredId";
                break;
            case "2":
                ret = "config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_rfc822Name";
                break;
            case "7":
                ret = "config_windowsphone_editConfiguration_scep_alternativeSubjectName_settings_url";
                break;
            case "11":
                ret = "config_windowsphone_editConfiguration_scep_alternativeSubjectName_settings_userPrincipalName";
                break;
            // Any code outside the five listed leaves the key empty, and that empty key is still
            // passed to getLocalizedMessage below.
            default:
                ret = "";
                break;
        }
        // Every branch, default included, reaches this localization step; only a null value skips
        // it through the early return above.
        ret = Utilities.getLocalizedMessage(ret);
        return ret;
    }
}
