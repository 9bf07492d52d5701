package com.dalvavio.mobilecontrol.server.adminui.profiles.android.afwdo;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileBaseBean;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileModelManager;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputationUtils;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.androidsmc.AndroidProfileConfigType;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.faces.application.FacesMessage;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@Named("androidForWorkDeviceOwnerModelManager")
@ViewScoped
public class AndroidForWorkDeviceOwnerModelManager extends AndroidProfileBaseBean implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(AndroidProfileModelManager.class);


    /**
     * the android enterprise profile
     */
    protected SmcProfileContainer smcProfileContainer;

    /**
     * always hold a reference to the currently processing profile section extended
     */
    protected ProfileSectionExtended tmpProfileSectionExtended;

    protected String scepAlternativeSubjectType;
    protected List<SelectItem> selectableScepAlternativeSubjectType;
    protected boolean scepAlternativeSubjectTypeNone;
    protected String scepCaCertificate;
    protected String scepChallenge;
    protected String scepCertificateAlias;
    protected String scepSubject;
    protected String scepKeySize;
    protected String scepUrl;
    protected String scepSubjectAltName;
    protected String scepSubjectAltNtUserName;
    /**
     * Together these two flags map to the keyUsage codes 0, 1, 4 and 5.
     */
    protected boolean scepUseForKeyEncryption;
    protected boolean scepUseDigitalSignature;

    //Kiosk
    protected List<SelectItem> selectableAppsAndroid;

    protected String selectedApp;
    protected final Map<String, String> mapIdentifierToName = new HashMap<>();

    protected List<SelectItem> selectableKioskModeTypes;

    /**
     * Kiosk type codes: "-1" is none, "0" a custom package, "1" an app from the list, "2" an app
     * group.
     */
    protected String kioskModeType;
    protected String kioskModeIdentifier;
    protected boolean kioskModeConfigured;
    protected boolean kioskAllowVolumeChange;
    protected boolean kioskDisableKeyguard;
    protected boolean kioskStayOnWhilePluggedIn;
    protected Long kioskModeSelectedAppGroup;
    protected AppReputation kioskModeAppReputation;


    /**
     * Reports whether any non-certificate section refers to this certificate by name. Certificate
     * and pkcs12 sections are skipped. For SCEP, both caAlias and name must match, while the other
     * types match on either of their listed parameters.
     */
    protected boolean isCertReferencedInPayload(ProfileSectionExtended pse) {
        String certName = pse.getSection().getParameterValue("name");
        for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
            String type = section.getType();
            if (!(AndroidProfileConfigType.pkcs12.toString().equals(type) || AndroidProfileConfigType.certificate.toString().equals(type))) {
                if (AndroidProfileConfigType.exchangeAccount.toString().equals(type) && certName.equals(section.getParameterValue("clientCertificate"))) {
                    return true;
                }
                if (AndroidProfileConfigType.scep.toString().equals(type) && certName.equals(section.getParameterValue("caAlias")) && certName.equals(section.getParameterValue("name"))) {
                    return true;
                }
                if (AndroidProfileConfigType.vpn.toString().equals(type) && (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("userCertificate")))) {
                    return true;
                }
                if (AndroidProfileConfigType.wifi.toString().equals(type) && (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("clientCertification")))) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void initScepSelectables() {
        selectableScepAlternativeSubjectType = new ArrayList<>();
        selectableScepAlternativeSubjectType.add(new SelectItem("none", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_none")));
        selectableScepAlternativeSubjectType.add(new SelectItem("rfc822", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_rfc822Name")));
        selectableScepAlternativeSubjectType.add(new SelectItem("dns", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_dnsName")));
        selectableScepAlternativeSubjectType.add(new SelectItem("uri", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_uniformResourceIdentifier")));
    }

    protected void initScepFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initScepFromProfile()");
        tmpProfileSectionExtended = pse;
        if (pse.getParameter("caAlias") != null) {
            scepCaCertificate = pse.getParameterValue("caAlias");
        }
        if (pse.getParameter("subject") != null) {
            scepSubject = pse.getParameterValue("subject");
        }
        if (pse.getParameter("url") != null) {
            scepUrl = pse.getParameterValue("url");
        }
        if (pse.getParameter("challenge") != null) {
            scepChallenge = pse.getParameterValue("challenge");
        }
        if (pse.getParameter("alias") != null) {
            scepCertificateAlias = pse.getParameterValue("alias");
        }
        if (pse.getParameter("keySize") != null) {
            scepKeySize = pse.getParameterValue("keySize");
        }

        // Later checks win. If several alternative-name parameters are present, uri beats dns,
        // which beats rfc822. Fields whose parameter is absent keep whatever value they already
        // hold.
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
        if (pse.getParameter("ntPrincipalName") != null) {
            scepSubjectAltNtUserName = pse.getParameterValue("ntPrincipalName");
        }
        scepAlternativeSubjectTypeNone = false;
        if (scepAlternativeSubjectType.equals("none")) {
            scepAlternativeSubjectTypeNone = true;
        }

        // Inverse of the mapping in onSaveScep. An unknown value clears both flags. A missing
        // keyUsage parameter leaves both flags as they were.
        if (pse.getParameter("keyUsage") != null) {
            // key usage values:
            // USE_FOR_DIGITAL_SIGNATURE=1;
            // USE_FOR_KEY_ENCIPHERMENT=4;
            // USE_FOR_BOTH=5;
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
     * Does not touch scepSubjectAltNtUserName.
     */
    protected void initScepDefault() {
        LOGGER.debug("initScepDefault()");
        scepAlternativeSubjectTypeNone = true;
        scepAlternativeSubjectType = "none";
        scepCertificateAlias = null;
        scepKeySize = null;
        scepSubjectAltName = null;
        scepCaCertificate = null;
        scepUseDigitalSignature = false;
        scepUseForKeyEncryption = false;
        // Default values are placeholder tokens. onSaveScep writes them to the section unchanged.
        scepUrl = "%_SCEPPROXYURL_%";
        scepChallenge = "%_CACHALLENGE_%";
        scepSubject = "CN=%_DEVPROP(serial_number)_%";
    }

    /**
     * Choosing "none" clears both alternative-name fields, so onSaveScep writes neither an
     * alternative name nor ntPrincipalName.
     */
    public void onSelectScepAlternativeSubjectType(ValueChangeEvent event) {
        LOGGER.info("onSelectScepAlternativeSubjectType");
        String newValue = (String) event.getNewValue();
        scepAlternativeSubjectTypeNone = false;
        if (newValue.equals("none")) {
            scepAlternativeSubjectTypeNone = true;
            scepSubjectAltName = null;
            scepSubjectAltNtUserName = null;
        }
    }

    public void onSaveScep() {
        LOGGER.debug("onSaveScep()");

        // check if CN= is included in subject String
        if (scepSubject != null && !scepSubject.contains("CN=")) {
            Utilities.addGlobalMessageToContext("config_appleiphone_editConfiguration_scep_scepSubjectMustContainCN", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // a CA certificate must be selected
        if (StringUtils.isEmpty(scepCaCertificate) || scepCaCertificate.equals(" - - - ")) {
            Utilities.addErrorToComponent("androidProfileForm:androidProfileCaCertSelect",
                    "javax.faces.component.UIInput.REQUIRED",
                    "javax.faces.component.UIInput.REQUIRED",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        // The section is rebuilt from scratch each save, so parameters from an earlier save (such
        // as a former rfc822Name) never survive. Reusing the UUID makes
        // addOrReplaceProfileSectionExtended replace the edited section instead of adding a second
        // one.
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection("scep", "1", tmpProfileSectionExtended.getUuid(), scepCertificateAlias));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("scep", "1", UUID.randomUUID()
                    .toString(), scepCertificateAlias));
        }

        tmpProfileSectionExtended.addParameter("keyType", "RSA");
        tmpProfileSectionExtended.addParameter("caAlias", scepCaCertificate);

        // Only a "certificate" section whose name equals the selected CA adds caFingerprint and
        // name. If no section matches, the SCEP section is saved without them. Any exception here,
        // such as an unreadable certificate, aborts the save before anything is stored.
        try {
            for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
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
            LOGGER.warn("could not read x.509 certificate", e);
            Utilities.addGlobalMessageToContext("x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
            return;
        }

        if (scepSubject != null) {
            tmpProfileSectionExtended.addParameter("subject", scepSubject);
        }
        if (scepUrl != null) {
            tmpProfileSectionExtended.addParameter("url", scepUrl);
        }
        if (scepChallenge != null) {
            tmpProfileSectionExtended.addParameter("challenge", scepChallenge);
        }
        if (scepCertificateAlias != null) {
            tmpProfileSectionExtended.addParameter("alias", scepCertificateAlias);
        }
        if (scepKeySize != null) {
            tmpProfileSectionExtended.addParameter("keySize", scepKeySize);
        }
        // For "none", no alternative-name parameter is written. ntPrincipalName is written
        // whenever it is non-null, whatever the type.
        if (scepAlternativeSubjectType != null) {
            if ("rfc822".equals(scepAlternativeSubjectType)) {
                // scepSubjectAltName is a rfc822Name
                tmpProfileSectionExtended.addParameter("rfc822Name", scepSubjectAltName);
            } else if ("dns".equals(scepAlternativeSubjectType)) {
                // scepSubjectAltName is a dNSName
                tmpProfileSectionExtended.addParameter("dNSName", scepSubjectAltName);
            } else if ("uri".equals(scepAlternativeSubjectType)) {
                // scepSubjectAltName is a uniformResourceIdentifier
                tmpProfileSectionExtended.addParameter("uniformResourceIdentifier", scepSubjectAltName);
            }
            if (scepSubjectAltNtUserName != null) {
                tmpProfileSectionExtended.addParameter("ntPrincipalName", scepSubjectAltNtUserName);
            }
        }

        // Encodes the two flags as 5 (both), 4 (key encipherment), 1 (digital signature) or 0
        // (neither). initScepFromProfile reads these same values back.
        if (scepUseForKeyEncryption && scepUseDigitalSignature) {
            tmpProfileSectionExtended.addParameter("keyUsage", "5");
        } else if (scepUseForKeyEncryption) {
            tmpProfileSectionExtended.addParameter("keyUsage", "4");
        } else if (scepUseDigitalSignature) {
            tmpProfileSectionExtended.addParameter("keyUsage", "1");
        } else {
            tmpProfileSectionExtended.addParameter("keyUsage", "0");
        }

        tmpProfileSectionExtended.setSectionName(Utilities
                .getLocalizedMessage("config_appleiphone_configurationGeneral_scep"));
        tmpProfileSectionExtended.setDescription(scepCertificateAlias);
        tmpProfileSectionExtended.setDetails(scepUrl);

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        // Cleared so the next SCEP edit that starts without a section gets a fresh UUID.
        tmpProfileSectionExtended = null;

        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }

    /**
     * Checks only the field that belongs to the selected type. Type "-1" always passes. At most
     * one message is added per call.
     */
    private boolean validateKioskMode() {
        boolean isValid = true;

        if ("0".equals(kioskModeType) && StringUtils.isBlank(kioskModeIdentifier)) {
            isValid = false;
            Utilities.addGlobalMessageToContext("package_not_given", FacesMessage.SEVERITY_ERROR);
        } else if ("1".equals(kioskModeType) && StringUtils.isBlank(selectedApp)) {
            isValid = false;
            Utilities.addGlobalMessageToContext("package_not_given", FacesMessage.SEVERITY_ERROR);
        } else if ("2".equals(kioskModeType) && kioskModeSelectedAppGroup == null) {
            isValid = false;
            Utilities.addGlobalMessageToContext("package_not_given", FacesMessage.SEVERITY_ERROR);
        }

        return isValid;
    }

    private void initKioskModeSelectables() {

        selectableKioskModeTypes = new ArrayList<>();
        selectableKioskModeTypes.add(new SelectItem("-1", Utilities.getLocalizedMessage("general_none")));
        selectableKioskModeTypes.add(new SelectItem("0", Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_selectCustomApp")));
        selectableKioskModeTypes.add(new SelectItem("1", Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_selectAppsFromList")));
        selectableKioskModeTypes.add(new SelectItem("2", Utilities.getLocalizedMessage("config_android_editConfiguration_appControl_appGroup")));

        // Built only once per bean instance. The same call also fills mapIdentifierToName.
        if (selectableAppsAndroid == null) {
            selectableAppsAndroid = Utilities.getListOfUniqueApps(deviceService, applicationService, OsPlatform.android, mapIdentifierToName, null);
        }

    }

    private void initKioskModeFromProfile(ProfileSectionExtended pse) {

        LOGGER.debug("initKioskModeFromProfile()");

        tmpProfileSectionExtended = pse;

        // kiosk package
        if (pse.getParameter("kioskPackage") != null) {
            kioskModeIdentifier = pse.getParameterValue("kioskPackage");
        }

        // test for afw specific fields
        if (pse.getParameter("kioskAllowVolumeChange") != null) {
            kioskAllowVolumeChange = Boolean.parseBoolean(pse.getParameterValue("kioskAllowVolumeChange"));
        }

        if (pse.getParameter("kioskDisableKeyguard") != null) {
            kioskDisableKeyguard = Boolean.parseBoolean(pse.getParameterValue("kioskDisableKeyguard"));
        }

        if (pse.getParameter("kioskStayOnWhilePluggedIn") != null) {
            kioskStayOnWhilePluggedIn = Boolean.parseBoolean(pse.getParameterValue("kioskStayOnWhilePluggedIn"));
        }

        // check if an app group is configured
        final String managedObjectProperty = "AppReputationIdAfwKioskMode";
        // The app group is looked up from the profile property, not from the section itself.
        if (profile.getPropertyValue(managedObjectProperty) != null) {
            kioskModeAppReputation = loadAppReputation(managedObjectProperty);
        }

        if (kioskModeAppReputation != null) {
            kioskModeSelectedAppGroup = kioskModeAppReputation.getAppReputationId();
        }

        // Set right preference panel to open
        if (kioskModeIdentifier != null) {
            kioskModeType = "0";
        } else if (kioskModeSelectedAppGroup != null) {
            kioskModeType = "2";
        } else {
            kioskModeType = "-1";
        }
    }

    /**
     * Leaves kioskModeSelectedAppGroup, selectedApp and kioskModeAppReputation untouched.
     */
    private void initKioskModeDefault() {
        LOGGER.debug("initKioskModeDefault()");
        kioskModeIdentifier = null;
        kioskAllowVolumeChange = true;
        kioskDisableKeyguard = false;
        kioskStayOnWhilePluggedIn = true;
        kioskModeType = "-1";
    }

    public void onSaveKioskMode() {

        LOGGER.debug("onSaveKioskMode()");

        //validation
        if (!validateKioskMode()) {
            return;
        }

        // we use same uuid if we update the profile
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(
                    new ProfileSection("kioskmode", "1", tmpProfileSectionExtended.getUuid(), "Kiosk mode Configuration"));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("kioskmode",
                    "1", UUID.randomUUID().toString(), "Kiosk mode Configuration"));
        }

        final String managedObjectProperty = "AppReputationIdAfwKioskMode";

        // remove old app reputation stored in managed object property
        profile.removeProperty(managedObjectProperty);

        // set app group, app or custom app depending on selection
        if ("0".equals(kioskModeType)) {
            // Validation has already ensured the identifier is not blank, so trim() is not reached
            // with a null value.
            tmpProfileSectionExtended.addParameter("kioskPackage", kioskModeIdentifier.trim());
        } else if ("1".equals(kioskModeType)) {
            tmpProfileSectionExtended.addParameter("kioskPackage", selectedApp);
        } else if ("2".equals(kioskModeType)) {
            // reference app reputation in managed object properties
            kioskModeAppReputation = loadAppReputation(kioskModeSelectedAppGroup);
            final AppReputationListJson appRepListJson = loadAppReputationListJson(kioskModeAppReputation);
            // only run if appGroup is set and app list is not empty
            if (appRepListJson != null && !appRepListJson.getApps().isEmpty()) {
                profile.setProperty(managedObjectProperty, kioskModeSelectedAppGroup.toString());
                try {
                    AppReputationUtils.addAppReputationListAsAppDescriptionListToExtendedProfileSection(appRepListJson, tmpProfileSectionExtended, "kioskAppGroup");
                } catch (Exception e) {
                    LOGGER.error("could not write app groups for kiosk mode to json", e);
                    Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                    return;
                }
            }
        }


        // add afw specific values
        tmpProfileSectionExtended.addParameter("kioskAllowVolumeChange", String.valueOf(kioskAllowVolumeChange));
        tmpProfileSectionExtended.addParameter("kioskDisableKeyguard", String.valueOf(kioskDisableKeyguard));
        tmpProfileSectionExtended.addParameter("kioskStayOnWhilePluggedIn", String.valueOf(kioskStayOnWhilePluggedIn));

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalKioskMode"));

        // Only the package-based modes get a description. App-group and "-1" sections are saved
        // without one.
        if ("0".equals(kioskModeType)) {
            tmpProfileSectionExtended.setDescription(kioskModeIdentifier.trim());
        } else if ("1".equals(kioskModeType)) {
            tmpProfileSectionExtended.setDescription(selectedApp);
        }

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        // Set only after the section has been stored. An early return above leaves this flag
        // unchanged.
        kioskModeConfigured = true;

        // go back to overview dialog
        currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
    }

    /**
     * Base64-decodes a stored certificate, parses it as X.509 and returns the SHA-256 of its DER
     * encoding as 64 lowercase hex characters. Any failure, including bad Base64 or a
     * non-certificate payload, is rethrown as a CertificateException.
     */
    protected String calculateHash(String certValue) throws CertificateException {
        final byte[] decodedValue = Base64.decodeBase64(certValue);
        try (InputStream in = new ByteArrayInputStream(decodedValue)) {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
            final byte[] result = DigestUtils.sha256(cert.getEncoded());
            final StringBuilder sb = new StringBuilder();
            // Worked example: byte 0x0a gives 10 + 256 = 266, hex "10a", and dropping the first
            // digit leaves "0a". Byte -1 masks to 255, giving 511, hex "1ff", which becomes "ff".
            for (int i = 0; i < result.length; ++i) {
                // two lowercase hex digits per byte, keeping the leading zero
                sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new CertificateException("could not calculate certificate hash", e);
        }
    }
}
