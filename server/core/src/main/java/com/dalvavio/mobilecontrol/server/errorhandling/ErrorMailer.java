/*
 * Gathers error events into per-category, per-severity lists and mails a localized report once a
 * list has collected enough entries. handleErrorEvent receives observed events and picks the list
 * by category and severity. The once-a-minute schedule drains each list that meets its threshold
 * into one mail. After a configured interval, the lists are emptied even if they never reached a
 * threshold. The bean uses bean-managed concurrency, so the lists are synchronized wrappers that
 * the observer and the timer share, and the single errorMailContent carries the message from
 * setMailContentBySeverityAndCategory into sendMail.
 */
package com.dalvavio.mobilecontrol.server.errorhandling;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.mail.template.ErrorMailContent;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.jboss.logging.Logger;

/**
 * Started eagerly once the two named beans exist, so config and the resource provider are ready
 * for init. Bean-managed concurrency means the container adds no locking; thread safety rests on
 * the synchronized lists and the explicit lock in checkListAndSendMail.
 */
@Singleton
@Startup
@DependsOn({"ClusterNodeController", "CommonResourceProvider"})
@Interceptors(DebugMethodCallInterceptor.class)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class ErrorMailer implements ErrorHandler {
    private static final long serialVersionUID = 6433047615991533121L;
    private static final Logger LOGGER = Logger.getLogger(ErrorMailer.class);

    @Inject
    private MdmSystemConfiguration config;
    @Inject
    private CommonResourceProvider commonResourceProvider;

    // One shared mail body object: each mail first overwrites its message and then builds subject
    // and content from it, so those two steps must stay back to back.
    private ErrorMailContent errorMailContent;
    // Stays null if loading the logo fails in init.
    private MimeBodyPart productLogo;
    // Length of a collection window in milliseconds, because it is compared with a difference of
    // getTimeInMillis values.
    private long listResetInterval;
    // Upper bound on entries per list: once a list holds this many, addEventToListBySeverity drops
    // further events of that kind, so a threshold above this value can never be reached.
    private int errorEventListSize;
    // Minimum list size that triggers a mail for low-severity lists; the medium and high
    // thresholds below work the same way, except that license high events use a fixed threshold of
    // 1.
    private long lowErrorThreshold;
    private long mediumErrorThreshold;
    private long highErrorThreshold;
    // Node name and server FQDN fill the second and third placeholders of every report message.
    private String nodeName;
    private String fqdnName;
    private MessageUtils messageUtils;
    // Start of the current collection window; resetLists moves it forward.
    private Calendar lastReset;

    // Twelve categories times three severities give 36 lists, each a synchronized wrapper created
    // in init, cleared by resetLists and drained by checkListAndSendMail.
    private List<ErrorEvent> apnsHighEvents;
    private List<ErrorEvent> apnsMediumEvents;
    private List<ErrorEvent> apnsLowEvents;
    private List<ErrorEvent> gcmHighEvents;
    private List<ErrorEvent> gcmMediumEvents;
    private List<ErrorEvent> gcmLowEvents;
    private List<ErrorEvent> jpaHighEvents;
    private List<ErrorEvent> jpaMediumEvents;
    private List<ErrorEvent> jpaLowEvents;
    private List<ErrorEvent> ldapHighEvents;
    private List<ErrorEvent> ldapMediumEvents;
    private List<ErrorEvent> ldapLowEvents;
    private List<ErrorEvent> mpnsHighEvents;
    private List<ErrorEvent> mpnsMediumEvents;
    private List<ErrorEvent> mpnsLowEvents;
    private List<ErrorEvent> otherHighEvents;
    private List<ErrorEvent> otherMediumEvents;
    private List<ErrorEvent> otherLowEvents;
    private List<ErrorEvent> vppHighEvents;
    private List<ErrorEvent> vppMediumEvents;
    private List<ErrorEvent> vppLowEvents;
    private List<ErrorEvent> wnsHighEvents;
    private List<ErrorEvent> wnsMediumEvents;
    private List<ErrorEvent> wnsLowEvents;
    private List<ErrorEvent> loginAdminuiHighEvents;
    private List<ErrorEvent> loginAdminuiMediumEvents;
    private List<ErrorEvent> loginAdminuiLowEvents;
    private List<ErrorEvent> loginSspHighEvents;
    private List<ErrorEvent> loginSspMediumEvents;
    private List<ErrorEvent> loginSspLowEvents;
    private List<ErrorEvent> complianceHighEvents;
    private List<ErrorEvent> complianceMediumEvents;
    private List<ErrorEvent> complianceLowEvents;
    private List<ErrorEvent> licenseHighEvents;
    private List<ErrorEvent> licenseMediumEvents;
    private List<ErrorEvent> licenseLowEvents;

    // Runs once after injection and before any event or timer callback, because every field used
    // elsewhere is set here.
    @PostConstruct
    public void init() {
        // Report texts are resolved in the configured exceptions locale, not in any user's locale.
        messageUtils = new MessageUtils(new Locale(config.getEmailExceptionsLocale()));
        try {
            // A MessagingException here is only logged, so startup continues and productLogo keeps
            // its null value.
            productLogo = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));
        } catch (MessagingException e) {
            LOGGER.error("could not load product logo for error mailer. New error mails will not have an image in the mimebody", e);
        }
        // The subject is fixed at startup; only the message body changes per mail.
        errorMailContent = new ErrorMailContent(messageUtils.getLocalizedMessage("mail_error_events_subject"));
        lastReset = new GregorianCalendar();

        // Configuration is read once, so changed limits take effect only when the bean is created
        // again.
        listResetInterval = config.getErrorMailerListResetInterval();
        errorEventListSize = config.getErrorMailerListSize().intValue();
        lowErrorThreshold = config.getErrorMailerLowThreshold();
        mediumErrorThreshold = config.getErrorMailerMediumThreshold();
        highErrorThreshold = config.getErrorMailerHighThreshold();
        // Capacity is preallocated to the cap, because a list never grows past errorEventListSize
        // through addEventToListBySeverity.
        apnsHighEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        apnsMediumEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        apnsLowEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        gcmHighEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        gcmMediumEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        gcmLowEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        jpaHighEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        jpaMediumEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        jpaLowEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        ldapHighEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        ldapMediumEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        ldapLowEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        mpnsHighEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        mpnsMediumEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        mpnsLowEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        otherHighEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        otherMediumEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        otherLowEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        vppHighEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        vppMediumEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        vppLowEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        wnsHighEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        wnsMediumEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        wnsLowEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        loginAdminuiHighEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        loginAdminuiMediumEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        loginAdminuiLowEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        loginSspHighEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        loginSspMediumEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        loginSspLowEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        complianceHighEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        complianceMediumEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        complianceLowEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        licenseHighEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        licenseMediumEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));
        licenseLowEvents = Collections.synchronizedList(new ArrayList<ErrorEvent>(errorEventListSize));

        // Read after the lists are built; both values are only used as message arguments.
        nodeName = config.getJbossNodeName();
        fqdnName = config.getCoreServerFqdn();
    }

    // Discards every collected event, whether or not it reached a threshold, and starts a new
    // window. For example, with a one-hour interval and a threshold of 5, three events in that
    // hour are dropped without a mail.
    private void resetLists() {
        apnsHighEvents.clear();
        apnsMediumEvents.clear();
        apnsLowEvents.clear();
        gcmHighEvents.clear();
        gcmMediumEvents.clear();
        gcmLowEvents.clear();
        jpaHighEvents.clear();
        jpaMediumEvents.clear();
        jpaLowEvents.clear();
        ldapHighEvents.clear();
        ldapMediumEvents.clear();
        ldapLowEvents.clear();
        mpnsHighEvents.clear();
        mpnsMediumEvents.clear();
        mpnsLowEvents.clear();
        otherHighEvents.clear();
        otherMediumEvents.clear();
        otherLowEvents.clear();
        vppHighEvents.clear();
        vppMediumEvents.clear();
        vppLowEvents.clear();
        wnsHighEvents.clear();
        wnsMediumEvents.clear();
        wnsLowEvents.clear();
        loginAdminuiHighEvents.clear();
        loginAdminuiMediumEvents.clear();
        loginAdminuiLowEvents.clear();
        loginSspHighEvents.clear();
        loginSspMediumEvents.clear();
        loginSspLowEvents.clear();
        complianceHighEvents.clear();
        complianceMediumEvents.clear();
        complianceLowEvents.clear();
        licenseHighEvents.clear();
        licenseMediumEvents.clear();
        licenseLowEvents.clear();

        // The new window starts when the reset happens, not at the scheduled minute boundary.
        lastReset = new GregorianCalendar();
    }

    // Maps a category to the prefix of its message key. The severity suffix is appended by the
    // caller. Every category that the scheduler passes has a prefix here.
    private String getMessageKeyByCategory(ErrorEvent.ErrorCategory errorCategory) {
        if (ErrorEvent.ErrorCategory.APNS.equals(errorCategory)) {
            return "mail_error_events_content_apns_";
        } else if (ErrorEvent.ErrorCategory.GCM.equals(errorCategory)) {
            return "mail_error_events_content_gcm_";
        } else if (ErrorEvent.ErrorCategory.JPA.equals(errorCategory)) {
            return "mail_error_events_content_jpa_";
        } else if (ErrorEvent.ErrorCategory.LDAP.equals(errorCategory)) {
            return "mail_error_events_content_ldap_";
        } else if (ErrorEvent.ErrorCategory.MPNS.equals(errorCategory)) {
            return "mail_error_events_content_mpns_";
        } else if (ErrorEvent.ErrorCategory.OTHER.equals(errorCategory)) {
            return "mail_error_events_content_other_";
        } else if (ErrorEvent.ErrorCategory.VPP.equals(errorCategory)) {
            return "mail_error_events_content_vpp_";
        } else if (ErrorEvent.ErrorCategory.WNS.equals(errorCategory)) {
            return "mail_error_events_content_wns_";
        } else if (ErrorEvent.ErrorCategory.LOGIN_ERROR_ADMINUI.equals(errorCategory)) {
            return "mail_error_events_content_login_adminui_";
        } else if (ErrorEvent.ErrorCategory.LOGIN_ERROR_SSP.equals(errorCategory)) {
            return "mail_error_events_content_login_ssp_";
        } else if (ErrorEvent.ErrorCategory.COMPLIANCE_CHECK.equals(errorCategory)) {
            return "mail_error_events_content_compliance_check_";
        } else if (ErrorEvent.ErrorCategory.LICENSE.equals(errorCategory)) {
            return "mail_error_events_content_license_";
        } else {
            // An empty prefix tells setMailContentBySeverityAndCategory to leave the current
            // message unchanged.
            return "";
        }
    }

    // Sets the body text of the shared errorMailContent before sendMail reads it.
    private void setMailContentBySeverityAndCategory(ErrorEvent.ErrorCategory errorCategory, ErrorEvent.Severity severity, int listSize) {
        String messageKey = getMessageKeyByCategory(errorCategory);
        if (!messageKey.isEmpty()) {
            // Builds the full key from the prefix and the severity name in lower case, e.g. LDAP
            // with HIGH gives "mail_error_events_content_ldap_high".
            messageKey += severity.name().toLowerCase();
            // Placeholders in order: the number of events drained, the node name and the server
            // FQDN.
            errorMailContent.setMessage(messageUtils.getLocalizedMessage(messageKey, new String[]{String.valueOf(listSize), nodeName, fqdnName}));
        }
    }

    // Sends at most one mail per list per call. A list with at least threshold entries is turned
    // into text, emptied and reported. For example, with threshold 3 and four entries, a mail is
    // sent that states 4 and lists all four events.
    private void checkListAndSendMail(List<ErrorEvent> list, long threshold, ErrorEvent.ErrorCategory errorCategory, ErrorEvent.Severity severity) {
        // The size is read without the lock, so a concurrent add may push it past the threshold
        // after the check; those events are still drained under the lock.
        if (list.size() >= threshold) {
            int listSize;
            StringBuilder strBuilder = new StringBuilder();
            //clear the list content and create the strings to prevent holding the lock for a longer time
            synchronized (list) {
                // Iterating a synchronized list requires holding its monitor, or concurrent adds
                // could make the iteration fail.
                for (ErrorEvent err : list) {
                    strBuilder.append(err);
                    strBuilder.append(System.lineSeparator());
                }
                // The count is taken under the same lock as the iteration, so it matches the text
                // exactly, even if events were added since the threshold check.
                listSize = list.size();
                list.clear();
            }
            // The message must be set before sendMail builds the content; swapping these two calls
            // would send the previous list's message.
            setMailContentBySeverityAndCategory(errorCategory, severity, listSize);
            sendMail(strBuilder.toString());
        }
    }

    // Non-persistent timer every minute, so missed runs are not replayed after a restart.
    @Schedule(hour = "*", minute = "*/1", persistent = false)
    public void checkIfMailsShouldBeSent() {
        // check if new error mails have to be send
        Calendar currentTime = new GregorianCalendar();
        // Lists are checked in a fixed order and each mail is sent synchronously, so one slow SMTP
        // call delays the checks after it.
        checkListAndSendMail(apnsHighEvents, highErrorThreshold, ErrorEvent.ErrorCategory.APNS, ErrorEvent.Severity.HIGH);
        checkListAndSendMail(apnsMediumEvents, mediumErrorThreshold, ErrorEvent.ErrorCategory.APNS, ErrorEvent.Severity.MEDIUM);
        checkListAndSendMail(apnsLowEvents, lowErrorThreshold, ErrorEvent.ErrorCategory.APNS, ErrorEvent.Severity.LOW);
        checkListAndSendMail(gcmHighEvents, highErrorThreshold, ErrorEvent.ErrorCategory.GCM, ErrorEvent.Severity.HIGH);
        checkListAndSendMail(gcmMediumEvents, mediumErrorThreshold, ErrorEvent.ErrorCategory.GCM, ErrorEvent.Severity.MEDIUM);
        checkListAndSendMail(gcmLowEvents, lowErrorThreshold, ErrorEvent.ErrorCategory.GCM, ErrorEvent.Severity.LOW);
        checkListAndSendMail(jpaHighEvents, highErrorThreshold, ErrorEvent.ErrorCategory.JPA, ErrorEvent.Severity.HIGH);
        checkListAndSendMail(jpaMediumEvents, mediumErrorThreshold, ErrorEvent.ErrorCategory.JPA, ErrorEvent.Severity.MEDIUM);
        checkListAndSendMail(jpaLowEvents, lowErrorThreshold, ErrorEvent.ErrorCategory.JPA, ErrorEvent.Severity.LOW);
        checkListAndSendMail(ldapHighEvents, highErrorThreshold, ErrorEvent.ErrorCategory.LDAP, ErrorEvent.Severity.HIGH);
        checkListAndSendMail(ldapMediumEvents, mediumErrorThreshold, ErrorEvent.ErrorCategory.LDAP, ErrorEvent.Severity.MEDIUM);
        checkListAndSendMail(ldapLowEvents, lowErrorThreshold, ErrorEvent.ErrorCategory.LDAP, ErrorEvent.Severity.LOW);
        checkListAndSendMail(mpnsHighEvents, highErrorThreshold, ErrorEvent.ErrorCategory.MPNS, ErrorEvent.Severity.HIGH);
        checkListAndSendMail(mpnsMediumEvents, mediumErrorThreshold, ErrorEvent.ErrorCategory.MPNS, ErrorEvent.Severity.MEDIUM);
        checkListAndSendMail(mpnsLowEvents, lowErrorThreshold, ErrorEvent.ErrorCategory.MPNS, ErrorEvent.Severity.LOW);
        checkListAndSendMail(otherHighEvents, highErrorThreshold, ErrorEvent.ErrorCategory.OTHER, ErrorEvent.Severity.HIGH);
        checkListAndSendMail(otherMediumEvents, mediumErrorThreshold, ErrorEvent.ErrorCategory.OTHER, ErrorEvent.Severity.MEDIUM);
        checkListAndSendMail(otherLowEvents, lowErrorThreshold, ErrorEvent.ErrorCategory.OTHER, ErrorEvent.Severity.LOW);
        checkListAndSendMail(vppHighEvents, highErrorThreshold, ErrorEvent.ErrorCategory.VPP, ErrorEvent.Severity.HIGH);
        checkListAndSendMail(vppMediumEvents, mediumErrorThreshold, ErrorEvent.ErrorCategory.VPP, ErrorEvent.Severity.MEDIUM);
        checkListAndSendMail(vppLowEvents, lowErrorThreshold, ErrorEvent.ErrorCategory.VPP, ErrorEvent.Severity.LOW);
        checkListAndSendMail(wnsHighEvents, highErrorThreshold, ErrorEvent.ErrorCategory.WNS, ErrorEvent.Severity.HIGH);
        checkListAndSendMail(wnsMediumEvents, mediumErrorThreshold, ErrorEvent.ErrorCategory.WNS, ErrorEvent.Severity.MEDIUM);
        checkListAndSendMail(wnsLowEvents, lowErrorThreshold, ErrorEvent.ErrorCategory.WNS, ErrorEvent.Severity.LOW);
        checkListAndSendMail(loginAdminuiHighEvents, highErrorThreshold, ErrorEvent.ErrorCategory.LOGIN_ERROR_ADMINUI, ErrorEvent.Severity.HIGH);
        checkListAndSendMail(loginAdminuiMediumEvents, mediumErrorThreshold, ErrorEvent.ErrorCategory.LOGIN_ERROR_ADMINUI, ErrorEvent.Severity.MEDIUM);
        checkListAndSendMail(loginAdminuiLowEvents, lowErrorThreshold, ErrorEvent.ErrorCategory.LOGIN_ERROR_ADMINUI, ErrorEvent.Severity.LOW);
        checkListAndSendMail(loginSspHighEvents, highErrorThreshold, ErrorEvent.ErrorCategory.LOGIN_ERROR_SSP, ErrorEvent.Severity.HIGH);
        checkListAndSendMail(loginSspMediumEvents, mediumErrorThreshold, ErrorEvent.ErrorCategory.LOGIN_ERROR_SSP, ErrorEvent.Severity.MEDIUM);
        checkListAndSendMail(loginSspLowEvents, lowErrorThreshold, ErrorEvent.ErrorCategory.LOGIN_ERROR_SSP, ErrorEvent.Severity.LOW);
        checkListAndSendMail(complianceHighEvents, highErrorThreshold, ErrorEvent.ErrorCategory.COMPLIANCE_CHECK, ErrorEvent.Severity.HIGH);
        checkListAndSendMail(complianceMediumEvents, mediumErrorThreshold, ErrorEvent.ErrorCategory.COMPLIANCE_CHECK, ErrorEvent.Severity.MEDIUM);
        checkListAndSendMail(complianceLowEvents, lowErrorThreshold, ErrorEvent.ErrorCategory.COMPLIANCE_CHECK, ErrorEvent.Severity.LOW);
        // License high events use a fixed threshold of 1, so a single such event is reported
        // within the next minute, whatever the configured high threshold.
        checkListAndSendMail(licenseHighEvents, 1, ErrorEvent.ErrorCategory.LICENSE, ErrorEvent.Severity.HIGH);
        checkListAndSendMail(licenseMediumEvents, mediumErrorThreshold, ErrorEvent.ErrorCategory.LICENSE, ErrorEvent.Severity.MEDIUM);
        checkListAndSendMail(licenseLowEvents, lowErrorThreshold, ErrorEvent.ErrorCategory.LICENSE, ErrorEvent.Severity.LOW);

        //check if list has to be reset, check last to prevent missing some error events
        if (currentTime.getTimeInMillis() - lastReset.getTimeInMillis() >= listResetInterval) {
            // Because the reset follows the checks, lists that reached their threshold are mailed
            // before anything is discarded. currentTime is taken before the checks, so time spent
            // sending mails does not count toward the interval.
            resetLists();
        }
    }

    // Routes one event into one of the three given lists by its severity, unless the target list
    // already holds errorEventListSize entries, in which case the event is silently dropped.
    private void addEventToListBySeverity(ErrorEvent errorEvent, List<ErrorEvent> highs, List<ErrorEvent> mediums, List<ErrorEvent> lows) {
        // VPP events of low severity are ignored entirely, so vppLowEvents stays empty.
        if (ErrorEvent.ErrorCategory.VPP.equals(errorEvent.getErrorCategory()) && ErrorEvent.Severity.LOW.equals(errorEvent.getSeverity())) {
            return;
        } else if (ErrorEvent.Severity.HIGH.equals(errorEvent.getSeverity()) && highs.size() < errorEventListSize) {
            highs.add(errorEvent);
            LOGGER.debug(highs.size() + " error events in event list with high severity for " + errorEvent.getErrorCategory());
        } else if (ErrorEvent.Severity.MEDIUM.equals(errorEvent.getSeverity()) && mediums.size() < errorEventListSize) {
            mediums.add(errorEvent);
            LOGGER.debug(mediums.size() + " error events in event list with medium severity for " + errorEvent.getErrorCategory());
        } else if (!ErrorEvent.Severity.HIGH.equals(errorEvent.getSeverity()) && !ErrorEvent.Severity.MEDIUM.equals(errorEvent.getSeverity()) && lows.size() < errorEventListSize) {
            lows.add(errorEvent);
            LOGGER.debug(lows.size() + " error events in event list with low severity for " + errorEvent.getErrorCategory());
        }
    }

    // Called for each fired ErrorEvent, possibly on several threads at once. It only queues the
    // event; mailing happens later on the timer.
    @Override
    public void handleErrorEvent(@Observes ErrorEvent errorEvent) {
        // A missing category is treated like OTHER, so such events are still counted.
        if (errorEvent.getErrorCategory() == null || ErrorEvent.ErrorCategory.OTHER.equals(errorEvent.getErrorCategory())) {
            addEventToListBySeverity(errorEvent, otherHighEvents, otherMediumEvents, otherLowEvents);
        } else if (ErrorEvent.ErrorCategory.APNS.equals(errorEvent.getErrorCategory())) {
            addEventToListBySeverity(errorEvent, apnsHighEvents, apnsMediumEvents, apnsLowEvents);
        } else if (ErrorEvent.ErrorCategory.GCM.equals(errorEvent.getErrorCategory())) {
            addEventToListBySeverity(errorEvent, gcmHighEvents, gcmMediumEvents, gcmLowEvents);
        } else if (ErrorEvent.ErrorCategory.JPA.equals(errorEvent.getErrorCategory())) {
            addEventToListBySeverity(errorEvent, jpaHighEvents, jpaMediumEvents, jpaLowEvents);
        } else if (ErrorEvent.ErrorCategory.LDAP.equals(errorEvent.getErrorCategory())) {
            addEventToListBySeverity(errorEvent, ldapHighEvents, ldapMediumEvents, ldapLowEvents);
        } else if (ErrorEvent.ErrorCategory.MPNS.equals(errorEvent.getErrorCategory())) {
            addEventToListBySeverity(errorEvent, mpnsHighEvents, mpnsMediumEvents, mpnsLowEvents);
        } else if (ErrorEvent.ErrorCategory.VPP.equals(errorEvent.getErrorCategory())) {
            addEventToListBySeverity(errorEvent, vppHighEvents, vppMediumEvents, vppLowEvents);
        } else if (ErrorEvent.ErrorCategory.WNS.equals(errorEvent.getErrorCategory())) {
            addEventToListBySeverity(errorEvent, wnsHighEvents, wnsMediumEvents, wnsLowEvents);
        } else if (ErrorEvent.ErrorCategory.LOGIN_ERROR_ADMINUI.equals(errorEvent.getErrorCategory())) {
            addEventToListBySeverity(errorEvent, loginAdminuiHighEvents, loginAdminuiMediumEvents, loginAdminuiLowEvents);
        } else if (ErrorEvent.ErrorCategory.LOGIN_ERROR_SSP.equals(errorEvent.getErrorCategory())) {
            addEventToListBySeverity(errorEvent, loginSspHighEvents, loginSspMediumEvents, loginSspLowEvents);
        } else if (ErrorEvent.ErrorCategory.COMPLIANCE_CHECK.equals(errorEvent.getErrorCategory())) {
            addEventToListBySeverity(errorEvent, complianceHighEvents, complianceMediumEvents, complianceLowEvents);
        } else if (ErrorEvent.ErrorCategory.LICENSE.equals(errorEvent.getErrorCategory())) {
            // A category not matched by any branch is neither stored nor reported.
            addEventToListBySeverity(errorEvent, licenseHighEvents, licenseMediumEvents, licenseLowEvents);
        }
    }

    // Mails the current errorMailContent with the logo and the event text as extra MIME parts.
    // When error mails are disabled in config, nothing is sent, and the events are lost because
    // the list was already cleared.
    private void sendMail(String appendix) {
        if (config.getCoreSmtpErrorMailsActive()) {
            try {
                // A new Mailer is built per mail, so SMTP settings are read from config at the
                // time of sending.
                Mailer mailer = new Mailer(config.getCoreSmtpHost(),
                        config.getCoreSmtpPort(),
                        config.getCoreSmtpUsername(),
                        config.getCoreSmtpPassword(),
                        config.getCoreSmtpOriginator(),
                        config.getCoreSmtpPersonalName());
                // Recipients come from config on each send. The appendix string holds one line per
                // event, as built in checkListAndSendMail.
                mailer.sendHtmlMail(errorMailContent.buildEmailSubject(),
                        errorMailContent.buildEmailContent(),
                        config.getEmailExceptionsRecipients(),
                        new MimeBodyPart[]{productLogo, MailerUtils.getStringAsMimeBodyPart(appendix)});
            } catch (MailerException | MessagingException e) {
                // A failure is only logged; the events were already removed from their list, so
                // they are not retried.
                LOGGER.error("could not send error event report mail: ", e);
            }
        }
    }
}
