/*
 * A view-scoped JSF backing bean that loads a customer's email settings from customer properties,
 * lets the page edit them, and writes them back. These settings are the sender personal name, the
 * default language, and the event-mail recipients, send times and severity. Recipients and the
 * timetable are stored as semicolon-separated strings: init splits them into editable lists, and
 * onSaveEmailSettings joins them again. Send times reach the list one at a time through the
 * intermediate emailEventMailTime field and onAddEventMailTime. Saving checks rights, rejects a
 * schedule without recipients or recipients without a schedule, validates recipients, and persists
 * everything in one customerProvider.save callback. Address suggestions from the user service and
 * the tc.email property feed complete() for autocomplete.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.general;

import com.google.common.base.Splitter;
import com.dalvavio.mobilecontrol.server.adminui.settings.AbstractSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.adminui.validators.EmailValidator;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.mdmuser.MdmUserService;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.jboss.logging.Logger;

/**
 * Backbean for email configuration settings.
 */
@ViewScoped
@Named("emailConfigurationSettingsBean")
public class EmailConfigurationSettingsBean extends AbstractSettingsBean implements Serializable {

    private static final long serialVersionUID = -8613534920565726309L;

    private static final Logger LOGGER = Logger.getLogger(EmailConfigurationSettingsBean.class);

    /**
     * Shared by the recipient and timetable properties: "a; b;;" splits to ["a", "b"]. Pieces are
     * trimmed and empty ones are dropped, so the trailing ";" that the save writes after each time
     * is harmless on reload.
     */
    public static final Splitter EMAIL_EVENT_SETTING_SPLITTER = Splitter.on(";").trimResults().omitEmptyStrings();

    /**
     * Used both to parse stored times and to format them on save, so only hour and minute survive
     * a round trip.
     */
    private static final String EMAIL_TIME_FORMAT = "HH:mm";

    @Inject
    private MdmSystemConfiguration mdmSystemConfig;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private MdmUserService mdmUserService;

    // E-Mail
    private String emailSettingsPersonalName;

    private String emailSettingsDefaultLanguage;

    // E-Mail eventmail
    private String emailSettingsEventSeverity;

    /**
     * Held in a fresh ArrayList, so the page and complete() can add and remove entries even when
     * it came from the splitter.
     */
    private List<String> emailEventMailRecipients;

    /** watch out ! intermediate field to get valid times */
    private Date emailEventMailTime;

    /**
     * Only hour and minute of each Date are meaningful; the date part is ignored both when
     * comparing and when saving.
     */
    private List<Date> emailEventMailTimes;

    /**
     * Adress pool, which can be used for quick autocomplete.
     */
    private List<String> emailEventMailAddressSuggestions;

    private List<SelectItem> emailSettingsEventSeverityItems;

    private List<SelectItem> emailSettingsDefaultLanguagesItems;

    @Override
    @PostConstruct
    public void init() {
        super.init();
        // Falls back to "en" when the customer has no default language stored.
        emailSettingsDefaultLanguage = customerProvider.getPropertyValueOrDefault("email.default.language", "en");
        emailSettingsPersonalName = customerProvider.getPropertyValue("email.personalName");

        initRecipients();
        initEventSeverity();
        initEmailSendTimes();
        initEmailAdressSuggestions();

        emailSettingsDefaultLanguagesItems = Utilities.generateEmailConfigurationLanguageSelectItems();
        emailSettingsEventSeverityItems = Utilities.generateEmailConfigurationEventSeveritySelectItems();
    }

