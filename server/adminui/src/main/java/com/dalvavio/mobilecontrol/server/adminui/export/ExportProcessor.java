/*
 * Exports a PrimeFaces DataTable from the current view as an xls or csv download and leaves out
 * the columns the logged-in user has hidden. exportData loads those hidden column ids from the
 * user's settings and hands them to the chosen exporter. It can also pass a named method of this
 * bean, such as postProcessXLS, as an EL post processor. That method reads sheetName, which
 * exportData sets before the export, and relies on the bean being request-scoped so that EL
 * resolves to this same instance. styleSheet then renames each sheet, colours the header row and
 * pushes the table down to make room for the export details and a logo.
 */
package com.dalvavio.mobilecontrol.server.adminui.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.adminui.user.ColumnTogglerBean;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserService;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.el.ExpressionFactory;
import javax.el.MethodExpression;
import javax.enterprise.context.RequestScoped;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Picture;
import org.jboss.logging.Logger;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.component.export.Exporter;

/**
 * Implements an Exporter which includes logo and information data of the
 * exporting user
 *
 */
@RequestScoped
@Named(value = "exportProcessor")
public class ExportProcessor {

    /**
     * Default name only; exportData replaces it with the cleaned filename before any post
     * processor reads it.
     */
    private String sheetName = "SMC Report";

    @Inject
    private Logger logger;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private CommonResourceProvider commonResourceProvider;
    @Inject
    private MdmUserService mdmUserService;


    private MdmUser user;

    /**
     * Client ids of columns to leave out; the exporters compare each entry with the table client
     * id plus the last segment of a column id.
     */
    private List<String> hiddenColumns = new ArrayList<>();

