package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

/**
 * The EAPClientConfiguration dictionary of a Wi-Fi payload: what is read or set here is read from or written to that
 * dictionary.
 */
public class EAPClientConfiguration {

	/** EAP types of AcceptEAPTypes. */
	public static final int VALUE_EAPACCEPTTYPES_TLS = 13;
	public static final int VALUE_EAPACCEPTTYPES_LEAP = 17;
	public static final int VALUE_EAPACCEPTTYPES_EAPSIM = 18;
	public static final int VALUE_EAPACCEPTTYPES_TTLS = 21;
	public static final int VALUE_EAPACCEPTTYPES_PEAP = 25;
	public static final int VALUE_EAPACCEPTTYPES_EAPFAST = 43;

	private final NSDictionary eap;

	/** Empty EAP settings, to be set on a Wi-Fi payload. */
	public EAPClientConfiguration() {
		this(new NSDictionary());
	}

	EAPClientConfiguration(NSDictionary eap) {
		this.eap = eap;
	}

	NSDictionary dict() {
		return eap;
	}

	private boolean flag(String key) {
		NSObject value = eap.objectForKey(key);
		return value instanceof NSNumber && ((NSNumber) value).boolValue();
	}

	private void put(String key, Object value) {
		if (value == null) {
			eap.remove(key);
		} else {
			eap.put(key, NSObject.fromJavaObject(value));
		}
	}

	/**
	 * @return the UUIDs of the certificates the server certificate must chain to, or null
	 */
	public String[] getPayloadCertificateAnchorUUIDs() {
		return Restrictions.strings(eap.objectForKey("PayloadCertificateAnchorUUID"));
	}

	public void setPayloadCertificateAnchorUUIDs(String[] uuids) {
		put("PayloadCertificateAnchorUUID", uuids);
	}

	public String[] getTlsTrustedServerNames() {
		return Restrictions.strings(eap.objectForKey("TLSTrustedServerNames"));
	}

	public void setTlsTrustedServerNames(String[] names) {
		put("TLSTrustedServerNames", names);
	}

	/** @return the accepted EAP types (see the VALUE_EAPACCEPTTYPES_ constants), or null */
	public Integer[] getAcceptEAPTypes() {
		NSObject types = eap.objectForKey("AcceptEAPTypes");
		if (!(types instanceof NSArray)) {
			return null;
		}
		NSObject[] values = ((NSArray) types).getArray();
		Integer[] result = new Integer[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = ((NSNumber) values[i]).intValue();
		}
		return result;
	}

	public void setAcceptEAPTypes(Integer[] types) {
		put("AcceptEAPTypes", types);
	}

	public boolean getEapFASTUsePAC() { return flag("EAPFASTUsePAC"); }
	public boolean getEapFASTProvisionPAC() { return flag("EAPFASTProvisionPAC"); }
	public void setEapFASTProvisionPAC(boolean value) { put("EAPFASTProvisionPAC", value); }
	public void setEapFASTProvisionPACAnonymously(boolean value) { put("EAPFASTProvisionPACAnonymously", value); }
	public boolean getOneTimeUserPassword() { return flag("OneTimeUserPassword"); }
}
