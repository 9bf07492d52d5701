package com.dalvavio.mobilecontrol.server.interceptors;

import com.dalvavio.mobilecontrol.server.errorhandling.ExceptionHandler;

import java.io.Serializable;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.jboss.logging.Logger;

/**
 * Passes the runtime exceptions of the intercepted service methods to {@link ExceptionHandler} and throws
 * the exception it returns. Checked exceptions pass unchanged.
 */
public class ServiceExceptionInterceptor implements Serializable {

    private static final long serialVersionUID = -4706120846418843950L;

    @AroundInvoke
    protected Object handleServiceException(InvocationContext ic) throws Exception {
        try {
            return ic.proceed();
        } catch (RuntimeException e) {
            throw ExceptionHandler.handleServiceExceptions(e, Logger.getLogger(ic.getTarget().getClass()),
                ic.getTarget().getClass().getSimpleName(), ic.getMethod().getName(), ic.getParameters());
        }
    }
}
