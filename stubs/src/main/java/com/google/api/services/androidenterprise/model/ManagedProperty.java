// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

/**
 * Unlike the library class, this stub declares no clone() or set(String, Object) override, so
 * those inherited GenericJson methods return GenericJson rather than ManagedProperty.
 */
public final class ManagedProperty extends GenericJson {

    @Key
    private Boolean valueBool;

    public Boolean getValueBool() {
        return valueBool;
    }

    public ManagedProperty setValueBool(Boolean valueBool) {
        this.valueBool = valueBool;
        return this;
    }

    @Key
    private String key;

    public String getKey() {
        return key;
    }

    public ManagedProperty setKey(String key) {
        this.key = key;
        return this;
    }

    @Key
    private String valueString;

    public String getValueString() {
        return valueString;
    }

    public ManagedProperty setValueString(String valueString) {
        this.valueString = valueString;
        return this;
    }

    @Key
    private Integer valueInteger;

    public Integer getValueInteger() {
        return valueInteger;
    }

    public ManagedProperty setValueInteger(Integer valueInteger) {
        this.valueInteger = valueInteger;
        return this;
    }

    @Key
    private List<String> valueStringArray;

    public List<String> getValueStringArray() {
        return valueStringArray;
    }

    public ManagedProperty setValueStringArray(List<String> valueStringArray) {
        this.valueStringArray = valueStringArray;
        return this;
    }

    @Key
    private List<ManagedPropertyBundle> valueBundleArray;

    public List<ManagedPropertyBundle> getValueBundleArray() {
        return valueBundleArray;
    }

    public ManagedProperty setValueBundleArray(List<ManagedPropertyBundle> valueBundleArray) {
        this.valueBundleArray = valueBundleArray;
        return this;
    }

    @Key
    private ManagedPropertyBundle valueBundle;

    public ManagedPropertyBundle getValueBundle() {
        return valueBundle;
    }

    public ManagedProperty setValueBundle(ManagedPropertyBundle valueBundle) {
        this.valueBundle = valueBundle;
        return this;
    }
}
