/*
 * Static JPA metamodel for the DeletedDevice entity: criteria queries use these typed attributes
 * to refer to its persistent fields, along with those inherited from Base_.
 */
package com.dalvavio.mobilecontrol.server.commons.device;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DeletedDevice.class)
public class DeletedDevice_ extends Base_ {
    /**
     * The persistence provider fills these static fields when it initializes; until then they are
     * null.
     */
    public static volatile SingularAttribute<DeletedDevice, Long> deletedDeviceId;
    public static volatile SingularAttribute<DeletedDevice, Long> deviceId;
    public static volatile SingularAttribute<DeletedDevice, Long> customerId;
    public static volatile SingularAttribute<DeletedDevice, String> name;
    public static volatile SingularAttribute<DeletedDevice, String> description;
    public static volatile SingularAttribute<DeletedDevice, String> phoneNumber;
    public static volatile SingularAttribute<DeletedDevice, String> osName;
    public static volatile SingularAttribute<DeletedDevice, String> serialNumber;
}
