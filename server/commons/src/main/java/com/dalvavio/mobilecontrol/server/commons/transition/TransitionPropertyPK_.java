/*
 * JPA static metamodel for the TransitionPropertyPK key class, giving typed handles to its
 * transitionId and propertyKey attributes for criteria queries.
 */
package com.dalvavio.mobilecontrol.server.commons.transition;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TransitionPropertyPK.class)
public class TransitionPropertyPK_ {
    public static volatile SingularAttribute<TransitionPropertyPK, Long> transitionId;
    public static volatile SingularAttribute<TransitionPropertyPK, String> propertyKey;
}
