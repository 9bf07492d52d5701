package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

/**
 * Payload of type com.apple.vpn.managed.applayer: a VPN that managed apps use by its VPNUUID. The payload's keys are
 * written back as read.
 */
public class PerAppVpn extends Payload {

	public static final String PAYLOAD_TYPE = "com.apple.vpn.managed.applayer";

	protected static final String KEY_VPNUUID = "VPNUUID";
	protected static final String KEY_USERDEFINEDNAME = "UserDefinedName";

	private NSDictionary read = new NSDictionary();

	@Override
	protected void initFromDict(NSDictionary dict) throws Exception {
		read = dict;
	}

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	@Override
	protected NSDictionary toDict() {
		NSDictionary dict = new NSDictionary();
		dict.putAll(read);
		appendBasicPropsToDict(dict);
		return dict;
	}

	public String getVpnUUID() {
		return string(KEY_VPNUUID);
	}

	public String getUserDefinedName() {
		return string(KEY_USERDEFINEDNAME);
	}

	private String string(String key) {
		NSObject value = read.objectForKey(key);
		return value == null ? null : value.toString();
	}
}
