/*
 * Renders a SystemMessageSeverity as localized text by choosing one message key per severity and
 * resolving it through Utilities.getLocalizedMessage; reading text back is not supported and
 * yields null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessageSeverity;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter(value = "systemMessageSeverityToString")
public class SystemMessageSeverityToString implements Converter{

    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
        return null;
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {

        String ret = "";

        // Null renders as an empty string without any lookup, unlike the interval converters,
        // which show the none label for null.
        if(value == null)
            return "";

        // Anything other than a SystemMessageSeverity fails this cast with ClassCastException; a
        // constant not listed below falls to the unknown key.
        SystemMessageSeverity systemMessageSeverity = (SystemMessageSeverity) value;
        switch (systemMessageSeverity) {
        case note:
            ret = "user_settings_systemSetup_tab_systemMessages_severity_note";
            break;
        case warning:
            ret = "user_settings_systemSetup_tab_systemMessages_severity_warning";
            break;
        case critical:
            ret = "user_settings_systemSetup_tab_systemMessages_severity_critical";
            break;
        default:
            ret = "user_settings_systemSetup_tab_systemMessages_severity_unknown";
        }

        ret = Utilities.getLocalizedMessage(ret);

        return ret;
    }
}
