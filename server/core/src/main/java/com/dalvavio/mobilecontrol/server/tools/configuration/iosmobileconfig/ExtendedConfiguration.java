/*
 * Models one configuration payload carrying three optional boolean flags for voice roaming, data
 * roaming and personal hotspot. Each flag is held as a plist NSNumber that stays null until set.
 * toDict writes the base payload properties through appendBasicPropsToDict, then only the flags
 * that are non-null. initFromDict fills the same fields from a parsed dictionary through the
 * NSNumber setters, and the constructor fills the required payload metadata with a fresh random
 * identifier.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.util.UUID;

/**
 * Payload of type com.dalvavio.extendedconfig with three optional boolean flags. A flag that was
 * never set is left out of the dictionary instead of being written as false.
 */
public class ExtendedConfiguration extends Payload {

	/*** static fields ***/
	public static final String PAYLOAD_TYPE = "com.dalvavio.extendedconfig";

	protected static final String KEY_VOICEROAMING          = "voiceRoaming";
	protected static final String KEY_DATAROAMING           = "dataRoaming";
	protected static final String KEY_PERSONALHOTSPOT       = "personalHotspot";

	/*** fields ***/

	private NSNumber voiceRoaming; // Boolean
	private NSNumber dataRoaming; // Boolean
	private NSNumber personalHotspot; // Boolean

	@Override
	protected void initFromDict(NSDictionary dict) throws Exception {
		// A key that is absent yields null, which clears the flag; a value that is not an NSNumber
		// fails the cast with a ClassCastException, which leaves the method.
		setVoiceRoaming((NSNumber) dict.objectForKey(KEY_VOICEROAMING));
		setDataRoaming((NSNumber) dict.objectForKey(KEY_DATAROAMING));
		setPersonalHotspot((NSNumber) dict.objectForKey(KEY_PERSONALHOTSPOT));
	}

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	@Override
	protected NSDictionary toDict() {
		NSDictionary dict = new NSDictionary();

		appendBasicPropsToDict(dict);

		// The null checks keep unset flags out of the output, so a flag set to false is written
		// while a never-set flag is not.
		if (dataRoaming != null) {
			dict.put(KEY_DATAROAMING, dataRoaming);
		}
		if (voiceRoaming != null) {
			dict.put(KEY_VOICEROAMING, voiceRoaming);
		}
		if (personalHotspot != null) {
			dict.put(KEY_PERSONALHOTSPOT, personalHotspot);
		}

		return dict;
	}

	public ExtendedConfiguration() {
		/*** required fields ***/
		setPayloadType(PAYLOAD_TYPE);
		setPayloadVersion(1);
		setPayloadDescription("Extended iOS configuration");
		setPayloadOrganization("");
		setPayloadDisplayName("Extended iOS configuration");

		// For example, a random UUID 1b4e28ba-2fa1-11d2-883f-0016d3cca427 becomes
		// 1B4E28BA-2FA1-11D2-883F-0016D3CCA427 here and 1B4E28BA.2FA1.11D2.883F.0016D3CCA427 as
		// the identifier.
		String uuid = UUID.randomUUID().toString().toUpperCase();
		setPayloadUUID(uuid);
		setPayloadIdentifier(uuid.replaceAll("-", "."));
	}

	/*** getters and setters ***/

	private void setVoiceRoaming(NSNumber voiceRoaming) {
		// Stores the plist object as given, null included, and is reached from initFromDict.
		this.voiceRoaming = voiceRoaming; // Boolean
	}

	public void setVoiceRoaming(boolean voiceRoaming) {
		this.voiceRoaming = new NSNumber(voiceRoaming); // Boolean
	}

	/**
	 * Returns false both when unset and when set to false; only toDict sees the difference.
	 */
	public boolean getVoiceRoaming() {
		if (this.voiceRoaming != null) {
			return this.voiceRoaming.boolValue();
		} else {
			return false;
		}
	}

	private void setDataRoaming(NSNumber dataRoaming) {
		this.dataRoaming = dataRoaming; // Boolean
	}

	public void setDataRoaming(boolean dataRoaming) {
		this.dataRoaming = new NSNumber(dataRoaming); // Boolean
	}

	public boolean getDataRoaming() {
		if (this.dataRoaming != null) {
			return this.dataRoaming.boolValue();
		} else {
			return false;
		}
	}

	public void setPersonalHotspot(NSNumber personalHotspot) {
		this.personalHotspot = personalHotspot; // Boolean
	}
	
	public void setPersonalHotspot(boolean personalHotspot) {
		this.personalHotspot = new NSNumber(personalHotspot); // Boolean
	}
	
	public boolean getPersonalHotspot() {
		if (this.personalHotspot != null) {
			return this.personalHotspot.boolValue();
		} else {
			return false;
		}
	}
}
