/*
 * Builds an HTML email that reports one customer's devices with compliance violations, by filling
 * the EmailTemplate hooks for header, body, footer and subject. The body starts with a localized
 * intro and the localized subject line. It then lists the devices sorted by name, and under each
 * one a bulleted list of its violations sorted by type and then by info. Only violations flagged
 * for admin email become list items, and the violation's info text is added only for a fixed set
 * of criteria types. Device names, descriptions and info text pass through escapeHtml before they
 * go into the markup.
 */
package com.dalvavio.mobilecontrol.server.mail.template;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ComplianceViolationEmailContent extends EmailTemplate {

    private List<Device> deviceList;
    private String customerName;
    private MessageUtils msgUtils;
    /**
     * Read once in the constructor, so the count in the subject and intro is the list size at
     * construction time, even if the list changes later.
     */
    private int sizeOfReportedDevices;

    private static final String MSG_COMPLIANCE_VIOLATION_MAIL_SUBJECT = "compliance_violation_mail_subject";
    private static final String MSG_COMPLIANCE_VIOLATION_MAIL_TEXT = "compliance_violation_mail_text";

    /**
     * A null deviceList throws NullPointerException here, because its size is read at once.
     */
    public ComplianceViolationEmailContent(List<Device> deviceList, String customerName, MessageUtils msgUtils)
    {
        this.deviceList = deviceList;
        this.customerName = customerName;
        this.msgUtils = msgUtils;
        this.sizeOfReportedDevices = deviceList.size();
    }

    @Override
    protected String buildContent() {
        StringBuilder sb = new StringBuilder();

        sb.append(msgUtils.getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_MAIL_TEXT));
        sb.append("<p>");
        // The subject message gets two arguments, the device count as text and then the customer
        // name, for example {"3", customerName} for three devices.
        sb.append(msgUtils.getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_MAIL_SUBJECT, new String[]{String.valueOf(sizeOfReportedDevices), customerName}));
        sb.append("</p><br/>");

        // Sorts the caller's list in place, so whoever passed it in sees it reordered once the
        // content is built.
        Collections.sort(deviceList, new DeviceNameComparator());

        for (Device device : deviceList) {
            List<ComplianceViolation> violations = device.getComplianceViolations();
            sb.append("<strong>");
            sb.append(escapeHtml(device.getName()));
            if (device.getDescription() != null && !device.getDescription().isEmpty()) {
                sb.append(" (");
                sb.append(escapeHtml(device.getDescription()));
                sb.append(")");
            }
            sb.append("</strong>");
            // Also sorts in place whatever list getComplianceViolations returns; if that is null,
            // this throws NullPointerException.
            Collections.sort(violations, new ViolationByTypeAndInfoComparator());
            sb.append("<ul>");
            for (ComplianceViolation violation : violations) {
                // A device whose violations all have the admin-email action off still gets its
                // bold name, followed by an empty list.
                if (violation.getActionEmailAdmin()) {
                    sb.append("<li>");
                    sb.append(mapCriteriaKeyToDisplayName(violation.getType()));
                    if (addViolationInfo(violation)) {
                        sb.append(": ");
                        sb.append(escapeHtml(violation.getInfo()));
                    }
                    sb.append("</li>");
                }
            }
            sb.append("</ul>");
        }

        return sb.toString();
    }

    @Override
    protected String buildHeader() {
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "<style>" +
                "body { font-family: Calibri, sans-serif; font-size: 14px; }" +
                ".disclaimer { color: #a0a0a0; }" +
                "</style>" +
                "<html><head></head><body>";
    }

    @Override
    protected String buildFooter() {
        return "</body></html>";
    }

    @Override
    protected String getSubject() {
        return msgUtils.getLocalizedMessage(MSG_COMPLIANCE_VIOLATION_MAIL_SUBJECT, new String[]{String.valueOf(sizeOfReportedDevices), customerName});
    }

    /**
     * Tells whether the info text of a violation is added to the summary; only for a fixed set of
     * criteria types like min OS version or min client version.
     * @param violation The violation with additional data
     * @return True if the info text of the violation should be added to the summary, otherwise false
     */
    private boolean addViolationInfo(ComplianceViolation violation) {
        // Null or empty info returns false before the type is checked, so ": " is never written
        // with nothing after it.
        if (violation.getInfo() != null && violation.getInfo().length() != 0) {
            ComplianceCriteriaType complianceCriteriaType = violation.getType();

            return complianceCriteriaType.equals(ComplianceCriteriaType.general_min_osversion) ||
                    complianceCriteriaType.equals(ComplianceCriteriaType.general_min_clientversion) ||
                    complianceCriteriaType.equals(ComplianceCriteriaType.general_blacklisted_apps) ||
                    complianceCriteriaType.equals(ComplianceCriteriaType.general_whitelisted_apps) ||
                    complianceCriteriaType.equals(ComplianceCriteriaType.general_mandatory_apps) ||
                    complianceCriteriaType.equals(ComplianceCriteriaType.ios_mandatory_profiles) ||
                    complianceCriteriaType.equals(ComplianceCriteriaType.general_smsec_malware_allowed) ||
                    complianceCriteriaType.equals(ComplianceCriteriaType.general_smsec_suspicious_allowed) ||
                    complianceCriteriaType.equals(ComplianceCriteriaType.general_smsec_unwanted_allowed);
        } else {
            return false;
        }
    }

    private String mapCriteriaKeyToDisplayName(ComplianceCriteriaType complianceCriteriaType) {
        return msgUtils.mapCriteriaKeyToDisplayName(complianceCriteriaType);
    }

    private static String escapeHtml(String value) {
        // String.valueOf turns null into the text "null", so a missing name or info is shown as
        // that word instead of throwing.
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Replaces the five characters that have meaning in HTML text and attributes; for
            // example R&D <1> becomes R&amp;D &lt;1&gt;.
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    static class ViolationByTypeAndInfoComparator implements Comparator<ComplianceViolation>, Serializable {

        private static final long serialVersionUID = -6453340530855179770L;

        @Override
        public int compare(ComplianceViolation o1, ComplianceViolation o2) {

            // The type decides first, and the info is compared only to break ties.
            int result = o1.getType().compareTo(o2.getType());

            if(result == 0){
                // When types tie, info is compared; a null info is ordered first.
                if (o1.getInfo() == null || o2.getInfo() == null) {
                    // Worked: o1 info null and o2 info "x" gives 0 - 1 = -1; both null gives 0 - 0
                    // = 0.
                    result = (o1.getInfo() == null ? 0 : 1) - (o2.getInfo() == null ? 0 : 1);
                } else {
                    // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zeta"
                    // sorts before "alpha".
                    result = o1.getInfo().compareTo(o2.getInfo());
                }
            }

            return result;
        }
    }

    static class DeviceNameComparator implements Comparator<Device>, Serializable {

        private static final long serialVersionUID = -6453340530855179770L;

        @Override
        public int compare(Device d1, Device d2) {

            // A null device, or a device with a null name, is ordered first.
            if(d1 == null || d1.getName() == null) return (d2 == null || d2.getName() == null) ? 0 : -1;
            if(d2 == null || d2.getName() == null) return 1;

            // Uses the same case-sensitive String order, so names starting with uppercase letters
            // come before names starting with lowercase letters.
            return d1.getName().compareTo(d2.getName());
        }
    }

}
