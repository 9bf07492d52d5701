/*
 * Builds downloadable reports from database views, either as an XLSX workbook or as a UTF-8 CSV
 * byte array. Both builders first pass the view name through checkAccesRestriction, so only names
 * listed in SUPPORTED_REPORTS are ever concatenated into the SQL text. Views whose names start
 * with "report_all_" are read whole and are allowed only for Customer.MTA_CUSTOMER_ID. All other
 * views are filtered by a customerid bind parameter. Each call opens its own connection from the
 * DataSource that a constructor looked up, and both outputs drop any column named exactly
 * CustomerID.
 */
package com.dalvavio.mobilecontrol.server.tools;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.IllegalObjectAccessException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.poi.POIXMLProperties;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jboss.logging.Logger;

public class ReportCreatorService {

    private static final Logger logger = Logger.getLogger(ReportCreatorService.class);

    /**
     * Exact, case-sensitive column name that both builders leave out of headers and rows; a column
     * reported with different letter case is kept.
     */
    private static final String COLUMN_NAME_CUSTOMERID = "CustomerID";
    /**
     * Separator between the fields of a CSV line; every field is also wrapped in double quotes, so
     * a comma inside a value stays part of that value.
     */
    public static final String CSV_DELIMITER = ",";
    /**
     * Formats date/time values in both outputs using a 12-hour clock ("hh"), followed by the AM/PM
     * marker and the time-zone name, in the JVM default locale and zone.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a z");
    /**
     * Turns any value into one quoted CSV field by doubling each embedded quote, so a"b becomes
     * "a""b"; a null reference would become the text null, which is why callers map null to an
     * empty string first.
     */
    private Function<Object, String> mapToStringWithParantheses = (v) -> {
        return "\""+String.valueOf(v).replace("\"", "\"\"")+"\"";
    };
    /**
     * Allow-list of the view names a report may be built from; each report appears as a
     * per-customer name and as a "report_all_" twin that reads every customer's rows.
     */
    protected static final Set<String> SUPPORTED_REPORTS = new HashSet<>(
            Arrays.asList("report_devices", "report_all_devices",
                    "report_device_details", "report_all_device_details",
                    "report_devices_per_user", "report_all_devices_per_user",
                    "report_number_of_devices_by_os_version", "report_all_number_of_devices_by_os_version",
                    "report_devices_enrolled_last_7_days", "report_all_devices_enrolled_last_7_days",
                    "report_devices_not_synchronized_last_7_days", "report_all_devices_not_synchronized_last_7_days",
                    "report_devices_checked_out_last_7_days", "report_all_devices_checked_out_last_7_days",
                    "report_devices_wiped_last_7_days", "report_all_devices_wiped_last_7_days",
                    "report_apps_all_platforms", "report_all_apps_all_platforms",
                    "report_number_of_apps_all_platforms", "report_all_number_of_apps_all_platforms",
                    "report_apps_android", "report_all_apps_android",
                    "report_apps_ios", "report_all_apps_ios",
                    "report_uploaded_apps", "report_all_uploaded_apps",
                    "report_uploaded_docs", "report_all_uploaded_docs",
                    "report_compliance_violations", "report_all_compliance_violations",
                    "report_number_of_compliance_violations", "report_all_number_of_compliance_violations",
                    "report_all_scan_results", "report_scan_results",
                    "report_all_scan_result_details", "report_scan_result_details",
                    "report_expired_device_certificates", "report_all_expired_device_certificates",
                    "report_expiring_device_certificates", "report_all_expiring_device_certificates"));

    /**
     * Set once by a constructor and asked for a fresh connection on every report call.
     */
    private DataSource dataSource;

    /**
     * Extracts the datasource with the given jndi from the given context
     *
     * @param context       the jndi context to be used for lookup
     * @param datasourceJndi the jndi to be used for lookup
     * @throws NamingException if lookup fails
     */
    public ReportCreatorService(final InitialContext context, final String datasourceJndi) throws NamingException {
        this.dataSource = (DataSource) context.lookup(datasourceJndi);
    }

    /**
     * Extracts the datasource with the given jndi. Uses Parameter as is without default prefix.
     *
     * @param datasourceJndi jndi to be used for lookup
     * @throws NamingException if lookup fails
     */
    public ReportCreatorService(final String datasourceJndi) throws NamingException {
        // A default InitialContext takes its settings from the runtime environment and JNDI
        // properties of the running server.
        final InitialContext context = new InitialContext();
        this.dataSource = (DataSource) context.lookup(datasourceJndi);
    }

