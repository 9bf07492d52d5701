/*
 * Runs compliance checks on devices through one shared static ComplianceChecker, with central mode
 * on when either the central backend or the central UI property is set. Both overloads run the
 * check, flush the persistence context, then fire a ComplianceEvent with the result and device. A
 * ComplianceCheckException is logged under a random error id and fired as a high-severity
 * ErrorEvent with that id instead of propagating. The Device overload joins the caller's
 * transaction; the id overload loads the device in a transaction of its own.
 */
package com.dalvavio.mobilecontrol.server.commons.compliance;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCheckException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.util.Date;
import java.util.UUID;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class ComplianceCheckerBean {

    private static final Logger LOGGER = Logger.getLogger(ComplianceCheckerBean.class);
    /**
     * One instance shared by every bean instance, created once when the class loads rather than
     * injected.
     */
    private static final ComplianceChecker COMPLIANCE_CHECKER = new ComplianceChecker();

    @Inject
    private Event<ComplianceEvent> complianceEvent;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    MdmSystemConfiguration mdmSystemConfig;

    @Inject
    private SystemProperties systemProperties;

    @PersistenceContext
    private EntityManager em;




    /**
     * MANDATORY makes the container reject a call without an active transaction, so the device and
     * the check's changes belong to the caller's transaction.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public ComplianceCheckerResult checkDeviceCompliance(Device device) {
        try {
            // central mode is active for either a central backend or a central UI
            ComplianceCheckerResult result = COMPLIANCE_CHECKER.checkDevice(device, systemProperties.isCentralBackend() || systemProperties.isCentralUI());

            // Flushing before the event writes the check's pending changes, so a persistence
            // failure stops the method here and no ComplianceEvent is fired.
            em.flush();

            complianceEvent.fire(new ComplianceEvent(result, device));
            return result;
        } catch ( ComplianceCheckException e ) {
            // The same id goes into the log line and the ErrorEvent so the two can be matched.
            String errid = UUID.randomUUID().toString();
            String errorMsg = "could not check compliance for " + device;

            LOGGER.error("[id=" + errid + "] " + errorMsg, e);

            errorEvents.fire(new ErrorEvent(
                e,
                new Date(),
                null,
                null,
                null,
                ErrorEvent.Severity.HIGH,
                errorMsg,
                ErrorEvent.ErrorCategory.COMPLIANCE_CHECK,
                errid));
        }

        // Reached only after a ComplianceCheckException, so callers must expect null.
        return null;
    }

    /**
     * Run a compliance check on the device with the given id in a new
     * transaction.
     *
     * @param deviceId the device to check
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void checkDeviceCompliance(Long deviceId) {
        // Runs in its own transaction, suspending any caller transaction, so the result commits or
        // rolls back independently.
        try {
            // em.find throws IllegalArgumentException for a null id, and that is not caught here.
            Device device = em.find(Device.class, deviceId);

            // An unknown id is only logged; no event of either kind is fired.
            if ( device == null ) {
                LOGGER.error("could not find a device with id " + deviceId);
                return;
            }

            ComplianceCheckerResult result = COMPLIANCE_CHECKER.checkDevice(device, systemProperties.isCentralBackend() || systemProperties.isCentralUI());
            em.flush();

            complianceEvent.fire(new ComplianceEvent(result, device));
        } catch ( ComplianceCheckException e ) {
            String errid = UUID.randomUUID().toString();
            String errorMsg = "could not check compliance for device with id " + deviceId;

            LOGGER.error("[id=" + errid + "] " + errorMsg, e);

            errorEvents.fire(new ErrorEvent(
                e,
                new Date(),
                null,
                null,
                null,
                ErrorEvent.Severity.HIGH,
                errorMsg,
                ErrorEvent.ErrorCategory.COMPLIANCE_CHECK,
                errid));
        }
    }
}
