/*
 * Static JPA metamodel for the composite key InstalledCertificatePK, so Criteria queries can name
 * its fingerprint and deviceId parts with checked types instead of strings.
 */
package com.dalvavio.mobilecontrol.server.commons.device.installedcertificate;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(InstalledCertificatePK.class)
public class InstalledCertificatePK_ {

    public static volatile SingularAttribute<InstalledCertificatePK, String> fingerprint;
    public static volatile SingularAttribute<InstalledCertificatePK, Long> deviceId;

}
