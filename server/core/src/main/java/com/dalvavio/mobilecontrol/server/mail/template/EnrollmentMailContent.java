/*
 * Builds the HTML enrollment email for one device platform. The platform selects a localized
 * message key for the body and another for the subject, and these are filled with the caller's two
 * parameter arrays, bodyParams and subjectParams. iOS has two body texts, a plain one and one used
 * when the token flag is set, but the same iOS subject is used in both cases. A platform that
 * matches no branch does not throw; instead an inline error string is returned as the body or
 * subject.
 */
package com.dalvavio.mobilecontrol.server.mail.template;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;

public class EnrollmentMailContent extends EmailTemplate {

    private static final String MSG_ENROLLMENT_MAIL_CONTENT_ANDROID = "mail_enrollment_content_android";
    private static final String MSG_ENROLLMENT_MAIL_CONTENT_IOS = "mail_enrollment_content_ios";
    private static final String MSG_ENROLLMENT_MAIL_CONTENT_IOS_BY_TOKEN = "mail_enrollment_content_ios_by_token";
    private static final String MSG_ENROLLMENT_MAIL_CONTENT_WINPHONE = "mail_enrollment_content_winphone";
    private static final String MSG_ENROLLMENT_MAIL_CONTENT_WINDESKTOP = "mail_enrollment_content_windesktop";

    private static final String MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID = "mail_enrollment_subject_android";
    private static final String MSG_ENROLLMENT_MAIL_SUBJECT_IOS = "mail_enrollment_subject_ios";
    private static final String MSG_ENROLLMENT_MAIL_SUBJECT_WINPHONE = "mail_enrollment_subject_winphone";
    private static final String MSG_ENROLLMENT_MAIL_SUBJECT_WINDESKTOP = "mail_enrollment_subject_windesktop";

    private MessageUtils msgUtils;
    private OsPlatform osPlatform;
    /**
     * Left at its default of false by the four-argument constructor, so callers of that
     * constructor get the plain iOS body.
     */
    private boolean iOSEnrollmentByToken;
    private String[] bodyParams;
    private String[] subjectParams;

    public EnrollmentMailContent(String[] bodyParams, String[] subjectParams, OsPlatform osPlatform, MessageUtils msgUtils, boolean iOSEnrollmentByToken){
        this.bodyParams = bodyParams;
        this.subjectParams = subjectParams;
        this.osPlatform = osPlatform;
        this.msgUtils = msgUtils;
        this.iOSEnrollmentByToken = iOSEnrollmentByToken;
    }

    public EnrollmentMailContent(String[] bodyParams, String[] subjectParams, OsPlatform osPlatform, MessageUtils msgUtils){
        this.bodyParams = bodyParams;
        this.subjectParams = subjectParams;
        this.osPlatform = osPlatform;
        this.msgUtils = msgUtils;
    }

    @Override
    protected String buildHeader()
    {
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "<style>" +
                "body { font-family: Calibri, sans-serif; font-size: 14px; }" +
                ".disclaimer { color: #a0a0a0; }" +
                "</style>" +
                "<html><head></head><body>";
    }

    @Override
    protected String buildContent()
    {
        // Branch order matters here: the iOS branch requires the flag to be off, so an iOS
        // enrollment with the flag set skips it and both Windows branches and reaches the token
        // branch below.
        if(osPlatform == OsPlatform.android){
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_ANDROID, bodyParams);
        } else if(osPlatform == OsPlatform.ios && !iOSEnrollmentByToken) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_IOS, bodyParams);
        } else if(osPlatform == OsPlatform.windowsphone) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_WINPHONE, bodyParams);
        } else if (osPlatform == OsPlatform.windowsdesktop) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_WINDESKTOP, bodyParams);
        } else if(iOSEnrollmentByToken){
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_CONTENT_IOS_BY_TOKEN, bodyParams);
        } else {
            // A null platform ends up here, and string concatenation prints it as "null" inside
            // the quotes.
            return "Error: encountered invalid platform \"" + osPlatform + "\" for enrollment";
        }
    }

    @Override
    protected String buildFooter()
    {
        return "</body></html>";
    }

    @Override
    protected String getSubject()
    {
        if(osPlatform == OsPlatform.android){
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_ANDROID, subjectParams);
        } else if(osPlatform == OsPlatform.ios) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_IOS, subjectParams);
        } else if(osPlatform == OsPlatform.windowsphone) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_WINPHONE, subjectParams);
        } else if (osPlatform == OsPlatform.windowsdesktop) {
            return msgUtils.getLocalizedMessage(MSG_ENROLLMENT_MAIL_SUBJECT_WINDESKTOP, subjectParams);
        } else {
            return "Error: encountered invalid platform \"" + osPlatform + "\" for enrollment";
        }
    }
}
