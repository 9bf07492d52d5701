/*
 * Models a save-offline rule as a JAXB element in the "SMC:" namespace, with the boolean allowed
 * flag as its text content. The nested adapter hands out SINGLETON, whose flag is false, as its
 * sole constant. Since equality and hashing depend only on the flag, every false instance equals
 * that constant.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav.extensions;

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
     * Created through the private constructor, which sets allowed to false.
     */
    public static final DLPRuleSaveOffline SINGLETON = new DLPRuleSaveOffline();
    
    @XmlValue private final boolean allowed; 
    
    /** used by JaxB and for the singleton */
    @SuppressWarnings("unused")
    private DLPRuleSaveOffline() {
    	this.allowed = false;
    }
    
    public DLPRuleSaveOffline(boolean allowed) {
    	this.allowed = allowed;
	}

	protected static final class Adapter extends ConstantsAdapter<DLPRuleSaveOffline> {

        /* (non-Javadoc)
         * @see net.java.dev.webdav.jaxrs.ConstantsAdapter#getConstants()
         */
        @Override
        protected final Collection<DLPRuleSaveOffline> getConstants() {
            return Collections.singleton(SINGLETON);
        }
    }

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Takes the values Boolean.hashCode uses, giving 1262 for true and 1268 for false.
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
		DLPRuleSaveOffline other = (DLPRuleSaveOffline) obj;
		// Equality rests on the single flag, so a true rule never equals a false one.
		if (allowed != other.allowed)
			return false;
		return true;
	}

	@Override	
	public String toString() {
		return "DLPRuleSaveOffline [allowed=" + allowed + "]";
	}
    
 }
