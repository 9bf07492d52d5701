/*
 * Checked exception for a failed certificate import. It carries only an optional message and
 * cause, and has no rollback annotation.
 */
package com.dalvavio.mobilecontrol.server.exception;

/**
 * Thrown from an EJB method, it reaches the caller as an application exception without the
 * transaction being marked for rollback.
 */
public class CertificateImportException extends Exception {
    private static final long serialVersionUID = 6481061910047725558L;

    public CertificateImportException() {
        super();
    }

    public CertificateImportException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateImportException(String message) {
        super(message);
    }

    public CertificateImportException(Throwable cause) {
        super(cause);
    }

}
