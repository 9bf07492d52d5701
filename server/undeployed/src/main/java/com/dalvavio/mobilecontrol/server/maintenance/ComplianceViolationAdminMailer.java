/*
 * Mails customer administrators about devices flagged for compliance-violation admin mail. A
 * non-persistent schedule fires doWork every quarter hour. On the master node it formats the
 * current time and selects the customers whose compliance.adminmail.timetable property contains
 * that time. For each customer with recipients configured, it loads the flagged devices and sends
 * one localized HTML mail through a Mailer built from the SMTP settings. The product logo part is
 * built once in init and reused for every mail. Query failures and unexpected send errors are
 * logged under a random error id and fired as an ErrorEvent.
 */
package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.mail.template.ComplianceViolationEmailContent;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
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

import org.apache.commons.lang.StringUtils;
import org.jboss.ejb3.annotation.TransactionTimeout;
import org.jboss.logging.Logger;

@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@DependsOn({"ClusterNodeController", "CommonResourceProvider"})
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class ComplianceViolationAdminMailer implements Serializable {

    private static final long serialVersionUID = 4476480639387987923L;

    @Inject
    private Logger logger;

    @Inject
    private CommonResourceProvider commonResourceProvider;

    @Inject
    private MdmSystemConfiguration configuration;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private Event<ErrorEvent> errorEvent;

    @Inject
    private ClusterNodeController clusterNodeController;

    // Built once in init and attached to every mail; it stays null if loading the logo failed.
    private MimeBodyPart productLogo;

    @PostConstruct
    public void init() {
        try {
            //Create the product logo mime body part once to avoid to produce this in every sendHtmlMail.
            productLogo =
                    MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));
        } catch (MessagingException e) {
            logger.error("Could not load the product log for the compliance mailer.", e);
        }
    }

	// Fires at second 0 of minutes 0, 15, 30 and 45 of every hour. The timer is not persistent,
	// and the 10 minute transaction timeout bounds one run.
	@Schedule(minute = "0,15,30,45", second = "0", hour = "*", persistent = false)
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	@TransactionTimeout(value = 10, unit = TimeUnit.MINUTES)
    private void doWork() {

        // Only the master node sends, so each mail goes out once per cluster.
        if (!clusterNodeController.isMasterNode()) {
            logger.debug("skipping compliance violation admin mailer, because this is not the master node");
            return;
        }

        Calendar cal = Calendar.getInstance();
        // %tR formats the time as 24-hour HH:MM, for example 09:45. Timetable entries therefore
        // match only when written that way and set on a quarter hour.
        String formatTemplate = "%tR";
        String formattedTime = String.format(formatTemplate, cal.getTime());

        List<Customer> customers = null;
        try {
            TypedQuery<Customer> tq = this.em.createNamedQuery("Customer.selectByPropKeyAndLikePropValue", Customer.class);
            tq.setParameter("param1", "compliance.adminmail.timetable");
            // The value is wrapped in % wildcards, so a timetable such as "08:00;14:30" matches
            // the run at 14:30.
            tq.setParameter("param2", "%" + formattedTime + "%");
            customers = tq.getResultList();
        } catch (Exception e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not get list of customers for compliance violation admin mail at " + formattedTime;
            logger.error("[id=" + errid + "] " + msg, e);
            ErrorEvent event =
                    new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.JPA, errid);
            this.errorEvent.fire(event);
            return;
        }

        for (Customer customer : customers) {
            String recipientsProp = customer.getPropertyValue("compliance.adminmail.recipients");
            // Blank or missing recipients skip the customer before any device query runs.
            if (StringUtils.isBlank(recipientsProp)) {
                logger.debug("no compliance violation mail recipients for " + customer + " configured");
                continue;
            }

            try {
                // Recipients are a semicolon-separated list, so "a@x;b@y" gives two addresses.
                String[] recipients = recipientsProp.split(";");
                TypedQuery<Device> tq = this.em.createNamedQuery("Device.selectWithComplianceViolationSendAdminEmail", Device.class);
                tq.setParameter("param1", customer.getCustomerId());
                List<Device> deviceList = tq.getResultList();
                // Customers with no flagged devices get no mail.
                if (!deviceList.isEmpty()) {
                    logger.info("sending compliance violation mail(s) for " + customer);
                    String locale = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language", "en");
                    MessageUtils msgUtils = new MessageUtils(new Locale(locale));
                    ComplianceViolationEmailContent complianceViolationEmailContent = new ComplianceViolationEmailContent(deviceList, customer.getName(), msgUtils);
                    String text = complianceViolationEmailContent.buildEmailContent();
                    String subject = complianceViolationEmailContent.buildEmailSubject();
                    // A new Mailer is built from the current SMTP configuration for each mail, so
                    // configuration changes apply at the next send.
                    Mailer mailer =
                            new Mailer(configuration.getCoreSmtpHost(), configuration.getCoreSmtpPort(),
                                    configuration.getCoreSmtpUsername(),
                                    configuration.getCoreSmtpPassword(), configuration.getCoreSmtpOriginator(),
                                    configuration.getCoreSmtpPersonalName());
                    mailer.sendHtmlMail(subject, text, recipients, new MimeBodyPart[]{productLogo});
                }
            } catch (MailerException e) {
                logger.error("could not send compliance violation mail", e);
            } catch (Exception e) {
                String errid = UUID.randomUUID().toString();
                String msg = "could not send compliance violation mail(s) for customer " + customer;
                logger.error("[id=" + errid + "] " + msg, e);
                ErrorEvent event =
                        new ErrorEvent(e, new Date(), customer.getName(), null, null, ErrorEvent.Severity.MEDIUM, msg,
                                ErrorEvent.ErrorCategory.OTHER, errid);
                this.errorEvent.fire(event);
            }
        }

        // Clears the persistence context after all customers, detaching the customers and devices
        // loaded during the run.
        this.em.clear();

        logger.info("compliance violation admin mailer finished");
    }

}
