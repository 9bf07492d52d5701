/*
 * Jackson data classes for an enrollment check-in reply. The top level holds an smc_app object and
 * an ios_mdm_agent object, and the nested static classes mirror the nested JSON objects, including
 * scep, its subject and gcm. JSON property names are fixed by @JsonProperty, so Java fields can be
 * renamed freely, but changing an annotation value changes the wire format. Every class ignores
 * unknown properties, so a payload with extra fields still deserializes.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v1.enrollment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.SamsungSafeConfiguration;

import javax.xml.bind.annotation.XmlAttribute;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EnrollmentCheckInResponse {

    /**
     * Either object may be absent from the JSON, in which case its field stays null.
     */
    @JsonProperty("smc_app")
    private SMCApp smcApp;

    @JsonProperty("ios_mdm_agent")
    private IOSMDMAgent iosMDMAgent;

    public SMCApp getSmcApp() {
        return smcApp;
    }

    public void setSmcApp(SMCApp smcApp) {
        this.smcApp = smcApp;
    }

    public IOSMDMAgent getIosMDMAgent() {
        return iosMDMAgent;
    }

    public void setIosMDMAgent(IOSMDMAgent iosMDMAgent) {
        this.iosMDMAgent = iosMDMAgent;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SMCApp {

        @JsonProperty("supported_api_versions")
        private String[] supportedApiVersions;

        @JsonProperty("device_id")
        private String deviceId;

        @JsonProperty("scep")
        private SCEP scep;

        @JsonProperty("url")
        private String url;

        /**
         * Left out of the serialized JSON when null. The other fields follow whatever null
         * handling the mapper is configured with.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonProperty("gcm")
        private GCMConfiguration gcmConfiguration;

        /**
         * Marked as not required, so a reply without server_version is accepted and the field
         * stays null.
         */
        @JsonProperty(value = "server_version", required = false)
        private String serverVersion;

        /**
         * The JSON key here, knox, differs from the field name, so search by the annotation value
         * when tracing this data.
         */
        @JsonProperty("knox")
        private SamsungSafeConfiguration samsungSafeConfiguration;

        public String[] getSupportedApiVersions() {
            return supportedApiVersions;
        }

        public void setSupportedApiVersions(String[] supportedApiVersions) {
            this.supportedApiVersions = supportedApiVersions;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public SCEP getScep() {
            return scep;
        }

        public void setScep(SCEP scep) {
            this.scep = scep;
        }

        public GCMConfiguration getGcmConfiguration() {
            return gcmConfiguration;
        }

        public void setGcmConfiguration(GCMConfiguration gcmConfiguration) {
            this.gcmConfiguration = gcmConfiguration;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getServerVersion() {
            return serverVersion;
        }

        public void setServerVersion(String serverVersion) {
            this.serverVersion = serverVersion;
        }

        public SamsungSafeConfiguration getSamsungSafeConfiguration() {
            return samsungSafeConfiguration;
        }

        public void setSamsungSafeConfiguration(SamsungSafeConfiguration samsungSafeConfiguration) {
            this.samsungSafeConfiguration = samsungSafeConfiguration;
        }
    }

    /**
     * Read from the scep object. Each field also carries a JAXB attribute name equal to its JSON
     * name, so a rename must change both annotations to keep them in step.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SCEP {

        @XmlAttribute(name = "challenge")
        @JsonProperty("challenge")
        private String challenge;

        @XmlAttribute(name = "key_type")
        @JsonProperty("key_type")
        private String keyType;

        /**
         * Integer rather than int, so a missing key_usage or key_size stays null instead of
         * becoming 0.
         */
        @XmlAttribute(name = "key_usage")
        @JsonProperty("key_usage")
        private Integer keyUsage;

        @XmlAttribute(name = "key_size")
        @JsonProperty("key_size")
        private Integer keySize;

        /**
         * A nested JSON object, mapped with SCEPSubject rather than a plain string.
         */
        @XmlAttribute(name = "subject")
        @JsonProperty("subject")
        private SCEPSubject subject;

        @XmlAttribute(name = "url")
        @JsonProperty("url")
        private String scepUrl;

        public String getChallenge() {
            return challenge;
        }

        public void setChallenge(String challenge) {
            this.challenge = challenge;

        }

        public String getKeyType() {
            return keyType;
        }

        public void setKeyType(String keyType) {
            this.keyType = keyType;

        }

        public Integer getKeyUsage() {
            return keyUsage;
        }

        public void setKeyUsage(Integer keyUsage) {
            this.keyUsage = keyUsage;

        }

        public Integer getKeySize() {
            return keySize;
        }

        public void setKeySize(Integer keySize) {
            this.keySize = keySize;

        }

        public SCEPSubject getSubject() {
            return subject;
        }

        public void setSubject(SCEPSubject subject) {
            this.subject = subject;

        }

        public String getScepUrl() {
            return scepUrl;
        }

        public void setScepUrl(String scepUrl) {
            this.scepUrl = scepUrl;

        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SCEPSubject {

        /**
         * The subject's two parts map to the keys organization and commonname, the latter all
         * lower case with no separator.
         */
        @XmlAttribute(name = "organization")
        @JsonProperty("organization")
        private String organization;

        @XmlAttribute(name = "commonname")
        @JsonProperty("commonname")
        private String commonName;

        public String getOrganization() {
            return organization;
        }

        public void setOrganization(String organization) {
            this.organization = organization;
        }

        public String getCommonName() {
            return commonName;
        }

        public void setCommonName(String commonName) {
            this.commonName = commonName;
        }

    }

    /**
     * Holds only a url, read from the ios_mdm_agent object.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class IOSMDMAgent {

        @XmlAttribute(name = "url")
        @JsonProperty("url")
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GCMConfiguration {

        /**
         * Read from the sender_id key inside gcm. The whole gcm object is omitted from output when
         * the enclosing field is null.
         */
        @XmlAttribute(name = "sender_id")
        @JsonProperty("sender_id")
        private String senderId;

        public String getSenderId() {
            return senderId;
        }

        public void setSenderId(String senderId) {
            this.senderId = senderId;
        }
    }
}
