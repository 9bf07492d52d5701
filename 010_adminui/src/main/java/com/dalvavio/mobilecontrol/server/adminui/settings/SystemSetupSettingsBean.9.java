package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appledep.AppleDepProfileService;
import com.dalvavio.mobilecontrol.server.appledep.AppleDepWebserviceInterfaceWithSessionInformation;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.AccountDetails;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DepProfile;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.appledep.json.response.DefineAndAssignProfileResponse;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.tools.JSONTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.util.IOUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

@ViewScoped
@Named("systemSetupSettingsBean")
public class SystemSetupSettingsBean implements Serializable {

    @Inject
    private Logger logger;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private UserBean userBean;

    @Inject
    private AppleDepWebserviceInterfaceWithSessionInformation appleDepWebserviceInterface;

    @Inject
    private AppleDepProfileService appleDepProfileService;

    private boolean apnsKeystoreValidToExpired;

    private Map<String, CertInfo> sslCertificates;

    private Customer customer;

    private Map<Long, DeviceGroup> deviceGroupById;

    private AccountDetails appleDepAccountDetails;

    private ServerToken appleDepServerToken;

    private List<AppleDepProfile> appleDepProfiles;

    private DepProfile tmpDepProfileJson;

    private AppleDepProfile tmpDepProfile;

    private boolean showDepProfileDialog;

    private String selectedDefaultProfileId;

    private Long selectedDeviceGroupId;

    private List<SelectItem> selectableDepProfiles;

    private int appleDepDialogTabviewIndex;

    private List<AppleDepProfile> deletedDepProfiles;

    private boolean showDepProfileDeleteDialog;

    private List<X509Certificate> depSupervisingHostCertificates;

    private boolean allowDepUserAuthentication;

    private boolean setupItemAndroid;
    private boolean setupItemAppleId;
    private boolean setupItemBiometric;
    private boolean setupItemDiagnostics;
    private boolean setupItemLocation;
    private boolean setupItemPasscode;
    private boolean setupItemPayment;
    private boolean setupItemRestore;
    private boolean setupItemSiri;
    private boolean setupItemTos;
    private boolean setupItemZoom;

    // set when no apns keystore is configured or the apns keystore certificate is expired
    private boolean showDepProfileApnsHint;

