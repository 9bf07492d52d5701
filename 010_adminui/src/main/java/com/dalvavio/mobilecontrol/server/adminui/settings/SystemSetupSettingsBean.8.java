package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appledep.AppleDepService;
import com.dalvavio.mobilecontrol.server.appledep.AppleDepWebserviceInterfaceWithSessionInformation;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepInvalidServerTokenException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepPublicKeyCreationException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepPublicKeyReadoutException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepServerTokenDecryptionException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepWebserviceException;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.AccountDetails;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertImporter;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.sgnintegration.ConfigPackageTools;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletResponse;
import org.apache.poi.util.IOUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * View-scoped JSF bean behind the system setup tabs for audit log, SGN and Apple DEP settings. It
 * is Serializable because a view-scoped bean can be stored between requests. The SGN and DEP
 * handlers use customer without a null check, so the customer must be loaded before any of them
 * runs.
 */
@Named("systemSetupSettingsBean")
@ViewScoped
@SuppressWarnings("serial")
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
    private CertImporter certImporter;

    @Inject
    private AppleDepService appleDepService;

    @Inject
    private AppleDepWebserviceInterfaceWithSessionInformation appleDepWebserviceInterface;

    @Inject
    protected FacesContextService facesContextService;

    private Customer customer;

    private boolean auditLogActive;

    // SGN
    private UploadedFile uploadedSgnFile;

    /**
     * Null means no service URL is known. An upload clears it first and sets it only after the
     * package parses, and onSaveSgnSettings refuses to save while it is null.
     */
    private String sgnServiceUlr;

    private AccountDetails appleDepAccountDetails;

    private Date appleDepServerExpiryDate;

    private ServerToken appleDepServerToken;

    /**
     * Holds the token from the latest upload until onSaveAppleDEPSettings promotes it to
     * appleDepServerToken. Each new upload resets it to null first.
     */
    private ServerToken tempAppleDepServerToken;

    /**
     * Saves the audit log settings; when enabling, generates the audit log keys that are not set yet.
     */
    public void onSaveAuditLogSettings() {

        if (auditLogActive) {
            String key1 = null;
            String key2 = null;

            if (!mdmSystemConfiguration.isCoreAuditLogChecksumKeySet()) {
                key1 = generateAuditLogKey();
            }

            if (!mdmSystemConfiguration.isCoreAuditLogKeySet()) {
                key2 = generateAuditLogKey();
            }

            // all properties not set yet
            if (!mdmSystemConfiguration.isCoreAuditLogChecksumKeySet()
                    && !mdmSystemConfiguration.isCoreAuditLogKeySet() && key1 != null && key2 != null) {

                // Keys are stored only when neither one is set yet. If exactly one already exists,
                // no key is written here and the enabled flag is still saved below.
                mdmSystemConfiguration.setConfiguration("config.core.auditLogKey", key1, sessionInformation.getUserName(), true);
                mdmSystemConfiguration.setConfiguration("config.core.auditLogChecksumKey", key2, sessionInformation.getUserName(), true);
            } else {
                // keys are missing and could not be generated
                if (!mdmSystemConfiguration.isCoreAuditLogChecksumKeySet()
                        && !mdmSystemConfiguration.isCoreAuditLogKeySet() && (key1 == null || key2 == null)) {
                    // This error only occurs when both keys were missing and at least one could
                    // not be generated. The flag is then left unchanged, so auditing is never
                    // switched on without keys.
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                            FacesMessage.SEVERITY_ERROR);

                    return;
                }
            }
        }

        // The flag is written whether it is being enabled or disabled. Disabling never touches the
        // stored keys.
        mdmSystemConfiguration.setConfiguration("config.core.auditLogEnabled", BooleanParser.parseStringText(auditLogActive),
                sessionInformation.getUserName());

        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
                FacesMessage.SEVERITY_INFO);
    }

    /**
     * Returns null on any hashing or encryption failure; callers treat null as "could not
     * generate". The result is 64 random bytes hashed with SHA-256 into a 32-byte value, which is
     * then AES-encrypted with the system key and IV and encoded as a string.
     */
    protected String generateAuditLogKey() {
        byte[] encKey = null;
        try {
            encKey = mdmSystemConfiguration.generateAesKey();

            byte[] auditLogKey = new byte[64];
            SecureRandom rnd = new SecureRandom();
            rnd.nextBytes(auditLogKey);

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(auditLogKey);
            byte[] digest = md.digest();

            return AES.encryptAndEncode(digest, encKey, mdmSystemConfiguration.getAesInitVector());
        } catch (NoSuchAlgorithmException | EncryptionException e) {
            logger.error("could not generate key", e);
        } finally {
            // Wipes the AES key from memory on every path, including failures. The null check
            // covers the case where generateAesKey threw before assigning it.
            if (encKey != null) {
                Arrays.fill(encKey, (byte) 0);
            }
        }

        return null;

    }

    /**
     * @param methodCallByUi:
     *            true if check was called from website, false if it was an internal check
     * @return true if user is sufficient rights are present
     */
    public boolean checkUpdateAuditLogTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("EDIT_AUDITLOG_SETTINGS", methodCallByUi);
    }

    private void reloadCustomer() {
        try {
            this.customer = customerService.get(sessionInformation.getCustomerId());
        } catch (PersistenceOperationException pe) {
            logger.error("could not load customer with id " + sessionInformation.getCustomerId()
                    + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } catch (ObjectNotFoundException onf) {
            logger.error("could not find customer with id " + sessionInformation.getCustomerId(), onf);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                    FacesMessage.SEVERITY_ERROR);
        }
    }

    /*************** LDAP ******************/

    /**
     * @param methodCallByUi:
     *            true if check was called from website, false if it was an internal check
     * @return true if user is sufficient rights are present
     */
    public boolean checkUpdateLdapTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("UPDATE_LDAP_SETTINGS", methodCallByUi);
    }

    /**
     * All four conditions are required. The user management mode must be exactly "external", and
     * an absent property fails the check. Handlers pass false for internal checks and true when
     * the call comes from the UI.
     */
    public boolean checkUpdateSgnTab(boolean methodCallByUi) {
        final String userManagementMode = customer.getPropertyValue("general.usermanagement.mode");
        return SecurityUtilities.hasUserSufficientRights("UPDATE_SGN_SETTINGS", methodCallByUi)
                && customer.getAdvancedLicense()
                && !sessionInformation.isMtaWorkingInMtaAccount()
                && "external".equals(userManagementMode);
    }

    public void onSaveSgnSettings() {
        logger.debug("onSaveSgnSettings()");

        if (!checkUpdateSgnTab(false)) {
            return;
        }

        // A null URL here means no valid config package was uploaded, or the last upload failed to
        // parse.
        if (this.sgnServiceUlr == null) {
            logger.error("SGN service URL not set");
            Utilities.addGlobalMessageToContext("user_settings_sgn_upload_valid_zip",
                    "user_settings_sgn_upload_valid_zip", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // import the certificate of the sgn url into the truststore
        try {
            // Failure to import the certificate is only logged, and the customer is still saved.
            // The truststore alias is the customer id followed by "sgn".
            certImporter.importCertificateIntoTruststore(this.sgnServiceUlr, customer.getCustomerId() + "sgn");
        } catch (Exception e) {
            logger.warn("could not check or trust SSL certificates", e);
        }

        saveCustomer();
    }

    public void onUploadSgnZip(FileUploadEvent event) {
        logger.debug("onUploadSgnZip()");
        if (!checkUpdateSgnTab(false)) {
            return;
        }

        // reset customer server url
        this.sgnServiceUlr = null;

        this.uploadedSgnFile = event.getFile();
        if (uploadedSgnFile == null) {
            logger.error("onUploadSgnZip() - uploadedFile is null");
            return;
        }

        // reject empty files
        if (uploadedSgnFile.getSize() == 0) {
            Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
            return;
        }

        InputStream in = null;
        try {
            in = uploadedSgnFile.getInputstream();

            // The whole upload is buffered in memory before the service URL is extracted.
            ByteArrayInputStream bais = new ByteArrayInputStream(org.apache.commons.io.IOUtils.toByteArray(in));
            logger.debug("uploaded SGN zip file size is " + uploadedSgnFile.getSize());
            this.sgnServiceUlr = ConfigPackageTools.extractServiceUrl(bais);
            // Only the in-memory customer is changed here. The URL is persisted by
            // onSaveSgnSettings.
            customer.setProperty("sgn.serverUrl", this.sgnServiceUlr);

        } catch (ParseException pe) {
            logger.error("could not parsed SGN zip file", pe);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            logger.error("onUploadSgnZip() - Exception occurred: ", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.warn("could not close input stream " , e);
                }
            }
        }
    }

    public void onCreateSgnCertificate() {
        logger.debug("onCreateSgnCertificate()");

        if (!checkUpdateSgnTab(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        try {
            boolean created = CustomerUtils.createSGNCertificateIfNecessary(customer, mdmSystemConfiguration);
            // A newly created keypair is saved before the download below, so the file handed out
            // matches what is stored.
            if (created) {
                // ensure that the newly generated certificate is stored in the database
                logger.info("saving the new created customer sgn keypair");
                saveCustomer();
            }
        } catch (Exception e) {
            logger.error("could not create and save customer smc pki", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }

        OutputStream out = null;

        // Starts as an empty array so the finally block has something to wipe even if key
        // generation throws.
        byte[] customerKey = new byte[0];

        try {

            customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInformation.getCustomerId());

            X509Certificate caCert = CustomerUtils.getCustomerSGNCertificate(customer, customerKey);

            FacesContext context = FacesContext.getCurrentInstance();
            HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();

            response.setContentType("application/x-x509-ca-cert");

            String fileName = "smc_cert.cer";

            response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName
                    + "\"");

            out = response.getOutputStream();

            out.write(caCert.getEncoded());

            out.flush();

            // Stops JSF from rendering a page after the certificate bytes have been written to the
            // response.
            FacesContext.getCurrentInstance().responseComplete();

        } catch (Exception e) {
            logger.error("could not write smc crt file", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } finally {
            IOUtils.closeQuietly(out);

            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
            }
        }
    }

    public void refreshSgn() {
        logger.debug("refreshSgn()");
        // Reloads the URL from the customer properties, which discards any uploaded but unsaved
        // value.
        this.sgnServiceUlr = CustomerUtils.getPropertyValueOrDefault(customer,
                "sgn.serverUrl", null);
    }

    public void refreshAppleDep() {
        logger.debug("refreshAppleDep()");

        String accountInformationEnc = CustomerUtils.getPropertyValueOrDefault(customer,
                "apple.dep.accountDetails", null);

        String serverTokenEnc = CustomerUtils.getPropertyValueOrDefault(customer,
                "apple.dep.serverToken", null);

        // if there is no token or account information, leave account data empty
        if (serverTokenEnc != null && accountInformationEnc != null) {
            //details need to be read out
            byte[] customerKey = new byte[0];
            try {
                customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInformation.getCustomerId());

                // read out server token from customer properties
                byte[] serverTokenDec = AES.decodeAndDecrypt(serverTokenEnc, customerKey,
                        mdmSystemConfiguration.getAesInitVector());
                appleDepServerToken = JSONTools.fromJson(serverTokenDec, ServerToken.class);

                // The expiry string must be an ISO date-time with an offset or zone, otherwise
                // parsing throws and the catch below clears the displayed data.
                this.appleDepServerExpiryDate = Date.from(ZonedDateTime.parse(this.appleDepServerToken.getAccessTokenExpiry()).toInstant());


                //read out account information
                byte[] accountInformationDec = AES.decodeAndDecrypt(accountInformationEnc, customerKey,
                        mdmSystemConfiguration.getAesInitVector());
                this.appleDepAccountDetails = JSONTools.fromJson(accountInformationDec, AccountDetails.class);

            } catch (Exception e) {
                // The expiry and account details are cleared so the page does not show stale
                // values next to the error.
                this.appleDepServerExpiryDate = null;
                this.appleDepAccountDetails = null;
                logger.error("could not read out server token and/or account information for apple dep", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            } finally {
                if (customerKey != null) {
                    // Wipes the customer-specific key on every path.
                    Arrays.fill(customerKey, (byte) 0);
                    customerKey = null;
                }
            }
        }
    }

    /*************** Apple D.E.P. ******************/

    /**
     * @param methodCallByUi:
     *            true if check was called from website, false if it was an internal check
     * @return true if user is sufficient rights are present
     */
    public boolean checkUpdateAppleDEPTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("UPDATE_APPLE_DEP_SETTINGS", methodCallByUi)
                && !sessionInformation.isMtaWorkingInMtaAccount()
                && isPlatformIosAvailable()
                && isPlatformIos();
    }

    /**
     * Saves the customer and takes over a newly uploaded server token.
     */
    public void onSaveAppleDEPSettings() {
        logger.debug("onSaveAppleDEPSettings()");

        if (!checkUpdateAppleDEPTab(false)) {
            return;
        }

        // The customer is saved first; this persists the token and account properties set by the
        // upload. Only after that is the uploaded token promoted.
        saveCustomer();

        if(this.tempAppleDepServerToken != null) {
            this.appleDepServerToken = this.tempAppleDepServerToken;
        }
        refreshAppleDepProfiles();
    }

    public void onGetAppleDEPCertificate() {
        logger.debug("onGetAppleDEPCertificate()");

        if (!checkUpdateAppleDEPTab(true)) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("user has insufficient rights, action not allowed.");
            return;
        }

        OutputStream out = null;

        try {

            FacesContext context = facesContextService.getFacesContext();
            HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();

            response.setContentType("application/x-pem-file");

            // The file name contains the server FQDN and the customer name, so downloads from
            // different servers or customers can be told apart.
            String fileName = "apple_dep_" + mdmSystemConfiguration.getCoreServerFqdn() + "_" + customer.getName() + "_kpub.pem";

            response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName
                    + "\"");

            out = response.getOutputStream();

            appleDepService.writeAppleDepPublicKeyToOutputStreamPEMFormat(customer, out);

            // Ends the JSF lifecycle so that only the PEM content is sent.
            context.responseComplete();

        } catch (AppleDepPublicKeyCreationException ce) {
            logger.error("could not create apple dep key", ce);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } catch (AppleDepPublicKeyReadoutException re) {
            logger.error("could not read out apple dep key", re);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            logger.error("could not write smc PEM file", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } finally {
            IOUtils.closeQuietly(out);

        }
    }

    public void onUploadAppleDepServerToken(final FileUploadEvent event) {
        logger.debug("onUploadAppleDepServerToken()");

        if (!checkUpdateAppleDEPTab(false)) {
            return;
        }

        if (event.getFile() == null) {
            logger.error("onUploadAppleDepServerToken() - uploadedFile is null");
            return;
        }

        if (event.getFile().getSize() == 0) {
            Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
            return;
        }

        InputStream inputStream = null;

        byte[] customerKey = new byte[0];

        // Reset before parsing so a failed upload leaves no earlier token to promote on save.
        this.tempAppleDepServerToken = null;
        try {
            byte[] initVector = mdmSystemConfiguration.getAesInitVector();

            customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());

            inputStream = event.getFile().getInputstream();
            // Steps run in this order: decrypt the token, encrypt it for storage, authenticate
            // with it, then fetch account details. Any failure skips the property updates below,
            // so the customer keeps its previous token and account details.
            tempAppleDepServerToken = appleDepService.decryptServerToken(inputStream, customer);
            final String encryptedForProps = AES.encryptAndEncode(StringUtils.getBytesUtf8(JSONTools.toJsonString(tempAppleDepServerToken)), customerKey,
                    initVector);

            appleDepWebserviceInterface.authenticate(tempAppleDepServerToken);
            AccountDetails accountDetailsTmp = appleDepWebserviceInterface.getAccountDetails();

            final String encryptedAccountDataForProps = AES.encryptAndEncode(StringUtils.getBytesUtf8(JSONTools.toJsonString(accountDetailsTmp)), customerKey,
                    initVector);

            this.appleDepAccountDetails = accountDetailsTmp;
            this.appleDepServerExpiryDate = Date.from(ZonedDateTime.parse(this.tempAppleDepServerToken.getAccessTokenExpiry()).toInstant());

            // Set in memory only; the message below asks the user to save, which persists them
            // through onSaveAppleDEPSettings.
            customer.setProperty("apple.dep.serverToken", encryptedForProps);
            customer.setProperty("apple.dep.accountDetails", encryptedAccountDataForProps);

            Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
        }
        catch (AppleDepInvalidServerTokenException | AppleDepWebserviceException wsEx) {
            logger.error("onUploadAppleDepServerToken() - Exception occurred while requesting account details: ", wsEx);
            Utilities.addGlobalMessageToContext("user_settings_apple_dep_exception_accountDetails", "user_settings_apple_dep_exception_accountDetails", FacesMessage.SEVERITY_ERROR);
        }
        catch (AppleDepServerTokenDecryptionException stDecEx) {
            logger.error("onUploadAppleDepServerToken() - Exception occurred while decrypting server token: ", stDecEx);
            Utilities.addGlobalMessageToContext("user_settings_apple_dep_exception_decryptServerToken", "user_settings_apple_dep_exception_decryptServerToken", FacesMessage.SEVERITY_ERROR);
        }
        catch (Exception e) {
            logger.error("onUploadAppleDepServerToken() - Exception occurred: ", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(inputStream);
            // The customer-specific key is wiped whether the upload succeeded or failed.
            if (customerKey != null) {
                Arrays.fill(customerKey, (byte) 0);
                customerKey = null;
            }
        }
    }

}