    /**
     * Prefix of views read without a customer filter; it also begins with REPORT_PREFIX_ONE, so
     * any name passing this test passes that one too.
     */
    private static final String REPORT_PREFIX_MTA = "report_all_";
    private static final String REPORT_PREFIX_ONE = "report_";

    /**
     * True for report_all_apps_ios but false for report_apps_ios; a null viewName throws
     * NullPointerException.
     */
    public static boolean isMtaOnly(final String viewName) {
        return viewName.startsWith(REPORT_PREFIX_MTA);
    }


    /**
     * Lays out the sheet in this order: rows 0-3 are left empty, with the logo anchored at their
     * top-left cell. Rows 4-6 hold label/value pairs for report name, author and date, row 7 is
     * blank, row 8 holds the column headers, and data records start at row 9. Access errors are
     * thrown before the try and reach the caller unwrapped; any failure inside the try is rethrown
     * as SQLException naming the view.
     */
    public byte[] createXslxReportFromDbView(Long customerId, String viewName, String localizedReportName, String createdBy, byte[] logo)
            throws IllegalObjectAccessException, SQLException {
        // Runs before any connection is opened, so a rejected view name never reaches the
        // database.
        checkAccesRestriction(customerId, viewName);
        // Start time for the duration logged after a successful build.
        long before = System.currentTimeMillis();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Connection conn = null;
        PreparedStatement prep = null;
        ResultSet result = null;
        XSSFWorkbook wb = null;
        try {
            conn = dataSource.getConnection();
            conn.setAutoCommit(true);

            wb = new XSSFWorkbook();
// set xlsx-metadata
            POIXMLProperties xmlProps = wb.getProperties();

            POIXMLProperties.CoreProperties coreProps = xmlProps.getCoreProperties();
            // createdBy goes both into the workbook's creator metadata and into the "Generated
            // by:" row.
            coreProps.setCreator(createdBy);

// create new sheet
            XSSFSheet sheet = wb.createSheet("SMC Report");

// get logo
            int pictureIdx = wb.addPicture(logo, Workbook.PICTURE_TYPE_PNG);

// prepare fonts and style
            Font fontCaption = wb.createFont();
            fontCaption.setFontHeightInPoints((short) 14);
            fontCaption.setColor((short) 0xe);
            fontCaption.setBold(true);

            Font fontColumnHeaders = wb.createFont();
            fontColumnHeaders.setBold(true);

            CellStyle cellStyleCaption = wb.createCellStyle();
            cellStyleCaption.setFont(fontCaption);

            CellStyle cellStyleColumnNames = wb.createCellStyle();
            cellStyleColumnNames.setBorderBottom(BorderStyle.THIN);
            cellStyleColumnNames.setFont(fontColumnHeaders);
            cellStyleColumnNames.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            cellStyleColumnNames.setFillForegroundColor((short) 0x16);

            // viewName is concatenated into the statement text; only allow-listed names get here
            // because checkAccesRestriction ran first.
            if (viewName.startsWith(REPORT_PREFIX_MTA)) {
                prep = conn.prepareStatement("select * from " + viewName);
            } else {
                // The id is bound rather than concatenated; setLong unboxes customerId, so it must
                // be non-null here, otherwise the NullPointerException is wrapped as SQLException.
                prep = conn.prepareStatement("select * from " + viewName + " where customerid=?");
                prep.setLong(1, customerId);
            }

            result = prep.executeQuery();

            int rownum = 0;
            int cellsPerLine = 0;

            Row row = null;
            Cell cell = null;

            // Rows are created even when left empty so that rownum advances; together with the
            // next call this leaves rows 0-3 blank.
            row = sheet.createRow(rownum++);
            row = sheet.createRow(rownum++);
            row = sheet.createRow(rownum++);

            row = sheet.createRow(rownum++);                   // Line 4
            row = sheet.createRow(rownum++);                   // Line 5
            cell = row.createCell(0);
            cell.setCellValue("Report name:");
            cell = row.createCell(1);
            cell.setCellValue(localizedReportName);

            row = sheet.createRow(rownum++);                   // Line 6
            cell = row.createCell(0);
            cell.setCellValue("Generated by:");
            cell = row.createCell(1);
            cell.setCellValue(createdBy);

            row = sheet.createRow(rownum++);                   // Line 7
            cell = row.createCell(0);
            cell.setCellValue("Report date:");
            cell = row.createCell(1);
            // Uses Date.toString rather than sdf, so the report date is formatted differently from
            // date cells in the data.
            cell.setCellValue(String.valueOf(new Date()));

            // Column Headers

            ResultSetMetaData meta = result.getMetaData();

            row = sheet.createRow(rownum++);                   // Line 8
            // row now refers to index 8, which receives the column headers below.
            row = sheet.createRow(rownum++);                   // Line 9

            List<Integer> columnsToSkip = new ArrayList<Integer>();
            int skippedHeaders = 0;

            // Walks columns 1..N and shifts each kept header left by the number of CustomerID
            // columns seen so far. For columns (Name, CustomerID, OS): Name goes to cell 0,
            // CustomerID is recorded in columnsToSkip, and OS goes to cell 1 instead of 2, leaving
            // cellsPerLine at 2.
            for (int i = 1; i <= meta.getColumnCount(); i++) {

                if (COLUMN_NAME_CUSTOMERID.equals(meta.getColumnName(i))) {
                    columnsToSkip.add(i);
                    skippedHeaders++;
                } else {
                    cellsPerLine++;
                    cell = row.createCell(i - 1 - skippedHeaders);
                    cell.setCellStyle(cellStyleColumnNames);
                    cell.setCellValue(meta.getColumnName(i));
                }
            }

            // Print the result

            while (result.next()) {
                row = sheet.createRow(rownum++);
                // Recounted for every row with the same shifting as the headers, so each value
                // lands under its own header.
                int skippedColumns = 0;

                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    if (columnsToSkip.contains(i)) {
                        skippedColumns++;
                    } else {
                        cell = row.createCell(i - 1 - skippedColumns);

                        Object val = result.getObject(i);

                        // java.sql.Date and Timestamp extend java.util.Date, so SQL date/time
                        // values are formatted with sdf; all other values, numbers included, are
                        // written as text, and SQL NULL becomes an empty string.
                        if (val instanceof java.util.Date) {
                            cell.setCellValue(sdf.format((java.util.Date) val));
                        } else {
                            cell.setCellValue((val == null) ? "" : String.valueOf(val));
                        }
                    }
                }
            }

            // Released as soon as all rows are read; the finally block closes them again, which
            // JDBC treats as a no-op for objects already closed.
            result.close();
            prep.close();

            // Column widths

            for (int i = 0; i < cellsPerLine; i++) {
                // POI column widths are measured in 1/256 of a character, so 30 * 256 gives each
                // kept column room for about 30 characters.
                sheet.setColumnWidth(i, 30 * 256);
            }

            // Logo

            CreationHelper helper = wb.getCreationHelper();

            Drawing drawing = sheet.createDrawingPatriarch();
            ClientAnchor anchor = helper.createClientAnchor();

            anchor.setCol1(0);
            anchor.setRow1(0);

            // Only the top-left corner of the anchor is set; resize() then takes the size from the
            // image itself, and DONT_MOVE_AND_RESIZE keeps the picture fixed when cells change
            // size.
            anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);
            Picture pict = drawing.createPicture(anchor, pictureIdx);
            pict.resize();

// write result file
            wb.write(out);
            logger.info("report generation for \"" + viewName + "\" took " + (System.currentTimeMillis() - before) + " ms");
            return out.toByteArray();
        } catch (Exception e) {
            throw new SQLException("could not create report from view \"" + viewName + "\"", e);
        } finally {
            // Each resource is closed in its own try, so a failure closing one is logged and the
            // rest are still closed; the workbook is closed quietly first.
            IOUtils.closeQuietly(wb);
            try {
                if (result != null) {
                    result.close();
                }
            } catch (Exception e) {
                logger.error("could not close result set", e);
            }
            try {
                if (prep != null) {
                    prep.close();
                }
            } catch (Exception e) {
                logger.error("could not close statement", e);
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.error("could not close database connection", e);
            }

        }
    }

    /**
     * creates a <b>c</b>omma-<b>s</b>eparated <b>v</b>alue report in UTF-8 encoding
     *
     * @param localizedReportName optional, can be omitted
     * @param createdBy           optional, can be omitted
     */

    public byte[] createCsvReportFromDbView(
            final Long customerId,
            final String viewName,
            final String localizedReportName,
            final String createdBy)
            throws IllegalObjectAccessException, SQLException {
        // Same access rule as the XLSX path, but SQL errors here propagate as thrown rather than
        // being rewrapped with the view name.
        checkAccesRestriction(customerId, viewName);
        long before = System.currentTimeMillis();

        StringBuilder builder = new StringBuilder();

        // try-with-resources closes the result set, statement and connection in reverse order of
        // opening, even when an exception escapes.
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(true);

            String prepStmntSql = "select * from " + viewName;

            // The same prefix test decides both the WHERE clause and the bind below, which keeps
            // the placeholder and setLong in step; customerId must be non-null for per-customer
            // views.
            if (!viewName.startsWith(REPORT_PREFIX_MTA)) {
                prepStmntSql += " where customerid=?";
            }
            try (PreparedStatement stmt = connection.prepareStatement(prepStmntSql)) {

                if (!viewName.startsWith(REPORT_PREFIX_MTA)) {
                    stmt.setLong(1, customerId);
                }
                try (ResultSet result = stmt.executeQuery()) {
                    ResultSetMetaData meta = result.getMetaData();
                    int count = meta.getColumnCount();

                    List<String> headers = new ArrayList<>(count);
                    for (int i = 1; i <= count; i++) {
                        headers.add(meta.getColumnName(i));
                    }

                    // Header line of every column name except CustomerID, each one quoted, e.g.
                    // "Name","OS".
                    String headerString = headers.stream()
                            .filter((s) -> !COLUMN_NAME_CUSTOMERID.equals(s)) // remove column customerid
                            .map(mapToStringWithParantheses)
                            .collect(Collectors.joining(CSV_DELIMITER));

                    // Converts CustomerID headers into 0-based positions via indexOf, matching the
                    // 0-based value list built per row; for (Name, CustomerID, OS) the list is
                    // [1].
                    List<Integer> skipList = headers.stream()
                            .filter((s) -> COLUMN_NAME_CUSTOMERID.equals(s)) // remove from values too
                            .map((s) -> headers.indexOf(s))
                            .collect(Collectors.toList());
                    builder.append(headerString).append("\n");

                    while (result.next()) {
                        List<Object> values = resultToObjectList(result, count);

                        // For the example row (Pixel, 42, 13), index 1 is filtered out, null
                        // values become empty strings and dates go through sdf, giving
                        // "Pixel","13"; each line then ends with a bare \n.
                        String rowString = IntStream.range(0, values.size())
                                .filter((i) -> !skipList.contains(i)) // ignore unwanted columns
                                .mapToObj(values::get)
                                .map((s) -> (s == null) ? "" : s) // hide null
                                .map((v) -> (v instanceof java.util.Date) ? sdf.format(v) : String.valueOf(v))
                                .map(mapToStringWithParantheses)
                                .collect(Collectors.joining(CSV_DELIMITER));

                        builder.append(rowString).append("\n");
                    }
                }
            }
        }
        byte[] bytes = null;
        try {
            // UTF-8 is a charset every Java runtime must support, so the catch only satisfies the
            // checked exception declared by getBytes(String).
            bytes = builder.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SQLException("Couldn't encode csv-string to bytes", e);
        }

        // Logged only when the CSV was built; a failure above leaves the method before this line.
        logger.info("report generation for \"" + viewName + "\" took " + (System.currentTimeMillis() - before) + " ms");
        return bytes;
    }

    /**
     * Reads columns 1..count into a 0-based list, so list index i holds JDBC column i + 1.
     */
    private List<Object> resultToObjectList(ResultSet result, int count) throws SQLException {
        List<Object> values = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            values.add(result.getObject(i));
        }
        return values;
    }

    /**
     * Three checks run in order: the name must be in SUPPORTED_REPORTS, it must start with
     * "report_" or "report_all_", and a "report_all_" name passes only when customerId equals
     * Customer.MTA_CUSTOMER_ID. Any failure throws IllegalObjectAccessException naming the view.
     */
    private void checkAccesRestriction(Long customerId, String viewName) throws IllegalObjectAccessException {
        if (!SUPPORTED_REPORTS.contains(viewName)) {
            throw new IllegalObjectAccessException("report generation for view \"" + viewName + "\" not allowed");
        }
        if (!(viewName.startsWith(REPORT_PREFIX_ONE) || viewName.startsWith(REPORT_PREFIX_MTA))) {
            throw new IllegalObjectAccessException("report generation for view \"" + viewName + "\" not allowed");
        } else if (isMtaOnly(viewName) && !Customer.MTA_CUSTOMER_ID.equals(customerId)) {
            throw new IllegalObjectAccessException("report generation for view \"" + viewName + "\" not allowed for this customer");
        }

    }

}
