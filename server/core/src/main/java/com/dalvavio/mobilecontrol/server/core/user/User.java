/*
 * JPA entity for a user of one customer, with named queries for counting users, finding a user by
 * property or by names, and clearing one property for every user. The user's properties live in a
 * map of UserProperty entities keyed by property key, and all changes go through getPropertyValue,
 * setProperty and deleteProperty. deleteProperty parks the removed entity in a transient map, and
 * setProperty revives it from there for the same key. Devices, the Apple VPP user and the
 * properties are each linked from their own side through a user field.
 */
package com.dalvavio.mobilecontrol.server.core.user;

import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppUser;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.jpa.Base;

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
 * A user of a customer, stored in table users. The subclasses {@link com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser}
 * (discriminator 0) and {@link com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser} (discriminator 1)
 * keep their own columns in tables of their own.
 */
@Entity
@Table(name = "users")
@DiscriminatorColumn(name = "discriminator", discriminatorType = DiscriminatorType.INTEGER)
@Inheritance(strategy = InheritanceType.JOINED)
@NamedQueries({
    // Counts only the users whose customer id equals param1.
    @NamedQuery(name = User.NQ_COUNT, query = "select COUNT(this.userId) from User this where this.customer.customerId=:param1"),
    // The two sgn_keyring_sync queries act on the users of every customer.
    @NamedQuery(name = User.NQ_COUNT_USER_WITH_SGN_SYNC_FLAG, query = "SELECT COUNT(up) FROM UserProperty up WHERE up.id.propertyKey='sgn_keyring_sync' AND up.value IS NOT NULL AND up.value <> ''"),
    @NamedQuery(name = User.NQ_DELETE_SGN_SYNC_FLAG, query = "DELETE FROM UserProperty up WHERE up.id.propertyKey='sgn_keyring_sync'"),
    @NamedQuery(name = "User.getByUserAndCustomerAndProperty", query = "SELECT prop.user FROM UserProperty prop WHERE prop.user.customer.customerId=:param1 AND prop.user.userId=:param2 AND prop.id.propertyKey=:param3 AND prop.value=:param4"),
    @NamedQuery(name = "User.getByUserAndCustomerName", query = "SELECT this from User this WHERE this.displayName=:userName AND this.customer.name=:customerName")
})
public class User extends Base {

    private static final long serialVersionUID = -1329734518745630082L;

    // Constants match the query names above, so callers can refer to the queries without repeating
    // the strings.
    public static final String NQ_COUNT = "User.count";
    public static final String NQ_COUNT_USER_WITH_SGN_SYNC_FLAG = "User.countUserWithSgnSyncFlag";
    public static final String NQ_DELETE_SGN_SYNC_FLAG = "User.deleteSgnSyncFlag";

    // With identity generation the id stays null until the entity is inserted, so new users print
    // and compare with a null id.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "userid")
    protected Long userId;

    // The Device side owns this link; changing the list neither persists nor deletes a device.
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY)
    private List<Device> devices;

    // The only name column without NotNull, and the one matched by getByUserAndCustomerName.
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

    @Column(name = "email", nullable = false)
    @Size(max = 255)
    @NotNull
    private String email;

    // Loaded eagerly with the user; with orphanRemoval, setting this to null deletes the linked
    // VPP user row on flush.
    @OneToOne(fetch = FetchType.EAGER, mappedBy = "user", optional = true, orphanRemoval = true)
    private AppleVppUser appleVppUser;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "lastlogindate", nullable = true)
    private Date lastLoginDate;

    // Not updatable: a persisted user never moves to another customer.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", updatable = false, nullable = false)
    private Customer customer;

    // Keyed by property key. Removing an entry deletes that row on flush.
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
    @MapKeyColumn(name = "propertykey")
    private Map<String, UserProperty> userProperties;

    // Entities removed by deleteProperty, so that a later setProperty of the same key reuses the
    // entity instead of creating a second one with the same id.
    @Transient
    private Map<String, UserProperty> removedUserProperties = new HashMap<>();

    /**
     * @return the value of the given {@link UserPropertyKeys} key, or null if there is none
     */
    @Transient
    public String getPropertyValue(String propKey) {
        // Properties never loaded or set give null, the same as a missing key.
        if (userProperties == null) {
            return null;
        }
        UserProperty prop = userProperties.get(propKey);
        if (prop == null) {
            return null;
        }
        return prop.getValue();
    }

    @Transient
    public void setProperty(String propKey, String value) {
        // Creates the map on first use, so a new user can get properties before it is persisted.
        if (userProperties == null) {
            userProperties = new HashMap<>();
        }
        UserProperty prop = userProperties.get(propKey);
        // Always taken out of the removed map, even when a live entry exists, so no stale entity
        // for this key stays parked.
        UserProperty removedProp = removedUserProperties.remove(propKey);
        // A live entry is updated in place and keeps its row.
        if (prop != null) {
            prop.setValue(value);
        }
        else if (removedProp != null) {
            // Example: deleteProperty("a") then setProperty("a", "x") puts the same entity back
            // with value x, so one row is updated instead of one deleted and another with the same
            // id inserted.
            removedProp.setValue(value);
            userProperties.put(propKey, removedProp);
        }
        else {
            // The new property sets its user because that side owns the link; cascade ALL persists
            // it together with the user.
            prop = new UserProperty();
            prop.setUser(this);
            prop.setValue(value);
            prop.setPropertyKey(propKey);
            userProperties.put(propKey, prop);
        }
    }

    @Transient
    public void deleteProperty(String propKey) {
        // Does nothing when the map is null or the key is absent.
        if (userProperties != null) {
            UserProperty removed = userProperties.remove(propKey);
            if (removed != null) {
                // Parked under the entity's own key, which equals propKey for entries created by
                // setProperty.
                removedUserProperties.put(removed.getPropertyKey(), removed);
            }
        }
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Map<String, UserProperty> getUserProperties() {
        return userProperties;
    }

    public void setUserProperties(Map<String, UserProperty> userProperties) {
        this.userProperties = userProperties;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public AppleVppUser getAppleVppUser() {
        return appleVppUser;
    }

    public void setAppleVppUser(AppleVppUser appleVppUser) {
        this.appleVppUser = appleVppUser;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    // Prints ids only: names and mail addresses stay out of the logs.
    @Override
    public String toString() {
        // Example: userId 5 with customer 2 gives "User [userId=5, customerId=2]"; without a
        // customer it gives "User [userId=5]", and an unsaved user shows userId=null.
        StringBuilder builder = new StringBuilder("User [userId=").append(userId);
        if (customer != null) {
            builder.append(", customerId=").append(customer.getCustomerId());
        }
        return builder.append("]").toString();
    }
}
