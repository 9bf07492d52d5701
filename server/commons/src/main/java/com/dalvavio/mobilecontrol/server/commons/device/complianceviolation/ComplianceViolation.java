/*
 * Persists one compliance violation recorded against a device, as a JPA entity mapped to the
 * complianceviolation table. The three-argument constructor fills the device, criteria type and
 * info and stamps the inherited insertDate. resolvedDate and the action fields stay null until
 * their setters are called. toString builds a log line that skips null fields, names the device
 * only by its id, and adds the audit fields inherited from Base.
 */
package com.dalvavio.mobilecontrol.server.commons.device.complianceviolation;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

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

@Entity
@Table(name = "complianceviolation")
public class ComplianceViolation extends Base {
    private static final long serialVersionUID = -8152848321346311106L;

    /**
     * The key comes from a database identity column, so it stays null until the entity is
     * persisted and flushed; toString leaves it out while it is null.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "complianceviolationid")
    private Long complianceViolationId;

    /**
     * Every violation must reference a device, since the join column is non-nullable. Because it
     * is not updatable, a device changed through setDevice after insert is left out of UPDATE
     * statements. Eager fetching loads the device together with each violation.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "deviceid", nullable = false, insertable = true,
            updatable = false)
    private Device device;

    @Column(name = "info")
    private String info;

    /**
     * Stays null unless setResolvedDate is called, and is mapped as a full timestamp rather than a
     * date only.
     */
    @Column(name = "resolveddate")
    @Temporal(TemporalType.TIMESTAMP)
    private Date resolvedDate;

    /**
     * Stored as the enum constant's name, so renaming a ComplianceCriteriaType constant stops
     * existing rows from mapping, while reordering the constants has no effect.
     */
    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    private ComplianceCriteriaType type;

    /**
     * This String and the four Booleans below are all nullable wrappers, so an unset action reads
     * as null and stays distinct from false.
     */
    @Column(name = "actiontransfertaskbundle")
    private String actionTransferTaskBundle;

    @Column(name = "actiondisalloweas")
    private Boolean actionDisallowEas;

    @Column(name = "actionemailadmin")
    private Boolean actionEmailAdmin;

    @Column(name = "actiondisallownac")
    private Boolean actionDisallowNac;

    @Column(name = "actiondisallowdocs")
    private Boolean actionDisallowDocs;


    /**
     * No-argument constructor JPA uses to build rows; it leaves every field null, insertDate
     * included.
     */
    public ComplianceViolation() {
    }

    /**
     * Only insertDate among the audit fields is set here, to the current time; device, type and
     * info are stored as given, with no null checks.
     */
    public ComplianceViolation(final Device device, final ComplianceCriteriaType type, final String info) {
        this.device = device;
        this.type = type;
        this.info = info;
        this.insertDate = new Date();
    }

    public Long getComplianceViolationId() {
        return complianceViolationId;
    }

    public void setComplianceViolationId(final Long complianceViolationId) {
        this.complianceViolationId = complianceViolationId;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(final Device device) {
        this.device = device;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(final String info) {
        this.info = info;
    }

    public Date getResolvedDate() {
        return resolvedDate;
    }

    public void setResolvedDate(final Date resolvedDate) {
        this.resolvedDate = resolvedDate;
    }

    public ComplianceCriteriaType getType() {
        return type;
    }

    public void setType(final ComplianceCriteriaType type) {
        this.type = type;
    }

    public String getActionTransferTaskBundle() {
        return actionTransferTaskBundle;
    }

    public void setActionTransferTaskBundle(final String actionTransferTaskBundle) {
        this.actionTransferTaskBundle = actionTransferTaskBundle;
    }

    public Boolean getActionDisallowEas() {
        return actionDisallowEas;
    }

    public void setActionDisallowEas(final Boolean actionDisallowEas) {
        this.actionDisallowEas = actionDisallowEas;
    }

    public Boolean getActionEmailAdmin() {
        return actionEmailAdmin;
    }

    public void setActionEmailAdmin(final Boolean actionEmailAdmin) {
        this.actionEmailAdmin = actionEmailAdmin;
    }

    public Boolean getActionDisallowNac() {
        return actionDisallowNac;
    }

    public void setActionDisallowNac(final Boolean actionDisallowNac) {
        this.actionDisallowNac = actionDisallowNac;
    }

    public Boolean getActionDisallowDocs() {
        return actionDisallowDocs;
    }

    public void setActionDisallowDocs(final Boolean actionDisallowDocs) {
        this.actionDisallowDocs = actionDisallowDocs;
    }

    @Override
    public String toString() {
        // Each non-null field is appended with a trailing ", " separator, while tan is appended
        // unconditionally. For example, a saved violation with id 7 and only tan T set prints
        // "ComplianceViolation [complianceViolationId=7, tan=T, ]".
        final StringBuilder builder = new StringBuilder();
        builder.append("ComplianceViolation [");
        if (complianceViolationId != null) {
            builder.append("complianceViolationId=");
            builder.append(complianceViolationId);
            builder.append(", ");
        }
        // Only the device id is printed, so Device's own toString is never called from here.
        if (device != null) {
            builder.append("deviceId=");
            builder.append(device.getDeviceId());
            builder.append(", ");
        }
        if (info != null) {
            builder.append("info=");
            builder.append(info);
            builder.append(", ");
        }
        if (resolvedDate != null) {
            builder.append("resolvedDate=");
            builder.append(resolvedDate);
            builder.append(", ");
        }
        if (type != null) {
            builder.append("type=");
            builder.append(type);
            builder.append(", ");
        }
        if (actionTransferTaskBundle != null) {
            builder.append("actionTransferTaskBundle=");
            builder.append(actionTransferTaskBundle);
            builder.append(", ");
        }
        if (actionDisallowEas != null) {
            builder.append("actionDisallowEas=");
            builder.append(actionDisallowEas);
            builder.append(", ");
        }
        if (actionEmailAdmin != null) {
            builder.append("actionEmailAdmin=");
            builder.append(actionEmailAdmin);
            builder.append(", ");
        }
        if (actionDisallowNac != null) {
            builder.append("actionDisallowNac=");
            builder.append(actionDisallowNac);
            builder.append(", ");
        }
        if (actionDisallowDocs != null) {
            // The label is actionDisallowDocuments, not the field name, so a search through logged
            // output has to use this spelling.
            builder.append("actionDisallowDocuments=");
            builder.append(actionDisallowDocs);
            builder.append(", ");
        }
        builder.append("tan=");
        builder.append(tan);
        builder.append(", ");
        if (updateDate != null) {
            builder.append("updateDate=");
            builder.append(updateDate);
            builder.append(", ");
        }
        if (insertDate != null) {
            builder.append("insertDate=");
            builder.append(insertDate);
            builder.append(", ");
        }
        // insertedBy and updatedBy pass through the project's StringUtils helper before appending,
        // unlike every other field here.
        if (insertedBy != null) {
            builder.append("insertedby=");
            builder.append(StringUtils.obfuscate(insertedBy));
            builder.append(", ");
        }
        // This last field has no trailing separator, so the text ends with ", ]" whenever
        // updatedBy is null.
        if (updatedBy != null) {
            builder.append("updatedby=");
            builder.append(StringUtils.obfuscate(updatedBy));
        }
        builder.append("]");
        return builder.toString();
    }

}
