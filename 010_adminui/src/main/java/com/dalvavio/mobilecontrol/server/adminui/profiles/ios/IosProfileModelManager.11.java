package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;
import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.EAPClientConfiguration;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Pkcs12Certificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Wifi;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import javax.faces.application.FacesMessage;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.util.IOUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * View-scoped bean behind the iOS profile editor. It handles the cancel buttons of each payload
 * page, the VPN custom-data dialog and the upload of root and client certificates. Certificate
 * state lives in fields between requests, so the view must stay alive from upload through password
 * confirmation to save.
 */
@Named("iosProfileModelManager")
@ViewScoped
public class IosProfileModelManager extends IosProfileBaseBean implements Serializable {

    private UploadedFile uploadedFile;
    private List<MdmFile> mdmFileList;

    private boolean showConfiguration;

    private MobileConfig mobileConfig;

    private boolean editConfiguration;

    private List<SelectItem> selectablePolicyMaxGracePeriod;

    private Wifi tmpWifi;
    private boolean wifiTLS;
    private boolean wifiLEAP;
    private boolean wifiEAPFAST;
    private boolean wifiTTLS;
    private boolean wifiPEAP;
    private boolean wifiEAPSIM;
    private boolean showWifiPasscode;
    private boolean showWifiCompanySettings;

    private List<SelectItem> profileClientCertificates;
    private List<SelectItem> profileRootCertificates;

    private boolean showGeneralSecurityAuthenticate;

    private boolean showProxyManually;
    private boolean showProxyAutomatic;

    private List<VpnCustomSSLData> vpnCustomSSLData;

    private String vpnCustomDataKey;
    private String vpnCustomDataValue;

    private String certificateName;
    private String certificatePassword;
    private boolean showClientCertPasswordDialog;

    private byte[] uploadedKeyStoreBytes;

    private String certificateContent;
    private String tmpCertificatePassword;

    private RootCertificate tmpRootCertificate;
    private Pkcs12Certificate tmpPkcs12Certificate;

    private boolean scepAlternativeSubjectTypeNone;

    private String scepAlternativeSubjectValue;
    private String scepAlternativeSubjectNtUserName;

    @Inject
    protected FacesContextService facesContextService;

    private boolean showVpnCustomSslData;

