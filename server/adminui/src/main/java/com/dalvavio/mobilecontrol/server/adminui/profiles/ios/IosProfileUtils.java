/*
 * Builds the option lists, default values and one-line summaries that a profile editor needs for
 * an iOS MobileConfig, and answers whether a certificate payload is still referenced. Every member
 * is static, and the only shared state is the logger used when reflection fails. The option lists
 * are JSF SelectItem lists whose labels come from Utilities.getLocalizedMessage. The summary
 * setters reuse some of these lists to turn stored codes back into labels.
 * setDescriptionsForPayload is the entry point that sends each present payload to its own setter.
 * The restriction summary counts values through reflection, so it depends on the values chosen by
 * setRestrictionsDefaultValues and the Safari cookie list.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;

import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Apn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.AppLock;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CalDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CardDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Cellular;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ExtendedConfiguration;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.IMAP;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ManagedDomains;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PasswordPolicy;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PerAppVpn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Pkcs12Certificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ProfileGlobalProxy;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Restrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Scep;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.SingleSignOn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Vpn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.WebContentFilter;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Webclip;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Wifi;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

import org.jboss.logging.Logger;

/**
 * Non-instantiable holder of static helpers; callers pass in the MobileConfig, payload objects or
 * target lists to be filled, and every method works only on those arguments.
 */
public class IosProfileUtils {

    /**
     * logger of this class
     */
    private static Logger logger = Logger.getLogger(IosProfileUtils.class);

    /**
     * defines a plain wifi encryption
     */
    public static final String WIFI_SECURITY_TYP_NONE = "None";
    /**
     * defines a WEP wifi encryption
     */
    public static final String WIFI_SECURITY_TYP_WEP = "WEP";
    /**
     * defines a WPA/WPA2 wifi encryption
     */
    public static final String WIFI_SECURITY_TYP_WPA_WPA2 = "WPA";
    /**
     * any authentication method
     */
    public static final String WIFI_SECURITY_TYP_ANY_PERSONAL = "Any";

    /**
     * company network using WEP
     */
    public static final String WIFI_SECURITY_TYP_COMPANY_WEP = "company_WEP";
    /**
     * company network using WPA/WPA2
     */
    public static final String WIFI_SECURITY_TYP_COMPANY_WPA_WPA2 = "company_WPA";
    /**
     * any company network encryption
     */
    public static final String WIFI_SECURITY_TYP_ANY_COMPANY = "company_Any";

    /**
     * application/octet-stream fallback as mime type
     */
    public static final String MIMETYPE_FALLBACK = "application/octet-stream";

    /**
     * define blacklist option for webcontent filter.
     */
    public static final String WEBCONTENT_FILTER_BLACKLIST = "blacklist";
    /**
     * defines whitelistedbookmarks option for webcontent filter.
     */
    public static final String WEBCONTENT_FILTER_WHITELISTED_BOOKMARKS = "whitelistedbookmarks";

    /**
     * general security option "never" of a profile
     */
    public static final String PROFILE_GENERAL_SECURITY_NEVER = "never";
    /**
     * general security option "auth" of a profile
     */
    public static final String PROFILE_GENERAL_SECURITY_AUTH = "auth";
    /**
     * general security option "always" of a profile
     */
    public static final String PROFILE_GENERAL_SECURITY_ALWAYS = "always";

    /**
     * Constant of value none for SCEP alternative subjectName option
     */
    public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_NONE = "none";
    /**
     * Constant of value uri for SCEP alternative subjectName option
     */
    public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_URI = "uri";
    /**
     * Constant of value dns for SCEP alternative subjectName option
     */
    public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_DNS = "dns";
    /**
     * Constant of value rfc822 for SCEP alternative subjectName option
     */
    public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_RFC822 = "rfc822";

    /**
     * PAP for cellular config
     */
    public static final String CELLULAR_PAP = "PAP";
    /**
     * CHAP for cellular config
     */
    public static final String CELLULAR_CHAP = "CHAP";
    /**
     * EmailTypePOP email type option for IMAP
     */
    public static final String IMAP_EMAIL_TYPE_POP = "EmailTypePOP";
    /**
     * EmailTypeIMAP email type option for IMAP
     */
    public static final String IMAP_EMAIL_TYPE_IMAP = "EmailTypeIMAP";
    /**
     * EmailAuthNone authentication type option for IMAP
     */
    public static final String IMAP_EMAIL_AUTH_TYPE_NONE = "EmailAuthNone";
    /**
     * EmailAuthPassword authentication type option for IMAP
     */
    public static final String IMAP_EMAIL_AUTH_TYPE_PASSWORD = "EmailAuthPassword";
    /**
     * EmailAuthCRAMMD5 authentication type option for IMAP
     */
    public static final String IMAP_EMAIL_AUTH_TYPE_MD5_CHALLENGE_RESPONSE = "EmailAuthCRAMMD5";
    /**
     * EmailAuthNTLM authentication type option for IMAP
     */
    public static final String IMAP_EMAIL_AUTH_TYPE_NTLM = "EmailAuthNTLM";
    /**
     * EmailAuthHTTPMD5 authentication type option for IMAP
     */
    public static final String IMAP_EMAIL_AUTH_TYPE_HTTP_MD5_DIGEST = "EmailAuthHTTPMD5";

    /**
     * None for global Proxy
     */
    public static final String PROXY_TYPE_NONE = "None";

    /**
     * Manual for global proxy
     */
    public static final String PROXY_TYPE_MANUAL = "Manual";

    /**
     * Automatic for global proxy
     */
    public static final String PROXY_TYPE_AUTOMATIC = "Auto";

    /**
     * common mimetype of mobileconfig profiles.
     */
    public static final String MIMETYPE_MOBILECONFIG = "application/x-apple-aspen-config";

    /**
     * constant vpn_custom_ssl for custom ssl vpns.
     */
    public static final String VPN_SUBTYPE_CUSTOM_SSL = "vpn_custom_ssl";

    /**
     * constant for APPLE_IDENTIFIER_CALENDAR Identifier. e.g. can be used as single app mode identifier
     */
    private static final String APPLE_IDENTIFIER_CALENDAR = "com.apple.mobilecal";
    /**
     * constant for APPLE_IDENTIFIER_CALENDAR Name. e.g. can be used as single app name.
     */
    private static final String APPLE_IDENTIFIER_CALENDAR_NAME = "Calendar";
    /**
     * constant for APPLE_IDENTIFIER_ADRESSBOOK Identifier. e.g. can be used as single app mode identifier
     */
    private static final String APPLE_IDENTIFIER_ADRESSBOOK = "com.apple.MobileAddressBook";
    /**
     * constant for APPLE_IDENTIFIER_ADRESSBOOK Name. e.g. can be used as single app name.
     */
    private static final String APPLE_IDENTIFIER_ADRESSBOOK_NAME = "Contacts";
    /**
     * constant for APPLE_IDENTIFIER_MAIL Identifier. e.g. can be used as single app mode identifier
     */
    private static final String APPLE_IDENTIFIER_MAIL = "com.apple.mobilemail";
    /**
     * constant for APPLE_IDENTIFIER_MAIL Name. e.g. can be used as single app name.
     */
    private static final String APPLE_IDENTIFIER_MAIL_NAME = "Mail";

    /**
     * constant for APPLE_IDENTIFIER_MAPS Identifier. e.g. can be used as single app mode identifier
     */
    private static final String APPLE_IDENTIFIER_MAPS = "com.apple.Maps";
    /**
     * constant for APPLE_IDENTIFIER_MAPS Name. e.g. can be used as single app name.
     */
    private static final String APPLE_IDENTIFIER_MAPS_NAME = "Maps";

    /**
     * constant for APPLE_IDENTIFIER_MUSIC Identifier. e.g. can be used as single app mode identifier
     */
    private static final String APPLE_IDENTIFIER_MUSIC = "com.apple.Music";
    /**
     * constant for APPLE_IDENTIFIER_MUSIC Name. e.g. can be used as single app name.
     */
    private static final String APPLE_IDENTIFIER_MUSIC_NAME = "Music";

    /**
     * constant for APPLE_IDENTIFIER_MESSAGES Identifier. e.g. can be used as single app mode identifier
     */
    private static final String APPLE_IDENTIFIER_MESSAGES = "com.apple.MobileSMS";
    /**
     * constant for APPLE_IDENTIFIER_MESSAGES Name. e.g. can be used as single app name.
     */
    private static final String APPLE_IDENTIFIER_MESSAGES_NAME = "Messages";

    /**
     * constant for APPLE_IDENTIFIER_NOTES Identifier. e.g. can be used as single app mode identifier
     */
    private static final String APPLE_IDENTIFIER_NOTES = "com.apple.mobilenotes";
    /**
     * constant for APPLE_IDENTIFIER_NOTES Name. e.g. can be used as single app name.
     */
    private static final String APPLE_IDENTIFIER_NOTES_NAME = "Notes";

    /**
     * constant for PHOTOS Identifier. e.g. can be used as single app mode identifier
     */
    private static final String APPLE_IDENTIFIER_PHOTOS = "com.apple.mobileslideshow";
    /**
     * constant for PHOTOS Name. e.g. can be used as single app name.
     */
    private static final String APPLE_IDENTIFIER_PHOTOS_NAME = "Photos";

    /**
     * constant for REMINDERS Identifier. e.g. can be used as single app mode identifier
     */
    private static final String APPLE_IDENTIFIER_REMINDERS = "com.apple.reminders";
    /**
     * constant for REMINDERS Name. e.g. can be used as single app name.
     */
    private static final String APPLE_IDENTIFIER_REMINDERS_NAME = "Reminders";

    /**
     * constant for APPLE_IDENTIFIER_SAFARI Identifier. e.g. can be used as single app mode identifier
     */
    private static final String APPLE_IDENTIFIER_SAFARI = "com.apple.mobilesafari";
    /**
     * constant for APPLE_IDENTIFIER_SAFARI Name. e.g. can be used as single app name.
     */
    private static final String APPLE_IDENTIFIER_SAFARI_NAME = "Safari";

    /**
     * Bundle identifier of the Videos app; addDefaultAppleAppsToSingleAppModeList adds it as the
     * last entry, after Safari.
     */
    private static final String APPLE_IDENTIFIER_VIEDEOS = "com.apple.videos";
    /**
     * Display name paired with APPLE_IDENTIFIER_VIEDEOS in the single app mode list and in the
     * identifier-to-name map.
     */
    private static final String APPLE_IDENTIFIER_VIEDEOS_NAME = "Videos";

