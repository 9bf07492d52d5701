/*
 * Static JPA metamodel for ScanDetail, giving Criteria queries typed handles to each detail's
 * threat data and to the ScanResult it belongs to.
 */
package com.dalvavio.mobilecontrol.server.commons.device.scanresult;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ScanDetail.class)
public class ScanDetail_ extends Base_ {

    public static volatile SingularAttribute<ScanDetail, Long> scanDetailId;
    public static volatile SingularAttribute<ScanDetail, String> name;
    public static volatile SingularAttribute<ScanDetail, String> identifier;
    public static volatile SingularAttribute<ScanDetail, String> version;
    public static volatile SingularAttribute<ScanDetail, String> threatName;
    public static volatile SingularAttribute<ScanDetail, String> threatId;
    /**
     * Typed as the ThreatType enum, so a Criteria predicate on it compares against enum constants.
     */
    public static volatile SingularAttribute<ScanDetail, ThreatType> threatType;
    public static volatile SingularAttribute<ScanDetail, String> threatLink;
    public static volatile SingularAttribute<ScanDetail, Date> addedToQuarantine;

    /**
     * The owning side named by mappedBy = "scanResult" in ScanResult, and the join path for
     * finding details of a given scan.
     */
    public static volatile SingularAttribute<ScanDetail, ScanResult> scanResult;
}
