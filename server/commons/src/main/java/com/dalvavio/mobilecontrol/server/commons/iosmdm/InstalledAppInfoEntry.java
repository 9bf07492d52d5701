/*
 * Holds one installed application's identifier, name, version and two sizes as a serializable
 * bean. Jackson can build it through the no-argument constructor and the setters, or callers can
 * fill it in one step through the full constructor. Unknown JSON properties are skipped instead of
 * causing a failure, and toString renders only the fields that are set.
 */
package com.dalvavio.mobilecontrol.server.commons.iosmdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InstalledAppInfoEntry implements Serializable {

  private static final long serialVersionUID = -6727043501714337037L;

  private String identifier;
  private String appName;
  private String appVersion;
  /**
   * Boxed Long lets a missing size stay null, distinct from a reported size of zero, so the
   * getters may return null.
   */
  private Long bundleSize;
  private Long dynamicSize;

  public InstalledAppInfoEntry() {

  }

  public InstalledAppInfoEntry(String identifier, String appName, String appVersion, Long bundleSize, Long dynamicSize) {
    this.identifier = identifier;
    this.appName = appName;
    this.appVersion = appVersion;
    this.bundleSize = bundleSize;
    this.dynamicSize = dynamicSize;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  public void setBundleSize(Long bundleSize) {
    this.bundleSize = bundleSize;
  }

  public void setDynamicSize(Long dynamicSize) {
    this.dynamicSize = dynamicSize;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getAppName() {
    return appName;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public Long getBundleSize() {
    return bundleSize;
  }

  public Long getDynamicSize() {
    return dynamicSize;
  }

  @Override
  public String toString() {
    // Each non-null field adds "name=value, " except dynamicSize, so with only identifier "a" set
    // the result is "InstalledAppInfo [identifier=a, ]".
    StringBuilder builder = new StringBuilder();
    builder.append("InstalledAppInfo [");
    if (identifier != null) {
      builder.append("identifier=");
      builder.append(identifier);
      builder.append(", ");
    }
    if (appName != null) {
      builder.append("appName=");
      // Only appName is passed through a StringUtils helper instead of being appended as is.
      builder.append(StringUtils.obfuscate(appName));
      builder.append(", ");
    }
    if (appVersion != null) {
      builder.append("appVersion=");
      builder.append(appVersion);
      builder.append(", ");
    }
    if (bundleSize != null) {
      builder.append("bundleSize=");
      builder.append(bundleSize);
      builder.append(", ");
    }
    if (dynamicSize != null) {
      builder.append("dynamicSize=");
      builder.append(dynamicSize);
    }
    builder.append("]");
    return builder.toString();
  }

}
