/*
 * Reads device import data as UTF-8 text, drops the first line as a header, and turns each
 * remaining line into one DeviceImportEntry, in file order. parseImport splits each line with
 * tokenize, checks the token count against the user-management mode, and fills the entry's fields
 * by fixed token position. Lines that are rejected still produce an entry, marked with error code
 * -2, so callers can report them by line number. Accepted lines end with code 0.
 */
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
 * Parser to read device import files. This parser reads the files by skipping
 * the first line (header) and tokenizes the following lines. From these lines
 * a {@link DeviceImportEntry} object will be created and returned.<br/>
 * For each line an additional field is stored, containing a errorcode.
 * The code will be -1 if not set, and will either be 0 or -2
 */
public class DeviceImportParser {

    private static final Logger LOGGER = Logger.getLogger(DeviceImportParser.class);
    /**
     * The three alternatives are tried in order: a quoted token of at least one character, an
     * unquoted run up to the next ';', or a lone ';' for an empty field, and each may consume its
     * trailing separator. For example, a;"b;c";;d yields a, b;c, <empty>, d.
     */
    private static final String CSV_PATTERN = "\"([^\"]+?)\";?|([^;]+);?|;";
    private static Pattern csvRE = Pattern.compile(CSV_PATTERN);
    /**
     * Eight fields are required when a user-management mode is active and seven when the mode is
     * none; the user column at index 7 is the one left out.
     */
    private static final int TOKEN_COUNT = 8;
    private static final int TOKEN_COUNT_NONE = 7;
    private static final int TOKEN_NAME = 0;
    private static final int TOKEN_DESCRIPTION = 1;
    private static final int TOKEN_PLATFORM = 2;
    private static final int TOKEN_GROUP = 3;
    private static final int TOKEN_PHONENUMBER = 4;
    private static final int TOKEN_EMAIL = 5;
    private static final int TOKEN_OWNER = 6;
    private static final int TOKEN_USER = 7;

    public List<DeviceImportEntry> parseImport(byte[] content, String usermanagementmode) throws DeviceImportException {
        LOGGER.info("starting parser for user import");

        List<DeviceImportEntry> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new UnicodeReader(
            new ByteArrayInputStream(content), StandardCharsets.UTF_8.name()))) {
            // skip header line
            reader.readLine();

            String dataSet;
            // Starts at 1 for the skipped header, so the first data line is numbered 2 and each
            // entry's number matches its physical line in the file.
            int lineCnt = 1;
            // With empty content or a file holding only a header, this loop never runs and an
            // empty list is returned.
            while ((dataSet = reader.readLine()) != null) {
                DeviceImportEntry entry = new DeviceImportEntry(++lineCnt);
                // The entry is added before validation, so rejected lines appear in the result
                // too.
                entries.add(entry);
                entry.setErrorCode(-1);
                String[] tokens;
                tokens = tokenize(dataSet);

                // check for correct data size
                if (CustomerUtils.isNotUserManagementModeNone(usermanagementmode) && tokens.length
                    != TOKEN_COUNT) {

                    // Reached when a user-management mode is active and the line does not split
                    // into exactly 8 tokens; the entry keeps no field values and is marked -2.
                    LOGGER.warn("skipping line " + lineCnt + ", does not have the correct token count "
                        + "(expected "
                        + TOKEN_COUNT + ", found " + tokens.length + ")");

                    entry.setErrorCode(-2);
                    continue;
                } else {
                    // Checked only when the first test did not reject the line; in none mode
                    // exactly 7 tokens are required.
                    if (CustomerUtils.isUserManagementModeNone(usermanagementmode)
                        && tokens.length != TOKEN_COUNT_NONE) {
                        LOGGER.warn("skipping line " + lineCnt + ", does not have the correct token count "
                            + "(expected "
                            + TOKEN_COUNT_NONE + ", found " + tokens.length + ")");

                        entry.setErrorCode(-2);
                        continue;
                    }
                }

                entry.setName(tokens[TOKEN_NAME]);
                entry.setDescription(tokens[TOKEN_DESCRIPTION]);
                // Platform and device owner are stored lowercased (for example Android becomes
                // android); the other fields keep the case used in the file.
                entry.setPlatform(tokens[TOKEN_PLATFORM].toLowerCase());
                entry.setGroup(tokens[TOKEN_GROUP]);
                entry.setPhonenumber(tokens[TOKEN_PHONENUMBER]);
                entry.setEmail(tokens[TOKEN_EMAIL]);
                entry.setDeviceowner(tokens[TOKEN_OWNER].toLowerCase());
                // Index 7 exists only when there are 8 tokens, so the user is read only outside
                // none mode; otherwise it is set to null explicitly.
                if (CustomerUtils.isNotUserManagementModeNone(usermanagementmode)) {
                    entry.setUser(tokens[TOKEN_USER]);
                } else {
                    entry.setUser(null);
                }

                entry.setErrorCode(0);
            }

            LOGGER.info("parsed " + entries.size() + " internal user entries");
        } catch (IOException e) {
            // No list is returned on a read failure, so entries parsed before the error are lost
            // along with it.
            throw new DeviceImportException("could not read import data", e);
        }

        return entries;
    }

    private String[] tokenize(String line) {
        List<String> list = new ArrayList<>();

        // a trailing ';' denotes an empty last field, which the pattern would not match on its own,
        // e.g. "test1;;;" becomes test1, <empty>, <empty> and <empty>
        if (line.endsWith(";")) {
            line += ";";
        }

        Matcher m = csvRE.matcher(line);
        while (m.find()) {
            // The whole match is used, not a capture group, so the consumed ';' and any quotes are
            // stripped below. For example, "  x "; becomes x once the ';', the quotes and the
            // spaces are removed.
            String match = m.group();
            if (match == null) {
                break;
            }

            // clean token
            if (match.endsWith(";")) {
                match = match.substring(0, match.length() - 1);
            }
            if (match.startsWith("\"")) {
                match = match.substring(1, match.length() - 1);
            }
            match = match.trim();

            list.add(match);
        }

        // The array length equals the number of matches, and parseImport relies on this length to
        // accept or reject the line.
        return list.toArray(new String[list.size()]);
    }

}