    /** load the address pool */
    private void initEmailAdressSuggestions() {
        try {
            // tc.email is appended only when it is non-blank and not already listed, and the whole
            // pool is then sorted alphabetically, which gives complete() its order.
            emailEventMailAddressSuggestions = mdmUserService.listDistinctEmailSuggestions();
            String tmpMail = customerProvider.getPropertyValue("tc.email");
            // add tc.email as well to the list
            if (StringUtils.isNotBlank(tmpMail) && !emailEventMailAddressSuggestions.contains(tmpMail)) {
                emailEventMailAddressSuggestions.add(customerProvider.getPropertyValue("tc.email"));
            }
            Collections.sort(emailEventMailAddressSuggestions);
        } catch (PersistenceOperationException e) {
            LOGGER.error("could not load mdmUser List for " + sessionInformation.getLoggedInUserName()
                + " - database error");
            LOGGER.debug(e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            // On a database failure an error is logged and shown, and an empty pool replaces the
            // result so that complete() can still iterate.
            emailEventMailAddressSuggestions = new ArrayList<>();
        }
    }

    private void initEmailSendTimes() {
        emailEventMailTimes = new ArrayList<>();
        // A stored value such as "08:00;17:30;" yields two Dates. A piece that fails HH:mm parsing
        // is logged and skipped, so the remaining times still load.
        String tmpTimes = customerProvider.getPropertyValue("email.eventHistory.adminmail.timetable");
        if (StringUtils.isNotBlank(tmpTimes)) {
            for (String string : EMAIL_EVENT_SETTING_SPLITTER.splitToList(tmpTimes)) {
                try {
                    emailEventMailTimes.add(DateUtils.parseDate(string, EMAIL_TIME_FORMAT));
                } catch (ParseException e) {
                    LOGGER.error("could not parse \"" + string + "\" to date for compliance email timetable");
                    LOGGER.debug(e);
                }
            }
        }
    }

    private void initEventSeverity() {
        String tmpSeverity = customerProvider.getPropertyValue("email.eventHistory.adminmail.severity");
        // Unlike recipients and timetable, a whitespace-only value is kept as the severity; only
        // null or "" fall back to "HIGH_MEDIUM".
        if (StringUtils.isNotEmpty(tmpSeverity)) {
            emailSettingsEventSeverity = tmpSeverity;
        } else {
            emailSettingsEventSeverity = "HIGH_MEDIUM";
        }
    }

    private void initRecipients() {
        String tmpRecipients = customerProvider.getPropertyValue("email.eventHistory.adminmail.recipients");
        if (StringUtils.isNotBlank(tmpRecipients)) {
            // Recipients keep the stored order and are not checked for duplicates here.
            emailEventMailRecipients = new ArrayList<>(EMAIL_EVENT_SETTING_SPLITTER.splitToList(tmpRecipients));
        } else {
            emailEventMailRecipients = new ArrayList<>();
        }
    }

    /**
     * With no time entered, a required-field error is attached to the date input. Otherwise the
     * time is appended in insertion order unless a stored time has the same hour and minute. The
     * input field is not cleared afterwards.
     */
    public void onAddEventMailTime() {
        if (emailEventMailTime == null) {
            Utilities.addErrorToComponent("generalSettingsForm:generalTabView:date",
                "javax.faces.component.UIInput.REQUIRED", FacesMessage.SEVERITY_ERROR);
            return;
        }
        // by design multiple times in one minute are not stored
        // otherwise we need to save the seconds as well (so 15:55:00 and
        // 15:55:44 would be two different times
        // but both are marked as 15:55 and this would be a pain to deal with.
        // so here we only compare the hours and the minutes
        Calendar calendarTimeToSave = Calendar.getInstance();
        // One Calendar instance is reused for every stored time in the loop.
        Calendar calendarTimeToCompare = Calendar.getInstance();
        boolean addToList = true;
        calendarTimeToSave.setTime(emailEventMailTime);
        for (Date dateToCompare : emailEventMailTimes) {
            calendarTimeToCompare.setTime(dateToCompare);
            if (calendarTimeToCompare.get(Calendar.HOUR_OF_DAY) == calendarTimeToSave.get(Calendar.HOUR_OF_DAY)
                && calendarTimeToCompare.get(Calendar.MINUTE) == calendarTimeToSave.get(Calendar.MINUTE)) {
                addToList = false;
                break;
            }
        }
        if (addToList) {
            emailEventMailTimes.add(emailEventMailTime);
        }
    }

    /**
     * Check user rights for updating the admin mail settings
     * 
     * @param methodCallByUi
     * @return true if the current logged-in user has sufficient rights to update the admin mail settings panel.
     */
    public boolean checkUpdateEventHistoryEmailSettings(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights(
            "EVENTHISTORY_EMAIL_SETTINGS_UPDATE", methodCallByUi);
    }

    /**
     * Checks user right for viewing the compliance email configuration
     * 
     * @return always true, the compliance email configuration content is visible to everyone
     */
    public boolean checkShowEventHistoryEmailSettings() {
        return true;
    }

    /** check if this contains valid recipient list */
    public boolean onSaveEventMailSettings() {
        LOGGER.debug("onSaveAdminMailSettings()");

        // A user without the event-mail right gets true here. The general save then still
        // proceeds, while mayUpdateEventMail keeps the event-mail properties untouched.
        if (!checkUpdateEventHistoryEmailSettings(false)) {
            return true;
        }

        // A null builder means validate only; no recipient string is built.
        return EmailValidator.buildRecipientsAndValidate(null, emailEventMailRecipients, LOGGER);
    }

    public boolean checkUpdateEmailTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("UPDATE_EMAILHREF_SETTINGS", methodCallByUi);
    }

