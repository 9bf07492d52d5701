/*
 * Groups the authEncryption and sharedKey elements of a WLAN profile's security block, each
 * optional. Equality and the hash combine both parts by delegating to their own equals. Two blocks
 * therefore match only when authentication, encryption, key type, protected flag and key material
 * all match.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.wlanprofile;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The security settings of the network.
 */
@Root(name = "security", strict = false)
@Namespace(reference = WLANProfile.NAMESPACE)
public class Security implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(name = "authEncryption", required = false)
    private AuthEncryption authEncryption;

    @Element(name = "sharedKey", required = false)
    private SharedKey sharedKey;

    public AuthEncryption getAuthEncryption() {
        return authEncryption;
    }

    public void setAuthEncryption(AuthEncryption authEncryption) {
        this.authEncryption = authEncryption;
    }

    public SharedKey getSharedKey() {
        return sharedKey;
    }

    public void setSharedKey(SharedKey sharedKey) {
        this.sharedKey = sharedKey;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Security)) {
            return false;
        }
        Security other = (Security) obj;
        // A null sharedKey on both sides counts as equal, and so does a null authEncryption.
        return java.util.Objects.equals(authEncryption, other.authEncryption) && java.util.Objects.equals(sharedKey, other.sharedKey);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(authEncryption, sharedKey);
    }
}
