/*
 * Sends license expiry reminder mails. doWork runs only on the cluster master node. It loads all
 * customers and works out each one's expiry day, and when today is exactly 1, 7, 14 or 30 days
 * before that day it calls sendLicenseExpiryMail. That method builds a localized HTML mail, takes
 * recipients from the server configuration or from the customer's users and properties, and sends
 * the mail through the injected Mailer with the product logo attached. Customers without a usable
 * expiry date are skipped, and a failure for one customer is logged without stopping the loop.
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
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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

import org.apache.commons.lang.ArrayUtils;
import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class LicenseExpiryMailer implements Serializable {

    private static final long serialVersionUID = -6702420569173944714L;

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
    MdmSystemConfiguration config;

    @PersistenceContext
    EntityManager em;

    /**
     * Reminder offsets in days before expiry. doWork sends one mail for each entry equal to the
     * distance from today to the expiry day. Because the values are distinct, one run sends at
     * most one mail per customer.
     */
    private long[] durations = {1, 7, 14, 30};

    /**
     * Runs in a new transaction, overriding the class-wide NOT_SUPPORTED, for the customer query.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void doWork() {

        // Only the master node continues, so a cluster sends each reminder once instead of once
        // per node.
        if (!cnc.isMasterNode()) {
            return;
        }

        // no license no work ;)
        final Long mtaLicenseValidUntil = config.getTransitionsInterval();
        if (mtaLicenseValidUntil == null) {
            logger.info("could not check sever license validity - no server license available");
            return;
        }

        TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllCustomers", Customer.class);
        List<Customer> customers = tq.getResultList();
        logger.debug("found " + customers.size() + " customers on server");

        LocalDate currentDate = LocalDate.now();

        for (Customer customer : customers) {
            try {
                Date date = null;
                // MTA customers use the server-level value and others use their own validUntil. A
                // non-MTA customer with no validUntil is skipped.
                if (customer.isMtaCustomer()) {
                    date = new Date(mtaLicenseValidUntil);
                } else {
                    if (customer.getValidUntil() == null) {
                        continue;
                    } else {
                        date = customer.getValidUntil();
                    }
                }
                // Converts to a calendar date in the server's default zone, so the time of day is
                // dropped before comparing.
                final LocalDate expiryDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                if (null != expiryDate) {
                    // Midnight at the start of the expiry day in the default zone, passed to the
                    // mail as the expiration date.
                    final Instant instant = expiryDate.atTime(0, 0)
                            .atZone(ZoneId.systemDefault()).toInstant();
                    // Example: if the expiry day is 7 days after today, only the entry 7 passes
                    // the filter, and one mail with daysLeft "7" is sent. At 8 days no entry
                    // matches and nothing is sent.
                    Arrays.stream(durations)
                            .filter(daysLeft -> currentDate.plusDays(daysLeft).isEqual(expiryDate))
                            .forEach(
                                    daysLeft -> sendLicenseExpiryMail(customer,
                                            Date.from(instant), String.valueOf(daysLeft)));
                }
            } catch (Exception e) {
                // Any exception not handled inside sendLicenseExpiryMail is logged here with its
                // stack trace, and the loop continues with the next customer.
                logger.error("could not check license validity for " + customer, e);
            }
        }

    }

    /**
     * Builds one reminder mail and sends it. Mailer and messaging errors are logged here and are
     * not passed back to doWork.
     */
    protected void sendLicenseExpiryMail(Customer customer, Date expirationDate, String daysLeft) {
        logger.debug("sendLicenseExpiryMail()");
        // The customer's own FQDN property goes through the configuration to produce the server
        // URL shown in the subject.
        String fqdn = customer.getPropertyValue("core.ServerFqdn"); // customer fqdn
        fqdn = config.getCustomerizedServerUrl(fqdn);
        logger.info("sending license expiration mail for customer " + customer.getName() + ", " + daysLeft +
                    " days left to expiration date " + expirationDate.toString());
        // The language for the texts comes from the customer's email.default.language property and
        // defaults to "en".
        String locale = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language", "en");

        MessageUtils msgUtilsAdmin = new MessageUtils(new Locale(locale));
        // The body text gets the expiry date as its only argument; the subject gets the days left,
        // the customer name and the URL.
        String adminContent = msgUtilsAdmin.getLocalizedMessage("maintenance_licenseExpiryMail_content", new String[]{expirationDate.toString()});
        String adminSubject =
                msgUtilsAdmin.getLocalizedMessage("maintenance_licenseExpiryMail_subject",
                        new String[]{daysLeft, customer.getName(), fqdn});

        // The localized text is wrapped between the fixed HTML header and footer.
        StringBuilder content = new StringBuilder();
        content.append(buildHeader());
        content.append(adminContent);
        content.append(buildFooter());

        try {

            String[] recipients = new String[0];
            // MTA customers mail the server-wide exception recipients. Others mail each distinct
            // MdmUser address plus the tc.email property, and the contains checks keep each
            // address to one entry.
            if (customer.isMtaCustomer()) {
                // exception mail recipients are configured at server level
                recipients = config.getEmailExceptionsRecipients();
            } else {
                List<String> tmpRecipients = new ArrayList<>();
                for (MdmUser mdmUser : customer.getMdmUsers()) {
                    if (!tmpRecipients.contains(mdmUser.getEmail())) {
                        tmpRecipients.add(mdmUser.getEmail());
                    }

                    // add tc admin mail
                    String tmpMail = customer.getPropertyValue("tc.email");
                    if (tmpMail != null && !tmpRecipients.contains(tmpMail)) {
                        tmpRecipients.add(customer.getPropertyValue("tc.email"));
                    }
                }
                recipients = new String[tmpRecipients.size()];
                recipients = tmpRecipients.toArray(new String[0]);
            }

            // ArrayUtils.isEmpty is true for null as well as for zero length, so a missing
            // server-level list also ends here without sending.
            if (ArrayUtils.isEmpty(recipients)) {
                logger.info("could not send license expiry mail to " + customer + " - no recipients");
                return;
            }

            // A non-empty email.personalName property is passed as the sender display name;
            // otherwise the overload without it is used.
            String tmpPersonalName = customer.getPropertyValue("email.personalName");
            if (tmpPersonalName != null && !tmpPersonalName.isEmpty()) {
                mailer.sendHtmlMail(adminSubject, content.toString(), recipients, new MimeBodyPart[]{
                                MailerUtils.getProductLogoAsMimeBodyPart(
                                        commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"))},
                        tmpPersonalName);
            } else {
                mailer.sendHtmlMail(adminSubject, content.toString(), recipients, new MimeBodyPart[]{
                        MailerUtils.getProductLogoAsMimeBodyPart(
                                commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"))});
            }
        } catch (MailerException | MessagingException e) {
            logger.error("could not send license expiration mail for " + customer);
        }

    }

    /**
     * Returns a fixed HTML prefix that declares UTF-8 and sets the body font and disclaimer
     * styles. buildFooter closes the body and html elements it opens.
     */
    private String buildHeader() {
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style>" +
               "body { font-family: Calibri, sans-serif; font-size: 14px; }" + ".disclaimer { color: #a0a0a0; }" + "</style><html><head></head><body>";
    }

    private String buildFooter() {
        return "</body></html>";
    }

}
