/*
 * Walks all customers in pages of 100 and sends a localized HTML reminder when a customer's
 * license expires exactly 1, 7, 14 or 30 days from today. It runs only on the cluster master node,
 * in its own transaction of up to two hours. MTA customers all share one server-wide expiry value
 * from the configuration; other customers use their own validUntil and are skipped when it is
 * null. Recipients come from the configuration for MTA customers, and otherwise from the
 * customer's MdmUsers plus the "tc.email" property.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.exception.MailerException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mail.Mailer;
import com.dalvavio.mobilecontrol.server.commons.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.worker.cluster.ClusterNodeController;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

import org.apache.commons.lang3.ArrayUtils;
import org.jboss.ejb3.annotation.TransactionTimeout;
import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class LicenseExpiryMailer
{
    private static final Logger LOGGER = Logger.getLogger(LicenseExpiryMailer.class);

    @SuppressWarnings("WeakerAccess")
    public static final String PLACEHOLDER_EXPIRY_DATE = "_EXPIRY_DATE_";

    @SuppressWarnings("WeakerAccess")
    public static final String PLACEHOLDER_DAYS_LEFT = "_DAYS_LEFT_";

    @SuppressWarnings("WeakerAccess")
    public static final String PLACEHOLDER_CUSTOMERNAME = "_CUSTOMER_NAME_";

    @SuppressWarnings("WeakerAccess")
    public static final String PLACEHOLDER_FQDN = "_FQDN_";

    /**
     * Days before expiry on which a mail goes out; the values are distinct, so at most one matches
     * per customer and run.
     */
    private static final long[] DURATIONS = new long[]{1, 7, 14, 30};

    /**
     * Page n starts at offset n * 100.
     */
    static final int BATCH_MAX_RESULT = 100;

    @Inject
    ClusterNodeController cnc;

    @Inject
    private CommonResourceProvider commonResourceProvider;

    @Inject
    Mailer mailer;

    @Inject
    MdmSystemConfiguration config;

    @PersistenceContext
    EntityManager em;

    /**
     * REQUIRES_NEW overrides the class-level NOT_SUPPORTED, so this run gets its own transaction
     * with a two-hour timeout.
     */
    @TransactionTimeout(value = 2, unit = TimeUnit.HOURS)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void doWork()
    {
        if (!cnc.isMasterNode())
        {
            return;
        }

        LOGGER.info("Starting maintenance process to check server license validity");

        // Read as epoch milliseconds for MTA customers; when it is null the run stops before any
        // customer, MTA or not, is checked.
        Long mtaLicenseValidUntil = config.getTransitionsInterval();

        if (mtaLicenseValidUntil == null)
        {
            LOGGER.info("could not check server license validity - no server license available");
            return;
        }

        int page = 0;
        long processed = 0;
        List<Customer> customers = fetchNextCustomerBatch(page);
        // Taken once, so every page is compared against the same day even if the run crosses
        // midnight.
        LocalDate currentDate = LocalDate.now();

        while (!customers.isEmpty())
        {
            LOGGER.debug("server license validity iteration #" + (page + 1)
                    + ": working on " + customers.size() + " customers");
            for (Customer customer : customers)
            {
                try
                {
                    Date date = null;
                    if (customer.isMtaCustomer())
                    {
                        date = new Date(mtaLicenseValidUntil);
                    }
                    else
                    {
                        if (customer.getValidUntil() == null)
                            continue;

                        date = customer.getValidUntil();
                    }
                    // Drops the time of day in the system zone, so only calendar days are
                    // compared.
                    LocalDate expiryDate = date.toInstant()
                            .atZone(ZoneId.systemDefault())
                            .toLocalDate();

                    if (expiryDate != null)
                    {
                        // Midnight at the start of the expiry day; this, not the raw stored date,
                        // is what the mail shows.
                        Instant instant = expiryDate.atTime(0, 0)
                                .atZone(ZoneId.systemDefault())
                                .toInstant();

                        // If today plus 14 days equals the expiry date, only 14 passes and one
                        // mail is sent with "14". The match must be exact, so a skipped run day
                        // means that reminder is never sent.
                        Arrays.stream(DURATIONS)
                                .filter(daysLeft -> currentDate.plusDays(daysLeft).isEqual(expiryDate))
                                .forEach(daysLeft -> sendLicenseExpiryMail(customer,
                                                                           Date.from(instant),
                                                                           String.valueOf(daysLeft)));
                    }
                }
                catch (Exception e)
                {
                    LOGGER.error("could not check license validity for " + customer, e);
                }
            }
            processed += customers.size();
            // Detaches the entities of the finished page so memory stays bounded across pages; the
            // page offset still moves forward by one batch.
            em.clear();
            page++;
            customers = fetchNextCustomerBatch(page);
        }

        LOGGER.debug("maintenance process to check server license validity finished (processed customers: "
                             + processed + ")");
    }

    protected void sendLicenseExpiryMail(Customer customer, Date expirationDate, String daysLeft)
    {
        LOGGER.debug("sendLicenseExpiryMail()");

        // The raw "core.ServerFqdn" property is passed through the configuration to build the URL
        // used in the subject.
        String fqdn = customer.getPropertyValue("core.ServerFqdn");
        fqdn = config.getCustomerizedServerUrl(fqdn);

        LOGGER.info("sending license expiration mail for customer " + customer.getName()
                    + ", " + daysLeft + " days left to expiration date " + expirationDate.toString());

        String locale = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language", "en");
        MessageUtils msgUtilsAdmin = new MessageUtils(locale);

        // The content gets the expiry date in Date.toString() form; the subject gets days left,
        // customer name and fqdn, in that order, as message arguments.
        String adminContent = msgUtilsAdmin.getLocalizedMessage("maintenance_licenseExpiryMail_content",
                new String[]{expirationDate.toString()});

        String adminSubject = msgUtilsAdmin.getLocalizedMessage("maintenance_licenseExpiryMail_subject",
                new String[]{daysLeft, customer.getName(), fqdn});

        StringBuilder content = new StringBuilder();

        // Wraps the localized text in the fixed HTML header and footer.
        content.append(buildHeader());
        content.append(adminContent);
        content.append(buildFooter());

        try
        {
            String[] recipients = new String[0];

            if (customer.isMtaCustomer())
            {
                recipients = config.getEmailExceptionsRecipients();
            }
            else
            {
                List<String> tmpRecipients = new ArrayList<>();

                // Addresses are de-duplicated; "tc.email" is added inside the user loop, so it is
                // only added when the customer has at least one MdmUser.
                for (MdmUser mdmUser : customer.getMdmUsers())
                {
                    if (!tmpRecipients.contains(mdmUser.getEmail()))
                    {
                        tmpRecipients.add(mdmUser.getEmail());
                    }

                    String tmpMail = customer.getPropertyValue("tc.email");

                    if (tmpMail != null && !tmpRecipients.contains(tmpMail))
                    {
                        tmpRecipients.add(customer.getPropertyValue("tc.email"));
                    }
                }

                recipients = new String[tmpRecipients.size()];
                recipients = tmpRecipients.toArray(recipients);
            }

            // With no recipients nothing is sent, and no exception is raised.
            if (ArrayUtils.isEmpty(recipients))
            {
                LOGGER.info("could not send license expiry mail to " + customer + " - no recipients");
                return;
            }

            // A non-empty "email.personalName" selects the sendHtmlMail overload that takes it as
            // an extra argument.
            String tmpPersonalName = customer.getPropertyValue("email.personalName");

            if (tmpPersonalName == null || tmpPersonalName.isEmpty())
            {
                mailer.sendHtmlMail(adminSubject, content.toString(), recipients,
                                    new MimeBodyPart[]{MailerUtils.getProductLogoAsMimeBodyPart(
                                            commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"))});
            }
            else
            {
                mailer.sendHtmlMail(adminSubject, content.toString(), recipients,
                                    new MimeBodyPart[]{MailerUtils.getProductLogoAsMimeBodyPart(
                                            commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"))}, tmpPersonalName);
            }
        }
        catch (MailerException | MessagingException e)
        {
            // Only the customer is logged, without the exception; nothing is rethrown, so the
            // paging loop continues.
            LOGGER.error("could not send license expiration mail for " + customer);
        }
    }

    /**
     * Fetch the next batch of customers. The query would not return consistent results
     * if customers are deleted or created during the EJB execution. However, this is fine
     * for our purpose.
     *
     * @param page the page to fetch (starting with 0)
     * @return a list of customers
     */
    List<Customer> fetchNextCustomerBatch(int page)
    {
    	// Page 2 asks for at most 100 rows starting at row 200; an empty result ends the loop in
    	// doWork.
    	TypedQuery<Customer> tq = em.createNamedQuery("Customer.selectAllCustomersNoNameSort", Customer.class)
                .setMaxResults(BATCH_MAX_RESULT)
                .setFirstResult(page * BATCH_MAX_RESULT);
        return tq.getResultList();
    }

    private String buildHeader()
    {
        // The meta and style tags come before the html tag; buildFooter closes body and html.
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "<style>body { font-family: Calibri, sans-serif; font-size: 14px; }" +
                ".disclaimer { color: #a0a0a0; }</style>" +
                "<html><head></head><body>";
    }

    private String buildFooter()
    {
        return "</body></html>";
    }
}
