/*
 * Reads the bundle identifier out of an iOS IPA archive and renders the download manifest plist
 * that points an installer at an IPA URL. getBundleIdentifierFromIPA streams the zip, copies the
 * first matching Info.plist into memory and parses it. createDownloadPlist fills a fixed XML
 * template, built once in the static initializer, escaping the link, identifier and name. The two
 * public methods share only that template and the logger.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.dalvavio.mobilecontrol.server.exception.IPAParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jboss.logging.Logger;

public class IOSIPATools
{
    private static final Logger LOGGER = Logger.getLogger( IOSIPATools.class );

    private static final String INFO_PLIST_NAME = "Info.plist";
    private static final String KEY_BUNDLE_IDENTIFIER = "CFBundleIdentifier";

    private static final String PLACEHOLDER_LINK_TO_IPA                = "_IPALINK_";
    private static final String PLACEHOLDER_BUNDLE_IDENTIFIER = "_BUNDLEIDENTIFIER_";

    private static final String PLACEHOLDER_BUNDLE_VERSION = "_BUNDLEVERSION_";
    private static final String PLACEHOLDER_BUNDLE_NAME = "_BUNDLENAME_";

    /**
     * Set once in the static block and only read afterwards, by createDownloadPlist.
     */
    private static String DOWNLOAD_PLIST_TEMPLATE;

    static
    {
        DOWNLOAD_PLIST_TEMPLATE=  "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" +
                "<plist version=\"1.0\">" +
                "<dict>" +
                " <key>items</key>" +
                " <array>" +
                "  <dict>" +
                "   <key>assets</key>" +
                "   <array>" +
                "    <dict>" +
                "     <key>kind</key>" +
                "     <string>software-package</string>" +
                "     <key>url</key>" +
                "     <string>" + PLACEHOLDER_LINK_TO_IPA + "</string>" +
                "    </dict>" +
                "   </array>" +
                "   <key>metadata</key>" +
                "   <dict>" +
                "    <key>bundle-identifier</key>" +
                "    <string>" + PLACEHOLDER_BUNDLE_IDENTIFIER + "</string>" +
                "    <key>bundle-version</key>" +
                "    <string>" + PLACEHOLDER_BUNDLE_VERSION + "</string>" +
                "    <key>kind</key>" +
                "    <string>software</string>" +
                "    <key>title</key>" +
                "    <string>" + PLACEHOLDER_BUNDLE_NAME + "</string>" +
                "   </dict>" +
                "  </dict>" +
                " </array>" +
                "</dict>" +
                "</plist>";
    }

    /**
     * get the bundle identifier from an IPA stream
     */
    public String getBundleIdentifierFromIPA(InputStream in) throws IPAParseException {
        byte[] plistContent = null;
        ZipInputStream zis = new ZipInputStream( in );
        ZipEntry entry = null;

        try{
            while ((entry = zis.getNextEntry())!=null){
                String[] splitted = entry.getName().split( "/" );
                // Matches paths with exactly three segments that end in Info.plist in any letter
                // case, e.g. Payload/MyApp.app/Info.plist; an Info.plist at any other depth is
                // skipped.
                if(splitted.length == 3 && splitted[2].equalsIgnoreCase( INFO_PLIST_NAME )){
                    LOGGER.debug( "unzipping ipa entry \"" + entry.getName() + "\"");
                    byte[] buffer = new byte[1024];
                    int size=0;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this copies only the Info.plist bytes.
                    while((size=zis.read(buffer, 0 ,buffer.length)) != -1){
                        baos.write( buffer, 0, size );
                    }
                    baos.flush();
                    baos.close();
                    plistContent = baos.toByteArray();
                    // Only the first matching entry is used.
                    break;
                }
            }
        }catch (IOException e){
            throw new IPAParseException( "could not unzip IPA file", e  );
        }

        // Reached when the archive held no matching entry.
        if(plistContent == null){
            throw new IPAParseException( "could not find \"" + INFO_PLIST_NAME + "\"" );
        }

        // parse the binary plist
        try{
            // The root is cast to NSDictionary; a plist with any other root type throws a
            // ClassCastException, which the catch below handles.
            NSDictionary rootDict = (NSDictionary) PropertyListParser.parse( plistContent );
            String bundleIdentifier = rootDict.objectForKey(KEY_BUNDLE_IDENTIFIER).toString();
            if(bundleIdentifier!=null){
                return bundleIdentifier;
            }else{
                throw new IPAParseException( "could not find key \"" + KEY_BUNDLE_IDENTIFIER + "\" in \"" + INFO_PLIST_NAME + "\"" );
            }
        }catch(Exception e){
            throw new IPAParseException( "could not parse binary plist format", e );
        }
    }

    /**
     * create the download plist, which contains a link to the ipa and the bundle metadata
     */
    public byte[] createDownloadPlist( String ipaLink, String bundleIdentifier, String bundleName, String bundleVersion)
    {
        // Values are inserted with literal replace, so no regex rules apply; bundleVersion is
        // inserted as given, and the result is encoded as UTF-8 to match the encoding declared in
        // the XML prolog.
        LOGGER.info( "creating plist for identifier=\"" + bundleIdentifier + "\" and ipa link=\"" + ipaLink + "\"" );

        String ret = DOWNLOAD_PLIST_TEMPLATE;

        // Ampersands are escaped before < and >, so the & in &lt; and &gt; is not escaped again;
        // for example, a?x=1&y=2 becomes a?x=1&amp;y=2.
        String ipaLinkEncoded = ipaLink;
        // replace special characters for html/xml
        ipaLinkEncoded = ipaLinkEncoded.replaceAll( "&", "&amp;" );
        ipaLinkEncoded = ipaLinkEncoded.replaceAll( "<", "&lt;" );
        ipaLinkEncoded = ipaLinkEncoded.replaceAll( ">", "&gt;" );

        // Each placeholder occurs once in the template, so each replace fills exactly one
        // string element.
        ret = ret.replace( PLACEHOLDER_LINK_TO_IPA                , ipaLinkEncoded );
        ret = ret.replace( PLACEHOLDER_BUNDLE_IDENTIFIER, escapeXml( bundleIdentifier ) );
        ret = ret.replace( PLACEHOLDER_BUNDLE_NAME, escapeXml( bundleName ) );
        ret = ret.replace( PLACEHOLDER_BUNDLE_VERSION, bundleVersion );

        return ret.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Follows the same order as the link escaping, & first; for example, A&B<1> becomes
     * A&amp;B&lt;1&gt;, and quotes are left unchanged.
     */
    private static String escapeXml( String value )
    {
        return value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }
}
