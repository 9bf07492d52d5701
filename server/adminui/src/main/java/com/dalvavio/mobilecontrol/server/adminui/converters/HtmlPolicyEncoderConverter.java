package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

/**
 * Output encoding is chosen per component through the "htmlEncoder" attribute. Subclasses supply
 * only the raw text and a fallback policy.
 */
public abstract class HtmlPolicyEncoderConverter implements Converter {

    public static final String POLICY_ENCODER_PARAM = "htmlEncoder";
    
    public static final String POLICY_STRICT = "strict";
    
    public static final String POLICY_PRETTY = "pretty";
    
    /**
     * Display-only converter: submitted values are never converted back.
     */
    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String value) {
        return null;
    }

    /**
     * Final so every subclass output passes through the policy check. An attribute set on the
     * component wins over getDefaultPolicy().
     */
    @Override
    public final String getAsString(FacesContext context, UIComponent component, Object value) {
        Object policy = component.getAttributes().get(POLICY_ENCODER_PARAM);
        if (policy == null) {
            policy = getDefaultPolicy();
        }
        if (POLICY_STRICT.equals(policy)) {
            return Utilities.encodeForStrictHtmlPolicy(convertAsString(context, component, value));
        } else if (POLICY_PRETTY.equals(policy)) {
            return Utilities.encodeForPrettyHtmlPolicy(convertAsString(context, component, value));
        } else {
            // Any other policy value, including a null default, returns the subclass text without
            // encoding.
            return convertAsString(context, component, value);
        }
    }
    
    protected abstract String getDefaultPolicy();
    
    /**
     * Converter implementation for subclasses.
     * 
     * @param context
     *    the FacesContext for the request being processed
     * @param component
     *    the UIComponent with which this model object value
     *    is associated
     * @param value
     *    the model object value to be converted (may be
     *    null)
     * @return
     *    the String representation of the specified object
     */
    protected abstract String convertAsString(FacesContext context, UIComponent component, Object value);
    
}
