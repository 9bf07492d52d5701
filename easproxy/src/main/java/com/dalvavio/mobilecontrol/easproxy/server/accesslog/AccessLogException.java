/*
 * Checked exception for access log failures, such as a commit that cannot write the log file.
 * JsonAccessLog wraps the underlying I/O or serialization error as its cause.
 */
package com.dalvavio.mobilecontrol.easproxy.server.accesslog;

/**
 * Exception raised if access log operations cause a failure.
 */
public class AccessLogException extends Exception {
    private static final long serialVersionUID = 9212050733931119782L;

    public AccessLogException() {
        super();
    }

    public AccessLogException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public AccessLogException(final String message) {
        super(message);
    }

    public AccessLogException(final Throwable cause) {
        super(cause);
    }
}
