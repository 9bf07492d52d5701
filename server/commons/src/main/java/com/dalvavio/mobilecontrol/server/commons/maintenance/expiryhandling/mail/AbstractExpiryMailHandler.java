/*
 * Sends an English HTML notice to the configured exception recipients when a customer feature
 * nears expiry. Subclasses supply the expiry dates, the message keys for body and subject, a
 * display name and a logger. handleExpiration combines these with the customer's server URL and
 * the expiration date, wraps the text with buildHeader and buildFooter, and sends it with the
 * product logo attached. getDurations reports the fixed notice intervals.
 */
package com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.mail;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.exception.MailerException;
import com.dalvavio.mobilecontrol.server.commons.mail.Mailer;
import com.dalvavio.mobilecontrol.server.commons.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.CustomerExpiryHandler;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;

import java.time.LocalDate;
import java.util.Date;
import java.util.Set;

import javax.inject.Inject;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Base class for sending mails notifications for feature expiration
 */
public abstract class AbstractExpiryMailHandler implements CustomerExpiryHandler {

    /**
     * Days before expiry at which notices are wanted; getDurations returns this array itself.
     */
    private long[] durations = {1, 7, 14, 30};

    @Inject
    protected MdmSystemConfiguration config;

    @Inject
    protected Mailer mailer;

    @Inject
    protected CommonResourceProvider commonResourceProvider;

    /**
     * @param customer a Customer
     * @return Set of expiry dates calculated from the given customer's properties
     */
    @Override
    public abstract Set<LocalDate> getExpiryDates(Customer customer);

    public abstract String getDisplayName();

    public abstract String getBodyMsg();

    public abstract String getSubjectMsg();

    public abstract Logger getLogger();

    @Override
    public void handleExpiration(Customer customer, Date expirationDate, long daysLeft) {

        getLogger().debug("sendExpiryMail()");

        String fqdn = customer.getPropertyValue("core.ServerFqdn");

        // The customer's core.ServerFqdn property is turned into the customer-specific server URL
        // by the configuration, and that URL becomes the third subject argument.
        fqdn = config.getCustomerizedServerUrl(fqdn);

        getLogger().info("sending " + getDisplayName() + " expiration mail for customer " + customer.getName() + ", "
                + daysLeft + " days left to expiration date " + expirationDate.toString());

        // Mail texts are always built with an English MessageUtils, whatever the customer.
        MessageUtils msgUtilsAdmin = new MessageUtils("en");

        final String adminContent = msgUtilsAdmin.getLocalizedMessage(getBodyMsg(), new String[]{expirationDate.toString()});
        // Example: with daysLeft 7 the subject key receives "7", the customer name and the URL.
        // The body key receives only expirationDate.toString(), which uses Date's default format
        // and the JVM time zone.
        final String adminSubject = msgUtilsAdmin.getLocalizedMessage(getSubjectMsg(), new String[]{String.valueOf(daysLeft), customer.getName(), fqdn});

        StringBuilder content = new StringBuilder();

        content.append(buildHeader());
        content.append(adminContent);
        content.append(buildFooter());

        try {


            // When email.personalName is non-blank it is passed to the mailer as an extra
            // argument; otherwise the shorter overload is used. Both calls send the same subject,
            // content, recipients and logo.
            String tmpPersonalName = customer.getPropertyValue("email.personalName");

            if (StringUtils.isNotBlank(tmpPersonalName)) {

                mailer.sendHtmlMail(adminSubject, content.toString(), config.getEmailExceptionsRecipients(),
                        new MimeBodyPart[] { MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png")) } , tmpPersonalName);

            } else {

                mailer.sendHtmlMail(adminSubject, content.toString(), config.getEmailExceptionsRecipients(),
                        new MimeBodyPart[] { MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png")) });

            }

        } catch (MailerException | MessagingException e) {
            // Send failures are logged and not rethrown, so the caller is not told the mail
            // failed; the stack trace is written only at debug level.
            getLogger().error(String.format("%s: %s", "could not send " + getDisplayName() + " expiration mail for " + customer, e.getMessage()));
            getLogger().debug("Stacktrace of caught error", e);
        }
    }

    /**
     * Protected so subclasses can change the wrapping markup used by handleExpiration.
     */
    protected String buildHeader() {
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style>body { font-family: Calibri, sans-serif; font-size: 14px; }" +
                ".disclaimer { color: #a0a0a0; }</style><html><head></head><body>";
    }

    protected String buildFooter() {
        return "</body></html>";
    }

    @Override
    public long[] getDurations() {
        return durations;
    }

}
