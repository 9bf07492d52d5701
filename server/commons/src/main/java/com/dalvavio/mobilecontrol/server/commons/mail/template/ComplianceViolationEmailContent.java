/*
 * Builds an HTML notice that lists the devices of one customer which break compliance rules, using
 * localized text from the message helper. Callers fill DeviceMailDTO objects through
 * addComplianceViolation and pass the list to the constructor, which fixes the device count used
 * in both subject and body. buildContent sorts the devices by name and each device's violations by
 * type and info. It writes each device as a bold, escaped heading followed by a bullet list.
 * buildHeader opens the body and buildFooter closes it.
 */
package com.dalvavio.mobilecontrol.server.commons.mail.template;

import com.dalvavio.mobilecontrol.server.mail.template.EmailTemplate;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class ComplianceViolationEmailContent extends EmailTemplate {

    private static final String MSG_COMPLIANCE_VIOLATION_MAIL_SUBJECT = "compliance_violation_mail_subject";
    private static final String MSG_COMPLIANCE_VIOLATION_MAIL_TEXT = "compliance_violation_mail_text";
    private List<DeviceMailDTO> deviceList;
    private String customerName;
    private MessageUtils msgUtils;
    /**
     * Read from deviceList.size() once, at construction, so devices added to or removed from the
     * list afterwards do not change the count shown in the subject and body.
     */
    private int sizeOfReportedDevices;

    /**
     * One device in the report; its violations collect in insertion order and are sorted only on a
     * copy when the mail is built.
     */
    public static class DeviceMailDTO {

        String deviceName;
        String description;
        List<ComplianceViolationDTO> complianceViolationDTOs = new ArrayList<>();

        public DeviceMailDTO(final String deviceName, final String description) {
            this.deviceName = deviceName;
            this.description = description;
        }

        public void addComplianceViolation(final ComplianceCriteriaType type, final String info) {
            complianceViolationDTOs.add(new ComplianceViolationDTO(type, info));
        }

    }

    static class ComplianceViolationDTO {

        ComplianceCriteriaType type;
        String info;

        public ComplianceViolationDTO(final ComplianceCriteriaType type, final String info) {
            this.type = type;
            this.info = info;
        }
    }

    /**
     * deviceList must not be null, because its size is read here; the list is kept by reference,
     * not copied.
     */
    public ComplianceViolationEmailContent(final List<DeviceMailDTO> deviceList, final String customerName, final MessageUtils msgUtils) {
        this.deviceList = deviceList;
        this.customerName = customerName;
        this.msgUtils = msgUtils;
        this.sizeOfReportedDevices = deviceList.size();
    }

    @Override
    protected String buildContent() {
        StringBuilder sb = new StringBuilder();

        // The text key takes no parameters; the subject key is then rendered again as a paragraph
        // with the count and customer name, e.g. 3 devices for customer "Branch A" fills the
        // parameters "3" and "Branch A", so the body repeats the subject.
        sb.append(msgUtils.getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_MAIL_TEXT));

        sb.append("<p>");
        sb.append(msgUtils.getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_MAIL_SUBJECT,
            new String[]{String.valueOf(sizeOfReportedDevices), customerName}));
        sb.append("</p>");
        sb.append("<br/>");

        // Sorts the list object passed to the constructor itself, so after buildContent runs the
        // caller's list is left in device-name order.
        Collections.sort(deviceList, new DeviceNameComparator());

        for (DeviceMailDTO device : deviceList) {

            List<ComplianceViolationDTO> violations = device.complianceViolationDTOs;

            sb.append("<strong>");
            // Device text is HTML-escaped before going into markup; for example, "<" becomes
            // "&lt;".
            sb.append(StringEscapeUtils.escapeHtml4(device.deviceName));

            if (StringUtils.isNotBlank(device.description)) {
                sb.append(" (");
                sb.append(StringEscapeUtils.escapeHtml4(device.description));
                sb.append(")");
            }
            sb.append("</strong>");

            // Sorting a copy keeps the device's own violation list in insertion order.
            ArrayList<ComplianceViolationDTO> sortedViolations = new ArrayList<>(violations);
            Collections.sort(sortedViolations, new ViolationByTypeAndInfoComparator());

            sb.append("<ul>");
            for (ComplianceViolationDTO violation : sortedViolations) {
                sb.append("<li>");
                sb.append(mapCriteriaKeyToDisplayName(violation.type));
                // Only some criteria types get their info text after a colon; the others show just
                // the display name.
                if (addViolationInfo(violation)) {
                    sb.append(": ");
                    sb.append(StringEscapeUtils.escapeHtml4(violation.info));
                }
                sb.append("</li>");
            }
            sb.append("</ul>");

        }

        return sb.toString();
    }

    @Override
    protected String buildHeader() {
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style>body { font-family: Calibri, sans-serif; font-size: 14px; }" +
                ".disclaimer { color: #a0a0a0; }</style><html><head></head><body>";
    }

    @Override
    protected String buildFooter() {
        return "</body></html>";
    }

    /**
     * True only when info is not blank and the type is one of the nine listed; e.g.
     * general_min_osversion with info "14" renders as the name plus ": 14", while the same type
     * with a blank info shows only the name.
     */
    private boolean addViolationInfo(ComplianceViolationDTO violation) {

        if (StringUtils.isBlank(violation.info)) {
            return false;
        }

        ComplianceCriteriaType type = violation.type;
        return (type.equals(ComplianceCriteriaType.general_min_osversion)
                || type.equals(ComplianceCriteriaType.general_min_clientversion)
                || type.equals(ComplianceCriteriaType.general_blacklisted_apps)
                || type.equals(ComplianceCriteriaType.general_whitelisted_apps)
                || type.equals(ComplianceCriteriaType.general_mandatory_apps)
                || type.equals(ComplianceCriteriaType.ios_mandatory_profiles)
                || type.equals(ComplianceCriteriaType.general_smsec_malware_allowed)
                || type.equals(ComplianceCriteriaType.general_smsec_suspicious_allowed)
                || type.equals(ComplianceCriteriaType.general_smsec_unwanted_allowed));

    }

    private String mapCriteriaKeyToDisplayName(ComplianceCriteriaType complianceCriteriaType) {
        return msgUtils.mapCriteriaKeyToDisplayName(complianceCriteriaType);
    }

    static class ViolationByTypeAndInfoComparator implements Comparator<ComplianceViolationDTO>, Serializable {
        private static final long serialVersionUID = -6453340530855179770L;

        @Override
        public int compare(ComplianceViolationDTO o1,
                           ComplianceViolationDTO o2) {

            // Orders by the enum's declaration order of the type first, then by info in natural
            // String order; a null info is ordered first.
            int result = o1.type.compareTo(o2.type);
            if (result == 0) {
                if (o1.info == null || o2.info == null) {
                    // A null info maps to 0 and a present one to 1, so o1.info null against
                    // o2.info "x" gives 0 - 1 = -1 and o1 comes first, while two nulls give 0.
                    result = (o1.info == null ? 0 : 1) - (o2.info == null ? 0 : 1);
                } else {
                    result = o1.info.compareTo(o2.info);
                }
            }
            return result;
        }
    }

    static class DeviceNameComparator implements Comparator<DeviceMailDTO>, Serializable {
        private static final long serialVersionUID = -6453340530855179770L;

        @Override
        public int compare(DeviceMailDTO d1,
                           DeviceMailDTO d2) {

            // A null device, or one with a null name, sorts before any named device, and two such
            // entries compare equal; e.g. a null name against "tablet-7" gives -1.
            if (d1 == null || d1.deviceName == null) {

                return (d2 == null || d2.deviceName == null) ? 0 : -1;
            }

            if (d2 == null || d2.deviceName == null) {
                return 1;
            }

            return d1.deviceName.compareTo(d2.deviceName);
        }
    }

    @Override
    protected String getSubject() {
        // Same key and parameters as the first paragraph of the body, so the subject and that
        // paragraph read alike.
        return msgUtils.getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_MAIL_SUBJECT,
                new String[]{String.valueOf(sizeOfReportedDevices), customerName});
    }

}
