/*
 * Turns an uploaded semicolon-separated device list into one DeviceImportEntry per data line, with
 * the header line dropped. Each line is split by tokenize, and its token count is checked against
 * the user management mode. When the count fits, the fields are copied into the entry by fixed
 * column position. Failed lines are returned too, each with an error code from
 * DeviceImportErrorCodes and its line number in the file.
 */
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

public class DeviceImportParser
{
    private static final Logger     logger      = Logger.getLogger(DeviceImportParser.class);

    /**
     * Three alternatives, tried in order: a non-empty quoted field without inner quotes, an
     * unquoted run up to the next semicolon, or a lone semicolon standing for an empty field; the
     * first two may also consume their trailing separator.
     */
    private static final String CSV_PATTERN = "\"([^\"]+?)\";?|([^;]+);?|;";
    private static Pattern csvRE = Pattern.compile(CSV_PATTERN);
    
    private static final String     CHARSET     = "UTF-8";
    
    /**
     * Column count when the mode is internal or external, with the user as the eighth column; any
     * other mode, null included, expects seven.
     */
    private static final int 		TOKEN_COUNT 		= 8;
    private static final int 		TOKEN_COUNT_NONE 	= 7; // no user defined

    /**
     * Column positions in a tokenized line; TOKEN_USER exists only in eight-column lines.
     */
    private static final int TOKEN_NAME = 0;
    private static final int TOKEN_DESCRIPTION = 1;
    private static final int TOKEN_PLATFORM = 2;
    private static final int TOKEN_GROUP = 3;
    private static final int TOKEN_PHONENUMBER = 4;
    private static final int TOKEN_EMAIL = 5;
    private static final int TOKEN_OWNER = 6;
    private static final int TOKEN_USER = 7;

    
    public List<DeviceImportEntry> parseImport(byte[] content, String usermanagementmode) throws Exception
    {
        logger.info("starting parser for internal user import");
        
        List<DeviceImportEntry> entries = new ArrayList<>();
        BufferedReader br = null;
        
        try
        {
            // remove BOM
            ByteArrayInputStream bais = new ByteArrayInputStream(content);
            br = new BufferedReader(new UnicodeReader(bais, CHARSET));
            
            //remove first line
            br.readLine();
            
            String dataSet;

            // Starts at 1 for the skipped header, so the first data line is numbered 2 and the
            // numbers match the file's own line count.
            int lineCnt = 1;
            while ((dataSet = br.readLine()) != null)
            {
                DeviceImportEntry d = new DeviceImportEntry(++lineCnt);
                
                // Added before validation so rejected lines also reach the caller; later setters
                // change the same object in the list.
                entries.add(d);
                d.setErrorCode(DeviceImportErrorCodes.UNKNOWN_ERROR);
                
                String[] tokens = tokenize(dataSet);
                
                
                // An empty line yields no tokens and fails here with TOKEN_COUNT_INVALID, after
                // which the loop moves on to the next line.
                if ("internal".equals(usermanagementmode) || "external".equals(usermanagementmode))
                {
                    if (tokens.length != TOKEN_COUNT)
                    {
                        logger.warn("skipping line " + lineCnt + ", does not have the correct token count " +
                                "(expected " + TOKEN_COUNT + ", found " + tokens.length + ")");
                        d.setErrorCode(DeviceImportErrorCodes.TOKEN_COUNT_INVALID);
                        continue;
                    }
                } else if (tokens.length != TOKEN_COUNT_NONE)
                {
                    logger.warn("skipping line " + lineCnt + ", does not have the correct token count " +
                            "(expected " + TOKEN_COUNT_NONE + ", found " + tokens.length + ")");
                    d.setErrorCode(DeviceImportErrorCodes.TOKEN_COUNT_INVALID);
                    continue;
                }
                
                if ("internal".equals(usermanagementmode) || "external".equals(usermanagementmode))
                {
                    d.setName(tokens[TOKEN_NAME]);
                    d.setDescription(tokens[TOKEN_DESCRIPTION]);
                    // Platform and owner are stored lowercased, while the other fields keep the
                    // case given, already trimmed by tokenize.
                    d.setPlatform(tokens[TOKEN_PLATFORM].toLowerCase());
                    d.setGroup(tokens[TOKEN_GROUP]);
                    d.setPhonenumber(tokens[TOKEN_PHONENUMBER]);
                    d.setEmail(tokens[TOKEN_EMAIL]);
                    d.setDeviceowner(tokens[TOKEN_OWNER].toLowerCase());
                    d.setUser(tokens[TOKEN_USER]);                    
                } else
                {
                    d.setName(tokens[TOKEN_NAME]);
                    d.setDescription(tokens[TOKEN_DESCRIPTION]);
                    d.setPlatform(tokens[TOKEN_PLATFORM].toLowerCase());
                    d.setGroup(tokens[TOKEN_GROUP]);
                    d.setPhonenumber(tokens[TOKEN_PHONENUMBER]);
                    d.setEmail(tokens[TOKEN_EMAIL]);
                    d.setDeviceowner(tokens[TOKEN_OWNER].toLowerCase());                    
                    // Seven-column lines have no user column, so the user is set to null
                    // explicitly.
                    d.setUser(null);                    
                }

                // Reached only after the token count check passed; field contents such as email
                // format or length are not checked here, so OK only means the line split
                // correctly.
                d.setErrorCode(DeviceImportErrorCodes.OK);
            }
            
            logger.info("parsed " + entries.size() + " internal user entries");
        } catch (IOException e)
        {
            // Only read failures are wrapped, and the entries collected so far are lost along with
            // the exception.
            throw new Exception("could not read import data", e);
        } finally
        {
            // A failure to close is logged rather than thrown, so it cannot replace the result or
            // an exception already in flight.
            try
            {
                if (br != null)
                {
                    br.close();
                }
            } catch (Exception e)
            {
                logger.warn("could not close BufferedReader", e);
            }
        }
        
        return entries;
    }
    
    /**
     * Splits one line on semicolons, honouring double-quoted fields, and returns the trimmed field
     * values in order; for example a;"b c";;d gives a, b c, an empty string and d.
     */
    private String[] tokenize(String dataSet)
    {
        List<String> list = new ArrayList<>();
        
        // Without the extra separator a trailing empty field would be lost: a;b; becomes a;b;; and
        // matches a;, b; and ;, giving three tokens instead of two.
        if (dataSet.endsWith(";")) {
        	dataSet += ";";
        }
                
        Matcher m = csvRE.matcher(dataSet);
        
        while (m.find()) {
            String token = m.group();
            
            if (token == null) {
                break;
            } else {
                // Drops the separator the pattern consumed along with the field, which turns a
                // lone ; into the empty string.
                if (token.endsWith(";")) {
                	token = token.substring(0, token.length() - 1);
                }                	
          	
                // Strips the surrounding quotes; because trimming follows, spaces at the edges
                // inside the quotes are removed as well.
                if (token.startsWith("\"")){
                	token = token.substring(1, token.length() - 1);
                }
                
                token = token.trim();
                
                list.add(token);
            }            
        }
        
        return list.toArray(new String[list.size()]);
    }
    
}
