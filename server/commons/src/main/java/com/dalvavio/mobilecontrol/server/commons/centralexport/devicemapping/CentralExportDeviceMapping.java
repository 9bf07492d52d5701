/*
 * Records, per local device, how far its export to the central backend has gone, one row each in
 * table centralexportdevicemapping. The named query declared here is how the DAO finds a row by
 * device id.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport.devicemapping;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Export state of one local device that was handed to the central backend.
 */
@Entity
@Table(name = "centralexportdevicemapping")
@NamedQuery(name = CentralExportDeviceMapping.NQ_SELECT_BY_DEVICE_ID, query = "SELECT m FROM CentralExportDeviceMapping m WHERE m.deviceId = :param1")
public class CentralExportDeviceMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String NQ_SELECT_BY_DEVICE_ID = "CentralExportDeviceMapping.select_by_device_id";

    /**
     * The device id is the primary key, so each device has at most one row. No generator is
     * declared, so the caller sets it before persisting.
     */
    @Id
    @Column(name = "deviceid")
    private Long deviceId;

    /**
     * Stored by constant name, so renaming a constant stops existing rows from loading. The column
     * rejects null.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "devicestate", nullable = false)
    private CentralExportDeviceState deviceState;

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public CentralExportDeviceState getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(CentralExportDeviceState deviceState) {
        this.deviceState = deviceState;
    }
}
