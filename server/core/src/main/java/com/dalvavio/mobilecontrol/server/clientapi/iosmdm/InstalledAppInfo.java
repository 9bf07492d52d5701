/*
 * JPA entity holding one installed-app list per device, keyed by the device id, with the list
 * stored as JSON text in a non-null column of up to 1048576 characters.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "installedappinfo")
public class InstalledAppInfo implements Serializable {

    private static final long serialVersionUID = -8028728932418293700L;

    /**
     * No generation strategy is declared, so the caller must set the device id before persisting;
     * each device id maps to at most one row.
     */
    @Id
    @Column(name = "deviceid", nullable = false)
    private Long deviceId;

    // the app list as JSON: a text column
    @Column(name = "appinfojson", nullable = false, length = 1048576)
    private String appInfoJson;

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public String getAppInfoJson() {
        return appInfoJson;
    }

    public void setAppInfoJson(String appInfoJson) {
        this.appInfoJson = appInfoJson;
    }
}
