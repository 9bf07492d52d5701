/*
 * JPA entity for a named group of internal users that belongs to one customer, stored in the
 * internalusergroup table. Group names are unique per customer through a constraint on customerid
 * and name. Every named query is scoped by customer id. Membership is owned by
 * InternalUser.groups; the internalUsers list here only reflects that join table when it is
 * loaded.
 */
package com.dalvavio.mobilecontrol.server.core.user.internal;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.jpa.Base;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Inserting a second group with the same name for the same customer fails. The same name under two
 * different customers is allowed.
 */
@Entity
@Table(name = "internalusergroup", uniqueConstraints = { @UniqueConstraint(columnNames = { "customerid", "name" }) })
@NamedQueries({
        // NQ_SELECT_ALL takes only the customer id, as param1. NQ_GET and NQ_SELECT_BY_NAME take
        // the group id or the name as param1 and the customer id as param2.
        @NamedQuery(name = InternalUserGroup.NQ_SELECT_ALL, query = "SELECT this FROM InternalUserGroup this WHERE this.customer.customerId=:param1"),
        @NamedQuery(name = InternalUserGroup.NQ_GET, query = "SELECT this FROM InternalUserGroup this WHERE this.internalUserGroupId=:param1 AND this.customer.customerId=:param2"),
        @NamedQuery(name = InternalUserGroup.NQ_SELECT_BY_NAME, query = "SELECT this FROM InternalUserGroup this WHERE this.name=:param1 AND this.customer.customerId=:param2") })
public class InternalUserGroup extends Base {

    private static final long serialVersionUID = -182898945767239429L;

    public static final String NQ_SELECT_ALL = "InternalUserGroup.selectAll";
    public static final String NQ_SELECT_BY_NAME = "InternalUserGroup.selectByName";
    public static final String NQ_GET = "InternalUserGroup.get";

    // The database assigns the id on insert, so it stays null on a new group until the group is
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "internalusergroupid")
    private Long internalUserGroupId;

    @Column(name = "name")
    @Size(max = 255)
    @NotNull
    private String name;

    // The customer is loaded eagerly with the group. Because updatable = false, a later
    // setCustomer is not written to customerid, so a stored group keeps the customer it was
    // created with.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", updatable = false)
    private Customer customer;

    // Loaded lazily. This is the inverse side of InternalUser.groups, which owns the join table.
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "groups")
    private List<InternalUser> internalUsers;

    public Long getInternalUserGroupId() {
        return internalUserGroupId;
    }

    public void setInternalUserGroupId(Long internalUserGroupId) {
        this.internalUserGroupId = internalUserGroupId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the customer
     */
    public Customer getCustomer() {
        return customer;
    }

    /**
     * @param customer
     *            the customer to set
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * @return the internalUsers
     */
    public List<InternalUser> getInternalUsers() {
        return internalUsers;
    }

    /**
     * @param internalUsers
     *            the internalUsers to set
     */
    public void setInternalUsers(List<InternalUser> internalUsers) {
        // Replacing this list does not change membership, because only the owning InternalUser
        // side is written.
        this.internalUsers = internalUsers;
    }

    // Skips null fields and prints only the customer id, without touching the lazy user list.
    // Example: id 5, name Sales and customer 2 give "SSPGroup [internalUserGroupId=5, name=Sales,
    // customerId=2, ]".
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("SSPGroup [");
        if (internalUserGroupId != null) {
            builder.append("internalUserGroupId=");
            builder.append(internalUserGroupId);
            builder.append(", ");
        }
        if (name != null) {
            builder.append("name=");
            builder.append(name);
            builder.append(", ");
        }
        if (customer != null) {
            builder.append("customerId=");
            builder.append(customer.getCustomerId());
            builder.append(", ");
        }
        builder.append("]");
        return builder.toString();
    }
}
