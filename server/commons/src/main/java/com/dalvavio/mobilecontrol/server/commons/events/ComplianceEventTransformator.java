/*
 * Turns compliance-change notifications into EventData and fires them through a CDI event that
 * carries both the OnPremEvent and CentralEvent qualifiers. When the result reports a changed
 * status and the device is now compliant, one DEVICE_NOW_COMPLIANT event without parameters is
 * fired. When the device is not compliant and the result carries violations to add, one
 * DEVICE_COMPLIANCE_VIOLATION_DETECTED event is fired for each violation marked for admin e-mail.
 * Every fired event is stamped with the result's creation date as a string, not the current time.
 */
package com.dalvavio.mobilecontrol.server.commons.events;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceEvent;
import com.dalvavio.mobilecontrol.server.commons.complianceevent.ComplianceEventHandler;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Event;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * {@link ComplianceEventHandler} implementation triggered when compliance status
 * changes.
 *
 */
@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class ComplianceEventTransformator implements ComplianceEventHandler
{

    private static final long serialVersionUID = -4730683309237832318L;
    private static final Logger LOGGER = Logger.getLogger(ComplianceEventTransformator.class);

    @Inject
    @OnPremEvent
    @CentralEvent
    private Event<EventData> eventDataEvents;

    @Override
    public void handleComplianceChangeEvent(@Observes final ComplianceEvent complianceEvent)
    {
        final Device device = complianceEvent.getDevice();
        EventData eventData = null;

        // A compliant device whose status did not change produces nothing; the second branch does
        // not require a status change, so a device that stays non-compliant still reports newly
        // added violations.
        if (complianceEvent.getResult().isComplianceStatusChanged() && device.getCompliant())
        {
            LOGGER.debug("compliance for  " + device + " has changed to compliant, creating event for this.");
            EventType eventType = EventType.DEVICE_NOW_COMPLIANT;
            EventSeverity eventSeverity =
                EventType.DEVICE_NOW_COMPLIANT.getSeverityCalculated(complianceEvent.getResult()
                    .getComplianceViolationSeverity());
            eventDataEvents.fire(new EventData(device, device.getDeviceGroup().getCustomer(), eventType, null, eventSeverity, complianceEvent
                .getResult().getCreatedDate().toString()));
        }
        else if (!device.getCompliant() && complianceEvent.getResult().getViolationsToAdd() != null)
        {
            for (ComplianceViolation cv : complianceEvent.getResult().getViolationsToAdd())
            {
                // Violations without the admin e-mail action are skipped, so three added
                // violations with only one of them flagged yield exactly one fired event.
                if (cv.getActionEmailAdmin())
                {
                    Map<EventParameter, Object> params = new HashMap<>();
                    params.put(EventParameter.COMLIANCE_VIOLATION_TYPE, cv.getType());
                    params.put(EventParameter.APP_IDENTIFIER, cv.getInfo());
                    EventType eventType = EventType.DEVICE_COMPLIANCE_VIOLATION_DETECTED;
                    // Severity comes from the violation type's own severity, not from the overall
                    // result severity used in the compliant branch.
                    EventSeverity severity = eventType.getSeverityCalculated(cv.getType().getSeverity());

                    eventData = new EventData(device, device.getDeviceGroup().getCustomer(),
                                                  eventType, params, severity, complianceEvent.getResult().getCreatedDate().toString());
                    LOGGER.debug("complianceviolation " + cv.getType().toString() + "detected for device " + device.getName());
                    this.eventDataEvents.fire(eventData);
                }
            }
        }
    }
}
