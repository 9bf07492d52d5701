package com.dalvavio.mobilecontrol.server.commons.useractivityverification;

import java.util.List;

import javax.enterprise.context.ApplicationScoped;

/**
 * Stand-in for the central server's user activity verification (user attestation) service, which is not part of
 * an on-premises server: the client API serves user attestations only on the central backend, and every call here
 * is refused.
 */
@ApplicationScoped
public class UserActivityVerificationService {

    private static final String NOT_AVAILABLE = "user activity verification is served by the central backend only";

    public List<UserActivityVerificationEntity> getActiveUserActivityVerifications(String cloudUserId)
            throws UserActivityVerificationServiceException {
        throw new UserActivityVerificationServiceException(NOT_AVAILABLE);
    }

    public UserActivityVerificationEntity getUserActivityVerification(String attestationId)
            throws UserActivityVerificationServiceException {
        throw new UserActivityVerificationServiceException(NOT_AVAILABLE);
    }

    public boolean processUserActivityVerificationResult(String cloudUserId, String attestationId, Long deviceId,
                                                         String result) throws UserActivityVerificationServiceException {
        throw new UserActivityVerificationServiceException(NOT_AVAILABLE);
    }
}