    public boolean checkShowEmailTab() {
        return true;
    }

    public void onSaveEmailSettings() {
        LOGGER.debug("onSaveEmailSettings()");

        if (!checkUpdateEmailTab(false)) {
            return;
        }

        // The locale is written before the checks below, so it is stored even if the rest of the
        // save stops with an error.
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            mdmSystemConfig.setConfiguration("config.core.EmailExceptionsLocale", emailSettingsDefaultLanguage,
                sessionInformation.getLoggedInUserName());
        }

        // make sure the required combination of emails and send times exist
        if (getEventMailTimes() != null && getEventMailTimes().size() == 0 && getEventMailRecipients() != null
            && getEventMailRecipients().size() > 0) {
            // Times empty but recipients present: the error is attached to the date input and
            // nothing else is saved.
            Utilities.addErrorToComponent("generalSettingsForm:generalTabView:date",
                "user_settings_email_configuration_event_email_schedule_required", FacesMessage.SEVERITY_ERROR);
            return;
        }
        // The converse case, times present with no recipients, marks the recipients input and
        // aborts.
        if (getEventMailTimes() != null && getEventMailTimes().size() > 0 && (getEventMailRecipients() == null || getEventMailRecipients().size() == 0)) {
            Utilities.addErrorToComponent("generalSettingsForm:generalTabView:eventMailRecipients",
                "user_settings_email_configuration_event_recipients_required", FacesMessage.SEVERITY_ERROR);
            return;
        }
        // Each time is formatted and followed by ";", for example [08:00, 17:30] gives
        // "08:00;17:30;"; an empty list gives "".
        StringBuilder sb = new StringBuilder();
        if (emailEventMailTimes != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(EMAIL_TIME_FORMAT);
            for (Date time : emailEventMailTimes) {
                sb.append(sdf.format(time));
                sb.append(";");
            }
        }
        String emailEventTimesProp = sb.toString();

