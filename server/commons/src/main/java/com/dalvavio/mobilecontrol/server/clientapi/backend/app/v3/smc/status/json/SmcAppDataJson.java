/*
 * Extends the app's status payload with three optional inventories: installed apps, certificates
 * and profiles. Each is a JSON list that is left out of serialized output while it is null. The
 * push-information type stays generic so that platform subclasses, such as the Android one, can
 * fix it. Unknown incoming properties are ignored rather than failing deserialization.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmcAppDataJson<PUSHINFORMATIONTYPE extends PushInformationJson> extends
    AppDataJson<PUSHINFORMATIONTYPE> {

  /**
   * NON_NULL drops only a null list; an empty list is still written as [].
   */
  @JsonProperty(value = "installed_apps", required = false)
  @JsonInclude(Include.NON_NULL)
  private List<InstalledAppJson> installedApps;

  @JsonProperty(value = "installed_certs", required = false)
  @JsonInclude(Include.NON_NULL)
  private List<AppDataJson.InstalledCertificateJson> installedCertificates;

  @JsonProperty(value = "installed_profiles", required = false)
  @JsonInclude(Include.NON_NULL)
  private List<AppDataJson.InstalledProfileJson> installedProfiles;

  @Override
  public String toString() {
    // Only the three lists declared in this class are printed; nothing inherited from AppDataJson
    // appears here.
    return "SmcAppDataJson [installedApps=" + installedApps + ", installedCertificates="
        + installedCertificates + ", installedProfiles=" + installedProfiles + "]";
  }

  // #JSONGETTERSSETTERS#
  public List<InstalledAppJson> getInstalledApps() {
    return installedApps;
  }

  public void setInstalledApps(List<InstalledAppJson> installedApps) {
    this.installedApps = installedApps;
  }

  public List<AppDataJson.InstalledCertificateJson> getInstalledCertificates() {
    return installedCertificates;
  }

  public void setInstalledCertificates(
      List<AppDataJson.InstalledCertificateJson> installedCertificates) {
    this.installedCertificates = installedCertificates;
  }

  public List<AppDataJson.InstalledProfileJson> getInstalledProfiles() {
    return installedProfiles;
  }

  public void setInstalledProfiles(List<AppDataJson.InstalledProfileJson> installedProfiles) {
    this.installedProfiles = installedProfiles;
  }
  // #JSONGETTERSSETTERS#

}
