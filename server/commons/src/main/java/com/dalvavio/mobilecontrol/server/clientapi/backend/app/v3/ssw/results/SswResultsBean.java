/*
 * Wires SSW command results to their handler methods when the bean is created. It sets the
 * injected SswCommandResultsHandler as the command result handler, then scans that class's methods
 * for ResultHandlerMethod annotations. From these it builds a map from each annotation's command
 * id to a container holding the command name and the method. Both fields it fills are inherited
 * from ResultsBean.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ssw.results;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.ResultHandlerMethod;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.ResultsBean;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.ResultsHandlerMethodContainer;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import java.lang.reflect.Method;
import java.util.HashMap;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Results Bean, for handling the results received from the device
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SswResultsBean extends ResultsBean {

    private static final Logger LOGGER = Logger.getLogger(SswResultsBean.class);

    @Inject
    SswCommandResultsHandler sswCommandResultsHandler;

    /**
     * Runs after injection, so sswCommandResultsHandler is already set when it is assigned below.
     */
    @PostConstruct
    void init() {
        LOGGER.debug("init()");

        commandResultHandler = sswCommandResultsHandler;

        resultHandlers = new HashMap<>();

        // getMethods returns only public methods, including inherited ones, so annotated
        // non-public methods are never registered. If two methods share a command id, the one
        // visited later replaces the earlier entry.
        for (final Method method : SswCommandResultsHandler.class.getMethods()) {
            final ResultHandlerMethod methodAnnotation = method.getAnnotation(ResultHandlerMethod.class);
            // methodAnnotation will be null if the current method has
            // no ResultHandlerMethod annotation
            if (methodAnnotation != null) {
                resultHandlers.put(
                        methodAnnotation.commandId(),
                        new ResultsHandlerMethodContainer(
                                methodAnnotation.commandName(),
                                method)
                );
            }
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
