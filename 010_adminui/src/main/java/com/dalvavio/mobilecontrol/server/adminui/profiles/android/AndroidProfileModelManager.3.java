package com.dalvavio.mobilecontrol.server.adminui.profiles.android;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.AndroidProfileConfigType;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.faces.application.FacesMessage;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

@Named("androidProfileModelManager")
@ViewScoped
public class AndroidProfileModelManager extends AndroidProfileBaseBean implements Serializable {

    // data model
    private SmcProfileContainer smcProfileContainer;

    /**
     * Section currently being edited. Null means the next save creates a section with a fresh
     * UUID.
     */
    private ProfileSectionExtended tmpProfileSectionExtended;

    private String scepAlternativeSubjectType;
    private List<SelectItem> selectableScepAlternativeSubjectType;
    private boolean scepAlternativeSubjectTypeNone;
    private String scepCaCertificate;
    private String scepChallenge;
    private String scepCertificateAlias;
    private String scepSubject;
    private String scepKeySize;
    private String scepUrl;
    private String scepSubjectAltName;
    private String scepSubjectAltNtUserName;
    private boolean scepUseForKeyEncryption;
    private boolean scepUseDigitalSignature;

    private String apn;
    private String apnName;
    private String apnPort;
    private String apnProxy;
    private String apnUserName;
    private String apnUserPassword;
    private String apnServer;
    private String apnMmsc;
    private String apnMmsPort;
    private String apnMmsProxy;
    private String apnMcc;
    private String apnMnc;
    private String apnAuthenticationType;
    private List<SelectItem> selectableApnAuthenticationTypes;
    private String apnType;
    private boolean apnMakeDefault;
    private String apnBearer;
    private List<SelectItem> selectableApnBearers;
    private String apnProtocol;
    private String apnRoamingProtocol;
    private List<SelectItem> selectableApnProtocols;

    private String selectedApp;

    private String kioskModeType;
    private String kioskModeIdentifier;

