/*
 * Reads, holds and writes a whole iOS configuration profile. initFromDict takes the profile keys
 * PayloadRemovalDisallowed and RemovalDate, then walks PayloadContent. Each entry whose
 * PayloadType is in PAYLOAD_CLASSES is built by its constructor, filled by fromDict and filed by
 * add into a single field or a list. Every other entry is kept as its raw dictionary. toDict
 * reverses this, writing the typed payloads in the fixed order of payloads() and then the raw
 * ones. Getters hand out the live fields and lists, so edits made through them show in the next
 * toDict or toPlist.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * An iOS configuration profile: the profile's own keys and its payloads. Payloads of the types this server edits are
 * read into their classes; payloads of any other type are kept as read and written back unchanged.
 */
public class MobileConfig extends Payload {

	public static final String PAYLOAD_TYPE = "Configuration";

	/**
	 * PayloadContent holds the array of payload dictionaries; the other two keys are read in
	 * initFromDict and written by toDict only when set.
	 */
	protected static final String KEY_PAYLOADCONTENT = "PayloadContent";
	protected static final String KEY_PAYLOADREMOVALDISALLOWED = "PayloadRemovalDisallowed";
	protected static final String KEY_REMOVALDATE = "RemovalDate";

	/**
	 * Maps a PayloadType string to a constructor for its class, used only by lookup in
	 * initFromDict. A type absent from it sends the entry to otherPayloads. A new editable type
	 * needs an entry here, a branch in add and a place in payloads(); without the branch the
	 * payload is dropped, and without the place it is never written.
	 */
	private static final Map<String, Supplier<Payload>> PAYLOAD_CLASSES = new LinkedHashMap<>();

	static {
		PAYLOAD_CLASSES.put(Mdm.PAYLOAD_TYPE, Mdm::new);
		PAYLOAD_CLASSES.put(Scep.PAYLOAD_TYPE, Scep::new);
		PAYLOAD_CLASSES.put(RootCertificate.PAYLOAD_TYPE, RootCertificate::new);
		PAYLOAD_CLASSES.put(PasswordPolicy.PAYLOAD_TYPE, PasswordPolicy::new);
		PAYLOAD_CLASSES.put(Apn.PAYLOAD_TYPE, Apn::new);
		PAYLOAD_CLASSES.put(ManagedDomains.PAYLOAD_TYPE, ManagedDomains::new);
		PAYLOAD_CLASSES.put(ExtendedConfiguration.PAYLOAD_TYPE, ExtendedConfiguration::new);
		PAYLOAD_CLASSES.put(Wallpaper.PAYLOAD_TYPE, Wallpaper::new);
		PAYLOAD_CLASSES.put(MobileEncryption.PAYLOAD_TYPE, MobileEncryption::new);
		PAYLOAD_CLASSES.put(Restrictions.PAYLOAD_TYPE, Restrictions::new);
		PAYLOAD_CLASSES.put(NetworkUsageRules.PAYLOAD_TYPE, NetworkUsageRules::new);
		PAYLOAD_CLASSES.put(Pkcs12Certificate.PAYLOAD_TYPE, Pkcs12Certificate::new);
		PAYLOAD_CLASSES.put(PerAppVpn.PAYLOAD_TYPE, PerAppVpn::new);
		PAYLOAD_CLASSES.put(AppLock.PAYLOAD_TYPE, AppLock::new);
		PAYLOAD_CLASSES.put(Cellular.PAYLOAD_TYPE, Cellular::new);
		PAYLOAD_CLASSES.put(ProfileGlobalProxy.PAYLOAD_TYPE, ProfileGlobalProxy::new);
		PAYLOAD_CLASSES.put(CalDAV.PAYLOAD_TYPE, CalDAV::new);
		PAYLOAD_CLASSES.put(CardDAV.PAYLOAD_TYPE, CardDAV::new);
		PAYLOAD_CLASSES.put(EasAccount.PAYLOAD_TYPE, EasAccount::new);
		PAYLOAD_CLASSES.put(IMAP.PAYLOAD_TYPE, IMAP::new);
		PAYLOAD_CLASSES.put(SingleSignOn.PAYLOAD_TYPE, SingleSignOn::new);
		PAYLOAD_CLASSES.put(Vpn.PAYLOAD_TYPE, Vpn::new);
		PAYLOAD_CLASSES.put(WebContentFilter.PAYLOAD_TYPE, WebContentFilter::new);
		PAYLOAD_CLASSES.put(Webclip.PAYLOAD_TYPE, Webclip::new);
		PAYLOAD_CLASSES.put(Wifi.PAYLOAD_TYPE, Wifi::new);
		PAYLOAD_CLASSES.put(ProfileRemovalPassword.PAYLOAD_TYPE, ProfileRemovalPassword::new);
	}

