/*
 * Sends an HTML warning mail about an upcoming expiration to the configured exception recipients.
 * Subclasses provide the expiry date, a display name, the body and subject message keys, and a
 * logger. This class assembles the subject and body and delivers the mail. Texts are always
 * localized in English: the expiry date goes into the body, and the remaining days, customer name
 * and server URL go into the subject. A failed delivery is logged, not thrown.
 */
package com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.mail;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.exception.MailerException;
import com.dalvavio.mobilecontrol.server.commons.mail.Mailer;
import com.dalvavio.mobilecontrol.server.commons.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.ExpiryHandler;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;

import java.time.LocalDate;
import java.util.Date;

import javax.inject.Inject;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Abstract class, extended by all handlers who send expiration mails
 */
public abstract class AbstractExpiryMailHandler implements ExpiryHandler{

    /**
     * A handle to the corresponding MDM-System-Configuration
     */
    @Inject
    protected MdmSystemConfiguration config;

    @Inject
    protected Mailer mailer;

    @Inject
    protected CommonResourceProvider commonResourceProvider;

    /**
     * Default day counts at which mails are due. getDurations returns this same array instance, so
     * a caller that changes it changes this handler.
     */
    private long[] durations = {1L, 7L, 14L, 30L};

    @Override
    public abstract LocalDate getExpiryDate(Customer customer);

    public abstract String getDisplayName();

    public abstract String getBodyMsg();

    public abstract String getSubjectMsg();

    public abstract Logger getLogger();

    @Override
    public void handleExpiration(Customer customer, Date expirationDate, long remainingDays) {
        getLogger().debug("sendExpiryMail()");
        // The customer's own server FQDN property is turned into the customerized server URL,
        // which appears in the subject.
        String fqdn = customer.getPropertyValue("core.ServerFqdn");
        fqdn = config.getCustomerizedServerUrl(fqdn);
        getLogger().info("sending " + getDisplayName() + " expiration mail for customer " + customer.getName() + ", " + remainingDays + " days left to expiration date " + expirationDate.toString());
        MessageUtils msgUtilsAdmin = new MessageUtils("en");
        // The body key receives one argument, the expiry date as Date.toString(). The subject key
        // receives three, in this order: remaining days, customer name, URL.
        String adminContent = msgUtilsAdmin.getLocalizedMessage(getBodyMsg(), new String[]{expirationDate.toString()});
        String adminSubject = msgUtilsAdmin.getLocalizedMessage(getSubjectMsg(), new String[]{String.valueOf(remainingDays), customer.getName(), fqdn});
        // The header and footer wrap the localized text so the mail is a complete HTML document
        // carrying the style block.
        StringBuilder content = new StringBuilder();
        content.append(buildHeader());
        content.append(adminContent);
        content.append(buildFooter());
        try {
            String tmpPersonalName = customer.getPropertyValue("email.personalName");
            // A non-blank personal name selects the overload that takes it as an extra argument;
            // otherwise the shorter overload is used. Both attach the enrollment product logo as a
            // MIME part.
            if (StringUtils.isNotBlank(tmpPersonalName)) {
                this.mailer.sendHtmlMail(adminSubject, content.toString(),
                        this.config.getEmailExceptionsRecipients(), new MimeBodyPart[]{MailerUtils.getProductLogoAsMimeBodyPart(this.commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"))}, tmpPersonalName);
            } else {
                this.mailer.sendHtmlMail(adminSubject, content.toString(),
                        this.config.getEmailExceptionsRecipients(), new MimeBodyPart[]{MailerUtils.getProductLogoAsMimeBodyPart(this.commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"))});
            }
        } catch (MailerException | MessagingException e) {
            // Only the exception message is logged at error level; the full stack trace goes to
            // debug.
            getLogger().error(String.format("%s: %s", "could not send " + getDisplayName() + " expiration mail for " + customer, e.getMessage()));
            getLogger().debug("Stacktrace of caught error", e);
        }
    }

    /**
     * adds the style tag as a preparation for the HTML formatted mail
     *
     * @return the opening part of the HTML mail
     */
    protected String buildHeader() {
        // Ends with an open body tag that buildFooter closes, so the two methods must stay paired.
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "<style>body { font-family: Calibri, sans-serif; font-size: 14px; }" +
                ".disclaimer { color: #a0a0a0; }" +
                "</style>" +
                "<html><head></head><body>";
    }

    /**
     * closes the body and html tag.
     *
     * @return the closing part of the HTML mail
     */
    protected String buildFooter() {
        return "</body></html>";
    }

    @Override
    public long[] getDurations() {
        return this.durations;
    }
}
