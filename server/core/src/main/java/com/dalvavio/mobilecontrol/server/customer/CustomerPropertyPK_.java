/*
 * Static JPA metamodel for the composite key, so Criteria queries can refer to its two attributes
 * with type checking; the persistence provider fills these volatile fields at startup.
 */
package com.dalvavio.mobilecontrol.server.customer;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CustomerPropertyPK.class)
public class CustomerPropertyPK_ {

    /**
     * Key of the property
     */
    public static volatile SingularAttribute<CustomerPropertyPK, String> propertyKey;

    /**
     * Associated customer ID
     */
    public static volatile SingularAttribute<CustomerPropertyPK, Long> customerId;

}
