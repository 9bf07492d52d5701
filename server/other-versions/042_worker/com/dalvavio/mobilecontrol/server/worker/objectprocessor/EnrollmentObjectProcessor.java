/*
 * Starts enrolling a device. It first turns away iOS devices whose customer has no valid APNS
 * certificate, and it also turns away devices that are already managed. It then marks the device
 * as enrolling and picks a delivery route from the device property RCS_MCC. The email route builds
 * enrollment and configuration URLs from the customer's server address and fills a
 * platform-specific EnrollmentMailContent. It attaches the product logo and, for some platforms, a
 * QR code, then sends the mail through Mailer. Each shown path writes a state onto the transition,
 * and mail failures pass the transition to the inherited retry with code -52.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.exception.MailerException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mail.Mailer;
import com.dalvavio.mobilecontrol.server.commons.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.commons.mail.template.EnrollmentMailContent;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.worker.scheduler.ObjectProcessor;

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
@Interceptors(DebugMethodCallInterceptor.class)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class EnrollmentObjectProcessor extends ObjectProcessor {

    /** the class logger. */
    private static final Logger LOGGER = Logger.getLogger(EnrollmentObjectProcessor.class);

    /** the resource provider. */
    @Inject
    private CommonResourceProvider commonResourceProvider;

    /**
     * Sends the finished HTML mail; only sendMail uses it.
     */
    @Inject
    private Mailer mailer;

    /**
     * Reloads the customer by id, passing the customerProperties metamodel attribute, before the
     * customer's properties are read.
     */
    @Inject
    private CustomerDAO customerDAO;

    /**
     * Only its central-backend flag is read, to work out smSecOnly for the app mail.
     */
    @Inject
    private SystemProperties systemProperties;

    /**
     * Supplies the customerized server URL, the SSL certificate hashes put into app enrollment
     * URLs, the Windows app URL, and the retry count and delay used after mail failures.
     */
    @Inject
    private MdmSystemConfiguration config;

    /**
     * MANDATORY overrides the class default NOT_SUPPORTED, so the caller must already hold a
     * transaction.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {
        Device device = transition.getDevice();

        // Both APNS checks apply only to iOS. A missing certificate gives -3/-56 and an expired
        // one gives -3/-57. Both return before the device is touched, so the device keeps its
        // previous managed state.
        if (device.getOs().isIosPlatform() && !CustomerUtils.isApnsCertificateInstalled(transition.getCustomer())) {
            transition.updateTransitionState(-3, -56, "system");
            return;
        }

        if (device.getOs().isIosPlatform() && CertTools.isCertExpired(transition.getCustomer())) {
            LOGGER.warn("cancel enrollment of " + device + " because apns certificate is expired");
            transition.updateTransitionState(-3, -57, "system");
            return;
        }

        // A device already in managed state is not enrolled again: the transition gets -3/-54 and
        // the device is left as it is.
        if (device.getManagedState() == ManagedState.managed) {
            LOGGER.info("cancelling device enrollment because " + device + " is already managed");
            transition.updateTransitionState(-3, -54, "system");
            return;
        }

        LOGGER.info("starting enrollment " + transition);

        // The state is set before the route is chosen. Only the branch for an unknown export
        // method resets it to notManaged; the email and manual routes leave it as enrolling.
        device.setManagedState(ManagedState.enrolling);

        // reset model name
        device.setModelName(null);

        // RCS_MCC picks the route. A blank value or EMAIL_HREF sends mail, MANUAL_HREF sends
        // nothing and sets state 6 at once, and any other value gives -3/-18. For example,
        // EMAIL_HREF on a device matching none of the Windows or IoT checks reaches
        // handleEmailEnrollmentAndroidIos.
        String exportMethod = device.getPropertyValue("RCS_MCC");

        if (StringUtils.isBlank(exportMethod) || "EMAIL_HREF".equals(exportMethod)) {
            // Order matters: Windows Phone or desktop, then Android IoT, then Windows IoT are
            // tried before the fallback, so every other platform gets the app mail.
            if (device.getOs().isWinPhonePlatform() || device.getOs().isWinDesktopPlatform()) {
                handleEmailEnrollmentWinPhone(transition);
            } else if (device.getOs().isAndroidIotPlatform()) {
                handleEmailEnrollmentAndroidIot(transition);
            } else if (device.getOs().isWinIotPlatform()) {
                handleEmailEnrollmentWindowsIot(transition);
            } else {
                handleEmailEnrollmentAndroidIos(transition);
            }
        } else if ("MANUAL_HREF".equals(exportMethod)) {
            LOGGER.debug("process enrollment via ssp");
            // transition will be dealt with from ssp client
            transition.updateTransitionState(6, 0, "system");
        } else {
            LOGGER.error("could not enroll " + device + " with export method " + exportMethod);
            transition.updateTransitionState(-3, -18, "system");
            device.setManagedState(ManagedState.notManaged);
        }

    }

    /**
     * Builds the Windows mail. The enrollment URL gets null where the app route passes SSL
     * certificate hashes, and nine body parameters go in as one ordered array.
     */
    private void handleEmailEnrollmentWinPhone(Transition transition) {
        LOGGER.debug("handleEmailEnrollmentWinPhone");
        Long customerId = transition.getCustomer().getCustomerId();
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        String emailForEnrollment = transition.getPropertyValue("enrollmentEmail");

        try {
            String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

            String enrollmentUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, transition.getPropertyValue("enrollmentToken"), emailForEnrollment, null);
            LOGGER.debug("generated enrollment url is \"" + enrollmentUrl + "\"");

            String configUrl = EnrollmentUtils.generateConfigurationUrl(customerFqdn, transition.getPropertyValue("enrollmentToken"), transition.getTransitionId());
            LOGGER.debug("generated configuration url is \"" + configUrl + "\"");

            // The QR code carries the same enrollment URL, built by an identical call.
            String qrCodeUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, transition.getPropertyValue("enrollmentToken"), emailForEnrollment, null);
            String[] bodyParams = new String[]{
                    emailForEnrollment, transition.getPropertyValue("enrollmentPassword"),
                    transition.getPropertyValue("enrollmentToken"),
                    transition.getPropertyValue("enrollmentUser"),
                    customerFqdn,
                    transition.getCustomer().getName(),
                    configUrl,
                    enrollmentUrl,
                    config.getUniversalWindowsSmcAppUrl()
            };

            String[] subjectParams = new String[] {transition.getDevice().getName()};

            MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));
            MimeBodyPart[] mimeBodyParts;

            // Windows desktop mail carries only the logo; Windows Phone mail also gets a QR code
            // image of the enrollment URL.
            if(transition.getDevice().getOs().isWinDesktopPlatform()) {
                mimeBodyParts = new MimeBodyPart[]{prodLogoPart};
            } else {
                MimeBodyPart qrCodePart = MailerUtils.getQRCodeAsMimeBodyPart(qrCodeUrl);
                mimeBodyParts = new MimeBodyPart[]{prodLogoPart, qrCodePart};
            }

            MessageUtils msgUtils = loadMessageUtils(customer);
            EnrollmentMailContent enrollmentMailContent = new EnrollmentMailContent(bodyParams, subjectParams, transition.getDevice().getOs().getPlatform(), msgUtils);

            // State 6 with code 0 is set only after sendMail returns without throwing.
            sendMail(customer, emailForEnrollment, mimeBodyParts, enrollmentMailContent);
            transition.updateTransitionState(6, 0, "system");
        } catch (MailerException | MessagingException | IOException e) {
            LOGGER.error("could not send enrollment mail to " + emailForEnrollment + " for " + transition, e);
            retryTransitionOrCompletelyFailed(transition, -52, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
        }
    }

    /**
     * Builds the mail for every platform not taken by the Windows or IoT branches. The URLs carry
     * the server SSL certificate hashes, five body parameters go in, and the mail always has both
     * logo and QR code. It is called directly from handleTransitionSpecific, so it runs in that
     * method's transaction.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    private void handleEmailEnrollmentAndroidIos(Transition transition) {
        LOGGER.debug("handleEmailEnrollmentApp()");

        Long customerId = transition.getCustomer().getCustomerId();
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        String emailForEnrollment = transition.getPropertyValue("enrollmentEmail");

        try {
            String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

            String enrollmentUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, transition.getPropertyValue("enrollmentToken"), emailForEnrollment, config.getCoreServerSSLCertificateHashes());
            LOGGER.debug("generated enrollment url is \"" + enrollmentUrl + "\"");

            String configUrl = EnrollmentUtils.generateConfigurationUrl(customerFqdn, transition.getPropertyValue("enrollmentToken"), transition.getTransitionId());
            LOGGER.debug("generated configuration url is \"" + configUrl + "\"");

            String qrCodeUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, transition.getPropertyValue("enrollmentToken"), emailForEnrollment, config.getCoreServerSSLCertificateHashes());
            String[] bodyParams = new String[] {
                    enrollmentUrl,
                    configUrl,
                    transition.getPropertyValue("enrollmentToken"),
                    customerFqdn,
                    emailForEnrollment
            };

            String[] subjectParams = new String[] {transition.getDevice().getName()};

            MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));
            MimeBodyPart qrCodePart = MailerUtils.getQRCodeAsMimeBodyPart(qrCodeUrl);

            MessageUtils msgUtils = loadMessageUtils(customer);
            // smSecOnly depends on the customer and on whether this system is the central backend.
            // It is passed as the last EnrollmentMailContent argument, after a fixed false.
            boolean smSecOnly = CustomerUtils.isSmSecOnly(customer, systemProperties.isCentralBackend());
            EnrollmentMailContent enrollmentMailContent = new EnrollmentMailContent(bodyParams, subjectParams, transition.getDevice().getOs().getPlatform(), msgUtils, false, smSecOnly);

            sendMail(customer, emailForEnrollment, new MimeBodyPart[]{prodLogoPart, qrCodePart}, enrollmentMailContent);
            transition.updateTransitionState(6, 0, "system");
        } catch (MailerException | MessagingException | IOException e) {
            LOGGER.error("could not send app enrollment mail to " + emailForEnrollment + " for " + transition, e);
            retryTransitionOrCompletelyFailed(transition, -52, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
        }
    }

    /**
     * Android IoT mail has a single body parameter, the command string from
     * generateEnrollmentUrlForAndroidIot, and only the logo as attachment, with no QR code.
     */
    protected void handleEmailEnrollmentAndroidIot(Transition transition) {
        LOGGER.debug("handleEmailEnrollmentAndroidIot()");

        Long customerId = transition.getCustomer().getCustomerId();
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        String emailForEnrollment = transition.getPropertyValue("enrollmentEmail");

        try {
            MessageUtils msgUtils = loadMessageUtils(customer);
            String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

            MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));

            String enrollmentToken = transition.getPropertyValue("enrollmentToken");

            String enrollmentUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken, emailForEnrollment, config.getCoreServerSSLCertificateHashes());
            LOGGER.debug("generated enrollment url is \"" + enrollmentUrl + "\"");

            String configUrl = EnrollmentUtils.generateConfigurationUrl(customerFqdn, enrollmentToken, transition.getTransitionId());
            LOGGER.debug("generated configuration url is \"" + configUrl + "\"");

            String[] subjectParams = new String[] {transition.getDevice().getName()};

            final String androidIotCommand = EnrollmentUtils.generateEnrollmentUrlForAndroidIot(customerFqdn, enrollmentToken, emailForEnrollment, config.getCoreServerSSLCertificateHashes());
            final String[] bodyParams = new String[] {
                    androidIotCommand,
            };

            EnrollmentMailContent enrollmentMailContent = new EnrollmentMailContent(bodyParams, subjectParams, transition.getDevice().getOs().getPlatform(), msgUtils, false, false);
            sendMail(customer, emailForEnrollment, new MimeBodyPart[]{prodLogoPart}, enrollmentMailContent);
            transition.updateTransitionState(6, 0, "system");
        } catch (MailerException | MessagingException | IOException e) {
            LOGGER.error("could not send app enrollment mail to " + emailForEnrollment + " for " + transition, e);
            retryTransitionOrCompletelyFailed(transition, -52, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
        }
    }

    /**
     * Windows IoT mail has a single body parameter: a provisioning package URL built from the
     * transition id and the transition's windowsEnrollmentUUID property. Only the logo is
     * attached. Unlike the other mail routes, its catch covers MailerException and
     * MessagingException but not IOException.
     */
    protected void handleEmailEnrollmentWindowsIot(Transition transition) {
        LOGGER.debug("handleEmailEnrollmentWindowsIot()");

        Long customerId = transition.getCustomer().getCustomerId();
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        String emailForEnrollment = transition.getPropertyValue("enrollmentEmail");

        try {
            MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));

            MessageUtils msgUtils = loadMessageUtils(customer);
            String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

            String[] subjectParams = new String[] {transition.getDevice().getName()};

            String windowsIotPpkgLink = EnrollmentUtils.generateWindowsIotPpkgFileUrl(customerFqdn, transition.getTransitionId(), transition.getPropertyValue("windowsEnrollmentUUID"));
            final String[] bodyParams = new String[] {
                    windowsIotPpkgLink
            };

            EnrollmentMailContent enrollmentMailContent = new EnrollmentMailContent(bodyParams, subjectParams, transition.getDevice().getOs().getPlatform(), msgUtils, false, false);
            sendMail(customer, emailForEnrollment,  new MimeBodyPart[]{prodLogoPart}, enrollmentMailContent);
            transition.updateTransitionState(6, 0, "system");
        } catch (MailerException | MessagingException e) {
            LOGGER.error("could not send windows iot enrollment mail to " + emailForEnrollment + " for " + transition, e);
            retryTransitionOrCompletelyFailed(transition, -52, config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
        }
    }

    /**
     * The mail language comes from the customer property email.default.language, with "en" when it
     * is unset.
     */
    protected MessageUtils loadMessageUtils(Customer customer) {
        String locale = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language", "en");
        return new MessageUtils(locale);
    }

    /**
     * Sends to exactly one recipient. When the customer property email.personalName is non-empty,
     * the overload that takes a sender name is used. A MailerException is not caught here, so the
     * caller's catch decides on retry, and the success line is logged only after the send
     * returned.
     */
    protected void sendMail(Customer customer, String emailForEnrollment, MimeBodyPart[] mimeBodyParts, EnrollmentMailContent enrollmentMailContent) throws MailerException {
        String tmpPersonalName = customer.getPropertyValue("email.personalName");

        if(StringUtils.isNotEmpty(tmpPersonalName)) {
            mailer.sendHtmlMail(enrollmentMailContent.buildEmailSubject(), enrollmentMailContent.buildEmailContent(), new String[]{emailForEnrollment}, mimeBodyParts, tmpPersonalName);
        } else {
            mailer.sendHtmlMail(enrollmentMailContent.buildEmailSubject(), enrollmentMailContent.buildEmailContent(), new String[]{emailForEnrollment}, mimeBodyParts);
        }

        LOGGER.info("enrollment mail successfully sent to " + emailForEnrollment);
    }

}
