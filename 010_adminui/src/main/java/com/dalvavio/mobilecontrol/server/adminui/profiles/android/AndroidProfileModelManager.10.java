package com.dalvavio.mobilecontrol.server.adminui.profiles.android;

import com.dalvavio.mobilecontrol.android.profile.Parameter;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import javax.faces.application.FacesMessage;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.util.IOUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * View-scoped bean that edits the VPN and certificate sections of an Android profile held in
 * smcProfileContainer. tmpProfileSectionExtended is the section being edited; when it is null, the
 * next save creates a new section with a fresh UUID.
 */
@Named("androidProfileModelManager")
@ViewScoped
public class AndroidProfileModelManager extends AndroidProfileBaseBean implements Serializable {

    private SmcProfileContainer smcProfileContainer;

    // Tmp Attributes
    private ProfileSectionExtended tmpProfileSectionExtended;

    private List<SelectItem> selectablePasswordType;
    private String passwordType;

    private List<SelectItem> selectablePasswordPolicyMinLength;
    private String passwordPolicyMinLength;

    private List<SelectItem> selectablePasswordPolicyMaxInactivitiy;
    private String passwordPolicyMaxInactivity;

    private String passwordPolicyExpirationTimeInDay;

    private List<SelectItem> selectablePasswordPolicyMinLetters;
    private String passwordPolicyMinLetters;

    private String passwordPolicyMinLowerCase;
    private String passwordPolicyMinNonLetter;
    private String passwordPolicyMinNumeric;
    private String passwordPolicyMinSymbol;
    private String passwordPolicyMinUpperCase;
    private String passwordPolicyMinHistoryLength;
    private String passwordPolicyMaxFailedAttempts;

    // VPN
    private List<SelectItem> selectableVpnTypes;
    private String vpnType;
    private String vpnName;
    private String vpnHost;
    private String vpnClientCert;
    private String vpnCaCert;
    private String vpnIpsecPsk;
    private String vpnUserPassword;
    private String vpnUsername;
    private String vpnCiscoCertType;
    private boolean showVpnCiscoClientCertType;
    private boolean showVpnClientCert;
    private boolean showVpnCaCert;
    private boolean showVpnUserPassword;
    private boolean showVpnUsername;
    private boolean showVpnIpsecPsk;

    // Certificates List
    private List<SelectItem> profileClientCertificates;
    private List<SelectItem> profileRootCertificates;

    // Upload/Editing of certificate
    private UploadedFile uploadedFile;
    private String certificateName;
    private String oldCertName;
    private String certificatePassword;
    private String tmpCertificatePassword;
    private String certificateContent;

    private boolean showClientCertPasswordDialog;

    /**
     * For a root certificate this holds the encoded certificate. For a client certificate it holds
     * the raw uploaded PKCS12 file, pending the password dialog.
     */
    private byte[] uploadedKeyStoreBytes;

