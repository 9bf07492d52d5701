/*
 * Describes a managed VPN connection as keys in the KeyedPayload store, addressed by slash paths
 * where the part before the slash names a nested dictionary such as VPN or IPSec. Most members are
 * one-line accessors on one path each, and some keys, such as the passwords, have only a setter
 * here. The vendor-config methods treat the whole VendorConfig dictionary as a map while keeping
 * its Group key, and the shared secret is converted between text and UTF-8 data.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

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
	public void setUserDefinedName(String value) { put("UserDefinedName", value); }
	public String getVpnType() { return string("VPNType"); }
	public String getVpnSubType() { return string("VPNSubType"); }
	/**
	 * Remote address and certificate UUID exist twice, under VPN and under IPSec, as separate
	 * keys; setting one does not change the other.
	 */
	public String getVpnRemoteAddress() { return string("VPN/RemoteAddress"); }
	public String getVpnPayloadCertificateUUID() { return string("VPN/PayloadCertificateUUID"); }
	public String getIpSecRemoteAddress() { return string("IPSec/RemoteAddress"); }
	public String getIpSecPayloadCertificateUUID() { return string("IPSec/PayloadCertificateUUID"); }
	public void setVpnType(String value) { put("VPNType", value); }
	public void setVpnSubType(String value) { put("VPNSubType", value); }
	public String getVpnAuthName() { return string("VPN/AuthName"); }
	public void setVpnAuthName(String value) { put("VPN/AuthName", value); }
	public void setVpnAuthPassword(String value) { put("VPN/AuthPassword", value); }
	public void setVpnAuthPasswordEncryption(String value) { put("VPN/AuthPasswordEncryption", value); }
	public String getVpnAuthenticationMethod() { return string("VPN/AuthenticationMethod"); }
	public void setVpnAuthenticationMethod(String value) { put("VPN/AuthenticationMethod", value); }
	public void setVpnPayloadCertificateUUID(String value) { put("VPN/PayloadCertificateUUID", value); }
	public void setVpnRemoteAddress(String value) { put("VPN/RemoteAddress", value); }
	/**
	 * The on-demand, XAuth, override-primary and proxy enable flags are passed as Integer rather
	 * than Boolean, while PromptForVPNPIN takes a Boolean.
	 */
	public Integer getVpnOnDemandEnabled() { return integer("VPN/OnDemandEnabled"); }
	public void setVpnOnDemandEnabled(Integer value) { put("VPN/OnDemandEnabled", value); }
	public String getIpSecAuthenticationMethod() { return string("IPSec/AuthenticationMethod"); }
	public void setIpSecAuthenticationMethod(String value) { put("IPSec/AuthenticationMethod", value); }
	public String getIpSecLocalIdentifier() { return string("IPSec/LocalIdentifier"); }
	public void setIpSecLocalIdentifier(String value) { put("IPSec/LocalIdentifier", value); }
	public void setIpSecLocalIdentifierType(String value) { put("IPSec/LocalIdentifierType", value); }
	public void setIpSecOnDemandEnabled(Integer value) { put("IPSec/OnDemandEnabled", value); }
	public void setIpSecPayloadCertificateUUID(String value) { put("IPSec/PayloadCertificateUUID", value); }
	public void setIpSecPromptForVpnPin(Boolean value) { put("IPSec/PromptForVPNPIN", value); }
	public void setIpSecRemoteAddress(String value) { put("IPSec/RemoteAddress", value); }
	public void setIpSecXAuthEnabled(Integer value) { put("IPSec/XAuthEnabled", value); }
	public String getIpSecXAuthName() { return string("IPSec/XAuthName"); }
	public void setIpSecXAuthName(String value) { put("IPSec/XAuthName", value); }
	public String getIpSecXAuthPasswordEncryption() { return string("IPSec/XAuthPasswordEncryption"); }
	public void setIpSecXAuthPasswordEncryption(String value) { put("IPSec/XAuthPasswordEncryption", value); }
	public Integer getIpV4OverridePrimary() { return integer("IPv4/OverridePrimary"); }
	public void setIpV4OverridePrimary(Integer value) { put("IPv4/OverridePrimary", value); }
	public void setProxiesHttpEnable(Integer value) { put("Proxies/HTTPEnable", value); }
	public Integer getProxiesHttpPort() { return integer("Proxies/HTTPPort"); }
	public void setProxiesHttpPort(Integer value) { put("Proxies/HTTPPort", value); }
	public String getProxiesHttpProxy() { return string("Proxies/HTTPProxy"); }
	public void setProxiesHttpProxy(String value) { put("Proxies/HTTPProxy", value); }
	public String getProxiesHttpProxyPassword() { return string("Proxies/HTTPProxyPassword"); }
	public void setProxiesHttpProxyPassword(String value) { put("Proxies/HTTPProxyPassword", value); }
	public String getProxiesHttpProxyUsername() { return string("Proxies/HTTPProxyUsername"); }
	public void setProxiesHttpProxyUsername(String value) { put("Proxies/HTTPProxyUsername", value); }
	public void setProxiesHttpsEnable(Integer value) { put("Proxies/HTTPSEnable", value); }
	public void setProxiesHttpsPort(Integer value) { put("Proxies/HTTPSPort", value); }
	public String getProxiesHttpsProxy() { return string("Proxies/HTTPSProxy"); }
	public void setProxiesHttpsProxy(String value) { put("Proxies/HTTPSProxy", value); }
	public Integer getProxiesProxyAutoConfigEnable() { return integer("Proxies/ProxyAutoConfigEnable"); }
	public void setProxiesProxyAutoConfigEnable(Integer value) { put("Proxies/ProxyAutoConfigEnable", value); }
	public String getProxiesProxyAutoConfigURLString() { return string("Proxies/ProxyAutoConfigURLString"); }
	public void setProxiesProxyAutoConfigURLString(String value) { put("Proxies/ProxyAutoConfigURLString", value); }
	/**
	 * Group is a plain key inside VendorConfig, and it is the one key the custom-parameter methods
	 * below leave out of their map.
	 */
	public void setVendorConfigGroup(String value) { put("VendorConfig/Group", value); }

	/**
	 * @return the keys of the VendorConfig dictionary (the settings of a custom VPN app) but Group, or null if there
	 *         is none
	 */
	public Map<String, String> getVendorConfigCustomParams() {
		// A missing value, or any value that is not a dictionary, gives null rather than an empty
		// map.
		NSObject vendorConfig = value("VendorConfig");
		if (!(vendorConfig instanceof NSDictionary)) {
			return null;
		}
		// A LinkedHashMap keeps the order in which the dictionary iterates.
		Map<String, String> params = new LinkedHashMap<>();
		for (Map.Entry<String, NSObject> entry : ((NSDictionary) vendorConfig).entrySet()) {
			if (!"Group".equals(entry.getKey())) {
				// Values are turned into text with toString, so a number or boolean stored there
				// comes back as its text form and is written back by the setter as a string.
				params.put(entry.getKey(), entry.getValue().toString());
			}
		}
		return params;
	}

	/** Replaces the keys of the VendorConfig dictionary but Group by the given ones. */
	public void setVendorConfigCustomParams(Map<String, String> params) {
		// Group is read before the dictionary is cleared and is then written back, so passing
		// {Server=a} when the dictionary holds Group=g and Port=1 leaves Group=g and Server=a.
		String group = string("VendorConfig/Group");
		put("VendorConfig", null);
		put("VendorConfig/Group", group);
		// A null map throws NullPointerException here after the old keys are already gone; an
		// empty map keeps only Group.
		for (Map.Entry<String, String> param : params.entrySet()) {
			put("VendorConfig/" + param.getKey(), param.getValue());
		}
	}

	/** @return the IPSec shared secret (kept as data, read as UTF-8), or null */
	public String getIpSecSharedSecret() {
		// Data is read as UTF-8 text; any other stored type, such as a plain string, falls back to
		// toString.
		NSObject secret = value("IPSec/SharedSecret");
		return secret instanceof NSData ? new String(((NSData) secret).bytes(), StandardCharsets.UTF_8)
				: secret == null ? null : secret.toString();
	}

	/** Sets the IPSec shared secret, stored as its UTF-8 bytes; null removes it. */
	public void setIpSecSharedSecret(String secret) throws IOException {
		// The secret is always written as data, not as a string, and the getter decodes it back to
		// the same text.
		put("IPSec/SharedSecret", secret == null ? null : new NSData(secret.getBytes(StandardCharsets.UTF_8)));
	}
}
