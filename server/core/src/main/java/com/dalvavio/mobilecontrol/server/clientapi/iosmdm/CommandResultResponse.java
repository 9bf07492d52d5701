/*
 * Result of handling one device command reply. The String constructor means another command is
 * queued and gives status OK. The status-only constructors mean the exchange ends, with an
 * optional flag to skip transition result calculation. Both Boolean fields are set by every
 * constructor, while nextCommand stays null in the status-only forms.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import javax.ws.rs.core.Response;

public class CommandResultResponse {
    private String            nextCommand;
    private Response.Status   status;

    private Boolean           hasMoreCommands;

    private Boolean           skipCalculateTransitionResult;

    public CommandResultResponse(String nextCommand) {
        this.nextCommand = nextCommand;
        // A pending next command always implies OK status and more commands to come.
        this.hasMoreCommands = true;
        this.skipCalculateTransitionResult = false;
        this.status = Response.Status.OK;
    }

    /**
     * Leaves nextCommand null, so callers should read getNextCommand only when getHasMoreCommands
     * is true.
     */
    public CommandResultResponse(Response.Status status) {
        this.status = status;
        this.hasMoreCommands = false;
        this.skipCalculateTransitionResult = false;
    }

    public CommandResultResponse(Response.Status status, boolean skipCalculateTransitionResult) {
        this.status = status;
        this.hasMoreCommands = false;
        this.skipCalculateTransitionResult = skipCalculateTransitionResult;
    }

    public String getNextCommand() {
        return nextCommand;
    }

    public Response.Status getStatus() {
        return status;
    }

    public Boolean getHasMoreCommands() {
        return hasMoreCommands;
    }

    public Boolean getSkipCalculateTransitionResult() {
        return skipCalculateTransitionResult;
    }
}
