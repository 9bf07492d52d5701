/*
 * Deprecated request body for creating and updating an app reputation, holding a name and an app
 * list. JAX-RS builds it from the appreputation form field through valueOf, which parses JSON with
 * Jackson, ignores unknown fields and maps parse failures to HTTP 400.
 */
package com.dalvavio.mobilecontrol.server.rs.appreputation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@Deprecated
public class RSAppReputation
{
    @JsonIgnore
    private static final Logger logger = Logger.getLogger(RSAppReputation.class);

    @XmlElement(required = true, nillable = false)
    @JsonProperty(required = true)
    protected String name;

    @XmlElement(required = true, nillable = false)
    @JsonProperty(required = true)
    protected AppReputationListJson appList;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public AppReputationListJson getAppList()
    {
        return appList;
    }

    public void setAppList(AppReputationListJson appList)
    {
        this.appList = appList;
    }

    /**
     * A fresh ObjectMapper is made on each call. The input must be JSON even though the class also
     * carries JAXB annotations, because only Jackson reads it here.
     */
    public static RSAppReputation valueOf(String json)
    {
        ObjectMapper om = new ObjectMapper();

        try
        {
            return om.readValue(json, RSAppReputation.class);
        }
        catch (IOException e)
        {
            logger.error("could not read RSAppReputation object", e);
            // The cause is logged first, because the 400 response itself carries no detail of what
            // failed to parse.
            throw new WebApplicationException(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
}
