/*
 * Builds an HTML mail that asks the user to reconfigure the SMC app, with a localized subject and
 * body chosen by the device platform. The header opens the html and body elements after a style
 * block, buildContent fills the body from a localized message using the constructor's params, and
 * buildFooter closes both elements. Only windowsphone and ios have messages; any other platform
 * produces an inline error text instead of an exception.
 */
package com.dalvavio.mobilecontrol.server.commons.mail.template;

import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.mail.template.EmailTemplate;

public class ReconfigureSmcAppMailContent extends EmailTemplate {

    private static final String MSG_RECONFIGURE_MAIL_CONTENT_WINPHONE = "mail_reconfigureSMCApp_content_winphone";
    private static final String MSG_RECONFIGURE_MAIL_CONTENT_IOS = "mail_reconfigureSMCApp_content_ios";

    private static final String MSG_RECONFIGURE_MAIL_SUBJECT_WINPHONE = "mail_reconfigureSMCApp_subject_winphone";
    private static final String MSG_RECONFIGURE_MAIL_SUBJECT_IOS = "mail_reconfigureSMCApp_subject_ios";

    private MessageUtils msgUtils;
    private OsPlatform osPlatform;
    /**
     * Placeholder values for the content message only; the subject lookups pass no params.
     */
    private String[] params;

    public ReconfigureSmcAppMailContent(String[] params, OsPlatform osPlatform, MessageUtils msgUtils){
        this.params = params;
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
        // A null osPlatform matches neither branch, so the mail body reads: invalid platform
        // "null".
        if(osPlatform == OsPlatform.windowsphone) {
            return msgUtils.getLocalizedMessage(MSG_RECONFIGURE_MAIL_CONTENT_WINPHONE, params);
        } else if(osPlatform == OsPlatform.ios) {
            return msgUtils.getLocalizedMessage(MSG_RECONFIGURE_MAIL_CONTENT_IOS, params);
        } else {
            // Returned as the body rather than thrown, so the mail is still built and the bad
            // platform is visible in it.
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
        // Uses the same platform choice as buildContent, so subject and body always belong to the
        // same platform.
        if(osPlatform == OsPlatform.windowsphone) {
            return msgUtils.getLocalizedMessage(MSG_RECONFIGURE_MAIL_SUBJECT_WINPHONE);
        } else if(osPlatform == OsPlatform.ios) {
            return msgUtils.getLocalizedMessage(MSG_RECONFIGURE_MAIL_SUBJECT_IOS);
        } else {
            return "Error: encountered invalid platform \"" + osPlatform + "\" for enrollment";
        }
    }
}