    /**
     * Exports a DataTable to xls- or CSV-file. Takes a bunch of parameters
     *
     * @param type Which exporter to use
     * @param formId
     * @param tableId
     * @param filename
     * @param pageOnly
     * @param postProcessor The name of the function to be used as a post processor for xls files
     * @throws IOException
     */
    public void exportData(String type, String formId, String tableId, String filename, Boolean pageOnly, String postProcessor) throws IOException {

        logger.debug("exportData()");

        try {
            // If the session user no longer exists, nothing is exported: an error message is
            // queued, navigation goes to the index page and the session is invalidated.
            user = mdmUserService.get(sessionInfo.getUserId());
        } catch (ObjectNotFoundException e) {
            logger.error("could not find user with the id " + sessionInfo.getUserId(), e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/index.xhtml");
            FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
            return;
        }

        // Expected to hold a JSON array of strings.
        String json = user.getPropertyValue("gui_hidden_table_columns");

        if (json == null || json.isEmpty()) {
            hiddenColumns = new ArrayList<>();
            // The defaults are copied into a fresh list, so the shared default list is never
            // changed by this bean.
            hiddenColumns.addAll(ColumnTogglerBean.defaultHiddenColumnList);
        } else {
            ObjectMapper mapper = new ObjectMapper();
            try {
                List<String> tmp = Arrays.asList(mapper.readValue(json, String[].class));
                hiddenColumns.addAll(tmp);
                tmp = null;
            } catch (Exception e) {
                logger.error("could not read hidden columns from json", e);
                // Unreadable JSON leaves no column hidden, so every exportable column is exported.
                hiddenColumns = new ArrayList<>();
            }
        }

        FacesContext context = FacesContext.getCurrentInstance();
        UIViewRoot viewRoot = context.getViewRoot();

        String postProcessorToUse = null;
        DataTable table;

        // The table is searched relative to the form, so tableId must not be a full client id; the
        // cast assumes the component is a DataTable.
        UIComponent component = viewRoot.findComponent(formId).findComponent(tableId);
        table = (DataTable) component;

        Exporter exporter = null;
        ExpressionFactory factory = null;
        MethodExpression postProcessMe = null;

        // An empty string or the literal text "null" both mean that no post processor is used.
        if (postProcessor != null && !postProcessor.isEmpty() && !"null".equals(postProcessor)) {
            // Only a bare identifier is allowed into the expression, so it can only name a member
            // of this bean; for example, "postProcessXLS" becomes
            // "#{exportProcessor.postProcessXLS}". Any other name ends the request with only a
            // warning logged.
            if (!isMethodName(postProcessor)) {
                logger.warn("unrecognized post processor \"" + postProcessor + "\" has been requested");
                return;
            }
            postProcessorToUse = "#{exportProcessor." + postProcessor + "}";

            factory = context.getApplication().getExpressionFactory();
            // The expression is built to take exactly one Object argument, which matches
            // postProcessXLS(Object).
            postProcessMe = factory.createMethodExpression(context.getELContext(), postProcessorToUse, null, new Class[]{Object.class});
        }

        Object exporterToUse;

        // The type comparison ignores case; any type other than xls or csv ends the request
        // without writing a response.
        if ("xls".equalsIgnoreCase(type)) {
            exporterToUse = new ExtendedExcelExporter(hiddenColumns);
        } else if ("csv".equalsIgnoreCase(type)) {
            exporterToUse = new ExtendedCSVExporter(hiddenColumns);
        } else {
            logger.warn("unrecognized exporter type \"" + type + "\" has been requested");
            return;
        }

        // Removes every punctuation character except '-' and '_' but keeps spaces, so "Devices
        // (all)." becomes "Devices all".
        filename = filename.replaceAll("[\\p{Punct}&&[^-_]]", ""); // exclude punctuation except - or _

        // The sheet name gets the cleaned filename without the timestamp; styleSheet adds a
        // 1-based index to it.
        sheetName = filename;
        // The timestamp goes down to the second, so two exports of the same table within one
        // second get the same name.
        String dateString = "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new java.util.Date()); // for uniqueness ...
        String filenameWithDate = filename.concat(dateString);

        ((Exporter) exporterToUse).export(context, table, filenameWithDate, pageOnly, false, "UTF-8", null, postProcessMe, null);

        // Marks the response as complete so JSF does not render the page over the file that the
        // exporter has written.
        context.responseComplete();
    }

    /**
     * Requires a non-empty name, which the caller already checks: the first character must be able
     * to start a Java identifier and the rest must be identifier characters, so "a.b" or "x()" are
     * rejected.
     */
    private static boolean isMethodName(String name) {
        if (!Character.isJavaIdentifierStart(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Sets the Excel Sheet names according to the given sheetName variable
     * plus an index number and styles the workbook by calling styleSheet()
     *
     * @param document object, actually a HSSFWorkbook
     */
    public void postProcessXLS(Object document) {

        HSSFWorkbook wb = (HSSFWorkbook) document;

        // Covers every sheet, including the extra ones the Excel exporter starts after its row
        // limit.
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            // set sheet name
            styleSheet(i, wb.getSheetAt(i));
        }
    }

    /**
     * Adds the product logo to the upper left corner of the Excel sheet,
     * indicates who and when this export has been generated and makes some
     * simple styling.
     *
     * @param index
     * @param sheet
     */
    public void styleSheet(int index, HSSFSheet sheet) {

        HSSFWorkbook wb = sheet.getWorkbook();
        // With the filename "Devices", the first two sheets become "Devices_1" and "Devices_2".
        wb.setSheetName(index, sheetName + "_" + (index + 1));

        // find out how many columns are in
        // this worksheet
        int numberOfColumns = sheet.getRow(sheet.getFirstRowNum()).getLastCellNum();

        int pictureIdx = -1;
        try {
            // If the logo cannot be loaded, pictureIdx stays at -1 and the picture step at the end
            // is skipped.
            pictureIdx = wb.addPicture(commonResourceProvider.getResourceAsBytes("images", "product_logo_export.png"), HSSFWorkbook.PICTURE_TYPE_PNG);
        } catch (Exception e) {
            logger.warn("could not load product logo from resources", e);
        }

        Font fontColumnHeaders = wb.createFont();
        fontColumnHeaders.setBold(true);

        CellStyle cellStyleColumnNames = wb.createCellStyle();
        cellStyleColumnNames.setBorderBottom(BorderStyle.THIN);
        cellStyleColumnNames.setFont(fontColumnHeaders);
        cellStyleColumnNames.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyleColumnNames.setFillForegroundColor((short) 22);

        HSSFRow headerRow = sheet.getRow(sheet.getFirstRowNum());

        // apply style to cells within the header row
        for (int i = 0; i < headerRow.getLastCellNum(); i++) {
            // Assumes every header cell up to the last one exists; a gap would throw.
            headerRow.getCell(i).setCellStyle(cellStyleColumnNames);
        }

        // shift all rows down by 7
        sheet.shiftRows(sheet.getFirstRowNum(), sheet.getLastRowNum(), 7);

        // create two rows with information about the generated excel sheet
        int rownum = 4;

        // After the shift by 7, the first table row starts at least 7 rows lower, so rows 4 and 5
        // hold the export details, rows 0 to 3 are left for the logo and row 6 stays empty as a
        // spacer.
        HSSFRow row = sheet.createRow(rownum++);
        HSSFCell cell = row.createCell(0);
        cell.setCellValue("Generated by:");
        cell = row.createCell(1);
        cell.setCellValue(sessionInfo.getUserName());

        row = sheet.createRow(rownum++);
        cell = row.createCell(0);
        cell.setCellValue("Report date:");
        cell = row.createCell(1);
        // Uses Date.toString, so the text depends on the server's default time zone.
        cell.setCellValue(String.valueOf(new Date()));

        // set each column width to 30 characters (units of 1/256 character)
        for (int i = 0; i < numberOfColumns; i++) {
            sheet.setColumnWidth(i, 7680);
        }

        CreationHelper helper = wb.getCreationHelper();
        Drawing drawing = sheet.createDrawingPatriarch();

        ClientAnchor anchor = helper.createClientAnchor();
        anchor.setCol1(0);
        anchor.setRow1(0);
        // Anchored at cell A1; the anchor type keeps the picture fixed when columns or rows are
        // resized.
        anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);

        if (pictureIdx >= 0) {
            Picture pict = drawing.createPicture(anchor, pictureIdx);
            // Resizes the picture to its natural size, measured from the anchor's top-left cell.
            pict.resize();
        }
    }
}
