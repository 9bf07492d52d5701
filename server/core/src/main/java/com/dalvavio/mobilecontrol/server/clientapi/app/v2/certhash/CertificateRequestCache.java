/*
 * Counts certificate-hash requests per device id for as long as this application-scoped instance
 * lives, and mails the configured exception recipients when a device reaches the threshold. The
 * certificate-hash bean calls incrementCertificateRequestCount once per validated request, after
 * init has created the map and flag. The map and the flag are shared by all callers. A mail
 * failure is fired as a high-severity ErrorEvent and logged, and leaves the flag unset.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.certhash;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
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
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.jboss.logging.Logger;

@ApplicationScoped
@Named(value = "AppV2CertificateRequestCache")
@Interceptors({ DebugMethodCallInterceptor.class })
public class CertificateRequestCache implements Serializable {

    private static final long serialVersionUID = 538869643713053073L;

    // A device's fifth request is the first to reach this, and each later request from it also
    // logs a warning.
    protected static final int ADMIN_NOTIFY_THRESHOLD = 5;

    @Inject
    private Logger logger;

    @Inject
    @MailerProducer.MailerQualifier
    private Mailer mailer;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    private CommonResourceProvider commonResourceProvider;

    @Inject
    private MdmSystemConfiguration config;

    // Nothing here removes or lowers an entry, so counts only grow.
    protected Map<Long, Integer> requestCache;

    // Shared across devices, so once one mail has gone out, no device triggers another.
    protected AtomicBoolean adminNotified;

    @PostConstruct
    public void init() {
        logger.debug("init()");

        requestCache = Collections.synchronizedMap(new HashMap<Long, Integer>());
        adminNotified = new AtomicBoolean(false);
    }

    /**
     * Increment the counter for the certificate request. If the request count reaches the threshold, send a mail to an 
     * administrator.
     * @param deviceId
     */
    public synchronized void incrementCertificateRequestCount(Long deviceId) {
        // A missing entry counts as zero, so a device's first request stores 1.
        Integer requestCount = requestCache.get(deviceId);
        if (requestCount == null) {
            requestCount = 0;
        }

        requestCount++;
        // Example: with 4 stored, this call makes 5, and 5 >= 5, so the admin is mailed if the
        // flag is unset and a warning is logged.
        if (requestCount >= ADMIN_NOTIFY_THRESHOLD) {
            if (!adminNotified.get()) {
                notifySystemAdmin();
            }
            logger.warn("device with id " + deviceId + "has requested the certificate hashes " + requestCount
                    + " times ");
        }
        requestCache.put(deviceId, requestCount);
    }

    /**
     * Send a mail to the notification receivers and notify them about the excessive requests for certificate hashes
     */
    protected void notifySystemAdmin() {
        logger.debug("notifySystemAdmin()");

        try {
            MimeBodyPart productLogo = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));

            MessageUtils messageUtils = new MessageUtils(new Locale(config.getEmailExceptionsLocale()));

            CertificateHashWarningMail mail = new CertificateHashWarningMail(messageUtils.getLocalizedMessage("mail_warn_certificate_hash_subject"), 
                    messageUtils.getLocalizedMessage("mail_warn_certificate_hash_content", new String[] { config.getCoreServerFqdn() }));

            mailer.sendHtmlMail(mail.buildEmailSubject(), mail.buildEmailContent(), config.getEmailExceptionsRecipients(),
                    new MimeBodyPart[] { productLogo });

            // Set only after sendHtmlMail returns, so a failed send leaves it false and the next
            // request over the threshold tries again.
            adminNotified.set(true);
        } catch (MailerException | MessagingException e) {
            // A random id labels this failure in the fired ErrorEvent.
            String errid = UUID.randomUUID().toString();
            String msg   = "could not send certificate hash warning mail";
            
            errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.OTHER, errid));
            logger.error(msg, e);
        }
    }
}
