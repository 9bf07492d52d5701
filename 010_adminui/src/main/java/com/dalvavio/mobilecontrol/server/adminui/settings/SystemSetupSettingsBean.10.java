package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.dalvavio.mobilecontrol.server.adminui.comparators.SystemMessageComparator;
import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessage;
import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessageService;
import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessageSeverity;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import org.jboss.logging.Logger;
import org.primefaces.model.UploadedFile;

/**
 * View-scoped JSF bean for the system setup page, covering system messages and file upload size
 * limits. Dialog edits stay in these fields and reach the services only when one of the Save
 * handlers runs.
 */
@Named("systemSetupSettingsBean")
@ViewScoped
public class SystemSetupSettingsBean implements Serializable {

    @Inject
    private Logger logger;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private SystemMessageService systemMessageService;

    @Inject
    protected FacesContextService facesContextService;

    private boolean smcaas = false;

    private boolean platformAndroid;
    private boolean platformIos;

    private boolean platformAndroidAvailable;
    private boolean platformIosAvailable;

    private Date standardLicenseValidUntil;

    private Date advancedLicenseValidUntil;

    // uploaded keystore file
    private UploadedFile uploadedAPNSKeystoreFile;

    // keystore topic
    private String apnsKeystoreTopic;

    // keystore development
    private Boolean apnsKeystoreDevelopment;

    // keystore valid to
    private Date apnsKeystoreValidTo;

    private String apnsAppleId;

    private String apnsAppleIdUpload;

    // keystore expired
    private boolean apnsKeystoreValidToExpired;

    // password of the uploaded keystore
    private String uploadedKeyStorePassword;

    // system Messages
    public static final Integer MAX_MSG_TEXT_LENGTH = 500;

    private List<SelectItem> systemMessageSeverities;
    /**
     * Copy of the message open in the edit dialog. It is null for a new message and whenever no
     * edit is open.
     */
    private SystemMessage systemMessageOriginal;

    private SystemMessage systemMessage;

    private List<SystemMessage> systemMessages;

    /**
     * Ids of stored messages deleted in this view. They are applied on Save and cleared after
     * every Save attempt.
     */
    private List<Long> systemMessagesToRemove;

    private boolean newSystemMessage;

    private boolean showSystemMessagesEditDialog;

    private boolean showSystemMessagesDeleteDialog;
    /**
     * Lower bound for the date pickers, set on each refresh.
     */
    private Date minSelectionDate;
    private Long fileUploadMaxDocumentsSize;
    private Long fileUploadMaxApkSize;
    private Long fileUploadMaxIpaSize;

