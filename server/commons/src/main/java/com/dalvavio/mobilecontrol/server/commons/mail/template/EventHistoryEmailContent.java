/*
 * Renders an HTML email that reports a batch of event history entries for one customer.
 * buildContent first calls sortEvents to split the entries into a list of entries without a device
 * and a map keyed by device. It then writes paragraphs for the intro, the summary, an optional
 * severity note, the admin portal link and the server time zone. After those come one table for
 * the general events and one table per device, each built by createTable. The entry count is taken
 * once in the constructor and is shared by the summary and getSubject, and every text comes from
 * the MessageUtils instance passed in.
 */
package com.dalvavio.mobilecontrol.server.commons.mail.template;

import com.dalvavio.mobilecontrol.server.mail.template.EmailTemplate;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistory;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds the content for the event history email.
 */
public class EventHistoryEmailContent extends EmailTemplate {

    /**
     * Message keys looked up through msgUtils; the three severity keys below are read only by
     * getSeverity.
     */
    private static final String MSG_EVENT_HISTORY_MAIL_SUBJECT = "event_history_mail_subject";
    private static final String MSG_EVENT_HISTORY_MAIL_TEXT = "event_history_mail_text";
    private static final String MSG_EVENT_HISTORY_MAIL_TEXT_GENERAL = "event_history_mail_text_general";
    private static final String MSG_EVENT_HISTORY_MAIL_TEXT_DEVICE = "event_history_mail_text_device";
    private static final String MSG_EVENT_HISTORY_MAIL_TEXT_TIMEZONE = "event_history_mail_text_timezone";
    private static final String MSG_EVENT_HISTORY_MAIL_TEXT_DEVICEGROUP = "event_history_mail_text_devicegroup";
    private static final String MSG_EVENT_HISTORY_MAIL_TEXT_USER = "event_history_mail_text_user";
    private static final String MSG_EVENT_HISTORY_MAIL_TEXT_LINK_ADMIN = "event_history_mail_text_link_admin";
    private static final String MSG_EVENT_HISTORY_MAIL_TEXT_SUMMARY = "event_history_mail_text_summary";
    private static final String MSG_EVENT_HISTORY_MAIL_TEXT_SEVERITY = "event_history_mail_text_severity";
    private static final String EVENT_SEVERITY_LOW = "event_severity_low";
    private static final String EVENT_SEVERITY_MEDIUM = "event_severity_medium";
    private static final String EVENT_SEVERITY_HIGH = "event_severity_high";

    private List<EventHistory> eventHistoryList;
    /**
     * Filled by sortEvents on each buildContent call and null before the first call, so only code
     * that runs after sortEvents can read these two fields.
     */
    private Map<Device, List<EventHistory>> eventsDevices;
    private List<EventHistory> eventsGeneral;
    private String customerName;
    private String adminPortal;
    private MessageUtils msgUtils;
    /**
     * Captured from the list size at construction, so entries added to or removed from the list
     * later change the tables but not the count shown in the summary or subject.
     */
    private int sizeOfReportedEventHistories;
    private String severity;

