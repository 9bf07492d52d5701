package com.dalvavio.mobilecontrol.server.commons.user.cloud;

import com.dalvavio.mobilecontrol.server.commons.central.SortFieldMapping;
import com.dalvavio.mobilecontrol.server.commons.central.SortFieldMappingType;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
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
 * Stored in table clouduser as the User subtype with discriminator "2". Every named query below is
 * scoped to one customer, and its parameters are always named param1 and param2 in the order
 * listed on each constant.
 */
@SuppressWarnings("serial")
@Entity
@DiscriminatorValue("2")
@Table(name = "clouduser")
@NamedQueries(value = {
		@NamedQuery(name = CloudUser.NQ_COUNT_BY_CLOUD_ID, query = "SELECT count(this) from CloudUser this WHERE this.cloudId=:param1 AND this.customer.customerId=:param2"),
		@NamedQuery(name = CloudUser.NQ_GET_BY_CLOUD_ID, query = "SELECT this FROM CloudUser this WHERE this.cloudId=:param1 AND this.customer.customerId=:param2"),
		@NamedQuery(name = CloudUser.NQ_SELECT_ALL, query = "SELECT this FROM CloudUser this WHERE this.customer.customerId=:param1 ORDER BY this.displayName ASC"),
		@NamedQuery(name = CloudUser.NQ_SELECT_ALL_FOR_INTEGRITY_LIST, query = "SELECT this.cloudId, this.centralUpdateDate FROM CloudUser this WHERE this.customer.customerId=:param1"),
		@NamedQuery(name = CloudUser.NQ_SELECT_BY_NAME_IN_DISPLAY_NAMES, query = "SELECT c FROM CloudUser c WHERE c.customer.customerId=:param1 AND c.displayName IN :param2"),
		@NamedQuery(name = CloudUser.NQ_GET_BY_DISPLAY_NAME, query = "SELECT this FROM CloudUser this WHERE this.customer.customerId=:param1 AND this.displayName=:param2"),
		@NamedQuery(name = CloudUser.NQ_SELECT_BY_CUSTOMER_AND_IN_USER_IDS, query = "SELECT c FROM CloudUser c WHERE c.customer.customerId=:param1 AND c.userId IN :param2"),
		@NamedQuery(name = CloudUser.NQ_SELECT_BY_CUSTOMER_AND_IN_CLOUD_USER_IDS, query = "SELECT c FROM CloudUser c WHERE c.customer.customerId=:param1 AND c.cloudId IN :param2"),
		@NamedQuery(name = CloudUser.NQ_SELECT_ALL_WITHOUT_DEVICES, query = "SELECT this FROM CloudUser this WHERE this.customer.customerId=:param1 and this.devices IS EMPTY"),
		@NamedQuery(name = CloudUser.NQ_COUNT_BY_CUSTOMER, query = "SELECT count(this) from CloudUser this WHERE this.customer.customerId=:param1") })
public class CloudUser extends User {

	private static final long					serialVersionUID						= -965469661178423873L;

	/**
	 * NamedQuery to get the number of users with the given unique id.
	 * 
	 * 1. cloudId 2. customerId
	 * 
	 * @see CloudUser
	 */
	public final static String					NQ_COUNT_BY_CLOUD_ID					= "CloudUser.countByCloudId";

	/**
	 * NamedQuery to select a user with the given unique id.
	 * 
	 * 1. cloudId 2. customerId
	 * 
	 * @see CloudUser
	 */
	public final static String					NQ_GET_BY_CLOUD_ID						= "CloudUser.getByCloudId";

	/**
	 * NamedQuery to select all users of a customer.
	 * 
	 * 1. customerId
	 * 
	 * @see CloudUser
	 */
	public final static String					NQ_SELECT_ALL							= "CloudUser.selectAll";

	// Returns one Object[] per user of customer param1, holding cloudId and then
	// centralUpdateDate, not whole entities.
	public final static String					NQ_SELECT_ALL_FOR_INTEGRITY_LIST		= "CloudUser.select_all_for_integrity_list";

