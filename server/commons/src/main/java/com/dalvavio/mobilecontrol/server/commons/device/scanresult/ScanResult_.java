/*
 * Holds the JPA static metamodel for ScanResult. The persistence provider fills these static
 * attributes at startup, and typesafe Criteria queries use them to refer to the scan id, date,
 * per-category counts and scan details. Attributes inherited from Base come from Base_.
 */
package com.dalvavio.mobilecontrol.server.commons.device.scanresult;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ScanResult.class)
@SuppressFBWarnings({ "UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD" })
public class ScanResult_ extends Base_ {

	public static volatile SingularAttribute<ScanResult, Long> scanResultId;
	public static volatile SingularAttribute<ScanResult, Date> scanDate;
	public static volatile SingularAttribute<ScanResult, Long> cleanCount;
	public static volatile SingularAttribute<ScanResult, Long> suspiciousCount;
	public static volatile SingularAttribute<ScanResult, Long> maliciousCount;
	public static volatile SingularAttribute<ScanResult, Long> puaCount;
	public static volatile SingularAttribute<ScanResult, Long> lowReputationCount;
	// A SetAttribute rather than a SingularAttribute because scanDetails maps a collection of
	// ScanDetail.
	public static volatile SetAttribute<ScanResult, ScanDetail> scanDetails;

}
