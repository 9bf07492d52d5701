/*
 * Renders a PrimeFaces many-checkbox as table rows when its layout starts with "c", reading the
 * column count from the rest of the layout and shrinking it for short lists; other layouts use the
 * stock renderer.
 */
package com.dalvavio.mobilecontrol.server.adminui.components;

import java.io.IOException;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.convert.Converter;
import javax.faces.model.SelectItem;

import org.primefaces.component.selectmanycheckbox.SelectManyCheckbox;
import org.primefaces.component.selectmanycheckbox.SelectManyCheckboxRenderer;

public class SelectManyCheckboxNewspaperRenderer extends SelectManyCheckboxRenderer {
	
	@Override
    protected void encodeSelectItems(FacesContext context, SelectManyCheckbox checkbox, String layoutParam) throws IOException {
		String layout = checkbox.getLayout();
		if (layout != null && layout.startsWith("c")) {
		ResponseWriter writer = context.getResponseWriter();

		List<SelectItem> selectItems = getSelectItems(context, checkbox);
		Converter converter = checkbox.getConverter();
		Object values = getValues(checkbox);
		Object submittedValues = getSubmittedValues(checkbox);
		int columnCounter = 0;
		// Parsed from the component's own layout, not from layoutParam; e.g. "c3" gives 3.
		int columns = getColumnCount(layout);
		
		if (selectItems.size() <= 5) {
			// Up to 5 items are displayed in one column.
			columns = 1;
		} else if (columns > 1 && selectItems.size() <= 10){
			// Up to 10 items use at most two columns.
			columns = 2;
		}

        // Starts at -1 so the first option gets index 0 when passed to encodeOption.
        int idx = -1;
		for (SelectItem selectItem : selectItems) {
			idx++;
			
			if (columnCounter == 0) {
				writer.startElement("tr", null);
			}
			
			encodeOption(context, checkbox, values, submittedValues, converter, selectItem, idx);
			
			// E.g. 7 items with "c3" are capped to 2 columns, giving rows of 2, 2, 2 and 1.
			if (++columnCounter == columns) {
				writer.endElement("tr");
				columnCounter = 0;
			}
		}
		// Closes a partial last row so every opened tr is ended.
		if (columnCounter != 0) {
			writer.endElement("tr");
		}
	} else {
		super.encodeSelectItems(context, checkbox, layoutParam);
	}
    }

	/**
	 * Strips every "c" and parses the rest; "c", "c0" or a non-integer remainder falls back to one
	 * column.
	 */
	private int getColumnCount(String layout) {
		String data = layout.replace("c", "");
		int columns = 1;
		try {
			columns = Integer.valueOf(data);
			if (columns <= 0) {
				columns = 1;
			}
		} catch (NumberFormatException ex) {
			columns = 1;
		}
		return columns;
	}

}
