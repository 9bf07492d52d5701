/*
 * Static JPA metamodel for ComplianceViolation. Each public static attribute matches an entity
 * field by name and type, and the JPA provider fills them at startup so Criteria queries can refer
 * to fields in a type-safe way; the audit attributes come from Base_.
 */
package com.dalvavio.mobilecontrol.server.commons.device.complianceviolation;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The FindBugs unused and unwritten-field warnings are suppressed because the provider assigns
 * these fields by reflection, never in source.
 */
@StaticMetamodel(ComplianceViolation.class)
@SuppressFBWarnings({"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
public class ComplianceViolation_ extends Base_ {
    // Renaming a field in ComplianceViolation requires renaming the matching attribute here.
    public static volatile SingularAttribute<ComplianceViolation, Long> complianceViolationId;
    public static volatile SingularAttribute<ComplianceViolation, Device> device;
    public static volatile SingularAttribute<ComplianceViolation, String> info;
    public static volatile SingularAttribute<ComplianceViolation, Date> resolvedDate;
    public static volatile SingularAttribute<ComplianceViolation, ComplianceCriteriaType> type;
    public static volatile SingularAttribute<ComplianceViolation, String> actionTransferTaskBundle;
    public static volatile SingularAttribute<ComplianceViolation, Boolean> actionDisallowEas;
    public static volatile SingularAttribute<ComplianceViolation, Boolean> actionEmailAdmin;
    public static volatile SingularAttribute<ComplianceViolation, Boolean> actionDisallowNac;
    public static volatile SingularAttribute<ComplianceViolation, Boolean> actionDisallowDocs;
}
