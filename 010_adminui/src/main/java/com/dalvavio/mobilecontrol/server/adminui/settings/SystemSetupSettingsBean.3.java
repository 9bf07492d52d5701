package com.dalvavio.mobilecontrol.server.adminui.settings;

import static javax.faces.application.FacesMessage.SEVERITY_ERROR;
import static javax.faces.application.FacesMessage.SEVERITY_INFO;

import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.applevpp.AppleVppService;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppSToken;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestinationConfiguration;
import com.dalvavio.mobilecontrol.server.tools.x509.APNSKeystoreTools;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import org.apache.poi.util.IOUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * View-scoped backing bean for the APNS, AirPlay and VPP setup tabs. Its state lives as long as
 * one view and must stay serializable.
 */
@Named("systemSetupSettingsBean")
@ViewScoped
public class SystemSetupSettingsBean implements Serializable {

    @Inject
    private Logger logger;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private CustomerService customerService;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private AppleVppService appleVppService;

    @Inject
    private UserBean userBean;

    /* variable for apns tab */
    private boolean apnsTopicAndKeystoreValid;
    private UploadedFile uploadedAPNSKeystoreFile;
    private String apnsKeystoreTopic;
    private Boolean apnsKeystoreDevelopment;
    private Date apnsKeystoreValidTo;
    private String apnsAppleId;

    private String apnsAppleIdUpload;
    private boolean apnsKeystoreValidToExpired;

    private boolean showAPNSCertPasswordDialog;
    private byte[] uploadedKeyStoreBytes;
    private String uploadedKeyStorePassword;
    private String keystorePassword;

    private IOSAirPlayDestinationConfiguration tmpAirPlayDestinationConfig;

    /* variable for VPP tab */
    private String vppsToken;
    private String vppsTokenAppleId;
    private String vppsTokenCountry;
    private String vppsTokenOrganization;
    private Date vppsTokenUploadDate;
    private Date vppsTokenExpiryDate;

    private boolean showVPPConfirmationDialog;

    /* variables that are common for multiple tabs */
    private Customer customer;

    private List<SelectItem> selectableVppLicenseAssigments;
    private String selectedVppLicenseAssigment;

