/*
 * Holds the device restrictions payload. The two app bundle id lists live in fields, while the
 * cookie setting and the many allow, force and safari flags go through the parent's keyed helpers.
 * Reading lets the parent's initFromDict run first and then copies both arrays into the fields.
 * Writing takes the parent's dictionary and replaces the two list keys with the fields, so the
 * fields win over anything read. getClone sends the object through toDict and back through
 * fromDict to get a separate copy.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

/**
 * Payload of type com.apple.applicationaccess: the device restrictions. The app bundle ids that are blocked or the
 * only ones allowed are read and set here; every other restriction key is kept as read.
 */
public class Restrictions extends KeyedPayload {

	/**
	 * Returned by getSupportedPayloadType, so the payload names itself as this type.
	 */
	public static final String PAYLOAD_TYPE = "com.apple.applicationaccess";

	/**
	 * Both keys are read into the fields below. On write they are removed from the parent's
	 * dictionary and put back from the fields, so initFromDict and toDict must use the same
	 * constants.
	 */
	protected static final String KEY_BLACKLISTEDAPPBUNDLEIDS = "blacklistedAppBundleIDs";
	protected static final String KEY_WHITELISTEDAPPBUNDLEIDS = "whitelistedAppBundleIDs";

	/**
	 * Null means the key was absent when read or has been cleared; toDict then leaves the key out,
	 * while an empty array is written as an empty plist array.
	 */
	private String[] blacklistedAppBundleIDs;
	private String[] whitelistedAppBundleIDs;

	/**
	 * This display name lasts only until fromDict runs, because Payload.fromDict overwrites it
	 * with the dictionary's PayloadDisplayName, or with null when the dictionary has none.
	 */
	public Restrictions() {
		setPayloadDisplayName("Restrictions");
	}

	/**
	 * Payload.fromDict calls this after the common keys are read. The parent's reading runs first,
	 * then both fields are reassigned from the same dictionary. Since strings gives null for a
	 * missing key, a second read never keeps arrays left from an earlier one.
	 */
	@Override
	protected void initFromDict(NSDictionary dict) throws Exception {
		super.initFromDict(dict);
		blacklistedAppBundleIDs = strings(dict.objectForKey(KEY_BLACKLISTEDAPPBUNDLEIDS));
		whitelistedAppBundleIDs = strings(dict.objectForKey(KEY_WHITELISTEDAPPBUNDLEIDS));
	}

