/*
 * Produces the password-reset mail through the EmailTemplate hooks: a fixed UTF-8 HTML header and
 * footer around a body, plus a subject. The body is one localized message whose only parameter is
 * the reset link. Which message is used depends on the sspUser flag given at construction, while
 * the subject message is the same for both kinds of user and takes no parameters.
 */
package com.dalvavio.mobilecontrol.server.commons.mail.template;

import com.dalvavio.mobilecontrol.server.mail.template.EmailTemplate;

import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;

/**
 * The mail with the link to reset a password, for an administrator or for a self service portal user.
 */
public class PasswordResetMailContent extends EmailTemplate {

    private static final String MSG_PASSWORD_RESET_SUBJECT = "mail_passwordReset_subject";
    private static final String MSG_PASSWORD_RESET_CONTENT_ADMIN = "mail_passwordReset_content_admin";
    private static final String MSG_PASSWORD_RESET_CONTENT_SSP = "mail_passwordReset_content_ssp";

    private final String resetLink;
    private final MessageUtils msgUtils;
    /**
     * True selects the self-service-portal text and false the administrator text.
     */
    private final boolean sspUser;

    public PasswordResetMailContent(String resetLink, MessageUtils msgUtils, boolean sspUser) {
        this.resetLink = resetLink;
        this.msgUtils = msgUtils;
        this.sspUser = sspUser;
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
        // The link fills the message's single placeholder as given, without HTML escaping, and the
        // result is not wrapped in a paragraph.
        return msgUtils.getLocalizedMessage(sspUser ? MSG_PASSWORD_RESET_CONTENT_SSP : MSG_PASSWORD_RESET_CONTENT_ADMIN,
                new String[] { resetLink });
    }

    @Override
    protected String getSubject()
    {
        // No parameters are passed, so the subject never contains the link or user details.
        return msgUtils.getLocalizedMessage(MSG_PASSWORD_RESET_SUBJECT);
    }
}
