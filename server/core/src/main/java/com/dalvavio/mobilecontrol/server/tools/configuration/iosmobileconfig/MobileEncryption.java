/*
 * Holds one plist payload of per-storage switches and text settings and moves them between three
 * forms: a property-list dictionary read by initFromDict, a dictionary written by toDict, and a
 * list of typed managed-app-configuration parameters built by getIOSManagedAppConfiguration. Every
 * setting lives in a nullable plist-object field, where null means never set or absent from the
 * dictionary last read. Private setters taking plist objects serve the dictionary path and keep
 * nulls. Public setters taking boolean or String serve code that builds a payload. toDict drops
 * every null field, while the parameter export writes every boolean, defaulting to false, and
 * skips only unset text.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig.IOSManagedAppConfiguration;
import com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig.IOSManagedAppConfigurationParam;

import java.util.UUID;

/**
 * Special {@link Payload} class for SMEG
 */
public class MobileEncryption extends Payload {

    /**
     * The constructor stamps this literal on each new instance and getSupportedPayloadType returns
     * it, so both places are tied to one value; editing it changes the type of every payload this
     * class creates.
     */
    public static final String PAYLOAD_TYPE = "com.dalvavio.mobileencryptionconfig";
    public static final String SMC_ENC_APP_IDENTIFIER = "com.dalvavio.mobile.encryption";

    /**
     * Each storage group below uses the same five suffixes after its prefix: enable, offline,
     * open.with.encrypted, open.with.plain and clipboard. The eight groups give forty boolean
     * keys. initFromDict reads all of them, toDict writes them when set, and
     * getIOSManagedAppConfiguration exports them on every call.
     */
    public static final String KEY_DROPBOX_ENABLE = "dropbox.enable";
    public static final String KEY_DROPBOX_OFFLINE = "dropbox.offline";
    public static final String KEY_DROPBOX_OPEN_WITH_ENCRYPTED = "dropbox.open.with.encrypted";
    public static final String KEY_DROPBOX_OPEN_WITH_PLAIN = "dropbox.open.with.plain";
    public static final String KEY_DROPBOX_CLIPBOARD = "dropbox.clipboard";

    /**
     * These keys use the prefix googledrive with no separator, unlike the constant names; a key
     * typed by hand elsewhere must match the literal, not the Java name.
     */
    public static final String KEY_GOOGLE_DRIVE_ENABLE = "googledrive.enable";
    public static final String KEY_GOOGLE_DRIVE_OFFLINE = "googledrive.offline";
    public static final String KEY_GOOGLE_DRIVE_OPEN_WITH_ENCRYPTED = "googledrive.open.with.encrypted";
    public static final String KEY_GOOGLE_DRIVE_OPEN_WITH_PLAIN = "googledrive.open.with.plain";
    public static final String KEY_GOOGLE_DRIVE_CLIPBOARD = "googledrive.clipboard";

    /**
     * The SKY_DRIVE group uses the skydrive prefix; its five keys map one to one onto the skyDrive
     * fields.
     */
    public static final String KEY_SKY_DRIVE_ENABLE = "skydrive.enable";
    public static final String KEY_SKY_DRIVE_OFFLINE = "skydrive.offline";
    public static final String KEY_SKY_DRIVE_OPEN_WITH_ENCRYPTED = "skydrive.open.with.encrypted";
    public static final String KEY_SKY_DRIVE_OPEN_WITH_PLAIN = "skydrive.open.with.plain";
    public static final String KEY_SKY_DRIVE_CLIPBOARD = "skydrive.clipboard";

    /**
     * The MEDIA_CENTER keys share the five-suffix layout, although the setters describe the group
     * as an app feature rather than a storage provider.
     */
    public static final String KEY_MEDIA_CENTER_ENABLE = "mediacenter.enable";
    public static final String KEY_MEDIA_CENTER_OFFLINE = "mediacenter.offline";
    public static final String KEY_MEDIA_CENTER_OPEN_WITH_ENCRYPTED = "mediacenter.open.with.encrypted";
    public static final String KEY_MEDIA_CENTER_OPEN_WITH_PLAIN = "mediacenter.open.with.plain";
    public static final String KEY_MEDIA_CENTER_CLIPBOARD = "mediacenter.clipboard";

    /**
     * These EGNYTE switches pair with four text keys further down (url, user, password,
     * upload.folder) that hold the connection settings under the same prefix.
     */
    public static final String KEY_EGNYTE_ENABLE = "egnyte.enable";
    public static final String KEY_EGNYTE_OFFLINE = "egnyte.offline";
    public static final String KEY_EGNYTE_OPEN_WITH_ENCRYPTED = "egnyte.open.with.encrypted";
    public static final String KEY_EGNYTE_OPEN_WITH_PLAIN = "egnyte.open.with.plain";
    public static final String KEY_EGNYTE_CLIPBOARD = "egnyte.clipboard";

    /**
     * WEB_DAV constants map to the genericwebdav prefix, so plist key and Java name differ; the
     * matching text keys below use the same prefix.
     */
    public static final String KEY_WEB_DAV_ENABLE = "genericwebdav.enable";
    public static final String KEY_WEB_DAV_OFFLINE = "genericwebdav.offline";
    public static final String KEY_WEB_DAV_OPEN_WITH_ENCRYPTED = "genericwebdav.open.with.encrypted";
    public static final String KEY_WEB_DAV_OPEN_WITH_PLAIN = "genericwebdav.open.with.plain";
    public static final String KEY_WEB_DAV_CLIPBOARD = "genericwebdav.clipboard";

    /**
     * CORP_DOC switches sit under the corpdoc prefix and pair with four connection keys further
     * down.
     */
    public static final String KEY_CORP_DOC_ENABLE = "corpdoc.enable";
    public static final String KEY_CORP_DOC_OFFLINE = "corpdoc.offline";
    public static final String KEY_CORP_DOC_OPEN_WITH_ENCRYPTED = "corpdoc.open.with.encrypted";
    public static final String KEY_CORP_DOC_OPEN_WITH_PLAIN = "corpdoc.open.with.plain";
    public static final String KEY_CORP_DOC_CLIPBOARD = "corpdoc.clipboard";

    /**
     * LOCAL_STORAGE constants are stored under the itunes prefix, so Java names and plist keys
     * differ; only these constants link the localStorage fields to their keys.
     */
    public static final String KEY_LOCAL_STORAGE_ENABLE = "itunes.enable";
    public static final String KEY_LOCAL_STORAGE_OFFLINE = "itunes.offline";
    public static final String KEY_LOCAL_STORAGE_OPEN_WITH_ENCRYPTED = "itunes.open.with.encrypted";
    public static final String KEY_LOCAL_STORAGE_OPEN_WITH_PLAIN = "itunes.open.with.plain";
    public static final String KEY_LOCAL_STORAGE_CLIPBOARD = "itunes.clipboard";

    /**
     * KEY_PASSWORD_ENABLE ends in enabled while every other switch key ends in enable, so it
     * cannot be built from the group pattern. A mismatched key would drop the value on read
     * without an error, because an absent key just yields null.
     */
    public static final String KEY_PASSWORD_ENABLE = "app.password.enabled";
    public static final String KEY_KEYRING_ENABLE = "keyring.enable";
    /**
     * This key begins with key. rather than keyring., so it shares no prefix with
     * KEY_KEYRING_ENABLE.
     */
    public static final String KEY_KEYRING_PASSPHRASE_COMPLEXITY = "key.passphrase.complexity";
    public static final String KEY_PASSWORD_COMPLEXITY = "app.password.complexity";
    /**
     * The grace period travels as text in the plist and as an integer-typed parameter in the
     * managed configuration.
     */
    public static final String KEY_PASSWORD_MAX_GRACE_PERIOD = "app.password.grace.period";
    /**
     * These are the egnyte connection keys. Together with the genericwebdav and corpdoc sets
     * below, they make up the twelve string-typed parameters of the managed configuration.
     */
    public static final String KEY_EGNYTE_SERVER_NAME = "egnyte.url";
    public static final String KEY_EGNYTE_USER_NAME = "egnyte.user";
    public static final String KEY_EGNYTE_PASSWORD = "egnyte.password";
    public static final String KEY_EGNYTE_UPLOAD_FOLDER = "egnyte.upload.folder";

    /**
     * Same four suffixes as the egnyte set (url, user, password, upload.folder), here under
     * genericwebdav.
     */
    public static final String KEY_WEB_DAV_SERVER_NAME = "genericwebdav.url";
    public static final String KEY_WEB_DAV_USER_NAME = "genericwebdav.user";
    public static final String KEY_WEB_DAV_PASSWORD = "genericwebdav.password";
    public static final String KEY_WEB_DAV_UPLOAD_FOLDER = "genericwebdav.upload.folder";

    /**
     * The four corpdoc connection keys complete the twelve text-valued connection settings.
     */
    public static final String KEY_CORP_DOC_SERVER_NAME = "corpdoc.url";
    public static final String KEY_CORP_DOC_USER_NAME = "corpdoc.user";
    public static final String KEY_CORP_DOC_PASSWORD = "corpdoc.password";
    public static final String KEY_CORP_DOC_UPLOAD_FOLDER = "corpdoc.upload.folder";

    /**
     * Both MAX_NO_SYNC keys are kept as text in the plist and exported with the integer parameter
     * type. The setter javadocs read them as an attempt count and a number of minutes before
     * wiping.
     */
    public static final String KEY_SMC_MAX_NO_SYNC_NUMBER = "smc.max.no.sync.number";
    public static final String KEY_SMC_MAX_NO_SYNC_MINUTES = "smc.max.no.sync.minutes";
    public static final String KEY_SMC_PROFILE_NAME = "smc.profile.name";
    public static final String KEY_SMC_DEVICE_ID = "smc.device.id";
    public static final String KEY_SMC_URL = "smc.url";
    public static final String KEY_SMC_AUTH_TOKEN = "smc.auth.token";
    public static final String KEY_SMC_PROFILE_TIMESTAMP = "smc.profile.timestamp";

    /**
     * Per-group switch fields, where null means unset. initFromDict may leave any of them null,
     * the public boolean setters always make them non-null, the getters read null as false and
     * toDict writes only non-null ones.
     */
    private NSNumber localStorageEnable;
    private NSNumber localStorageOffline;
    private NSNumber localStorageOpenWithEncrypted;
    private NSNumber localStorageOpenWithPlain;
    private NSNumber localStorageClipboard;

    /**
     * Dropbox switches, filled from the KEY_DROPBOX_* entries and written back under the same
     * keys.
     */
    private NSNumber dropboxEnable;
    private NSNumber dropboxOffline;
    private NSNumber dropboxOpenWithEncrypted;
    private NSNumber dropboxOpenWithPlain;
    private NSNumber dropboxClipboard;

    /**
     * googleDrive fields, tied to the googledrive keys.
     */
    private NSNumber googleDriveEnable;
    private NSNumber googleDriveOffline;
    private NSNumber googleDriveOpenWithEncrypted;
    private NSNumber googleDriveOpenWithPlain;
    private NSNumber googleDriveClipboard;

    /**
     * skyDrive fields, tied to the skydrive keys.
     */
    private NSNumber skyDriveEnable;
    private NSNumber skyDriveOffline;
    private NSNumber skyDriveOpenWithEncrypted;
    private NSNumber skyDriveOpenWithPlain;
    private NSNumber skyDriveClipboard;

    /**
     * mediaCenter fields, tied to the mediacenter keys.
     */
    private NSNumber mediaCenterEnable;
    private NSNumber mediaCenterOffline;
    private NSNumber mediaCenterOpenWithEncrypted;
    private NSNumber mediaCenterOpenWithPlain;
    private NSNumber mediaCenterClipboard;

    /**
     * egnyte switch fields; the text fields of the same group are declared further down.
     */
    private NSNumber egnyteEnable;
    private NSNumber egnyteOffline;
    private NSNumber egnyteOpenWithEncrypted;
    private NSNumber egnyteOpenWithPlain;
    private NSNumber egnyteClipboard;

    /**
     * webDAV switch fields, read and written under the genericwebdav prefix.
     */
    private NSNumber webDAVEnable;
    private NSNumber webDAVOffline;
    private NSNumber webDAVOpenWithEncrypted;
    private NSNumber webDAVOpenWithPlain;
    private NSNumber webDAVClipboard;

    /**
     * corpDoc switch fields, read and written under the corpdoc prefix.
     */
    private NSNumber corpDocEnable;
    private NSNumber corpDocOffline;
    private NSNumber corpDocOpenWithEncrypted;
    private NSNumber corpDocOpenWithPlain;
    private NSNumber corpDocClipboard;

    /**
     * These are the two switches outside the storage groups. Like the group switches, they are
     * exported even when null, as false.
     */
    private NSNumber passwordEnable;
    private NSNumber keyringEnable;
    /**
     * Text settings are stored as NSString with no parsing or range check, and the setters accept
     * any string. The integer parameter type in getIOSManagedAppConfiguration does not convert the
     * text, so a value such as 8 travels as the text 8.
     */
    private NSString keyringPassphraseComplexity;
    private NSString passwordComplexity;
    private NSString passwordMaxGracePeriod;
    private NSString smcMaxNoSyncNumber;
    private NSString smcMaxNoSyncMinutes;
    /**
     * Egnyte connection text; any field left null keeps its key out of toDict and out of the
     * managed configuration.
     */
    private NSString egnyteServerName;
    private NSString egnyteUserName;
    private NSString egnytePassword;
    private NSString egnyteUploadFolder;

    /**
     * WebDAV connection text, handled the same way as the egnyte set: null means no key in either
     * export.
     */
    private NSString webDAVServerName;
    private NSString webDAVUserName;
    private NSString webDAVPassword;
    private NSString webDAVUploadFolder;

    /**
     * CorpDoc connection text, handled the same way as the egnyte set.
     */
    private NSString corpDocServerName;
    private NSString corpDocUserName;
    private NSString corpDocPassword;
    private NSString corpDocUploadFolder;


