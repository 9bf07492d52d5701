/*
 * Persists one key/value property of a device in the deviceproperty table, keyed by the device id
 * plus a property key. Named JPQL queries look up Wi-Fi MAC address values, select devices by key
 * and a value bound, and count properties by key, value and customer. Lifecycle callbacks copy the
 * auditing user from the owning device onto the property. The device must therefore be set before
 * the property is persisted, updated or removed.
 */
package com.dalvavio.mobilecontrol.server.device;

import com.dalvavio.mobilecontrol.server.jpa.Base;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

/**
 * A device property stored in the deviceproperty table.
 */
@Entity
@Table(name = "deviceproperty")
@NamedQueries({
        // The MAC queries lower-case the stored key before comparing it with the lower-case
        // literal, so any capitalisation of the key matches. The other queries compare the key
        // exactly. The key-and-lower-value query compares values as text, so under an ordinary
        // collation '10' sorts before '9'. The last query uses a literal name and named parameters
        // rather than the param1-style names.
        @NamedQuery(name = DeviceProperty.NQ_SELECT_ALL_MAC, query = "select this from DeviceProperty this where (lower(this.id.propertyKey)='wi-fi mac address')"),
        @NamedQuery(name = DeviceProperty.NQ_SELECT_ALL_MAC_BY_CUSTOMER, query = "select this from DeviceProperty this where this.device.deviceGroup.customer.customerId=:param1 and (lower(this.id.propertyKey)='wi-fi mac address')"),
        @NamedQuery(name = DeviceProperty.NQ_SELECT_BY_KEY_AND_LOWER_VALUE, query = "select this.device from DeviceProperty this where this.id.propertyKey=:param1 and this.value<:param2"),
        @NamedQuery(name = DeviceProperty.NQ_COUNT_BY_KEY_AND_VALUE, query = "select COUNT(this.device.deviceId) from DeviceProperty this where this.id.propertyKey=:param1 and this.value=:param2"),
        @NamedQuery(name = DeviceProperty.NQ_COUNT_BY_KEY_AND_VALUE_AND_CUSTOMER, query = "select COUNT(this.device.deviceId) from DeviceProperty this where this.id.propertyKey=:param1 and this.value=:param2 and this.device.deviceGroup.customer.customerId=:param3"),
        @NamedQuery(name = DeviceProperty.NQ_SELECT_ALL_BY_PROPKEY, query = "select this from DeviceProperty this where this.id.propertyKey=:param1"),
        @NamedQuery(name = DeviceProperty.NQ_COUNT_BY_KEY, query = "select COUNT(this.device.deviceId) from DeviceProperty this where this.id.propertyKey=:param1"),
        @NamedQuery(name = DeviceProperty.NQ_COUNT_BY_KEY_AND_CUSTOMER, query = "select COUNT(this.device.deviceId) from DeviceProperty this where this.id.propertyKey=:param1 and this.device.deviceGroup.customer.customerId=:param2"),
        @NamedQuery(name = DeviceProperty.NQ_SELECT_ALL_MAC_BY_NAC_STATE, query = "select this.value from DeviceProperty this where this.device.nacState in :param1 and (lower(this.id.propertyKey)='wi-fi mac address')"),
        @NamedQuery(name = DeviceProperty.NQ_SELECT_MAC_BY_NAC_STATE_AND_CUSTOMER, query = "select this.value from DeviceProperty this where this.device.nacState in :param1 and this.device.deviceGroup.customer.customerId in :param2 and (lower(this.id.propertyKey)='wi-fi mac address')"),
        @NamedQuery(name = "DeviceProperty.selectValueByDeviceAndCustomerAndKey", query = "select this.value from DeviceProperty this where this.device.deviceId=:deviceId and this.id.propertyKey=:propertyKey and this.device.deviceGroup.customer.customerId=:customerId")
})
public class DeviceProperty extends Base {

    private static final long serialVersionUID = -1714756294165238804L;

    // The @NamedQuery entries above take their names from these constants, so a lookup by constant
    // finds the matching definition.
    public static final String NQ_SELECT_ALL_MAC = "DeviceProperty.selectAllMac";

