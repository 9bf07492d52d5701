package com.dalvavio.mobilecontrol.server.customer;

import com.dalvavio.mobilecontrol.server.jpa.Base_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodel attributes must match the field names of CustomerProperty. Criteria paths reach
 * customerId and propertyKey through the embedded id attribute.
 */
@StaticMetamodel(CustomerProperty.class)
public class CustomerProperty_ extends Base_ {

    /**
     * Built from customer ID and key of the property
     */
    public static volatile SingularAttribute<CustomerProperty, CustomerPropertyPK> id;

    /**
     * Value of the property
     */
    public static volatile SingularAttribute<CustomerProperty, String>             value;

    /**
     * Type of the property ("internal"/"custom")
     */
    public static volatile SingularAttribute<CustomerProperty, CustomerPropertyType> type;

    /**
     * Associated customer entity
     */
    public static volatile SingularAttribute<CustomerProperty, Customer> customer;
}
