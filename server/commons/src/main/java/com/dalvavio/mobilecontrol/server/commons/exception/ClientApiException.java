package com.dalvavio.mobilecontrol.server.commons.exception;

import javax.ws.rs.core.Response;

/**
 * The client API layer can return exceptions that give some hints regarding the HTTP status code that needs to be returned
 * to the client.
 */
public interface ClientApiException {

    /**
     * Get the response that should be returned from the error.
     * 
     * @return The response
     */
    public Response getResponse();
    
}
