/*
 * Forwards a single maintenance call to an injected DiagnosticLogger. Every call passes through
 * the debug-call and service-exception interceptors declared on the class.
 */
package com.dalvavio.mobilecontrol.server.session.service.maintenance;

import com.dalvavio.mobilecontrol.server.commons.diagnostic.DiagnosticLogger;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;

import java.io.Serializable;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class DiagnosticLoggerService implements Serializable {
    private static final long serialVersionUID = 2275632237549071136L;

    @Inject
    private DiagnosticLogger diagnosticLogger;

    // Holds no state of its own; it delegates directly, so its behaviour and failures are those of
    // the injected logger.
    public void logAllCustomerData() {
        diagnosticLogger.logAllCustomerData();
    }
}
