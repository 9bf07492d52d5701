package com.dalvavio.mobilecontrol.server.commons.appledep;

/**
 * Outcome of a DEP authentication: the session token ("invalid" when none was granted), whether
 * the terms of use must be accepted first, and whether the server token has expired.
 */
public class AuthDTO {

    private static final String INVALID = "invalid";

    private final String sessionToken;

    private final boolean hasToAcceptTerms;

    private final boolean expired;

    public AuthDTO(String sessionToken, boolean hasToAcceptTerms, boolean expired) {
        this.sessionToken = sessionToken;
        this.hasToAcceptTerms = hasToAcceptTerms;
        this.expired = expired;
    }

    public static AuthDTO buildInvalidAuthDTO() {
        return new AuthDTO(INVALID, false, false);
    }

    public static AuthDTO buildExpiredAuthDTO() {
        return new AuthDTO(INVALID, false, true);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public boolean isHasToAcceptTerms() {
        return hasToAcceptTerms;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isValid() {
        return !expired && sessionToken != null && !INVALID.equals(sessionToken);
    }
}
