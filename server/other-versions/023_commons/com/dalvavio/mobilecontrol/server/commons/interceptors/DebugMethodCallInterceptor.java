/*
 * Writes a trace line for each intercepted method, naming the method and its parameter types, and
 * adds the combined JAX-RS path when the method carries a Path annotation. It then proceeds with
 * the call. Because it also handles AroundTimeout, timer callbacks are logged the same way. With
 * trace logging off, it only proceeds.
 */
package com.dalvavio.mobilecontrol.server.commons.interceptors;

import java.io.Serializable;
import java.lang.reflect.Method;

import javax.interceptor.AroundInvoke;
import javax.interceptor.AroundTimeout;
import javax.interceptor.InvocationContext;

import org.jboss.logging.Logger;

public class DebugMethodCallInterceptor implements Serializable {

    private static final long serialVersionUID = 1976843541131919200L;

    @AroundTimeout
    @AroundInvoke
    protected Object protocolInvocationOfMethod(InvocationContext ic) throws Exception {

        Logger logger = Logger.getLogger(ic.getTarget().getClass());

        if (logger.isTraceEnabled()) {
            Method method = ic.getMethod();

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(method.getName());
            stringBuilder.append("(");

            // Produces, for example, find(Long,String); the trailing comma is removed only when
            // there was a parameter, so a method with no arguments gives find().
            for (Class<?> paramClass : method.getParameterTypes()) {

                stringBuilder.append(paramClass.getSimpleName());
                stringBuilder.append(",");

            }

            // remove last comma
            if (method.getParameterTypes().length > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }

            stringBuilder.append(")");

            // Check for URL-Paths
            javax.ws.rs.Path pathAnnotationMethod =
                    method.getAnnotation(javax.ws.rs.Path.class);
            if (pathAnnotationMethod != null) {
                String path = "";

                javax.ws.rs.Path pathAnnotationClass =
                        ic.getTarget().getClass().getAnnotation(javax.ws.rs.Path.class);
                // A class path that is empty or only a slash is left out; for example, class path
                // /devices and method path /{id} give URL-Path[/devices/{id}].
                if ((pathAnnotationClass != null) && (pathAnnotationClass.value().length() > 0) &&
                        !"/".equals(pathAnnotationClass.value())) {
                    path = path.concat(pathAnnotationClass.value());
                }
                path = path.concat(pathAnnotationMethod.value());

                stringBuilder.append(String.format(" - URL-Path[%s]", path));
            }

            logger.trace(stringBuilder.toString());
        }

        return ic.proceed();
    }
}
