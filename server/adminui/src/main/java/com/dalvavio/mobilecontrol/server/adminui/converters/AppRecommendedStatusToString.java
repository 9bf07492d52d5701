/*
 * Renders an AppRecommendedStatus value as a localized label for JSF views, registered under the
 * converter id "appRecommendedStatusToString". Only getAsString produces text, picking a message
 * key per enum constant and resolving it through Utilities.getLocalizedMessage.
 */
package com.dalvavio.mobilecontrol.server.adminui.converters;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRecommendedStatus;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.FacesConverter;

@FacesConverter(value = "appRecommendedStatusToString")
public class AppRecommendedStatusToString implements Converter {
    public Object getAsObject(FacesContext context, UIComponent component,
                              String newValue) {
        return null;
    }

    public String getAsString(FacesContext context, UIComponent component, Object value) throws ConverterException
    {
        // A missing status gets the same label as the none constant, so pages can bind unset
        // fields without a null check.
        if (value == null) {
            return Utilities.getLocalizedMessage("appl_software_editPackage_recommendedStatusNone");
        }

        // Any non-null value that is not an AppRecommendedStatus fails here with a
        // ClassCastException before any lookup.
        AppRecommendedStatus v = (AppRecommendedStatus) value;
        switch (v) {
            case recommended:
                return Utilities.getLocalizedMessage("appl_software_editPackage_recommendedStatusRecommended");
            case recommended_managed:
                return Utilities.getLocalizedMessage("appl_software_editPackage_recommendedStatusRecommended_managed");
            case required:
                return Utilities.getLocalizedMessage("appl_software_editPackage_recommendedStatusRequired");
            case required_managed:
                return Utilities.getLocalizedMessage("appl_software_editPackage_recommendedStatusRequired_managed");
            case none:
                return Utilities.getLocalizedMessage("appl_software_editPackage_recommendedStatusNone");
            // Covers any constant not listed above, such as one added to the enum later, by
            // falling back to the none label.
            default:
                return Utilities.getLocalizedMessage("appl_software_editPackage_recommendedStatusNone");
        }
    }
}
