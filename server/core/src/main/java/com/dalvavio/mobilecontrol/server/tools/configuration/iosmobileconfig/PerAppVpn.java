package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

/**
 * Payload of type com.apple.vpn.managed.applayer: a VPN that managed apps use by its VPNUUID. It has the keys of a VPN
 * payload and the VPNUUID.
 */
public class PerAppVpn extends Vpn {

	public static final String PAYLOAD_TYPE = "com.apple.vpn.managed.applayer";

	protected static final String KEY_VPNUUID = "VPNUUID";

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	public String getVpnUUID() {
		return string(KEY_VPNUUID);
	}
	public void setVpnUUID(String value) { put("VPNUUID", value); }
	public String[] getSafariDomains() { return strings("SafariDomains"); }
	public void setSafariDomains(String[] value) { put("SafariDomains", value); }
}
