/*
 * Renders a localized HTML report of event history entries for one customer, with a subject that
 * states the entry count. buildContent first splits the entries into general events, which have no
 * device, and per-device groups ordered by device name. It then writes a summary, an admin portal
 * link and the server time zone, followed by one table for the general events and one per device.
 * The count is taken once in the constructor, while grouping reruns on each buildContent call and
 * must run before eventsGeneral or eventsDevices are read. Device, group and user names are
 * HTML-escaped.
 */
package com.dalvavio.mobilecontrol.server.commons.mail.template;

import com.dalvavio.mobilecontrol.server.mail.template.EmailTemplate;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistory;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class EventHistoryEmailContent extends EmailTemplate {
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
     * Filled by sortEvents; both fields are null until buildContent has run.
     */
    private Map<Device, List<EventHistory>> eventsDevices;
    private List<EventHistory> eventsGeneral;
    private String customerName;
    private String adminPortal;
    private MessageUtils msgUtils;
    /**
     * Size of eventHistoryList when the constructor ran; both the subject and the summary line
     * show it.
     */
    private int sizeOfReportedEventHistories;
    /**
     * Setting string compared against "HIGH", "HIGH_MEDIUM" and "HIGH_MEDIUM_LOW"; any other value
     * counts as none of them.
     */
    private String severity;

    public EventHistoryEmailContent(List<EventHistory> eventHistoryList, String customerName, MessageUtils msgUtils, String adminPortal, String severity) {
        this.eventHistoryList = eventHistoryList;
        this.customerName = customerName;
        this.adminPortal = adminPortal;
        this.msgUtils = msgUtils;
        this.severity = severity;
        this.sizeOfReportedEventHistories = eventHistoryList.size();
    }

    @Override
    protected String buildContent() {
        // Rebuilds both groupings from scratch, so a second buildContent call does not duplicate
        // rows.
        sortEvents();
        StringBuilder sb = new StringBuilder();
        sb.append("<p>");
        sb.append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT));
        sb.append("</p>");
        sb.append("<p>");
        sb.append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_SUMMARY, new String[]{String.valueOf(sizeOfReportedEventHistories), customerName}));

        // The severity sentence is added only for these two settings; any other value, null
        // included, omits it.
        if ("HIGH".equals(severity) || "HIGH_MEDIUM".equals(severity)) {
            sb.append(" ");
            sb.append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_SEVERITY, new String[]{getSeverity()}));
        }

        sb.append("</p>");
        sb.append("<p>");
        sb.append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_LINK_ADMIN, new String[]{adminPortal}));
        sb.append("</p>");
        sb.append("<p>");
        sb.append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_TIMEZONE, new String[]{msgUtils.getServerTimeZone()}));
        sb.append("</p>");

        // The general heading and table are skipped when every event has a device. The device
        // heading below is written even when there are no device events.
        if (!eventsGeneral.isEmpty()) {
            sb.append("<h3>");
            sb.append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_GENERAL));
            sb.append("</h3>");
            createTable(sb, eventsGeneral);
            sb.append("<br/>");
        }

        sb.append("<h3>");
        sb.append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_DEVICE));
        sb.append("</h3>");

        // Iterates in the TreeMap's name order, writing one bold caption and one table per device.
        for (Map.Entry<Device, List<EventHistory>> entry : eventsDevices.entrySet()) {
            Device device = entry.getKey();
            sb.append("<strong>");
            sb.append(StringEscapeUtils.escapeHtml4(device.getName()));
            // The description is shown only when it is non-blank. The user part likewise appears
            // only when a user with a non-blank display name exists.
            if (device.getDescription() != null && StringUtils.isNotBlank(device.getDescription())) {
                sb.append(" - ");
                sb.append(StringEscapeUtils.escapeHtml4(device.getDescription()));
            }
            sb.append(" (");
            sb.append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_DEVICEGROUP) + " ");
            sb.append(StringEscapeUtils.escapeHtml4(device.getDeviceGroup().getName()));
            if (device.getUser() != null && StringUtils.isNotBlank(device.getUser().getDisplayName())) {
                sb.append(", ");
                sb.append(msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_TEXT_USER) + " ");
                sb.append(StringEscapeUtils.escapeHtml4(device.getUser().getDisplayName()));
            }
            sb.append(")");
            sb.append("</strong>");
            sb.append("<br/>");
            createTable(sb, entry.getValue());
            sb.append("<br/>");
        }
        return sb.toString();
    }

    /**
     * Names the lowest severity that the setting includes. "HIGH_MEDIUM" gives the medium text,
     * "HIGH_MEDIUM_LOW" the low text, and "HIGH" or any other value falls back to the high text.
     */
    private String getSeverity() {
        String messageSeverity = msgUtils.getLocalizedMessage(EVENT_SEVERITY_HIGH);

        if ("HIGH_MEDIUM".equals(severity)) {
            messageSeverity = msgUtils.getLocalizedMessage(EVENT_SEVERITY_MEDIUM);
        } else if ("HIGH_MEDIUM_LOW".equals(severity)) {
            messageSeverity = msgUtils.getLocalizedMessage(EVENT_SEVERITY_LOW);
        }
        return messageSeverity;
    }


    /**
     * Appends one row per event with three padded cells: localized severity, reported time and a
     * type description. An empty list still yields an empty table element.
     */
    private void createTable(StringBuilder sb, List<EventHistory> eventHistories) {
        sb.append("<table>");
        for (EventHistory eventHistory : eventHistories) {
            sb.append("<tr>");
            sb.append("<td style=\"padding:5px;\">");
            sb.append(msgUtils.getLocalizedMessage(eventHistory.getSeverity().getMessage()));
            sb.append("</td>");
            sb.append("<td style=\"padding:5px;\">");
            // reportedAt is taken as milliseconds since the epoch, as Date(long) expects, and
            // formatted with the combined date-time pattern.
            sb.append(MessageUtils.getLocalizedDate(new Date(eventHistory.getReportedAt().longValue()), msgUtils.getPatternBoth(), msgUtils.getLocale()));
            sb.append("</td>");
            sb.append("<td style=\"padding:5px;\">");
            // Dates inside the description use the date-only pattern, and the method reference
            // lets the mapper resolve message keys through this msgUtils.
            sb.append(MessageUtils.mapEventHistoryTypeToDescription(eventHistory, msgUtils.getPatternDate(), msgUtils.getLocale(), msgUtils::getLocalizedMessage));
            sb.append("</td>");
            sb.append("</tr>");
        }
        sb.append("</table>");
    }

    private void sortEvents() {
        // The comparator compares names only, so two distinct devices with equal names share one
        // entry, keyed by the first device and collecting the events of both. Ordering follows
        // case-sensitive String order.
        this.eventsDevices = new TreeMap<>((d1, d2) -> d1.getName().compareTo(d2.getName()));
        this.eventsGeneral = new ArrayList<>();
        for (EventHistory eventHistory : eventHistoryList) {
            Device device = eventHistory.getDevice();
            if (device == null) {
                eventsGeneral.add(eventHistory);
                continue;
            }
            // get and put both go through the comparator, so this lookup matches by device name
            // rather than by Device equality.
            if (this.eventsDevices.get(device) == null) {
                List<EventHistory> events = new ArrayList<>();
                events.add(eventHistory);
                this.eventsDevices.put(device, events);
            } else {
                this.eventsDevices.get(device).add(eventHistory);
            }
        }
    }

    @Override
    protected String buildHeader() {
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style>body { font-family: Calibri, sans-serif; font-size: 14px; }.disclaimer { color: #a0a0a0; }</style><html><head></head><body>";
    }

    @Override
    protected String buildFooter() {
        return "</body></html>";
    }

    @Override
    protected String getSubject() {
        // Uses the same count and customer name as the summary line, in the same argument order.
        return msgUtils.getLocalizedMessage(MSG_EVENT_HISTORY_MAIL_SUBJECT, new String[]{String.valueOf(sizeOfReportedEventHistories), customerName});
    }
}
