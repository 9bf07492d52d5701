/*
 * Builds an HTML warning email from a given subject and message body. The header supplies the
 * charset meta tag, the styles and the opening body tag, the message follows as is, and the footer
 * closes the page. CertificateRequestCache builds it from localized texts once a device reaches
 * the request threshold.
 */
package com.dalvavio.mobilecontrol.server.clientapi.certhash;

import com.dalvavio.mobilecontrol.server.mail.template.EmailTemplate;

public class CertificateHashWarningMail extends EmailTemplate {

    private String subject;
    private String message;

    public CertificateHashWarningMail(String subject, String message) {
        this.subject = subject;
        this.message = message;
    }

    @Override
    protected String buildHeader() {
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style>body { font-family: Calibri, sans-serif; font-size: 14px; }.disclaimer { color: #a0a0a0; }</style><html><head></head><body>";
    }

    @Override
    protected String buildContent() {
        return this.message;
    }

    @Override
    protected String buildFooter() {
        return "</body></html>";
    }

    @Override
    protected String getSubject() {
        return this.subject;
    }
}
