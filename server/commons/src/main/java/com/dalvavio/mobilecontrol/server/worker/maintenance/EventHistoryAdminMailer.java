/*
 * Sends each customer an HTML summary of their event history entries when the customer's admin
 * mail time preference matches the current clock time. A container timer calls doWork every
 * quarter hour. It does nothing unless this is the cluster master node outside the central
 * backend. Otherwise it formats the current time, loads the matching customers with a named query
 * and reduces the rows to one mail DTO per customer id. It then fetches the event histories for
 * all those ids in one DAO call. Every customer with a non-empty list gets one mail built from
 * EventHistoryEmailContent, with the logo part prepared in init attached. A failed lookup fires a
 * HIGH error event and ends the run, while a failure for one customer only affects that customer.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistoryDAO;
import com.dalvavio.mobilecontrol.server.commons.exception.MailerException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mail.Mailer;
import com.dalvavio.mobilecontrol.server.commons.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.commons.mail.template.EventHistoryEmailContent;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.worker.cluster.ClusterNodeController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.ejb.DependsOn;
import javax.ejb.Schedule;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * One timer for all customers, not one per customer
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn({ "ClusterNodeController", "CommonResourceProvider" })
@Interceptors(DebugMethodCallInterceptor.class)
public class EventHistoryAdminMailer {

    private static final Logger LOGGER = Logger.getLogger(EventHistoryAdminMailer.class);

    @Inject
    private CommonResourceProvider commonResourceProvider;

    @PersistenceContext
    EntityManager em;

    @Inject
    private Event<ErrorEvent> errorEvent;

    @Inject
    private ClusterNodeController clusterNodeController;

    @Inject
    private SystemProperties systemProperties;

    @Inject
    private Mailer mailer;

    @Inject
    private EventHistoryDAO eventHistoryDAO;

    @Inject
    private MdmSystemConfiguration config;

    // Built once in init and attached to every mail sent by this bean instance; it stays null when
    // loading the image fails.
    private MimeBodyPart productLogo;

    @PostConstruct
    public void init() {
        try {
            // Reads the PNG bytes from the "images" resources and wraps them as a MIME part. A
            // MessagingException is only logged, so bean creation still succeeds without a logo.
            productLogo = MailerUtils.getProductLogoAsMimeBodyPart(
                    commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));

        } catch (MessagingException e) {
            LOGGER.error("Could not load the product log for the event history mailer.", e);
        }
    }

    // Fires at second 0 of minutes 0, 15, 30 and 45 of every hour. Being non-persistent, the timer
    // does not replay runs missed while the server was down.
    @Schedule(minute = "0,15,30,45", second = "0", hour = "*", persistent = false)
    void doWork() {

        // Only the master node sends, so a cluster does not mail the same customer once per node
        // in the same slot.
        if (!clusterNodeController.isMasterNode()) {
            LOGGER.debug("skipping event history admin mailer, because this is not the master node");
            return;
        }

        if (systemProperties.isCentralBackend()) {
            LOGGER.debug("skipping event history admin mailer, because this is running in central");
            return;
        }

        // Computed once per run and reused for the query and the error message; a run at 09:30:00
        // yields "09:30".
        String formattedTime = getCurrentFormattedTime();
        Map<Long, CustomerMailDTO> customerIdToCustomerDTOs = null;
        Map<Long, List<EventHistory>> customerIdsToEventHistories = null;

        try {
            // get list of customers with eventhistory admin mail preferences at
            // this cron time
            TypedQuery<Object[]> tq = em.createNamedQuery("Customer.select_customer_for_event_history_mail",
                    Object[].class);
            // Binds the time between % characters, e.g. "%09:30%"; how param1 is compared is
            // decided by the named query.
            tq.setParameter("param1", "%" + formattedTime + "%");

            // An empty result yields an empty map, and the DAO is then called with an empty id
            // list.
            customerIdToCustomerDTOs = mapResultSet(tq.getResultList());
            // map customerId to eventhistory list whereas no eventhistory is mapped
            // customerIds -> eventhistories
            customerIdsToEventHistories = eventHistoryDAO
                    .listByCustomerIdsAndCustomerPropertyEventHistoryAdminMail(new ArrayList<>(customerIdToCustomerDTOs
                    .keySet()));

        } catch (Exception e) {
            // The random id appears both in the log line and in the fired event, so the two can be
            // matched up later.
            String errid = UUID.randomUUID().toString();

            String msg = "could not get list of customers for event history admin mail at " + formattedTime;

            LOGGER.error("[id=" + errid + "] " + msg, e);

            ErrorEvent event = new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH, msg,
                    ErrorEvent.ErrorCategory.JPA, errid);

            // The return is needed because either map may still be null here, for example when the
            // DAO call failed after the customer query succeeded.
            errorEvent.fire(event);
            return;
        }

        // send email per customer with new event histories
        for (Map.Entry<Long, CustomerMailDTO> entry : customerIdToCustomerDTOs.entrySet()) {
            CustomerMailDTO customerMailDTO = entry.getValue();
            // Customers without new entries get null or an empty list, and isNotEmpty skips both
            // cases.
            List<EventHistory> eventHistories = customerIdsToEventHistories.get(entry.getKey());

            try {

                if (CollectionUtils.isNotEmpty(eventHistories)) {
                    // The recipients column holds several addresses separated by ';', so two
                    // addresses joined by one ';' become a two-element array. A null value throws
                    // here and ends up in the generic catch below.
                    String[] recipientsSplit = customerMailDTO.recipients.split(";");
                    // A null or blank locale falls back to "en" for the mail texts.
                    String locale = StringUtils.isBlank(customerMailDTO.locale) ? "en" : customerMailDTO.locale;
                    MessageUtils msgUtils = new MessageUtils(locale);
                    // The link placed in the mail is derived from the configured core server FQDN
                    // plus "/admin".
                    String adminPortal = "https://" + config.getCoreServerFqdn() + "/admin";
                    EventHistoryEmailContent eventHistoryEmailContent = new EventHistoryEmailContent(
                            eventHistories, customerMailDTO.customerName, msgUtils, adminPortal,
                            customerMailDTO.alertEmailSeverity);
                    String subject = eventHistoryEmailContent.buildEmailSubject();
                    String text = eventHistoryEmailContent.buildEmailContent();

                    LOGGER.info("sending event history mail(s) for customer \"" + customerMailDTO.customerName
                            + "\" as \"" + customerMailDTO.personalName + "\"");
                    // Sends one mail per customer to all of its recipients at once, with the logo
                    // as the only extra body part.
                    mailer.sendHtmlMail(subject, text, recipientsSplit, new MimeBodyPart[]{ productLogo },
                            customerMailDTO.personalName);
                }
            } catch (MailerException e) {
                // A MailerException is only logged and fires no error event, and the loop
                // continues with the next customer.
                LOGGER.error("could not send event history mail", e);
            } catch (Exception e) {
                // Any other failure for this customer fires a MEDIUM event carrying the customer
                // name, and the remaining customers are still processed.
                String errid = UUID.randomUUID().toString();

                String msg = "could not send event history mail(s) for customer " + customerMailDTO.customerName;
                LOGGER.error("[id=" + errid + "] " + msg, e);

                ErrorEvent event = new ErrorEvent(e, new Date(), customerMailDTO.customerName, null,
                        null, ErrorEvent.Severity.MEDIUM, msg, ErrorEvent.ErrorCategory.OTHER, errid);

                errorEvent.fire(event);
            }
        }

        LOGGER.info("event history admin mailer finished");
    }

    // Expects columns in the order customer id, name, recipients, locale, personal name, alert
    // severity. For a customer id that appears in several rows, only the first row is used and
    // later ones are ignored.
    private Map<Long, CustomerMailDTO> mapResultSet(List<Object[]> customersToDeviceNameResultSet) {
        Map<Long, CustomerMailDTO> mailInfos = new HashMap<>();

        for (Object[] row : customersToDeviceNameResultSet) {
            Long customerId = (Long) row[0];
            CustomerMailDTO customerMailDTO = mailInfos.get(customerId);
            if (customerMailDTO == null) {
                String customerName = (String) row[1];
                String recipients = (String) row[2];
                String locale = (String) row[3];
                String personalName = (String) row[4];
                String alertEmailSeverity = (String) row[5];

                customerMailDTO = new CustomerMailDTO(customerName, recipients, locale, personalName,
                        alertEmailSeverity);

                mailInfos.put(customerId, customerMailDTO);
            }

        }

        return mailInfos;
    }

    // "%tR" gives 24-hour "HH:mm" in the JVM default time zone; 14:05:37 becomes "14:05".
    String getCurrentFormattedTime() {
        // set current formatted time to match against database property
        Calendar cal = Calendar.getInstance();
        String formatTemplate = "%tR";
        return String.format(formatTemplate, cal.getTime());
    }

    /**
     * DTO for transferring customer and mail informations between queries and the mailer
     */
    public static class CustomerMailDTO {
        /**
         * The fields are package-private and are read directly by doWork, which has no getters to
         * go through.
         */
        String customerName;
        String recipients;
        String locale;
        String personalName;
        String alertEmailSeverity;

        public CustomerMailDTO(String customerName, String recipients, String locale, String personalName, String alertEmailSeverity) {
            super();
            this.customerName = customerName;
            this.recipients = recipients;
            this.locale = locale;
            this.personalName = personalName;
            this.alertEmailSeverity = alertEmailSeverity;
        }

    }
}
