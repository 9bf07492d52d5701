/*
 * Holds one device row as a fixed value: the constructor assigns each of its 27 arguments to a
 * final field, there are no setters, and each getter returns its field unchanged. getId and
 * getDeviceId return the same value, so code that works on HasId sees the device's primary key.
 * Several states are held twice, as the enum and as a separate translated label or Integer
 * ordinal. Those labels and ordinals come from the query, and this class does not check them
 * against the enums. Nothing is checked or defaulted, so any argument may be null and reaches its
 * getter as null.
 */
package com.dalvavio.mobilecontrol.server.commons.lazyloading;

import com.dalvavio.mobilecontrol.server.commons.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.commons.device.ContainerState;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.commons.device.EASState;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.commons.device.NACState;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.os.Os;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.device.SSPState;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of the lazily loaded device table: the device columns and the computed columns (model
 * name, e-mail, translated labels and sort ordinals) that the query selects through this
 * constructor. The property names of the computed columns are the sort fields they sort by.
 */
public class DeviceWrapper implements HasId<Long>, Serializable {

    /**
     * A fixed serialVersionUID keeps serialized rows readable across builds of this class as long
     * as its fields stay compatible; Java serialization also writes out the referenced group, user
     * and OS objects.
     */
    private static final long serialVersionUID = -3571394250938275307L;

    /**
     * Backs both getId and getDeviceId.
     */
    private final Long deviceId;
    private final DeviceGroup deviceGroup;
    private final User user;
    private final Os os;
    private final String name;
    private final String description;
    private final String email;
    /**
     * Dates are kept as the very instances passed in, and getInsertDate and getLastSeenDate hand
     * out those same objects, so changing one of them changes this row.
     */
    private final Date insertDate;
    private final Date lastSeenDate;
    private final ManagedState managedState;
    /**
     * Boolean rather than boolean, so a null column value passes through the constructor instead
     * of failing on unboxing; the same holds for containerActive and the Integer ordinals.
     */
    private final Boolean compliant;
    private final EASState easState;
    private final ContainerState containerState;
    private final Boolean containerActive;
    private final DeviceOwner deviceOwner;
    private final NACState nacState;
    private final SSPState sspState;
    private final ComplianceViolationSeverity complianceViolationSeverity;
    /**
     * Computed by the query, not derived here from os or any other field.
     */
    private final String modelName;
    private final ManagementType managementType;
    /**
     * Label for managementType, supplied by the query; this class never translates managementType
     * itself.
     */
    private final String managementTypeTranslated;
    /**
     * The ordinals arrive as query results and are not derived from the enum fields above, so each
     * one matches its state only as far as the query makes it so.
     */
    private final Integer managedStateOrdinal;
    private final Integer easOrdinal;
    private final Integer nacOrdinal;
    private final Integer containerStateOrdinal;
    private final Integer sspStateOrdinal;
    /**
     * Label for deviceOwner, also supplied ready-made by the query.
     */
    private final String deviceOwnerTranslated;

    /**
     * The query selects the arguments in this order and of these types.
     */
    public DeviceWrapper(final Long deviceId,
            final DeviceGroup deviceGroup,
            final User user,
            final Os os,
            final String name,
            final String description,
            final String email,
            final Date insertDate,
            final Date lastSeenDate,
            final ManagedState managedState,
            final Boolean compliant,
            final EASState easState,
            final ContainerState containerState,
            final Boolean containerActive,
            final DeviceOwner deviceOwner,
            final NACState nacState,
            final SSPState sspState,
            final ComplianceViolationSeverity complianceViolationSeverity,
            final String modelName,
            final ManagementType managementType,
            final String managementTypeTranslated,
            final Integer managedStateOrdinal,
            final Integer easOrdinal,
            final Integer nacOrdinal,
            final Integer containerStateOrdinal,
            final Integer sspStateOrdinal,
            final String deviceOwnerTranslated) {
        // Plain assignments with no validation or defensive copies. The parameter list must keep
        // matching the selected columns, because a swapped pair of same-typed arguments, such as
        // name and description, would still compile.
        this.deviceId = deviceId;
        this.deviceGroup = deviceGroup;
        this.user = user;
        this.os = os;
        this.name = name;
        this.description = description;
        this.email = email;
        this.insertDate = insertDate;
        this.lastSeenDate = lastSeenDate;
        this.managedState = managedState;
        this.compliant = compliant;
        this.easState = easState;
        this.containerState = containerState;
        this.containerActive = containerActive;
        this.deviceOwner = deviceOwner;
        this.nacState = nacState;
        this.sspState = sspState;
        this.complianceViolationSeverity = complianceViolationSeverity;
        this.modelName = modelName;
        this.managementType = managementType;
        this.managementTypeTranslated = managementTypeTranslated;
        this.managedStateOrdinal = managedStateOrdinal;
        this.easOrdinal = easOrdinal;
        this.nacOrdinal = nacOrdinal;
        this.containerStateOrdinal = containerStateOrdinal;
        this.sspStateOrdinal = sspStateOrdinal;
        this.deviceOwnerTranslated = deviceOwnerTranslated;
    }

    /**
     * Required by HasId; returns deviceId, the same value as getDeviceId.
     */
    @Override
    public Long getId() {
        return deviceId;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public DeviceGroup getDeviceGroup() {
        return deviceGroup;
    }

    public User getUser() {
        return user;
    }

    public Os getOs() {
        return os;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the stored Date itself, not a copy.
     */
    public Date getInsertDate() {
        return insertDate;
    }

    public Date getLastSeenDate() {
        return lastSeenDate;
    }

    public ManagedState getManagedState() {
        return managedState;
    }

    public Boolean getCompliant() {
        return compliant;
    }

    public EASState getEasState() {
        return easState;
    }

    public ContainerState getContainerState() {
        return containerState;
    }

    public Boolean getContainerActive() {
        return containerActive;
    }

    public DeviceOwner getDeviceOwner() {
        return deviceOwner;
    }

    public NACState getNacState() {
        return nacState;
    }

    public SSPState getSspState() {
        return sspState;
    }

    public ComplianceViolationSeverity getComplianceViolationSeverity() {
        return complianceViolationSeverity;
    }

    public String getModelName() {
        return modelName;
    }

    public ManagementType getManagementType() {
        return managementType;
    }

    public String getManagementTypeTranslated() {
        return managementTypeTranslated;
    }

    public Integer getManagedStateOrdinal() {
        return managedStateOrdinal;
    }

    public Integer getEasOrdinal() {
        return easOrdinal;
    }

    public Integer getNacOrdinal() {
        return nacOrdinal;
    }

    public Integer getContainerStateOrdinal() {
        return containerStateOrdinal;
    }

    public Integer getSspStateOrdinal() {
        return sspStateOrdinal;
    }

    public String getDeviceOwnerTranslated() {
        return deviceOwnerTranslated;
    }
}
