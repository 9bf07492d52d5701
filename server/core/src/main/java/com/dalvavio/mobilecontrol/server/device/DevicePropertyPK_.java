/*
 * JPA static metamodel for the DevicePropertyPK composite key, exposing its String propertyKey and
 * Long deviceId to Criteria queries.
 */
package com.dalvavio.mobilecontrol.server.device;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DevicePropertyPK.class)
public class DevicePropertyPK_ {

    public static volatile SingularAttribute<DevicePropertyPK, String> propertyKey;
    public static volatile SingularAttribute<DevicePropertyPK, Long> deviceId;
}
