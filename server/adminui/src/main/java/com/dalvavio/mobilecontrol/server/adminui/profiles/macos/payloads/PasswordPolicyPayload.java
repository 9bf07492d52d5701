/*
 * Edits the passcode policy of a macOS policy through plain fields: the constructor copies the
 * values of the profile's policy, or of a new one, into them, the form changes only the fields,
 * and onSave writes all seven back to the payload before storing it. initDefault overrides two of
 * the fields for a new policy and has to follow the constructor, whose copy would otherwise
 * replace its values.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PasswordPolicy;

/**
 * Editor state of the passcode policy of a macOS policy. The values are edited here and written to the payload on
 * save; 0 stands for no limit.
 */
public class PasswordPolicyPayload extends AbstractPayload<PasswordPolicy> {

    /**
     * Editor copies of the payload's values; because the form binds to these and not to the
     * payload, leaving the editor without saving leaves the payload unchanged.
     */
    private int minLength;
    private boolean requireAlphanumeric;
    private boolean allowSimple;
    private int maxFailedAttempts;
    private int maxInactivity;
    private int maxPinAgeInDays;
    private int pinHistory;

    /** Edits the passcode policy of the profile, or a new one. */
    public PasswordPolicyPayload(MacOsMobileConfig mobileConfig) {
        // When the profile has a policy, tmp is that same object, so onSave changes it in place as
        // well as passing it to store.
        super(mobileConfig, mobileConfig.getPasswordPolicy() != null ? mobileConfig.getPasswordPolicy() : new PasswordPolicy());
        minLength = tmp.getMinLength();
        requireAlphanumeric = tmp.getRequireAlphanumeric();
        allowSimple = tmp.getAllowSimple();
        maxFailedAttempts = tmp.getMaxFailedAttempts();
        maxInactivity = tmp.getMaxInactivity();
        maxPinAgeInDays = tmp.getMaxPinAgeInDays();
        pinHistory = tmp.getPinHistory();
    }

    /**
     * Sets minimum length 4 and simple passcodes allowed; the other five fields keep what the
     * constructor copied, so calling it for a stored policy replaces those two of its values.
     */
    public void initDefault() {
        minLength = 4;
        allowSimple = true;
    }

    /**
     * Writes every field, so a value the form left at 0 or false replaces whatever the payload
     * held.
     */
    public void onSave() {
        tmp.setMinLength(minLength);
        tmp.setRequireAlphanumeric(requireAlphanumeric);
        tmp.setAllowSimple(allowSimple);
        tmp.setMaxFailedAttempts(maxFailedAttempts);
        tmp.setMaxInactivity(maxInactivity);
        tmp.setMaxPinAgeInDays(maxPinAgeInDays);
        tmp.setPinHistory(pinHistory);
        store();
    }

    public static void removePasswordPolicy(MacOsMobileConfig mobileConfig) {
        mobileConfig.remove(PasswordPolicy.PAYLOAD_TYPE, null);
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public boolean isRequireAlphanumeric() {
        return requireAlphanumeric;
    }

    public void setRequireAlphanumeric(boolean requireAlphanumeric) {
        this.requireAlphanumeric = requireAlphanumeric;
    }

    public boolean isAllowSimple() {
        return allowSimple;
    }

    public void setAllowSimple(boolean allowSimple) {
        this.allowSimple = allowSimple;
    }

    public int getMaxFailedAttempts() {
        return maxFailedAttempts;
    }

    public void setMaxFailedAttempts(int maxFailedAttempts) {
        this.maxFailedAttempts = maxFailedAttempts;
    }

    public int getMaxInactivity() {
        return maxInactivity;
    }

    public void setMaxInactivity(int maxInactivity) {
        this.maxInactivity = maxInactivity;
    }

    public int getMaxPinAgeInDays() {
        return maxPinAgeInDays;
    }

    public void setMaxPinAgeInDays(int maxPinAgeInDays) {
        this.maxPinAgeInDays = maxPinAgeInDays;
    }

    public int getPinHistory() {
        return pinHistory;
    }

    public void setPinHistory(int pinHistory) {
        this.pinHistory = pinHistory;
    }
}
