package com.dalvavio.mobilecontrol.server.usercertificate;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.jpa.Base;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Each customer may hold only one certificate per user name and system id. A second insert with
 * the same triple violates the unique constraint.
 */
@Entity
@Table(name = "usercertificate",
		uniqueConstraints = @UniqueConstraint(columnNames = { "customerid", "systemid", "username" }))
@NamedQueries({
		// Every query filters on the customer id, so results never mix customers. Parameters are
		// named param1 to param3, in the order given in each constant's comment. The by-user-name
		// query does not filter on system id. It can return several rows, for example two for one
		// user with system ids A and B.
		@NamedQuery(name = UserCertificate.NQ_SELECT_ALL,
				query = "select this from UserCertificate this where this.customer.customerId=:param1" +
						" order by this.userName asc"),
		@NamedQuery(name = UserCertificate.NQ_SELECT_ALL_WITH_SYSTEMID,
				query = "select this from UserCertificate this where this.systemId=:param1" +
						" and this.customer.customerId=:param2 order by this.userName asc"),
		@NamedQuery(name = UserCertificate.NQ_SELECT_BY_USERNAME,
				query = "select this from UserCertificate this where this.userName=:param1 and this.customer" +
						".customerId=:param2"),
		@NamedQuery(name = UserCertificate.NQ_COUNT_BY_USERNAME_AND_SYSTEMID,
				query = "select COUNT(this.userName) from UserCertificate this where this.userName=:param1" +
						" and this.systemId=:param2 and this.customer.customerId=:param3"),
		@NamedQuery(name = UserCertificate.NQ_SELECT_BY_USERNAME_AND_SYSTEMID,
				query = "select this from UserCertificate this where this.userName=:param1" +
						" and this.systemId=:param2 and this.customer.customerId=:param3 order by this.userName asc") })
public class UserCertificate extends Base {

	/**
	 * Named query to select all user certificates for a given customer.
	 * 
	 * @param1 the customers id for which the entries shall be selected.
	 */
	public static final String NQ_SELECT_ALL = "UserCertificate.selectAll";

	/**
	 * Named query to select all user certificates for a given customer and
	 * system id.
	 * 
	 * @param1 the system id for which the certificates shall be found.
	 * @param2 the customers id for which the entries shall be selected.
	 */
	public static final String NQ_SELECT_ALL_WITH_SYSTEMID = "UserCertificate.selectAllWithSystemId";

	/**
	 * Named query to count user certificates for a given name and system id.
	 * 
	 * @param1 the username for which the certificates shall be found.
	 * @param2 the system id for which the certificates shall be found.
	 * @param3 the customers id for which the entries shall be selected.
	 */
    public static final String NQ_COUNT_BY_USERNAME_AND_SYSTEMID = "UserCertificate.countByUserNameAndSystemId";

	/**
	 * Named query to select a client certificate by name for a given customer.
	 * 
	 * @param1 the user name that is referenced by the certificate
	 *    entry.
	 * @param2 the customers id for which the entries shall be selected.
	 */
	public static final String NQ_SELECT_BY_USERNAME = "UserCertificate.selectByUserName";

    /**
     * Named query to select a client certificate by name and system id for a given customer.
     * 
     * @param1 the user name that is referenced by the certificate
     *    entry.
     * @param2 the system id for which the certificates shall be found.
     * @param3 the customers id for which the entries shall be selected.
     */
    public static final String NQ_SELECT_BY_USERNAME_AND_SYSTEMID = "UserCertificate.selectByUserNameAndSystemId";

	private static final long serialVersionUID = -4320495181353847675L;

	// The database assigns the id on insert, so it stays null until the entity is persisted and
	// flushed.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "usercertificateid")
	private Long usercertificateId;

    // This is part of the unique key with systemid and customerid. It is required and limited to
    // 255 characters.
    @Column(nullable = false, name = "username")
    @NotNull
    @Size(max = 255)
	private String userName;

    // This is part of the unique key with username and customerid. It is required and limited to
    // 255 characters.
    @Column(nullable = false, name = "systemid")
    @NotNull
    @Size(max = 255)
	private String systemId;

	// The customer is written on insert only. Changing it on a persisted entity is not written to
	// the database.
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "customerid", insertable = true, updatable = false)
	private Customer customer;

	// LAZY is only a hint for basic attributes. toString reads the array length and so may load
	// the data.
	@Lob
	@Basic(fetch = FetchType.LAZY)
	@Column(name = "certificatedata")
	private byte[] certificateData;

	@Column(name = "password", nullable = true)
    @Size(max = 255)
	private String password;
	
	@Column(name = "externalid", nullable = true)
    @Size(max = 255)
	private String externalId;
	
	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	// This returns the stored array itself, so a caller that modifies it changes the entity.
	public byte[] getCertificateData() {
		return certificateData;
	}

	public void setCertificateData(byte[] certificateData) {
		this.certificateData = certificateData;
	}
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}


	public Long getUsercertificateId() {
		return usercertificateId;
	}

	public void setUsercertificateId(Long usercertificateId) {
		this.usercertificateId = usercertificateId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UserCertificate [");
		if (usercertificateId != null) {
			builder.append("usercertificateId=");
			builder.append(usercertificateId);
			builder.append(", ");
		}
		// The password is always masked with a fixed string; only its presence is shown.
		if (password != null) {
			builder.append("password=");
			builder.append("********");
			builder.append(", ");
		}
        if (externalId != null) {
			builder.append("externalId=");
			builder.append(externalId);
			builder.append(", ");
        }
		// Only the byte count of the certificate is printed, never its content.
		if (certificateData != null) {
		    builder.append("certificateDataSize=");
		    builder.append(certificateData.length);
		}
		builder.append("]");
		return builder.toString();
	}

}
