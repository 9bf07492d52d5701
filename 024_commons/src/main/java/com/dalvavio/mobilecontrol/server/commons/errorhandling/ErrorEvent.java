package com.dalvavio.mobilecontrol.server.commons.errorhandling;

import com.dalvavio.mobilecontrol.server.commons.device.Device;

import java.util.Date;

/**
 * An error of this generation's services, fired as a CDI event. It is an
 * {@link com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent}, so the error handler collects it with the
 * others; the device is kept here since it is an entity of this generation.
 */
public class ErrorEvent extends com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent {

    private static final long serialVersionUID = 1L;

    private final Long deviceId;

    public ErrorEvent(Throwable exception, Date date, String customerName, String userName, Device device,
        Severity severity, String message, ErrorCategory errorCategory, String errorId) {
        super(exception, date, customerName, userName, null, severity, message, errorCategory, errorId);
        this.deviceId = device != null ? device.getDeviceId() : null;
    }

    @Override
    public String toString() {
        return deviceId == null ? super.toString() : "device id " + deviceId + ": " + super.toString();
    }
}
