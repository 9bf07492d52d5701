/*
 * Holds a list of Android apps, each a name and an identifier, and converts it to and from JSON
 * with Jackson. Unknown JSON properties are ignored on read, and a null list is left out on write.
 */
package com.dalvavio.mobilecontrol.server.managedobject.androidprofile;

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
     * Orders apps by name, then by identifier when names are equal, so ("Mail", "b") sorts after
     * ("Mail", "a"). Both fields must be non-null, since compareTo is called on them directly, and
     * as an inner class it needs an enclosing WhiteOrBlackListApps instance to be created.
     */
    public class AndroidAppComparator implements Comparator<AndroidApp>, Serializable {

        private static final long serialVersionUID = 3554991020362755594L;

        public int compare(AndroidApp a, AndroidApp b) {

            int result = a.getName().compareTo(b.getName());

            if (result == 0) {
                return a.getIdentifier().compareTo(b.getIdentifier());
            }

            return result;
        }
    }

    @JsonProperty(value = "apps", required = false)
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private List<AndroidApp> apps;

    public List<AndroidApp> getApps() {
        return apps;
    }

    public void setApps(List<AndroidApp> apps) {
        this.apps = apps;
    }

    /**
     * Uses a fresh ObjectMapper on each call and wraps any parsing failure in a plain Exception
     * that keeps the Jackson error as its cause.
     */
    public static WhiteOrBlackListApps fromJson(String json) throws Exception {

        WhiteOrBlackListApps localApps = null;
        ObjectMapper objectMapper = new ObjectMapper();

        try {

            localApps = objectMapper.readValue(json, WhiteOrBlackListApps.class);

        } catch (Exception e) {
            throw new Exception("could not read WhiteOrBlackListApps from json", e);
        }

        return localApps;
    }

    /**
     * Writes the list under its "apps" property name; any Jackson failure is rethrown wrapped,
     * with the original as cause.
     */
    public String toJson() throws Exception {

        String json = null;
        ObjectMapper objectMapper = new ObjectMapper();

        try {

            json = objectMapper.writeValueAsString(this);

        } catch (Exception e) {
            throw new Exception("could not write WhiteOrBlackListApps to json", e);
        }

        return json;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AndroidApp implements Serializable {

        @JsonProperty(value = "name")
        private String name;

        @JsonProperty(value = "identifier")
        private String identifier;

        /**
         * The no-argument constructor lets Jackson create instances while reading JSON.
         */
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
}
