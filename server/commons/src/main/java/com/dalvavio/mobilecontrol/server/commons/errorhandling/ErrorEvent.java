/*
 * Immutable description of one error, fired as a CDI event by ExceptionHandler with a random error
 * id. The constructor keeps only the device id, not the Device, and toString renders the whole
 * event as a mail body: a header line, the message, then the stack trace when an exception is
 * present.
 */
package com.dalvavio.mobilecontrol.server.commons.errorhandling;

import com.dalvavio.mobilecontrol.server.commons.device.Device;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Date;

/**
 * An error that occurred in a commons service, fired as a CDI event; {@link #toString()} is the text for
 * an error mail.
 */
public class ErrorEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ExceptionHandler uses LOW for not-found cases, MEDIUM for duplicates and concurrent changes,
     * and HIGH for database and unhandled errors.
     */
    public enum Severity {
        LOW, MEDIUM, HIGH
    }

    public enum ErrorCategory {
        APNS, GCM, JPA, LDAP, MPNS, OTHER, VPP, WNS, LOGIN_ERROR_ADMINUI, LOGIN_ERROR_SSP, COMPLIANCE_CHECK, LICENSE
    }

    private final Throwable exception;
    private final Date date;
    private final String customerName;
    private final String userName;
    private final Long deviceId;
    private final Severity severity;
    private final String message;
    private final ErrorCategory errorCategory;
    private final String errorId;

    public ErrorEvent(Throwable exception, Date date, String customerName, String userName, Device device,
        Severity severity, String message, ErrorCategory errorCategory, String errorId) {
        this.exception = exception;
        this.date = date;
        this.customerName = customerName;
        this.userName = userName;
        // A null device leaves deviceId null, and toString then omits the device part.
        this.deviceId = device != null ? device.getDeviceId() : null;
        this.severity = severity;
        this.message = message;
        this.errorCategory = errorCategory;
        this.errorId = errorId;
    }

    public Severity getSeverity() {
        return severity;
    }

    public ErrorCategory getErrorCategory() {
        return errorCategory;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Header example: [id=e1] <date> MEDIUM JPA customer: -, user: -, followed by , device: 7
        // when a device id is present.
        sb.append("[id=").append(errorId).append("] ").append(date).append(' ').append(severity).append(' ')
            .append(errorCategory).append(" customer: ").append(customerName).append(", user: ").append(userName);
        if (deviceId != null) {
            sb.append(", device: ").append(deviceId);
        }
        sb.append(System.lineSeparator()).append(message);
        if (exception != null) {
            StringWriter stackTrace = new StringWriter();
            // printStackTrace writes the full trace, causes included, and it follows the message
            // on its own lines.
            exception.printStackTrace(new PrintWriter(stackTrace));
            sb.append(System.lineSeparator()).append(stackTrace);
        }
        return sb.toString();
    }
}
