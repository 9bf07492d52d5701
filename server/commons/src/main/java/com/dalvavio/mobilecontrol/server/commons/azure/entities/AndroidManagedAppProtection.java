/*
 * Maps an Android app protection policy between JSON and a Java object, adding two patch version
 * strings and three boolean switches to the fields handled by TargetedManagedAppProtection. Both
 * static factories create an empty instance and fill it through initAndroidManagedAppProtection,
 * which lets the superclass read its fields before this class reads its own. toJsonObject works
 * the other way round: it writes this class's five keys into a fresh builder and then hands the
 * same builder to the superclass, so one flat JSON object holds the fields of both levels.
 */
package com.dalvavio.mobilecontrol.server.commons.azure.entities;

import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;

import java.io.InputStream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

public class AndroidManagedAppProtection extends TargetedManagedAppProtection {
  private static final long serialVersionUID = -7550376119962611461L;

  /**
   * The latest android patch version number that the user will receive warning about being below.
   * Example: 2019-01-01
   */
  private static final String JSON_VALUE_MINIMUM_WARNING_PATCH_VERSION = "minimumWarningPatchVersion";
  /**
   * The latest android patch version number that the user will be blocked from accessing the service below this value.
   * Example:  2016-12-01
   */
  private static final String JSON_VALUE_MINIMUM_REQUIRED_PATCH_VERSION = "minimumRequiredPatchVersion";
  /**
   * If the app data of the protected apps should be encrypted.
   */
  private static final String JSON_VALUE_ENCRYPT_APP_DATA = "encryptAppData";
  /**
   * If set to true, app level encryption is disabled if device level encryption is enabled.
   */
  private static final String JSON_VALUE_DISABLE_APP_ENCRYPTION_IF_DEVICE_ENCRYPTION_IS_ENABLED = "disableAppEncryptionIfDeviceEncryptionIsEnabled";
  /**
   * If the user can capture the screen contents.
   */
  private static final String JSON_VALUE_SCREEN_CAPTURE_BLOCKED = "screenCaptureBlocked";

  private boolean screenCaptureBlocked;

  private boolean disableAppEncryptionIfDeviceEncryptionIsEnabled;

  private boolean encryptAppData;

  /**
   * Holds whatever string the JSON carried, in the example format shown on the key constant;
   * nothing here parses it as a date, and it is "" when the key is missing, null or not a string.
   */
  private String minimumRequiredPatchVersion;

  private String minimumWarningPatchVersion;

  public static AndroidManagedAppProtection fromJsonObject(final JsonObject obj) {
    AndroidManagedAppProtection fromJson = new AndroidManagedAppProtection();
    fromJson.initAndroidManagedAppProtection(obj);
    return fromJson;
  }

  /**
   * Reads one JSON object from the stream and builds the policy from it; the try-with-resources
   * closes the JsonReader, which also closes the stream, so callers cannot read from it
   * afterwards. If the content is not a JSON object, readObject throws and no instance is
   * returned.
   */
  public static AndroidManagedAppProtection fromJsonStream(final InputStream in) {
    try (JsonReader reader = Json.createReader(in)) {
      AndroidManagedAppProtection fromJson = new AndroidManagedAppProtection();
      fromJson.initAndroidManagedAppProtection(reader.readObject());
      return fromJson;
    }
  }

  /**
   * Superclass fields are read first, so this class's fields are set on a base that is already
   * filled. Each boolean falls back to false and each patch version to "" when the key is missing
   * or holds another JSON type, so a partial object still gives a usable instance; for example
   * {"encryptAppData":true} gives encryptAppData true and the other two booleans false.
   */
  void initAndroidManagedAppProtection(final JsonObject obj) {
    super.initTargetedManagedAppProtection(obj);
    this.screenCaptureBlocked = obj.getBoolean(JSON_VALUE_SCREEN_CAPTURE_BLOCKED,false);
    this.disableAppEncryptionIfDeviceEncryptionIsEnabled = obj.getBoolean(JSON_VALUE_DISABLE_APP_ENCRYPTION_IF_DEVICE_ENCRYPTION_IS_ENABLED,false);
    this.encryptAppData = obj.getBoolean(JSON_VALUE_ENCRYPT_APP_DATA,false);
    this.minimumRequiredPatchVersion = obj.getString(JSON_VALUE_MINIMUM_REQUIRED_PATCH_VERSION,"");
    this.minimumWarningPatchVersion = obj.getString(JSON_VALUE_MINIMUM_WARNING_PATCH_VERSION,"");
  }

  @Override
  public JsonObject toJsonObject() {
    JsonObjectBuilder ob = Json.createObjectBuilder();
    ob.add(JSON_VALUE_DISABLE_APP_ENCRYPTION_IF_DEVICE_ENCRYPTION_IS_ENABLED,disableAppEncryptionIfDeviceEncryptionIsEnabled);
    ob.add(JSON_VALUE_ENCRYPT_APP_DATA,encryptAppData);
    ob.add(JSON_VALUE_SCREEN_CAPTURE_BLOCKED,screenCaptureBlocked);
    JSONTools.addValueOrNull(ob,JSON_VALUE_MINIMUM_REQUIRED_PATCH_VERSION,minimumRequiredPatchVersion);
    JSONTools.addValueOrNull(ob,JSON_VALUE_MINIMUM_WARNING_PATCH_VERSION,minimumWarningPatchVersion);
    // Runs after this class's keys are added; JsonObjectBuilder.add replaces an earlier value for
    // the same name, so a key also written by the superclass would take the superclass value.
    super.addToJsonObject(ob);
    return ob.build();
  }

  public boolean isScreenCaptureBlocked() {
    return screenCaptureBlocked;
  }

  public void setScreenCaptureBlocked(boolean screenCaptureBlocked) {
    this.screenCaptureBlocked = screenCaptureBlocked;
  }

  public boolean isDisableAppEncryptionIfDeviceEncryptionIsEnabled() {
    return disableAppEncryptionIfDeviceEncryptionIsEnabled;
  }

  public void setDisableAppEncryptionIfDeviceEncryptionIsEnabled(boolean disableAppEncryptionIfDeviceEncryptionIsEnabled) {
    this.disableAppEncryptionIfDeviceEncryptionIsEnabled = disableAppEncryptionIfDeviceEncryptionIsEnabled;
  }

  public boolean isEncryptAppData() {
    return encryptAppData;
  }

  public void setEncryptAppData(boolean encryptAppData) {
    this.encryptAppData = encryptAppData;
  }

  public String getMinimumRequiredPatchVersion() {
    return minimumRequiredPatchVersion;
  }

  public void setMinimumRequiredPatchVersion(String minimumRequiredPatchVersion) {
    this.minimumRequiredPatchVersion = minimumRequiredPatchVersion;
  }

  public String getMinimumWarningPatchVersion() {
    return minimumWarningPatchVersion;
  }

  public void setMinimumWarningPatchVersion(String minimumWarningPatchVersion) {
    this.minimumWarningPatchVersion = minimumWarningPatchVersion;
  }
}
