/*
 * Turns incoming events into stored event history records. handleEvent, reached directly or once
 * per element through handleEvents (both observe OnPremEvent), drops events the customer does not
 * find relevant. It then builds a base EventHistory from the customer, severity, type, device,
 * user and report time. Next it looks up the event type in a static dispatch table, whose handlers
 * wrap the base record in a type-specific subclass built from the event's parameters. Profile
 * certificate expiry is handled outside the table because its handler needs the instance DAO.
 * Last, the customer is updated with the event and the result is persisted or merged as "system".
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.events;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ThreatType;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.ComplianceViolationEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.DeviceCertExpirationEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.DeviceTaskEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.DeviceUnenrollmentEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistoryDAO;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.ExpirationEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.ImplicitCleanSmSecEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.PlaceholderMissingEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.ProfileCertExpirationEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.SmSecEventHistory;
import com.dalvavio.mobilecontrol.server.commons.events.BasicEventService;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventParameter;
import com.dalvavio.mobilecontrol.server.commons.events.EventService;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.user.UserDAO;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@BasicEventService
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class EventServiceImpl implements EventService {

    private static final Logger LOGGER = Logger.getLogger(EventServiceImpl.class);

    @Inject
    EventHistoryDAO eventHistoryDAO;
    @Inject
    UserDAO userDAO;
    @Inject
    CustomerDAO customerDAO;

    /**
     * Filled once in the static block and only read afterwards. A type missing here either reaches
     * the profile-certificate branch or keeps the plain EventHistory.
     */
    private static Map<EventType, EventTypeHandler>DECISION_MAP = new HashMap<>();
    
    
    static {
        // All six renewal types share one handler, which reads only EXPIRATION_DATE.
        DECISION_MAP.put(EventType.CUSTOMER_RENEW_APNS_CERTIFICATE, (eh, ed) -> handleExpiryEvent(eh, ed));
        DECISION_MAP.put(EventType.CUSTOMER_RENEW_SMC_LICENSE,(eh, ed) -> handleExpiryEvent(eh, ed));
        DECISION_MAP.put(EventType.CUSTOMER_RENEW_APPLE_DEP_TOKEN,(eh, ed) -> handleExpiryEvent(eh, ed));
        DECISION_MAP.put(EventType.CUSTOMER_RENEW_APPLE_VPP_TOKEN,(eh, ed) -> handleExpiryEvent(eh, ed));
        DECISION_MAP.put(EventType.CUSTOMER_RENEW_KNOX_LICENSE, (eh, ed) -> handleExpiryEvent(eh, ed));
        DECISION_MAP.put(EventType.CUSTOMER_RENEW_SSL_SERVER_CERT,(eh, ed) -> handleExpiryEvent(eh, ed));
        // SMSEC_THREAT_CLEANED_UP uses the plain handler, so unlike the two cleanup types below it
        // records no IMPLICIT flag.
        DECISION_MAP.put(EventType.SMSEC_THREAT_CLEANED_UP,(eh, ed) -> handleSmSecEvent(eh, ed));
        DECISION_MAP.put(EventType.SMSEC_LOW_REP_APP_DETECTED,(eh, ed) -> handleSmSecEvent(eh, ed));
        DECISION_MAP.put(EventType.SMSEC_PUA_DETECTED, (eh, ed) -> handleSmSecEvent(eh, ed));
        DECISION_MAP.put(EventType.SMSEC_THREAT_DETECTED,(eh, ed) -> handleSmSecEvent(eh, ed));
        DECISION_MAP.put(EventType.SMSEC_LOW_REP_APP_CLEANED_UP,(eh, ed) -> handleSmSecEventImplicitCleanup(eh, ed));
        DECISION_MAP.put(EventType.SMSEC_PUA_CLEANED_UP, (eh, ed) -> handleSmSecEventImplicitCleanup(eh, ed));
        DECISION_MAP.put(EventType.DEVICE_TASK_SUCCEEDED, (eh, ed) -> handleDeviceTaskEvent(eh, ed));
        DECISION_MAP.put(EventType.DEVICE_TASK_SKIPPED, (eh, ed) -> handleDeviceTaskEvent(eh, ed));
        DECISION_MAP.put(EventType.DEVICE_TASK_CANCELLED, (eh, ed) -> handleDeviceTaskEvent(eh, ed));
        DECISION_MAP.put(EventType.DEVICE_TASK_FAILED, (eh, ed) -> handleDeviceTaskEvent(eh, ed));
        // First-time enrollment, secondary enrollment and unenrollment all record just the
        // APP_IDENTIFIER parameter.
        DECISION_MAP.put(EventType.DEVICE_FIRST_TIME_ENROLLED, (eh, ed) -> handleDeviceUnEnrollmentEvent(eh, ed));
        DECISION_MAP.put(EventType.DEVICE_SECONDARY_ENROLLED, (eh, ed) -> handleDeviceUnEnrollmentEvent(eh, ed));
        DECISION_MAP.put(EventType.DEVICE_UNENROLLED, (eh, ed) -> handleDeviceUnEnrollmentEvent(eh, ed));
        DECISION_MAP.put(EventType.DEVICE_RENEW_INSTALLED_CERTIFICATE, (eh, ed) -> handleDeviceCertExpiryEvent(eh, ed));
        DECISION_MAP.put(EventType.DEVICE_COMPLIANCE_VIOLATION_DETECTED, (eh, ed) -> handleComplianceViolationDetectedEvent(eh, ed));
        DECISION_MAP.put(EventType.PLACEHOLDER_MISSING, (eh, ed) -> handlePlaceholderMissingEvent(eh, ed));
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void handleEvents(@Observes @OnPremEvent List<EventData> eventDatas) {
        // Each event is handled on its own. A failure is logged, with the exception only at debug
        // level, and the loop moves on, so one bad event does not stop the rest from being
        // recorded.
        for (EventData eventData : eventDatas) {
            try {
                handleEvent(eventData);
            } catch (Exception e) {
                LOGGER.error("Could not process event " + eventData);
                LOGGER.debug(e);
            }
        }
    }

    @Override
    public void handleEvent(@Observes @OnPremEvent EventData eventData) {
        // Irrelevant events return before anything is built, so they neither update the customer
        // nor get persisted.
        if (!CustomerUtils.isEventRelevant(eventData.getCustomer(), eventData)) {
            // event not relevant for the customer. Just ignore it.
            return;
        }

        Device device = eventData.getDevice();
        EventHistory eventHistory = new EventHistory();
        eventHistory.setCustomer(eventData.getCustomer());
        eventHistory.setSeverity(eventData.getSeverity());
        eventHistory.setType(eventData.getType());
        eventHistory.setDevice(device);
        // Customer-level events may come without a device; the user then stays unset.
        if (device != null) {
            eventHistory.setUser(device.getUser());
        }
        // reportedAt must be an ISO-8601 timestamp with an offset. A string without one throws
        // DateTimeParseException, which handleEvents catches and logs.
        Instant instant = ZonedDateTime.parse(eventData.getReportedAt(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
        // Stored as epoch milliseconds of that instant, so the offset is gone after this.
        eventHistory.setReportedAt(Date.from(instant).getTime());

        EventTypeHandler eventTypeHandler = DECISION_MAP.get(eventData.getType()); 
        if (eventTypeHandler != null) {
            eventHistory = eventTypeHandler.handle(eventHistory, eventData);
        }else if (EventType.PROFILE_RENEW_INSTALLED_CERTIFICATE.equals(eventData.getType())) {
            eventHistory = handleProfileCertExpiryEvent(eventHistory, eventData);
        }

        // update the customer only after the event has been handled
        customerDAO.updateAfterPostEventData(eventHistory.getCustomer().getCustomerId(), Arrays.asList(eventData));        

        // The handler's result is what gets stored, and the customer id used for the update just
        // above is also read from that result rather than from eventData.
        eventHistoryDAO.persistOrMerge(eventHistory, "system");
    }

    /**
     * Kept as an instance method, not in the static table, because it needs the injected
     * eventHistoryDAO. The result nests an ExpirationEventHistory inside a
     * ProfileCertExpirationEventHistory.
     */
    private EventHistory handleProfileCertExpiryEvent(EventHistory eventHistory,EventData eventData) {
        // The cast requires a Long value; an Integer under PROFILE_ID would throw
        // ClassCastException and fail the event.
        Long profileId = (Long) eventData.getParameters().get(EventParameter.PROFILE_ID);
        String certificateName = (String) eventData.getParameters().get(EventParameter.CERTIFICATE_NAME);
        ManagedObject profile = eventHistoryDAO.getProfileReference(profileId);
        String expiryDateParam = (String) eventData.getParameters().get(EventParameter.EXPIRATION_DATE);
        // A missing EXPIRATION_DATE reaches ZonedDateTime.parse as null and throws, failing the
        // whole event.
        Date expiryDate = stringToDate(expiryDateParam);
        return new ProfileCertExpirationEventHistory(new ExpirationEventHistory(eventHistory, expiryDate),
                certificateName, profile);
    }
    
    private static EventHistory handleDeviceCertExpiryEvent(EventHistory eventHistory, EventData eventData) {
        String certificateName = (String) eventData.getParameters().get(EventParameter.CERTIFICATE_NAME);
        String expiryDateParam = (String) eventData.getParameters().get(EventParameter.EXPIRATION_DATE);
        Date expiryDate = stringToDate(expiryDateParam);
        return new DeviceCertExpirationEventHistory(new ExpirationEventHistory(eventHistory, expiryDate),
                certificateName);
    }
    
    private static EventHistory handlePlaceholderMissingEvent(EventHistory eventHistory, EventData eventData) {
        String placeholder = (String) eventData.getParameters().get(EventParameter.PLACEHOLDER);
        return new PlaceholderMissingEventHistory(eventHistory,placeholder);
    }

    /**
     * Every SmSec parameter is read as a String except the detection time, which is parsed below.
     */
    private static EventHistory handleSmSecEvent(EventHistory eventHistory,EventData eventData) {
        Map<EventParameter,Object> parameters = eventData.getParameters();
        String identifier = (String) parameters.get(EventParameter.SMSEC_IDENTIFIER);
        String threatTypeName = (String) parameters.get(EventParameter.SMSEC_TYPE);
        ThreatType threatType = ThreatType.fromString(threatTypeName);
        String threatName = (String) parameters.get(EventParameter.SMSEC_THREAT);
        String detectedAtIdoString = (String) parameters.get(EventParameter.SMSEC_DETECTED_AT);
        // SMSEC_DETECTED_AT must use the same offset format as reportedAt.
        Date detectedAt = stringToDate(detectedAtIdoString);
        return new SmSecEventHistory(eventHistory, identifier, threatType, threatName, detectedAt);
    }
    
    private static EventHistory handleSmSecEventImplicitCleanup(EventHistory eventHistory,EventData eventData) {
        // The cast holds because handleSmSecEvent always returns an SmSecEventHistory.
        SmSecEventHistory smSecEventHistory = (SmSecEventHistory) handleSmSecEvent(eventHistory, eventData);
        // Passed on as it is, so a missing IMPLICIT parameter gives null rather than false.
        Boolean implicitCleanup = (Boolean)eventData.getParameters().get(EventParameter.IMPLICIT);
        return new ImplicitCleanSmSecEventHistory(smSecEventHistory, implicitCleanup);
    }
    
    private static EventHistory handleComplianceViolationDetectedEvent(EventHistory eventHistory, EventData eventData) {
       Map<EventParameter, Object> params = eventData.getParameters();
       // Unlike the other parameters, this one must already hold the enum object, not its name.
       ComplianceCriteriaType complianceCriteriaType = (ComplianceCriteriaType)params.get(EventParameter.COMLIANCE_VIOLATION_TYPE);
       String whitelistedAppIdentifier = (String) params.get(EventParameter.APP_IDENTIFIER);
       return new ComplianceViolationEventHistory(eventHistory, complianceCriteriaType, whitelistedAppIdentifier);
   }

    /**
     * Each of the four task outcomes stores only the ACTION string next to the base record.
     */
    private static EventHistory handleDeviceTaskEvent(EventHistory eventHistory,EventData eventData) {
        String action = (String) eventData.getParameters().get(EventParameter.ACTION);
        return new DeviceTaskEventHistory(eventHistory, action);
    }
    
    private static EventHistory handleDeviceUnEnrollmentEvent(EventHistory eventHistory,EventData eventData) {
        String appIdentifier = (String) eventData.getParameters().get(EventParameter.APP_IDENTIFIER);
        return new DeviceUnenrollmentEventHistory(eventHistory, appIdentifier);
    }
    /**
     * Despite the variable name, this serves all six renewal types, not just APNS.
     */
    private static EventHistory handleExpiryEvent(EventHistory eventHistory, EventData eventData) {
        String apnsExpiryDate = (String) eventData.getParameters().get(EventParameter.EXPIRATION_DATE);
        return new ExpirationEventHistory(eventHistory, stringToDate(apnsExpiryDate));
    }

    /**
     * Converts an ISO-8601 offset timestamp to a Date at the same instant; for example, a string
     * ending in T10:00:00+02:00 gives 08:00 UTC. A null string throws NullPointerException, and a
     * malformed one throws DateTimeParseException.
     */
    private static Date stringToDate(String dateAsString) {
        Instant instant = ZonedDateTime.parse(dateAsString, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
        return Date.from(instant);
    }
    
    /**
     * A single-method interface, so the static block can fill the table with lambdas that call the
     * static handlers.
     */
    private interface EventTypeHandler {
        EventHistory handle(EventHistory eventHistory, EventData eventData);
    }
}
