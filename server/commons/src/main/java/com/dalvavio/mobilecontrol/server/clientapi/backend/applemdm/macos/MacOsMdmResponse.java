package com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.macos;

import javax.ws.rs.core.Response;

/**
 * Answer to one macOS MDM request and whether it ends the device's sync session. Only a final
 * answer (no further command sent) lets the handlers update last-seen data.
 */
public class MacOsMdmResponse {

    private final Response response;

    private final boolean finalResponse;

    /**
     * No further command: an empty 200 answer that ends the session.
     */
    public MacOsMdmResponse() {
        this(true);
    }

    /**
     * An empty 200 answer; not final when the device only postponed the command (NotNow).
     */
    public MacOsMdmResponse(boolean finalResponse) {
        this(Response.ok().build(), finalResponse);
    }

    /**
     * An answer carrying the next command for the device.
     */
    public MacOsMdmResponse(Response response) {
        this(response, false);
    }

    private MacOsMdmResponse(Response response, boolean finalResponse) {
        this.response = response;
        this.finalResponse = finalResponse;
    }

    public Response getResponse() {
        return response;
    }

    public boolean isFinalResponse() {
        return finalResponse;
    }
}
