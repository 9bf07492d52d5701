package com.dalvavio.mobilecontrol.server.commons.events;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.user.User;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * This class is used to generate messages of the type {@link EventData}.
 */
public class EventGenerator
{

    /**
     * Creates a task event from a transition that succeeded or failed.
     *
     * @param successful whether the transition succeeded
     * @param transition transition object to create event from
     * @return the event
     */
    public static EventData generateTransitionEventData(final boolean successful, final Transition transition)
    {
        // Every outcome other than success is reported as a failed task.
        final EventType eventType = successful ? EventType.DEVICE_TASK_SUCCEEDED : EventType.DEVICE_TASK_FAILED;
        final Map<EventParameter, Object> params = new EnumMap<>(EventParameter.class);
        params.put(EventParameter.ACTION, transition.getTransitionType().getTypeIdentifier());
        final Device dev = transition.getDevice();
        return new EventData(dev, dev.getDeviceGroup().getCustomer(), eventType, params, eventType.getSeverity(),
                             generatedAt());
    }

    /**
     * Creates an event from a transition in a final state (100 succeeded, 101 skipped, -3 failed).
     *
     * @param transition transition object to create event from
     * @return the event
     */
    public static EventData generateTransitionEventData(final Transition transition)
    {
        // EnumMap keeps keys in enum declaration order and rejects null keys.
        Map<EventParameter, Object> params = new EnumMap<>(EventParameter.class);
        params.put(EventParameter.ACTION, transition.getTransitionType().getTypeIdentifier());
        Device dev = transition.getDevice();

        EventType eventType = EventType.DEVICE_TASK_FAILED;
        // Only statuses 100, 101 and -3 are accepted; any other status throws before an event is
        // built, so the initial FAILED value is never used as is.
        if (transition.getStatus().equals(TransitionState.STATE_RESULT_SUCCESSFUL))
        {
            eventType = EventType.DEVICE_TASK_SUCCEEDED;
        }
        else if (transition.getStatus().equals(TransitionState.STATE_SKIPPED))
        {
            eventType = EventType.DEVICE_TASK_SKIPPED;
        }
        else if (transition.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED))
        {
            eventType = EventType.DEVICE_TASK_FAILED;
        }
        else
        {
            throw new IllegalArgumentException("Should be a final state");
        }

