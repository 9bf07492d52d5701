package com.dalvavio.mobilecontrol.server.commons.device;

import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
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
 * This represents a key\value property of a device. Every device property is
 * of {@link DevicePropertyType}.
 * 
 */
@Entity
@Table(indexes = {@Index(name = "idx_key_value", columnList = "propertykey,value")}, name = "deviceproperty")
@NamedQueries({
    /**
     * Selects the devices which have the given property key and a lower value
     * param1 - property key
     * param2 - value
     */
    @NamedQuery(name = DeviceProperty.NQ_SELECT_BY_KEY_AND_LOWER_VALUE, query = "select this.device from DeviceProperty this where this.id.propertyKey=:param1 and this.value<:param2"),
    /**
     * counts the devices which have the given property key\value
     * param1 - property key
     * param2 - value
     */
    @NamedQuery(name = DeviceProperty.NQ_COUNT_BY_KEY_AND_VALUE, query = "select COUNT(this.device.deviceId) from DeviceProperty this where this.id.propertyKey=:param1 and this.value=:param2"),

    /**
     * counts the devices which have the given property key\value and are in a specific
     * customer context
     * param1 - property key
     * param2 - value
     * param3 - customer id
     */
    @NamedQuery(name = DeviceProperty.NQ_COUNT_BY_KEY_AND_VALUE_AND_CUSTOMER, query = "select COUNT(this.device.deviceId) from DeviceProperty this where this.id.propertyKey=:param1 and this.value=:param2 and this.device.deviceGroup.customer.customerId=:param3"),

    /**
     * Select all properties with given property key
     * param1 - property key
     */
    @NamedQuery(name = DeviceProperty.NQ_SELECT_ALL_BY_PROPKEY, query = "select this from DeviceProperty this where this.id.propertyKey=:param1"),
    /**
     * Select all mac addresses belonging to devices with a specific nacState
     * param1 - list of states (e.g. <code>Arrays.asList(NACState.ALLOWED_BY_COMPLIANCE, NACState.DENIED_BY_USER)</code>)
     */
    @NamedQuery(name = DeviceProperty.NQ_SELECT_ALL_MAC_BY_NAC_STATE, query = "SELECT this.value FROM DeviceProperty this "
            + "WHERE this.device.nacState IN :param1 and this.id.propertyKey IN ("
            + "com.dalvavio.mobilecontrol.server.commons.device.DevicePropertyKeys.MAC_ADDRESS,"
            + "com.dalvavio.mobilecontrol.server.commons.device.DevicePropertyKeys.WIFI_MAC_ADDRESS,"
            + "com.dalvavio.mobilecontrol.server.commons.device.DevicePropertyKeys.LAN_MAC_ADDRESS"
            + ")"),
    /**
     * Select all mac addresses belonging to devices with a specific nacState and in a
     * specific customer context
     * param1 - list of states (e.g. <code>Arrays.asList(NACState.ALLOWED_BY_COMPLIANCE, NACState.DENIED_BY_USER)</code>)
     * param2 - customer ids
     */
    @NamedQuery(name = DeviceProperty.NQ_SELECT_MAC_BY_NAC_STATE_AND_CUSTOMER, query = "SELECT this.value FROM DeviceProperty this "
            + "WHERE this.device.nacState IN :param1 and this.device.deviceGroup.customer.customerId in :param2 and this.id.propertyKey IN ("
            + "com.dalvavio.mobilecontrol.server.commons.device.DevicePropertyKeys.MAC_ADDRESS,"
            + "com.dalvavio.mobilecontrol.server.commons.device.DevicePropertyKeys.WIFI_MAC_ADDRESS,"
            + "com.dalvavio.mobilecontrol.server.commons.device.DevicePropertyKeys.LAN_MAC_ADDRESS"
            + ")"),
            /**
             * Selects the property with a specific key from a specific device
             * param1 - device id
             * param2 - property key
             */
    @NamedQuery(name = DeviceProperty.NQ_SELECT_VALUE_BY_DEVICE_AND_KEY, query = "select this.value from DeviceProperty this where this.id.deviceId=:param1 and this.id.propertyKey=:param2"),
    /**
     * Selects the property with a specific key from a specific device in a specific customer context
     * :deviceId - device id
     * :propertyKey - property key
     * :customerId - customer id (of device)
     */
    @NamedQuery(name = DeviceProperty.NQ_SELECT_VALUE_BY_DEVICE_AND_CUSTOMER_AND_KEY, query = "select this.value from DeviceProperty this "
            + "where this.id.deviceId=:deviceId and this.id.propertyKey=:propertyKey and this.device.deviceGroup.customer.customerId=:customerId"),
    /**
     * Counts properties of which content is not empty
     * param1 - property key
     */
    @NamedQuery(name = DeviceProperty.NQ_COUNT_ALL_BY_PROPERTY_NOT_EMPTY, query = "select count(this.device.deviceId) from DeviceProperty this " +
            "where this.id.propertyKey=:param1 and this.value <> ''")})
