/*
 * Holds a macOS configuration profile as typed payload objects grouped by payload type, and
 * converts it to and from the plist dictionary. On reading, initFromDict sends each PayloadContent
 * entry either to the class registered in PAYLOAD_CLASSES or, unchanged, to otherPayloads. On
 * writing, toDict emits the typed payloads grouped in registration order, followed by the others.
 * The constructor fills the payloads map with one list per registered type, so accessors, put and
 * remove can look up any registered type without a null check. For types in SINGLE_PAYLOAD_TYPES,
 * put and setSingle replace the payload rather than add one.
 */
package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ManagedDomains;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Mdm;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PasswordPolicy;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Payload;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ProfileGlobalProxy;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * A macOS configuration profile: the profile's own keys and its payloads, kept by payload type. macOS reads the same
 * plist format as iOS; payloads of the types this server edits are read into their macOS classes, payloads of any
 * other type are kept as read and written back unchanged.
 */
public class MacOsMobileConfig extends Payload {

    /**
     * The PayloadType of the profile itself, set by the constructor and reported by
     * getSupportedPayloadType.
     */
    public static final String PAYLOAD_TYPE = "Configuration";

    /**
     * Profile-level keys this class reads and writes itself, besides the common keys written by
     * appendBasicPropsToDict.
     */
    protected static final String KEY_PAYLOADCONTENT = "PayloadContent";
    protected static final String KEY_PAYLOADSCOPE = "PayloadScope";
    protected static final String KEY_PAYLOADREMOVALDISALLOWED = "PayloadRemovalDisallowed";

    /** The payload classes by payload type, in the order the payloads are written. */
    private static final Map<String, Supplier<Payload>> PAYLOAD_CLASSES = new LinkedHashMap<>();

    /** The payload types a profile holds at most once. */
    private static final List<String> SINGLE_PAYLOAD_TYPES = Arrays.asList(MacOsScep.PAYLOAD_TYPE, Mdm.PAYLOAD_TYPE,
            PasswordPolicy.PAYLOAD_TYPE, ManagedDomains.PAYLOAD_TYPE, ProfileGlobalProxy.PAYLOAD_TYPE,
            MacOsRestrictions.PAYLOAD_TYPE, MacOsDirectoryService.PAYLOAD_TYPE, MacOsSystemPolicyControl.PAYLOAD_TYPE);

