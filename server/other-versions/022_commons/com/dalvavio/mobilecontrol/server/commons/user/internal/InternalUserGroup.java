/*
 * JPA entity for a named group of internal users that belongs to one customer, stored in table
 * internalusergroup with a database unique constraint on customer and name. Its named queries list
 * a customer's groups sorted by name, find groups by exact name within a customer, and bulk-delete
 * all groups of a customer. Membership is a lazily loaded many-to-many through the
 * internaluser_grouprel join table, while the customer is loaded eagerly and is never changed by
 * an update once stored.
 */
package com.dalvavio.mobilecontrol.server.commons.user.internal;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.jpa.SmcName;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.util.Set;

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
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Size;

@Entity
@Table(name = "internalusergroup", uniqueConstraints = { @UniqueConstraint(columnNames = { "customerid", "name" }) })

@NamedQueries({
        // The parameter names param1, param2 and customerId must be set with exactly these names.
        // The DELETE is a bulk statement: it runs directly in the database, skips lifecycle
        // callbacks and cascades, and does not update groups already loaded in the persistence
        // context.
        @NamedQuery(name = InternalUserGroup.NQ_SELECT_ALL, query =
                "SELECT this FROM InternalUserGroup this WHERE this.customer.customerId=:param1 order by this.name asc"),
        @NamedQuery(name = InternalUserGroup.NQ_SELECT_BY_NAME, query =
                "SELECT this FROM InternalUserGroup this WHERE this.name=:param1 AND this.customer.customerId=:param2"),
        @NamedQuery(name = InternalUserGroup.NQ_DELETE_BY_CUSTOMER_ID, query =
                "DELETE FROM InternalUserGroup this WHERE this.customer.customerId=:customerId"),
})
public class InternalUserGroup extends Base implements HasOwner, HasId {

    private static final long serialVersionUID = -182898945767239429L;
    // Annotation values must be compile-time constants, so the query names are static final
    // literals shared by the annotations and the DAO.
    public static final String NQ_SELECT_ALL = "InternalUserGroup.selectAll";
    public static final String NQ_SELECT_BY_NAME = "InternalUserGroup.selectByName";
    public static final String NQ_DELETE_BY_CUSTOMER_ID = "InternalUserGroup.deleteByCustomerId";

    /**
     * Technical Id
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "internalusergroupid")
    private Long internalUserGroupId;

    // Together with the customer this name must be unique, enforced both by the table constraint
    // and by the DAO's lookup before saving.
    @Column(name = "name")
    @SmcName
    @Size(max = 255)
    private String name;

    // Eager loading keeps getCustomer usable on a detached group, which toString and the DAO's
    // name lookup rely on; updatable=false means a changed customer on a stored group is not
    // written.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", updatable = false)
    private Customer customer;

    // This side declares the join table, so changes to this set are what gets written; being lazy,
    // the set is only loaded on first access inside an open persistence context.
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "internaluser_grouprel",
            joinColumns = @JoinColumn(name = "internalusergroupid", referencedColumnName = "internalusergroupid"),
            inverseJoinColumns = @JoinColumn(name = "userid", referencedColumnName = "userid"))
    private Set<InternalUser> internalUsers;

    /**
     * @return the internalUserGroupId
     */
    public Long getInternalUserGroupId() {
        return internalUserGroupId;
    }

    /**
     * @param internalUserGroupId the internalUserGroupId to set
     */
    public void setInternalUserGroupId(Long internalUserGroupId) {
        // InternalUserGroupDAO.save uses a null id to choose persist with a uniqueness check, and
        // a non-null id to choose merge.
        this.internalUserGroupId = internalUserGroupId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.commons.customer.HasOwner#getCustomer()
     */
    @Override
    public Customer getCustomer() {
        return customer;
    }

    /**
     * @param customer the customer to set
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * @return the internalUsers
     */
    public Set<InternalUser> getInternalUsers() {
        // The set is null on a new group until a set is assigned.
        return internalUsers;
    }

    /**
     * @param internalUsers the internalUsers to set
     */
    public void setInternalUsers(Set<InternalUser> internalUsers) {
        this.internalUsers = internalUsers;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Only non-null fields are written, each followed by ", ", so a group with id 7 and
        // customer 3 and no name gives "SSPGroup [internalUserGroupId=7, customerId=3, ]". The
        // lazy user set is left out, so logging never loads it.
        StringBuilder builder = new StringBuilder();
        builder.append("SSPGroup [");
        if (internalUserGroupId != null) {
            builder.append("internalUserGroupId=");
            builder.append(internalUserGroupId);
            builder.append(", ");
        }
        if (name != null) {
            builder.append("name=");
            builder.append(StringUtils.obfuscate(name));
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

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.commons.jpa.HasId#getId()
     */
    @Transient
    @Override
    public Object getId() {
        // Marked transient so JPA does not map it as a property; it returns the generated key,
        // which stays null until the group has been persisted.
        return this.getInternalUserGroupId();
    }

}
