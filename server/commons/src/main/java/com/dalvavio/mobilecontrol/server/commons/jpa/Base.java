package com.dalvavio.mobilecontrol.server.commons.jpa;

import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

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
 * Extend this class in order to make an entity "updatable" and provide an update mechanism as well as an optimistic
 * locking mechanism.
 */
@MappedSuperclass
public abstract class Base implements Serializable
{
    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 8306088042294307046L;

    /**
     * Constant for update operations done by the system (cron jobs).
     */
    public static final String UPDATED_BY_SYSTEM = "system";

    /**
     * This property is used for synchronization purposes. It is incremented by 1 each time an update to the entry
     * is performed.
     *
     * @see javax.persistence.Version
     */
    @Version
    @Column(name = "tan")
    protected long tan;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updatedate")
    protected Date updateDate;

    /**
     * The column is never written on update (updatable = false), so changing this field after
     * insert only alters the in-memory value.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "insertdate", updatable = false)
    @NotNull
    protected Date insertDate;

    /**
     * The user that has inserted this object or "system".
     */
    @Column(name = "insertedby", nullable = true, length = 128, updatable = false)
    @NotNull
    @Size(max = 128)
    protected String insertedBy = "---";

    /**
     * The user that has updated this property or "system".
     */
    @Column(name = "updatedby", nullable = true, length = 128)
    @Size(max = 128)
    protected String updatedBy;

    /**
     * Returns whether the update date is set automatically in the {@link PreUpdate} phase. Subclasses may override
     * this to suppress it.
     *
     * @return False if the last update date should not be set in the {@link PreUpdate} phase.
     */
    @Transient
    protected boolean isSetUpdateDateInPreUpdatePhase()
    {
        // The default keeps preUpdateBase overwriting updateDate on every flushed update.
        return true;
    }

    /**
     * The {@link PreUpdate} persistence lifecycle action. This method sets the update date automatically if
     * {@link #isSetUpdateDateInPreUpdatePhase()} returns true.
     */
    @PreUpdate
    public void preUpdateBase()
    {
        // This runs only when the provider flushes a change. The date set here replaces any value
        // the DAO set before.
        if (isSetUpdateDateInPreUpdatePhase()) {
            updateDate = new Date();
        }
    }

    /**
     * The {@link PrePersist} persistence lifecycle action. This method sets the insert date automatically.
     * {@link #tan} always will be initialized to 0 as well.
     */
    @PrePersist
    public void prePersistBase()
    {
        // Every persist overwrites insertDate and resets the version, so values set beforehand are
        // discarded. For example, an object copied from a row with tan 5 starts again at 0.
        insertDate = new Date();
        tan = 0;
    }

    /**
     * Gets the optimistic locking property.
     *
     * <p>
     * <strong>Beware:</strong> do never set this property on your own.
     * </p>
     *
     * @return the version
     */
    public long getTan()
    {
        return this.tan;
    }

    /**
     * Sets the optimistic locking property.
     *
     * <p>
     * <strong>Beware:</strong> do never set this property on your own.
     * </p>
     *
     * @param tan the version to set
     */
    public void setTan(final long tan)
    {
        // JPA compares this version when a change is flushed. A value that differs from the
        // database row makes the update fail.
        this.tan = tan;
    }

    /**
     * Returns the date of the last update.
     *
     * @return the updateDate
     */
    public Date getUpdateDate()
    {
        return this.updateDate;
    }

    /**
     * @param updateDate the updateDate to set
     */
    public void setUpdateDate(final Date updateDate)
    {
        this.updateDate = updateDate;
    }

    /**
     * @return the insertDate
     */
    public Date getInsertDate()
    {
        return this.insertDate;
    }

    /**
     * @param insertDate the insertDate to set
     */
    public void setInsertDate(final Date insertDate)
    {
        this.insertDate = insertDate;
    }

    /**
     * @return the insertedby
     */
    public String getInsertedBy()
    {
        return this.insertedBy;
    }

    /**
     * @param insertedby the insertedby to set
     */
    public void setInsertedBy(final String insertedby)
    {
        this.insertedBy = insertedby;
    }

    /**
     * Returns the user that has updated the property or "system".
     *
     * @return the updatedby
     */
    public String getUpdatedBy()
    {
        return this.updatedBy;
    }

    /**
     * @param updatedby the updatedby to set
     */
    public void setUpdatedBy(final String updatedby)
    {
        this.updatedBy = updatedby;
    }

    @SuppressWarnings("nls")
    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        // Only tan is always printed and null fields are left out, e.g. 'Base [tan=3,
        // insertdate=...]'.
        builder.append("Base [tan=").append(this.tan);

        if (this.updateDate != null) {
            builder.append(", ").append("updateDate=").append(this.updateDate);
        }

        if (this.insertDate != null) {
            builder.append(", ").append("insertDate=").append(this.insertDate);
        }

        if (this.updatedBy != null) {
            builder.append(", ").append("updatedby=").append(StringUtils.obfuscate(this.updatedBy));
        }

        if (this.insertedBy != null) {
            builder.append(", ").append("insertedby=").append(StringUtils.obfuscate(this.insertedBy));
        }

        builder.append("]");

        return builder.toString();
    }
}
