/*
 * Carries a boolean copy-to-clipboard rule as a WebDAV property element named
 * dlp-copy-to-clipboard in the "SMC:" namespace, with the flag as the element's text, for example
 * "<dlp-copy-to-clipboard>true</dlp-copy-to-clipboard>". Instances are immutable and compare by
 * the flag alone.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webdav.extensions;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import net.java.dev.webdav.jaxrs.ConstantsAdapter;

@XmlJavaTypeAdapter(DLPRuleCopyToClipboard.Adapter.class)
@XmlRootElement(namespace="SMC:", name="dlp-copy-to-clipboard")
public final class DLPRuleCopyToClipboard implements Serializable {

    private static final long serialVersionUID = 4277688538563789989L;

    /**
     * Hands ConstantsAdapter a one-element collection holding only SINGLETON.
     */
    protected static final class Adapter extends ConstantsAdapter<DLPRuleCopyToClipboard> {

      @Override
      protected final Collection<DLPRuleCopyToClipboard> getConstants() {
        return Collections.singleton( SINGLETON );
      }

    }

    /**
     * Built with the private constructor, so its flag is false.
     */
    public static final DLPRuleCopyToClipboard SINGLETON = new DLPRuleCopyToClipboard();

    @XmlValue
    private final boolean allowed;

    /**
     * A no-argument constructor is what JAXB instantiates through; it also builds SINGLETON.
     */
    private DLPRuleCopyToClipboard() {
       this.allowed = false;
    }

    public DLPRuleCopyToClipboard(boolean allowed) {
        super();
        this.allowed = allowed;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the Boolean.hashCode constants, giving 31 + 1231 = 1262 for true and 31 + 1237 =
        // 1268 for false.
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
        // getClass() rather than instanceof keeps equals symmetric, although the class is final.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DLPRuleCopyToClipboard other = (DLPRuleCopyToClipboard) obj;
        if (allowed != other.allowed) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "DLPRuleCopyToClipboard [allowed=" + allowed + "]";
    }


}
