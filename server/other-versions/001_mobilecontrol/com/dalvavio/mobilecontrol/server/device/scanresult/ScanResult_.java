/*
 * Declares the static metamodel for ScanResult, exposing its id, scan date and the five counts as
 * singular attributes for criteria queries. The detail collection appears as a list attribute,
 * which is what criteria joins from a result to its details use.
 */
package com.dalvavio.mobilecontrol.server.device.scanresult;

import com.dalvavio.mobilecontrol.server.jpa.Base_;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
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
	 * A list attribute because the entity maps its details as a List.
	 */
	public static volatile ListAttribute<ScanResult, ScanDetail> scanDetails;
}
