package com.dalvavio.mobilecontrol.server.adminui.export;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.stream.Collectors;

import javax.faces.component.UIComponent;

import org.primefaces.component.api.DynamicColumn;
import org.primefaces.component.api.UIColumn;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.component.export.CSVExporter;

/**
 * CSV export that leaves out the columns the user has hidden, as ExtendedExcelExporter does for
 * xls.
 */
public class ExtendedCSVExporter extends CSVExporter {

    private final List<String> hiddenColumns;

    /** The table being exported; set by the header row, which is written first. */
    private DataTable table;

    public ExtendedCSVExporter(List<String> hiddenColumns) {
        this.hiddenColumns = hiddenColumns;
    }

    @Override
    protected void addColumnFacets(Writer writer, DataTable dataTable, ColumnType columnType) throws IOException {
        this.table = dataTable;
        boolean first = true;
        for (UIColumn col : dataTable.getColumns()) {
            if (col instanceof DynamicColumn) {
                ((DynamicColumn) col).applyStatelessModel();
            }
            if (!col.isRendered() || !col.isExportable() || !isColumnVisible(col)) {
                continue;
            }
            if (!first) {
                writer.write(",");
            }
            first = false;
            UIComponent facet = col.getFacet(columnType.facet());
            if (facet != null) {
                addColumnValue(writer, facet);
            } else {
                String text = columnType == ColumnType.HEADER ? col.getHeaderText() : col.getFooterText();
                addColumnValue(writer, text == null ? "" : text);
            }
        }
        writer.write("\n");
    }

    @Override
    protected void addColumnValues(Writer writer, List<UIColumn> columns) throws IOException {
        super.addColumnValues(writer, columns.stream().filter(this::isColumnVisible).collect(Collectors.toList()));
    }

    // Same rule as in ExtendedExcelExporter: the table's client id plus the last segment of the
    // column id must not be among the hidden columns.
    private boolean isColumnVisible(UIColumn col) {
        if (table == null) {
            return true;
        }
        String[] idParts = col.getClientId().split(":");
        return !hiddenColumns.contains(table.getClientId() + ":" + idParts[idParts.length - 1]);
    }
}
