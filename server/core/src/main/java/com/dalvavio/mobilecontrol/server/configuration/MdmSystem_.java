/*
 * JPA static metamodel of MdmSystem, one stored setting row; paramKey holds the setting key and
 * value its text, as MdmSystemConfiguration reads and writes them, and the inherited attributes
 * come from Base_.
 */
package com.dalvavio.mobilecontrol.server.configuration;

import com.dalvavio.mobilecontrol.server.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MdmSystem.class)
public class MdmSystem_ extends Base_
{
    public static volatile SingularAttribute<MdmSystem, Long>   paramId;
    public static volatile SingularAttribute<MdmSystem, String> paramKey;
    public static volatile SingularAttribute<MdmSystem, String> value;
}
