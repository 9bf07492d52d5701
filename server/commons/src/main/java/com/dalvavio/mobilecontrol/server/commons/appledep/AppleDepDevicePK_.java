/*
 * JPA static metamodel of the AppleDepDevicePK key, giving type-checked references to its
 * serialNumber and customerId attributes for Criteria queries; the provider fills these static
 * fields at startup.
 */
package com.dalvavio.mobilecontrol.server.commons.appledep;

import com.dalvavio.mobilecontrol.server.commons.assignedobject.ActiveAssignedObject;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AppleDepDevicePK.class)
@SuppressFBWarnings({"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
public class AppleDepDevicePK_ {
    public static volatile SingularAttribute<AppleDepDevicePK, String> serialNumber;
    public static volatile SingularAttribute<AppleDepDevicePK, Long> customerId;
}
