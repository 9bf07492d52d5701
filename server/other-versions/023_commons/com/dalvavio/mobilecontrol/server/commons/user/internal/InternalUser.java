/*
 * Maps internal users, a User subtype kept in the internaluser table, with a login name, password,
 * failed-login counter and lazily loaded group memberships. Named queries look users up per
 * customer: by login name and customer id, by login or display name and customer name, by a
 * collection of login names, or all of a customer's users sorted by display name. Callers bind the
 * named parameters param1 and param2, whose meaning differs per query.
 */
package com.dalvavio.mobilecontrol.server.commons.user.internal;

import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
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
 * Rows with discriminator value "1" load as InternalUser, while ExternalUser uses "0".
 */
@Entity
@Table(name="internaluser")
@DiscriminatorValue(value = "1")
@NamedQueries({
	// param1 is the login name and param2 the customer name in the login-and-customer query, but
	// the user-and-customer-name query reverses them. The select-all query's LEFT JOIN FETCH keeps
	// users without a VPP user in the result and loads that relation in the same query.
	@NamedQuery(name = InternalUser.NQ_SELECT_BY_LOGINNAME, query = "SELECT this FROM InternalUser this WHERE this.loginName=:param1 and this.customer.customerId=:param2"),
	@NamedQuery(name = InternalUser.NQ_SELECT_ALL, query = "SELECT this FROM InternalUser this LEFT JOIN FETCH this.appleVppUser WHERE this.customer.customerId=:param1 order by this.displayName asc"),
	@NamedQuery(name = InternalUser.NQ_SELECT_BY_NAME_IN_LOGINNAMES,
					query = "SELECT i FROM InternalUser i WHERE i.customer.customerId=:param1 AND i.loginName IN :param2"),
	@NamedQuery(name = InternalUser.NQ_GET_BY_LOGIN_AND_CUSTOMER, query = "SELECT this FROM InternalUser this WHERE this.customer.name=:param2 AND this.loginName=:param1"),
	@NamedQuery(name = InternalUser.NQ_GET_BY_USER_AND_CUSTOMER_NAME, query = "SELECT this FROM InternalUser this WHERE this.customer.name=:param1 AND this.displayName=:param2")
})
public class InternalUser extends User implements HasOwner {

	// Changing this value makes previously serialized instances fail to deserialize.
	private static final long serialVersionUID = -7811086057201876528L;

	/**
	 * Select InternalUser with specific customer name and display name
	 */
	public static final String NQ_GET_BY_USER_AND_CUSTOMER_NAME = "InternalUser.getByUserAndCustomerName";
	
	/**
	 * Select InternalUser with specific loginname and customer name
	 */
	public static final String NQ_GET_BY_LOGIN_AND_CUSTOMER = "InternalUser.getByLoginAndCustomer";

	/**
	 * Select all internal users
	 */
	public static final String NQ_SELECT_ALL = "InternalUser.selectAll";
	
	/**
	 * Selects a user by his(!) loginname and customerId. NOTE: do not use the name or the realname
	 */
	public static final String NQ_SELECT_BY_LOGINNAME = "InternalUser.selectByLoginname";

	/**
	 * Select internal users by customerId and names in loginnames
	 */
	public static final String NQ_SELECT_BY_NAME_IN_LOGINNAMES = "InternalUser.selectByNamesInLoginNames";

	// The 255 limit appears both on the column and in @Size, so bean validation rejects longer
	// values before the database does.
	@Column(name = "loginname", nullable = false, length = 255)
	@Size(max = 255)
	@NotNull
	private String loginName;

	// The setter stores the value exactly as given, and this class does no transformation of it.
	@Column(name = "password", nullable = false, length = 255)
	@NotNull
	@Size(max = 255)
	private String password;

	// The join table links userid to internalusergroupid. BatchSize lets the provider load group
	// sets for up to 25 users in one query once one set is touched.
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "internaluser_grouprel", joinColumns = @JoinColumn(name = "userid", referencedColumnName = "userid"), inverseJoinColumns = @JoinColumn(name = "internalusergroupid", referencedColumnName = "internalusergroupid"))
	@BatchSize(size=25)
	private Set<InternalUserGroup> groups;

	// The column is non-nullable, so a value must be set before the entity is flushed.
	@Column(name = "failedloginattempts", nullable = false)
	private Integer failedLoginAttempts;

	public String getLoginName() {
		return this.loginName;
	}

	public void setLoginName(final String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	// Returns the field itself rather than a copy, so changes to the set alter the mapped
	// relation.
	public Set<InternalUserGroup> getGroups() {
		return this.groups;
	}

	public void setGroups(final Set<InternalUserGroup> groups) {
		this.groups = groups;
	}

	public Integer getFailedLoginAttempts() {
		return this.failedLoginAttempts;
	}

	public void setFailedLoginAttempts(final Integer failedLoginAttempts) {
		this.failedLoginAttempts = failedLoginAttempts;
	}

	// Leaves out password and groups, so printing never loads the lazy groups. With a login name
	// of "admin" and 0 failed attempts it gives "SSPUser [<super>loginName=admin,
	// failedLoginAttempts=0, ]". A null counter prints as "null".
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SSPUser [");
		builder.append(super.toString());
		if (this.loginName != null) {
			builder.append("loginName=");
			builder.append(this.loginName);
			builder.append(", ");
		}
		builder.append("failedLoginAttempts=");
		builder.append(this.failedLoginAttempts);
		builder.append(", ");
		builder.append("]");
		return builder.toString();
	}

}