    /**
     * url prefixes
     */
    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";
    /**
     * Option value for the blacklist choice offered by getSelectableTypeForBlackOrWhiteList.
     */
    public static final String RESTRICTIONS_BLACKLIST = "restrictionsBlackList";
    /**
     * Option value for the whitelist choice; getSelectableTypeForBlackOrWhiteList lists it before
     * the blacklist choice.
     */
    public static final String RESTRICTIONS_WHITELIST = "restrictionsWhiteList";

    /**
     * private constructor to prevent creation of class instances
     */
    private IosProfileUtils() {

    }

    /**
     * Checks whether any payload of the given config references the certificate with the given uuid.
     *
     * @param mobileConfig
     * @param uuid
     * @return true if the certificate is referenced
     */
    public static boolean isPayloadCertificateUUIDReferenced(final MobileConfig mobileConfig, final String uuid) {
        //check for all config elements which have payload certificates
        for (final EasAccount easAcc : mobileConfig.getEasAccounts()) {
            // The comparison is made on uuid, so a payload whose certificate UUID is null simply
            // does not match instead of throwing; uuid itself has to be non-null.
            if (uuid.equals(easAcc.getPayloadCertificateUUID())) {
                // Returns at the first reference found; the remaining payload kinds are not
                // examined.
                return true;
            }
        }

        // A Wifi payload can refer to a certificate in two ways: its own payload certificate, or
        // one of the trust anchors in its EAP client configuration.
        for (final Wifi wifi : mobileConfig.getWifis()) {
            if (uuid.equals(wifi.getPayloadCertificateUUID())) {
                return true;
            }
            // The EAP client configuration is present only for some Wifi payloads, so the anchor
            // check is skipped when it is absent.
            if (wifi.getEapClientConfiguration() != null) {
                // The anchor UUID list is optional as well; when it is null, only the direct
                // certificate reference of this Wifi has been checked.
                if (wifi.getEapClientConfiguration().getPayloadCertificateAnchorUUIDs() != null) {
                    for (String certUUID : wifi.getEapClientConfiguration().getPayloadCertificateAnchorUUIDs()) {
                        if (certUUID.equals(uuid)) {
                            return true;
                        }
                    }
                }
            }
        }

        // A VPN payload holds two independent certificate slots, one for the VPN plugin settings
        // and one for the IPSec settings, and a match in either one counts.
        for (final Vpn vpn : mobileConfig.getVpns()) {
            if (uuid.equals(vpn.getVpnPayloadCertificateUUID())) {
                return true;
            }
            if (uuid.equals(vpn.getIpSecPayloadCertificateUUID())) {
                return true;
            }
        }

        // Per-app VPNs are checked the same way as VPNs, with the same two certificate slots.
        for (final PerAppVpn perAppVpn : mobileConfig.getPerAppVpns()) {
            if (uuid.equals(perAppVpn.getVpnPayloadCertificateUUID())) {
                return true;
            }
            if (uuid.equals(perAppVpn.getIpSecPayloadCertificateUUID())) {
                return true;
            }
        }
        // IMAP accounts can refer to certificates through their S/MIME encryption and signing
        // slots.
        for (final IMAP imapAccount : mobileConfig.getIMAPs()) {
            if (uuid.equals(imapAccount.getSmimeEncryptionCertificateUUID())) {
                return true;
            }
            if (uuid.equals(imapAccount.getSmimeSigningCertificateUUID())) {
                return true;
            }
        }

        // Reached only when none of the EAS, Wifi, VPN, per-app VPN or IMAP entries holds the
        // uuid, including when all of those lists are empty.
        return false;
    }

    /**
     * Fills the given list with default apple apps to add them to an single app list.
     *
     * @param selectItems
     * @param mapIdentifierToName
     */
    public static void addDefaultAppleAppsToSingleAppModeList(final List<SelectItem> selectItems, final Map<String, String> mapIdentifierToName) {
        // Appends without clearing, so calling this twice adds every app twice to selectItems. The
        // item value is the bundle identifier and the label is "name (identifier)", for example
        // "Calendar (com.apple.mobilecal)".
        selectItems.add(new SelectItem(APPLE_IDENTIFIER_CALENDAR, APPLE_IDENTIFIER_CALENDAR_NAME + " ("
                + APPLE_IDENTIFIER_CALENDAR + ")"));
        // The map gets the plain name without the identifier suffix; put overwrites, so repeated
        // calls leave one entry per identifier.
        mapIdentifierToName.put(APPLE_IDENTIFIER_CALENDAR, APPLE_IDENTIFIER_CALENDAR_NAME);
        selectItems.add(new SelectItem(APPLE_IDENTIFIER_ADRESSBOOK, APPLE_IDENTIFIER_ADRESSBOOK_NAME + " ("
                + APPLE_IDENTIFIER_ADRESSBOOK + ")"));
        mapIdentifierToName.put(APPLE_IDENTIFIER_ADRESSBOOK, APPLE_IDENTIFIER_ADRESSBOOK_NAME);
        selectItems.add(new SelectItem(APPLE_IDENTIFIER_MAIL, APPLE_IDENTIFIER_MAIL_NAME + " (" + APPLE_IDENTIFIER_MAIL
                + ")"));
        mapIdentifierToName.put(APPLE_IDENTIFIER_MAIL, APPLE_IDENTIFIER_MAIL_NAME);
        selectItems.add(new SelectItem(APPLE_IDENTIFIER_MAPS, APPLE_IDENTIFIER_MAPS_NAME + " (" + APPLE_IDENTIFIER_MAPS
                + ")"));
        mapIdentifierToName.put(APPLE_IDENTIFIER_MAPS, APPLE_IDENTIFIER_MAPS_NAME);
        selectItems.add(new SelectItem(APPLE_IDENTIFIER_MESSAGES, APPLE_IDENTIFIER_MESSAGES_NAME + " ("
                + APPLE_IDENTIFIER_MESSAGES + ")"));
        mapIdentifierToName.put(APPLE_IDENTIFIER_MESSAGES, APPLE_IDENTIFIER_MESSAGES_NAME);
        selectItems.add(new SelectItem(APPLE_IDENTIFIER_MUSIC, APPLE_IDENTIFIER_MUSIC_NAME + " ("
                + APPLE_IDENTIFIER_MUSIC + ")"));
        mapIdentifierToName.put(APPLE_IDENTIFIER_MUSIC, APPLE_IDENTIFIER_MUSIC_NAME);
        selectItems.add(new SelectItem(APPLE_IDENTIFIER_NOTES, APPLE_IDENTIFIER_NOTES_NAME + " ("
                + APPLE_IDENTIFIER_NOTES + ")"));
        mapIdentifierToName.put(APPLE_IDENTIFIER_NOTES, APPLE_IDENTIFIER_NOTES_NAME);
        selectItems.add(new SelectItem(APPLE_IDENTIFIER_PHOTOS, APPLE_IDENTIFIER_PHOTOS_NAME + " ("
                + APPLE_IDENTIFIER_PHOTOS + ")"));
        mapIdentifierToName.put(APPLE_IDENTIFIER_PHOTOS, APPLE_IDENTIFIER_PHOTOS_NAME);
        selectItems.add(new SelectItem(APPLE_IDENTIFIER_REMINDERS, APPLE_IDENTIFIER_REMINDERS_NAME + " ("
                + APPLE_IDENTIFIER_REMINDERS + ")"));
        mapIdentifierToName.put(APPLE_IDENTIFIER_REMINDERS, APPLE_IDENTIFIER_REMINDERS_NAME);
        selectItems.add(new SelectItem(APPLE_IDENTIFIER_SAFARI, APPLE_IDENTIFIER_SAFARI_NAME + " ("
                + APPLE_IDENTIFIER_SAFARI + ")"));
        mapIdentifierToName.put(APPLE_IDENTIFIER_SAFARI, APPLE_IDENTIFIER_SAFARI_NAME);
        // Entries go in the fixed order written here and are not sorted afterwards; Videos is
        // last.
        selectItems.add(new SelectItem(APPLE_IDENTIFIER_VIEDEOS, APPLE_IDENTIFIER_VIEDEOS_NAME + " ("
                + APPLE_IDENTIFIER_VIEDEOS + ")"));
        mapIdentifierToName.put(APPLE_IDENTIFIER_VIEDEOS, APPLE_IDENTIFIER_VIEDEOS_NAME);
    }




    /**
     * Fills two caller-owned select lists from the config: client certificates (PKCS#12 payloads
     * plus the SCEP payload, if present) and root certificates. Each item's value is the payload
     * UUID, which is the key isPayloadCertificateUUIDReferenced compares against. The lists are
     * appended to, not cleared.
     */
    public static void setUpCertificateLists(final MobileConfig mobileConfig, final List<SelectItem> profileClientCertificates, final List<SelectItem> profileRootCertificates) {
        for (final Pkcs12Certificate pkcs12Certificate : mobileConfig.getPkcs12Certificates()) {
            // Each PKCS#12 certificate is offered under its file name, with its payload UUID as
            // the value.
            profileClientCertificates.add(new SelectItem(pkcs12Certificate.getPayloadUUID(), pkcs12Certificate.getPayloadCertificateFileName()));
        }
        // The SCEP payload is a single optional entry; when present it is listed among the client
        // certificates under its configured name.
        if (mobileConfig.getScep() != null) {
            profileClientCertificates.add(new SelectItem(mobileConfig.getScep().getPayloadUUID(), mobileConfig.getScep().getName()));
        }

        // Root certificates go into their own list, so a root certificate can never be chosen from
        // the client certificate list.
        for (final RootCertificate rootCertificate : mobileConfig.getRootCertificates()) {
            profileRootCertificates.add(new SelectItem(rootCertificate.getPayloadUUID(), rootCertificate.getPayloadCertificateFileName()));
        }

        // Sorting happens before the "none" entries are inserted, so those entries stay at index 0
        // whatever SelectItemComparator does with their labels.
        Collections.sort(profileClientCertificates, new SelectItemComparator());
        Collections.sort(profileRootCertificates, new SelectItemComparator());
        // The empty-string value stands for "no certificate selected". It is inserted at the head
        // of both lists, after sorting.
        profileClientCertificates.add(0, new SelectItem("", Utilities.getLocalizedMessage("general_none")));
        profileRootCertificates.add(0, new SelectItem("", Utilities.getLocalizedMessage("general_none")));
    }

