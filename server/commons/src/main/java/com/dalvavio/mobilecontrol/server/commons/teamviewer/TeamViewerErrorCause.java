package com.dalvavio.mobilecontrol.server.commons.teamviewer;

/**
 * Why a request to the TeamViewer API failed; UNKNOWN when the reply names no known cause.
 */
public enum TeamViewerErrorCause {
    UNKNOWN,
    UNKNOWN_CLIENT_ID,
    TOKEN_EXPIRED,
    TOKEN_REVOKED,
    RESPONSE_NOT_PARSEABLE;

    /**
     * Message key of the localized cause, e.g. "user_settings_teamViewer_error_cause_token_expired".
     */
    public String getMessageKey() {
        return "user_settings_teamViewer_error_cause_" + name().toLowerCase();
    }
}
