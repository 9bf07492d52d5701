/*
 * JPA static metamodel for the profile entity. Its static fields are filled by the provider and
 * give criteria queries typed references to the file, identifier and type attributes. Field names
 * must match the entity's.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AndroidProfile.class)
public class AndroidProfile_ extends ManagedObject_ {
    public static volatile SingularAttribute<AndroidProfile, MdmFile> mdmFile;
    public static volatile SingularAttribute<AndroidProfile, String> androidProfileIdentifier;
    public static volatile SingularAttribute<AndroidProfile, AndroidProfileType> androidProfileType;
}
