/*
 * Checks the row markup of SelectManyCheckboxNewspaperRenderer.encodeSelectItems for a "c2"
 * layout. An anonymous subclass supplies seven fixed items, no current or submitted values, and an
 * empty encodeOption. The mocked ResponseWriter therefore sees only the table rows the renderer
 * writes around the options. Seven items over two columns need ceil(7 / 2) = 4 rows, each opened
 * and closed once.
 */
package com.dalvavio.mobilecontrol.server.adminui.components;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListResourceBundle;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.convert.Converter;
import javax.faces.model.SelectItem;

import org.junit.Test;
import org.primefaces.component.selectmanycheckbox.SelectManyCheckbox;

/** A checkbox list with a column layout is laid out in whole table rows. */
public class SelectManyCheckboxNewspaperRendererTest {

    /** The JSF components log through a bundle the test classpath lacks: their loggers get an empty one first. */
    private static final List<java.util.logging.Logger> JSF_LOGGERS = Arrays.asList(
            jsfLogger("javax.faces"), jsfLogger("javax.faces.component"));

    /**
     * Gets the named JDK logger and sets an empty bundle carrying the JSF bundle's base name,
     * which Logger.setResourceBundle needs to match any bundle name the logger already has.
     */
    private static java.util.logging.Logger jsfLogger(String name) {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
        logger.setResourceBundle(new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[0][];
            }

            @Override
            public String getBaseBundleName() {
                return "javax.faces.LogStrings";
            }
        });
        return logger;
    }

    @Test
    public void sevenItemsInTwoColumnsGiveFourOpenedAndClosedRows() throws Exception {
        List<SelectItem> items = new ArrayList<>();
        // Values "0" to "6" with labels "item 0" to "item 6".
        for (int i = 0; i < 7; i++) {
            items.add(new SelectItem(String.valueOf(i), "item " + i));
        }
        SelectManyCheckboxNewspaperRenderer renderer = new SelectManyCheckboxNewspaperRenderer() {
            @Override
            protected List<SelectItem> getSelectItems(FacesContext context, UIInput component) {
                return items;
            }

            @Override
            protected Object getValues(UIComponent component) {
                return null;
            }

            @Override
            protected Object getSubmittedValues(UIComponent component) {
                return null;
            }

            // Writes nothing, so option markup cannot add tr elements to the counts below.
            @Override
            protected void encodeOption(FacesContext context, UIInput component, Object values, Object submittedValues,
                    Converter converter, SelectItem option, int idx) {
            }
        };
        FacesContext context = mock(FacesContext.class);
        ResponseWriter writer = mock(ResponseWriter.class);
        when(context.getResponseWriter()).thenReturn(writer);
        SelectManyCheckbox checkbox = mock(SelectManyCheckbox.class);
        // The layout is stubbed on the component and also passed as the third argument.
        when(checkbox.getLayout()).thenReturn("c2");

        renderer.encodeSelectItems(context, checkbox, "c2");

        // startElement is verified with a null component argument; a call made with the component
        // would not match.
        verify(writer, times(4)).startElement("tr", null);
        verify(writer, times(4)).endElement("tr");
    }
}
