/*
 * Wraps one rule dictionary of a network usage rules payload. fromDict keeps the dictionary it is
 * given as the rule, so the cellular setters write straight into it. The app identifier list is
 * copied into its own field and merged back only when toDict builds a new dictionary.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

/**
 * One rule of the network usage rules: the apps it applies to (bundle ids, with wildcards) and whether they may use
 * cellular data, at home and roaming. Keys not read here are kept as read.
 */
public class ApplicationRules {

	protected static final String KEY_APPIDENTIFIERMATCHES = "AppIdentifierMatches";
	protected static final String KEY_ALLOWCELLULARDATA = "AllowCellularData";
	protected static final String KEY_ALLOWROAMINGCELLULARDATA = "AllowRoamingCellularData";

	/**
	 * Starts empty for a rule built in code; fromDict replaces it with the dictionary it was
	 * given, not with a copy.
	 */
	private NSDictionary rule = new NSDictionary();
	private String[] appIdentifierMatches;

	static ApplicationRules fromDict(NSDictionary dict) {
		ApplicationRules rules = new ApplicationRules();
		rules.rule = dict;
		rules.appIdentifierMatches = Restrictions.strings(dict.objectForKey(KEY_APPIDENTIFIERMATCHES));
		return rules;
	}

	NSDictionary toDict() {
		NSDictionary dict = new NSDictionary();
		dict.putAll(rule);
		// The key is removed first and rewritten only from a non-null field, so
		// setAppIdentifierMatches(null) drops it while every other key of the rule passes through.
		dict.remove(KEY_APPIDENTIFIERMATCHES);
		if (appIdentifierMatches != null) {
			dict.put(KEY_APPIDENTIFIERMATCHES, NSObject.fromJavaObject(appIdentifierMatches));
		}
		return dict;
	}

	public String[] getAppIdentifierMatches() {
		return appIdentifierMatches;
	}

	public void setAppIdentifierMatches(String[] appIdentifierMatches) {
		this.appIdentifierMatches = appIdentifierMatches;
	}

	public boolean getAllowCellularData() {
		NSObject allow = rule.objectForKey(KEY_ALLOWCELLULARDATA);
		// A missing key, or one that is not a number, reads as true; only a stored false gives
		// false.
		return !(allow instanceof NSNumber) || ((NSNumber) allow).boolValue();
	}

	public void setAllowCellularData(boolean allowCellularData) {
		rule.put(KEY_ALLOWCELLULARDATA, allowCellularData);
	}

	public boolean getAllowRoamingCellularData() {
		NSObject allow = rule.objectForKey(KEY_ALLOWROAMINGCELLULARDATA);
		return !(allow instanceof NSNumber) || ((NSNumber) allow).boolValue();
	}

	public void setAllowRoamingCellularData(boolean allowRoamingCellularData) {
		rule.put(KEY_ALLOWROAMINGCELLULARDATA, allowRoamingCellularData);
	}
}
