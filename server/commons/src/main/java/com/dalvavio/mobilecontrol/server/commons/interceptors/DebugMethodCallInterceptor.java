package com.dalvavio.mobilecontrol.server.commons.interceptors;

import java.io.Serializable;
import java.lang.reflect.Method;

import javax.interceptor.AroundInvoke;
import javax.interceptor.AroundTimeout;
import javax.interceptor.InvocationContext;
import javax.ws.rs.Path;

import org.jboss.logging.Logger;

/**
 * debug method invocation interceptor
 */
public class DebugMethodCallInterceptor implements Serializable {
    private static final long serialVersionUID = 1976843541131919200L;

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

        if (logger.isTraceEnabled()) {
            traceLogOfInvocation(ic, logger);
        }

        return ic.proceed();
    }

    /**
     * formating of trace logger
     * <p>
     * info is gathered from annotations on methods
     *
     * @param ic     an instance of InvocationContext used in piping through the interceptor chain.
     * @param logger logger instance
     */
    void traceLogOfInvocation(final InvocationContext ic, final Logger logger) {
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

        final Path pathAnnotationMethod = method.getAnnotation(Path.class);
        if (pathAnnotationMethod != null) {

            String path = "";

            final Path pathAnnotationClass = ic.getTarget().getClass().getAnnotation(Path.class);
            if (pathAnnotationClass != null && pathAnnotationClass.value().length() > 0 && !"/".equals(pathAnnotationClass.value())) {
                path = path.concat(pathAnnotationClass.value());
            }
            path = path.concat(pathAnnotationMethod.value());

            stringBuilder.append(String.format(" - URL-Path[%s]", path));
        }

        logger.trace(stringBuilder.toString());
    }
}
