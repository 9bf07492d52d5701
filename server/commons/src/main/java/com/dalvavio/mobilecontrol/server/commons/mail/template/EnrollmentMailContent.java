/*
 * Builds the localized HTML body and subject of a device enrollment mail by overriding the header,
 * content, footer and subject hooks of EmailTemplate. The platform, the iOS token flag, the
 * SMSec-only flag and the enrollment type together pick one message key from the constants below.
 * MessageUtils resolves that key with the body or subject parameters. The header opens the HTML
 * body and the footer appends a localized expiry note and then closes the body, so the parts only
 * form one document when joined in header, content, footer order. An unlisted platform yields an
 * inline error string instead of an exception.
 */
package com.dalvavio.mobilecontrol.server.commons.mail.template;

import com.dalvavio.mobilecontrol.server.mail.template.EmailTemplate;
import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.SupportedEnrollmentType;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;

import java.text.DateFormat;
import java.util.Date;

public class EnrollmentMailContent extends EmailTemplate {
    /**
     * Content keys are resolved with bodyParams and subject keys with subjectParams, so the
     * placeholders in each localized text are filled from the matching array.
     */
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_ANDROID = "mail_enrollment_content_android";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_ANDROID_IOT = "mail_enrollment_content_android_iot";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_ANDROID_SMSEC = "mail_enrollment_content_android_smsec";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_ANDROID_AFW_PROFILE_OWNER_MGPA = "mail_enrollment_content_android_afw_profile_owner_mgpa";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_ANDROID_AFW_DEVICE_OWNER_MGPA = "mail_enrollment_content_android_afw_device_owner_mgpa";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_IOS = "mail_enrollment_content_ios";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_IOS_BY_TOKEN = "mail_enrollment_content_ios_by_token";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_WINPHONE = "mail_enrollment_content_winphone";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_WINDESKTOP = "mail_enrollment_content_windesktop";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_WINDOWS_IOT = "mail_enrollment_content_windows_iot";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_MACOS = "mail_enrollment_content_macos";
    /**
     * No subject key exists for iOS token enrollment; getSubject uses the plain iOS subject
     * whether or not the token flag is set.
     */
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID = "mail_enrollment_subject_android";
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID_SMSEC = "mail_enrollment_subject_android_smsec";
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID_IOT = "mail_enrollment_subject_android_iot";
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID_AFW_PROFILE_OWNER_MGPA = "mail_enrollment_subject_android_afw_profile_owner_mgpa";
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID_AFW_DEVICE_OWNER_MGPA = "mail_enrollment_subject_android_afw_device_owner_mgpa";
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_IOS = "mail_enrollment_subject_ios";
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_WINPHONE = "mail_enrollment_subject_winphone";
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_WINDESKTOP = "mail_enrollment_subject_windesktop";
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_WINDOWS_IOT = "mail_enrollment_subject_windows_iot";
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_MACOS = "mail_enrollment_subject_macos";
    /**
     * Resolved in buildFooter with a single argument, the formatted expiry date and time.
     */
    public static final String MSG_ENROLLMENT_MAIL_EXPIRY_DATE = "mail_enrollment_expiry_note";

    private MessageUtils msgUtils;
    private OsPlatform osPlatform;
    /**
     * Passed as they are to every content or subject lookup; this class never reads their length
     * or elements.
     */
    private String[] bodyParams;
    private String[] subjectParams;
    /**
     * Set only by the longer constructors; a shorter one leaves each omitted flag false and
     * enrollmentType null.
     */
    private boolean iOSEnrollmentByToken;
    private boolean smSecOnlyEnrollment;
    private SupportedEnrollmentType enrollmentType;
    private Date expiryDate;


    /**
     * Only this form can select the SMSec-only or Android for Work messages, since it is the only
     * one that sets smSecOnlyEnrollment and enrollmentType.
     */
    public EnrollmentMailContent(String[] bodyParams, String[] subjectParams, OsPlatform osPlatform, MessageUtils msgUtils, Date expiryDate, boolean iOSEnrollmentByToken, boolean smSecOnlyEnrollment, SupportedEnrollmentType enrollmentType) {
        this.bodyParams = bodyParams;
        this.subjectParams = subjectParams;
        this.osPlatform = osPlatform;
        this.msgUtils = msgUtils;
        this.iOSEnrollmentByToken = iOSEnrollmentByToken;
        this.smSecOnlyEnrollment = smSecOnlyEnrollment;
        this.enrollmentType = enrollmentType;
        this.expiryDate = expiryDate;
    }

    /**
     * Leaves smSecOnlyEnrollment false and enrollmentType null, so Android mails built this way
     * use the generic Android keys.
     */
    public EnrollmentMailContent(String[] bodyParams, String[] subjectParams, OsPlatform osPlatform, MessageUtils msgUtils, Date expiryDate, boolean iOSEnrollmentByToken) {
        this.bodyParams = bodyParams;
        this.subjectParams = subjectParams;
        this.osPlatform = osPlatform;
        this.msgUtils = msgUtils;
        this.iOSEnrollmentByToken = iOSEnrollmentByToken;
        this.expiryDate = expiryDate;
    }

