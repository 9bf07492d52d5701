/*
 * JPA static metamodel for TransitionProperty: it inherits the attributes of Base_ and adds typed
 * handles for the key, the string value and the linked transition, which the persistence provider
 * fills in at startup.
 */
package com.dalvavio.mobilecontrol.server.commons.transition;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TransitionProperty.class)
public class TransitionProperty_ extends Base_ {
    public static volatile SingularAttribute<TransitionProperty, TransitionPropertyPK> id;
    public static volatile SingularAttribute<TransitionProperty, String> value;
    public static volatile SingularAttribute<TransitionProperty, Transition> transition;
}
