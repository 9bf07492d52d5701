package com.dalvavio.mobilecontrol.server.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Objects;

/**
 * A custom property every new device gets, with its preset value. The configured template is a JSON
 * array of these. Two templates are equal if they name the same property key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DevicePropertyTemplate implements Serializable {

    private static final long serialVersionUID = 5283411049577212603L;

    private String propertyKey;

    private String value;

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(propertyKey);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(propertyKey, ((DevicePropertyTemplate) obj).propertyKey);
    }

    @Override
    public String toString() {
        return "DevicePropertyTemplate [propertyKey=" + propertyKey + ", value=" + value + "]";
    }
}
