/*
 * Checks each configured core-server SSL certificate on the master cluster node and mails the
 * exception recipients when its expiry day is exactly 30, 14, 7 or 1 days after today. doWork
 * truncates today and each expiry time to local midnight, rounds the gap to whole days and picks
 * the matching threshold. sendSSLCertificateExpiryMail then builds an HTML body from English
 * localized messages wrapped by buildHeader and buildFooter, and attaches a logo part. A failure
 * for one certificate or one mail is logged and the loop goes on. A threshold only matches on its
 * exact day, so the job must run on that day for the mail to go out.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.exception.MailerException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mail.Mailer;
import com.dalvavio.mobilecontrol.server.commons.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.worker.cluster.ClusterNodeController;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SSLCertificateExpiryMailer {
    private static final Logger LOGGER = Logger.getLogger(SSLCertificateExpiryMailer.class);

    /**
     * The l suffixes make the product long: 30 days is 2,592,000,000 ms, which is above the int
     * maximum of 2,147,483,647 and would overflow in int arithmetic.
     */
    private static final long DAYS_30 = 30l * 24l * 60l * 60l * 1000l;
    private static final long DAYS_14 = 14l * 24l * 60l * 60l * 1000l;
    private static final long DAYS_7 = 7l * 24l * 60l * 60l * 1000l;
    /**
     * One day is 86,400,000 ms; doWork also uses it as the rounding unit for day differences.
     */
    private static final long DAYS_1 = 24l * 60l * 60l * 1000l;

    @Inject
    ClusterNodeController cnc;
    @Inject
    private CommonResourceProvider commonResourceProvider;
    @Inject
    Mailer mailer;
    @Inject
    MdmSystemConfiguration config;

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void doWork() {
        // Non-master nodes return at once, so only the master sends these mails.
        if (!cnc.isMasterNode()) {
            return;
        }

        // The same calendar is reused for today and then for each expiry, so every use resets all
        // time fields to midnight.
        Calendar cal = new GregorianCalendar();
        // set times to current date and 00:00:00:000
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long currentDate = cal.getTimeInMillis();

        // A null list skips the loop and sends nothing.
        List<String> certs = config.getCoreServerSSLCertificates();
        if (certs != null) {
            for (String cert : certs) {
                try {
                    // A parse failure or any other exception for this certificate lands in the
                    // catch below, and only this certificate is skipped.
                    CertInfo ci = CertInfo.readCertificate(cert);
                    cal.setTimeInMillis(ci.getValidTo().getTime());
                    // set times to 00:00:00:000
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    long validTo = cal.getTimeInMillis();
                    // Rounding to whole days absorbs daylight-saving shifts between the two
                    // midnights, e.g. 7 days across a spring-forward change is 604,800,000 -
                    // 3,600,000 ms, which divides to 6.958 days, rounds to 7 and multiplies back
                    // to exactly DAYS_7.
                    long diff = Math.round((validTo - currentDate) / (double) DAYS_1) * DAYS_1;
                    // Only exact matches send mail; expired certificates (negative diff) and all
                    // other day counts send nothing.
                    if (diff == DAYS_1) {
                        // expiry in one day
                        sendSSLCertificateExpiryMail(ci.getSubject(), new Date(ci.getValidTo().getTime()), "1");
                    } else if (diff == DAYS_7) {
                        // expiry in seven days
                        sendSSLCertificateExpiryMail(ci.getSubject(), new Date(ci.getValidTo().getTime()), "7");
                    } else if (diff == DAYS_14) {
                        // expiry in 14 days
                        sendSSLCertificateExpiryMail(ci.getSubject(), new Date(ci.getValidTo().getTime()), "14");
                    } else if (diff == DAYS_30) {
                        // expiry in 30 days
                        sendSSLCertificateExpiryMail(ci.getSubject(), new Date(ci.getValidTo().getTime()), "30");
                    }
                } catch (Exception e) {
                    // Logged with the exception so the cause is visible, and the loop moves on to
                    // the next certificate.
                    LOGGER.error("could not check ssl certificate validity", e);
                }
            }
        }

        LOGGER.debug("SSLCertificateExpiryMailer finished");
    }

    /**
     * The certificate subject and the expiry date go into the body, and daysLeft, the subject and
     * the server FQDN go into the mail subject line. The date is rendered by Date.toString.
     */
    private void sendSSLCertificateExpiryMail(String subject, Date expirationDate, String daysLeft) {
        LOGGER.debug("sendSSLCertificateExpiryMail()");

        String fqdn = config.getCoreServerFqdn();
        LOGGER.info("sending ssl certificate expiration mail for certificate " + subject + ", " + daysLeft + " days left to expiration date " + expirationDate.toString());

        // The mail text is always English.
        MessageUtils msgUtilsAdmin = new MessageUtils("en");

        // The array order must match the placeholders of each message key: the body takes subject
        // then date, and the mail subject takes days left, certificate subject, then FQDN.
        String adminContent = msgUtilsAdmin.getLocalizedMessage("maintenance_sslCertificateExpiryMail_content", new String[]{subject, expirationDate.toString()});
        String adminSubject = msgUtilsAdmin.getLocalizedMessage("maintenance_sslCertificateExpiryMail_subject", new String[]{daysLeft, subject, fqdn});

        StringBuilder content = new StringBuilder();
        content.append(buildHeader());
        content.append(adminContent);
        content.append(buildFooter());

        // Only send failures are caught here, and they are logged without the exception, so doWork
        // carries on with the next certificate.
        try {
            mailer.sendHtmlMail(
                    adminSubject,
                    content.toString(),
                    config.getEmailExceptionsRecipients(),
                    new MimeBodyPart[]{MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"))}
            );
        } catch (MailerException | MessagingException e) {
            // only log in case of sending mail fails
            LOGGER.error("could not send ssl certificate expiration mail for certificate " + subject);
        }
    }

    /**
     * Fixed markup placed before the localized content; it opens the body that buildFooter closes.
     */
    private String buildHeader() {
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "<style>" +
                "body { font-family: Calibri, sans-serif; font-size: 14px; }" +
                ".disclaimer { color: #a0a0a0; }" +
                "</style>" +
                "<html>" +
                "<head></head>" +
                "<body>";
    }

    /**
     * Closes the body and html elements opened in buildHeader.
     */
    private String buildFooter() {
        return "</body></html>";
    }
}
