/*
 * JPA static metamodel for the ScanResult entity, on top of the attributes inherited from Base_.
 * The persistence provider fills these static fields at startup, so criteria queries can name scan
 * result fields with checked types instead of string paths.
 */
package com.dalvavio.mobilecontrol.server.device.scanresult;

import com.dalvavio.mobilecontrol.server.clientapi.app.v2.status.StatusData;
import com.dalvavio.mobilecontrol.server.jpa.Base_;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value = ScanResult.class)
public class ScanResult_ extends Base_ {
    public static volatile SingularAttribute<ScanResult, Long> scanResultId;
    public static volatile SingularAttribute<ScanResult, Date> scanDate;
    public static volatile SingularAttribute<ScanResult, Long> cleanCount;
    public static volatile SingularAttribute<ScanResult, Long> suspiciousCount;
    public static volatile SingularAttribute<ScanResult, Long> maliciousCount;
    public static volatile SingularAttribute<ScanResult, Long> puaCount;
    public static volatile SingularAttribute<ScanResult, Long> lowReputationCount;
    /**
     * A list attribute with StatusData.ScanDetail elements, so a criteria join over it yields
     * ScanDetail values rather than a single value.
     */
    public static volatile ListAttribute<ScanResult, StatusData.ScanDetail> scanDetails;
}
