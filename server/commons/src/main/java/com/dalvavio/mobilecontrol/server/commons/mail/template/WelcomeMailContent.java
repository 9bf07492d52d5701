/*
 * Produces the welcome mail for a new internal user through the EmailTemplate hooks: a fixed UTF-8
 * HTML header and footer around a body, plus a subject. The body is one localized message filled
 * from the stored user and reset link when it is built. The subject is a fixed localized message
 * with no parameters.
 */
package com.dalvavio.mobilecontrol.server.commons.mail.template;

import com.dalvavio.mobilecontrol.server.mail.template.EmailTemplate;

import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;

/**
 * The mail welcoming a new internal user: it names the login and carries the link to set the first password.
 */
public class WelcomeMailContent extends EmailTemplate {

    private static final String MSG_WELCOME_SUBJECT = "mail_welcome_subject";
    private static final String MSG_WELCOME_CONTENT = "mail_welcome_content";

    private final InternalUser user;
    private final String resetLink;
    private final MessageUtils msgUtils;

    public WelcomeMailContent(InternalUser user, String resetLink, MessageUtils msgUtils) {
        this.user = user;
        this.resetLink = resetLink;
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
    protected String buildFooter()
    {
        return "</body></html>";
    }

    @Override
    protected String buildContent()
    {
        // Placeholders are filled in the order display name, login name, link, all inserted
        // without HTML escaping; a null user fails here.
        return msgUtils.getLocalizedMessage(MSG_WELCOME_CONTENT,
                new String[] { user.getDisplayName(), user.getLoginName(), resetLink });
    }

    @Override
    protected String getSubject()
    {
        // The same subject goes to every user, since no values are passed.
        return msgUtils.getLocalizedMessage(MSG_WELCOME_SUBJECT);
    }
}
