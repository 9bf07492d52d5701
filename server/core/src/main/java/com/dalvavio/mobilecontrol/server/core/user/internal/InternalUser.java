/*
 * JPA entity for a user who logs in with a login name and a stored password. It is a User subtype
 * kept in the internaluser table. Its named queries find a user by id, login name or display name,
 * each scoped to one customer by id or name, and list a customer's users sorted by display name.
 * The user owns the many-to-many link to InternalUserGroup through the internaluser_grouprel join
 * table. It also holds a failed login counter that the column requires to be set.
 */
package com.dalvavio.mobilecontrol.server.core.user.internal;

import com.dalvavio.mobilecontrol.server.core.user.User;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Discriminator value 1 separates these rows from ExternalUser, which uses 0 in the same User
 * hierarchy.
 */
@Entity
@Table(name = "internaluser")
@DiscriminatorValue("1")
@NamedQueries({
        // Here param1 is the user id and param2 the customer id, so a user with a matching id
        // under another customer is not returned.
        @NamedQuery(name = InternalUser.NQ_GET, query = "SELECT this FROM InternalUser this WHERE this.userId=:param1 AND this.customer.customerId=:param2"),
        @NamedQuery(name = InternalUser.NQ_SELECT_BY_LOGINNAME, query = "SELECT this FROM InternalUser this WHERE this.loginName=:param1 and this.customer.customerId=:param2"),
        @NamedQuery(name = InternalUser.NQ_SELECT_ALL, query = "SELECT this FROM InternalUser this WHERE this.customer.customerId=:param1 ORDER BY this.displayName ASC"),
        @NamedQuery(name = InternalUser.NQ_GET_BY_LOGIN_AND_CUSTOMER, query = "SELECT this FROM InternalUser this WHERE this.customer.name=:param2 AND this.loginName=:param1"),
        @NamedQuery(name = InternalUser.NQ_GET_BY_USER_AND_CUSTOMER_NAME, query = "SELECT this FROM InternalUser this WHERE this.customer.name=:param1 AND this.displayName=:param2") })
public class InternalUser extends User {

    private static final long serialVersionUID = -7811086057201876528L;

    // This query takes the customer name as param1 and the display name as param2. That is the
    // reverse of the login query below it, which takes the login name first and the customer name
    // second.
    public static final String NQ_GET_BY_USER_AND_CUSTOMER_NAME = "InternalUser.getByUserAndCustomerName";
    public static final String NQ_GET_BY_LOGIN_AND_CUSTOMER = "InternalUser.getByLoginAndCustomer";
    public static final String NQ_SELECT_ALL = "InternalUser.selectAll";
    public static final String NQ_GET = "InternalUser.get";
    public static final String NQ_SELECT_BY_LOGINNAME = "InternalUser.selectByLoginname";

    // Required and at most 255 characters, enforced both by bean validation and by the column
    // definition.
    @Column(name = "loginname", nullable = false, length = 255)
    @Size(max = 255)
    @NotNull
    private String loginName;

    // Required, at most 255 characters. setPassword stores the given value unchanged.
    @Column(name = "password", nullable = false, length = 255)
    @NotNull
    @Size(max = 255)
    private String password;

    // This side owns the join table, with userid pointing at this user and internalusergroupid at
    // the group. Membership changes must therefore be made on this list to be written. The list is
    // loaded lazily, so reading it outside an open persistence context may fail.
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "internaluser_grouprel", joinColumns = @JoinColumn(name = "userid", referencedColumnName = "userid"), inverseJoinColumns = @JoinColumn(name = "internalusergroupid", referencedColumnName = "internalusergroupid"))
    private List<InternalUserGroup> groups;

    // A boxed Integer with nullable = false, so it must be set, for example to 0, before a new
    // user is saved.
    @Column(name = "failedloginattempts", nullable = false)
    private Integer failedLoginAttempts;

    /**
     * @return the loginName
     */
    public String getLoginName() {
        return loginName;
    }

    /**
     * @param loginName
     *            the loginName to set
     */
    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password
     *            the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the groups
     */
    public List<InternalUserGroup> getGroups() {
        return groups;
    }

    /**
     * @param groups
     *            the groups to set
     */
    public void setGroups(List<InternalUserGroup> groups) {
        this.groups = groups;
    }

    public Integer getFailedLoginAttempts() {
        return failedLoginAttempts;
    }

    public void setFailedLoginAttempts(Integer failedLoginAttempts) {
        this.failedLoginAttempts = failedLoginAttempts;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // The prefix is SSPUser, not the class name; anything searching logs for it must match
        // this text.
        builder.append("SSPUser [");
        builder.append(super.toString());
        if (loginName != null) {
            builder.append("loginName=");
            builder.append(loginName);
            builder.append(", ");
        }
        if (password != null) {
            builder.append("password=");
            // masked so the stored password never ends up in logs
            builder.append("****");
            builder.append(", ");
        }
        // Appended even when the value is null, printing "null". The output always ends with ",
        // ]".
        builder.append("failedLoginAttempts=");
        builder.append(failedLoginAttempts);
        builder.append(", ");
        builder.append("]");
        return builder.toString();
    }
}