    public void onSaveVpn() {
        logger.debug("onSaveVpn()");

        // do not overwrite uuid for existing profile section
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(
                    "vpn", "1", tmpProfileSectionExtended.getUuid(), vpnName));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(
                    "vpn", "1", UUID.randomUUID().toString(), vpnName));
        }

        // add parameter
        tmpProfileSectionExtended.addParameter("profileName", vpnName);

        tmpProfileSectionExtended.addParameter("serverName", vpnHost);

        tmpProfileSectionExtended.addParameter("vpnType", vpnType);
        if("Cisco".equals(vpnType)) {
            tmpProfileSectionExtended.addParameter("ciscoCertType", vpnCiscoCertType);

            if("manual".equals(vpnCiscoCertType)) {
                tmpProfileSectionExtended.addParameter("userCertificate", vpnClientCert);
            }
        } else if ("l2tpIpsecCrt".equals(vpnType)) {
            // " - - - " is the empty entry of the certificate lists. At least one real client or
            // CA certificate must be chosen for this VPN type.
            if ((vpnClientCert==null||vpnClientCert.isEmpty()||vpnClientCert.equals(" - - - ")) &&
                    (vpnCaCert==null||vpnCaCert.isEmpty()||vpnCaCert.equals(" - - - "))) {
                Utilities.addGlobalMessageToContext("certificate_required", "certificate_required",
                        FacesMessage.SEVERITY_ERROR);
                // tmpProfileSectionExtended is not cleared on this early return. A corrected retry
                // therefore still reuses the same UUID.
                return;
            } else {
                if (vpnClientCert!=null&&!vpnClientCert.isEmpty()&&!vpnClientCert.equals(" - - - ")) {
                    tmpProfileSectionExtended.addParameter("userCertificate", vpnClientCert);
                }

                if (vpnCaCert!=null&&!vpnCaCert.isEmpty()&&!vpnCaCert.equals(" - - - ")) {
                    tmpProfileSectionExtended.addParameter("caCertificate", vpnCaCert);
                }
            }

            tmpProfileSectionExtended.addParameter("userName", vpnUsername);
            tmpProfileSectionExtended.addParameter("userPassword", vpnUserPassword);

        } else if ("l2tpIpsecPsk".equals(vpnType)) {
            tmpProfileSectionExtended.addParameter("userName", vpnUsername);
            tmpProfileSectionExtended.addParameter("userPassword", vpnUserPassword);

            tmpProfileSectionExtended.addParameter("ipsecPreSharedKey", vpnIpsecPsk);
        }

        String vpnConnectionType = "";
        // The details text uses the label of the selected VPN type. If several items match, the
        // last one wins. With no match, the label is empty and details start with ", ".
        for(SelectItem item : selectableVpnTypes) {
            if(item.getValue().equals(vpnType)) {
                vpnConnectionType = item.getLabel();
            }
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage(
                "config_android_editConfiguration_generalVpn"));
        tmpProfileSectionExtended.setDescription(vpnName);
        // For label "Cisco" and host "gw1", this gives details "Cisco, gw1".
        tmpProfileSectionExtended.setDetails(vpnConnectionType + ", " + vpnHost);

        // add or update SectionExtended
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        // Reset Temp Variables
        tmpProfileSectionExtended = null;

        // After a successful save the view returns to the profile overview.
        this.currentPage = "/content/profiles/android/showProfile.xhtml";
    }

    public void onChangeVpnType(ValueChangeEvent event) {
        logger.debug("onChangeVpnType()");

        // Reset Visibility
        showVpnCiscoClientCertType = false;
        showVpnCaCert = false;
        showVpnClientCert = false;
        showVpnIpsecPsk = false;
        showVpnUsername = false;
        showVpnUserPassword = false;

        String newValue = (String) event.getNewValue();

        if("Cisco".equals(newValue)) {
            showVpnCiscoClientCertType = true;
        } else if("l2tpIpsecCrt".equals(newValue)) {
            showVpnCaCert = true;
            showVpnClientCert = true;
            showVpnUsername = true;
            showVpnUserPassword = true;
        } else if ("l2tpIpsecPsk".equals(newValue)) {
            showVpnIpsecPsk = true;
            showVpnUsername = true;
            showVpnUserPassword = true;
        }
    }

    public void onChangeVpnCiscoCertType(ValueChangeEvent event) {
        logger.debug("onChangeVpnCiscoCertType()");

        String newValue = (String) event.getNewValue();

        // Only the client certificate field depends on the Cisco cert type. The other flags are
        // left as onChangeVpnType set them.
        showVpnClientCert = "manual".equals(newValue);
    }


    /**
     * Clears the certificate being edited. oldCertName is not reset here.
     */
    private void initCertificateDefault() {
        logger.debug("initCertificateDefault()");

        this.uploadedFile = null;
        certificateName = null;
        certificatePassword = null;
        tmpCertificatePassword = null;
        certificateContent = null;
    }

    /**
     * Keeps the passed section as the one being edited, so a later save reuses its UUID.
     * oldCertName records the name before editing, which lets SCEP references follow a rename.
     */
    private void initCertificateFromProfile(ProfileSectionExtended pse) {
        logger.debug("initCertificateFromProfile()");

        tmpProfileSectionExtended = pse;

        if (tmpProfileSectionExtended.getParameter("name") != null) {
            this.certificateName = tmpProfileSectionExtended.getParameterValue("name");
            this.oldCertName = tmpProfileSectionExtended.getParameterValue("name");
        }
        if (tmpProfileSectionExtended.getParameter("value") != null) {
            this.certificateContent = tmpProfileSectionExtended.getParameterValue("value");
        }
        if (tmpProfileSectionExtended.getParameter("password") != null) {
            this.certificatePassword = tmpProfileSectionExtended.getParameterValue("password");
        }
    }

    private void uploadCertificate(boolean isRootCert, FileUploadEvent event) {
        logger.debug("onUploadCertificate()");

        try {
            uploadedFile = event.getFile();
            if (uploadedFile == null) {
                return;
            }
            // An empty upload is reported and nothing is parsed. A null file returns silently
            // above.
            if ( uploadedFile.getSize() == 0 ) {
                Utilities.addGlobalMessageToContext("file_size_0", "file_size_0",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }

            String filename = uploadedFile.getFileName();
            // Every character other than ASCII letters, digits and dots becomes "_". For example,
            // "my cert (1).crt" becomes "my_cert__1_.crt".
            filename = filename.replaceAll("[^a-zA-Z0-9.]", "_");
            String contentType = uploadedFile.getContentType();
            if ( contentType == null || contentType.isEmpty() ) {
                // set application/octet-stream if Content-Type of uploaded file is empty/null
                contentType = "application/octet-stream";
            }

            InputStream in = null;

            try {
                in = new BufferedInputStream(uploadedFile.getInputstream());

                if (isRootCert) {
                    // read certificate to verify validity
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate) cf.generateCertificate(in);

                        // The certificate is re-encoded from its parsed form. The stored content
                        // is therefore the encoded certificate alone, whatever wrapping the
                        // uploaded file had.
                        uploadedKeyStoreBytes = cert.getEncoded();

                        // Long subject DNs are cut for display. A 75-character DN becomes its
                        // first 60 characters plus "..." (63 characters). A DN of exactly 60
                        // characters also gets "..." appended, because the test is >=.
                        if(cert.getSubjectDN().toString().length()>=60) {
                            certificateName = cert.getSubjectDN().toString().substring(0,60) + "...";
                        } else {
                            certificateName = cert.getSubjectDN().toString();
                        }

                        certificateContent = Base64.encodeBase64String(uploadedKeyStoreBytes);
                    } catch  (Exception e) {
                        logger.warn("could not read x.509 certificate", e);
                        Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable",
                                FacesMessage.SEVERITY_ERROR);

                        certificateName = null;
                        certificateContent = null;
                    }
                } else {
                    // A client certificate needs its password before it can be parsed. The raw
                    // bytes are kept in uploadedKeyStoreBytes until onConfirmClientCertPassword or
                    // onCancelClientCertPassword runs.
                    uploadedKeyStoreBytes = IOUtils.toByteArray(in);
                    showClientCertPasswordDialog = true;
                }
            } finally {
                // The uploaded file reference is dropped once its bytes have been read, so the
                // view-scoped bean does not keep it between requests.
                uploadedFile = null;
                if ( in != null ) {
                    try {
                        in.close();
                    } catch (Exception e1) {
                        logger.warn("could not close input stream ", e1);
                    }
                }
            }

        } catch (Exception e) {
            logger.error("could not upload certificate", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        }
    }

    public void onConfirmClientCertPassword() {
        logger.debug("onConfirmClientCertPassword()");

        boolean passwordGiven = true;

        // A null password and an empty password are treated alike. The keystore is then opened
        // with an empty password.
        if(certificatePassword == null || certificatePassword.isEmpty()) {
            passwordGiven = false;
        }

        InputStream in = null;

        try
        {
            in = new ByteArrayInputStream(uploadedKeyStoreBytes);
            KeyStore ks = KeyStore.getInstance("PKCS12");

            if(passwordGiven) {
                ks.load(in, certificatePassword.toCharArray());
                // tmpCertificatePassword is what onSaveCertificate writes as the pkcs12 "password"
                // parameter. It is "" when no password was given.
                tmpCertificatePassword = certificatePassword;
            } else {
                ks.load(in, "".toCharArray());
                tmpCertificatePassword = "";
            }
            Enumeration<String> aliases = ks.aliases();
            // Only the first alias in the keystore is read. A keystore with no aliases throws
            // here, and the catch below reports it as unreadable.
            Certificate cert = ks.getCertificate(aliases.nextElement());

            X509Certificate x509cert = (X509Certificate) cert;

            if(x509cert.getSubjectDN().toString().length()>=60) {
                certificateName = x509cert.getSubjectDN().toString().substring(0,60) + "...";
            } else {
                certificateName = x509cert.getSubjectDN().toString();
            }

            // The stored content is the whole PKCS12 file in Base64, not just the certificate read
            // from it.
            certificateContent = Base64.encodeBase64String(uploadedKeyStoreBytes);
        } catch  (Exception e) {
            logger.warn("could not read pkcs12 certificate", e);
            Utilities.addGlobalMessageToContext("pkcs12_keystore_not_readable", "pkcs12_keystore_not_readable",
                    FacesMessage.SEVERITY_ERROR);

            certificateName = null;
            certificateContent = null;
            certificatePassword = null;
        } finally {
            // This runs on success and on failure, so the password the user typed is never kept in
            // the bean. Only tmpCertificatePassword carries it on to onSaveCertificate.
            certificatePassword = null;
            if ( in != null ) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.warn("could not close input stream ", e);
                }
            }
            // The password dialog closes whether the keystore could be read or not.
            showClientCertPasswordDialog = false;
        }
    }

    /**
     * Discards the pending client certificate. uploadedKeyStoreBytes is left as is and is replaced
     * by the next upload.
     */
    public void onCancelClientCertPassword() {
        logger.debug("onCancelClientCertPassword()");

        certificateName = null;
        certificateContent = null;
        certificatePassword = null;

        showClientCertPasswordDialog = false;
    }

    public boolean isProfileClientCertificatesEmpty() {
        // A list holding only the " - - - " entry counts as empty, the same as a list with no
        // items.
        return profileClientCertificates.isEmpty() || (profileClientCertificates.size() == 1 && profileClientCertificates.get(0).getValue().toString().equals(" - - - "));
    }

    public boolean isProfileRootCertificatesEmpty() {
        return profileRootCertificates.isEmpty() || (profileRootCertificates.size() == 1 && profileRootCertificates.get(0).getValue().toString().equals(" - - - "));
    }

    public void onSaveCertificate(boolean isRootCert) {
        logger.debug("onSaveCertificate()");

        // The UUID is taken from the edited section before the null-name check below. That check
        // discards the rebuilt section either way.
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(
                    "certificate", "1",  tmpProfileSectionExtended.getUuid(), certificateName));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(
                    "certificate", "1",  UUID.randomUUID().toString(), certificateName));
        }

        // check if certificate name is null
        if(certificateName == null) {
            logger.info("certificate could not be/was not uploaded");
            Utilities.addGlobalMessageToContext(
                    "config_android_profile_certificate_upload_error",
                    "config_android_profile_certificate_upload_error",
                    FacesMessage.SEVERITY_ERROR);
            tmpProfileSectionExtended = null;
            initCertificateDefault();
            return;
        }

        // check for other certificates with same profilename (only other profile sections)
        for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
            // A name may be used by only one certificate or pkcs12 section. The section with the
            // same UUID is skipped, so re-saving the section being edited does not count as a
            // duplicate.
            if((section.getType().equals("certificate")||section.getType().equals("pkcs12")) &&
                    section.getParameterValue("name").equals(certificateName) && !section.getUuid().equals(tmpProfileSectionExtended.getUuid())) {
                logger.info("certificate already exists in profile");
                Utilities.addGlobalMessageToContext(
                        "general_certificate_already_exists_in_profile",
                        "general_certificate_already_exists_in_profile",
                        FacesMessage.SEVERITY_ERROR);
                tmpProfileSectionExtended = null;
                initCertificateDefault();
                return;
            }
        }

        if (isRootCert) {
            tmpProfileSectionExtended.addParameter("type", "certificate");
            tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage(
                    "general_rootCertificate"));

            try {
                // point SCEP sections that use the old or new CA alias to this certificate
                for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
                    String scepCertCaAlias = section.getParameterValue("caAlias");
                    // SCEP sections whose caAlias matches either the new name or the name the
                    // certificate had when editing began (oldCertName) are repointed. A rename
                    // keeps them linked, and their fingerprint is recomputed from the new content.
                    if (section.getType().equals("scep")
                            && (scepCertCaAlias != null && (scepCertCaAlias.equals(certificateName) || scepCertCaAlias.equals(oldCertName)))) {
                        section.addParameter("name", certificateName);
                        section.addParameter("caAlias", certificateName);
                        section.addParameter("caFingerprint", calculateHash(certificateContent));
                    }
                }
            } catch  (Exception e) {
                logger.warn("could not read x.509 certificate", e);
                Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable",
                        FacesMessage.SEVERITY_ERROR);

                return;
            }
        } else {
            // Client certificates are stored as pkcs12 together with the password they were opened
            // with.
            tmpProfileSectionExtended.addParameter("type", "pkcs12");
            tmpProfileSectionExtended.addParameter("password", tmpCertificatePassword);
            tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage(
                    "general_clientCertificate"));
        }

        tmpProfileSectionExtended.addParameter("name", certificateName);

        // The content is stored as a Base64-marked parameter. It is a root certificate or a whole
        // PKCS12 file, depending on the upload path.
        tmpProfileSectionExtended.addParameter(new Parameter("value", certificateContent, false, "b64"));

        tmpProfileSectionExtended.setDetails(certificateName);

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        tmpProfileSectionExtended = null;
        this.currentPage = "/content/profiles/android/showProfile.xhtml";
    }


    public void onUploadRootCertificate(FileUploadEvent event) {
        logger.debug("onUploadRootCertificate()");
        uploadCertificate(true, event);
    }

    public void onUploadClientCertificate(FileUploadEvent event) {
        logger.debug("onUploadClientCertificate()");
        uploadCertificate(false, event);
    }

    /**
     * Maps the numeric code to a localized label: 0 alphanumeric, 1 PIN, 2 any, 3 alphabetic, 4
     * complex. Any other number gives "". A non-numeric string throws NumberFormatException.
     */
    private String getPasswordDetailType(String type) {
        int passwordTypeInt = Integer.parseInt(type);
        String passwordTypeDetail = "";

        switch (passwordTypeInt) {
        case 3:
            passwordTypeDetail = Utilities.getLocalizedMessage(
                    "config_android_editConfiguration_code_typeAlphabetic");
            break;
        case 0:
            passwordTypeDetail = Utilities.getLocalizedMessage(
                    "config_android_editConfiguration_code_typeAlphanumeric");
            break;
        case 2:
            passwordTypeDetail = Utilities.getLocalizedMessage(
                    "config_android_editConfiguration_code_typeAny");
            break;
        case 4:
            passwordTypeDetail = Utilities.getLocalizedMessage(
                    "config_android_editConfiguration_code_typeComplex");
            break;
        case 1:
            passwordTypeDetail = Utilities.getLocalizedMessage(
                    "config_android_editConfiguration_code_typePin");
            break;
        }

        return passwordTypeDetail;
    }

    public SmcProfileContainer getSmcProfileContainer() {
        return smcProfileContainer;
    }

    public void setSmcProfileContainer(SmcProfileContainer smcProfileContainer) {
        this.smcProfileContainer = smcProfileContainer;
    }

    public String getPasswordPolicyMinLength() {
        return passwordPolicyMinLength;
    }

    public void setPasswordPolicyMinLength(String passwordPolicyMinLength) {
        this.passwordPolicyMinLength = passwordPolicyMinLength;
    }

    public String getPasswordPolicyMaxInactivity() {
        return passwordPolicyMaxInactivity;
    }

    public void setPasswordPolicyMaxInactivity(String passwordPolicyMaxInactivity) {
        this.passwordPolicyMaxInactivity = passwordPolicyMaxInactivity;
    }

    public String getPasswordPolicyExpirationTimeInDay() {
        return passwordPolicyExpirationTimeInDay;
    }

    public void setPasswordPolicyExpirationTimeInDay(String passwordPolicyExpirationTimeInDay) {
        this.passwordPolicyExpirationTimeInDay = passwordPolicyExpirationTimeInDay;
    }

    public String getPasswordPolicyMinLetters() {
        return passwordPolicyMinLetters;
    }

    public void setPasswordPolicyMinLetters(String passwordPolicyMinLetters) {
        this.passwordPolicyMinLetters = passwordPolicyMinLetters;
    }

    public String getPasswordPolicyMinLowerCase() {
        return passwordPolicyMinLowerCase;
    }

    public void setPasswordPolicyMinLowerCase(String passwordPolicyMinLowerCase) {
        this.passwordPolicyMinLowerCase = passwordPolicyMinLowerCase;
    }

    public String getPasswordPolicyMinNonLetter() {
        return passwordPolicyMinNonLetter;
    }

    public void setPasswordPolicyMinNonLetter(String passwordPolicyMinNonLetter) {
        this.passwordPolicyMinNonLetter = passwordPolicyMinNonLetter;
    }

    public String getPasswordPolicyMinNumeric() {
        return passwordPolicyMinNumeric;
    }

    public void setPasswordPolicyMinNumeric(String passwordPolicyMinNumeric) {
        this.passwordPolicyMinNumeric = passwordPolicyMinNumeric;
    }

    public String getPasswordPolicyMinSymbol() {
        return passwordPolicyMinSymbol;
    }

    public void setPasswordPolicyMinSymbol(String passwordPolicyMinSymbol) {
        this.passwordPolicyMinSymbol = passwordPolicyMinSymbol;
    }

    public String getPasswordPolicyMinUpperCase() {
        return passwordPolicyMinUpperCase;
    }

    public void setPasswordPolicyMinUpperCase(String passwordPolicyMinUpperCase) {
        this.passwordPolicyMinUpperCase = passwordPolicyMinUpperCase;
    }

    public String getPasswordPolicyMinHistoryLength() {
        return passwordPolicyMinHistoryLength;
    }

    public void setPasswordPolicyMinHistoryLength(String passwordPolicyMinHistoryLength) {
        this.passwordPolicyMinHistoryLength = passwordPolicyMinHistoryLength;
    }

    public String getPasswordPolicyMaxFailedAttempts() {
        return passwordPolicyMaxFailedAttempts;
    }

    public void setPasswordPolicyMaxFailedAttempts(String passwordPolicyMaxFailedAttempts) {
        this.passwordPolicyMaxFailedAttempts = passwordPolicyMaxFailedAttempts;
    }

    public String getPasswordType() {
        return passwordType;
    }

    public void setPasswordType(String passwordType) {
        this.passwordType = passwordType;
    }

    public List<SelectItem> getSelectablePasswordType() {
        return selectablePasswordType;
    }

    public void setSelectablePasswordType(List<SelectItem> selectablePasswordType) {
        this.selectablePasswordType = selectablePasswordType;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinLength() {
        return selectablePasswordPolicyMinLength;
    }

    public void setSelectablePasswordPolicyMinLength(
            List<SelectItem> selectablePasswordPolicyMinLength) {
        this.selectablePasswordPolicyMinLength = selectablePasswordPolicyMinLength;
    }

    public List<SelectItem> getSelectablePasswordPolicyMaxInactivitiy() {
        return selectablePasswordPolicyMaxInactivitiy;
    }

    public void setSelectablePasswordPolicyMaxInactivitiy(
            List<SelectItem> selectablePasswordPolicyMaxInactivitiy) {
        this.selectablePasswordPolicyMaxInactivitiy = selectablePasswordPolicyMaxInactivitiy;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinLetters() {
        return selectablePasswordPolicyMinLetters;
    }

    public void setSelectablePasswordPolicyMinLetters(
            List<SelectItem> selectablePasswordPolicyMinLetters) {
        this.selectablePasswordPolicyMinLetters = selectablePasswordPolicyMinLetters;
    }
}