    static {
        // Insertion order matters: the constructor creates the per-type lists in this order and
        // toDict writes payloads in it, so a SCEP payload precedes the MDM payload and all others.
        // The MDM entry maps the shared type key to the macOS subclass, so a read MDM payload
        // keeps its server capabilities.
        PAYLOAD_CLASSES.put(MacOsScep.PAYLOAD_TYPE, MacOsScep::new);
        PAYLOAD_CLASSES.put(Mdm.PAYLOAD_TYPE, MacOsMdm::new);
        PAYLOAD_CLASSES.put(MacOsRootCertificate.PAYLOAD_TYPE, MacOsRootCertificate::new);
        PAYLOAD_CLASSES.put(MacOsPkcs12Certificate.PAYLOAD_TYPE, MacOsPkcs12Certificate::new);
        PAYLOAD_CLASSES.put(PasswordPolicy.PAYLOAD_TYPE, PasswordPolicy::new);
        PAYLOAD_CLASSES.put(ManagedDomains.PAYLOAD_TYPE, ManagedDomains::new);
        PAYLOAD_CLASSES.put(ProfileGlobalProxy.PAYLOAD_TYPE, ProfileGlobalProxy::new);
        PAYLOAD_CLASSES.put(MacOsRestrictions.PAYLOAD_TYPE, MacOsRestrictions::new);
        PAYLOAD_CLASSES.put(MacOsDirectoryService.PAYLOAD_TYPE, MacOsDirectoryService::new);
        PAYLOAD_CLASSES.put(MacOsSystemPolicyControl.PAYLOAD_TYPE, MacOsSystemPolicyControl::new);
        PAYLOAD_CLASSES.put(MacOsPerAppVpn.PAYLOAD_TYPE, MacOsPerAppVpn::new);
        PAYLOAD_CLASSES.put(MacOsCalDAV.PAYLOAD_TYPE, MacOsCalDAV::new);
        PAYLOAD_CLASSES.put(MacOsCardDAV.PAYLOAD_TYPE, MacOsCardDAV::new);
        PAYLOAD_CLASSES.put(MacOsEasAccount.PAYLOAD_TYPE, MacOsEasAccount::new);
        PAYLOAD_CLASSES.put(MacOsIMAP.PAYLOAD_TYPE, MacOsIMAP::new);
        PAYLOAD_CLASSES.put(MacOsSingleSignOn.PAYLOAD_TYPE, MacOsSingleSignOn::new);
        PAYLOAD_CLASSES.put(MacOsVpn.PAYLOAD_TYPE, MacOsVpn::new);
        PAYLOAD_CLASSES.put(MacOsWebContentFilter.PAYLOAD_TYPE, MacOsWebContentFilter::new);
        PAYLOAD_CLASSES.put(MacOsWebclip.PAYLOAD_TYPE, MacOsWebclip::new);
        PAYLOAD_CLASSES.put(MacOsWifi.PAYLOAD_TYPE, MacOsWifi::new);
        PAYLOAD_CLASSES.put(MacOsGoogleAccount.PAYLOAD_TYPE, MacOsGoogleAccount::new);
        PAYLOAD_CLASSES.put(MacOsLdap.PAYLOAD_TYPE, MacOsLdap::new);
    }

    /**
     * One mutable list per registered payload type, never replaced after construction; list()
     * hands out these same lists, so callers that add to them change the profile directly.
     */
    private final Map<String, List<Payload>> payloads = new LinkedHashMap<>();
    /**
     * PayloadContent entries whose type is missing or not registered, kept as raw dictionaries and
     * appended after the typed payloads on write.
     */
    private final List<NSDictionary> otherPayloads = new ArrayList<>();
    /**
     * Null means the key was absent or never set; toDict then leaves it out instead of writing a
     * default.
     */
    private String payloadScope;
    /**
     * Boolean rather than boolean, so an absent or non-numeric key stays distinguishable from
     * false.
     */
    private Boolean payloadRemovalDisallowed;

    public MacOsMobileConfig() {
        setPayloadType(PAYLOAD_TYPE);
        setPayloadUUID(UUID.randomUUID().toString().toUpperCase());
        // Every registered type gets an empty list up front, so payloads.get never returns null
        // for those types; an unregistered type still yields null there.
        for (String type : PAYLOAD_CLASSES.keySet()) {
            payloads.put(type, new ArrayList<>());
        }
    }

    /**
     * Reads a profile from its property list (XML or binary).
     */
    public static MacOsMobileConfig fromPlist(byte[] plist) throws Exception {
        MacOsMobileConfig mobileConfig = new MacOsMobileConfig();
        // The cast requires the plist's root to be a dictionary; a root of another kind throws
        // ClassCastException.
        mobileConfig.fromDict((NSDictionary) PropertyListParser.parse(plist));
        return mobileConfig;
    }