        // The customer is read from the device's group, so the transition's device must have a
        // group.
        return new EventData(dev, dev.getDeviceGroup().getCustomer(), eventType, params, eventType.getSeverity(),
                             generatedAt());
    }

    /**
     * Creates an event when something for a device was unenrolled
     *
     * @param device device the event is related to
     * @param appIdentifier the identifier of the app that was unenrolled.
     * @return the event
     */
    public static EventData generateUnenrollEventData(final Device device, final String appIdentifier)
    {
        Map<EventParameter, Object> params = new EnumMap<>(EventParameter.class);
        params.put(EventParameter.APP_IDENTIFIER, appIdentifier);

        EventType eventType = EventType.DEVICE_UNENROLLED;

        return new EventData(device, device.getDeviceGroup().getCustomer(), eventType, params, eventType.getSeverity(),
                             generatedAt());
    }

    /**
     * Creates an event when something for a device was enrolled
     *
     * @param device device the event is related to
     * @param appIdentifier the identifier of the app that was enrolled
     * @param firstTimeEnrollment decides which event type and severity will be used for generation
     * @return the event
     */
    public static EventData generateEnrollmentEventData(final Device device, final String appIdentifier, final boolean firstTimeEnrollment)
    {
        EventType eventType = firstTimeEnrollment ?
            EventType.DEVICE_FIRST_TIME_ENROLLED :
            EventType.DEVICE_SECONDARY_ENROLLED;

        Map<EventParameter, Object> params = new EnumMap<>(EventParameter.class);
        params.put(EventParameter.APP_IDENTIFIER, appIdentifier);

        return new EventData(device, device.getDeviceGroup().getCustomer(), eventType, params, eventType.getSeverity(),
                             generatedAt());
    }


    /**
     * Creates an event if a placeholder was missing for a device
     *
     * @param device device the event is related to
     * @param placeholder the missing placeholder
     * @return the event
     */
    public static EventData generatePlaceholderMissingEventData(final Device device, final String placeholder)
    {
        Map<EventParameter, Object> params = new EnumMap<>(EventParameter.class);
        params.put(EventParameter.PLACEHOLDER, placeholder);

        EventType eventType = EventType.PLACEHOLDER_MISSING;

        return new EventData(device, device.getDeviceGroup().getCustomer(), eventType, params, eventType.getSeverity(),
                             generatedAt());
    }

    /**
     * Customer-level event with no device; the user goes under the USER_ID key, whose transfer
     * name is cloudUserId.
     */
    public static EventData generatUserEmailMissingEventData(final Customer customer, final User user)
    {
        Map<EventParameter, Object> params = new EnumMap<>(EventParameter.class);
        params.put(EventParameter.USER_ID, user.getId());

        EventType eventType = EventType.USER_EMAIL_MISSING;

        return new EventData(null, customer, eventType, params, eventType.getSeverity(), generatedAt());
    }

    /**
     * Passes no parameter map (null), unlike generateDeviceEvent, which passes an empty one.
     */
    public static EventData generateCustomerSpecificEventData(final Customer customer, final EventType eventType)
    {
        return new EventData(null, customer, eventType, null, eventType.getSeverity(), generatedAt());
    }

    /**
     * Severity comes from daysLeft, not from expiryDate. The date is only reported, as UTC
     * ISO-8601 text ending in Z.
     */
    public static EventData generateExpiryEvent(final EventType eventType, final Customer customer, final Date expiryDate, final long daysLeft)
    {
        Map<EventParameter, Object> params = new EnumMap<>(EventParameter.class);
        final ZonedDateTime expiryDateTime = ZonedDateTime.ofInstant(expiryDate.toInstant(), ZoneOffset.UTC);
        params.put(EventParameter.EXPIRATION_DATE, expiryDateTime.toString());
        return new EventData(null, customer, eventType, params, eventType.getSeverityCalculated(daysLeft), generatedAt());
    }

    /**
     * Passes an empty EnumMap rather than null, so the event always has a parameter map.
     */
    public static EventData generateDeviceEvent(final Device device, final EventType eventType)
    {
        return new EventData(device, device.getDeviceGroup().getCustomer(), eventType,
            new EnumMap<EventParameter, Object>(EventParameter.class), eventType.getSeverity(), generatedAt());
    }

    public static EventData generateTelecomExpenseManagementThresholdExceededEvent(final Device device)
    {
        return generateDeviceEvent(device, EventType.DEVICE_TEM_THRESHOLD_EXCEEDED);
    }

    /**
     * Creation time is always UTC ISO-8601 text, whatever the server's time zone.
     */
    private static String generatedAt()
    {
        return ZonedDateTime.now(ZoneOffset.UTC).toString();
    }

    /**
     * Constructor
     */
    private EventGenerator()
    {
        // Nothing to do
    }

    public static EventData generateInstalledCertificateAboutToExpireEvent(
        final Device device, final Customer customer, final Date expiryDate, final String certificateName, final long daysLeft)
    {
        // Built as a customer event first, then tied to the device. The customer is passed in, not
        // read from the device.
        final EventData eventData = generateExpiryEvent(EventType.DEVICE_RENEW_INSTALLED_CERTIFICATE, customer, expiryDate, daysLeft);
        eventData.setDevice(device);
        eventData.getParameters().put(EventParameter.CERTIFICATE_NAME, certificateName);
        return eventData;
    }

    public static EventData generateCertificateOfProfileAboutToExpireEvent(
        final ManagedObject profile, final Customer customer, final Date expiryDate, final String certificateName, final long daysLeft)
    {
        // No device is attached; the profile is identified by its managed object id and its name.
        final EventData eventData = generateExpiryEvent(EventType.PROFILE_RENEW_INSTALLED_CERTIFICATE, customer, expiryDate, daysLeft);
        eventData.getParameters().put(EventParameter.PROFILE_ID, profile.getManagedObjectId());
        eventData.getParameters().put(EventParameter.PROFILE_NAME, profile.getName());
        eventData.getParameters().put(EventParameter.CERTIFICATE_NAME, certificateName);
        return eventData;
    }

    public static EventData generateCustomerAfwEnterpriseNotEnrolledEvent(final Customer customer)
    {
        return new EventData(null, customer, EventType.CUSTOMER_AFW_ENTERPRISE_NOT_ENROLLED, null,
                EventType.CUSTOMER_AFW_ENTERPRISE_NOT_ENROLLED.getSeverity(), generatedAt());
    }
}
