/*
 * Renders each mail template in English and checks that subject and content hold every value
 * passed in. The text must contain no missing-message marker and no leftover single-digit
 * placeholder such as {0}. Each test builds a template with distinctive values and hands it, with
 * those values, to assertHolds. Several cover edge cases of the compliance-violation mail, such as
 * devices without names and violations without info. Two MessageUtils classes from different
 * packages appear, each matching the package of the template it feeds.
 */
package com.dalvavio.mobilecontrol.server.commons.mail.template;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.SupportedEnrollmentType;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.DeviceTaskEventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.ExpirationEventHistory;
import com.dalvavio.mobilecontrol.server.commons.events.EventSeverity;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.mail.template.EmailTemplate;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/** The mails' texts (messages/core_messages) hold every value their callers pass. */
public class CoreMailTextsTest {

    /**
     * English messages for the templates of this package.
     */
    private final MessageUtils messages = new MessageUtils("en");

    /**
     * Builds count distinct values, value-0- through value-(count-1)-. The trailing dash keeps
     * value-1- from matching inside value-10-.
     */
    private static String[] values(int count) {
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = "value-" + i + "-";
        }
        return values;
    }

    private static void assertHolds(EmailTemplate mail, String[] values) {
        // Subject and content are checked together, so a value may appear in either.
        String text = mail.buildEmailSubject() + mail.buildEmailContent();
        // The rendered text is the assertion message, so a failure prints the whole mail.
        assertFalse(text, text.contains(MessageUtils.MISSING_MESSAGE_MARKER));
        for (String value : values) {
            assertTrue(value + " in " + text, text.contains(value));
        }
        // (?s) lets . match line breaks, so the pattern finds a one-digit placeholder like {3}
        // anywhere in multi-line content. A two-digit form such as {10} does not match it.
        assertFalse(text, text.matches("(?s).*\\{\\d\\}.*"));
    }

    @Test
    public void passwordResetMailsCarryTheResetLink() {
        String link = "https://mdm.example/ssp/passwordreset?token=1";
        // Both values of the boolean flag are rendered, and each must carry the link as an href
        // attribute.
        assertHolds(new PasswordResetMailContent(link, messages, true), new String[] {"href=\"" + link + "\""});
        assertHolds(new PasswordResetMailContent(link, messages, false), new String[] {"href=\"" + link + "\""});
    }

    @Test
    public void enrollmentMailsOfEveryPlatformCarryTheWorkersValues() {
        // Each row holds the platform, the enrollment type or null, a flag, and how many body
        // values that variant takes. For example, windowsphone and windowsdesktop take 10, and the
        // two IoT platforms take 1.
        Object[][] mails = {
            {OsPlatform.android, null, false, 5}, {OsPlatform.android, null, true, 5},
            {OsPlatform.android, SupportedEnrollmentType.AFW_DEVICE_OWNER, false, 5},
            {OsPlatform.android, SupportedEnrollmentType.AFW_PROFILE_OWNER, false, 5},
            {OsPlatform.ios, null, false, 5}, {OsPlatform.windowsphone, null, false, 10},
            {OsPlatform.windowsdesktop, null, false, 10}, {OsPlatform.androidiot, null, false, 1},
            {OsPlatform.windowsiot, null, false, 1}, {OsPlatform.macos, null, false, 3}};
        for (Object[] mail : mails) {
            // mail[3] sizes the values, so a template that leaves out one of its placeholders
            // leaves some value-N- missing from the text.
            String[] body = values((Integer) mail[3]);
            // The device name alice-phone goes in a separate array and must also appear in the
            // subject.
            EnrollmentMailContent content = new EnrollmentMailContent(body, new String[] {"alice-phone"}, (OsPlatform) mail[0],
                    messages, new Date(0), false, (Boolean) mail[2], (SupportedEnrollmentType) mail[1]);
            assertHolds(content, body);
            // The subject check holds apart from assertHolds, which accepts a value found only in
            // the content.
            assertTrue(content.buildEmailSubject().contains("alice-phone"));
        }
    }

    @Test
    public void welcomeAndAppReconfigurationMailsCarryTheirValues() {
        // Display name, login name and reset link must each appear in the welcome mail.
        com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUser user =
                new com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUser();
        user.setDisplayName("Alice Example");
        user.setLoginName("alice");
        assertHolds(new WelcomeMailContent(user, "https://mdm.example/reset", messages),
                new String[] {"Alice Example", "alice", "https://mdm.example/reset"});
        // The iOS app reconfiguration mail is given five parameters, and each must appear.
        String[] params = values(5);
        assertHolds(new ReconfigureSmcAppMailContent(params, OsPlatform.ios, messages), params);
    }

    @Test
    public void complianceViolationMailListsADeviceWhoseViolationsOfOneTypeLackAnInfo() {
        // Two violations of the same type on one device, one with info 9.0 and one without. Both
        // request an admin mail, so both reach the template.
        com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation withInfo =
                new com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation();
        withInfo.setType(com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaType.general_min_osversion);
        withInfo.setInfo("9.0");
        withInfo.setActionEmailAdmin(true);
        com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation withoutInfo =
                new com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation();
        withoutInfo.setType(com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaType.general_min_osversion);
        withoutInfo.setActionEmailAdmin(true);
        com.dalvavio.mobilecontrol.server.device.Device device = new com.dalvavio.mobilecontrol.server.device.Device();
        device.setName("alice-phone");
        device.setComplianceViolations(new java.util.ArrayList<>(Arrays.asList(withInfo, withoutInfo)));
        // This overload takes server Device entities and the tools-package MessageUtils built from
        // a Locale.
        assertHolds(new com.dalvavio.mobilecontrol.server.mail.template.ComplianceViolationEmailContent(
                new java.util.ArrayList<>(Arrays.asList(device)), "Example Corp",
                new com.dalvavio.mobilecontrol.server.tools.MessageUtils(Locale.ENGLISH)),
                new String[] {"Example Corp", "alice-phone", "9.0"});
    }

    @Test
    public void complianceViolationMailsSortADeviceWithoutANameAndAViolationWithoutAnInfo() {
        // DeviceMailDTO is built directly, with the same type added twice: once with info 9.0 and
        // once with null.
        ComplianceViolationEmailContent.DeviceMailDTO phone = new ComplianceViolationEmailContent.DeviceMailDTO("alice-phone", null);
        phone.addComplianceViolation(com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaType.general_min_osversion, "9.0");
        phone.addComplianceViolation(com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaType.general_min_osversion, null);
        // A DTO with a null name comes first, so sorting must cope with a null name next to
        // alice-phone.
        assertHolds(new ComplianceViolationEmailContent(new java.util.ArrayList<>(Arrays.asList(
                new ComplianceViolationEmailContent.DeviceMailDTO(null, null), phone)), "Example Corp", messages),
                new String[] {"Example Corp", "alice-phone", "9.0"});
        // The same null-name case through the entity overload: one device has no name set, and
        // both have empty violation lists.
        com.dalvavio.mobilecontrol.server.device.Device unnamed = new com.dalvavio.mobilecontrol.server.device.Device();
        unnamed.setComplianceViolations(new java.util.ArrayList<>());
        com.dalvavio.mobilecontrol.server.device.Device named = new com.dalvavio.mobilecontrol.server.device.Device();
        named.setName("alice-phone");
        named.setComplianceViolations(new java.util.ArrayList<>());
        assertHolds(new com.dalvavio.mobilecontrol.server.mail.template.ComplianceViolationEmailContent(
                new java.util.ArrayList<>(Arrays.asList(unnamed, named)), "Example Corp",
                new com.dalvavio.mobilecontrol.server.tools.MessageUtils(Locale.ENGLISH)),
                new String[] {"Example Corp", "alice-phone"});
    }

    @Test
    public void eventHistoryMailDescribesEachEvent() {
        // The group name Sales must appear for the device's event.
        DeviceGroup group = new DeviceGroup();
        group.setName("Sales");
        Device device = new Device();
        device.setName("alice-phone");
        device.setDeviceGroup(group);
        EventHistory task = new EventHistory();
        task.setDevice(device);
        task.setType(EventType.DEVICE_TASK_FAILED);
        task.setSeverity(EventSeverity.MEDIUM);
        task.setReportedAt(0L);
        EventHistory expiry = new EventHistory();
        expiry.setType(EventType.CUSTOMER_RENEW_APPLE_VPP_TOKEN);
        expiry.setSeverity(EventSeverity.HIGH);
        expiry.setReportedAt(0L);
        // One device-task event for installApp and one expiration event. With the filter text
        // HIGH_MEDIUM, the MEDIUM task event must still be shown, since its device name and group
        // are expected.
        EventHistoryEmailContent mail = new EventHistoryEmailContent(Arrays.asList(new DeviceTaskEventHistory(task, "installApp"),
                new ExpirationEventHistory(expiry, new Date(0))), "Example Corp", messages, "https://mdm.example/admin", "HIGH_MEDIUM");
        // The admin link must appear as an href attribute.
        assertHolds(mail, new String[] {"Example Corp", "href=\"https://mdm.example/admin\"", "alice-phone", "Sales"});
    }
}