	/**
	 * Single-valued payloads: add overwrites the field, so when PayloadContent holds two payloads
	 * of one of these types, only the later one is kept and written back.
	 */
	private Mdm mdm;
	private Scep scep;
	private PasswordPolicy passwordPolicy;
	private Apn apn;
	private ManagedDomains managedDomains;
	private ExtendedConfiguration extendedConfiguration;
	private Wallpaper wallpaper;
	private MobileEncryption mobileEncryption;
	private Restrictions restrictions;
	private NetworkUsageRules networkUsageRules;
	/**
	 * Multi-valued payloads keep the order in which they were read or added, and toDict writes
	 * each list in that order; the lists are final, so every getter returns the same instance.
	 */
	private final List<RootCertificate> rootCertificates = new ArrayList<>();
	private final List<Pkcs12Certificate> pkcs12Certificates = new ArrayList<>();
	private final List<PerAppVpn> perAppVpns = new ArrayList<>();
	private AppLock appLock;
	private Cellular cellular;
	private ProfileGlobalProxy profileGlobalProxy;
	private ProfileRemovalPassword profileRemovalPassword;
	private Boolean payloadRemovalDisallowed;
	private Date removalDate;
	private final List<CalDAV> calDAVs = new ArrayList<>();
	private final List<CardDAV> cardDAVs = new ArrayList<>();
	private final List<EasAccount> easAccounts = new ArrayList<>();
	private final List<IMAP> imaps = new ArrayList<>();
	private final List<SingleSignOn> singleSignOns = new ArrayList<>();
	private final List<Vpn> vpns = new ArrayList<>();
	private final List<WebContentFilter> webContentFilters = new ArrayList<>();
	private final List<Webclip> webclips = new ArrayList<>();
	private final List<Wifi> wifis = new ArrayList<>();
	/**
	 * Entries whose PayloadType is missing or unmapped, kept as the parsed dictionaries and
	 * appended after all typed payloads in toDict, so their position within PayloadContent can
	 * move over a read and write.
	 */
	private final List<NSDictionary> otherPayloads = new ArrayList<>();

	/**
	 * A new profile gets the Configuration type and a fresh random UUID in upper case.
	 */
	public MobileConfig() {
		setPayloadType(PAYLOAD_TYPE);
		setPayloadUUID(UUID.randomUUID().toString().toUpperCase());
	}

	/**
	 * Reads a profile from its property list (XML or binary).
	 */
	public static MobileConfig fromPlist(byte[] plist) throws Exception {
		MobileConfig mobileConfig = new MobileConfig();
		// PropertyListParser.parse tells the format from the bytes and throws on malformed input;
		// the root must be a dictionary, or the cast throws ClassCastException.
		mobileConfig.fromDict((NSDictionary) PropertyListParser.parse(plist));
		return mobileConfig;
	}

	/**
	 * The profile as an XML property list.
	 */
	public String toPlist() {
		// Always XML, whatever format fromPlist was given; toDict builds a new dictionary on each
		// call.
		return toDict().toXMLPropertyList();
	}

	@Override
	protected void initFromDict(NSDictionary dict) throws Exception {
		NSObject disallowed = dict.objectForKey(KEY_PAYLOADREMOVALDISALLOWED);
		// Only an NSNumber is taken; an absent or differently typed value leaves the field null,
		// and toDict then omits the key.
		payloadRemovalDisallowed = disallowed instanceof NSNumber ? ((NSNumber) disallowed).boolValue() : null;
		NSObject date = dict.objectForKey(KEY_REMOVALDATE);
		// Likewise only an NSDate becomes a date; anything else leaves removalDate null.
		removalDate = date instanceof NSDate ? ((NSDate) date).getDate() : null;
		NSObject content = dict.objectForKey(KEY_PAYLOADCONTENT);
		// Without a PayloadContent array the profile keeps no payloads, though the two removal
		// keys above have already been read.
		if (!(content instanceof NSArray)) {
			return;
		}
		for (NSObject entry : ((NSArray) content).getArray()) {
			// Each entry must be a dictionary; any other element throws ClassCastException and
			// stops the read, with the payloads before it already filed.
			NSDictionary payloadDict = (NSDictionary) entry;
			NSObject type = payloadDict.objectForKey(KEY_PAYLOADTYPE);
			// The type is matched by its string form, and an entry with no PayloadType goes to
			// otherPayloads like an unmapped one. Example: "com.apple.caldav.account" yields
			// CalDAV::new, a new CalDAV reads the entry and add appends it to calDAVs.
			Supplier<Payload> payloadClass = type == null ? null : PAYLOAD_CLASSES.get(type.toString());
			if (payloadClass == null) {
				otherPayloads.add(payloadDict);
				continue;
			}
			// A new instance per entry, so two entries of a list type become two separate objects.
			Payload payload = payloadClass.get();
			payload.fromDict(payloadDict);
			add(payload);
		}
	}

