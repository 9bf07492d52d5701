/*
 * JPA static metamodel for AndroidIotPolicyRevision, adding typed references to the file and
 * identifier attributes on top of the inherited revision attributes, for use in criteria queries.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy;

import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision_;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("nls")
@StaticMetamodel(AndroidIotPolicyRevision.class)
public class AndroidIotPolicyRevision_ extends ManagedObjectRevision_ {
	public static volatile SingularAttribute<AndroidIotPolicyRevision, MdmFile> mdmFile;
	public static volatile SingularAttribute<AndroidIotPolicyRevision, String> androidIotPolicyIdentifier;

}