	/**
	 * Selects all users for the given customer, that have their {@link User#getDisplayName() displayname} in a list of
	 * strings.
	 * 
	 * 1. customerId
	 * 
	 * 2. collection of user names (compared to {@link User#getDisplayName()})
	 */
	public final static String					NQ_SELECT_BY_NAME_IN_DISPLAY_NAMES		= "CloudUser.selectByNameInDisplayNames";

	/**
	 * NamedQuery to select a user with the given display name.
	 * 
	 * 1. customerId 2. display name
	 * 
	 * @see CloudUser
	 */
	public final static String					NQ_GET_BY_DISPLAY_NAME					= "CloudUser.getByDisplayName";

	/**
	 * NamedQuery to select users of a customer whose userId is in the
	 * given list.
	 * 
	 * 1. customerId<br>
	 * 2. list of user ids
	 * 
	 */
	public final static String					NQ_SELECT_BY_CUSTOMER_AND_IN_USER_IDS	= "CloudUser.select_by_customer_and_in_user_ids";

	// Parameters: 1. customerId, 2. collection of cloudId values matched with IN.
	public final static String					NQ_SELECT_BY_CUSTOMER_AND_IN_CLOUD_USER_IDS	= "CloudUser.select_by_customer_and_in_cloud_user_ids";

	/**
	 * NamedQuery to select all users of a customer that have no devices.
	 * 
	 * 1. customerId
	 * 
	 * @see CloudUser
	 */
	public final static String					NQ_SELECT_ALL_WITHOUT_DEVICES			= "CloudUser.select_all_without_devices";

	// Counts all cloud users of customer param1; the result is 0, not an empty result, when there
	// are none.
	public final static String					NQ_COUNT_BY_CUSTOMER					= "CloudUser.countByCustomer";

	/**
	 * Unique user id as it is known at the cloud.
	 */
	@SortFieldMapping(SortFieldMappingType.CLOUD_ID)
	@Column(name = "cloudid", nullable = false)
	@Size(max = 255)
	@NotNull
	private String								cloudId;
	
	@SortFieldMapping(SortFieldMappingType.EXCHANGE_LOGIN)
	@Column(name = "exchangelogin")
	@Size(max = 255)
	private String								exchangeLogin;
	
	// Starts as false so a new instance satisfies the non-null column without calling the setter.
	@SortFieldMapping(SortFieldMappingType.FROM_EXTERNAL_DIRECTORY)
	@Column(name = "externaldirectory", nullable = false)
	private Boolean								externalDirectory						= false;

	// Kept as text of at most 50 characters, not as a date type. The DAO filter matches it with
	// LIKE against the free filter text, and sorting compares it as a string.
	@SortFieldMapping(SortFieldMappingType.UPDATED_AT)
	@Column(name="centralupdatedate")
	@Size(max=50)
	private String								centralUpdateDate;

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getExchangeLogin() {
		return exchangeLogin;
	}

	public void setExchangeLogin(String exchangeLogin) {
		this.exchangeLogin = exchangeLogin;
	}
	
	public Boolean getExternalDirectory() {
		return externalDirectory;
	}

	public void setExternalDirectory(Boolean externalDirectory) {
		this.externalDirectory = externalDirectory;
	}

	@Override
	public String toString() {
		// Only non-null fields are printed. Each field except centralUpdateDate is followed by ",
		// ", so when centralUpdateDate is null the output ends in ", ]", for example "CloudUser
		// [...cloudId=abc, ]".
		StringBuilder builder = new StringBuilder();
		builder.append("CloudUser [");

		builder.append(super.toString());
		
		if (cloudId != null) {
			builder.append("cloudId=");
			builder.append(cloudId);
			builder.append(", ");
		}

		if (exchangeLogin != null) {
			builder.append("exchangeLogin=");
			builder.append(StringUtils.obfuscate(exchangeLogin));
			builder.append(", ");
		}

		if (externalDirectory != null) {
			builder.append("externalDirectory=");
			builder.append(externalDirectory);
			builder.append(", ");
		}

		if (centralUpdateDate != null) {
			builder.append("centralUpdateDate=");
			builder.append(centralUpdateDate);
		}
					

		builder.append("]");

		return builder.toString();
	}

	public String getCentralUpdateDate() {
		return centralUpdateDate;
	}

	public void setCentralUpdateDate(String centralUpdateDate) {
		this.centralUpdateDate = centralUpdateDate;
	}
}
