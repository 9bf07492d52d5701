package com.dalvavio.mobilecontrol.server.albp;

/**
 * Outcome of a request to clear the activation lock of a device.
 */
public enum ALBPServiceResult {
    successful, badRequest, notFoundOrEscrowKeyInvalid, serverError, apnsCertExpired, apnsCertRevoked, connectionFailed
}
