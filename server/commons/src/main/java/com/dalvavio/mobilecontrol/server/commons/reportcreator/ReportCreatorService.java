package com.dalvavio.mobilecontrol.server.commons.reportcreator;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.IllegalObjectAccessException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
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

import org.apache.commons.io.IOUtils;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.hssf.util.HSSFColor;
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
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jboss.logging.Logger;

/**
 * service to generate reports as XLSX or CSV documents
 *
 *
 */
public class ReportCreatorService {

    /** That's our LOGGER class*/
    private static final Logger LOGGER = Logger.getLogger(ReportCreatorService.class);

    /** prefix for all-view for mta */
    private static final String REPORT_PREFIX_MTA = "report_all_";
    /** prefix for customer specific views */
    private static final String REPORT_PREFIX_ONE = "report_";

    /** name of the customerId column */
    private static final String COLUMN_NAME_CUSTOMERID = "CustomerID";

    /**
     * Each value is also wrapped in double quotes by mapToStringWithParantheses, so values a and b
     * give "a","b".
     */
    public static final String CSV_DELIMITER = ",";

    /** datasource to get the database from */
    private DataSource dataSource;

    /** the used simple date format class */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a z");

    /**
     * Method that returns the value passed, but wrapped by parantheses.
     */
    private Function<Object, String> mapToStringWithParantheses = v -> '"' + String.valueOf(v).replace("\"", "\"\"") + '"';

    /** names of database views reports can be created from */
    protected static final Set<String> SUPPORTED_REPORTS = new HashSet<String>(Arrays.asList("report_devices", "report_all_devices",
            "report_device_details", "report_all_device_details", "report_devices_per_user", "report_all_devices_per_user",
            "report_number_of_devices_by_os_version", "report_all_number_of_devices_by_os_version", "report_devices_enrolled_last_7_days",
            "report_all_devices_enrolled_last_7_days", "report_devices_not_synchronized_last_7_days",
            "report_all_devices_not_synchronized_last_7_days", "report_devices_checked_out_last_7_days",
            "report_all_devices_checked_out_last_7_days", "report_devices_wiped_last_7_days", "report_all_devices_wiped_last_7_days",
            "report_apps_all_platforms", "report_all_apps_all_platforms", "report_number_of_apps_all_platforms",
            "report_all_number_of_apps_all_platforms", "report_apps_android", "report_all_apps_android", "report_apps_ios",
            "report_all_apps_ios", "report_uploaded_apps", "report_all_uploaded_apps", "report_uploaded_docs", "report_all_uploaded_docs",
            "report_compliance_violations", "report_all_compliance_violations", "report_number_of_compliance_violations",
            "report_all_number_of_compliance_violations", "report_all_scan_results", "report_scan_results", "report_all_scan_result_details",
            "report_scan_result_details", "report_expired_device_certificates", "report_all_expired_device_certificates",
            "report_expiring_device_certificates", "report_all_expiring_device_certificates"));

    /**
     * construct instance, look up database
     *
     * @param context
     *            initial context to lookup datasource in
     * @param coreDatasourceJndiName
     *            name of the datasource
     * @throws NamingException
     *             thrown, if datasource cannot be looked up
     */
    public ReportCreatorService(InitialContext context, String coreDatasourceJndiName) throws NamingException {
        // The data source is resolved once at construction, so a bad JNDI name fails here and not
        // at report time.
        this.dataSource = (DataSource) context.lookup(coreDatasourceJndiName);
    }

    /**
     * construct instance, look up database, using internal new initial context
     *
     * @param coreDatasourceJndiName
     *            name of the datasource
     * @throws NamingException
     *             thrown, if datasource cannot be looked up
     */
    public ReportCreatorService(String coreDatasourceJndiName) throws NamingException {
        // This uses a default InitialContext built from the environment.
        InitialContext context = new InitialContext();
        this.dataSource = (DataSource) context.lookup(coreDatasourceJndiName);
    }

    /**
     * in MTA mode, only .../all.../-views may be used, in ULI modes only specific views
     *
     * @param viewName
     *            name of the view
     * @return true, if only MTA customer is allowed to use that view
     */
    public static boolean isMtaOnly(String viewName) {
        // This is a case-sensitive prefix test: "report_all_devices" is MTA-only, "report_devices"
        // is not.
        return viewName.startsWith(REPORT_PREFIX_MTA);
    }

