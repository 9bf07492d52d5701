/*
 * observes compliance events and turns each violation the checker result adds or removes into a
 * SiemLogEntry, serialized to JSON and written at info level to the logger named "siemlogger".
 * Added violations are logged as detected with warn severity, and removed ones as resolved with
 * info severity. Unlike the other handlers, it does not check whether the status changed or
 * whether the device is managed.
 */
package com.dalvavio.mobilecontrol.server.compliance.complianceevent;

import com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * logs the detected and resolved device compliance violations as JSON to siemlogger
 */
@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class ComplianceSiemLogger implements ComplianceEventHandler {

    private static final long serialVersionUID = 6331449962957552000L;

    /**
     * the logger is looked up by category name instead of injected, so its output goes wherever
     * the logging configuration sends that category.
     */
    private static final Logger siemLogger = Logger.getLogger("siemlogger");

    private static final String TYPE_VIOLATION_DETECTED = "compliance violation detected";
    private static final String TYPE_VIOLATION_RESOLVED = "compliance violation resolved";
    private static final String SEVERITY_INFO = "info";
    private static final String SEVERITY_WARN = "warn";


    @Override
    public void handleComplianceChangeEvent(@Observes ComplianceEvent event) {

        // a null list is skipped, and an empty list writes no entries.
        if (event.getResult().getViolationsToAdd() != null) {
            for (ComplianceViolation v : event.getResult().getViolationsToAdd()) {
                // device and customer fields come from the violation's own device, not from
                // event.getDevice(), and each entry gets its own timestamp; a violation of type X
                // with info "y" gets the detail text "X (y)".
                SiemLogEntry e = new SiemLogEntry(System.currentTimeMillis(), SEVERITY_WARN,
                        v.getDevice().getDeviceGroup().getCustomer().getCustomerId(),
                        v.getDevice().getDeviceGroup().getCustomer().getName(),
                        v.getDevice().getDeviceId(),
                        v.getDevice().getName(),
                        v.getDevice().getOs().getName(),
                        TYPE_VIOLATION_DETECTED,
                        v.getType() + " (" + v.getInfo() + ")");

                siemLogger.info(e.toJsonString());
            }
        }

        // same entry shape as the detected branch; only the severity and the type string differ.
        if (event.getResult().getViolationsToRemove() != null) {
            for (ComplianceViolation v : event.getResult().getViolationsToRemove()) {
                SiemLogEntry e = new SiemLogEntry(System.currentTimeMillis(), SEVERITY_INFO,
                        v.getDevice().getDeviceGroup().getCustomer().getCustomerId(),
                        v.getDevice().getDeviceGroup().getCustomer().getName(),
                        v.getDevice().getDeviceId(),
                        v.getDevice().getName(),
                        v.getDevice().getOs().getName(),
                        TYPE_VIOLATION_RESOLVED,
                        v.getType() + " (" + v.getInfo() + ")");

                siemLogger.info(e.toJsonString());
            }
        }
    }
}
