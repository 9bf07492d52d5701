package com.dalvavio.mobilecontrol.server.sophoscontainer.sse;

import java.io.Serializable;
import java.util.Locale;

/**
 * One custom SSE property of a profile, a key and its value. Keys are compared ignoring case, so
 * two entries with the same key count as equal whatever their values; the list is sorted by key.
 */
public class CustomSseProperty implements Serializable, Comparable<CustomSseProperty> {

    private static final long serialVersionUID = 1L;

    private final String key;

    private String value;

    public CustomSseProperty(String key, String value) {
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
    public int compareTo(CustomSseProperty other) {
        return String.CASE_INSENSITIVE_ORDER.compare(key, other.key);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CustomSseProperty && key != null && key.equalsIgnoreCase(((CustomSseProperty) obj).key);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.toLowerCase(Locale.ROOT).hashCode();
    }
}
