package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.tools.PListUtils;
import com.dalvavio.mobilecontrol.server.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CalDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.CardDAV;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.IMAP;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.PerAppVpn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Pkcs12Certificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.SingleSignOn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Vpn;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.WebContentFilter;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Webclip;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Wifi;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import org.apache.poi.util.IOUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * View-scoped JSF bean that edits one iOS profile's MobileConfig. It implements Serializable
 * because the view scope may store its state between requests.
 */
@Named("iosProfileModelManager")
@ViewScoped
public class IosProfileModelManager extends IosProfileBaseBean implements Serializable {

    private UploadedFile uploadedFile;

    private MobileConfig mobileConfig;

    /**
     * Select-list options for the certificate payloads in mobileConfig, keyed by PayloadUUID. They
     * are rebuilt from mobileConfig whenever a certificate payload is deleted.
     */
    private List<SelectItem> profileClientCertificates;
    private List<SelectItem> profileRootCertificates;

    //restrictions
    private Long restrictionsWhiteOrBlackListAppReputationSelected;
    private AppReputation restrictionsWhiteOrBlackListAppReputation;

    /**
     * Deletes one payload, picked by the request parameters smc_param_profileConfigType and
     * smc_param_objectId. Single-instance payloads are set to null. Multi-instance payloads are
     * found by PayloadUUID. An unknown type matches no case and changes nothing. A missing type
     * parameter makes the String switch throw NullPointerException.
     */
    public void onDeleteConfig() {
        logger.debug("onDeleteConfig()");
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        String uuid = params.getAsStringParam("smc_param_objectId");
        final String tmpConfigType = params.getAsStringParam("smc_param_profileConfigType");

        switch(tmpConfigType){
            case "com.apple.apn.managed":
                mobileConfig.setApn(null);
                break;
            case "com.apple.app.lock":
                mobileConfig.setAppLock(null);
                break;
            case "com.apple.caldav.account":
                // The loop stops at the first entry whose PayloadUUID matches, so the index points
                // at it. If nothing matches, the index ends equal to the list size and get()
                // throws IndexOutOfBoundsException. The same pattern repeats in the cases below.
                int calDAVToRemove = 0;
                for(CalDAV calDAV : (List<CalDAV>) (List) mobileConfig.getCalDAVs()) {
                    if(calDAV.getPayloadUUID().equals(uuid))
                        break;
                    calDAVToRemove++;
                }
                mobileConfig.removeCalDAV((CalDAV) mobileConfig.getCalDAVs().get(calDAVToRemove));
                break;
            case "com.apple.carddav.account":
                int cardDAVToRemove = 0;
                for(CardDAV cardDAV : (List<CardDAV>) (List) mobileConfig.getCardDAVs()) {
                    if(cardDAV.getPayloadUUID().equals(uuid))
                        break;
                    cardDAVToRemove++;
                }
                mobileConfig.removeCardDAV((CardDAV) mobileConfig.getCardDAVs().get(cardDAVToRemove));
                break;
            case "com.apple.cellular":
                mobileConfig.setCellular(null);
                break;
            case "com.apple.eas.account":
                int easToRemove = 0;
                for(EasAccount eas : mobileConfig.getEasAccounts()) {
                    if(eas.getPayloadUUID().equals(uuid))
                        break;
                    easToRemove++;
                }
                mobileConfig.removeEasAccount(mobileConfig.getEasAccounts().get(easToRemove));
                break;
            case "com.dalvavio.extendedconfig":
                mobileConfig.setExtendedConfiguration(null);
                break;
            case "com.apple.mail.managed":
                int imapToRemove = 0;
                for(IMAP imap : mobileConfig.getIMAPs()) {
                    if(imap.getPayloadUUID().equals(uuid))
                        break;
                    imapToRemove++;
                }
                mobileConfig.removeIMAP(mobileConfig.getIMAPs().get(imapToRemove));
                break;
            case "com.apple.proxy.http.global":
                mobileConfig.setProfileGlobalProxy(null);
                break;
            case "com.apple.domains":
                mobileConfig.setManagedDomains(null);
                break;
            case "com.apple.networkusagerules":
                // The stored app-reputation reference goes with the payload, so no dangling id
                // stays on the profile.
                profile.removeProperty("AppReputationIdIosNetworkUsageRules");
                mobileConfig.setNetworkUsageRules(null);
                break;
            case "com.apple.mobiledevice.passwordpolicy":
                mobileConfig.setPasswordPolicy(null);
                break;
            case "com.apple.vpn.managed.applayer":
                int perAppVpnToRemove = 0;
                for(PerAppVpn perAppVpn : mobileConfig.getPerAppVpns()) {
                    if(perAppVpn.getPayloadUUID().equals(uuid))
                        break;
                    perAppVpnToRemove++;
                }
                mobileConfig.removePerAppVpn(mobileConfig.getPerAppVpns().get(perAppVpnToRemove));
                break;
            case "com.apple.security.pkcs12":
                int clientCertificateToRemove = 0;
                for(Pkcs12Certificate pkcs12Certificate :  mobileConfig.getPkcs12Certificates()) {
                    if(pkcs12Certificate.getPayloadUUID().equals(uuid)) {
                        SelectItem removeItem = null;
                        for (SelectItem item : profileClientCertificates) {
                            if (item.getValue().equals(pkcs12Certificate.getPayloadUUID())) {
                                removeItem = item;
                            }
                        }

                        // A certificate that another payload references cannot be deleted. The
                        // method returns before any list or mobileConfig change, so the refusal
                        // leaves everything as it was.
                        if(IosProfileUtils.isPayloadCertificateUUIDReferenced(mobileConfig, pkcs12Certificate.getPayloadUUID())){
                            Utilities.addGlobalMessageToContext(
                                    "config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
                                    "config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
                                    FacesMessage.SEVERITY_ERROR
                            );
                            return;
                        }

                        if (removeItem != null) {
                            profileClientCertificates.remove(removeItem);
                        }
                        break;
                    }
                    clientCertificateToRemove++;
                }
                mobileConfig.removePkcs12Certificate(mobileConfig.getPkcs12Certificates().get(clientCertificateToRemove));
                // Both select lists are rebuilt from the remaining certificates, so they match
                // mobileConfig after the removal.
                profileClientCertificates = new ArrayList<SelectItem>();
                profileRootCertificates = new ArrayList<SelectItem>();

                IosProfileUtils.setUpCertificateLists(mobileConfig, profileClientCertificates, profileRootCertificates);
                break;
            case "com.apple.applicationaccess":
                // The restrictions payload owns the black/white-list app reputation, so the
                // property, the cached object and the selected id are all cleared with it.
                profile.removeProperty("AppReputationIdIosRestrictionsBlackWhiteList");
                restrictionsWhiteOrBlackListAppReputation = null;
                restrictionsWhiteOrBlackListAppReputationSelected = null;
                mobileConfig.setRestrictions(null);
                break;
            case "com.apple.security.root":
                int rootCertificateToRemove = 0;
                for(RootCertificate rootCertificate: mobileConfig.getRootCertificates()) {
                    if(rootCertificate.getPayloadUUID().equals(uuid)) {
                        SelectItem removeItem = null;
                        for (SelectItem item : profileRootCertificates) {
                            if (item.getValue().equals(rootCertificate.getPayloadUUID())) {
                                removeItem = item;
                            }
                        }

                        if(IosProfileUtils.isPayloadCertificateUUIDReferenced(mobileConfig,rootCertificate.getPayloadUUID())){
                            Utilities.addGlobalMessageToContext(
                                    "config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
                                    "config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
                                    FacesMessage.SEVERITY_ERROR
                            );
                            return;
                        }

                        if (removeItem != null) {
                            profileClientCertificates.remove(removeItem);
                        }
                        break;
                    }
                    rootCertificateToRemove++;
                }
                mobileConfig.removeRootCertificate(mobileConfig.getRootCertificates().get(rootCertificateToRemove));
                profileClientCertificates = new ArrayList<SelectItem>();
                profileRootCertificates = new ArrayList<SelectItem>();

                IosProfileUtils.setUpCertificateLists(mobileConfig, profileClientCertificates, profileRootCertificates);
                break;
            case "com.apple.security.scep":
                // This case assumes a SCEP payload exists. getScep() is dereferenced without a
                // null check.
                SelectItem removeItemScep = null;
                for (SelectItem item : profileClientCertificates) {
                    if (item.getValue().equals(mobileConfig.getScep().getPayloadUUID())) {
                        removeItemScep = item;
                    }
                }

                if (removeItemScep != null) {
                    profileClientCertificates.remove(removeItemScep);
                }

                IosProfileUtils.isPayloadCertificateUUIDReferenced(mobileConfig, mobileConfig.getScep().getPayloadUUID());

                mobileConfig.setScep(null);
                break;
            case "com.apple.sso":
                int singleSignOnToRemove = 0;
                for(SingleSignOn singleSignOn: mobileConfig.getSingleSignOns()) {
                    if(singleSignOn.getPayloadUUID().equals(uuid))
                        break;
                    singleSignOnToRemove++;
                }
                mobileConfig.removeSingleSignOn(mobileConfig.getSingleSignOns().get(singleSignOnToRemove));
                break;
            case "com.apple.vpn.managed":
                int vpnToRemove = 0;
                for(Vpn vpn :  mobileConfig.getVpns()) {
                    if(vpn.getPayloadUUID().equals(uuid))
                        break;
                    vpnToRemove++;
                }
                mobileConfig.removeVpn(mobileConfig.getVpns().get(vpnToRemove));
                break;
            case "com.apple.webClip.managed":
                int webclipToRemove = 0;
                for(Webclip webclip : mobileConfig.getWebclips()) {
                    if(webclip.getPayloadUUID().equals(uuid))
                        break;
                    webclipToRemove++;
                }
                mobileConfig.removeWebclip(mobileConfig.getWebclips().get(webclipToRemove));
                break;
            case "com.apple.webcontent-filter":
                int webcontentFilterToRemove = 0;
                for(WebContentFilter webContentFilter : mobileConfig.getWebContentFilters()) {
                    if(webContentFilter.getPayloadUUID().equals(uuid))
                        break;
                    webcontentFilterToRemove++;
                }
                mobileConfig.removeWebContentFilter(mobileConfig.getWebContentFilters().get(webcontentFilterToRemove));
                break;
            case "com.apple.wifi.managed":
                int wifiToRemove =  0;
                for(Wifi wifi : mobileConfig.getWifis()) {
                    if(wifi.getPayloadUUID().equals(uuid))
                        break;
                    wifiToRemove++;
                }
                mobileConfig.removeWifi(mobileConfig.getWifis().get(wifiToRemove));
                break;
        }
    }

