/*
 * Handles a device's signed SSE unenroll request by validating it and loading the device, then
 * clearing the device's SSE data and its decommission-triggered flag. It then fires an unenroll
 * event and re-runs the compliance check for the device. A compliance check failure is logged and
 * reported as a high-severity error event instead of being thrown, so the client still receives
 * 200 OK.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.sse.unenroll;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.unenroll.UnenrollBean;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceChecker;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerResult;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceEvent;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCheckException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Handles client calls to post a unenroll request to inform the backend that all SSE capabilities were removed from the
 * device
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SseUnenrollBean extends UnenrollBean {

    private static final Logger LOGGER = Logger.getLogger(SseUnenrollBean.class);

    /**
     * Opens its own new transaction even though the class default is NOT_SUPPORTED, so the reset,
     * the property removal and the flush below commit separately from any caller.
     */
    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public Response handleUnenroll(final Long id, final String signature, final byte[] message)
            throws ClientApiOperationException {
        final Device device = loadDeviceAndValidateData(id, signature, message);
        LOGGER.info("validated and parsed post unenroll request of " + device);

        // Active transitions are looked up before the reset because the reset call takes them as
        // an argument alongside the SSE prefixes and names.
        final List<Transition> lTransitions = findActiveTransitions(device);

        // Reset all SSE related data of the device
        DeviceUtils.resetDalvavioContainerDeviceData(device, lTransitions, "sse_app.", "sse", "sse config profile");

        // remove decommission status data
        device.removeProperty("dalvavioContainer_decommissionTriggered");

        eventDataEvents.fire(EventGenerator.generateUnenrollEventData(device, "sse"));
        LOGGER.info(device + " - SSE successfully decommissioned");

        // A new checker is built for each request and set up by whether this server runs as the
        // central backend.
        final ComplianceChecker lComplianceChecker = new ComplianceChecker(systemProperties.isCentralBackend());

        try {
            final ComplianceCheckerResult lComplianceCheckerResult = lComplianceChecker.checkDevice(device);
            // Flushing writes the pending device changes to the database before the compliance
            // event is fired.
            em.flush();
            complianceCheckEvent.fire(new ComplianceEvent(lComplianceCheckerResult, device));
        } catch (final ComplianceCheckException e) {
            // The random id appears in both the log line and the ErrorEvent, so the two can be
            // matched; the exception is not rethrown.
            final String errid = UUID.randomUUID().toString();
            final String msg = "could not check compliance for ";

            getLogger().error("[id=" + errid + "] " + msg + device);
            errorEvent.fire(new ErrorEvent(e, new Date(), device.getCustomer().getName(), null, device,
                    ErrorEvent.Severity.HIGH, msg + device, ErrorEvent.ErrorCategory.COMPLIANCE_CHECK,
                    errid));
        }

        return Response.ok().build();
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
