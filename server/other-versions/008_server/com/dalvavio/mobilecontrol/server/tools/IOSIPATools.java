/*
 * Works with iOS app archives. getBundleIdentifierFromIPA scans an IPA, which is a zip, for the
 * Info.plist two folders deep and reads its bundle identifier with the dd-plist parser.
 * createDownloadPlist fills a fixed XML property-list template with a link to the IPA and bundle
 * metadata to build a download manifest. Neither method keeps state between calls, and the
 * template string is only read. Failures while reading the archive or its Info.plist surface as
 * IPAParseException.
 */
package com.dalvavio.mobilecontrol.server.tools;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.dalvavio.mobilecontrol.server.exception.IPAParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jboss.logging.Logger;

public class IOSIPATools
{
    private static final Logger logger = Logger.getLogger( IOSIPATools.class );

    private static final String INFO_PLIST_NAME = "Info.plist";
    private static final String KEY_BUNDLE_IDENTIFIER = "CFBundleIdentifier";

    // placeholders for creating a dynamic download plist
    private static final String PLACEHOLDER_LINK_TO_IPA = "_IPALINK_";
    private static final String PLACEHOLDER_BUNDLE_IDENTIFIER = "_BUNDLEIDENTIFIER_";
    private static final String PLACEHOLDER_BUNDLE_VERSION = "_BUNDLEVERSION_";
    private static final String PLACEHOLDER_BUNDLE_NAME = "_BUNDLENAME_";
    /**
     * Each placeholder appears once in the template, and replace swaps every literal occurrence.
     */
    private static String DOWNLOAD_PLIST_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE plist PUBLIC "
            + "\"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"><plist version=\"1.0\">"
            + "<dict>"
            + " <key>items</key>"
            + " <array>"
            + "  <dict>"
            + "   <key>assets</key>"
            + "   <array>"
            + "    <dict>"
            + "     <key>kind</key>"
            + "     <string>software-package</string>"
            + "     <key>url</key>"
            + "     <string>"
            + PLACEHOLDER_LINK_TO_IPA
            + "</string>"
            + "    </dict>"
            + "   </array>"
            + "   <key>metadata</key>"
            + "   <dict>"
            + "    <key>bundle-identifier</key>"
            + "    <string>"
            + PLACEHOLDER_BUNDLE_IDENTIFIER
            + "</string>"
            + "    <key>bundle-version</key>"
            + "    <string>"
            + PLACEHOLDER_BUNDLE_VERSION
            + "</string>"
            + "    <key>kind</key>"
            + "    <string>software</string>"
            + "    <key>title</key>"
            + "    <string>"
            + PLACEHOLDER_BUNDLE_NAME
            + "</string>"
            + "   </dict>"
            + "  </dict>"
            + " </array>"
            + "</dict>"
            + "</plist>";


