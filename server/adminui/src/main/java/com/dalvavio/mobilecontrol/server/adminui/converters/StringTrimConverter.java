/*
 * Strips leading and trailing whitespace from submitted text before it reaches the model, and
 * renders model values with toString; null passes through unchanged in both directions.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import java.io.Serializable;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

@FacesConverter(value = "stringTrimmer")
public class StringTrimConverter implements Serializable, Converter {
    private static final long serialVersionUID = 3302388574539673508L;

    @Override
    public Object getAsObject(FacesContext context, UIComponent cmp, String value) {
        // String.trim removes only characters up to U+0020, so "  ab  " becomes "ab" while inner
        // spaces stay.
        return value == null ? null : value.trim();
    }

  @Override
    public String getAsString(FacesContext context, UIComponent cmp, Object value) {
        return value == null ? null : value.toString();
    }
    
}
