/*
 * Embeddable composite key that identifies a device property row by the pair of a property key of
 * at most 100 characters and a device id. equals and hashCode both use the two fields together, so
 * two keys match only when the key and the device id are both equal, and a null field matches only
 * null.
 */
package com.dalvavio.mobilecontrol.server.device;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Composite primary key of a device property: a device holds at most one value per property key.
 */
@Embeddable
public class DevicePropertyPK implements Serializable {

    private static final long serialVersionUID = 6042873311946502211L;

    @Column(name = "propertykey", nullable = false, length = 100)
    @Size(max = 100)
    @NotNull
    private String propertyKey;

    @Column(name = "deviceid")
    private Long deviceId;

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(propertyKey, deviceId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing classes exactly, not with instanceof, means an instance of a subclass never
        // equals a plain DevicePropertyPK.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DevicePropertyPK other = (DevicePropertyPK) obj;
        return Objects.equals(propertyKey, other.propertyKey) && Objects.equals(deviceId, other.deviceId);
    }

    @Override
    public String toString() {
        return "DevicePropertyPK [propertyKey=" + propertyKey + ", deviceId=" + deviceId + "]";
    }
}
