/*
 * Holds a WLAN profile's shared key element: key type, protected flag and key material, all
 * optional. The Java field is keyProtected while the XML element is protected, because protected
 * is a Java keyword. The accessors isProtected and setProtected follow the XML name. Equality
 * covers all three fields.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.wlanprofile;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The pre-shared key of the network: its type, whether it is protected, and the key material.
 */
@Root(name = "sharedKey", strict = false)
@Namespace(reference = WLANProfile.NAMESPACE)
public class SharedKey implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(name = "keyType", required = false)
    private String keyType;

    /**
     * Maps to the XML element protected; it is false when that element is missing.
     */
    @Element(name = "protected", required = false)
    private boolean keyProtected;

    /**
     * Stored and compared exactly as given; the protected flag does not change how it is handled
     * here.
     */
    @Element(name = "keyMaterial", required = false)
    private String keyMaterial;

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public boolean isProtected() {
        return keyProtected;
    }

    public void setProtected(boolean keyProtected) {
        this.keyProtected = keyProtected;
    }

    public String getKeyMaterial() {
        return keyMaterial;
    }

    public void setKeyMaterial(String keyMaterial) {
        this.keyMaterial = keyMaterial;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SharedKey)) {
            return false;
        }
        SharedKey other = (SharedKey) obj;
        // Key material takes part in equality, so two profiles that differ only in the key are
        // different.
        return java.util.Objects.equals(keyType, other.keyType) && java.util.Objects.equals(keyProtected, other.keyProtected) && java.util.Objects.equals(keyMaterial, other.keyMaterial);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(keyType, keyProtected, keyMaterial);
    }
}
