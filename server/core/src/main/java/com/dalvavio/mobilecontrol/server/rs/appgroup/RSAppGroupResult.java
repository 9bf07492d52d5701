/*
 * Carries an app group's id, its name and whether the caller may edit it, as read and written by
 * the REST layer in JSON or XML. The two-argument constructor builds it from an AppReputation
 * entity and compares the entity's owning customer with the caller's customer id. The no-argument
 * constructor and the setters serve deserialisation. valueOf parses a JSON string and turns any
 * parse failure into a 400 response.
 */
package com.dalvavio.mobilecontrol.server.rs.appgroup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSAppGroupResult
{
    @JsonIgnore
    protected static final Logger logger = Logger.getLogger(RSAppGroupResult.class);

    @XmlElement(required = true, nillable = false)
    @JsonProperty(required = true)
    protected Long appGroupId;

    @XmlElement(required = true, nillable = false)
    @JsonProperty(required = true)
    protected String name;

    @XmlElement(required = true, nillable = false)
    protected boolean editable;

    public RSAppGroupResult(AppReputation appRep, Long customerId)
    {
        this.name = appRep.getName();
        this.appGroupId = appRep.getAppReputationId();
        // The group is editable only when it belongs to the given customer. A null customerId, or
        // an entity with no customer, throws a NullPointerException here.
        this.editable = customerId.equals(appRep.getCustomer()
                                                .getCustomerId());
    }

    public RSAppGroupResult()
    {
        // Empty objects, such as those Jackson creates in valueOf, default to editable unless the
        // JSON sets the field.
        this.editable = true;
    }

    public Long getAppGroupId()
    {
        return appGroupId;
    }

    public void setAppGroupId(Long appGroupId)
    {
        this.appGroupId = appGroupId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    /**
     * Unknown JSON fields are skipped because of the class-level ignoreUnknown setting, so clients
     * may send extra properties.
     */
    public static RSAppGroupResult valueOf(String json)
    {
        try
        {
            ObjectMapper om = new ObjectMapper();
            return om.readValue(json, RSAppGroupResult.class);
        }
        catch (IOException e)
        {
            logger.error("could not read rs app group result", e);
            // Malformed JSON becomes an HTTP 400 after the cause is logged, so the client sees its
            // own error and not a server failure.
            throw new WebApplicationException(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
}
