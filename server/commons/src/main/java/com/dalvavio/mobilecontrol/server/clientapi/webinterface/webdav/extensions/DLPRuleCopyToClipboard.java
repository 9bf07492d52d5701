/*
 * Models a copy-to-clipboard rule as a JAXB element in the "SMC:" namespace, whose text content is
 * the boolean allowed flag. The XML adapter offers SINGLETON, which carries false, as its only
 * constant. Because equals and hashCode look at nothing but the flag, any instance holding false
 * equals that constant.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav.extensions;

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
     * Built by the private constructor, so its flag is false.
     */
    public static final DLPRuleCopyToClipboard SINGLETON = new DLPRuleCopyToClipboard();
    
    @XmlValue private final boolean allowed; 
    
    /** used by JaxB and for the singleton */
    @SuppressWarnings("unused")
    private DLPRuleCopyToClipboard() {
    	this.allowed = false;
    }
    
    public DLPRuleCopyToClipboard(boolean allowed) {
    	this.allowed = allowed;
	}

	protected static final class Adapter extends ConstantsAdapter<DLPRuleCopyToClipboard> {

        /* (non-Javadoc)
         * @see net.java.dev.webdav.jaxrs.ConstantsAdapter#getConstants()
         */
        @Override
        protected final Collection<DLPRuleCopyToClipboard> getConstants() {
            return Collections.singleton(SINGLETON);
        }
    }

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the values Boolean.hashCode gives, so true yields 31 * 1 + 1231 = 1262 and false
		// yields 31 * 1 + 1237 = 1268.
		result = prime * result + (allowed ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DLPRuleCopyToClipboard other = (DLPRuleCopyToClipboard) obj;
		// The flag is the only state, so two instances are equal exactly when their flags match.
		if (allowed != other.allowed)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "DLPRuleCopyToClipboard [allowed=" + allowed + "]";
	}
}
