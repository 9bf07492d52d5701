package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.dalvavio.mobilecontrol.server.adminui.dashboard.OnboardingCompletionEvent;
import com.dalvavio.mobilecontrol.server.adminui.dashboard.OnboardingCompletionType;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.adminui.util.WizardControlBean;
import com.dalvavio.mobilecontrol.server.commons.apns.ApnsService;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.exception.CertificateImportException;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.commons.exception.CsrCreationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser_;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.APNSKeystoreTools;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.session.service.mdmuser.MdmUserService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.UploadedFile;

/**
 * This class is the controller bean for the APNS settings wizard onb the settings page.
 * It supports creating a new keystore from scratch, uploading existing keystore and renewing
 * keystore.
 */
@Named("apnsWizard")
@ViewScoped
public class ApnsWizardBean extends WizardControlBean implements Serializable {

    private static final long serialVersionUID = 285220258380074315L;

    /**
     * The Constant LOGGER.
     */
    private static final Logger LOGGER = Logger.getLogger(ApnsWizardBean.class);

    /**
     * The modes for create new keystore mode selection.
     */
    public static final String MSG_APNS_CREATE_WITH_PEM_FROM_APPLE = "apns_wiz_step_0_select_create_with_pem_from_apple";
    /**
     * The mode constants are both message keys for the select items and the values stored in
     * apnsWizardMode.
     */
    public static final String MSG_APNS_CREATE_WITH_P12 = "apns_wiz_step_0_select_create_with_p12";

    /**
     * The modes for renewal keystore mode selection.
     */
    public static final String MSG_APNS_RENEW = "apns_wiz_step_0_select_renew";
    public static final String MSG_APNS_RENEW_WITH_NEW_CERT = "apns_wiz_step_0_select_renew_with_new_cert";
    public static final String MSG_APNS_RENEW_WITH_P12 = "apns_wiz_step_0_select_renew_with_p12";

    /**
     * constants for the steps IDs for the wizard. Used for transition validation.
     */
    public final static String STEP_MODE_SELECT = "modeSelectionTab";
    /**
     * These ids must match the tab ids the wizard passes to handleCustomFlow and matches against
     * getSkipableSteps.
     */
    public final static String STEP_CSR = "apnsCsrTab";
    public final static String STEP_DOWNLOAD_CERT = "apnsAppleIdTab";
    public final static String STEP_LOG_IN_TO_APPLE = "apnsCertficateTab";
    public final static String STEP_UPLOAD_CERT = "apnsUploadCertTab";

    /**
     * Log message when a customer could not be found.
     */
    public static final String LOG_COULD_NOT_FIND_CUSTOMER = "could not find customer with id ";

    /**
     * Log message when a customer could not be saved in the database, but no further details are known.
     */
    public static final String LOG_COULD_NOT_SAVE_CUSTOMER = "could not save customer \"";

    /**
     * Log message when a database error occurred while persisting the data for database
     * related reasons.
     */
    public static final String LOG_DATABASE_ERROR = " - database error";

    /**
     * The event handler for saving customer data and refreshing the customer session data
     */
    @Inject
    @OnPremEvent
    @CentralEvent
    private transient Event<EventData> eventDataEvents;

    /**
     * The event handler for reporting onboarding progress.
     */
    @Inject
    private transient Event<OnboardingCompletionEvent> onboardingCompletionEvent;


    /**
     * The service for doing all the heavy lifting with the APNS certificates.
     */
    @Inject
    private transient ApnsService apnsService;

    /**
     * The container in which basic information is stored that is available for the whole session.
     */
    @Inject
    private SessionInformation sessionInformation;

    /**
     * The user bean for getting the user information about the current user.
     */
    @Inject
    private UserBean userBean;

    /**
     * The {@link MdmUserService} to retrieve user information.
     */
    @Inject
    private MdmUserService mdmUserService;

    /**
     * The {@link com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration} to read and write customer related
     * data.
     */
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    /**
     * The {@link CustomerService} to retrieve customer information.
     */
    @Inject
    private CustomerService customerService;

    /**
     * The current customer.
     */
    private Customer customer;

    /**
     * The customer(s) with same APNS certificate.
     */
    protected List<Customer> customersWithSameAPNSCertificate;

    /**
     * The entered apple id.
     */
    private String appleId;

    /**
     * The password.
     */
    private String password;

    /**
     * The uploaded APNS keystore file's content.
     */
    private byte[] uploadedKeystoreBytes;

    /**
     * The DTO of the currently uploaded APNS keystore.
     */
    private transient ApnsService.ApnsRawDataDTO uploadDTO;

    /**
     * The DTO of a generated or renewal keystore offered for download.
     */
    private transient ApnsService.ApnsRawDataDTO downloadDTO;

    /**
     * The DTO with the current APNS keystore data.
     */
    private transient ApnsService.ApnsKeystoreDTO keystoreDTO;

    /**
     * The initial keystore topic.
     */
    private String initialKeystoreTopic;

    /**
     * Flag indicating if the dialog window for the password of
     * the apple push notification service certificate is visible.
     */
    private boolean showAPNSCertPasswordDialog;

    /**
     * Flag indicating if the dialog window for confirmation of
     * the fingerprint of apple push notification service certificate.
     */
    private boolean showAPNSConfirmationDialog;

    /**
     * Flag indicating if the dialog window for updating related customers for the apple push notification service certificate.
     */
    private boolean showAPNSUpdateRelatedCustomersDialog;

    /**
     * Flag indicating that a new keystore has been uploaded.
     */
    private boolean newKeystoreUploaded;

    /**
     * The current selected APNS mode.
     */
    private String apnsWizardMode;

    /**
     * The current error message to be shown.
     */
    private String errorMessage;

    /**
     * The current mode select items for the create apns mode.
     */
    private List<SelectItem> apnsCreateModes;

    /**
     * The current mode select items for the renewal apns mode.
     */
    private List<SelectItem> apnsRenewModes;

    /**
     * Flag indicating if one of the Apple platform (iOS/macOS) are available
     */
    private boolean applePlatformAvailable;

    /**
     * The certificate signing request, created once and then kept for further downloads.
     */
    private byte[] csr;