    public static final String NQ_SELECT_ALL_MAC_BY_CUSTOMER = "DeviceProperty.selectAllMacByCustomer";

    public static final String NQ_SELECT_ALL_BY_PROPKEY = "DeviceProperty.selectAllByPropKey";

    public static final String NQ_SELECT_BY_KEY_AND_LOWER_VALUE = "DeviceProperty.selectByKeyAndLowerValue";

    public static final String NQ_COUNT_BY_KEY_AND_VALUE = "DeviceProperty.countByKeyAndValue";

    public static final String NQ_COUNT_BY_KEY_AND_VALUE_AND_CUSTOMER = "DeviceProperty.countByKeyAndValueAndCustomer";

    public static final String NQ_COUNT_BY_KEY = "DeviceProperty.countByKey";

    public static final String NQ_COUNT_BY_KEY_AND_CUSTOMER = "DeviceProperty.countByKeyAndCustomer";

    public static final String NQ_SELECT_ALL_MAC_BY_NAC_STATE = "DeviceProperty.selectAllMacByNacState";

    public static final String NQ_SELECT_MAC_BY_NAC_STATE_AND_CUSTOMER = "DeviceProperty.selectMacByNacStateAndCustomer";

    // Composite key: the property key is set through setPropertyKey, and the deviceId part is
    // filled from the device association by @MapsId.
    @EmbeddedId
    private DevicePropertyPK id;

    // Values hold certificates and key stores as well: a text column, longer than a plain string column.
    @Column(name = "value", nullable = true, length = 1048576)
    private String value;

    // Loaded eagerly, so the device is present when the callbacks and toString read it. Because of
    // updatable=false, the device id column is left out of UPDATE statements.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "deviceid", updatable = false)
    @MapsId("deviceId")
    private Device device;

    // Stored as the constant's name, so renaming a DevicePropertyType constant stops existing rows
    // from mapping, while reordering constants does not.
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private DevicePropertyType type;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    // Returns null until a key has been set.
    public String getPropertyKey() {
        if (id != null) {
            return id.getPropertyKey();
        }
        return null;
    }

    // Creates the key object on first use so the key can be set before the device. The device id
    // part stays empty until JPA fills it from device.
    public void setPropertyKey(String propertyKey) {
        if (id == null) {
            id = new DevicePropertyPK();
        }
        id.setPropertyKey(propertyKey);
    }

    public DevicePropertyType getType() {
        return type;
    }

    public void setType(DevicePropertyType type) {
        this.type = type;
    }

    // Runs before both update and remove. It takes the device's updatedBy, or the device's
    // insertedBy when no update is recorded. A null device throws NullPointerException here.
    @PreRemove
    @PreUpdate
    public void preUpdateDeviceProperty() {
        if (device.getUpdatedBy() != null) {
            this.updatedBy = device.getUpdatedBy();
        }
        else {
            this.updatedBy = device.getInsertedBy();
        }
    }

    // Prefers the device's last updater over its creator. For example, a device inserted by one
    // user and later updated by another gives a newly persisted property the second user as
    // insertedBy.
    @PrePersist
    public void prePersistDevice() {
        if (device.getUpdatedBy() != null) {
            this.insertedBy = device.getUpdatedBy();
        }
        else {
            this.insertedBy = device.getInsertedBy();
        }
    }

    // Omits null parts but keeps the trailing comma after the last one printed, so a property with
    // only a value prints "DeviceProperty [value=x, ]". The value is printed in full, and the
    // device appears only as its id.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DeviceProperty [");
        if (id != null) {
            builder.append("id=");
            builder.append(id);
            builder.append(", ");
        }
        if (value != null) {
            builder.append("value=");
            builder.append(value);
            builder.append(", ");
        }
        if (type != null) {
            builder.append("type=");
            builder.append(type);
            builder.append(", ");
        }
        if (device != null) {
            builder.append("deviceId=");
            builder.append(device.getDeviceId());
        }
        builder.append("]");
        return builder.toString();
    }

}
