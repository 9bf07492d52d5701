package com.dalvavio.mobilecontrol.server.adminui.settings;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appledep.AppleDepProfileService;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfigurationService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;
import java.io.InputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;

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
    private MdmSystemConfigurationService configService;

    @Inject
    private AppleDepProfileService appleDepProfileService;

    /** hold the value of the 'internal' eas url */
    private String internalEasUrl;

    private boolean internalEasSsl;

    /** is true if the internal eas url is 'formally' (and easy to check) correct */
    private boolean internalEasUrlValid;

    private List<CertInfo> reapCertificates;

    /** Key=fingerprint */
    private Map<String, CertInfo> sslCertificates;

    private List<CertInfo> nacCertificates;

    private String ciscoUsername;

    private String ciscoPasswordNew;

    private String ciscoPasswordConfirm;

    private String ciscoRedirectUrl;

    private boolean ciscoPasswordDontMatch;

    private boolean ciscoPasswordEqualLoginName;

    private boolean ciscoPasswordNotSet;

    private boolean isCiscoPasswordPresent;

    private boolean ciscoRedirectUrlNotSet;

    private boolean ciscoValid = true;

    private String ciscoOldPwd;

    private String checkpointUsername;

    private String checkpointPasswordNew;

    private String checkpointPasswordConfirm;

    private boolean checkpointPasswordDontMatch;

    private boolean checkpointPasswordEqualLoginName;

    private boolean checkpointPasswordNotSet;

    private boolean isCheckpointPasswordPresent;

    private boolean checkpointValid = true;

    private String checkpointOldPwd;

    private String selectedNacType;

    private Customer customer;

    private boolean prepareEasUrl() {
        // Cleared first, so a path outside the list or a parse failure always returns false.
        internalEasUrlValid = false;
        // make sure the EAS URL starts with "http://" or with "https://" if SSL is enabled
        if (internalEasSsl) {
            if (internalEasUrl.startsWith("http://")) {
                internalEasUrl = internalEasUrl.replace("http://", "https://");
            } else if (!internalEasUrl.startsWith("https://")) {
                internalEasUrl = "https://" + internalEasUrl;
            }
        } else {
            if (internalEasUrl.startsWith("https://")) {
                internalEasUrl = internalEasUrl.replace("https://", "http://");
            } else if (!internalEasUrl.startsWith("http://")) {
                internalEasUrl = "http://" + internalEasUrl;
            }
        }

        if (internalEasUrl.endsWith("/")) {
            internalEasUrl = internalEasUrl.substring(0, internalEasUrl.length() - 1);
        }

        URL easUrl = null;
        try {
            easUrl = new URL(internalEasUrl);

            if (easUrl.getPath().equals("/traveler/Microsoft-Server-ActiveSync") ||
                    easUrl.getPath().equals("/servlet/traveler/Microsoft-Server-ActiveSync") ||
                    easUrl.getPath().equals("/traveler") ||
                    easUrl.getPath().equals("/servlet/traveler") ||
                    easUrl.getPath().equals("/Microsoft-Server-ActiveSync") ||
                    easUrl.getPath().equals("")) {
                internalEasUrlValid = true;
                if (!easUrl.getPath().equals("/Microsoft-Server-ActiveSync") &&
                        !easUrl.getPath().endsWith("/Microsoft-Server-ActiveSync")) {
                    internalEasUrl += "/Microsoft-Server-ActiveSync";
                }
            }
        } catch (MalformedURLException e) {
            // On a parse failure, internalEasUrl keeps its normalized scheme and trimmed slash,
            // and false is returned.
            logger.error("could not parse URL " + internalEasUrl);
        }
        return internalEasUrlValid;
    }

    public boolean checkEditEasTab(boolean methodCallByUi) {
        // Requires the right, and exactly one of isSmcaaS() and the MTA-account flag must be true.
        return SecurityUtilities.hasUserSufficientRights("EDIT_EAS_SETTINGS", methodCallByUi) &&
                ( (isSmcaaS() && !sessionInformation.isMtaWorkingInMtaAccount()) || ( !isSmcaaS() && sessionInformation.isMtaWorkingInMtaAccount()) );
    }

    public void onRemoveReapCertificate(Integer index) {
        logger.debug("onRemoveReapCertificate()");
        if (!checkEditEasTab(false)) return;

        if (index == null) {
            return;
        }

        // Must call intValue() so List.remove(int) removes by position. Passing the Integer itself
        // would pick remove(Object) and look for an equal element instead.
        reapCertificates.remove(index.intValue());

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }

    public void refreshNac() {
        logger.debug("refreshNac()");
        // The type is reloaded only when the last validation of both forms passed, so after a
        // rejected save the user's selection stays on screen.
        if (ciscoValid && checkpointValid) {
            selectedNacType = customer.getPropertyValue("nac.type");
        }

        ciscoUsername = customer.getPropertyValue("nac.ciscoise.username");
        ciscoOldPwd = customer.getPropertyValue("nac.ciscoise.password");
        ciscoRedirectUrl = customer.getPropertyValue("nac.ciscoise.redirectUrl");
        // True means a stored hash exists; it says nothing about the new-password fields.
        isCiscoPasswordPresent = ciscoOldPwd != null;

        boolean saveCust = false;

        if (ciscoUsername == null || ciscoUsername.isEmpty()) {
            ciscoUsername = UUID.randomUUID().toString();
            customer.setProperty("nac.ciscoise.username", ciscoUsername);
            saveCust = true;
        }

        checkpointUsername = customer.getPropertyValue("nac.checkpoint.username");
        checkpointOldPwd = customer.getPropertyValue("nac.checkpoint.password");
        isCheckpointPasswordPresent = checkpointOldPwd != null;

        if (checkpointUsername == null || checkpointUsername.isEmpty()) {
            // Check Point shares the Cisco ISE username when none is stored, including one
            // generated just above.
            checkpointUsername = ciscoUsername;
            customer.setProperty("nac.checkpoint.username", checkpointUsername);
            saveCust = true;
        }

        nacCertificates = new ArrayList<>();
        // Certificates are stored under consecutive indices from 0, and the first missing or empty
        // fingerprint ends the list. With fingerprints at 0, 1 and 3, only 0 and 1 are loaded.
        int index = 0;
        String fingerprint = customer.getPropertyValue("nac.cert.fingerprint." + index);
        while (fingerprint != null && !fingerprint.isEmpty()) {
            String dataAsB64 = customer.getPropertyValue("nac.cert.b64data." + index);
            try {
                CertInfo info = CertInfo.readCertificate(dataAsB64);
                nacCertificates.add(info);
            } catch (Exception e) {
                logger.warn("could not read NAC certificate (index=" + index + ")", e);
                Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                nacCertificates.clear();
                // Returns with an empty list rather than a partial one, and skips the save below,
                // so any generated username is set on the customer but not persisted by this call.
                return;
            }
            index++;
            fingerprint = customer.getPropertyValue("nac.cert.fingerprint." + index);
        }

        // The customer is saved at most once, and only if a username was generated.
        if (saveCust) {
            saveCustomer();
        }
    }

    public boolean checkEditNacTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("EDIT_NAC_SETTINGS", methodCallByUi) &&
                ( (isSmcaaS() && !sessionInformation.isMtaWorkingInMtaAccount()) || ( !isSmcaaS() && sessionInformation.isMtaWorkingInMtaAccount()) );
    }

    public void onUploadNACCertificate(FileUploadEvent event) {
        logger.debug("onUploadNACCertificate()");
        // Rejected silently when the user may not edit the NAC tab.
        if (!checkEditNacTab(false)) return;

        if (event.getFile() == null) {
            logger.error("onUploadNACCertificate() - uploadedFile is null");
            return;
        }

        // A zero-length upload is rejected before any stream is opened.
        if (event.getFile().getSize() == 0) {
            Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
            return;
        }

        InputStream in = null;

        try {
            in = event.getFile().getInputstream();
            // The buffer is sized from the reported upload size. A stream that delivers more bytes
            // makes arraycopy throw, which the outer catch reports as error_occurred.
            byte[] uploadedNACCertBytes = new byte[(int) event.getFile().getSize()];
            logger.debug("uploaded NAC certificate size is " + event.getFile().getSize());

            int read = 0;
            int pos = 0;
            byte buf[] = new byte[1024];
            while ((read = in.read(buf)) != -1) {
                System.arraycopy(buf, 0, uploadedNACCertBytes, pos, read);
                pos += read;
            }

            CertInfo info = null;
            try {
                // First tries the bytes as text. If that fails, the raw bytes are Base64-encoded,
                // since readCertificate takes Base64 text, as in refreshNac.
                info = CertInfo.readCertificate(new String(uploadedNACCertBytes));
            } catch (Exception e) {
                try {
                    info = CertInfo.readCertificate(Base64.encodeBase64String(uploadedNACCertBytes));
                } catch (Exception e1) {
                    // The first exception is logged, not the one from the Base64 attempt.
                    logger.warn("could not read x.509 certificate", e);
                    Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                    return;
                }
            }

            // check issuer "SMCNAC"
            if (!info.getIssuer().contains("SMCNAC")) {
                logger.warn("certificate issuer does not starts with \"SMCNAC\"");
                Utilities.addGlobalMessageToContext("x509_cert_not_start_with_smcnac", "x509_cert_not_start_with_smcnac", FacesMessage.SEVERITY_ERROR);
                return;
            }

            // check if already exists
            for (CertInfo tmp : nacCertificates) {
                // Duplicates are detected by fingerprint only.
                if (tmp.getFingerprint().equals(info.getFingerprint())) {
                    Utilities.addGlobalMessageToContext("certificate_alreadyExists", "certificate_alreadyExists", FacesMessage.SEVERITY_ERROR);
                    return;
                }
            }

            // The certificate is kept only in this view until onSaveNACSettings writes it to the
            // customer.
            nacCertificates.add(info);
            Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);

        } catch (Exception e) {
            logger.error("onUploadNACCertificate() - Exception occurred: ", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.warn("could not close input stream ", e);
                }
            }
        }
    }

    public void onRemoveNACCertificate(Integer index) {
        logger.debug("onRemoveNACCertificate()");
        if (!checkEditNacTab(false)) return;

        if (index == null) {
            return;
        }

        // intValue() selects removal by position, not by an equal Integer element.
        nacCertificates.remove(index.intValue());

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }

    public void onSaveNACSettings() {
        logger.debug("onSaveNACSettings()");
        if (!checkEditNacTab(false)) return;

        // The type is written before any validation. When validation fails and skipSave is set, it
        // stays unsaved on the customer object.
        customer.setProperty("nac.type", selectedNacType);

        // selectedNacType must not be null here or in the checks below.
        if (selectedNacType.equals("custom")) {
            int index = 0;

            for (CertInfo cert : nacCertificates) {
                customer.setProperty("nac.cert.fingerprint." + index, cert.getFingerprint());
                customer.setProperty("nac.cert.b64data." + index, cert.getB64Data());
                index++;
            }

            //cleanup
            String fingerprint = customer.getPropertyValue("nac.cert.fingerprint." + index);
            while (fingerprint != null && !fingerprint.isEmpty()) {
                customer.deleteProperty("nac.cert.fingerprint." + index);
                customer.deleteProperty("nac.cert.b64data." + index);

                index++;
                fingerprint = customer.getPropertyValue("nac.cert.fingerprint." + index);
            }
        } else if (selectedNacType.equals("cisco_ise")) {
            if (validateInputForCiscoISE()) {
                String newHash;
                try {
                    newHash = UserPasswordUtils.hashPasswordPBKDF2(ciscoPasswordNew);
                } catch (NoSuchAlgorithmException e) {
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                    logger.error("onSaveNACSettings() - Exception occurred: could not save Cisco ISE settings, could not PBKDF2 hash password", e);
                    return;
                }

                customer.setProperty("nac.ciscoise.password", newHash);
                customer.setProperty("nac.ciscoise.redirectUrl", ciscoRedirectUrl);

                // Keeps the view consistent with the stored hash without a reload.
                ciscoOldPwd = newHash;
                isCiscoPasswordPresent = true;
            }
        } else if (selectedNacType.equals("checkpoint")) {
            if (validateInputForCheckPoint()) {
                String newHash;
                try {
                    newHash = UserPasswordUtils.hashPasswordPBKDF2(checkpointPasswordNew);
                } catch (NoSuchAlgorithmException e) {
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                    logger.error("onSaveNACSettings() - Exception occurred: could not save Check Poinr settings, could not PBKDF2 hash password", e);
                    return;
                }

                customer.setProperty("nac.checkpoint.password", newHash);

                checkpointOldPwd = newHash;
                isCheckpointPasswordPresent = true;
            }
        }

        boolean skipSave = false;
        // Reads the flags that the validation call above just reset and set. For other NAC types
        // these flags are ignored.
        if ((selectedNacType.equals("cisco_ise") && (ciscoPasswordDontMatch || ciscoPasswordEqualLoginName || ciscoPasswordNotSet)) ||
                (selectedNacType.equals("checkpoint") && (checkpointPasswordDontMatch || checkpointPasswordEqualLoginName || checkpointPasswordNotSet))
        ) {
            skipSave = true;
        }

        if (!skipSave) {
            saveCustomer();

            if (sessionInformation.isMtaWorkingInMtaAccount()) {
                boolean nacConfigured = false;
                // Any other type value reports NAC as not configured.
                if (selectedNacType.equals("cisco_ise") ||
                        selectedNacType.equals("dalvavio_utm") ||
                        selectedNacType.equals("custom") ||
                        selectedNacType.equals("checkpoint")) {
                    nacConfigured = true;
                }
                // The boolean is stored in the number string form produced by BooleanParser.
                configService.setNacMtaConfigured(BooleanParser.parseStringNumber(nacConfigured));
            }
        }
    }

    /**
     * All flags are reset first, and checks run in a fixed order: empty, mismatch, equal to
     * username, empty redirect URL. Only the first failing check sets its flag. ciscoValid stays
     * false unless all pass, which refreshNac relies on.
     */
    private boolean validateInputForCiscoISE() {
        ciscoPasswordDontMatch = false;
        ciscoPasswordEqualLoginName = false;
        ciscoPasswordNotSet = false;
        ciscoRedirectUrlNotSet = false;
        ciscoValid = false;

        if (ciscoPasswordNew.isEmpty() || ciscoPasswordConfirm.isEmpty()) {
            ciscoPasswordNotSet = true;
            return false;
        } else if (!ciscoPasswordNew.equals(ciscoPasswordConfirm)) {
            ciscoPasswordDontMatch = true;
            return false;
        } else if (ciscoPasswordNew.equals(ciscoUsername)) {
            ciscoPasswordEqualLoginName = true;
            return false;
        } else if (ciscoRedirectUrl.isEmpty()) {
            ciscoRedirectUrlNotSet = true;
            return false;
        } else {
            ciscoValid = true;
            return true;
        }
    }

    /**
     * Same order as the Cisco ISE check, but without a redirect URL.
     */
    private boolean validateInputForCheckPoint() {
        checkpointPasswordDontMatch = false;
        checkpointPasswordEqualLoginName = false;
        checkpointPasswordNotSet = false;
        checkpointValid = false;

        if (checkpointPasswordNew.isEmpty() || checkpointPasswordConfirm.isEmpty()) {
            checkpointPasswordNotSet = true;
            return false;
        } else if (!checkpointPasswordNew.equals(checkpointPasswordConfirm)) {
            checkpointPasswordDontMatch = true;
            return false;
        } else if (checkpointPasswordNew.equals(checkpointUsername)) {
            checkpointPasswordEqualLoginName = true;
            return false;
        } else {
            checkpointValid = true;
            return true;
        }
    }

    public void onDiscoverSSLCertificates() {
        logger.debug("onDiscoverSSLCertificates()");

        // Keyed by fingerprint, so the same certificate served on both hosts yields one entry.
        Map<String, CertInfo> discovered = new HashMap<>();

        List<String> hostNames = new ArrayList<>();
        hostNames.add("localhost");
        hostNames.add(mdmSystemConfiguration.getCoreServerFqdn());

        for (String hostName : hostNames) {
            try {
                // Port 443 through the configured core HTTP proxy. Only the first certificate of
                // the returned chain is kept.
                List<X509Certificate> tmp = CertTools.queryCertificates(hostName, 443, mdmSystemConfiguration.getCoreHttpProxy());
                if (tmp != null && !tmp.isEmpty()) {
                    CertInfo ci = CertInfo.fromCertificate(tmp.get(0));
                    discovered.put(ci.getFingerprint(), ci);
                }
            } catch (SocketTimeoutException | ConnectException | UnknownHostException e) {
                Utilities.addGlobalMessageToContext("user_settings_sslcerts_autoDiscover_failed", "user_settings_sslcerts_autoDiscover_failed", FacesMessage.SEVERITY_ERROR);
                logger.error("could not connect to discover SSL certificates of host \"" + hostName + "\", reason: " + e.getMessage());
            } catch (Exception e) {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not discover SSL certificates of host \"" + hostName + "\"", e);
            }
        }

        if (sslCertificates == null) {
            sslCertificates = new HashMap<>();
        }
        // Merges into the existing entries; nothing is removed here, and nothing is persisted
        // until onSaveSSLCertificateSettings.
        sslCertificates.putAll(discovered);

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }

    public void onSaveSSLCertificateSettings() {
        logger.debug("onSaveSSLCertificateSettings()");
        if (!checkEditSSLCertificatesTab(false)) return;

        if (sslCertificates != null && !sslCertificates.isEmpty()) {
            // At most 4 certificates may be saved. The same number is passed into the message.
            if (sslCertificates.size() > 4) {
                Utilities.addGlobalMessageToContext("user_settings_sslcerts_maxCerts", "user_settings_sslcerts_maxCerts", new String[] { String.valueOf(4) }, FacesMessage.SEVERITY_ERROR);
                return;
            }

            try {
                configService.setCoreServerSslcertificatesAndHashes(sslCertificates.values());
                Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
            } catch (PersistenceOperationException poe) {
                logger.error("could not save ssl certificate settings", poe);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return;
            } catch (NonUniqueException e) {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("settings already exist", e);
                return;
            } catch (ConcurrentModificationException e) {
                logger.error("could not save ssl certificate settings - concurrency issue", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return;
            }

            // Built from the same map values just persisted, so the DEP anchor list matches the
            // saved set.
            List<String> anchorCerts = new ArrayList<>();
            sslCertificates.forEach((k,v) -> {
                anchorCerts.add(v.getB64ASN1DER());
            });
            // A failure here only adds a message; the certificate settings already saved stay
            // saved.
            if (!appleDepProfileService.updateAnchorCertsOfAllServerProfiles(anchorCerts)) {
                Utilities.addGlobalMessageToContext("user_settings_apple_dep_exception_updateDepProfilesAnchorCerts", "user_settings_apple_dep_exception_updateDepProfilesAnchorCerts", FacesMessage.SEVERITY_ERROR);
            }
        } else {
            // A null or empty map is rejected without touching the stored settings.
            Utilities.addGlobalMessageToContext("general_empty_list_not_allowed", "general_empty_list_not_allowed", FacesMessage.SEVERITY_ERROR);
        }
    }
}
