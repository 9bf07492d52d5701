/*
 * JPA entity for a user that belongs to one customer and owns devices, an optional Apple VPP
 * record and a map of key/value properties stored as UserProperty rows. The class is the root of a
 * joined inheritance tree whose subtype is stored in the integer discriminator column. Callers
 * change properties through setProperty and deleteProperty. These keep a transient side map of
 * deleted property objects, so a key that is deleted and then set again reuses the same
 * UserProperty instance. The named queries count, select and bulk-delete users or property rows by
 * customer, user and property key.
 */
package com.dalvavio.mobilecontrol.server.commons.user;

import com.dalvavio.mobilecontrol.server.commons.applevpp.AppleVppUser;
import com.dalvavio.mobilecontrol.server.commons.central.SortFieldMapping;
import com.dalvavio.mobilecontrol.server.commons.central.SortFieldMappingType;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.tools.PropertyValidator;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Entity class for a User
 */
@Entity
@Table(name = "users")
@DiscriminatorColumn(name = "discriminator", discriminatorType = DiscriminatorType.INTEGER)
@Inheritance(strategy = InheritanceType.JOINED)
@NamedQueries({
        // Named queries are looked up by the NQ_ constants below, so a renamed query must also be
        // renamed in its constant.
        @NamedQuery(name = User.NQ_COUNT, query = "select COUNT(this.userId) from User this where this.customer.customerId=:param1"),
        @NamedQuery(name = User.NQ_GET_BY_USER_AND_CUSTOMER_AND_PROPERTY, query = "SELECT prop.user FROM UserProperty prop WHERE prop.user.customer.customerId=:param1 AND prop.user.userId=:param2 AND prop.id.propertyKey=:param3 AND prop.value=:param4"),
        @NamedQuery(name = User.NQ_GET_BY_USER_AND_CUSTOMER_NAME, query = "SELECT this from User this WHERE this.displayName=:userName AND this.customer.name=:customerName "),
        @NamedQuery(name = User.NQ_COUNT_USER_WITH_SGN_SYNC_FLAG, query = "SELECT COUNT(up) FROM UserProperty up WHERE up.id.propertyKey='sgn_keyring_sync' AND up.value IS NOT NULL AND up.value <> ''"),
        @NamedQuery(name = User.NQ_DELETE_SGN_SYNC_FLAG, query = "DELETE FROM UserProperty up WHERE up.id.propertyKey='sgn_keyring_sync'"),
        @NamedQuery(name = User.NQ_DELETE_BY_CUSTOMER_ID, query = "DELETE FROM User this WHERE this.customer.customerId=:customerId"),
        @NamedQuery(name = User.NQ_SELECT_BY_PROPERTY_KEY, query = "Select this.user from UserProperty this where this.user.customer.customerId=:customerId and this.id.propertyKey=:propertyKey"),
        @NamedQuery(name = User.NQ_SELECT_AFW_GOOGLE_ID_BY_CUSTOMER, query = "SELECT new com.dalvavio.mobilecontrol.server.commons.user.AfwGoogleIdContainer(up.value, up.user.email, up.user.displayName)" +
                "FROM UserProperty up " +
                "WHERE up.user.customer.customerId=:param1 AND up.id.propertyKey='google_user_id' AND up.value IS NOT NULL AND up.value <> ''")
})

public class User extends Base implements HasOwner, HasId {
    private static final long serialVersionUID = 532340628553794211L;
    public static final String NQ_COUNT = "User.count";
    public static final String NQ_GET_BY_USER_AND_CUSTOMER_AND_PROPERTY = "User.getByUserAndCustomerAndProperty";
    public static final String NQ_GET_BY_USER_AND_CUSTOMER_NAME = "User.getByUserAndCustomerName";
    public static final String NQ_SELECT_BY_PROPERTY_KEY = "User.selectByPropertyKey";
    public static final String NQ_SELECT_AFW_GOOGLE_ID_BY_CUSTOMER = "User.selectAfwUserByCustomer";