	/**
	 * Files a payload by its runtime class; every class in PAYLOAD_CLASSES has a branch that sets
	 * a single field or appends to a list, and a payload of any other class is ignored and never
	 * written.
	 */
	private void add(Payload payload) {
		if (payload instanceof Mdm) {
			mdm = (Mdm) payload;
		} else if (payload instanceof Scep) {
			scep = (Scep) payload;
		} else if (payload instanceof RootCertificate) {
			rootCertificates.add((RootCertificate) payload);
		} else if (payload instanceof Pkcs12Certificate) {
			pkcs12Certificates.add((Pkcs12Certificate) payload);
		} else if (payload instanceof PerAppVpn) {
			perAppVpns.add((PerAppVpn) payload);
		} else if (payload instanceof PasswordPolicy) {
			passwordPolicy = (PasswordPolicy) payload;
		} else if (payload instanceof Apn) {
			apn = (Apn) payload;
		} else if (payload instanceof ManagedDomains) {
			managedDomains = (ManagedDomains) payload;
		} else if (payload instanceof ExtendedConfiguration) {
			extendedConfiguration = (ExtendedConfiguration) payload;
		} else if (payload instanceof Wallpaper) {
			wallpaper = (Wallpaper) payload;
		} else if (payload instanceof MobileEncryption) {
			mobileEncryption = (MobileEncryption) payload;
		} else if (payload instanceof Restrictions) {
			restrictions = (Restrictions) payload;
		} else if (payload instanceof NetworkUsageRules) {
			networkUsageRules = (NetworkUsageRules) payload;
		} else if (payload instanceof AppLock) {
			appLock = (AppLock) payload;
		} else if (payload instanceof ProfileRemovalPassword) {
			profileRemovalPassword = (ProfileRemovalPassword) payload;
		} else if (payload instanceof Cellular) {
			cellular = (Cellular) payload;
		} else if (payload instanceof ProfileGlobalProxy) {
			profileGlobalProxy = (ProfileGlobalProxy) payload;
		} else if (payload instanceof CalDAV) {
			calDAVs.add((CalDAV) payload);
		} else if (payload instanceof CardDAV) {
			cardDAVs.add((CardDAV) payload);
		} else if (payload instanceof EasAccount) {
			easAccounts.add((EasAccount) payload);
		} else if (payload instanceof IMAP) {
			imaps.add((IMAP) payload);
		} else if (payload instanceof SingleSignOn) {
			singleSignOns.add((SingleSignOn) payload);
		} else if (payload instanceof Vpn) {
			vpns.add((Vpn) payload);
		} else if (payload instanceof WebContentFilter) {
			webContentFilters.add((WebContentFilter) payload);
		} else if (payload instanceof Webclip) {
			webclips.add((Webclip) payload);
		} else if (payload instanceof Wifi) {
			wifis.add((Wifi) payload);
		}
	}

