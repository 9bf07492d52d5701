/*
 * Lists the attributes of AppReputation for type-safe JPA criteria queries. The persistence
 * provider fills these static fields when the persistence unit starts, so they are null before
 * then. Each field must keep the name and type of its matching entity attribute.
 */
package com.dalvavio.mobilecontrol.server.appreputation;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteria;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AppReputation.class)
public class AppReputation_ {
    public static volatile SingularAttribute<AppReputation, Long> appReputationId;
    public static volatile SingularAttribute<AppReputation, String> name;
    public static volatile SingularAttribute<AppReputation, String> appList;
    public static volatile SingularAttribute<AppReputation, OsPlatform> platform;
    public static volatile SingularAttribute<AppReputation, Customer> customer;
    public static volatile ListAttribute<AppReputation, Customer> assignedCustomers;
    public static volatile ListAttribute<AppReputation, ComplianceCriteria> complianceCriteria;
    public static volatile SingularAttribute<AppReputation, Long> size;
}
