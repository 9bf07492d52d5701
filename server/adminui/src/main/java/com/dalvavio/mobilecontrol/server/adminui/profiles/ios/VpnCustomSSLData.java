package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;

import java.io.Serializable;
import java.util.Objects;

/**
 * One key/value setting of a custom SSL VPN (the VendorConfig of the VPN payload), as edited in the iOS profile
 * editor. Two settings are equal when their keys are, as a key can be set only once; they sort by key.
 */
public class VpnCustomSSLData implements Serializable, Comparable<VpnCustomSSLData> {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    public VpnCustomSSLData() {
    }

    public VpnCustomSSLData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VpnCustomSSLData && Objects.equals(key, ((VpnCustomSSLData) other).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public int compareTo(VpnCustomSSLData other) {
        return String.valueOf(key).compareToIgnoreCase(String.valueOf(other.key));
    }
}