    /**
     * Creates a mobile encryption object with initial values
     */
    public MobileEncryption() {
        // The type is set first, so a freshly built instance already reports PAYLOAD_TYPE, the
        // same value getSupportedPayloadType returns.
        setPayloadType(PAYLOAD_TYPE);
        // The version is fixed at 1 for every instance made through this constructor.
        setPayloadVersion(1);
        setPayloadDescription("Mobile Encryption configuration");
        setPayloadOrganization("");
        setPayloadDisplayName("Mobile Encryption configuration");
        // Each instance gets its own random UUID, upper-cased. toString yields the 36-character
        // hyphenated form, so the result holds the digits 0 to 9, the letters A to F and four
        // hyphens.
        String payloadUUID = UUID.randomUUID().toString().toUpperCase();
        setPayloadUUID(payloadUUID);
        // The identifier is the same UUID with hyphens turned into dots. replaceAll treats its
        // first argument as a regex, but a lone hyphen matches only itself. Example:
        // 0A1B2C3D-4E5F-6789-ABCD-EF0123456789 becomes 0A1B2C3D.4E5F.6789.ABCD.EF0123456789.
        setPayloadIdentifier(payloadUUID.replaceAll("-", "."));
    }

    /**
     * Loads every field of this class from one plist dictionary, one key constant per field.
     * objectForKey returns null for a missing key, and the private plist-typed setters store that
     * null, so a missing key resets the field to unset even if it held a value. A value of the
     * wrong plist type makes its cast throw ClassCastException. Fields read before the failing key
     * then keep their new values, and those after it keep their old ones.
     */
    @Override
    protected void initFromDict(NSDictionary dict) throws Exception {
        // The cast gives the argument the static type NSNumber, so Java picks the private NSNumber
        // overload, which keeps null, instead of the public boolean one, which could not take it.
        setLocalStorageEnable((NSNumber) dict.objectForKey(KEY_LOCAL_STORAGE_ENABLE));
        setLocalStorageOffline((NSNumber) dict.objectForKey(KEY_LOCAL_STORAGE_OFFLINE));
        setLocalStorageOpenWithEncrypted((NSNumber) dict.objectForKey(KEY_LOCAL_STORAGE_OPEN_WITH_ENCRYPTED));
        setLocalStorageOpenWithPlain((NSNumber) dict.objectForKey(KEY_LOCAL_STORAGE_OPEN_WITH_PLAIN));
        setLocalStorageClipboard((NSNumber) dict.objectForKey(KEY_LOCAL_STORAGE_CLIPBOARD));

        // Groups are read in the order the fields are declared. The order only affects the result
        // when a cast fails part way through.
        setDropboxEnable((NSNumber) dict.objectForKey(KEY_DROPBOX_ENABLE));
        setDropboxOffline((NSNumber) dict.objectForKey(KEY_DROPBOX_OFFLINE));
        setDropboxOpenWithEncrypted((NSNumber) dict.objectForKey(KEY_DROPBOX_OPEN_WITH_ENCRYPTED));
        setDropboxOpenWithPlain((NSNumber) dict.objectForKey(KEY_DROPBOX_OPEN_WITH_PLAIN));
        setDropboxClipboard((NSNumber) dict.objectForKey(KEY_DROPBOX_CLIPBOARD));

        // Google drive switches come next, read the same way; an absent key leaves the matching
        // field null.
        setGoogleDriveEnable((NSNumber) dict.objectForKey(KEY_GOOGLE_DRIVE_ENABLE));
        setGoogleDriveOffline((NSNumber) dict.objectForKey(KEY_GOOGLE_DRIVE_OFFLINE));
        setGoogleDriveOpenWithEncrypted((NSNumber) dict.objectForKey(KEY_GOOGLE_DRIVE_OPEN_WITH_ENCRYPTED));
        setGoogleDriveOpenWithPlain((NSNumber) dict.objectForKey(KEY_GOOGLE_DRIVE_OPEN_WITH_PLAIN));
        setGoogleDriveClipboard((NSNumber) dict.objectForKey(KEY_GOOGLE_DRIVE_CLIPBOARD));

        setSkyDriveEnable((NSNumber) dict.objectForKey(KEY_SKY_DRIVE_ENABLE));
        setSkyDriveOffline((NSNumber) dict.objectForKey(KEY_SKY_DRIVE_OFFLINE));
        setSkyDriveOpenWithEncrypted((NSNumber) dict.objectForKey(KEY_SKY_DRIVE_OPEN_WITH_ENCRYPTED));
        setSkyDriveOpenWithPlain((NSNumber) dict.objectForKey(KEY_SKY_DRIVE_OPEN_WITH_PLAIN));
        setSkyDriveClipboard((NSNumber) dict.objectForKey(KEY_SKY_DRIVE_CLIPBOARD));

        setMediaCenterEnable((NSNumber) dict.objectForKey(KEY_MEDIA_CENTER_ENABLE));
        setMediaCenterOffline((NSNumber) dict.objectForKey(KEY_MEDIA_CENTER_OFFLINE));
        setMediaCenterOpenWithEncrypted((NSNumber) dict.objectForKey(KEY_MEDIA_CENTER_OPEN_WITH_ENCRYPTED));
        setMediaCenterOpenWithPlain((NSNumber) dict.objectForKey(KEY_MEDIA_CENTER_OPEN_WITH_PLAIN));
        setMediaCenterClipboard((NSNumber) dict.objectForKey(KEY_MEDIA_CENTER_CLIPBOARD));

        // Egnyte switches are read here; the egnyte connection text is read further down with
        // NSString casts.
        setEgnyteEnable((NSNumber) dict.objectForKey(KEY_EGNYTE_ENABLE));
        setEgnyteOffline((NSNumber) dict.objectForKey(KEY_EGNYTE_OFFLINE));
        setEgnyteOpenWithEncrypted((NSNumber) dict.objectForKey(KEY_EGNYTE_OPEN_WITH_ENCRYPTED));
        setEgnyteOpenWithPlain((NSNumber) dict.objectForKey(KEY_EGNYTE_OPEN_WITH_PLAIN));
        setEgnyteClipboard((NSNumber) dict.objectForKey(KEY_EGNYTE_CLIPBOARD));

        setWebDAVEnable((NSNumber) dict.objectForKey(KEY_WEB_DAV_ENABLE));
        setWebDAVOffline((NSNumber) dict.objectForKey(KEY_WEB_DAV_OFFLINE));
        setWebDAVOpenWithEncrypted((NSNumber) dict.objectForKey(KEY_WEB_DAV_OPEN_WITH_ENCRYPTED));
        setWebDAVOpenWithPlain((NSNumber) dict.objectForKey(KEY_WEB_DAV_OPEN_WITH_PLAIN));
        setWebDAVClipboard((NSNumber) dict.objectForKey(KEY_WEB_DAV_CLIPBOARD));

        setCorpDocEnable((NSNumber) dict.objectForKey(KEY_CORP_DOC_ENABLE));
        setCorpDocOffline((NSNumber) dict.objectForKey(KEY_CORP_DOC_OFFLINE));
        setCorpDocOpenWithEncrypted((NSNumber) dict.objectForKey(KEY_CORP_DOC_OPEN_WITH_ENCRYPTED));
        setCorpDocOpenWithPlain((NSNumber) dict.objectForKey(KEY_CORP_DOC_OPEN_WITH_PLAIN));
        setCorpDocClipboard((NSNumber) dict.objectForKey(KEY_CORP_DOC_CLIPBOARD));

        // Both non-group switches are cast to NSNumber, so they must be stored as plist booleans
        // or numbers, not as strings.
        setPasswordEnable((NSNumber) dict.objectForKey(KEY_PASSWORD_ENABLE));
        setKeyringEnable((NSNumber) dict.objectForKey(KEY_KEYRING_ENABLE));
        // Text settings are cast to NSString. A number stored under one of these keys, for example
        // an integer complexity, fails the cast instead of being converted to text.
        setKeyringPassphraseComplexity((NSString) dict.objectForKey(KEY_KEYRING_PASSPHRASE_COMPLEXITY));

        setPasswordComplexity((NSString) dict.objectForKey(KEY_PASSWORD_COMPLEXITY));
        setPasswordMaxGracePeriod((NSString) dict.objectForKey(KEY_PASSWORD_MAX_GRACE_PERIOD));

        // The no-sync limits are read as text too, matching how toDict writes them.
        setSmcMaxNoSyncNumber((NSString) dict.objectForKey(KEY_SMC_MAX_NO_SYNC_NUMBER));
        setSmcMaxNoSyncMinutes((NSString) dict.objectForKey(KEY_SMC_MAX_NO_SYNC_MINUTES));

        // Connection settings for the three groups follow, four keys each, all cast to NSString.
        setEgnyteServerName((NSString) dict.objectForKey(KEY_EGNYTE_SERVER_NAME));
        setEgnyteUserName((NSString) dict.objectForKey(KEY_EGNYTE_USER_NAME));
        setEgnytePassword((NSString) dict.objectForKey(KEY_EGNYTE_PASSWORD));
        setEgnyteUploadFolder((NSString) dict.objectForKey(KEY_EGNYTE_UPLOAD_FOLDER));

        // WebDAV connection text, read under the genericwebdav keys.
        setWebDAVServerName((NSString) dict.objectForKey(KEY_WEB_DAV_SERVER_NAME));
        setWebDAVUserName((NSString) dict.objectForKey(KEY_WEB_DAV_USER_NAME));
        setWebDAVPassword((NSString) dict.objectForKey(KEY_WEB_DAV_PASSWORD));
        setWebDAVUploadFolder((NSString) dict.objectForKey(KEY_WEB_DAV_UPLOAD_FOLDER));

        // CorpDoc connection text, the last reads; a cast failure here leaves all earlier fields
        // already updated.
        setCorpDocServerName((NSString) dict.objectForKey(KEY_CORP_DOC_SERVER_NAME));
        setCorpDocUserName((NSString) dict.objectForKey(KEY_CORP_DOC_USER_NAME));
        setCorpDocPassword((NSString) dict.objectForKey(KEY_CORP_DOC_PASSWORD));
        setCorpDocUploadFolder((NSString) dict.objectForKey(KEY_CORP_DOC_UPLOAD_FOLDER));
    }

    /**
     * Returns the same constant the constructor stamps, so the type a new instance carries and the
     * type this override reports stay in step unless one of them is edited.
     */
    @Override
    protected String getSupportedPayloadType() {
        return PAYLOAD_TYPE;
    }

