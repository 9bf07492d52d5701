package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.UUID;

/**
 * Payload of type com.apple.applicationaccess: the device restrictions. The app bundle ids that are blocked or the
 * only ones allowed are read and set here; every other restriction key is kept as read.
 */
public class Restrictions extends Payload {

	public static final String PAYLOAD_TYPE = "com.apple.applicationaccess";

	protected static final String KEY_BLACKLISTEDAPPBUNDLEIDS = "blacklistedAppBundleIDs";
	protected static final String KEY_WHITELISTEDAPPBUNDLEIDS = "whitelistedAppBundleIDs";

	private NSDictionary restrictions = new NSDictionary();
	private String[] blacklistedAppBundleIDs;
	private String[] whitelistedAppBundleIDs;

	public Restrictions() {
		setPayloadType(PAYLOAD_TYPE);
		setPayloadVersion(1);
		setPayloadDisplayName("Restrictions");
		String uuid = UUID.randomUUID().toString().toUpperCase();
		setPayloadUUID(uuid);
		setPayloadIdentifier(uuid.replaceAll("-", "."));
	}

	@Override
	protected void initFromDict(NSDictionary dict) throws Exception {
		restrictions = dict;
		blacklistedAppBundleIDs = strings(dict.objectForKey(KEY_BLACKLISTEDAPPBUNDLEIDS));
		whitelistedAppBundleIDs = strings(dict.objectForKey(KEY_WHITELISTEDAPPBUNDLEIDS));
	}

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

	@Override
	protected NSDictionary toDict() {
		NSDictionary dict = new NSDictionary();
		dict.putAll(restrictions);
		appendBasicPropsToDict(dict);
		dict.remove(KEY_BLACKLISTEDAPPBUNDLEIDS);
		dict.remove(KEY_WHITELISTEDAPPBUNDLEIDS);
		if (blacklistedAppBundleIDs != null) {
			dict.put(KEY_BLACKLISTEDAPPBUNDLEIDS, NSObject.fromJavaObject(blacklistedAppBundleIDs));
		}
		if (whitelistedAppBundleIDs != null) {
			dict.put(KEY_WHITELISTEDAPPBUNDLEIDS, NSObject.fromJavaObject(whitelistedAppBundleIDs));
		}
		return dict;
	}

	public String[] getBlacklistedAppBundleIDs() {
		return blacklistedAppBundleIDs;
	}

	public void setBlacklistedAppBundleIDs(String[] blacklistedAppBundleIDs) {
		this.blacklistedAppBundleIDs = blacklistedAppBundleIDs;
	}

	public String[] getWhitelistedAppBundleIDs() {
		return whitelistedAppBundleIDs;
	}

	public void setWhitelistedAppBundleIDs(String[] whitelistedAppBundleIDs) {
		this.whitelistedAppBundleIDs = whitelistedAppBundleIDs;
	}
}
