package com.dalvavio.mobilecontrol.server.commons.messaging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * Unknown JSON fields are ignored on deserialization, so senders may add fields without breaking
 * readers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TriggerMessage {

  public static final String TRIGGER_TYPE_WINDOWS_MDM = "winmdm";
  public static final String TRIGGER_TYPE_WINDOWS_APP = "winapp";
  public static final String TRIGGER_TYPE_IOS_MDM = "iosmdm";
  public static final String TRIGGER_TYPE_IOS_APP = "iosapp";
  public static final String TRIGGER_TYPE_ANDROID_APP = "androidapp";

  public static final String MESSAGE_TYPE_MPNS_TOAST_COMPLIANCE = "wns.compliance";
  public static final String MESSAGE_TYPE_MPNS_TOAST_SYNC = "wns.sync";

  public static final String MESSAGE_TYPE_IOS_APP_MESSAGE_NOTIFICATION = "iosapp.message";
  public static final String MESSAGE_TYPE_IOS_APP_NON_COMPLIANT = "iosapp.noncompliant";
  public static final String MESSAGE_TYPE_IOS_APP_COMPLIANT = "iosapp.compliant";
  public static final String MESSAGE_TYPE_IOS_APP_SILENT = "iosapp.silent";
  public static final String MESSAGE_TYPE_IOS_APP_CERT_HASH = "iosapp.certhash";
  public static final String MESSAGE_TYPE_IOS_MDM_ENFORCE = "iosmdm.enforce";

  /**
   * Each new instance gets a random id. Deserialization replaces it with the value carried in the
   * JSON.
   */
  @JsonProperty(required = true)
  private String uuid = UUID.randomUUID().toString();

  @JsonProperty(required = true)
  private Long deviceId;

  /**
   * The builders below set the delay explicitly. A message created with the constructor alone
   * keeps a null delay.
   */
  @JsonProperty(defaultValue = "0")
  private Integer delayInSeconds;

  @JsonProperty(required = true)
  private String triggerType;

  /**
   * Holds one of the MESSAGE_TYPE_* constants or null. Only some builders set it.
   */
  private String messageType;
  private String appIdentifier;
  private String messageId;

  /**
   * Not included in toString.
   */
  private String message;

  @Override
  public String toString() {
    // Omits the message body and prints the uuid before the bracketed fields.
    return "TriggerMessage "
        + uuid
        + " [deviceId=" + deviceId
        + ", delayInSeconds=" + delayInSeconds
        + ", triggerType=" + triggerType
        + ", messageType=" + messageType
        + ", appIdentifier=" + appIdentifier
        + ", messageId=" + messageId
        + "]";
  }

  /**
   * Builds a trigger message for an iOS MDM (Apple) with the given parameters.
   *
   * @param deviceId         of the device to trigger
   * @param delayInSeconds   before sending trigger (0 = immediately)
   * @param enforceCheckIn   if check-in status will be enforced if device isn't responding
   * @return the build message
   */
  public static TriggerMessage buildIosMdmTriggerMessage(Long deviceId, Integer delayInSeconds, boolean enforceCheckIn) {
    // The delay is passed through unchanged and may be null. The messageType stays null unless
    // check-in is enforced.
    TriggerMessage triggerMessage = new TriggerMessage();
    triggerMessage.setDeviceId(deviceId);
    triggerMessage.setDelayInSeconds(delayInSeconds);
    if (enforceCheckIn) {
      triggerMessage.setMessageType(MESSAGE_TYPE_IOS_MDM_ENFORCE);
    }
    triggerMessage.setTriggerType(TRIGGER_TYPE_IOS_MDM);
    return triggerMessage;
  }

  /**
   * Builds a trigger message for an iOS app with the given parameters
   *
   * @param deviceId         of the device to trigger
   * @param messageType      of the notification. Use {@link #MESSAGE_TYPE_IOS_APP_COMPLIANT},
   *                         {@link #MESSAGE_TYPE_IOS_APP_NON_COMPLIANT}, {@link #MESSAGE_TYPE_IOS_APP_SILENT} or
   *                         {@link #MESSAGE_TYPE_IOS_APP_MESSAGE_NOTIFICATION}
   * @return the build message
   */
  public static TriggerMessage buildIosAppTriggerMessage(Long deviceId, String messageType) {
    // The delay is fixed to 0 here. messageType is taken as given and not validated against the
    // constants.
    TriggerMessage triggerMessage = new TriggerMessage();
    triggerMessage.setDeviceId(deviceId);
    triggerMessage.setMessageType(messageType);
    triggerMessage.setDelayInSeconds(0);
    triggerMessage.setTriggerType(TRIGGER_TYPE_IOS_APP);
    return triggerMessage;
  }

  /**
   * Builds a trigger message for an Android SMC with the given parameters
   *
   * @param deviceId         of the device to trigger
   * @return the build message
   */
  public static TriggerMessage buildAndroidSmcTriggerMessage(Long deviceId) {
    // Differs from the SmSec builder only in the app identifier, which is empty here. Both use the
    // messageId "system".
    TriggerMessage triggerMessage = new TriggerMessage();
    triggerMessage.setAppIdentifier("");
    triggerMessage.setDeviceId(deviceId);
    triggerMessage.setMessageId("system");
    triggerMessage.setDelayInSeconds(0);
    triggerMessage.setTriggerType(TRIGGER_TYPE_ANDROID_APP);
    return triggerMessage;
  }

  /**
   * Builds a trigger message for Android SMSEC with the given parameters.
   *
   * @param deviceId of the device to trigger
   * @return the build message
   */
  public static TriggerMessage buildAndroidSmSecTriggerMessage(Long deviceId) {
    TriggerMessage triggerMessage = new TriggerMessage();
    // Differs from the SMC builder only in this app identifier value.
    triggerMessage.setAppIdentifier("smsec_app.");
    triggerMessage.setDeviceId(deviceId);
    triggerMessage.setMessageId("system");
    triggerMessage.setDelayInSeconds(0);
    triggerMessage.setTriggerType(TRIGGER_TYPE_ANDROID_APP);
    return triggerMessage;
  }

  /**
   * Builds a trigger message for a Windows MDM with the given parameters.
   *
   * @param deviceId on the device to trigger
   * @return the build message
   */
  public static TriggerMessage buildWindowsMdmTriggerMessage(Long deviceId) {
    // No messageType is set for Windows MDM triggers, so it stays null.
    TriggerMessage triggerMessage = new TriggerMessage();
    triggerMessage.setDeviceId(deviceId);
    triggerMessage.setDelayInSeconds(0);
    triggerMessage.setTriggerType(TRIGGER_TYPE_WINDOWS_MDM);
    return triggerMessage;
  }

  /**
   * Builds a trigger message for a Windows App with the given parameters.
   *
   * @param deviceId on the device to trigger
   * @param messageType of the notification
   * @return the build message
   */
  public static TriggerMessage buildWindowsAppTriggerMessage(Long deviceId, String messageType) {
    // The messageType is stored as given. The MESSAGE_TYPE_MPNS_TOAST_* constants are the Windows
    // values defined in this class.
    TriggerMessage triggerMessage = new TriggerMessage();
    triggerMessage.setDeviceId(deviceId);
    triggerMessage.setDelayInSeconds(0);
    triggerMessage.setTriggerType(TRIGGER_TYPE_WINDOWS_APP);
    triggerMessage.setMessageType(messageType);
    return triggerMessage;
  }

  /**
   * @return the deviceId
   */
  public Long getDeviceId() {
    return deviceId;
  }

  /**
   * @param deviceId the deviceId to set
   */
  public void setDeviceId(Long deviceId) {
    this.deviceId = deviceId;
  }

  /**
   * @return the triggerType
   */
  public String getTriggerType() {
    return triggerType;
  }

  /**
   * @param triggerType the triggerType to set
   */
  public void setTriggerType(String triggerType) {
    this.triggerType = triggerType;
  }

  /**
   * @return the delayInSeconds
   */
  public Integer getDelayInSeconds() {
    return delayInSeconds;
  }

  /**
   * @param delayInSeconds the delayInSeconds to set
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

}
