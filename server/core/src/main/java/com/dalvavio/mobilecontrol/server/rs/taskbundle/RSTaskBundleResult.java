/*
 * Transfer object for a task bundle, serialized through JAXB annotations and Jackson. It is filled
 * either from a TaskBundle, in which case editable is computed against a customer id, or parsed
 * from a JSON string through the static valueOf. Unknown JSON properties are ignored when parsing.
 */
package com.dalvavio.mobilecontrol.server.rs.taskbundle;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.rs.app.RSAppResult;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSTaskBundleResult {

    /**
     * Static and excluded from JSON, so it is never part of the payload.
     */
    @JsonIgnore
    private static final Logger logger = Logger.getLogger(RSTaskBundleResult.class);

    @XmlElement(required = true, nillable = false)
    protected String name;

    @XmlElement(required = true, nillable = false)
    protected String version;

    @XmlElement(required = false, nillable = true)
    protected String description;

    @XmlElement(required = true, nillable = false)
    protected Boolean usableAsComplianceAction;

    @XmlElement(required = true, nillable = false)
    protected Long rcsObjectId;

    /**
     * A primitive, unlike the other fields, so it is never null and defaults to the constructor's
     * value.
     */
    @XmlElement(required = true, nillable = false)
    protected boolean editable;

    public RSTaskBundleResult(TaskBundle tb, Long customerId) {
        this.name = tb.getName();
        this.rcsObjectId = tb.getManagedObjectId();
        this.version = tb.getVersion();
        this.description = tb.getDescription();
        this.usableAsComplianceAction = tb.getUsableAsComplianceAction();
        // Editable only when the given customer owns the bundle. A null customerId throws
        // NullPointerException here.
        this.editable = customerId.equals(tb.getCustomer().getCustomerId());
    }

    public RSTaskBundleResult() {
        // Jackson's parsing goes through this no-arg constructor, so JSON without an editable
        // field yields true.
        this.editable = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setRcsObjectId(Long rcsObjectId) {
        this.rcsObjectId = rcsObjectId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getUsableAsComplianceAction() {
        return usableAsComplianceAction;
    }

    public void setUsableAsComplianceAction(Boolean usableAsComplianceAction) {
        this.usableAsComplianceAction = usableAsComplianceAction;
    }

    public Long getRcsObjectId() {
        return rcsObjectId;
    }

    /**
     * A public static valueOf(String) lets JAX-RS convert a request parameter string into this
     * type. On success the parsed object is returned at once, and any parse or mapping failure,
     * which Jackson reports as an IOException, is logged and turned into HTTP 400.
     */
    public static RSTaskBundleResult valueOf(String s) {
        try {
            ObjectMapper om = new ObjectMapper();
            return om.readValue(s, RSTaskBundleResult.class);
        } catch (IOException e) {
            logger.error("could not read rs taskBundle", e);
        }
        throw new WebApplicationException(Response.Status.BAD_REQUEST);
    }

}
