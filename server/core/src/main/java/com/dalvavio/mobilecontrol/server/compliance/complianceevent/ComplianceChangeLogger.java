/*
 * observes compliance events and writes one info line for each event whose checker result reports
 * a changed compliance status; events without a change write nothing.
 */
package com.dalvavio.mobilecontrol.server.compliance.complianceevent;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerResult;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * logs the device compliance status changes on server side
 */
@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class ComplianceChangeLogger implements ComplianceEventHandler {

    private static final long serialVersionUID = -4730683309237832318L;

    @Inject
    private Logger logger;


    @Override
    public void handleComplianceChangeEvent(@Observes ComplianceEvent event) {

        ComplianceCheckerResult result = event.getResult();

        // the message names the device but not the new status, so this log does not record the
        // direction of the change.
        if (result.isComplianceStatusChanged()) {
            logger.info("compliance for  " + event.getDevice() + " has changed");
        }

    }
}
