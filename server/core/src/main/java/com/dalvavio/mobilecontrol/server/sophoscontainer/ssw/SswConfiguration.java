/*
 * Jackson-mapped settings for the SSW container: a minimum passphrase length and a list of
 * per-provider entries. Each entry carries switches for enable, offline, clipboard and open-with
 * handling, plus optional connection details. Readers create it through the no-argument
 * constructor and setters, while server code can use the all-field constructors. ProviderData also
 * has a copy constructor for duplicating an entry. At both levels, unknown JSON keys are ignored
 * on read and null fields are dropped on write.
 */
package com.dalvavio.mobilecontrol.server.sophoscontainer.ssw;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonRootName(value = "ssw")
public class SswConfiguration {

    /**
     * Lists provider identifiers as constant names. ProviderData.identifier is a plain String, so
     * nothing in this code ties its value to these constants.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public enum ProviderDataIdentifier {
        dropbox,
        corpdoc,
        egnyte,
        genericwebdav1,
        genericwebdav2,
        genericwebdav3,
        googledrive,
        local,
        mediacenter,
        onedrive,
        box
    }

    /**
     * Boxed Integer, so an object built with the no-argument constructor holds null here until a
     * value is set.
     */
    @JsonProperty(value = "passphraseMinimumLength", required = true)
    private Integer passphraseMinimumLength;

    /**
     * The list is stored and returned as the same reference without copying, so changes made
     * through getProviders show up in this object.
     */
    @JsonProperty(value = "providers", required = true)
    private List<ProviderData> providers;

    /**
     * Jackson needs this constructor to create instances before it fills in the fields.
     */
    public SswConfiguration() {
    }

    public SswConfiguration(Integer passphraseMinimumLength, List<ProviderData> providers) {
        this.passphraseMinimumLength = passphraseMinimumLength;
        this.providers = providers;
    }

    public Integer getPassphraseMinimumLength() {
        return passphraseMinimumLength;
    }

    public void setPassphraseMinimumLength(Integer passphraseMinimumLength) {
        this.passphraseMinimumLength = passphraseMinimumLength;
    }

    public List<ProviderData> getProviders() {
        return providers;
    }

    public void setProviders(List<ProviderData> providers) {
        this.providers = providers;
    }

    /**
     * One provider's settings: five flags marked required, and url, user, password, uploadFolder
     * and displayName as optional extras. The Boolean flags can still be null, and NON_NULL then
     * leaves them out of the output.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ProviderData {
        @JsonProperty(value = "identifier", required = true)
        private String identifier;

        @JsonProperty(value = "enable", required = true)
        private Boolean enable;

        @JsonProperty(value = "offline", required = true)
        private Boolean offline;

        @JsonProperty(value = "clipboard", required = true)
        private Boolean clipboard;

        @JsonProperty(value = "openWithPlain", required = true)
        private Boolean openWithPlain;

        @JsonProperty(value = "openWithEncrypted", required = true)
        private Boolean openWithEncrypted;

        @JsonProperty(value = "url", required = false)
        private String url;

        @JsonProperty(value = "user", required = false)
        private String user;

        @JsonProperty(value = "password", required = false)
        private String password;

        @JsonProperty(value = "uploadFolder", required = false)
        private String uploadFolder;

        /**
         * The JSON key is all lowercase "displayname" while the Java field is displayName, so keep
         * the annotation value when renaming the field.
         */
        @JsonProperty(value = "displayname", required = false)
        private String displayName;

        public ProviderData() {
        }

        /**
         * Takes the arguments in field order. Nulls are accepted and leave those entries out of
         * serialized output.
         */
        public ProviderData(
                String identifier,
                Boolean enable,
                Boolean offline,
                Boolean clipboard,
                Boolean openWithPlain,
                Boolean openWithEncrypted,
                String url,
                String user,
                String password,
                String uploadFolder,
                String displayName
        ) {
            this.identifier = identifier;
            this.enable = enable;
            this.offline = offline;
            this.clipboard = clipboard;
            this.openWithPlain = openWithPlain;
            this.openWithEncrypted = openWithEncrypted;
            this.url = url;
            this.user = user;
            this.password = password;
            this.uploadFolder = uploadFolder;
            this.displayName = displayName;
        }

        /**
         * Field-by-field copy through the getters. Every field is a String or Boolean, both
         * immutable, so the copy shares no mutable state with its source. A null argument throws
         * NullPointerException.
         */
        public ProviderData(ProviderData providerData) {
            this.identifier = providerData.getIdentifier();
            this.enable = providerData.getEnable();
            this.offline = providerData.getOffline();
            this.clipboard = providerData.getClipboard();
            this.openWithPlain = providerData.getOpenWithPlain();
            this.openWithEncrypted = providerData.getOpenWithEncrypted();
            this.url = providerData.getUrl();
            this.user = providerData.getUser();
            this.password = providerData.getPassword();
            this.uploadFolder = providerData.getUploadFolder();
            this.displayName = providerData.getDisplayName();
        }

        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public Boolean getEnable() {
            return enable;
        }

        public void setEnable(Boolean enable) {
            this.enable = enable;
        }

        public Boolean getOffline() {
            return offline;
        }

        public void setOffline(Boolean offline) {
            this.offline = offline;
        }

        public Boolean getClipboard() {
            return clipboard;
        }

        public void setClipboard(Boolean clipboard) {
            this.clipboard = clipboard;
        }

        public Boolean getOpenWithPlain() {
            return openWithPlain;
        }

        public void setOpenWithPlain(Boolean openWithPlain) {
            this.openWithPlain = openWithPlain;
        }

        public Boolean getOpenWithEncrypted() {
            return openWithEncrypted;
        }

        public void setOpenWithEncrypted(Boolean openWithEncrypted) {
            this.openWithEncrypted = openWithEncrypted;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getUploadFolder() {
            return uploadFolder;
        }

        public void setUploadFolder(String uploadFolder) {
            this.uploadFolder = uploadFolder;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
    }
}