    /**
     * A copy of the payload (its keys copied deeply) read into the given new payload of the same class.
     */
    static <T extends Payload> T copy(T payload, T empty) {
        try {
            // Serializes the payload, clones that dictionary and reads the clone into empty, so
            // the copy ends with the same keys, payload UUID included.
            return Payload.fromDict(empty, Payload.toDict(payload).clone());
        } catch (Exception e) {
            // Read failures become unchecked, so getClone callers need no throws clause; the
            // original exception is kept as the cause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The profile as an XML property list.
     */
    public String toPlist() {
        // Always XML, whichever format the profile was read from.
        return toDict().toXMLPropertyList();
    }

    @Override
    protected void initFromDict(NSDictionary dict) throws Exception {
        // PayloadScope is taken as the string form of whatever object is stored; an absent key
        // gives null.
        NSObject scope = dict.objectForKey(KEY_PAYLOADSCOPE);
        payloadScope = scope == null ? null : scope.toString();
        NSObject disallowed = dict.objectForKey(KEY_PAYLOADREMOVALDISALLOWED);
        // Only an NSNumber value counts; any other kind of value is treated like an absent key and
        // becomes null.
        payloadRemovalDisallowed = disallowed instanceof NSNumber ? ((NSNumber) disallowed).boolValue() : null;
        NSObject content = dict.objectForKey(KEY_PAYLOADCONTENT);
        // Without a PayloadContent array the profile keeps only its own keys and holds no
        // payloads.
        if (!(content instanceof NSArray)) {
            return;
        }
        // Lists are appended to rather than cleared, so payloads already held stay in front of the
        // ones read here.
        for (NSObject entry : ((NSArray) content).getArray()) {
            // Each entry must be a dictionary; any other entry throws ClassCastException and
            // aborts the read.
            NSDictionary payloadDict = (NSDictionary) entry;
            NSObject type = payloadDict.objectForKey("PayloadType");
            Supplier<Payload> payloadClass = type == null ? null : PAYLOAD_CLASSES.get(type.toString());
            // Example: an entry of type com.apple.systempolicy.control becomes a
            // MacOsSystemPolicyControl. An entry with no PayloadType, or with a type absent from
            // PAYLOAD_CLASSES, is kept as its raw dictionary.
            if (payloadClass == null) {
                otherPayloads.add(payloadDict);
            } else {
                // Repeated entries of a single-payload type are all kept here, since put's
                // replacement rule is not applied while reading.
                payloads.get(type.toString()).add(Payload.fromDict(payloadClass.get(), payloadDict));
            }
        }
    }

    @Override
    protected String getSupportedPayloadType() {
        return PAYLOAD_TYPE;
    }

    @Override
    protected NSDictionary toDict() {
        NSDictionary dict = new NSDictionary();
        // Writes the common keys handled by the superclass before this class's own.
        appendBasicPropsToDict(dict);
        if (payloadScope != null) {
            dict.put(KEY_PAYLOADSCOPE, payloadScope);
        }
        if (payloadRemovalDisallowed != null) {
            dict.put(KEY_PAYLOADREMOVALDISALLOWED, payloadRemovalDisallowed.booleanValue());
        }
        // Typed payloads come first, grouped by type in registration order, and unregistered ones
        // last. A round trip can therefore reorder entries: an unknown payload read first is
        // written after all typed ones.
        List<NSObject> content = new ArrayList<>();
        for (Payload payload : getPayloads()) {
            content.add(Payload.toDict(payload));
        }
        content.addAll(otherPayloads);
        // PayloadContent is always written, as an empty array when the profile holds no payload.
        dict.put(KEY_PAYLOADCONTENT, new NSArray(content.toArray(new NSObject[0])));
        return dict;
    }

    /**
     * @return true if the profile holds no payload at all
     */
    public boolean isEmpty() {
        // Both stores must be empty, so a profile read with only unregistered payloads is not
        // empty.
        return getPayloads().isEmpty() && otherPayloads.isEmpty();
    }

    /**
     * @return the payloads of the types this server edits, in the order they are written
     */
    public List<Payload> getPayloads() {
        // Builds a new list on each call, so changing it does not change the profile, unlike the
        // lists returned by list().
        List<Payload> all = new ArrayList<>();
        payloads.values().forEach(all::addAll);
        return all;
    }

    /**
     * Whether the profile holds a payload of this type, which it holds at most once.
     */
    public boolean holdsSinglePayload(String payloadType) {
        // The membership test runs first, so a type outside SINGLE_PAYLOAD_TYPES returns false
        // without a map lookup. For repeatable types such as Wi-Fi the result is false whatever
        // the list holds.
        return SINGLE_PAYLOAD_TYPES.contains(payloadType) && !payloads.get(payloadType).isEmpty();
    }

    /**
     * Puts the payload into the profile: it replaces the payload of the same UUID, or the one payload of a type the
     * profile holds once; otherwise it is added.
     */
    public void put(Payload payload) {
        // The payload's type must be registered, because the list lookup returns null otherwise.
        List<Payload> list = payloads.get(payload.getPayloadType());
        if (SINGLE_PAYLOAD_TYPES.contains(payload.getPayloadType())) {
            // For a single-payload type the list is emptied first, so the UUID search below finds
            // nothing and the new payload is added. The old payload is therefore replaced whatever
            // its UUID.
            list.clear();
        }
        // Example: Wi-Fi payloads with UUIDs A and B are held. Putting a Wi-Fi payload with UUID B
        // replaces index 1 in place, keeping its position; UUID C is appended as a third entry.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getPayloadUUID().equals(payload.getPayloadUUID())) {
                list.set(i, payload);
                return;
            }
        }
        list.add(payload);
    }

