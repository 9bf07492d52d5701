/*
 * Holds a list of Android apps, each with a name and an identifier, and converts it to and from
 * JSON with Jackson. fromJson and toJson each build a fresh ObjectMapper and wrap any failure in a
 * plain Exception with a fixed message, keeping the original as its cause. Unknown JSON properties
 * are ignored on read.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android;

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
     * The apps key is optional on read; without it the list stays null rather than empty. A null
     * list is left out on write.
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

    public static WhiteOrBlackListApps fromJson(final String json) throws Exception {
        final ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.readValue(json, WhiteOrBlackListApps.class);
        }
        catch (Exception e)
        {
            throw new Exception("could not read WhiteOrBlackListApps from json", e);
        }
    }

    public String toJson() throws Exception {
        final ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        }
        catch (Exception e) {
            throw new Exception("could not write WhiteOrBlackListApps to json", e);
        }
    }

    /**
     * Static, so Jackson can create it through the no-argument constructor without an enclosing
     * instance.
     */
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
     * A non-static inner class, so each instance needs an enclosing WhiteOrBlackListApps. Apps are
     * ordered by name, and by identifier when names are equal.
     */
    public class AndroidAppComparator implements Comparator<AndroidApp>, Serializable {
        private static final long serialVersionUID = 3554991020362755594L;

        public int compare(AndroidApp o1, AndroidApp o2) {
            // String.compareTo is case-sensitive, so a name starting with "b" sorts after one
            // starting with "Z".
            int value = o1.getName().compareTo(o2.getName());
            if (value == 0)
                value = o1.getIdentifier().compareTo(o2.getIdentifier());

            return value;
        }
    }
}
