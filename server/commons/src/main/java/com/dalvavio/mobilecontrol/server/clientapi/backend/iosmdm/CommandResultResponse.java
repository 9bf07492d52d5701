/*
 * Read-only outcome of handling a device's command result, fixed at construction because there are
 * no setters. Each of the three constructors picks a mode: a next command to send, or a final
 * status with an optional skip flag.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.iosmdm;

import javax.ws.rs.core.Response.Status;

public class CommandResultResponse {

    private String nextCommand;

    private Status status;

    private Boolean hasMoreCommands;

    private Boolean skipCalculateTransitionResult;

    /**
     * Implies more commands with status OK, so hasMoreCommands is true.
     */
    public CommandResultResponse(final String nextCommand) {
        this.nextCommand = nextCommand;
        this.hasMoreCommands = true;
        this.skipCalculateTransitionResult = false;
        this.status = Status.OK;
    }

    /**
     * nextCommand stays null, and both flags are set, so getHasMoreCommands and
     * getSkipCalculateTransitionResult never return null from any constructor.
     */
    public CommandResultResponse(final Status status) {
        this.status = status;
        this.hasMoreCommands = false;
        this.skipCalculateTransitionResult = false;
    }

    public CommandResultResponse(final Status status, final boolean skipCalculateTransitionResult) {
        this.status = status;
        this.hasMoreCommands = false;
        this.skipCalculateTransitionResult = skipCalculateTransitionResult;
    }

    public String getNextCommand() {
        return nextCommand;
    }

    public Status getStatus() {
        return status;
    }

    public Boolean getHasMoreCommands() {
        return hasMoreCommands;
    }

    public Boolean getSkipCalculateTransitionResult() {
        return skipCalculateTransitionResult;
    }

}
