package com.dalvavio.mobilecontrol.server.commons.mail;

import com.dalvavio.mobilecontrol.server.commons.exception.MailerException;

import javax.mail.internet.MimeBodyPart;

/**
 * Sends HTML mail. The four sendHtmlMail overloads differ only in whether attachments and an
 * explicit sender are passed. refreshMailer is declared to return a Mailer built from the given
 * provider, so callers should keep the returned instance rather than assume this one changed.
 */
public interface Mailer {

    /**
     * Sends html e-mails to single or multiple recipients
     *
     * @param thema      Subject line of the e-mail message
     * @param nachricht  Content string of the e-mail message
     * @param recipients Array of e-mail address strings of the e-mail recipients
     * @param files      Array of file attachments to be sent with the e-mail
     * @param sender     If provided, the sender's e-mail address to appear in the "From:" field of the e-mail
     * @throws MailerException on failure of detecting server properties
     */
    void sendHtmlMail(String thema,
                      String nachricht,
                      String[] recipients,
                      MimeBodyPart[] files,
                      String sender) throws MailerException;

    /**
     * Sends html e-mails to single or multiple recipients
     *
     * @param thema      Subject line of the e-mail message
     * @param nachricht  Content string of the e-mail message
     * @param recipients Array of e-mail address strings of the e-mail recipients
     * @param files      Array of file attachments to be sent with the e-mail
     * @throws MailerException on failure of detecting server properties
     */
    void sendHtmlMail(String thema,
                      String nachricht,
                      String[] recipients,
                      MimeBodyPart[] files) throws MailerException;

    /**
     * Sends html e-mails to single or multiple recipients
     *
     * @param thema      Subject line of the e-mail message
     * @param nachricht  Content string of the e-mail message
     * @param recipients Array of e-mail address strings of the e-mail recipients
     * @throws MailerException on failure of detecting server properties
     */
    void sendHtmlMail(String thema,
                      String nachricht,
                      String[] recipients) throws MailerException;

    /**
     * Sends html e-mails to single or multiple recipients
     *
     * @param thema      Subject line of the e-mail message
     * @param nachricht  Content string of the e-mail message
     * @param recipients Array of e-mail address strings of the e-mail recipients
     * @param sender     If provided, the sender's e-mail address to appear in the "From:" field of the e-mail
     * @throws MailerException on failure of detecting server properties
     */
    void sendHtmlMail(String thema,
                      String nachricht,
                      String[] recipients,
                      String sender) throws MailerException;

    /**
     * builds a new mailer
     * @param mailerProps provider with properties to build a mailer
     * @return the new mailer
     * @throws MailerException if the mailer cannot be built
     */
    Mailer refreshMailer(MailPropertiesProvider mailerProps) throws MailerException;
}
