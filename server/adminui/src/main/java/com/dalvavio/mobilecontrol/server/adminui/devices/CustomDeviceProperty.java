package com.dalvavio.mobilecontrol.server.adminui.devices;

import java.io.Serializable;
import java.util.Objects;

/**
 * A custom device property as the device page edits it. Two properties are equal when their keys
 * are equal, whatever their values; they sort by key, ignoring case.
 */
public class CustomDeviceProperty implements Comparable<CustomDeviceProperty>, Serializable {
    private static final long serialVersionUID = 2975300561930284215L;

    private final String key;
    private String value;

    public CustomDeviceProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int compareTo(CustomDeviceProperty other) {
        return key.compareToIgnoreCase(other.key);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CustomDeviceProperty && Objects.equals(key, ((CustomDeviceProperty) obj).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
