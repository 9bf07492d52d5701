package com.dalvavio.mobilecontrol.server.commons.interceptors;

import com.dalvavio.mobilecontrol.server.commons.errorhandling.ExceptionHandler;

import java.io.Serializable;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.jboss.logging.Logger;

/**
 * catches dao calls and unifies the exception throwing
 */
public class DaoExceptionInterceptor implements Serializable {
    private static final long serialVersionUID = -6980747874399855013L;

    /**
     * intercepts method calls and passes runtime exceptions to the dao exception handling
     *
     * @param ic an instance of InvocationContext used in piping through the
     *           interceptor chain.
     * @return the returnvalue of the method in innerMethod
     * @throws Exception thrown exceptions of the method in innerMethod
     */
    @AroundInvoke
    protected Object handleGatewayException(final InvocationContext ic)
            throws Exception {

        try {
            return ic.proceed();
        } catch (RuntimeException e) {
            throw ExceptionHandler.handleDaoExceptions(e, Logger.getLogger(ic.getTarget().getClass()), ic.getTarget().getClass().getSimpleName(), ic.getMethod().getName(), ic.getParameters());
        }
    }
}
