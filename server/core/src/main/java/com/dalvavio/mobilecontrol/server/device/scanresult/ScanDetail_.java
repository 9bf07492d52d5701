/*
 * Declares the static metamodel for the nested StatusData.ScanDetail type rather than for a class
 * of this package, giving criteria queries type-checked handles on its id, app fields, threat
 * fields, quarantine date and owning scan result. The attribute names and types must stay in line
 * with that type's fields.
 */
package com.dalvavio.mobilecontrol.server.device.scanresult;

import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.StatusData;
import com.dalvavio.mobilecontrol.server.jpa.Base_;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(StatusData.ScanDetail.class)
public class ScanDetail_ extends Base_
{

	public static volatile SingularAttribute<StatusData.ScanDetail, Long> scanDetailId;
	public static volatile SingularAttribute<StatusData.ScanDetail, String> name;
	public static volatile SingularAttribute<StatusData.ScanDetail, String> identifier;
	public static volatile SingularAttribute<StatusData.ScanDetail, String> version;
	public static volatile SingularAttribute<StatusData.ScanDetail, String> threatName;
	public static volatile SingularAttribute<StatusData.ScanDetail, String> threatId;
	public static volatile SingularAttribute<StatusData.ScanDetail, String> threatType;
	public static volatile SingularAttribute<StatusData.ScanDetail, String> threatLink;
	public static volatile SingularAttribute<StatusData.ScanDetail, Date> addedToQuarantine;
	/**
	 * Reference to the owning scan, typed as the nested StatusData.ScanResult.
	 */
	public static volatile SingularAttribute<StatusData.ScanDetail, StatusData.ScanResult> scanResult;

}
