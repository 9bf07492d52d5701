/*
 * Reads the bundle identifier and version from an iOS app archive, and builds the XML download
 * manifest that points to such an archive. getIPAMetaData reads the zip stream entry by entry and
 * copies the first Info.plist that sits two folders deep into memory. It then parses that file
 * with dd-plist and returns both values in an IPAMetaDataDTO; getBundleIdentifierFromIPA keeps
 * only the identifier. createDownloadPlist does not depend on the parsing: it fills the
 * placeholders of a fixed template and returns UTF-8 bytes.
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

public class IOSIPATools {
    private static final Logger LOGGER = Logger.getLogger(IOSIPATools.class);
    
    private static final String INFO_PLIST_NAME = "Info.plist";
    private static final String KEY_BUNDLE_IDENTIFIER = "CFBundleIdentifier";
    private static final String KEY_BUNDLE_VERSION = "CFBundleVersion";
    private static final String PLACEHOLDER_LINK_TO_IPA = "_IPALINK_";
    private static final String PLACEHOLDER_BUNDLE_IDENTIFIER = "_BUNDLEIDENTIFIER_";
    private static final String PLACEHOLDER_BUNDLE_VERSION = "_BUNDLEVERSION_";
    private static final String PLACEHOLDER_BUNDLE_NAME = "_BUNDLENAME_";
    
    /**
     * A one-line XML property list with a single item, whose asset URL and metadata fields hold
     * the four placeholders, each appearing once.
     */
    private static String DOWNLOAD_PLIST_TEMPLATE =   
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
            "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" +
            "<plist version=\"1.0\">"+
            "<dict> <key>items</key> <array>  <dict>   <key>assets</key>   <array>    <dict>     <key>kind</key>     <string>software-package</string>     <key>url</key>     <string>"+PLACEHOLDER_LINK_TO_IPA+"</string>    </dict>   </array>   <key>metadata</key>   <dict>    <key>bundle-identifier</key>    <string>"+PLACEHOLDER_BUNDLE_IDENTIFIER+"</string>    <key>bundle-version</key>    <string>"+PLACEHOLDER_BUNDLE_VERSION+"</string>    <key>kind</key>    <string>software</string>    <key>title</key>    <string>"+PLACEHOLDER_BUNDLE_NAME+"</string>   </dict>  </dict> </array></dict></plist>";
    
    public String getBundleIdentifierFromIPA(InputStream in) throws IPAParseException {
        return getIPAMetaData(in).getIdentifier();
    }
    
    /**
     * The stream is read only to the end of the matching entry and is not closed here, so the
     * caller owns it. Unreadable zip data, a missing entry and an unparsable plist all end in
     * IPAParseException.
     */
    public IPAMetaDataDTO getIPAMetaData(InputStream in) throws IPAParseException {
        byte[] plistContent = null;
        
        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry entry = null;
        try {
            while ((entry = zis.getNextEntry()) != null) {
                // looking for an entry with structure=="*/*/Info.plist", e.g. "Payload/App.app/Info.plist"
                String[] splitted = entry.getName().split("/");
                // Only a file exactly two folders deep qualifies. "Payload/App.app/Info.plist"
                // splits into three parts and matches, while
                // "Payload/App.app/PlugIns/Ext.appex/Info.plist" splits into five and is skipped.
                // The name test ignores case, so "info.plist" also matches.
                if (splitted.length == 3 && splitted[2].equalsIgnoreCase(INFO_PLIST_NAME)) {
                    LOGGER.debug("unzipping ipa entry \""+entry.getName()+"\"");
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int size;
                    // On a ZipInputStream, read returns -1 at the end of the current entry, so
                    // this loop copies just the plist, in chunks of up to 1024 bytes.
                    while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                        baos.write(buffer, 0, size);
                    }
                    baos.flush();
                    baos.close();
                    plistContent = baos.toByteArray();
                    
                    // Stops at the first qualifying entry; later entries are never inspected.
                    break;
                }
            }
        } catch (IOException e) {
            throw new IPAParseException("could not unzip IPA file", e);
        }
        
        // Reached when the archive has no entries, or when none matches the three-segment pattern.
        if (plistContent == null) {
            throw new IPAParseException("could not find \""+INFO_PLIST_NAME+"\"");
        }

        // try to find bundle identifier
        try {
            // The cast requires the plist's root element to be a dictionary.
            NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(plistContent);
            String bundleIdentifier = rootDict.objectForKey(KEY_BUNDLE_IDENTIFIER).toString();
            String bundleVersion = rootDict.objectForKey(KEY_BUNDLE_VERSION).toString();
            
            if (bundleIdentifier == null) {                
                throw new IPAParseException("could not find key \""+KEY_BUNDLE_IDENTIFIER+"\" in \""+INFO_PLIST_NAME+"\"");
            }
            
            return new IPAMetaDataDTO(bundleIdentifier, bundleVersion);
        } catch (Exception e) {
            throw new IPAParseException("could not parse binary plist format", e);
        }
    }
    /**
     * ipaLink is dereferenced without a null check, and bundleName is escaped only when non-null; a
     * null bundleName leaves the title empty.
     * The identifier is escaped too; the version goes in as given.
     */
    public byte[] createDownloadPlist(String ipaLink, String bundleIdentifier, String bundleName, String bundleVersion) {
        LOGGER.info("creating plist for identifier=\""+bundleIdentifier+"\" and ipa link=\""+ipaLink+"\"");
        
        String ret = DOWNLOAD_PLIST_TEMPLATE;
        String ipaLinkEncoded = ipaLink;
        // "&" must be escaped first; otherwise the "&lt;" and "&gt;" produced next would become
        // "&amp;lt;" and "&amp;gt;".
        ipaLinkEncoded = ipaLinkEncoded.replaceAll("&", "&amp;");
        ipaLinkEncoded = ipaLinkEncoded.replaceAll("<", "&lt;");
        ipaLinkEncoded = ipaLinkEncoded.replaceAll(">", "&gt;");
        String bundleNameEncoded = bundleName;
        if (bundleNameEncoded != null) {
            bundleNameEncoded = bundleNameEncoded.replaceAll("&", "&amp;");
            bundleNameEncoded = bundleNameEncoded.replaceAll("<", "&lt;");
            bundleNameEncoded = bundleNameEncoded.replaceAll(">", "&gt;");
        }
        ret = ret.replace(PLACEHOLDER_LINK_TO_IPA, ipaLinkEncoded);
        ret = ret.replace(PLACEHOLDER_BUNDLE_IDENTIFIER, bundleIdentifier.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        ret = ret.replace(PLACEHOLDER_BUNDLE_NAME, bundleNameEncoded != null ? bundleNameEncoded : "");
        ret = ret.replace(PLACEHOLDER_BUNDLE_VERSION, bundleVersion);
        
        // UTF-8 matches the encoding declared in the template's XML header.
        return ret.getBytes(StandardCharsets.UTF_8);
    }
    
    /**
     * Value holder returned by getIPAMetaData; both fields are set only by the constructor.
     */
    public static class IPAMetaDataDTO {
        private String identifier;
        private String version;
        
        public IPAMetaDataDTO(String identifier, String version) {
            this.identifier = identifier;
            this.version = version;
        }

        public String getVersion() {
            return version;
        }

        public String getIdentifier() {
            return identifier;
        }
    }
}
