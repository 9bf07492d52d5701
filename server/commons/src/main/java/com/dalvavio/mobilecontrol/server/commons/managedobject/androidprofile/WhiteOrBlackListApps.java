/*
 * Maps a JSON document of apps, each a name and an identifier, to and from Java objects using
 * Jackson. Unknown JSON keys are skipped on reading at both levels. fromJson and toJson create a
 * fresh ObjectMapper on each call and wrap any Jackson failure in a plain Exception with a fixed
 * message. A comparator orders apps by name, then by identifier.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WhiteOrBlackListApps implements Serializable {

    /**
     * A null list is left out of the written JSON, and an input without "apps" leaves the field
     * null rather than empty.
     */
    @JsonProperty(value = "apps", required = false)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<AndroidApp> apps;

    public List<AndroidApp> getApps() {
        return apps;
    }

    public void setApps(List<AndroidApp> apps) {
        this.apps = apps;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AndroidApp implements Serializable {

        @JsonProperty("name")
        private String name;

        @JsonProperty("identifier")
        private String identifier;

        public AndroidApp() {
        }

        public AndroidApp(String name, String identifier) {
            this.name = name;
            this.identifier = identifier;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }
    }

    /**
     * Not static, so creating one needs an enclosing instance, e.g. list.new
     * AndroidAppComparator().
     */
    public class AndroidAppComparator implements Comparator<AndroidApp>, Serializable {

        private static final long serialVersionUID = 3554991020362755594L;

        @Override
        public int compare(AndroidApp o1, AndroidApp o2) {
            // Names decide first and identifiers only break ties: ("Mail","b") against
            // ("Mail","a") is positive, so "a" sorts first. Both names must be non-null, and so
            // must both identifiers when the names are equal.
            int value = o1.getName().compareTo(o2.getName());
            if (value == 0) {
                value = o1.getIdentifier().compareTo(o2.getIdentifier());
            }

            return value;
        }

    }

    /**
     * Method to read a JSON string
     *
     * @param json the json string
     * @return the object representation
     * @throws Exception in case of error
     */
    public static WhiteOrBlackListApps fromJson(String json) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Missing or unknown keys do not fail; input that is not valid JSON or has a wrong
            // type for "apps" ends in the wrapped Exception.
            return mapper.readValue(json, WhiteOrBlackListApps.class);
        } catch (Exception e) {
            throw new Exception("could not read WhiteOrBlackListApps from json", e);
        }

    }

    /**
     * Method to write this object representation as JSON string
     *
     * @return json string
     * @throws Exception in case of error
     */
    public String toJson() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Serializes this object's "apps" list; when it is null, the output is an empty JSON
            // object.
            return mapper.writeValueAsString(this);
        } catch (Exception e) {
            throw new Exception("could not write WhiteOrBlackListApps to json", e);
        }
    }

}
