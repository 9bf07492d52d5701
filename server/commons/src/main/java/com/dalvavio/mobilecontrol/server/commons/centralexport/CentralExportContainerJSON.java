package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The file of a central export: the export JSON, encrypted with a key derived (PBKDF2) from the export password and
 * the salt, with the server version (major.minor) as associated text, plus that version to check it on import.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CentralExportContainerJSON {

    private byte[] salt;

    private String encrypted;

    private String version;

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public String getEncrypted() {
        return encrypted;
    }

    public void setEncrypted(String encrypted) {
        this.encrypted = encrypted;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
