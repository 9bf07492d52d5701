/*
 * Checks event history descriptions against the admin UI's real messages.properties, read from a
 * path relative to the working directory. The tests therefore find the file only when run from the
 * directory that contains the adminui module. describe passes the loaded Properties as the lookup
 * function to mapEventHistoryTypeToDescription, together with a fixed date pattern and the English
 * locale. One test checks that every event type and compliance criteria type has a bundle key, and
 * the others compare finished texts for specific event subclasses.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.ComplianceViolationEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.DeviceTaskEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.DeviceUnenrollmentEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.ExpirationEventHistory;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The event history's texts: each event's template comes from the admin UI's bundle and gets the event's values. */
public class MessageUtilsEventHistoryTest {

    private static final Properties BUNDLE = new Properties();

    @BeforeClass
    public static void loadBundle() throws Exception {
        // Reading through an InputStreamReader in UTF-8 matters, because Properties.load on a raw
        // stream decodes ISO-8859-1 and would garble non-ASCII texts.
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(
                "adminui/src/main/resources/com/dalvavio/mobilecontrol/server/adminui/messages/messages.properties")),
                StandardCharsets.UTF_8)) {
            BUNDLE.load(reader);
        }
    }

    private static String describe(EventHistory event) {
        return MessageUtils.mapEventHistoryTypeToDescription(event, "yyyy-MM-dd", Locale.ENGLISH, BUNDLE::getProperty);
    }

    private static EventHistory event(EventType type) {
        EventHistory event = new EventHistory();
        event.setType(type);
        return event;
    }

    @Test
    public void everyEventTypeAndViolationHasItsText() {
        for (EventType type : EventType.values()) {
            assertNotNull(type.name(), BUNDLE.getProperty(type.getMessage()));
        }
        for (ComplianceCriteriaType type : ComplianceCriteriaType.values()) {
            // Violation keys are built as event_violation_ followed by the constant's toString, so
            // renaming a ComplianceCriteriaType constant needs a matching bundle key.
            assertNotNull(type.name(), BUNDLE.getProperty("event_violation_" + type));
        }
    }

    @Test
    public void descriptionsCarryTheAppTaskAndViolation() {
        // Each subclass wraps a bare event of the given type and adds one value: an app name, a
        // task name, or a criteria type plus an app id. The values must reach the text in readable
        // form, for example smc becomes SMC app and lock becomes Lock.
        assertEquals("First enrollment of SMC app",
                describe(new DeviceUnenrollmentEventHistory(event(EventType.DEVICE_FIRST_TIME_ENROLLED), "smc")));
        assertEquals("Task failed: Lock", describe(new DeviceTaskEventHistory(event(EventType.DEVICE_TASK_FAILED), "lock")));
        assertEquals("Compliance violation: the forbidden app com.example.game is installed",
                describe(new ComplianceViolationEventHistory(event(EventType.DEVICE_COMPLIANCE_VIOLATION_DETECTED),
                        ComplianceCriteriaType.general_blacklisted_apps, "com.example.game")));
    }

    @Test
    public void expirationWithoutDateIsStillDescribed() {
        String template = BUNDLE.getProperty(EventType.CUSTOMER_RENEW_APNS_CERTIFICATE.getMessage());
        // The expected text is the template with its {0} placeholder removed. A null expiration
        // date must therefore yield an empty string in place of the date, rather than the word
        // null or an exception.
        assertEquals(template.replace("{0}", ""),
                describe(new ExpirationEventHistory(event(EventType.CUSTOMER_RENEW_APNS_CERTIFICATE), null)));
    }
}
