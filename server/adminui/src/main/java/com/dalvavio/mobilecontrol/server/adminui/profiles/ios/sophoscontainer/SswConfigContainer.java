/*
 * Backs an admin form for an iOS secure-storage configuration by holding a private working copy of
 * an SswConfigurationIos and one ProviderData field per storage provider. setConfig, which the
 * constructor also runs, copies each incoming provider into a fresh list and points the matching
 * field at that same object, so changes made through a field land in the working config.
 * initPolicyDefault instead builds a new default configuration, also sharing each object between
 * the list and its field. The onChange handlers clear a provider's dependent flags when it is
 * disabled. The onEdit, onApplyProvider and onCancelEditProvider methods edit Egnyte or one of the
 * three WebDAV providers through a scratch copy shown in a dialog.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.ios.sophoscontainer;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssw.SswConfiguration;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssw.ios.SswConfigurationIos;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.model.SelectItem;

public class SswConfigContainer {

    /**
     * Working copy built by setConfig or initPolicyDefault, never the caller's object; it stays
     * null when the constructor receives null, and getNumberOfEnabledProviders then throws
     * NullPointerException.
     */
    private SswConfigurationIos config;
    /**
     * Set to true only by the constructor, and only for a non-null configuration; setConfig and
     * initPolicyDefault leave it unchanged.
     */
    private boolean configured;
    /**
     * Stays null unless the constructor received a non-null configuration, because only that path
     * calls initPolicySelectables.
     */
    private List<SelectItem> selectableKeyringPassphraseComplexity;

    /**
     * After setConfig, each provider field is either the same object held in config's provider
     * list, when the incoming configuration had that identifier, or a disabled placeholder from
     * initProvidersOnLoad that is not in the list.
     */
    private SswConfiguration.ProviderData providerLocal;
    private SswConfiguration.ProviderData providerDropbox;
    private SswConfiguration.ProviderData providerGoogleDrive;
    private SswConfiguration.ProviderData providerMediacenter;
    private SswConfiguration.ProviderData providerOnedrive;
    private SswConfiguration.ProviderData providerDocuments;
    private SswConfiguration.ProviderData providerBox;
    private SswConfiguration.ProviderData providerEgnyte;
    private SswConfiguration.ProviderData providerWebdav1;
    /**
     * These three error flags are read and written only through their accessors in this class.
     */
    private boolean providerWebdav1Error;
    private SswConfiguration.ProviderData providerWebdav2;
    private boolean providerWebdav2Error;
    private SswConfiguration.ProviderData providerWebdav3;
    private boolean providerWebdav3Error;

    /**
     * Scratch copy edited in the provider dialog; it is replaced with an empty ProviderData after
     * an apply or a cancel, so each edit starts from a fresh copy of the chosen provider.
     */
    private SswConfiguration.ProviderData tmpProvider = new SswConfiguration.ProviderData();
    private boolean showProviderDialog;
    /**
     * Slot that onApplyProvider writes back to: 0 is Egnyte and 1 to 3 are the WebDAV providers.
     * It stays null until one of the onEdit methods runs.
     */
    private Integer providerToSave;

    /**
     * Copies the given configuration through setConfig. Only for a non-null configuration does it
     * also build the passphrase options and mark the container configured; a null one leaves every
     * provider field, the options and config null.
     */
    SswConfigContainer(SswConfigurationIos sswConfig) {
        setConfig(sswConfig);
        if (this.config != null) {
            this.initPolicySelectables();
            this.configured = true;
        }
    }

    /**
     * Builds the four passphrase-length choices with Integer values 4, 6, 8 and 10 and localized
     * labels. It replaces the whole list on every call, so repeated calls never duplicate entries.
     */
    void initPolicySelectables() {
        this.selectableKeyringPassphraseComplexity = new ArrayList<SelectItem>();
        this.selectableKeyringPassphraseComplexity.add(new SelectItem(4, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity4CharPassword")));
        this.selectableKeyringPassphraseComplexity.add(new SelectItem(6, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity6CharPassword")));
        this.selectableKeyringPassphraseComplexity.add(new SelectItem(8, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity8CharPassword")));
        this.selectableKeyringPassphraseComplexity.add(new SelectItem(10, Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity10CharPassword")));
    }

    /**
     * Replaces the working config with a new default, discarding any copy built by setConfig. It
     * does not touch configured or the passphrase options.
     */
    void initPolicyDefault() {
        config = new SswConfigurationIos();
        // The empty list has to exist before the adds below, because each provider is appended
        // through getProviders().
        config.setProviders(new ArrayList<SswConfiguration.ProviderData>());
        // Local storage and corporate documents (below) are the only two providers created
        // enabled, with all five boolean arguments true; every other provider starts with all of
        // them false. Each object is both appended to the list and kept in its field, so both
        // names refer to one object.
        providerLocal = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.local.toString(), true, true, true, true, true, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_localStorage"));
        config.getProviders().add(providerLocal);
        providerDropbox = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.dropbox.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_dropbox"));
        config.getProviders().add(providerDropbox);
        providerEgnyte = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.egnyte.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_egnyte"));
        config.getProviders().add(providerEgnyte);
        providerGoogleDrive = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.googledrive.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_googleDrive"));
        config.getProviders().add(providerGoogleDrive);
        providerMediacenter = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.mediacenter.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_mediaCenter"));
        config.getProviders().add(providerMediacenter);
        providerOnedrive = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.onedrive.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_oneDrive"));
        config.getProviders().add(providerOnedrive);
        providerBox = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.box.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_box"));
        config.getProviders().add(providerBox);
        // The corporate documents entry gets the same three preset strings here and in
        // initProvidersOnLoad. Only its enabled state differs between the two.
        providerDocuments = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.corpdoc.toString(), true, true, true, true, true, "%_SME_MCM_URL_%", "%_SME_MCM_USERNAME_%", "%_SME_MCM_PASSWORD_%", null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_corpDoc"));
        config.getProviders().add(providerDocuments);
        // The three WebDAV slots share one display-name message key and differ only in their
        // identifier.
        providerWebdav1 = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.genericwebdav1.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_webDAV"));
        config.getProviders().add(providerWebdav1);
        providerWebdav2 = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.genericwebdav2.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_webDAV"));
        config.getProviders().add(providerWebdav2);
        providerWebdav3 = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.genericwebdav3.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_webDAV"));
        config.getProviders().add(providerWebdav3);
        // The default minimum length of 6 matches one of the values offered by
        // initPolicySelectables.
        config.setPassphraseMinimumLength(6);
    }

    /**
     * Resets all eleven provider fields to disabled entries, with the same identifiers, display
     * names and corporate documents strings as the defaults. It never adds them to config's list.
     * setConfig calls it first and then overwrites the fields whose identifiers appear in the
     * incoming configuration.
     */
    void initProvidersOnLoad() {
        providerLocal = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.local.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_localStorage"));
        providerDropbox = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.dropbox.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_dropbox"));
        providerEgnyte = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.egnyte.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_egnyte"));
        providerGoogleDrive = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.googledrive.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_googleDrive"));
        providerMediacenter = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.mediacenter.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_mediaCenter"));
        providerOnedrive = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.onedrive.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_oneDrive"));
        providerBox = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.box.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_box"));
        providerDocuments = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.corpdoc.toString(), false, false, false, false, false, "%_SME_MCM_URL_%", "%_SME_MCM_USERNAME_%", "%_SME_MCM_PASSWORD_%", null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_corpDoc"));
        providerWebdav1 = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.genericwebdav1.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_webDAV"));
        providerWebdav2 = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.genericwebdav2.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_webDAV"));
        providerWebdav3 = new SswConfiguration.ProviderData(SswConfiguration.ProviderDataIdentifier.genericwebdav3.toString(), false, false, false, false, false, null, null, null, null, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_mobileEncryption_webDAV"));
    }

    /**
     * Counts the enabled entries of config's provider list and returns the count inside a
     * localized sentence. For example, the defaults from initPolicyDefault give 1: local storage
     * counts, corporate documents is enabled but skipped, and the other nine providers are
     * disabled.
     */
    public String getNumberOfEnabledProviders() {
        int numberOfEnabledProviders = 0;
        String numOfEnabledProvidersString;
        for (SswConfiguration.ProviderData provider : this.config.getProviders()) {
            // The corporate documents entry never counts, even when enabled. Only list entries are
            // visited, so the placeholder fields from initProvidersOnLoad never add to the count.
            if (!SswConfiguration.ProviderDataIdentifier.corpdoc.toString().equals(provider.getIdentifier())) {
                if (provider.getEnable())
                    numberOfEnabledProviders++;
            }
        }
        // The count is passed as the single string argument of the message key.
        numOfEnabledProvidersString = Utilities.getLocalizedMessage("config_android_editConfiguration_number_of_enabled_providers", new String[]{String.valueOf(numberOfEnabledProviders)});
        return numOfEnabledProvidersString;
    }

    /**
     * When local storage is switched off, its open-with and clipboard flags are cleared; unlike
     * the other handlers it leaves the offline flag untouched. Switching a provider back on
     * restores nothing, so flags cleared earlier stay false.
     */
    public void onChangeLocalStorageEnable(AjaxBehaviorEvent e) {
        if (!this.providerLocal.getEnable()) {
            this.providerLocal.setOpenWithEncrypted(false);
            this.providerLocal.setOpenWithPlain(false);
            this.providerLocal.setClipboard(false);
        }
    }

    /**
     * This handler and the eight that follow share one pattern: when the provider's enable flag is
     * false, its offline, both open-with and clipboard flags are forced to false. Because each
     * field is the object in config's list when it was loaded or defaulted, the clearing reaches
     * the working config.
     */
    public void onChangeCorporateDocumentsEnable(AjaxBehaviorEvent e) {
        if (!this.providerDocuments.getEnable()) {
            this.providerDocuments.setOffline(false);
            this.providerDocuments.setOpenWithEncrypted(false);
            this.providerDocuments.setOpenWithPlain(false);
            this.providerDocuments.setClipboard(false);
        }
    }

    public void onChangeDropboxEnable(AjaxBehaviorEvent e) {
        if (!this.providerDropbox.getEnable()) {
            this.providerDropbox.setOffline(false);
            this.providerDropbox.setOpenWithEncrypted(false);
            this.providerDropbox.setOpenWithPlain(false);
            this.providerDropbox.setClipboard(false);
        }
    }

    public void onChangeEgnyteEnable(AjaxBehaviorEvent e) {
        if (!this.providerEgnyte.getEnable()) {
            this.providerEgnyte.setOffline(false);
            this.providerEgnyte.setOpenWithEncrypted(false);
            this.providerEgnyte.setOpenWithPlain(false);
            this.providerEgnyte.setClipboard(false);
        }
    }

    public void onChangeGoogleDriveEnable(AjaxBehaviorEvent e) {
        if (!this.providerGoogleDrive.getEnable()) {
            this.providerGoogleDrive.setOffline(false);
            this.providerGoogleDrive.setOpenWithEncrypted(false);
            this.providerGoogleDrive.setOpenWithPlain(false);
            this.providerGoogleDrive.setClipboard(false);
        }
    }

    public void onChangeMediaCenterEnable(AjaxBehaviorEvent e) {
        if (!this.providerMediacenter.getEnable()) {
            this.providerMediacenter.setOffline(false);
            this.providerMediacenter.setOpenWithEncrypted(false);
            this.providerMediacenter.setOpenWithPlain(false);
            this.providerMediacenter.setClipboard(false);
        }
    }

    public void onChangeOnedriveEnable(AjaxBehaviorEvent e) {
        if (!this.providerOnedrive.getEnable()) {
            this.providerOnedrive.setOffline(false);
            this.providerOnedrive.setOpenWithEncrypted(false);
            this.providerOnedrive.setOpenWithPlain(false);
            this.providerOnedrive.setClipboard(false);
        }
    }

    public void onChangeBoxEnable(AjaxBehaviorEvent e) {
        if (!this.providerBox.getEnable()) {
            this.providerBox.setOffline(false);
            this.providerBox.setOpenWithEncrypted(false);
            this.providerBox.setOpenWithPlain(false);
            this.providerBox.setClipboard(false);
        }
    }

    public void onChangeWebDAV1Enable(AjaxBehaviorEvent e) {
        if (!this.providerWebdav1.getEnable()) {
            this.providerWebdav1.setOffline(false);
            this.providerWebdav1.setOpenWithEncrypted(false);
            this.providerWebdav1.setOpenWithPlain(false);
            this.providerWebdav1.setClipboard(false);
        }
    }

    public void onChangeWebDAV2Enable(AjaxBehaviorEvent e) {
        if (!this.providerWebdav2.getEnable()) {
            this.providerWebdav2.setOffline(false);
            this.providerWebdav2.setOpenWithEncrypted(false);
            this.providerWebdav2.setOpenWithPlain(false);
            this.providerWebdav2.setClipboard(false);
        }
    }

    public void onChangeWebDAV3Enable(AjaxBehaviorEvent e) {
        if (!this.providerWebdav3.getEnable()) {
            this.providerWebdav3.setOffline(false);
            this.providerWebdav3.setOpenWithEncrypted(false);
            this.providerWebdav3.setOpenWithPlain(false);
            this.providerWebdav3.setClipboard(false);
        }
    }

    /**
     * Opens the dialog on a copy of the Egnyte provider made with the ProviderData copy
     * constructor, so dialog edits reach providerEgnyte only through onApplyProvider. Slot 0
     * records where to write back.
     */
    public void onEditEgnyte() {
        tmpProvider = new SswConfiguration.ProviderData(providerEgnyte);
        providerToSave = 0;
        showProviderDialog = true;
    }

    /**
     * Same as onEditEgnyte, for WebDAV slot 1.
     */
    public void onEditWebDAV1() {
        tmpProvider = new SswConfiguration.ProviderData(providerWebdav1);
        providerToSave = 1;
        showProviderDialog = true;
    }

    /**
     * Same as onEditEgnyte, for WebDAV slot 2.
     */
    public void onEditWebDAV2() {
        tmpProvider = new SswConfiguration.ProviderData(providerWebdav2);
        providerToSave = 2;
        showProviderDialog = true;
    }

    /**
     * Same as onEditEgnyte, for WebDAV slot 3.
     */
    public void onEditWebDAV3() {
        tmpProvider = new SswConfiguration.ProviderData(providerWebdav3);
        providerToSave = 3;
        showProviderDialog = true;
    }

    /**
     * Discards the scratch edits and hides the dialog. The provider field is left unchanged, and
     * providerToSave keeps its last value.
     */
    public void onCancelEditProvider() {
        tmpProvider = new SswConfiguration.ProviderData();
        showProviderDialog = false;
    }

    /**
     * Checks the edited URL, copies the scratch provider into the field selected by
     * providerToSave, then resets the scratch copy and closes the dialog.
     */
    public void onApplyProvider() {
        final String serverUrl = tmpProvider.getUrl();
        if (!serverUrl.startsWith("https://")) {
            // Marks the URL input of the iosProfileFormV3 form as invalid and adds a global
            // message whose key serves as both summary and detail. The early return leaves the
            // dialog open with the scratch copy intact, so the user can correct the URL.
            Utilities.addErrorToComponent("iosProfileFormV3:providerUrl", "", "", FacesMessage.SEVERITY_ERROR);
            Utilities.addGlobalMessageToContext("config_general_dalvavioContainer_dalvavioContainerGeneral_ssw_url_prefix_invalid_start",
                    "config_general_dalvavioContainer_dalvavioContainerGeneral_ssw_url_prefix_invalid_start", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // Switching on the Integer unboxes it, so one of the onEdit methods must have run first; a
        // null providerToSave throws NullPointerException. Values outside 0 to 3 change no field.
        switch (providerToSave) {
            case 0:
                // A further copy is stored, so the field does not share an object with
                // tmpProvider, which is replaced just below.
                providerEgnyte = new SswConfiguration.ProviderData(tmpProvider);
                break;
            case 1:
                providerWebdav1 = new SswConfiguration.ProviderData(tmpProvider);
                break;
            case 2:
                providerWebdav2 = new SswConfiguration.ProviderData(tmpProvider);
                break;
            case 3:
                providerWebdav3 = new SswConfiguration.ProviderData(tmpProvider);
                break;
            default:
                break;
        }
        // Resetting after a successful apply means a later cancel or edit cannot reuse these
        // values.
        tmpProvider = new SswConfiguration.ProviderData();
        showProviderDialog = false;
    }

    /**
     * Copies the eleven properties one at a time into a new object. The working config therefore
     * never holds the objects of the configuration passed to setConfig, and changes made in the
     * form leave that configuration unaltered. A null element throws NullPointerException.
     */
    private SswConfiguration.ProviderData copyProvider(SswConfiguration.ProviderData orignal) {
        SswConfiguration.ProviderData prov = new SswConfiguration.ProviderData();
        prov.setClipboard(orignal.getClipboard());
        prov.setDisplayName(orignal.getDisplayName());
        prov.setEnable(orignal.getEnable());
        prov.setIdentifier(orignal.getIdentifier());
        prov.setOffline(orignal.getOffline());
        prov.setOpenWithEncrypted(orignal.getOpenWithEncrypted());
        prov.setOpenWithPlain(orignal.getOpenWithPlain());
        prov.setPassword(orignal.getPassword());
        prov.setUploadFolder(orignal.getUploadFolder());
        prov.setUrl(orignal.getUrl());
        prov.setUser(orignal.getUser());
        return prov;
    }

    /**
     * Returns the working copy itself. Its list entries are the same objects as the provider
     * fields that setConfig or initPolicyDefault assigned.
     */
    public SswConfigurationIos getConfig() {
        return config;
    }

    /**
     * Rebuilds the working copy from the given configuration. It copies the minimum passphrase
     * length and every listed provider, then binds each copied provider to its field by
     * identifier.
     */
    public void setConfig(SswConfigurationIos sswConfig) {
        // Clearing first means that a null argument leaves config null. In that case the provider
        // fields keep whatever they held before, because initProvidersOnLoad runs only for a
        // non-null argument.
        config = null;
        if (sswConfig != null) {
            config = new SswConfigurationIos();
            config.setPassphraseMinimumLength(sswConfig.getPassphraseMinimumLength());
            config.setProviders(new ArrayList<SswConfiguration.ProviderData>());
            // Must run before the loop so that providers missing from the incoming list still have
            // non-null fields for the handlers and getters.
            this.initProvidersOnLoad();
            SswConfiguration.ProviderDataIdentifier identifier;
            // A null or empty incoming list yields a config with an empty provider list, and every
            // field stays a placeholder.
            if (sswConfig.getProviders() != null && !sswConfig.getProviders().isEmpty()) {
                for (SswConfiguration.ProviderData prov : sswConfig.getProviders()) {
                    final SswConfiguration.ProviderData provider = copyProvider(prov);
                    this.config.getProviders().add(provider);
                    // valueOf needs an exact, case-sensitive match to a constant. It throws
                    // IllegalArgumentException for an unknown identifier and NullPointerException
                    // for a null one, and the copy has already been added to the list when it
                    // throws. With duplicate identifiers both copies stay in the list, and the
                    // field ends up pointing at the last one.
                    identifier = SswConfiguration.ProviderDataIdentifier.valueOf(provider.getIdentifier());
                    switch (identifier) {
                        case corpdoc:
                            this.providerDocuments = provider;
                            break;
                        case dropbox:
                            this.providerDropbox = provider;
                            break;
                        case egnyte:
                            this.providerEgnyte = provider;
                            break;
                        case genericwebdav1:
                            this.providerWebdav1 = provider;
                            break;
                        case genericwebdav2:
                            this.providerWebdav2 = provider;
                            break;
                        case genericwebdav3:
                            this.providerWebdav3 = provider;
                            break;
                        case googledrive:
                            this.providerGoogleDrive = provider;
                            break;
                        case local:
                            this.providerLocal = provider;
                            break;
                        case mediacenter:
                            this.providerMediacenter = provider;
                            break;
                        case onedrive:
                            this.providerOnedrive = provider;
                            break;
                        case box:
                            this.providerBox = provider;
                            break;
                        // Any identifier without a case here stays in the list but gets no field.
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reports whether the constructor received a configuration. Nothing in this class resets the
     * flag after setConfig or initPolicyDefault.
     */
    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    /**
     * Returns null when the constructor was given no configuration.
     */
    public List<SelectItem> getSelectableKeyringPassphraseComplexity() {
        return selectableKeyringPassphraseComplexity;
    }

    public void setSelectableKeyringPassphraseComplexity(List<SelectItem> selectableKeyringPassphraseComplexity) {
        this.selectableKeyringPassphraseComplexity = selectableKeyringPassphraseComplexity;
    }

    public SswConfiguration.ProviderData getProviderLocal() {
        return providerLocal;
    }

    public void setProviderLocal(SswConfiguration.ProviderData providerLocal) {
        this.providerLocal = providerLocal;
    }

    public SswConfiguration.ProviderData getProviderDropbox() {
        return providerDropbox;
    }

    public void setProviderDropbox(SswConfiguration.ProviderData providerDropbox) {
        this.providerDropbox = providerDropbox;
    }

    public SswConfiguration.ProviderData getProviderEgnyte() {
        return providerEgnyte;
    }

    public void setProviderEgnyte(SswConfiguration.ProviderData providerEgnyte) {
        this.providerEgnyte = providerEgnyte;
    }

    public SswConfiguration.ProviderData getProviderGoogleDrive() {
        return providerGoogleDrive;
    }

    public void setProviderGoogleDrive(SswConfiguration.ProviderData providerGoogleDrive) {
        this.providerGoogleDrive = providerGoogleDrive;
    }

    public SswConfiguration.ProviderData getProviderMediacenter() {
        return providerMediacenter;
    }

    public void setProviderMediacenter(SswConfiguration.ProviderData providerMediacenter) {
        this.providerMediacenter = providerMediacenter;
    }

    public SswConfiguration.ProviderData getProviderOnedrive() {
        return providerOnedrive;
    }

    public void setProviderOnedrive(SswConfiguration.ProviderData providerOnedrive) {
        this.providerOnedrive = providerOnedrive;
    }

    public SswConfiguration.ProviderData getProviderDocuments() {
        return providerDocuments;
    }

    public void setProviderDocuments(SswConfiguration.ProviderData providerDocuments) {
        this.providerDocuments = providerDocuments;
    }

    public SswConfiguration.ProviderData getProviderWebdav1() {
        return providerWebdav1;
    }

    public void setProviderWebdav1(SswConfiguration.ProviderData providerWebdav1) {
        this.providerWebdav1 = providerWebdav1;
    }

    public SswConfiguration.ProviderData getProviderWebdav2() {
        return providerWebdav2;
    }

    public void setProviderWebdav2(SswConfiguration.ProviderData providerWebdav2) {
        this.providerWebdav2 = providerWebdav2;
    }

    public SswConfiguration.ProviderData getProviderWebdav3() {
        return providerWebdav3;
    }

    public void setProviderWebdav3(SswConfiguration.ProviderData providerWebdav3) {
        this.providerWebdav3 = providerWebdav3;
    }

    /**
     * Set by every onEdit method and cleared by a cancel or a successful apply. A rejected URL
     * leaves it true.
     */
    public boolean isShowProviderDialog() {
        return showProviderDialog;
    }

    public void setShowProviderDialog(boolean showProviderDialog) {
        this.showProviderDialog = showProviderDialog;
    }

    /**
     * Returns the live scratch object, so values written through it are the ones onApplyProvider
     * checks and copies.
     */
    public SswConfiguration.ProviderData getTmpProvider() {
        return tmpProvider;
    }

    public void setTmpProvider(SswConfiguration.ProviderData tmpProvider) {
        this.tmpProvider = tmpProvider;
    }

    public boolean isProviderWebdav1Error() {
        return providerWebdav1Error;
    }

    public void setProviderWebdav1Error(boolean providerWebdav1Error) {
        this.providerWebdav1Error = providerWebdav1Error;
    }

    public boolean isProviderWebdav2Error() {
        return providerWebdav2Error;
    }

    public void setProviderWebdav2Error(boolean providerWebdav2Error) {
        this.providerWebdav2Error = providerWebdav2Error;
    }

    public boolean isProviderWebdav3Error() {
        return providerWebdav3Error;
    }

    public void setProviderWebdav3Error(boolean providerWebdav3Error) {
        this.providerWebdav3Error = providerWebdav3Error;
    }

    public SswConfiguration.ProviderData getProviderBox() {
        return providerBox;
    }

    public void setProviderBox(SswConfiguration.ProviderData providerBox) {
        this.providerBox = providerBox;
    }

}
