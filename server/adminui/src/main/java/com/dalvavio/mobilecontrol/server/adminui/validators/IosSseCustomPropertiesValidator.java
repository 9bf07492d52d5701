/*
 * Does the same check as the Android validator, but for iOS. It rejects a JSF input value equal to
 * a property name used by the iOS SSE configuration or the shared SSE configuration. The reserved
 * set is merged once at class load from what JSONTools returns for both classes. Validation is
 * then a single membership lookup that raises a localized ValidatorException on a match.
 */
package com.dalvavio.mobilecontrol.server.adminui.validators;

import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.sse.SseConfiguration;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.sse.ios.SseConfigurationIos;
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

@FacesValidator("iosSseCustomPropertiesValidator")
public class IosSseCustomPropertiesValidator implements Validator {

    /**
     * Static and unmodifiable, so the set exists before any request and cannot be altered between
     * validations.
     */
    private static final Set<String> forbiddenParams
            = Collections.unmodifiableSet(getForbiddenParams());

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(FacesContext facesContext, UIComponent uiComponent, Object value) {
        // A null value is accepted; any other value is compared through its toString form, so
        // non-String values are checked by their text.
        if (value != null && forbiddenParams.contains(value.toString())) {
            // The error severity makes JSF mark the input invalid and skip the model update for
            // this request.
            throw new ValidatorException(MessageFactory.getMessage(
                    "config_general_dalvavioContainer_dalvavioContainerGeneral_sse_advanced_settings_custom_properties_name_reserved",
                    FacesMessage.SEVERITY_ERROR, null));
        }
    }

    private static HashSet<String> getForbiddenParams() {
        final HashSet<String> usedParams = new HashSet<>();
        // The iOS class supplies the platform-specific names, and the shared class below adds the
        // names common to both platforms.
        usedParams.addAll(JSONTools.getAnnotatedPropertyFields(SseConfigurationIos.class));
        usedParams.addAll(JSONTools.getAnnotatedPropertyFields(SseConfiguration.class));

        return usedParams;
    }
}
