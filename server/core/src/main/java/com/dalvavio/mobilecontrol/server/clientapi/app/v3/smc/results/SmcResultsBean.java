/*
 * Fills the result handler and handler table it inherits from ResultsBean once per bean instance,
 * after injection. Each public method of SmcCommandResultsHandler that carries ResultHandlerMethod
 * is registered under its command id, together with its command name. The bean runs without a
 * transaction and logs its calls through the debug interceptor.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.smc.results;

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

@Stateless(name = "AppV3SmcResultsBean")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SmcResultsBean extends ResultsBean implements Serializable {

    private static final long serialVersionUID = 6837446733244470980L;

    @Inject
    private Logger logger;

    @Inject
    SmcCommandResultsHandler smcCommandResultsHandler;

    @PostConstruct
    private void init() {
        logger.debug("init()");
        // The injected handler must be set here because field injection is only done once the
        // constructor has finished.
        commandResultHandler = smcCommandResultsHandler;
        resultHandlers = new HashMap<>();

        // getMethods returns only public methods, inherited ones included, so an annotated method
        // that is not public is never registered.
        for (Method method : SmcCommandResultsHandler.class.getMethods()) {
            ResultHandlerMethod methodAnnotation = method.getAnnotation(ResultHandlerMethod.class);
            if (methodAnnotation != null) {
                // If two methods declare the same command id, the later put replaces the earlier
                // one, and getMethods gives no fixed order, so command ids must be unique.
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
