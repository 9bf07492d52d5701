package com.dalvavio.mobilecontrol.server.commons.user.external;

import com.dalvavio.mobilecontrol.server.commons.customer.HasOwner;
import com.dalvavio.mobilecontrol.server.commons.user.User;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * The ExternalUser is identified by his guid. The user can have a display
 * name (full name) or first plus last name or just a username.
 */
@Entity
@DiscriminatorValue(value = "0")
@Table(name="externaluser")
@NamedQueries({
	// Parameter numbers do not follow their order in the query text. NQ_GET_BY_LOGIN_AND_CUSTOMER
	// binds param1 to the user name and param2 to the customer name. The two NACSTATE queries use
	// distinct because the inner join yields one row per matching device, and without it a user
	// with several denied devices would appear several times.
	@NamedQuery(name = ExternalUser.NQ_GET_BY_GUID,
			query = "SELECT this FROM ExternalUser this WHERE this.guid=:param1"
					+" AND this.customer.customerId=:param2"),
	@NamedQuery(name = ExternalUser.NQ_GET_BY_LOGIN_AND_CUSTOMER,
			query = "SELECT this FROM ExternalUser this WHERE this.customer.name=:param2"
					+" AND this.userName=:param1"),
	@NamedQuery(name = ExternalUser.NQ_SELECT_ALL,
			query = "SELECT this FROM ExternalUser this WHERE this.customer.customerId=:param1 order by this.displayName asc"),
	@NamedQuery(name = ExternalUser.NQ_SELECT_BY_NAME_IN_DISTINGUISHEDNAMES, 
			query = "SELECT e FROM ExternalUser e WHERE e.customer.customerId=:param1"
					+" AND e.distinguishedName IN :param2"),
	@NamedQuery(name = ExternalUser.NQ_SELECT_ALL_WITHOUT_DEVICES, 
			query = "SELECT this FROM ExternalUser this WHERE this.customer.customerId=:param1"
					+" and this.devices IS EMPTY"),
	@NamedQuery(name = ExternalUser.NQ_SELECT_ALL_BY_NACSTATE_AND_CUSTOMER, 
	query = "SELECT distinct this FROM ExternalUser this inner join this.devices d WHERE d.nacState in :param1"
			+" AND this.customer.customerId=:param2"),	
	@NamedQuery(name = ExternalUser.NQ_SELECT_ALL_BY_NACSTATE, 
	query = "SELECT distinct this FROM ExternalUser this inner join this.devices d WHERE d.nacState in :param1")	
})
public class ExternalUser extends User implements HasOwner {

	// Changing this value makes instances serialized with the current value fail to deserialize.
	private static final long serialVersionUID = -3269252123629368709L;

	/** Select User by guid and customerId */
	public static final String NQ_GET_BY_GUID = "ExternalUser.getByGuid";

	/** Select all external users */
	public static final String NQ_SELECT_ALL = "ExternalUser.selectAll";

	/** Select external user by names in distinguished names */
	public static final String NQ_SELECT_BY_NAME_IN_DISTINGUISHEDNAMES = "ExternalUser.selectByNamesInDistinguishedNames";
	
	/** Select external user without devices */
	public static final String NQ_SELECT_ALL_WITHOUT_DEVICES = "ExternalUser.selectAllWithOutDevices";

	/** Select external user by username and customername */
	public static final String NQ_GET_BY_LOGIN_AND_CUSTOMER = "ExternalUser.getByLoginAndCustomer";

	/** Select external user with device runs with given NacState and given customerId */
	public static final String NQ_SELECT_ALL_BY_NACSTATE_AND_CUSTOMER = "ExternalUser.selectAllByNacstateAndCustomer";
	
	/** Select external user with device runs with given NacState */
	public static final String NQ_SELECT_ALL_BY_NACSTATE = "ExternalUser.selectAllByNacstate";

	/**
	 * Unique Identifier for this user.
	 */
	@Column(name = "guid")
	@Size(max = 255)
	@NotNull
	private String guid;

	/**
	 * The DistinguishedName of this user.
	 */
	@Column(name = "distinguishedname")
	@Size(max = 500)
	private String distinguishedName;

	// Unlike guid, the user name may be null. The LDAP update in ExternalUserDAO stores an empty
	// string instead of null.
	@Column(name = "username")
	@Size(max = 255)
	private String userName;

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	// Null fields are left out entirely rather than printed as "null". The inherited fields from
	// User come first, inside the brackets.
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ExternalUser [");
		builder.append(super.toString());
		if (guid != null) {
			builder.append("guid=");
			builder.append(guid);
			builder.append(", ");
		}
		if (distinguishedName != null) {
			builder.append("distinguishedName=");
			builder.append(distinguishedName);
			builder.append(", ");
		}
		if (userName != null) {
			builder.append("userName=");
			builder.append(userName);
		}
		builder.append("]");
		return builder.toString();
	}

}