	/**
	 * Builds a fresh list on each call, so a caller may change it without touching the profile.
	 * Single payloads come first in the order below, nulls skipped, then root certificates, PKCS12
	 * certificates, per-app VPNs and the remaining lists. Example: an MDM, a SCEP payload and two
	 * Wi-Fi payloads give scep, mdm, wifi, wifi.
	 */
	private List<Payload> payloads() {
		List<Payload> payloads = new ArrayList<>();
		for (Payload payload : new Payload[] { scep, mdm, passwordPolicy, apn, managedDomains, extendedConfiguration, wallpaper,
				mobileEncryption, restrictions, networkUsageRules, appLock, cellular, profileGlobalProxy, profileRemovalPassword }) {
			if (payload != null) {
				payloads.add(payload);
			}
		}
		payloads.addAll(rootCertificates);
		payloads.addAll(pkcs12Certificates);
		payloads.addAll(perAppVpns);
		for (List<? extends Payload> list : Arrays.asList(calDAVs, cardDAVs, easAccounts, imaps, singleSignOns, vpns,
				webContentFilters, webclips, wifis)) {
			payloads.addAll(list);
		}
		return payloads;
	}

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	@Override
	protected NSDictionary toDict() {
		NSDictionary dict = new NSDictionary();
		// The basic payload keys go in first; the keys below are added on top of them.
		appendBasicPropsToDict(dict);
		// Written only when non-null, so a profile read without these keys is written without
		// them.
		if (payloadRemovalDisallowed != null) {
			dict.put(KEY_PAYLOADREMOVALDISALLOWED, payloadRemovalDisallowed.booleanValue());
		}
		if (removalDate != null) {
			dict.put(KEY_REMOVALDATE, new NSDate(removalDate));
		}
		List<NSObject> content = new ArrayList<>();
		for (Payload payload : payloads()) {
			// Each typed payload builds its own dictionary; a KeyedPayload subclass gives a copy
			// of its keys plus the basic props.
			content.add(payload.toDict());
		}
		content.addAll(otherPayloads);
		// PayloadContent is always present; it is an empty array when the profile holds nothing.
		dict.put(KEY_PAYLOADCONTENT, new NSArray(content.toArray(new NSObject[0])));
		return dict;
	}

	/**
	 * @return true if the profile holds no payload at all
	 */
	public boolean isEmpty() {
		// Counts the raw payloads too, so a profile holding only unmapped entries is not empty.
		return payloads().isEmpty() && otherPayloads.isEmpty();
	}

	public Mdm getMdm() {
		return mdm;
	}

	public void setMdm(Mdm mdm) {
		this.mdm = mdm;
	}

	public Scep getScep() {
		return scep;
	}

	public void setScep(Scep scep) {
		this.scep = scep;
	}

	public PasswordPolicy getPasswordPolicy() {
		return passwordPolicy;
	}

	public Apn getApn() {
		return apn;
	}

	public ManagedDomains getManagedDomains() {
		return managedDomains;
	}

	public ExtendedConfiguration getExtendedConfiguration() {
		return extendedConfiguration;
	}

	public void setExtendedConfiguration(ExtendedConfiguration extendedConfiguration) {
		this.extendedConfiguration = extendedConfiguration;
	}

	public Wallpaper getWallpaper() {
		return wallpaper;
	}

	public void setWallpaper(Wallpaper wallpaper) {
		this.wallpaper = wallpaper;
	}

	public MobileEncryption getMobileEncryption() {
		return mobileEncryption;
	}

	public Restrictions getRestrictions() {
		return restrictions;
	}

	public NetworkUsageRules getNetworkUsageRules() {
		return networkUsageRules;
	}

	/**
	 * Returns the live list; adding or removing through it changes what toDict writes.
	 */
	public List<RootCertificate> getRootCertificates() {
		return rootCertificates;
	}

	public List<Pkcs12Certificate> getPkcs12Certificates() {
		return pkcs12Certificates;
	}

	public List<PerAppVpn> getPerAppVpns() {
		return perAppVpns;
	}

	public void addRootCertificate(RootCertificate rootCertificate) {
		rootCertificates.add(rootCertificate);
	}

	public AppLock getAppLock() {
		return appLock;
	}

	public Cellular getCellular() {
		return cellular;
	}

	public ProfileGlobalProxy getProfileGlobalProxy() {
		return profileGlobalProxy;
	}

	public List<CalDAV> getCalDAVs() {
		return calDAVs;
	}

	public List<CardDAV> getCardDAVs() {
		return cardDAVs;
	}

	public List<EasAccount> getEasAccounts() {
		return easAccounts;
	}

	public List<IMAP> getIMAPs() {
		return imaps;
	}

	public List<SingleSignOn> getSingleSignOns() {
		return singleSignOns;
	}

	public List<Vpn> getVpns() {
		return vpns;
	}

	public List<WebContentFilter> getWebContentFilters() {
		return webContentFilters;
	}

	public List<Webclip> getWebclips() {
		return webclips;
	}

	public List<Wifi> getWifis() {
		return wifis;
	}