        // The right is evaluated once, outside the callback, and captured by the lambda below.
        boolean mayUpdateEventMail = checkUpdateEventHistoryEmailSettings(false);
        // Outside cloud mode, failing recipient validation skips the whole save, including
        // personal name and language. In cloud mode that check is skipped.
        if (isRunningInCloudMode() || onSaveEventMailSettings()) {
            customerProvider.save(customer -> {
                customer.setProperty("email.personalName", emailSettingsPersonalName);
                customer.setProperty("email.default.language", emailSettingsDefaultLanguage);

                if (mayUpdateEventMail) {
                    StringBuilder sbRecipients = new StringBuilder();

                    // This second call is used to fill sbRecipients with the joined recipient
                    // string.
                    EmailValidator.buildRecipientsAndValidate(sbRecipients, emailEventMailRecipients, LOGGER);

                    customer.setProperty("email.eventHistory.adminmail.recipients", sbRecipients.toString());
                    customer.setProperty("email.eventHistory.adminmail.timetable", emailEventTimesProp);
                    customer.setProperty("email.eventHistory.adminmail.severity", emailSettingsEventSeverity);
                }
            });
        }
    }

    /**
     * Autocompletion for emails taken from the address suggestions for the mailing function. The query itself is
     * offered as well unless it is already a recipient.
     * 
     * @param query
     * @return completion list
     */
    public List<String> complete(final String query) {
        List<String> results = new ArrayList<>();
        // check policy to disable politely
        // you cannot add wrong emails anymore
        int discarded = Utilities.countStrictPolicyDiscarded(query);
        if (discarded > 0) {
            return results;
        }
        // Created lazily so the contains checks below can run before any recipient exists.
        if (emailEventMailRecipients == null) {
            emailEventMailRecipients = new ArrayList<>();
        }
        // The raw query is offered first, letting a new address be added, unless it is already a
        // recipient.
        if (!emailEventMailRecipients.contains(query)) {
            results.add(query);
        }
        for (String mail : emailEventMailAddressSuggestions) {
            // Case-insensitive substring match: query "Smi" matches any suggestion containing
            // "smi". Entries already offered or already recipients are skipped.
            if (mail.toLowerCase().contains(query.toLowerCase()) && !results.contains(mail)
                && !emailEventMailRecipients.contains(mail)) {
                results.add(mail);
            }
        }
        return results;
    }

    // bean properties

    public String getEmailSettingsDefaultLanguage() {
        return emailSettingsDefaultLanguage;
    }

    public void setEmailSettingsDefaultLanguage(final String emailSettingsDefaultLanguage) {
        this.emailSettingsDefaultLanguage = emailSettingsDefaultLanguage;
    }

    public List<SelectItem> getEmailSettingsDefaultLanguagesItems() {
        return emailSettingsDefaultLanguagesItems;
    }

    public String getEmailSettingsPersonalName() {
        return emailSettingsPersonalName;
    }

    public void setEmailSettingsPersonalName(final String emailSettingsPersonalName) {
        this.emailSettingsPersonalName = emailSettingsPersonalName;
    }

    public List<String> getEventMailRecipients() {
        return emailEventMailRecipients;
    }

    public void setEventMailRecipients(final List<String> eventMailRecipients) {
        emailEventMailRecipients = eventMailRecipients;
    }

    /**
     * The single time bound to the input, consumed by onAddEventMailTime.
     */
    public Date getEventMailTime() {
        return emailEventMailTime;
    }

    public void setEventMailTime(final Date eventMailTime) {
        emailEventMailTime = eventMailTime;
    }

    public List<Date> getEventMailTimes() {
        return emailEventMailTimes;
    }

    public void setEventMailTimes(final List<Date> eventMailTimes) {
        emailEventMailTimes = eventMailTimes;
    }

    public List<String> getEventMailAddressSuggestions() {
        return emailEventMailAddressSuggestions;
    }

    public void setEventMailAddressSuggestions(final List<String> eventMailAddressSuggestions) {
        emailEventMailAddressSuggestions = eventMailAddressSuggestions;
    }

    public List<SelectItem> getEmailSettingsEventSeverityItems() {
        return emailSettingsEventSeverityItems;
    }

    public String getEmailSettingsEventSeverity() {
        return emailSettingsEventSeverity;
    }

    public void setEmailSettingsEventSeverity(final String emailSettingsEventSeverity) {
        this.emailSettingsEventSeverity = emailSettingsEventSeverity;
    }

    /**
     * Assigns the same field as setEventMailRecipients.
     */
    public void setEmailEventMailRecipients(List<String> emailEventMailAddresses) {
        this.emailEventMailRecipients = emailEventMailAddresses;
    }

    /**
     * Assigns the same field as setEventMailAddressSuggestions.
     */
    public void setEmailEventMailAddressSuggestions(List<String> emailEventMailAddressSuggestions) {
        this.emailEventMailAddressSuggestions = emailEventMailAddressSuggestions;
    }
}