    public EventHistoryEmailContent(List<EventHistory> eventHistoryList, String customerName, MessageUtils msgUtils, String adminPortal, String severity) {
        this.eventHistoryList = eventHistoryList;
        this.customerName = customerName;
        this.adminPortal = adminPortal;
        this.msgUtils = msgUtils;
        this.severity  = severity;
        // Calling size() here means a null list throws NullPointerException at construction.
        sizeOfReportedEventHistories = eventHistoryList.size();
    }
    @Override
    protected String buildContent() {
        // Must run before anything below reads eventsGeneral or eventsDevices; it rebuilds both
        // from scratch, so repeated calls do not duplicate rows.
        sortEvents();
        StringBuilder sb = new StringBuilder();
        sb.append("<p>").append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT)).append("</p>");

        // The summary paragraph is left open so the severity sentence can join it; it is closed
        // after the severity check.
        sb.append("<p>").append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_SUMMARY,
                new String[]{String.valueOf(sizeOfReportedEventHistories), customerName}));

        // Only the literals HIGH and HIGH_MEDIUM add the severity sentence; any other value, null
        // included, skips it. Example: "HIGH_MEDIUM" appends the sentence with the medium label
        // from getSeverity.
        if ("HIGH".equals(severity) || "HIGH_MEDIUM".equals(severity))
            sb.append(" ").append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_SEVERITY, new String[]{getSeverity()}));

        sb.append("</p>");

        sb.append("<p>").append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_LINK_ADMIN, new String[]{adminPortal})).append("</p>");
        sb.append("<p>").append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_TIMEZONE, new String[]{msgUtils.getServerTimeZone()})).append("</p>");

        // The general section, heading included, is written only when at least one entry had no
        // device.
        if (!eventsGeneral.isEmpty()) {
            sb.append("<h3>").append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_GENERAL)).append("</h3>");
            createTable(sb, eventsGeneral);
            sb.append("<br/>");
        }
        // The device heading is written even when no entry has a device, and then has no tables
        // under it.
        sb.append("<h3>").append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_DEVICE)).append("</h3>");
        // Devices appear in HashMap iteration order, which depends on Device hashing rather than
        // on the input order; the entries within each device keep their input order.
        for (Map.Entry<Device, List<EventHistory>> entry : eventsDevices.entrySet()) {
            Device device = entry.getKey();
            sb.append("<strong>").append(StringEscapeUtils.escapeHtml4(device.getName()));
            // The description is added only when it holds non-whitespace text; device name,
            // description, group name and user name are all HTML-escaped.
            if (device.getDescription() != null && StringUtils.isNotBlank(device.getDescription()))
                sb.append(" - ").append(StringEscapeUtils.escapeHtml4(device.getDescription()));
            // getDeviceGroup() is dereferenced without a check, so each device in the list needs a
            // group.
            sb.append(" (").append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_DEVICEGROUP) + " ").append(StringEscapeUtils.escapeHtml4(device.getDeviceGroup().getName()));
            // The user part is added only for a device with a user whose display name is
            // non-blank.
            if (device.getUser() != null && StringUtils.isNotBlank(device.getUser().getDisplayName()))
                sb.append(", ").append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_USER) + " ").append(StringEscapeUtils.escapeHtml4(device.getUser().getDisplayName()));
            sb.append(")").append("</strong>");
            sb.append("<br/>");

            createTable(sb, entry.getValue());
            sb.append("<br/>");
        }
        return sb.toString();
    }

    /**
     * Maps the severity setting to a localized label: HIGH_MEDIUM gives the medium label,
     * HIGH_MEDIUM_LOW gives the low label, and every other value, e.g. HIGH, gives the high label.
     */
    private String getSeverity(){
        String messageSeverity = msgUtils.getLocalizedMessage(EVENT_SEVERITY_HIGH);
        if("HIGH_MEDIUM".equals(severity))
            messageSeverity = msgUtils.getLocalizedMessage(EVENT_SEVERITY_MEDIUM);
        else if("HIGH_MEDIUM_LOW".equals(severity))
            messageSeverity = msgUtils.getLocalizedMessage(EVENT_SEVERITY_LOW);
        return messageSeverity;
    }

    /**
     * Creates a table with the informations of given EventHistoryList.
     * @param sb stringbuilder to write table informations into
     * @param eventHistories list of EventHistories
     */
    private void createTable(StringBuilder sb, List<EventHistory> eventHistories){
        // An empty list still produces an empty table element.
        sb.append("<table>");
        for (EventHistory eventHistory : eventHistories) {
            sb.append("<tr>");
            // The first cell holds the entry's severity message key, localized.
            sb.append("<td style=\"padding:5px;\">").append(msgUtils.getLocalizedMessage(eventHistory.getSeverity().getMessage())).append("</td>");
            // reportedAt goes to the Date(long) constructor, so it is read as milliseconds since
            // the epoch, then formatted with the combined date and time pattern in msgUtils'
            // locale.
            sb.append("<td style=\"padding:5px;\">").append(MessageUtils.getLocalizedDate(new Date(eventHistory.getReportedAt()), msgUtils.getPatternBoth(), msgUtils.getLocale())).append("</td>");
            // The description text is produced by MessageUtils, which receives the date pattern,
            // the locale and a method reference to getLocalizedMessage for the texts it needs.
            sb.append("<td style=\"padding:5px;\">").append(MessageUtils.mapEventHistoryTypeToDescription(eventHistory, msgUtils.getPatternDate(), msgUtils.getLocale(), msgUtils::getLocalizedMessage)).append("</td>");
            sb.append("</tr>");
        }
        sb.append("</table>");
    }

    /**
     * Sorts the event history list.
     * Devices as key in a map with their corresponding eventHistory as list value.
     * General eventHistories without device assigned are fill into a list.
     */
    private void sortEvents(){
        // Grouping relies on Device equals and hashCode, so entries whose devices compare equal
        // share one list. Example: e1 (device A), e2 (no device) and e3 (device A) give
        // eventsGeneral [e2] and eventsDevices {A: [e1, e3]}.
        eventsDevices = new HashMap<>();
        eventsGeneral = new ArrayList<>();
        for (EventHistory eventHistory : eventHistoryList) {
            Device device = eventHistory.getDevice();
            if (device == null) {
                eventsGeneral.add(eventHistory);
            } else {
                if (eventsDevices.get(device) == null) {
                    List<EventHistory> events = new ArrayList<>();
                    events.add(eventHistory);
                    eventsDevices.put(device, events);
                } else {
                    eventsDevices.get(device).add(eventHistory);
                }
            }
        }
    }

    @Override
    protected String buildHeader() {
        // Fixed opening markup: a UTF-8 content type, the body font and a disclaimer style, then
        // the opening body tag that buildFooter closes.
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style>body { font-family: Calibri, sans-serif; font-size: 14px; }.disclaimer { color: #a0a0a0; }</style><html><head></head><body>";
    }

    @Override
    protected String buildFooter() {
        return "</body></html>";
    }

    @Override
    protected String getSubject() {
        // Uses the same count and customer name arguments as the summary paragraph.
        return msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_SUBJECT, new String[]{String.valueOf(sizeOfReportedEventHistories), customerName});
    }
}
