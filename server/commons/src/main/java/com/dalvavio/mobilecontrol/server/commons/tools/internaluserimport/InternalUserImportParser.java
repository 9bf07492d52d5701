/*
 * Turns an uploaded semicolon-separated user list into one InternalUserImportEntry per data line.
 * parseImport reads the bytes as UTF-8 through UnicodeReader and skips the first line as a header.
 * It passes each later line to tokenize, which splits it with a shared precompiled regex. If a
 * line yields exactly seven tokens, they are copied into the entry in fixed column order;
 * otherwise the entry only gets an error code. A read failure is rethrown as ParseException, so
 * callers get either the full list or an exception.
 */
package com.dalvavio.mobilecontrol.server.commons.tools.internaluserimport;

import com.dalvavio.mobilecontrol.server.tools.internaluserimport.InternalUserImportEntry;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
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

public class InternalUserImportParser {

    private static final Logger LOGGER = Logger.getLogger(InternalUserImportParser.class);

    /**
     * Three alternatives: a quoted value with an optional trailing semicolon, a run of
     * non-semicolons with an optional semicolon, or a lone semicolon for an empty field; for
     * example 'a;"b";;c' yields "a", "b", "" and "c".
     */
    private static final String CSV_PATTERN = "\"([^\"]+?)\";?|([^;]+);?|;";
    private static Pattern csvRE = Pattern.compile(CSV_PATTERN);
    /**
     * Must equal the number of TOKEN_ column indices below, since a line is accepted only with
     * exactly this many tokens.
     */
    private static final int TOKEN_COUNT = 7;
    
    private static final int TOKEN_LOGINNAME = 0;
    private static final int TOKEN_LASTNAME = 1;
    private static final int TOKEN_FIRSTNAME = 2;
    private static final int TOKEN_EMAIL_ADDRESS = 3;
    private static final int TOKEN_GROUP1 = 4;
    private static final int TOKEN_GROUP2 = 5;
    private static final int TOKEN_GROUP3 = 6;
    

    public List<InternalUserImportEntry> parseImport(byte[] content) throws ParseException {
        LOGGER.info("starting parser for internal user import");
        List<InternalUserImportEntry> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new UnicodeReader(new ByteArrayInputStream(content), StandardCharsets.UTF_8.name()))) {
            // Starts at 1 for the header, so the first data line is numbered 2 and each entry
            // carries its line number in the file.
            int lineCnt = 1;
            // the first line is a header and is skipped
            String dataSet = reader.readLine();
            while ((dataSet = reader.readLine()) != null) {
                // The entry is added before it is validated, so rejected lines still appear in the
                // result, carrying their line number and error code.
                InternalUserImportEntry entry = new InternalUserImportEntry(++lineCnt);
                entries.add(entry);
                entry.setErrorCode(-1);
                String[] tokens = tokenize(dataSet);
                if (tokens.length != TOKEN_COUNT) {
                    LOGGER.warn("skipping line " + lineCnt + ", does not have the correct token count (expected " + TOKEN_COUNT + ", found " + tokens.length + ")");
                    // A rejected line keeps all its fields unset; only a line with seven tokens
                    // reaches the setters and error code 0.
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
            LOGGER.info("parsed " + entries.size() + " internal user entries");
        } catch (IOException e) {
            throw new ParseException("could not read import data", e);
        }

        return entries;
    }

    private String[] tokenize(String line) {
        List<String> list = new ArrayList<>();
        String value = line;
        // An extra semicolon makes a trailing empty field count: "a;b;" becomes "a;b;;" and gives
        // "a", "b", "" (three tokens) instead of two.
        if (value.endsWith(";")) value += ";";

        Matcher m = csvRE.matcher(value);
        while (m.find()) {
            String match = m.group();
            if (match == null) break;
            if (match.endsWith(";")) {
                match = match.substring(0, match.length() - 1);
            }
            // Removes the surrounding quotes from a quoted match; a bare '""' matches the unquoted
            // alternative and becomes an empty string here.
            if (match.startsWith("\""))
                match = match.substring(1, match.length() - 1);
            // Whitespace is trimmed after unquoting, so both ' x ' and '" x "' give "x".
            match = match.trim();
            list.add(match);
        }

        return list.toArray(new String[list.size()]);
    }

}
