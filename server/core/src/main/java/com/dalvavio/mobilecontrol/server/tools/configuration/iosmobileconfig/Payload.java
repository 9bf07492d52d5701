package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

/**
 * A payload of an iOS configuration profile: the keys every payload has (type, version, identifier, UUID, display
 * name, description, organization) and, for the admin UI, a name, description and details of the setting. A subclass
 * reads and writes its own keys and names the payload type it stands for.
 */
public abstract class Payload {

	protected static final String KEY_PAYLOADTYPE = "PayloadType";
	protected static final String KEY_PAYLOADVERSION = "PayloadVersion";
	protected static final String KEY_PAYLOADIDENTIFIER = "PayloadIdentifier";
	protected static final String KEY_PAYLOADUUID = "PayloadUUID";
	protected static final String KEY_PAYLOADDISPLAYNAME = "PayloadDisplayName";
	protected static final String KEY_PAYLOADDESCRIPTION = "PayloadDescription";
	protected static final String KEY_PAYLOADORGANIZATION = "PayloadOrganization";

	private String payloadType;
	private Integer payloadVersion;
	private String payloadIdentifier;
	private String payloadUUID;
	private String payloadDisplayName;
	private String payloadDescription;
	private String payloadOrganization;

	private String configName;
	private String description;
	private String details;

	/** Reads the payload's own keys from its dictionary. */
	protected abstract void initFromDict(NSDictionary dict) throws Exception;

	/** The payload type this class stands for. */
	protected abstract String getSupportedPayloadType();

	/** The payload as a dictionary, the common keys included. */
	protected abstract NSDictionary toDict();

	/**
	 * Reads the common keys and then the payload's own keys from the dictionary.
	 */
	protected void fromDict(NSDictionary dict) throws Exception {
		payloadType = string(dict, KEY_PAYLOADTYPE);
		NSObject version = dict.objectForKey(KEY_PAYLOADVERSION);
		payloadVersion = version instanceof NSNumber ? ((NSNumber) version).intValue() : null;
		payloadIdentifier = string(dict, KEY_PAYLOADIDENTIFIER);
		payloadUUID = string(dict, KEY_PAYLOADUUID);
		payloadDisplayName = string(dict, KEY_PAYLOADDISPLAYNAME);
		payloadDescription = string(dict, KEY_PAYLOADDESCRIPTION);
		payloadOrganization = string(dict, KEY_PAYLOADORGANIZATION);
		initFromDict(dict);
	}

	/** Reads the payload from its dictionary; for profiles of other packages that hold payloads of this package. */
	public static <T extends Payload> T fromDict(T payload, NSDictionary dict) throws Exception {
		payload.fromDict(dict);
		return payload;
	}

	/** The payload as a dictionary; for profiles of other packages that hold payloads of this package. */
	public static NSDictionary toDict(Payload payload) {
		return payload.toDict();
	}

	private static String string(NSDictionary dict, String key) {
		NSObject value = dict.objectForKey(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Puts the common keys that are set into the dictionary.
	 */
	protected void appendBasicPropsToDict(NSDictionary dict) {
		putIfSet(dict, KEY_PAYLOADTYPE, payloadType);
		if (payloadVersion != null) {
			dict.put(KEY_PAYLOADVERSION, payloadVersion.intValue());
		}
		putIfSet(dict, KEY_PAYLOADIDENTIFIER, payloadIdentifier);
		putIfSet(dict, KEY_PAYLOADUUID, payloadUUID);
		putIfSet(dict, KEY_PAYLOADDISPLAYNAME, payloadDisplayName);
		putIfSet(dict, KEY_PAYLOADDESCRIPTION, payloadDescription);
		putIfSet(dict, KEY_PAYLOADORGANIZATION, payloadOrganization);
	}

	private static void putIfSet(NSDictionary dict, String key, String value) {
		if (value != null) {
			dict.put(key, value);
		}
	}

	public String getPayloadType() {
		return payloadType;
	}

	public void setPayloadType(String payloadType) {
		this.payloadType = payloadType;
	}

	public Integer getPayloadVersion() {
		return payloadVersion;
	}

	public void setPayloadVersion(Integer payloadVersion) {
		this.payloadVersion = payloadVersion;
	}

	public String getPayloadIdentifier() {
		return payloadIdentifier;
	}

	public void setPayloadIdentifier(String payloadIdentifier) {
		this.payloadIdentifier = payloadIdentifier;
	}

	public String getPayloadUUID() {
		return payloadUUID;
	}

	public void setPayloadUUID(String payloadUUID) {
		this.payloadUUID = payloadUUID;
	}

	public String getPayloadDisplayName() {
		return payloadDisplayName;
	}

	public void setPayloadDisplayName(String payloadDisplayName) {
		this.payloadDisplayName = payloadDisplayName;
	}

	public String getPayloadDescription() {
		return payloadDescription;
	}

	public void setPayloadDescription(String payloadDescription) {
		this.payloadDescription = payloadDescription;
	}

	public String getPayloadOrganization() {
		return payloadOrganization;
	}

	public void setPayloadOrganization(String payloadOrganization) {
		this.payloadOrganization = payloadOrganization;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
