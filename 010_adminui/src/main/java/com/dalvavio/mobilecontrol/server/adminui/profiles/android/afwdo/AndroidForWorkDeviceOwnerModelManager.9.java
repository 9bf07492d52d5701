package com.dalvavio.mobilecontrol.server.adminui.profiles.android.afwdo;
import com.dalvavio.mobilecontrol.android.profile.AppRuntimePermissions;
import com.dalvavio.mobilecontrol.android.profile.AppRuntimePermissionsList;
import com.dalvavio.mobilecontrol.android.profile.Parameter;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileBaseBean;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileModelManager;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.s3.S3UploadProgessEventListener;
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import javax.faces.application.FacesMessage;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * View-scoped JSF bean that backs the Android for Work device owner profile editor. Its fields
 * carry the state of each edit dialog across requests within one view. A null
 * tmpProfileSectionExtended means the next save creates a new section with a fresh UUID.
 */
@ViewScoped
@Named("androidForWorkDeviceOwnerModelManager")
public class AndroidForWorkDeviceOwnerModelManager extends AndroidProfileBaseBean implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(AndroidProfileModelManager.class);

    @Inject
    private S3UploadProgessEventListener uploadProgessEventListener;

    // The profile container storing the profile data
    protected SmcProfileContainer smcProfileContainer;
    // For all sections: This holds the currently live-edited section until it is saved or discarded
    protected ProfileSectionExtended tmpProfileSectionExtended;

    // VPN fields
    protected List<SelectItem> selectableVpnTypes;
    protected String vpnType;
    protected String vpnName;
    protected String vpnHost;
    protected String vpnClientCert;
    protected String vpnCaCert;
    protected String vpnIpsecPsk;
    protected String vpnUserPassword;
    protected String vpnUsername;
    protected boolean showVpnCiscoClientCertType;
    protected boolean showVpnClientCert;
    protected boolean showVpnCaCert;
    protected boolean showVpnUserPassword;
    protected boolean showVpnUsername;
    protected boolean showVpnIpsecPsk;

    // Certificate management fields
    protected List<SelectItem> profileClientCertificates;
    protected List<SelectItem> profileRootCertificates;
    protected UploadedFile uploadedFile;
    protected String certificateName;
    protected String oldCertName;
    protected String certificatePassword;
    protected String tmpCertificatePassword;
    protected String certificateContent;
    protected boolean showClientCertPasswordDialog;
    protected byte[] uploadedKeyStoreBytes;

    // App Runtime Permissions fields
    protected String permissionsDefaultPermissionPolicy;
    boolean appRuntimepermissionsConfigured;
    protected ArrayList<AppRuntimePermissions> appRuntimePermissions;

    /**
     * Only the two L2TP types set the show flags here. For any other stored type, the flags keep
     * the values they already had.
     */
    private void initVpnFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initVpnFromProfile()");

        tmpProfileSectionExtended = pse;

        // Read all values from the section
        vpnClientCert = tmpProfileSectionExtended.getParameterValue("userCertificate");
        vpnHost = tmpProfileSectionExtended.getParameterValue("serverName");
        vpnName = tmpProfileSectionExtended.getParameterValue("profileName");
        vpnType = tmpProfileSectionExtended.getParameterValue("vpnType");
        vpnCaCert = tmpProfileSectionExtended.getParameterValue("caCertificate");
        vpnUsername = tmpProfileSectionExtended.getParameterValue("userName");
        vpnUserPassword = tmpProfileSectionExtended.getParameterValue("userPassword");
        vpnIpsecPsk = tmpProfileSectionExtended.getParameterValue("ipsecPreSharedKey");

        // Show and hide VPN fields according to the configured connection type
        if ("l2tpIpsecCrt".equals(vpnType)) {
            showVpnCiscoClientCertType = false;
            showVpnClientCert = true;
            showVpnCaCert = true;
            showVpnUserPassword = true;
            showVpnUsername = true;
            showVpnIpsecPsk = false;
        } else if ("l2tpIpsecPsk".equals(vpnType)) {
            showVpnCiscoClientCertType = false;
            showVpnUserPassword = true;
            showVpnIpsecPsk = true;
            showVpnUsername = true;
            showVpnClientCert = false;
            showVpnCaCert = false;
        }
    }

    // Save button for VPN configuration
    public void onSaveVpn() {
        LOGGER.debug("onSaveVpn()");

        // A fresh section is built every time, keeping only the UUID of the section being edited.
        // Parameters not re-added below are therefore dropped. For example, switching from
        // certificate to PSK removes the stored certificates.
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection("vpn", "1", tmpProfileSectionExtended.getUuid(), vpnName));

        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection("vpn", "1", UUID.randomUUID().toString(), vpnName));
        }

        tmpProfileSectionExtended.addParameter("profileName", vpnName);
        tmpProfileSectionExtended.addParameter("serverName", vpnHost);
        tmpProfileSectionExtended.addParameter("vpnType", vpnType);

        // Mandatory parameters based on the selected VPN connection type
        if ("l2tpIpsecCrt".equals(vpnType)) {
            // At least one of the two certificates must be chosen. " - - - " is the placeholder
            // entry that counts as no selection. The save only stops when both are empty or both
            // are the placeholder.
            if ((!StringUtils.isNotEmpty(vpnClientCert) || vpnClientCert.equals(" - - - ")) &&
                    (!StringUtils.isNotEmpty(vpnCaCert) || vpnCaCert.equals(" - - - "))
            ) {
                Utilities.addGlobalMessageToContext("certificate_required", FacesMessage.SEVERITY_ERROR);
                return;
            } else {
                // Add client certificate parameter only if it is not equal to " - - - "
                if (StringUtils.isNotEmpty(vpnClientCert) && !vpnClientCert.equals(" - - - ")) {
                    tmpProfileSectionExtended.addParameter("userCertificate", vpnClientCert);
                }

                // Add CA certificate parameter only if it is not equal to " - - - "
                if (StringUtils.isNotEmpty(vpnCaCert) && !vpnCaCert.equals(" - - - ")) {
                    tmpProfileSectionExtended.addParameter("caCertificate", vpnCaCert);
                }

                // Username and password are written even when empty, so the section always has
                // both keys for this type.
                tmpProfileSectionExtended.addParameter("userName", vpnUsername);
                tmpProfileSectionExtended.addParameter("userPassword", vpnUserPassword);
            }
        } else if ("l2tpIpsecPsk".equals(vpnType)) {
            tmpProfileSectionExtended.addParameter("userName", vpnUsername);
            tmpProfileSectionExtended.addParameter("userPassword", vpnUserPassword);
            tmpProfileSectionExtended.addParameter("ipsecPreSharedKey", vpnIpsecPsk);
        }

        // Additional parameters for details
        String vpnConnectionType = "";
        for (SelectItem item : selectableVpnTypes) {
            // Every item is compared and the last match wins.
            if (item.getValue().equals(vpnType)) {
                vpnConnectionType = item.getLabel();
            }
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalVpn"));
        tmpProfileSectionExtended.setDescription(vpnName);
        tmpProfileSectionExtended.setDetails(vpnConnectionType + ", " + vpnHost);

        // Add new or replace existing section with edited section
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        // Clearing the section ends the edit, so a later add starts a new section.
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }

    /**
     * Mirrors the flag sets in initVpnFromProfile, with one difference: "Cisco" shows only the
     * client certificate type field.
     */
    public void onChangeVpnType(ValueChangeEvent event) {
        LOGGER.debug("onChangeVpnType()");

        // Reset all fields and hide them initially
        showVpnCiscoClientCertType = false;
        showVpnCaCert = false;
        showVpnClientCert = false;
        showVpnIpsecPsk = false;
        showVpnUsername = false;
        showVpnUserPassword = false;

        String newValue = (String) event.getNewValue();
        if ("Cisco".equals(newValue)) {
            showVpnCiscoClientCertType = true;
        } else if ("l2tpIpsecCrt".equals(newValue)) {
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

    // Initialization of the entities which are needed for rendering the modal dialog
    protected void initCertificateDefault() {
        LOGGER.debug("initCertificateDefault()");
        uploadedFile = null;
        certificateName = null;
        certificatePassword = null;
        tmpCertificatePassword = null;
        certificateContent = null;
    }

    /**
     * Only values that are present overwrite the fields. Missing parameters leave whatever the
     * fields held before.
     */
    protected void initCertificateFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initCertificateFromProfile()");
        tmpProfileSectionExtended = pse;

        if (tmpProfileSectionExtended.getParameter("name") != null) {
            certificateName = tmpProfileSectionExtended.getParameterValue("name");
            // The name at load time is kept so a later rename can still find SCEP sections that
            // refer to it.
            oldCertName = tmpProfileSectionExtended.getParameterValue("name");
        }

        if (tmpProfileSectionExtended.getParameter("value") != null) {
            certificateContent = tmpProfileSectionExtended.getParameterValue("value");
        }

        if (tmpProfileSectionExtended.getParameter("password") != null) {
            certificatePassword = tmpProfileSectionExtended.getParameterValue("password");
        }
    }

    /**
     * Root certificates are parsed right away as X.509. Client certificates are only buffered, and
     * parsing waits for the password dialog.
     */
    protected void uploadCertificate(boolean isRootCert, FileUploadEvent event) {
        LOGGER.debug("onUploadCertificate()");
        try {

            uploadedFile = event.getFile();
            if (uploadedFile == null) {
                return;
            }
            if (uploadedFile.getSize() == 0) {
                Utilities.addGlobalMessageToContext("file_size_0", FacesMessage.SEVERITY_ERROR);
                return;
            }
            String filename = uploadedFile.getFileName();
            // replace all non alphanumeric characters except dots
            filename = filename.replaceAll("[^a-zA-Z0-9.]", "_");
            String contentType = uploadedFile.getContentType();
            if (StringUtils.isEmpty(contentType)) {
                contentType = "application/octet-stream";
            }

            InputStream in = null;
            try {
                // reading the uploaded file
                in = new BufferedInputStream(uploadedFile.getInputstream());
                if (isRootCert) {
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
                        // The re-encoded DER form is stored, whether the upload was PEM or DER.
                        uploadedKeyStoreBytes = cert.getEncoded();
                        String subjectDn = cert.getSubjectX500Principal().toString();
                        // Long subject DNs are cut to 60 characters plus "...". For example, a
                        // 75-character DN gives a 63-character name. A DN of exactly 60 characters
                        // also gets the suffix.
                        if (subjectDn.length() >= 60) {
                            certificateName = subjectDn.substring(0, 60) + "...";
                        } else {
                            certificateName = subjectDn;
                        }
                        certificateContent = Base64.encodeBase64String(uploadedKeyStoreBytes);
                    } catch (Exception e) {
                        LOGGER.warn("could not read x.509 certificate", e);
                        Utilities
                                .addGlobalMessageToContext("x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                        certificateName = null;
                        certificateContent = null;
                        return;
                    }
                } else {
                    uploadedKeyStoreBytes = IOUtils.toByteArray(in);
                    // Name and content stay unset until onConfirmClientCertPassword succeeds.
                    showClientCertPasswordDialog = true;
                }
            } finally {
                // Runs on every path, so the upload is never kept once it has been read.
                uploadedFile = null;
                if (in != null) {
                    IOUtils.closeQuietly(in);
                }
            }
        } catch (Exception e) {
            LOGGER.error("could not upload certificate", e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Opens the buffered upload as a PKCS12 keystore, using the entered password or an empty one.
     */
    public void onConfirmClientCertPassword() {
        LOGGER.debug("onConfirmClientCertPassword()");

        boolean passwordGiven = true;
        if (StringUtils.isEmpty(certificatePassword)) {
            passwordGiven = false;
        }

        InputStream in = null;
        try {
            try {
                in = new ByteArrayInputStream(uploadedKeyStoreBytes);
                KeyStore ks = KeyStore.getInstance("PKCS12");
                if (passwordGiven) {
                    ks.load(in, certificatePassword.toCharArray());
                    // The password is copied here because certificatePassword is cleared in the
                    // finally block. onSaveCertificate reads this copy.
                    tmpCertificatePassword = certificatePassword;
                } else {
                    ks.load(in, "".toCharArray());
                    tmpCertificatePassword = "";
                }
                Enumeration<String> aliases = ks.aliases();
                // Only the first alias is used. An empty keystore throws here and goes to the
                // unreadable-keystore message.
                Certificate cert = ks.getCertificate(aliases.nextElement());
                X509Certificate x509cert = (X509Certificate) cert;
                String subjectDn = x509cert.getSubjectX500Principal().toString();
                if (subjectDn.length() >= 60) {
                    certificateName = subjectDn.substring(0, 60) + "...";
                } else {
                    certificateName = subjectDn;
                }

                // The whole keystore is stored, not just the certificate, so the saved value still
                // needs the password.
                certificateContent = Base64.encodeBase64String(uploadedKeyStoreBytes);
            } catch (Exception e) {
                LOGGER.warn("could not read pkcs12 certificate", e);
                Utilities
                        .addGlobalMessageToContext("pkcs12_keystore_not_readable", FacesMessage.SEVERITY_ERROR);
                certificateName = null;
                certificateContent = null;
                certificatePassword = null;
                return;
            }
        } finally {
            // Cleared on success and on failure alike. The dialog closes either way.
            certificatePassword = null;
            if (in != null) {
                IOUtils.closeQuietly(in);
            }
            showClientCertPasswordDialog = false;
        }
    }

    public void onCancelClientCertPassword() {
        LOGGER.debug("onCancelClientCertPassword()");
        certificateName = null;
        certificateContent = null;
        certificatePassword = null;
        showClientCertPasswordDialog = false;
    }

    /**
     * A list holding only the " - - - " placeholder counts as empty, as does a list with no
     * entries.
     */
    public boolean isProfileClientCertificatesEmpty() {
        return profileClientCertificates.isEmpty() || (profileClientCertificates.size() == 1
                && profileClientCertificates.get(0).getValue().toString().equals(" - - - "));
    }

    public boolean isProfileRootCertificatesEmpty() {
        return profileRootCertificates.isEmpty() || (profileRootCertificates.size() == 1
                && profileRootCertificates.get(0).getValue().toString().equals(" - - - "));
    }

    /**
     * Saves the certificate dialog as a "certificate" (root) or "pkcs12" (client) section.
     */
    public void onSaveCertificate(boolean isRootCert) {
        LOGGER.debug("onSaveCertificate()");

        // A non-null section means an existing entry is being edited, so its UUID is kept.
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection("certificate", "1", tmpProfileSectionExtended.getUuid(), certificateName));

        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection("certificate", "1", UUID.randomUUID().toString(), certificateName));
        }

        // A null name means the upload or password step failed. The dialog is reset instead of
        // saving.
        if(certificateName == null) {
            LOGGER.info("certificate could not be/was not uploaded");
            Utilities.addGlobalMessageToContext("config_android_profile_certificate_upload_error", FacesMessage.SEVERITY_ERROR);
            tmpProfileSectionExtended = null;
            initCertificateDefault();
            return;
        }

        // Root and client certificates share one name space. A match only counts if it belongs to
        // a different section, so re-saving an entry under its own name passes.
        for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
            if ((section.getType().equals("certificate")
                    || (section.getType().equals("pkcs12")))
                    && section.getParameterValue("name").equals(certificateName)
                    && !section.getUuid().equals(tmpProfileSectionExtended.getUuid())) {
                LOGGER.info("certificate already exists in profile");
                Utilities.addGlobalMessageToContext("general_certificate_already_exists_in_profile", FacesMessage.SEVERITY_ERROR);
                tmpProfileSectionExtended = null;
                initCertificateDefault();
                return;
            }
        }

        if(isRootCert) {
            tmpProfileSectionExtended.addParameter("type", "certificate");
            tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("general_rootCertificate"));
            try {
                // SCEP sections whose caAlias points at this certificate, by its new or its old
                // name, get the new name and a fingerprint recomputed from the new content.
                for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
                    String scepCertCaAlias = section.getParameterValue("caAlias");
                    if (section.getType().equals("scep")
                            && scepCertCaAlias != null
                            && (scepCertCaAlias.equals(certificateName) || scepCertCaAlias.equals(oldCertName))) {
                        section.addParameter("name", certificateName);
                        section.addParameter("caAlias", certificateName);
                        section.addParameter("caFingerprint", calculateHash(certificateContent));
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("could not read x.509 certificate", e);
                Utilities
                        .addGlobalMessageToContext("x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                return;
            }
        } else {
            tmpProfileSectionExtended.addParameter("type", "pkcs12");
            // This is the password confirmed in the dialog, and an empty string if none was given.
            tmpProfileSectionExtended.addParameter("password", tmpCertificatePassword);
            tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("general_clientCertificate"));
        }

        // Adding parameters to section
        tmpProfileSectionExtended.addParameter("name", certificateName);
        // The content is flagged as Base64.
        tmpProfileSectionExtended.addParameter((new Parameter("value", certificateContent, false, "b64")));
        tmpProfileSectionExtended.setDetails(certificateName);

        // Add new or replace existing section with edited section
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }

    public int getS3UploadProgress() throws ExecutionException {
        return uploadProgessEventListener.getCurrentUploadProgessInPercent(profile);
    }

    public void onUploadRootCertificate(FileUploadEvent event) {
        LOGGER.debug("onUploadRootCertificate()");
        uploadCertificate(true, event);
    }

    public void onUploadClientCertificate(FileUploadEvent event) {
        LOGGER.debug("onUploadClientCertificate()");
        uploadCertificate(false, event);
    }

    /**
     *
     * @param type code for password policy type
     * @return the password type as string for the profile details
     */
    protected String getPasswordDetailType(String type) {

        int passwordTypeInt = Integer.parseInt(type);
        String passwordTypeDetail = "";

        switch (passwordTypeInt) {
        case 0:
            passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAlphanumeric");
            break;
        case 1:
            passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typePin");
            break;
        case 2:
            passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAny");
            break;
        case 3:
            passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAlphabetic");
            break;
        case 4:
            passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeComplex");
            break;
        case 5:
            passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeBiometricWeak");
            break;
        default:
            break;
        }

        return passwordTypeDetail;
    }

    // Initialization of the entities which are needed for rendering the modal dialog
    protected void initAppRuntimePermissionsFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initAppRuntimePermissionsFromProfile()");
        if (pse.getParameter("defaultPermissionPolicy") != null) {
            permissionsDefaultPermissionPolicy = pse.getParameterValue("defaultPermissionPolicy");
        }

        if (pse.getParameter("afw_runtime_permissions_list") != null) {
            Parameter parameter = pse.getParameter("afw_runtime_permissions_list");
            if (parameter instanceof AppRuntimePermissionsList) {
                appRuntimePermissions = ((AppRuntimePermissionsList)parameter).getAppRuntimePermissions();
            }
        }
    }

    /**
     * Defaults to policy "0", which getDefaultPermissionTypeForDetails shows as prompt, with no
     * apps.
     */
    protected void initAppRuntimePermissionsDefault() {
        LOGGER.debug("initAppRuntimePermissionsDefault()");
        appRuntimePermissions = new ArrayList<>();
        permissionsDefaultPermissionPolicy = "0";
    }

    /**
     * Always saves under the fixed name "SMC Restriction". The section is rebuilt, so only the
     * parameters added below remain.
     */
    public void onSaveAppRuntimePermissions() {
        LOGGER.debug("onSaveAppRuntimePermissions()");

        String sectionName = "afw_runtime_permissions";
        String name = "SMC Restriction";

        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection(sectionName, "1", tmpProfileSectionExtended.getUuid(),
                            name));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection(sectionName, "1", UUID.randomUUID().toString(),
                            name));
        }

        // defaultPermissionPolicy can be 0,1 or 2
        tmpProfileSectionExtended.addParameter("defaultPermissionPolicy", String.valueOf(permissionsDefaultPermissionPolicy));

        // if apps are configured, add the list containing their runtime permissions
        if (CollectionUtils.isNotEmpty(appRuntimePermissions)) {
            // The list parameter's value is the app count. For example, three apps give "3".
            AppRuntimePermissionsList appList = new AppRuntimePermissionsList("afw_runtime_permissions_list", String.valueOf(appRuntimePermissions.size()));
            appList.setAppRuntimePermissions(appRuntimePermissions);

            tmpProfileSectionExtended.addParameter(appList);
        }

        tmpProfileSectionExtended.setSectionName(
                Utilities.getLocalizedMessage("config_android_editConfiguration_generalAfwAppPermissions"));
        tmpProfileSectionExtended.setDetails(
                Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_defaultPermissionPolicyForDetails") + " " + getDefaultPermissionTypeForDetails());

        // Add new or replace existing section with edited section
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        // Set only after a successful save into the container.
        appRuntimepermissionsConfigured = true;
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }

    /**
     * Values other than "0", "1" or "2" give an empty label in the details.
     */
    protected String getDefaultPermissionTypeForDetails() {
        String defaultPermissionType = "";

        if ("0".equals(permissionsDefaultPermissionPolicy)) {
            defaultPermissionType = Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_prompt");
        } else if ("1".equals(permissionsDefaultPermissionPolicy)) {
            defaultPermissionType = Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_autoAccept");
        } else if ("2".equals(permissionsDefaultPermissionPolicy)) {
            defaultPermissionType = Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_autoDeny");
        }

        return defaultPermissionType;
    }

}
