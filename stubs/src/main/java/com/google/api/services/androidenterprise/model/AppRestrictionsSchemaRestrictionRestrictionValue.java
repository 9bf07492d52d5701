// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

/**
 * clone() and set(...) are inherited from GenericJson here and return that type. The published
 * model overrides them to return its own class.
 */
public final class AppRestrictionsSchemaRestrictionRestrictionValue extends GenericJson {

    @Key
    private Boolean valueBool;

    public Boolean getValueBool() {
        return valueBool;
    }

    public AppRestrictionsSchemaRestrictionRestrictionValue setValueBool(Boolean valueBool) {
        this.valueBool = valueBool;
        return this;
    }

    @Key
    private Integer valueInteger;

    public Integer getValueInteger() {
        return valueInteger;
    }

    public AppRestrictionsSchemaRestrictionRestrictionValue setValueInteger(Integer valueInteger) {
        this.valueInteger = valueInteger;
        return this;
    }

    @Key
    private List<String> valueMultiselect;

    public List<String> getValueMultiselect() {
        return valueMultiselect;
    }

    public AppRestrictionsSchemaRestrictionRestrictionValue setValueMultiselect(List<String> valueMultiselect) {
        this.valueMultiselect = valueMultiselect;
        return this;
    }

    @Key
    private String valueString;

    public String getValueString() {
        return valueString;
    }

    public AppRestrictionsSchemaRestrictionRestrictionValue setValueString(String valueString) {
        this.valueString = valueString;
        return this;
    }

    @Key
    private String type;

    public String getType() {
        return type;
    }

    public AppRestrictionsSchemaRestrictionRestrictionValue setType(String type) {
        this.type = type;
        return this;
    }
}
