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

/**
 * Parser class for CSV formatted Internal User import data.
 * The expected CSV format should follow this structure:
 * "loginname"; "lastname"; "firstname"; "email"; "group1"; "group2"; "group3"
 *
 * Values must be STRICTLY encoded in UTF-8!!!
 * The parser utilizes the UnicodeReader to cope with BOMs
 */
public class InternalUserImportParser {

    private static final Logger logger = Logger
            .getLogger(InternalUserImportParser.class);

    // regex pattern used for parsing
    private static final String CSV_PATTERN = "\"([^\"]+?)\";?|([^;]+);?|;";

    // compiled pattern
    private static Pattern csvRE = Pattern.compile(CSV_PATTERN);

    // internal charset used to read file
    private static final String CHARSET = "UTF-8";

    // expected amount of tokens in one line
    private static final int TOKEN_COUNT = 7;

    // index of values in array
    private static final int TOKEN_LOGINNAME = 0;

    private static final int TOKEN_LASTNAME = 1;
    private static final int TOKEN_FIRSTNAME = 2;

    private static final int TOKEN_EMAIL_ADDRESS = 3;

    private static final int TOKEN_GROUP1 = 4;
    private static final int TOKEN_GROUP2 = 5;
    private static final int TOKEN_GROUP3 = 6;

    /**
     * reads file and parses it's contents
     *
     * @return List of InternalUserImportEntries
     */
    public List<InternalUserImportEntry> parseImport(byte[] content) throws Exception {

        logger.info("starting parser for internal user import");

        List<InternalUserImportEntry> entries = new ArrayList<>();

        BufferedReader reader = null;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(content);

            reader = new BufferedReader(new UnicodeReader(bais, CHARSET));
            // The header is skipped without being checked, and columns are taken only by position.
            // Empty content leaves an empty list.
            reader.readLine(); // skip header row

            String dataSet;
            // Starts at 1 for the header, so the first data line is reported as line 2.
            int lineCnt = 1;

            // iterate over all lines in file
            while ((dataSet = reader.readLine()) != null) { // line is null if end of file is reached
                lineCnt++;

                InternalUserImportEntry entry = new InternalUserImportEntry(lineCnt);

                // Added before validation, so rejected and blank lines also come back with their
                // line number.
                entries.add(entry);


                // -1 means not yet parsed, -2 means a wrong token count and 0 means success.
                entry.setErrorCode(-1);

                // A blank line gives no tokens and is rejected with -2.
                String[] tokens = tokenize(dataSet);

                // number of tokens found in line must match tokens expected
                if (tokens.length != TOKEN_COUNT) {
                    logger.warn("skipping line " + lineCnt
                            + ", does not have the correct token count (expected " + TOKEN_COUNT
                            + ", found " + tokens.length + ")");

                    entry.setErrorCode(-2);
                    continue;
                }

                entry.setLoginName(tokens[TOKEN_LOGINNAME]);
                entry.setLastName(tokens[TOKEN_LASTNAME]);
                entry.setFirstName(tokens[TOKEN_FIRSTNAME]);
                entry.setEmailAddress(tokens[TOKEN_EMAIL_ADDRESS]);
                entry.setGroup1(tokens[TOKEN_GROUP1]);
                entry.setGroup2(tokens[TOKEN_GROUP2]);
                entry.setGroup3(tokens[TOKEN_GROUP3]);

                entry.setErrorCode(0);
            }

            // The count includes rejected lines.
            logger.info("parsed " + entries.size() + " internal user entries");
        } catch (IOException e) {
            throw new Exception("could not read import data", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                // A close failure is only logged, so the entries are still returned.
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
            // For example, a;b; alone yields two tokens. As a;b;; the final lone ; adds the empty
            // third one.
            line = line + ";";
        }

        // compile into a java matcher
        Matcher m = csvRE.matcher(line);

        // Each find takes one field: a quoted value of at least one character, so it may contain
        // ;, an unquoted run up to ;, or a lone ; for an empty field.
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
                match = match.substring(1, match.length() - 1);
            }

            // Runs after quote removal, so padding inside quotes is removed as well.
            match = match.trim();

            list.add(match);

        }
        return list.toArray(new String[list.size()]);
    }
}