    /**
     * Builds a new dictionary on each call from the current field values. Unset fields add no key
     * at all, so feeding the result back to initFromDict restores the same set and unset pattern.
     * An explicit false survives as a plist boolean. In getIOSManagedAppConfiguration, by
     * contrast, an unset switch comes out as false.
     */
    @Override
    protected NSDictionary toDict() {
        NSDictionary dict = new NSDictionary();
        // The basic payload properties go into the same dictionary before any setting, so the
        // result carries both the header and the settings.
        appendBasicPropsToDict(dict);

        // Each null check keeps an unset setting out of the output; without it, a reader of the
        // dictionary could no longer tell unset from set.
        if (localStorageEnable != null) {
            dict.put(KEY_LOCAL_STORAGE_ENABLE, localStorageEnable);
        }
        if (localStorageOffline != null) {
            dict.put(KEY_LOCAL_STORAGE_OFFLINE, localStorageOffline);
        }
        if (localStorageOpenWithEncrypted != null) {
            dict.put(KEY_LOCAL_STORAGE_OPEN_WITH_ENCRYPTED, localStorageOpenWithEncrypted);
        }
        if (localStorageOpenWithPlain != null) {
            dict.put(KEY_LOCAL_STORAGE_OPEN_WITH_PLAIN, localStorageOpenWithPlain);
        }
        if (localStorageClipboard != null) {
            dict.put(KEY_LOCAL_STORAGE_CLIPBOARD, localStorageClipboard);
        }

        // Dropbox switches are written in the enable, offline, open-with-encrypted,
        // open-with-plain, clipboard order used by every group.
        if (dropboxEnable != null) {
            dict.put(KEY_DROPBOX_ENABLE, dropboxEnable);
        }
        if (dropboxOffline != null) {
            dict.put(KEY_DROPBOX_OFFLINE, dropboxOffline);
        }
        if (dropboxOpenWithEncrypted != null) {
            dict.put(KEY_DROPBOX_OPEN_WITH_ENCRYPTED, dropboxOpenWithEncrypted);
        }
        if (dropboxOpenWithPlain != null) {
            dict.put(KEY_DROPBOX_OPEN_WITH_PLAIN, dropboxOpenWithPlain);
        }
        if (dropboxClipboard != null) {
            dict.put(KEY_DROPBOX_CLIPBOARD, dropboxClipboard);
        }

        // Google drive switches, written under the googledrive keys only when set.
        if (googleDriveEnable != null) {
            dict.put(KEY_GOOGLE_DRIVE_ENABLE, googleDriveEnable);
        }
        if (googleDriveOffline != null) {
            dict.put(KEY_GOOGLE_DRIVE_OFFLINE, googleDriveOffline);
        }
        if (googleDriveOpenWithEncrypted != null) {
            dict.put(KEY_GOOGLE_DRIVE_OPEN_WITH_ENCRYPTED, googleDriveOpenWithEncrypted);
        }
        if (googleDriveOpenWithPlain != null) {
            dict.put(KEY_GOOGLE_DRIVE_OPEN_WITH_PLAIN, googleDriveOpenWithPlain);
        }
        if (googleDriveClipboard != null) {
            dict.put(KEY_GOOGLE_DRIVE_CLIPBOARD, googleDriveClipboard);
        }

        // Sky drive switches, written under the skydrive keys only when set.
        if (skyDriveEnable != null) {
            dict.put(KEY_SKY_DRIVE_ENABLE, skyDriveEnable);
        }
        if (skyDriveOffline != null) {
            dict.put(KEY_SKY_DRIVE_OFFLINE, skyDriveOffline);
        }
        if (skyDriveOpenWithEncrypted != null) {
            dict.put(KEY_SKY_DRIVE_OPEN_WITH_ENCRYPTED, skyDriveOpenWithEncrypted);
        }
        if (skyDriveOpenWithPlain != null) {
            dict.put(KEY_SKY_DRIVE_OPEN_WITH_PLAIN, skyDriveOpenWithPlain);
        }
        if (skyDriveClipboard != null) {
            dict.put(KEY_SKY_DRIVE_CLIPBOARD, skyDriveClipboard);
        }

        // Media center switches follow the same five null checks.
        if (mediaCenterEnable != null) {
            dict.put(KEY_MEDIA_CENTER_ENABLE, mediaCenterEnable);
        }
        if (mediaCenterOffline != null) {
            dict.put(KEY_MEDIA_CENTER_OFFLINE, mediaCenterOffline);
        }
        if (mediaCenterOpenWithEncrypted != null) {
            dict.put(KEY_MEDIA_CENTER_OPEN_WITH_ENCRYPTED, mediaCenterOpenWithEncrypted);
        }
        if (mediaCenterOpenWithPlain != null) {
            dict.put(KEY_MEDIA_CENTER_OPEN_WITH_PLAIN, mediaCenterOpenWithPlain);
        }
        if (mediaCenterClipboard != null) {
            dict.put(KEY_MEDIA_CENTER_CLIPBOARD, mediaCenterClipboard);
        }

        // Egnyte switches; the egnyte text settings are written later in this method.
        if (egnyteEnable != null) {
            dict.put(KEY_EGNYTE_ENABLE, egnyteEnable);
        }
        if (egnyteOffline != null) {
            dict.put(KEY_EGNYTE_OFFLINE, egnyteOffline);
        }
        if (egnyteOpenWithEncrypted != null) {
            dict.put(KEY_EGNYTE_OPEN_WITH_ENCRYPTED, egnyteOpenWithEncrypted);
        }
        if (egnyteOpenWithPlain != null) {
            dict.put(KEY_EGNYTE_OPEN_WITH_PLAIN, egnyteOpenWithPlain);
        }
        if (egnyteClipboard != null) {
            dict.put(KEY_EGNYTE_CLIPBOARD, egnyteClipboard);
        }

        // WebDAV switches go out under the genericwebdav keys, not under a webdav prefix.
        if (webDAVEnable != null) {
            dict.put(KEY_WEB_DAV_ENABLE, webDAVEnable);
        }
        if (webDAVOffline != null) {
            dict.put(KEY_WEB_DAV_OFFLINE, webDAVOffline);
        }
        if (webDAVOpenWithEncrypted != null) {
            dict.put(KEY_WEB_DAV_OPEN_WITH_ENCRYPTED, webDAVOpenWithEncrypted);
        }
        if (webDAVOpenWithPlain != null) {
            dict.put(KEY_WEB_DAV_OPEN_WITH_PLAIN, webDAVOpenWithPlain);
        }
        if (webDAVClipboard != null) {
            dict.put(KEY_WEB_DAV_CLIPBOARD, webDAVClipboard);
        }

        // CorpDoc switches complete the forty group keys.
        if (corpDocEnable != null) {
            dict.put(KEY_CORP_DOC_ENABLE, corpDocEnable);
        }
        if (corpDocOffline != null) {
            dict.put(KEY_CORP_DOC_OFFLINE, corpDocOffline);
        }
        if (corpDocOpenWithEncrypted != null) {
            dict.put(KEY_CORP_DOC_OPEN_WITH_ENCRYPTED, corpDocOpenWithEncrypted);
        }
        if (corpDocOpenWithPlain != null) {
            dict.put(KEY_CORP_DOC_OPEN_WITH_PLAIN, corpDocOpenWithPlain);
        }
        if (corpDocClipboard != null) {
            dict.put(KEY_CORP_DOC_CLIPBOARD, corpDocClipboard);
        }

        // Non-group settings follow. NSString values are written as plist strings even when they
        // hold only digits, which matches the NSString casts in initFromDict.
        if (passwordEnable != null) {
            dict.put(KEY_PASSWORD_ENABLE, passwordEnable);
        }
        if (keyringEnable != null) {
            dict.put(KEY_KEYRING_ENABLE, keyringEnable);
        }
        if (keyringPassphraseComplexity != null) {
            dict.put(KEY_KEYRING_PASSPHRASE_COMPLEXITY, keyringPassphraseComplexity);
        }
        if (passwordComplexity != null) {
            dict.put(KEY_PASSWORD_COMPLEXITY, passwordComplexity);
        }
        if (passwordMaxGracePeriod != null) {
            dict.put(KEY_PASSWORD_MAX_GRACE_PERIOD, passwordMaxGracePeriod);
        }
        // The no-sync limits are written only when set. An unset limit leaves no key, so a later
        // initFromDict keeps it unset.
        if (smcMaxNoSyncNumber != null) {
            dict.put(KEY_SMC_MAX_NO_SYNC_NUMBER, smcMaxNoSyncNumber);
        }
        if (smcMaxNoSyncMinutes != null) {
            dict.put(KEY_SMC_MAX_NO_SYNC_MINUTES, smcMaxNoSyncMinutes);
        }
        // The twelve connection strings are written as stored, password entries included, in the
        // same form as the other text settings.
        if (egnyteServerName != null) {
            dict.put(KEY_EGNYTE_SERVER_NAME, egnyteServerName);
        }
        if (egnyteUserName != null) {
            dict.put(KEY_EGNYTE_USER_NAME, egnyteUserName);
        }
        if (egnytePassword != null) {
            dict.put(KEY_EGNYTE_PASSWORD, egnytePassword);
        }
        if (egnyteUploadFolder != null) {
            dict.put(KEY_EGNYTE_UPLOAD_FOLDER, egnyteUploadFolder);
        }

        // WebDAV connection text under the genericwebdav keys.
        if (webDAVServerName != null) {
            dict.put(KEY_WEB_DAV_SERVER_NAME, webDAVServerName);
        }
        if (webDAVUserName != null) {
            dict.put(KEY_WEB_DAV_USER_NAME, webDAVUserName);
        }
        if (webDAVPassword != null) {
            dict.put(KEY_WEB_DAV_PASSWORD, webDAVPassword);
        }
        if (webDAVUploadFolder != null) {
            dict.put(KEY_WEB_DAV_UPLOAD_FOLDER, webDAVUploadFolder);
        }

        // CorpDoc connection text under the corpdoc keys.
        if (corpDocServerName != null) {
            dict.put(KEY_CORP_DOC_SERVER_NAME, corpDocServerName);
        }
        if (corpDocUserName != null) {
            dict.put(KEY_CORP_DOC_USER_NAME, corpDocUserName);
        }
        if (corpDocPassword != null) {
            dict.put(KEY_CORP_DOC_PASSWORD, corpDocPassword);
        }
        if (corpDocUploadFolder != null) {
            dict.put(KEY_CORP_DOC_UPLOAD_FOLDER, corpDocUploadFolder);
        }

        // The returned dictionary is not kept by this object; each call builds a separate one.
        return dict;
    }

    /**
     * Private plist-typed setter used by initFromDict. It stores the object as given, null
     * included, so an absent keyring key resets the field to unset.
     */
    private void setKeyringEnable(NSNumber keyringEnable) {
        this.keyringEnable = keyringEnable;
    }

    /**
     * Sets the keyring encryption.
     *
     * @param keyringEnable true=Enable
     */
    public void setKeyringEnable(boolean keyringEnable) {
        // Always stores a non-null boolean NSNumber. After this call toDict writes the key, and no
        // public method can return the field to unset.
        this.keyringEnable = new NSNumber(keyringEnable);
    }

