/*
 * Bundles an Android configuration file with its profile identifier and profile type so they can
 * be passed around as one value. The fields are mutable and not checked, so any of them may be
 * null.
 */
package com.dalvavio.mobilecontrol.server.rs.androidprofile;

import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;

/**
 * Wrapper class for an Android configuration file together with its profile
 * identifier and profile type.
 */
public class AndroidSmcConfig {
    
    private MdmFile mdmFile;
    private String profileIdentifier;
    private AndroidProfileType profileType;
    
    /**
     * The parameters come in the order identifier, file, type, which differs from the field order.
     * Callers must follow this order.
     */
    public AndroidSmcConfig(String profileIdentifier, MdmFile mdmFile,
                                AndroidProfileType profileType) {
        this.mdmFile = mdmFile;
        this.profileIdentifier = profileIdentifier;
        this.profileType = profileType;
    }
    
    public MdmFile getMdmFile() {
        return mdmFile;
    }
    
    public void setMdmFile(MdmFile mdmFile) {
        this.mdmFile = mdmFile;
    }
    
    public String getProfileIdentifier() {
        return profileIdentifier;
    }
    
    public void setProfileIdentifier(String profileIdentifier) {
        this.profileIdentifier = profileIdentifier;
    }
    
    public AndroidProfileType getProfileType() {
        return profileType;
    }
    
    public void setProfileType(AndroidProfileType profileType) {
        this.profileType = profileType;
    }
}
