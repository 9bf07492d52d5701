/*
 * Runs compliance checks on single devices and passes each result on as a ComplianceEvent, using
 * one ComplianceChecker built when the bean is constructed. One entry point checks a given Device
 * inside the caller's transaction. The other loads the device by id in a transaction of its own. A
 * ComplianceCheckException is logged under a random error id and fired as a high-severity
 * ErrorEvent with the same id, so log lines and error events can be matched; other exceptions
 * propagate.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import com.dalvavio.mobilecontrol.server.compliance.complianceevent.ComplianceEvent;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCheckException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.util.Date;
import java.util.UUID;

import javax.annotation.PostConstruct;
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
@Interceptors({DebugMethodCallInterceptor.class})
public class ComplianceCheckerBean {
	
	@Inject
	private Logger logger;

	@Inject
	private Event<ComplianceEvent> complianceEvent;
	
	@Inject
    private Event<ErrorEvent> errorEvents;

	@PersistenceContext
	private EntityManager em;

	// Created once in init and reused by both check methods of this bean instance.
	private ComplianceChecker complianceChecker;

	@PostConstruct
	public void init() {
		complianceChecker = new ComplianceChecker(); 
	}

    
    /**
     * @param device the device to check for compliance enforcement
     * @see ComplianceChecker#checkDevice(Device)
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
	public void checkDeviceCompliance(Device device) {
		// MANDATORY means the container rejects this call unless the caller already has an active
		// transaction.
		try {
			ComplianceCheckerResult result = complianceChecker.checkDevice(device);
            // insert COMPLIANCEEVENT
            complianceEvent.fire(new ComplianceEvent(result, device));
		} catch (ComplianceCheckException e) {
			String errid = UUID.randomUUID().toString();
			String errorMsg = "could not check compliance for " + device;
			logger.error("[id=" + errid + "] " + errorMsg, e);
			
			errorEvents.fire(new ErrorEvent(e, new Date(), null,
					null, 
					null, 
					ErrorEvent.Severity.HIGH,
					errorMsg,
					ErrorEvent.ErrorCategory.OTHER,
					errid));
		} 
    }
    
    
    /**
     * @param deviceId  the ID of the device to check
     * @see ComplianceChecker#checkDevice(Device)
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void checkDeviceCompliance(Long deviceId) {
    	// REQUIRES_NEW runs the lookup and the check in a fresh transaction, separate from any
    	// transaction the caller holds.
    	try {
	    	Device device = em.find(Device.class, deviceId);
	    	// An unknown id is only logged; no ComplianceEvent or ErrorEvent is fired for it.
	    	if (device != null) {
	    		ComplianceCheckerResult result = complianceChecker.checkDevice(device);
	            // insert COMPLIANCEEVENT
	            complianceEvent.fire(new ComplianceEvent(result, device));
	    	} else {
	    		logger.error("could not find a device with id " + deviceId);
	    	}
		} catch (ComplianceCheckException e) {
			String errid = UUID.randomUUID().toString();
			// Uses the id rather than the device, since the device may not have been loaded when
			// the check fails.
			String errorMsg = "could not check compliance for device with id " + deviceId;
			logger.error("[id=" + errid + "] " + errorMsg, e);
			
			errorEvents.fire(new ErrorEvent(e, new Date(), null,
					null, 
					null, 
					ErrorEvent.Severity.HIGH,
					errorMsg,
					ErrorEvent.ErrorCategory.OTHER,
					errid));
		} 
    }
 
}
