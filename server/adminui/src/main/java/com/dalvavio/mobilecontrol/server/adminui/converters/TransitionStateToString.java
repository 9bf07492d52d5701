/*
 * Renders a numeric transition state as a localized label. A switch picks a message key for each
 * known state and Utilities.getLocalizedMessage resolves it, while getAsObject always returns
 * null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter(value = "transitionStateToString")
public class TransitionStateToString implements Converter{

    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
        return null;
    }

    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {
        String ret = "";

        // Null renders as an empty string without a lookup; any other value must be an Integer or
        // the cast throws ClassCastException.
        if(value == null)
            return "";

        int v = (Integer) value;

        // The states are sparse rather than a range: codes such as -2, 3, 4, 5, 9 or 101 have no
        // case and show the unknown label. Code 100 gives the resultreceivedsucc key, and 106 and
        // 107 give the session requested and device locked keys.
        switch (v) {
        case -3: ret = "transition_states_completelyfailed"; break;
        case -1: ret = "transition_states_delayed"; break;
        case 0: ret = "transition_states_new"; break;
        case 1: ret = "transition_states_retry"; break;
        case 2: ret = "transition_states_started"; break;
        case 6: ret = "transition_states_notified"; break;
        case 7: ret = "transition_states_exported"; break;
        case 8: ret = "transition_states_resultreceived"; break;
        case 10: ret = "transition_states_taskbundleInProgress"; break;
        case 11: ret = "transition_states_waitForUserInteraction"; break;
        case 12: ret = "transition_states_notStarted"; break;
        case 100: ret = "transition_states_resultreceivedsucc"; break;
        case 106: ret = "transition_states_sessionrequested"; break;
        case 107: ret = "transition_states_deviceislocked"; break;
        default :
            ret = "transition_states_unknown"; 
        }

        ret = Utilities.getLocalizedMessage(ret);

        return ret;
    }

}
