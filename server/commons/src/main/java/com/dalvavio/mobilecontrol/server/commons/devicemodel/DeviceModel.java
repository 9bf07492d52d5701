/*
 * JPA entity for the devicemodel table, holding one row per platform, manufacturer and model
 * triple, with an optional display name and manufacturer name. Three named queries read these
 * rows: all of them, the unresolved ones (neither name filled in), or the single row matching a
 * triple. The fields are declared at the end of the class and are mapped directly to columns.
 */
package com.dalvavio.mobilecontrol.server.commons.devicemodel;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * The unique constraint allows at most one row per triple, so the platform, manufacturer and model
 * query returns zero or one result, and inserting a duplicate triple fails in the database.
 */
@Entity
@Table(name = "devicemodel", uniqueConstraints = {
                @UniqueConstraint(columnNames = { "platform", "manufacturer", "model" })
})
@NamedQueries({
                // The unresolved query needs both displayName and manufacturerName to be null, so
                // a row with only one of them set is not selected.
                @NamedQuery(name = DeviceModel.NQ_SELECT_ALL, query = "select this from DeviceModel this"),
                @NamedQuery(name = DeviceModel.NQ_SELECT_UNRESOLVED, query = "select this from DeviceModel this where this.displayName is null and this.manufacturerName is null"),
                @NamedQuery(name = DeviceModel.NQ_SELECT_BY_PLATFORM_MANUFACTURER_MODEL, query = "select this from DeviceModel this where this.platform=:paramPlat and this.manufacturer=:paramManu and this.model=:paramModel")
})
public class DeviceModel extends Base
{

    /** Named Query to select ALL DeviceModels. */
    public static final String NQ_SELECT_ALL = "DeviceModel.selectAll";
    /** Named Query to select unresolved DeviceModels. */
    public static final String NQ_SELECT_UNRESOLVED = "DeviceModel.selectUnresolved";
    /** Named Query to select by platform, manufacturer, model. */
    public static final String NQ_SELECT_BY_PLATFORM_MANUFACTURER_MODEL = "DeviceModel.selectByPlatformManufacturerModel";
    public static final String MANUFACTURER_APPLE = "apple";

    // JPA needs a no-argument constructor to create entities when it loads rows.
    public DeviceModel() {
    }

    // Stays null until the entity is persisted, because the database identity column generates the
    // value.
    public Long getDeviceModelId() {
        return deviceModelId;
    }

    public void setDeviceModelId(Long acId) {
        this.deviceModelId = acId;
    }

    public OsPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(OsPlatform osPlatform) {
        this.platform = osPlatform;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    @Override
    public String toString() {
        // Null fields are left out, so a partly filled instance prints only the fields it has.
        return "DeviceModel [" +
            (deviceModelId != null ? "deviceModelId=" + deviceModelId + ", " : "") +
            (platform != null ? "platform=" + platform + ", " : "") +
            (manufacturer != null ? "manufacturer=" + manufacturer + ", " : "") +
            (model != null ? "model=" + model + ", " : "") +
            (displayName != null ? "displayName=" + displayName + ", " : "") +
            (manufacturerName != null ? "manufacturerName=" + manufacturerName : "") + "]";
    }

    private static final long serialVersionUID = 876885162710118859L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "devicemodelid")
    private Long deviceModelId;

    // Stored as the enum constant's name, so renaming an OsPlatform constant makes existing rows
    // unreadable.
    @Basic
    @Column(name = "platform", nullable = false)
    @Enumerated(EnumType.STRING)
    private OsPlatform platform;

    // The 100-character limit appears twice, once for the column and once for bean validation,
    // which lets validation reject a 101-character value before the database sees it.
    @Column(name = "manufacturer", nullable = false, length = 100)
    @Size(max = 100)
    @NotNull
    private String manufacturer;

    @Column(name = "model", nullable = false, length = 100)
    @Size(max = 100)
    @NotNull
    private String model;

    // Optional; the unresolved query picks out rows where this and manufacturerName are both null.
    @Column(name = "displayname", nullable = true, length = 100)
    @Size(max = 100)
    private String displayName;

    @Column(name = "manufacturername", nullable = true, length = 100)
    @Size(max = 100)
    private String manufacturerName;

}
