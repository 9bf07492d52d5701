/*
 * Builds a response object from a stored user certificate entity, carrying the decoded user
 * identifier, the system id and the external id, and marks it for XML and JSON output. Certificate
 * data and password are not copied.
 */
package com.dalvavio.mobilecontrol.server.rs.usercertificate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.nio.charset.StandardCharsets;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.codec.binary.Base64;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSUserCertificateResult {

    @XmlElement(required = true, nillable = false)
    protected String userGuid;

    @XmlElement(required = true, nillable = false)
    protected String systemId;

    @XmlElement(required = false, nillable = true)
    private String externalId;

    /**
     * The entity's user name is read as UTF-8 Base64 text and decoded into userGuid; any failure,
     * including a null user name, is rethrown as a checked Exception wrapping the cause.
     */
    public RSUserCertificateResult(final com.dalvavio.mobilecontrol.server.commons.usercertificate.UserCertificate cert) throws Exception {
        try {
            userGuid = cert.getUserName();
            userGuid = new String(Base64.decodeBase64(userGuid.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Exception("could not decode base 64", e);
        }

        systemId = cert.getSystemId();
        // The external id may be null, matching its nillable, optional element.
        externalId = cert.getExternalId();

    }

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
}
