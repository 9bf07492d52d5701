/*
 * Holds one compliance-change record, with its customer and device folded into two small nested
 * objects, and renders it as a single JSON text. The constructor takes flat values and builds the
 * nested SiemCustomer and SiemDevice; every field is final, so an entry never changes after it is
 * created. toJsonString hands the whole entry to one shared Jackson ObjectMapper, which finds the
 * values to write through the public getters. The getter names therefore decide the JSON keys:
 * timestamp, severity, customer, device, type and info.
 */
package com.dalvavio.mobilecontrol.server.compliance.complianceevent;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;

import org.jboss.logging.Logger;

/**
 * One line of the SIEM log: a compliance change of a device, written as JSON with the customer
 * and the device as nested objects.
 */
public class SiemLogEntry {

    private static final Logger LOGGER = Logger.getLogger(SiemLogEntry.class);

    /**
     * One mapper serves every entry. A Jackson mapper may be shared across threads once
     * configured, and this one is never reconfigured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final long timestamp;
    private final String severity;
    private final SiemCustomer customer;
    private final SiemDevice device;
    private final String type;
    private final String info;

    public SiemLogEntry(long timestamp, String severity, Long customerId, String customerName, Long deviceId,
        String deviceName, String deviceOs, String type, String info) {
        this.timestamp = timestamp;
        this.severity = severity;
        // The nested objects are built even when the id and name are null, so the JSON always has
        // a customer and a device object, with null members inside.
        this.customer = new SiemCustomer(customerId, customerName);
        this.device = new SiemDevice(deviceId, deviceName, deviceOs);
        this.type = type;
        this.info = info;
    }

    /**
     * Never throws: a failure is logged and what was written so far is returned.
     */
    public String toJsonString() {
        StringWriter sw = new StringWriter();
        try {
            OBJECT_MAPPER.writeValue(sw, this);
        } catch (Exception e) {
            LOGGER.error("could not write json string for SIEM log", e);
        }
        return sw.toString();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSeverity() {
        return severity;
    }

    public SiemCustomer getCustomer() {
        return customer;
    }

    public SiemDevice getDevice() {
        return device;
    }

    public String getType() {
        return type;
    }

    public String getInfo() {
        return info;
    }

    public static class SiemCustomer {
        private final Long id;
        private final String name;

        SiemCustomer(Long id, String name) {
            this.id = id;
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public static class SiemDevice {
        private final Long id;
        private final String name;
        private final String os;

        SiemDevice(Long id, String name, String os) {
            this.id = id;
            this.name = name;
            this.os = os;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getOs() {
            return os;
        }
    }
}
