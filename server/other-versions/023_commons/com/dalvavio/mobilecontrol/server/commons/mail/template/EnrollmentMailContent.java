/*
 * Chooses the localized body and subject of a device enrollment mail from the device platform and
 * two flags: token-based iOS enrollment and Android security-only enrollment. Each constructor
 * stores the message parameters and the helper, and the shorter ones leave the flags they omit at
 * false. buildContent and getSubject test the platform in a fixed if/else order and return an
 * error text instead of throwing when nothing matches. buildHeader and buildFooter wrap the
 * content in fixed HTML. The two methods read the flags differently, so the body key and the
 * subject key are picked separately.
 */
package com.dalvavio.mobilecontrol.server.commons.mail.template;

import com.dalvavio.mobilecontrol.server.mail.template.EmailTemplate;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;

/**
 * Class for building the enrollment mail for a device platform.
 */
public class EnrollmentMailContent extends EmailTemplate {

    /**
     * Body keys, one per platform case in buildContent; the iOS by-token key has no matching
     * subject key.
     */
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_ANDROID = "mail_enrollment_content_android";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_ANDROID_IOT = "mail_enrollment_content_android_iot";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_ANDROID_SMSEC = "mail_enrollment_content_android_smsec";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_IOS_BY_TOKEN = "mail_enrollment_content_ios_by_token";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_IOS = "mail_enrollment_content_ios";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_WINPHONE = "mail_enrollment_content_winphone";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_WINDESKTOP = "mail_enrollment_content_windesktop";
    public static final String MSG_ENROLLMENT_MAIL_CONTENT_WINDOWS_IOT = "mail_enrollment_content_windows_iot";
    /**
     * Subject keys used by getSubject; iOS has a single subject key, whatever the token flag says.
     */
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID = "mail_enrollment_subject_android";
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID_SMSEC = "mail_enrollment_subject_android_smsec";
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID_IOT = "mail_enrollment_subject_android_iot";
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_IOS = "mail_enrollment_subject_ios";
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_WINPHONE = "mail_enrollment_subject_winphone";
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_WINDESKTOP = "mail_enrollment_subject_windesktop";
    public static final String MSG_ENROLLMENT_MAIL_SUBJECT_WINDOWS_IOT = "mail_enrollment_subject_windows_iot";
    private MessageUtils msgUtils;
    private OsPlatform osPlatform;
    /**
     * Passed unchanged as message parameters to whichever body key is chosen; subjectParams plays
     * the same role for the subject key.
     */
    private String[] bodyParams;
    private String[] subjectParams;
    /**
     * Read only by buildContent, and there it is tested before the androidiot and windowsiot
     * checks, so it is not limited to iOS.
     */
    private boolean iOSEnrollmentByToken;
    /**
     * Changes the result only when the platform is android, in both the body and the subject.
     */
    private boolean smSecOnlyEnrollment;

    /**
     * Constructor
     *
     * @param bodyParams           Param for the html body.
     * @param subjectParams        Param for the subject.
     * @param osPlatform           The operating system platform of the device.
     * @param msgUtils             A helper for localized messages.
     * @param iOSEnrollmentByToken If the enrollment is done by apns token.
     * @param smSecOnlyEnrollment  if set then mail is built for sec-only enrollment
     */
    public EnrollmentMailContent(String[] bodyParams,
                                 String[] subjectParams,
                                 OsPlatform osPlatform,
                                 MessageUtils msgUtils,
                                 boolean iOSEnrollmentByToken,
                                 boolean smSecOnlyEnrollment) {
        this.bodyParams = bodyParams;
        this.subjectParams = subjectParams;
        this.osPlatform = osPlatform;
        this.msgUtils = msgUtils;
        this.iOSEnrollmentByToken = iOSEnrollmentByToken;
        this.smSecOnlyEnrollment = smSecOnlyEnrollment;
    }

    /**
     * Constructor
     *
     * @param bodyParams           Param for the html body.
     * @param subjectParams        Param for the subject.
     * @param osPlatform           The operating system platform of the device.
     * @param msgUtils             A helper for localized messages.
     * @param iOSEnrollmentByToken If the enrollment is done by apns token.
     */
    public EnrollmentMailContent(String[] bodyParams,
                                 String[] subjectParams,
                                 OsPlatform osPlatform,
                                 MessageUtils msgUtils,
                                 boolean iOSEnrollmentByToken) {
        // Same as the full constructor, with smSecOnlyEnrollment left false.
        this.bodyParams = bodyParams;
        this.subjectParams = subjectParams;
        this.osPlatform = osPlatform;
        this.msgUtils = msgUtils;
        this.iOSEnrollmentByToken = iOSEnrollmentByToken;
    }

    /**
     * Constructor
     *
     * @param bodyParams    Param for the html body.
     * @param subjectParams Param for the subject.
     * @param osPlatform    The operating system platform of the device.
     * @param msgUtils      A helper for localized messages.
     */
    public EnrollmentMailContent(String[] bodyParams,
                                 String[] subjectParams,
                                 OsPlatform osPlatform,
                                 MessageUtils msgUtils) {
        // Both flags stay false, so iOS gets the plain iOS body and android the standard one.
        this.bodyParams = bodyParams;
        this.subjectParams = subjectParams;
        this.osPlatform = osPlatform;
        this.msgUtils = msgUtils;
    }

    @Override
    protected String buildHeader() {
        // Fixed markup that declares UTF-8, sets the body font and a disclaimer style, and opens
        // the body element that buildFooter closes.
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style>body { font-family: Calibri, sans-serif; font-size: 14px; }" +
                ".disclaimer { color: #a0a0a0; }</style><html><head></head><body>";
    }

    @Override
    protected String buildContent() {
        // The first match wins, so branch order decides the key; each android branch also tests
        // the security-only flag.
        if (OsPlatform.android.equals(osPlatform) && !smSecOnlyEnrollment) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_ANDROID, bodyParams);
        } else if (OsPlatform.android.equals(osPlatform) && smSecOnlyEnrollment) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_ANDROID_SMSEC, bodyParams);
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
        }
        // A null or unlisted platform without the token flag ends here, and this text becomes the
        // mail body; a null platform prints as "null".
        return "Error: encountered invalid platform \"" + osPlatform + "\" for enrollment";
    }

    @Override
    protected String buildFooter() {
        return "</body></html>";
    }

    @Override
    protected String getSubject() {
        // No branch here reads iOSEnrollmentByToken, so token-based and plain iOS enrollments
        // share the iOS subject.
        if (OsPlatform.android.equals(osPlatform) && !smSecOnlyEnrollment) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID, subjectParams);
        } else if (OsPlatform.android.equals(osPlatform) && smSecOnlyEnrollment) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID_SMSEC, subjectParams);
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
        }
        // Same fallback as the body, so a null platform gives a subject containing "null".
        return "Error: encountered invalid platform \"" + osPlatform + "\" for enrollment";
    }
}
