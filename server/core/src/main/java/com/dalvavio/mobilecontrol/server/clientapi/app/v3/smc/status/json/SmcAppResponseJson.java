/*
 * Carries the status reply for the client, adding apps, compliance violations, support contact,
 * Knox license bytes and Baidu info to the commands, features and server device information that
 * AppResponseJson holds. Jackson maps each field to its snake_case key, and several fields are
 * dropped from written JSON when they are null. The nested types are plain value holders whose
 * setters store what they are given without checks, so whatever a caller sets is written as it is.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.status.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.BaiduJson;

import java.util.Arrays;
import java.util.List;

public class SmcAppResponseJson extends AppResponseJson {

    /**
     * When this list is null the apps key is left out of written JSON, while an empty list is
     * written as [], so the two cases look different to a client.
     */
    @JsonProperty(value = "apps", required = false)
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private List<ApplicationJson> apps;

    /**
     * Although this property is marked required, NON_NULL still drops the key whenever the field
     * is null; only a non-null list, even an empty one, puts compliance_violations into written
     * JSON.
     */
    @JsonProperty(value = "compliance_violations", required = true)
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private List<ComplianceViolationJson> complianceViolations;

    /**
     * Support, knox and baidu carry no inclusion rule here, so a null value is handled by the
     * mapper's default inclusion setting.
     */
    @JsonProperty(value = "support", required = false)
    private SupportJson support;

    @JsonProperty(value = "knox", required = false)
    private KnoxJson knox;

    @JsonProperty(value = "baidu", required = false)
    private BaiduJson baidu;

    /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#toString()
         */
    @Override
    public String toString() {
        // Each part is appended only when it is non-null, with the inherited commands, features
        // and serverDeviceInformation after the fields declared here. The separator follows each
        // part, so when only apps is set the result is "SmcAppResponseJson [apps=[...], ]".
        return "SmcAppResponseJson ["
                + (apps != null ? "apps=" + apps + ", " : "")
                + (complianceViolations != null ? "complianceViolations=" + complianceViolations + ", " : "")
                + (support != null ? "support=" + support + ", " : "")
                + (knox != null ? "knox=" + knox + ", " : "")
                + (baidu != null ? "baidu=" + baidu + ", " : "")
                + (commands != null ? "commands=" + commands + ", " : "")
                + (features != null ? "features=" + features + ", " : "")
                + (serverDeviceInformation != null ? "serverDeviceInformation=" + serverDeviceInformation : "")
                + "]";
    }

    public List<ApplicationJson> getApps() {
        return apps;
    }

    public void setApps(List<ApplicationJson> apps) {
        this.apps = apps;
    }

    public List<ComplianceViolationJson> getComplianceViolations() {
        return complianceViolations;
    }

    public void setComplianceViolations(List<ComplianceViolationJson> complianceViolations) {
        this.complianceViolations = complianceViolations;
    }

    public SupportJson getSupport() {
        return support;
    }

    public void setSupport(SupportJson support) {
        this.support = support;
    }

    public KnoxJson getKnox() {
        return knox;
    }

    public void setKnox(KnoxJson knox) {
        this.knox = knox;
    }

    /**
     * @param baidu Baidu info to set
     */
    public void setBaidu(BaiduJson baidu) {
        this.baidu = baidu;
    }

    /**
     * @return Baidu info
     */
    public BaiduJson getBaidu() {
        return baidu;
    }

    /**
     * One app entry for the client; only description is dropped when null, and the three flags are
     * primitives, so a flag missing from the input reads as false.
     */
    public static class ApplicationJson {

        @JsonProperty("name")
        private String name;
        @JsonProperty(value = "description", required = false)
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        private String description;
        @JsonProperty("version")
        private String version;
        @JsonProperty("download_link")
        private String downloadLink;
        /**
         * Required and recommended are separate booleans, and nothing here keeps them from both
         * being true.
         */
        @JsonProperty("required")
        private boolean required;
        @JsonProperty("recommended")
        private boolean recommended;
        @JsonProperty("container_app")
        private boolean containerApp;
        @JsonProperty("category")
        private String category;

        @Override
        public String toString() {
            // Prints all eight fields, with null strings shown as "null".
            return "ApplicationJson [name=" + name + ", description=" + description + ", version=" + version
                    + ", downloadLink=" + downloadLink + ", required=" + required + ", recommended=" + recommended
                    + ", containerApp=" + containerApp + ", category=" + category + "]";
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getDownloadLink() {
            return downloadLink;
        }

        public void setDownloadLink(String downloadLink) {
            this.downloadLink = downloadLink;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public boolean isRecommended() {
            return recommended;
        }

        public void setRecommended(boolean recommended) {
            this.recommended = recommended;
        }

        public boolean isContainerApp() {
            return containerApp;
        }

        public void setContainerApp(boolean containerApp) {
            this.containerApp = containerApp;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }
    }

    /**
     * Holds the license key as raw bytes; Jackson writes a byte[] as a Base64 string and reads it
     * back from one, and the key is left out of written JSON when null.
     */
    public static class KnoxJson {

        @JsonProperty(value = "premium_license_key", required = false)
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        private byte[] premiumLicenseKey;

        @Override
        public String toString() {
            // Arrays.toString prints each byte as a signed decimal number, or "null" for a null
            // array.
            return "KnoxJson [premiumLicenseKey=" + Arrays.toString(premiumLicenseKey) + "]";
        }

        public byte[] getPremiumLicenseKey() {
            return premiumLicenseKey;
        }

        /**
         * Stores the caller's array reference, so later changes to that array show through
         * getPremiumLicenseKey.
         */
        public void setPremiumLicenseKey(byte[] premiumLicenseKey) {
            this.premiumLicenseKey = premiumLicenseKey;
        }
    }

    /**
     * Support contact details; every field is optional and omitted when null, so an instance with
     * all six fields null is written as {}.
     */
    public static class SupportJson {

        @JsonProperty(value = "first_name", required = false)
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        private String firstName;
        @JsonProperty(value = "last_name", required = false)
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        private String lastName;
        @JsonProperty(value = "email", required = false)
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        private String email;
        @JsonProperty(value = "phone_number", required = false)
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        private String phoneNumber;
        @JsonProperty(value = "mobile_number", required = false)
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        private String mobileNumber;
        @JsonProperty(value = "additional_information", required = false)
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        private String additionalInformation;

        @Override
        public String toString() {
            // Prints all six fields, with null strings shown as "null".
            return "SupportJson [firstName=" + firstName + ", lastName=" + lastName + ", email=" + email
                    + ", phoneNumber=" + phoneNumber + ", mobileNumber=" + mobileNumber + ", additionalInformation="
                    + additionalInformation + "]";
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getMobileNumber() {
            return mobileNumber;
        }

        public void setMobileNumber(String mobileNumber) {
            this.mobileNumber = mobileNumber;
        }

        public String getAdditionalInformation() {
            return additionalInformation;
        }

        public void setAdditionalInformation(String additionalInformation) {
            this.additionalInformation = additionalInformation;
        }
    }

    /**
     * One compliance violation entry whose type, info and detected values are free-form strings;
     * no inclusion rule is set, and nothing here parses or checks detected.
     */
    public static class ComplianceViolationJson {

        @JsonProperty("type")
        private String type;
        @JsonProperty("info")
        private String info;
        @JsonProperty("detected")
        private String detected;

        @Override
        public String toString() {
            return "ComplianceViolationJson [type=" + type + ", info=" + info + ", detected=" + detected + "]";
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public String getDetected() {
            return detected;
        }

        public void setDetected(String detected) {
            this.detected = detected;
        }
    }
}