	public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
		this.passwordPolicy = passwordPolicy;
	}

	public void setApn(Apn apn) {
		this.apn = apn;
	}

	public void setManagedDomains(ManagedDomains managedDomains) {
		this.managedDomains = managedDomains;
	}

	public void setRestrictions(Restrictions restrictions) {
		this.restrictions = restrictions;
	}

	public void setNetworkUsageRules(NetworkUsageRules networkUsageRules) {
		this.networkUsageRules = networkUsageRules;
	}

	public void setAppLock(AppLock appLock) {
		this.appLock = appLock;
	}

	public void setCellular(Cellular cellular) {
		this.cellular = cellular;
	}

	public void setProfileGlobalProxy(ProfileGlobalProxy profileGlobalProxy) {
		this.profileGlobalProxy = profileGlobalProxy;
	}

	public ProfileRemovalPassword getProfileRemovalPassword() {
		return profileRemovalPassword;
	}

	public void setProfileRemovalPassword(ProfileRemovalPassword profileRemovalPassword) {
		this.profileRemovalPassword = profileRemovalPassword;
	}

	/** @return whether the user may not remove the profile, or null if not set */
	public Boolean getPayloadRemovalDisallowed() {
		return payloadRemovalDisallowed;
	}

	/**
	 * Takes a primitive, so it sets true or false but cannot go back to null; after any call the
	 * key is written.
	 */
	public void setPayloadRemovalDisallowed(boolean payloadRemovalDisallowed) {
		this.payloadRemovalDisallowed = payloadRemovalDisallowed;
	}

	/** @return the date the device removes the profile, or null */
	public Date getRemovalDate() {
		return removalDate;
	}

	/**
	 * Null clears the date, and toDict then leaves RemovalDate out.
	 */
	public void setRemovalDate(Date removalDate) {
		this.removalDate = removalDate;
	}

	/** The profile has at most one web content filter: the given one replaces it, null removes it. */
	public void setWebContentFilter(WebContentFilter webContentFilter) {
		// Clearing first drops every filter, whether read from the plist or added by
		// addWebContentFilter.
		webContentFilters.clear();
		if (webContentFilter != null) {
			webContentFilters.add(webContentFilter);
		}
	}

	public void addPkcs12Certificate(Pkcs12Certificate pkcs12Certificate) {
		pkcs12Certificates.add(pkcs12Certificate);
	}

	public void removePkcs12Certificate(Pkcs12Certificate pkcs12Certificate) {
		// List.remove drops the first element equal to the argument and does nothing when there is
		// none; the same holds for every remove method below.
		pkcs12Certificates.remove(pkcs12Certificate);
	}

	public void removeRootCertificate(RootCertificate rootCertificate) {
		rootCertificates.remove(rootCertificate);
	}

	public void addPerAppVpn(PerAppVpn perAppVpn) { perAppVpns.add(perAppVpn); }
	public void removePerAppVpn(PerAppVpn perAppVpn) { perAppVpns.remove(perAppVpn); }
	public void addCalDAV(CalDAV calDAV) { calDAVs.add(calDAV); }
	public void removeCalDAV(CalDAV calDAV) { calDAVs.remove(calDAV); }
	public void addCardDAV(CardDAV cardDAV) { cardDAVs.add(cardDAV); }
	public void removeCardDAV(CardDAV cardDAV) { cardDAVs.remove(cardDAV); }
	public void addEasAccount(EasAccount easAccount) { easAccounts.add(easAccount); }
	public void removeEasAccount(EasAccount easAccount) { easAccounts.remove(easAccount); }
	public void addIMAP(IMAP imap) { imaps.add(imap); }
	public void removeIMAP(IMAP imap) { imaps.remove(imap); }
	public void addSingleSignOn(SingleSignOn singleSignOn) { singleSignOns.add(singleSignOn); }
	public void removeSingleSignOn(SingleSignOn singleSignOn) { singleSignOns.remove(singleSignOn); }
	public void addVpn(Vpn vpn) { vpns.add(vpn); }
	public void removeVpn(Vpn vpn) { vpns.remove(vpn); }
	public void addWebContentFilter(WebContentFilter webContentFilter) { webContentFilters.add(webContentFilter); }
	public void removeWebContentFilter(WebContentFilter webContentFilter) { webContentFilters.remove(webContentFilter); }
	public void removeWebclip(Webclip webclip) { webclips.remove(webclip); }
	public void addWebclip(Webclip webclip) { webclips.add(webclip); }
	public void addWifi(Wifi wifi) { wifis.add(wifi); }
	public void removeWifi(Wifi wifi) { wifis.remove(wifi); }
}
