package com.dalvavio.mobilecontrol.server.commons.exception;

import javax.ejb.ApplicationException;
import javax.ws.rs.core.Response;

/**
 * Unchecked variant of {@link ClientApiOperationException}: carries the response to be returned to the client.
 */
@ApplicationException(rollback = true)
public class ClientApiOperationRuntimeException extends RuntimeException implements ClientApiException {

    private static final long serialVersionUID = 1L;

    private final transient Response response;

    public ClientApiOperationRuntimeException(String msg, Throwable cause, Response response) {
        super(msg, cause);
        this.response = response;
    }

    @Override
    public Response getResponse() {
        return response;
    }
}