    /**
     * Removes the payloads of the type with the UUID; a null UUID removes all payloads of the type.
     */
    public void remove(String payloadType, String uuid) {
        // A null uuid matches every payload of the type, while an unknown UUID removes nothing;
        // the type must be registered.
        payloads.get(payloadType).removeIf(payload -> uuid == null || uuid.equals(payload.getPayloadUUID()));
    }

    @SuppressWarnings("unchecked")
    private <T extends Payload> List<T> list(String payloadType) {
        // Returns the live internal list, cast unchecked to the caller's element type. The caller
        // must ask with the element type matching payloadType; a mismatch fails only later, when
        // an element is used.
        return (List<T>) (List<?>) payloads.get(payloadType);
    }

    private <T extends Payload> T single(String payloadType) {
        List<T> list = list(payloadType);
        // The first payload of the type, or null when there is none; further entries, possible
        // after reading, are ignored.
        return list.isEmpty() ? null : list.get(0);
    }

    private void setSingle(String payloadType, Payload payload) {
        // Clears before adding, so passing null removes the payload of that type.
        payloads.get(payloadType).clear();
        if (payload != null) {
            payloads.get(payloadType).add(payload);
        }
    }

    public MacOsMdm getMdm() {
        return single(Mdm.PAYLOAD_TYPE);
    }

    public void setMdm(MacOsMdm mdm) {
        setSingle(Mdm.PAYLOAD_TYPE, mdm);
    }

    public MacOsScep getScep() {
        return single(MacOsScep.PAYLOAD_TYPE);
    }

    public void setScep(MacOsScep scep) {
        setSingle(MacOsScep.PAYLOAD_TYPE, scep);
    }

    public PasswordPolicy getPasswordPolicy() {
        return single(PasswordPolicy.PAYLOAD_TYPE);
    }