    /**
     * Imports an uploaded profile into the profile being edited. It rejects invalid plists,
     * encrypted profiles and missing or malformed identifiers. Rejections queue a UI error message
     * and then throw ParseException, which the catch below absorbs.
     */
    public void onUploadFile(FileUploadEvent event) {
        logger.debug("onUploadFile()");

        uploadedFile = event.getFile();

        // Null or zero-byte uploads are ignored without any message.
        if(uploadedFile != null && uploadedFile.getSize() > 0){
            InputStream in = null;

            // The key is created before the try so that the finally block can always zero it.
            final byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInformation.getCustomerId());

            try{
                in = uploadedFile.getInputstream();
                byte[] originalProfileData = IOUtils.toByteArray(in);
                if(! PListUtils.isValidPlist(originalProfileData)){
                    Utilities.addGlobalMessageToContext("invalid_ios_profile_identifier", "invalid_ios_profile_identifier", FacesMessage.SEVERITY_ERROR);
                    throw new ParseException("uploaded ios profile has invalid plist format");
                }
                // Parsing works on the signature-stripped bytes. The original bytes are kept for
                // the provisioning path below.
                byte[] stripedProfileData = SignatureTools.stripSignature(originalProfileData);
                NSDictionary profileDict =  (NSDictionary) PropertyListParser.parse(stripedProfileData);
                String profileIdentifier = null;
                // String.valueOf never returns null here: a missing key becomes the string "null".
                // The null check below therefore never applies, and a profile without PayloadType
                // takes the provisioning branch.
                String payloadType = String.valueOf( profileDict.get("PayloadType") );
                boolean isEncrypted = false;

                //check for encrypted profile
                Object isEncryptedValue = profileDict.get( "IsEncrypted" );
                if( isEncryptedValue != null && isEncryptedValue instanceof NSNumber ){
                    isEncrypted = ((NSNumber)profileDict.get("IsEncrypted")).boolValue();
                }
                // EncryptedPayloadContent holding data marks the profile as encrypted even when
                // IsEncrypted is false or absent.
                isEncryptedValue = profileDict.get("EncryptedPayloadContent");
                if(isEncryptedValue != null && isEncryptedValue instanceof NSData ){
                    isEncrypted = true;
                }
                if( isEncrypted ){
                    Utilities.addGlobalMessageToContext("invalid_ios_profile_encrypted", "invalid_ios_profile_encrypted", FacesMessage.SEVERITY_ERROR);
                    throw new ParseException("uploaded profile is encrypted and therefore unsupported");
                }

                if(payloadType != null && payloadType.equals("Configuration")) {
                    profileIdentifier = String.valueOf(profileDict.get("PayloadIdentifier"));
                    // Each character outside letters, digits, '_', '.' and '-' becomes "##". Any
                    // change therefore means an illegal character. For example, "com.example
                    // profile" turns into "com.example##profile", which does not equal the
                    // original.
                    String tmp = profileIdentifier.replaceAll("[^a-zA-Z0-9_.-]", "##");
                    if( !tmp.equals(profileIdentifier)){
                        Utilities.addGlobalMessageToContext("invalid_ios_profile_identifier", "invalid_ios_profile_identifier", FacesMessage.SEVERITY_ERROR);
                        throw new ParseException("uploaded profile has identifier with invalid characters. allowed characters: ["
                                + "^a-zA-Z0-9_.-]");
                    }
                    profile.setIosProfileType(IosProfileType.importedConfiguration);
                }else{
                    // Profiles that are not of type Configuration are treated as provisioning
                    // profiles and identified by their UUID key.
                    profileIdentifier = String.valueOf(profileDict.get("UUID"));
                    profile.setIosProfileType(IosProfileType.provisioning);
                }

                // String.valueOf turns a missing key into "null"
                if("null".equals(profileIdentifier)){
                    Utilities.addGlobalMessageToContext("invalid_ios_profile_identifier", "invalid_ios_profile_identifier", FacesMessage.SEVERITY_ERROR);
                    throw new ParseException("uploaded profile has no identifier set");
                }
                profile.setIosProfileIdentifier(profileIdentifier);

                logger.debug("upload file " + uploadedFile.getFileName());
                byte[] profileData = null;
                // Provisioning profiles are stored byte for byte as uploaded, signature included.
                // Imported configurations are stored without their signature.
                if( IosProfileType.provisioning.equals(profile.getIosProfileType())){
                    profileData = originalProfileData;
                }else{
                    profileData = stripedProfileData;
                }

                // The file content is encrypted with the customer-specific key and the system AES
                // init vector before it is attached to the profile.
                MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(new ByteArrayInputStream(profileData), uploadedFile.getFileName(), uploadedFile.getContentType(), encryptionKey, mdmSystemConfiguration.getAesInitVector());
                profile.setMdmFile(mdmFile);
            } catch (Exception e) {
                logger.error("could not read uploaded file", e);
            }finally {
                // The key is zeroed on both the success path and the failure path, so it does not
                // stay in memory after the upload.
                Arrays.fill(encryptionKey, (byte)0);
                if(in != null){
                    try{
                        in.close();
                    }catch (IOException e){
                        logger.error("could not close inputstream", e);
                    }
                }
            }
        }
    }

    public void onAddNewConfig() {
        logger.debug("onAddNewConfig()");
        // configOption is cleared so the general config page opens with no option preselected.
        configOption = null;

        currentPage = "/content/profiles/ios/configs/generalConfig.xhtml";
    }

    public void onCancelSelectConfig() {
        logger.debug("onCancelSelectConfig(");
        currentPage = "/content/profiles/ios/showProfile.xhtml";
    }
}
