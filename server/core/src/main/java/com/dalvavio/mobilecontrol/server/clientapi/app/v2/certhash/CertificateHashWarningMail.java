/*
 * Wraps a caller-supplied subject and message as an HTML warning mail; the subject is returned
 * unchanged and the message becomes the body content, framed by the fixed header and footer this
 * class supplies through the EmailTemplate hooks.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.certhash;

import com.dalvavio.mobilecontrol.server.mail.template.EmailTemplate;

public class CertificateHashWarningMail extends EmailTemplate {

    private String subject;
    private String message;
    
    public CertificateHashWarningMail(String subject, String message) {
        super();

        this.subject = subject;
        this.message = message;
    }    
    
    @Override
    protected String buildHeader() {
        // Declares UTF-8 and a Calibri style, then opens html and body; buildFooter closes both
        // around the message.
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"+
                "<style>body { font-family: Calibri, sans-serif; font-size: 14px; }"+
                ".disclaimer { color: #a0a0a0; }</style>"+
                "<html><head></head><body>";
    }

    @Override
    protected String buildContent() {
        return message;
    }

    @Override
    protected String buildFooter() {
        return "</body></html>";
    }

    @Override
    protected String getSubject() {
        return subject;
    }


}
