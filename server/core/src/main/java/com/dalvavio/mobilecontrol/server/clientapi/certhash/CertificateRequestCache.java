package com.dalvavio.mobilecontrol.server.clientapi.certhash;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerProducer;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.inject.Named;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.jboss.logging.Logger;

/**
 * One instance serves the whole application. Counts live only in memory, and this class never
 * removes or resets an entry.
 */
@ApplicationScoped
@Named("CertificateRequestCache")
public class CertificateRequestCache implements Serializable {

    private static final long serialVersionUID = 538869643713053073L;

    /**
     * A device's fifth request, and every one after it, logs a warning.
     */
    protected static final int ADMIN_NOTIFY_THRESHOLD = 5;

    @Inject
    private Logger logger;

    @Inject
    private @MailerProducer.MailerQualifier
    Mailer mailer;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private CommonResourceProvider commonResourceProvider;

    @Inject
    private @MdmSystemConfiguration.MDMConfig
    MdmSystemConfiguration config;


    protected Map<Long, Integer> requestCache;
    protected AtomicBoolean adminNotified;

    @PostConstruct
    public void init() {
        logger.debug("init()");

        // The synchronized map makes single get and put calls safe.
        this.requestCache = Collections.synchronizedMap(new HashMap<Long, Integer>());
        this.adminNotified = new AtomicBoolean(false);
    }

    public synchronized void incrementCertificateRequestCount(Long deviceId) {
        logger.debug("incrementCertificateRequestCount()");

        // read the current value
        Integer requestCount = this.requestCache.get(deviceId);

        // if no currently value is available, use zero as default
        if (requestCount == null) {
            requestCount = Integer.valueOf(0);
        }

        // increment the current value
        requestCount = Integer.valueOf(requestCount.intValue() + 1);

        // check if admin must be notified
        if (requestCount.intValue() >= ADMIN_NOTIFY_THRESHOLD) {
            // check if we have already notify the admin
            if (!this.adminNotified.get()) {
                // The flag is checked here but set only after a successful send. A failed send
                // is retried by the next
                // request over the threshold. After one success, no further mail is sent for any
                // device.
                this.notifySystemAdmin();
            }

            // add some warnings to the system
            this.logger.warn("device with id " + deviceId + "has requested " + requestCount + " times the certificate hashes");
        }

        // store the new value
        this.requestCache.put(deviceId, requestCount);
    }

    protected void notifySystemAdmin() {
        logger.debug("notifySystemAdmin()");
        try {
            // load logo for email template
            MimeBodyPart productLogo = MailerUtils.getProductLogoAsMimeBodyPart(this.commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));
            // build message parts
            MessageUtils messageUtils = new MessageUtils(new Locale(this.config.getEmailExceptionsLocale()));
            CertificateHashWarningMail mail = new CertificateHashWarningMail(messageUtils.getLocalizedMessage("mail_warn_certificate_hash_subject"), messageUtils.getLocalizedMessage("mail_warn_certificate_hash_content"));
            // send email
            this.mailer.sendHtmlMail(mail.buildEmailSubject(), mail.buildEmailContent(), this.config.getEmailExceptionsRecipients(), new MimeBodyPart[]{productLogo});
            // remember that the admin has already been informed
            this.adminNotified.set(true);
        } catch (MailerException | MessagingException e) {
            // The failure is reported through an error event with a fresh id and logged. It is not
            // rethrown, so the calling request still completes.
            String errid = UUID.randomUUID().toString();
            String msg = "could not send certificate hash warning mail";
            ErrorEvent evt = new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.OTHER, errid);
            this.errorEvents.fire(evt);
            this.logger.error(msg, e);
        }
    }
}