    /**
     * creates a report from a given view and returns that as byte array of an XSLX document
     *
     * @param customerId
     *            ID of the customer to create a report for
     * @param viewName
     *            name of the view
     * @param localizedReportName
     *            localized report name
     * @param createdBy
     *            admin user the report was created by
     * @param logo
     *            the logo-byte-content
     * @throws IllegalObjectAccessException
     *             thrown, if data access for given view not allowed (by MTA or ULI)
     * @throws SQLException
     *             thrown, if database access was not possible
     * @return the report as byte array
     */
    public byte[] createXslxReportFromDbView(Long customerId, String viewName, String localizedReportName, String createdBy, byte[] logo)
            throws IllegalObjectAccessException, SQLException {
        // This runs before any connection is opened, so a rejected view raises
        // IllegalObjectAccessException directly instead of being wrapped as SQLException below.
        this.checkAccesRestriction(customerId, viewName);

        long before = System.currentTimeMillis();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet result = null;

        XSSFWorkbook wb = null;

        try {
            connection = dataSource.getConnection();
            connection.setAutoCommit(true);

            // create new excel document
            wb = new XSSFWorkbook();

            POIXMLProperties xmlProps = wb.getProperties();
            POIXMLProperties.CoreProperties coreProps = xmlProps.getCoreProperties();
            coreProps.setCreator(createdBy);

            XSSFSheet sheet = wb.createSheet("SMC Report");

            // The logo bytes must be PNG, the type declared here.
            int pictureIdx = wb.addPicture(logo, Workbook.PICTURE_TYPE_PNG);

            Font fontCaption = wb.createFont();
            fontCaption.setFontHeightInPoints((short) 14);
            fontCaption.setColor(HSSFColor.PINK.index);
            fontCaption.setBold(true);

            Font fontColumnHeaders = wb.createFont();
            fontColumnHeaders.setBold(true);

            CellStyle cellStyleCaption = wb.createCellStyle();
            cellStyleCaption.setFont(fontCaption);

            CellStyle cellStyleColumnNames = wb.createCellStyle();
            cellStyleColumnNames.setBorderBottom(BorderStyle.THIN);
            cellStyleColumnNames.setFont(fontColumnHeaders);
            cellStyleColumnNames.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            cellStyleColumnNames.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);

            // select data from view
            if (viewName.startsWith(REPORT_PREFIX_MTA)) {
                // The view name is concatenated into the SQL text, which relies on
                // checkAccesRestriction having limited it to SUPPORTED_REPORTS. report_all_ views
                // are read across all customers, and only the MTA customer passes the check for
                // them.
                stmt = connection.prepareStatement("select * from " + viewName);
            } else {
                stmt = connection.prepareStatement("select * from " + viewName + " where customerid=?");
                // A null customerId fails unboxing here, and the catch below rethrows that as
                // SQLException.
                stmt.setLong(1, customerId);
            }

            result = stmt.executeQuery();

            int rownum = 0;
            int cellsPerLine = 0;

            Row row = null;
            Cell cell = null;

            // Rows 0 to 3 stay empty, and the logo anchored at row 0, column 0 is drawn over them.
            row = sheet.createRow(rownum++);

            row = sheet.createRow(rownum++);

            row = sheet.createRow(rownum++);

            row = sheet.createRow(rownum++);

            // Metadata fills rows 4 to 6, row 7 stays blank and row 8 holds the column headers, so
            // data starts at row 9.
            row = sheet.createRow(rownum++);
            cell = row.createCell(0);
            cell.setCellValue("Report name:");
            cell = row.createCell(1);
            cell.setCellValue(localizedReportName);

            row = sheet.createRow(rownum++);
            cell = row.createCell(0);
            cell.setCellValue("Generated by:");
            cell = row.createCell(1);
            cell.setCellValue(createdBy);

            row = sheet.createRow(rownum++);
            cell = row.createCell(0);
            cell.setCellValue("Report date:");
            cell = row.createCell(1);
            // This uses Date.toString, not sdf, so the stamp is formatted differently from date
            // cells in the data.
            cell.setCellValue(String.valueOf(new Date()));

            ResultSetMetaData meta = result.getMetaData();

            row = sheet.createRow(rownum++);

            row = sheet.createRow(rownum++);

            List<Integer> columnsToSkip = new ArrayList<>();
            int skippedHeaders = 0;
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // CustomerID columns are left out of the sheet; columnsToSkip keeps their 1-based
                // JDBC indexes for the data loop.
                if (COLUMN_NAME_CUSTOMERID.equals(meta.getColumnName(i))) {
                    columnsToSkip.add(i);
                    skippedHeaders++;
                } else {
                    cellsPerLine++;
                    // Later columns shift left past skipped ones. Example: Name(1), CustomerID(2),
                    // OS(3) puts Name in cell 0 and OS in cell 3-1-1=1.
                    cell = row.createCell(i - 1 - skippedHeaders);
                    cell.setCellStyle(cellStyleColumnNames);
                    cell.setCellValue(meta.getColumnName(i));
                }
            }

