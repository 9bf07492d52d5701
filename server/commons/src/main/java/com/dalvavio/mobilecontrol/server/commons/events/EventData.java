/*
 * Holds one server event: its type, severity, report time, customer, optional device and a
 * parameter map. Every field except the device is fixed at construction. The device can be set
 * later through setDevice.
 */
package com.dalvavio.mobilecontrol.server.commons.events;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * An event of the server (expiry, enrollment, task result, threat, ...), fired as a CDI event; see
 * {@link EventGenerator}.
 */
public class EventData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not final, unlike the other fields, so the device can be attached after construction.
     */
    private Device device;

    private final Customer customer;

    private final EventType type;

    /**
     * Never null after construction. A map passed in is kept as the same instance rather than
     * copied, so the caller and this object share later changes to it.
     */
    private final Map<EventParameter, Object> parameters;

    private final EventSeverity severity;

    /** ISO-8601 time with offset. */
    private final String reportedAt;

    public EventData(Device device, Customer customer, EventType type, Map<EventParameter, Object> parameters,
        EventSeverity severity, String reportedAt) {
        this.device = device;
        this.customer = customer;
        this.type = type;
        // A null argument becomes an empty EnumMap, so callers can add to getParameters() without
        // a null check.
        this.parameters = parameters != null ? parameters : new EnumMap<>(EventParameter.class);
        this.severity = severity;
        this.reportedAt = reportedAt;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Customer getCustomer() {
        return customer;
    }

    public EventType getType() {
        return type;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<EventParameter, Object> getParameters() {
        return parameters;
    }

    public EventSeverity getSeverity() {
        return severity;
    }

    public String getReportedAt() {
        return reportedAt;
    }

    @Override
    public String toString() {
        // Prints only the customer and device ids, and prints null for either when it is absent,
        // so logging is safe without a device.
        return "EventData [type=" + type + ", severity=" + severity + ", reportedAt=" + reportedAt + ", customerId="
            + (customer != null ? customer.getCustomerId() : null) + ", deviceId="
            + (device != null ? device.getDeviceId() : null) + ", parameters=" + parameters + "]";
    }
}