    /**
     * Also leaves iOSEnrollmentByToken false, so iOS mails built this way get the standard iOS
     * content, not the token content.
     */
    public EnrollmentMailContent(String[] bodyParams, String[] subjectParams, OsPlatform osPlatform, MessageUtils msgUtils, Date expiryDate) {
        this.bodyParams = bodyParams;
        this.subjectParams = subjectParams;
        this.osPlatform = osPlatform;
        this.msgUtils = msgUtils;
        this.expiryDate = expiryDate;
    }

    @Override
    protected String buildHeader() {
        // The body element stays open here; buildFooter appends the closing tags.
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style>body { font-family: Calibri, sans-serif; font-size: 14px; }.disclaimer { color: #a0a0a0; }</style><html><head></head><body>";
    }


    @Override
    protected String buildContent() {
        // Branch order matters: the generic Android key applies only when none of the specialised
        // Android cases hold, and SMSec-only wins over an AFW type when both are set. For example,
        // android with smSecOnlyEnrollment true and enrollmentType AFW_DEVICE_OWNER gets the SMSec
        // content.
        if (OsPlatform.android.equals(osPlatform) && !smSecOnlyEnrollment && !SupportedEnrollmentType.AFW_DEVICE_OWNER.equals(enrollmentType) && !SupportedEnrollmentType.AFW_PROFILE_OWNER.equals(enrollmentType)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_ANDROID, bodyParams);
        } else if (OsPlatform.android.equals(osPlatform) && smSecOnlyEnrollment) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_ANDROID_SMSEC, bodyParams);
        } else if (OsPlatform.android.equals(osPlatform) && SupportedEnrollmentType.AFW_DEVICE_OWNER.equals(enrollmentType)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_ANDROID_AFW_DEVICE_OWNER_MGPA, bodyParams);
        } else if (OsPlatform.android.equals(osPlatform) && SupportedEnrollmentType.AFW_PROFILE_OWNER.equals(enrollmentType)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_ANDROID_AFW_PROFILE_OWNER_MGPA, bodyParams);
        } else if (OsPlatform.ios.equals(osPlatform) && !iOSEnrollmentByToken) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_IOS, bodyParams);
        } else if (OsPlatform.windowsphone.equals(osPlatform)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_WINPHONE, bodyParams);
        } else if (OsPlatform.windowsdesktop.equals(osPlatform)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_WINDESKTOP, bodyParams);
        } else if (iOSEnrollmentByToken) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_IOS_BY_TOKEN, bodyParams);
        } else if (OsPlatform.androidiot.equals(osPlatform)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_ANDROID_IOT, bodyParams);
        } else if (OsPlatform.windowsiot.equals(osPlatform)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_WINDOWS_IOT, bodyParams);
        } else if (OsPlatform.macos.equals(osPlatform)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_MACOS, bodyParams);
        }

        // Returned as mail text rather than thrown. For example, a null platform with the token
        // flag false matches no branch and yields the text with "null" in quotes.
        return "Error: encountered invalid platform \"" + osPlatform + "\" for enrollment";
    }

    @Override
    protected String buildFooter() {
        StringBuilder footer = new StringBuilder();
        // Uses the SHORT date style with the LONG time style, in the locale that msgUtils reports,
        // so the expiry reads in the recipient's language.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, msgUtils.getLocale());
        footer.append(msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_EXPIRY_DATE, new String[]{df.format(expiryDate)}));

        footer.append("</body></html>");
        return footer.toString();
    }

    @Override
    protected String getSubject() {
        // Follows the same Android precedence as buildContent. iOS here has one subject regardless
        // of iOSEnrollmentByToken, and the token flag alone never selects a subject.
        if (OsPlatform.android.equals(osPlatform) && !smSecOnlyEnrollment && !SupportedEnrollmentType.AFW_DEVICE_OWNER.equals(enrollmentType) && !SupportedEnrollmentType.AFW_PROFILE_OWNER.equals(enrollmentType)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID, subjectParams);
        } else if (OsPlatform.android.equals(osPlatform) && smSecOnlyEnrollment) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID_SMSEC, subjectParams);
        } else if (OsPlatform.android.equals(osPlatform) && SupportedEnrollmentType.AFW_DEVICE_OWNER.equals(enrollmentType)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID_AFW_DEVICE_OWNER_MGPA, subjectParams);
        } else if (OsPlatform.android.equals(osPlatform) && SupportedEnrollmentType.AFW_PROFILE_OWNER.equals(enrollmentType)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID_AFW_PROFILE_OWNER_MGPA, subjectParams);
        } else if (OsPlatform.ios.equals(osPlatform)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_IOS, subjectParams);
        } else if (OsPlatform.windowsphone.equals(osPlatform)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_WINPHONE, subjectParams);
        } else if (OsPlatform.windowsdesktop.equals(osPlatform)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_WINDESKTOP, subjectParams);
        } else if (OsPlatform.androidiot.equals(osPlatform)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID_IOT, subjectParams);
        } else if (OsPlatform.windowsiot.equals(osPlatform)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_WINDOWS_IOT, subjectParams);
        } else if (OsPlatform.macos.equals(osPlatform)) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_MACOS, subjectParams);
        }

        // Same error text as buildContent, so an invalid platform shows it in both the subject and
        // the body.
        return "Error: encountered invalid platform \"" + osPlatform + "\" for enrollment";
    }
}
