/*
 * Identifies one property row by its device id plus property key, so a device has at most one
 * value per key. Value-based equals and hashCode let two key instances holding the same pair stand
 * for the same row.
 */
package com.dalvavio.mobilecontrol.server.commons.device;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite key of table <i>deviceproperty</i>: device id and property key.
 */
@Embeddable
public class DevicePropertyPK implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "deviceid", nullable = false)
    private Long deviceId;

    @Column(name = "propertykey", nullable = false, length = 100)
    private String propertyKey;

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(final Long deviceId) {
        this.deviceId = deviceId;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(final String propertyKey) {
        this.propertyKey = propertyKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DevicePropertyPK)) {
            return false;
        }
        DevicePropertyPK other = (DevicePropertyPK) o;
        // Objects.equals treats two nulls as equal, so keys whose deviceId is not yet filled match
        // whenever their property keys match.
        return Objects.equals(deviceId, other.deviceId) && Objects.equals(propertyKey, other.propertyKey);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals; changing either while the key sits in a hash
        // set leaves it filed under the old hash.
        return Objects.hash(deviceId, propertyKey);
    }

    @Override
    public String toString() {
        return "DevicePropertyPK [deviceId=" + deviceId + ", propertyKey=" + propertyKey + "]";
    }
}
