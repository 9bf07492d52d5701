/*
 * Renders a transition's type as localized text for JSF display. getAsString casts the value to
 * Transition, turns its type into a message key through getMessageKey, and localizes that key
 * through Utilities. getMessageKey is static and public, so other code can get the same key
 * without going through the converter.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter(value = "transitionTypeToString")
public class TransitionTypeToString implements Converter {

    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String newValue) {
        return null;
    }

    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException {
        // A null value renders as an empty string; any non-null value must be a Transition, or the
        // cast throws ClassCastException.
        if (value == null) {
            return "";
        }

        Transition transition = (Transition) value;
        return Utilities.getLocalizedMessage(getMessageKey(transition.getTransitionType()));
    }

    /**
     * The message key of a transition type: the key of the commons type of the same name, else
     * "transition_types_" followed by the name.
     */
    public static String getMessageKey(com.dalvavio.mobilecontrol.server.transition.TransitionType type) {
        // The two TransitionType enums are matched only by constant name, so a server type whose
        // name has no twin in the commons enum falls through; for example, a type named FOO with
        // no match yields "transition_types_FOO".
        for (com.dalvavio.mobilecontrol.server.commons.transition.TransitionType known
                : com.dalvavio.mobilecontrol.server.commons.transition.TransitionType.values()) {
            if (known.name().equals(type.name())) {
                return known.getMessage();
            }
        }
        return "transition_types_" + type.name();
    }
}