    /**
     * Prepares the internals of the bean by retrieving all data from the database and
     * initializing all necessary data.
     */
    @PostConstruct
    public void init() {
        MdmUser user;
        // retrieve current customer
        try {
            // The customer must be loaded before the user: checkApplePlatformAvailable reads the
            // customer's platform properties.
            customer = customerService.get(sessionInformation.getCurrentCustomerId(), Customer_.customerProperties);
        } catch (ObjectNotFoundException ex) {
            LOGGER.error(String.format("%s: %s", LOG_COULD_NOT_FIND_CUSTOMER + sessionInformation.getCurrentCustomerId(),
                ex.getMessage()));
            LOGGER.debug("Stacktrace of caught error", ex);
            Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
            // An MTA account falls back to the MTA customer. Any other account leaves the page and
            // its session is invalidated.
            if (sessionInformation.isMtaAccount()) {
                sessionInformation.refreshCurrentCustomer(Customer.MTA_CUSTOMER_ID);
                Utilities.navigateToPage("/content/index.xhtml");
            } else {
                Utilities.navigateToPage("/content/index.xhtml");
                FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
            }
            return;
        } catch (PersistenceOperationException e) {
            LOGGER.error(LOG_COULD_NOT_FIND_CUSTOMER + sessionInformation.getCurrentCustomerId() + " -  database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // retrieve current user
        try {
            Object[] collectionsToFetch = {MdmUser_.mdmUserProperties};
            if (isMdmUserNotLoggedInAsUser()) {
                user = mdmUserService.get(sessionInformation.getLoggedInUserId(), collectionsToFetch);
            } else {
                user = mdmUserService.getMtaUser(sessionInformation.getLoggedInUserId(), collectionsToFetch);
            }
            applePlatformAvailable = checkApplePlatformAvailable(user);
        } catch (ObjectNotFoundException e) {
            LOGGER.error(String.format("%s: %s", "could not find user with the id " + sessionInformation.getLoggedInUserId(),
                e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
            // The session is invalidated, and the return skips refreshApns.
            Utilities.navigateToPage("/content/index.xhtml");
            FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
            return;
        } catch (PersistenceOperationException e) {
            LOGGER.error("could not find user with the id " + sessionInformation.getLoggedInUserId() + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            // Returning here skips refreshApns, so no keystore data or modes are loaded for this
            // view.
            return;
        }

        // initialize data
        refreshApns();
    }

    /**
     * True when at least one Apple platform is enabled both for the customer (with SMC available)
     * and in the user's GUI properties. Example: customer iOS on, user iOS off, and macOS off on
     * either side gives false.
     */
    private boolean checkApplePlatformAvailable(MdmUser user) {
        boolean iosAvailable = BooleanParser.isValueTrue((user.getPropertyValue("gui_platform_enabled_ios")));
        boolean macOsAvailable = BooleanParser.isValueTrue((user.getPropertyValue("gui_platform_enabled_macos")));

        return (checkPlatformIosAvailability() && iosAvailable) || (checkPlatformMacOsAvailability() && macOsAvailable);
    }

    /**
     * Decides which user service is used to load the logged in user.
     *
     * @return true if the regular user service shall be used, false if the MTA user service shall be used
     */
    protected boolean isMdmUserNotLoggedInAsUser() {
        // Equivalent to: not an MTA account, or an MTA account working in its own MTA account.
        // Only an MTA account working inside another customer loads the user through getMtaUser.
        return !sessionInformation.isMtaAccount()
            || (sessionInformation.isMtaAccount() && sessionInformation.isMtaWorkingInMtaAccount());
    }

    /**
     * Reload the values from the database and resets all settings to the initial.
     * That is: discard all local modifications and restorde original state.
     */
    public void refreshApns() {
        LOGGER.debug("refreshApns()");
        // The upload DTO gets its destroy call before the reference is dropped.
        if (getUploadDTO() != null) {
            getUploadDTO().destroy();
        }
        setUploadDTO(null);
        setNewKeystoreUploaded(false);
        resetApns();
        apnsCreateModes = getCreateModes();
        apnsRenewModes = getRenewModes();
        // The initial mode follows the stored state. It is renewal when both a keystore and its
        // password are stored, otherwise creating from an Apple PEM.
        if (isKeystoreAvailable()) {
            setApnsWizardMode(MSG_APNS_RENEW);
        } else {
            setApnsWizardMode(MSG_APNS_CREATE_WITH_PEM_FROM_APPLE);
        }
    }

    /**
     * Reloads keystore data from the customer's properties.
     * If there is no keystore, the initial topic is set to the empty string instead of null.
     */
    void resetApns() {
        try {
            ApnsService.ApnsKeystoreDTO apnsKeystoreDTO = apnsService.getCurrentKeystore(customer);
            // With no keystore the initial topic becomes "" rather than null, so after a
            // successful reload getInitialKeystoreTopic does not return null.
            setInitialKeystoreTopic(apnsKeystoreDTO == null ? "" : apnsKeystoreDTO.getTopic());
            setKeystoreDTO(apnsKeystoreDTO);
            setAppleId(customer.getPropertyValue("APPLE_PUSHSERVER_APPLEID"));

            ApnsService.ApnsRawDataDTO apnsCertForDownload = apnsService.getApnsCertForDownload(customer);
            setDownloadDTO(apnsCertForDownload);
        } catch (Exception e) {
            LOGGER.warn("could not reload APNS keystore data", e);
        }
    }

    /**
     * Entering the upload step shows the finish button only once a new keystore was uploaded in
     * this view. It also clears any earlier upload error.
     */
    @Override
    protected String handleCustomFlow(String oldStep, String newStep, boolean moveForward) {
        if (STEP_UPLOAD_CERT.equals(newStep)) {

            if (!newKeystoreUploaded) {
                showWizardFinish = false;
            } else {
                showWizardFinish = true;
            }
            errorMessage = null;
        }
        return null;
    }

    /**
     * See parent class for docu.
     * <p>
     * Handles the skip capabilities -or better: rules - of each tab
     *
     * @return the list of tabs with any skip as needed
     */
    @Override
    protected List<WizardControlBean.AbstractTab> getSkipableSteps() {
        List<WizardControlBean.AbstractTab> tabs = new ArrayList<>();
        // SkipableTab takes "selected": both P12 modes deselect the CSR and log-in tabs, so the wizard
        // skips them. Every other mode, including a null mode, keeps them. The order of this list is
        // the order of the wizard tabs.
        boolean skipCertCreation = !StringUtils.equalsAny(apnsWizardMode, MSG_APNS_CREATE_WITH_P12, MSG_APNS_RENEW_WITH_P12);
        tabs.add(new WizardControlBean.StaticTab(STEP_MODE_SELECT));
        tabs.add(new WizardControlBean.SkipableTab(STEP_CSR, skipCertCreation));
        tabs.add(new WizardControlBean.StaticTab(STEP_DOWNLOAD_CERT));
        tabs.add(new WizardControlBean.SkipableTab(STEP_LOG_IN_TO_APPLE, skipCertCreation));
        tabs.add(new WizardControlBean.StaticTab(STEP_UPLOAD_CERT));
        return tabs;
    }

    /**
     * Action to be triggered to start the APNS wizard. It makes the setup wizard visible.
     */
    public void onStartWizard() {
        setWizardVisible(true);
    }

    /**
     * Success callback when a file was uploaded successfully.
     */
    public void onCertUploadSuccess() {
        setNewKeystoreUploaded(true);
        // Enables the finish button, which handleCustomFlow otherwise hides on the upload step.
        setShowWizardFinish(true);
        setErrorMessage(null);
    }

    /**
     * Error callback when a file upload was not successful.
     *
     * @param message The error message to be shown to the user.
     */
    public void onCertUploadError(String message) {
        if (getUploadDTO() != null) {
            getUploadDTO().destroy();
        }
        setUploadDTO(null);
        // The keystore DTO is cleared too, so the page shows no keystore after a failed upload.
        // The message argument is a message key and is localized here.
        setKeystoreDTO(null);
        setNewKeystoreUploaded(false);
        setShowWizardFinish(false);
        setErrorMessage(Utilities.getLocalizedMessage(message));
    }

    /**
     * Action to be triggered when the changes done in the APNS tab shall be stored.
     * A new keystore with a changed topic has to be confirmed first.
     */
    public void onSaveAPNSSettings() {
        LOGGER.debug("onSaveAPNSSettings()");
        // The wizard closes before the rights check, so it is hidden even when the save is
        // refused.
        setWizardVisible(false);

        if (!checkUpdateApnsTab(false)) {
            return;
        }

        ApnsService.ApnsKeystoreDTO apnsKeystoreDTO = getKeystoreDTO();
        // Only a keystore DTO that is not current counts as a new keystore. A null DTO, such as
        // after onRemoveCertificate, does not.
        boolean isNewKeystore = apnsKeystoreDTO != null && !apnsKeystoreDTO.isCurrent();
        // When the keystore is unchanged, a changed Apple ID alone is saved through saveCustomer.
        boolean isNewAppleId = !getAppleId().equals(customer.getPropertyValue("APPLE_PUSHSERVER_APPLEID"));

        if (isNewKeystore) {
            // A topic that differs from the one loaded at reset needs the user's confirmation
            // first; saving then continues in onConfirmationSaveAPNS.
            if (apnsKeystoreDTO.isNewTopic(getInitialKeystoreTopic())) {
                setShowAPNSConfirmationDialog(true);
            } else {
                saveAPNS();
            }
        } else if (!isNewKeystore && isNewAppleId) {
            saveCustomer();
        } else if (!isNewKeystore && !isNewAppleId) {
            Utilities.addGlobalMessageToContext("general_no_data_changed", FacesMessage.SEVERITY_INFO);
        }
        // While either dialog is pending, the uploaded bytes are kept; otherwise they are zeroed
        // now.
        if (!isShowAPNSConfirmationDialog() && !isShowAPNSUpdateRelatedCustomersDialog()) {
            clearApnsUploadedBytes();
        }
    }

    /**
     * Save or update customer.
     *
     * @return true on success or false on failure.
     */
    protected boolean saveCustomer() {
        try {
            customer.setProperty("APPLE_PUSHSERVER_APPLEID", getAppleId());
            // The customer is replaced by the instance the service returns, so later saves start
            // from the saved state.
            customer = customerService.save(customer);
            Utilities.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
            return true;
        } catch (ConcurrentModificationException cme) {
            LOGGER.warn(String.format("%s: %s", LOG_COULD_NOT_SAVE_CUSTOMER + customer + "\"", cme.getMessage()));
            LOGGER.debug("Stacktrace of caught error", cme);
            // On a concurrent modification the customer is re-read, so the next attempt starts
            // from the stored version. The pending Apple ID change is lost and the user gets
            // "could_not_save".
            try {
                customer = customerService.get(sessionInformation.getCurrentCustomerId(),
                        Customer_.customerProperties);
            } catch (ObjectNotFoundException ex) {
                LOGGER.error(String.format("%s: %s", LOG_COULD_NOT_FIND_CUSTOMER + sessionInformation.getCurrentCustomerId(),
                        ex.getMessage()));
                LOGGER.debug("Stacktrace of caught error", ex);
                Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
                if (sessionInformation.isMtaAccount()) {
                    sessionInformation.refreshCurrentCustomer(Customer.MTA_CUSTOMER_ID);
                    Utilities.navigateToPage("/content/index.xhtml");
                } else {
                    Utilities.navigateToPage("/content/index.xhtml");
                    FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
                }
            } catch (PersistenceOperationException e) {
                LOGGER.error(LOG_COULD_NOT_FIND_CUSTOMER + sessionInformation.getCurrentCustomerId() + LOG_DATABASE_ERROR, e);
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            }
            Utilities.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
            return false;
        } catch (Exception e) {
            // Other failures are only logged; no message is added for the user on this path.
            LOGGER.error(LOG_COULD_NOT_SAVE_CUSTOMER + customer + "\"", e);
            return false;
        } finally {
            // refreshApns runs on every outcome, including success. The upload DTO is destroyed
            // and the keystore data is re-read from the customer, so callers cannot rely on upload
            // state after this call.
            refreshApns();
        }
    }

    /**
     * Action for clicking the button in the dialog to confirm the saving or APNS data after
     * this has been confirmed by the user. In that case the new keystore cert is confirmed and
     * saved again.
     *
     * @param messagekey the key of the message the user has confirmed
     */
    public void onConfirmationSaveAPNS(String messagekey) {
        LOGGER.info("Customer (ID) " + customer.getCustomerId() + " has confirmed the following message: " + Utilities.getLocalizedMessage(messagekey));
        // Rights are checked again because this action arrives as its own request from the dialog.
        if (!checkUpdateApnsTab(false)) {
            return;
        }
        setShowAPNSConfirmationDialog(false);
        saveAPNS();
    }

    /**
     * Action for the cancel button of the APNS confirmation dialog. It closes the dialog and
     * discards the local modifications.
     */
    public void onCancelSaveApns() {
        LOGGER.debug("onCancelSaveApns()");
        setShowAPNSConfirmationDialog(false);
        refreshApns();
    }

    /**
     * Action performed by clicking the save button in the dialog for Super Admin customer. It saves the current
     * APNS settings for the current customer only.
     */
    public void onSaveApnsForSuperAdmin() {
        LOGGER.debug("onSaveApnsForSuperAdmin()");
        if (!checkUpdateApnsTab(false)) {
            return;
        }
        // This persists only the keystore changes saveAPNS left in memory for this customer.
        // Unlike the direct path in saveAPNS, it fires no renewal or onboarding event.
        setShowAPNSUpdateRelatedCustomersDialog(false);
        saveCustomer();
    }

    /**
     * Action for the cancel button of the dialog window for updating related customers and just closes the dialog and does not clear any
     * APNS settings on the current customer.
     */
    public void onCancelUpdateAllCustomers() {
        LOGGER.debug("onCancelUpdateAllCustomers()");
        // Only the dialog closes. Changes saveAPNS made to the in-memory customer stay until the
        // customer is reloaded.
        setShowAPNSUpdateRelatedCustomersDialog(false);
    }

    /**
     * Action performed by clicking the save button in the dialog. It saves the current APNS settings for all
     * customers with same APNS certificate.
     */
    public void onSaveApnsForRelatedCustomer() {
        LOGGER.debug("onSaveApnsForRelatedCustomer()");
        if (!checkUpdateApnsTab(false)) {
            return;
        }
        setShowAPNSUpdateRelatedCustomersDialog(false);
        saveAPNSForRelatedCustomer();
    }

    /**
     * Helper method to save the current APNS data for all related customers in the database.
     */
    protected void saveAPNSForRelatedCustomer() {
        // The key is generated before the try, so the finally block can clear it.
        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());

        try {
            String apnsAppleIdMta = customer.getPropertyValue("APPLE_PUSHSERVER_APPLEID");
            String apnsKeystoreMta = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");
            String apnsPasswordMta = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD");
            // The keystore password is stored AES-encrypted under a key generated per customer. It
            // is decrypted once with the current customer's key and re-encrypted for each target
            // below. The keystore value itself is copied unchanged.
            String apnsPasswordMTAClear = new String(AES.decodeAndDecrypt(apnsPasswordMta, aesKey), StandardCharsets.UTF_8);
            String apnsTopicMta = APNSKeystoreTools.getPushTopic(customer, aesKey);

            // Each customer is saved and announced on its own. If a save fails partway, the
            // customers handled before it stay updated, because nothing here rolls them back. The
            // list comes from saveAPNS and was built from stored records, so it can include the
            // current customer's own stored record.
            for (Customer customerWithSameAPNSCertificate : customersWithSameAPNSCertificate) {
                // Each entry is reloaded with its properties, so the save works on the stored
                // version rather than on the list entry.
                Customer tmpCustomerWithSameAPNSCertificate = customerService.get(customerWithSameAPNSCertificate.getCustomerId(),
                        Customer_.customerProperties);
                aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerWithSameAPNSCertificate.getCustomerId());

                tmpCustomerWithSameAPNSCertificate.setProperty("APPLE_PUSHSERVER_APPLEID", apnsAppleIdMta);
                tmpCustomerWithSameAPNSCertificate.setProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE", apnsKeystoreMta);
                String apnsPassword = AES.encryptAndEncode(apnsPasswordMTAClear.getBytes(StandardCharsets.UTF_8), aesKey);
                tmpCustomerWithSameAPNSCertificate.setProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD",
                        apnsPassword);
                tmpCustomerWithSameAPNSCertificate.setProperty("APPLE_PUSHSERVER_TOPIC",
                        apnsTopicMta);

                // Clearing the expiry, revoked and event lock properties drops the state recorded
                // for the replaced certificate.
                tmpCustomerWithSameAPNSCertificate.deleteProperty("APNS expiry date");
                tmpCustomerWithSameAPNSCertificate.deleteProperty("APNS revoked");
                tmpCustomerWithSameAPNSCertificate.deleteProperty("event.lock.customerApnsExpired");
                tmpCustomerWithSameAPNSCertificate.deleteProperty("event.lock.noCustomerApns");
                tmpCustomerWithSameAPNSCertificate.deleteProperty("event.lock.customerApnsRevoked");
                customerService.save(tmpCustomerWithSameAPNSCertificate);

                // One renewal event is fired per customer, right after that customer's save.
                eventDataEvents.fire(EventGenerator.generateCustomerSpecificEventData(customerWithSameAPNSCertificate,
                    EventType.CUSTOMER_APNS_RENEWED));
            }

            // The success message is added only after every customer in the list was saved.
            Utilities.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (ConcurrentModificationException cme) {
            LOGGER.warn(String.format("%s: %s", LOG_COULD_NOT_SAVE_CUSTOMER + customer + "\"", cme.getMessage()));
            LOGGER.debug("Stacktrace of caught error", cme);
            try {
                customer = customerService.get(sessionInformation.getCurrentCustomerId(), Customer_.customerProperties);
            } catch (ObjectNotFoundException ex) {
                LOGGER.error(String.format("%s: %s", LOG_COULD_NOT_FIND_CUSTOMER + sessionInformation.getCurrentCustomerId(),
                        ex.getMessage()));
                LOGGER.debug("Stacktrace of caught error", ex);
                Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
                if (sessionInformation.isMtaAccount()) {
                    sessionInformation.refreshCurrentCustomer(Customer.MTA_CUSTOMER_ID);
                    Utilities.navigateToPage("/content/index.xhtml");
                } else {
                    Utilities.navigateToPage("/content/index.xhtml");
                    FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
                }
            } catch (PersistenceOperationException e) {
                LOGGER.error(LOG_COULD_NOT_FIND_CUSTOMER + sessionInformation.getCurrentCustomerId() + LOG_DATABASE_ERROR, e);
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            }
            Utilities.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            LOGGER.error(LOG_COULD_NOT_SAVE_CUSTOMER + customer + "\"", e);
            Utilities.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
        } finally {
            CommonUtilities.clearByteArrays(aesKey);
            refreshApns();
        }
    }

    /**
     * Action for displaying the modal dialog for entering the password to the uploaded APNS certificate.
     */
    public void onShowAPNSCertPasswordDialog() {
        setShowAPNSCertPasswordDialog(true);
    }

    /**
     * Action for closing the modal password dialog with the cancel button.
     */
    public void onCloseAPNSCertPasswordDialog() {
        setShowAPNSCertPasswordDialog(false);
    }

    /**
     * Action for the remove button in the actual keystore panel just below the upload button in the APNS tab.
     * This will empty the APNS form and discards all settings, ready for uploading a new certificate.
     * It does not delete any certificate data from the database. The changes have to b saved afterwards,
     * otherwise they have no effect.
     */
    public void onRemoveCertificate() {
        customer.deleteProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE");
        customer.deleteProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD");
        setKeystoreDTO(null);
    }

    /**
     * Getter method for the APNS signing request (Certificate Signing Request) as a streamable content
     * for downloading.
     *
     * @return Resource (here binary stream) to download the .csr file.
     */
    public synchronized StreamedContent getCsr() {
        try {
            // The CSR is built on the first download and cached, so later downloads in this view
            // return the same request. Synchronization keeps concurrent requests from building it
            // twice.
            if (csr == null) {
                // The customer is saved only when createPrivateKey returns true.
                if (apnsService.createPrivateKey(customer)) {
                    customer = customerService.save(customer);
                }
                csr = apnsService.createApnsCertificationRequestBase64(customer);
            }
            return new DefaultStreamedContent(new ByteArrayInputStream(csr), "text/plain", "apple.csr");
        } catch (CsrCreationException e) {
            LOGGER.debug(e);
            Utilities.addGlobalMessageToContext("pkcs12_could_not_create_csr",
                    FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            LOGGER.debug(e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
        }
        // On failure the download gets null and the added message explains why.
        return null;
    }

    /**
     * Action for the file upload event when a new APNS keystore certificate file has been chosen in the file upload dialog.
     * A PEM file is processed immediately. Other keystore content will be stored temporarily before the password of
     * the certificate is asked. If the uploaded file is empty or an error occurred processing the file, an error message
     * will be shown.
     *
     * @param event - the given file upload event containing the uploaded keystore file.
     */
    public void onUploadAPNSKeystore(FileUploadEvent event) {
        LOGGER.debug("onUploadAPNSKeystore()");

        if (!checkUpdateApnsTab(false)) {
            return;
        }

        UploadedFile uploadedAPNSKeystoreFile = event.getFile();
        // A missing file and an empty file both report "file_size_0".
        if (uploadedAPNSKeystoreFile == null) {
            LOGGER.error("onUploadAPNSKeystore() - uploadedFile is null");
            onCertUploadError("file_size_0");
            return;
        }

        if (uploadedAPNSKeystoreFile.getSize() == 0) {
            onCertUploadError("file_size_0");
            return;
        }

        // This matches names ending in ".pem" or "/pem", with "pem" case-insensitive. "apns.PEM"
        // matches; "apns.pem.txt" and "apns.p12" do not. Anything else is treated as a P12 and
        // waits for its password.
        if (uploadedAPNSKeystoreFile.getFileName().matches(".*(\\.|\\/)(?i)(pem)")) {
            initPemUpload(uploadedAPNSKeystoreFile);
        } else {
            InputStream in = null;
            try {
                in = event.getFile().getInputstream();
                // The bytes are held until the password dialog is confirmed or cancelled.
                setUploadedAPNSKeystoreBytes(IOUtils.toByteArray(in));
                setShowAPNSCertPasswordDialog(true);
            } catch (IOException e) {
                ExceptionConstants.handleKnownException(LOGGER, e, "Failed to read uploaded bytes");
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
    }

    /**
     * Action for clicking the ok button in the APNS certificate password dialog.
     * It reads the uploaded keystore with the given password and validates it.
     * In case of successfully changing the keystore data, the changes have to be saved (saving wthe settings
     * would save the keystore too). Otherwise an error message will be shown.
     */
    public void onConfirmApnsCerPasswordDialog() {
        // Without uploaded bytes or a password nothing happens and the dialog stays open.
        if (getUploadedAPNSKeystoreBytes() != null && getPassword() != null) {
            setUploadDTO(apnsService.getPKCS12FromP12InputStream(getUploadedAPNSKeystoreBytes(), getPassword().toCharArray()));
            try {
                validateUploadDTO();
                onCertUploadSuccess();
            } catch (CertificateImportException e) {
                LOGGER.debug(e);
                onCertUploadError(e.getMessage());
            }
            // The dialog closes on success and on failure alike.
            setShowAPNSCertPasswordDialog(false);
        }
    }

    /**
     * Action for clicking the cancel button in the APNS certificate password dialog. The uploaded
     * keystore bytes will be discarded.
     */
    public void onCancelApnsCertPassword() {
        setShowAPNSCertPasswordDialog(false);
        // Cancelling zeroes the held bytes, so a later confirm starts without them.
        clearApnsUploadedBytes();
    }

    /**
     * Helper method to init the upload of a PEM. In the wizard, an uploaded file is immediately processed.
     * Especially in the case of a PEM, which does not need a password, this is convenient.
     * A P12 needs a password before it can be used, thus we differentiate the cases.
     *
     * @param uploadedAPNSKeystoreFile the PEM certificate uploaded
     */
    void initPemUpload(UploadedFile uploadedAPNSKeystoreFile) {
        InputStream in = null;
        try {
            in = uploadedAPNSKeystoreFile.getInputstream();
            // The PEM import takes the customer, while the P12 path takes a password instead.
            setUploadDTO(apnsService.getPKCS12FromPemInputStream(in, customer));
            validateUploadDTO();
            onCertUploadSuccess();
            LOGGER.debug("uploaded APNS keystore size is " + uploadedAPNSKeystoreFile.getSize());
        } catch (CertificateImportException e) {
            onCertUploadError(e.getMessage());
            LOGGER.debug(e);
        } catch (Exception e) {
            // Unexpected failures show the generic message key rather than the exception text.
            onCertUploadError("error_occurred");
            LOGGER.error("onUploadAPNSKeystore() - Exception occurred: ", e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }



    /**
     * Helper method for saving both part of an APNS setup: the Apple id and the keystore.
     */
    protected void saveAPNS() {
        LOGGER.debug("saveAPNS()");
        try {
            // reload current customer so we do not lose any changes
            customer = customerService.findCustomerToEdit(customer.getCustomerId());

            // The stored keystore is read before setKeystoreForCustomer replaces it. The lookup
            // below therefore finds the customers that still share the previous certificate.
            String currentApnsKeystore = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");

            apnsService.setKeystoreForCustomer(getUploadDTO(), customer);
            ApnsService.ApnsKeystoreDTO apnsKeystoreDTO = getKeystoreDTO();
            // The expiry is stored only when known, as a string of milliseconds since the epoch.
            // The keystore DTO here is the one validated from the upload.
            if (apnsKeystoreDTO.getValidTo() != null) {
                customer.setProperty("APNS expiry date", String.valueOf(apnsKeystoreDTO.getValidTo().getTime()));
            }
            customer.setProperty("APPLE_PUSHSERVER_TOPIC", apnsKeystoreDTO.getTopic());
            customer.deleteProperty("APNS revoked");
            customer.deleteProperty("event.lock.customerApnsExpired");
            customer.deleteProperty("event.lock.noCustomerApns");
            customer.deleteProperty("event.lock.customerApnsRevoked");

            // Only an MTA customer that already had a keystore can have related customers. More
            // than one match means others share the old certificate. In that case the changes stay
            // in memory, unsaved, and the dialog decides between onSaveApnsForSuperAdmin and
            // onSaveApnsForRelatedCustomer.
            if (customer.isMtaCustomer() && StringUtils.isNotBlank(currentApnsKeystore)) {
                customersWithSameAPNSCertificate = customerService.listCustomerByCustomerProperty(
                        "APPLE_PUSHSERVER_PKCS12_KEYSTORE", currentApnsKeystore);
                if (customersWithSameAPNSCertificate != null && customersWithSameAPNSCertificate.size() > 1) {
                    setShowAPNSUpdateRelatedCustomersDialog(true);
                    return;
                }
            }
            // Events fire only after the customer was saved. Onboarding progress is reported for
            // non-MTA customers only.
            if (saveCustomer()) {
                eventDataEvents.fire(EventGenerator.generateCustomerSpecificEventData(customer, EventType.CUSTOMER_APNS_RENEWED));
                // report onboarding progress
                if (!customer.isMtaCustomer()) {
                    onboardingCompletionEvent.fire(new OnboardingCompletionEvent(OnboardingCompletionType.APNS));
                }
            }
        } catch (Exception e) {
            // After a failure the customer is re-read, so the bean drops its partly modified
            // in-memory copy.
            customer = customerService.get(customer.getCustomerId(), Customer_.customerProperties);
            LOGGER.error("onSaveAPNSSettings() - Exception occurred: ", e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Helper method to extract the uploaded keystore data and open the keystore for restoring the
     * keystore information. The result is stored internally, no values are returned. If any problem
     * occurs - e.g. wrong keystore or wrong password - an exception is thrown.
     */
    void validateUploadDTO() throws CertificateImportException {
        // With no upload DTO the check passes without error, so callers go on to report success.
        if (getUploadDTO() == null) {
            return;
        }

        try {
            ApnsService.ApnsKeystoreDTO apnsKeystoreDTO = apnsService.validateUploadedKeystore(getUploadDTO());
            // A topic without the required start is rejected with a message key, which
            // onCertUploadError localizes.
            if (!apnsKeystoreDTO.isValidTopic()) {
                LOGGER.info("Could not read uploaded keystore, reason: APNS keystore topic does not starts with com.apple.mgmt.");
                throw new CertificateImportException("pkcs12_keystore_topic_invalid_start");
            }
            setKeystoreDTO(apnsKeystoreDTO);
            // The keystore is only staged here; nothing is persisted until the settings are saved.
            Utilities.addGlobalMessageToContext("new_value_set_please_save", FacesMessage.SEVERITY_INFO);
        } catch (CertificateImportException e) {
            setKeystoreDTO(null);
            // resetApns reloads the stored keystore, so keystoreDTO ends up as the stored one, not
            // null, unless that reload fails.
            resetApns();
            throw e;
        } catch (Exception e) {
            LOGGER.debug(e);
            setKeystoreDTO(null);
            resetApns();
            // Any other failure maps to "pkcs12_keystore_not_readable".
            throw new CertificateImportException("pkcs12_keystore_not_readable", e);
        }
    }

    /**
     * Checks if the APNS tab should be shown to the current user.
     *
     * @return true if APNS tab should be visible.
     */
    public boolean checkShowApnsTab() {
        return isApplePlatformAvailable() && userBean.isSmcAvailable();
    }

    /**
     * Checks if the current user may update the APNS settings and an Apple platform is available.
     *
     * @param methodCallByUi flag indicating if this method called by ui, or just to hide/show ui element.
     * @return true if APNS tab and its elements should be visible and enabled.
     */
    public boolean checkUpdateApnsTab(boolean methodCallByUi) {
        // Actions pass false; true is for checks made by the UI itself.
        return SecurityUtilities.hasUserSufficientRights("UPDATE_APNS_SETTINGS", methodCallByUi) && applePlatformAvailable;
    }

    /**
     * Checks whether the Apple iOS setting is enabled for the current the customer.
     * This affects the visibility of the APNS tab and some options in the APNS tab.
     *
     * @return true if iOS is configured as enabled for the current customer.
     */
    protected boolean checkPlatformIosAvailability() {
        // SMC availability is required for either Apple platform.
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_IOS_ENABLED")) && userBean.isSmcAvailable();
    }

    /**
     * Checks whether the Apple macOs setting is enabled for the current the customer.
     * This affects the visibility of the APNS tab and some options in the APNS tab.
     *
     * @return true if macOs is configured as enabled for the current customer.
     */
    protected boolean checkPlatformMacOsAvailability() {
        return BooleanParser.isValueTrue(customer.getPropertyValue("PLATFORM_MACOS_ENABLED")) && userBean.isSmcAvailable();
    }

    /**
     * Checks whether the APNS certificate is revoked for the current customer.
     *
     * @return true if the APNS certificate is revoked for the current customer.
     */
    public Boolean getApnsRevoked() {
        return BooleanParser.isValueTrue(customer.getPropertyValue("APNS revoked"));
    }

    /**
     * Returns true if the selected mode needs a new certificate instead of renewing the existing one.
     *
     * @return true if the user wants a new certificate instead of renewing the existing one
     */
    public boolean isApnsCreateNewCert() {
        // True for every mode except MSG_APNS_RENEW; a null mode gives false.
        return StringUtils.equalsAny(apnsWizardMode,
                MSG_APNS_CREATE_WITH_PEM_FROM_APPLE, MSG_APNS_CREATE_WITH_P12,
                MSG_APNS_RENEW_WITH_NEW_CERT, MSG_APNS_RENEW_WITH_P12);
    }

    /**
     * Returns true if the user wants to use a P12 as seed, both for creating and renewing probably with an
     * existing certificate certificate. This is important as we do not need to create a signing
     * request or something akin, we can take the seed and grab the required information directly
     * from the given file.
     *
     * @return true if a P12 upload was wanted in the current step
     */
    public boolean isP12Upload() {
        return StringUtils.equalsAny(apnsWizardMode, MSG_APNS_CREATE_WITH_P12, MSG_APNS_RENEW_WITH_P12);
    }

    /**
     * Cleans the uploaded keystore bytes.
     */
    public void clearApnsUploadedBytes() {
        // Only the bean's own array is zeroed; copies handed out by getUploadedAPNSKeystoreBytes
        // are not.
        CommonUtilities.clearByteArrays(uploadedKeystoreBytes);
        uploadedKeystoreBytes = null;
    }

    /**
     * Returns the streamable resource for the download of the keystore file. If there is no cert
     * for download, null is returned.
     *
     * @return Resource (here binary stream) to download the .p12 file.
     */
    public StreamedContent getApnsPkcs12() {
        if (getDownloadDTO() != null) {
            byte[] downloadBytes = getDownloadDTO().getKeystoreAsByteArray();
            // Built fresh from the download DTO on each call and served as "apns_cert.p12".
            return new DefaultStreamedContent(new ByteArrayInputStream(downloadBytes), "text/plain", "apns_cert.p12");
        }
        return null;
    }

    /**
     * Returns the list of select items for the create mode.
     *
     * @return list of select items for the create mode.
     */
    public List<SelectItem> getCreateModes() {
        return Utilities.generateLocalizedSelectItems(
                MSG_APNS_CREATE_WITH_PEM_FROM_APPLE,
                MSG_APNS_CREATE_WITH_P12);
    }

    /**
     * Returns the list pof select items for the renewal mode.
     *
     * @return list of select items for the renewal mode.
     */
    public List<SelectItem> getRenewModes() {
        return Utilities.generateLocalizedSelectItems(
                MSG_APNS_RENEW,
                MSG_APNS_RENEW_WITH_NEW_CERT,
                MSG_APNS_RENEW_WITH_P12);
    }

    /**
     * Getter method for the actual APNS keystore topic. If no keystore has been
     * uploaded yet or no topic was created yet, the empty string is returned. Otherwise the topic of
     * the current keystore is returned.
     *
     * @return APNS keystore topic.
     */
    public String getApnsKeystoreTopic() {
        ApnsService.ApnsKeystoreDTO apnsKeystoreDTO = getKeystoreDTO();
        return apnsKeystoreDTO == null ? "" : apnsKeystoreDTO.getTopic();
    }

     /**
     * Getter for the APNS keystore development mode. If no keystore has been
     * uploaded yet, null is returned. Otherwise the development mode of the
     * current keystore will be returned
     *
     * @return @code{true} if keystore is in development mode, @code{false}
     *         otherwise. Null if no keystore is uploaded yet
     */
    public Boolean getApnsKeystoreDevelopment() {
        ApnsService.ApnsKeystoreDTO apnsKeystoreDTO = getKeystoreDTO();
        return apnsKeystoreDTO == null ? null : Boolean.valueOf(apnsKeystoreDTO.isDevelopment());
    }

    /**
     * Getter method for the APNS certificate expiration date. If no keystore has been
     * uploaded yet, null is returned. Otherwise the expiration date
     * of the current keystore will be returned
     */
    public Date getApnsKeystoreValidTo() {
        ApnsService.ApnsKeystoreDTO apnsKeystoreDTO = getKeystoreDTO();
        return apnsKeystoreDTO == null ? null : apnsKeystoreDTO.getValidTo();
    }

    /**
     * Getter for the APNS expired status. Indicates if the APNS certificate
     * is expired or not. If no keystore has been
     * uploaded yet, null is returned. Otherwise the status
     * of the current keystore will be returned
     */
    public Boolean getApnsExpired() {
        ApnsService.ApnsKeystoreDTO apnsKeystoreDTO = getKeystoreDTO();
        return apnsKeystoreDTO == null ? null : apnsKeystoreDTO.isExpired();
    }

    /**
     * Getter method for the APNS certificate is expired status. If no keystore has been
     * uploaded yet, null is returned. Otherwise the status
     * of the current keystore will be returned
     */
    public Boolean getApnsKeystoreValidToExpired() {
        ApnsService.ApnsKeystoreDTO apnsKeystoreDTO = getKeystoreDTO();
        // Returns the same value as getApnsExpired.
        return apnsKeystoreDTO == null ? null : apnsKeystoreDTO.isExpired();
    }

    /**
     * Checks if a customer has uploaded or created a keystore before.
     *
     * @return true if the current customer has already a keystore available, otherwise false.
     */
    public boolean isKeystoreAvailable() {
        // Both the keystore and its password must be stored.
        return customer.getProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE") != null && customer
            .getProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD") != null;
    }

    /**
     * Checks if the user wants to upload a new certificate.
     * (distinction necessary when there is already a certificate available).
     *
     * @return true if a keystore is available and the renewal with a new certificate was selected, otherwise false.
     */
    public boolean isReuploadNewCertificate() {
        // apnsWizardMode is set by refreshApns during init.
        return isKeystoreAvailable() && apnsWizardMode.equals(MSG_APNS_RENEW_WITH_NEW_CERT);
    }

    /**
     * Checks if keystore data is currently held by this bean.
     * This does not check the database, but the currently stored keystore if it's available.
     *
     * @return true if keystore data is available, otherwise false.
     */
    public boolean isKeystoreUploaded() {
        return getKeystoreDTO() != null;
    }

    /**
     * Returns the password of the downloadable keystore as plain text, or "" when there is no
     * download DTO.
     */
    public String getPkcs12Password() {
        if (getDownloadDTO() != null) {
            return new String(getDownloadDTO().getPassword());
        }
        return "";
    }

    /**
     * Getter method for the apple id.
     *
     * @return apple id as string.
     */
    public String getAppleId() {
        return appleId;
    }

    /**
     * Setter method for the apple id.
     *
     * @param appleId - the given apple id as string.
     */
    public void setAppleId(String appleId) {
        this.appleId = appleId;
    }

    /**
     * Getter method for the APNS password.
     *
     * @return APNS password as string.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Setter method for the APNS password
     *
     * @param password - the given APNS password as string.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Getter method for the uploaded APNS keystore file's content.
     *
     * @return uploaded APNS keystore file's content as byte array.
     */
    public byte[] getUploadedAPNSKeystoreBytes() {
        // Returns a copy, so callers cannot change the stored bytes.
        return uploadedKeystoreBytes == null ? null : Arrays.copyOf(uploadedKeystoreBytes, uploadedKeystoreBytes.length);
    }

    /**
     * Setter method for the uploaded APNS keystore file's content.
     *
     * @param uploadedAPNSKeystoreBytes - the given APNS keystore file's content as byte array.
     */
    public void setUploadedAPNSKeystoreBytes(byte[] uploadedAPNSKeystoreBytes) {
        // Stores a copy of the given array.
        uploadedKeystoreBytes = Arrays.copyOf(uploadedAPNSKeystoreBytes, uploadedAPNSKeystoreBytes.length);
    }

    /**
     * Checks if the password certificate dialog is displayed.
     *
     * @return true if APNS certificate password dialog is displayed.
     */
    public boolean isShowAPNSCertPasswordDialog() {
        return showAPNSCertPasswordDialog;
    }

    /**
     * Defines the behavior of the password certificate dialog.
     *
     * @param showAPNSCertPasswordDialog - true for showing APNS certificate password dialog.
     */
    public void setShowAPNSCertPasswordDialog(boolean showAPNSCertPasswordDialog) {
        this.showAPNSCertPasswordDialog = showAPNSCertPasswordDialog;
    }

    /**
     * Checks if the fingerprint confirmation dialog is displayed.
     *
     * @return true if fingerprint confirmation dialog is displayed.
     */
    public boolean isShowAPNSConfirmationDialog() {
        return showAPNSConfirmationDialog;
    }

    /**
     * Defines the behavior of the fingerprint confirmation dialog.
     *
     * @param showAPNSConfirmationDialog - true for showing fingerprint confirmation dialog.
     */
    public void setShowAPNSConfirmationDialog(boolean showAPNSConfirmationDialog) {
        this.showAPNSConfirmationDialog = showAPNSConfirmationDialog;
    }

    /**
     * Checks if the Update related customers dialog is displayed.
     *
     * @return true if Update related customers dialog is displayed.
     */
    public boolean isShowAPNSUpdateRelatedCustomersDialog() {
        return showAPNSUpdateRelatedCustomersDialog;
    }

    /**
     * Defines the behavior of the Update related customers dialog.
     *
     * @param showAPNSUpdateRelatedCustomersDialog - true for showing Update related customers dialog.
     */
    public void setShowAPNSUpdateRelatedCustomersDialog(boolean showAPNSUpdateRelatedCustomersDialog) {
        this.showAPNSUpdateRelatedCustomersDialog = showAPNSUpdateRelatedCustomersDialog;
    }

    /**
     * Getter method for the DTO of the keystore uploaded by the ser just now.
     * Tshe DTO does only contain the raw uploaded data and a password so we can extract the keystore
     * and open it, but nothing else. It's notn sure if the uploaded data is a keystore
     * until we tried to read it with the password.
     *
     * @return the upload DTO for holding the uploaded certificate data (if any upload occurred at all).
     */
    public ApnsService.ApnsRawDataDTO getUploadDTO() {
        return uploadDTO;
    }

    /**
     * Setter method for the DTO of the keystore uploaded by the user just now.
     *
     * @param uploadDTO - the upload DTO for holding the uploaded certificate data (if any upload occurred at all).
     */
    public void setUploadDTO(ApnsService.ApnsRawDataDTO uploadDTO) {
        this.uploadDTO = uploadDTO;
    }

    /**
     * Returns the DTO for the current keystore data.
     *
     * @return DTO with the current keystore data.
     */
    public ApnsService.ApnsKeystoreDTO getKeystoreDTO() {
        return keystoreDTO;
    }

    /**
     * Sets the DTO for the current keystore data.
     *
     * @param keystoreDTO the DTO to be set.
     */
    public void setKeystoreDTO(ApnsService.ApnsKeystoreDTO keystoreDTO) {
        this.keystoreDTO = keystoreDTO;
    }

    /**
     * Getter method for the initial APNS keystore topic value.
     *
     * @return APNS keystore topic as string.
     */
    public String getInitialKeystoreTopic() {
        return initialKeystoreTopic;
    }

    /**
     * Setter method for the initial APNS keystore topic value.
     *
     * @param initialKeystoreTopic - the given APNS keystore topic as string.
     */
    public void setInitialKeystoreTopic(String initialKeystoreTopic) {
        this.initialKeystoreTopic = initialKeystoreTopic;
    }

    public void setDownloadDTO(ApnsService.ApnsRawDataDTO downloadDTO) {
        this.downloadDTO = downloadDTO;
    }

    /**
     * Getter for the apple push notification service certificate.
     *
     * @return the apple push notification service certificate data transfer object.
     */
    public ApnsService.ApnsRawDataDTO getDownloadDTO() {
        return downloadDTO;
    }

    /**
     * Getter method for the flag indicating if a new keystore has been uploaded.
     *
     * @return flag status as boolean.
     */
    public boolean isNewKeystoreUploaded() {
        return newKeystoreUploaded;
    }

    /**
     * Setter method for the flag indicating if a new keystore has been uploaded.
     *
     * @param newKeystoreUploaded - the given flag status.
     */
    public void setNewKeystoreUploaded(boolean newKeystoreUploaded) {
        this.newKeystoreUploaded = newKeystoreUploaded;
    }

    /**
     * Getter method for the mode the user wants to do.
     *
     * @return mode the user wants to do.
     */
    public String getApnsWizardMode() {
        return apnsWizardMode;
    }

    /**
     * Setter method for the mode the user wants to do.
     *
     * @param apnsWizardMode the selected mode of the user.
     */
    public void setApnsWizardMode(String apnsWizardMode) {
        this.apnsWizardMode = apnsWizardMode;
    }

    /**
     * Getter method for the error message that shall be shown to the user, if any.
     *
     * @return the error message of null if none is to be shown.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Setter method for the error message to be shown to the user.
     *
     * @param errorMessage the error message to be shown.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Getter method for the list of select items for the create modes.
     *
     * @return list of select items for the create mode.
     */
    public List<SelectItem> getApnsCreateModes() {
        return apnsCreateModes;
    }

    /**
     * Getter method for the list of select items for the renewal modes.
     *
     * @return list of select items for the renewal mode.
     */
    public List<SelectItem> getApnsRenewModes() {
        return apnsRenewModes;
    }

    /**
     * Getter method for the customer(s) with same APNS certificate.
     *
     * @return - the list of customer(s) with same APNS certificate.
     */
    public List<Customer> getCustomerWithSameAPNSCertificate() {
        return customersWithSameAPNSCertificate;
    }

    /**
     * Setter method for the customer(s) with same APNS certificate.
     */
    public void setCustomerWithSameAPNSCertificate(List<Customer> customerWithSameAMPSCertificate) {
        this.customersWithSameAPNSCertificate = customerWithSameAMPSCertificate;
    }

    /**
     * Check if an Apple platform (iOS/macOS) is available for the customer and the user.
     *
     * @return {@code true} if check is positive otherwise {@code false}.
     */
    public boolean isApplePlatformAvailable() {
        return applePlatformAvailable;
    }

    /**
     * Set availability for Apple Platform.
     *
     * @param applePlatformAvailable tells if OS is available.
     */
    public void setApplePlatformAvailable(boolean applePlatformAvailable) {
        this.applePlatformAvailable = applePlatformAvailable;
    }

}
