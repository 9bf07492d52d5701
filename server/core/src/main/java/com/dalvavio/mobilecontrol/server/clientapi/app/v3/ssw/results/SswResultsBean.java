/*
 * Results bean for the ssw app that, once constructed, wires SswCommandResultsHandler into the
 * inherited handler field and builds a map from command id to annotated handler method. The class
 * default runs calls without a transaction.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.results;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.ResultHandlerMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.ResultsBean;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.ResultsHandlerMethodContainer;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;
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
 * handles SW results
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SswResultsBean extends ResultsBean implements Serializable {
    private static final long serialVersionUID = 3124307657660895326L;

    @Inject
    private Logger logger;

    @Inject
    SswCommandResultsHandler sswCommandResultsHandler;

    /**
     * initializes the command handler map
     */
    @PostConstruct
    private void init() {
        logger.debug("init()");

        // Both fields are inherited and are set for each bean instance after injection, which is
        // why this runs in @PostConstruct: in the constructor the injected handler would still be
        // null.
        this.commandResultHandler = sswCommandResultsHandler;
        resultHandlers = new HashMap<>();

        // getMethods lists public methods, including inherited ones; for example
        // handleResultDecommissionCommand becomes the entry COMMAND_DECOMMISSION ->
        // ("Decommission", method). Unannotated methods are skipped, and if two methods share a
        // commandId only the one put last remains.
        for (final Method method : SswCommandResultsHandler.class.getMethods()) {
            final ResultHandlerMethod methodAnnotation = method.getAnnotation(ResultHandlerMethod.class);

            if (methodAnnotation != null) {
                resultHandlers.put(methodAnnotation.commandId(),
                    new ResultsHandlerMethodContainer(methodAnnotation.commandName(), method));
            }
        }
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }
}
