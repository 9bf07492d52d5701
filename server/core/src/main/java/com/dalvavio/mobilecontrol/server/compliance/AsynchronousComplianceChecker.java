package com.dalvavio.mobilecontrol.server.compliance;

import com.dalvavio.mobilecontrol.server.compliance.complianceevent.ComplianceEvent;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceGateway;
import com.dalvavio.mobilecontrol.server.device.DeviceList;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ComplianceCheckException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.ejb.Asynchronous;
import javax.ejb.LocalBean;
import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Checks the compliance of all devices of a customer asynchronously
 * using a {@link ComplianceChecker}.
 *
 */
@Stateful
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class AsynchronousComplianceChecker implements Serializable {


    private static final long serialVersionUID = 2026766629452405967L;

    @Inject
    private Logger logger;

    @Inject
    private DeviceGateway deviceGateway;

    @Inject
    private DeviceList deviceList;

    @Inject
    private Event<ComplianceEvent> complianceEvents;

    @Inject
    private Event<ErrorEvent> errorEvents;


    /**
     * Checks the compliance of a {@link Device}, saves the device and fires a {@link ComplianceEvent}.
     * A {@link ComplianceCheckException} is logged and reported as an {@link ErrorEvent}.
     *
     * @param deviceId id of the device to check compliance for
     * @param customerId id of the customer owning the device
     * @param complianceChecker the checker to use
     * @throws Exception if the device could not be loaded or saved
     */
    void checkDevice(final Long deviceId, final Long customerId, ComplianceChecker complianceChecker) throws Exception {
      // ensure fresh copy of device
    	Device device = deviceGateway.find(deviceId, customerId);
    	
    	try {
    		ComplianceCheckerResult complianceResult =	complianceChecker.checkDevice(device);
    		// Saved only after a successful check. If the save throws, no ComplianceEvent is fired
    		// and the exception goes to the caller.
    		deviceGateway.save(device, "system");

    		// insert COMPLIANCEEVENT
    		complianceEvents.fire(new ComplianceEvent(complianceResult, device));
    	} catch (ComplianceCheckException e) {
    		// The same random id goes into the log line and the ErrorEvent so the two can be
    		// matched.
    		String errid = UUID.randomUUID().toString();
    		String errorMsg = "could not check compliance for " + device;
    		logger.error("[id=" + errid + "] " + errorMsg, e);

    		errorEvents.fire(new ErrorEvent(e, new Date(), null,
    				null, 
    				null, 
    				ErrorEvent.Severity.HIGH,
    				errorMsg,
    				ErrorEvent.ErrorCategory.COMPLIANCE_CHECK,
					errid));
    	}
    }


    /**
     * Runs on a container thread and returns to the caller at once. No failure ever reaches the
     * caller; each one is only logged and, per device, reported as an ErrorEvent.
     */
    @Asynchronous
    public void checkDevicesForCustomer(Long customerId) {
    	// One checker instance is shared by every device checked in this run.
    	ComplianceChecker complianceChecker = new ComplianceChecker(); 
    	List<Long> deviceIds = null;
    	try {
    		// If the id list cannot be loaded, no device is checked and only a log entry is
    		// written; no ErrorEvent is fired.
    		deviceIds = deviceList.listIds(customerId);
    	} catch (Exception e) {
    		String errorMsg = "could not get list of device ids for customer id " + customerId;
    		logger.error(errorMsg, e);
    		return;
    	}

    	// Each device gets its own try, so one failure does not stop the rest.
    	// ComplianceCheckException is already handled inside checkDevice, so this catch sees load
    	// or save failures and runtime exceptions.
    	for (Long deviceId : deviceIds) {
    		try {
    			checkDevice(deviceId, customerId, complianceChecker);
    		} catch (Exception e) {
    			String errid = UUID.randomUUID().toString();
    			String errorMsg = "could not completely check device " + deviceId + " via asynchronous compliance checker";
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



    /**
     * Must be called to clean up internal state of the bean.
     * */
    @Remove
    public void destroy() {
    	// The container removes this stateful bean once this call returns.
    	deviceGateway.destroy();
    }
}