    public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
        setSingle(PasswordPolicy.PAYLOAD_TYPE, passwordPolicy);
    }

    public ManagedDomains getManagedDomains() {
        return single(ManagedDomains.PAYLOAD_TYPE);
    }

    public void setManagedDomains(ManagedDomains managedDomains) {
        setSingle(ManagedDomains.PAYLOAD_TYPE, managedDomains);
    }

    public ProfileGlobalProxy getGlobalProxy() {
        return single(ProfileGlobalProxy.PAYLOAD_TYPE);
    }

    public void setGlobalProxy(ProfileGlobalProxy globalProxy) {
        setSingle(ProfileGlobalProxy.PAYLOAD_TYPE, globalProxy);
    }

    public MacOsRestrictions getRestrictions() {
        return single(MacOsRestrictions.PAYLOAD_TYPE);
    }

    public void setRestrictions(MacOsRestrictions restrictions) {
        setSingle(MacOsRestrictions.PAYLOAD_TYPE, restrictions);
    }

    public MacOsDirectoryService getDirectoryService() {
        return single(MacOsDirectoryService.PAYLOAD_TYPE);
    }

    public void setDirectoryService(MacOsDirectoryService directoryService) {
        setSingle(MacOsDirectoryService.PAYLOAD_TYPE, directoryService);
    }

    public MacOsSystemPolicyControl getSystemPolicyControl() {
        return single(MacOsSystemPolicyControl.PAYLOAD_TYPE);
    }

    public void setSystemPolicyControl(MacOsSystemPolicyControl systemPolicyControl) {
        setSingle(MacOsSystemPolicyControl.PAYLOAD_TYPE, systemPolicyControl);
    }

    /**
     * The returned lists are the profile's own, so callers can add or remove payloads through
     * them.
     */
    public List<MacOsRootCertificate> getRootCertificates() {
        return list(MacOsRootCertificate.PAYLOAD_TYPE);
    }

    /**
     * Goes through put, so a certificate whose UUID is already present replaces that entry instead
     * of being added twice.
     */
    public void addRootCertificate(MacOsRootCertificate rootCertificate) {
        put(rootCertificate);
    }

    public List<MacOsPkcs12Certificate> getPkcs12Certificates() {
        return list(MacOsPkcs12Certificate.PAYLOAD_TYPE);
    }

    public List<MacOsPerAppVpn> getPerAppVpns() {
        return list(MacOsPerAppVpn.PAYLOAD_TYPE);
    }

    public List<MacOsCalDAV> getCalDAVs() {
        return list(MacOsCalDAV.PAYLOAD_TYPE);
    }

    public List<MacOsCardDAV> getCardDAVs() {
        return list(MacOsCardDAV.PAYLOAD_TYPE);
    }

    public List<MacOsEasAccount> getEasAccounts() {
        return list(MacOsEasAccount.PAYLOAD_TYPE);
    }

    public List<MacOsIMAP> getIMAPs() {
        return list(MacOsIMAP.PAYLOAD_TYPE);
    }

    public List<MacOsSingleSignOn> getSingleSignOns() {
        return list(MacOsSingleSignOn.PAYLOAD_TYPE);
    }

    public List<MacOsVpn> getVpns() {
        return list(MacOsVpn.PAYLOAD_TYPE);
    }

    public List<MacOsWebContentFilter> getWebContentFilters() {
        return list(MacOsWebContentFilter.PAYLOAD_TYPE);
    }

    public List<MacOsWebclip> getWebclips() {
        return list(MacOsWebclip.PAYLOAD_TYPE);
    }

    public List<MacOsWifi> getWifis() {
        return list(MacOsWifi.PAYLOAD_TYPE);
    }

    public List<MacOsGoogleAccount> getGoogleAccounts() {
        return list(MacOsGoogleAccount.PAYLOAD_TYPE);
    }

    public List<MacOsLdap> getMacOsLdaps() {
        return list(MacOsLdap.PAYLOAD_TYPE);
    }

    /** @return "System" for a device profile, "User" for a user profile, or null if not set */
    public String getPayloadScope() {
        return payloadScope;
    }

    public void setPayloadScope(String payloadScope) {
        this.payloadScope = payloadScope;
    }

    /** @return whether the user may not remove the profile, or null if not set */
    public Boolean getPayloadRemovalDisallowed() {
        return payloadRemovalDisallowed;
    }

    /**
     * Takes a primitive, so once set the value can change but cannot return to null, and toDict
     * then always writes the key.
     */
    public void setPayloadRemovalDisallowed(boolean payloadRemovalDisallowed) {
        this.payloadRemovalDisallowed = payloadRemovalDisallowed;
    }
}
