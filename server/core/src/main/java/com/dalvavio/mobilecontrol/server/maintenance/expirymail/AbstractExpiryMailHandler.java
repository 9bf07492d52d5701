/*
 * Shared base for the expiry handlers. Subclasses supply how to find a customer's expiry date,
 * plus the message keys, display name and logger. This class supplies the reminder schedule and
 * the mail sending. sendExpiryMail resolves the subject and body keys in English and wraps the
 * body in the HTML header and footer. It then mails the result, with the product logo attached, to
 * the configured exception recipients. A MailerException or MessagingException is logged and does
 * not reach the caller.
 */
package com.dalvavio.mobilecontrol.server.maintenance.expirymail;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerProducer;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;

import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;

/**
 * base class for mail sender. put common functionality here
 */
public abstract class AbstractExpiryMailHandler implements ExpiryMailHandler
{
    /**
     * These are the numbers of days before expiry on which a reminder goes out. ExpiryMailer sends
     * a mail only when today plus one of these values equals the expiry date.
     */
    private long durations[] = new long[] { 1, 7, 14, 30 };

    @Inject
    protected MdmSystemConfiguration config;

    @Inject
    @MailerProducer.MailerQualifier
    protected Mailer mailer;

    @Inject
    protected CommonResourceProvider commonResourceProvider;

    @Override
    public abstract LocalDate getExpiryDate(Customer customer);

    public abstract String getDisplayName();

    public abstract String getBodyMsg();

    public abstract String getSubjectMsg();

    public abstract Logger getLogger();

    public void sendExpiryMail(Customer customer, Date expirationDate, long daysLeft)
    {
        getLogger().debug("sendExpiryMail()");

        String fqdn = customer.getPropertyValue("core.ServerFqdn");
        // The customer's FQDN property is turned into the server URL that appears as the third
        // subject argument.
        fqdn = this.config.getCustomerizedServerUrl(fqdn);

        getLogger().info("sending "+ getDisplayName() +" expiration mail for customer "
                + customer.getName() + ", " + daysLeft + " days left to expiration date " + expirationDate.toString());

        MessageUtils msgUtilsAdmin = new MessageUtils(new Locale("en"));

        // The body takes the expiration date string as its only argument. The subject takes days
        // left, customer name and server URL, in that order, and the message texts must match that
        // order.
        String adminContent = msgUtilsAdmin.getLocalizedMessage(getBodyMsg(),
                new String[] { expirationDate.toString() });
        String adminSubject = msgUtilsAdmin.getLocalizedMessage(getSubjectMsg(), new String[] {
                String.valueOf(daysLeft), customer.getName(), fqdn});

        StringBuilder content = new StringBuilder();
        content.append(buildHeader());
        content.append(adminContent);
        content.append(buildFooter());


        try {
            String tmpPersonalName = customer.getPropertyValue("email.personalName");
            // A non-blank personal name is passed to the mailer as an extra argument; otherwise
            // the shorter overload is used. Both calls send the same subject, body, recipients and
            // logo.
            if (StringUtils.isNotBlank(tmpPersonalName)){
                mailer.sendHtmlMail(adminSubject, content.toString(), config.getEmailExceptionsRecipients(),
                        new MimeBodyPart[] { MailerUtils.getProductLogoAsMimeBodyPart(
                                commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png")
                        )
                },
                        tmpPersonalName
                );

                }else {

                mailer.sendHtmlMail(adminSubject, content.toString(), config.getEmailExceptionsRecipients(),
                        new MimeBodyPart[] { MailerUtils.getProductLogoAsMimeBodyPart(
                                commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png")
                        )
                });
            }

        } catch (MailerException | MessagingException e) {
            getLogger().error("could not send " + getDisplayName() + " expiration mail for " + customer);
        }

    }

    protected String buildHeader()
    {
        // The header ends by opening the body element, so buildFooter must be appended after the
        // content to close it.
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "<style>body { font-family: Calibri, sans-serif; font-size: 14px; }" +
                ".disclaimer { color: #a0a0a0; }" +
                "</style>" +
                "<html><head></head><body>";
    }

    protected String buildFooter()
    {
        return "</body></html>";
    }

    /**
     * Returns the field itself, not a copy, so a caller that changes the array changes the
     * schedule for this handler instance.
     */
    public long[] getDurations() {
        return durations;
    }

}
