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
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Size;

/**
 * An internal user group.
 *
 */
@Entity
@Table(name = "internalusergroup", uniqueConstraints = @UniqueConstraint(columnNames = {"customerid", "name"}))
@NamedQueries({
        // Together with the unique constraint on (customerid, name), a group name is unique per
        // customer. NQ_SELECT_BY_NAME therefore yields at most one row.
        @NamedQuery(
                name = InternalUserGroup.NQ_SELECT_ALL,
                query = "SELECT this FROM InternalUserGroup this WHERE this.customer.customerId=:param1 order by this"
                        + ".name asc"
        ),
        @NamedQuery(
                name = InternalUserGroup.NQ_SELECT_BY_NAME,
                query = "SELECT this FROM InternalUserGroup this WHERE this.name=:param1 AND this.customer.customerId"
                        + "=:param2"
        ),
        @NamedQuery(
                name = InternalUserGroup.NQ_DELETE_BY_CUSTOMER_ID,
                query = "DELETE FROM InternalUserGroup this WHERE this.customer.customerId=:customerId"
        )
})
public class InternalUserGroup extends Base implements HasOwner, HasId {

    private static final long serialVersionUID = -182898945767239429L;

    /**
     * Selects all internal user groups of a customer. Parameters: param1 : Customer id
     */
    public static final String NQ_SELECT_ALL = "InternalUserGroup.selectAll";

    /**
     * Selects an internal user group by its name and customer. Parameters: param1 : Group name param2 : Customer id
     */
    public static final String NQ_SELECT_BY_NAME = "InternalUserGroup.selectByName";

    /**
     * Deletes all internal user groups by the customer id. Parameters: customerId : Customer id
     */
    public static final String NQ_DELETE_BY_CUSTOMER_ID = "InternalUserGroup.deleteByCustomerId";

    // The database assigns the key on insert, so it stays null until the group has been persisted
    // and flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "internalusergroupid")
    private Long internalUserGroupId;

    // Limited to 255 characters by bean validation.
    @Column(name = "name")
    @SmcName
    @Size(max = 255)
    private String name;

    // updatable = false means a later change of customer is never written. The customer is loaded
    // with every group, so toString can read its id.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", updatable = false)
    private Customer customer;

    // The group–user pairs are stored in internaluser_grouprel, one row per pair, which
    // InternalUser.groups owns. The set is loaded only on first access, which needs an open
    // persistence context.
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "groups")
    private Set<InternalUser> internalUsers;

    /**
     * Constructor.
     */
    public InternalUserGroup() {
    }

    /**
     * @return the internalUserGroupId
     */
    public Long getInternalUserGroupId() {
        return this.internalUserGroupId;
    }

    /**
     * @param internalUserGroupId the internalUserGroupId to set
     */
    public void setInternalUserGroupId(final Long internalUserGroupId) {
        this.internalUserGroupId = internalUserGroupId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.commons.customer.HasOwner#getCustomer()
     */
    @Override
    public Customer getCustomer() {
        return this.customer;
    }

    /**
     * @param customer the customer to set
     */
    public void setCustomer(final Customer customer) {
        this.customer = customer;
    }

    public Set<InternalUser> getInternalUsers() {
        return this.internalUsers;
    }

    public void setInternalUsers(final Set<InternalUser> internalUsers) {
        this.internalUsers = internalUsers;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Only non-null fields are appended, each followed by ", ". A group with id 5 only prints
        // "SSPGroup [internalUserGroupId=5, ]".
        final StringBuilder builder = new StringBuilder();
        builder.append("SSPGroup [");
        if (this.internalUserGroupId != null) {
            builder.append("internalUserGroupId=");
            builder.append(this.internalUserGroupId);
            builder.append(", ");
        }
        if (this.name != null) {
            builder.append("name=");
            // The name is run through the helper rather than appended as is.
            builder.append(StringUtils.obfuscate(this.name));
            builder.append(", ");
        }
        if (this.customer != null) {
            builder.append("customerId=");
            builder.append(this.customer.getCustomerId());
            builder.append(", ");
        }
        builder.append("]");
        return builder.toString();
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.commons.jpa.HasId#getId()
     */
    @Override
    @Transient
    public Object getId() {
        // Exposes the generated key through HasId, so it is null before the group is inserted.
        return getInternalUserGroupId();
    }

}
