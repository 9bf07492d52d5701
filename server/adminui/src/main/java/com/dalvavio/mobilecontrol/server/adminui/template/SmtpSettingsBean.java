package com.dalvavio.mobilecontrol.server.adminui.template;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserService;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.validator.ValidatorException;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;

/**
 * View-scoped, so it is Serializable. It is also the MailPropertiesProvider for its own mailer
 * factory.
 */
@Named
@ViewScoped
public class SmtpSettingsBean implements Mailer.MailPropertiesProvider, Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = -254168920588951316L;

    @Inject
    private Logger logger;

    /**
     * The smtp host
     */
    private String smtpHost;

    /**
     * The smtp user
     */
    private String smtpUser;

    /**
     * The smtp password
     */
    private String smtpPassword;

    /**
     * The smtp NOT authentication originator
     */
    private String smtpEmailOriginator;

    /**
     * The smtp error mails are enabled
     */
    private boolean smtpErrorMailsActive;

    /**
     * The smtp NOT authentication personalName
     */
    private String smtpPersonalName;

    private List<String> smtpEmailRecipients;

    private SelectItem[] smtpConnectionTypes;

    private Integer smtpPort;

    private List<String> adminMailAddressSuggestions;

    private Mailer.MailerFactory mailerFactory;

    @Inject
    private MdmUserService mdmUserService;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    private Customer customer;

    /**
     * Init method called after dependency injection.
     */
    @PostConstruct
    public void init() {
        // The bean passes itself to the factory, so test mails go out with the values held in this
        // bean.
        setMailerFactory(new Mailer.MailerFactory(this));

        // The option values are SMTP port numbers. 25 is also the default port used in
        // refreshSmtp.
        smtpConnectionTypes = new SelectItem[3];
        smtpConnectionTypes[0] = new SelectItem(25, Utilities.getLocalizedMessage("user_settings_smtp_connectionTypePlain"));
        smtpConnectionTypes[1] = new SelectItem(465, Utilities.getLocalizedMessage("user_settings_smtp_connectionTypeSsl"));
        smtpConnectionTypes[2] = new SelectItem(587, Utilities.getLocalizedMessage("user_settings_smtp_connectionTypeTls"));
    }

    @PreDestroy
    public void destroy() {
        // Releases the injected user service when the view ends.
        mdmUserService.destroy();
    }

    /**
     * Refresh the smtp settings
     */
    public void refreshSmtp() {
        logger.debug("refreshSmtp()");

        // Rebuilt on each refresh so suggestions do not pile up across calls.
        adminMailAddressSuggestions = new ArrayList<String>();

        List<MdmUser> mdmUserList;
        try {
            mdmUserList = mdmUserService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load userList for customer with id " + sessionInformation.getCustomerId()
                    + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    javax.faces.application.FacesMessage.SEVERITY_ERROR);
            // set empty list in order not to fail in loop below
            mdmUserList = new ArrayList<MdmUser>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load userList for customer with id " + sessionInformation.getCustomerId()
                    + " - concurrency issue", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    javax.faces.application.FacesMessage.SEVERITY_ERROR);
            // set empty list in order not to fail in loop below
            mdmUserList = new ArrayList<MdmUser>();
        }

        // Duplicate addresses are skipped, so each suggestion appears once.
        for (MdmUser mdmUser : mdmUserList) {
            if (!adminMailAddressSuggestions.contains(mdmUser.getEmail())) {
                adminMailAddressSuggestions.add(mdmUser.getEmail());
            }
        }

        // setCustomer must be called before refreshSmtp, or this line throws NullPointerException.
        String tmpMail = customer.getPropertyValue("tc.email");

        if (tmpMail != null) {
            if (!adminMailAddressSuggestions.contains(tmpMail)) {
                adminMailAddressSuggestions.add(tmpMail);
            }
        }

        // Natural String order, which is case-sensitive.
        Collections.sort(adminMailAddressSuggestions);

        smtpHost = mdmSystemConfiguration.getCoreSmtpHost();
        // A missing stored port falls back to 25.
        smtpPort = mdmSystemConfiguration.getCoreSmtpPort() == null ? Integer.valueOf(25) : mdmSystemConfiguration
                .getCoreSmtpPort();
        smtpUser = mdmSystemConfiguration.getCoreSmtpUsername();
        smtpEmailOriginator = mdmSystemConfiguration.getCoreSmtpOriginator();
        smtpPersonalName = mdmSystemConfiguration.getCoreSmtpPersonalName();
        // getEmailExceptionsRecipients must not return null, because length is read below.
        String[] recipients = mdmSystemConfiguration.getEmailExceptionsRecipients();
        smtpEmailRecipients = new ArrayList<String>();
        smtpErrorMailsActive = mdmSystemConfiguration.getCoreSmtpErrorMailsActive();
        smtpPassword = mdmSystemConfiguration.getCoreSmtpPassword();

        // Arrays.asList gives a fixed-size list; when the config holds no recipients, the empty
        // ArrayList from above is kept.
        if (recipients.length > 0) {
            smtpEmailRecipients = Arrays.asList(recipients);
        }
    }

    /**
     * Save the smtp settings to the system
     *
     * @return true if the settings were saved
     */
    public boolean onSaveSmtpSettings() {
        logger.debug("onSaveSmtpSettings()");

        // Without the right, nothing is written and false is returned.
        if (!checkEditSmtpTab(false)) {
            return false;
        }

        try {
            mdmSystemConfiguration.setConfiguration("config.core.SmtpHost", smtpHost, sessionInformation
                    .getUserName());
            // smtpPort must be non-null here.
            mdmSystemConfiguration.setConfiguration("config.core.SmtpPort", smtpPort.toString(), sessionInformation
                    .getUserName());

            // A blank user clears the stored user and password, and the field too, so no password
            // outlives its user.
            if (StringUtils.isBlank(smtpUser)) {
                // if no user is entered - store empty user AND empty password
                mdmSystemConfiguration.setConfiguration("config.core.SmtpUsername", "", sessionInformation
                        .getUserName());
                mdmSystemConfiguration.setConfiguration("config.core.SmtpPassword", "", sessionInformation
                        .getUserName());
                smtpPassword = "";
            } else {
                // User given but password blank: the stored user and password are left as they
                // are. The field gets the stored password only if the user matches the stored one.
                // A new user entered with a blank password is therefore not saved.
                if (StringUtils.isNotBlank(smtpUser) && StringUtils.isBlank(smtpPassword)) {
                    // if user is entered but the password field is empty touch NOT
                    // the stored settings and reuse the stored password for the same user
                    if (smtpUser.equals(mdmSystemConfiguration.getCoreSmtpUsername())) {
                        smtpPassword = mdmSystemConfiguration.getCoreSmtpPassword();
                    }
                } else {
                    // if both user AND password are entered store both
                    mdmSystemConfiguration.setConfiguration("config.core.SmtpUsername", smtpUser, sessionInformation
                            .getUserName());
                    mdmSystemConfiguration.setConfiguration("config.core.SmtpPassword", smtpPassword, sessionInformation
                            .getUserName());
                }
            }

            mdmSystemConfiguration.setConfiguration("config.core.SmtpOriginator", smtpEmailOriginator,
                    sessionInformation
                            .getUserName());
            // The flag is stored in the string form BooleanParser produces.
            mdmSystemConfiguration.setConfiguration("config.core.SmtpErrorMailsActive", BooleanParser
                    .parseStringNumber(smtpErrorMailsActive), sessionInformation.getUserName());
            mdmSystemConfiguration.setConfiguration("config.core.SmtpPersonalName", smtpPersonalName, sessionInformation
                    .getUserName());

            // set email recipients
            StringBuilder sb = new StringBuilder();
            for (String recipient : smtpEmailRecipients) {
                sb.append(recipient);
                sb.append(";");
            }
            // remove trailing ";"
            sb.setLength(sb.length() - 1);

            mdmSystemConfiguration.setConfiguration("config.core.EmailExceptionsRecipients", sb.toString(),
                    sessionInformation.getUserName());

            // Reached only after every key has been written.
            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
                    javax.faces.application.FacesMessage.SEVERITY_INFO);
            return true;
        } catch (PersistenceOperationException poe) {
            logger.error("could not save smtp settings", poe);

            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    javax.faces.application.FacesMessage.SEVERITY_ERROR);
            return false;
        } catch (NonUniqueException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    javax.faces.application.FacesMessage.SEVERITY_ERROR);
            logger.error("settings already exist", e);
            return false;
        } catch (ConcurrentModificationException e) {
            logger.error("could not save smtp settings - concurrency issue", e);

            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    javax.faces.application.FacesMessage.SEVERITY_ERROR);
            return false;
        }
    }

    /**
     * Auto complete logic
     *
     * @param query the entered text
     * @return the suggested mail addresses
     */
    public List<String> complete(String query) {
        logger.debug("complete()");

        List<String> results = new ArrayList<String>();
        // The typed text is offered first unless it is already a recipient. The null check covers
        // recipients never set.
        if (smtpEmailRecipients == null || !smtpEmailRecipients.contains(query)) {
            results.add(query); // first suggestion is entered text
        }

        for (String mail : adminMailAddressSuggestions) {
            // Case-insensitive substring match. Addresses already listed or already recipients are
            // left out. refreshSmtp must have run first, so that the suggestions list exists.
            if (mail.toLowerCase().contains(query.toLowerCase())
                    && !results.contains(mail)
                    && (smtpEmailRecipients == null || !smtpEmailRecipients.contains(mail))) {
                results.add(mail);
            }
        }

        return results;
    }

    /**
     * Check the smtp settings by sending a test email to all entered recipients
     */
    public void onCheckSmtpSettings() {
        logger.debug("onCheckSmtpSettings()");

        boolean setPwBackToEmpty = false;

        // code block below works like onSaveSmtpSettings() but without
        // persisting the settings of course
        if (!checkEditSmtpTab(false)) {
            return;
        }

        // The stored password is used for the test only if host and user both equal the stored
        // ones and the field is blank. It is set back to blank afterwards so the field looks as it
        // did.
        if (mdmSystemConfiguration.getCoreSmtpHost() != null
                && mdmSystemConfiguration.getCoreSmtpHost().equals(smtpHost)
                && mdmSystemConfiguration.getCoreSmtpUsername() != null
                && mdmSystemConfiguration.getCoreSmtpUsername().equals(smtpUser)
                && StringUtils.isBlank(smtpPassword)) {

            // if user is entered but the password field is empty reuse the former
            // password (from the config)
            smtpPassword = mdmSystemConfiguration.getCoreSmtpPassword();
            setPwBackToEmpty = true;
        }

        try {
            // smtpEmailRecipients must be non-null.
            String[] recipients = smtpEmailRecipients.toArray(new String[smtpEmailRecipients.size()]);

            // The mailer takes its settings from this bean through the factory, so the unsaved
            // form values are what is tested.
            Mailer mailer = mailerFactory.create();
            mailer
                    .sendTextMail("Dalvavio Mobile Control SMTP configuration test",
                            "Dalvavio Mobile Control SMTP configured correctly", recipients);
            // The message only says that sending worked; delivery is not confirmed.
            Utilities.addGlobalMessageToContext("user_settings_smtp_emailSent", "user_settings_smtp_emailSent",
                    javax.faces.application.FacesMessage.SEVERITY_INFO);
        } catch (MailerException e) {
            logger.error("could not send test email for SMTP settings", e);
            Utilities.addGlobalMessageToContext("user_settings_smtp_emailNotSent", "user_settings_smtp_emailNotSent",
                    javax.faces.application.FacesMessage.SEVERITY_ERROR);
        }

        // remove the password if no new password was entered
        if (setPwBackToEmpty) {
            smtpPassword = "";
        }
    }

    /**
     * Check if edit smtp tab is allowed
     *
     * @param methodCallByUi
     * @return true if the user may edit the smtp settings
     */
    public boolean checkEditSmtpTab(boolean methodCallByUi) {
        // Both are required: the EDIT_SMTP_SETTINGS right and the MTA working in its MTA account.
        return (SecurityUtilities.hasUserSufficientRights("EDIT_SMTP_SETTINGS", methodCallByUi)
                && sessionInformation.isMtaWorkingInMtaAccount());
    }

    /**
     * Gets the smtpHost property.
     *
     * @return Returns the value of smtpHost.
     */
    public String getSmtpHost() {
        return smtpHost;
    }

    /**
     * Sets the smtpHost property.
     *
     * @param smtpHost The value to be assigned to smtpHost.
     */
    public void setSmtpHost(
            String smtpHost) {
        this.smtpHost = smtpHost;
        // Changing the host may clear or restore the password; see checkResetPassword.
        checkResetPassword();
    }

    /**
     * Gets the smtpUser property.
     *
     * @return Returns the value of smtpUser.
     */
    public String getSmtpUser() {
        return smtpUser;
    }

    /**
     * Sets the smtpUser property.
     *
     * @param smtpUser The value to be assigned to smtpUser.
     */
    public void setSmtpUser(
            String smtpUser) {
        this.smtpUser = smtpUser;
        // Changing the user may clear or restore the password; see checkResetPassword.
        checkResetPassword();
    }

    /**
     * Check if the password has to be reseted
     */
    private void checkResetPassword() {
        // && binds tighter than ||. The password is cleared when the stored user exists and
        // differs, or the stored host exists and differs. Otherwise a non-null stored password is
        // copied in. Example: stored user "a"; typing "b" clears the field, and typing "a" again
        // with the same host restores the stored password.
        if (mdmSystemConfiguration.getCoreSmtpUsername() != null
                && !mdmSystemConfiguration.getCoreSmtpUsername().equals(smtpUser)
                || mdmSystemConfiguration.getCoreSmtpHost() != null
                && !mdmSystemConfiguration.getCoreSmtpHost().equals(smtpHost)) {
            setSmtpPassword("");
        } else if (mdmSystemConfiguration.getCoreSmtpPassword() != null) {
            setSmtpPassword(mdmSystemConfiguration.getCoreSmtpPassword());
        }
    }

    /**
     * Gets the smtpPassword property.
     *
     * @return Returns the value of smtpPassword.
     */
    public String getSmtpPassword() {
        return smtpPassword;
    }

    /**
     * Sets the smtpPassword property.
     *
     * @param smtpPassword The value to be assigned to smtpPassword.
     */
    public void setSmtpPassword(
            String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    /**
     * Gets the smtpEmailOriginator property.
     *
     * @return Returns the value of smtpEmailOriginator.
     */
    public String getSmtpEmailOriginator() {
        return smtpEmailOriginator;
    }

    /**
     * Sets the smtpEmailOriginator property.
     *
     * @param smtpEmailOriginator The value to be assigned to smtpEmailOriginator.
     */
    public void setSmtpEmailOriginator(
            String smtpEmailOriginator) {
        this.smtpEmailOriginator = smtpEmailOriginator;
    }

    /**
     * Gets the smtpEmailRecipients property.
     *
     * @return Returns the value of smtpEmailRecipients.
     */
    public List<String> getSmtpEmailRecipients() {
        return smtpEmailRecipients;
    }

    /**
     * Sets the smtpEmailRecipients property.
     *
     * @param smtpEmailRecipients The value to be assigned to smtpEmailRecipients.
     */
    public void setSmtpEmailRecipients(
            List<String> smtpEmailRecipients) {
        this.smtpEmailRecipients = smtpEmailRecipients;
    }

    /**
     * Gets the smtpConnectionTypes property.
     *
     * @return Returns the value of smtpConnectionTypes.
     */
    public SelectItem[] getSmtpConnectionTypes() {
        return smtpConnectionTypes;
    }

    /**
     * Sets the smtpConnectionTypes property.
     *
     * @param smtpConnectionTypes The value to be assigned to smtpConnectionTypes.
     */
    public void setSmtpConnectionTypes(
            SelectItem[] smtpConnectionTypes) {
        this.smtpConnectionTypes = smtpConnectionTypes;
    }

    /**
     * Gets the smtpPort property.
     *
     * @return Returns the value of smtpPort.
     */
    public Integer getSmtpPort() {
        return smtpPort;
    }

    /**
     * Sets the smtpPort property.
     *
     * @param smtpPort The value to be assigned to smtpPort.
     */
    public void setSmtpPort(
            Integer smtpPort) {
        this.smtpPort = smtpPort;
    }

    /**
     * Gets the smtpErrorMailsActive property.
     *
     * @return Returns the value of smtpErrorMailsActive.
     */
    public boolean isSmtpErrorMailsActive() {
        return smtpErrorMailsActive;
    }

    /**
     * Sets the smtpErrorMailsActive property.
     *
     * @param smtpErrorMailsActive The value to be assigned to smtpErrorMailsActive.
     */
    public void setSmtpErrorMailsActive(
            boolean smtpErrorMailsActive) {
        this.smtpErrorMailsActive = smtpErrorMailsActive;
    }

    /**
     * Gets the smtpPersonalName property.
     *
     * @return Returns the value of smtpPersonalName.
     */
    public String getSmtpPersonalName() {
        return smtpPersonalName;
    }

    /**
     * Sets the smtpPersonalName property.
     *
     * @param smtpEmailPersonalName The value to be assigned to smtpPersonalName.
     */
    public void setSmtpPersonalName(
            String smtpEmailPersonalName) {
        this.smtpPersonalName = smtpEmailPersonalName;
    }

    /**
     * @return true when the smtp password is set
     */
    public boolean isPasswordSet() {
        // A password made only of whitespace counts as not set.
        if (StringUtils.isNotBlank(getSmtpPassword())) {
            return true;
        }
        return false;
    }

    /**
     * @return the mailerFactory
     */
    public Mailer.MailerFactory getMailerFactory() {
        return mailerFactory;
    }

    /**
     * @param mailerFactory the mailerFactory to set
     */
    public void setMailerFactory(Mailer.MailerFactory mailerFactory) {
        this.mailerFactory = mailerFactory;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * Check if the smtp host is valid
     */
    public void isSmtpHostValid(FacesContext ctx, UIComponent component, Object value)
            throws ValidatorException {
        // value must be non-null. Letters, digits, '_', '.', '-' and '*' pass, and so does an
        // empty string; "mail.host-1.org" passes, while "host:25" fails on ':'.
        String host = value.toString();
        if (!host.matches("[\\w*\\d*\\.\\-]*")) {
            throw new ValidatorException(new FacesMessage(Utilities
                    .getLocalizedMessage("user_settings_smtp_hostError")));
        }
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setSessionInformation(SessionInformation sessionInformation) {
        this.sessionInformation = sessionInformation;
    }

    public void setMdmSystemConfiguration(MdmSystemConfiguration mdmSystemConfiguration) {
        this.mdmSystemConfiguration = mdmSystemConfiguration;
    }

    public void setMdmUserService(MdmUserService mdmUserService) {
        this.mdmUserService = mdmUserService;
    }

    public void validateSmtpRecipients(FacesContext context, UIComponent component, Object value)
            throws ValidatorException {
        // Fails when no recipient was submitted.
        if (value == null || ((List<?>) value).isEmpty()) {
            String message = Utilities.getLocalizedMessage("javax.faces.component.UIInput.REQUIRED");
            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
                    message, message));
        }
    }
}