    /**
     * Rebuilds the dialog state from customer properties and the profile service. This method only
     * ever sets the two hint flags to true and never clears them.
     */
    public void refreshAppleDepProfiles() {
        logger.debug("refreshAppleDepProfiles()");
        final String userManagementMode = this.customer.getPropertyValue("general.usermanagement.mode");

        if ((userManagementMode != null) && (!userManagementMode.isEmpty()) && !userManagementMode.equals("none")) {
            this.allowDepUserAuthentication = true;
        }

        if ((this.customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE") == null) || this.apnsKeystoreValidToExpired) {
            this.showDepProfileApnsHint = true;
        }

        this.tmpDepProfile = new AppleDepProfile();
        this.tmpDepProfileJson = new DepProfile();

        this.selectableDepProfiles = new ArrayList<>();
        this.deletedDepProfiles = new ArrayList<>();
        // The "none" entry is always first, and an unset or empty default property maps to it.
        this.selectableDepProfiles.add(new SelectItem("0", Utilities.getLocalizedMessage("general_none")));

        this.selectedDefaultProfileId = this.customer.getPropertyValue("apple.dep.defaultProfile");
        if ((this.selectedDefaultProfileId == null) || this.selectedDefaultProfileId.isEmpty()) {
            this.selectedDefaultProfileId = "0";
        }

        try {
            // Profiles are loaded only when a server token is present; otherwise the list keeps
            // whatever value it had before.
            if (this.appleDepServerToken != null) {
                this.appleDepProfiles = this.appleDepProfileService.list();
                this.appleDepProfiles.forEach(entity -> entity.setDevicesCount(this.appleDepProfileService.countAssignedDevices(entity)));
                this.appleDepProfiles.forEach(entity -> this.selectableDepProfiles.add(new SelectItem(entity.getProfileUUID(), entity.getProfileName())));
            }
        } catch (Exception e) {
            // On failure the list becomes null, and the select list keeps "none" plus any items
            // added before the exception.
            this.appleDepProfiles = null;
            this.logger.error("could not read apple dep profiles", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Every condition must hold; the rights check runs first and short-circuits the rest. The save
     * handler passes false here.
     */
    public boolean checkUpdateAppleDEPProfilesTab(final boolean methodCallByUi) {
        this.logger.debug("checkUpdateAppleDEPProfilesTab()");

        return SecurityUtilities.hasUserSufficientRights("UPDATE_APPLE_DEP_PROFILE_SETTINGS", methodCallByUi) &&
                !sessionInformation.isMtaWorkingInMtaAccount() &&
                (this.appleDepServerToken != null) &&
                isPlatformIosAvailable() &&
                isPlatformIos();
    }

    public void onSaveAppleDEPProfilesSettings() {
        this.logger.debug("onSaveAppleDEPProfileSettings()");

        if (!this.checkUpdateAppleDEPProfilesTab(false))
            return;

        /* First, commit local changes to the Apple webservice. */
        try {
            // Every profile is redefined, not only edited ones. If a call fails partway, earlier
            // profiles already have new UUIDs in memory, but nothing has been written to the
            // database yet.
            for (AppleDepProfile depProfile : this.appleDepProfiles) {
                DepProfile depProfileJson = (DepProfile) JSONTools.fromJsonB64(depProfile.getJson(), DepProfile.class);
                DefineAndAssignProfileResponse response = this.appleDepWebserviceInterface.defineProfile(depProfileJson);

                /* Update local references to the profile UUID, it has changed. */
                if (this.selectedDefaultProfileId.equals(depProfile.getProfileUUID())) {
                    this.selectedDefaultProfileId = response.getProfileUUID();
                }

                // The UUID is written into both the JSON copy and the entity, and the JSON is
                // re-encoded, so the stored Base64 blob and the entity column agree.
                depProfileJson.setProfileUUID(response.getProfileUUID());
                depProfile.setProfileUUID(response.getProfileUUID());
                depProfile.setJson(JSONTools.toJsonStringB64(depProfileJson));
            }
        } catch (final Exception ex) {
            this.logger.error("communication error while committing changes to apple dep webservice", ex);
            Utilities.addGlobalMessageToContext("user_settings_apple_dep_exception_communicationError", "user_settings_apple_dep_exception_communicationError", FacesMessage.SEVERITY_ERROR);
            return;
        }

        /* Then, save the updated profiles to the database. Do not save the deleted device profiles now. */
        try {
            this.appleDepProfiles.forEach(entity -> this.appleDepProfileService.save(entity));
        } catch (final ConcurrentModificationException ex) {
            this.logger.error("could not save apple dep profiles", ex);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            return;
        } catch (final Exception ex) {
            this.logger.error("could not save apple dep profiles", ex);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }

        /* Last, delete profiles that were marked as deleted. Delete them from the webservice first and - afterwards
         * - from our local database. */
        try {
            // Only devices that are currently assigned locally are unassigned remotely, and a
            // profile with no devices makes no webservice call. Database deletes run only after
            // every removal succeeded, so a failure here keeps all deleted profiles queued.
            for (AppleDepProfile depProfile : this.deletedDepProfiles) {
                List<String> deviceSerialNumbers = new ArrayList<>();

                this.appleDepProfileService.getAssignedDevices(depProfile).forEach(entity -> deviceSerialNumbers.add(entity.getSerialNumber()));

                if (!deviceSerialNumbers.isEmpty()) {
                    this.appleDepWebserviceInterface.removeProfile(deviceSerialNumbers);
                }
            }
        } catch (final Exception ex) {
            this.logger.error("communication error while committing changes to apple dep webservice", ex);
            Utilities.addGlobalMessageToContext("user_settings_apple_dep_exception_removeProfileError", "user_settings_apple_dep_exception_removeProfileError", FacesMessage.SEVERITY_ERROR);
            return;
        }

        try {
            this.deletedDepProfiles.forEach(entity -> this.appleDepProfileService.delete(entity));

            // "0" is the value of the "none" select item, so it is stored by removing the property
            // rather than saving "0".
            if ("0".equals(this.selectedDefaultProfileId)) {
                this.customer.deleteProperty("apple.dep.defaultProfile");
            } else {
                this.customer.setProperty("apple.dep.defaultProfile", this.selectedDefaultProfileId);
            }

            this.saveCustomer();
        } catch (final ConcurrentModificationException ex) {
            this.logger.error("could not save apple dep profiles", ex);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
            return;
        } catch (final Exception ex) {
            this.logger.error("could not save apple dep profiles", ex);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // Reloading rebuilds the select items and empties deletedDepProfiles, so the queued
        // deletions are not repeated.
        this.refreshAppleDepProfiles();
    }

    public void onDeleteSupervisingHostCertificate(int index) {
        this.logger.debug("onDeleteSupervisingHostCertificate()");

        this.depSupervisingHostCertificates.remove(index);
    }

    /**
     * Adds the certificate only to the in-memory list; it reaches the profile JSON when
     * onApplyDepProfile encodes it. A null file is ignored silently, and an empty file is
     * rejected.
     */
    public void onUploadSupervisingHostCertificate(final FileUploadEvent event) {
        this.logger.debug("onUploadSupervisingHostCertificate()");

        InputStream in = null;

        try {
            UploadedFile uploadedFile = event.getFile();

            if (uploadedFile == null)
                return;

            if (uploadedFile.getSize() == 0) {
                Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
                return;
            }

            in = new BufferedInputStream(uploadedFile.getInputstream());

            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate toBeImported = (X509Certificate) cf.generateCertificate(in);
                CertInfo toBeImportedInfo = CertInfo.fromCertificate(toBeImported);
                CertInfo alreadyImportedInfo;

                for (X509Certificate cert : this.depSupervisingHostCertificates) {
                    alreadyImportedInfo = CertInfo.fromCertificate(cert);

                    // Duplicates are detected by fingerprint, so the same certificate uploaded
                    // twice is rejected even under another file name.
                    if (toBeImportedInfo.getFingerprint().equals(alreadyImportedInfo.getFingerprint())) {
                        Utilities.addGlobalMessageToContext("certificate_alreadyExists", "certificate_alreadyExists", FacesMessage.SEVERITY_ERROR);
                        return;
                    }
                }

                this.depSupervisingHostCertificates.add(toBeImported);
            } catch (final Exception ex) {
                this.logger.warn("could not read x.509 certificate", ex);
                Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
            } finally {
                uploadedFile = null;
            }

        } catch (final Exception ex) {
            this.logger.error("could not upload certificate", ex);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        } finally {
            // The stream is closed whether parsing succeeded, failed or returned early on a
            // duplicate.
            if (in != null) {
                try {
                    in.close();
                } catch (final Exception e) {
                    this.logger.warn("could not close input stream ", e);
                }
            }
        }
    }

    /**
     * With createNew the profile gets a random UUID that serves only as a local key; saving
     * replaces it with the UUID the webservice returns. Otherwise index is a position in
     * appleDepProfiles.
     */
    public void onShowEditDepProfile(final boolean createNew, final int index) {
        this.logger.debug("onShowEditDepProfile()");
        this.tmpDepProfileJson = null;

        if (createNew) {
            this.tmpDepProfileJson = new DepProfile();
            this.tmpDepProfile = new AppleDepProfile();
            this.selectedDeviceGroupId = null;
            this.tmpDepProfile.setDepDevices(new ArrayList<>());
            this.tmpDepProfile.setProfileUUID(UUID.randomUUID().toString());
            this.tmpDepProfile.setCustomer(this.customer);
            this.depSupervisingHostCertificates = new ArrayList<>();

            this.tmpDepProfile.setNewProfile(true);

            // pre-fill tmpDepProfile with reasonable defaults
            this.tmpDepProfileJson.setAllowPairing(true);
            this.tmpDepProfileJson.setSupportEmailAddress(this.customer.getPropertyValue("tc.email"));
            this.tmpDepProfileJson.setSupportPhoneNumber(this.customer.getPropertyValue("tc.phone"));
            this.tmpDepProfileJson.setSupervised(true);
            this.tmpDepProfileJson.setMandatory(true);

            this.setupItemAndroid = false;
            this.setupItemAppleId = false;
            this.setupItemBiometric = false;
            this.setupItemDiagnostics = false;
            this.setupItemLocation = false;
            this.setupItemPasscode = false;
            this.setupItemPayment = false;
            this.setupItemRestore = false;
            this.setupItemSiri = false;
            this.setupItemTos = false;
            this.setupItemZoom = false;
        } else {
            // This is the list's own entry, not a copy, so changes bound to tmpDepProfile apply to
            // the listed profile directly.
            this.tmpDepProfile = this.appleDepProfiles.get(index);
            this.tmpDepProfileJson = this.tmpDepProfile.toJson();
            this.selectedDeviceGroupId = this.tmpDepProfile.getDeviceGroup().getDeviceGroupId();
            this.depSupervisingHostCertificates = new ArrayList<>();

            // Each flag is true when its key appears in skipSetupItems. The keys must match the
            // ones written in onApplyDepProfile, or a round trip drops the item.
            Set<String> setupItems = new HashSet<>();
            setupItems.addAll(this.tmpDepProfileJson.getSkipSetupItems());

            this.setupItemAndroid = setupItems.contains("Android");
            this.setupItemAppleId = setupItems.contains("AppleID");
            this.setupItemBiometric = setupItems.contains("Biometric");
            this.setupItemDiagnostics = setupItems.contains("Diagnostics");
            this.setupItemLocation = setupItems.contains("Location");
            this.setupItemPasscode = setupItems.contains("Passcode");
            this.setupItemPayment = setupItems.contains("Payment");
            this.setupItemRestore = setupItems.contains("Restore");
            this.setupItemSiri = setupItems.contains("Siri");
            this.setupItemTos = setupItems.contains("TOS");
            this.setupItemZoom = setupItems.contains("Zoom");

            // With user management mode unset, empty or "none", user authentication is forced off
            // when the profile is opened.
            if (!this.allowDepUserAuthentication) {
                // this value is not relevant if user authentication is set to "none"
                this.tmpDepProfile.setUserAuthentication(false);
            }

            CertificateFactory cf;

            try {
                cf = CertificateFactory.getInstance("X.509");
            } catch (final CertificateException e) {
                this.logger.error(e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return;
            }

            // An undecodable certificate stops here and the dialog is not opened, leaving
            // depSupervisingHostCertificates partly filled.
            if (this.tmpDepProfileJson.getSupervisingHostCerts() != null) { // may be null
                for (String cert : this.tmpDepProfileJson.getSupervisingHostCerts()) {
                    InputStream in = new ByteArrayInputStream(Base64.decodeBase64(cert));

                    try {
                        this.depSupervisingHostCertificates.add((X509Certificate) cf.generateCertificate(in));
                    } catch (final Exception ex) {
                        this.logger.warn("could not read x.509 certificate", ex);
                        Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                        return;
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
            }
        }

        this.showDepProfileDialog = true;
    }

    public void onCloseEditDepProfileDialog() {
        this.logger.debug("onCloseEditDepProfileDialog()");

        this.showDepProfileDialog = false;
        this.tmpDepProfileJson = new DepProfile();
        this.tmpDepProfile = new AppleDepProfile();
    }

    /**
     * Relies on tmpDepProfile having been set by onDeleteDepProfile. Nothing is deleted remotely
     * or in the database until the settings are saved.
     */
    public void onConfirmDeleteDepProfile() {
        this.logger.debug("onConfirmDeleteDepProfile()");

        this.showDepProfileDeleteDialog = false;

        /* Schedule the profile for deletion. This will allow us to "undo" this change, as long, as this change
         * hasn't been saved to the database. */
        this.deletedDepProfiles.add(this.tmpDepProfile);
        this.appleDepProfiles.remove(this.appleDepProfiles.indexOf(this.tmpDepProfile));

        // If the deleted profile was the default, the selection falls back to "none".
        if (this.selectedDefaultProfileId.equals(this.tmpDepProfile.getProfileUUID())) {
            this.selectedDefaultProfileId = "0";
        }

        /* Remove the deleted profile from the selectable profiles. */
        final Iterator<SelectItem> it = this.selectableDepProfiles.iterator();

        // Profile UUIDs are unique in the select list, so removing only the first match is enough.
        while (it.hasNext()) {
            if (it.next().getValue().equals(this.tmpDepProfile.getProfileUUID())) {
                it.remove();
                break;
            }
        }

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }

    public void onCancelDeleteDepProfile() {
        this.logger.debug("onCancelDeleteDepProfile()");

        this.showDepProfileDeleteDialog = false;
    }

    public void onDeleteDepProfile(final int index) {
        this.logger.debug("onDeleteDepProfile()");

        this.showDepProfileDeleteDialog = true;
        this.tmpDepProfile = this.appleDepProfiles.get(index);
    }

    /**
     * Writes the dialog state back into tmpDepProfile and its JSON. The result stays in memory
     * until onSaveAppleDEPProfilesSettings runs.
     */
    public void onApplyDepProfile() {
        this.logger.debug("onApplyDepProfile()");

        List<String> supervisingHostCerts = new ArrayList<>();
        List<String> anchorCerts = new ArrayList<>();
        List<String> setupItems = new ArrayList<>();

        // Every configured SSL certificate becomes an anchor certificate, in the map's iteration
        // order.
        this.sslCertificates.forEach((k, v) -> anchorCerts.add(v.getB64ASN1DER()));

        try {
            for (X509Certificate cert : this.depSupervisingHostCertificates) {
                supervisingHostCerts.add(Base64.encodeBase64String(cert.getEncoded()));
            }
        } catch (final CertificateEncodingException e) {
            this.logger.error(e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // An existing profile gets its device list rebuilt from current assignments. A new profile
        // has no assigned devices, so its list is left as is.
        if (!this.tmpDepProfile.isNewProfile()) {
            this.tmpDepProfileJson.setDevices(new ArrayList<>());

            this.appleDepProfileService.getAssignedDevices(this.tmpDepProfile).forEach(entity -> this.tmpDepProfileJson.addDeviceSerialNumber(entity.getSerialNumber()));

            if (this.logger.isDebugEnabled()) {
                this.tmpDepProfileJson.getDevices().forEach(entity -> this.logger.debug("added " + entity + " to depProfileJson"));
            }
        }

        this.appleDepDialogTabviewIndex = 0;
        this.showDepProfileDialog = false;

        this.tmpDepProfile.setDeviceGroup(this.deviceGroupById.get(this.selectedDeviceGroupId));

        this.tmpDepProfileJson.setProfileName(this.tmpDepProfile.getProfileName());

        if (this.setupItemAndroid) {
            setupItems.add("Android");
        }

        if (this.setupItemAppleId) {
            setupItems.add("AppleID");
        }

        if (this.setupItemBiometric) {
            setupItems.add("Biometric");
        }

        if (this.setupItemDiagnostics) {
            setupItems.add("Diagnostics");
        }

        if (this.setupItemLocation) {
            setupItems.add("Location");
        }

        if (this.setupItemPasscode) {
            setupItems.add("Passcode");
        }

        if (this.setupItemPayment) {
            setupItems.add("Payment");
        }

        if (this.setupItemRestore) {
            setupItems.add("Restore");
        }

        if (this.setupItemSiri) {
            setupItems.add("Siri");
        }

        if (this.setupItemTos) {
            setupItems.add("TOS");
        }

        if (this.setupItemZoom) {
            setupItems.add("Zoom");
        }

        this.tmpDepProfileJson.setSkipSetupItems(setupItems);

        this.tmpDepProfileJson.setSupervisingHostCerts(supervisingHostCerts);
        this.tmpDepProfileJson.setAnchorCerts(anchorCerts);
        this.tmpDepProfileJson.setOrgMagic(this.appleDepAccountDetails.getServerUUID());

        String serverUrl = this.mdmSystemConfiguration.getCustomerizedServerUrl(this.userBean.getCustomerFqdn());
        this.tmpDepProfileJson.setUrl("https://" + serverUrl + "/client-api/auto-enrollment/dep/" + this.sessionInformation.getCustomerId());

        this.tmpDepProfile.setJson(JSONTools.toJsonStringB64(this.tmpDepProfileJson));

        boolean foundProfile = false;

        // A matching UUID means the profile is already listed, so only its label is refreshed. No
        // match means a new profile, which is appended to both lists exactly once.
        for (SelectItem si : this.selectableDepProfiles) {
            if (si.getValue().equals(this.tmpDepProfile.getProfileUUID())) {
                foundProfile = true;
                si.setLabel(this.tmpDepProfile.getProfileName());
            }
        }

        if (!foundProfile) {
            this.appleDepProfiles.add(this.tmpDepProfile);
            this.selectableDepProfiles.add(new SelectItem(this.tmpDepProfile.getProfileUUID(), this.tmpDepProfile.getProfileName()));
        }

        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save", FacesMessage.SEVERITY_INFO);
    }

}
