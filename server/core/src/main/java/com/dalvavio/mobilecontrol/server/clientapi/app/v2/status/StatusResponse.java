/*
 * Builds the JSON body the server sends back to an app's v2 status request. Jackson serializes it,
 * and each field sets its own snake_case property name. The outer class and its support and
 * application classes leave null properties out, so a caller sets only the parts that apply and
 * leaves the rest empty. The nested classes carry the compliance violations, the support contact,
 * the license key and the app entries. The outer object gathers them and adds the supported API
 * versions and the command list.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.status;

import com.dalvavio.mobilecontrol.server.clientapi.app.v2.Command;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The server's answer to the status request of an app: the commands to carry out, the compliance violations, the
 * enabled features, the recommended apps, the support contact and the Knox license.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StatusResponse
{
    /**
     * If this is never set, the key is left out of the output, but an empty array is still written
     * as [], so the two cases reach the app differently.
     */
    @JsonProperty("supported_api_versions")
    private String[] supportedApiVersions;

    /**
     * Each command is serialized with whatever mapping the Command type defines. This class adds
     * no ordering or filtering, so list order is the order the app receives.
     */
    @JsonProperty("commands")
    private List<Command> commands;

    @JsonProperty("compliance_violations")
    private List<ComplianceViolation> complianceViolations;

    @JsonProperty("features")
    private List<String> features;

    @JsonProperty("apps")
    private List<Application> apps;

    @JsonProperty("support")
    private Support support;

    @JsonProperty("knox")
    private Knox knox;

    /**
     * Returns the stored array itself rather than a copy, so writing into it changes what is
     * serialized.
     */
    public String[] getSupportedApiVersions()
    {
        return supportedApiVersions;
    }

    public void setSupportedApiVersions(String[] supportedApiVersions)
    {
        this.supportedApiVersions = supportedApiVersions;
    }

    /**
     * Returns the stored list itself, so adding to it after setCommands changes the response
     * without another setter call.
     */
    public List<Command> getCommands()
    {
        return commands;
    }

    public void setCommands(List<Command> commands)
    {
        this.commands = commands;
    }

    public List<ComplianceViolation> getComplianceViolations()
    {
        return complianceViolations;
    }

    public void setComplianceViolations(List<ComplianceViolation> complianceViolations)
    {
        this.complianceViolations = complianceViolations;
    }

    public List<String> getFeatures()
    {
        return features;
    }

    public void setFeatures(List<String> features)
    {
        this.features = features;
    }

    public List<Application> getApps()
    {
        return apps;
    }

    public void setApps(List<Application> apps)
    {
        this.apps = apps;
    }

    public Support getSupport()
    {
        return support;
    }

    public void setSupport(Support support)
    {
        this.support = support;
    }

    public Knox getKnox()
    {
        return knox;
    }

    public void setKnox(Knox knox)
    {
        this.knox = knox;
    }

    /**
     * A compliance violation of the device: its type, details and when it was found (milliseconds).
     */
    public static class ComplianceViolation
    {
        /**
         * This class has no inclusion rule of its own, so a null type, info or timestamp is
         * written as an explicit null unless the mapper's defaults say otherwise.
         */
        @JsonProperty("type")
        private final String type;

        @JsonProperty("info")
        private final String info;

        /**
         * Held as text, not as a number, so whoever builds the violation must format the time
         * themselves; nothing here parses or checks it.
         */
        @JsonProperty("timestamp")
        private final String timestamp;

        /**
         * The constructor is the only way to set the values, and the fields are final, so a
         * violation's strings cannot be changed after it is built.
         */
        public ComplianceViolation(String type, String info, String timestamp)
        {
            this.type = type;
            this.info = info;
            this.timestamp = timestamp;
        }

        public String getType()
        {
            return type;
        }

        public String getInfo()
        {
            return info;
        }

        public String getTimestamp()
        {
            return timestamp;
        }
    }

    /**
     * The technical contact of the customer.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Support
    {
        /**
         * Every contact field is optional, and any that stays null is dropped from the support
         * object's JSON.
         */
        @JsonProperty("first_name")
        private String firstName;

        @JsonProperty("last_name")
        private String lastName;

        @JsonProperty("email")
        private String email;

        @JsonProperty("phone_number")
        private String phoneNumber;

        @JsonProperty("mobile_number")
        private String mobileNumber;

        @JsonProperty("additional_information")
        private String additionalInformation;

        public String getFirstName()
        {
            return firstName;
        }

        public void setFirstName(String firstName)
        {
            this.firstName = firstName;
        }

        public String getLastName()
        {
            return lastName;
        }

        public void setLastName(String lastName)
        {
            this.lastName = lastName;
        }

        public String getEmail()
        {
            return email;
        }

        public void setEmail(String email)
        {
            this.email = email;
        }

        public String getPhoneNumber()
        {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber)
        {
            this.phoneNumber = phoneNumber;
        }

        public String getMobileNumber()
        {
            return mobileNumber;
        }

        public void setMobileNumber(String mobileNumber)
        {
            this.mobileNumber = mobileNumber;
        }

        public String getAdditionalInformation()
        {
            return additionalInformation;
        }

        public void setAdditionalInformation(String additionalInformation)
        {
            this.additionalInformation = additionalInformation;
        }
    }

    /**
     * The Knox premium license key, encrypted for the device.
     */
    public static class Knox
    {
        /**
         * Jackson writes a byte array as a Base64 string by default. This class has no non-null
         * rule, so a null key appears as an explicit null inside the license object.
         */
        @JsonProperty("premium_license_key")
        private byte[] premiumLicenseKey;

        /**
         * Hands back the same array that was set, with no copy taken.
         */
        public byte[] getPremiumLicenseKey()
        {
            return premiumLicenseKey;
        }

        public void setPremiumLicenseKey(byte[] premiumLicenseKey)
        {
            this.premiumLicenseKey = premiumLicenseKey;
        }
    }

    /**
     * An app recommended or required for the device, and where to download it.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Application
    {
        @JsonProperty("name")
        private String name;

        @JsonProperty("description")
        private String description;

        @JsonProperty("version")
        private String version;

        /**
         * Primitive booleans can never be null, so the class's non-null rule never drops them. An
         * entry whose setter was never called sends false.
         */
        @JsonProperty("recommended")
        private boolean recommended;

        @JsonProperty("required")
        private boolean required;

        /**
         * Sent as its own flag and always written, like recommended and required. All three may be
         * true or false together, because no code here checks how they combine.
         */
        @JsonProperty("container_app")
        private boolean containerApp;

        /**
         * Omitted when null, so an entry can be sent without a download location.
         */
        @JsonProperty("download_link")
        private String downloadLink;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getDescription()
        {
            return description;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public String getVersion()
        {
            return version;
        }

        public void setVersion(String version)
        {
            this.version = version;
        }

        public boolean isRecommended()
        {
            return recommended;
        }

        public void setRecommended(boolean recommended)
        {
            this.recommended = recommended;
        }

        public boolean isRequired()
        {
            return required;
        }

        public void setRequired(boolean required)
        {
            this.required = required;
        }

        public boolean isContainerApp()
        {
            return containerApp;
        }

        public void setContainerApp(boolean containerApp)
        {
            this.containerApp = containerApp;
        }

        public String getDownloadLink()
        {
            return downloadLink;
        }

        public void setDownloadLink(String downloadLink)
        {
            this.downloadLink = downloadLink;
        }
    }
}