    /**
     * Cancel handlers share one rule. When modifying, they return to the profile overview and
     * leave the payload untouched. When adding, they discard the half-built payload by setting it
     * to null and return to the page the user came from.
     */
    public void onCancelCode() {
        logger.debug("onCancelCode()");
        if (modifyPayload) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            mobileConfig.setPasswordPolicy(null);
        }
    }

    public void onCancelAppLock() {
        logger.debug("onCancelAppLock()");
        if (modifyPayload) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            mobileConfig.setAppLock(null);
        }
    }

    public void onCancelApn() {
        logger.debug("onCancelApn()");
        if (modifyPayload) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            mobileConfig.setApn(null);
        }
    }

    public void onCancelCellular() {
        logger.debug("onCancelCellular()");
        if (modifyPayload) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            mobileConfig.setCellular(null);
        }
    }

    public void onCancelWebcontentFilterConfig() {
        logger.debug("onCancelWebcontentFilterConfig()");
        if (modifyPayload) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            // Cancelling a new web content filter goes back to the filter type selection, not the
            // general list.
            currentPage = "/content/profiles/ios/configs/webcontentfiltertype.xhtml";
            mobileConfig.setWebContentFilter(null);
        }
    }

    public void onCancelGlobalProxy() {
        logger.debug("onCancelGlobalProxy()");
        if (modifyPayload) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            mobileConfig.setProfileGlobalProxy(null);
        }
    }

    public void onCancelScep() {
        logger.debug("onCancelScep()");
        if (modifyPayload) {
            currentPage = "/content/profiles/ios/showProfile.xhtml";
        } else {
            currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
            mobileConfig.setScep(null);
        }
    }


    /**
     * A list holding a single entry with an empty value counts as empty, as if it held only a
     * placeholder choice.
     */
    public boolean isProfileClientCertificatesEmpty() {
        return (this.profileClientCertificates.isEmpty()
                || (this.profileClientCertificates.size() == 1 && this.profileClientCertificates.get(0).getValue().toString().isEmpty()));
    }

    public void onSelectScepAlternativeSubjectType(final ValueChangeEvent event) {
        logger.info("onSelectScepAlternativeSubjectType");

        String newValue = (String)event.getNewValue();

        // The flag is reset first, so any value other than "none" turns it off.
        this.scepAlternativeSubjectTypeNone = false;

        // Choosing "none" also clears both subject values, so no stale value is kept with the
        // payload.
        if (newValue.equals("none")) {
            this.scepAlternativeSubjectTypeNone = true;
            this.scepAlternativeSubjectValue = null;
            this.scepAlternativeSubjectNtUserName = null;
        }
    }

    public void onApplyVPNCustomData() {
        logger.debug("onApplyVPNCustomData()");

        // The duplicate check uses VpnCustomSSLData.equals and applies only when adding. Editing
        // an existing key never counts as a duplicate.
        boolean duplicate = vpnCustomSSLData.contains(new VpnCustomSSLData(vpnCustomDataKey, vpnCustomDataValue)) && isAddNewVpnCustomSslData();
        if (duplicate) {
            // The error is attached to the key field of whichever page is showing, since both
            // pages use this dialog.
            if ("/content/profiles/ios/configs/perappvpn.xhtml".equals(currentPage)) {
                facesContextService.addErrorToComponent("iosProfileForm:perAppVpnCustomDataKey", "propertykey_duplicate");
            } else {
                facesContextService.addErrorToComponent("iosProfileForm:customDataKey", "propertykey_duplicate");
            }
        } else {
            // Edit mode matches the key case-insensitively and changes only the value. The key
            // itself stays as stored.
            if (!isAddNewVpnCustomSslData()) {
                // edit
                for (VpnCustomSSLData element : vpnCustomSSLData) {
                    if (vpnCustomDataKey.equalsIgnoreCase(element.getKey())) {
                        element.setValue(vpnCustomDataValue);
                        break;
                    }
                }
            } else {
                // add new
                vpnCustomSSLData.add(new VpnCustomSSLData(vpnCustomDataKey, vpnCustomDataValue));
                // Sorting after each add keeps the list in the element type's natural order.
                Collections.sort(vpnCustomSSLData);
            }
            // The dialog closes and its inputs clear only on success. After a duplicate error it
            // stays open with the entered values.
            showVpnCustomSslData = false;
            vpnCustomDataKey = null;
            vpnCustomDataValue = null;
        }
    }

    public void onCancelVPNCustomData() {
        logger.debug("onCancelVPNCustomData()");

        showVpnCustomSslData = false;
        vpnCustomDataKey = null;
        vpnCustomDataValue = null;
    }

    public void onEditVPNCustomData(final String propertyKey) {
        logger.debug("onEditVPNCustomData()");

        showVpnCustomSslData = true;
        setAddNewVpnCustomSslData(false);
        for (VpnCustomSSLData element : vpnCustomSSLData) {
            if (propertyKey.equalsIgnoreCase(element.getKey())) {
                vpnCustomDataKey = element.getKey();
                vpnCustomDataValue = element.getValue();
                break;
            }
        }
    }

    public void onAddNewCustomData() {
        logger.debug("onAddNewCustomData()");
        showVpnCustomSslData = true;
        setAddNewVpnCustomSslData(true);
        vpnCustomDataKey = "";
        vpnCustomDataValue = "";
    }

    public void onRemoveCustomData(final String propertyKey) {
        logger.debug("onRemoveCustomData()");
        // The probe carries an empty value. It removes a stored entry only if equals ignores the
        // value.
        vpnCustomSSLData.remove(new VpnCustomSSLData(propertyKey, ""));
        vpnCustomDataKey = null;
    }

    public void onSelectGeneralSecurity(final ValueChangeEvent event) {
        logger.debug("onSelectGeneralSecurity()");
        String newValue = (String)event.getNewValue();
        showGeneralSecurityAuthenticate = false;
        // Only "auth" shows the authentication fields. Every other value hides them.
        if (newValue.equals("auth")) {
            showGeneralSecurityAuthenticate = true;
        }
    }

    public void onChangeWifiEncType(final ValueChangeEvent event) {
        logger.debug("onChangeWifiEncType()");
        String newValue = (String)event.getNewValue();
        showWifiPasscode = false;
        showWifiCompanySettings = false;
        // Plain encryption types show the passcode field. Company types show the EAP settings. Any
        // other value hides both.
        if (newValue.equals("WEP") || newValue.equals("WPA") || newValue.equals("Any")) {
            showWifiPasscode = true;
        } else if (newValue.equals("company_WEP") || newValue.equals("company_WPA") || newValue.equals("company_Any")) {
            // Each switch to a company type replaces the EAP client configuration with a new one.
            // EAP settings entered earlier are lost, and tmpWifi must already be set.
            tmpWifi.setEapClientConfiguration(new EAPClientConfiguration());
            showWifiCompanySettings = true;
        }
    }

    public void onSelectProxyTyp(final ValueChangeEvent event) {
        logger.info("onSelectProxyTyp");

        String newValue = (String)event.getNewValue();
        showProxyManually = false;
        showProxyAutomatic = false;

        // Proxy types other than "Manual" and "Auto" hide both sections.
        if ("Manual".equals(newValue)) {
            showProxyManually = true;
        } else if ("Auto".equals(newValue)) {
            showProxyAutomatic = true;
        }
    }

    /**
     * Resets the upload state after a rejected save so the next upload starts from nothing.
     */
    private void initCertificateDefault() {
        logger.debug("initCertificateDefault()");
        this.uploadedFile = null;
        this.certificateName = null;
        this.certificatePassword = null;
        this.tmpCertificatePassword = null;
        this.certificateContent = null;
    }

    /**
     * Root certificates are parsed at once. A PKCS12 client certificate cannot be read without its
     * password, so only its raw bytes are kept in uploadedKeyStoreBytes and the password dialog is
     * opened. onConfirmClientCertPassword finishes the job.
     */
    private void uploadCertificate(final boolean isRootCert, final FileUploadEvent event) {
        logger.debug("onUploadCertificate()");
        try {
            uploadedFile = event.getFile();
            if (uploadedFile == null) {
                return;
            }
            // An empty upload is rejected before any stream is opened. The certificate fields keep
            // whatever they held before.
            if (uploadedFile.getSize() == 0) {
                Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
                return;
            }
            String filename = uploadedFile.getFileName();
            filename = filename.replaceAll("[^a-zA-Z0-9.]", "_");
            String contentType = uploadedFile.getContentType();
            if (contentType == null || contentType.isEmpty()) {
                contentType = "application/octet-stream";
            }
            InputStream in = null;
            try {
                in = new BufferedInputStream(uploadedFile.getInputstream());
                if (isRootCert) {
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate)cf.generateCertificate(in);
                        // The stored content is the certificate's DER encoding, not the uploaded
                        // bytes. A PEM upload therefore ends up saved as DER.
                        uploadedKeyStoreBytes = cert.getEncoded();
                        // The display name is cut to 60 characters plus "...". A 75-character DN
                        // becomes 63 characters. A DN of exactly 60 characters also gets the "..."
                        // because the test is >= 60.
                        if (cert.getSubjectDN().toString().length() >= 60) {
                            certificateName = cert.getSubjectDN().toString().substring(0, 60) + "...";
                        } else {
                            certificateName = cert.getSubjectDN().toString();
                        }
                        certificateContent = Base64.encodeBase64String(uploadedKeyStoreBytes);
                    } catch (Exception e) {
                        logger.warn("could not read x.509 certificate", e);
                        Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                        certificateName = null;
                        certificateContent = null;
                    }
                } else {
                    uploadedKeyStoreBytes = IOUtils.toByteArray(in);
                    showClientCertPasswordDialog = true;
                }
            } finally {
                // The upload reference is dropped on every path. Only the extracted bytes and
                // fields outlive this call.
                uploadedFile = null;
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        logger.warn("could not close input stream ", e);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("could not upload certificate", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * A null or empty password loads the keystore with an empty char array. It also records "" as
     * the password saved with the certificate.
     */
    public void onConfirmClientCertPassword() {
        logger.debug("onConfirmClientCertPassword()");
        boolean passwordGiven = (certificatePassword != null && !certificatePassword.isEmpty());
        InputStream in = null;
        try {
            in = new ByteArrayInputStream(uploadedKeyStoreBytes);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            if (passwordGiven) {
                ks.load(in, certificatePassword.toCharArray());
                tmpCertificatePassword = certificatePassword;
            } else {
                ks.load(in, "".toCharArray());
                tmpCertificatePassword = "";
            }
            Enumeration<String> aliases = ks.aliases();
            // Only the first alias is read. An empty keystore throws here, and the catch below
            // reports it as unreadable.
            Certificate cert = ks.getCertificate(aliases.nextElement());
            X509Certificate x509cert = (X509Certificate)cert;
            if (x509cert.getSubjectDN().toString().length() >= 60) {
                certificateName = x509cert.getSubjectDN().toString().substring(0, 60) + "...";
            } else {
                certificateName = x509cert.getSubjectDN().toString();
            }
            // The saved content is the whole PKCS12 file, not just the certificate. That is why
            // tmpCertificatePassword must be stored alongside it.
            certificateContent = Base64.encodeBase64String(uploadedKeyStoreBytes);
        } catch (Exception e) {
            logger.warn("could not read pkcs12 certificate", e);
            Utilities.addGlobalMessageToContext("pkcs12_keystore_not_readable", "pkcs12_keystore_not_readable", FacesMessage.SEVERITY_ERROR);
            certificateName = null;
            certificateContent = null;
            certificatePassword = null;
        } finally {
            // The typed password is cleared and the dialog closed whether loading succeeded or
            // not.
            certificatePassword = null;
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.warn("could not close input stream ", e);
                }
            }
            showClientCertPasswordDialog = false;
        }
    }

    public void onCancelClientCertPassword() {
        logger.debug("onCancelClientCertPassword()");
        certificateName = null;
        certificateContent = null;
        certificatePassword = null;
        showClientCertPasswordDialog = false;
    }

    /**
     * A null certificateName means no upload was parsed successfully. That is the only
     * precondition checked before saving.
     */
    public void onSaveCertificate(final boolean isRootCert) {
        logger.debug("onSaveCertificate()");
        if (certificateName == null) {
            logger.info("certificate could not be/was not uploaded");
            Utilities.addGlobalMessageToContext("config_android_profile_certificate_upload_error",
                    "config_android_profile_certificate_upload_error", FacesMessage.SEVERITY_ERROR);
            initCertificateDefault();
            return;
        }

        if (isRootCert) {
            // Duplicates are detected by display name, which is the possibly truncated subject DN.
            // Two certificates whose DNs share the first 60 characters count as the same. The
            // entry with the same UUID is skipped, so re-saving an edited certificate does not
            // collide with itself.
            for (RootCertificate cert : mobileConfig.getRootCertificates()) {
                if (cert.getPayloadCertificateFileName().equals(certificateName) && !cert.getPayloadUUID().equals(tmpRootCertificate.getPayloadUUID())) {
                    logger.info("certificate already exists in profile");
                    Utilities.addGlobalMessageToContext("general_certificate_already_exists_in_profile",
                            "general_certificate_already_exists_in_profile", FacesMessage.SEVERITY_ERROR);
                    initCertificateDefault();
                    return;
                }
            }
            tmpRootCertificate.setPayloadCertificateFileName(certificateName);

            try {
                tmpRootCertificate.setPayloadContent(certificateContent);
                tmpRootCertificate.setPayloadCertificateFileName(certificateName);
            } catch (IOException e) {
                logger.error("could not set payload content for root certificate ", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return;
            }

            // In edit mode the entry with the matching UUID is replaced. If no UUID matches,
            // nothing is added to the list.
            if (modifyPayload) {
                // edit certificate
                List<RootCertificate> certList = mobileConfig.getRootCertificates();
                for (int i = 0; i < certList.size(); i++) {
                    if (certList.get(i).getPayloadUUID().equals(tmpRootCertificate.getPayloadUUID())) {
                        certList.set(i, tmpRootCertificate);
                        break;
                    }
                }

                // The old drop-down entry is removed so the one added below carries the new name.
                // Without this, an edited certificate would be listed twice.
                SelectItem rootCertItem = null;
                for (SelectItem item : profileRootCertificates) {
                    if (item.getValue().equals(tmpRootCertificate.getPayloadUUID())) {
                        rootCertItem = item;
                    }
                }
                if (rootCertItem != null) {
                    profileRootCertificates.remove(rootCertItem);
                }
            } else {
                // add new certificate
                mobileConfig.addRootCertificate(tmpRootCertificate);
            }

            IosProfileUtils.setDescriptionForRootCertificateConfig(tmpRootCertificate);
            // Drop-down entries use the payload UUID as value and the display name as label.
            profileRootCertificates.add(new SelectItem(tmpRootCertificate.getPayloadUUID(), tmpRootCertificate.getPayloadCertificateFileName()));
        } else {
            for (Pkcs12Certificate cert : mobileConfig.getPkcs12Certificates()) {
                if (cert.getPayloadCertificateFileName().equals(certificateName) && !cert.getPayloadUUID().equals(tmpPkcs12Certificate.getPayloadUUID())) {
                    logger.info("certificate already exists in profile");
                    Utilities.addGlobalMessageToContext("general_certificate_already_exists_in_profile",
                            "general_certificate_already_exists_in_profile", FacesMessage.SEVERITY_ERROR);
                    initCertificateDefault();
                    return;
                }
            }
            tmpPkcs12Certificate.setPayloadCertificateFileName(certificateName);

            try {
                tmpPkcs12Certificate.setPayloadContent(certificateContent);
                tmpPkcs12Certificate.setPayloadCertificateFileName(certificateName);
                tmpPkcs12Certificate.setPassword(tmpCertificatePassword);
            } catch (IOException e) {
                logger.error("could not set payload content for client certificate ", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return;
            }

            if (modifyPayload) {
                // edit certificate
                List<Pkcs12Certificate> certList = mobileConfig.getPkcs12Certificates();
                for (int i = 0; i < certList.size(); i++) {
                    if (certList.get(i).getPayloadUUID().equals(tmpPkcs12Certificate.getPayloadUUID())) {
                        certList.set(i, tmpPkcs12Certificate);
                        break;
                    }
                }

                SelectItem clientCertItem = null;
                for (SelectItem item : profileClientCertificates) {
                    if (item.getValue().equals(tmpPkcs12Certificate.getPayloadUUID())) {
                        clientCertItem = item;
                    }
                }
                if (clientCertItem != null) {
                    profileClientCertificates.remove(clientCertItem);
                }
            } else {
                // add new certificate
                mobileConfig.addPkcs12Certificate(tmpPkcs12Certificate);
            }

            IosProfileUtils.setDescriptionForClientCertificateConfig(tmpPkcs12Certificate);
            profileClientCertificates.add(new SelectItem(tmpPkcs12Certificate.getPayloadUUID(), tmpPkcs12Certificate.getPayloadCertificateFileName()));
        }
        // Only a successful save returns to the overview. Every error path leaves the current page
        // unchanged.
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }

    public void onUploadRootCertificate(final FileUploadEvent event) {
        logger.debug("onUploadRootCertificate()");
        uploadCertificate(true, event);
    }

    public void onUploadClientCertificate(final FileUploadEvent event) {
        logger.debug("onUploadClientCertificate()");
        uploadCertificate(false, event);
    }

    public void onCancelWebcontentFilterBlacklistImport() {
        logger.debug("onCancelWebcontentFilterBlacklistImport");
        currentPage = "/content/profiles/ios/configs/webcontentfilterblacklist.xhtml";
    }

    private boolean isEapTypeSet() {
        // True if at least one EAP type checkbox is selected.
        return (wifiTLS || wifiLEAP || wifiEAPFAST || wifiTTLS || wifiPEAP || wifiEAPSIM);
    }

    public SessionInformation getSessionInformation() {
        return sessionInformation;
    }

    public void setSessionInformation(final SessionInformation sessionInformation) {
        this.sessionInformation = sessionInformation;
    }

    public UploadedFile getUploadedFile() {
        return uploadedFile;
    }

    public void setUploadedFile(final UploadedFile uploadedFile) {
        this.uploadedFile = uploadedFile;
    }

    public List<MdmFile> getMdmFileList() {
        return mdmFileList;
    }

    public void setMdmFileList(final List<MdmFile> mdmFileList) {
        this.mdmFileList = mdmFileList;
    }

    public boolean isShowConfiguration() {
        return showConfiguration;
    }

    public void setShowConfiguration(final boolean showConfiguration) {
        this.showConfiguration = showConfiguration;
    }

    public MobileConfig getMobileConfig() {
        return mobileConfig;
    }

    public void setMobileConfig(final MobileConfig mobileConfig) {
        this.mobileConfig = mobileConfig;
    }

    public boolean isEditConfiguration() {
        return editConfiguration;
    }

    public List<SelectItem> getSelectablePolicyMaxGracePeriod() {
        return selectablePolicyMaxGracePeriod;
    }
}
