/*
 * Maps an administrator of the admin UI to a JPA entity, together with its role, its customer and
 * a map of per-key settings stored as MdmUserProperty rows. The named queries tie every lookup to
 * one customer, by id or by name, so the same login name can exist in several customers. The
 * settings map is created lazily. getPropertyValue reads it, setProperty creates or updates an
 * entry that points back to this user, and deleteProperty drops an entry. Cascading on the
 * association writes or removes those rows together with the user.
 */
package com.dalvavio.mobilecontrol.server.mdmuser;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.dalvavio.mobilecontrol.server.mdmuser.role.MdmRole;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * An administrator of the admin UI, stored in table mdmuser. Administrators that log in through
 * LDAP carry the directory's guid; the others keep a password here. Each has one {@link MdmRole}.
 */
@Entity
@Table(name = "mdmuser")
@NamedQueries({
    // Each lookup binds the customer as well as the user key, so an id, guid or login name from
    // another customer returns nothing. NQ_FIND_USER_BY_NAME_AND_CUSTOMER matches the customer by
    // its name rather than its id. The last query has no constant and is called by its literal
    // name. It returns the user only when that user has a property with the given key whose value
    // equals param4 exactly.
    @NamedQuery(name = MdmUser.NQ_FIND, query = "SELECT this FROM MdmUser this WHERE this.userId=:param1 AND this.customer.customerId=:param2"),
    @NamedQuery(name = MdmUser.NQ_FIND_BY_GUID_AND_CUSTOMER, query = "SELECT this FROM MdmUser this WHERE this.guid=:guid AND this.customer.customerId=:customerId"),
    @NamedQuery(name = MdmUser.NQ_FIND_USER_BY_NAME_AND_CUSTOMER, query = "SELECT this FROM MdmUser this WHERE this.loginName=:param1 AND this.customer.name=:param2"),
    @NamedQuery(name = MdmUser.NQ_SELECT_ALL, query = "SELECT this FROM MdmUser this WHERE this.customer.customerId=:param1 ORDER BY this.loginName ASC"),
    @NamedQuery(name = "MdmUser.GetByUserAndCustomerAndProperty", query = "SELECT prop.mdmUser FROM MdmUserProperty prop WHERE prop.mdmUser.customer.customerId=:param1 AND prop.mdmUser.userId=:param2 AND prop.id.propertyKey=:param3 AND prop.value=:param4")
})
public class MdmUser extends Base {

    private static final long serialVersionUID = 6158790542316048741L;

    // The annotations above use these same constants, so a caller passing one of them to
    // createNamedQuery always names a defined query.
    public static final String NQ_FIND = "MdmUser.find";
    public static final String NQ_FIND_BY_GUID_AND_CUSTOMER = "MdmUser.find_by_guid_and_customer";
    public static final String NQ_FIND_USER_BY_NAME_AND_CUSTOMER = "MdmUser.find_user_by_name_and_customer";
    public static final String NQ_SELECT_ALL = "MdmUser.selectAll";

    // The database identity column assigns this on insert, so it stays null on a new instance
    // until it is persisted and flushed. The keys of the user's properties take their user id from
    // it.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "userid")
    private Long userId;

    // Required and at most 255 characters. No unique constraint is declared in this mapping, so
    // MdmUserList.loadUsersByNameAndCustomer can be used to see whether a name is already taken in
    // a customer.
    @Column(name = "loginname", nullable = false, length = 255)
    @Size(max = 255)
    @NotNull
    private String loginName;

    // Null for administrators that log in through LDAP.
    @Column(name = "password", length = 255)
    @Size(max = 255)
    private String password;

    @Column(name = "firstname", length = 255)
    @Size(max = 255)
    private String firstName;

    @Column(name = "lastname", length = 255)
    @Size(max = 255)
    private String lastName;

    @Column(name = "email", length = 255)
    @Size(max = 255)
    private String email;

    // Set for LDAP administrators only.
    @Column(name = "guid", length = 255)
    @Size(max = 255)
    private String guid;

    // Allows up to 1024 characters, four times the limit of the other text columns.
    @Column(name = "distinguishedname", length = 1024)
    @Size(max = 1024)
    private String distinguishedName;

    // The column is not nullable, so a new administrator starts at 0 rather than null.
    @Column(name = "failedloginattempts", nullable = false)
    private Integer failedLoginAttempts = 0;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "lastlogindate")
    private Date lastLoginDate;

    // Loaded eagerly, and MdmRole in turn loads its rights eagerly, so the rights can be read
    // without an open persistence context.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "roleid")
    private MdmRole mdmRole;

    // Not updatable: once the row is inserted, a different customer set here is not written by
    // later updates, so an administrator stays in the customer it was created in.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "customerid", updatable = false, nullable = false)
    private Customer customer;

    // Keyed by property key; removing an entry deletes that row on flush.
    @OneToMany(mappedBy = "mdmUser", fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL)
    @MapKeyColumn(name = "propertykey")
    private Map<String, MdmUserProperty> mdmUserProperties;

    // Returns null in three cases: no map yet, no entry for the key, or an entry whose value is
    // null. Callers cannot tell these cases apart.
    @Transient
    public String getPropertyValue(String propKey) {
        if (mdmUserProperties == null) {
            return null;
        }
        MdmUserProperty prop = mdmUserProperties.get(propKey);
        return prop == null ? null : prop.getValue();
    }

    // Reuses an existing entry, so setProperty("k", "a") followed by setProperty("k", "b") leaves
    // one entity for "k" holding "b". A new entry needs both the back reference and the key. The
    // back reference supplies the user id half of its composite key and is the owning side of the
    // association, and the key string is the other half.
    @Transient
    public void setProperty(String propKey, String value) {
        if (mdmUserProperties == null) {
            mdmUserProperties = new HashMap<>();
        }
        MdmUserProperty prop = mdmUserProperties.get(propKey);
        if (prop == null) {
            prop = new MdmUserProperty();
            prop.setMdmUser(this);
            prop.setPropertyKey(propKey);
            mdmUserProperties.put(propKey, prop);
        }
        prop.setValue(value);
    }

    // A missing map or a missing key is simply ignored.
    @Transient
    public void deleteProperty(String propKey) {
        if (mdmUserProperties != null) {
            mdmUserProperties.remove(propKey);
        }
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public Integer getFailedLoginAttempts() {
        return failedLoginAttempts;
    }

    public void setFailedLoginAttempts(Integer failedLoginAttempts) {
        this.failedLoginAttempts = failedLoginAttempts;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    public MdmRole getMdmRole() {
        return mdmRole;
    }

    public void setMdmRole(MdmRole mdmRole) {
        this.mdmRole = mdmRole;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Map<String, MdmUserProperty> getMdmUserProperties() {
        return mdmUserProperties;
    }

    public void setMdmUserProperties(Map<String, MdmUserProperty> mdmUserProperties) {
        this.mdmUserProperties = mdmUserProperties;
    }

    // The password never goes into the text.
    @Override
    public String toString() {
        return "MdmUser [userId=" + userId + ", loginName=" + loginName + "]";
    }
}