    /**
     * Returns the keyring encryption status
     *
     * @return {@see #setKeyringEnable(boolean)}
     */
    public boolean getKeyringEnable() {
        // An unset switch reads as false, so this getter cannot tell an absent value from an
        // explicit false; toDict can, since it omits only null.
        if (keyringEnable != null) {
            return keyringEnable.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Stores the plist string from initFromDict as given, including null for a missing key.
     */
    private void setKeyringPassphraseComplexity(NSString keyringPassphraseComplexity) {
        this.keyringPassphraseComplexity = keyringPassphraseComplexity;
    }

    /**
     * Sets the complexity of the passphrase.
     *
     * @param keyringPassphraseComplexity the passphrase complexity
     */
    public void setKeyringPassphraseComplexity(String keyringPassphraseComplexity) {
        // A null argument clears the field, so both exports drop the key. Inside this class a bare
        // null literal passed to this method name would not compile, because it fits both the
        // String and the NSString overload and neither is more specific. Outside the class only
        // this public overload is visible.
        if (keyringPassphraseComplexity == null) {
            this.keyringPassphraseComplexity = null;
        } else {
            // Any other text, empty or not, is wrapped unchanged. Nothing checks that it is a
            // number, even though the export labels it integer.
            this.keyringPassphraseComplexity = new NSString(keyringPassphraseComplexity);
        }
    }

    /**
     * Returns the passphrase complexity.
     *
     * @return the passphrase complexity
     */
    public String getKeyringPassphraseComplexity() {
        // Returns the wrapped text, or null when unset; getIOSManagedAppConfiguration relies on
        // this null to leave the parameter out.
        if (keyringPassphraseComplexity != null) {
            return keyringPassphraseComplexity.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload used by initFromDict; null keeps the password switch unset.
     */
    private void setPasswordEnable(NSNumber passwordEnable) {
        this.passwordEnable = passwordEnable;
    }

    /**
     * Sets the Mobile Encryption password protection. This can be enabled or disabled.
     *
     * @param passwordEnable true=enable
     */
    public void setPasswordEnable(boolean passwordEnable) {
        // Wraps the flag in a new NSNumber on each call, replacing the earlier object rather than
        // changing it.
        this.passwordEnable = new NSNumber(passwordEnable);
    }

    /**
     * Returns the password enable state of the configuration.
     *
     * @return {@see #setPasswordEnable(boolean)}
     */
    public boolean getPasswordEnable() {
        // Null reads as false, so the managed configuration exports app.password.enabled on every
        // call, as false when never set.
        if (passwordEnable != null) {
            return passwordEnable.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Keeps the plist string from initFromDict, including null for a missing key.
     */
    private void setPasswordComplexity(NSString passwordComplexity) {
        this.passwordComplexity = passwordComplexity;
    }

    /**
     * Sets the complexity of the application password.
     *
     * @param passwordComplexity the password complexity
     */
    public void setPasswordComplexity(String passwordComplexity) {
        // Null clears the password complexity; any other text is wrapped as is.
        if (passwordComplexity == null) {
            this.passwordComplexity = null;
        } else {
            this.passwordComplexity = new NSString(passwordComplexity);
        }
    }

    /**
     * Returns the password complexity.
     *
     * @return the password complexity
     */
    public String getPasswordComplexity() {
        // Returns the stored text unchanged. For a stored 4, the managed configuration gets key
        // app.password.complexity with value 4 and the integer type.
        if (passwordComplexity != null) {
            return passwordComplexity.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload for initFromDict; a missing app.password.grace.period key leaves it
     * null.
     */
    private void setPasswordMaxGracePeriod(NSString passwordMaxGracePeriod) {
        this.passwordMaxGracePeriod = passwordMaxGracePeriod;
    }

    /**
     * Sets the grace period between background and foreground for not asking for the password again.
     *
     * @param passwordMaxGracePeriod the grace period between background and foreground for not asking for the password again.
     */
    public void setPasswordMaxGracePeriod(String passwordMaxGracePeriod) {
        // Accepts any string; null removes the grace period from both exports.
        if (passwordMaxGracePeriod == null) {
            this.passwordMaxGracePeriod = null;
        } else {
            this.passwordMaxGracePeriod = new NSString(passwordMaxGracePeriod);
        }
    }

    /**
     * Returns the maximum grace period
     *
     * @return the maximum grace period
     */
    public String getPasswordMaxGracePeriod() {
        // Returns null when unset, which tells getIOSManagedAppConfiguration to emit no grace
        // period parameter.
        if (passwordMaxGracePeriod != null) {
            return passwordMaxGracePeriod.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload; keeps null from a missing smc.max.no.sync.number key.
     */
    private void setSmcMaxNoSyncNumber(NSString smcMaxNoSyncNumber) {
        this.smcMaxNoSyncNumber = smcMaxNoSyncNumber;
    }

    /**
     * Sets the maximum number of possible connection attempts before wiping.
     *
     * @param smcMaxNoSyncNumber Maximum number of connection attempts.
     */
    public void setSmcMaxNoSyncNumber(String smcMaxNoSyncNumber) {
        // Text is stored as given. The javadoc reads it as an attempt count, but nothing here
        // converts or bounds it, so 0, a negative number or a word are all kept.
        if (smcMaxNoSyncNumber == null) {
            this.smcMaxNoSyncNumber = null;
        } else {
            this.smcMaxNoSyncNumber = new NSString(smcMaxNoSyncNumber);
        }
    }

    /**
     * Returns the configured maximum number of connection attempts
     *
     * @return the configured maximum number of connection attempts
     */
    public String getSmcMaxNoSyncNumber() {
        // Returns null when unset, in which case the managed configuration has no
        // smc.max.no.sync.number entry.
        if (smcMaxNoSyncNumber != null) {
            return smcMaxNoSyncNumber.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload; keeps null from a missing smc.max.no.sync.minutes key.
     */
    private void setSmcMaxNoSyncMinutes(NSString smcMaxNoSyncMinutes) {
        this.smcMaxNoSyncMinutes = smcMaxNoSyncMinutes;
    }

    /**
     * Sets the maximum number of minutes without a connection to the enterprise server before wiping
     *
     * @param smcMaxNoSyncMinutes the maximum non. Sync minutes till wiping
     */
    public void setSmcMaxNoSyncMinutes(String smcMaxNoSyncMinutes) {
        // Same rule as the attempt count: null clears, and anything else is stored as text without
        // checks.
        if (smcMaxNoSyncMinutes == null) {
            this.smcMaxNoSyncMinutes = null;
        } else {
            this.smcMaxNoSyncMinutes = new NSString(smcMaxNoSyncMinutes);
        }
    }

    /**
     * Returns the configured maximum minutes before wiping
     *
     * @return {@see #setSmcMaxNoSyncMinutes(String)}
     */
    public String getSmcMaxNoSyncMinutes() {
        // Returns the stored minutes text or null. The export builds its parameter object before
        // testing this value for null.
        if (smcMaxNoSyncMinutes != null) {
            return smcMaxNoSyncMinutes.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload for the egnyte.url key; null keeps it unset.
     */
    private void setEgnyteServerName(NSString egnyteServerName) {
        this.egnyteServerName = egnyteServerName;
    }

    /**
     * Sets the Egnyte storage provider name.
     *
     * @param egnyteServerName the name of the Egnyte storage provider
     */
    public void setEgnyteServerName(String egnyteServerName) {
        // Null clears the server name. The javadoc calls it a provider name, although the key
        // written is egnyte.url.
        if (egnyteServerName == null) {
            this.egnyteServerName = null;
        } else {
            this.egnyteServerName = new NSString(egnyteServerName);
        }
    }

    /**
     * Returns the configured Egnyte server name
     *
     * @return the configured Egnyte server name
     */
    public String getEgnyteServerName() {
        // Returns the text as stored, or null, which drops the egnyte.url parameter from the
        // export.
        if (egnyteServerName != null) {
            return egnyteServerName.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload fed from egnyte.user.
     */
    private void setEgnyteUserName(NSString egnyteUserName) {
        this.egnyteUserName = egnyteUserName;
    }

    /**
     * Sets the username for logging into the Egnyte storage provider.
     *
     * @param egnyteUserName the username for logging into the Egnyte storage provider.
     */
    public void setEgnyteUserName(String egnyteUserName) {
        // Stored as given; both toDict and the export use the key egnyte.user.
        if (egnyteUserName == null) {
            this.egnyteUserName = null;
        } else {
            this.egnyteUserName = new NSString(egnyteUserName);
        }
    }

    /**
     * Returns the username for logging into the Egnyte storage provider
     *
     * @return the username for logging into the Egnyte storage provider
     */
    public String getEgnyteUserName() {
        // Null means no egnyte.user parameter is emitted.
        if (egnyteUserName != null) {
            return egnyteUserName.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload; a missing egnyte.password key leaves this null.
     */
    private void setEgnytePassword(NSString egnytePassword) {
        this.egnytePassword = egnytePassword;
    }

    /**
     * Sets the password for logging into the Egnyte storage provider
     *
     * @param egnytePassword the password for logging into the Egnyte storage provider
     */
    public void setEgnytePassword(String egnytePassword) {
        // Null clears the stored password. Other text is kept unchanged and exported as a string
        // parameter.
        if (egnytePassword == null) {
            this.egnytePassword = null;
        } else {
            this.egnytePassword = new NSString(egnytePassword);
        }
    }

    /**
     * Returns the configured Egnyte password
     *
     * @return the configured Egnyte password
     */
    public String getEgnytePassword() {
        // Returns the stored password text or null.
        if (egnytePassword != null) {
            return egnytePassword.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload for egnyte.upload.folder.
     */
    private void setEgnyteUploadFolder(NSString egnyteUploadFolder) {
        this.egnyteUploadFolder = egnyteUploadFolder;
    }

    /**
     * Sets the folder which should be used for uploading documents to the Egnyte storage provider.
     *
     * @param egnyteUploadFolder the folder which should be used for uploading documents to the Egnyte storage provider.
     */
    public void setEgnyteUploadFolder(String egnyteUploadFolder) {
        // Any folder text is kept as given; nothing here checks its form.
        if (egnyteUploadFolder == null) {
            this.egnyteUploadFolder = null;
        } else {
            this.egnyteUploadFolder = new NSString(egnyteUploadFolder);
        }
    }

    /**
     * Returns the configured Egnyte upload folder
     *
     * @return the configured Egnyte upload folder
     */
    public String getEgnyteUploadFolder() {
        // Returns null when unset, which leaves egnyte.upload.folder out of both exports.
        if (egnyteUploadFolder != null) {
            return egnyteUploadFolder.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload, fed from corpdoc.url.
     */
    private void setCorpDocServerName(NSString corpDocServerName) {
        this.corpDocServerName = corpDocServerName;
    }

    /**
     * Sets the CorpDoc storage provider name
     *
     * @param corpDocServerName the CorpDoc storage provider name
     */
    public void setCorpDocServerName(String corpDocServerName) {
        // Null clears the value. Otherwise the text becomes the corpdoc.url value in toDict and a
        // string parameter in the export.
        if (corpDocServerName == null) {
            this.corpDocServerName = null;
        } else {
            this.corpDocServerName = new NSString(corpDocServerName);
        }
    }

    /**
     * Returns the configured CorpDoc storage provider name
     *
     * @return the configured CorpDoc storage provider name
     */
    public String getCorpDocServerName() {
        // Returns the stored server text or null.
        if (corpDocServerName != null) {
            return corpDocServerName.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload, fed from corpdoc.user.
     */
    private void setCorpDocUserName(NSString corpDocUserName) {
        this.corpDocUserName = corpDocUserName;
    }

    /**
     * Sets the CorpDoc username
     *
     * @param corpDocUserName the CorpDoc username
     */
    public void setCorpDocUserName(String corpDocUserName) {
        // Stores the user name as a new NSString, or null to clear it.
        if (corpDocUserName == null) {
            this.corpDocUserName = null;
        } else {
            this.corpDocUserName = new NSString(corpDocUserName);
        }
    }

    /**
     * Returns the configured CorpDoc username
     *
     * @return the configured CorpDoc username
     */
    public String getCorpDocUserName() {
        // Null drops corpdoc.user from the managed configuration.
        if (corpDocUserName != null) {
            return corpDocUserName.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload, fed from corpdoc.password.
     */
    private void setCorpDocPassword(NSString corpDocPassword) {
        this.corpDocPassword = corpDocPassword;
    }

    /**
     * Sets the CorpDoc password
     *
     * @param corpDocPassword the CorpDoc password
     */
    public void setCorpDocPassword(String corpDocPassword) {
        // Null clears the value; other text is kept and exported under corpdoc.password.
        if (corpDocPassword == null) {
            this.corpDocPassword = null;
        } else {
            this.corpDocPassword = new NSString(corpDocPassword);
        }
    }

    /**
     * Returns the configured CorpDoc password
     *
     * @return the configured CorpDoc password
     */
    public String getCorpDocPassword() {
        // Returns the stored text or null.
        if (corpDocPassword != null) {
            return corpDocPassword.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload, fed from corpdoc.upload.folder.
     */
    private void setCorpDocUploadFolder(NSString corpDocUploadFolder) {
        this.corpDocUploadFolder = corpDocUploadFolder;
    }

    /**
     * Sets the CorpDoc upload folder
     *
     * @param corpDocUploadFolder the CorpDoc upload folder
     */
    public void setCorpDocUploadFolder(String corpDocUploadFolder) {
        // Null clears the folder; other text is wrapped unchanged.
        if (corpDocUploadFolder == null) {
            this.corpDocUploadFolder = null;
        } else {
            this.corpDocUploadFolder = new NSString(corpDocUploadFolder);
        }
    }

    /**
     * Returns the configured CorpDoc upload folder
     *
     * @return the configured CorpDoc upload folder
     */
    public String getCorpDocUploadFolder() {
        // Null here leaves corpdoc.upload.folder out of the export.
        if (corpDocUploadFolder != null) {
            return corpDocUploadFolder.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload, fed from genericwebdav.url.
     */
    private void setWebDAVServerName(NSString webDAVServerName) {
        this.webDAVServerName = webDAVServerName;
    }

    /**
     * Sets the WebDAV storage provider name
     *
     * @param webDAVServerName the WebDAV storage provider name
     */
    public void setWebDAVServerName(String webDAVServerName) {
        // Null clears the value. Other text is written as genericwebdav.url by toDict and exported
        // as a string parameter.
        if (webDAVServerName == null) {
            this.webDAVServerName = null;
        } else {
            this.webDAVServerName = new NSString(webDAVServerName);
        }
    }

    /**
     * Returns the configured WebDAV storage provider name
     *
     * @return the configured WebDAV storage provider name
     */
    public String getWebDAVServerName() {
        // Returns the stored text or null.
        if (webDAVServerName != null) {
            return webDAVServerName.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload, fed from genericwebdav.user.
     */
    private void setWebDAVUserName(NSString webDAVUserName) {
        this.webDAVUserName = webDAVUserName;
    }

    /**
     * Sets the WebDAV username
     *
     * @param webDAVUserName the WebDAV username
     */
    public void setWebDAVUserName(String webDAVUserName) {
        // Null clears the user name; other text is wrapped as is.
        if (webDAVUserName == null) {
            this.webDAVUserName = null;
        } else {
            this.webDAVUserName = new NSString(webDAVUserName);
        }
    }

    /**
     * Returns the configured WebDAV username
     *
     * @return the configured WebDAV username
     */
    public String getWebDAVUserName() {
        // Null here means no genericwebdav.user parameter.
        if (webDAVUserName != null) {
            return webDAVUserName.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload, fed from genericwebdav.password.
     */
    private void setWebDAVPassword(NSString webDAVPassword) {
        this.webDAVPassword = webDAVPassword;
    }

    /**
     * Sets the WebDAV password
     *
     * @param webDAVPassword the WebDAV password
     */
    public void setWebDAVPassword(String webDAVPassword) {
        // Null clears the value; other text is kept unchanged for both exports.
        if (webDAVPassword == null) {
            this.webDAVPassword = null;
        } else {
            this.webDAVPassword = new NSString(webDAVPassword);
        }
    }

    /**
     * Returns the configured WebDAV password
     *
     * @return the configured WebDAV password
     */
    public String getWebDAVPassword() {
        // Returns the stored text or null.
        if (webDAVPassword != null) {
            return webDAVPassword.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload, fed from genericwebdav.upload.folder.
     */
    private void setWebDAVUploadFolder(NSString webDAVUploadFolder) {
        this.webDAVUploadFolder = webDAVUploadFolder;
    }

    /**
     * Sets the WebDAV upload folder
     *
     * @param webDAVUploadFolder the WebDAV upload folder
     */
    public void setWebDAVUploadFolder(String webDAVUploadFolder) {
        // Null clears the folder; other text is wrapped unchanged.
        if (webDAVUploadFolder == null) {
            this.webDAVUploadFolder = null;
        } else {
            this.webDAVUploadFolder = new NSString(webDAVUploadFolder);
        }
    }

    /**
     * Returns the configured WebDAV upload folder
     *
     * @return the configured WebDAV upload folder
     */
    public String getWebDAVUploadFolder() {
        // Null here leaves genericwebdav.upload.folder out of the export.
        if (webDAVUploadFolder != null) {
            return webDAVUploadFolder.toString();
        } else {
            return null;
        }
    }

    /**
     * Plist-typed overload; keeps null from a missing dropbox.enable key.
     */
    private void setDropboxEnable(NSNumber dropboxEnable) {
        this.dropboxEnable = dropboxEnable;
    }

    /**
     * Sets the enable status of the dropbox as storage provider
     *
     * @param dropboxEnable true=enable dropbox as storage provider
     */
    public void setDropboxEnable(boolean dropboxEnable) {
        // Any call makes the field non-null, so toDict writes dropbox.enable from then on.
        this.dropboxEnable = new NSNumber(dropboxEnable);
    }

    /**
     * Returns the enable status of the dropbox storage provider
     *
     * @return the enable status of the dropbox storage provider
     */
    public boolean getDropboxEnable() {
        // Unset reads as false. For example, a freshly built payload exports dropbox.enable as the
        // string false.
        if (dropboxEnable != null) {
            return dropboxEnable.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for dropbox.offline.
     */
    private void setDropboxOffline(NSNumber dropboxOffline) {
        this.dropboxOffline = dropboxOffline;
    }

    /**
     * Sets the offline status
     *
     * @param dropboxOffline true=enable
     */
    public void setDropboxOffline(boolean dropboxOffline) {
        // Replaces the field with a new non-null boolean NSNumber.
        this.dropboxOffline = new NSNumber(dropboxOffline);
    }

    /**
     * Returns the configured offline status
     *
     * @return the configured offline status
     */
    public boolean getDropboxOffline() {
        // Returns false both when unset and when explicitly false.
        if (dropboxOffline != null) {
            return dropboxOffline.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for dropbox.open.with.encrypted.
     */
    private void setDropboxOpenWithEncrypted(NSNumber dropboxOpenWithEncrypted) {
        this.dropboxOpenWithEncrypted = dropboxOpenWithEncrypted;
    }

    /**
     * Sets the open with encrypted status
     *
     * @param dropboxOpenWithEncrypted true = enable
     */
    public void setDropboxOpenWithEncrypted(boolean dropboxOpenWithEncrypted) {
        // Stores a non-null flag, so toDict emits the key afterwards.
        this.dropboxOpenWithEncrypted = new NSNumber(dropboxOpenWithEncrypted);
    }

    /**
     * Returns the open with encrypted status
     *
     * @return the open with encrypted status
     */
    public boolean getDropboxOpenWithEncrypted() {
        // Unset reads as false.
        if (dropboxOpenWithEncrypted != null) {
            return dropboxOpenWithEncrypted.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for dropbox.open.with.plain.
     */
    private void setDropboxOpenWithPlain(NSNumber dropboxOpenWithPlain) {
        this.dropboxOpenWithPlain = dropboxOpenWithPlain;
    }

    /**
     * Sets the open with plain status
     *
     * @param dropboxOpenWithPlain when true this app can be used to open not encrypted files
     */
    public void setDropboxOpenWithPlain(boolean dropboxOpenWithPlain) {
        // Stores a non-null flag; true is exported as the string true.
        this.dropboxOpenWithPlain = new NSNumber(dropboxOpenWithPlain);
    }

    /**
     * Returns the open with plain status
     *
     * @return the open with plain status
     */
    public boolean getDropboxOpenWithPlain() {
        // Unset reads as false, so plain-file opening is reported off until set.
        if (dropboxOpenWithPlain != null) {
            return dropboxOpenWithPlain.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for dropbox.clipboard.
     */
    private void setDropboxClipboard(NSNumber dropboxClipboard) {
        this.dropboxClipboard = dropboxClipboard;
    }

    /**
     * Sets the clipboard mode for documents stored in the dropbox storage provider
     *
     * @param dropboxClipboard when false the clipboard is disabled
     */
    public void setDropboxClipboard(boolean dropboxClipboard) {
        // Stores a non-null flag; the javadoc reads false as clipboard disabled.
        this.dropboxClipboard = new NSNumber(dropboxClipboard);
    }

    /**
     * Returns the current clipboard mode for the dropbox storage provider
     *
     * @return the current clipboard mode for the dropbox storage provider
     */
    public boolean getDropboxClipboard() {
        // An unset clipboard switch reads as false, which the setter javadoc describes as
        // clipboard disabled. A payload that never set it therefore exports dropbox.clipboard as
        // false.
        if (dropboxClipboard != null) {
            return dropboxClipboard.boolValue();
        } else {
            return false;
        }

    }

    /**
     * Plist-typed overload fed from itunes.enable, the key behind KEY_LOCAL_STORAGE_ENABLE.
     */
    private void setLocalStorageEnable(NSNumber localStorageEnable) {
        this.localStorageEnable = localStorageEnable;
    }

    /**
     * Sets the enable state of the Dalvavio Mobile Encryption app local storage (iTunes)
     *
     * @param localStorageEnable true=enable
     */
    public void setLocalStorageEnable(boolean localStorageEnable) {
        // Stores a non-null flag under the localStorage name; toDict writes it as itunes.enable.
        this.localStorageEnable = new NSNumber(localStorageEnable);
    }

    /**
     * Returns the local storage (iTunes) enable state
     *
     * @return the local storage (iTunes) enable state
     */
    public boolean getLocalStorageEnable() {
        // Unset reads as false.
        if (localStorageEnable != null) {
            return localStorageEnable.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload fed from itunes.offline.
     */
    private void setLocalStorageOffline(NSNumber localStorageOffline) {
        this.localStorageOffline = localStorageOffline;
    }

    /**
     * Sets the local storage offline state.
     *
     * @param localStorageOffline true=enable
     */
    public void setLocalStorageOffline(boolean localStorageOffline) {
        // Replaces the field with a new non-null boolean NSNumber.
        this.localStorageOffline = new NSNumber(localStorageOffline);
    }

    /**
     * Returns the offline state
     *
     * @return the offline state
     */
    public boolean getLocalStorageOffline() {
        // Returns false both when unset and when explicitly false.
        if (localStorageOffline != null) {
            return localStorageOffline.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload fed from itunes.open.with.encrypted.
     */
    private void setLocalStorageOpenWithEncrypted(NSNumber localStorageOpenWithEncrypted) {
        this.localStorageOpenWithEncrypted = localStorageOpenWithEncrypted;
    }

    /**
     * Sets the open with encrypted state of the local storage
     *
     * @param localStorageOpenWithEncrypted true=enable
     */
    public void setLocalStorageOpenWithEncrypted(boolean localStorageOpenWithEncrypted) {
        // Stores a non-null flag, so the key is written by toDict afterwards.
        this.localStorageOpenWithEncrypted = new NSNumber(localStorageOpenWithEncrypted);
    }

    /**
     * Returns the Open with encrypted state
     *
     * @return the Open with encrypted state
     */
    public boolean getLocalStorageOpenWithEncrypted() {
        // Unset reads as false.
        if (localStorageOpenWithEncrypted != null) {
            return localStorageOpenWithEncrypted.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload fed from itunes.open.with.plain.
     */
    private void setLocalStorageOpenWithPlain(NSNumber localStorageOpenWithPlain) {
        this.localStorageOpenWithPlain = localStorageOpenWithPlain;
    }

    /**
     * Sets if SMEG can be used to open plain (not encrypted) files
     *
     * @param localStorageOpenWithPlain true=enable
     */
    public void setLocalStorageOpenWithPlain(boolean localStorageOpenWithPlain) {
        // Stores a non-null flag; the javadoc ties true to opening files that are not encrypted.
        this.localStorageOpenWithPlain = new NSNumber(localStorageOpenWithPlain);
    }

    /**
     * Returns the open with plain state
     *
     * @return the open with plain state
     */
    public boolean getLocalStorageOpenWithPlain() {
        // Unset reads as false.
        if (localStorageOpenWithPlain != null) {
            return localStorageOpenWithPlain.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload fed from itunes.clipboard.
     */
    private void setLocalStorageClipboard(NSNumber localStorageClipboard) {
        this.localStorageClipboard = localStorageClipboard;
    }

    /**
     * Sets the clipboard management status.
     *
     * @param localStorageClipboard false=clipboard disabled for documents from this storage provider
     */
    public void setLocalStorageClipboard(boolean localStorageClipboard) {
        // Stores a non-null flag; false is documented as clipboard disabled for this storage.
        this.localStorageClipboard = new NSNumber(localStorageClipboard);
    }

    /**
     * Returns the clipboard state
     *
     * @return the clipboard state
     */
    public boolean getLocalStorageClipboard() {
        // Unset reads as false, so the export reports the clipboard off until set.
        if (localStorageClipboard != null) {
            return localStorageClipboard.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for googledrive.enable.
     */
    private void setGoogleDriveEnable(NSNumber googleDriveEnable) {
        this.googleDriveEnable = googleDriveEnable;
    }

    /**
     * Enable state for the google drive storage provider
     *
     * @param googleDriveEnable true=enable
     */
    public void setGoogleDriveEnable(boolean googleDriveEnable) {
        // Stores a non-null flag that toDict then writes.
        this.googleDriveEnable = new NSNumber(googleDriveEnable);
    }

    /**
     * Returns the google drive storage provider enable state
     *
     * @return the google drive storage provider enable state
     */
    public boolean getGoogleDriveEnable() {
        // Unset reads as false.
        if (googleDriveEnable != null) {
            return googleDriveEnable.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for googledrive.offline.
     */
    private void setGoogleDriveOffline(NSNumber googleDriveOffline) {
        this.googleDriveOffline = googleDriveOffline;
    }

    /**
     * Offline state for the google drive provider
     *
     * @param googleDriveOffline true=enable
     */
    public void setGoogleDriveOffline(boolean googleDriveOffline) {
        // Replaces the field with a new non-null boolean NSNumber.
        this.googleDriveOffline = new NSNumber(googleDriveOffline);
    }

    /**
     * Returns the offline state
     *
     * @return the offline state
     */
    public boolean getGoogleDriveOffline() {
        // Unset reads as false.
        if (googleDriveOffline != null) {
            return googleDriveOffline.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for googledrive.open.with.encrypted.
     */
    private void setGoogleDriveOpenWithEncrypted(NSNumber googleDriveOpenWithEncrypted) {
        this.googleDriveOpenWithEncrypted = googleDriveOpenWithEncrypted;
    }

    /**
     * Open with encrypted state
     *
     * @param googleDriveOpenWithEncrypted true=enable
     */
    public void setGoogleDriveOpenWithEncrypted(boolean googleDriveOpenWithEncrypted) {
        // Stores a non-null flag.
        this.googleDriveOpenWithEncrypted = new NSNumber(googleDriveOpenWithEncrypted);
    }

    /**
     * Returns the open with encrypted state
     *
     * @return the open with encrypted state
     */
    public boolean getGoogleDriveOpenWithEncrypted() {
        // Unset reads as false.
        if (googleDriveOpenWithEncrypted != null) {
            return googleDriveOpenWithEncrypted.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for googledrive.open.with.plain.
     */
    private void setGoogleDriveOpenWithPlain(NSNumber googleDriveOpenWithPlain) {
        this.googleDriveOpenWithPlain = googleDriveOpenWithPlain;
    }

    /**
     * Open with plain state
     *
     * @param googleDriveOpenWithPlain true=enable
     */
    public void setGoogleDriveOpenWithPlain(boolean googleDriveOpenWithPlain) {
        // Stores a non-null flag.
        this.googleDriveOpenWithPlain = new NSNumber(googleDriveOpenWithPlain);
    }

    /**
     * Returns the open with plain state
     *
     * @return the open with plain state
     */
    public boolean getGoogleDriveOpenWithPlain() {
        // Unset reads as false.
        if (googleDriveOpenWithPlain != null) {
            return googleDriveOpenWithPlain.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for googledrive.clipboard.
     */
    private void setGoogleDriveClipboard(NSNumber googleDriveClipboard) {
        this.googleDriveClipboard = googleDriveClipboard;
    }

    /**
     * Clipboard state for the google drive storage provider
     *
     * @param googleDriveClipboard false=clipboard disabled for documents from this storage provider
     */
    public void setGoogleDriveClipboard(boolean googleDriveClipboard) {
        // Stores a non-null flag; false is documented as clipboard disabled.
        this.googleDriveClipboard = new NSNumber(googleDriveClipboard);
    }

    /**
     * Returns the state of the clipboard mode
     *
     * @return the state of the clipboard mode
     */
    public boolean getGoogleDriveClipboard() {
        // Unset reads as false, so the export sends googledrive.clipboard false until set.
        if (googleDriveClipboard != null) {
            return googleDriveClipboard.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for skydrive.enable.
     */
    private void setSkyDriveEnable(NSNumber skyDriveEnable) {
        this.skyDriveEnable = skyDriveEnable;
    }

    /**
     * Enable state for the SkyDrive provider
     *
     * @param skyDriveEnable true=enable
     */
    public void setSkyDriveEnable(boolean skyDriveEnable) {
        // Stores a non-null flag that toDict then writes.
        this.skyDriveEnable = new NSNumber(skyDriveEnable);
    }

    /**
     * Returns the SkyDrive provider enable state
     *
     * @return the SkyDrive provider enable state
     */
    public boolean getSkyDriveEnable() {
        // Unset reads as false.
        if (skyDriveEnable != null) {
            return skyDriveEnable.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for skydrive.offline.
     */
    private void setSkyDriveOffline(NSNumber skyDriveOffline) {
        this.skyDriveOffline = skyDriveOffline;
    }

    /**
     * Offline state for the SkyDrive provider
     *
     * @param skyDriveOffline true=enable
     */
    public void setSkyDriveOffline(boolean skyDriveOffline) {
        // Replaces the field with a new non-null boolean NSNumber.
        this.skyDriveOffline = new NSNumber(skyDriveOffline);
    }

    /**
     * Returns the offline state for the SkyDrive provider
     *
     * @return the offline state for the SkyDrive provider
     */
    public boolean getSkyDriveOffline() {
        // Unset reads as false.
        if (skyDriveOffline != null) {
            return skyDriveOffline.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for skydrive.open.with.encrypted.
     */
    private void setSkyDriveOpenWithEncrypted(NSNumber skyDriveOpenWithEncrypted) {
        this.skyDriveOpenWithEncrypted = skyDriveOpenWithEncrypted;
    }

    /**
     * Open with encrypted state
     *
     * @param skyDriveOpenWithEncrypted true=enabled
     */
    public void setSkyDriveOpenWithEncrypted(boolean skyDriveOpenWithEncrypted) {
        // Stores a non-null flag.
        this.skyDriveOpenWithEncrypted = new NSNumber(skyDriveOpenWithEncrypted);
    }

    /**
     * Returns the configured open with encrypted state
     *
     * @return the configured open with encrypted state
     */
    public boolean getSkyDriveOpenWithEncrypted() {
        // Unset reads as false.
        if (skyDriveOpenWithEncrypted != null) {
            return skyDriveOpenWithEncrypted.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for skydrive.open.with.plain.
     */
    private void setSkyDriveOpenWithPlain(NSNumber skyDriveOpenWithPlain) {
        this.skyDriveOpenWithPlain = skyDriveOpenWithPlain;
    }

    /**
     * Open with plain state
     *
     * @param skyDriveOpenWithPlain true=enable
     */
    public void setSkyDriveOpenWithPlain(boolean skyDriveOpenWithPlain) {
        // Stores a non-null flag.
        this.skyDriveOpenWithPlain = new NSNumber(skyDriveOpenWithPlain);
    }

    /**
     * Returns the open with plain state
     *
     * @return the open with plain state
     */
    public boolean getSkyDriveOpenWithPlain() {
        // Unset reads as false.
        if (skyDriveOpenWithPlain != null) {
            return skyDriveOpenWithPlain.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for skydrive.clipboard.
     */
    private void setSkyDriveClipboard(NSNumber skyDriveClipboard) {
        this.skyDriveClipboard = skyDriveClipboard;
    }

    /**
     * Clipboard state for the SkyDrive provider
     *
     * @param skyDriveClipboard true=enable
     */
    public void setSkyDriveClipboard(boolean skyDriveClipboard) {
        // Stores a non-null flag.
        this.skyDriveClipboard = new NSNumber(skyDriveClipboard);
    }

    /**
     * Returns the state of the skyDriveClipboard mode
     *
     * @return the state of the skyDriveClipboard mode
     */
    public boolean getSkyDriveClipboard() {
        // Unset reads as false, so the export sends skydrive.clipboard false until set.
        if (skyDriveClipboard != null) {
            return skyDriveClipboard.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for mediacenter.enable.
     */
    private void setMediaCenterEnable(NSNumber mediaCenterEnable) {
        this.mediaCenterEnable = mediaCenterEnable;
    }

    /**
     * enable state of the Dalvavio Mobile Encryption Media Center feature
     *
     * @param mediaCenterEnable true=enable
     */
    public void setMediaCenterEnable(boolean mediaCenterEnable) {
        // Stores a non-null flag that toDict then writes.
        this.mediaCenterEnable = new NSNumber(mediaCenterEnable);
    }

    /**
     * Returns the enable state of the Media Center feature
     *
     * @return the enable state of the Media Center feature
     */
    public boolean getMediaCenterEnable() {
        // Unset reads as false.
        if (mediaCenterEnable != null) {
            return mediaCenterEnable.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for mediacenter.offline.
     */
    private void setMediaCenterOffline(NSNumber mediaCenterOffline) {
        this.mediaCenterOffline = mediaCenterOffline;
    }

    /**
     * Offline state for the Media Center feature
     *
     * @param mediaCenterOffline true=enable
     */
    public void setMediaCenterOffline(boolean mediaCenterOffline) {
        // Replaces the field with a new non-null boolean NSNumber.
        this.mediaCenterOffline = new NSNumber(mediaCenterOffline);
    }

    /**
     * The offline state for the Media Center feature
     *
     * @return the offline state for the Media Center feature
     */
    public boolean getMediaCenterOffline() {
        // Unset reads as false.
        if (mediaCenterOffline != null) {
            return mediaCenterOffline.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for mediacenter.open.with.encrypted.
     */
    private void setMediaCenterOpenWithEncrypted(NSNumber mediaCenterOpenWithEncrypted) {
        this.mediaCenterOpenWithEncrypted = mediaCenterOpenWithEncrypted;
    }

    /**
     * Open with encrypted state for the Media Center feature
     *
     * @param mediaCenterOpenWithEncrypted true=enable
     */
    public void setMediaCenterOpenWithEncrypted(boolean mediaCenterOpenWithEncrypted) {
        // Stores a non-null flag.
        this.mediaCenterOpenWithEncrypted = new NSNumber(mediaCenterOpenWithEncrypted);
    }

    /**
     * Returns the open with encrypted state of the Media Center feature
     *
     * @return the open with encrypted state of the Media Center feature
     */
    public boolean getMediaCenterOpenWithEncrypted() {
        // Unset reads as false.
        if (mediaCenterOpenWithEncrypted != null) {
            return mediaCenterOpenWithEncrypted.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for mediacenter.open.with.plain.
     */
    private void setMediaCenterOpenWithPlain(NSNumber mediaCenterOpenWithPlain) {
        this.mediaCenterOpenWithPlain = mediaCenterOpenWithPlain;
    }

    /**
     * Open with plain state for the Media Center feature
     *
     * @param mediaCenterOpenWithPlain true=enable
     */
    public void setMediaCenterOpenWithPlain(boolean mediaCenterOpenWithPlain) {
        // Stores a non-null flag.
        this.mediaCenterOpenWithPlain = new NSNumber(mediaCenterOpenWithPlain);
    }

    /**
     * Returns the open with plain state of the Media Center feature
     *
     * @return the open with plain state of the Media Center feature
     */
    public boolean getMediaCenterOpenWithPlain() {
        // Unset reads as false.
        if (mediaCenterOpenWithPlain != null) {
            return mediaCenterOpenWithPlain.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for mediacenter.clipboard.
     */
    private void setMediaCenterClipboard(NSNumber mediaCenterClipboard) {
        this.mediaCenterClipboard = mediaCenterClipboard;
    }

    /**
     * Clipboard state for the Dalvavio Mobile Encryption Media Center
     *
     * @param mediaCenterClipboard true=enable
     */
    public void setMediaCenterClipboard(boolean mediaCenterClipboard) {
        // Stores a non-null flag.
        this.mediaCenterClipboard = new NSNumber(mediaCenterClipboard);
    }

    /**
     * Returns the clipboard state for the Dalvavio Mobile Encryption Media Center
     *
     * @return the clipboard state
     */
    public boolean getMediaCenterClipboard() {
        // Unset reads as false.
        if (mediaCenterClipboard != null) {
            return mediaCenterClipboard.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for the egnyte.enable switch, separate from the egnyte text settings.
     */
    private void setEgnyteEnable(NSNumber egnyteEnable) {
        this.egnyteEnable = egnyteEnable;
    }

    /**
     * Enable state of the Egnyte storage provider in Dalvavio Mobile Encryption
     *
     * @param egnyteEnable true=enable
     */
    public void setEgnyteEnable(boolean egnyteEnable) {
        // Stores a non-null flag. Enabling it does not require or set any egnyte connection text.
        this.egnyteEnable = new NSNumber(egnyteEnable);
    }

    /**
     * Returns the enable state of the Egnyte provider
     *
     * @return the enable state of the Egnyte provider
     */
    public boolean getEgnyteEnable() {
        // Unset reads as false.
        if (egnyteEnable != null) {
            return egnyteEnable.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for egnyte.offline.
     */
    private void setEgnyteOffline(NSNumber egnyteOffline) {
        this.egnyteOffline = egnyteOffline;
    }

    /**
     * Offline state for the Egnyte provider
     *
     * @param egnyteOffline true=enable
     */
    public void setEgnyteOffline(boolean egnyteOffline) {
        // Replaces the field with a new non-null boolean NSNumber.
        this.egnyteOffline = new NSNumber(egnyteOffline);
    }

    /**
     * Returns the offline state of the Egnyte provider
     *
     * @return the offline state of the Egnyte provider
     */
    public boolean getEgnyteOffline() {
        // Unset reads as false.
        if (egnyteOffline != null) {
            return egnyteOffline.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for egnyte.open.with.encrypted.
     */
    private void setEgnyteOpenWithEncrypted(NSNumber egnyteOpenWithEncrypted) {
        this.egnyteOpenWithEncrypted = egnyteOpenWithEncrypted;
    }

    /**
     * Open with encrypted state for the Egnyte provider
     *
     * @param egnyteOpenWithEncrypted true=enable
     */
    public void setEgnyteOpenWithEncrypted(boolean egnyteOpenWithEncrypted) {
        // Stores a non-null flag.
        this.egnyteOpenWithEncrypted = new NSNumber(egnyteOpenWithEncrypted);
    }

    /**
     * Returns the open with encrypted state for the Egnyte provider
     *
     * @return the open with encrypted state for the Egnyte provider
     */
    public boolean getEgnyteOpenWithEncrypted() {
        // Unset reads as false.
        if (egnyteOpenWithEncrypted != null) {
            return egnyteOpenWithEncrypted.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for egnyte.open.with.plain.
     */
    private void setEgnyteOpenWithPlain(NSNumber egnyteOpenWithPlain) {
        this.egnyteOpenWithPlain = egnyteOpenWithPlain;
    }

    /**
     * Open with plain state for the Egnyte provider
     *
     * @param egnyteOpenWithPlain true=enable
     */
    public void setEgnyteOpenWithPlain(boolean egnyteOpenWithPlain) {
        // Stores a non-null flag.
        this.egnyteOpenWithPlain = new NSNumber(egnyteOpenWithPlain);
    }

    /**
     * Returns the open with plain state for the Egnyte provider
     *
     * @return the open with plain state for the Egnyte provider
     */
    public boolean getEgnyteOpenWithPlain() {
        // Unset reads as false.
        if (egnyteOpenWithPlain != null) {
            return egnyteOpenWithPlain.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for egnyte.clipboard.
     */
    private void setEgnyteClipboard(NSNumber egnyteClipboard) {
        this.egnyteClipboard = egnyteClipboard;
    }

    /**
     * Clipboard state for the Egnyte provider
     *
     * @param egnyteClipboard true=enable
     */
    public void setEgnyteClipboard(boolean egnyteClipboard) {
        // Stores a non-null flag.
        this.egnyteClipboard = new NSNumber(egnyteClipboard);
    }

    /**
     * Returns the state of the EgnyteClipboard mode
     *
     * @return the state of the EgnyteClipboard mode
     */
    public boolean getEgnyteClipboard() {
        // Unset reads as false.
        if (egnyteClipboard != null) {
            return egnyteClipboard.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for genericwebdav.enable.
     */
    private void setWebDAVEnable(NSNumber webDAVEnable) {
        this.webDAVEnable = webDAVEnable;
    }

    /**
     * Sets the enable state for the WebDAV storage provider
     *
     * @param webDAVEnable true=enable
     */
    public void setWebDAVEnable(boolean webDAVEnable) {
        // Stores a non-null flag. It is independent of the genericwebdav connection text, which
        // may still be null.
        this.webDAVEnable = new NSNumber(webDAVEnable);
    }

    /**
     * Returns the enable state of the WebDAV storage provider
     *
     * @return the enable state of the WebDAV storage provider
     */
    public boolean getWebDAVEnable() {
        // Unset reads as false.
        if (webDAVEnable != null) {
            return webDAVEnable.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for genericwebdav.offline.
     */
    private void setWebDAVOffline(NSNumber webDAVOffline) {
        this.webDAVOffline = webDAVOffline;
    }

    /**
     * Sets the offline state.
     *
     * @param webDAVOffline true=enable
     */
    public void setWebDAVOffline(boolean webDAVOffline) {
        // Replaces the field with a new non-null boolean NSNumber.
        this.webDAVOffline = new NSNumber(webDAVOffline);
    }

    /**
     * Returns the offline state
     *
     * @return the offline state
     */
    public boolean getWebDAVOffline() {
        // Unset reads as false.
        if (webDAVOffline != null) {
            return webDAVOffline.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for genericwebdav.open.with.encrypted.
     */
    private void setWebDAVOpenWithEncrypted(NSNumber webDAVOpenWithEncrypted) {
        this.webDAVOpenWithEncrypted = webDAVOpenWithEncrypted;
    }

    /**
     * Open with encrypted state
     *
     * @param webDAVOpenWithEncrypted true=enable
     */
    public void setWebDAVOpenWithEncrypted(boolean webDAVOpenWithEncrypted) {
        // Stores a non-null flag.
        this.webDAVOpenWithEncrypted = new NSNumber(webDAVOpenWithEncrypted);
    }

    /**
     * Returns the open with encrypted state
     *
     * @return the open with encrypted state
     */
    public boolean getWebDAVOpenWithEncrypted() {
        // Unset reads as false.
        if (webDAVOpenWithEncrypted != null) {
            return webDAVOpenWithEncrypted.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for genericwebdav.open.with.plain.
     */
    private void setWebDAVOpenWithPlain(NSNumber webDAVOpenWithPlain) {
        this.webDAVOpenWithPlain = webDAVOpenWithPlain;
    }

    /**
     * Open with plain state
     *
     * @param webDAVOpenWithPlain true=enable
     */
    public void setWebDAVOpenWithPlain(boolean webDAVOpenWithPlain) {
        // Stores a non-null flag.
        this.webDAVOpenWithPlain = new NSNumber(webDAVOpenWithPlain);
    }

    /**
     * Returns the open with plain state
     *
     * @return the open with plain state
     */
    public boolean getWebDAVOpenWithPlain() {
        // Unset reads as false.
        if (webDAVOpenWithPlain != null) {
            return webDAVOpenWithPlain.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for genericwebdav.clipboard.
     */
    private void setWebDAVClipboard(NSNumber webDAVClipboard) {
        this.webDAVClipboard = webDAVClipboard;
    }

    /**
     * Clipboard state for the WebDAV provider
     *
     * @param webDAVClipboard true=enable
     */
    public void setWebDAVClipboard(boolean webDAVClipboard) {
        // Stores a non-null flag.
        this.webDAVClipboard = new NSNumber(webDAVClipboard);
    }

    /**
     * Returns the clipboard state for the WebDAV provider
     *
     * @return the clipboard state for the WebDAV provider
     */
    public boolean getWebDAVClipboard() {
        // Unset reads as false.
        if (webDAVClipboard != null) {
            return webDAVClipboard.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for corpdoc.enable.
     */
    private void setCorpDocEnable(NSNumber corpDocEnable) {
        this.corpDocEnable = corpDocEnable;
    }

    /**
     * Sets the enable state of the CorpDoc provider
     *
     * @param corpDocEnable true=enable
     */
    public void setCorpDocEnable(boolean corpDocEnable) {
        // Stores a non-null flag, independent of the corpdoc connection text.
        this.corpDocEnable = new NSNumber(corpDocEnable);
    }

    /**
     * Returns the enable state for the CorpDoc provider
     *
     * @return the enable state for the CorpDoc provider
     */
    public boolean getCorpDocEnable() {
        // Unset reads as false.
        if (corpDocEnable != null) {
            return corpDocEnable.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for corpdoc.offline.
     */
    private void setCorpDocOffline(NSNumber corpDocOffline) {
        this.corpDocOffline = corpDocOffline;
    }

    /**
     * Offline state for the CorpDoc provider
     *
     * @param corpDocOffline true=enable
     */
    public void setCorpDocOffline(boolean corpDocOffline) {
        // Replaces the field with a new non-null boolean NSNumber.
        this.corpDocOffline = new NSNumber(corpDocOffline);
    }

    /**
     * Returns the offline state for the CorpDoc provider
     *
     * @return the offline state for the CorpDoc provider
     */
    public boolean getCorpDocOffline() {
        // Unset reads as false.
        if (corpDocOffline != null) {
            return corpDocOffline.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for corpdoc.open.with.encrypted.
     */
    private void setCorpDocOpenWithEncrypted(NSNumber corpDocOpenWithEncrypted) {
        this.corpDocOpenWithEncrypted = corpDocOpenWithEncrypted;
    }

    /**
     * Open with encrypted state
     *
     * @param corpDocOpenWithEncrypted true=enable
     */
    public void setCorpDocOpenWithEncrypted(boolean corpDocOpenWithEncrypted) {
        // Stores a non-null flag.
        this.corpDocOpenWithEncrypted = new NSNumber(corpDocOpenWithEncrypted);
    }

    /**
     * Returns the Open with encrypted state
     *
     * @return the Open with encrypted state
     */
    public boolean getCorpDocOpenWithEncrypted() {
        // Unset reads as false.
        if (corpDocOpenWithEncrypted != null) {
            return corpDocOpenWithEncrypted.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for corpdoc.open.with.plain.
     */
    private void setCorpDocOpenWithPlain(NSNumber corpDocOpenWithPlain) {
        this.corpDocOpenWithPlain = corpDocOpenWithPlain;
    }

    /**
     * Open with plain state
     *
     * @param corpDocOpenWithPlain true=enable
     */
    public void setCorpDocOpenWithPlain(boolean corpDocOpenWithPlain) {
        // Stores a non-null flag.
        this.corpDocOpenWithPlain = new NSNumber(corpDocOpenWithPlain);
    }

    /**
     * Returns the open with plain state
     *
     * @return the open with plain state
     */
    public boolean getCorpDocOpenWithPlain() {
        // Unset reads as false.
        if (corpDocOpenWithPlain != null) {
            return corpDocOpenWithPlain.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Plist-typed overload for corpdoc.clipboard.
     */
    private void setCorpDocClipboard(NSNumber corpDocClipboard) {
        this.corpDocClipboard = corpDocClipboard;
    }

    /**
     * Clipboard state for documents which stored in a CorpDoc provider
     *
     * @param corpDocClipboard false=clipboard disabled for CorpDoc documents
     */
    public void setCorpDocClipboard(boolean corpDocClipboard) {
        // Stores a non-null flag; false is documented as clipboard disabled for these documents.
        this.corpDocClipboard = new NSNumber(corpDocClipboard);
    }

    /**
     * Returns the clipboard state for documents which stored in a CorpDoc provider
     *
     * @return the clipboard state for documents which stored in a CorpDoc provider
     */
    public boolean getCorpDocClipboard() {
        // Unset reads as false, matching the documented disabled state in the export.
        if (corpDocClipboard != null) {
            return corpDocClipboard.boolValue();
        } else {
            return false;
        }
    }

    /**
     * Returns all values of this profile that are relevant for the IOSManagedAppConfiguration
     *
     * @return the managed app configuration holding the parameters
     */
    public IOSManagedAppConfiguration getIOSManagedAppConfiguration() {
        // Each call creates a new configuration and new parameter objects from the current field
        // values. Setters called afterwards do not reach a configuration already returned.
        IOSManagedAppConfiguration managedAppConfig = new IOSManagedAppConfiguration();

        // Boolean parameters go through the getters, so a null field becomes false;
        // Boolean.toString gives exactly true or false. All 42 bool parameters are added on every
        // call: 40 from the eight groups, plus the password and keyring switches.
        IOSManagedAppConfigurationParam localStorageEnable = new IOSManagedAppConfigurationParam();
        localStorageEnable.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        localStorageEnable.setParamValue(Boolean.toString(getLocalStorageEnable()));
        // The key is the same constant toDict uses, so both exports name a setting alike.
        localStorageEnable.setParamKey(KEY_LOCAL_STORAGE_ENABLE);
        // Parameters are appended in code order: the eight groups first, then the password and
        // keyring switches, then the optional integer and string settings.
        managedAppConfig.getParams().add(localStorageEnable);

        IOSManagedAppConfigurationParam localStorageOffline = new IOSManagedAppConfigurationParam();
        localStorageOffline.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        localStorageOffline.setParamValue(Boolean.toString(getLocalStorageOffline()));
        localStorageOffline.setParamKey(KEY_LOCAL_STORAGE_OFFLINE);
        managedAppConfig.getParams().add(localStorageOffline);

        IOSManagedAppConfigurationParam localStorageOpenWithEncrypted = new IOSManagedAppConfigurationParam();
        localStorageOpenWithEncrypted.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        localStorageOpenWithEncrypted.setParamValue(Boolean.toString(getLocalStorageOpenWithEncrypted()));
        localStorageOpenWithEncrypted.setParamKey(KEY_LOCAL_STORAGE_OPEN_WITH_ENCRYPTED);
        managedAppConfig.getParams().add(localStorageOpenWithEncrypted);

        IOSManagedAppConfigurationParam localStorageOpenWithPlain = new IOSManagedAppConfigurationParam();
        localStorageOpenWithPlain.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        localStorageOpenWithPlain.setParamValue(Boolean.toString(getLocalStorageOpenWithPlain()));
        localStorageOpenWithPlain.setParamKey(KEY_LOCAL_STORAGE_OPEN_WITH_PLAIN);
        managedAppConfig.getParams().add(localStorageOpenWithPlain);

        IOSManagedAppConfigurationParam localStorageClipboard = new IOSManagedAppConfigurationParam();
        localStorageClipboard.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        localStorageClipboard.setParamValue(Boolean.toString(getLocalStorageClipboard()));
        localStorageClipboard.setParamKey(KEY_LOCAL_STORAGE_CLIPBOARD);
        managedAppConfig.getParams().add(localStorageClipboard);

        // Example: if only setDropboxEnable(true) was called, this block yields dropbox.enable
        // with value true and the next four yield false.
        IOSManagedAppConfigurationParam dropboxEnable = new IOSManagedAppConfigurationParam();
        dropboxEnable.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        dropboxEnable.setParamValue(Boolean.toString(getDropboxEnable()));
        dropboxEnable.setParamKey(KEY_DROPBOX_ENABLE);
        managedAppConfig.getParams().add(dropboxEnable);

        IOSManagedAppConfigurationParam dropboxOffline = new IOSManagedAppConfigurationParam();
        dropboxOffline.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        dropboxOffline.setParamValue(Boolean.toString(getDropboxOffline()));
        dropboxOffline.setParamKey(KEY_DROPBOX_OFFLINE);
        managedAppConfig.getParams().add(dropboxOffline);

        IOSManagedAppConfigurationParam dropboxOpenWithEncrypted = new IOSManagedAppConfigurationParam();
        dropboxOpenWithEncrypted.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        dropboxOpenWithEncrypted.setParamValue(Boolean.toString(getDropboxOpenWithEncrypted()));
        dropboxOpenWithEncrypted.setParamKey(KEY_DROPBOX_OPEN_WITH_ENCRYPTED);
        managedAppConfig.getParams().add(dropboxOpenWithEncrypted);

        IOSManagedAppConfigurationParam dropboxOpenWithPlain = new IOSManagedAppConfigurationParam();
        dropboxOpenWithPlain.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        dropboxOpenWithPlain.setParamValue(Boolean.toString(getDropboxOpenWithPlain()));
        dropboxOpenWithPlain.setParamKey(KEY_DROPBOX_OPEN_WITH_PLAIN);
        managedAppConfig.getParams().add(dropboxOpenWithPlain);

        IOSManagedAppConfigurationParam dropboxClipboard = new IOSManagedAppConfigurationParam();
        dropboxClipboard.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        dropboxClipboard.setParamValue(Boolean.toString(getDropboxClipboard()));
        dropboxClipboard.setParamKey(KEY_DROPBOX_CLIPBOARD);
        managedAppConfig.getParams().add(dropboxClipboard);

        // Google drive group, five bool parameters added regardless of what was set.
        IOSManagedAppConfigurationParam googleDriveEnable = new IOSManagedAppConfigurationParam();
        googleDriveEnable.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        googleDriveEnable.setParamValue(Boolean.toString(getGoogleDriveEnable()));
        googleDriveEnable.setParamKey(KEY_GOOGLE_DRIVE_ENABLE);
        managedAppConfig.getParams().add(googleDriveEnable);

        IOSManagedAppConfigurationParam googleDriveOffline = new IOSManagedAppConfigurationParam();
        googleDriveOffline.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        googleDriveOffline.setParamValue(Boolean.toString(getGoogleDriveOffline()));
        googleDriveOffline.setParamKey(KEY_GOOGLE_DRIVE_OFFLINE);
        managedAppConfig.getParams().add(googleDriveOffline);

        IOSManagedAppConfigurationParam googleDriveOpenWithEncrypted = new IOSManagedAppConfigurationParam();
        googleDriveOpenWithEncrypted.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        googleDriveOpenWithEncrypted.setParamValue(Boolean.toString(getGoogleDriveOpenWithEncrypted()));
        googleDriveOpenWithEncrypted.setParamKey(KEY_GOOGLE_DRIVE_OPEN_WITH_ENCRYPTED);
        managedAppConfig.getParams().add(googleDriveOpenWithEncrypted);

        IOSManagedAppConfigurationParam googleDriveOpenWithPlain = new IOSManagedAppConfigurationParam();
        googleDriveOpenWithPlain.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        googleDriveOpenWithPlain.setParamValue(Boolean.toString(getGoogleDriveOpenWithPlain()));
        googleDriveOpenWithPlain.setParamKey(KEY_GOOGLE_DRIVE_OPEN_WITH_PLAIN);
        managedAppConfig.getParams().add(googleDriveOpenWithPlain);

        IOSManagedAppConfigurationParam googleDriveClipboard = new IOSManagedAppConfigurationParam();
        googleDriveClipboard.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        googleDriveClipboard.setParamValue(Boolean.toString(getGoogleDriveClipboard()));
        googleDriveClipboard.setParamKey(KEY_GOOGLE_DRIVE_CLIPBOARD);
        managedAppConfig.getParams().add(googleDriveClipboard);

        // Sky drive group, same five unconditional bool parameters.
        IOSManagedAppConfigurationParam skyDriveEnable = new IOSManagedAppConfigurationParam();
        skyDriveEnable.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        skyDriveEnable.setParamValue(Boolean.toString(getSkyDriveEnable()));
        skyDriveEnable.setParamKey(KEY_SKY_DRIVE_ENABLE);
        managedAppConfig.getParams().add(skyDriveEnable);

        IOSManagedAppConfigurationParam skyDriveOffline = new IOSManagedAppConfigurationParam();
        skyDriveOffline.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        skyDriveOffline.setParamValue(Boolean.toString(getSkyDriveOffline()));
        skyDriveOffline.setParamKey(KEY_SKY_DRIVE_OFFLINE);
        managedAppConfig.getParams().add(skyDriveOffline);

        IOSManagedAppConfigurationParam skyDriveOpenWithEncrypted = new IOSManagedAppConfigurationParam();
        skyDriveOpenWithEncrypted.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        skyDriveOpenWithEncrypted.setParamValue(Boolean.toString(getSkyDriveOpenWithEncrypted()));
        skyDriveOpenWithEncrypted.setParamKey(KEY_SKY_DRIVE_OPEN_WITH_ENCRYPTED);
        managedAppConfig.getParams().add(skyDriveOpenWithEncrypted);

        IOSManagedAppConfigurationParam skyDriveOpenWithPlain = new IOSManagedAppConfigurationParam();
        skyDriveOpenWithPlain.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        skyDriveOpenWithPlain.setParamValue(Boolean.toString(getSkyDriveOpenWithPlain()));
        skyDriveOpenWithPlain.setParamKey(KEY_SKY_DRIVE_OPEN_WITH_PLAIN);
        managedAppConfig.getParams().add(skyDriveOpenWithPlain);

        IOSManagedAppConfigurationParam skyDriveClipboard = new IOSManagedAppConfigurationParam();
        skyDriveClipboard.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        skyDriveClipboard.setParamValue(Boolean.toString(getSkyDriveClipboard()));
        skyDriveClipboard.setParamKey(KEY_SKY_DRIVE_CLIPBOARD);
        managedAppConfig.getParams().add(skyDriveClipboard);

        // Media center group, same five unconditional bool parameters.
        IOSManagedAppConfigurationParam mediaCenterEnable = new IOSManagedAppConfigurationParam();
        mediaCenterEnable.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        mediaCenterEnable.setParamValue(Boolean.toString(getMediaCenterEnable()));
        mediaCenterEnable.setParamKey(KEY_MEDIA_CENTER_ENABLE);
        managedAppConfig.getParams().add(mediaCenterEnable);

        IOSManagedAppConfigurationParam mediaCenterOffline = new IOSManagedAppConfigurationParam();
        mediaCenterOffline.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        mediaCenterOffline.setParamValue(Boolean.toString(getMediaCenterOffline()));
        mediaCenterOffline.setParamKey(KEY_MEDIA_CENTER_OFFLINE);
        managedAppConfig.getParams().add(mediaCenterOffline);

        IOSManagedAppConfigurationParam mediaCenterOpenWithEncrypted = new IOSManagedAppConfigurationParam();
        mediaCenterOpenWithEncrypted.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        mediaCenterOpenWithEncrypted.setParamValue(Boolean.toString(getMediaCenterOpenWithEncrypted()));
        mediaCenterOpenWithEncrypted.setParamKey(KEY_MEDIA_CENTER_OPEN_WITH_ENCRYPTED);
        managedAppConfig.getParams().add(mediaCenterOpenWithEncrypted);

        IOSManagedAppConfigurationParam mediaCenterOpenWithPlain = new IOSManagedAppConfigurationParam();
        mediaCenterOpenWithPlain.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        mediaCenterOpenWithPlain.setParamValue(Boolean.toString(getMediaCenterOpenWithPlain()));
        mediaCenterOpenWithPlain.setParamKey(KEY_MEDIA_CENTER_OPEN_WITH_PLAIN);
        managedAppConfig.getParams().add(mediaCenterOpenWithPlain);

        IOSManagedAppConfigurationParam mediaCenterClipboard = new IOSManagedAppConfigurationParam();
        mediaCenterClipboard.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        mediaCenterClipboard.setParamValue(Boolean.toString(getMediaCenterClipboard()));
        mediaCenterClipboard.setParamKey(KEY_MEDIA_CENTER_CLIPBOARD);
        managedAppConfig.getParams().add(mediaCenterClipboard);

        // Egnyte switch group, exported even when no egnyte connection text is set.
        IOSManagedAppConfigurationParam egnyteEnable = new IOSManagedAppConfigurationParam();
        egnyteEnable.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        egnyteEnable.setParamValue(Boolean.toString(getEgnyteEnable()));
        egnyteEnable.setParamKey(KEY_EGNYTE_ENABLE);
        managedAppConfig.getParams().add(egnyteEnable);

        IOSManagedAppConfigurationParam egnyteOffline = new IOSManagedAppConfigurationParam();
        egnyteOffline.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        egnyteOffline.setParamValue(Boolean.toString(getEgnyteOffline()));
        egnyteOffline.setParamKey(KEY_EGNYTE_OFFLINE);
        managedAppConfig.getParams().add(egnyteOffline);

        IOSManagedAppConfigurationParam egnyteOpenWithEncrypted = new IOSManagedAppConfigurationParam();
        egnyteOpenWithEncrypted.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        egnyteOpenWithEncrypted.setParamValue(Boolean.toString(getEgnyteOpenWithEncrypted()));
        egnyteOpenWithEncrypted.setParamKey(KEY_EGNYTE_OPEN_WITH_ENCRYPTED);
        managedAppConfig.getParams().add(egnyteOpenWithEncrypted);

        IOSManagedAppConfigurationParam egnyteOpenWithPlain = new IOSManagedAppConfigurationParam();
        egnyteOpenWithPlain.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        egnyteOpenWithPlain.setParamValue(Boolean.toString(getEgnyteOpenWithPlain()));
        egnyteOpenWithPlain.setParamKey(KEY_EGNYTE_OPEN_WITH_PLAIN);
        managedAppConfig.getParams().add(egnyteOpenWithPlain);

        IOSManagedAppConfigurationParam egnyteClipboard = new IOSManagedAppConfigurationParam();
        egnyteClipboard.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        egnyteClipboard.setParamValue(Boolean.toString(getEgnyteClipboard()));
        egnyteClipboard.setParamKey(KEY_EGNYTE_CLIPBOARD);
        managedAppConfig.getParams().add(egnyteClipboard);

        // WebDAV group under the genericwebdav keys, five unconditional bool parameters.
        IOSManagedAppConfigurationParam webDAVEnable = new IOSManagedAppConfigurationParam();
        webDAVEnable.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        webDAVEnable.setParamValue(Boolean.toString(getWebDAVEnable()));
        webDAVEnable.setParamKey(KEY_WEB_DAV_ENABLE);
        managedAppConfig.getParams().add(webDAVEnable);

        IOSManagedAppConfigurationParam webDAVOffline = new IOSManagedAppConfigurationParam();
        webDAVOffline.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        webDAVOffline.setParamValue(Boolean.toString(getWebDAVOffline()));
        webDAVOffline.setParamKey(KEY_WEB_DAV_OFFLINE);
        managedAppConfig.getParams().add(webDAVOffline);

        IOSManagedAppConfigurationParam webDAVOpenWithEncrypted = new IOSManagedAppConfigurationParam();
        webDAVOpenWithEncrypted.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        webDAVOpenWithEncrypted.setParamValue(Boolean.toString(getWebDAVOpenWithEncrypted()));
        webDAVOpenWithEncrypted.setParamKey(KEY_WEB_DAV_OPEN_WITH_ENCRYPTED);
        managedAppConfig.getParams().add(webDAVOpenWithEncrypted);

        IOSManagedAppConfigurationParam webDAVOpenWithPlain = new IOSManagedAppConfigurationParam();
        webDAVOpenWithPlain.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        webDAVOpenWithPlain.setParamValue(Boolean.toString(getWebDAVOpenWithPlain()));
        webDAVOpenWithPlain.setParamKey(KEY_WEB_DAV_OPEN_WITH_PLAIN);
        managedAppConfig.getParams().add(webDAVOpenWithPlain);

        IOSManagedAppConfigurationParam webDAVClipboard = new IOSManagedAppConfigurationParam();
        webDAVClipboard.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        webDAVClipboard.setParamValue(Boolean.toString(getWebDAVClipboard()));
        webDAVClipboard.setParamKey(KEY_WEB_DAV_CLIPBOARD);
        managedAppConfig.getParams().add(webDAVClipboard);

        // CorpDoc group, the last of the forty group parameters.
        IOSManagedAppConfigurationParam corpDocEnable = new IOSManagedAppConfigurationParam();
        corpDocEnable.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        corpDocEnable.setParamValue(Boolean.toString(getCorpDocEnable()));
        corpDocEnable.setParamKey(KEY_CORP_DOC_ENABLE);
        managedAppConfig.getParams().add(corpDocEnable);

        IOSManagedAppConfigurationParam corpDocOffline = new IOSManagedAppConfigurationParam();
        corpDocOffline.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        corpDocOffline.setParamValue(Boolean.toString(getCorpDocOffline()));
        corpDocOffline.setParamKey(KEY_CORP_DOC_OFFLINE);
        managedAppConfig.getParams().add(corpDocOffline);

        IOSManagedAppConfigurationParam corpDocOpenWithEncrypted = new IOSManagedAppConfigurationParam();
        corpDocOpenWithEncrypted.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        corpDocOpenWithEncrypted.setParamValue(Boolean.toString(getCorpDocOpenWithEncrypted()));
        corpDocOpenWithEncrypted.setParamKey(KEY_CORP_DOC_OPEN_WITH_ENCRYPTED);
        managedAppConfig.getParams().add(corpDocOpenWithEncrypted);

        IOSManagedAppConfigurationParam corpDocOpenWithPlain = new IOSManagedAppConfigurationParam();
        corpDocOpenWithPlain.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        corpDocOpenWithPlain.setParamValue(Boolean.toString(getCorpDocOpenWithPlain()));
        corpDocOpenWithPlain.setParamKey(KEY_CORP_DOC_OPEN_WITH_PLAIN);
        managedAppConfig.getParams().add(corpDocOpenWithPlain);

        IOSManagedAppConfigurationParam corpDocClipboard = new IOSManagedAppConfigurationParam();
        corpDocClipboard.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        corpDocClipboard.setParamValue(Boolean.toString(getCorpDocClipboard()));
        corpDocClipboard.setParamKey(KEY_CORP_DOC_CLIPBOARD);
        managedAppConfig.getParams().add(corpDocClipboard);

        // The two remaining switches are likewise emitted unconditionally, as false when unset.
        IOSManagedAppConfigurationParam passwordEnable = new IOSManagedAppConfigurationParam();
        passwordEnable.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        passwordEnable.setParamValue(Boolean.toString(getPasswordEnable()));
        passwordEnable.setParamKey(KEY_PASSWORD_ENABLE);
        managedAppConfig.getParams().add(passwordEnable);

        IOSManagedAppConfigurationParam keyringEnable = new IOSManagedAppConfigurationParam();
        keyringEnable.setType(IOSManagedAppConfigurationParam.ParamType.bool);
        keyringEnable.setParamValue(Boolean.toString(getKeyringEnable()));
        keyringEnable.setParamKey(KEY_KEYRING_ENABLE);
        managedAppConfig.getParams().add(keyringEnable);

        // This parameter is built before its null test. When the complexity is unset, the object,
        // whose value was set to null, is discarded and not added.
        IOSManagedAppConfigurationParam keyringPassphraseComplexity = new IOSManagedAppConfigurationParam();
        // Typed integer while the value is the stored text passed through. A stored 3 goes out as
        // the text 3 with the integer type, and non-numeric text is not caught here.
        keyringPassphraseComplexity.setType(IOSManagedAppConfigurationParam.ParamType.integer);
        keyringPassphraseComplexity.setParamValue(getKeyringPassphraseComplexity());
        keyringPassphraseComplexity.setParamKey(KEY_KEYRING_PASSPHRASE_COMPLEXITY);
        if (getKeyringPassphraseComplexity() != null) {
            managedAppConfig.getParams().add(keyringPassphraseComplexity);
        }

        // From here on, each setting is added only when its getter returns non-null. The parameter
        // count therefore runs from 42 with no optional value set to 59 with all 17 set.
        if (getPasswordComplexity() != null) {
            IOSManagedAppConfigurationParam passwordComplexity = new IOSManagedAppConfigurationParam();
            passwordComplexity.setType(IOSManagedAppConfigurationParam.ParamType.integer);
            passwordComplexity.setParamValue(getPasswordComplexity());
            passwordComplexity.setParamKey(KEY_PASSWORD_COMPLEXITY);
            managedAppConfig.getParams().add(passwordComplexity);
        }

        // The grace period is added only when set, with the integer type.
        if (getPasswordMaxGracePeriod() != null) {
            IOSManagedAppConfigurationParam passwordMaxGracePeriod = new IOSManagedAppConfigurationParam();
            passwordMaxGracePeriod.setType(IOSManagedAppConfigurationParam.ParamType.integer);
            passwordMaxGracePeriod.setParamValue(getPasswordMaxGracePeriod());
            passwordMaxGracePeriod.setParamKey(KEY_PASSWORD_MAX_GRACE_PERIOD);
            managedAppConfig.getParams().add(passwordMaxGracePeriod);
        }

        // The no-sync attempt count is added only when set, with the integer type.
        if (getSmcMaxNoSyncNumber() != null) {
            IOSManagedAppConfigurationParam smcMaxNoSyncNumber = new IOSManagedAppConfigurationParam();
            smcMaxNoSyncNumber.setType(IOSManagedAppConfigurationParam.ParamType.integer);
            smcMaxNoSyncNumber.setParamValue(getSmcMaxNoSyncNumber());
            smcMaxNoSyncNumber.setParamKey(KEY_SMC_MAX_NO_SYNC_NUMBER);
            managedAppConfig.getParams().add(smcMaxNoSyncNumber);
        }

        // Built before the null test, like the passphrase complexity; the object is dropped when
        // the minutes are unset.
        IOSManagedAppConfigurationParam smcMaxNoSyncMinutes = new IOSManagedAppConfigurationParam();
        smcMaxNoSyncMinutes.setType(IOSManagedAppConfigurationParam.ParamType.integer);
        smcMaxNoSyncMinutes.setParamValue(getSmcMaxNoSyncMinutes());
        smcMaxNoSyncMinutes.setParamKey(KEY_SMC_MAX_NO_SYNC_MINUTES);
        if (getSmcMaxNoSyncMinutes() != null) {
            managedAppConfig.getParams().add(smcMaxNoSyncMinutes);
        }

        // The twelve connection settings use the string type and are added only when set; each key
        // matches the one toDict writes.
        if (getEgnyteServerName() != null) {
            IOSManagedAppConfigurationParam egnyteServerName = new IOSManagedAppConfigurationParam();
            egnyteServerName.setType(IOSManagedAppConfigurationParam.ParamType.string);
            egnyteServerName.setParamValue(getEgnyteServerName());
            egnyteServerName.setParamKey(KEY_EGNYTE_SERVER_NAME);
            managedAppConfig.getParams().add(egnyteServerName);
        }

        if (getEgnyteUserName() != null) {
            IOSManagedAppConfigurationParam egnyteUserName = new IOSManagedAppConfigurationParam();
            egnyteUserName.setType(IOSManagedAppConfigurationParam.ParamType.string);
            egnyteUserName.setParamValue(getEgnyteUserName());
            egnyteUserName.setParamKey(KEY_EGNYTE_USER_NAME);
            managedAppConfig.getParams().add(egnyteUserName);
        }

        if (getEgnytePassword() != null) {
            IOSManagedAppConfigurationParam egnytePassword = new IOSManagedAppConfigurationParam();
            egnytePassword.setType(IOSManagedAppConfigurationParam.ParamType.string);
            egnytePassword.setParamValue(getEgnytePassword());
            egnytePassword.setParamKey(KEY_EGNYTE_PASSWORD);
            managedAppConfig.getParams().add(egnytePassword);
        }

        if (getEgnyteUploadFolder() != null) {
            IOSManagedAppConfigurationParam egnyteUploadFolder = new IOSManagedAppConfigurationParam();
            egnyteUploadFolder.setType(IOSManagedAppConfigurationParam.ParamType.string);
            egnyteUploadFolder.setParamValue(getEgnyteUploadFolder());
            egnyteUploadFolder.setParamKey(KEY_EGNYTE_UPLOAD_FOLDER);
            managedAppConfig.getParams().add(egnyteUploadFolder);
        }

        // WebDAV connection parameters, keyed with the genericwebdav constants.
        if (getWebDAVServerName() != null) {
            IOSManagedAppConfigurationParam webDAVServerName = new IOSManagedAppConfigurationParam();
            webDAVServerName.setType(IOSManagedAppConfigurationParam.ParamType.string);
            webDAVServerName.setParamValue(getWebDAVServerName());
            webDAVServerName.setParamKey(KEY_WEB_DAV_SERVER_NAME);
            managedAppConfig.getParams().add(webDAVServerName);
        }

        if (getWebDAVUserName() != null) {
            IOSManagedAppConfigurationParam webDAVUserName = new IOSManagedAppConfigurationParam();
            webDAVUserName.setType(IOSManagedAppConfigurationParam.ParamType.string);
            webDAVUserName.setParamValue(getWebDAVUserName());
            webDAVUserName.setParamKey(KEY_WEB_DAV_USER_NAME);
            managedAppConfig.getParams().add(webDAVUserName);
        }

        if (getWebDAVPassword() != null) {
            IOSManagedAppConfigurationParam webDAVPassword = new IOSManagedAppConfigurationParam();
            webDAVPassword.setType(IOSManagedAppConfigurationParam.ParamType.string);
            webDAVPassword.setParamValue(getWebDAVPassword());
            webDAVPassword.setParamKey(KEY_WEB_DAV_PASSWORD);
            managedAppConfig.getParams().add(webDAVPassword);
        }

        if (getWebDAVUploadFolder() != null) {
            IOSManagedAppConfigurationParam webDAVUploadFolder = new IOSManagedAppConfigurationParam();
            webDAVUploadFolder.setType(IOSManagedAppConfigurationParam.ParamType.string);
            webDAVUploadFolder.setParamValue(getWebDAVUploadFolder());
            webDAVUploadFolder.setParamKey(KEY_WEB_DAV_UPLOAD_FOLDER);
            managedAppConfig.getParams().add(webDAVUploadFolder);
        }

        // CorpDoc connection parameters, the last optional entries.
        if (getCorpDocServerName() != null) {
            IOSManagedAppConfigurationParam corpDocServerName = new IOSManagedAppConfigurationParam();
            corpDocServerName.setType(IOSManagedAppConfigurationParam.ParamType.string);
            corpDocServerName.setParamValue(getCorpDocServerName());
            corpDocServerName.setParamKey(KEY_CORP_DOC_SERVER_NAME);
            managedAppConfig.getParams().add(corpDocServerName);
        }

        if (getCorpDocUserName() != null) {
            IOSManagedAppConfigurationParam corpDocUserName = new IOSManagedAppConfigurationParam();
            corpDocUserName.setType(IOSManagedAppConfigurationParam.ParamType.string);
            corpDocUserName.setParamValue(getCorpDocUserName());
            corpDocUserName.setParamKey(KEY_CORP_DOC_USER_NAME);
            managedAppConfig.getParams().add(corpDocUserName);
        }

        if (getCorpDocPassword() != null) {
            IOSManagedAppConfigurationParam corpDocPassword = new IOSManagedAppConfigurationParam();
            corpDocPassword.setType(IOSManagedAppConfigurationParam.ParamType.string);
            corpDocPassword.setParamValue(getCorpDocPassword());
            corpDocPassword.setParamKey(KEY_CORP_DOC_PASSWORD);
            managedAppConfig.getParams().add(corpDocPassword);
        }

        if (getCorpDocUploadFolder() != null) {
            IOSManagedAppConfigurationParam corpDocUploadFolder = new IOSManagedAppConfigurationParam();
            corpDocUploadFolder.setType(IOSManagedAppConfigurationParam.ParamType.string);
            corpDocUploadFolder.setParamValue(getCorpDocUploadFolder());
            corpDocUploadFolder.setParamKey(KEY_CORP_DOC_UPLOAD_FOLDER);
            managedAppConfig.getParams().add(corpDocUploadFolder);
        }

        // Returns the configuration holding between 42 and 59 parameters, depending on how many
        // optional values are set.
        return managedAppConfig;
    }
}
