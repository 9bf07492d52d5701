/*
 * Every quarter hour, on the cluster master node only, this mailer looks up customers whose
 * devices have compliance violations for the current HH:mm slot. It folds the flat query rows into
 * one CustomerMailDTO per customer, each holding one DeviceMailDTO per device. It then sends one
 * localized HTML mail per customer to that customer's semicolon-separated recipients, with the
 * product logo loaded once in init. A failure for one customer is logged or raised as an
 * ErrorEvent, and the loop goes on to the next customer.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.MailerException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mail.Mailer;
import com.dalvavio.mobilecontrol.server.commons.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.commons.mail.template.ComplianceViolationEmailContent;
import com.dalvavio.mobilecontrol.server.commons.mail.template.ComplianceViolationEmailContent.DeviceMailDTO;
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

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Timer based mailer for the compliance violation mail to admins. The mail gets sent at every 15 minutes.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn({"ClusterNodeController", "CommonResourceProvider"})
@Interceptors({DebugMethodCallInterceptor.class})
public class ComplianceViolationAdminMailer
{
    private static final Logger LOGGER
            = Logger.getLogger(ComplianceViolationAdminMailer.class);

    @Inject
    private CommonResourceProvider commonResourceProvider;

    @PersistenceContext
    EntityManager em;

    @Inject
    private Event<ErrorEvent> errorEvent;

    @Inject
    private ClusterNodeController clusterNodeController;

    @Inject
    private Mailer mailer;

    // Set once in init and reused for every mail; it stays null if the logo could not be loaded.
    private MimeBodyPart productLogo;

    public ComplianceViolationAdminMailer()
    {
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @PostConstruct
    public void init()
    {
        try
        {
            productLogo = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));
        }
        catch (MessagingException e)
        {
            LOGGER.error("Could not load the product log for the compliance mailer.", e);
        }
    }

    // Fires at second 0 of minutes 0, 15, 30 and 45 of every hour; the timer is non-persistent, so
    // it is not kept across server restarts.
    @Schedule(minute = "0,15,30,45", second = "0", hour = "*", persistent = false)
    void doWork()
    {
        // Only the master node does the work, so each node's timer does not send the same mails
        // again.
        if (!clusterNodeController.isMasterNode())
        {
            LOGGER.debug("skipping compliance violation admin mailer, because this is not the master node");
            return;
        }
        // Because the timer fires at second 0, a run at quarter past two in the afternoon yields
        // "14:15".
        String formattedTime = getCurrentFormattedTime();
        List<Object[]> customersToDeviceNameResultSet = null;

        try
        {
            TypedQuery<Object[]> tq = em.createNamedQuery("Customer.select_customer_and_violated_device_info", Object[].class);
            // The time is wrapped in % wildcards, so "14:15" is bound as "%14:15%".
            tq.setParameter("param1", "%" + formattedTime + "%");
            customersToDeviceNameResultSet = tq.getResultList();
        }
        catch (Exception e)
        {
            // The same random id goes into the log line and the HIGH/JPA error event so the two
            // can be matched; the whole run stops here because there is nothing to mail.
            String errid = UUID.randomUUID().toString();
            String msg = "could not get list of customers for compliance violation admin mail at " + formattedTime;
            LOGGER.error("[id=" + errid + "] " + msg, e);
            ErrorEvent event = new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH, msg,
                    ErrorEvent.ErrorCategory.JPA, errid);
            errorEvent.fire(event);
            return;
        }

        Map<Long, CustomerMailDTO> customerIdToCustomerDTOs = mapResultSet(customersToDeviceNameResultSet);

        for (Map.Entry<Long, CustomerMailDTO> entry : customerIdToCustomerDTOs.entrySet())
        {
            CustomerMailDTO customerMailDTO = entry.getValue();
            try
            {
                // Device order in the mail follows the HashMap, so it is not stable between runs.
                List<DeviceMailDTO> deviceList = new ArrayList<>(customerMailDTO.deviceIdToDTO.values());
                // "a@x;b@y" becomes two recipients; parts are not trimmed.
                String[] recipientsSplit = customerMailDTO.recipients.split(";");

                LOGGER.info("sending compliance violation mail(s) for customer \""
                        + customerMailDTO.customerName + "\"");

                // A blank or null customer locale falls back to "en".
                String locale = StringUtils.isBlank(customerMailDTO.locale) ? "en" : customerMailDTO.locale;
                MessageUtils msgUtils = new MessageUtils(locale);

                ComplianceViolationEmailContent complianceViolationEmailContent = new ComplianceViolationEmailContent(
                        deviceList,
                        customerMailDTO.customerName,
                        msgUtils
                );

                String text = complianceViolationEmailContent.buildEmailContent();
                String subject = complianceViolationEmailContent.buildEmailSubject();

                mailer.sendHtmlMail(subject, text, recipientsSplit, new MimeBodyPart[]{productLogo});
            }
            catch (MailerException e)
            {
                LOGGER.error("could not send compliance violation mail", e);
            }
            catch (Exception e)
            {
                String errid = UUID.randomUUID().toString();
                String msg = "could not send compliance violation mail(s) for customer "
                        + customerMailDTO.customerName;
                LOGGER.error("[id=" + errid + "] " + msg, e);
                ErrorEvent event = new ErrorEvent(e, new Date(), customerMailDTO.customerName,
                        null, null, ErrorEvent.Severity.MEDIUM, msg,
                        ErrorEvent.ErrorCategory.OTHER, errid);
                errorEvent.fire(event);
            }
        }

        LOGGER.info("compliance violation admin mailer finished");
    }

    // Expects columns in this order: 0 customer id, 1 name, 2 recipients, 3 locale, 4 device id, 5
    // device name, 6 description, 7 criteria type, 8 violation text. Customer and device fields
    // are taken from the first row for each id. For example, rows (1,…,10,…,A), (1,…,10,…,B) and
    // (1,…,11,…,C) give one customer with device 10 holding two violations and device 11 holding
    // one. An empty list gives an empty map, so no mail is sent.
    private Map<Long, CustomerMailDTO> mapResultSet(List<Object[]> customersToDeviceNameResultSet)
    {
        Map<Long, CustomerMailDTO> mailInfos = new HashMap<>();
        for (Object[] row : customersToDeviceNameResultSet)
        {
            Long customerId = (Long) row[0];
            CustomerMailDTO customerMailDTO = mailInfos.get(customerId);
            if (customerMailDTO == null)
            {
                String customerName = (String) row[1];
                String recipients = (String) row[2];
                String locale = (String) row[3];

                customerMailDTO = new CustomerMailDTO(customerName, recipients, locale);
                mailInfos.put(customerId, customerMailDTO);
            }

            Long deviceId = (Long) row[4];
            DeviceMailDTO deviceMailDTO = customerMailDTO.deviceIdToDTO.get(deviceId);
            if (deviceMailDTO == null)
            {
                String deviceName = (String) row[5];
                String description = (String) row[6];
                deviceMailDTO = new DeviceMailDTO(deviceName, description);

                customerMailDTO.deviceIdToDTO.put(deviceId, deviceMailDTO);
            }

            deviceMailDTO.addComplianceViolation(
                    (ComplianceCriteriaType) row[7],
                    (String) row[8]
            );
        }
        return mailInfos;
    }

    // "%tR" formats as 24-hour "HH:mm" in the JVM default time zone, e.g. "09:45".
    String getCurrentFormattedTime()
    {
        final Calendar cal = Calendar.getInstance();
        String formatTemplate = "%tR";
        return String.format(formatTemplate, cal.getTime());
    }

    // Non-static inner class, so each instance also holds a reference to the enclosing bean;
    // deviceIdToDTO collects devices keyed by device id.
    public class CustomerMailDTO
    {
        String customerName;
        String recipients;
        String locale;

        Map<Long, DeviceMailDTO> deviceIdToDTO = new HashMap<>();

        public CustomerMailDTO(String customerName, String recipients, String locale)
        {
            this.customerName = customerName;
            this.recipients = recipients;
            this.locale = locale;
        }
    }
}
