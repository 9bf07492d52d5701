/*
 * JPA static metamodel for DeviceProperty, filled by the persistence provider. id holds the
 * DevicePropertyPK composite, whose parts are reached through DevicePropertyPK_, and device links
 * back to Device.
 */
package com.dalvavio.mobilecontrol.server.device;

import com.dalvavio.mobilecontrol.server.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DeviceProperty.class)
public class DeviceProperty_ extends Base_ {

    public static volatile SingularAttribute<DeviceProperty, DevicePropertyPK> id;

    public static volatile SingularAttribute<DeviceProperty, String> value;

    public static volatile SingularAttribute<DeviceProperty, Device> device;

    public static volatile SingularAttribute<DeviceProperty, DevicePropertyType> type;
}
