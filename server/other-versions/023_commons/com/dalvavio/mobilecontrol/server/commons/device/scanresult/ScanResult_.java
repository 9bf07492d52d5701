/*
 * Static JPA metamodel for ScanResult, giving Criteria queries typed handles to the scan date, the
 * per-category counts and the set of details. The transient scan settings have no attribute here,
 * because they are not persisted.
 */
package com.dalvavio.mobilecontrol.server.commons.device.scanresult;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import java.util.Date;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ScanResult.class)
public class ScanResult_ extends Base_ {

    public static volatile SingularAttribute<ScanResult, Long> scanResultId;
	public static volatile SingularAttribute<ScanResult, Date> scanDate;
	public static volatile SingularAttribute<ScanResult, Long> cleanCount;
	public static volatile SingularAttribute<ScanResult, Long> suspiciousCount;
	public static volatile SingularAttribute<ScanResult, Long> maliciousCount;
    public static volatile SingularAttribute<ScanResult, Long> puaCount;
    public static volatile SingularAttribute<ScanResult, Long> lowReputationCount;

    /**
     * A SetAttribute because scanDetails is a Set-valued one-to-many, and it is the attribute used
     * to join from a scan to its details.
     */
    public static volatile SetAttribute<ScanResult, ScanDetail> scanDetails;
}
