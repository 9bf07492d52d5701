/*
 * Holds a passcode policy payload and converts it to and from a plist dictionary. The ten settings
 * are plist NSNumbers, booleans or integers, that stay null until set. initFromDict assigns each
 * from the dictionary, and toDict writes the base payload properties followed by the non-null
 * settings. The constructor sets the required metadata, a random identifier and forcePin to true.
 * forcePin has no public setter, so only initFromDict can change it. Integer getters give 0 and
 * boolean getters false when a setting is unset.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.util.UUID;

public class PasswordPolicy extends Payload {

	/*** static fields ***/
	public static final String PAYLOAD_TYPE = "com.apple.mobiledevice.passwordpolicy";

	/**
	 * The key strings are the exact plist keys read and written, so their spelling and case must
	 * match, such as the capitals in forcePIN and maxPINAgeInDays.
	 */
	protected static final String KEY_FORCEPIN = "forcePIN";
	protected static final String KEY_MAXFAILEDATTEMPTS = "maxFailedAttempts";
	protected static final String KEY_MAXGRACEPERIOD = "maxGracePeriod";
	protected static final String KEY_MAXINACTIVITY = "maxInactivity";

	protected static final String KEY_ALLOWSIMPLE = "allowSimple";
	protected static final String KEY_MINLENGTH = "minLength";
	protected static final String KEY_MINCOMPLEXCHARS = "minComplexChars";
	protected static final String KEY_MAXPINAGEINDAYS = "maxPINAgeInDays";
	protected static final String KEY_REQUIREALPHANUMERIC = "requireAlphanumeric";
	protected static final String KEY_PINHISTORY = "pinHistory";

	/*** fields ***/

	private NSNumber forcePin; // Boolean
	private NSNumber maxFailedAttempts; // Integer
	private NSNumber maxGracePeriod; // Integer
	private NSNumber maxInactivity; // Integer

	private NSNumber allowSimple; // Boolean
	private NSNumber minLength; // Integer
	private NSNumber minComplexChars; // Integer
	private NSNumber maxPinAgeInDays; // Integer
	private NSNumber requireAlphanumeric; // Boolean
	private NSNumber pinHistory; // Integer

	@Override
	protected void initFromDict(NSDictionary dict) throws Exception {
		// A missing forcePIN key sets forcePin to null, replacing the constructor's true, after
		// which toDict leaves the key out.
		setForcePin((NSNumber) dict.objectForKey(KEY_FORCEPIN));
		setMaxFailedAttempts((NSNumber) dict.objectForKey(KEY_MAXFAILEDATTEMPTS));
		setMaxGracePeriod((NSNumber) dict.objectForKey(KEY_MAXGRACEPERIOD));
		setMaxInactivity((NSNumber) dict.objectForKey(KEY_MAXINACTIVITY));

		setMaxPinAgeInDays((NSNumber) dict.objectForKey(KEY_MAXPINAGEINDAYS));

		setAllowSimple((NSNumber) dict.objectForKey(KEY_ALLOWSIMPLE));
		setMinComplexChars((NSNumber) dict.objectForKey(KEY_MINCOMPLEXCHARS));
		setMinLength((NSNumber) dict.objectForKey(KEY_MINLENGTH));
		setPinHistory((NSNumber) dict.objectForKey(KEY_PINHISTORY));
		setRequireAlphanumeric((NSNumber) dict.objectForKey(KEY_REQUIREALPHANUMERIC));
	}

	@Override
	protected NSDictionary toDict() {
		NSDictionary dict = new NSDictionary();

		appendBasicPropsToDict(dict);

		// forcePin is written on every instance built only by the constructor, since it starts as
		// true; the other nine keys appear only once set.
		if (forcePin != null) {
			dict.put(KEY_FORCEPIN, forcePin);
		}
		if (allowSimple != null) {
			dict.put(KEY_ALLOWSIMPLE, allowSimple);
		}
		if (maxFailedAttempts != null) {
			dict.put(KEY_MAXFAILEDATTEMPTS, maxFailedAttempts);
		}
		if (maxGracePeriod != null) {
			dict.put(KEY_MAXGRACEPERIOD, maxGracePeriod);
		}
		if (maxInactivity != null) {
			dict.put(KEY_MAXINACTIVITY, maxInactivity);
		}
		if (maxPinAgeInDays != null) {
			dict.put(KEY_MAXPINAGEINDAYS, maxPinAgeInDays);
		}
		if (minComplexChars != null) {
			dict.put(KEY_MINCOMPLEXCHARS, minComplexChars);
		}
		if (minLength != null) {
			dict.put(KEY_MINLENGTH, minLength);
		}
		if (pinHistory != null) {
			dict.put(KEY_PINHISTORY, pinHistory);
		}
		if (requireAlphanumeric != null) {
			dict.put(KEY_REQUIREALPHANUMERIC, requireAlphanumeric);
		}

		return dict;
	}

	@Override
	protected String getSupportedPayloadType() {
		return PAYLOAD_TYPE;
	}

	public PasswordPolicy() {
		/*** required fields ***/
		setPayloadType(PAYLOAD_TYPE);
		setPayloadVersion(1);
		setPayloadDescription("Configures security-related items.");
		setPayloadOrganization("");
		setPayloadDisplayName("Passcode");

		String uuid = UUID.randomUUID().toString().toUpperCase();
		setPayloadUUID(uuid);
		setPayloadIdentifier(uuid.replaceAll("-", "."));

		// Uses the private setter, the only route besides initFromDict to this field.
		setForcePin(new NSNumber(true));
	}

	/*** getters and setters ***/

	private void setForcePin(NSNumber forcePin) {
		// Stores the plist object as given, null included; it is reached from the constructor and
		// initFromDict.
		this.forcePin = forcePin;
	}

	public void setMaxFailedAttempts(NSNumber maxFailedAttempts) {
		this.maxFailedAttempts = maxFailedAttempts;
	}

	/**
	 * Wraps the int unchecked, so a negative or zero count is written as is.
	 */
	public void setMaxFailedAttempts(int maxFailedAttempts) {
		this.maxFailedAttempts = new NSNumber(maxFailedAttempts);
	}

	/**
	 * Returns 0 for an unset count, the same as an explicit 0.
	 */
	public int getMaxFailedAttempts() {
		if (this.maxFailedAttempts != null) {
			return this.maxFailedAttempts.intValue();
		} else {
			return 0;
		}
	}

	public void setMaxGracePeriod(NSNumber maxGracePeriod) {
		this.maxGracePeriod = maxGracePeriod;
	}

	public void setMaxGracePeriod(int maxGracePeriod) {
		this.maxGracePeriod = new NSNumber(maxGracePeriod);
	}

	public int getMaxGracePeriod() {
		if (this.maxGracePeriod != null) {
			return this.maxGracePeriod.intValue();
		} else {
			return 0;
		}
	}

	/**
	 * Passing null clears maxInactivity, as initFromDict does when the key is absent.
	 */
	public void setMaxInactivity(NSNumber maxInactivity) {
		this.maxInactivity = maxInactivity;
	}

	public void setMaxInactivity(int maxInactivity) {
		this.maxInactivity = new NSNumber(maxInactivity);
	}

	public int getMaxInactivity() {
		if (this.maxInactivity != null) {
			return this.maxInactivity.intValue();
		} else {
			return 0;
		}
	}

	private void setAllowSimple(NSNumber allowSimple) {
		// Private like the NSNumber overload for forcePin, so outside code sets allowSimple only
		// through the boolean overload below.
		this.allowSimple = allowSimple;
	}

	public void setAllowSimple(boolean allowSimple) {
		this.allowSimple = new NSNumber(allowSimple);
	}

	/**
	 * Gives false when unset, though toDict then omits allowSimple rather than writing false.
	 */
	public boolean getAllowSimple() {
		if (this.allowSimple != null) {
			return this.allowSimple.boolValue();
		} else {
			return false;
		}
	}

	public void setMinLength(NSNumber minLength) {
		this.minLength = minLength;
	}

	/**
	 * For example, setMinLength(6) stores an NSNumber of 6 that toDict writes under minLength.
	 */
	public void setMinLength(int minLength) {
		this.minLength = new NSNumber(minLength);
	}

	public int getMinLength() {
		if (this.minLength != null) {
			return this.minLength.intValue();
		} else {
			return 0;
		}
	}

	public void setMinComplexChars(NSNumber minComplexChars) {
		this.minComplexChars = minComplexChars;
	}

	public void setMinComplexChars(int minComplexChars) {
		this.minComplexChars = new NSNumber(minComplexChars);
	}

	public int getMinComplexChars() {
		if (this.minComplexChars != null) {
			return this.minComplexChars.intValue();
		} else {
			return 0;
		}
	}

	public void setMaxPinAgeInDays(NSNumber maxPinAgeInDays) {
		this.maxPinAgeInDays = maxPinAgeInDays;
	}

	/**
	 * Any int is accepted and stored as an NSNumber.
	 */
	public void setMaxPinAgeInDays(int maxPinAgeInDays) {
		this.maxPinAgeInDays = new NSNumber(maxPinAgeInDays);
	}

	public int getMaxPinAgeInDays() {
		if (this.maxPinAgeInDays != null) {
			return this.maxPinAgeInDays.intValue();
		} else {
			return 0;
		}
	}

	/**
	 * This overload is public and takes null, which clears requireAlphanumeric so toDict omits it.
	 */
	public void setRequireAlphanumeric(NSNumber requireAlphanumeric) {
		this.requireAlphanumeric = requireAlphanumeric;
	}

	public void setRequireAlphanumeric(boolean requireAlphanumeric) {
		this.requireAlphanumeric = new NSNumber(requireAlphanumeric);
	}

	public boolean getRequireAlphanumeric() {
		if (this.requireAlphanumeric != null) {
			return this.requireAlphanumeric.boolValue();
		} else {
			return false;
		}
	}

	public void setPinHistory(NSNumber pinHistory) {
		this.pinHistory = pinHistory;
	}

	public void setPinHistory(int pinHistory) {
		this.pinHistory = new NSNumber(pinHistory);
	}

	/**
	 * Returns 0 when no history length was set.
	 */
	public int getPinHistory() {
		if (this.pinHistory != null) {
			return this.pinHistory.intValue();
		} else {
			return 0;
		}
	}

}
