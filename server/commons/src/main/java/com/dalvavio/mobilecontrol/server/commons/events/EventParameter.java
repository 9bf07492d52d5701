package com.dalvavio.mobilecontrol.server.commons.events;

import java.util.HashMap;
import java.util.Map;

/**
 * Possible parameters for events.
 *
 */
public enum EventParameter
{
    EXPIRATION_DATE("expirationDate"),
    PROFILE_ID("profileId"),
    PROFILE_NAME("profileName"),
    CERTIFICATE_NAME("certificateName"),
    /**
     * Transfer name differs from the constant name: USER_ID travels as cloudUserId.
     */
    USER_ID("cloudUserId"),
    DETECTED_AT("detectedAt"),
    IDENTIFIER("identifier"),
    THREAT("threat"),
    IMPLICIT("implicit"),
    TYPE("type"),
    PLACEHOLDER("placeholder"),
    ACTION("action"),
    APP_IDENTIFIER("appIdentifier"),
    /**
     * The SMSEC_ constants reuse the transfer names of THREAT, TYPE, DETECTED_AT and IDENTIFIER.
     */
    SMSEC_THREAT("threat"),
    SMSEC_TYPE("type"),
    SMSEC_DETECTED_AT("detectedAt"),
    SMSEC_IDENTIFIER("identifier"),
    COMLIANCE_VIOLATION_TYPE("complianceViolationType");

    private static final Map<String, EventParameter> MAP = new HashMap<>();

    /**
     * Keyed by transfer name; on a duplicate name the later constant overwrites the earlier one,
     * so fromString("threat") returns SMSEC_THREAT, never THREAT.
     */
    static
    {
        for (EventParameter eventParam : values())
        {
            MAP.put(eventParam.toString(), eventParam);
        }
    }

    private final String _value;

    EventParameter(String value)
    {
        _value = value;
    }

    @Override
    public String toString()
    {
        return _value;
    }

    public static boolean isValid(String value)
    {
        return value != null && MAP.containsKey(value);
    }

    /**
     * returns the {@link EventParameter} which corresponds to the value given as parameter.
     * 
     * @param eventParameterValue value which is used to look for an {@link EventParameter}
     * @return {@link EventParameter} which corresponds to the given value
     * @throws IllegalArgumentException if the value is invalid
     */
    public static EventParameter fromString(String eventParameterValue) throws IllegalArgumentException
    {
        // Null or unknown names throw instead of returning null.
        EventParameter eventParam = MAP.get(eventParameterValue);
        if (eventParam != null)
        {
            return eventParam;
        }
        throw new IllegalArgumentException("No matching EventParameters for " + eventParameterValue);
    }
}