            while (result.next()) {
                row = sheet.createRow(rownum++);
                int skippedColumns = 0;
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // This must skip exactly the columns the header loop skipped, or values fall
                    // under the wrong headers.
                    if (columnsToSkip.contains(i)) {
                        skippedColumns++;
                    } else {
                        cell = row.createCell(i - 1 - skippedColumns);
                        Object val = result.getObject(i);
                        // java.sql.Timestamp and java.sql.Date extend java.util.Date, so database
                        // dates take this branch and are written as text with the 12-hour pattern
                        // of sdf.
                        if (val instanceof Date) {
                            cell.setCellValue(sdf.format((Date) val));
                        } else {
                            // Null becomes an empty string, and every cell is written as text,
                            // numbers included.
                            cell.setCellValue((val == null ? "" : String.valueOf(val)));
                        }
                    }
                }
            }

            // Closing here and again in finally is harmless, since JDBC close on an already closed
            // object has no effect.
            result.close();
            stmt.close();

            for (int i = 0; i < cellsPerLine; i++) {
                // Width is in 1/256 of a character, so 30 * 256 gives about 30 characters; only
                // the visible columns are widened.
                sheet.setColumnWidth(i, 30 * 256);
            }

            CreationHelper helper = wb.getCreationHelper();

            // Create the drawing patriarch. This is the top level container for all shapes.
            Drawing drawing = sheet.createDrawingPatriarch();

            // add a picture shape
            ClientAnchor anchor = helper.createClientAnchor();
            // set top-left corner of the picture,
            // subsequent call of Picture#resize() will operate relative to it
            anchor.setCol1(0);
            anchor.setRow1(0);
            // The logo keeps its position and size when rows or columns are resized.
            anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);
            Picture pict = drawing.createPicture(anchor, pictureIdx);

            // auto-size picture relative to its top-left corner
            pict.resize();

            // store workbook content
            wb.write(out);

            LOGGER.info("report generation for \"" + viewName + "\" took " + (System.currentTimeMillis() - before) + " ms");

            return out.toByteArray();
        } catch (Exception e) {
            // Any failure, including POI and I/O errors while writing, reaches callers as
            // SQLException with the cause attached.
            throw new SQLException("could not create report from view \"" + viewName + "\"", e);
        } finally {
            // Each resource is closed on its own so that one failing close does not leave the
            // others open.
            IOUtils.closeQuietly(wb);
            try {
                if (result != null) {
                    result.close();
                }
            } catch (Exception e) {
                LOGGER.error("could not close result set", e);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                LOGGER.error("could not close statement", e);
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                LOGGER.error("could not close database connection", e);
            }
        }
    }

    /**
     * creates a report from a given view and returns that as byte array of a CSV document
     *
     * @param customerId
     *            ID of the customer to create a report for
     * @param viewName
     *            name of the view
     * @param localizedReportName
     *            localized report name
     * @param createdBy
     *            admin user the report was created by
     * @throws IllegalObjectAccessException
     *             thrown, if data access for given view not allowed (by MTA or ULI)
     * @throws SQLException
     *             thrown, if database access was not possible
     * @return the report as byte array
     */
    public byte[] createCsvReportFromDbView(Long customerId, String viewName, String localizedReportName, String createdBy)
            throws IllegalObjectAccessException, SQLException {
        this.checkAccesRestriction(customerId, viewName);

        long before = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder();

        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(true);

            // As in the XLSX path, the view name goes into the SQL text, and only views without
            // the report_all_ prefix are filtered by customer.
            String prepStmntSql = "select * from " + viewName;
            if (!viewName.startsWith(REPORT_PREFIX_MTA)) {
                prepStmntSql += " where customerid=?";
            }
            try (PreparedStatement stmt = connection.prepareStatement(prepStmntSql)) {
                if (!viewName.startsWith(REPORT_PREFIX_MTA)) {
                    // A null customerId throws NullPointerException here, and this method does not
                    // convert it to SQLException.
                    stmt.setLong(1, customerId);
                }
                try (ResultSet result = stmt.executeQuery()) {
                    ResultSetMetaData meta = result.getMetaData();
                    int count = meta.getColumnCount();
                    List<String> headers = new ArrayList<>(count);
                    for (int i = 1; i <= count; i++) {
                        headers.add(meta.getColumnName(i));
                    }
                    // Headers are filtered by name, while row values below are filtered by
                    // position; both drop CustomerID.
                    String headerString = headers.stream().filter(s -> !COLUMN_NAME_CUSTOMERID.equals(s)).map(mapToStringWithParantheses)
                            .collect(Collectors.joining(CSV_DELIMITER));

                    // Positions are 0-based to match the values list, unlike columnsToSkip in the
                    // XLSX path. Example: headers [CustomerID, Name, OS] give skipList [0].
                    List<Integer> skipList = headers.stream().filter(s -> COLUMN_NAME_CUSTOMERID.equals(s)).map(s -> headers.indexOf(s))
                            .collect(Collectors.toList());

                    builder.append(headerString).append("\n");

                    while (result.next()) {
                        List<Object> values = this.resultToObjectList(result, count);

                        // skip by column position, not by value, so equal values in other columns are kept
                        String rowString = IntStream.range(0, values.size()).filter(i -> !skipList.contains(i)).mapToObj(values::get)
                                .map(s -> s == null ? "" : s)
                                .map(v -> {
                                    // Nulls were already turned into empty strings, and dates use
                                    // sdf so they match the XLSX output.
                                    return v instanceof Date ? sdf.format(v) : String.valueOf(v);
                                }).map(mapToStringWithParantheses).collect(Collectors.joining(CSV_DELIMITER));

                        // Lines end with \n only.
                        builder.append(rowString).append("\n");
                    }
                }
            }
        }
        // The text is encoded as UTF-8 with no byte order mark.
        byte[] bytes = builder.toString().getBytes(StandardCharsets.UTF_8);

        LOGGER.info("report generation for \"" + viewName + "\" took " + (System.currentTimeMillis() - before) + " ms");

        return bytes;
    }

    /**
     * retrieves all values from a result set resultSet and puts it into an object list
     *
     * @param result
     *            the result set
     * @param count
     *            number of columns in result set
     * @throws SQLException
     *             thrown, if there is a database error
     * @return the list of objects holding each row of that resultSet
     */
    private List<Object> resultToObjectList(ResultSet result, int count) throws SQLException {
        List<Object> values = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            values.add(result.getObject(i));
        }
        return values;
    }

    /**
     * checks, that the report for viewName may be created based on a view
     *
     * @param customerId
     *            ID of the customer
     * @param viewName
     *            name of the view
     * @throws IllegalObjectAccessException
     *             thrown, if not allowed to create a report based on that view
     */
    private void checkAccesRestriction(Long customerId, String viewName) throws IllegalObjectAccessException {
        // This list is what keeps arbitrary names out of the SELECT statements built from
        // viewName.
        if (!SUPPORTED_REPORTS.contains(viewName)) {
            throw new IllegalObjectAccessException("report generation for view \"" + viewName + "\" not allowed");
        }

        if (!viewName.startsWith(REPORT_PREFIX_ONE) && !viewName.startsWith(REPORT_PREFIX_MTA)) {
            throw new IllegalObjectAccessException("report generation for view \"" + viewName + "\" not allowed");
        }

        // MTA single user has access to all reports, ULI only to reports for specific devices
        if (isMtaOnly(viewName) && !Customer.MTA_CUSTOMER_ID.equals(customerId)) {
            // The MTA customer may also use report_ views, which are then filtered by its own ID.
            throw new IllegalObjectAccessException("report generation for view \"" + viewName + "\" not allowed for this customer");
        }
    }
}
