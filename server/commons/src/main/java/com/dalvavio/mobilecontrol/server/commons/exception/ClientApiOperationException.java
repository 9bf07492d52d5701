package com.dalvavio.mobilecontrol.server.commons.exception;

import javax.ejb.ApplicationException;
import javax.ws.rs.core.Response;

/**
 * Exceptions that should be directly returned to a caller from the Client API layer should implement
 * this interface.
 *
 */
@ApplicationException(rollback = true)
public class ClientApiOperationException extends Exception implements ClientApiException {
   
    private static final long serialVersionUID = 4197990052728768436L;
    /**
     * Returned unchanged by getResponse. With rollback = true, the EJB container rolls back the
     * transaction and hands this exception to the caller unwrapped.
     */
    private final Response response;

    public ClientApiOperationException(String msg, Throwable cause, Response response) {
        super(msg, cause);
        this.response = response;
    }

    public ClientApiOperationException(String msg, Response response) {
        super(msg);
        this.response = response;
    }

    @Override
    public Response getResponse() {
        return response;
    }
   
}
