/*
 * Maps an iOS app protection policy between JSON and a Java object, adding a data encryption type,
 * a minimum SDK version string and a Face ID switch to the fields handled by
 * TargetedManagedAppProtection. The static factories create an empty instance and fill it through
 * initIosManagedAppProtection, which runs the superclass reader first; toJsonObject writes this
 * class's three keys and then lets the superclass add its own keys to the same builder. The public
 * constants name the four encryption types and gather them into one read-only set.
 */
package com.dalvavio.mobilecontrol.server.commons.azure.entities;

import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

public class IosManagedAppProtection extends TargetedManagedAppProtection {
  private static final long serialVersionUID = -3742121155792268838L;

  private static final String JSON_VALUE_MINIMUM_REQUIRED_SDK_VERSION = "minimumRequiredSdkVersion";
  /**
   * Data storage encryption level for applications running on iOS. Possible values are: useDeviceSettings, afterDeviceRestart, whenDeviceLockedExceptOpenFiles, whenDeviceLocked.
   */
  private static final String JSON_VALUE_APP_DATA_ENCRYPTION_TYPE = "appDataEncryptionType";

  /**
   * Indicates whether use of FaceID is allowed in place of PIN for access.
   */
  private static final String JSON_VALUE_FACE_ID_BLOCKED = "faceIdBlocked";

  public static final String APP_DATA_ENCRYPTION_TYPE_USE_DEVICE_SETTINGS  = "useDeviceSettings"; ;
  public static final String APP_DATA_ENCRYPTION_TYPE_AFTER_DEVICE_RESTART = "afterDeviceRestart";;
  public static final String APP_DATA_ENCRYPTION_TYPE_WHEN_DEVICE_LOCKED_EXCEPT_OPEN_FILES = "whenDeviceLockedExceptOpenFiles";
  public static final String APP_DATA_ENCRYPTION_TYPE_WHEN_DEVICE_LOCKED           = "whenDeviceLocked";

  /**
   * Unmodifiable, so callers cannot add entries; parsing and setAppDataEncryptionType store any
   * string as given, so a caller has to test membership against this set, e.g.
   * contains("whenDeviceLocked") is true while contains("WhenDeviceLocked") is false because
   * matching is case-sensitive.
   */
  public static final Set<String> APP_DATA_ENCRYPTION_TYPE_VALUES = Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList( APP_DATA_ENCRYPTION_TYPE_USE_DEVICE_SETTINGS,
                                   APP_DATA_ENCRYPTION_TYPE_AFTER_DEVICE_RESTART,
                                   APP_DATA_ENCRYPTION_TYPE_WHEN_DEVICE_LOCKED_EXCEPT_OPEN_FILES,
                                   APP_DATA_ENCRYPTION_TYPE_WHEN_DEVICE_LOCKED) ));

  private String appDataEncryptionType;

  private String minimumRequiredSdkVersion;

  private boolean faceIdBlocked;

  public static IosManagedAppProtection fromJsonObject(final JsonObject obj) {
    IosManagedAppProtection fromJson = new IosManagedAppProtection();
    fromJson.initIosManagedAppProtection(obj);
    return fromJson;
  }

  /**
   * The try-with-resources closes the JsonReader and with it the stream; input that is not a JSON
   * object makes readObject throw before any instance is returned.
   */
  public static IosManagedAppProtection fromJsonStream(final InputStream in) {
    try (JsonReader reader = Json.createReader(in)) {
      IosManagedAppProtection fromJson = new IosManagedAppProtection();
      fromJson.initIosManagedAppProtection(reader.readObject());
      return fromJson;
    }
  }

  /**
   * Missing or wrongly typed keys fall back to "" for the two strings and to false for
   * faceIdBlocked, so an object holding only superclass keys still parses.
   */
  void initIosManagedAppProtection(final JsonObject obj) {
    super.initTargetedManagedAppProtection(obj);
    this.appDataEncryptionType      = obj.getString(JSON_VALUE_APP_DATA_ENCRYPTION_TYPE, "");
    this.minimumRequiredSdkVersion  = obj.getString(JSON_VALUE_MINIMUM_REQUIRED_SDK_VERSION, "");
    this.faceIdBlocked              = obj.getBoolean(JSON_VALUE_FACE_ID_BLOCKED, false);
  }

  @Override
  public JsonObject toJsonObject() {
    JsonObjectBuilder ob = Json.createObjectBuilder();
    // JsonObjectBuilder.add throws NullPointerException for a null String, so
    // appDataEncryptionType, like the SDK version, goes through addValueOrNull.
    JSONTools.addValueOrNull(ob,JSON_VALUE_APP_DATA_ENCRYPTION_TYPE, this.appDataEncryptionType);
    JSONTools.addValueOrNull(ob,JSON_VALUE_MINIMUM_REQUIRED_SDK_VERSION, this.minimumRequiredSdkVersion);
    ob.add(JSON_VALUE_FACE_ID_BLOCKED,this.faceIdBlocked);
    // Called last, so on a name clash JsonObjectBuilder keeps the value written by the superclass.
    super.addToJsonObject(ob);
    return ob.build();
  }

  public String getAppDataEncryptionType() {
    return appDataEncryptionType;
  }

  public void setAppDataEncryptionType(String appDataEncryptionType) {
    this.appDataEncryptionType = appDataEncryptionType;
  }

  public String getMinimumRequiredSdkVersion() {
    return minimumRequiredSdkVersion;
  }

  public void setMinimumRequiredSdkVersion(String minimumRequiredSdkVersion) {
    this.minimumRequiredSdkVersion = minimumRequiredSdkVersion;
  }

  public boolean isFaceIdBlocked() {
    return faceIdBlocked;
  }

  public void setFaceIdBlocked(boolean faceIdBlocked) {
    this.faceIdBlocked = faceIdBlocked;
  }

}
