/*
 * JPA static metamodel for the revision entity. The provider fills these static fields at startup,
 * and criteria queries use them as typed references to the mdmFile, identifier and type
 * attributes, whose names must match the entity's fields.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile;

import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision_;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AndroidProfileRevision.class)
public class AndroidProfileRevision_ extends ManagedObjectRevision_ {

    public static volatile SingularAttribute<AndroidProfileRevision, MdmFile> mdmFile;
    public static volatile SingularAttribute<AndroidProfileRevision, String> androidProfileIdentifier;
    public static volatile SingularAttribute<AndroidProfileRevision, AndroidProfileType> androidProfileType;
}
