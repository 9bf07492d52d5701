package com.dalvavio.mobilecontrol.server.jpa;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * This entity provides basic attributes for all entities in mobilecontrol.
 */
@MappedSuperclass
public abstract class Base implements Serializable {

	/**
	 * Serial version uid.
	 */
	private static final long serialVersionUID = 8306088042294307046L;

	/**
	 * System user.
	 */
	public static final String UPDATED_BY_SYSTEM = "system";

	/**
	 * The version number which prevents that two persistent instances could
	 * overwrite each other.
	 */
	@Version
	@Column(name = "tan")
	protected long tan;

	/**
	 * The point in time when the entity were updated most recently.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "updatedate")
	protected Date updateDate;

	/**
	 * The point in time this entity were inserted first.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "insertdate", updatable = false)
	@NotNull
	protected Date insertDate;

	/**
	 * The name of the user that has inserted this entity.
	 */
	@Column(name = "insertedby", nullable = true, length = 128, updatable = false)
	@NotNull
	@Size(max = 128)
	protected String insertedBy = "---";

	/**
	 * The name of the user that has updated this entity as last.
	 */
	@Column(name = "updatedby", nullable = true, length = 128)
	@Size(max = 128)
	protected String updatedBy;

	/**
	 * Subclasses can override this to keep the update date untouched in the
	 * pre update phase.
	 * 
	 * @return true: if on @PreUpdate the updateDate should be set, false
	 *         if not
	 */
	@Transient
	protected boolean isSetUpdateDateInPreUpdatePhase() {
		// Default refreshes updateDate on every update; a subclass returning false has to set the
		// date itself.
		return true;
	}

	/**
	 * Runs before each update is flushed; whether updateDate is refreshed depends on the hook
	 * above.
	 */
	@PreUpdate
	public void preUpdateBase() {
		if (isSetUpdateDateInPreUpdatePhase()) {
			this.updateDate = new Date();
		}
	}

	/**
	 * Runs once before the first insert. insertDate is stamped here, so callers need not set it,
	 * and the version counter starts at 0; updateDate stays null until an update sets it.
	 */
	@PrePersist
	public void prePersistBase() {
		this.insertDate = new Date();
		this.tan = 0;
	}

	public long getTan() {
		return tan;
	}

	public void setTan(long tan) {
		this.tan = tan;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public Date getInsertDate() {
		return insertDate;
	}

	public void setInsertDate(Date insertDate) {
		this.insertDate = insertDate;
	}

	public String getInsertedBy() {
		return insertedBy;
	}

	public void setInsertedBy(String insertedby) {
		this.insertedBy = insertedby;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(String updatedby) {
		this.updatedBy = updatedby;
	}

	/**
	 * Null fields are omitted; tan is a primitive and therefore always printed.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Base [tan=");
		builder.append(this.tan);
		if (this.updateDate != null) {
			builder.append(", ");
			builder.append("updateDate=");
			builder.append(this.updateDate);
		}
		if (this.insertDate != null) {
			builder.append(", ");
			builder.append("insertDate=");
			builder.append(this.insertDate);
		}
		if (this.updatedBy != null) {
			builder.append(", ");
			builder.append("updatedby=");
			builder.append(this.updatedBy);
		}
		if (this.insertedBy != null) {
			builder.append(", ");
			builder.append("insertedby=");
			builder.append(this.insertedBy);
		}
		builder.append("]");
		return builder.toString();
	}

}
