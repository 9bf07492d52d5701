package com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The Class IosProfile_ implements the metamodel class for the type IosProfile
 *
 * @see IosProfile
 */
@StaticMetamodel(IosProfile.class)
@SuppressFBWarnings(
        value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"}
)
public class IosProfile_ extends ManagedObject_ {

    /**
     * mdm file
     */
    public static volatile SingularAttribute<IosProfile, MdmFile> mdmFile;

    /**
     * ios profile type
     */
    public static volatile SingularAttribute<IosProfile, IosProfileType> iosProfileType;

    /**
     * ios profile identifier
     */
    public static volatile SingularAttribute<IosProfile, String> iosProfileIdentifier;

}
