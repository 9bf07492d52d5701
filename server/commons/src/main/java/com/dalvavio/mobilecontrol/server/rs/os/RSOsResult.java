/*
 * Carries one operating-system record between the server and REST clients. The constructor copies
 * id, platform, name and version out of the commons Os entity, getters and setters expose them for
 * JSON or XML binding, and valueOf rebuilds an instance from a JSON string.
 */
package com.dalvavio.mobilecontrol.server.rs.os;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSOsResult {

    @JsonIgnore
    private static final org.jboss.logging.Logger logger = Logger.getLogger(RSOsResult.class);

    @XmlElement (required = true, nillable = false)
    protected Long osId;

    @XmlElement (required = true, nillable = false)
    protected String osPlatform;

    @XmlElement (required = true, nillable = false)
    protected String osName;

    @XmlElement( required = true, nillable = false)
    protected String osVersion;

    public RSOsResult() {

    }

    /**
     * The platform is stored as the enum constant's name() text, not its ordinal. A null os, or an
     * os with a null platform, makes this constructor throw a NullPointerException.
     */
    public RSOsResult(com.dalvavio.mobilecontrol.server.commons.os.Os os) {
        this.osId = os.getOsId();
        this.osPlatform = os.getPlatform().name();
        this.osName = os.getName();
        this.osVersion = os.getVersion();
    }

    public Long getOsId() {
        return osId;
    }

    public void setOsId(Long osId) {
        this.osId = osId;
    }

    public String getOsPlatform() {
        return osPlatform;
    }

    public void setOsPlatform(String osPlatform) {
        this.osPlatform = osPlatform;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * JAX-RS can use a public static valueOf(String) to turn a request string into this type.
     * Unknown JSON keys are skipped because of the class-level annotation; unreadable JSON is
     * logged and reported as HTTP 400.
     */
    public static RSOsResult valueOf(String content) {
        try {
            ObjectMapper om = new ObjectMapper();
            return om.readValue(content, RSOsResult.class);
        } catch (IOException e) {
            logger.error("could not read rs os", e);
            throw new WebApplicationException(400);
        }

    }

}