    /**
     * gets the "bundle identifier" from a iOS ipa file located in the InputStream in
     * @param in
     * @return
     * @throws IPAParseException
     */
    public String getBundleIdentifierFromIPA( InputStream in ) throws IPAParseException
    {
        byte[] plistContent = null;
        // The ZipInputStream wraps the caller's stream and is not closed here, so the caller keeps
        // ownership of in.
        ZipInputStream zis = new ZipInputStream( in );

        ZipEntry entry = null;
        try
        {
            // read content of info plist file
            while (( entry = zis.getNextEntry() ) != null)
            {
                // Only entries with exactly three path segments are checked, e.g.
                // "Payload/Demo.app/Info.plist"; a nested "Payload/Demo.app/Sub/Info.plist" has
                // four and is skipped, and the name match ignores case.
                String[] splitted = entry.getName().split( "/" );
                if ( splitted.length == 3)
                {
                    if ( splitted[2].equalsIgnoreCase( INFO_PLIST_NAME ) )
                    {
                        logger.debug( "unzipping ipa entry \"" + entry.getName() + "\"" );
                        final byte[] buffer = new byte[ 1024 ];
                        int size;

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        // read returns -1 at the end of the current entry, not the end of the
                        // archive, so only this entry's bytes are copied.
                        while ((size = zis.read( buffer, 0, buffer.length ) ) != -1 )
                        {
                            baos.write( buffer, 0, size );
                        }
                        baos.flush();
                        baos.close();

                        plistContent = baos.toByteArray();
                        // The first match wins; later entries are not read.
                        break;
                    }
                }
            }
        }
        catch ( IOException e )
        {
            throw new IPAParseException( "could not unzip IPA file", e );
        }

        // Reached when no entry at that depth is named Info.plist, including an empty input
        // stream.
        if ( plistContent == null )
        {
            throw new IPAParseException( "could not find \"" + INFO_PLIST_NAME + "\"" );
        }

        try
        {
            // PropertyListParser.parse detects the plist format from the bytes; a root that is not
            // a dictionary fails the cast and is wrapped below.
            NSDictionary rootDict = (NSDictionary) PropertyListParser.parse( plistContent );
            // A missing key makes objectForKey return null, so toString throws and the catch
            // reports it as a parse failure.
            String bundleIdentifier = rootDict.objectForKey( KEY_BUNDLE_IDENTIFIER ).toString();
            if ( bundleIdentifier == null )
            {
                throw new IPAParseException( "could not find key \"" + KEY_BUNDLE_IDENTIFIER + "\" in \"" +
                        INFO_PLIST_NAME + "\"" );
            }
            return bundleIdentifier;
        }
        catch ( Exception e )
        {
        	throw new IPAParseException( "could not parse binary plist format", e );
        }
    }

    /**
     * Returns the manifest as UTF-8 bytes. Values are substituted in the order link, identifier,
     * name, version, so placeholder text inside an earlier value would be replaced by a later
     * step.
     */
    public byte[] createDownloadPlist( String ipaLink, String bundleIdentifier, String bundleName, String bundleVersion )
    {
        logger.info( "creating plist for identifier=\"" + bundleIdentifier + "\" and ipa link=\"" + ipaLink + "\"" );

        String ret = DOWNLOAD_PLIST_TEMPLATE;
        // strip xml special characters from the link
        String ipaLinkEncoded = ipaLink;

        // The link has &, < and > removed rather than escaped, e.g. "a?x=1&y=2" becomes
        // "a?x=1y=2"; a null link throws NullPointerException here.
        ipaLinkEncoded = ipaLinkEncoded.replaceAll( "&", "" );
        ipaLinkEncoded = ipaLinkEncoded.replaceAll( "<", "" );
        ipaLinkEncoded = ipaLinkEncoded.replaceAll( ">", "" );

        // literal replacement, values are xml escaped
        ret = ret.replace( PLACEHOLDER_LINK_TO_IPA, ipaLinkEncoded );
        // A null identifier, name or version gives null from escapeXml, and String.replace then
        // throws NullPointerException.
        ret = ret.replace( PLACEHOLDER_BUNDLE_IDENTIFIER, escapeXml( bundleIdentifier ) );
        ret = ret.replace( PLACEHOLDER_BUNDLE_NAME, escapeXml( bundleName ) );
        ret = ret.replace( PLACEHOLDER_BUNDLE_VERSION, escapeXml( bundleVersion ) );

        try
        {
            // Every Java platform must support UTF-8, so the fallback to the default charset below
            // normally does not run.
            return ret.getBytes( "UTF-8" );
        }
        catch ( UnsupportedEncodingException e )
        {
            logger.error( "could not create download plist, UTF-8 encoding unavailable", e );
            return ret.getBytes();
        }

    }

    private static String escapeXml( String value )
    {
        if ( value == null )
        {
            return null;
        }
        // & must be replaced first, or the & inside the &lt; and &gt; just added would be escaped
        // again; "A&B<1" becomes "A&amp;B&lt;1".
        return value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }
}
