/*
 * Sets up the SMSec results bean by pointing the inherited command result handler at the injected
 * SMSec handler. It also builds the inherited table that maps command IDs to handler methods. The
 * table is filled once, in the post-construct hook after injection, by scanning the handler class
 * for ResultHandlerMethod annotations.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smsec.results;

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

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SmSecResultsBean extends ResultsBean {

    /**
     * Logger reference
     */
    private static final Logger LOGGER = Logger.getLogger(SmSecResultsBean.class);

    /**
     * The SMSec implementation of the results handler
     */
    @Inject
    SmSecCommandResultsHandler smSecCommandResultsHandler;

    /**
     * Initializes the bean. Collects all {@link ResultHandlerMethod} annotations.
     */
    @PostConstruct
    private void init() {
        LOGGER.debug("init()");

        // set the smsec specific handler
        this.commandResultHandler = smSecCommandResultsHandler;

        // map all @ResultHandlerMethod annotations to their IDs.
        resultHandlers = new HashMap<Long, ResultsHandlerMethodContainer>();

        // getMethods returns only public methods, inherited ones included, so a non-public
        // annotated method is never registered. For example, handleResultDecommissionTransition
        // becomes entry 1004, holding the name Decommission and that Method. If two methods share
        // an ID, only the one put last remains.
        for (Method method : SmSecCommandResultsHandler.class.getMethods()) {
            ResultHandlerMethod methodAnnotation = method.getAnnotation(ResultHandlerMethod.class);
            if (methodAnnotation != null) {
                resultHandlers.put(methodAnnotation.commandId(), new ResultsHandlerMethodContainer(methodAnnotation
                        .commandName(), method));
            }
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }


}
