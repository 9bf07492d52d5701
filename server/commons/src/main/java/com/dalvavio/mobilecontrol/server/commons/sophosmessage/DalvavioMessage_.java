package com.dalvavio.mobilecontrol.server.commons.sophosmessage;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for DalvavioMessage. The persistence provider fills these fields at startup,
 * so they are null before that and are not meant to be assigned by hand.
 */
@StaticMetamodel(DalvavioMessage.class)
public class DalvavioMessage_ extends Base_ {

    public static volatile SingularAttribute<DalvavioMessage, Long> messageId;
    public static volatile SingularAttribute<DalvavioMessage, String> header;
    public static volatile SingularAttribute<DalvavioMessage, String> body;
    public static volatile SingularAttribute<DalvavioMessage, String> minVersion;
    public static volatile SingularAttribute<DalvavioMessage, String> maxVersion;
    public static volatile SingularAttribute<DalvavioMessage, Date> validTo;
    public static volatile SingularAttribute<DalvavioMessage, Date> validFrom;
}
