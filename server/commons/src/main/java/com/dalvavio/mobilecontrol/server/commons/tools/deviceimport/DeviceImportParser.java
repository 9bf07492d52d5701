package com.dalvavio.mobilecontrol.server.commons.tools.deviceimport;

import com.dalvavio.mobilecontrol.server.tools.deviceimport.DeviceImportEntry;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.tools.UnicodeReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.logging.Logger;

/**
 * Turns semicolon-separated import data into one entry per line after the header. Rejected lines
 * stay in the list with their error code.
 */
public class DeviceImportParser {
    /** Logger */
    private static final Logger LOGGER = Logger.getLogger(DeviceImportParser.class);
    /** regex pattern to parse one line */
    private static final String CSV_PATTERN = "\"([^\"]+?)\";?|([^;]+);?|;";

    /**
     * compiled regular expression to parse a single line
     */
    private static Pattern csvRE = Pattern.compile(CSV_PATTERN);

    /** expected token count, if usermanagement mode != none */
    private static final int TOKEN_COUNT = 8;

    /** token count, if usermanagement mode == none */
    private static final int TOKEN_COUNT_NONE = 7;

    // array offsets
    private static final int TOKEN_NAME = 0;
    private static final int TOKEN_DESCRIPTION = 1;
    private static final int TOKEN_PLATFORM = 2;
    private static final int TOKEN_GROUP = 3;
    private static final int TOKEN_PHONENUMBER = 4;
    private static final int TOKEN_EMAIL = 5;
    private static final int TOKEN_OWNER = 6;
    private static final int TOKEN_USER = 7;

    /**
     * parses a CSV file with devices and returns a list of the parsed entries,
     * one per data line
     * 
     * @param data
     *            UTF-8 encoded CSV data (with header)
     * @param usermanagementmode
     *            current user management mode (none = user ignored)
     * @return list of parsed entries, each carrying its error code
     * @throws Exception
     *             on I/O error
     */
    public List<DeviceImportEntry> parseImport(byte[] data, String usermanagementmode) throws Exception {
        LOGGER.info("starting parser for user import");

        List<DeviceImportEntry> deviceList = new ArrayList<DeviceImportEntry>();

        // The first line is always skipped as the header. Empty data yields an empty list.
        try (BufferedReader br = new BufferedReader(new UnicodeReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8.name()))) {
            // skip header
            br.readLine();

            // Counts the header as line 1, so the first data line becomes entry 2 and entries
            // match file line numbers.
            int lineCnt = 1;
            String dataSet;
            while ((dataSet = br.readLine()) != null) {
                // The entry is listed before validation so every data line appears in the result.
                // Only a line that passes all checks ends up OK.
                DeviceImportEntry entry = new DeviceImportEntry(++lineCnt);
                deviceList.add(entry);
                entry.setErrorCode(DeviceImportErrorCodes.UNKNOWN_ERROR);

                // A blank line gives 0 tokens. Mode none needs exactly 7 tokens and the other
                // modes need 8.
                String[] tokens = tokenize(dataSet);

                // token count is invalid (check depending on user management
                // mode)
                if (CustomerUtils.isNotUserManagementModeNone(usermanagementmode) && tokens.length != TOKEN_COUNT) {
                    LOGGER.warn("skipping line " + lineCnt + ", does not have the correct token count (expected " + TOKEN_COUNT + ", found " + tokens.length + ")");
                    entry.setErrorCode(DeviceImportErrorCodes.TOKEN_COUNT_INVALID);
                    continue;
                } else if (CustomerUtils.isUserManagementModeNone(usermanagementmode) && tokens.length != TOKEN_COUNT_NONE) {
                    LOGGER.warn("skipping line " + lineCnt + ", does not have the correct token count (expected " + TOKEN_COUNT_NONE + ", found " + tokens.length + ")");
                    entry.setErrorCode(DeviceImportErrorCodes.TOKEN_COUNT_INVALID);
                    continue;
                }

                entry.setName(tokens[TOKEN_NAME]);
                entry.setDescription(tokens[TOKEN_DESCRIPTION]);
                // lower cased platform
                entry.setPlatform(tokens[TOKEN_PLATFORM].toLowerCase());
                entry.setGroup(tokens[TOKEN_GROUP]);
                entry.setPhonenumber(tokens[TOKEN_PHONENUMBER]);
                entry.setEmail(tokens[TOKEN_EMAIL]);
                // lower cased ownership
                entry.setDeviceowner(tokens[TOKEN_OWNER].toLowerCase());

                // Under mode none only 7-token lines get this far, so TOKEN_USER is read only in
                // the other modes.
                if (CustomerUtils.isNotUserManagementModeNone(usermanagementmode)) {
                    entry.setUser(tokens[TOKEN_USER]);
                } else {
                    // ignore user completely (even if present in file)
                    entry.setUser(null);
                }

                entry.setErrorCode(DeviceImportErrorCodes.OK);
            }

            LOGGER.info("parsed " + deviceList.size() + " internal user entries");
        } catch (IOException e) {
            throw new Exception("could not read import data", e);
        }

        return deviceList;
    }

    /**
     * Extracts tokens in a single line
     * 
     * @param line
     *            one CSV line
     * @return array with parsed (and unquoted tokens) 0 length array if no
     *         tokens left
     */
    private String[] tokenize(String line) {
        List<String> ret = new ArrayList<String>();
        Matcher m;
        String token;

        // the algorithm doesn't find the last token, if it is empty
        if (line.endsWith(";")) {
            // On its own, a;b; matches "a;" and "b;" and gives 2 tokens. With the extra ";", a;b;;
            // adds a bare ";" for the empty third field.
            line = line + ";";
        }

        // Each match is one field: a quoted non-empty value, an unquoted run without ";", or a
        // bare ";". For example, a;"x;y";;b gives a, x;y, an empty field and b.
        m = csvRE.matcher(line);
        while (m.find()) {
            token = m.group();

            if (token == null)
                break;

            // cut off trailing ; (if any)
            if (token.endsWith(";")) {
                token = token.substring(0, token.length() - 1);
            }

            // remove surrounding "
            if (token.startsWith("\"")) {
                // This runs after the trailing ";" is cut, so the last character removed is the
                // closing quote.
                token = token.substring(1, token.length() - 1);
            }

            // trim surrounding whitespace
            token = token.trim();

            ret.add(token);
        }

        return ret.toArray(new String[ret.size()]);
    }
}