    /**
     * Requires both the UPDATE_SYSTEM_MESSAGES right and working in the MTA account. Every system
     * message handler calls this with false and returns before touching any state, so a failed
     * check leaves the bean unchanged.
     */
    public boolean checkUpdateSystemMessagesTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("UPDATE_SYSTEM_MESSAGES", methodCallByUi)
                && sessionInformation.isMtaWorkingInMtaAccount();
    }

    /**
     * Loads the messages and resets the per-view edit state. If loading fails, it returns before
     * the reset, so the deletion queue, blank message, severity list and minSelectionDate keep
     * their previous values (null on the first load).
     */
    public void refreshSystemMessages() {
        logger.debug("refreshSystemMessages()");

        try {
            systemMessages = systemMessageService.listAllSortedByStartDate();
            // Sorted with SystemMessageComparator so the initial order matches the order
            // onApplySystemMessage restores after each edit.
            Collections.sort(systemMessages, new SystemMessageComparator());
        } catch (PersistenceOperationException e) {
            logger.error("could not list system messages - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        } catch (ConcurrentModificationException e) {
            logger.error("could not list system messages - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // Ids queued for deletion start empty on every refresh and are sent to the service only on
        // Save.
        systemMessagesToRemove = new ArrayList<>();

        systemMessage = systemMessageService.create();

        systemMessageSeverities = new ArrayList<>();
        systemMessageSeverities.add(new SelectItem(SystemMessageSeverity.note, Utilities.getLocalizedMessage("user_settings_systemSetup_tab_systemMessages_severity_note")));
        systemMessageSeverities.add(new SelectItem(SystemMessageSeverity.warning, Utilities.getLocalizedMessage("user_settings_systemSetup_tab_systemMessages_severity_warning")));
        systemMessageSeverities.add(new SelectItem(SystemMessageSeverity.critical, Utilities.getLocalizedMessage("user_settings_systemSetup_tab_systemMessages_severity_critical")));
        // Earliest date the date pickers offer. It is read through getCurrentTimeMillis, so an
        // override of that method also moves this bound.
        minSelectionDate = new Date(getCurrentTimeMillis());
    }

    /**
     * The bean's only clock read. It is public, so a subclass can fix the time for the minimum
     * date and new start dates.
     */
    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Resets the edited message to a blank note that is hidden from users and admins, starts now
     * and has no end date. Every dialog close calls this, so the next New starts from these
     * defaults.
     */
    public void createNewValidSystemMessage() {
        systemMessage = systemMessageService.create();

        systemMessage.setSubject("");
        systemMessage.setMessage("");
        systemMessage.setSeverity(SystemMessageSeverity.note);
        systemMessage.setVisibleForUsers(false);
        systemMessage.setVisibleForAdmins(false);
        systemMessage.setStartDate(new Date(getCurrentTimeMillis()));
        systemMessage.setEndDate(null);
    }

    /**
     * Length is checked before content, so an over-long message reports only the max-length error.
     * Errors go to the message editor component, and the first failure returns false.
     */
    public boolean validateMessageInput() {
        // Validate length:
        if (!validateLength(systemMessage.getMessage())) {
            Utilities.addErrorToComponent("systemSetupTabViewForm:editorSystemMessageMessage", "user_settings_systemSetup_tab_systemMessages_message_maxLength", "user_settings_systemSetup_tab_systemMessages_message_maxLength", new String[]{MAX_MSG_TEXT_LENGTH.toString()}, FacesMessage.SEVERITY_ERROR);
            return false;
        }

        // Validate content:
        if (!Utilities.validateInput(systemMessage.getMessage())) {
            Utilities.addErrorToComponent("systemSetupTabViewForm:editorSystemMessageMessage", "user_settings_systemSetup_tab_systemMessages_message_invalid", "user_settings_systemSetup_tab_systemMessages_message_invalid", FacesMessage.SEVERITY_ERROR);
            return false;
        }

        return true;
    }

    /**
     * Null and empty count as valid. Only a length above MAX_MSG_TEXT_LENGTH fails, so 500
     * characters pass and 501 fail.
     */
    public boolean validateLength(String message) {
        if (message == null || message.length() == 0) {
            return true;
        } else if (message.length() > MAX_MSG_TEXT_LENGTH) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called when the user clicks the 'New' button in the 'Set/Edit System Messages'
     * dialog.
     */
    public void onNewSystemMessage() {
        logger.debug("onNewSystemMessage()");

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        // A null original marks a new message, which tells Cancel there is nothing to restore.
        systemMessageOriginal = null;
        createNewValidSystemMessage();
        showSystemMessagesEditDialog = true;
        newSystemMessage = true;
    }

    /**
     * Called when the user clicks the 'Edit' button in the 'Set/Edit System Messages'
     * dialog.
     */
    public void onEditSystemMessage(SystemMessage systemMessage) {
        logger.debug("onEditSystemMessage()");  //NOSONAR

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        // The dialog edits the list element itself, so changes show in the list at once. The copy
        // below is what Cancel writes back.
        this.systemMessage = systemMessage;

        // Copies only the editable fields. The id is not needed because Cancel restores values
        // into the same object.
        systemMessageOriginal = new SystemMessage();
        systemMessageOriginal.setSubject(systemMessage.getSubject());
        systemMessageOriginal.setMessage(systemMessage.getMessage());
        systemMessageOriginal.setSeverity(systemMessage.getSeverity());
        systemMessageOriginal.setVisibleForAdmins(systemMessage.getVisibleForAdmins());
        systemMessageOriginal.setVisibleForUsers(systemMessage.getVisibleForUsers());
        systemMessageOriginal.setStartDate(systemMessage.getStartDate());
        systemMessageOriginal.setEndDate(systemMessage.getEndDate());

        showSystemMessagesEditDialog = true;
        newSystemMessage = false;
    }

    /**
     * Called when the user clicks the 'Apply' button in the
     * 'Edit/New System Messages' dialog.
     */
    public void onApplySystemMessage() {
        logger.debug("onApplySystemMessage()");

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        // Text is validated before the dates, so one failed Apply shows at most one of these
        // errors.
        if (!validateMessageInput()) {
            return;
        }

        if (systemMessage.getStartDate().after(systemMessage.getEndDate())) {
            Utilities.addGlobalMessageToContext("user_settings_systemSetup_tab_systemMessages_invalidDates", "user_settings_systemSetup_tab_systemMessages_invalidDates", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // An edited message is already in the list by reference, so only a new one is added here.
        if (newSystemMessage) {
            systemMessages.add(systemMessage);
        }

        // Sort it after every change:
        Collections.sort(systemMessages, new SystemMessageComparator());

        // Nothing is stored yet. The change reaches the service only in onSaveSystemMessages,
        // which the info message below asks the user to run.
        showSystemMessagesEditDialog = false;
        newSystemMessage = false;

        systemMessageOriginal = null;

        createNewValidSystemMessage();

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }

    /**
     * Is called when user clicks 'cancel' in the
     * 'Edit System Messages' dialog
     */
    public void onCancelEditSystemMessage() {
        logger.debug("onCancelEditSystemMessage()");  //NOSONAR

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        // Writes the copy back into the list element to undo in-place edits. A new message has no
        // copy and was never added to the list, so dropping it is enough.
        if (systemMessageOriginal != null) {
            systemMessage.setSubject(systemMessageOriginal.getSubject());
            systemMessage.setMessage(systemMessageOriginal.getMessage());
            systemMessage.setSeverity(systemMessageOriginal.getSeverity());
            systemMessage.setVisibleForAdmins(systemMessageOriginal.getVisibleForAdmins());
            systemMessage.setVisibleForUsers(systemMessageOriginal.getVisibleForUsers());
            systemMessage.setStartDate(systemMessageOriginal.getStartDate());
            systemMessage.setEndDate(systemMessageOriginal.getEndDate());

            systemMessageOriginal = null;
        }

        showSystemMessagesEditDialog = false;

        createNewValidSystemMessage();
    }


    /**
     * Called when the user clicks the 'Delete' button in the 'Set/Edit System Messages'
     * dialog.
     */
    public void onDeleteSystemMessage(SystemMessage systemMessage) {
        logger.debug("onDeleteSystemMessage()");  //NOSONAR

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        this.systemMessage = systemMessage;
        // Only the selected message is remembered here. The removal itself waits for confirmation
        // in onConfirmDeleteSystemMessage.
        showSystemMessagesDeleteDialog = true;
    }

    /**
     * Is called when user clicks 'cancel' in the
     * 'Delete System Messages' dialog
     */
    public void onCancelDeleteSystemMessage() {
        logger.debug("onCancelDeleteSystemMessage()");  //NOSONAR

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        showSystemMessagesDeleteDialog = false;
        createNewValidSystemMessage();
    }

    /**
     * Is called when user clicks 'delete' in the 'Delete System Messages' dialog
     */
    public void onConfirmDeleteSystemMessage() {
        logger.debug("onConfirmDeleteSystemMessage()");  //NOSONAR

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        // A message without an id was never stored, so it only leaves the list. Stored ones are
        // also queued so Save deletes them.
        if (systemMessage.getSystemmessageId() != null) {
            systemMessagesToRemove.add(systemMessage.getSystemmessageId());
        }

        systemMessages.remove(systemMessage);

        showSystemMessagesDeleteDialog = false;

        createNewValidSystemMessage();

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }

    /**
     * Called when the user clicks the 'Save' button in the system settings view
     */
    public void onSaveSystemMessages() {
        logger.debug("onSaveSystemMessages()");  //NOSONAR

        if (!checkUpdateSystemMessagesTab(false)) {
            return;
        }

        try {
            // Sends the whole current list and the queued deletions in one call.
            systemMessageService.syncSystemMessages(systemMessages, systemMessagesToRemove);

            // save 'last update' timestamp in the configuration:
            logger.debug("setting update timestamp for system messages");  //NOSONAR
            // Written only after the sync returns without an exception. It holds epoch
            // milliseconds and is recorded under "system", not the logged-in user.
            mdmSystemConfiguration.setConfiguration("config.systemmessage.lastUpdateTimeStamp", String.valueOf(new Date().getTime()), "system");

            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException poe) {
            logger.error("could not save systemMessages", poe);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (OperationFailedException e) {
            logger.error("could not save systemMessages", e);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (ObjectNotFoundException e) {
            logger.error("Object could not be deleted. Most likely it has been modified or deleted in the meantime.", e);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (ConcurrentModificationException cme) {
            logger.warn("could not save systemMessages", cme);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        } finally {
            // Runs after success and after every failure. The deletion queue is cleared and the
            // list reloaded from the service either way, so edits left unsaved by a failed save
            // are discarded.
            try {
                systemMessagesToRemove = new ArrayList<>();
                systemMessages = systemMessageService.listAllSortedByStartDate();
            } catch (PersistenceOperationException e) {
                logger.error("could not list system messages - database error", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            } catch (ConcurrentModificationException e) {
                logger.error("could not list system messages - concurrency error", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    // FILE UPLOAD SIZE LIMIT
    // ///////////////////////////////////////////////////////////////////////

    public void refreshFileUploadSizeLimit() {
        logger.debug("refreshFileUploadSizeLimit()");

        // The configuration holds bytes and the page shows whole MiB. Integer division drops the
        // remainder: 52,428,800 bytes shows as 50, and 10,485,759 shows as 9.
        fileUploadMaxApkSize = mdmSystemConfiguration.getCoreMaxFilesizeApk() / 1024L / 1024L;
        fileUploadMaxIpaSize = mdmSystemConfiguration.getCoreMaxFilesizeIpa() / 1024L / 1024L;
        fileUploadMaxDocumentsSize = mdmSystemConfiguration.getCoreMaxFilesizeDocument() / 1024L / 1024L;
    }

    /**
     * Unlike the system message handlers, this one reports through facesContextService rather than
     * Utilities.
     */
    public void onSaveFileUploadSizeLimits() {
        logger.debug("onSaveFileUploadSizeLimits()");  //NOSONAR

        if (!checkEditFileUploadSizeTab(false)) {
            return;
        }

        try {
            // Converts MiB back to bytes, so 50 is stored as 52,428,800. The three settings are
            // written one after another, so a failure on a later one leaves the earlier ones
            // saved. Each is recorded under the logged-in user's name.
            mdmSystemConfiguration.setConfiguration("config.core.maxFilesizeApk", String.valueOf(fileUploadMaxApkSize * 1024L * 1024L), sessionInformation.getUserName());
            mdmSystemConfiguration.setConfiguration("config.core.maxFilesizeIpa", String.valueOf(fileUploadMaxIpaSize * 1024L * 1024L), sessionInformation.getUserName());
            mdmSystemConfiguration.setConfiguration("config.core.maxFilesizeDocument", String.valueOf(fileUploadMaxDocumentsSize * 1024L * 1024L), sessionInformation.getUserName());
            facesContextService.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (PersistenceOperationException poe) {
            logger.error("could not save file upload limits", poe);
            facesContextService.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (ObjectNotFoundException e) {
            logger.error("Object could not be deleted. Most likely it has been modified or deleted in the meantime.", e);
            facesContextService.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (ConcurrentModificationException cme) {
            logger.warn("could not save file upload limits", cme);
            facesContextService.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * The same rule as checkUpdateSystemMessagesTab, but it requires the EDIT_FILE_UPLOAD_SIZE
     * right.
     */
    public boolean checkEditFileUploadSizeTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("EDIT_FILE_UPLOAD_SIZE", methodCallByUi)
                && sessionInformation.isMtaWorkingInMtaAccount();
    }

    public boolean isSmcaaS() {
        return smcaas;
    }

    public boolean isPlatformAndroid() {
        return platformAndroid;
    }

    public boolean isPlatformIos() {
        return platformIos;
    }

    public boolean isPlatformAndroidAvailable() {
        return platformAndroidAvailable;
    }

    public boolean isPlatformIosAvailable() {
        return platformIosAvailable;
    }

    public boolean isAdvancedLicenseExpired() {
        if (advancedLicenseValidUntil != null) {
            return isLicenseExpired(advancedLicenseValidUntil.getTime());
        } else
        // If advancedLicenseValidUntil is null the license is treated as
        // invalid:
        {
            return true;
        }
    }

    public boolean isStandardLicenseExpired() {
        if (standardLicenseValidUntil != null) {
            return isLicenseExpired(standardLicenseValidUntil.getTime());
        } else
        // If standardLicenseValidUntil is null the license is treated as
        // invalid:
        {
            return true;
        }
    }


    public UploadedFile getUploadedAPNSKeystoreFile() {
        return uploadedAPNSKeystoreFile;
    }

    public void setUploadedAPNSKeystoreFile(UploadedFile uploadedAPNSKeystoreFile) {
        this.uploadedAPNSKeystoreFile = uploadedAPNSKeystoreFile;
    }


    /**
     * Get the APNS Keystore Topic
     *
     * @return the Keystore topic
     */
    public String getApnsKeystoreTopic() {
        return apnsKeystoreTopic;
    }

    /**
     * Set the APNS Keystore Topic
     *
     * @param apnsKeystoreTopic the Keystore topic
     */
    public void setApnsKeystoreTopic(String apnsKeystoreTopic) {
        this.apnsKeystoreTopic = apnsKeystoreTopic;
    }

    /**
     * Get the APNS Keystore Development flag
     *
     * @return the Keystore development flag
     */
    public Boolean getApnsKeystoreDevelopment() {
        return apnsKeystoreDevelopment;
    }

    /**
     * Set the APNS Keystore Development flag
     *
     * @param apnsKeystoreDevelopment true or false
     */
    public void setApnsKeystoreDevelopment(Boolean apnsKeystoreDevelopment) {
        this.apnsKeystoreDevelopment = apnsKeystoreDevelopment;
    }

    /**
     * The date that the apns keystore is valid to
     *
     * @return the date the keystore is valid to
     */
    public Date getApnsKeystoreValidTo() {
        return apnsKeystoreValidTo;
    }

    /**
     * Set the date that the apns keystore is valid to
     *
     * @param apnsKeystoreValidTo the date the keystore is valid to
     */
    public void setApnsKeystoreValidTo(Date apnsKeystoreValidTo) {
        this.apnsKeystoreValidTo = apnsKeystoreValidTo;
    }

    /**
     * The apple id
     *
     * @return apple id
     */
    public String getApnsAppleId() {
        return apnsAppleId;
    }

    /**
     * Set the apple id
     *
     * @param apnsAppleId apple id
     */
    public void setApnsAppleId(String apnsAppleId) {
        this.apnsAppleId = apnsAppleId;
    }

    /**
     * The apple id entered on the upload form
     *
     * @return apple id
     */
    public String getApnsAppleIdUpload() {
        return apnsAppleIdUpload;
    }

    /**
     * Set the apple id when uploading a keystore
     *
     * @param apnsAppleIdUpload apple id
     */
    public void setApnsAppleIdUpload(String apnsAppleIdUpload) {
        this.apnsAppleIdUpload = apnsAppleIdUpload;
    }

    /**
     * Returns true if the keystore has expired or false if not
     *
     * @return true if the keystore has expired or false if not
     */
    public boolean isApnsExpired() {
        // Returns the stored apnsKeystoreValidToExpired flag as it is. It does not compare
        // apnsKeystoreValidTo with the current time.
        return apnsKeystoreValidToExpired;
    }

    public String getUploadedKeyStorePassword() {
        return uploadedKeyStorePassword;
    }

    public void setUploadedKeyStorePassword(String uploadedKeyStorePassword) {
        this.uploadedKeyStorePassword = uploadedKeyStorePassword;
    }

}
