package com.dalvavio.mobilecontrol.server.commons.exception;

import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Utility class for Exceptions
 *
 */
public abstract class ExceptionUtilities {

    private ExceptionUtilities() {
    }

    /**
     * 
     * @param e the Exception
     * @param errorMessage the message to be logged
     * @param logger
     * @return a WebApplicationException with status 404
     */
    public static WebApplicationException handleObjectNotFoundExceptionForWebservices(ObjectNotFoundException e, String errorMessage, Logger logger) {
        logger.error(errorMessage);
        // Returned rather than thrown, so the caller must throw it. Only errorMessage is logged,
        // not the exception's own text.
        return new WebApplicationException(Response.Status.NOT_FOUND.getStatusCode()); // NOSONAR
    }

}