    private void saveCustomer() {
        try {
            this.customerService.save(customer);

            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", SEVERITY_INFO);
        } catch (ConcurrentModificationException cme) {
            logger.warn("could not save customer \"" + customer + "\"", cme);
            try {
                customer = this.customerService.get(this.sessionInformation.getCustomerId());
            } catch (ObjectNotFoundException ex) {
                logger.error("could not find customer with id " + this.sessionInformation.getCustomerId(), ex);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                // The customer no longer exists. An MTA falls back to the MTA customer. Any other
                // user is sent to the index page and the session is ended.
                if (this.sessionInformation.isMtaAccount()) {
                    this.sessionInformation.setCustomerId(Customer.MTA_CUSTOMER_ID);
                    Utilities.navigateToPage("/content/index.xhtml");
                } else {
                    Utilities.navigateToPage("/content/index.xhtml");
                    FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
                }
            } catch (PersistenceOperationException e) {
                logger.error("could not find customer with id " + this.sessionInformation.getCustomerId() + " - database error", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
            }
            // Added on every concurrent-modification path, including after a successful reload.
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", SEVERITY_ERROR);
            return;
        } catch (Exception e) {
            logger.error("could not save customer \"" + customer + "\"");
        }
    }

    /**
     * Both times are cut to local midnight, so the comparison is by calendar day. A license valid
     * until 09:00 today is not expired at 17:00 today; it counts as expired from tomorrow.
     */
    private boolean isLicenseExpired(Long licenseValidityTime) {
        // compare license to CURRENT time
        Calendar tmpSystemTime = Calendar.getInstance();
        tmpSystemTime.setTimeInMillis(System.currentTimeMillis());
        tmpSystemTime.set(Calendar.HOUR, 0);
        // HOUR_OF_DAY is set after HOUR, so Calendar resolves the 24-hour field. Setting HOUR
        // alone would keep the PM half of the day.
        tmpSystemTime.set(Calendar.HOUR_OF_DAY, 0);
        tmpSystemTime.set(Calendar.MINUTE, 0);
        tmpSystemTime.set(Calendar.SECOND, 0);
        tmpSystemTime.set(Calendar.MILLISECOND, 0);

        Calendar tmpLicenseTime = Calendar.getInstance();
        tmpLicenseTime.setTimeInMillis(licenseValidityTime);
        tmpLicenseTime.set(Calendar.HOUR, 0);
        tmpLicenseTime.set(Calendar.HOUR_OF_DAY, 0);
        tmpLicenseTime.set(Calendar.MINUTE, 0);
        tmpLicenseTime.set(Calendar.SECOND, 0);
        tmpLicenseTime.set(Calendar.MILLISECOND, 0);

        return tmpLicenseTime.before(tmpSystemTime);
    }

    // **************************************************************************

    /**
     * Reloads the VPP settings of the current customer.
     */
    public void refreshVPP() {
        logger.debug("refreshVPP()");
        // The item values are the strings stored in apple.vpp.autoassign.
        this.selectableVppLicenseAssigments = new ArrayList<SelectItem>(3);
        selectableVppLicenseAssigments.add(new SelectItem("disabled", Utilities.getLocalizedMessage("user_settings_vpp_autoassign_disabled")));
        selectableVppLicenseAssigments.add(new SelectItem("device", Utilities.getLocalizedMessage("user_settings_vpp_autoassign_devicebased")));
        selectableVppLicenseAssigments.add(new SelectItem("user", Utilities.getLocalizedMessage("user_settings_vpp_autoassign_userbased")));

        this.selectedVppLicenseAssigment = customer.getPropertyValue("apple.vpp.autoassign");
        // A missing or empty setting defaults to device-based assignment.
        if (org.apache.commons.lang.StringUtils.isEmpty(this.selectedVppLicenseAssigment)) {
            this.selectedVppLicenseAssigment = "device";
        }

        this.vppsToken = null;
        String tmpVPPSToken = customer.getPropertyValue("apple.vpp.stoken");
        String tmpVPPTokenAppleId = customer.getPropertyValue("apple.vpp.stoken.appleid");
        this.vppsTokenCountry = customer.getPropertyValue("apple.vpp.stoken.country");

        // The key is derived per customer and wiped in finally on every path, including the early
        // returns.
        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(this.customer.getCustomerId());
        try {
            if (tmpVPPSToken != null && !tmpVPPSToken.isEmpty()) {
                // The stored value is encrypted and encoded. Decrypted, it is UTF-8 text that
                // VppSToken parses as base64 JSON.
                tmpVPPSToken = new String(AES.decodeAndDecrypt(tmpVPPSToken, aesKey, mdmSystemConfiguration.getAesInitVector()), "UTF-8");

                // The mask stands in for the stored token. Any value containing "***" is treated
                // as unchanged by onSaveVPPSettings, so the real token never reaches the page.
                this.vppsToken = "********************";

                VppSToken tmp = VppSToken.fromJsonStringB64(tmpVPPSToken);
                this.vppsTokenExpiryDate = tmp.getExpiryDate();
                this.vppsTokenOrganization = tmp.getOrganizationName();
            }
        } catch (DecryptionException e) {
            logger.error("could not decrypt stoken", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
            // Returning here leaves the Apple ID and upload date at their previous values.
            return;
        } catch (Exception e) {
            logger.error("could not read stoken", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
            return;
        } finally {
            Arrays.fill(aesKey, (byte) 0);
            aesKey = null;
        }

        // After the try block vppsToken is either null or the mask, so only the stored Apple ID
        // decides whether one is shown.
        if (tmpVPPTokenAppleId != null && !tmpVPPTokenAppleId.isEmpty() && (this.vppsToken == null || this.vppsToken.isEmpty() || this.vppsToken.contains("***"))) {
            this.vppsTokenAppleId = tmpVPPTokenAppleId;
        } else {
            this.vppsTokenAppleId = null;
        }

        this.vppsTokenUploadDate = CustomerUtils.getAppleVppSTokenUploadDate(this.customer);
    }


    /**
     * forceSave true skips the validity and Apple ID checks. A null forceSave fails unboxing and
     * ends in the generic error message.
     */
    public void onSaveVPPSettings(Boolean forceSave) {
        logger.debug("onSaveVPPSettings()");

        if (!checkUpdateVppTab(false)) {
            return;
        }

        boolean saveSToken = true;
        this.showVPPConfirmationDialog = false;

        byte[] aesKey = null;
        try {
            // Only a newly typed token is checked. Null, empty or masked values skip the checks,
            // and so does an MTA working in the MTA account.
            if (!sessionInformation.isMtaWorkingInMtaAccount() && this.vppsToken != null && !this.vppsToken.contains("***") && !this.vppsToken.isEmpty()) {

                // check if new sToken is invalid or expired
                if (!forceSave) {

                    // refreshVPP discards the typed token and restores the mask.
                    if (!appleVppService.checkStokenValid(this.vppsToken)) {
                        Utilities.addGlobalMessageToContext("user_settings_vpp_sTokenInvalid", "user_settings_vpp_sTokenInvalid", FacesMessage.SEVERITY_ERROR);
                        this.refreshVPP();
                        return;
                    }

                    // check for differences in AppleIds
                    try {
                        // If the token's Apple IDs differ from the existing users, nothing is
                        // saved and the confirmation dialog opens instead.
                        if (!appleVppService.checkTokenBelongsToExistingUsers(this.vppsToken)) {
                            logger.warn("sToken AppleIDs are different");

                            saveSToken = false;
                            this.showVPPConfirmationDialog = true;
                        }
                    } catch (Exception e) {
                        // A failed lookup also blocks the save, but no dialog is shown.
                        logger.info("onSaveVPPSettings() - could not get VPPUsers. sToken invalid/expired for customerId: " + this.customer);
                        Utilities.addGlobalMessageToContext("apple_vpp_error_connection_error", "apple_vpp_error_connection_error", SEVERITY_ERROR);
                        saveSToken = false;
                    }

                }
            }

            // Encrypts and stores the token only if it was newly entered and differs from the
            // stored encrypted value. After this line vppsToken holds ciphertext, and the upload
            // date is stored as epoch milliseconds.
            if (saveSToken && !this.sessionInformation.isMtaWorkingInMtaAccount() && this.vppsToken != null && !this.vppsToken.isEmpty() && !this.vppsToken.contains("***") && !this.vppsToken.equals(customer.getPropertyValue("apple.vpp.stoken"))) {
                // in here, we will first test and save the new sToken

                // now we know, the contents of this.vppsToken represent a valid sToken ...or we dont care
                aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(this.customer.getCustomerId());
                this.vppsToken = AES.encryptAndEncode(StringUtils.getBytesUtf8(this.vppsToken), aesKey, mdmSystemConfiguration.getAesInitVector());
                customer.setProperty("apple.vpp.stoken", this.vppsToken);
                customer.setProperty("apple.vpp.stoken.uploaddate", Long.toString(System.currentTimeMillis()));
            }

            // These values go into the in-memory customer even when saveSToken is false. This
            // method persists them only on the saveSToken path.
            if (!this.sessionInformation.isMtaWorkingInMtaAccount() && this.vppsTokenAppleId != null && !this.vppsTokenAppleId.isEmpty()) {
                customer.setProperty("apple.vpp.stoken.appleid", this.vppsTokenAppleId);
            }

            if (!this.sessionInformation.isMtaWorkingInMtaAccount() && this.vppsTokenCountry != null && !this.vppsTokenCountry.isEmpty()) {
                customer.setProperty("apple.vpp.stoken.country", this.vppsTokenCountry);
            }

            if (saveSToken) {
                customer.setProperty("apple.vpp.autoassign", this.selectedVppLicenseAssigment);

                saveCustomer();

                // success
                this.vppsToken = null;

                // force reload of user list as this might have changed.
                this.userBean.refresh();

                // Re-reads the stored ciphertext so the field shows the mask again.
                this.refreshVPP();
                Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", SEVERITY_INFO);
            }

        } catch (EncryptionException e) {
            logger.error("could not encrypt scepChallengePwd", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
            return;
        } catch (Exception e) {
            logger.error("onSaveVPPSettings() - Exception occurred: ", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
            return;
        } finally {
            // aesKey is non-null only when a new token was encrypted.
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
            }

            aesKey = null;
        }
    }


    /**
     * Closes the VPP confirmation dialog without saving anything.
     */
    public void onCloseVppSettingsConfirmDialog() {
        logger.debug("onCloseVppSettingsConfirmDialog()");
        this.showVPPConfirmationDialog = false;
    }


    // **************************************************************************


    /**
     * Reloads the APNS keystore data and the AirPlay destination configuration of the current customer.
     */
    public void refreshApns() {
        logger.debug("refreshApns()");

        // Cleared first so that a customer without a keystore, or a read failure, shows empty
        // fields.
        this.apnsKeystoreDevelopment = null;
        this.apnsKeystoreTopic = "";
        this.apnsKeystoreValidTo = null;
        this.uploadedKeyStoreBytes = null;

        byte[] aesKey = null;
        try {
            if (customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE") != null) {
                aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(this.customer.getCustomerId());
                APNSKeystoreTools apnsTools = new APNSKeystoreTools(customer, aesKey, mdmSystemConfiguration.getAesInitVector());
                this.apnsKeystoreDevelopment = apnsTools.isDevelopmentCert();
                this.apnsKeystoreTopic = apnsTools.getPushTopic();
                this.apnsKeystoreValidTo = apnsTools.getValidTo();
                // Compared to the exact current millisecond, not by calendar day.
                this.apnsKeystoreValidToExpired = this.apnsKeystoreValidTo.getTime() < System.currentTimeMillis();
                this.apnsAppleId = customer.getPropertyValue("APPLE_PUSHSERVER_APPLEID");
            }
        } catch (Exception e) {
            logger.warn("could not reload APNS keystore data", e);
        } finally {
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
                aesKey = null;
            }
        }

        // AirPlay destinations load only once per view, so later refreshes keep in-memory edits.
        if (this.tmpAirPlayDestinationConfig == null) {
            String tmpConfigString = customer.getPropertyValue("apple.airplay.destinations");
            if (tmpConfigString != null) {
                try {
                    this.tmpAirPlayDestinationConfig = IOSAirPlayDestinationConfiguration.readFromBytes(StringUtils.getBytesUtf8(tmpConfigString));
                }
                catch (ParseException e) {
                    // The config stays null here, so the next refresh tries to parse again.
                    logger.warn("could not read IOSAirPlayDestinationConfiguration", e);
                }
            }
            else {
                // With no stored value, the editor starts with an empty configuration.
                this.tmpAirPlayDestinationConfig = new IOSAirPlayDestinationConfiguration();
            }
        }
    }


    public boolean checkUpdateApnsTab(boolean methodCallByUi) {
        // Evaluated left to right, so the rights check runs first.
        return SecurityUtilities.hasUserSufficientRights("UPDATE_APNS_SETTINGS", methodCallByUi) && isPlatformIosAvailable() && isPlatformIos();
    }


    public boolean checkUpdateAirplayTab(boolean methodCallByUi) {
        // Same as the APNS tab, and also refused for an MTA working in the MTA account.
        return SecurityUtilities.hasUserSufficientRights("UPDATE_AIRPLAY_SETTINGS", methodCallByUi) && isPlatformIosAvailable() && isPlatformIos() && !this.sessionInformation.isMtaWorkingInMtaAccount();
    }


    /**
     * First step of a two-step upload. The bytes are kept in the bean until the password dialog
     * confirms or cancels.
     */
    public void onUploadAPNSKeystore(FileUploadEvent event) {
        logger.debug("onUploadAPNSKeystore()");

        // check rights
        if (!checkUpdateApnsTab(false)) {
            return;
        }

        this.uploadedAPNSKeystoreFile = event.getFile();
        if (this.uploadedAPNSKeystoreFile == null) {
            logger.error("onUploadAPNSKeystore() - uploadedFile is null");
            return;
        }

        // An empty file is rejected before reading.
        if (this.uploadedAPNSKeystoreFile.getSize() == 0) {
            Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", SEVERITY_ERROR);
            return;
        }

        InputStream in = null;
        try {
            in = uploadedAPNSKeystoreFile.getInputstream();
            this.uploadedKeyStoreBytes = IOUtils.toByteArray(in);

            logger.debug("uploaded APNS keystore size is " + this.uploadedAPNSKeystoreFile.getSize());
        } catch (Exception e) {
            logger.error("onUploadAPNSKeystore() - Exception occurred: ", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
            this.showAPNSCertPasswordDialog = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.warn("could not close input stream ", e);
                }
            }
        }
        this.showAPNSCertPasswordDialog = true;
    }


    /**
     * Only sets bean fields. The keystore is not stored here, and the message asks the user to
     * save.
     */
    public void onConfirmApnsCertPassword() {
        logger.debug("onConfirmApnsCertPassword()");

        // check rights
        if (!checkUpdateApnsTab(false)) {
            return;
        }

        // The dialog stays open so the password can be entered again.
        if (this.uploadedKeyStorePassword == null || this.uploadedKeyStorePassword.isEmpty()) {
            Utilities.addGlobalMessageToContext("pkcs12_keystore_password_not_given", "pkcs12_keystore_password_not_given", SEVERITY_ERROR);
            return;
        } else {
            // On false, validateKeystoreInput has already added the error message.
            if (this.validateKeystoreInput()) {
                try {
                    APNSKeystoreTools apnsTools = new APNSKeystoreTools(this.uploadedKeyStoreBytes, this.uploadedKeyStorePassword.toCharArray());

                    // Apple MDM push topics start with this prefix, so any other certificate is
                    // refused.
                    if (!apnsTools.getPushTopic().startsWith("com.apple.mgmt.")) {
                        this.apnsTopicAndKeystoreValid = false;
                        logger.info("Could not read uploaded keystore, reason: APNS keystore topic does not starts with com.apple.mgmt.");
                        Utilities.addGlobalMessageToContext("pkcs12_keystore_topic_invalid_start", "pkcs12_keystore_topic_invalid_start", SEVERITY_ERROR);
                        this.showAPNSCertPasswordDialog = false;
                        return;
                    }

                    this.apnsKeystoreDevelopment = apnsTools.isDevelopmentCert();
                    this.apnsKeystoreTopic = apnsTools.getPushTopic();
                    this.apnsKeystoreValidTo = apnsTools.getValidTo();
                    this.apnsKeystoreValidToExpired = this.apnsKeystoreValidTo.getTime() < System.currentTimeMillis();
                    this.apnsTopicAndKeystoreValid = true;

                    // The Apple ID entered with the upload becomes the current one, and the upload
                    // field is cleared for the next upload.
                    this.apnsAppleId = this.apnsAppleIdUpload;
                    this.apnsAppleIdUpload = "";
                    this.showAPNSCertPasswordDialog = false;
                    Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", SEVERITY_INFO);

                } catch (Exception e) {
                    logger.error("onUploadAPNSKeystore() - Exception occurred: ", e);
                    this.showAPNSCertPasswordDialog = false;
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", SEVERITY_ERROR);
                }
            }
            // Once a password was given, the dialog closes whatever the outcome.
            this.showAPNSCertPasswordDialog = false;
        }
    }


    /**
     * Drops everything belonging to the pending upload.
     */
    public void onCancelApnsCertPassword() {
        logger.debug("onCancelApnsCertPassword()");
        this.uploadedAPNSKeystoreFile = null;
        this.uploadedKeyStoreBytes = null;
        this.uploadedKeyStorePassword = null;
        this.apnsAppleIdUpload = null;
        this.showAPNSCertPasswordDialog = false;
    }


    private boolean validateKeystoreInput() {
        if (this.uploadedKeyStorePassword != null) {
            this.keystorePassword = this.uploadedKeyStorePassword;
        }

        if (this.uploadedKeyStoreBytes != null) {
            KeyStore keyStore;
            InputStream keystoreIn = null;
            try {
                // Loading a PKCS12 store with the wrong password throws, so this also checks the
                // password.
                keyStore = KeyStore.getInstance("PKCS12");
                keystoreIn = new ByteArrayInputStream(this.uploadedKeyStoreBytes);
                keyStore.load(keystoreIn, keystorePassword.toCharArray());
            } catch (Exception e) {
                logger.info("could not read uploaded keystore, reason: " + e.getMessage());
                Utilities.addGlobalMessageToContext("pkcs12_keystore_not_readable", "pkcs12_keystore_not_readable", SEVERITY_ERROR);
                return false;
            } finally {
                if (keystoreIn != null) {
                    try {
                        keystoreIn.close();
                    } catch (IOException e) {
                        logger.warn("could not close uploaded keystore ByteArrayInputStream", e);
                    }
                }
            }
        }

        // Also true when no bytes were uploaded, since then nothing is checked.
        return true;
    }

}
