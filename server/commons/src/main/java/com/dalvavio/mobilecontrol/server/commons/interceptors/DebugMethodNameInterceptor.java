package com.dalvavio.mobilecontrol.server.commons.interceptors;

import java.io.Serializable;
import java.lang.reflect.Method;

import javax.interceptor.AroundInvoke;
import javax.interceptor.AroundTimeout;
import javax.interceptor.InvocationContext;

import org.jboss.logging.Logger;

/**
 * debug method name interceptor
 */
public class DebugMethodNameInterceptor implements Serializable {
    private static final long serialVersionUID = -6026199491675529218L;

    /**
     * pattern for custom logging called inside of an ejb to intercept
     * method calls and timeouts
     *
     * @param ic an instance of InvocationContext used in piping through the interceptor chain.
     * @return the returnvalue of the method in innerMethod
     * @throws Exception thrown exceptions of the method in innerMethod
     */
    @AroundTimeout
    @AroundInvoke
    protected Object protocolInvocationOfMethod(final InvocationContext ic) throws Exception {

        final Logger logger = Logger.getLogger(ic.getTarget().getClass());

        if (logger.isDebugEnabled()) {
            debugLogOfInvocation(ic, logger);
        }

        return ic.proceed();
    }

    /**
     * formating of debug logger
     *
     * @param ic     an instance of InvocationContext used in piping through the interceptor chain.
     * @param logger logger instance
     */
    void debugLogOfInvocation(final InvocationContext ic, final Logger logger) {
        final Method method = ic.getMethod();

        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(method.getName());
        stringBuilder.append("(");
        for (final Class<?> paramClass : method.getParameterTypes()) {
            stringBuilder.append(paramClass.getSimpleName()).append(",");
        }

        if (method.getParameterTypes().length > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }

        stringBuilder.append(")");

        logger.debug(stringBuilder.toString());
    }
}
