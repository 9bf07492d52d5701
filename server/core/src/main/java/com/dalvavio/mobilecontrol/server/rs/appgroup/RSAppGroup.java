/*
 * Carries an app group as clients send it in create and update requests: a name and a list of app
 * entries, both marked required for JSON and XML binding. Unknown JSON fields are ignored instead
 * of failing the read. The static valueOf lets a JAX-RS runtime build one from a string by reading
 * the string as JSON with a fresh ObjectMapper; any read failure is logged and becomes HTTP 400.
 */
package com.dalvavio.mobilecontrol.server.rs.appgroup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationJson;

import java.net.HttpURLConnection;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

/**
 * This class represents an app group restful resource object
 *
 *
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSAppGroup {

    /**
     * Used only by valueOf to log read failures.
     */
    @JsonIgnore
    private static final Logger logger = Logger.getLogger(RSAppGroup.class);

    // not null
    @XmlElement(required = true, nillable = false)
    @JsonProperty(required = true)
    protected String name;

    // not null
    @XmlElement(required = true, nillable = false)
    @JsonProperty(required = true)
    protected List<AppReputationJson> appList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AppReputationJson> getAppList() {
        return appList;
    }

    public void setAppList(List<AppReputationJson> appList) {
        this.appList = appList;
    }

    public static RSAppGroup valueOf(String s) {

        ObjectMapper om = new ObjectMapper();
        try {
            return om.readValue(s, RSAppGroup.class);

        } catch (Exception e) {
            logger.error("could not read RSAppGroup object", e);
            throw new WebApplicationException(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

}
