package com.dalvavio.mobilecontrol.server.interceptors;

import com.dalvavio.mobilecontrol.server.monitoring.CallEvent;
import com.dalvavio.mobilecontrol.server.monitoring.MonitorSink;

import java.io.Serializable;
import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.AroundTimeout;
import javax.interceptor.InvocationContext;
import javax.ws.rs.Path;

import org.jboss.logging.Logger;

/**
 * Debug information for calls, which implement methods with the
 * {@link Path} annotation implied.<br>
 * The debug information includes the method name with the parameter types
 * and the path that was defined as target over the
 * {@link Path} annotation.
 *
 */
public class DebugMethodCallInterceptor implements Serializable
{

    /** serial */
    private static final long serialVersionUID = 1976843541131919200L;

    /** {@link Logger} for the invocation */
    private Logger logger;

    /**
     * Injected sink that receives one timing event per intercepted call, whether the call returns
     * normally or throws.
     */
    @Inject
    private MonitorSink monitoring;

    /**
     * Debug the invoked method in the form
     * {@code #methodname(paramtype)} or
     * {@code #methodname(paramtype) - URL-Path[url-path]} if {@link Path} is defined.
     *
     * @param ic the invocation context
     * @return the result of the invoked method
     * @throws Exception if the invoked method throws
     */
    @AroundTimeout
    @AroundInvoke
    protected Object protocolInvocationOfMethod(final InvocationContext ic) throws Exception
    {
        // store start time for monitoring
        long start = System.currentTimeMillis();

        // create a new logger, which is responsible for the implementation class
        this.logger = Logger.getLogger(ic.getTarget().getClass());

        // only write information to log if enabled
        if (this.logger.isTraceEnabled())
        {
            // get the method from the given invocation
            Method method = ic.getMethod();

            // build up the message to write to the log
            StringBuilder stringBuilder = new StringBuilder();

            // The message starts with the method name and the simple names of its parameter types,
            // e.g. a method find taking a String and an int gives "find(String,int)".
            stringBuilder.append(method.getName());
            stringBuilder.append("(");

            // iterate over the parameters
            for (Class<?> paramClass : method.getParameterTypes())
            {
                // add the simple name of the class
                stringBuilder.append(paramClass.getSimpleName());
                stringBuilder.append(",");
            }
            // only remove the last comma if there were parameters
            if (method.getParameterTypes().length > 0)
            {
                // Removes the comma left after the last type. The guard matters: with no
                // parameters this would delete the opening parenthesis instead.
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            stringBuilder.append(")");

            // get the path, not inherited from declared interfaces
            Path pathAnnotationMethod = method.getAnnotation(Path.class);
            // Only the method's own Path annotation counts. If the method has none, no URL part is
            // added even when the class declares one.
            if (pathAnnotationMethod != null)
            {
                // initialise local variable
                String path = "";

                // get the resource path and concatenate the wanted url form of the request
                Path pathAnnotationClass = ic.getTarget().getClass().getAnnotation(Path.class);
                // A class path of "" or "/" is skipped so the method path is not preceded by a
                // lone slash. For example, "/users" and "/{id}" give "/users/{id}", while "/" and
                // "/{id}" give "/{id}".
                if (pathAnnotationClass != null && pathAnnotationClass.value().length() > 0
                    && !pathAnnotationClass.value().equals("/"))
                {
                    path = path.concat(pathAnnotationClass.value());
                }
                path = path.concat(pathAnnotationMethod.value());

                // only add path to message, if it could be determined
                stringBuilder.append(String.format(" - URL-Path[%s]", path));
            }

            // EJB-methods get logged with the trace level
            this.logger.trace(stringBuilder.toString());
        }

        // The timing is recorded in finally, so failing calls are measured too and the exception
        // still reaches the caller.
        try
        {
            // invoke the bean method
            return ic.proceed();
        }
        finally
        {
            // only record the call if monitoring is active
            if (this.monitoring.isActive())
            {
                // The duration is wall-clock milliseconds. The name is built from Class.toString,
                // so a call to bar on Foo is recorded as "class ...Foo#bar".
                long duration = System.currentTimeMillis() - start;
                monitoring.addCall(new CallEvent(ic.getTarget().getClass() + "#" + ic.getMethod().getName(), duration));
            }
        }
    }
}
