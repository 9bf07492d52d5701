/*
 * Reads and writes the per-app network usage rules payload. A new instance gets its type, version
 * 1, a display name and a fresh random UUID. initFromDict rebuilds the rule list from the
 * ApplicationRules array, and toDict writes the common keys and then that list as an array, one
 * dictionary per rule in list order.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Payload of type com.apple.networkusagerules: the rules which apps may use cellular data.
 */
public class NetworkUsageRules extends Payload {

	public static final String PAYLOAD_TYPE = "com.apple.networkusagerules";

	protected static final String KEY_APPLICATIONRULES = "ApplicationRules";

	private final List<ApplicationRules> applicationRules = new ArrayList<>();

	/**
	 * The identifier is the upper-cased UUID with each dash turned into a dot, so its five hex
	 * groups become dot-separated.
	 */
	public NetworkUsageRules() {
		setPayloadType(PAYLOAD_TYPE);
		setPayloadVersion(1);
		setPayloadDisplayName("Network usage rules");
		String uuid = UUID.randomUUID().toString().toUpperCase();
		setPayloadUUID(uuid);
		setPayloadIdentifier(uuid.replaceAll("-", "."));
	}

	@Override
	protected void initFromDict(NSDictionary dict) throws Exception {
		// Clearing first makes a re-read replace the rules rather than add to them. A missing or
		// non-array key leaves the list empty, and an element that is not a dictionary fails the
		// cast with a ClassCastException.
		applicationRules.clear();
		NSObject rules = dict.objectForKey(KEY_APPLICATIONRULES);
		if (rules instanceof NSArray) {
			for (NSObject rule : ((NSArray) rules).getArray()) {
				applicationRules.add(ApplicationRules.fromDict((NSDictionary) rule));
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
		appendBasicPropsToDict(dict);
		NSObject[] rules = new NSObject[applicationRules.size()];
		for (int i = 0; i < rules.length; i++) {
			rules[i] = applicationRules.get(i).toDict();
		}
		dict.put(KEY_APPLICATIONRULES, new NSArray(rules));
		return dict;
	}

	/**
	 * Returns the live list, so edits through it reach toDict.
	 */
	public List<ApplicationRules> getApplicationRules() {
		return applicationRules;
	}

	public void setApplicationRules(List<ApplicationRules> applicationRules) {
		this.applicationRules.clear();
		this.applicationRules.addAll(applicationRules);
	}
}
