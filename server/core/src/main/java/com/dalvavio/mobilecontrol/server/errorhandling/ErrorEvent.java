/*
 * Holds one error report in nine final fields that the constructor sets and the getters return as
 * they are. toString builds a header line, then the message on the next line, then the exception's
 * stack trace when there is an exception. None of the fields is checked, so any of them may be
 * null.
 */
package com.dalvavio.mobilecontrol.server.errorhandling;

import com.dalvavio.mobilecontrol.server.device.Device;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Date;

/**
 * An error that occurred in a service, fired as a CDI event. The {@link ErrorHandler} collects the
 * events by category and severity; {@link #toString()} is the text put into the error mail.
 */
public class ErrorEvent implements Serializable {
    private static final long serialVersionUID = -5263001749386622108L;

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
    private final Device device;
    private final Severity severity;
    private final String message;
    private final ErrorCategory errorCategory;
    private final String errorId;

    /**
     * Stores the given references without copies or null checks. The Date and the Device stay
     * shared with the caller, so later changes to them show up in the getters and in toString.
     */
    public ErrorEvent(Throwable exception, Date date, String customerName, String userName, Device device,
        Severity severity, String message, ErrorCategory errorCategory, String errorId) {
        this.exception = exception;
        this.date = date;
        this.customerName = customerName;
        this.userName = userName;
        this.device = device;
        this.severity = severity;
        this.message = message;
        this.errorCategory = errorCategory;
        this.errorId = errorId;
    }

    public Throwable getException() {
        return exception;
    }

    public Date getDate() {
        return date;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getUserName() {
        return userName;
    }

    public Device getDevice() {
        return device;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }

    public ErrorCategory getErrorCategory() {
        return errorCategory;
    }

    public String getErrorId() {
        return errorId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Null values print as "null". For example, id "e1", severity HIGH, category JPA, customer
        // "c1" and no user give "[id=e1] <date> HIGH JPA customer: c1, user: null".
        sb.append("[id=").append(errorId).append("] ").append(date).append(' ').append(severity).append(' ')
            .append(errorCategory).append(" customer: ").append(customerName).append(", user: ").append(userName);
        // With no device, the ", device:" part is left out entirely.
        if (device != null) {
            sb.append(", device: ").append(device.getDeviceId());
        }
        sb.append(System.lineSeparator()).append(message);
        if (exception != null) {
            // printStackTrace also writes the chained causes, so the text can run to many lines.
            StringWriter stackTrace = new StringWriter();
            exception.printStackTrace(new PrintWriter(stackTrace));
            sb.append(System.lineSeparator()).append(stackTrace);
        }
        return sb.toString();
    }
}
