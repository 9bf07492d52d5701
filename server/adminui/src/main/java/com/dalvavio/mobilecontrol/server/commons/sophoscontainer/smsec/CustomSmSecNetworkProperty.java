package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec;

import java.io.Serializable;
import java.util.Locale;

/**
 * One custom SMSec network property of a profile, a key and its value. Keys are compared ignoring case, so
 * two entries with the same key count as equal whatever their values; the list is sorted by key.
 */
public class CustomSmSecNetworkProperty implements Serializable, Comparable<CustomSmSecNetworkProperty> {

    private static final long serialVersionUID = 1L;

    private final String key;

    private String value;

    public CustomSmSecNetworkProperty(String key, String value) {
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
    public int compareTo(CustomSmSecNetworkProperty other) {
        return String.CASE_INSENSITIVE_ORDER.compare(key, other.key);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CustomSmSecNetworkProperty && key != null && key.equalsIgnoreCase(((CustomSmSecNetworkProperty) obj).key);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.toLowerCase(Locale.ROOT).hashCode();
    }
}
