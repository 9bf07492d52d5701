/*
 * Models a managed carrier APN payload and converts it between typed fields and a plist dictionary
 * tree. The constructor fills in the shared payload metadata and a fresh UUID. initFromDict reads
 * the first PayloadContent entry, then the first dictionary in its DefaultsData apns collection,
 * and toDict rebuilds the same nesting: outer dict, PayloadContent with one dict holding
 * DefaultsDomainName and DefaultsData, whose apns collection holds one dict of APN fields. Each
 * value is kept as an NSString or NSNumber; the public String setters wrap, the getters unwrap,
 * and null means the key is absent.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSSet;
import com.dd.plist.NSString;

import java.util.UUID;

public class Apn extends Payload {

    public static final String PAYLOAD_TYPE = "com.apple.apn.managed";

    public static final String KEY_DEFAULTSDATA = "DefaultsData";
    public static final String KEY_DEFAULTSDOMAINNAME = "DefaultsDomainName";
    public static final String VALUE_DEFAULTSDOMAINNAME_APN = "com.apple.managedCarrier";

    public static final String KEY_DEFAULTSDATA_APNS_APN = "apn";
    public static final String KEY_DEFAULTSDATA_APNS_PASSWORD = "password";
    public static final String KEY_DEFAULTSDATA_APNS_PROXY = "proxy";
    public static final String KEY_DEFAULTSDATA_APNS_PROXYPORT = "proxyPort";
    public static final String KEY_DEFAULTSDATA_APNS_USERNAME = "username";

    /**
     * Key of the collection inside DefaultsData that holds the single APN entry dictionary.
     */
    private static final String DEFAULTSDATA_DICT = "apns";

    /**
     * A null field means unset; toDict leaves its key out of the entry dictionary.
     */
    private NSString defaultsDomainName, defaultsDataApnsApn, defaultsDataApnsPassword, defaultsDataApnsProxy, defaultsDataApnsUsername;
    private NSNumber defaultsDataApnsProxyPort;

    public Apn() {
        setPayloadType(PAYLOAD_TYPE);
        setPayloadVersion(1);
        setPayloadDescription("Provides customization of carrier Access Point Name.");
        setPayloadOrganization("");
        setPayloadDisplayName("Advanced Settings");
        // The UUID is upper-cased before use, so both PayloadUUID and the dotted identifier carry
        // upper-case hex digits.
        String uuid = UUID.randomUUID().toString().toUpperCase();
        setPayloadUUID(uuid);
        // Identifier derived from the UUID, with hyphens replaced by dots
        setPayloadIdentifier(uuid.replaceAll("-", "."));
        // A new payload already carries the managed carrier domain, so toDict emits
        // DefaultsDomainName even if no setter is called.
        setDefaultsDomainName(VALUE_DEFAULTSDOMAINNAME_APN);
    }

    @Override
    protected void initFromDict(NSDictionary nsDictionary) throws Exception {
        // Only element 0 of PayloadContent is read and later elements are ignored; a missing key
        // or empty array makes this throw, and the exception leaves through the declared throws
        // clause.
        NSArray array = (NSArray) nsDictionary.objectForKey("PayloadContent");
        NSDictionary _dict = (NSDictionary) array.objectAtIndex(0);

        // main payload attributes
        setDefaultsDomainName((NSString) _dict.objectForKey(KEY_DEFAULTSDOMAINNAME));
        // Walks DefaultsData, then its apns array, then that array's first dictionary; each level
        // must exist, or the following call fails.
        NSDictionary defaultsDataDict = (NSDictionary) _dict.objectForKey(KEY_DEFAULTSDATA);
        NSArray apnsArray = (NSArray) defaultsDataDict.objectForKey(DEFAULTSDATA_DICT);
        NSDictionary apnsArrayDict = (NSDictionary) apnsArray.objectAtIndex(0);
        setDefaultsDataApnsApn((NSString) apnsArrayDict.objectForKey(KEY_DEFAULTSDATA_APNS_APN));
        setDefaultsDataApnsPassword((NSString) apnsArrayDict.objectForKey(KEY_DEFAULTSDATA_APNS_PASSWORD));
        setDefaultsDataApnsProxy((NSString) apnsArrayDict.objectForKey(KEY_DEFAULTSDATA_APNS_PROXY));
        // The port must be stored as a plist number; a string value here raises
        // ClassCastException.
        setDefaultsDataApnsProxyPort((NSNumber) apnsArrayDict.objectForKey(KEY_DEFAULTSDATA_APNS_PROXYPORT));
        setDefaultsDataApnsUsername((NSString) apnsArrayDict.objectForKey(KEY_DEFAULTSDATA_APNS_USERNAME));
    }

    /**
     * Returns the same type string the constructor assigns.
     */
    @Override
    protected String getSupportedPayloadType() {
        return PAYLOAD_TYPE;
    }

    @Override
    protected NSDictionary toDict() {
        // The apns container and its entry dictionary are linked first and filled later; because
        // the same dictionary object is inserted, the puts below still show up in the result.
        NSDictionary _defaultsDataDict = new NSDictionary();
        NSSet _defaultsDataDictArray = new NSSet();
        _defaultsDataDict.put(DEFAULTSDATA_DICT, _defaultsDataDictArray);
        NSDictionary _defaultsDataDictArrayDict = new NSDictionary();
        _defaultsDataDictArray.addObject(_defaultsDataDictArrayDict);

        NSDictionary _dict = new NSDictionary();

        // main payload attributes
        if (this.defaultsDomainName != null) {
            _dict.put(KEY_DEFAULTSDOMAINNAME, this.defaultsDomainName);
        }
        if (this.defaultsDataApnsApn != null) {
            _defaultsDataDictArrayDict.put(KEY_DEFAULTSDATA_APNS_APN, this.defaultsDataApnsApn);
        }
        if (this.defaultsDataApnsPassword != null) {
            _defaultsDataDictArrayDict
                    .put(KEY_DEFAULTSDATA_APNS_PASSWORD, this.defaultsDataApnsPassword);
        }
        if (this.defaultsDataApnsProxy != null) {
            _defaultsDataDictArrayDict.put(KEY_DEFAULTSDATA_APNS_PROXY, this.defaultsDataApnsProxy);
        }
        if (this.defaultsDataApnsProxyPort != null) {
            _defaultsDataDictArrayDict
                    .put(KEY_DEFAULTSDATA_APNS_PROXYPORT, this.defaultsDataApnsProxyPort);
        }
        if (this.defaultsDataApnsUsername != null) {
            _defaultsDataDictArrayDict
                    .put(KEY_DEFAULTSDATA_APNS_USERNAME, this.defaultsDataApnsUsername);
        }
        // DefaultsData is always added, so with every APN field null the output still holds an
        // apns collection with one empty dictionary.
        _dict.put(KEY_DEFAULTSDATA, _defaultsDataDict);

        // PayloadContent always wraps exactly one dictionary.
        NSSet array = new NSSet();
        array.addObject(_dict);

        NSDictionary dict = new NSDictionary();
        dict.put("PayloadContent", array);
        // Add properties which are not payload specific
        appendBasicPropsToDict(dict);
        return dict;
    }

    // PayloadContent of main payload
    private void setDefaultsDomainName(NSString newDefaultsDomainName) {
        // For managing APN this is com.apple.managedCarrier (see VALUE_DEFAULTSDOMAINNAME_APN)
        this.defaultsDomainName = newDefaultsDomainName;
    }

    /**
     * Passing null clears the value so it is omitted from toDict.
     */
    public void setDefaultsDomainName(String newDefaultsDomainName) {
        if (newDefaultsDomainName == null) {
            this.defaultsDomainName = null;
        } else {
            this.defaultsDomainName = new NSString(newDefaultsDomainName);
        }
    }

    /**
     * Returns null when unset, otherwise the wrapped text.
     */
    public String getDefaultsDomainName() {
        if (this.defaultsDomainName != null) {
            return this.defaultsDomainName.toString();
        } else {
            return null;
        }
    }

    // DefaultsData of main payload
    private void setDefaultsDataApnsApn(NSString newDefaultsDataApnsApn) {
        // Used by initFromDict; a missing key arrives as null and simply leaves the field unset.
        this.defaultsDataApnsApn = newDefaultsDataApnsApn;
    }

    public void setDefaultsDataApnsApn(String newDefaultsDataApnsApn) {
        if (newDefaultsDataApnsApn == null) {
            this.defaultsDataApnsApn = null;
        } else {
            this.defaultsDataApnsApn = new NSString(newDefaultsDataApnsApn);
        }
    }

    public String getDefaultsDataApnsApn() {
        if (this.defaultsDataApnsApn != null) {
            return this.defaultsDataApnsApn.toString();
        } else {
            return null;
        }
    }

    private void setDefaultsDataApnsPassword(NSString newDefaultsDataApnsPassword) {
        this.defaultsDataApnsPassword = newDefaultsDataApnsPassword;
    }

    public void setDefaultsDataApnsPassword(String newDefaultsDataApnsPassword) {
        if (newDefaultsDataApnsPassword == null) {
            this.defaultsDataApnsPassword = null;
        } else {
            this.defaultsDataApnsPassword = new NSString(newDefaultsDataApnsPassword);
        }
    }

    public String getDefaultsDataApnsPassword() {
        if (this.defaultsDataApnsPassword != null) {
            return this.defaultsDataApnsPassword.toString();
        } else {
            return null;
        }
    }

    private void setDefaultsDataApnsProxy(NSString newDefaultsDataApnsProxy) {
        this.defaultsDataApnsProxy = newDefaultsDataApnsProxy;
    }

    public void setDefaultsDataApnsProxy(String newDefaultsDataApnsProxy) {
        if (newDefaultsDataApnsProxy == null) {
            this.defaultsDataApnsProxy = null;
        } else {
            this.defaultsDataApnsProxy = new NSString(newDefaultsDataApnsProxy);
        }
    }

    public String getDefaultsDataApnsProxy() {
        if (this.defaultsDataApnsProxy != null) {
            return this.defaultsDataApnsProxy.toString();
        } else {
            return null;
        }
    }

    private void setDefaultsDataApnsProxyPort(NSNumber newDefaultsDataApnsProxyPort) {
        this.defaultsDataApnsProxyPort = newDefaultsDataApnsProxyPort;
    }

    /**
     * Takes a primitive int with no range check, so this public setter cannot clear the port back
     * to null.
     */
    public void setDefaultsDataApnsProxyPort(int newDefaultsDataApnsProxyPort) {
        this.defaultsDataApnsProxyPort = new NSNumber(newDefaultsDataApnsProxyPort);
    }

    /**
     * Boxed so that an unset port can be reported as null.
     */
    public Integer getDefaultsDataApnsProxyPort() {
        if (this.defaultsDataApnsProxyPort != null) {
            return this.defaultsDataApnsProxyPort.intValue();
        } else {
            return null;
        }
    }

    private void setDefaultsDataApnsUsername(NSString newDefaultsDataApnsUsername) {
        this.defaultsDataApnsUsername = newDefaultsDataApnsUsername;
    }

    public void setDefaultsDataApnsUsername(String newDefaultsDataApnsUsername) {
        if (newDefaultsDataApnsUsername == null) {
            this.defaultsDataApnsUsername = null;
        } else {
            this.defaultsDataApnsUsername = new NSString(newDefaultsDataApnsUsername);
        }
    }

    public String getDefaultsDataApnsUsername() {
        if (this.defaultsDataApnsUsername != null) {
            return this.defaultsDataApnsUsername.toString();
        } else {
            return null;
        }
    }

}