public class DeviceProperty extends Base {

    private static final long serialVersionUID = -1714756294165238804L;

    // Each constant must equal the name of its query in @NamedQueries above, which also lists the
    // parameters.
    public static final String NQ_SELECT_ALL_BY_PROPKEY = "DeviceProperty.selectAllByPropKey";

    // value is a string column, so "lower" compares text: "10" < "9" is true.
    public static final String NQ_SELECT_BY_KEY_AND_LOWER_VALUE = "DeviceProperty.selectByKeyAndLowerValue";

    // The key holds deviceId and propertyKey, so each device has at most one row per key and the
    // count equals the number of devices.
    public static final String NQ_COUNT_BY_KEY_AND_VALUE = "DeviceProperty.countByKeyAndValue";

    public static final String NQ_COUNT_BY_KEY_AND_VALUE_AND_CUSTOMER = "DeviceProperty.countByKeyAndValueAndCustomer";

    // A device with both a WiFi and a LAN MAC address yields two values.
    public static final String NQ_SELECT_ALL_MAC_BY_NAC_STATE = "DeviceProperty.selectAllMacByNacState";

    public static final String NQ_SELECT_MAC_BY_NAC_STATE_AND_CUSTOMER = "DeviceProperty.selectMacByNacStateAndCustomer";

    public static final String NQ_SELECT_VALUE_BY_DEVICE_AND_KEY = "DeviceProperty.selectValueByDeviceAndKey";

    public static final String NQ_SELECT_VALUE_BY_DEVICE_AND_CUSTOMER_AND_KEY = "DeviceProperty.selectValueByDeviceAndCustomerAndKey";

    // Rows with a null value are not counted either, because comparing null with '' is never true
    // in SQL.
    public static final String NQ_COUNT_ALL_BY_PROPERTY_NOT_EMPTY = "DeviceProperty.countByPropertyNotEmpty";

    // Composite key of deviceId and propertyKey. @MapsId fills deviceId from the device when the
    // row is persisted.
    @EmbeddedId
    private DevicePropertyPK id;

    // Values hold certificates and key stores as well: a text column, longer than a plain string column.
    @Column(name = "value", nullable = true, length = 1048576)
    private String value;

    // EAGER loads the owning device with every property. updatable = false keeps the stored device
    // id even if setDevice is called after insert.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "deviceid", updatable = false)
    @MapsId("deviceId")
    private Device device;

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(final Device device) {
        this.device = device;
    }

    public String getPropertyKey() {
        // Null until setPropertyKey has been called.
        if (id != null) {
            return id.getPropertyKey();
        } else {
            return null;
        }
    }

    public void setPropertyKey(final String propertyKey) {
        if (id == null) {
            // The key is created lazily. Only the property key is set here; deviceId comes from
            // the device.
            id = new DevicePropertyPK();
        }
        id.setPropertyKey(propertyKey);
    }

    // Stored by name, as in the rest of the schema.
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private DevicePropertyType type;

    public DevicePropertyType getType() {
        return type;
    }

    public void setType(final DevicePropertyType type) {
        this.type = type;
    }

    // Audit copies the device's updater, or its inserter if it was never updated. device must be
    // set, or this throws.
    @PreRemove
    @PreUpdate
    public void preUpdateDeviceProperty() {

        if (device.getUpdatedBy() != null) {
            updatedBy = device.getUpdatedBy();
        } else {
            updatedBy = device.getInsertedBy();
        }

    }

    // On insert, insertedBy is the device's updater if set, otherwise the device's inserter.
    @PrePersist
    public void prePersistDevice() {

        if (device.getUpdatedBy() != null) {
            insertedBy = device.getUpdatedBy();
        } else {
            insertedBy = device.getInsertedBy();
        }

    }

    @Override
    public String toString() {
        // Only non-null parts are printed. The device appears by id alone, not through its own
        // toString.
        final StringBuilder builder = new StringBuilder();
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
