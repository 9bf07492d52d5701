/*
 * Persists one compliance violation recorded against a device as a row of the complianceviolation
 * table. Each row holds a free-text info string, the criteria type, an optional resolution
 * timestamp and a set of action settings. Getters and setters copy values with no validation, so
 * rules such as the required device link are enforced only by the JPA mapping when the row is
 * written. toString builds a log string that skips null fields and appends audit fields inherited
 * from Base.
 */
package com.dalvavio.mobilecontrol.server.device.complianceviolation;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.jpa.Base;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * This class represents a compliance violation for a device.
 */
@Entity
@Table(name = "complianceviolation")
public class ComplianceViolation extends Base {

	/**
	 * Serialization version of the class; keep it unchanged while the field layout stays
	 * compatible, so instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = -8152848321346311106L;

	/**
	 * The database assigns this key on insert as an identity column, so it stays null on a new
	 * instance until it is persisted and flushed.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "complianceviolationid")
	private Long complianceViolationId;

	/**
	 * Loaded together with the violation because of the eager fetch. The join column is not
	 * nullable, so a violation cannot be inserted without a device. updatable=false keeps the
	 * column out of UPDATE statements, so calling setDevice on a stored violation does not move it
	 * to another device in the database.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "deviceid", nullable = false, insertable = true, updatable = false)
	private Device device;

	@Column(name = "info")
	private String info;

	/**
	 * Mapped as a full timestamp, so the time of day is kept as well as the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "resolveddate")
	private Date resolvedDate;

	/**
	 * The type of the compliance violation as defined by {@link ComplianceCriteriaType}
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "type")
	private ComplianceCriteriaType type;

	@Column(name = "actiontransfertaskbundle")
	private String actionTransferTaskBundle;

	/**
	 * The action settings use Boolean rather than boolean, so each can be null as well as true or
	 * false; toString omits null values, and callers that unbox them must handle null.
	 */
	@Column(name = "actiondisalloweas")
	private Boolean actionDisallowEas;

	@Column(name = "actionemailadmin")
	private Boolean actionEmailAdmin;

	@Column(name = "actiondisallownac")
	private Boolean actionDisallowNac;

	@Column(name = "actiondisallowdocs")
	private Boolean actionDisallowDocs;

	/**
	 * @return the complianceViolationId
	 */
	public Long getComplianceViolationId() {
		return complianceViolationId;
	}

	/**
	 * @param complianceViolationId the complianceViolationId to set
	 */
	public void setComplianceViolationId(Long complianceViolationId) {
		this.complianceViolationId = complianceViolationId;
	}

	/**
	 * @return the device
	 */
	public Device getDevice() {
		return device;
	}

	/**
	 * @param device the device to set
	 */
	public void setDevice(Device device) {
		this.device = device;
	}

	/**
	 * @return the info
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * @param info the info to set
	 */
	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * @return the resolvedDate
	 */
	public Date getResolvedDate() {
		return resolvedDate;
	}

	/**
	 * @param resolvedDate the resolvedDate to set
	 */
	public void setResolvedDate(Date resolvedDate) {
		this.resolvedDate = resolvedDate;
	}

	/**
	 * @return the type
	 */
	public ComplianceCriteriaType getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(ComplianceCriteriaType type) {
		this.type = type;
	}

	/**
	 * @return the actionTransferTaskBundle
	 */
	public String getActionTransferTaskBundle() {
		return actionTransferTaskBundle;
	}

	/**
	 * @param actionTransferTaskBundle the actionTransferTaskBundle to set
	 */
	public void setActionTransferTaskBundle(String actionTransferTaskBundle) {
		this.actionTransferTaskBundle = actionTransferTaskBundle;
	}

	/**
	 * @return the actionDisallowEas
	 */
	public Boolean getActionDisallowEas() {
		return actionDisallowEas;
	}

	/**
	 * @param actionDisallowEas the actionDisallowEas to set
	 */
	public void setActionDisallowEas(Boolean actionDisallowEas) {
		this.actionDisallowEas = actionDisallowEas;
	}

	/**
	 * @return the actionEmailAdmin
	 */
	public Boolean getActionEmailAdmin() {
		return actionEmailAdmin;
	}

	/**
	 * @param actionEmailAdmin the actionEmailAdmin to set
	 */
	public void setActionEmailAdmin(Boolean actionEmailAdmin) {
		this.actionEmailAdmin = actionEmailAdmin;
	}

	/**
	 * @return the actionDisallowNac
	 */
	public Boolean getActionDisallowNac() {
		return actionDisallowNac;
	}

	/**
	 * @param actionDisallowNac the actionDisallowNac to set
	 */
	public void setActionDisallowNac(Boolean actionDisallowNac) {
		this.actionDisallowNac = actionDisallowNac;
	}

	/**
	 * @return the actionDisallowDocs
	 */
	public Boolean getActionDisallowDocs() {
		return actionDisallowDocs;
	}

	/**
	 * @param actionDisallowDocs the actionDisallowDocs to set
	 */
	public void setActionDisallowDocs(Boolean actionDisallowDocs) {
		this.actionDisallowDocs = actionDisallowDocs;
	}

	/**
	 * Lists only non-null fields, each followed by a comma and a space, and shows the device by
	 * its id rather than printing the whole device. For example, with only id 5 and info "x" set,
	 * the output begins ComplianceViolation [complianceViolationId=5, info=x, tan= and then
	 * continues with the audit fields. updatedBy is the last entry and gets no trailing separator.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ComplianceViolation [");
		if (complianceViolationId != null) {
			builder.append("complianceViolationId=").append(complianceViolationId).append(", ");
		}
		if (device != null) {
			builder.append("deviceId=").append(device.getDeviceId()).append(", ");
		}
		if (info != null) {
			builder.append("info=").append(info).append(", ");
		}
		if (resolvedDate != null) {
			builder.append("resolvedDate=").append(resolvedDate).append(", ");
		}
		if (type != null) {
			builder.append("type=").append(type).append(", ");
		}
		if (actionTransferTaskBundle != null) {
			builder.append("actionTransferTaskBundle=").append(actionTransferTaskBundle)
					.append(", ");
		}
		if (actionDisallowEas != null) {
			builder.append("actionDisallowEas=").append(actionDisallowEas).append(", ");
		}
		if (actionEmailAdmin != null) {
			builder.append("actionEmailAdmin=").append(actionEmailAdmin).append(", ");
		}
		if (actionDisallowNac != null) {
			builder.append("actionDisallowNac=").append(actionDisallowNac).append(", ");
		}
		if (actionDisallowDocs != null) {
			// Labelled actionDisallowDocuments in the output rather than by the field name, so log
			// searches must use that label.
			builder.append("actionDisallowDocuments=").append(actionDisallowDocs).append(", ");
		}
		// tan, updateDate, insertDate, insertedBy and updatedBy are not declared here and come
		// from Base; tan is appended without a null check.
		builder.append("tan=").append(tan).append(", ");
		if (updateDate != null) {
			builder.append("updateDate=").append(updateDate).append(", ");
		}
		if (insertDate != null) {
			builder.append("insertDate=").append(insertDate).append(", ");
		}
		if(insertedBy != null) {
			builder.append("insertedby=").append(insertedBy).append(", ");
		}
		if(updatedBy != null) {
			builder.append("updatedby=").append(updatedBy);
		}
		builder.append("]");
		return builder.toString();
	}

}
