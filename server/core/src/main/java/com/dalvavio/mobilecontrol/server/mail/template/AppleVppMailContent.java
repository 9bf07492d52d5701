/*
 * Renders the volume purchase invitation mail: a fixed HTML header and footer around a localized
 * message that takes the invitation URL as its only argument. The subject is a localized message
 * without arguments.
 */
package com.dalvavio.mobilecontrol.server.mail.template;

import com.dalvavio.mobilecontrol.server.tools.MessageUtils;

/**
 * The mail inviting a user to the volume purchase program: it carries the user's invitation URL.
 */
public class AppleVppMailContent extends EmailTemplate {

    private static final String MSG_APPLE_VPP_SUBJECT = "mail_appleVpp_subject";
    private static final String MSG_APPLE_VPP_CONTENT = "mail_appleVpp_content";

    private final MessageUtils msgUtils;
    /**
     * Null until setInvitationUrl is called, so it must be set before the content is built or null
     * is passed as the argument.
     */
    private String invitationUrl;

    public AppleVppMailContent(MessageUtils msgUtils) {
        this.msgUtils = msgUtils;
    }

    public void setInvitationUrl(String invitationUrl) {
        this.invitationUrl = invitationUrl;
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
    protected String buildFooter()
    {
        return "</body></html>";
    }

    @Override
    protected String buildContent()
    {
        // The URL goes into the message as it is, without HTML escaping.
        return msgUtils.getLocalizedMessage(MSG_APPLE_VPP_CONTENT, new String[] { invitationUrl });
    }

    @Override
    protected String getSubject()
    {
        return msgUtils.getLocalizedMessage(MSG_APPLE_VPP_SUBJECT);
    }
}
