package com.dalvavio.mobilecontrol.server.mail.template;

/**
 * The mail reporting collected error events: a fixed subject and the message set for the category and severity that
 * reached its threshold (the events themselves travel as an attachment).
 */
public class ErrorMailContent extends EmailTemplate {

    private final String subject;
    private String message = "";

    public ErrorMailContent(String subject) {
        this.subject = subject;
    }

    public void setMessage(String message) {
        this.message = message;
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
        return "<img src=\"cid:product-logo\"><p>" + message + "</p>";
    }

    @Override
    protected String getSubject()
    {
        return subject;
    }
}
