/*
 * Binds the results flow to smc clients: at construction it sets the handler bean and builds the
 * command-id dispatch map that ResultsBean.handleResults uses. The map is built by reflection from
 * the public methods of SmcCommandResultsHandler that carry a ResultHandlerMethod annotation.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.results;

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
 * client api endpoint which handles reported results from smc client
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class })
public class SmcResultsBean extends ResultsBean {
    private static final Logger LOGGER = Logger.getLogger(SmcResultsBean.class);

    @Inject
    SmcCommandResultsHandler statusCommandResultHandler;

    @PostConstruct
    private void init() {
        LOGGER.debug("init()");
        // Must be set here, before any request, because the reflective calls in ResultsBean invoke
        // methods on this object.
        commandResultHandler = statusCommandResultHandler;
        resultHandlers = new HashMap<Long, ResultsHandlerMethodContainer>();
        ResultHandlerMethod methodAnnotation;
        // getMethods returns public methods, inherited ones included; two methods with the same
        // commandId would leave only one in the map, and which one depends on the unspecified
        // method order. For example, commandId 1026 maps to a container named triggerDalvavioApp.
        for (Method method : SmcCommandResultsHandler.class.getMethods()) {
            methodAnnotation = method.getAnnotation(ResultHandlerMethod.class);
            if (methodAnnotation != null) {
                resultHandlers.put(methodAnnotation.commandId(), new ResultsHandlerMethodContainer(methodAnnotation.commandName(), method));
            }
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

}
