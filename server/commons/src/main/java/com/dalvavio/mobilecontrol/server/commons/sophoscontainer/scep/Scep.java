/*
 * Carries one SCEP enrollment entry as a Jackson bean of twelve string properties: where and with
 * which challenge to enroll, the subject and key settings of the requested certificate, its URI,
 * NT principal and DNS name values, and the identity of the issuing CA. Every property is
 * optional, unknown keys are skipped when reading, and null properties are omitted when writing,
 * so a partly filled object round-trips with only the keys it has.
 */
package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.scep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A certificate a container requests by SCEP, and the CA that issues it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Scep {

    @JsonProperty(value = "uuid", required = false)
    private String uuid;

    @JsonProperty(value = "url", required = false)
    private String url;

    @JsonProperty(value = "challenge", required = false)
    private String challenge;

    @JsonProperty(value = "subject", required = false)
    private String subject;

    /**
     * keyType and keyUsage are free strings, not enums, so any value is accepted and written back
     * unchanged.
     */
    @JsonProperty(value = "keyType", required = false)
    private String keyType;

    @JsonProperty(value = "keyUsage", required = false)
    private String keyUsage;

    /**
     * The URI, NT principal name and DNS name fields each hold one string, not a list, so an entry
     * carries at most one value of each kind.
     */
    @JsonProperty(value = "uniformResourceIdentifier", required = false)
    private String uniformResourceIdentifier;

    @JsonProperty(value = "ntPrincipalName", required = false)
    private String ntPrincipalName;

    @JsonProperty(value = "dNSName", required = false)
    private String dNSName;

    /**
     * The three ca fields stand on their own; this class keeps no link to a RootCertificate entry
     * and checks no agreement between them.
     */
    @JsonProperty(value = "caUuid", required = false)
    private String caUuid;

    @JsonProperty(value = "caName", required = false)
    private String caName;

    @JsonProperty(value = "caFingerprint", required = false)
    private String caFingerprint;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getKeyUsage() {
        return keyUsage;
    }

    public void setKeyUsage(String keyUsage) {
        this.keyUsage = keyUsage;
    }

    public String getUniformResourceIdentifier() {
        return uniformResourceIdentifier;
    }

    public void setUniformResourceIdentifier(String uniformResourceIdentifier) {
        this.uniformResourceIdentifier = uniformResourceIdentifier;
    }

    public String getNtPrincipalName() {
        return ntPrincipalName;
    }

    public void setNtPrincipalName(String ntPrincipalName) {
        this.ntPrincipalName = ntPrincipalName;
    }

    /**
     * The lowercase d after get makes the property name derived from the accessor dNSName, the
     * same as the annotated key, so field and accessors form one property.
     */
    public String getdNSName() {
        return dNSName;
    }

    public void setdNSName(String dNSName) {
        this.dNSName = dNSName;
    }

    public String getCaUuid() {
        return caUuid;
    }

    public void setCaUuid(String caUuid) {
        this.caUuid = caUuid;
    }

    public String getCaName() {
        return caName;
    }

    public void setCaName(String caName) {
        this.caName = caName;
    }

    public String getCaFingerprint() {
        return caFingerprint;
    }

    public void setCaFingerprint(String caFingerprint) {
        this.caFingerprint = caFingerprint;
    }
}
