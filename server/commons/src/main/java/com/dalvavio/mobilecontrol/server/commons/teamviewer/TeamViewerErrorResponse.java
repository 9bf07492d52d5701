package com.dalvavio.mobilecontrol.server.commons.teamviewer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Error body of the TeamViewer API ("error", "error_description", "error_code"). The OAuth error key is mapped to a
 * {@link TeamViewerErrorCause}: "invalid_token" (expired access token) to TOKEN_EXPIRED, "invalid_grant" (refresh
 * token no longer valid) to TOKEN_REVOKED, "invalid_client" to UNKNOWN_CLIENT_ID; a key naming a cause directly
 * (e.g. "token_revoked") maps to that cause, anything else to UNKNOWN.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamViewerErrorResponse {

    private TeamViewerErrorCause error = TeamViewerErrorCause.UNKNOWN;

    @JsonProperty("error_description")
    private String errorDescription;

    @JsonProperty("error_code")
    private Integer errorCode;

    public TeamViewerErrorCause getError() {
        return error;
    }

    @JsonProperty("error")
    public void setErrorKey(String errorKey) {
        this.error = toCause(errorKey);
    }

    static TeamViewerErrorCause toCause(String errorKey) {
        if (errorKey == null) {
            return TeamViewerErrorCause.UNKNOWN;
        }
        switch (errorKey.trim().toLowerCase()) {
            case "invalid_token":
                return TeamViewerErrorCause.TOKEN_EXPIRED;
            case "invalid_grant":
                return TeamViewerErrorCause.TOKEN_REVOKED;
            case "invalid_client":
                return TeamViewerErrorCause.UNKNOWN_CLIENT_ID;
            default:
                for (TeamViewerErrorCause cause : TeamViewerErrorCause.values()) {
                    if (cause.name().equalsIgnoreCase(errorKey.trim())) {
                        return cause;
                    }
                }
                return TeamViewerErrorCause.UNKNOWN;
        }
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }
}
