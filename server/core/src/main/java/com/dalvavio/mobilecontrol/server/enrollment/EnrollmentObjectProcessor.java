/*
 * Processes queued enrollment transitions by overriding handleTransitionSpecific from
 * ObjectProcessor, which requires a caller-supplied transaction (MANDATORY) although the class
 * default is NOT_SUPPORTED. It first rejects iOS devices whose customer lacks an installed or
 * unexpired APNS certificate, and devices that are already managed, by failing the transition with
 * a negative code. Otherwise it moves the device to enrolling and chooses a path from the device
 * property "RCS_MCC": an enrollment email, a self-service path with no email, or failure. Both
 * email helpers build URLs through EnrollmentUtils, fill a positional parameter array for
 * EnrollmentMailContent, and attach a logo and a QR code. Each helper sends through the injected
 * Mailer, then marks the transition notified or hands it to the base retry logic.
 */
package com.dalvavio.mobilecontrol.server.enrollment;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerProducer;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.mail.template.EnrollmentMailContent;
import com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.transition.Transition;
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

/**
 * Class for processing enqueued enrollment transitions.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors( DebugMethodCallInterceptor.class )
public class EnrollmentObjectProcessor extends ObjectProcessor {

  private static final long serialVersionUID = 7969097825077625273L;

  /**
   * Supplies the product logo bytes from the "images" resources for both email helpers.
   */
  @Inject
  private CommonResourceProvider commonResourceProvider;

  /**
   * Qualified mailer used for every enrollment mail sent by this class.
   */
  @Inject
  @MailerProducer.MailerQualifier
  private Mailer mailer;

  /* (non-Javadoc)
   * @see com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor#handleTransitionSpecific(com.dalvavio.mobilecontrol.server.transition.Transition)
   */
  @Override
  @TransactionAttribute(TransactionAttributeType.MANDATORY)
  public void handleTransitionSpecific(Transition transition) {
    // The device is changed in place below (managed state, model name), so those changes take
    // effect within the caller's transaction.
    Device device = transition.getDevice();

    // The iOS certificate checks run before the managed check, so an already managed iOS device
    // without an APNS certificate fails with -56, not -54; an iOS device whose certificate is
    // installed but expired skips this branch and fails with -57 on the next one.
    if (device.getOs().isIosPlatform() &&
            !CustomerUtils.isApnsCertificateInstalled(transition.getCustomer())) {
      // check for apns certificate
      transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -56, "system");
    } else if (device.getOs().isIosPlatform() && CertTools.isCertExpired(transition.getCustomer())) {
      // check if certificate is still valid
      transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -57, "system");
      logger.error("Test OK: -57");
    } else if (device.getManagedState() == ManagedState.managed) {
      // we already have a managed device and cannot accept another one
      logger.info("cancelling device enrollment because " + device + " is already managed");
      // Only the transition is failed here; the managed device's state is left as it was.
      transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -54, "system");

    } else {
      logger.info("starting enrollment " + transition);
      // Set before the export method is examined; only the unsupported-method branch below reverts
      // it.
      device.setManagedState(ManagedState.enrolling);
      // Clears any stored model name before the new enrollment starts.
      device.setModelName(null);

      String exportMethod = device.getPropertyValue("RCS_MCC");

      // A missing or empty property counts as EMAIL_HREF, so email enrollment is the default path.
      if ((exportMethod == null) || (exportMethod.isEmpty()) ||
          "EMAIL_HREF".equals(exportMethod)) {
        // both the platform and the export method supports an email enrollment

        if (device.getOs().isWinPhonePlatform() || device.getOs().isWinDesktopPlatform()) {
          // Windows Phone and Windows Desktop share one helper whose URLs carry no certificate
          // hash; every other OS, Android and iOS included, uses the other helper.
          handleEmailEnrollmentWinPhone(transition);
        } else {
          handleEmailEnrollmentAndroidIos(transition);
        }
      } else if ("MANUAL_HREF".equals(exportMethod)) {
        // platform supports ssp for enrollment and export method
        logger.debug("process enrollment via ssp");
        // The self-service path sends no mail and marks the transition notified at once with code
        // 0.
        transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
      } else {
        // any other export method cannot be enrolled
        logger.error("could not enroll " + device + " with export method " + exportMethod);
        transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -18, "system");
        // Reverts the enrolling state set above, because no enrollment can follow.
        device.setManagedState(ManagedState.notManaged);
      }
    }
  }


  /**
   * Handle an email enrollment for Windows Phone or Windows Desktop devices
   * 
   * @param transition
   *          transition the transition for which the process should be executed
   */
  private void handleEmailEnrollmentWinPhone(Transition transition) {
    logger.debug("handleEmailEnrollmentWinPhone");
    Customer customer = transition.getCustomer();

    String emailForEnrollment = transition.getPropertyValue("enrollmentEmail");

    try {
      // The customer's core.ServerFqdn, passed through the configuration, is the host part of
      // every URL built below and is also body parameter 4.
      String customerFqdn = config.getCustomerizedServerUrl(
          customer.getPropertyValue("core.ServerFqdn"));
      String enrollmentUrl = EnrollmentUtils.generateEnrollmentUrl(
          customerFqdn,
          transition.getPropertyValue("enrollmentToken"),
          emailForEnrollment,
          null);

      logger.debug("generated enrollment url is \"" + enrollmentUrl + "\"");

      // Yields the enrollmentConfigRedirect.xhtml URL with the URL-encoded token and the
      // transition id as the token and tid query values.
      String configUrl = EnrollmentUtils.generateConfigurationUrl(
          customerFqdn,
          transition.getPropertyValue("enrollmentToken"),
          transition.getTransitionId());

      logger.debug("generated configuration url is \"" + configUrl + "\"");

      // Built from the same arguments as enrollmentUrl, so the QR code carries the same URL.
      String qrCodeUrl = EnrollmentUtils.generateEnrollmentUrl(
          customerFqdn,
          transition.getPropertyValue("enrollmentToken"),
          emailForEnrollment,
          null);

      // Indexes 0 to 7 are positional for EnrollmentMailContent; unlike the five-value Android/iOS
      // array, this one also carries the enrollment password and user.
      String[] bodyParams = new String[8];
      bodyParams[0] = emailForEnrollment;
      bodyParams[1] = transition.getPropertyValue("enrollmentPassword");
      bodyParams[2] = transition.getPropertyValue("enrollmentToken");
      bodyParams[3] = transition.getPropertyValue("enrollmentUser");
      bodyParams[4] = customerFqdn;
      bodyParams[5] = transition.getCustomer().getName();
      bodyParams[6] = configUrl;
      bodyParams[7] = enrollmentUrl;

      String[] subjectParams = new String[1];
      subjectParams[0] = transition.getDevice().getName();

      // attach logo and QR-Code according to the platform
      MimeBodyPart[] mimeBodyParts;

      // An IOException from reading the logo is handled by the catch below like a mail failure.
      MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(
          commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));

      // Windows Desktop mails get only the logo, while Windows Phone mails also get the QR code.
      if (transition.getDevice().getOs().isWinDesktopPlatform()) {
        mimeBodyParts = new MimeBodyPart[] {prodLogoPart};
      } else {
        MimeBodyPart qrCodePart = MailerUtils.getQRCodeAsMimeBodyPart(qrCodeUrl);
        mimeBodyParts = new MimeBodyPart[] {prodLogoPart, qrCodePart};
      }

      // The language falls back to "en" and is used as the language of the Locale for message
      // lookup.
      String locale = CustomerUtils.getPropertyValueOrDefault(customer,
          "email.default.language", "en");
      MessageUtils msgUtils = new MessageUtils(new Locale(locale));

      EnrollmentMailContent enrollmentMailContent =
          new EnrollmentMailContent(bodyParams, subjectParams, transition.getDevice().getOs().getPlatform(),
          msgUtils);

      String tmpPersonalName = customer.getPropertyValue("email.personalName");

      // A sender display name is passed only when the customer property is non-empty; otherwise
      // the overload without it is used.
      if ((tmpPersonalName != null) && !tmpPersonalName.isEmpty()) {
        mailer.sendHtmlMail(
            enrollmentMailContent.buildEmailSubject(), enrollmentMailContent.buildEmailContent(),
            new String[] {emailForEnrollment}, mimeBodyParts, tmpPersonalName);
      } else {
        mailer.sendHtmlMail(
            enrollmentMailContent.buildEmailSubject(), enrollmentMailContent.buildEmailContent(),
            new String[] {emailForEnrollment}, mimeBodyParts);
      }

      logger.info("enrollment mail successfully sent to " + emailForEnrollment);

      // Reached only when the send returned without an exception.
      transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
    } catch (MailerException | MessagingException | IOException e) {
      logger.error("could not send enrollment mail to " + emailForEnrollment + " for " + transition, e);

      // Code -52, the configured notify retry limit and the retry delay go to the base class,
      // which chooses between a retry and final failure.
      retryTransitionOrCompletelyFailed(transition, -52,
          config.getCoreMaxNotifyRetries(), config.getCoreNotifyRetryDelay());
    }
  }

  /**
   * Handle an email enrollment for Android and iOS devices.
   * 
   * @param transition
   *          the transition for which the process should be executed
   */
  @TransactionAttribute(TransactionAttributeType.MANDATORY)
  private void handleEmailEnrollmentAndroidIos(Transition transition) {
    logger.debug("handleEmailEnrollmentApp()");
    Customer customer = transition.getCustomer();

    String emailForEnrollment = transition.getPropertyValue("enrollmentEmail");

    try {
      String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));
      // Passes the configured server certificate hashes, so when that value is non-empty the URL
      // gains "&ch=" with the URL-encoded hash.
      String enrollmentUrl = EnrollmentUtils.generateEnrollmentUrl(
          customerFqdn,
          transition.getPropertyValue("enrollmentToken"),
          emailForEnrollment,
          config.getCoreServerSSLCertificateHashes());

      logger.debug("generated enrollment url is \"" + enrollmentUrl + "\"");

      String configUrl = EnrollmentUtils.generateConfigurationUrl(
          customerFqdn,
          transition.getPropertyValue("enrollmentToken"),
          transition.getTransitionId());

      logger.debug("generated configuration url is \"" + configUrl + "\"");

      // Same arguments as enrollmentUrl, including the hash, so the QR code matches the emailed
      // link.
      String qrCodeUrl = EnrollmentUtils.generateEnrollmentUrl(
          customerFqdn,
          transition.getPropertyValue("enrollmentToken"),
          emailForEnrollment,
          config.getCoreServerSSLCertificateHashes());

      // Five positional values with the enrollment URL first; no password or user is included for
      // these platforms.
      String[] bodyParams = new String[5];
      bodyParams[0] = enrollmentUrl;
      bodyParams[1] = configUrl;
      bodyParams[2] = transition.getPropertyValue("enrollmentToken");
      bodyParams[3] = customerFqdn;
      bodyParams[4] = emailForEnrollment;

      String[] subjectParams = new String[1];
      subjectParams[0] = transition.getDevice().getName();

      // attach logo and QR-Code
      MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(
          commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));
      // Android and iOS mails always include the QR code, with no platform-specific exception.
      MimeBodyPart qrCodePart = MailerUtils.getQRCodeAsMimeBodyPart(qrCodeUrl);

      String locale = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language",
          "en");
      MessageUtils msgUtils = new MessageUtils(new Locale(locale));
      EnrollmentMailContent enrollmentMailContent =
          new EnrollmentMailContent(bodyParams, subjectParams, transition.getDevice().getOs().getPlatform(),
          msgUtils);

      String tmpPersonalName = customer.getPropertyValue("email.personalName");

      // Same sender-name rule as the Windows helper: blank or null falls back to the overload
      // without a personal name.
      if ((tmpPersonalName != null) && !tmpPersonalName.isEmpty()) {
        mailer.sendHtmlMail(
            enrollmentMailContent.buildEmailSubject(), enrollmentMailContent.buildEmailContent(),
            new String[] {emailForEnrollment}, new MimeBodyPart[] {prodLogoPart, qrCodePart}, tmpPersonalName);
      } else {
        mailer.sendHtmlMail(
            enrollmentMailContent.buildEmailSubject(), enrollmentMailContent.buildEmailContent(),
            new String[] {emailForEnrollment}, new MimeBodyPart[] {prodLogoPart, qrCodePart});
      }

      logger.info("app enrollment mail successfully sent to " + emailForEnrollment);

      transition.updateTransitionState(TransitionState.STATE_NOTIFIED, 0, "system");
    } catch (MailerException | MessagingException | IOException e) {
      logger.error("could not send app enrollment mail to " + emailForEnrollment + " for " + transition, e);

      // Failure handling matches the Windows helper: code -52 with the configured retry limit and
      // delay.
      retryTransitionOrCompletelyFailed(transition, -52, config.getCoreMaxNotifyRetries(),
          config.getCoreNotifyRetryDelay());
    }

  }

}
