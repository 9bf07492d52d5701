/*
 * Sends warning mails about the server's configured SSL certificates when one expires in exactly
 * 30, 14, 7 or 1 days. This runs only on the master node. Today and each certificate's end date
 * are both cut back to local midnight, and the difference is rounded to whole days before it is
 * compared with the fixed thresholds. Each mail is built from English message texts placed inside
 * a small HTML frame, with a product logo attached.
 */
package com.dalvavio.mobilecontrol.server.maintenance;

import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerProducer;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SSLCertificateExpiryMailer implements Serializable {

    private static final long serialVersionUID = 7764871267888344301L;

    /**
     * The last factor is a long, so the result is computed as a long. For 30 days that is
     * 2,592,000,000 ms, which is larger than the int maximum.
     */
    private static final long DAYS_30 = 30 * 24 * 60 * 60 * 1000L;
    private static final long DAYS_14 = 14 * 24 * 60 * 60 * 1000L;
    private static final long DAYS_7 = 7 * 24 * 60 * 60 * 1000L;
    private static final long DAYS_1 = 1 * 24 * 60 * 60 * 1000L;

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

    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void doWork() {
        if (!cnc.isMasterNode()) {
            // Only the master node checks certificates, which stops each node in a cluster from
            // sending the same mail.
            return;
        }

        // truncate the current time to the start of the day
        Calendar cal = new GregorianCalendar();
        // The same Calendar is reused later for each certificate. Every field below the day is
        // reset each time, so nothing carries over from the previous certificate.
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long currentDate = cal.getTimeInMillis();

        // get all configured server ssl certificates
        List<String> certs = config.getCoreServerSSLCertificates();

        if (certs != null) {
            for (String cert : certs) {
                try {
                    CertInfo ci = CertInfo.readCertificate(cert);

                    // truncate the expiration time to the start of the day
                    cal.setTimeInMillis(ci.getValidTo().getTime());
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    // This is the expiry day's local midnight, so a certificate that ends at 23:59
                    // counts the same as one that ends at 00:01 on that day.
                    long validTo = cal.getTimeInMillis();

                    // round to whole days so daylight saving shifts do not break the comparison
                    long diff = Math.round((validTo - currentDate) / (double) DAYS_1) * DAYS_1;

                    // Only exact matches send a mail. A difference of 0 days, a negative
                    // difference or any other count, such as 10, sends nothing. Across a
                    // daylight-saving change, 23 hours gives 23/24 ≈ 0.96, which rounds to 1 day
                    // and so still matches.
                    if (diff == DAYS_1) {
                        sendSSLCertificateExpiryMail(ci.getSubject(), new Date(ci.getValidTo().getTime()), "1");
                    } else if (diff == DAYS_7) {
                        sendSSLCertificateExpiryMail(ci.getSubject(), new Date(ci.getValidTo().getTime()), "7");
                    } else if (diff == DAYS_14) {
                        sendSSLCertificateExpiryMail(ci.getSubject(), new Date(ci.getValidTo().getTime()), "14");
                    } else if (diff == DAYS_30) {
                        sendSSLCertificateExpiryMail(ci.getSubject(), new Date(ci.getValidTo().getTime()), "30");
                    }

                } catch (Exception e) {
                    // A certificate that cannot be read or checked is logged, and the loop moves
                    // on to the remaining certificates.
                    logger.error("could not check ssl certificate validity", e);
                }
            }
        }

        logger.debug("SSLCertificateExpiryMailer finished");
    }

    private void sendSSLCertificateExpiryMail(String subject, Date expirationDate, String daysLeft) {
        logger.debug("sendSSLCertificateExpiryMail()");

        String fqdn = config.getCoreServerFqdn();

        logger.info("sending ssl certificate expiration mail for certificate " + subject + ", " + daysLeft + " days left to expiration date " + expirationDate.toString());

        // The texts always use the English locale, whatever the server's default locale is.
        MessageUtils msgUtilsAdmin = new MessageUtils(new Locale("en"));

        String adminContent = msgUtilsAdmin.getLocalizedMessage("maintenance_sslCertificateExpiryMail_content", new String[]{subject, expirationDate.toString()});
        // The subject pattern takes the days left, the certificate subject and the server FQDN in
        // that order. The content pattern takes the subject and the expiry date.
        String adminSubject = msgUtilsAdmin.getLocalizedMessage("maintenance_sslCertificateExpiryMail_subject", new String[]{daysLeft, subject, fqdn});

        StringBuilder content = new StringBuilder();
        content.append(buildHeader());
        content.append(adminContent);
        content.append(buildFooter());

        try {
            // Sends to the configured exception recipients and attaches the logo image as an extra
            // MIME part next to the HTML body.
            mailer.sendHtmlMail(adminSubject, content.toString(), config.getEmailExceptionsRecipients(), new MimeBodyPart[]{MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"))});
        } catch (MailerException | MessagingException e) {
            // A failed send is only logged and the exception is not passed on, so doWork goes on
            // with the next certificate.
            logger.error("could not send ssl certificate expiration mail for certificate " + subject);
        }
    }

    /**
     * Returns the opening markup that buildFooter later closes. The message content is inserted
     * between the two.
     */
    private String buildHeader() {
        String HTML = "";
        HTML += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">";
        HTML += "<style>body { font-family: Calibri, sans-serif; font-size: 14px; }.disclaimer { color: #a0a0a0; }</style>";
        HTML += "<html>";
        HTML += "<head></head>";
        HTML += "<body>";
        return HTML;
    }

    private String buildFooter() {
        String HTML = "";
        HTML += "</body>";
        HTML += "</html>";
        return HTML;
    }
}
