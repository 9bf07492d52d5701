/*
 * Models a share rule as a JAXB element in the "SMC:" namespace, whose text content is the boolean
 * allowed flag. Its adapter returns SINGLETON, holding false, as the only constant. Because equals
 * and hashCode consider only the flag, any instance with false matches that constant.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav.extensions;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import net.java.dev.webdav.jaxrs.ConstantsAdapter;

@XmlJavaTypeAdapter(DLPRuleShare.Adapter.class)
@XmlRootElement(namespace="SMC:", name="dlp-share")
public final class DLPRuleShare implements Serializable {
    private static final long serialVersionUID = 4277688538563789989L;

    /**
     * Comes from the private constructor, so allowed is false.
     */
    public static final DLPRuleShare SINGLETON = new DLPRuleShare();
    
    @XmlValue private final boolean allowed; 
    
    /** used by JaxB and for the singleton */
    @SuppressWarnings("unused")
    private DLPRuleShare() {
    	this.allowed = false;
    }
    
    public DLPRuleShare(boolean allowed) {
    	this.allowed = allowed;
	}

	protected static final class Adapter extends ConstantsAdapter<DLPRuleShare> {

        /* (non-Javadoc)
         * @see net.java.dev.webdav.jaxrs.ConstantsAdapter#getConstants()
         */
        @Override
        protected final Collection<DLPRuleShare> getConstants() {
            return Collections.singleton(SINGLETON);
        }
    }

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With the Boolean.hashCode values, true gives 31 + 1231 = 1262 and false gives 31 + 1237
		// = 1268.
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
		DLPRuleShare other = (DLPRuleShare) obj;
		// The flag is the whole state, so matching flags mean equal rules.
		if (allowed != other.allowed)
			return false;
		return true;
	}

	@Override	
	public String toString() {
		return "DLPRuleShare [allowed=" + allowed + "]";
	}
    
 }
