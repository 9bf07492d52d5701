/*
 * Maps an internally managed user, with login name, password, group membership and a failed-login
 * counter, onto its own table as the User subtype with discriminator "1". Its named queries look
 * users up by login name, by display name, or by a set of login names, always within one customer,
 * which is identified by id or by name. Groups load lazily in batches. The listing query
 * fetch-joins the Apple VPP link, so the list comes back with that link already loaded.
 */
package com.dalvavio.mobilecontrol.server.commons.user.internal;

import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.commons.user.User;

import java.util.Set;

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

import org.hibernate.annotations.BatchSize;

/**
 * <p>
 * Represents a user of the managed mobile devices that is managed internally
 * with its own login name, password and groups.
 * </p>
 */
@Entity
@Table(name = "internaluser")
@DiscriminatorValue(value = "1")
@NamedQueries({
    // The listing query uses LEFT JOIN FETCH so users without a VPP link are still returned. The
    // query by user and customer name binds the customer name to param1 and matches displayName,
    // not loginName, through param2.
    @NamedQuery(
        name = InternalUser.NQ_SELECT_BY_LOGINNAME,
        query = "SELECT this FROM InternalUser this WHERE this.loginName=:param1 and this.customer.customerId=:param2"),

    @NamedQuery(
        name = InternalUser.NQ_SELECT_ALL,
        query = "SELECT this FROM InternalUser this LEFT JOIN FETCH this.appleVppUser WHERE this.customer.customerId=:param1 ORDER BY this.displayName ASC"),

    @NamedQuery(
                name = InternalUser.NQ_SELECT_BY_NAME_IN_LOGINNAMES,
                query = "SELECT i FROM InternalUser i WHERE i.customer.customerId=:param1 AND i.loginName IN :param2"),

    @NamedQuery(
                name = InternalUser.NQ_GET_BY_LOGIN_AND_CUSTOMER,
                query = "SELECT this FROM InternalUser this WHERE this.customer.name=:param2 AND this.loginName=:param1"),

    @NamedQuery(
            name = InternalUser.NQ_GET_BY_USER_AND_CUSTOMER_NAME,
            query = "SELECT this FROM InternalUser this WHERE this.customer.name=:param1 AND this.displayName=:param2") })
public class InternalUser extends User implements HasOwner {

    /** Serial Version UID. */
    private static final long serialVersionUID = -7811086057201876528L;


    /** NamedQuery Constant. Parameter: customerName (String), displayName (String) */
    public static final String NQ_GET_BY_USER_AND_CUSTOMER_NAME =
                                                                "InternalUser.getByUserAndCustomerName";

    // Parameters: login name (String) as param1 and customer name (String) as param2.
    public static final String NQ_GET_BY_LOGIN_AND_CUSTOMER =
                                                            "InternalUser.getByLoginAndCustomer";

    /** NamedQuery Constant. Parameter: customerId (Long) */
    public static final String NQ_SELECT_ALL = "InternalUser.selectAll";

    /** NamedQuery Constant. Parameter: loginName (String), customerId (Long) */
    public static final String NQ_SELECT_BY_LOGINNAME = "InternalUser.selectByLoginname";

    /** NamedQuery Constant. Parameter: customerId (Long), login names (Collection) */
    public static final String NQ_SELECT_BY_NAME_IN_LOGINNAMES =
                                                               "InternalUser.selectByNamesInLoginNames";
    /** Name of the user doing the login to ssp. */
    @Column(name = "loginname",
            nullable = false,
            length = 255)
    @Size(max = 255)
    @NotNull
    private String loginName;

    /** Password of the user loggin in to ssp. */
    @Column(name = "password",
            nullable = false,
            length = 255)
    @NotNull
    @Size(max = 255)
    private String password;

    /** Groups the sspuser belongs to. */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "internaluser_grouprel",
               joinColumns = {
                   @JoinColumn(name = "userid",
                               referencedColumnName = "userid") },
               inverseJoinColumns = {
                                     @JoinColumn(name = "internalusergroupid",
                                                 referencedColumnName = "internalusergroupid") })
    @BatchSize(size = 25)
    private Set<InternalUserGroup> groups;

    // The column is non-null while the field is an Integer, so it must be set before the entity is
    // saved.
    @Column(name = "failedloginattempts", nullable = false)
    private Integer failedLoginAttempts;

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

    // The set is fetched lazily, so it is only loaded when first accessed through a live
    // persistence context.
    public Set<InternalUserGroup> getGroups() {

        return groups;
    }

    public void setGroups(Set<InternalUserGroup> groups) {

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
        // The label reads "SSPUser", not the class name.
        builder.append("SSPUser [");
        builder.append(super.toString());
        if (loginName != null) {
            builder.append("loginName=");
            builder.append(StringUtils.obfuscate(loginName));
            builder.append(", ");
        }
        // This field is always written, printing "null" if unset. It is followed by ", " even
        // though "]" comes next, giving for example "failedLoginAttempts=3, ]".
        builder.append("failedLoginAttempts=");
        builder.append(failedLoginAttempts);
        builder.append(", ");
        builder.append("]");
        return builder.toString();
    }
}
