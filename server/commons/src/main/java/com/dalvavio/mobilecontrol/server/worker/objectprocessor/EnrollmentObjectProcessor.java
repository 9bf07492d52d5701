/*
 * Starts a device enrollment for a transition and sends the user the enrollment instructions.
 * handleTransitionSpecific first rejects Apple enrollments whose customer lacks a usable push
 * certificate, then rejects devices that are already managed. Otherwise it marks the device as
 * enrolling, may create a managed work user, and makes sure a notify expiry date exists. It then
 * picks the delivery path from the device's RCS_MCC property: one of five platform-specific mail
 * handlers, a manual path, or failure. Each mail handler reloads the customer with its properties,
 * builds links, attachments and an EnrollmentMailContent, and hands them to sendMail. On success
 * the transition becomes STATE_NOTIFIED; on a mail error it goes to the shared retry/fail logic.
 * The class runs outside transactions by default, but the entry point and two handlers demand a
 * caller's transaction.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.afw.AFWOperationFailedException;
import com.dalvavio.mobilecontrol.server.commons.afw.AndroidForWorkConnectionManager;
import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.SupportedEnrollmentType;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.exception.MailerException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mail.Mailer;
import com.dalvavio.mobilecontrol.server.commons.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.commons.mail.template.EnrollmentMailContent;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.APNSKeystoreTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.commons.wim.WIMEnrollmentBakery;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.WIMEnrollmentBakeryException;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/*
 * Process enrollment transitions
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class EnrollmentObjectProcessor extends AbstractObjectProcessor {

    private static final Logger LOGGER = Logger.getLogger(EnrollmentObjectProcessor.class);

    /**
     * Shared by the three push-certificate warnings, so each one reads "cancel enrollment of
     * <device> because apns certificate is ...".
     */
    private static final String CANCEL_ENROLLMENT_PREFIX = "cancel enrollment of ";

    /**
     * Supplies the bytes of the product logo image that every enrollment mail attaches.
     */
    @Inject
    private CommonResourceProvider commonResourceProvider;

    /**
     * Used only by sendMail, which picks one of two sendHtmlMail overloads.
     */
    @Inject
    private Mailer mailer;

    /**
     * Each mail handler reloads the transition's customer through this DAO, asking for
     * customerProperties, because the handlers read several customer properties.
     */
    @Inject
    private CustomerDAO customerDAO;

    /**
     * Only its isCentralBackend flag is read, to work out smSecOnly for the Android/iOS and macOS
     * mails.
     */
    @Inject
    private SystemProperties systemProperties;

    /**
     * Builds the ppkg enrollment image that the Windows phone/desktop mail attaches.
     */
    @Inject
    private WIMEnrollmentBakery wimBakery;

    /**
     * Only createEmmManagedAfwUserIfNecessary calls it, to create the managed work user before the
     * mail goes out.
     */
    @Inject
    private AndroidForWorkConnectionManager afwConnectionManager;

    /**
     * A CDI event carrying both the OnPremEvent and CentralEvent qualifiers; it is fired only
     * through fireEventIfNecessary.
     */
    @Inject
    @OnPremEvent
    @CentralEvent
    Event<EventData> eventDataEvents;

    /**
     * Must join the caller's transaction (MANDATORY), so the state and property changes on the
     * transition and device are committed with the caller's work. Every early return leaves the
     * transition STATE_COMPLETELY_FAILED with a specific code. A normal run ends in STATE_NOTIFIED
     * (mail sent or manual path), in retry handling after a mail error, or in failure -18 for an
     * unknown export method.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {
        Device device = transition.getDevice();
        Customer customer = transition.getCustomer();

        // apple enrollments require an installed, valid Apple Push Notification
        // Service certificate
        if (isAppleDeviceWithoutDalvavioContainerEnrollment(transition, device)) {
            // The three certificate checks run in a fixed order and the first match wins: missing
            // (-56), expired (-57), revoked (-58). Only the missing and expired cases fire a
            // customer event; the revoked case fails without one.
            if (!CustomerUtils.isApnsCertificateInstalled(customer)) {
                LOGGER.warn(CANCEL_ENROLLMENT_PREFIX + device
                    + " because apns certificate is not installed");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -56, "system");
                // no certificate was installed so fire an event
                this.fireEventIfNecessary(customer, EventType.CUSTOMER_NO_APNS_CERTIFICATE);
                return;
            } else if (APNSKeystoreTools.isCertExpired(customer)) {
                LOGGER.warn(CANCEL_ENROLLMENT_PREFIX + device
                    + " because apns certificate is expired");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -57, "system");
                // certificate expired so fire an event
                this.fireEventIfNecessary(customer, EventType.CUSTOMER_APNS_EXPIRED);
                return;
            } else if (APNSKeystoreTools.isCertRevoked(customer)) {
                LOGGER.warn(CANCEL_ENROLLMENT_PREFIX + device
                    + " because apns certificate is revoked");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -58, "system");
                // The revoked case returns here without firing any event.
                return;
            }
        }

        // cancel if the device is already managed
        if (device.getManagedState() == ManagedState.managed) {
            // This check runs after the certificate checks. An already managed iPhone whose
            // customer has no push certificate therefore fails with -56, not -54.
            LOGGER.info("cancelling device enrollment because " + device
                + " is already managed");
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -54, "system");
            return;
        }

        // start enrollment process
        LOGGER.info("starting enrollment " + transition);
        // The device is set to enrolling before the work-user step and the export choice. Only the
        // unknown-export-method branch below sets it back to notManaged.
        device.setManagedState(ManagedState.enrolling);
        device.setModelName(null);

        // check if an emm managed afw user must be created
        boolean afwManagedEmmUserEnrollment = TransitionUtils.checkEmmManagedAfwUserEnrollmentTransition(transition);
        // Short-circuit: the work user is created only for the kind of transition the check names.
        // When creation fails, the helper has already marked the transition failed, so this method
        // only has to return.
        if (afwManagedEmmUserEnrollment
                && !createEmmManagedAfwUserIfNecessary(transition, device)) {
            // afw user creation failed -> abort start enrollment
            return;
        }

        // calculate the expiry date of notification process
        if (StringUtils.isBlank(transition.getPropertyValue("notifyExpiryDate"))) {
            // The date is calculated only while the property is blank. A later run for a
            // transition that already carries the date keeps the earlier deadline instead of
            // pushing it out.
            calculateNotifyExpiryDate(transition);
        }

        // This value selects the delivery path. Blank or EMAIL_HREF sends a mail, MANUAL_HREF
        // sends nothing and waits, and any other value fails the transition.
        String exportMethod = device.getPropertyValue("RCS_MCC");

        // If export method isn't set, default to E-Mail enrollment
        if (StringUtils.isBlank(exportMethod) || "EMAIL_HREF".equals(exportMethod)) {
            // Platform order matters: Windows phone or desktop first, then Android IoT, Windows
            // IoT and macOS. Anything left, such as iOS or plain Android, goes to the Android/iOS
            // handler.
            if (device.getOs().isWinPhonePlatform() || device.getOs().isWinDesktopPlatform()) {
                // Windows Phone has a special handling
                handleEmailEnrollmentWinPhone(transition);
            } else if (device.getOs().isAndroidIotPlatform()) {
                handleEmailEnrollmentAndroidIot(transition);
            } else if(device.getOs().isWinIotPlatform()) {
                handleEmailEnrollmentWindowsIot(transition);
            } else if (device.getOs().isMacOsPlatform()) {
                handleEmailEnrollmentMacOS(transition);
            } else {
                handleEmailEnrollmentAndroidIos(transition);
            }
        } else if ("MANUAL_HREF".equals(exportMethod)) {
            LOGGER.debug("process enrollment via ssp");
            // No mail is sent; the transition moves straight to notified with code 0.
            transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
        } else {
            LOGGER.error("could not enroll " + device + " with export method "
                + exportMethod);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -18, "system");
            // Reverts the enrolling state set above, because this enrollment never started.
            device.setManagedState(ManagedState.notManaged);
        }

        // container enrollments on ios get a random udid and serial number
        if (device.getOs().isIosPlatform() && TransitionUtils.isDalvavioContainerEnrollmentTransition(transition)) {
            // Runs after any export branch, including the -18 failure path. UDID and serial number
            // each get their own random UUID, stored as server-side properties.
            device.setProperty("UDID", UUID.randomUUID().toString(), DevicePropertyType.server);
            device.setProperty("SerialNumber", UUID.randomUUID().toString(), DevicePropertyType.server);
        }
    }

    /**
     * True for iOS or macOS unless the transition is a container enrollment. Container enrollments
     * therefore skip the push-certificate checks.
     */
    protected boolean isAppleDeviceWithoutDalvavioContainerEnrollment(final Transition transition, final Device device) {
        return (device.getOs().isIosPlatform() || device.getOs().isMacOsPlatform()) &&
                !TransitionUtils.isDalvavioContainerEnrollmentTransition(transition);
    }

    /**
     * Builds customer-specific event data and fires it only when CustomerUtils judges it relevant
     * to that customer. Otherwise nothing is published.
     */
    void fireEventIfNecessary(final Customer customer, final EventType eventType) {
        EventData eventData = EventGenerator.generateCustomerSpecificEventData(customer, eventType);
        if (CustomerUtils.isEventRelevant(customer, eventData)) {
            eventDataEvents.fire(eventData);
        }
    }

    /**
     * Serves both Windows phone and Windows desktop. Unlike the other handlers, it bakes a ppkg
     * image with the user's credentials and attaches it. Mail, messaging and I/O errors are caught
     * and handed to the retry logic with code -52.
     */
    protected void handleEmailEnrollmentWinPhone(Transition transition) {
        LOGGER.debug("handleEmailEnrollmentWinPhone");

        Long customerId = transition.getCustomer().getCustomerId();
        final Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        String emailForEnrollment = transition.getPropertyValue("enrollmentEmail");

        try {
            // The customer's core.ServerFqdn property is turned into the server URL that all the
            // generated links share.
            String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));
            String enrollmentUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn,
                transition.getPropertyValue("enrollmentToken"), emailForEnrollment, null,
                SupportedEnrollmentType.FULL);
            LOGGER.debug("generated enrollment url is \"" + enrollmentUrl + "\"");
            String configUrl = EnrollmentUtils.generateConfigurationUrl(customerFqdn,
                transition.getPropertyValue("enrollmentToken"), transition.getTransitionId(),
                SupportedEnrollmentType.FULL);
            LOGGER.debug("generated configuration url is \"" + configUrl + "\"");
            // Built with the same arguments as enrollmentUrl, so the QR code on phones encodes the
            // same link, with no certificate hashes.
            String qrCodeUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn,
                transition.getPropertyValue("enrollmentToken"), emailForEnrollment, null,
                SupportedEnrollmentType.FULL);

            // The order is fixed: each index matches the {n} placeholder noted beside it in the
            // mail template. Adding or reordering entries shifts every later placeholder.
            String[] bodyParams = new String[]{emailForEnrollment,// {0}
                transition.getPropertyValue("enrollmentPassword"),// {1}
                transition.getPropertyValue("enrollmentToken"),// {2}
                transition.getPropertyValue("enrollmentUser"),// {3}
                customerFqdn, // {4}
                transition.getCustomer().getName(), // {5}
                configUrl, // {6}
                enrollmentUrl, // {7}
                config.getUniversalWindowsSmcAppUrl(), // {8}
                EnrollmentUtils.generateWindowsPpkgFileUrl(customerFqdn, transition.getTransitionId(),
                    transition.getPropertyValue("windowsEnrollmentUUID")),  //{9}
            };

            String[] subjectParams = new String[]{transition.getDevice().getName()};

            MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));

            // This uses the overload that takes the whole customer, not the core.ServerFqdn value
            // used for customerFqdn above; the result goes only into the baked image.
            String fqdn = config.getCustomerizedServerUrl(customer);
            String secret = transition.getPropertyValue("enrollmentPassword");
            String upnName = customer.getName() + "\\\\" + transition.getPropertyValue("enrollmentUser");

            MimeBodyPart ppkgFilePart = null;
            // A bakery failure is only logged. ppkgFilePart then stays null, and the mail is still
            // built and sent with null in that attachment slot.
            try {
                byte[] ppkgFileBytes = wimBakery.createEnrollmentImage(upnName, secret, fqdn, transition.getPropertyValue("windowsEnrollmentUUID"));
                ppkgFilePart = MailerUtils.getPpkgFileAsMimeBodyPart(ppkgFileBytes);
            } catch (WIMEnrollmentBakeryException e) {
                ExceptionConstants.handleKnownException(LOGGER, e, "Failed creating WIM image");
            }

            MimeBodyPart[] mimeBodyParts;
            // desktop enrollment is done via email attachment ppkg file
            if (transition.getDevice().getOs().isWinDesktopPlatform()) {
                // Desktop gets the logo and the ppkg file. Phones also get a QR code image of
                // qrCodeUrl.
                mimeBodyParts = new MimeBodyPart[]{prodLogoPart, ppkgFilePart};
            } else {
                // windows phone QR code as attachment
                MimeBodyPart qrCodePart = MailerUtils.getQRCodeAsMimeBodyPart(qrCodeUrl);
                mimeBodyParts = new MimeBodyPart[]{prodLogoPart, ppkgFilePart, qrCodePart};
            }

            MessageUtils msgUtils = loadMessageUtils(customer);

            // Reads the deadline that calculateNotifyExpiryDate stored, or the one the transition
            // already carried.
            Date expiryDate = TransitionUtils.getNotifyExpiryDate(transition);

            EnrollmentMailContent enrollmentMailContent = new EnrollmentMailContent(
                bodyParams,
                subjectParams,
                transition.getDevice().getOs().getPlatform(),
                msgUtils,
                expiryDate
            );

            // The transition is set to notified only after sendMail returns. If sending throws,
            // the state update is skipped and the catch below takes over.
            sendMail(customer, emailForEnrollment, mimeBodyParts, enrollmentMailContent);

            // email sent successfully now wait until it has been fetched
            transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
        } catch (MailerException | MessagingException | IOException e) {
            LOGGER.error("could not send enrollment mail to "
                + emailForEnrollment + " for " + transition, e);
            // Code -52. The maximum notify retries and the retry delay come from config; the
            // helper decides between scheduling a retry and failing the transition for good.
            retryTransitionOrCompletelyFailed(transition,
                -52,
                config.getCoreMaxNotifyRetries(),
                config.getCoreNotifyRetryDelay());
        }
    }

    /**
     * Mandatory transaction, like the entry point. Unlike the Windows path, the enrollment type
     * comes from the transition, and the server certificate hashes are built into the links. The
     * mail carries the logo and a QR code.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected void handleEmailEnrollmentAndroidIos(Transition transition) {
        LOGGER.debug("handleEmailEnrollmentApp()");

        Long customerId = transition.getCustomer().getCustomerId();
        final Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        String emailForEnrollment = transition.getPropertyValue("enrollmentEmail");

        try {
            String customerFqdn =
                customer.getPropertyValue("core.ServerFqdn");
            customerFqdn = config.getCustomerizedServerUrl(customerFqdn);
            // This single type value drives the enrollment link, the configuration link and the
            // mail content, so all three agree.
            SupportedEnrollmentType enrollmentType = EnrollmentUtils.getEnrollmentTypeEnum(transition);
            String enrollmentUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn,
                transition.getPropertyValue("enrollmentToken"),
                emailForEnrollment, config.getCoreServerSSLCertificateHashes(), enrollmentType);
            LOGGER.debug("generated enrollment url is \"" + enrollmentUrl
                + "\"");

            String configUrl = EnrollmentUtils.generateConfigurationUrl(customerFqdn,
                transition.getPropertyValue("enrollmentToken"),
                transition.getTransitionId(),
                enrollmentType);
            LOGGER.debug("generated configuration url is \"" + configUrl
                + "\"");

            // Same arguments as enrollmentUrl, so the QR code and the mailed link point to the
            // same target.
            String qrCodeUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn,
                transition.getPropertyValue("enrollmentToken"),
                emailForEnrollment, config.getCoreServerSSLCertificateHashes(), enrollmentType);

            // Indices {0} to {4} are a different layout from the Windows mail, because each
            // platform uses its own template keyed by the platform passed below.
            String[] bodyParams = new String[]{enrollmentUrl, // {0}
                configUrl,// {1}
                transition.getPropertyValue("enrollmentToken"),// {2}
                customerFqdn, // {3}
                emailForEnrollment // {4}
            };

            String[] subjectParams = new String[]{transition.getDevice().getName()};

            MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));

            MimeBodyPart qrCodePart = MailerUtils.getQRCodeAsMimeBodyPart(qrCodeUrl);

            MessageUtils msgUtils = loadMessageUtils(customer);

            // Depends on both the customer and whether this backend is the central one. The flag
            // is passed into the mail content.
            boolean smSecOnly = CustomerUtils.isSmSecOnly(customer, systemProperties.isCentralBackend());

            Date expiryDate = TransitionUtils.getNotifyExpiryDate(transition);


            EnrollmentMailContent enrollmentMailContent = new EnrollmentMailContent(
                    bodyParams,
                    subjectParams,
                    transition.getDevice().getOs().getPlatform(),
                    msgUtils,
                    expiryDate,
                    false,
                    smSecOnly,
                    enrollmentType);

            // Attachments are the logo followed by the QR code.
            sendMail(customer, emailForEnrollment, new MimeBodyPart[]{prodLogoPart, qrCodePart}, enrollmentMailContent);

            // enrollment mail has been sent successfully now wait until
            // enrolment mail has been fetched
            transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
        } catch (MailerException | MessagingException | IOException e) {
            LOGGER.error("could not send app enrollment mail to "
                + emailForEnrollment + " for " + transition, e);
            retryTransitionOrCompletelyFailed(transition,
                -52,
                config.getCoreMaxNotifyRetries(),
                config.getCoreNotifyRetryDelay());
        }
    }

    /**
     * Mandatory transaction. The mail has no QR code and no config link. It carries the token plus
     * two variants of the macOS enrollment link, and always uses the FULL type.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected void handleEmailEnrollmentMacOS(Transition transition) {
        LOGGER.debug("handleEmailEnrollmentMacOS()");

        Long customerId = transition.getCustomer().getCustomerId();
        final Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        String emailForEnrollment = transition.getPropertyValue("enrollmentEmail");

        try {
            String customerFqdn =
                    customer.getPropertyValue("core.ServerFqdn");
            customerFqdn = config.getCustomerizedServerUrl(customerFqdn);

            String enrollmentToken = transition.getPropertyValue("enrollmentToken");

            // The first link is built from the server URL alone; the second also carries the
            // token.
            String enrollmentLink = EnrollmentUtils.generateEnrollmentUrlForMacOsByToken(customerFqdn);
            String enrollmentLinkWithParameter = EnrollmentUtils.generateEnrollmentUrlForMacOsByToken(customerFqdn, enrollmentToken);

            // {0} is the raw token, {1} the bare link, {2} the link that includes the token.
            String[] bodyParams = new String[]{
                    enrollmentToken, // {0}
                    enrollmentLink,// {1}
                    enrollmentLinkWithParameter,// {2}
            };

            String[] subjectParams = new String[]{
                    transition.getDevice().getName()
            };

            MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));

            MessageUtils msgUtils = loadMessageUtils(customer);

            boolean smSecOnly = CustomerUtils.isSmSecOnly(customer, systemProperties.isCentralBackend());

            Date expiryDate = TransitionUtils.getNotifyExpiryDate(transition);


            EnrollmentMailContent enrollmentMailContent = new EnrollmentMailContent(
                    bodyParams,
                    subjectParams,
                    transition.getDevice().getOs().getPlatform(),
                    msgUtils,
                    expiryDate,
                    false,
                    smSecOnly,
                    SupportedEnrollmentType.FULL);

            // Only the logo is attached.
            sendMail(customer, emailForEnrollment, new MimeBodyPart[]{prodLogoPart}, enrollmentMailContent);

            // enrollment mail has been sent successfully now wait until
            // enrolment mail has been fetched
            transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
        } catch (MailerException | MessagingException e) {
            LOGGER.error("could not send enrollment mail to "
                    + emailForEnrollment + " for " + transition, e);
            retryTransitionOrCompletelyFailed(transition,
                    -52,
                    config.getCoreMaxNotifyRetries(),
                    config.getCoreNotifyRetryDelay());
        }
    }

    /**
     * The mail body is a single parameter: the command string from
     * generateEnrollmentUrlForAndroidIot, built with the token, address and certificate hashes.
     * smSecOnly is always passed as false.
     */
    protected void handleEmailEnrollmentAndroidIot(final Transition transition) {
        LOGGER.debug("handleEmailEnrollmentAndroidIot()");

        final Long customerId = transition.getCustomer().getCustomerId();
        final Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        String emailForEnrollment = transition.getPropertyValue("enrollmentEmail");

        try {

            final MessageUtils msgUtils = loadMessageUtils(customer);

            String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

            final MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));

            String enrollmentToken = transition.getPropertyValue("enrollmentToken");
            final String enrollmentUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken,
                    emailForEnrollment, config.getCoreServerSSLCertificateHashes(), SupportedEnrollmentType.FULL);
            LOGGER.debug("generated enrollment url is \"" + enrollmentUrl + "\"");

            final String configUrl = EnrollmentUtils.generateConfigurationUrl(customerFqdn, enrollmentToken,
                    transition.getTransitionId(), SupportedEnrollmentType.FULL);
            LOGGER.debug("generated configuration url is \"" + configUrl + "\"");

            final String[] subjectParams = new String[]{transition.getDevice().getName()};

            final String androidIotCommand = EnrollmentUtils.generateEnrollmentUrlForAndroidIot(customerFqdn,
                    enrollmentToken, emailForEnrollment, config.getCoreServerSSLCertificateHashes());

            // The template for this platform receives only {0}.
            final String[] bodyParams = new String[]{androidIotCommand};

            final Date expiryDate = TransitionUtils.getNotifyExpiryDate(transition);

            // Both booleans are fixed to false and the type to FULL here, unlike the Android/iOS
            // handler, which computes them.
            final EnrollmentMailContent enrollmentMailContent =
                    new EnrollmentMailContent(bodyParams, subjectParams, transition.getDevice().getOs().getPlatform(),
                            msgUtils, expiryDate, false, false, SupportedEnrollmentType.FULL);

            sendMail(customer, emailForEnrollment, new MimeBodyPart[]{prodLogoPart}, enrollmentMailContent);

            // enrollment mail has been sent successfully now wait until
            // enrolment mail has been fetched
            transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
        } catch (MailerException | MessagingException | IOException e) {
            LOGGER.error("could not send app enrollment mail to " + emailForEnrollment + " for " + transition, e);

            retryTransitionOrCompletelyFailed(transition, -52,
                    config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
        }
    }

    /**
     * Windows IoT gets a download link to the ppkg file in the mail body instead of an attached
     * image; only the logo is attached.
     */
    protected void handleEmailEnrollmentWindowsIot(final Transition transition) {
        LOGGER.debug("handleEmailEnrollmentWindowsIot()");

        final Long customerId = transition.getCustomer().getCustomerId();
        final Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        final String emailForEnrollment = transition.getPropertyValue("enrollmentEmail");

        try {
            final MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));

            final MessageUtils msgUtils = loadMessageUtils(customer);

            final String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

            final String[] subjectParams = new String[]{transition.getDevice().getName()};

            // Keyed by the transition id and the transition's windowsEnrollmentUUID property, the
            // same inputs the Windows phone/desktop mail uses for its {9} link.
            final String windowsPpkgLink = EnrollmentUtils.generateWindowsPpkgFileUrl(customerFqdn,
                    transition.getTransitionId(), transition.getPropertyValue("windowsEnrollmentUUID"));

            final String[] bodyParams = new String[]{windowsPpkgLink};

            final Date expiryDate = TransitionUtils.getNotifyExpiryDate(transition);

            final EnrollmentMailContent enrollmentMailContent =
                    new EnrollmentMailContent(bodyParams, subjectParams, transition.getDevice().getOs().getPlatform(),
                            msgUtils, expiryDate, false, false, SupportedEnrollmentType.FULL);

            sendMail(customer, emailForEnrollment, new MimeBodyPart[]{prodLogoPart}, enrollmentMailContent);

            // enrollment mail has been sent successfully now wait until
            // enrolment mail has been fetched
            transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
        } catch (MailerException | MessagingException e) {
            LOGGER.error("could not send windows iot enrollment mail to " + emailForEnrollment + " for " + transition,
                    e);

            retryTransitionOrCompletelyFailed(transition, -52,
                    config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
        }
    }

    /**
     * The mail language comes from the customer's email.default.language property, with "en" as
     * the fallback. For example, "de" gives MessageUtils("de") and a missing property gives
     * MessageUtils("en").
     */
    protected MessageUtils loadMessageUtils(Customer customer) {
        String locale = CustomerUtils.getPropertyValueOrDefault(customer,
                "email.default.language", "en");

        return new MessageUtils(locale);
    }

    /**
     * Sends one HTML mail to the single enrollment address; the subject and body come from the
     * content object. A MailerException reaches the calling handler, which turns it into a retry.
     * The success line is logged only after the send returns.
     */
    protected void sendMail(final Customer customer, final String emailForEnrollment, final MimeBodyPart[] mimeBodyParts,
                            final EnrollmentMailContent enrollmentMailContent) throws MailerException {

        final String tmpPersonalName = customer.getPropertyValue("email.personalName");
        // isNotEmpty, not isBlank, so a name of only spaces such as "  " still takes the
        // personal-name overload.
        if (StringUtils.isNotEmpty(tmpPersonalName)) {
            mailer.sendHtmlMail(
                enrollmentMailContent.buildEmailSubject(),
                enrollmentMailContent.buildEmailContent(),
                new String[]{emailForEnrollment},
                mimeBodyParts,
                    tmpPersonalName);
        } else {
            mailer.sendHtmlMail(
                enrollmentMailContent.buildEmailSubject(),
                enrollmentMailContent.buildEmailContent(),
                new String[]{emailForEnrollment},
                mimeBodyParts);
        }

        LOGGER.info("enrollment mail successfully sent to " + emailForEnrollment);
    }

    /**
     * Returns true only when the device has a user and creation succeeded. With no user the
     * transition fails with -114. If creation throws, it fails with -27. The message is logged at
     * error and the full exception only at debug.
     */
    protected boolean createEmmManagedAfwUserIfNecessary(Transition transition, Device device) {
        if (device.getUser() != null) {
            try {
                // afw user must be created
                afwConnectionManager.createEmmManagedUserIfNecessary(device.getUser().getUserId(), transition.getCustomer().getCustomerId());
                return true;
            } catch (IOException | AFWOperationFailedException e) {
                LOGGER.error("could not create emm managed afw user for " + device + "[" + e.getMessage() + "]");
                LOGGER.debug(e);
            }
        } else {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -114, "system");
            return false;
        }

        // cancel transition
        transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
        // Reached only after the creation call threw; the -27 state set just above tells the
        // caller to stop.
        return false;
    }

    /**
     * Calculate the expire date of the enrollment notification process.
     *
     * @param transition {@link Transition}
     */
    protected void calculateNotifyExpiryDate(final Transition transition) {
        // The deadline is now plus one notified timeout, plus that timeout once per exported-wait
        // retry, plus the notify retry delay once per exported-wait retry. Given the multipliers,
        // the timeout is in minutes and the delay in seconds. Example: a 60-minute timeout, 3
        // retries and a 300-second delay give now + 3,600,000 + 10,800,000 + 900,000 = now +
        // 15,300,000 ms. The result is stored as epoch milliseconds in text form.
        LOGGER.trace("calculateNotifyExpiryDate()");

        // calculate overall expire date
        long expiry = System.currentTimeMillis();

        // timeout for notified
        expiry += config.getCoreNotifiedTimeout() * 60L * 1000L;

        // timeout for exported
        expiry += config.getCoreNotifiedTimeout() * 60L * 1000L
                * config.getCoreMaxWaitForExportedRetries();

        // timeout for email transport
        expiry += config.getCoreNotifyRetryDelay() * 1000L
                * config.getCoreMaxWaitForExportedRetries();

        // store new expiry date
        transition.setProperty("notifyExpiryDate", String.valueOf(expiry));
    }

}
