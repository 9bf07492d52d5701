/*
 * Holds one restriction value of a bundle. Bundle.copyBundle calls copyBundleValue on each entry,
 * and getCollectionValueToString turns the multiselect array into one display text.
 */
package com.dalvavio.mobilecontrol.server.adminui.appmanagement.afw;

import java.io.Serializable;

/**
 * The value of one restriction inside a bundle. The type is the restriction type of the schema
 * ("string", "bool", "choice", "integer", "multiselect", "hidden") and says which value is used.
 */
public class BundleValue implements Serializable {
    private static final long serialVersionUID = 3866092710533958641L;

    private String key;
    private String type;
    private String stringValue;
    private Boolean booleanValue;
    private Integer integerValue;
    private String[] collectionValue;

    /**
     * Strings, Boolean and Integer cannot change, so sharing them is enough. Only the array is
     * cloned, because a shared array would let changes in one copy show up in the other.
     */
    BundleValue copyBundleValue() {
        BundleValue copy = new BundleValue();
        copy.key = key;
        copy.type = type;
        copy.stringValue = stringValue;
        copy.booleanValue = booleanValue;
        copy.integerValue = integerValue;
        copy.collectionValue = collectionValue == null ? null : collectionValue.clone();
        return copy;
    }

    /**
     * The multiselect values as one text, separated by ", ".
     */
    public String getCollectionValueToString() {
        // A null array yields an empty string. For example, {"a","b"} gives "a, b".
        return collectionValue == null ? "" : String.join(", ", collectionValue);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public Integer getIntegerValue() {
        return integerValue;
    }

    public void setIntegerValue(Integer integerValue) {
        this.integerValue = integerValue;
    }

    public String[] getCollectionValue() {
        return collectionValue;
    }

    /**
     * The array is stored as given and not copied, so later changes the caller makes to it show up
     * here.
     */
    public void setCollectionValue(String[] collectionValue) {
        this.collectionValue = collectionValue;
    }
}
