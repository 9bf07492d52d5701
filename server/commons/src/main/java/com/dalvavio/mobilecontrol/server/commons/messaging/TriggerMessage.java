/*
 * Describes one push trigger for one device and is read and written as JSON by Jackson, with
 * unknown JSON properties ignored. Callers normally use one of the static builders, each of which
 * fills deviceId, a delay, one TRIGGER_TYPE value and the extra fields that trigger kind uses.
 * Every other field is left null. The MESSAGE_TYPE constants are passed in by callers or, for the
 * iOS MDM enforce case, set by the builder itself.
 */
package com.dalvavio.mobilecontrol.server.commons.messaging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * This message provides the data needed to perform a trigger (send push) to a
 * device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TriggerMessage {

    /**
     * Values for triggerType, a required JSON property; each builder below sets exactly one of
     * them.
     */
    public static final String TRIGGER_TYPE_WINDOWS_MDM = "winmdm";
    public static final String TRIGGER_TYPE_WINDOWS_APP = "winapp";
    public static final String TRIGGER_TYPE_IOS_MDM = "iosmdm";
    public static final String TRIGGER_TYPE_IOS_APP = "iosapp";
    public static final String TRIGGER_TYPE_IOS_SMSEC_APP = "iossmsecapp";
    public static final String TRIGGER_TYPE_ANDROID_APP = "androidapp";
    public static final String TRIGGER_TYPE_MACOS_MDM_DAEMON = "macosmdmdaemon";
    public static final String TRIGGER_TYPE_MACOS_MDM_AGENT = "macosmdmagent";

    public static final String MESSAGE_TYPE_MPNS_TOAST_COMPLIANCE = "wns.compliance";

    public static final String MESSAGE_TYPE_MPNS_TOAST_SYNC = "wns.sync";

    /**
     * The iOS app message types share the "iosapp" prefix with TRIGGER_TYPE_IOS_APP, but nothing
     * in this class checks that a message type fits the trigger type it is paired with.
     */
    public static final String MESSAGE_TYPE_IOS_APP_MESSAGE_NOTIFICATION = "iosapp.message";
    public static final String MESSAGE_TYPE_IOS_APP_NON_COMPLIANT = "iosapp.noncompliant";
    public static final String MESSAGE_TYPE_IOS_APP_COMPLIANT = "iosapp.compliant";
    public static final String MESSAGE_TYPE_IOS_APP_SILENT = "iosapp.silent";
    public static final String MESSAGE_TYPE_IOS_APP_CERT_HASH = "iosapp.certhash";

    public static final String MESSAGE_TYPE_IOS_MDM_ENFORCE = "iosmdm.enforce";

    /**
     * Set when the object is constructed, so each new TriggerMessage gets its own random id, which
     * toString prints first.
     */
    @JsonProperty(required = true)
    private String uuid = UUID.randomUUID().toString();

    @JsonProperty(required = true)
    private Long deviceId;

    /**
     * Starts as null in Java. The iOS MDM and macOS builders pass the caller's value through, null
     * included, and the other builders set 0.
     */
    @JsonProperty(defaultValue = "0")
    private Integer delayInSeconds;

    @JsonProperty(required = true)
    private String triggerType;

    private String messageType;

    private String appIdentifier;

    private String messageId;
    
    /**
     * message and macOsMdmAgentUserId are not part of the toString output.
     */
    private String message;

    private String macOsMdmAgentUserId;

    @Override
    public String toString() {
        return "TriggerMessage " + uuid + " [deviceId=" + deviceId + ", delayInSeconds=" + delayInSeconds
                + ", triggerType=" + triggerType + ", messageType=" + messageType + ", appIdentifier=" + appIdentifier
                + ", messageId=" + messageId + "]";
    }

    /**
     * Example: (7L, 30, false) gives deviceId 7, delay 30, triggerType "iosmdm" and messageType
     * null. With enforce true, the message type becomes MESSAGE_TYPE_IOS_MDM_ENFORCE.
     */
    public static TriggerMessage buildIosMdmTriggerMessage(Long deviceId, Integer delay, boolean enforce) {
        TriggerMessage message = new TriggerMessage();
        message.setDeviceId(deviceId);
        message.setDelayInSeconds(delay);
        if (enforce) {
            message.setMessageType(TriggerMessage.MESSAGE_TYPE_IOS_MDM_ENFORCE);
        }
        message.setTriggerType(TriggerMessage.TRIGGER_TYPE_IOS_MDM);
        return message;
    }

    public static TriggerMessage buildIosAppTriggerMessage(Long deviceId, String messageType) {
        TriggerMessage message = new TriggerMessage();
        message.setDeviceId(deviceId);
        message.setMessageType(messageType);
        message.setDelayInSeconds(0);
        message.setTriggerType(TriggerMessage.TRIGGER_TYPE_IOS_APP);
        return message;
    }

    /**
     * Like buildIosAppTriggerMessage, for the iOS SMSec app; messageType is passed on as given.
     */
    public static TriggerMessage buildIosSmSecAppTriggerMessage(Long deviceId, String messageType) {
        // Replaces only triggerType after the iOS app builder has run, so the zero delay and the
        // given message type carry over. Setting the trigger type before that call would be
        // overwritten.
        TriggerMessage message = buildIosAppTriggerMessage(deviceId, messageType);
        message.setTriggerType(TriggerMessage.TRIGGER_TYPE_IOS_SMSEC_APP);
        return message;
    }

    /**
     * Both Android builders fix messageId to "system" and the delay to 0, and they differ from
     * each other only in the appIdentifier they set.
     */
    public static TriggerMessage buildAndroidSmcTriggerMessage(Long deviceId) {
        TriggerMessage message = new TriggerMessage();
        // there is no message type required for Android devices
        message.setAppIdentifier("");
        message.setDeviceId(deviceId);
        message.setMessageId("system");
        message.setDelayInSeconds(0);
        message.setTriggerType(TriggerMessage.TRIGGER_TYPE_ANDROID_APP);
        return message;
    }

    public static TriggerMessage buildAndroidSmSecTriggerMessage(Long deviceId) {
        TriggerMessage message = new TriggerMessage();
        // there is no message type required for Android devices
        message.setAppIdentifier("smsec_app.");
        message.setDeviceId(deviceId);
        message.setMessageId("system");
        message.setDelayInSeconds(0);
        message.setTriggerType(TriggerMessage.TRIGGER_TYPE_ANDROID_APP);
        return message;
    }

    /**
     * Sets only the device, a zero delay and the trigger type; messageType, appIdentifier and
     * messageId stay null.
     */
    public static TriggerMessage buildWindowsMdmTriggerMessage(Long deviceId) {
        TriggerMessage message = new TriggerMessage();
        message.setDeviceId(deviceId);
        message.setDelayInSeconds(0);
        message.setTriggerType(TriggerMessage.TRIGGER_TYPE_WINDOWS_MDM);
        return message;
    }

    /**
     * messageType is taken as given, for example MESSAGE_TYPE_MPNS_TOAST_SYNC, and is not checked
     * against the constants.
     */
    public static TriggerMessage buildWindowsAppTriggerMessage(Long deviceId, String messageType) {
        TriggerMessage message = new TriggerMessage();
        message.setDeviceId(deviceId);
        message.setDelayInSeconds(0);
        message.setTriggerType(TriggerMessage.TRIGGER_TYPE_WINDOWS_APP);
        message.setMessageType(messageType);
        return message;
    }
    
    public static TriggerMessage buildMacOsMdmDaemonTriggerMessage(Long deviceId, Integer delayInSeconds) {
        TriggerMessage message = new TriggerMessage();
        message.setDeviceId(deviceId);
        message.setDelayInSeconds(delayInSeconds);
        message.setTriggerType(TriggerMessage.TRIGGER_TYPE_MACOS_MDM_DAEMON);
        return message;
    }

    /**
     * Only this builder sets macOsMdmAgentUserId; the daemon builder leaves it null.
     */
    public static TriggerMessage buildMacOsMdmAgentTriggerMessage(Long deviceId, String userId, Integer delayInSeconds) {
        TriggerMessage message = new TriggerMessage();
        message.setDeviceId(deviceId);
        message.setDelayInSeconds(delayInSeconds);
        message.setTriggerType(TriggerMessage.TRIGGER_TYPE_MACOS_MDM_AGENT);
        message.setMacOsMdmAgentUserId(userId);
        return message;
    }
    
    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public Integer getDelayInSeconds() {
        return delayInSeconds;
    }

    /**
     * Accepts any Integer, including null and negative values, with no check.
     */
    public void setDelayInSeconds(Integer delayInSeconds) {
        this.delayInSeconds = delayInSeconds;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public void setAppIdentifier(String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    
    public String getMacOsMdmAgentUserId() {
        return macOsMdmAgentUserId;
    }

    public void setMacOsMdmAgentUserId(String macOsMdmAgentUserId) {
        this.macOsMdmAgentUserId = macOsMdmAgentUserId;
    }
}
