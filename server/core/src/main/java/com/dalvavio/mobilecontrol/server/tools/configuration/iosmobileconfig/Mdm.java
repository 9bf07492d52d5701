/*
 * Builds the MDM payload of a profile and reads it back from a plist dictionary. Its seven
 * settings are held as plist NSString and NSNumber objects that stay null until set. initFromDict
 * assigns every one of them from the dictionary, and toDict writes the base payload properties
 * followed by only the non-null settings. Each setting has an overload taking the plist object,
 * used by initFromDict, and one taking a plain Java value. The getters turn the stored object back
 * into null, false or 0 when unset.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import java.util.UUID;

public class Mdm extends Payload {

	/*** static fields ***/
	public static final String PAYLOAD_TYPE = "com.apple.mdm";

    /**
     * The two masks set the low 11 and low 13 bits; 8191 is 2047 plus 2048 and 4096, so the second
     * adds bits 11 and 12 to the first.
     */
    public static final int ACCESS_RIGHTS_IOS4 = 2047; // 0x000007FF
    public static final int ACCESS_RIGHTS_IOS5 = 8191; // 0x00001FFF
	
	protected static final String KEY_ACCESSRIGHTS = "AccessRights";
	protected static final String KEY_CHECKINURL = "CheckInURL";
	protected static final String KEY_CHECKOUTWHENREMOVED = "CheckOutWhenRemoved";
	protected static final String KEY_TOPIC = "Topic";
	protected static final String KEY_SIGNMESSAGE = "SignMessage";
	protected static final String KEY_SERVERURL = "ServerURL";
	protected static final String KEY_IDENTITYCERTIFICATEUUID = "IdentityCertificateUUID";
	
	/*** fields ***/
	private NSString checkInUrl;
    private NSString serverUrl;

    // iOS 4: 0x0000 07FF = 2047
    // iOS 5: 0x0000 1FFF = 8191
    private NSNumber accessRights; // bitmask (Integer)
	private NSNumber checkOutWhenRemoved; // Boolean
	private NSString topic;
    private NSNumber signMessage; // Boolean
    private NSString identityCertificateUuid;

	@Override
	protected void initFromDict(NSDictionary dict) throws Exception {
		// Every setter here is assigned, so a key missing from the dictionary sets that field to
		// null and a value of the wrong plist type fails its cast.
		setAccessRights((NSNumber) dict.objectForKey(KEY_ACCESSRIGHTS));
		setCheckInUrl((NSString) dict.objectForKey(KEY_CHECKINURL));
		setCheckOutWhenRemoved((NSNumber) dict.objectForKey(KEY_CHECKOUTWHENREMOVED));
        setIdentityCertificateUuid((NSString) dict.objectForKey(KEY_IDENTITYCERTIFICATEUUID));
        setServerUrl((NSString) dict.objectForKey(KEY_SERVERURL));
        setSignMessage((NSNumber) dict.objectForKey(KEY_SIGNMESSAGE));
		setTopic((NSString) dict.objectForKey(KEY_TOPIC));
	}

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	@Override
	protected NSDictionary toDict() {
		NSDictionary dict = new NSDictionary();

		appendBasicPropsToDict(dict);

		// Null checks omit unset settings, so a caller can drop a key from the output by setting
		// it to null.
		if (accessRights != null) {
			dict.put(KEY_ACCESSRIGHTS, accessRights);
		}
		if (checkInUrl != null) {
			dict.put(KEY_CHECKINURL, checkInUrl);
		}
		if (checkOutWhenRemoved != null) {
			dict.put(KEY_CHECKOUTWHENREMOVED, checkOutWhenRemoved);
		}
		if (identityCertificateUuid != null) {
			dict.put(KEY_IDENTITYCERTIFICATEUUID, identityCertificateUuid);
		}
        if (serverUrl != null) {
            dict.put(KEY_SERVERURL, serverUrl);
        }
        if (signMessage != null) {
            dict.put(KEY_SIGNMESSAGE, signMessage);
        }
		if (topic != null) {
			dict.put(KEY_TOPIC, topic);
		}

		return dict;
	}

	public Mdm() {
		/*** required fields ***/
		setPayloadType(PAYLOAD_TYPE);
		setPayloadVersion(1);
		setPayloadDescription("MDM profile for Dalvavio Mobile Control");
		setPayloadOrganization("Dalvavio Ltd.");
		setPayloadDisplayName("Dalvavio Mobile Control");

		String uuid = UUID.randomUUID().toString().toUpperCase();
		setPayloadUUID(uuid);
		// Hyphens become dots, so the identifier carries the same hex digits as the UUID, for
		// example 0A1B2C3D.4E5F.6A7B.8C9D.0E1F2A3B4C5D.
		setPayloadIdentifier(uuid.replaceAll("-", "."));
	};
	
	/*** getters and setters ***/
	
	public void setCheckInUrl(NSString checkInUrl) {
		this.checkInUrl = checkInUrl;
	}
	
	/**
	 * A null argument clears the URL instead of wrapping null, so toDict then omits the key.
	 */
	public void setCheckInUrl(String checkInUrl) {
		if (checkInUrl == null) {
			this.checkInUrl = null;
		} else {
			this.checkInUrl = new NSString(checkInUrl);
		}
	}
	
	public String getCheckInUrl() {
		if (checkInUrl != null) {
			return checkInUrl.toString();
		} else {
			return null;
		}
	}
	
	public void setServerUrl(NSString serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	public void setServerUrl(String serverUrl) {
		if (serverUrl == null) {
			this.serverUrl = null;
		} else {
			this.serverUrl = new NSString(serverUrl);
		}
	}
	
	public String getServerUrl() {
		if (serverUrl != null) {
			return serverUrl.toString();
		} else {
			return null;
		}
	}
	
	public void setAccessRights(NSNumber accessRights) {
		this.accessRights = accessRights;
	}
	
	/**
	 * Wraps the int, for example ACCESS_RIGHTS_IOS5, as an NSNumber that toDict writes unchanged.
	 */
	public void setAccessRights(int accessRights) {
		this.accessRights = new NSNumber(accessRights);
	}
	
	/**
	 * Gives 0 when unset, which cannot be told apart from a mask explicitly set to 0.
	 */
	public int getAccessRights() {
		if (this.accessRights != null) {
			return this.accessRights.intValue();
		} else {
			return 0;
		}
	}
	
	public void setCheckOutWhenRemoved(NSNumber checkOutWhenRemoved) {
		this.checkOutWhenRemoved = checkOutWhenRemoved;
	}
	
	public void setCheckOutWhenRemoved(boolean checkOutWhenRemoved) {
		this.checkOutWhenRemoved = new NSNumber(checkOutWhenRemoved);
	}
	
	/**
	 * Unset reads as false here, though toDict leaves the key out instead of writing false.
	 */
	public boolean getCheckOutWhenRemoved() {
		if (this.checkOutWhenRemoved != null) {
			return this.checkOutWhenRemoved.boolValue();
		} else {
			return false;
		}
	}
	
	public void setTopic(NSString topic) {
		this.topic = topic;
	}
	
	public void setTopic(String topic) {
		if (topic == null) {
			this.topic = null;
		} else {
			this.topic = new NSString(topic);
		}
	}
	
	public String getTopic() {
		if (topic != null) {
			return topic.toString();
		} else {
			return null;
		}
	}

    public void setSignMessage(NSNumber signMessage) {
        this.signMessage = signMessage;
    }

    public void setSignMessage(boolean signMessage) {
        this.signMessage = new NSNumber(signMessage);
    }

    public boolean getSignMessage() {
        if (this.signMessage != null) {
            return this.signMessage.boolValue();
        } else {
            return false;
        }
    }

    public void setIdentityCertificateUuid(NSString identityCertificateUuid) {
        this.identityCertificateUuid = identityCertificateUuid;
    }

    /**
     * As with the URLs, null clears the field so toDict omits IdentityCertificateUUID.
     */
    public void setIdentityCertificateUuid(String identityCertificateUuid) {
        if (identityCertificateUuid == null) {
            this.identityCertificateUuid = null;
        } else {
            this.identityCertificateUuid = new NSString(identityCertificateUuid);
        }
    }

    public String getIdentityCertificateUuid() {
        if (identityCertificateUuid != null) {
            return identityCertificateUuid.toString();
        } else {
            return null;
        }
    }

}
