/*
 * Rejects a JSF input value when it matches a property name already used by the Android SSE
 * configuration or the shared SSE configuration. The reserved names are gathered once, when the
 * class loads, from the strings JSONTools returns for both classes. validate then only tests
 * membership and throws a ValidatorException with a localized error message on a clash.
 */
package com.dalvavio.mobilecontrol.server.adminui.validators;

import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.sse.SseConfiguration;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.sse.android.SseConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

import org.primefaces.util.MessageFactory;

@FacesValidator("androidSseCustomPropertiesValidator")
public class AndroidSseCustomPropertiesValidator implements Validator {

    /**
     * Built once at class load and wrapped read-only, so every validate call shares the same set
     * without rebuilding it.
     */
    private static final Set<String> forbiddenParams
            = Collections.unmodifiableSet(getForbiddenParams());

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(FacesContext facesContext, UIComponent uiComponent, Object value) {
        // Null passes untouched; otherwise toString is matched by exact, case-sensitive equality,
        // so if the set held "name", "name" is rejected while "Name" or " name" passes.
        if (value != null && forbiddenParams.contains(value.toString())) {
            // The message is resolved from this key with error severity and no arguments, and JSF
            // reports it on the component instead of accepting the value.
            throw new ValidatorException(MessageFactory.getMessage(
                    "config_general_dalvavioContainer_dalvavioContainerGeneral_sse_advanced_settings_custom_properties_name_reserved",
                    FacesMessage.SEVERITY_ERROR, null));
        }
    }

    private static HashSet<String> getForbiddenParams() {
        final HashSet<String> usedParams = new HashSet<>();
        // Collecting both classes into one HashSet merges any name they share into a single entry.
        usedParams.addAll(JSONTools.getAnnotatedPropertyFields(SseConfigurationAndroid.class));
        usedParams.addAll(JSONTools.getAnnotatedPropertyFields(SseConfiguration.class));

        return usedParams;

    }

}
