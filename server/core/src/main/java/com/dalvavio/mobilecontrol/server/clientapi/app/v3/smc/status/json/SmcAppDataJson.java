/*
 * Extends the shared app data payload with lists of installed apps, certificates and profiles
 * under snake_case JSON keys. The push information type is left open so that each platform
 * subclass fixes it. Unknown properties are skipped when reading, and each list is left out of
 * written JSON when it is null.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;

import java.util.List;

/**
 * PUSHINFORMATIONTYPE is passed straight to AppDataJson; the Android, iOS and Windows Phone
 * subclasses each bind it to their own push information class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmcAppDataJson<PUSHINFORMATIONTYPE extends PushInformationJson> extends AppDataJson<PUSHINFORMATIONTYPE> {

    @JsonProperty(value = "installed_apps", required = false)
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private List<InstalledAppJson> installedApps;
    @JsonProperty(value = "installed_certs", required = false)
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private List<InstalledCertificateJson> installedCertificates;
    @JsonProperty(value = "installed_profiles", required = false)
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private List<InstalledProfileJson> installedProfiles;

    @Override
    public String toString() {
        // Prints only the three lists declared here, not inherited fields; a null list prints as
        // "null".
        return "SmcAppDataJson [installedApps=" + installedApps
                + ", installedCertificates=" + installedCertificates
                + ", installedProfiles=" + installedProfiles + "]";
    }

    public List<InstalledAppJson> getInstalledApps() {
        return installedApps;
    }

    /**
     * Keeps the caller's list reference as it is; setting null removes installed_apps from written
     * JSON, while an empty list is still written as [].
     */
    public void setInstalledApps(List<InstalledAppJson> installedApps) {
        this.installedApps = installedApps;
    }

    public List<InstalledCertificateJson> getInstalledCertificates() {
        return installedCertificates;
    }

    public void setInstalledCertificates(List<InstalledCertificateJson> installedCertificates) {
        this.installedCertificates = installedCertificates;
    }

    public List<InstalledProfileJson> getInstalledProfiles() {
        return installedProfiles;
    }

    public void setInstalledProfiles(List<InstalledProfileJson> installedProfiles) {
        this.installedProfiles = installedProfiles;
    }
}
