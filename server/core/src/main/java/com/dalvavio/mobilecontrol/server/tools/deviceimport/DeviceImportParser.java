package com.dalvavio.mobilecontrol.server.tools.deviceimport;

import com.dalvavio.mobilecontrol.server.tools.UnicodeReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.logging.Logger;

/**
 * Parser class for CSV formatted Device import data.
 * The expected CSV format should follow this structure:
 * "devicename"; "description"; "platform"; "group"; "phonenumber"; "email"; "deviceowner"; "user"
 * The "user" column is only expected for the internal and external user management modes.
 *
 * Values must be STRICTLY encoded in UTF-8!!!
 * The parser utilizes the UnicodeReader to cope with BOMs
 */
public class DeviceImportParser {

    private static final Logger logger = Logger
            .getLogger(DeviceImportParser.class);

    // regex pattern used for parsing
    private static final String CSV_PATTERN = "\"([^\"]+?)\";?|([^;]+);?|;";

    // compiled pattern
    private static Pattern csvRE = Pattern.compile(CSV_PATTERN);

    // internal charset used to read file
    private static final String CHARSET = "UTF-8";

    // expected amount of tokens in one line
    private static final int TOKEN_COUNT = 8;

    // expected amount of tokens in one line without a user management mode
    private static final int TOKEN_COUNT_NONE = 7;

    // index of values in array
    private static final int TOKEN_NAME = 0;
    private static final int TOKEN_DESCRIPTION = 1;
    private static final int TOKEN_PLATFORM = 2;
    private static final int TOKEN_GROUP = 3;
    private static final int TOKEN_PHONENUMBER = 4;
    private static final int TOKEN_EMAIL = 5;
    private static final int TOKEN_OWNER = 6;
    private static final int TOKEN_USER = 7;

    /**
     * reads file and parses it's contents
     *
     * @return List of DeviceImportEntries
     */
    public List<DeviceImportEntry> parseImport(byte[] content, String usermanagementmode) throws Exception {

        logger.info("starting parser for user import");

        List<DeviceImportEntry> entries = new ArrayList<>();

        BufferedReader reader = null;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(content);

            reader = new BufferedReader(new UnicodeReader(bais, CHARSET));
            // The header is skipped without being checked, and columns are taken only by position.
            // On empty content this returns null and the result is an empty list.
            reader.readLine(); // skip header row

            String dataSet;
            // Starts at 1 for the header, so the first data line is reported as line 2, as in the
            // file.
            int lineCnt = 1;

            // iterate over all lines in file
            while ((dataSet = reader.readLine()) != null) { // line is null if end of file is reached
                lineCnt++;

                DeviceImportEntry entry = new DeviceImportEntry(lineCnt);

                // Added before validation, so every data line, including blank or rejected ones,
                // is returned with its line number.
                entries.add(entry);

                // -1 means not yet parsed, -2 means a wrong token count and 0 means success.
                entry.setErrorCode(-1);

                String[] tokens = tokenize(dataSet);

                // Only the internal and external modes carry the user column. Any other mode, null
                // included, expects 7 tokens.
                if ("internal".equals(usermanagementmode) || "external".equals(usermanagementmode)) {
                    // number of tokens found in line must match tokens expected
                    if (tokens.length != TOKEN_COUNT) {
                        logger.warn("skipping line " + lineCnt
                                + ", does not have the correct token count (expected " + TOKEN_COUNT
                                + ", found " + tokens.length + ")");

                        entry.setErrorCode(-2);
                        continue;
                    }
                } else if (tokens.length != TOKEN_COUNT_NONE) {
                    logger.warn("skipping line " + lineCnt
                            + ", does not have the correct token count (expected " + TOKEN_COUNT_NONE
                            + ", found " + tokens.length + ")");

                    entry.setErrorCode(-2);
                    continue;
                }

                entry.setName(tokens[TOKEN_NAME]);
                entry.setDescription(tokens[TOKEN_DESCRIPTION]);
                // Platform and device owner are lowercased, while the other fields keep their
                // case.
                entry.setPlatform(tokens[TOKEN_PLATFORM].toLowerCase());
                entry.setGroup(tokens[TOKEN_GROUP]);
                entry.setPhonenumber(tokens[TOKEN_PHONENUMBER]);
                entry.setEmail(tokens[TOKEN_EMAIL]);
                entry.setDeviceowner(tokens[TOKEN_OWNER].toLowerCase());
                if ("internal".equals(usermanagementmode) || "external".equals(usermanagementmode)) {
                    entry.setUser(tokens[TOKEN_USER]);
                } else {
                    entry.setUser(null);
                }

                entry.setErrorCode(0);
            }

            logger.info("parsed " + entries.size() + " internal user entries");
        } catch (IOException e) {
            throw new Exception("could not read import data", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                // A close failure is only logged, so the parsed entries are still returned.
                logger.warn("could not close BufferedReader", e);
            }
        }

        return entries;
    }

    /**
     * Tokenizes a line
     */
    private String[] tokenize(String line) {
        ArrayList<String> list = new ArrayList<>();

        // since the regex will not match an empty last token, we append a ; if line ends with one
        if (line.endsWith(";")) {
            // For example, a;b; alone yields only a and b. As a;b;; the last lone ; adds the empty
            // third field.
            line = line + ";";
        }

        // compile into a java matcher
        Matcher m = csvRE.matcher(line);

        // Each find takes one field: a quoted value of at least one character, an unquoted run up
        // to the next ;, or a lone ; for an empty field. For example, a;;b gives a, an empty
        // field, then b.
        while (m.find()) {
            String match = m.group();

            if (match == null) {
                break;
            }

            // strip the separator; attributes are sometimes quoted with " so we have to remove quotes
            if (match.endsWith(";")) {
                match = match.substring(0, match.length() - 1);
            }

            if (match.startsWith("\"")) {
                // An empty quoted value "" misses the quoted alternative and arrives here through
                // the unquoted one, which leaves an empty string.
                match = match.substring(1, match.length() - 1);
            }

            // Trimming runs after quote removal, so spaces inside the quotes are stripped too.
            match = match.trim();

            list.add(match);

        }
        return list.toArray(new String[list.size()]);
    }
}