    /**
     * Returns the given object as Integer if it is an Integer or a string that can be parsed to int. Otherwise it
     * returns null. This method also handles the NumberFormatException if an object cannot be parsed to int.
     *
     * @param in
     * @return
     */
    public static Integer getIntegerOrNull(final Object in) {
        // A null input gives null and does not throw.
        if (in == null) {
            return null;
        }

        // An Integer is returned as the same object without parsing.
        if (in instanceof Integer) {
            return (Integer) in;
        }

        try {
            // Any other input is treated as a String from here on; only NumberFormatException is
            // caught below.
            final String s = (String) in;
            // An empty string gives null directly rather than going through the parse failure
            // path.
            if (s.isEmpty()) {
                return null;
            }
            // parseInt accepts an optional sign and decimal digits within the int range. "42"
            // gives 42, while " 42", "4.2" and "3000000000" throw NumberFormatException and so
            // give null.
            return Integer.parseInt(s);
        } catch (final NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * Reduces each url to scheme and host and adds it with both http and https prefix.
     *
     * @return the sorted urls
     */
    public static String[] checkBlacklistedUrlsForPrefix(final String[] blackListedUrls) {
        // The TreeSet removes duplicates and keeps the result in SortByUrl order, which is plain
        // String order, so entries that reduce to the same scheme and host appear once.
        final Set<String> urls = new TreeSet<String>(new SortByUrl());

        // Both variables are reassigned on every pass of the loop; they are declared outside it
        // only to be reused.
        String httpsUrl = null;
        String httpUrl = null;

        // Each input produces both an http and an https form of its scheme-and-host part, whatever
        // scheme it was written with.
        for (final String url : blackListedUrls) {

            if (url.startsWith(HTTPS_PREFIX)) {
                httpsUrl = removeUnUsedPath(url);
                httpUrl = removeUnUsedPath(HTTP_PREFIX + url.replace(HTTPS_PREFIX, ""));
            } else if (url.startsWith(HTTP_PREFIX)) {
                httpUrl = removeUnUsedPath(url);
                httpsUrl = removeUnUsedPath(HTTPS_PREFIX + url.replace(HTTP_PREFIX, ""));
            } else {
                httpUrl = removeUnUsedPath(HTTP_PREFIX + url);
                httpsUrl = removeUnUsedPath(HTTPS_PREFIX + url);
            }
            urls.add(httpUrl);
            urls.add(httpsUrl);
        }

        return urls.toArray(new String[0]);
    }

    /**
     * @param url
     * @return The url without any path behind
     */
    protected static String removeUnUsedPath(final String url) {
        final String[] urlSplit = url.split("/");
        String returnUrl = null;

        if (urlSplit.length >= 3) {
            returnUrl = urlSplit[0] + "//" + urlSplit[2];
        }

        return returnUrl;
    }

    /**
     * This comparator is used to sort a url list by its urls (e.g. https://google.de)
     */
    public static class SortByUrl implements Comparator<String>, Serializable {

        /**
         * Fixed serialization version, needed because the comparator is Serializable, which allows
         * a TreeSet built with it to be serialized.
         */
        private static final long serialVersionUID = 2878109276203137935L;

        @Override
        public int compare(final String o1, final String o2) {
            return o1.compareTo(o2);
        }

    }

    /**
     * Writes the config name, description and details shown for every payload in the config.
     * Single optional payloads are handled only when non-null, and list payloads are handled entry
     * by entry. Each setter touches only its own payload, so the order of these calls does not
     * change the result.
     */
    public static void setDescriptionsForPayload(final MobileConfig mobileConfig) {
        if (mobileConfig.getPasswordPolicy() != null) {
            setDescriptionForPasswordPolicy(mobileConfig.getPasswordPolicy());
        }

        for (final EasAccount eas : mobileConfig.getEasAccounts()) {
            setDescriptionForEAS(eas);
        }

        if (mobileConfig.getRestrictions() != null) {
            // Restrictions gets the whole MobileConfig rather than the Restrictions object,
            // because its summary counts values through countRestrictions, which reads them from
            // the config.
            setDescriptionForRestrictions(mobileConfig);
        }

        if (mobileConfig.getExtendedConfiguration() != null) {
            setDescriptionForExtendedConfig(mobileConfig.getExtendedConfiguration());
        }

        for (final Wifi wifi : mobileConfig.getWifis()) {
            setDescriptionForWifi(wifi);
        }

        for (final Vpn vpn : mobileConfig.getVpns()) {
            setDescriptionForVpnConfig(vpn);
        }

        for (final PerAppVpn perAppVpn : mobileConfig.getPerAppVpns()) {
            setDescriptionForPerAppVpnConfig(perAppVpn);
        }

        for (final SingleSignOn singleSignOn : mobileConfig.getSingleSignOns()) {
            setDescriptionForSingleSignOnConfig(singleSignOn);
        }

        if (mobileConfig.getAppLock() != null) {
            setDescriptionForAppLockConfig(mobileConfig.getAppLock());
        }

        for (final Webclip webclip : mobileConfig.getWebclips()) {
            setDescriptionForWebclipConfig(webclip);
        }

        if (mobileConfig.getApn() != null) {
            setDescriptionForApnConfig(mobileConfig.getApn());
        }

        if (mobileConfig.getCellular() != null) {
            setDescriptionForCellularConfig(mobileConfig.getCellular());
        }

        for (final WebContentFilter webContentFilter : mobileConfig.getWebContentFilters()) {
            setDescriptionForWebcontentFilterConfig(webContentFilter);
        }

        if (mobileConfig.getProfileGlobalProxy() != null) {
            setDescriptionForGlobalProxyConfig(mobileConfig.getProfileGlobalProxy());
        }

        for (final RootCertificate rootCertificate : mobileConfig.getRootCertificates()) {
            setDescriptionForRootCertificateConfig(rootCertificate);
        }

        for (final Pkcs12Certificate pkcs12Certificate : mobileConfig.getPkcs12Certificates()) {
            setDescriptionForClientCertificateConfig(pkcs12Certificate);
        }

        if (mobileConfig.getScep() != null) {
            setDescriptionForScepConfig(mobileConfig.getScep());
        }

        if (mobileConfig.getManagedDomains() != null) {
            setDescriptionForManagedDomains(mobileConfig.getManagedDomains());
        }

        for (final CalDAV calDAV : mobileConfig.getCalDAVs()) {
            setDescriptionForCalDAV(calDAV);
        }

        for (final CardDAV cardDAV : mobileConfig.getCardDAVs()) {
            setDescriptionForCardDAV(cardDAV);
        }

        for (final IMAP imap : mobileConfig.getIMAPs()) {
            setDescriptionForIMAP(imap);
        }

        if (mobileConfig.getNetworkUsageRules() != null) {
            // Network usage rules, like restrictions, receive the whole config because the setter
            // reaches the rules through it.
            setDescriptionForNetworkUsageRulesConfig(mobileConfig);
        }
    }

    /**
     * The description is the user-defined name; the details are "connection type, remote address",
     * with the type label taken from getSelectableVPNConnectionTypes.
     */
    public static void setDescriptionForVpnConfig(final Vpn vpn) {
        vpn.setConfigName(Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_vpn_caption"));
        vpn.setDescription(vpn.getUserDefinedName());

        String vpnConnectionType = "";
        // The option list is rebuilt, with fresh localized labels, on every call, and the first
        // matching item wins.
        for (final SelectItem item : IosProfileUtils.getSelectableVPNConnectionTypes()) {
            // A match on either the subtype or the type is enough. For example, a VPN whose type
            // is "IPSec" matches the IPSec item, and one whose subtype is VPN_SUBTYPE_CUSTOM_SSL
            // matches the custom SSL item. Null fields never match, because equals is called on
            // the item value.
            if (item.getValue().equals(vpn.getVpnSubType()) || item.getValue().equals(vpn.getVpnType())) {
                vpnConnectionType = item.getLabel();
                break;
            }
        }
        // When no item matched, the raw subtype string is shown instead of a label.
        if (vpnConnectionType.isEmpty()) {
            vpnConnectionType = vpn.getVpnSubType();
        }
        // The VPN remote address is preferred; the IPSec remote address is used only when the VPN
        // one is null.
        vpn.setDetails(vpnConnectionType + ", " + (vpn.getVpnRemoteAddress() != null ? vpn.getVpnRemoteAddress() : vpn.getIpSecRemoteAddress()));
    }

    /**
     * Works like setDescriptionForVpnConfig but matches against
     * getSelectablePerAppVPNConnectionTypes. That list has no IPSec entry, so a per-app VPN can
     * only be labeled through its subtype or one of the plugin values.
     */
    public static void setDescriptionForPerAppVpnConfig(final PerAppVpn perAppvpn) {
        perAppvpn.setConfigName(Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_perAppVpn_caption"));
        perAppvpn.setDescription(perAppvpn.getUserDefinedName());

        String vpnConnectionType = "";
        // Rebuilt on each call; the first item whose value equals the subtype or type supplies the
        // label.
        for (final SelectItem item : IosProfileUtils.getSelectablePerAppVPNConnectionTypes()) {
            if (item.getValue().equals(perAppvpn.getVpnSubType()) || item.getValue().equals(perAppvpn.getVpnType())) {
                vpnConnectionType = item.getLabel();
                break;
            }
        }
        // Falls back to the raw subtype when no per-app option matched.
        if (vpnConnectionType.isEmpty()) {
            vpnConnectionType = perAppvpn.getVpnSubType();
        }
        // Same "type, address" format as for VPNs, with the IPSec address used when the VPN remote
        // address is null.
        perAppvpn.setDetails(vpnConnectionType + ", "
                + (perAppvpn.getVpnRemoteAddress() != null ? perAppvpn.getVpnRemoteAddress() : perAppvpn.getIpSecRemoteAddress()));
    }

    /**
     * Extended configuration gets only a config name; its description and details are set to empty
     * strings, not left null.
     */
    public static void setDescriptionForExtendedConfig(final ExtendedConfiguration extendedConfig) {
        extendedConfig.setConfigName(Utilities
                .getLocalizedMessage("config_appleiphone_configurationGeneral_extendedConfiguration"));
        extendedConfig.setDescription("");
        extendedConfig.setDetails("");
    }

    public static void setDescriptionForRestrictions(final MobileConfig mobileConfig) {
        mobileConfig.getRestrictions().setConfigName(
                Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_restrictions"));
        mobileConfig.getRestrictions().setDescription("");
        // Details read "count label". For example, three counted restrictions give "3 " followed
        // by the restrictions label, which is the same key as the config name.
        mobileConfig.getRestrictions().setDetails(
                countRestrictions(mobileConfig)
                        + " "
                        + Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_restrictions"));
    }

    /**
     * Description is the payload display name. Details are "host, e-mail address", followed by ",
     * " and the SSL label only when SSL is on. That label comes from the config_android key
     * namespace.
     */
    public static void setDescriptionForEAS(final EasAccount eas) {
        eas.setConfigName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_eas"));
        eas.setDescription(eas.getPayloadDisplayName());
        eas.setDetails(eas.getHost()
                + ", "
                + eas.getEMailAddress()
                + (eas.getSsl() ? ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_eas_useSsl")
                : ""));
    }

    /**
     * Description is the SSID. Details combine the security-type label and, when auto join is on,
     * the automatic-connection label.
     */
    public static void setDescriptionForWifi(final Wifi wifi) {
        wifi.setConfigName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_wifi"));
        wifi.setDescription(wifi.getSsidStr());

        String securityType = "";
        // Turns the stored encryption type code into its label from
        // getSelectableWifiSecurityTypes; an unmatched code leaves the label empty.
        for (final SelectItem item : IosProfileUtils.getSelectableWifiSecurityTypes()) {
            if (item.getValue().equals(wifi.getEncryptionType())) {
                securityType = item.getLabel();
                break;
            }
        }

        // For example, encryption "WPA" with auto join gives "securityTypeLabel wpaLabel,
        // automaticConnectionLabel"; with auto join off, the part after the comma is omitted.
        wifi.setDetails(Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_wifi_securityType") + " "
                + securityType
                + (wifi.getAutoJoin() ? ", "
                + Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_wifi_automaticConnection")
                : ""));
    }

    /**
     * Details join up to four parts with ", ": simple-code allowed, alphanumeric required, minimum
     * length, and failed attempts. A separator is added only when there is a part both before and
     * after it. For example, simple allowed, not alphanumeric, minimum 4 and failed attempts 0
     * give "simpleLabel, minLengthLabel 4".
     */
    public static void setDescriptionForPasswordPolicy(final PasswordPolicy passwordPolicy) {
        passwordPolicy.setConfigName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_code"));
        passwordPolicy.setDescription("");
        // A minimum length or failed-attempt count of 0 means "not set" and produces no text, so
        // with all four options off or 0 the details are empty.
        passwordPolicy.setDetails((passwordPolicy.getAllowSimple() ? Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_code_allowSimple") : "")
                + (passwordPolicy.getAllowSimple() && passwordPolicy.getRequireAlphanumeric() ? ", "
                : "")
                + (passwordPolicy.getRequireAlphanumeric() ? Utilities
                        .getLocalizedMessage("config_appleiphone_editConfiguration_code_alphanumericRequired") : "")
                + (!passwordPolicy.getAllowSimple() && !passwordPolicy.getRequireAlphanumeric() || passwordPolicy.getMinLength() == 0 ? ""
                        : ", ")
                + (passwordPolicy.getMinLength() != 0 ? Utilities
                        .getLocalizedMessage("config_appleiphone_editConfiguration_code_minimumPasscodeLength")
                        + " "
                        + passwordPolicy.getMinLength() : "")
                + (!passwordPolicy.getAllowSimple() && !passwordPolicy.getRequireAlphanumeric() && passwordPolicy.getMinLength() == 0
                        || passwordPolicy
                                .getMaxFailedAttempts() == 0 ? "" : ", ")
                + (passwordPolicy.getMaxFailedAttempts() != 0 ? Utilities
                        .getLocalizedMessage("config_appleiphone_editConfiguration_code_failedAttempts")
                        + " "
                        + passwordPolicy.getMaxFailedAttempts() : ""));
    }

    /**
     * Description is the SSO name and details are the principal name.
     */
    public static void setDescriptionForSingleSignOnConfig(final SingleSignOn singleSignOn) {
        singleSignOn.setConfigName(Utilities
                .getLocalizedMessage("config_appleiphone_configurationGeneral_singleSignOn"));
        singleSignOn.setDescription(singleSignOn.getName());
        singleSignOn.setDetails(singleSignOn.getPrincipalName());
    }

    /**
     * Only the config name and details (the locked app identifier) are written; the description
     * keeps whatever value it already had.
     */
    public static void setDescriptionForAppLockConfig(final AppLock appLock) {
        appLock.setConfigName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_appLock"));
        appLock.setDetails(appLock.getIdentifier());
    }

    /**
     * Description is the web clip label and details are its URL.
     */
    public static void setDescriptionForWebclipConfig(final Webclip webclip) {
        webclip.setConfigName(Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_webclip_caption"));
        webclip.setDescription(webclip.getLabel());
        webclip.setDetails(webclip.getUrl());
    }

    /**
     * Description is the APN name. Details are the username, followed by a proxy part "proxyLabel
     * host:port" only when the proxy host is non-empty and the port is non-null.
     */
    public static void setDescriptionForApnConfig(final Apn apn) {
        apn.setConfigName(Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_generalApn"));
        apn.setDescription(apn.getDefaultsDataApnsApn());

        // The comma between username and proxy is added only when both are present, so for example
        // a null username with proxy "p" and port 8080 gives "proxyLabel p:8080" with no leading
        // comma.
        final boolean isUserNameGiven = apn.getDefaultsDataApnsUsername() != null
                && !apn.getDefaultsDataApnsUsername().isEmpty();
        apn.setDetails((apn.getDefaultsDataApnsUsername() != null ? apn.getDefaultsDataApnsUsername() : "")
                + (isUserNameGiven && apn.getDefaultsDataApnsProxy() != null
                        && apn
                                .getDefaultsDataApnsProxyPort() != null && !apn.getDefaultsDataApnsProxy().isEmpty() ? ", "
                        : "")
                        + (apn
                                .getDefaultsDataApnsProxy() != null && apn.getDefaultsDataApnsProxyPort() != null
                        && !apn.getDefaultsDataApnsProxy().isEmpty() ? Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_proxy")
                                + " "
                                + apn.getDefaultsDataApnsProxy()
                                + ":"
                                + apn.getDefaultsDataApnsProxyPort()
                                : ""));
    }

    /**
     * Same username-and-proxy summary as the APN setter, with the cellular name as description.
     */
    public static void setDescriptionForCellularConfig(final Cellular cellular) {
        cellular.setConfigName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_cellular"));
        cellular.setDescription(cellular.getName());

        // An empty username counts as absent, so no separator is written before the proxy part.
        final boolean isUserNameGiven = cellular.getUserName() != null && !cellular.getUserName().isEmpty();
        cellular.setDetails((cellular.getUserName() != null ? cellular.getUserName() : "")
                + (isUserNameGiven && cellular.getProxyServer() != null && cellular.getProxyPort() != null
                        && !cellular.getProxyServer().isEmpty() ? ", " : "")
                        + (cellular.getProxyServer() != null && cellular.getProxyPort() != null
                                && !cellular.getProxyServer().isEmpty() ? Utilities
                                        .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_proxy")
                                        + " "
                                        + cellular.getProxyServer()
                                        + ":"
                                        + cellular.getProxyPort()
                                        : ""));
    }

    /**
     * Details show only the number of entries. The blacklist takes priority: when both lists are
     * set, only the blacklisted URL count is shown, and when neither is set, description and
     * details are both empty strings.
     */
    public static void setDescriptionForWebcontentFilterConfig(final WebContentFilter webcontentFilter) {
        webcontentFilter.setConfigName(Utilities
                .getLocalizedMessage("config_appleiphone_configurationGeneral_webContentFilter"));
        String description = "";
        String details = "";

        if (webcontentFilter.getBlacklistedURLs() != null) {
            description = Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_webcontentFilter_blackListedUrls");
            // Blacklisted URLs are an array and whitelisted bookmarks a list, hence length here
            // and size below.
            details = String.valueOf(webcontentFilter.getBlacklistedURLs().length);
        } else if (webcontentFilter.getWhitelistedBooksmarkList() != null) {
            description = Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_webcontentFilter_whitelistedBookmarks");
            details = String.valueOf(webcontentFilter.getWhitelistedBooksmarkList().size());
        }
        webcontentFilter.setDescription(description);
        webcontentFilter.setDetails(details);
    }

    /**
     * Only the config name is set; description and details are left unchanged.
     */
    public static void setDescriptionForManagedDomains(final ManagedDomains managedDomains) {
        managedDomains.setConfigName(Utilities
                .getLocalizedMessage("config_appleiphone_configurationGeneral_managedDomains"));
    }

    /**
     * Any proxy type other than PROXY_TYPE_MANUAL, including PROXY_TYPE_NONE, is summarized as
     * automatic. The type must be non-null, because equals is called on it.
     */
    public static void setDescriptionForGlobalProxyConfig(final ProfileGlobalProxy globalProxy) {
        globalProxy.setConfigName(Utilities
                .getLocalizedMessage("config_appleiphone_configurationGeneral_globalProxy"));
        globalProxy.setDescription("");

        boolean showProxyManually = false;
        boolean showProxyAutomatic = false;

        if (globalProxy.getProxyType().equals(PROXY_TYPE_MANUAL)) {
            showProxyManually = true;
        } else {
            showProxyAutomatic = true;
        }

        // Manual gives "manualLabel" plus ", serverAndPortLabel server : port" when a server is
        // set, for example "manualLabel, serverAndPortLabel s : 3128". Automatic gives
        // "automaticLabel" plus ", proxyServerUrlLabel pacUrl" when a PAC URL is set.
        globalProxy.setDetails((showProxyManually ? Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_manually") : "")
                + (showProxyManually && globalProxy.getServer() != null ? ", " : "")
                + (showProxyManually && globalProxy.getServer() != null ? Utilities
                        .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_serverAndPort")
                        + " "
                        + globalProxy.getServer() + " : " + globalProxy.getServerPort() : "")
                        + (showProxyAutomatic ? Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_automatic") : "")
                                + (showProxyAutomatic && globalProxy.getPacUrl() != null ? ", " : "")
                                + (showProxyAutomatic
                                        && globalProxy.getPacUrl() != null ? Utilities
                                                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_proxyServerUrl")
                                                + " "
                                                + globalProxy.getPacUrl()
                                                : "")

        );
    }

    /**
     * Description is the SCEP name and details are the SCEP URL.
     */
    public static void setDescriptionForScepConfig(final Scep scep) {
        scep.setConfigName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_scep"));
        scep.setDescription(scep.getName());
        scep.setDetails(scep.getUrl());
    }

    /**
     * Client certificates have an empty description; details show the certificate file name.
     */
    public static void setDescriptionForClientCertificateConfig(final Pkcs12Certificate clientCertificate) {

        clientCertificate.setConfigName(Utilities
                .getLocalizedMessage("general_clientCertificate"));
        clientCertificate.setDescription("");
        clientCertificate.setDetails(clientCertificate.getPayloadCertificateFileName());
    }

    /**
     * Same format as client certificates, with a different config name label.
     */
    public static void setDescriptionForRootCertificateConfig(final RootCertificate rootCertificate) {
        rootCertificate.setConfigName(Utilities
                .getLocalizedMessage("general_rootCertificate"));
        rootCertificate.setDescription("");
        rootCertificate.setDetails(rootCertificate.getPayloadCertificateFileName());
    }

    /**
     * Description is the account description and details are the host name.
     */
    public static void setDescriptionForCalDAV(final CalDAV calDAV) {
        calDAV.setConfigName(Utilities
                .getLocalizedMessage("config_appleiphone_configurationGeneral_calDAV"));
        calDAV.setDescription(calDAV.getAccountDescription());
        calDAV.setDetails(calDAV.getHostName());
    }

    /**
     * Same format as CalDAV.
     */
    public static void setDescriptionForCardDAV(final CardDAV cardDAV) {
        cardDAV.setConfigName(Utilities
                .getLocalizedMessage("config_appleiphone_configurationGeneral_cardDAV"));
        cardDAV.setDescription(cardDAV.getAccountDescription());
        cardDAV.setDetails(cardDAV.getHostName());
    }

    /**
     * Description is the account description and details are the e-mail address.
     */
    public static void setDescriptionForIMAP(final IMAP imap) {
        imap.setConfigName(Utilities
                .getLocalizedMessage("config_appleiphone_configurationGeneral_imap"));
        imap.setDescription(imap.getAccountDescription());
        imap.setDetails(imap.getAddress());
    }

    /**
     * Description is emptied, and details come from a message template that takes the rule count
     * as its single parameter.
     */
    public static void setDescriptionForNetworkUsageRulesConfig(final MobileConfig mobileConfig) {
        mobileConfig.getNetworkUsageRules().setConfigName(Utilities
                .getLocalizedMessage("config_appleiphone_configurationGeneral_networkUsageRules"));
        mobileConfig.getNetworkUsageRules().setDescription("");
        // one element of the application rules is not counted
        final int numberOfUsageRules = mobileConfig.getNetworkUsageRules().getApplicationRules().size() - 1;
        // The count is passed as a one-element String array to fill the template. For example,
        // four application rules give "3".
        final String details = Utilities
                .getLocalizedMessage("config_appleiphone_configurationGeneral_networkUsageRules_details", new String[]{String.valueOf(numberOfUsageRules)});
        mobileConfig.getNetworkUsageRules().setDetails(details);
    }

    /**
     * count the number of restrictions configured in the given MobileConfig object.
     *
     * @return the number of active restrictions
     */
    protected static int countRestrictions(final MobileConfig mobileConfig) {
        // Counts restriction values that differ from the permissive setting, by calling every
        // declared getter of Restrictions through reflection and classifying it by name prefix and
        // return type. getDeclaredMethods returns no particular order, which does not matter for a
        // count.
        int count = 0;
        final Method[] methods = Restrictions.class.getDeclaredMethods();
        for (final Method method : methods) {
            try {
                // Boolean getters whose names begin with getAllowLockScreenWifiModification or
                // getAllowTextDefine are never counted; they are skipped before the general
                // getAllow rule is applied.
                if (method.getName().startsWith("getAllowLockScreenWifiModification")) {
                    if (method.getReturnType().equals(Boolean.class)) {
                        continue;
                    }
                }
                if (method.getName().startsWith("getAllowTextDefine")) {
                    if (method.getReturnType().equals(Boolean.class)) {
                        continue;
                    }
                }
                // A getAllow Boolean counts when it is false, meaning the feature is disallowed. A
                // null value is ignored, and the continue stops the same getter from also being
                // tested against the later prefixes.
                if (method.getName().startsWith("getAllow") && method.getReturnType().equals(Boolean.class)) {
                    if ((Boolean) method.invoke(mobileConfig.getRestrictions()) != null) {
                        if (!(Boolean) method.invoke(mobileConfig.getRestrictions())) {
                            count++;
                        }
                    }
                    continue;
                }
                // Safari allow flags follow the same rule: false counts, while true and null do
                // not.
                if (method.getName().startsWith("getSafariAllow") && method.getReturnType().equals(Boolean.class)) {
                    if ((Boolean) method.invoke(mobileConfig.getRestrictions()) != null) {
                        if (!(Boolean) method.invoke(mobileConfig.getRestrictions())) {
                            count++;
                        }
                    }
                    continue;
                }
                // Force flags are counted the other way round: true counts as an active
                // restriction, while false and null do not.
                if (method.getName().startsWith("getForce") && method.getReturnType().equals(Boolean.class)) {
                    if ((Boolean) method.invoke(mobileConfig.getRestrictions()) != null) {
                        if ((Boolean) method.invoke(mobileConfig.getRestrictions())) {
                            count++;
                        }
                    }
                    continue;
                }
                // The cookie getter returns a primitive int, so it is matched on the type name
                // "int". Values 0 (never) and 1 (visited websites) from getSelectableSafariCookies
                // count, and 2 (always) does not.
                if (method.getName().startsWith("getSafariAcceptCookies") && method.getReturnType().getName()
                        .equals("int")) {
                    if ((Integer) method.invoke(mobileConfig.getRestrictions()) < 2) {
                        count++;
                    }
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                // A failing getter is logged and reported as a global JSF error message, and
                // counting goes on with the next method, so one failure adds one message and
                // leaves that value uncounted.
                logger.error("could not count restrictions", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            }
        }

        // counting the blacklist or whitelist entries
        if (mobileConfig.getRestrictions().getBlacklistedAppBundleIDs() != null
                || mobileConfig.getRestrictions().getWhitelistedAppBundleIDs() != null) {
            // At most one is added here, whether one or both lists are set and whatever their
            // size.
            count++;
        }

        return count;
    }

    /**
     * set the default values of the extended config section.
     *
     * @param extendedConfiguration
     */
    public static void setExtendedConfigDefaultValues(final ExtendedConfiguration extendedConfiguration) {
        // Unlike the restriction defaults, these are written unconditionally, so any existing data
        // roaming, hotspot and voice roaming values are overwritten with true.
        extendedConfiguration.setDataRoaming(true);
        extendedConfiguration.setPersonalHotspot(true);
        extendedConfiguration.setVoiceRoaming(true);

    }

    /**
     * sets the default values of the restrictions, if there are not set till now.
     *
     * @param restrictions
     * @param isinitialRestrictionCreation true if this method is called for initial restriction creation
     */
    public static void setRestrictionsDefaultValues(final Restrictions restrictions, final boolean isinitialRestrictionCreation) {
        // Only getters that return null are filled, so values already chosen are kept. Most Allow
        // flags default to true and Force flags to false, which countRestrictions does not count.
        // The false defaults for Safari popups and both managed/unmanaged open flags are each
        // counted.
        if (restrictions.getAllowAppInstallation() == null) {
            restrictions.setAllowAppInstallation(true);
        }
        if (restrictions.getAllowCamera() == null) {
            restrictions.setAllowCamera(true);
        }
        if (restrictions.getAllowVideoConferencing() == null) {
            restrictions.setAllowVideoConferencing(true);
        }
        if (restrictions.getAllowScreenShot() == null) {
            restrictions.setAllowScreenShot(true);
        }
        if (restrictions.getAllowGlobalBackgroundFetchWhenRoaming() == null) {
            restrictions.setAllowGlobalBackgroundFetchWhenRoaming(true);
        }
        if (restrictions.getAllowAssistant() == null) {
            restrictions.setAllowAssistant(true);
        }
        if (restrictions.getAllowAssistantWhileLocked() == null) {
            restrictions.setAllowAssistantWhileLocked(true);
        }
        if (restrictions.getAllowVoiceDialing() == null) {
            restrictions.setAllowVoiceDialing(true);
        }
        if (restrictions.getAllowInAppPurchases() == null) {
            restrictions.setAllowInAppPurchases(true);
        }
        // Force flags default to false, the value countRestrictions does not count.
        if (restrictions.getForceITunesStorePasswordEntry() == null) {
            restrictions.setForceITunesStorePasswordEntry(false);
        }
        if (restrictions.getAllowMultiplayerGaming() == null) {
            restrictions.setAllowMultiplayerGaming(true);
        }
        if (restrictions.getAllowAddingGameCenterFriends() == null) {
            restrictions.setAllowAddingGameCenterFriends(true);
        }
        if (restrictions.getAllowYouTube() == null) {
            restrictions.setAllowYouTube(true);
        }
        if (restrictions.getAllowiTunes() == null) {
            restrictions.setAllowiTunes(true);
        }
        if (restrictions.getAllowSafari() == null) {
            restrictions.setAllowSafari(true);
        }
        if (restrictions.getAllowPassbookWhileLocked() == null) {
            restrictions.setAllowPassbookWhileLocked(true);
        }
        if (restrictions.getAllowSharedStream() == null) {
            restrictions.setAllowSharedStream(true);
        }
        if (restrictions.getSafariAllowAutoFill() == null) {
            restrictions.setSafariAllowAutoFill(true);
        }
        // Defaults to false.
        if (restrictions.getSafariForceFraudWarning() == null) {
            restrictions.setSafariForceFraudWarning(false);
        }
        if (restrictions.getSafariAllowJavaScript() == null) {
            restrictions.setSafariAllowJavaScript(true);
        }
        if (restrictions.getSafariAllowPopups() == null) {
            // Safari popups default to false, unlike the other Safari allow flags, so
            // countRestrictions counts this default as one restriction.
            restrictions.setSafariAllowPopups(false);
        }

        // Unlike the fields around it, the cookie setting is not null-checked: it is overwritten
        // on initial creation and left alone on later calls. The value 2 is the "always" item of
        // getSelectableSafariCookies, which countRestrictions does not count.
        if (isinitialRestrictionCreation) {
            // newly created restrictions always accept cookies
            restrictions.setSafariAcceptCookies(2);
        }
        if (restrictions.getAllowCloudBackup() == null) {
            restrictions.setAllowCloudBackup(true);
        }
        if (restrictions.getAllowCloudDocumentSync() == null) {
            restrictions.setAllowCloudDocumentSync(true);
        }
        if (restrictions.getAllowPhotoStream() == null) {
            restrictions.setAllowPhotoStream(true);
        }
        if (restrictions.getAllowDiagnosticSubmission() == null) {
            restrictions.setAllowDiagnosticSubmission(true);
        }
        if (restrictions.getAllowUntrustedTLSPrompt() == null) {
            restrictions.setAllowUntrustedTLSPrompt(true);
        }
        if (restrictions.getForceEncryptedBackup() == null) {
            restrictions.setForceEncryptedBackup(false);
        }
        if (restrictions.getAllowExplicitContent() == null) {
            restrictions.setAllowExplicitContent(true);
        }
        if (restrictions.getAllowAccountModification() == null) {
            restrictions.setAllowAccountModification(true);
        }
        if (restrictions.getAllowAppCellularDataModification() == null) {
            restrictions.setAllowAppCellularDataModification(true);
        }
        if (restrictions.getAllowCloudKeychainSync() == null) {
            restrictions.setAllowCloudKeychainSync(true);
        }
        if (restrictions.getAllowFindMyFriendsModification() == null) {
            restrictions.setAllowFindMyFriendsModification(true);
        }
        if (restrictions.getAllowHostPairing() == null) {
            restrictions.setAllowHostPairing(true);
        }
        if (restrictions.getAllowOpenFromManagedToUnManaged() == null) {
            // Opening documents from managed to unmanaged apps defaults to disallowed; as a false
            // getAllow value it adds one to countRestrictions.
            restrictions.setAllowOpenFromManagedToUnManaged(false);
        }
        if (restrictions.getAllowOpenFromUnManagedToManaged() == null) {
            // Defaults to disallowed, like the reverse direction above, and is counted the same
            // way.
            restrictions.setAllowOpenFromUnManagedToManaged(false);
        }
        if (restrictions.getAllowOTAPKIUpdates() == null) {
            restrictions.setAllowOTAPKIUpdates(true);
        }
        // Defaults to false.
        if (restrictions.getForceLimitAdTracking() == null) {
            restrictions.setForceLimitAdTracking(false);
        }
        if (restrictions.getAllowBookstore() == null) {
            restrictions.setAllowBookstore(true);
        }
        if (restrictions.getAllowBookstoreErotica() == null) {
            restrictions.setAllowBookstoreErotica(true);
        }
        if (restrictions.getAllowGameCenter() == null) {
            restrictions.setAllowGameCenter(true);
        }
        if (restrictions.getAllowUIConfigurationProfileInstallation() == null) {
            restrictions.setAllowUIConfigurationProfileInstallation(true);
        }
        if (restrictions.getAllowChat() == null) {
            restrictions.setAllowChat(true);
        }
        if (restrictions.getAllowAppRemoval() == null) {
            restrictions.setAllowAppRemoval(true);
        }
        if (restrictions.getForceAssistantProfanityFilter() == null) {
            // Defaults to false.
            restrictions.setForceAssistantProfanityFilter(false);
        }
        if (restrictions.getAllowAirDrop() == null) {
            restrictions.setAllowAirDrop(true);
        }
        if (restrictions.getAllowAssistantUserGeneratedContent() == null) {
            restrictions.setAllowAssistantUserGeneratedContent(true);
        }
        if (restrictions.getAllowFingerprintForUnlock() == null) {
            restrictions.setAllowFingerprintForUnlock(true);
        }
        if (restrictions.getAllowLockScreenControlCenter() == null) {
            restrictions.setAllowLockScreenControlCenter(true);
        }
        if (restrictions.getAllowLockScreenNotificationsView() == null) {
            restrictions.setAllowLockScreenNotificationsView(true);
        }
        if (restrictions.getAllowLockScreenTodayView() == null) {
            restrictions.setAllowLockScreenTodayView(true);
        }
        if (restrictions.getAllowManagedAppsCloudSync() == null) {
            restrictions.setAllowManagedAppsCloudSync(true);
        }
        if (restrictions.getAllowEraseContentAndSettings() == null) {
            restrictions.setAllowEraseContentAndSettings(true);
        }
        if (restrictions.getAllowSpotlightInternetResults() == null) {
            restrictions.setAllowSpotlightInternetResults(true);
        }
        if (restrictions.getAllowEnablingRestrictions() == null) {
            restrictions.setAllowEnablingRestrictions(true);
        }
        if (restrictions.getAllowActivityContinuation() == null) {
            restrictions.setAllowActivityContinuation(true);
        }
        if (restrictions.getAllowEnterpriseBookBackup() == null) {
            restrictions.setAllowEnterpriseBookBackup(true);
        }
        if (restrictions.getAllowEnterpriseBookMetadataSync() == null) {
            restrictions.setAllowEnterpriseBookMetadataSync(true);
        }
        if (restrictions.getForceAirDropUnmanaged() == null) {
            // Defaults to false.
            restrictions.setForceAirDropUnmanaged(false);
        }
        if (restrictions.getAllowUIAppInstallation() == null) {
            restrictions.setAllowUIAppInstallation(true);
        }
        if (restrictions.getAllowKeyboardShortcuts() == null) {
            restrictions.setAllowKeyboardShortcuts(true);
        }
        if (restrictions.getAllowPairedWatch() == null) {
            restrictions.setAllowPairedWatch(true);
        }
        if (restrictions.getAllowPasscodeModification() == null) {
            restrictions.setAllowPasscodeModification(true);
        }
        if (restrictions.getAllowDeviceNameModification() == null) {
            restrictions.setAllowDeviceNameModification(true);
        }
        if (restrictions.getAllowWallpaperModification() == null) {
            restrictions.setAllowWallpaperModification(true);
        }
        if (restrictions.getAllowAutomaticAppDownloads() == null) {
            restrictions.setAllowAutomaticAppDownloads(true);
        }
        if (restrictions.getAllowEnterpriseAppTrust() == null) {
            restrictions.setAllowEnterpriseAppTrust(true);
        }
        if (restrictions.getAllowCloudPhotoLibrary() == null) {
            restrictions.setAllowCloudPhotoLibrary(true);
        }
        if (restrictions.getAllowNews() == null) {
            restrictions.setAllowNews(true);
        }
        if (restrictions.getAllowMusicService() == null) {
            restrictions.setAllowMusicService(true);
        }
        if (restrictions.getAllowRadioService() == null) {
            restrictions.setAllowRadioService(true);
        }
    }

    /**
     * set the default values of the app lock section.
     *
     * @param appLock
     */
    public static void setAppLockDefaultValues(final AppLock appLock) {
        // Written unconditionally: all four user-enabled accessibility options are switched on,
        // replacing any previous values.
        appLock.setUserEnabledOptionsAssistiveTouch(true);
        appLock.setUserEnabledOptionsInvertColors(true);
        appLock.setUserEnabledOptionsVoiceOver(true);
        appLock.setUserEnabledOptionsZoom(true);
    }

    /**
     * Returns a new list on each call. The values are three plugin bundle identifiers, "IPSec" and
     * VPN_SUBTYPE_CUSTOM_SSL. setDescriptionForVpnConfig compares them with both the VPN subtype
     * and type, and list order decides which label wins.
     */
    public static List<SelectItem> getSelectableVPNConnectionTypes() {

        final List<SelectItem> selectableVPNConnectionTypes = new ArrayList<>();

        selectableVPNConnectionTypes
                .add(new SelectItem("com.cisco.anyconnect.applevpn.plugin", Utilities
                        .getLocalizedMessage("config_appleiphone_editConfiguration_vpn_connectionType_settings_ciscoAnyConnect")));
        // "IPSec" is a connection type value rather than a plugin identifier; it is the only entry
        // missing from the per-app list.
        selectableVPNConnectionTypes.add(new SelectItem("IPSec", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_vpn_connectionType_settings_ipsecCisco")));
        selectableVPNConnectionTypes.add(new SelectItem("com.f5.F5-Edge-Client.vpnplugin", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_vpn_connectionType_settings_f5")));
        selectableVPNConnectionTypes.add(new SelectItem("com.checkpoint.CheckPoint-VPN.vpnplugin", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_vpn_connectionType_settings_checkpoint")));
        // Custom SSL uses the shared constant so that stored subtypes and this option value stay
        // equal.
        selectableVPNConnectionTypes.add(new SelectItem(VPN_SUBTYPE_CUSTOM_SSL, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_vpn_connectionType_settings_customSSL")));

        return selectableVPNConnectionTypes;

    }

    /**
     * Same entries and order as getSelectableVPNConnectionTypes without the IPSec option; the
     * labels reuse the VPN message keys.
     */
    public static List<SelectItem> getSelectablePerAppVPNConnectionTypes() {

        final List<SelectItem> selectablePerAppVPNConnectionTypes = new ArrayList<>();

        selectablePerAppVPNConnectionTypes
                .add(new SelectItem("com.cisco.anyconnect.applevpn.plugin", Utilities
                        .getLocalizedMessage("config_appleiphone_editConfiguration_vpn_connectionType_settings_ciscoAnyConnect")));
        selectablePerAppVPNConnectionTypes
                .add(new SelectItem("com.f5.F5-Edge-Client.vpnplugin", Utilities
                        .getLocalizedMessage("config_appleiphone_editConfiguration_vpn_connectionType_settings_f5")));
        selectablePerAppVPNConnectionTypes
                .add(new SelectItem("com.checkpoint.CheckPoint-VPN.vpnplugin", Utilities
                        .getLocalizedMessage("config_appleiphone_editConfiguration_vpn_connectionType_settings_checkpoint")));
        selectablePerAppVPNConnectionTypes
                .add(new SelectItem(VPN_SUBTYPE_CUSTOM_SSL, Utilities
                        .getLocalizedMessage("config_appleiphone_editConfiguration_vpn_connectionType_settings_customSSL")));

        return selectablePerAppVPNConnectionTypes;

    }

    /**
     * The value is a section key and the label is the same key, or "code" for the password policy,
     * returned unlocalized. The order is the order in which these sections are offered.
     */
    public static List<SelectItem> getSelectableConfigGeneral() {

        final List<SelectItem> selectableConfigGeneral = new ArrayList<>();

        // Only this entry has a label that differs from its value.
        selectableConfigGeneral.add(new SelectItem("passwordPolicy", "code"));
        selectableConfigGeneral.add(new SelectItem("restrictions", "restrictions"));
        selectableConfigGeneral.add(new SelectItem("extendedConfiguration", "extendedConfiguration"));
        selectableConfigGeneral.add(new SelectItem("easAccount", "easAccount"));
        selectableConfigGeneral.add(new SelectItem("wifi", "wifi"));
        selectableConfigGeneral.add(new SelectItem("vpn", "vpn"));
        selectableConfigGeneral.add(new SelectItem("perAppVpn", "perAppVpn"));
        selectableConfigGeneral.add(new SelectItem("singleSignOn", "singleSignOn"));
        selectableConfigGeneral.add(new SelectItem("appLock", "appLock"));
        selectableConfigGeneral.add(new SelectItem("webClip", "webClip"));
        selectableConfigGeneral.add(new SelectItem("apn", "apn"));
        selectableConfigGeneral.add(new SelectItem("webContentFilter", "webContentFilter"));
        selectableConfigGeneral.add(new SelectItem("globalProxy", "globalProxy"));
        selectableConfigGeneral.add(new SelectItem("rootCertificate", "rootCertificate"));
        selectableConfigGeneral.add(new SelectItem("pkcs12Certificate", "pkcs12Certificate"));
        selectableConfigGeneral.add(new SelectItem("scep", "scep"));
        selectableConfigGeneral.add(new SelectItem("managedDomains", "managedDomains"));
        selectableConfigGeneral.add(new SelectItem("cellular", "cellular"));
        selectableConfigGeneral.add(new SelectItem("calDAV", "calDAV"));
        selectableConfigGeneral.add(new SelectItem("cardDAV", "cardDAV"));
        selectableConfigGeneral.add(new SelectItem("imap", "imap"));
        selectableConfigGeneral.add(new SelectItem("networkUsageRules", "networkUsageRules"));

        return selectableConfigGeneral;
    }

    /**
     * Personal options come first, then company ones. The values are the WIFI_SECURITY_TYP
     * constants that setDescriptionForWifi compares with the stored encryption type; company
     * values carry a "company_" prefix.
     */
    public static List<SelectItem> getSelectableWifiSecurityTypes() {

        final List<SelectItem> selectableWifiSecurityTypes = new ArrayList<>();

        // "None" reuses the shared general_none label.
        selectableWifiSecurityTypes.add(new SelectItem(IosProfileUtils.WIFI_SECURITY_TYP_NONE, Utilities
                .getLocalizedMessage("general_none")));
        selectableWifiSecurityTypes.add(new SelectItem(IosProfileUtils.WIFI_SECURITY_TYP_WEP, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_wep")));
        selectableWifiSecurityTypes.add(new SelectItem(IosProfileUtils.WIFI_SECURITY_TYP_WPA_WPA2, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_wpaWpa2")));
        selectableWifiSecurityTypes.add(new SelectItem(IosProfileUtils.WIFI_SECURITY_TYP_ANY_PERSONAL, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_any")));

        selectableWifiSecurityTypes.add(new SelectItem(IosProfileUtils.WIFI_SECURITY_TYP_COMPANY_WEP, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_companyWep")));
        selectableWifiSecurityTypes.add(new SelectItem(IosProfileUtils.WIFI_SECURITY_TYP_COMPANY_WPA_WPA2, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_companyWpaWpa2")));
        selectableWifiSecurityTypes.add(new SelectItem(IosProfileUtils.WIFI_SECURITY_TYP_ANY_COMPANY, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_companyAny")));

        return selectableWifiSecurityTypes;
    }

    /**
     * Offers only Manual and Automatic, with no None option. setDescriptionForGlobalProxyConfig
     * treats everything except Manual as automatic.
     */
    public static List<SelectItem> getSelectableGlobalProxyType() {
        final List<SelectItem> selectableGlobalProxyType = new ArrayList<>();
        selectableGlobalProxyType.add(new SelectItem(PROXY_TYPE_MANUAL, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_manually")));
        selectableGlobalProxyType.add(new SelectItem(PROXY_TYPE_AUTOMATIC, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_automatic")));
        return selectableGlobalProxyType;
    }

    /**
     * Same as getSelectableGlobalProxyType, with a None option first.
     */
    public static List<SelectItem> getSelectableProxyType() {
        final List<SelectItem> selectableProxyType = new ArrayList<>();
        selectableProxyType.add(new SelectItem(PROXY_TYPE_NONE, Utilities
                .getLocalizedMessage("general_none")));
        selectableProxyType.add(new SelectItem(PROXY_TYPE_MANUAL, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_manually")));
        selectableProxyType.add(new SelectItem(PROXY_TYPE_AUTOMATIC, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_automatic")));
        return selectableProxyType;
    }

    /**
     * Ordered from strictest to most permissive: always, then authentication, then never.
     */
    public static List<SelectItem> getSelectableGeneralSecurity() {
        final List<SelectItem> selectableGeneralSecurity = new ArrayList<>();

        selectableGeneralSecurity.add(new SelectItem(PROFILE_GENERAL_SECURITY_ALWAYS,
                Utilities.getLocalizedMessage("config_appleiphone_editProfile_generalSecurityAlways")));
        selectableGeneralSecurity.add(new SelectItem(PROFILE_GENERAL_SECURITY_AUTH,
                Utilities.getLocalizedMessage("config_appleiphone_editProfile_generalSecurityAuthentication")));
        selectableGeneralSecurity.add(new SelectItem(PROFILE_GENERAL_SECURITY_NEVER,
                Utilities.getLocalizedMessage("config_appleiphone_editProfile_generalSecurityNever")));

        return selectableGeneralSecurity;
    }

    /**
     * Values are strings: "0" selects the shared key and "1" selects a certificate.
     */
    public static List<SelectItem> getSelectableVPNDeviceAuth() {

        final List<SelectItem> selectableVPNDeviceAuth = new ArrayList<>();

        selectableVPNDeviceAuth
                .add(new SelectItem("0", Utilities
                        .getLocalizedMessage("config_appleiphone_editConfiguration_vpn_deviceAuthentication_settings_key")));
        selectableVPNDeviceAuth
                .add(new SelectItem(
                        "1",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_vpn_deviceAuthentication_settings_certificate")));

        return selectableVPNDeviceAuth;
    }

    /**
     * User authentication values are the literal strings "Password" and "Certificate".
     */
    public static List<SelectItem> getSelectableVPNCiscoAnyConnectUserAuth() {

        final List<SelectItem> selectableVPNCiscoAnyConnectUserAuth = new ArrayList<>();

        selectableVPNCiscoAnyConnectUserAuth.add(new SelectItem("Password", Utilities
                .getLocalizedMessage("general_password")));
        selectableVPNCiscoAnyConnectUserAuth
                .add(new SelectItem(
                        "Certificate",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_vpn_userAuthenticatione_settings_certificate")));

        return selectableVPNCiscoAnyConnectUserAuth;
    }

    /**
     * Values are minutes as strings, judging by the labels: "-1" without a grace period, "0"
     * immediately, then 1, 5, 15, 60 (one hour) and 240 (four hours).
     */
    public static List<SelectItem> getSelectablePolicyMaxGracePeriod() {

        final List<SelectItem> selectablePolicyMaxGracePeriod = new ArrayList<>();

        selectablePolicyMaxGracePeriod.add(new SelectItem("-1", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_code_gracePeriod_without")));
        selectablePolicyMaxGracePeriod.add(new SelectItem("0", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_code_gracePeriod_immediately")));
        selectablePolicyMaxGracePeriod.add(new SelectItem("1", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_code_gracePeriod_oneMinute")));
        selectablePolicyMaxGracePeriod.add(new SelectItem("5", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_code_gracePeriod_fiveMinutes")));
        selectablePolicyMaxGracePeriod
                .add(new SelectItem(
                        "15",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_code_gracePeriod_fifteenMinutes")));
        selectablePolicyMaxGracePeriod.add(new SelectItem("60", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_code_gracePeriod_oneHour")));
        selectablePolicyMaxGracePeriod.add(new SelectItem("240", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_code_gracePeriod_fourHours")));

        return selectablePolicyMaxGracePeriod;
    }

    /**
     * Values are day counts as strings: "0" is unlimited, then 1, 3, 7 (one week), 14 (two weeks)
     * and 31 (one month).
     */
    public static List<SelectItem> getSelectableEasPeriodSyncEmails() {

        final List<SelectItem> selectableEasPeriodSyncEmails = new ArrayList<>();

        selectableEasPeriodSyncEmails
                .add(new SelectItem("0",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_unlimited")));
        selectableEasPeriodSyncEmails
                .add(new SelectItem("1",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_oneDay")));
        selectableEasPeriodSyncEmails
                .add(new SelectItem("3",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_threeDays")));
        selectableEasPeriodSyncEmails
                .add(new SelectItem("7",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_oneWeek")));
        selectableEasPeriodSyncEmails
                .add(new SelectItem("14",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_twoWeeks")));
        selectableEasPeriodSyncEmails
                .add(new SelectItem("31",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_oneMonths")));

        return selectableEasPeriodSyncEmails;
    }

    /**
     * Values are the inner authentication protocol names, used as given.
     */
    public static List<SelectItem> getSelectableWifiInnerAuthenticationTypes() {

        final List<SelectItem> selectableWifiInnerAuthenticationTypes = new ArrayList<>();

        selectableWifiInnerAuthenticationTypes.add(new SelectItem("PAP", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_pap")));
        selectableWifiInnerAuthenticationTypes.add(new SelectItem("CHAP", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_chap")));
        selectableWifiInnerAuthenticationTypes.add(new SelectItem("MSCHAP", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_mschap")));
        selectableWifiInnerAuthenticationTypes.add(new SelectItem("MSCHAPv2", Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_wifi_mschapv2")));

        return selectableWifiInnerAuthenticationTypes;
    }

    /**
     * The codes 0 (never), 1 (visited websites) and 2 (always) are shared with countRestrictions,
     * which counts values under 2, and with setRestrictionsDefaultValues, which sets 2 on
     * creation.
     */
    public static List<SelectItem> getSelectableSafariCookies() {

        final List<SelectItem> selectableSafariCookies = new ArrayList<>();

        selectableSafariCookies
                .add(new SelectItem("0", Utilities
                        .getLocalizedMessage("config_appleiphone_editConfiguration_restrictions_allowCookiesNever")));
        selectableSafariCookies
                .add(new SelectItem(
                        "1",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_restrictions_allowCookiesVisitWebsites")));
        selectableSafariCookies
                .add(new SelectItem("2", Utilities
                        .getLocalizedMessage("config_appleiphone_editConfiguration_restrictions_allowCookiesAlways")));

        return selectableSafariCookies;
    }

    /**
     * Codes 0 to 6 run from no complexity, through 4- and 6-digit PINs, to 4-, 6-, 8- and
     * 10-character passwords; the labels come from config_android keys.
     */
    public static List<SelectItem> getSelectableMobileEncryptionPwdComplexity() {

        final List<SelectItem> selectableMobileEncryptionPwdComplexity = new ArrayList<>();

        selectableMobileEncryptionPwdComplexity.add(new SelectItem("0", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexityNone")));
        selectableMobileEncryptionPwdComplexity
                .add(new SelectItem(
                        "1",
                        Utilities
                                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity4DigitPin")));
        selectableMobileEncryptionPwdComplexity
                .add(new SelectItem(
                        "2",
                        Utilities
                                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity6DigitPin")));
        selectableMobileEncryptionPwdComplexity.add(new SelectItem("3", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity4CharPassword")));
        selectableMobileEncryptionPwdComplexity.add(new SelectItem("4", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity6CharPassword")));
        selectableMobileEncryptionPwdComplexity.add(new SelectItem("5", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity8CharPassword")));
        selectableMobileEncryptionPwdComplexity.add(new SelectItem("6", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity10CharPassword")));

        return selectableMobileEncryptionPwdComplexity;
    }

    /**
     * This list starts at 1 for the 4-character label, so the same label has a different code here
     * than in getSelectableMobileEncryptionPwdComplexity, where 4 characters is 3. Stored values
     * from the two lists cannot be exchanged.
     */
    public static List<SelectItem> getSelectableMobileEncryptionKeyringPassphraseComplexity() {

        final List<SelectItem> selectableMobileEncryptionKeyringPassphraseComplexity = new ArrayList<>();

        selectableMobileEncryptionKeyringPassphraseComplexity.add(new SelectItem("1", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity4CharPassword")));
        selectableMobileEncryptionKeyringPassphraseComplexity.add(new SelectItem("2", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity6CharPassword")));
        selectableMobileEncryptionKeyringPassphraseComplexity.add(new SelectItem("3", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity8CharPassword")));
        selectableMobileEncryptionKeyringPassphraseComplexity.add(new SelectItem("4", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity10CharPassword")));

        return selectableMobileEncryptionKeyringPassphraseComplexity;
    }

    /**
     * Values are minutes: 60 is one hour, 180 three, 360 six, 720 twelve, 1440 one day, 4320 (3 ×
     * 1440) three days and 10080 (7 × 1440) one week. "0" checks each time, and "-1", placed last,
     * means no control.
     */
    public static List<SelectItem> getSelectableMobileEncryptionSmcMaxNoSyncMinutes() {

        final List<SelectItem> selectableMobileEncryptionSmcMaxNoSyncMinutes = new ArrayList<>();

        selectableMobileEncryptionSmcMaxNoSyncMinutes
                .add(new SelectItem(
                        "0",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcConfig_eachTime")));
        selectableMobileEncryptionSmcMaxNoSyncMinutes
                .add(new SelectItem(
                        "60",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_oneHour")));
        selectableMobileEncryptionSmcMaxNoSyncMinutes
                .add(new SelectItem(
                        "180",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_threeHours")));
        selectableMobileEncryptionSmcMaxNoSyncMinutes
                .add(new SelectItem(
                        "360",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_sixHours")));
        selectableMobileEncryptionSmcMaxNoSyncMinutes
                .add(new SelectItem(
                        "720",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_twelveHours")));
        selectableMobileEncryptionSmcMaxNoSyncMinutes
                .add(new SelectItem(
                        "1440",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_oneDay")));
        selectableMobileEncryptionSmcMaxNoSyncMinutes
                .add(new SelectItem(
                        "4320",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_threeDays")));
        selectableMobileEncryptionSmcMaxNoSyncMinutes
                .add(new SelectItem(
                        "10080",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_oneWeek")));
        selectableMobileEncryptionSmcMaxNoSyncMinutes
                .add(new SelectItem(
                        "-1",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncMinutes_noControl")));

        return selectableMobileEncryptionSmcMaxNoSyncMinutes;
    }

    /**
     * The labels are the numbers themselves, except "-1", which carries the localized "unlimited"
     * label and comes last.
     */
    public static List<SelectItem> getSelectableMobileEncryptionSmcMaxNoSyncNumber() {

        final List<SelectItem> selectableMobileEncryptionSmcMaxNoSyncNumber = new ArrayList<>();

        selectableMobileEncryptionSmcMaxNoSyncNumber.add(new SelectItem("0", "0"));
        selectableMobileEncryptionSmcMaxNoSyncNumber.add(new SelectItem("1", "1"));
        selectableMobileEncryptionSmcMaxNoSyncNumber.add(new SelectItem("3", "3"));
        selectableMobileEncryptionSmcMaxNoSyncNumber.add(new SelectItem("5", "5"));
        selectableMobileEncryptionSmcMaxNoSyncNumber.add(new SelectItem("10", "10"));
        selectableMobileEncryptionSmcMaxNoSyncNumber.add(new SelectItem("20", "20"));
        selectableMobileEncryptionSmcMaxNoSyncNumber
                .add(new SelectItem(
                        "-1",
                        Utilities
                                .getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_smcMaxNoSyncNumber_unlimited")));

        return selectableMobileEncryptionSmcMaxNoSyncNumber;
    }

    /**
     * "0" means choosing apps from a list and "1" means entering a custom app.
     */
    public static List<SelectItem> getSelectableSingleSignOnTypes() {

        final List<SelectItem> selectableSingleSignOnTypes = new ArrayList<>();

        selectableSingleSignOnTypes.add(new SelectItem("0", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_selectAppsFromList")));
        selectableSingleSignOnTypes.add(new SelectItem("1", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_selectCustomApp")));

        return selectableSingleSignOnTypes;
    }

    /**
     * The codes are assigned the other way round from getSelectableSingleSignOnTypes: here "0" is
     * the custom app and "1" the list.
     */
    public static List<SelectItem> getSelectableAppLockTypes() {

        final List<SelectItem> selectableAppLockTypes = new ArrayList<>();

        selectableAppLockTypes.add(new SelectItem("0", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_selectCustomApp")));
        selectableAppLockTypes.add(new SelectItem("1", Utilities
                .getLocalizedMessage("config_android_editConfiguration_appProtection_selectAppsFromList")));

        return selectableAppLockTypes;
    }

    /**
     * Values are the SCEP_ALTERNATIVE_SUBJECT_NAME constants, offered as none, RFC 822 name, DNS
     * name and URI, in that order.
     */
    public static List<SelectItem> getSelectableScepAlternativeSubjectType() {

        final List<SelectItem> selectableScepAlternativeSubjectType = new ArrayList<>();

        selectableScepAlternativeSubjectType.add(new SelectItem(SCEP_ALTERNATIVE_SUBJECT_NAME_NONE, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_none")));
        selectableScepAlternativeSubjectType.add(new SelectItem(SCEP_ALTERNATIVE_SUBJECT_NAME_RFC822, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_rfc822Name")));
        selectableScepAlternativeSubjectType.add(new SelectItem(SCEP_ALTERNATIVE_SUBJECT_NAME_DNS, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_dnsName")));
        selectableScepAlternativeSubjectType.add(new SelectItem(SCEP_ALTERNATIVE_SUBJECT_NAME_URI, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_uniformResourceIdentifier")));

        return selectableScepAlternativeSubjectType;
    }

    /**
     * The values "PAP" and "CHAP" are the same strings as CELLULAR_PAP and CELLULAR_CHAP; the
     * labels reuse config_android Wifi keys.
     */
    public static List<SelectItem> getSelectableCellularAuthTypes() {

        final List<SelectItem> selectableScepAlternativeSubjectType = new ArrayList<>();

        selectableScepAlternativeSubjectType.add(new SelectItem("PAP", Utilities
                .getLocalizedMessage("config_android_editConfiguration_wifi_pap")));
        selectableScepAlternativeSubjectType.add(new SelectItem("CHAP", Utilities
                .getLocalizedMessage("config_android_editConfiguration_wifi_chap")));

        return selectableScepAlternativeSubjectType;
    }

    /**
     * IMAP is offered first, then POP; both values are the IMAP_EMAIL_TYPE constants.
     */
    public static List<SelectItem> getSelectableIMAPAccountTypes() {

        final List<SelectItem> selectableIMAPAccountTypes = new ArrayList<>();

        selectableIMAPAccountTypes.add(new SelectItem(IMAP_EMAIL_TYPE_IMAP, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_imap_account_type_imap")));
        selectableIMAPAccountTypes.add(new SelectItem(IMAP_EMAIL_TYPE_POP, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_imap_account_type_pop")));

        return selectableIMAPAccountTypes;
    }

    /**
     * Values are the IMAP_EMAIL_AUTH_TYPE constants; None and Password reuse the general labels.
     */
    public static List<SelectItem> getSelectableIMAPAuthenticationTypes() {

        final List<SelectItem> selectableIMAPAuthenticationTypes = new ArrayList<>();

        selectableIMAPAuthenticationTypes.add(new SelectItem(IMAP_EMAIL_AUTH_TYPE_NONE, Utilities
                .getLocalizedMessage("general_none")));
        selectableIMAPAuthenticationTypes.add(new SelectItem(IMAP_EMAIL_AUTH_TYPE_PASSWORD, Utilities
                .getLocalizedMessage("general_password")));
        selectableIMAPAuthenticationTypes.add(new SelectItem(IMAP_EMAIL_AUTH_TYPE_MD5_CHALLENGE_RESPONSE, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_imap_authentication_type_md5_challenge_response")));
        selectableIMAPAuthenticationTypes.add(new SelectItem(IMAP_EMAIL_AUTH_TYPE_NTLM, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_imap_authentication_type_ntlm")));
        selectableIMAPAuthenticationTypes.add(new SelectItem(IMAP_EMAIL_AUTH_TYPE_HTTP_MD5_DIGEST, Utilities
                .getLocalizedMessage("config_appleiphone_editConfiguration_imap_authentication_type_md5_digest")));

        return selectableIMAPAuthenticationTypes;
    }

    /**
     * The whitelist comes first, so it is the first option; the labels come from compliance
     * setting keys.
     */
    public static List<SelectItem> getSelectableTypeForBlackOrWhiteList() {

        final List<SelectItem> selectableTypeForBlackOrWhiteList = new ArrayList<>();

        selectableTypeForBlackOrWhiteList.add(new SelectItem(IosProfileUtils.RESTRICTIONS_WHITELIST,
                Utilities.getLocalizedMessage("compliance_settings_generalWhitelistedApps")));
        selectableTypeForBlackOrWhiteList.add(new SelectItem(IosProfileUtils.RESTRICTIONS_BLACKLIST,
                Utilities.getLocalizedMessage("compliance_settings_generalBlacklistedApps")));

        return selectableTypeForBlackOrWhiteList;

    }

}
