/*
 * Stateless EJB specialization of CommandPreProcessor whose only own contribution is the injected
 * JBoss logger handed out through getLogger. MANDATORY means each business call must join a
 * transaction the caller already holds; without one the container rejects the call.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.sse.status;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandPreProcessor;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors(DebugMethodCallInterceptor.class)
public class SseCommandPreProcessor extends CommandPreProcessor implements Serializable {
    private static final long serialVersionUID = -8073009804730071637L;
    @Inject
    private Logger logger;

    @Override
    public Logger getLogger() {
        return logger;
    }
}
