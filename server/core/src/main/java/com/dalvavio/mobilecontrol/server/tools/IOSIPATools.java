/*
 * Reads the bundle identifier out of an iOS app archive and builds the XML manifest that an
 * itms-services install link points to. getBundleIdentifierFromIPA streams the archive once and
 * buffers only the Info.plist entry at depth three. It then hands those bytes to the dd-plist
 * parser, and read, missing-entry and parse failures surface as IPAParseException.
 * createDownloadPlist fills the shared string template by literal placeholder replacement, escapes
 * the bundle values with escapeXml and returns UTF-8 bytes. The two methods share only the
 * constant template and the logger, so they can be called in any order.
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

public class IOSIPATools {

    private static final Logger logger = Logger.getLogger(IOSIPATools.class);

    private static final String INFO_PLIST_NAME = "Info.plist";

    private static final String KEY_BUNDLE_IDENTIFIER = "CFBundleIdentifier";

    /**
     * Placeholder tokens for DOWNLOAD_PLIST_TEMPLATE; each occurs once in the template text
     * exactly as written here, which is what String.replace relies on.
     */
    private static  final String PLACEHOLDER_LINK_TO_IPA = "_IPALINK_";

    private static final String PLACEHOLDER_BUNDLE_IDENTIFIER = "_BUNDLEIDENTIFIER_";

    private static final String PLACEHOLDER_BUNDLE_VERSION = "_BUNDLEVERSION_";

    private static final String PLACEHOLDER_BUNDLE_NAME = "_BUNDLENAME_";

    /**
     * Manifest skeleton with one item: its single software-package asset URL is the IPA link, and
     * its metadata carries the bundle identifier, version and title.
     */
    private static String DOWNLOAD_PLIST_TEMPLATE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">"
                    + "<plist version=\"1.0\">"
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
                    + "     <string>" + PLACEHOLDER_LINK_TO_IPA + "</string>"
                    + "    </dict>"
                    + "   </array>"
                    + "   <key>metadata</key>"
                    + "   <dict>"
                    + "    <key>bundle-identifier</key>"
                    + "    <string>" + PLACEHOLDER_BUNDLE_IDENTIFIER + "</string>"
                    + "    <key>bundle-version</key>"
                    + "    <string>" + PLACEHOLDER_BUNDLE_VERSION + "</string>"
                    + "    <key>kind</key>"
                    + "    <string>software</string>"
                    + "    <key>title</key>"
                    + "    <string>" + PLACEHOLDER_BUNDLE_NAME + "</string>"
                    + "   </dict>"
                    + "  </dict>"
                    + " </array>"
                    + "</dict>"
                    + "</plist>";

    /**
     * Retrieve the bundle identifier from an IPA file as an InputStream.
     * @param in
     * @return bundle identifier of IPA file
     */
    public String getBundleIdentifierFromIPA(InputStream in) throws IPAParseException {
        // Stays null unless a matching entry is found, which triggers the not-found error below.
        byte[] plistContent = null;

        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry entry = null;
        try {
            // ZipInputStream is sequential, so entries are visited in archive order and the loop
            // stops at the first match; later entries are never read.
            while ((entry = zis.getNextEntry()) != null) {
                String[] splitted = entry.getName().split("/");
                // Only entries exactly three segments deep whose last segment is Info.plist in any
                // letter case qualify. For example, Payload/Demo.app/Info.plist splits into
                // Payload, Demo.app and Info.plist, while a top-level Info.plist or one inside a
                // nested bundle four levels down is skipped.
                if ((splitted.length == 3) && (splitted[2].equalsIgnoreCase(INFO_PLIST_NAME))) {
                    logger.debug(new StringBuilder().append("unzipping ipa entry \"").append(entry.getName()).append("\"").toString());
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int size;
                    // zis.read returns bytes of the current entry only and -1 at its end, so this
                    // copies exactly the matched entry in chunks of up to 1024 bytes.
                    while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                        baos.write(buffer, 0, size);
                    }
                    baos.flush();
                    baos.close();
                    plistContent = baos.toByteArray();
                    break;
                }
            }
        } catch (IOException e) {
            // Corrupt or truncated archive data reported by getNextEntry or read is wrapped here.
            throw new IPAParseException("could not unzip IPA file", e);
        }

        if (plistContent == null) {
            throw new IPAParseException("could not find \"" + INFO_PLIST_NAME + "\"");
        }

        NSDictionary rootDict = null;
        try {
            // PropertyListParser.parse detects the format from the bytes, so XML and binary
            // Info.plist both work; a root that is not a dictionary fails the cast and is caught
            // below.
            rootDict = (NSDictionary) PropertyListParser.parse(plistContent);
            String bundleIdentifier = rootDict.objectForKey(KEY_BUNDLE_IDENTIFIER).toString();
            if (bundleIdentifier == null) {
                throw new IPAParseException("could not find key \"" + KEY_BUNDLE_IDENTIFIER + "\" in \"" + INFO_PLIST_NAME + "\"");
            }
            return bundleIdentifier;
        } catch (Exception e) {
            // Any exception raised in the parse block, such as a failed cast or a null lookup
            // result, ends here and is rewrapped with this message.
            throw new IPAParseException("could not parse binary plist format", e);
        }
    }

    /**
     * Returns a plist xml as byte array to add to the download link in the
     * itms-services link.
     * @param ipaLink
     * @param bundleIdentifier
     * @param bundleName
     * @param bundleVersion
     * @return byte array to add to itms-services link
     */
    public byte[] createDownloadPlist(String ipaLink, String bundleIdentifier,
            String bundleName, String bundleVersion) {
        logger.info(new StringBuilder().append("creating plist for identifier=\"").append(bundleIdentifier).append("\" and ipa link=\"")
                .append(ipaLink).append("\"").toString());

        // Strings are immutable, so each replace below returns a new string and the shared
        // template stays untouched for later calls.
        String ret = DOWNLOAD_PLIST_TEMPLATE;

        String ipaLinkEncoded = ipaLink;
        // The link has &, < and > deleted rather than escaped like the other values; these
        // characters carry no regex meaning, so replaceAll matches them literally. A null link
        // throws NullPointerException here.
        ipaLinkEncoded = ipaLinkEncoded.replaceAll("&", "");
        ipaLinkEncoded = ipaLinkEncoded.replaceAll("<", "");
        ipaLinkEncoded = ipaLinkEncoded.replaceAll(">", "");

        // Placeholders are replaced in this order, so a value inserted earlier that contains a
        // later token such as _BUNDLENAME_ would be substituted as well.
        ret = ret.replace(PLACEHOLDER_LINK_TO_IPA, ipaLinkEncoded);
        // escapeXml dereferences its argument, so a null identifier, name or version throws
        // NullPointerException.
        ret = ret.replace(PLACEHOLDER_BUNDLE_IDENTIFIER, escapeXml(bundleIdentifier));
        ret = ret.replace(PLACEHOLDER_BUNDLE_NAME, escapeXml(bundleName));
        ret = ret.replace(PLACEHOLDER_BUNDLE_VERSION, escapeXml(bundleVersion));

        try {
            // UTF-8 matches the encoding declared in the template's XML prolog.
            return ret.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("could not create download plist, UTF-8 encoding unavailable", e);
            // Falls back to the platform default charset; Java platforms are required to support
            // UTF-8, so this branch is not expected to run.
            return ret.getBytes();
        }
    }

    // escapes XML markup characters so the value stays plain text inside the plist
    private static String escapeXml(String value) {
        // Ampersands are escaped first so the & of the entities added afterwards is not escaped
        // again: a<b&c becomes a&lt;b&amp;c. Quote characters are left as they are.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
