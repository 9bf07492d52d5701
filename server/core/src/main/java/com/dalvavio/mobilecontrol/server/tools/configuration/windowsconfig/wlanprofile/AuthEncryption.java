/*
 * Holds a WLAN profile's authentication and encryption names as two optional elements in the
 * profile namespace; strict = false lets reading skip elements not mapped here. Two instances are
 * equal when both strings match, with null matching null.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.wlanprofile;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * How the network authenticates (open, WPAPSK, WPA2PSK...) and encrypts (none, TKIP, AES).
 */
@Root(name = "authEncryption", strict = false)
@Namespace(reference = WLANProfile.NAMESPACE)
public class AuthEncryption implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(name = "authentication", required = false)
    private String authentication;

    @Element(name = "encryption", required = false)
    private String encryption;

    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AuthEncryption)) {
            return false;
        }
        AuthEncryption other = (AuthEncryption) obj;
        // Values are compared as exact strings, so AES and aes count as different.
        return java.util.Objects.equals(authentication, other.authentication) && java.util.Objects.equals(encryption, other.encryption);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(authentication, encryption);
    }
}
