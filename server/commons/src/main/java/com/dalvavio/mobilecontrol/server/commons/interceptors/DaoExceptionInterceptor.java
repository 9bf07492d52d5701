package com.dalvavio.mobilecontrol.server.commons.interceptors;

import com.dalvavio.mobilecontrol.server.commons.errorhandling.ExceptionHandler;

import java.io.Serializable;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.jboss.logging.Logger;

/**
 * Interceptor for persistence.
 * Hands runtime exceptions of the intercepted method to the exception handler for DAO exceptions.
 */
public class DaoExceptionInterceptor implements Serializable {
    /** Serial UID - Identifier. */
    private static final long serialVersionUID = -6980747874399855013L;

    /**
     * Executes the intercepted method with a caught exception and chooses how to handle the exception.
     *
     * @param ic
     *        - Context of the intercepted method.
     * @return result of the intercepted method.
     * @throws Exception
     *         - Exception thrown by the proceeded method.
     */
    @AroundInvoke
    protected Object handleGatewayException(InvocationContext ic) throws Exception {

        // Only RuntimeExceptions go to the handler. Checked exceptions from the target propagate
        // unchanged.
        try {
            return ic.proceed();
        } catch (RuntimeException e) {
            // The logger is named after the intercepted class, so entries appear under that class.
            final Logger LOGGER = Logger.getLogger(ic.getTarget().getClass());

            // The exception returned by the handler is thrown in place of the original.
            throw ExceptionHandler.handleDaoExceptions(e, LOGGER,
                    ic.getTarget().getClass().getSimpleName(), ic.getMethod().getName(), ic.getParameters());
        }
    }

}
