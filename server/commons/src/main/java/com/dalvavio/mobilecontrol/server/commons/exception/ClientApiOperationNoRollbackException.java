/*
 * Carries a JAX-RS Response inside a checked exception that the EJB container passes to the caller
 * as is and, because rollback is false, without marking the transaction for rollback.
 * SynchronousRetryHandler catches it together with ClientApiOperationException and may send the
 * stored response to the client.
 */
package com.dalvavio.mobilecontrol.server.commons.exception;

import javax.ejb.ApplicationException;
import javax.ws.rs.core.Response;

/**
 * @see com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException
 * 
 * ClientApi-Exceptions that are annotated with rollback=false
 *
 */
@ApplicationException(rollback = false)
public class ClientApiOperationNoRollbackException extends Exception implements ClientApiException {

    private static final long serialVersionUID = 4197990052728768436L;
    /**
     * Set once at construction; getResponse hands back this same Response object, including null
     * if null was passed.
     */
    private final Response response;

    public ClientApiOperationNoRollbackException(String msg,
                                                 Throwable cause,
                                                 Response response) {
        super(msg, cause);
        this.response = response;
    }

    public ClientApiOperationNoRollbackException(String msg, Response response) {
        super(msg);
        this.response = response;
    }

    @Override
    public Response getResponse() {
        return response;
    }

}
