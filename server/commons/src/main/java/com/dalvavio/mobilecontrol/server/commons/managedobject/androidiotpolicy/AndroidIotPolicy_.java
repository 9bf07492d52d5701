/*
 * JPA static metamodel for AndroidIotPolicy, extending ManagedObject_ with typed references to the
 * policy's file and identifier attributes for criteria queries and fetch joins.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("nls")
@StaticMetamodel(AndroidIotPolicy.class)
public class AndroidIotPolicy_ extends ManagedObject_ {
	public static volatile SingularAttribute<AndroidIotPolicy, MdmFile> mdmFile;
	public static volatile SingularAttribute<AndroidIotPolicy, String> androidIotPolicyIdentifier;
}
