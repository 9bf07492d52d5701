package com.dalvavio.mobilecontrol.server.mail.template;

/**
 * An HTML mail: subclasses give the header, the content, the footer and the subject.
 */
public abstract class EmailTemplate {

    protected abstract String buildHeader();

    protected abstract String buildContent();

    protected abstract String buildFooter();

    protected abstract String getSubject();

    public String buildEmailContent() {
        return buildHeader() + buildContent() + buildFooter();
    }

    public String buildEmailSubject() {
        return getSubject();
    }
}
