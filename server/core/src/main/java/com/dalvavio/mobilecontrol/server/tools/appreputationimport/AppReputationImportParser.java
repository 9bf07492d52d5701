/*
 * Turns uploaded CSV bytes into one AppReputationImportEntry per data line after the header, each
 * holding a name, identifier and file URL or a parse error code. parseImport decodes the bytes as
 * UTF-8 through UnicodeReader, drops the first line and passes every remaining line to tokenize,
 * which splits it with a shared precompiled regex. Each entry is added to the result before its
 * line is parsed, so rejected lines still come back with their file line number and an error code.
 * Only the token count is checked here.
 */
package com.dalvavio.mobilecontrol.server.tools.appreputationimport;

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
 * this is an import parser for the reputation check application list import function
 *
 *
 */
public class AppReputationImportParser
{

    private final static Logger logger = Logger.getLogger(AppReputationImportParser.class);

    /**
     * Three alternatives: a quoted value, an unquoted run up to a ';', or a lone ';' that yields
     * an empty token. Example "a;;b" matches "a;", ";" and "b", giving the tokens a, "" and b. The
     * Pattern is compiled once and shared, and each tokenize call makes its own Matcher.
     */
    private static final String CSV_PATTERN = "\"([^\"]+?)\";?|([^;]+);?|;";
    private static Pattern csvRE = Pattern.compile(CSV_PATTERN);

    private static final String CHARSET = "UTF-8";

    /**
     * A data line must split into exactly three tokens, read by position as name, identifier and
     * URL.
     */
    private static final int TOKEN_COUNT = 3;
    private static final int TOKEN_NAME = 0;
    private static final int TOKEN_IDENTIFIER = 1;
    private static final int TOKEN_URL = 2;

    public List<AppReputationImportEntry> parseImport(byte[] content) throws Exception
    {
        logger.info("starting parser for app reputation list import");

        String dataSet;
        List<AppReputationImportEntry> entries = new ArrayList<AppReputationImportEntry>();
        BufferedReader reader = null;

        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(content);

            reader = new BufferedReader(new UnicodeReader(bais, CHARSET));

            int lineCnt = 1;
            reader.readLine(); // skip header entry

            while ((dataSet = reader.readLine()) != null)
            {
                AppReputationImportEntry entry = new AppReputationImportEntry(++lineCnt);
                entries.add(entry);
                // The entry stays UNKNOWN_ERROR until the line is either rejected with a specific
                // code or fully parsed to OK.
                entry.setErrorCode(AppReputationImportErrorCodes.UNKNOWN_ERROR);

                String[] tokens = tokenize(dataSet);
                // A wrong count keeps the entry in the list with TOKEN_COUNT_INVALID and no name,
                // identifier or URL set.
                if (tokens.length != TOKEN_COUNT)
                {
                    logger.warn("skipping line " + lineCnt + ", does not have the correct token count (expected "
                            + TOKEN_COUNT + ", found " + tokens.length + ")");
                    entry.setErrorCode(AppReputationImportErrorCodes.TOKEN_COUNT_INVALID);
                    continue;
                }

                entry.setName(tokens[TOKEN_NAME]);
                entry.setIdentifier(tokens[TOKEN_IDENTIFIER]);
                entry.setFileUrl(tokens[TOKEN_URL]);
                entry.setErrorCode(AppReputationImportErrorCodes.OK); // no error in parser
            }

            logger.info("parsed " + entries.size() + " app reputation apps entries");

            return entries;
        }
        catch (IOException e)
        {
            // Only read failures are wrapped here; other exceptions leave the method unwrapped,
            // and the partly built list is not returned.
            throw new Exception("could not read import data", e);
        }
        finally
        {
            // A failed close is only logged, so it never replaces the returned list or an
            // exception already being thrown.
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (Exception e)
            {
                logger.warn("could not close BufferedReader", e);
            }
        }
    }

    private String[] tokenize(String line)
    {
        String match;
        List<String> list = new ArrayList<String>();

        // tokens may be enclosed with "" and separated by ","
        // so first check whether we have this case and get rid of "" and replace "," by ";" (we use CSV mechanism of line tokenization)
        if (line.startsWith("\"") && line.contains("\",\""))
        {
            // Comma-quoted lines such as "a","b","c" become a;b;c. Every quote is dropped and
            // every comma becomes a separator, including commas inside a value.
            line = line.replaceAll("\"", "");
            line = line.replaceAll(",", ";");
        }
        // check for empty last token... if so, append ;
        if (line.endsWith(";"))
        {
            // Without this, "a;b;" matches only "a;" and "b;", giving two tokens; as "a;b;;" the
            // final lone ';' adds an empty third token.
            line += ";";
        }

        Matcher m = csvRE.matcher(line);
        while (m.find())
        {
            match = m.group();
            if (match == null) break;
            // remove trailing ; if needed
            if (match.endsWith(";"))
            {
                match = match.substring(0, match.length() - 1);
            }
            // A quoted match such as "x" with its ';' already cut is reduced to x.
            if (match.startsWith("\""))
            {
                match = match.substring(1, match.length() - 1);
            }
            // ensure no unnecessary whitespace in the token
            match = match.trim();
            list.add(match);
        }
        return list.toArray(new String[list.size()]);
    }
}