	/**
	 * Calls toString on each element of a plist array, in order. Anything that is not an NSArray,
	 * including null from a missing key, gives null rather than an empty array. For example, an
	 * array holding the strings com.a and com.b gives a two-element array with those values.
	 */
	static String[] strings(NSObject array) {
		if (!(array instanceof NSArray)) {
			return null;
		}
		NSObject[] values = ((NSArray) array).getArray();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].toString();
		}
		return result;
	}

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	/**
	 * Starts from the parent's dictionary and removes both list keys before putting the fields
	 * back, so anything the parent wrote under them gives way to the fields. Example: with the
	 * blacklist set to one id and the whitelist null, the result has blacklistedAppBundleIDs as a
	 * one-element array and no whitelistedAppBundleIDs key, even if the profile read earlier had
	 * one.
	 */
	@Override
	protected NSDictionary toDict() {
		NSDictionary dict = super.toDict();
		dict.remove(KEY_BLACKLISTEDAPPBUNDLEIDS);
		dict.remove(KEY_WHITELISTEDAPPBUNDLEIDS);
		if (blacklistedAppBundleIDs != null) {
			// fromJavaObject turns the String array into a plist array of strings.
			dict.put(KEY_BLACKLISTEDAPPBUNDLEIDS, NSObject.fromJavaObject(blacklistedAppBundleIDs));
		}
		if (whitelistedAppBundleIDs != null) {
			dict.put(KEY_WHITELISTEDAPPBUNDLEIDS, NSObject.fromJavaObject(whitelistedAppBundleIDs));
		}
		return dict;
	}

	/**
	 * Returns the stored array itself, and the setters store the caller's array, so later changes
	 * to its elements change what toDict writes.
	 */
	public String[] getBlacklistedAppBundleIDs() {
		return blacklistedAppBundleIDs;
	}

	/**
	 * Passing null clears the list, and toDict then leaves its key out; the whitelist setter below
	 * works the same way.
	 */
	public void setBlacklistedAppBundleIDs(String[] blacklistedAppBundleIDs) {
		this.blacklistedAppBundleIDs = blacklistedAppBundleIDs;
	}

	public String[] getWhitelistedAppBundleIDs() {
		return whitelistedAppBundleIDs;
	}

	public void setWhitelistedAppBundleIDs(String[] whitelistedAppBundleIDs) {
		this.whitelistedAppBundleIDs = whitelistedAppBundleIDs;
	}

	/** A copy of these restrictions to edit, with the same payload UUID. */
	public Restrictions getClone() {
		// The copy is made by writing this object out with toDict and reading the result back
		// through fromDict. Whatever toDict writes comes across, the payload UUID among it, and
		// both lists end up in new arrays built by strings rather than shared with this object.
		Restrictions clone = new Restrictions();
		try {
			clone.fromDict(toDict());
		} catch (Exception e) {
			// fromDict declares Exception, so a failure while reading back this object's own
			// output is rethrown unchecked instead of being added to the signature.
			throw new IllegalStateException(e);
		}
		return clone;
	}

	/**
	 * An unset key reads as 2. The setter takes a primitive int, so it can only pass a number,
	 * never null.
	 */
	public int getSafariAcceptCookies() {
		Integer cookies = integer("safariAcceptCookies");
		return cookies == null ? 2 : cookies;
	}

	public void setSafariAcceptCookies(int safariAcceptCookies) {
		put("safariAcceptCookies", safariAcceptCookies);
	}

	/**
	 * Each getter and setter pair below reads and writes one key through bool and put, with the
	 * key spelled out as a literal. The two literals of a pair must be identical, since a typo in
	 * one makes the getter and setter touch different keys.
	 */
	public Boolean getAllowAccountModification() { return bool("allowAccountModification"); }
	public void setAllowAccountModification(Boolean value) { put("allowAccountModification", value); }
	public Boolean getAllowActivityContinuation() { return bool("allowActivityContinuation"); }
	public void setAllowActivityContinuation(Boolean value) { put("allowActivityContinuation", value); }
	public Boolean getAllowAddingGameCenterFriends() { return bool("allowAddingGameCenterFriends"); }
	public void setAllowAddingGameCenterFriends(Boolean value) { put("allowAddingGameCenterFriends", value); }
	public Boolean getAllowAirDrop() { return bool("allowAirDrop"); }
	public void setAllowAirDrop(Boolean value) { put("allowAirDrop", value); }
	public Boolean getAllowAppCellularDataModification() { return bool("allowAppCellularDataModification"); }
	public void setAllowAppCellularDataModification(Boolean value) { put("allowAppCellularDataModification", value); }
	public Boolean getAllowAppInstallation() { return bool("allowAppInstallation"); }
	public void setAllowAppInstallation(Boolean value) { put("allowAppInstallation", value); }
	public Boolean getAllowAppRemoval() { return bool("allowAppRemoval"); }
	public void setAllowAppRemoval(Boolean value) { put("allowAppRemoval", value); }
	public Boolean getAllowAssistant() { return bool("allowAssistant"); }
	public void setAllowAssistant(Boolean value) { put("allowAssistant", value); }
	public Boolean getAllowAssistantUserGeneratedContent() { return bool("allowAssistantUserGeneratedContent"); }
	public void setAllowAssistantUserGeneratedContent(Boolean value) { put("allowAssistantUserGeneratedContent", value); }
	public Boolean getAllowAssistantWhileLocked() { return bool("allowAssistantWhileLocked"); }
	public void setAllowAssistantWhileLocked(Boolean value) { put("allowAssistantWhileLocked", value); }
	public Boolean getAllowAutomaticAppDownloads() { return bool("allowAutomaticAppDownloads"); }
	public void setAllowAutomaticAppDownloads(Boolean value) { put("allowAutomaticAppDownloads", value); }
	public Boolean getAllowBookstore() { return bool("allowBookstore"); }
	public void setAllowBookstore(Boolean value) { put("allowBookstore", value); }
	public Boolean getAllowBookstoreErotica() { return bool("allowBookstoreErotica"); }
	public void setAllowBookstoreErotica(Boolean value) { put("allowBookstoreErotica", value); }
	public Boolean getAllowCamera() { return bool("allowCamera"); }
	public void setAllowCamera(Boolean value) { put("allowCamera", value); }
	public Boolean getAllowChat() { return bool("allowChat"); }
	public void setAllowChat(Boolean value) { put("allowChat", value); }
	public Boolean getAllowCloudBackup() { return bool("allowCloudBackup"); }
	public void setAllowCloudBackup(Boolean value) { put("allowCloudBackup", value); }
	public Boolean getAllowCloudDocumentSync() { return bool("allowCloudDocumentSync"); }
	public void setAllowCloudDocumentSync(Boolean value) { put("allowCloudDocumentSync", value); }
	public Boolean getAllowCloudKeychainSync() { return bool("allowCloudKeychainSync"); }
	public void setAllowCloudKeychainSync(Boolean value) { put("allowCloudKeychainSync", value); }
	public Boolean getAllowCloudPhotoLibrary() { return bool("allowCloudPhotoLibrary"); }
	public void setAllowCloudPhotoLibrary(Boolean value) { put("allowCloudPhotoLibrary", value); }
	public Boolean getAllowDeviceNameModification() { return bool("allowDeviceNameModification"); }
	public void setAllowDeviceNameModification(Boolean value) { put("allowDeviceNameModification", value); }
	public Boolean getAllowDiagnosticSubmission() { return bool("allowDiagnosticSubmission"); }
	public void setAllowDiagnosticSubmission(Boolean value) { put("allowDiagnosticSubmission", value); }
	public Boolean getAllowEnablingRestrictions() { return bool("allowEnablingRestrictions"); }
	public void setAllowEnablingRestrictions(Boolean value) { put("allowEnablingRestrictions", value); }
	public Boolean getAllowEnterpriseAppTrust() { return bool("allowEnterpriseAppTrust"); }
	public void setAllowEnterpriseAppTrust(Boolean value) { put("allowEnterpriseAppTrust", value); }
	public Boolean getAllowEnterpriseBookBackup() { return bool("allowEnterpriseBookBackup"); }
	public void setAllowEnterpriseBookBackup(Boolean value) { put("allowEnterpriseBookBackup", value); }
	public Boolean getAllowEnterpriseBookMetadataSync() { return bool("allowEnterpriseBookMetadataSync"); }
	public void setAllowEnterpriseBookMetadataSync(Boolean value) { put("allowEnterpriseBookMetadataSync", value); }
	public Boolean getAllowEraseContentAndSettings() { return bool("allowEraseContentAndSettings"); }
	public void setAllowEraseContentAndSettings(Boolean value) { put("allowEraseContentAndSettings", value); }
	public Boolean getAllowExplicitContent() { return bool("allowExplicitContent"); }
	public void setAllowExplicitContent(Boolean value) { put("allowExplicitContent", value); }
	public Boolean getAllowFindMyFriendsModification() { return bool("allowFindMyFriendsModification"); }
	public void setAllowFindMyFriendsModification(Boolean value) { put("allowFindMyFriendsModification", value); }
	public Boolean getAllowFingerprintForUnlock() { return bool("allowFingerprintForUnlock"); }
	public void setAllowFingerprintForUnlock(Boolean value) { put("allowFingerprintForUnlock", value); }
	public Boolean getAllowGameCenter() { return bool("allowGameCenter"); }
	public void setAllowGameCenter(Boolean value) { put("allowGameCenter", value); }
	public Boolean getAllowGlobalBackgroundFetchWhenRoaming() { return bool("allowGlobalBackgroundFetchWhenRoaming"); }
	public void setAllowGlobalBackgroundFetchWhenRoaming(Boolean value) { put("allowGlobalBackgroundFetchWhenRoaming", value); }
	public Boolean getAllowHostPairing() { return bool("allowHostPairing"); }
	public void setAllowHostPairing(Boolean value) { put("allowHostPairing", value); }
	public Boolean getAllowInAppPurchases() { return bool("allowInAppPurchases"); }
	public void setAllowInAppPurchases(Boolean value) { put("allowInAppPurchases", value); }
	public Boolean getAllowKeyboardShortcuts() { return bool("allowKeyboardShortcuts"); }
	public void setAllowKeyboardShortcuts(Boolean value) { put("allowKeyboardShortcuts", value); }
	public Boolean getAllowLockScreenControlCenter() { return bool("allowLockScreenControlCenter"); }
	public void setAllowLockScreenControlCenter(Boolean value) { put("allowLockScreenControlCenter", value); }
	public Boolean getAllowLockScreenNotificationsView() { return bool("allowLockScreenNotificationsView"); }
	public void setAllowLockScreenNotificationsView(Boolean value) { put("allowLockScreenNotificationsView", value); }
	public Boolean getAllowLockScreenTodayView() { return bool("allowLockScreenTodayView"); }
	public void setAllowLockScreenTodayView(Boolean value) { put("allowLockScreenTodayView", value); }
	public Boolean getAllowManagedAppsCloudSync() { return bool("allowManagedAppsCloudSync"); }
	public void setAllowManagedAppsCloudSync(Boolean value) { put("allowManagedAppsCloudSync", value); }
	public Boolean getAllowMultiplayerGaming() { return bool("allowMultiplayerGaming"); }
	public void setAllowMultiplayerGaming(Boolean value) { put("allowMultiplayerGaming", value); }
	public Boolean getAllowMusicService() { return bool("allowMusicService"); }
	public void setAllowMusicService(Boolean value) { put("allowMusicService", value); }
	public Boolean getAllowNews() { return bool("allowNews"); }
	public void setAllowNews(Boolean value) { put("allowNews", value); }
	/**
	 * Key names keep their own capitalisation and must be written exactly so, as in
	 * allowOTAPKIUpdates here, allowOpenFromManagedToUnManaged below, and allowiTunes next to
	 * forceITunesStorePasswordEntry.
	 */
	public Boolean getAllowOTAPKIUpdates() { return bool("allowOTAPKIUpdates"); }
	public void setAllowOTAPKIUpdates(Boolean value) { put("allowOTAPKIUpdates", value); }
	public Boolean getAllowOpenFromManagedToUnManaged() { return bool("allowOpenFromManagedToUnManaged"); }
	public void setAllowOpenFromManagedToUnManaged(Boolean value) { put("allowOpenFromManagedToUnManaged", value); }
	public Boolean getAllowOpenFromUnManagedToManaged() { return bool("allowOpenFromUnManagedToManaged"); }
	public void setAllowOpenFromUnManagedToManaged(Boolean value) { put("allowOpenFromUnManagedToManaged", value); }
	public Boolean getAllowPairedWatch() { return bool("allowPairedWatch"); }
	public void setAllowPairedWatch(Boolean value) { put("allowPairedWatch", value); }
	public Boolean getAllowPassbookWhileLocked() { return bool("allowPassbookWhileLocked"); }
	public void setAllowPassbookWhileLocked(Boolean value) { put("allowPassbookWhileLocked", value); }
	public Boolean getAllowPasscodeModification() { return bool("allowPasscodeModification"); }
	public void setAllowPasscodeModification(Boolean value) { put("allowPasscodeModification", value); }
	public Boolean getAllowPhotoStream() { return bool("allowPhotoStream"); }
	public void setAllowPhotoStream(Boolean value) { put("allowPhotoStream", value); }
	public Boolean getAllowRadioService() { return bool("allowRadioService"); }
	public void setAllowRadioService(Boolean value) { put("allowRadioService", value); }
	public Boolean getAllowSafari() { return bool("allowSafari"); }
	public void setAllowSafari(Boolean value) { put("allowSafari", value); }
	public Boolean getAllowScreenShot() { return bool("allowScreenShot"); }
	public void setAllowScreenShot(Boolean value) { put("allowScreenShot", value); }
	public Boolean getAllowSharedStream() { return bool("allowSharedStream"); }
	public void setAllowSharedStream(Boolean value) { put("allowSharedStream", value); }
	public Boolean getAllowSpotlightInternetResults() { return bool("allowSpotlightInternetResults"); }
	public void setAllowSpotlightInternetResults(Boolean value) { put("allowSpotlightInternetResults", value); }
	public Boolean getAllowUIAppInstallation() { return bool("allowUIAppInstallation"); }
	public void setAllowUIAppInstallation(Boolean value) { put("allowUIAppInstallation", value); }
	public Boolean getAllowUIConfigurationProfileInstallation() { return bool("allowUIConfigurationProfileInstallation"); }
	public void setAllowUIConfigurationProfileInstallation(Boolean value) { put("allowUIConfigurationProfileInstallation", value); }
	public Boolean getAllowUntrustedTLSPrompt() { return bool("allowUntrustedTLSPrompt"); }
	public void setAllowUntrustedTLSPrompt(Boolean value) { put("allowUntrustedTLSPrompt", value); }
	public Boolean getAllowVideoConferencing() { return bool("allowVideoConferencing"); }
	public void setAllowVideoConferencing(Boolean value) { put("allowVideoConferencing", value); }
	public Boolean getAllowVoiceDialing() { return bool("allowVoiceDialing"); }
	public void setAllowVoiceDialing(Boolean value) { put("allowVoiceDialing", value); }
	public Boolean getAllowWallpaperModification() { return bool("allowWallpaperModification"); }
	public void setAllowWallpaperModification(Boolean value) { put("allowWallpaperModification", value); }
	public Boolean getAllowYouTube() { return bool("allowYouTube"); }
	public void setAllowYouTube(Boolean value) { put("allowYouTube", value); }
	public Boolean getAllowiTunes() { return bool("allowiTunes"); }
	public void setAllowiTunes(Boolean value) { put("allowiTunes", value); }
	/**
	 * The force keys and then the safari flags follow. Like the allow keys they are booleans,
	 * unlike safariAcceptCookies above, which is read as an integer.
	 */
	public Boolean getForceAirDropUnmanaged() { return bool("forceAirDropUnmanaged"); }
	public void setForceAirDropUnmanaged(Boolean value) { put("forceAirDropUnmanaged", value); }
	public Boolean getForceAssistantProfanityFilter() { return bool("forceAssistantProfanityFilter"); }
	public void setForceAssistantProfanityFilter(Boolean value) { put("forceAssistantProfanityFilter", value); }
	public Boolean getForceEncryptedBackup() { return bool("forceEncryptedBackup"); }
	public void setForceEncryptedBackup(Boolean value) { put("forceEncryptedBackup", value); }
	public Boolean getForceITunesStorePasswordEntry() { return bool("forceITunesStorePasswordEntry"); }
	public void setForceITunesStorePasswordEntry(Boolean value) { put("forceITunesStorePasswordEntry", value); }
	public Boolean getForceLimitAdTracking() { return bool("forceLimitAdTracking"); }
	public void setForceLimitAdTracking(Boolean value) { put("forceLimitAdTracking", value); }
	public Boolean getSafariAllowAutoFill() { return bool("safariAllowAutoFill"); }
	public void setSafariAllowAutoFill(Boolean value) { put("safariAllowAutoFill", value); }
	public Boolean getSafariAllowJavaScript() { return bool("safariAllowJavaScript"); }
	public void setSafariAllowJavaScript(Boolean value) { put("safariAllowJavaScript", value); }
	public Boolean getSafariAllowPopups() { return bool("safariAllowPopups"); }
	public void setSafariAllowPopups(Boolean value) { put("safariAllowPopups", value); }
	/**
	 * Like every flag here, this one has no field in the class; its value lives only under its
	 * key, so toDict and getClone carry it through the parent's dictionary rather than through
	 * this class.
	 */
	public Boolean getSafariForceFraudWarning() { return bool("safariForceFraudWarning"); }
	public void setSafariForceFraudWarning(Boolean value) { put("safariForceFraudWarning", value); }
}
