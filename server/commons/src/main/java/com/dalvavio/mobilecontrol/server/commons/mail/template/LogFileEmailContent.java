/*
 * Builds a device log-file notification through the EmailTemplate hooks: a fixed HTML header and
 * footer, a body made of an inline logo image and one localized paragraph, and a localized
 * subject. All values are supplied once in the constructor, and the content values are escaped
 * there rather than on each build. The logo shows only if the sent mail carries an inline part
 * with content id product-logo.
 */
package com.dalvavio.mobilecontrol.server.commons.mail.template;

import com.dalvavio.mobilecontrol.server.mail.template.EmailTemplate;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Mail carrying a log file uploaded by a device. The subject and text are localized messages filled
 * with the given values; the text values (e.g. the device name) are HTML-escaped.
 */
public class LogFileEmailContent extends EmailTemplate {
    private static final String MSG_LOGFILE_MAIL_SUBJECT = "logfile_mail_subject";
    private static final String MSG_LOGFILE_MAIL_TEXT = "logfile_mail_text";

    private final MessageUtils msgUtils;
    /**
     * Stored by reference and never escaped, so later changes to the caller's array show up in the
     * subject.
     */
    private final String[] subjectValues;
    private final String[] contentValues;

    public LogFileEmailContent(MessageUtils msgUtils, String[] subjectValues, String[] contentValues) {
        this.msgUtils = msgUtils;
        this.subjectValues = subjectValues;
        // Copying into a new array leaves the caller's array unescaped and unchanged; a null
        // element stays null after escapeHtml4.
        this.contentValues = new String[contentValues.length];
        for (int i = 0; i < contentValues.length; i++) {
            this.contentValues[i] = StringEscapeUtils.escapeHtml4(contentValues[i]);
        }
    }

    @Override
    protected String buildHeader() {
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style>body { font-family: Calibri, sans-serif; font-size: 14px; }.disclaimer { color: #a0a0a0; }</style><html><head></head><body>";
    }

    @Override
    protected String buildContent() {
        // The escaped values fill the text message's placeholders in array order, inside a single
        // paragraph below the logo.
        return "<img src=\"cid:product-logo\"><p>" + msgUtils.getLocalizedMessage(MSG_LOGFILE_MAIL_TEXT, contentValues) + "</p>";
    }

    @Override
    protected String buildFooter() {
        return "</body></html>";
    }

    @Override
    protected String getSubject() {
        return msgUtils.getLocalizedMessage(MSG_LOGFILE_MAIL_SUBJECT, subjectValues);
    }
}
