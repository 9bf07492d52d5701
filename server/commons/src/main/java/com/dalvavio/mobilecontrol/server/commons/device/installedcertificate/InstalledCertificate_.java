/*
 * Static JPA metamodel for InstalledCertificate, filled in by the persistence provider at startup
 * so Criteria queries can refer to the certificate's attributes by typed field rather than by
 * string. It extends Base_, so attributes declared there are reachable through this class as well.
 */
package com.dalvavio.mobilecontrol.server.commons.device.installedcertificate;

import com.dalvavio.mobilecontrol.server.device.installedcertificate.CertificateType;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(InstalledCertificate.class)
public class InstalledCertificate_ extends Base_ {

    /**
     * Typed as the composite key class, so a Criteria path reaches the key parts in two steps,
     * first this id attribute and then fingerprint or deviceId from InstalledCertificatePK_.
     */
    public static volatile SingularAttribute<InstalledCertificate, InstalledCertificatePK> id;

    public static volatile SingularAttribute<InstalledCertificate, String> commonName;
    public static volatile SingularAttribute<InstalledCertificate, String> issuerDN;
    public static volatile SingularAttribute<InstalledCertificate, String> subjectDN;
    public static volatile SingularAttribute<InstalledCertificate, Date> validFrom;
    public static volatile SingularAttribute<InstalledCertificate, Date> validTo;
    public static volatile SingularAttribute<InstalledCertificate, String> x509Data;
    public static volatile SingularAttribute<InstalledCertificate, CertificateType> certificateType;
    /**
     * The association to Device, used as a join or path step when a query filters certificates by
     * the device or its properties.
     */
    public static volatile SingularAttribute<InstalledCertificate, Device> device;

}
