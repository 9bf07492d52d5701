package com.dalvavio.mobilecontrol.server.adminui.export;

import java.util.Iterator;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.component.html.HtmlGraphicImage;
import javax.faces.component.html.HtmlOutputLabel;
import javax.faces.component.html.HtmlPanelGroup;
import javax.faces.context.FacesContext;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.primefaces.component.api.DynamicColumn;
import org.primefaces.component.api.UIColumn;
import org.primefaces.component.celleditor.CellEditor;
import org.primefaces.component.commandlink.CommandLink;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.component.export.ExcelExporter;
import org.primefaces.component.overlaypanel.OverlayPanel;
import org.primefaces.component.tooltip.Tooltip;

/**
 * Overrides certain methods of the {@link ExcelExporter}.
 *
 *
 */
public class ExtendedExcelExporter extends ExcelExporter {

    private List<String> hiddenColumns = null;
    /**
     * Once set, each later row goes to this sheet, including any overflow sheet.
     */
    private Sheet sheetToUse = null;
    /**
     * Holds the row last created by addColumnFacets. Its values are copied to each overflow sheet.
     */
    private Row rowHeader = null;
    /**
     * Stays below the xls limit of 65536 rows per sheet. The largest row index reached is 65000,
     * which leaves room for the seven rows styleSheet shifts in.
     */
    private final static int MAXIMUM_ROWS_PER_SHEET = 65000;

    public ExtendedExcelExporter(List<String> hiddenColumns) {
        this.hiddenColumns = hiddenColumns;
    }

    /**
     * Parse certain component types to ensure pleased export
     *
     * @param component
     * @return parsed string, for example the value of a dropdown
     */
    @Override
    protected String exportValue(FacesContext context, UIComponent component) {
        if (component instanceof CellEditor) {
            // Exports what the editor displays, not its input.
            return exportValue(context, ((CellEditor) component).getFacet("output"));
        } else if (component instanceof HtmlGraphicImage) {
            // Images must carry an alt attribute, or this throws.
            return component.getAttributes().get("alt").toString();
        } else if (component instanceof HtmlPanelGroup) {
            // The first matching child decides the value, so child order matters. A tooltip counts
            // only when rendered.
            for (UIComponent comp : component.getChildren()) {
                if (comp instanceof HtmlOutputLabel) {
                    return ((HtmlOutputLabel) comp).getValue().toString();
                } else if (comp instanceof Tooltip && ((Tooltip) comp).isRendered()) {
                    return ((Tooltip) comp).getValue().toString();
                } else if (comp instanceof CommandLink) {
                    if (((CommandLink) comp).getValue() == null) {
                        return "";
                    } else {
                        return ((CommandLink) comp).getValue().toString();
                    }
                }
            }
            return "";
        } else if (component instanceof OverlayPanel) {
            // Overlay panel contents are left out of the export.
            return "";
        }

        return super.exportValue(context, component);
    }

    /**
     * Add header fields described by the ColumnType passed into method.
     * Only rendered, exportable and visible columns are added; dynamic
     * columns get their stateless model applied first.
     *
     * @param table
     * @param sheet
     * @param columnType
     */
    protected void addColumnFacets(DataTable table, Sheet sheet, ColumnType columnType) {

        int sheetRowIndex;

        // determine what row we need to create
        if (columnType.equals(ColumnType.HEADER)) {
            // The header always takes row 0, and a footer goes after the last data row.
            sheetRowIndex = 0;
        } else {
            // last row + 1
            sheetRowIndex = sheet.getLastRowNum() + 1;
        }

        // create this new row in the excel workbook
        rowHeader = sheet.createRow(sheetRowIndex);

        createWorkBook();

        for (UIColumn col : table.getColumns()) {

            // apply the current model of a dynamic column
            if (col instanceof DynamicColumn) {
                ((DynamicColumn) col).applyStatelessModel();
            }

            // Same filter as in exportCells, so header and data cells stay aligned.
            if (col.isRendered() && col.isExportable()  && isColumnVisible(table, col.getClientId())) {
                UIComponent facet = col.getFacet(columnType.facet());
                if (facet != null) {
                    addColumnValue(rowHeader, facet);
                } else {

                    String textValue;

                    switch (columnType) {
                        case HEADER:
                            textValue = col.getHeaderText();
                            break;
                        case FOOTER:
                            textValue = col.getFooterText();
                            break;
                        default:
                            textValue = "";
                            break;
                    }

                    addColumnValue(rowHeader, textValue);
                }
            }
        }
    }

    /**
     * Exports one row, supporting dynamic columns and column visibility.
     * When the current sheet has reached the row limit, a new sheet with a
     * copy of the header row is started.
     *
     * @param table
     * @param document
     */
    protected void exportCells(DataTable table, Object document) {

        Sheet sheet = (Sheet) document;

        if (sheetToUse != null) {
            sheet = sheetToUse;
        }

        // Checked before every row. At 65000 a new sheet is started and kept for the rest.
        if (sheet.getLastRowNum() >= MAXIMUM_ROWS_PER_SHEET) {

            Workbook wb = sheet.getWorkbook();

            if (wb != null) {

                Sheet tmpSheet = wb.createSheet();
                sheetToUse = tmpSheet;

                if (rowHeader != null) {
                    // create header row
                    Row tmpHeader = sheetToUse.createRow(0);

                    // Copies only the values, so every header cell must hold a string.
                    Iterator<Cell> cellIterator = rowHeader.cellIterator();

                    while (cellIterator.hasNext()) {
                        Cell cell = cellIterator.next();
                        addColumnValue(tmpHeader, cell.getStringCellValue());
                    }
                }
            }
        } else {
            sheetToUse = sheet;
        }

        int sheetRowIndex = sheetToUse.getLastRowNum();
        sheetRowIndex++; // last row + 1

        Row row = sheetToUse.createRow(sheetRowIndex);

        for (UIColumn col : table.getColumns()) {

            // apply the current model of a dynamic column
            if (col instanceof DynamicColumn) {
                ((DynamicColumn) col).applyStatelessModel();
            }

            if (col.isRendered() && col.isExportable()  && isColumnVisible(table, col.getClientId())) {
                addColumnValue(row, col.getChildren(), col);
            }
        }
    }

    /**
     * Checks if the passed column id equals one of the {@link #hiddenColumns}
     * @param id
     * @return true, if column should be exported
     */
    private boolean isColumnVisible(DataTable dataTable, String id) {
        // Compares the table's client id plus the column id's last segment, e.g. table "f:t" and
        // column "f:t:name" give "f:t:name".
        String idPrefix = dataTable.getClientId();
        String[] idParts = id.split(":");

        if (hiddenColumns.contains(idPrefix + ":" + idParts[idParts.length - 1])) {
            return false;
        }

        return true;
    }
}
