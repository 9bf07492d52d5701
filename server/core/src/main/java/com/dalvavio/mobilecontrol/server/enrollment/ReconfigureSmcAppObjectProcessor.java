/*
 * Carries out scheduled SMC-app reconfiguration transitions by notifying the device's user.
 * handleTransitionSpecific picks a handler by device platform, Windows Phone or iOS. Each handler
 * marks a transition created through ssp as notified at once. Otherwise it builds enrollment,
 * configuration and QR-code URLs from the customer's server address and the transition's token,
 * mails them with a product logo and a QR-code image, and marks the transition notified. A mail,
 * messaging or I/O failure hands the transition to retryTransitionOrCompletelyFailed with the
 * configured retry limits.
 */
package com.dalvavio.mobilecontrol.server.enrollment;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerProducer;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.mail.template.ReconfigureSmcAppMailContent;
import com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;

import java.io.IOException;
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
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class ReconfigureSmcAppObjectProcessor extends ObjectProcessor {

    private static final long serialVersionUID = 302502002410599196L;

    // Sends the HTML notification; the five-argument call also passes the customer's sender
    // personal name.
    @Inject
    @MailerProducer.MailerQualifier
    private Mailer mailer;

    // Loads the product logo bytes embedded in each mail; a failed load throws IOException and
    // leads to the retry path.
    @Inject
    private CommonResourceProvider commonResourceProvider;

    @Inject
    private Logger logger;

    /*
     * (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor#handleTransitionSpecific(com.dalvavio.mobilecontrol.server.transition.Transition)
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        // Windows Phone is checked first. A device on any other platform than Windows Phone or iOS
        // is left untouched, with no state change.
        if (device.getOs().isWinPhonePlatform()) {
            handleReconfigurepWpApp(transition);
        } else if (device.getOs().isIosPlatform()) {
            handleReconfigurepIosApp(transition);
        }
    }

    // Handles iOS devices: clears the old activation properties, then either leaves delivery to
    // ssp or mails the reconfiguration links.
    private void handleReconfigurepIosApp(Transition transition) {

        logger.debug("handleReconfigurepIosApp()");

        Device device = transition.getDevice();

        // remove old ios sc app properties, if set
        device.removeProperty("ssw_app.activated");
        device.removeProperty("ssw_app.lastActivationAttempt");
        device.removeProperty("sse_app.activated");
        device.removeProperty("sse_app.lastActivationAttempt");

        // The properties are removed before this check, so ssp-created transitions lose them as
        // well. For those no mail is sent and the transition is marked notified straight away.
        if (transition.getTransitionCreator().equals(TransitionCreator.ssp)) {

            logger.debug("reconfigure smc app notified via ssp");

            // ssp will care about receiving this transition

            transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");

            return;
        }

        Customer customer = transition.getCustomer();

        // The recipient comes from the transition's enrollmentEmail property, not from the device.
        String emailForEnrollment = transition.getPropertyValue("enrollmentEmail");

        try {

            // The customer's core.ServerFqdn property is turned into the server URL on which every
            // link below is built.
            String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

            /*
             * enrollment params [0] url for token entry [1] url for config entry [2] enrollment token [3] server fqdn [4] user email address
             */

            String enrollmentUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn,
                    transition.getPropertyValue("enrollmentToken"), emailForEnrollment, config.getCoreServerSSLCertificateHashes());
            logger.debug("generated reconfigure smc app enrollment url is \"" + enrollmentUrl + "\"");

            String configUrl = EnrollmentUtils.generateConfigurationUrl(customerFqdn,
                    transition.getPropertyValue("enrollmentToken"), transition.getTransitionId());
            logger.debug("generated reconfigure smc app configuration url is \"" + configUrl + "\"");

            // on ios app we pass the enrollmentUrl also in the qrCode
            String qrCodeUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn,
                    transition.getPropertyValue("enrollmentToken"), emailForEnrollment, config.getCoreServerSSLCertificateHashes());
            // qrCodeUrl equals enrollmentUrl, since both are built from identical arguments
            // including the server certificate hashes.
            logger.debug("generated reconfigure smc app qrCode url is \"" + qrCodeUrl + "\"");

            // Positional parameters for the mail template, in the order listed above. The Windows
            // Phone handler uses a different order, so reordering either array changes which value
            // fills each slot of the platform-specific content.
            String[] params = {
                    enrollmentUrl,
                    configUrl,
                    transition.getPropertyValue("enrollmentToken"),
                    customerFqdn,
                    emailForEnrollment
            };

            // Both inline parts are built before sending; an IOException from the logo resource
            // goes to the retry path.
            MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));
            MimeBodyPart qrCodePart = MailerUtils.getQRCodeAsMimeBodyPart(qrCodeUrl);

            // The mail language comes from the customer's email.default.language property and
            // defaults to en.
            String locale = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language", "en");
            MessageUtils msgUtils = new MessageUtils(new Locale(locale));
            ReconfigureSmcAppMailContent mailContent = new ReconfigureSmcAppMailContent(params, transition.getDevice().getOs().getPlatform(), msgUtils);

            String tmpPersonalName = customer.getPropertyValue("email.personalName");
            // A non-empty email.personalName is passed as the sender name; null or empty uses the
            // call without it.
            if (tmpPersonalName != null && !tmpPersonalName.isEmpty()) {
                mailer.sendHtmlMail(mailContent.buildEmailSubject(), mailContent.buildEmailContent(), new String[] {
                        emailForEnrollment
                }, new MimeBodyPart[] {
                        prodLogoPart, qrCodePart
                }, tmpPersonalName);
            } else {
                mailer.sendHtmlMail(mailContent.buildEmailSubject(), mailContent.buildEmailContent(), new String[] {
                        emailForEnrollment
                }, new MimeBodyPart[] {
                        prodLogoPart, qrCodePart
                });
            }

            logger.info("reconfigure smc app mail successfully sent to " + emailForEnrollment);

            // Notified is set only after the send returns without an exception.
            transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");

        } catch (MailerException | MessagingException | IOException e) {

            logger.error("could not send reconfigure smc app mail to " + emailForEnrollment + " for " + transition, e);
            // Passes -52, with the configured retry count and delay, to the inherited retry
            // helper. Any other exception type is not caught and propagates to the caller.
            retryTransitionOrCompletelyFailed(transition, -52, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
        }
    }

    // Handles Windows Phone devices like the iOS handler, but leaves device properties untouched,
    // builds the enrollment URL without certificate hashes and orders the template parameters
    // differently.
    private void handleReconfigurepWpApp(Transition transition) {

        logger.debug("handleReconfigurepWpApp()");

        if (transition.getTransitionCreator().equals(TransitionCreator.ssp)) {

            logger.debug("reconfigure smc app notified via ssp");

            // ssp will care about receifing this transition

            transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");

            return;
        }

        Customer customer = transition.getCustomer();

        // Same recipient source as the iOS path: the transition's enrollmentEmail property.
        String emailAddress = transition.getPropertyValue("enrollmentEmail");

        try {

            String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

            /*
             * [0] user email address [1] enrollment token [2] server fqdn [3] url for config entry [4] url for token entry includes email and token.
             */
            String enrollmentUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, transition.getPropertyValue("enrollmentToken"), emailAddress, null);
            logger.debug("generated reconfigure smc app enrollment url is \"" + enrollmentUrl + "\"");

            String configUrl = EnrollmentUtils.generateConfigurationUrl(customerFqdn, transition.getPropertyValue("enrollmentToken"), transition.getTransitionId());
            logger.debug("generated reconfigure smc app configuration url is \"" + configUrl + "\"");

            // Again the same URL as enrollmentUrl, here without certificate hashes.
            String qrCodeUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, transition.getPropertyValue("enrollmentToken"), emailAddress, null);

            // The email comes first and the enrollment URL last, unlike the iOS layout; the slots
            // follow the list above.
            String[] params = {
                    emailAddress,
                    transition.getPropertyValue("enrollmentToken"),
                    customerFqdn,
                    configUrl,
                    enrollmentUrl
            };

            MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));
            MimeBodyPart qrCodePart = MailerUtils.getQRCodeAsMimeBodyPart(qrCodeUrl);

            String locale = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language", "en");
            MessageUtils msgUtils = new MessageUtils(new Locale(locale));
            ReconfigureSmcAppMailContent mailContent = new ReconfigureSmcAppMailContent(params, transition.getDevice().getOs().getPlatform(), msgUtils);

            String tmpPersonalName = customer.getPropertyValue("email.personalName");
            if (tmpPersonalName != null && !tmpPersonalName.isEmpty()) {
                mailer.sendHtmlMail(mailContent.buildEmailSubject(), mailContent.buildEmailContent(), new String[] {
                        emailAddress
                }, new MimeBodyPart[] {
                        prodLogoPart, qrCodePart
                }, tmpPersonalName);
            } else {
                mailer.sendHtmlMail(mailContent.buildEmailSubject(), mailContent.buildEmailContent(), new String[] {
                        emailAddress
                }, new MimeBodyPart[] {
                        prodLogoPart, qrCodePart
                });
            }

            // Success is logged at debug level here, whereas the iOS path logs it at info.
            logger.debug("reconfigure smc app mail successfully sent to " + emailAddress);

            transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");

        } catch (MailerException | MessagingException | IOException e) {

            logger.error("could not send reconfigure smc app mail to " + emailAddress + " for " + transition, e);
            // Same retry handling as the iOS path, with -52 and the configured limits.
            retryTransitionOrCompletelyFailed(transition, -52, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
        }
    }
}
