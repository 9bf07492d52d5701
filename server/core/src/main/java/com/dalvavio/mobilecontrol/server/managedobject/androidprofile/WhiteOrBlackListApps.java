/*
 * Holds a white or black list of apps as JSON, each app given by a name and an identifier.
 * fromJson and toJson use a new Jackson ObjectMapper per call and wrap any failure in an Exception
 * with a fixed message and the original cause. A comparator orders apps by name, then by
 * identifier.
 */
package com.dalvavio.mobilecontrol.server.managedobject.androidprofile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * Utility class that is used for building and (de)serializing the
 * content of a white or black list (regarding apps)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WhiteOrBlackListApps implements Serializable {
    /**
     * With NON_NULL a null list is left out: toJson on an instance without apps gives {}, and
     * reading {} leaves apps null.
     */
    @JsonProperty(value = "apps", required = false)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<AndroidApp> apps;

    public WhiteOrBlackListApps() {
    }

    // Standard methods -----------------------------------------------------------------------------------------------
    public List<AndroidApp> getApps() {
        return apps;
    }

    public void setApps(List<AndroidApp> apps) {
        this.apps = apps;
    }

    // Static Reader:
    public static WhiteOrBlackListApps fromJson(final String json) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Extra properties in the JSON, on the list or on an app, are skipped because both
            // classes set ignoreUnknown.
            return mapper.readValue(json, WhiteOrBlackListApps.class);
        } catch (Exception e) {
            throw new Exception("could not read WhiteOrBlackListApps from json", e);
        }
    }

    public String toJson() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (Exception e) {
            throw new Exception("could not write WhiteOrBlackListApps to json", e);
        }
    }

    // Single app entry of the list (name and identifier):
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

    // comparator class for comparing apps by name, then by identifier:
    public class AndroidAppComparator implements Comparator<AndroidApp>, Serializable {
        private static final long serialVersionUID = 3554991020362755594L;

        /**
         * As a non-static inner class, an instance has to be created through an existing
         * WhiteOrBlackListApps object.
         */
        @Override
        public int compare(AndroidApp o1, AndroidApp o2) {
            // Names, and identifiers when names tie, must be non-null. Example: ("Maps","b")
            // against ("Maps","a") ties on name, then "b" compares after "a", giving a positive
            // value, so the second app sorts first.
            int value = o1.getName().compareTo(o2.getName());
            if (value == 0) {
                value = o1.getIdentifier().compareTo(o2.getIdentifier());
            }
            return value;
        }
    }
}
