/*
 * Sends warning mails about customers' Apple Push Notification service certificates that expire
 * exactly 1, 7, 14 or 30 days from today. doWork does nothing unless this node is the cluster
 * master; otherwise it loads all customers and skips those without a stored PKCS12 keystore. For
 * each remaining customer it derives a customer-specific key, reads the certificate's end date
 * through APNSKeystoreTools, and compares midnight of that date with midnight of today. On a
 * matching day count, sendAPNSExpiryMail mails the configured exception recipients in English and,
 * if enabled, the customer's technical contact in the customer's language. buildHeader and
 * buildFooter wrap each HTML body.
 */
package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerProducer;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.tools.x509.APNSKeystoreTools;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * Checks if customers have an expiring Apple Push Notification service certificate,
 * and sends mails to the exception recipients and, if enabled, the customer's technical
 * contact, if the APNs certificate expires in 1, 7, 14 or 30 days.
 */
@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class APNSExpiryMailer implements Serializable {

    private static final long serialVersionUID = -4187244230631366519L;

    /**
     * Day spans in milliseconds, built with long arithmetic. doWork compares them for exact
     * equality with a difference it has already rounded to whole days, so each must be an exact
     * multiple of DAYS_1.
     */
    private static final long DAYS_30 = 1000L * 60 * 60 * 24 * 30;
    private static final long DAYS_14 = 1000L * 60 * 60 * 24 * 14;
    private static final long DAYS_7 = 1000L * 60 * 60 * 24 * 7;
    private static final long DAYS_1 = 1000L * 60 * 60 * 24;

    public static final String PLACEHOLDER_EXPIRY_DATE = "_EXPIRY_DATE_";
    public static final String PLACEHOLDER_DAYS_LEFT = "_DAYS_LEFT_";
    public static final String PLACEHOLDER_CUSTOMERNAME = "_CUSTOMER_NAME_";
    public static final String PLACEHOLDER_FQDN = "_FQDN_";

    @Inject
    Logger logger;

    @Inject
    ClusterNodeController cnc;

    @Inject
    private CommonResourceProvider commonResourceProvider;

    @Inject
    @MailerProducer.MailerQualifier
    Mailer mailer;


    @Inject
    @MdmSystemConfiguration.MDMConfig
    MdmSystemConfiguration config;

    @PersistenceContext
    EntityManager em;

    @TransactionAttribute(value= TransactionAttributeType.REQUIRES_NEW)
    public void doWork() {
        // Nodes that are not the master return at once; without this check every node running
        // doWork would send its own copy of each mail.
        if ( ! this.cnc.isMasterNode() ) {
            return;
        }
        TypedQuery<Customer> tq = this.em.createNamedQuery("Customer.selectAllCustomers", Customer.class);
        List<Customer> customers = tq.getResultList();
        this.logger.debug("found " + customers.size() + " customers on server");

        // reset calendar to start of the day
        Calendar cal = new GregorianCalendar();
        // The calendar uses the default time zone, and clearing hour through millisecond moves it
        // to local midnight, so the comparison below counts calendar days and ignores the time of
        // day the job runs.
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Captured before the loop because the same calendar is reused below to truncate each
        // certificate's end date.
        final long currentDate = cal.getTimeInMillis();

        for (Customer customer : customers) {
            String tmpKeystore = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");
            // A missing or empty keystore property means there is no certificate to check, so the
            // customer gets no mail.
            if ((tmpKeystore == null) || (tmpKeystore.isEmpty())) {
                // no keystore from apple available, can't check expiry
                continue;
            }

            // The key is zeroed in the finally block below, so it never outlives a single
            // customer's check.
            byte[] customerKey = this.config.generateCustomerSpecificKey(customer.getCustomerId());
            try {
                // Any failure here, in reading the end date, or in sending is caught below and
                // logged, and the loop moves on to the next customer.
                APNSKeystoreTools apnsTools = new APNSKeystoreTools(customer, customerKey, this.config.getAesInitVector());

                // reset calendar to start of the day
                cal.setTimeInMillis(apnsTools.getValidTo().getTime());
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long validTo = cal.getTimeInMillis();

                // round to whole days, so a daylight saving time change in between does not skip the mail
                long diff = Math.round((double) (validTo - currentDate) / DAYS_1) * DAYS_1;

                // Only these four exact values send a mail. Zero, negative (already expired) and
                // all other day counts send nothing. The mail receives the untruncated end date,
                // not the midnight value.
                if (diff == DAYS_1) {
                    this.sendAPNSExpiryMail(customer, new Date(apnsTools.getValidTo().getTime()), "1");
                }
                else if (diff == DAYS_7) {
                    this.sendAPNSExpiryMail(customer, new Date(apnsTools.getValidTo().getTime()), "7");
                }
                else if (diff == DAYS_14) {
                    this.sendAPNSExpiryMail(customer, new Date(apnsTools.getValidTo().getTime()), "14");
                }
                else if (diff == DAYS_30) {
                    this.sendAPNSExpiryMail(customer, new Date(apnsTools.getValidTo().getTime()), "30");
                }
            } catch (Exception e) {
                this.logger.error("could not check apns certificate validity for " + customer, e);
            } finally {
                // Runs on success and on failure alike, so the key bytes are overwritten even when
                // the keystore could not be read.
                if (customerKey != null) {
                    // clear key material
                    Arrays.fill(customerKey, (byte)0);
                }
                customerKey = null;
            }
        }
        this.logger.debug("APNSExpiryMailer finished");
    }

    private void sendAPNSExpiryMail(final Customer customer, final Date expirationDate, final String daysLeft) {
        this.logger.debug("sendAPNSExpiryMail()");
        // The customer's FQDN property is passed through the configuration before it appears in
        // the subject line.
        String fqdn = customer.getPropertyValue("core.ServerFqdn");
        fqdn = this.config.getCustomerizedServerUrl(fqdn);

        this.logger.info("sending apns expiration mail for customer " + customer.getName() + ", " + daysLeft + " days left to expiration date " + expirationDate.toString());

        // send email to mail exception receivers (contains admin language)
        MessageUtils msgUtilsAdmin = new MessageUtils(new Locale("en"));
        // Exception recipients always get English text. The date is inserted with Date.toString(),
        // so its format and zone come from the JVM defaults, not from the locale.
        String adminContent = msgUtilsAdmin.getLocalizedMessage("maintenance_apnsExpiryMail_content", new String[] { expirationDate.toString() });
        String adminSubject = msgUtilsAdmin.getLocalizedMessage("maintenance_apnsExpiryMail_subject", new String[] { daysLeft, customer.getName(), fqdn });

        // create content
        final StringBuilder content = new StringBuilder();
        content.append(this.buildHeader());
        content.append(adminContent);
        content.append(this.buildFooter());

        // Kept in its own try block so a failed admin mail does not stop the technical contact
        // mail below.
        try {
            final String tmpPersonalName = customer.getPropertyValue("email.personalName");
            // When the customer has a personal name set, it goes to the mailer as an extra
            // argument; otherwise the overload without it is used.
            if ((tmpPersonalName != null) && (!tmpPersonalName.isEmpty())) {
                mailer.sendHtmlMail(
                        adminSubject,
                        content.toString(),
                        this.config.getEmailExceptionsRecipients(),
                        new MimeBodyPart[] { MailerUtils.getProductLogoAsMimeBodyPart(this.commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png")) },
                        tmpPersonalName );
            } else {
                mailer.sendHtmlMail(
                        adminSubject,
                        content.toString(),
                        this.config.getEmailExceptionsRecipients(),
                        new MimeBodyPart[] { MailerUtils.getProductLogoAsMimeBodyPart(this.commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png")) } );
            }
        } catch (MailerException | MessagingException e) {
            this.logger.error("could not send apns expiration mail for " + customer, e);
        }

        try {
            // The technical contact mail is sent only when this system-wide setting is on;
            // otherwise the method ends after the admin mail.
            if (this.config.isCoreApnsExpiryMailTechContactEnabled()) {
                // send mail also to customer technical contact
                String technicalContactEmail = customer.getPropertyValue("tc.email");

                // Falls back to English when the customer has no default mail language. The same
                // message keys and arguments as the admin mail are resolved in that locale.
                String locale = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language", "en");
                MessageUtils msgUtilsCustomer = new MessageUtils(new Locale(locale));
                String customerMessage = msgUtilsCustomer.getLocalizedMessage("maintenance_apnsExpiryMail_content", new String[] { expirationDate.toString() });
                String customerSubject = msgUtilsCustomer.getLocalizedMessage("maintenance_apnsExpiryMail_subject", new String[] { daysLeft, customer.getName(), fqdn });

                final StringBuilder customerContent = new StringBuilder();
                customerContent.append(this.buildHeader());
                customerContent.append(customerMessage);
                customerContent.append(this.buildFooter());

                // The localized content is built before this check, so a missing or empty contact
                // address only produces a warning and nothing is sent.
                if ((technicalContactEmail != null) && (technicalContactEmail.length() != 0)) {
                    mailer.sendHtmlMail(
                            customerSubject,
                            customerContent.toString(),
                            new String[] { technicalContactEmail },
                            new MimeBodyPart[] { MailerUtils.getProductLogoAsMimeBodyPart(this.commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png")) });

                } else {
                    this.logger.warn("could not send apns expiry mail to " + customer + ", because technical contact email is not configured");
                }
            }

        } catch (MailerException | MessagingException e) {
            // Sending failures are logged rather than thrown, so doWork goes on with the remaining
            // customers.
            this.logger.error("could not send apns expiration mail for " + customer, e);
        }
    }

    /**
     * The meta and style elements come before the opening html tag; the message body sits between
     * this header and buildFooter's closing tags.
     */
    private String buildHeader() {
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
                + "<style>"
                + "body { font-family: Calibri, sans-serif; font-size: 14px; }"
                + ".disclaimer { color: #a0a0a0; }"
                + "</style>"
                + "<html><head></head><body>";
    }

    private String buildFooter() {
        return "</body></html>";
    }
}
