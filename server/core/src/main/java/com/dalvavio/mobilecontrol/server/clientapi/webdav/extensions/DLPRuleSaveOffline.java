/*
 * Wraps a save-offline permission as an immutable value that JAXB writes as the dlp-save-offline
 * element in the "SMC:" namespace, the boolean becoming the element text. Equality, hash and
 * string form depend only on that boolean.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webdav.extensions;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import net.java.dev.webdav.jaxrs.ConstantsAdapter;

@XmlJavaTypeAdapter(DLPRuleSaveOffline.Adapter.class)
@XmlRootElement(namespace="SMC:", name="dlp-save-offline")
public final class DLPRuleSaveOffline implements Serializable {

    private static final long serialVersionUID = -5669695972727007502L;

    /**
     * The only constant offered to ConstantsAdapter is SINGLETON.
     */
    protected static final class Adapter extends ConstantsAdapter<DLPRuleSaveOffline> {

        @Override
        protected final Collection<DLPRuleSaveOffline> getConstants() {
            return Collections.singleton( SINGLETON );
        }

    }

    /**
     * Created through the private constructor, so it always holds false.
     */
    public static final DLPRuleSaveOffline SINGLETON = new DLPRuleSaveOffline();

    @XmlValue
    private final boolean allowed;

    /**
     * Gives JAXB its no-argument constructor; final fields still need assignment, hence the
     * explicit false.
     */
    private DLPRuleSaveOffline() {
        this.allowed = false;
    }

    public DLPRuleSaveOffline(boolean allowed) {
        super();
        this.allowed = allowed;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // True hashes to 31 + 1231 = 1262 and false to 31 + 1237 = 1268, the same constants
        // Boolean.hashCode uses.
        result = prime * result + (allowed ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DLPRuleSaveOffline other = (DLPRuleSaveOffline) obj;
        if (allowed != other.allowed) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "DLPRuleSaveOffline [allowed=" + allowed + "]";
    }



}
