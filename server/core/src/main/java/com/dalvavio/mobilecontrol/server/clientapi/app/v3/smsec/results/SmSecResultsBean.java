/*
 * Connects the generic results processing of ResultsBean to SMSec. After construction it installs
 * the injected SmSecCommandResultsHandler and builds a map from command id to annotated handler
 * method. This class runs without a transaction, while the handler requires one.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smsec.results;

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

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SmSecResultsBean extends ResultsBean implements Serializable {
    private static final long serialVersionUID = -1033551820033516338L;

    @Inject
    private Logger logger;

    @Inject
    SmSecCommandResultsHandler smSecCommandResultsHandler;

    /**
     * Runs once per bean instance after injection and fills the two inherited fields that
     * ResultsBean works with.
     */
    @PostConstruct
    private void init() {

        logger.debug("init()");

        // init commandResultHandler
        commandResultHandler = smSecCommandResultsHandler;

        // init all resultsHandlerMethods
        resultHandlers = new HashMap<>();
        // getMethods yields public methods, inherited ones included. Each method carrying
        // ResultHandlerMethod is keyed by its commandId; if two share an id, the later put
        // replaces the earlier one.
        for (Method method : SmSecCommandResultsHandler.class.getMethods()) {
            ResultHandlerMethod methodAnnotation = method.getAnnotation(ResultHandlerMethod.class);
            if (methodAnnotation != null) {
                resultHandlers.put(methodAnnotation.commandId(),
                        new ResultsHandlerMethodContainer(methodAnnotation.commandName(), method));
            }
        }
    }

    @Override
    protected Logger getLogger() {
        return this.logger;
    }
}
