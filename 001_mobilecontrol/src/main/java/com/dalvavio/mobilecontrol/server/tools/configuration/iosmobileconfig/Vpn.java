package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

/**
 * Payload of type com.apple.vpn.managed: a VPN connection; the connection keys sit in the dictionaries VPN, IPSec, PPP, IPv4, Proxies and VendorConfig.
 */
public class Vpn extends KeyedPayload {

	public static final String PAYLOAD_TYPE = "com.apple.vpn.managed";

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	public String getUserDefinedName() { return string("UserDefinedName"); }
	public String getVpnType() { return string("VPNType"); }
	public String getVpnSubType() { return string("VPNSubType"); }
	public String getVpnRemoteAddress() { return string("VPN/RemoteAddress"); }
	public String getVpnPayloadCertificateUUID() { return string("VPN/PayloadCertificateUUID"); }
	public String getIpSecRemoteAddress() { return string("IPSec/RemoteAddress"); }
	public String getIpSecPayloadCertificateUUID() { return string("IPSec/PayloadCertificateUUID"); }
}