    public static final String NQ_COUNT_USER_WITH_SGN_SYNC_FLAG = "User.countUserWithSgnSyncFlag";
    public static final String NQ_DELETE_SGN_SYNC_FLAG = "User.deleteSgnSyncFlag";
    public static final String NQ_DELETE_BY_CUSTOMER_ID = "User.deleteByCustomerId";
    // String forms of the values stored in the INTEGER discriminator column declared on this
    // class.
    public static final String USER_DISCRIMINATOR_VALUE_EXTERNAL = "0";
    public static final String USER_DISCRIMINATOR_VALUE_INTERNAL = "1";
    public static final String USER_DISCRIMINATOR_VALUE_CLOUD = "2";
    // Generated by the database identity column, so it stays null until the entity is persisted
    // and flushed; toString and getId reflect that null.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "userid")
    protected Long userId;
    // Owned by Device.user and loaded lazily; with orphan removal off, taking a device out of this
    // list does not delete the device.
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY, orphanRemoval = false)
    private List<Device> devices;
    @SortFieldMapping(SortFieldMappingType.NAME)
    @Column(name = "displayname")
    @Size(max = 255)
    private String displayName;
    @Column(name = "firstname", nullable = false)
    @Size(max = 255)
    @NotNull
    private String firstName;
    @Column(name = "lastname", nullable = false)
    @Size(max = 255)
    @NotNull
    private String lastName;
    @SortFieldMapping(SortFieldMappingType.EMAIL)
    @Column(name = "email", nullable = false)
    @Size(max = 255)
    @NotNull
    private String email;
    // Loaded eagerly, and with orphan removal on, replacing or clearing this reference deletes the
    // old AppleVppUser row on flush.
    @OneToOne(fetch = FetchType.EAGER, mappedBy = "user", optional = true, orphanRemoval = true)
    private AppleVppUser appleVppUser;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "lastlogindate", nullable = true)
    private Date lastLoginDate;
    // Not updatable, so a customer changed after the first insert is never written to the row.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", updatable = false, nullable = false)
    private Customer customer;
    // Keyed by the propertykey column; cascade ALL with orphan removal means a key removed from
    // this map deletes its row on flush, and a new entry is inserted with the user.
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
    @MapKeyColumn(name = "propertykey")
    private Map<String, UserProperty> userProperties;
    // Not persisted; holds objects taken out by deleteProperty so setProperty can put the same
    // instance back instead of creating a second row object for that key.
    @Transient
    private Map<String, UserProperty> removedUserProperties = new HashMap<>();

    /**
     * Get property for given UserPropertyKey
     *
     * @param metaKey
     * @return property value or null if not found
     */
    @Transient
    public String getPropertyValue(String metaKey) {
        // The map is null until properties are loaded or first set, which is treated like a
        // missing key.
        if (userProperties == null) {
            return null;
        }
        UserProperty prop = userProperties.get(metaKey);
        if (prop == null) {
            return null;
        }
        return prop.getValue();
    }

    @Transient
    public void setProperty(String key, String value) {

        // Validation runs before the map is touched, so whatever it does on a bad key or value
        // happens before any change.
        PropertyValidator.validate(UserPropertyKeys.class, key, value);

        if (userProperties == null) {
            userProperties = new HashMap<>();
        }
        UserProperty prop = userProperties.get(key);
        // Removed unconditionally so a key never stays in both maps once it is set again.
        UserProperty removedProp = removedUserProperties.remove(key);
        // a previously deleted property is reused instead of creating a new one
        if (prop != null) {
            prop.setValue(value);
        } else if (removedProp != null) {
            removedProp.setValue(value);
            userProperties.put(key, removedProp);
        } else {
            // The back reference to this user is set because UserProperty.user owns the mapping.
            prop = new UserProperty();
            prop.setUser(this);
            prop.setValue(value);
            prop.setPropertyKey(key);
            userProperties.put(key, prop);
        }
    }

    @Transient
    public void deleteProperty(String propKey) {
        // No effect when the map is null or the key is absent, so repeated deletes are harmless.
        if (userProperties != null) {
            UserProperty removed = userProperties.remove(propKey);
            if (removed != null) {
                // Stored under the property's own key rather than propKey, which is the key
                // setProperty later looks up.
                removedUserProperties.put(removed.getPropertyKey(), removed);
            }
        }
    }

    /**
     * Get userId value
     *
     * @return userId value
     */
    public Long getUserId() {
        return userId;
    }

    /**
     * Set userId value
     *
     * @param userId value
     */
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Get displayname value
     *
     * @return displayname value
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Set displayname value
     *
     * @param displayName value
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Get {@link Device} belonging to this user
     *
     * @return devices list of {@link Device}
     */
    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    /**
     * Get Customer value
     *
     * @return customer value
     */
    @Override
    public Customer getCustomer() {
        return customer;
    }

    /**
     * Set {@link Customer} this {@link User} belongs to
     *
     * @param customer
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * @return the userProperties
     */
    public Map<String, UserProperty> getUserProperties() {
        return userProperties;
    }

    /**
     * @param userProperties the userProperties to set
     */
    public void setSspUserProperties(Map<String, UserProperty> userProperties) {
        // Replaces the whole map but leaves removedUserProperties as it was, so earlier deleted
        // objects can still be reused by setProperty.
        this.userProperties = userProperties;
    }

    /**
     * Get first name value
     *
     * @return first name value
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Set firstname value
     *
     * @param firstName value
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Get lastname value
     *
     * @return lastname value
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Set lastname value
     *
     * @param lastName value
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Get email value
     *
     * @return email value
     */
    public String getEmail() {
        return email;
    }

    /**
     * Set email value
     *
     * @param email value
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return the appleVppUser
     */
    public AppleVppUser getAppleVppUser() {
        return appleVppUser;
    }

    /**
     * @param appleVppUser the appleVppUser to set
     */
    public void setAppleVppUser(AppleVppUser appleVppUser) {
        this.appleVppUser = appleVppUser;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("User [");
        if (userId != null) {
            builder.append("userId=");
            builder.append(userId);
            builder.append(", ");
        }
        if (this.customer != null) {
            builder.append("customerId=");
            builder.append(this.customer.getCustomerId());
            builder.append(", ");
        }
        if (email != null) {
            builder.append("email=");
            builder.append(StringUtils.obfuscate(email));
            builder.append(", ");
        }
        if (displayName != null) {
            builder.append("displayName=");
            builder.append(StringUtils.obfuscate(displayName));
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * @return the lastLoginDate
     */
    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    /**
     * @param lastLoginDate the lastLoginDate to set
     */
    public void setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    @Transient
    @Override
    public Object getId() {
        // The HasId identity is the database userId, so it is null for an unsaved user.
        return getUserId();
    }

}
