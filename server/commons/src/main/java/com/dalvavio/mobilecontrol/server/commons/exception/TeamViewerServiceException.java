package com.dalvavio.mobilecontrol.server.commons.exception;

import com.dalvavio.mobilecontrol.server.commons.teamviewer.TeamViewerErrorCause;

/**
 * Thrown if a request to the TeamViewer API failed; the error cause tells the caller how to react.
 */
public class TeamViewerServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final TeamViewerErrorCause errorCause;

    public TeamViewerServiceException(TeamViewerErrorCause errorCause) {
        super(String.valueOf(errorCause));
        this.errorCause = errorCause;
    }

    public TeamViewerServiceException(TeamViewerErrorCause errorCause, Throwable cause) {
        super(String.valueOf(errorCause), cause);
        this.errorCause = errorCause;
    }

    public TeamViewerErrorCause getErrorCause() {
        return errorCause;
    }
}
