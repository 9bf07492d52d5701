// Stands in for the Google Play EMM API client library (google-api-services-androidenterprise),
// which no registry serves: a JSON model class of that API with the members the project calls.
package com.google.api.services.androidenterprise.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

/**
 * clone() and set(...) here are inherited from GenericJson and return GenericJson, so a caller has
 * to cast. The published model overrides both to return AppRestrictionsSchemaRestriction.
 */
public final class AppRestrictionsSchemaRestriction extends GenericJson {

    @Key
    private String restrictionType;

    public String getRestrictionType() {
        return restrictionType;
    }

    public AppRestrictionsSchemaRestriction setRestrictionType(String restrictionType) {
        this.restrictionType = restrictionType;
        return this;
    }

    @Key
    private String key;

    public String getKey() {
        return key;
    }

    public AppRestrictionsSchemaRestriction setKey(String key) {
        this.key = key;
        return this;
    }

    @Key
    private AppRestrictionsSchemaRestrictionRestrictionValue defaultValue;

    public AppRestrictionsSchemaRestrictionRestrictionValue getDefaultValue() {
        return defaultValue;
    }

    public AppRestrictionsSchemaRestriction setDefaultValue(AppRestrictionsSchemaRestrictionRestrictionValue defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    @Key
    private String title;

    public String getTitle() {
        return title;
    }

    public AppRestrictionsSchemaRestriction setTitle(String title) {
        this.title = title;
        return this;
    }

    @Key
    private String description;

    public String getDescription() {
        return description;
    }

    public AppRestrictionsSchemaRestriction setDescription(String description) {
        this.description = description;
        return this;
    }

    @Key
    private List<String> entry;

    public List<String> getEntry() {
        return entry;
    }

    public AppRestrictionsSchemaRestriction setEntry(List<String> entry) {
        this.entry = entry;
        return this;
    }

    @Key
    private List<String> entryValue;

    public List<String> getEntryValue() {
        return entryValue;
    }

    public AppRestrictionsSchemaRestriction setEntryValue(List<String> entryValue) {
        this.entryValue = entryValue;
        return this;
    }

    @Key
    private List<AppRestrictionsSchemaRestriction> nestedRestriction;

    public List<AppRestrictionsSchemaRestriction> getNestedRestriction() {
        return nestedRestriction;
    }

    public AppRestrictionsSchemaRestriction setNestedRestriction(List<AppRestrictionsSchemaRestriction> nestedRestriction) {
        this.nestedRestriction = nestedRestriction;
        return this;
    }
}
