/*
 * JPA entity for one key/value property of a user, stored in the userproperty table. Its composite
 * id holds the owning user's id and the property key, and @MapsId fills the user-id part from the
 * user relation. Four named queries read or bulk-delete property values scoped to a customer
 * through the owning user. The entity callbacks copy the audit user from the owning User, so the
 * user must be set before the property is persisted, updated or removed.
 */
package com.dalvavio.mobilecontrol.server.commons.user;

import com.dalvavio.mobilecontrol.server.core.user.UserPropertyPK;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

/**
 * JPA bean for table userproperty
 */
@Entity
@Table(name = "userproperty")
@NamedQueries(
{
    // The customerId condition means a user id belonging to another customer yields no value.
    @NamedQuery(name = UserProperty.NQ_SELECT_VALUE_BY_USER_AND_KEY, query = "select this.value from UserProperty this where this.id.userId=:userId and this.id.propertyKey=:propertyKey and this.user.customer.customerId=:customerId"),
    @NamedQuery(name = UserProperty.NQ_DELETE_BY_CUSTOMER_ID, query = "DELETE FROM UserProperty this WHERE this.id.userId in (SELECT usersel.userId FROM User usersel WHERE usersel.customer.customerId=:customerId)"),
    @NamedQuery(name = UserProperty.NQ_SELECT_VALUE_BY_KEY_AND_CUSTOMER, query = "select this.value from UserProperty this where this.id.propertyKey=:propertyKey and this.user.customer.customerId=:customerId"),
    @NamedQuery(name = UserProperty.NQ_DELETE_BY_CUSTOMER_ID_AND_PROPERTY_KEY, query = "DELETE FROM UserProperty this WHERE this.id.userId in (SELECT usersel.userId FROM User usersel WHERE usersel.customer.customerId=:customerId) AND this.id.propertyKey IN :propertyKeys")
})
public class UserProperty extends Base
{
    private static final long                   serialVersionUID                                 = -8752903530605692530L;
    // UserDAO passes some of these names as string literals rather than through these constants,
    // so a renamed query name must also be changed there.
    public static final String                  NQ_SELECT_VALUE_BY_USER_AND_KEY                  = "UserProperty.selectValueByUserAndKey";

    public static final String                  NQ_SELECT_VALUE_BY_KEY_AND_CUSTOMER              = "UserProperty.selectValueByKeyAndCustomer";

    public static final String                  NQ_DELETE_BY_CUSTOMER_ID                         = "UserProperty.deleteByCustomerId";

    public static final String                  NQ_DELETE_BY_CUSTOMER_ID_AND_PROPERTY_KEY        = "UserProperty.deleteByCustomerIdAndPropertyKey";

    // One row per user and property key; setting the same key twice for a user addresses the same
    // row.
    @EmbeddedId
    private UserPropertyPK                      id;

    @Column(name = "value", nullable = true)
    private String                              value;

    // Because of @MapsId, the userId part of id comes from this user's key when the row is
    // persisted; updatable=false keeps a property from being moved to another user.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "userid", insertable = true, updatable = false)
    @MapsId("userId")
    private User                                user;

    // Returns null instead of throwing when no id has been created yet.
    public String getPropertyKey(){
        if (id == null) {
            return null;
        }
        return id.getPropertyKey();
    }

    // The id is created lazily, so the key can be set before the user; its userId part is then
    // filled through @MapsId.
    public void setPropertyKey(String propertyKey){

        if (id == null) {
            id = new UserPropertyPK();
        }

        id.setPropertyKey(propertyKey);
        }
    public UserPropertyPK getId(){
        return id;
    }

    public void setId(UserPropertyPK id){
        this.id = id;
    }

    /**
     * @return the value
     */
    public String getValue()
    {
        return this.value;
    }


    /**
     * @param value the value to set
     */
    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * @return the user
     */
    public User getUser()
    {
        return this.user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user)
    {
        this.user = user;
    }

    /**
     * Copy updatedBy field from parent entity
     */
    @PreRemove
    @PreUpdate
    public void preUpdateUserProperty()
    {
        // Prefers the user's last updater and falls back to its inserter when the user was never
        // updated. For example, with updatedBy null and insertedBy "admin", updatedBy becomes
        // "admin".
        if (this.user.getUpdatedBy() != null)
        {
            this.updatedBy = this.user.getUpdatedBy();
        }
        else
        {
            this.updatedBy = this.user.getInsertedBy();
        }
    }

    /**
     * Copy insertedBy field from parent entity
     */
    @PrePersist
    public void prePersistUserProperty()
    {
        // A new property on an already-updated user is recorded as inserted by that user's last
        // updater, not by its original inserter.
        if (this.user.getUpdatedBy() != null)
        {
            this.insertedBy = this.user.getUpdatedBy();
        }
        else
        {
            this.insertedBy = this.user.getInsertedBy();
        }
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("SSPUserProperty [");

        // Null parts are skipped; the user relation is never printed, so printing does not walk
        // into the user.
        if (this.id != null)
        {
            builder.append("id=");
            builder.append(this.id);
            builder.append(", ");
        }
        if (this.value != null)
        {
            builder.append("value=");
            builder.append(this.value);
        }
        builder.append("]");
        return builder.toString();
    }

}
