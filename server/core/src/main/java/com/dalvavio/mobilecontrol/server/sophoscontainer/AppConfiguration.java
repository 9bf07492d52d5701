/*
 * Jackson-mapped body of an app configuration. It has one slot each for the smsec, general, sse,
 * ssw and ssb sections, plus lists of client certificates, root certificates and scep entries.
 * Each type parameter fixes the concrete class Jackson builds for that part, so a subclass that
 * binds them gets its own section types on read. Read through a Class that leaves them unbound,
 * Jackson falls back to each bound type. AppConfigurationContainer holds an instance under its
 * "configuration" property next to formatVersion.
 */
package com.dalvavio.mobilecontrol.server.sophoscontainer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.sophoscontainer.clientcertificates.ClientCertificate;
import com.dalvavio.mobilecontrol.server.sophoscontainer.rootcertificates.RootCertificate;
import com.dalvavio.mobilecontrol.server.sophoscontainer.scep.Scep;
import com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.SmSecConfiguration;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssb.SsbConfiguration;
import com.dalvavio.mobilecontrol.server.sophoscontainer.sse.SseConfiguration;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssw.SswConfiguration;

import java.util.List;

/**
 * Keys with no matching property are dropped on read, so reading and then writing loses them. Null
 * fields are left out on write, e.g. an object with only general set becomes {"general":{...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppConfiguration<
        SMSECCONFIGURATIONTYPE extends SmSecConfiguration,
        APPCONFIGURATIONGENERALTYPE extends AppConfigurationGeneral,
        SSECONFIGURATIONTYPE extends SseConfiguration,
        SSWCONFIGURATIONTYPE extends SswConfiguration,
        SSBCONFIGURATIONTYPE extends SsbConfiguration,
        CLIENTCERTIFICATETYPE extends ClientCertificate,
        ROOTCERTIFICATETYPE extends RootCertificate,
        SCEPTYPE extends Scep
        > {

    /**
     * The JSON key comes from this string, not the field name, so renaming a field keeps the wire
     * format and changing the string breaks it.
     */
    @JsonProperty("smsec")
    private SMSECCONFIGURATIONTYPE smSecConfiguration;

    @JsonProperty("general")
    private APPCONFIGURATIONGENERALTYPE appConfigurationGeneral;

    @JsonProperty("sse")
    private SSECONFIGURATIONTYPE sseConfiguration;

    @JsonProperty("ssw")
    private SSWCONFIGURATIONTYPE sswConfiguration;

    @JsonProperty("ssb")
    private SSBCONFIGURATIONTYPE ssbConfiguration;

    /**
     * Null when the key is absent. An empty list is still written as [] because only nulls are
     * omitted.
     */
    @JsonProperty("clientCertificates")
    private List<CLIENTCERTIFICATETYPE> clientCertificates;

    @JsonProperty("rootCertificates")
    private List<ROOTCERTIFICATETYPE> rootCertificates;

    /**
     * Holds a list of entries despite the singular key name.
     */
    @JsonProperty("scep")
    private List<SCEPTYPE> scep;

    /**
     * The getters and setters store and return the given objects and lists as they are, with no
     * checks. Setting a section to null removes it from the written JSON.
     */
    public SMSECCONFIGURATIONTYPE getSmSecConfiguration() {
        return smSecConfiguration;
    }

    public void setSmSecConfiguration(SMSECCONFIGURATIONTYPE smSecConfiguration) {
        this.smSecConfiguration = smSecConfiguration;
    }

    public APPCONFIGURATIONGENERALTYPE getAppConfigurationGeneral() {
        return appConfigurationGeneral;
    }

    public void setAppConfigurationGeneral(APPCONFIGURATIONGENERALTYPE appConfigurationGeneral) {
        this.appConfigurationGeneral = appConfigurationGeneral;
    }

    public SSECONFIGURATIONTYPE getSseConfiguration() {
        return sseConfiguration;
    }

    public void setSseConfiguration(SSECONFIGURATIONTYPE sseConfiguration) {
        this.sseConfiguration = sseConfiguration;
    }

    public SSWCONFIGURATIONTYPE getSswConfiguration() {
        return sswConfiguration;
    }

    public void setSswConfiguration(SSWCONFIGURATIONTYPE sswConfiguration) {
        this.sswConfiguration = sswConfiguration;
    }

    public List<ROOTCERTIFICATETYPE> getRootCertificates() {
        return rootCertificates;
    }

    public void setRootCertificates(List<ROOTCERTIFICATETYPE> rootCertificates) {
        this.rootCertificates = rootCertificates;
    }

    public List<CLIENTCERTIFICATETYPE> getClientCertificates() {
        return clientCertificates;
    }

    public void setClientCertificates(List<CLIENTCERTIFICATETYPE> clientCertificates) {
        this.clientCertificates = clientCertificates;
    }

    public SSBCONFIGURATIONTYPE getSsbConfiguration() {
        return ssbConfiguration;
    }

    public void setSsbConfiguration(SSBCONFIGURATIONTYPE ssbConfiguration) {
        this.ssbConfiguration = ssbConfiguration;
    }

    public List<SCEPTYPE> getScep() {
        return scep;
    }

    public void setScep(List<SCEPTYPE> scep) {
        this.scep = scep;
    }

}
