/*
 * Request-scoped CDI bean rather than a registered FacesConverter, injecting the locale bean that
 * picks the unit; results are whole numbers rounded up, and the reverse conversion always returns
 * null.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.locale.LocaleChanger;

import javax.enterprise.context.RequestScoped;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Displays geo fencing radius values given in meters as kilometers, or as miles if the current session uses the imperial unit system.
 */
@Named("geoFencingRadiusConverter")
@RequestScoped
public class GeoFencingRadiusConverter implements Converter {

    @Inject
    private LocaleChanger localeChangerBean;

    @Override
    public Object getAsObject(final FacesContext context, final UIComponent component, final String newValue) {
        return null;
    }


    @Override
    public String getAsString(final FacesContext context, final UIComponent component, final Object value) throws ConverterException {

        if (value == null) {
            return "";
        }

        // A value that is not an Integer throws ClassCastException.
        Integer geoRadius = (Integer) value;

        Integer returnRadius = geoRadius;

        if (!localeChangerBean.isImperialUnits()) {
            // Metres to kilometres, rounded up; e.g. 2500 becomes 3.
            returnRadius = (int) Math.ceil(geoRadius * 0.001D);
            return String.valueOf(returnRadius);
        } else {
            // Multiplying by 0.000625 divides by 1600 metres per mile, rounded up; e.g. 2500 gives
            // 1.5625, shown as 2.
            returnRadius = (int) Math.ceil(geoRadius * 0.000625D);
            return returnRadius.toString();
        }
    }

}