    /**
     * Returns true as soon as any payload names this certificate. pkcs12 and certificate sections
     * are skipped because they carry certificates rather than refer to them. A SCEP section counts
     * only when both its caAlias and its name equal the certificate name.
     */
    private boolean isCertReferencedInPayload(ProfileSectionExtended pse) {
        String certName = pse.getSection().getParameterValue("name");
        for (ProfileSectionExtended section : this.smcProfileContainer.getExtendedProfileSections()) {
            String type = section.getType();
            if (AndroidProfileConfigType.pkcs12.toString().equals(type)) {
                continue;
            }
            if (AndroidProfileConfigType.certificate.toString().equals(type)) {
                continue;
            }
            if (AndroidProfileConfigType.exchangeAccount.toString().equals(type)) {
                if (certName.equals(section.getParameterValue("clientCertificate"))) {
                    return true;
                }
            } else if (AndroidProfileConfigType.scep.toString().equals(type)) {
                if (certName.equals(section.getParameterValue("caAlias")) && certName.equals(section.getParameterValue("name"))) {
                    return true;
                }
            } else if (AndroidProfileConfigType.vpn.toString().equals(type)) {
                if (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("userCertificate"))) {
                    return true;
                }
            } else if (AndroidProfileConfigType.wifi.toString().equals(type)) {
                if (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("clientCertification"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void initScepSelectables() {
        // Item values "none", "rfc822", "dns" and "uri" must match the strings tested in
        // initScepFromProfile and onSaveScep.
        selectableScepAlternativeSubjectType = new ArrayList<>();
        selectableScepAlternativeSubjectType.add(new SelectItem("none", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_none")));
        selectableScepAlternativeSubjectType.add(new SelectItem("rfc822", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_rfc822Name")));
        selectableScepAlternativeSubjectType.add(new SelectItem("dns", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_dnsName")));
        selectableScepAlternativeSubjectType.add(new SelectItem("uri", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_uniformResourceIdentifier")));

    }

    /**
     * Only parameters present in the section overwrite fields. Absent ones leave whatever value
     * the field already held. The section is kept so a later save reuses its UUID.
     */
    private void initScepFromProfile(ProfileSectionExtended pse) {
        logger.debug("initScepFromProfile()");
        tmpProfileSectionExtended = pse;
        if (pse.getParameter("caAlias") != null)
            scepCaCertificate = pse.getParameterValue("caAlias");
        if (pse.getParameter("subject") != null)
            scepSubject = pse.getParameterValue("subject");
        if (pse.getParameter("url") != null)
            scepUrl = pse.getParameterValue("url");
        if (pse.getParameter("challenge") != null)
            scepChallenge = pse.getParameterValue("challenge");
        if (pse.getParameter("alias") != null)
            scepCertificateAlias = pse.getParameterValue("alias");
        if (pse.getParameter("keySize") != null)
            scepKeySize = pse.getParameterValue("keySize");

        // The order matters: each later match overwrites the earlier one. If several
        // alternative-name parameters exist, "uri" wins over "dns", which wins over "rfc822".
        scepAlternativeSubjectType = "none";
        if (pse.getParameter("rfc822Name") != null) {
            scepSubjectAltName = pse.getParameterValue("rfc822Name");
            scepAlternativeSubjectType = "rfc822";
        }
        if (pse.getParameter("dNSName") != null) {
            scepSubjectAltName = pse.getParameterValue("dNSName");
            scepAlternativeSubjectType = "dns";
        }
        if (pse.getParameter("uniformResourceIdentifier") != null) {
            scepSubjectAltName = pse.getParameterValue("uniformResourceIdentifier");
            scepAlternativeSubjectType = "uri";
        }
        if (pse.getParameter("ntPrincipalName") != null)
            scepSubjectAltNtUserName = pse.getParameterValue("ntPrincipalName");
        // Keeps the flag in step with the type just derived, so "none" is true only when no
        // alternative-name parameter was found.
        scepAlternativeSubjectTypeNone = false;
        if (scepAlternativeSubjectType.equals("none"))
            scepAlternativeSubjectTypeNone = true;

        // keyUsage is decoded from the same mask onSaveScep writes: "1" means signature, "4" means
        // encryption, "5" means both (1 + 4). Any other value clears both flags. A missing
        // parameter leaves both flags as they were.
        if (pse.getParameter("keyUsage") != null) {
            if ("1".equals(pse.getParameterValue("keyUsage"))) {
                scepUseForKeyEncryption = false;
                scepUseDigitalSignature = true;
            } else if ("4".equals(pse.getParameterValue("keyUsage"))) {
                scepUseForKeyEncryption = true;
                scepUseDigitalSignature = false;
            } else if ("5".equals(pse.getParameterValue("keyUsage"))) {
                scepUseForKeyEncryption = true;
                scepUseDigitalSignature = true;
            } else {
                scepUseForKeyEncryption = false;
                scepUseDigitalSignature = false;
            }
        }
    }

    /**
     * Puts SCEP fields into their new-section state: no alternative name, no key usage, no CA.
     */
    private void initScepDefault() {
        logger.debug("initScepDefault()");
        scepAlternativeSubjectTypeNone = true;
        scepAlternativeSubjectType = "none";
        scepCertificateAlias = null;
        scepKeySize = null;
        scepSubjectAltName = null;
        scepCaCertificate = null;
        scepUseDigitalSignature = false;
        scepUseForKeyEncryption = false;

        // The defaults are placeholder tokens, not literal values. The default subject contains
        // "CN=", so it passes the check in onSaveScep.
        scepUrl = "%_SCEPPROXYURL_%";
        scepChallenge = "%_CACHALLENGE_%";
        scepSubject = "CN=%_DEVPROP(serial_number)_%";
    }

    /**
     * Alternative name and NT user name are cleared only when "none" is chosen. Switching between
     * rfc822, dns and uri keeps the typed value.
     */
    public void onSelectScepAlternativeSubjectType(ValueChangeEvent event) {
        logger.info("onSelectScepAlternativeSubjectType");
        String newValue = (String) event.getNewValue();
        scepAlternativeSubjectTypeNone = false;
        if (newValue.equals("none")) {
            scepAlternativeSubjectTypeNone = true;
            scepSubjectAltName = null;
            scepSubjectAltNtUserName = null;
        }
    }

    public void onSaveScep() {
        logger.debug("onSaveScep()");

        //Make sure the SCEP subject name includes the mandatory CN, else show error
        if(scepSubject != null && !scepSubject.contains("CN=")){
            Utilities.addGlobalMessageToContext("config_appleiphone_editConfiguration_scep_scepSubjectMustContainCN",
                    "config_appleiphone_editConfiguration_scep_scepSubjectMustContainCN", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // " - - - " is treated the same as no CA selection. The error is attached to the CA select
        // component, not shown as a global message.
        if (scepCaCertificate == null || scepCaCertificate.isEmpty() || scepCaCertificate.equals(" - - - ")) {
            Utilities.addErrorToComponent("androidProfileForm:androidProfileCaCertSelect",
                    "javax.faces.component.UIInput.REQUIRED", "javax.faces.component.UIInput.REQUIRED",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        // Reusing the UUID of the section being edited keeps its identity, so the replace step
        // targets it instead of adding a copy. A new section is built from scratch, so parameters
        // not set below are dropped from the saved section.
        if (tmpProfileSectionExtended != null)
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("scep", "1", tmpProfileSectionExtended.getUuid(), scepCertificateAlias));
        else
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("scep", "1", UUID.randomUUID().toString(), scepCertificateAlias));

        // The key type is always RSA, whatever key size is chosen.
        tmpProfileSectionExtended.addParameter("keyType", "RSA"); // hardcoded
        tmpProfileSectionExtended.addParameter("caAlias", scepCaCertificate);

        // A matching certificate section without a "value" parameter, or a value that
        // calculateHash rejects, ends here. The section is then not saved. If no certificate name
        // matches, no caFingerprint or name is added and the save still goes ahead.
        try {
            for (ProfileSectionExtended section : this.smcProfileContainer.getExtendedProfileSections()) {
                if (section.getType().equals("certificate")) {
                    String certName = section.getParameterValue("name");
                    if (scepCaCertificate.equals(certName)) {
                        String certValue = section.getParameter("value").getValue();
                        tmpProfileSectionExtended.addParameter("caFingerprint", calculateHash(certValue));
                        tmpProfileSectionExtended.addParameter("name", certName);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("could not read x.509 certificate", e);
            Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
            return;
        }
        if (scepSubject != null)
            tmpProfileSectionExtended.addParameter("subject", scepSubject);
        if (scepUrl != null)
            tmpProfileSectionExtended.addParameter("url", scepUrl);
        if (scepChallenge != null)
            tmpProfileSectionExtended.addParameter("challenge", scepChallenge);
        if (scepCertificateAlias != null)
            tmpProfileSectionExtended.addParameter("alias", scepCertificateAlias);
        if (scepKeySize != null)
            tmpProfileSectionExtended.addParameter("keySize", scepKeySize);
        if (scepAlternativeSubjectType != null) {
            if ("rfc822".equals(scepAlternativeSubjectType))
                tmpProfileSectionExtended.addParameter("rfc822Name", scepSubjectAltName);
            else if ("dns".equals(scepAlternativeSubjectType))
                tmpProfileSectionExtended.addParameter("dNSName", scepSubjectAltName);
            else if ("uri".equals(scepAlternativeSubjectType))
                tmpProfileSectionExtended.addParameter("uniformResourceIdentifier", scepSubjectAltName);
            // The NT principal name is written whatever the alternative subject type is, including
            // "none", if it was not cleared.
            if (scepSubjectAltNtUserName != null)
                tmpProfileSectionExtended.addParameter("ntPrincipalName", scepSubjectAltNtUserName);
        }
        // keyUsage is a bit mask: 1 = digital signature, 4 = key encryption
        if (scepUseForKeyEncryption && scepUseDigitalSignature)
            tmpProfileSectionExtended.addParameter("keyUsage", "5");
        else if (scepUseForKeyEncryption)
            tmpProfileSectionExtended.addParameter("keyUsage", "4");
        else if (scepUseDigitalSignature)
            tmpProfileSectionExtended.addParameter("keyUsage", "1");
        else
            tmpProfileSectionExtended.addParameter("keyUsage", "0");

        // descriptive fields
        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_scep"));
        // The overview shows the certificate alias as description and the SCEP URL as details.
        tmpProfileSectionExtended.setDescription(scepCertificateAlias);
        tmpProfileSectionExtended.setDetails(scepUrl);

        // add section
        this.smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        // Clearing the edited section makes the next SCEP save without a loaded section create a
        // new UUID instead of overwriting this one.
        tmpProfileSectionExtended = null;

        // work done, navigate back to ProfileOverview
        currentPage = "/content/profiles/android/showProfile.xhtml";
    }

    private void initApnSelectables() {
        // authentication type
        selectableApnAuthenticationTypes = new ArrayList<>();
        // Item values are strings stored unchanged as parameters. "-1" is the "not set" entry.
        selectableApnAuthenticationTypes.add(new SelectItem("-1", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_authenticationType_notSet")));
        selectableApnAuthenticationTypes.add(new SelectItem("0", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_authenticationType_none")));
        selectableApnAuthenticationTypes.add(new SelectItem("1", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_authenticationType_pap")));
        selectableApnAuthenticationTypes.add(new SelectItem("2", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_authenticationType_chap")));
        selectableApnAuthenticationTypes.add(new SelectItem("3", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_authenticationType_papOrChap")));
        // bearer
        selectableApnBearers = new ArrayList<>();
        selectableApnBearers.add(new SelectItem("0", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_bearer_unspecified")));
        selectableApnBearers.add(new SelectItem("13", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_bearer_lte")));
        selectableApnBearers.add(new SelectItem("14", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_bearer_ehrpd")));
        // protocol
        selectableApnProtocols = new ArrayList<>();
        selectableApnProtocols.add(new SelectItem("IP", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_protocol_ipv4")));
        selectableApnProtocols.add(new SelectItem("IPV6", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_protocol_ipv6")));
        selectableApnProtocols.add(new SelectItem("IPV4V6", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_protocol_ipv4v6")));
        selectableApnProtocols.add(new SelectItem("PPP", Utilities.getLocalizedMessage("config_android_editConfiguration_apn_protocol_ppp")));
    }

    /**
     * As with SCEP, only present parameters overwrite fields. apnMakeDefault becomes true only for
     * a case-insensitive "true".
     */
    private void initApnFromProfile(ProfileSectionExtended pse) {
        logger.debug("initApnFromProfile()");
        tmpProfileSectionExtended = pse;
        if (pse.getParameter("apn") != null)
            apn = pse.getParameterValue("apn");
        if (pse.getParameter("apnName") != null)
            apnName = pse.getParameterValue("apnName");
        if (pse.getParameter("apnPort") != null)
            apnPort = pse.getParameterValue("apnPort");
        if (pse.getParameter("apnProxy") != null)
            apnProxy = pse.getParameterValue("apnProxy");
        if (pse.getParameter("apnUserName") != null)
            apnUserName = pse.getParameterValue("apnUserName");
        if (pse.getParameter("apnUserPassword") != null)
            apnUserPassword = pse.getParameterValue("apnUserPassword");
        if (pse.getParameter("apnServer") != null)
            apnServer = pse.getParameterValue("apnServer");
        if (pse.getParameter("apnMmsc") != null)
            apnMmsc = pse.getParameterValue("apnMmsc");
        if (pse.getParameter("apnMmsPort") != null)
            apnMmsPort = pse.getParameterValue("apnMmsPort");
        if (pse.getParameter("apnMmsProxy") != null)
            apnMmsProxy = pse.getParameterValue("apnMmsProxy");
        if (pse.getParameter("apnMcc") != null)
            apnMcc = pse.getParameterValue("apnMcc");
        if (pse.getParameter("apnMnc") != null)
            apnMnc = pse.getParameterValue("apnMnc");
        if (pse.getParameter("apnAuthenticationType") != null)
            apnAuthenticationType = pse.getParameterValue("apnAuthenticationType");
        if (pse.getParameter("apnType") != null)
            apnType = pse.getParameterValue("apnType");
        if (pse.getParameter("apnBearer") != null)
            apnBearer = pse.getParameterValue("apnBearer");
        if (pse.getParameter("apnProtocol") != null)
            apnProtocol = pse.getParameterValue("apnProtocol");
        if (pse.getParameter("apnRoamingProtocol") != null)
            apnRoamingProtocol = pse.getParameterValue("apnRoamingProtocol");
        if (pse.getParameter("apnMakeDefault") != null)
            apnMakeDefault = Boolean.parseBoolean(pse.getParameterValue("apnMakeDefault"));
    }

    /**
     * Resets every APN field so a new APN section starts empty and not marked as default.
     */
    private void initApnDefault() {
        logger.debug("initApnDefault()");
        apn = null;
        apnName = null;
        apnPort = null;
        apnProxy = null;
        apnUserName = null;
        apnUserPassword = null;
        apnServer = null;
        apnMmsc = null;
        apnMmsPort = null;
        apnMmsProxy = null;
        apnMcc = null;
        apnMnc = null;
        apnAuthenticationType = null;
        apnType = null;
        apnBearer = null;
        apnProtocol = null;
        apnRoamingProtocol = null;
        apnMakeDefault = false;
    }

    public void onSaveApn() {
        logger.debug("onSaveApn()");

        if (tmpProfileSectionExtended != null)
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("apn", "1", tmpProfileSectionExtended.getUuid(), "Access point Configuration"));
        else
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("apn", "1", UUID.randomUUID().toString(), "Access point Configuration"));


        // Validation runs after the section is built so its own UUID is excluded from the
        // duplicate checks. On failure tmpProfileSectionExtended already holds the new section, so
        // a retry keeps the same UUID.
        if(!validateApn(tmpProfileSectionExtended.getUuid()))
            return;

        if (apn != null)
            tmpProfileSectionExtended.addParameter("apn", apn);
        if (apnName != null)
            tmpProfileSectionExtended.addParameter("apnName", apnName);
        if (apnPort != null)
            tmpProfileSectionExtended.addParameter("apnPort", apnPort);
        if (apnProxy != null)
            tmpProfileSectionExtended.addParameter("apnProxy", apnProxy);
        if (apnUserName != null)
            tmpProfileSectionExtended.addParameter("apnUserName", apnUserName);
        if (apnUserPassword != null)
            tmpProfileSectionExtended.addParameter("apnUserPassword", apnUserPassword);
        if (apnServer != null)
            tmpProfileSectionExtended.addParameter("apnServer", apnServer);
        if (apnMmsc != null)
            tmpProfileSectionExtended.addParameter("apnMmsc", apnMmsc);
        if (apnMmsPort != null)
            tmpProfileSectionExtended.addParameter("apnMmsPort", apnMmsPort);
        if (apnMmsProxy != null)
            tmpProfileSectionExtended.addParameter("apnMmsProxy", apnMmsProxy);
        if (apnMcc != null)
            tmpProfileSectionExtended.addParameter("apnMcc", apnMcc);
        if (apnMnc != null)
            tmpProfileSectionExtended.addParameter("apnMnc", apnMnc);
        if (apnAuthenticationType != null)
            tmpProfileSectionExtended.addParameter("apnAuthenticationType", apnAuthenticationType);
        if (apnType != null)
            tmpProfileSectionExtended.addParameter("apnType", apnType);
        if (apnBearer != null)
            tmpProfileSectionExtended.addParameter("apnBearer", apnBearer);
        if (apnProtocol != null)
            tmpProfileSectionExtended.addParameter("apnProtocol", apnProtocol);
        if (apnRoamingProtocol != null)
            tmpProfileSectionExtended.addParameter("apnRoamingProtocol", apnRoamingProtocol);

        // apnMakeDefault is always written, so a saved APN carries an explicit "true" or "false"
        // that validateApn and initApnFromProfile read back.
        tmpProfileSectionExtended.addParameter("apnMakeDefault", String.valueOf(apnMakeDefault));

        // descriptive fields
        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_apn"));
        tmpProfileSectionExtended.setDescription(apn);

        // add section
        this.smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        // work done, navigate back to ProfileOverview
        currentPage = "/content/profiles/android/showProfile.xhtml";
    }

    /**
     * Type "0" requires kioskModeIdentifier and type "1" requires selectedApp. Blank or
     * whitespace-only values fail. Any other type passes without checks.
     */
    private boolean validateKioskMode() {
        boolean isValid = true;
        if ("0".equals(kioskModeType)) {
            if (kioskModeIdentifier == null || kioskModeIdentifier.trim().isEmpty()) {
                isValid = false;
                Utilities.addGlobalMessageToContext("package_not_given", "package_not_given", FacesMessage.SEVERITY_ERROR);
            }
        } else if ("1".equals(kioskModeType)) {
            if (selectedApp == null || selectedApp.trim().isEmpty()) {
                isValid = false;
                Utilities.addGlobalMessageToContext("package_not_given", "package_not_given", FacesMessage.SEVERITY_ERROR);
            }
        }

        return isValid;
    }

    /**
     * Checks this APN against every other APN section of the profile, skipping the one with the
     * given UUID. The apn value must be unique, and at most one APN may be marked as default. Both
     * errors can be reported in one call.
     */
    private boolean validateApn(String uuid) {
        boolean apnNameAlreadyConfigured = false;
        boolean useAsDefaultAlreadyConfigured = false;
        // compare against the other APN sections of the profile
        for (ProfileSectionExtended pse : this.smcProfileContainer.getExtendedProfileSections()) {
            if (!AndroidProfileConfigType.apn.toString().equals(pse.getType()))
                continue;

            if (!pse.getUuid().equals(uuid)) {
                if(pse.getParameterValue("apn").equals(apn)) {
                    apnNameAlreadyConfigured = true;
                }
                if(Boolean.parseBoolean(pse.getParameterValue("apnMakeDefault"))) {
                    useAsDefaultAlreadyConfigured = true;
                }
            }
        }

        boolean isValid = true;
        if(apnNameAlreadyConfigured) {
            Utilities.addGlobalMessageToContext("config_android_editConfiguration_apn_nameAlreadyConfigured",
                    "config_android_editConfiguration_apn_nameAlreadyConfigured", FacesMessage.SEVERITY_ERROR);
            isValid = false;
        }
        if(useAsDefaultAlreadyConfigured && apnMakeDefault) {
            Utilities.addGlobalMessageToContext("config_android_editConfiguration_apn_makeDefaultAlreadyConfigured",
                    "config_android_editConfiguration_apn_makeDefaultAlreadyConfigured", FacesMessage.SEVERITY_ERROR);
            isValid = false;
        }

        return isValid;
    }
}
