package com.dalvavio.mobilecontrol.server.commons.login;

/**
 * Looks up the cloud user and customer data held for one session id.
 */
public interface CloudSessionService {
    /**
     * Returns a {@link CloudSessionInformation} for the provided {@code uniqueSessionId}.
     *
     * @param uniqueSessionId the unique session id to get the {@link CloudSessionInformation} for
     * @return the {@link CloudSessionInformation} for the provided unique session id
     */
    CloudSessionInformation getCloudSessionInformation(String uniqueSessionId);

}
