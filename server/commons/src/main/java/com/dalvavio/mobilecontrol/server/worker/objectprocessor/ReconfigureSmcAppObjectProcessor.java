/*
 * Re-sends SMC app configuration for iOS and Windows Phone devices; any other platform leaves the
 * transition as it is. Both handlers mark the transition notified at once when the ssp creator
 * raised it. Otherwise they load the customer with its properties and build enrollment,
 * configuration and QR-code URLs from the enrollment token. They then mail these as HTML with the
 * product logo and a QR code attached, and set STATE_NOTIFIED. Mail, messaging or I/O errors are
 * logged and routed to the inherited retry logic with code -52. The iOS handler also clears the
 * app activation properties on the device first.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.SupportedEnrollmentType;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.MailerException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mail.Mailer;
import com.dalvavio.mobilecontrol.server.commons.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.commons.mail.template.ReconfigureSmcAppMailContent;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;

import java.io.IOException;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class })
public class ReconfigureSmcAppObjectProcessor extends AbstractObjectProcessor {

    private static final Logger LOGGER = Logger.getLogger(ReconfigureSmcAppObjectProcessor.class);

    // The mailer sends the HTML mail, commonResourceProvider supplies the logo bytes, and
    // customerDAO loads the customer whose properties drive URLs, language and sender name.
    @Inject
    private Mailer mailer;
    @Inject
    private CommonResourceProvider commonResourceProvider;
    @Inject
    private CustomerDAO customerDAO;

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        // Only Windows Phone and iOS are handled; Android and other platforms fall through without
        // a state update.
        if (device.getOs().isWinPhonePlatform()) {
            handleReconfigurepWpApp(transition);

        } else if (device.getOs().isIosPlatform()) {
            handleReconfigurepIosApp(transition);
        }

    }

    // iOS variant: clears app activation state on the device, then either confirms an ssp-created
    // transition or mails the reconfiguration links.
    private void handleReconfigurepIosApp(Transition transition) {

        LOGGER.debug("handleReconfigurepIosApp()");

        Device device = transition.getDevice();
        // The ssw_app and sse_app activation and last-activation-attempt properties are removed
        // before the creator check. They are therefore cleared on the ssp path too, and stay
        // cleared even if the mail later fails.
        device.removeProperty("ssw_app.activated");
        device.removeProperty("ssw_app.lastActivationAttempt");
        device.removeProperty("sse_app.activated");
        device.removeProperty("sse_app.lastActivationAttempt");

        // With the ssp creator no mail is sent and the transition is marked notified with code 0.
        // A null creator would throw a NullPointerException here, because equals is called on it.
        if (transition.getTransitionCreator().equals(TransitionCreator.ssp)) {
            LOGGER.debug("reconfigure smc app notified via ssp");
            transition.updateTransitionState(TransitionState.STATE_NOTIFIED,
                                            0,
                                            "system");
        } else {
            Long customerId = transition.getCustomer().getCustomerId();
            // The customerProperties metamodel attribute is passed to getById, and the server
            // FQDN, mail language and sender name read below all come from customer properties.
            Customer customer = customerDAO.getById(customerId, new Object[] { Customer_.customerProperties });

            // enrollmentEmail is embedded in the enrollment and QR URLs, placed in params[4], and
            // used as the only mail recipient.
            String emailForEnrollment = transition.getPropertyValue("enrollmentEmail");
            try {
                // The customer's core.ServerFqdn property is turned by config into the
                // customer-specific server URL. Every generated link and params[3] use that URL.
                String customerFqdn = config.getCustomerizedServerUrl(customer
                        .getPropertyValue("core.ServerFqdn"));

                // generate enrollment url
                String enrollmentUrl = EnrollmentUtils
                        .generateEnrollmentUrl(customerFqdn,
                                               transition
                                                       .getPropertyValue("enrollmentToken"),
                                               emailForEnrollment,
                                               config.getCoreServerSSLCertificateHashes(),
                                               SupportedEnrollmentType.FULL);
                // The iOS enrollment URL carries the core server SSL certificate hashes; the
                // Windows Phone handler passes null in that position.
                LOGGER.debug("generated reconfigure smc app enrollment url is \"" + enrollmentUrl + "\"");

                // generate configuration url
                String configUrl = EnrollmentUtils
                        .generateConfigurationUrl(customerFqdn,
                                                  transition
                                                          .getPropertyValue("enrollmentToken"),
                                                  transition.getTransitionId(),
                                                  SupportedEnrollmentType.FULL);
                // The configuration URL is keyed by the enrollment token and the transition ID
                // rather than by the e-mail address.
                LOGGER.debug("generated reconfigure smc app configuration url is \"" + configUrl + "\"");

                // generate qr code url
                String qrCodeUrl = EnrollmentUtils
                        .generateEnrollmentUrl(customerFqdn,
                                               transition
                                                       .getPropertyValue("enrollmentToken"),
                                               emailForEnrollment,
                                               config.getCoreServerSSLCertificateHashes(),
                                               SupportedEnrollmentType.FULL);
                // qrCodeUrl is built with exactly the same arguments as enrollmentUrl, so the QR
                // code encodes the same enrollment link.
                LOGGER.debug("generated reconfigure smc app qrCode url is \"" + qrCodeUrl + "\"");

                // mail params
                String[] params = new String[5];
                // ReconfigureSmcAppMailContent receives the values in this order: 0 enrollment
                // URL, 1 configuration URL, 2 token, 3 FQDN, 4 e-mail. The Windows Phone handler
                // fills the same five slots in a different order, so a change to either array has
                // to be checked against the mail content for both platforms.
                params[0] = enrollmentUrl;
                params[1] = configUrl;
                params[2] = transition.getPropertyValue("enrollmentToken");
                params[3] = customerFqdn;
                params[4] = emailForEnrollment;

                // Any MailerException, MessagingException or IOException thrown while building
                // these parts, or while sending, ends in the catch below and leaves the transition
                // to the retry logic.
                MimeBodyPart prodLogoPart = MailerUtils
                        .getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images",
                                                                                                "product_logo_enrollment.png"));

                MimeBodyPart qrCodePart = MailerUtils.getQRCodeAsMimeBodyPart(qrCodeUrl);

                // The mail language falls back to "en" when the customer has no
                // email.default.language property; the device platform is passed to the mail
                // content as well.
                String locale = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language", "en");
                MessageUtils msgUtils = new MessageUtils(locale);
                ReconfigureSmcAppMailContent mailContent = new ReconfigureSmcAppMailContent(params,
                                                                                            transition.getDevice()
                                                                                                      .getOs()
                                                                                                      .getPlatform(),
                                                                                            msgUtils);

                // A non-empty email.personalName is passed as an extra sendHtmlMail argument.
                // StringUtils.isNotEmpty is false for both null and "", so either case uses the
                // four-argument overload.
                String tmpPersonalName = customer.getPropertyValue("email.personalName");
                if (StringUtils.isNotEmpty(tmpPersonalName)) {
                    mailer.sendHtmlMail(mailContent.buildEmailSubject(),
                                        mailContent.buildEmailContent(),
                                        new String[] { emailForEnrollment },
                                        new MimeBodyPart[] { prodLogoPart, qrCodePart },
                                        tmpPersonalName);
                } else {
                    mailer.sendHtmlMail(mailContent.buildEmailSubject(),
                                        mailContent.buildEmailContent(),
                                        new String[] { emailForEnrollment },
                                        new MimeBodyPart[] { prodLogoPart, qrCodePart });
                }

                // The transition is marked notified only after sendHtmlMail has returned without
                // throwing.
                LOGGER.info("reconfigure smc app mail successfully sent to " + emailForEnrollment);

                // finish transition as successful
                transition.updateTransitionState(TransitionState.STATE_NOTIFIED,
                                                0,
                                                "system");

            } catch (MailerException | MessagingException | IOException e) {
                LOGGER.error("could not send reconfigure smc app mail to " + emailForEnrollment + " for " + transition,
                             e);
                // The retry limit and delay come from the core notify settings; both handlers
                // record -52 for a mail failure.
                retryTransitionOrCompletelyFailed(transition,
                                                  -52,
                                                  config.getCoreMaxNotifyRetries(),
                                                  config.getCoreNotifyRetryDelay());
            }
        }
    }

    // Windows Phone variant: same flow as the iOS handler, but it does not remove any device
    // properties and builds the URLs without certificate hashes.
    private void handleReconfigurepWpApp(Transition transition) {

        LOGGER.debug("handleReconfigurepWpApp()");

        // As on iOS, an ssp-created transition skips the mail entirely and is marked notified with
        // code 0.
        if (transition.getTransitionCreator().equals(TransitionCreator.ssp)) {
            LOGGER.debug("reconfigure smc app notified via ssp");
            transition.updateTransitionState(TransitionState.STATE_NOTIFIED,
                                            0,
                                            "system");
        } else {
            Long customerId = transition.getCustomer().getCustomerId();
            Customer customer = customerDAO.getById(customerId, new Object[] { Customer_.customerProperties });

            String emailAddress = transition.getPropertyValue("enrollmentEmail");
            try {
                // Unlike the iOS path, the enrollment and QR URLs below pass null where the SSL
                // certificate hashes would go, and the QR URL again repeats the enrollment URL's
                // arguments.
                String customerFqdn = config.getCustomerizedServerUrl(customer
                        .getPropertyValue("core.ServerFqdn"));

                // generate enrollment url
                String enrollmentUrl = EnrollmentUtils
                        .generateEnrollmentUrl(customerFqdn,
                                               transition
                                                       .getPropertyValue("enrollmentToken"),
                                               emailAddress,
                                               null,
                                               SupportedEnrollmentType.FULL);
                LOGGER.debug("generated reconfigure smc app enrollment url is \"" + enrollmentUrl + "\"");

                // generate configuration url
                String configUrl = EnrollmentUtils
                        .generateConfigurationUrl(customerFqdn,
                                                  transition
                                                          .getPropertyValue("enrollmentToken"),
                                                  transition.getTransitionId(),
                                                  SupportedEnrollmentType.FULL);
                LOGGER.debug("generated reconfigure smc app configuration url is \"" + configUrl + "\"");

                // generate qr code url
                String qrCodeUrl = EnrollmentUtils
                        .generateEnrollmentUrl(customerFqdn,
                                               transition
                                                       .getPropertyValue("enrollmentToken"),
                                               emailAddress,
                                               null,
                                               SupportedEnrollmentType.FULL);

                // This handler's order is 0 e-mail, 1 token, 2 FQDN, 3 configuration URL, 4
                // enrollment URL. That is the reverse of the iOS array; the device platform is
                // passed to ReconfigureSmcAppMailContent alongside.
                String[] params = new String[5];
                params[0] = emailAddress;
                params[1] = transition.getPropertyValue("enrollmentToken");
                params[2] = customerFqdn;
                params[3] = configUrl;
                params[4] = enrollmentUrl;

                MimeBodyPart prodLogoPart = MailerUtils
                        .getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images",
                                                                                                "product_logo_enrollment.png"));

                MimeBodyPart qrCodePart = MailerUtils.getQRCodeAsMimeBodyPart(qrCodeUrl);

                String locale = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language", "en");
                MessageUtils msgUtils = new MessageUtils(locale);
                ReconfigureSmcAppMailContent mailContent = new ReconfigureSmcAppMailContent(params,
                                                                                            transition.getDevice()
                                                                                                      .getOs()
                                                                                                      .getPlatform(),
                                                                                            msgUtils);

                String tmpPersonalName = customer.getPropertyValue("email.personalName");
                if (StringUtils.isNotEmpty(tmpPersonalName)) {
                    mailer.sendHtmlMail(mailContent.buildEmailSubject(),
                                        mailContent.buildEmailContent(),
                                        new String[] { emailAddress },
                                        new MimeBodyPart[] { prodLogoPart, qrCodePart },
                                        tmpPersonalName);
                } else {
                    mailer.sendHtmlMail(mailContent.buildEmailSubject(),
                                        mailContent.buildEmailContent(),
                                        new String[] { emailAddress },
                                        new MimeBodyPart[] { prodLogoPart, qrCodePart });
                }

                // Success is logged at debug here, whereas the iOS handler logs it at info.
                LOGGER.debug("reconfigure smc app mail successfully sent to " + emailAddress);

                // reconfigure mail successfully sent, finish transition as successful
                transition.updateTransitionState(TransitionState.STATE_NOTIFIED,
                                                0,
                                                "system");

            } catch (MailerException | MessagingException | IOException e) {
                LOGGER.error("could not send reconfigure smc app mail to " + emailAddress + " for " + transition, e);
                // On failure, the same -52 code and core notify retry settings are used as in the
                // iOS handler.
                retryTransitionOrCompletelyFailed(transition,
                                                  -52,
                                                  config.getCoreMaxNotifyRetries(),
                                                  config.getCoreNotifyRetryDelay());
            }
        }
    }

}
