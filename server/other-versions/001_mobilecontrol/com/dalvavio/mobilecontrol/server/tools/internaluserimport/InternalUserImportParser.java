/*
 * Parses a semicolon-separated user import file into one InternalUserImportEntry per data line,
 * recording each line's number and an error code instead of rejecting the whole file. parseImport
 * reads the bytes as UTF-8 through UnicodeReader, skips the first line as a header, and passes
 * each later line to tokenize, which splits it with a regex that accepts quoted or unquoted
 * fields. Lines without exactly seven fields keep only their number and TOKEN_COUNT_INVALID; all
 * others get the seven values and OK.
 */
package com.dalvavio.mobilecontrol.server.tools.internaluserimport;

import com.dalvavio.mobilecontrol.server.tools.UnicodeReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.logging.Logger;

public class InternalUserImportParser {

    private static final Logger logger = Logger
            .getLogger(InternalUserImportParser.class);

    /**
     * Three alternatives, tried in order: a double-quoted value, a run of non-semicolon
     * characters, or a lone semicolon for an empty field; the first two may take one trailing
     * semicolon. For a;;b the matches are a; then ; then b, giving a, an empty field, and b.
     */
    private static final String CSV_PATTERN = "\"([^\"]+?)\";?|([^;]+);?|;";
    private static Pattern csvRE = Pattern.compile(CSV_PATTERN);

    private static final String CHARSET = "UTF-8";

    private static final int TOKEN_COUNT = 7;

    // token indices
    private static final int TOKEN_LOGINNAME = 0;
    private static final int TOKEN_LASTNAME = 1;
    private static final int TOKEN_FIRSTNAME = 2;
    private static final int TOKEN_EMAIL_ADDRESS = 3;
    private static final int TOKEN_GROUP1 = 4;
    private static final int TOKEN_GROUP2 = 5;
    private static final int TOKEN_GROUP3 = 6;

    public InternalUserImportParser() {
    }

    public List<InternalUserImportEntry> parseImport(byte[] content)
            throws Exception {
        logger.info("starting parser for internal user import");
        List<InternalUserImportEntry> entries = new ArrayList<>();
        BufferedReader reader = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(content);
            reader = new BufferedReader(new UnicodeReader(bais, CHARSET));

            // The first line is never validated; on empty input it is null and the loop then adds
            // no entries.
            @SuppressWarnings("unused")
            String headerLine = reader.readLine();

            String dataSet;
            int lineCnt = 1;
            while ((dataSet = reader.readLine()) != null) {
                InternalUserImportEntry entry = new InternalUserImportEntry(++lineCnt);
                // Added before validation, so every data line, valid or not, appears in the result
                // in file order.
                entries.add(entry);
                entry.setErrorCode(InternalUserImportErrorCodes.UNKNOWN_ERROR);

                String[] tokens = tokenize(dataSet);
                if (tokens.length != TOKEN_COUNT) {
                    logger.warn("skipping line " + lineCnt
                            + ", does not have the correct token count (expected " + TOKEN_COUNT + ", found "
                            + tokens.length + ")");
                    entry.setErrorCode(InternalUserImportErrorCodes.TOKEN_COUNT_INVALID);
                    continue;
                }

                entry.setLoginName(tokens[TOKEN_LOGINNAME]);
                entry.setLastName(tokens[TOKEN_LASTNAME]);
                entry.setFirstName(tokens[TOKEN_FIRSTNAME]);
                entry.setEmailAddress(tokens[TOKEN_EMAIL_ADDRESS]);
                entry.setGroup1(tokens[TOKEN_GROUP1]);
                entry.setGroup2(tokens[TOKEN_GROUP2]);
                entry.setGroup3(tokens[TOKEN_GROUP3]);
                entry.setErrorCode(InternalUserImportErrorCodes.OK);
            }

            logger.info("parsed " + entries.size() + " internal user entries");
            return entries;
        } catch (IOException e) {
            throw new Exception("could not read import data", e);
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
                logger.warn("could not close BufferedReader", e);
            }
        }
    }

    /**
     * Function to use a regular expression to parse semicolon separated values
     * in a line. Uses a two-step process: 1. Split the line into raw chunks
     * using a regular expression 2. Remove trailing semicolon and enclosing
     * double quotes, then strip off surrounding white space.
     *
     * @param line        The line to split
     * @return String[] with the individual elements
     */
    private String[] tokenize(String line) {
        List<String> list = new ArrayList<>();

        // A trailing semicolon means the last field is empty; adding one more lets the
        // lone-semicolon alternative match it, so a;b; becomes a;b;; and yields a, b and an empty
        // third field.
        if (line.endsWith(";"))
            line = line + ";";

        Matcher m = csvRE.matcher(line);
        // For each field
        while (m.find()) {
            String match = m.group();
            if (match == null) {
                break;
            }
            if (match.endsWith(";")) {
                match = match.substring(0, match.length() - 1);
            }
            // After the semicolon is removed, a value matched by the quoted alternative still
            // carries its enclosing quotes, which this strips.
            if (match.startsWith("\"")) {
                match = match.substring(1, match.length() - 1);
            }
            match = match.trim();

            list.add(match);
        }
        return list.toArray(new String[list.size()]);
    }

}
