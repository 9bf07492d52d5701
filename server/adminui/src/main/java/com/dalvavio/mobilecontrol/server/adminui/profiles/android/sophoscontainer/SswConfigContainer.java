/*
 * Backs an admin form that edits an SswConfigurationAndroid by working on its own copy of a given
 * configuration, exposing each of the eleven providers as a separate field, and offering a list of
 * passphrase-length choices. setConfig builds the copy and points each provider field at the
 * matching copied list entry; providers the source lacks get disabled defaults. initPolicyDefault
 * builds a fresh configuration in which only local storage and corporate documents are enabled.
 * The onChange handlers clear a provider's dependent flags when it is switched off. The three
 * WebDAV providers are edited through a dialog: an onEdit call copies the provider into
 * tmpProvider and records its slot in providerToSave, onApplyProvider checks the URL and copies
 * tmpProvider back, and onCancelEditProvider discards it.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android.sophoscontainer;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssw.SswConfiguration;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssw.android.SswConfigurationAndroid;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.model.SelectItem;

public class SswConfigContainer {

    /**
     * The container's own configuration, built fresh by setConfig or initPolicyDefault and never
     * the object passed in, so edits here do not reach the caller's configuration objects.
     */
    private SswConfigurationAndroid config;
    /**
     * Set to true only by the constructor when it receives a non-null configuration, or through
     * setConfigured.
     */
    private boolean configured;

    /**
     * Filled by initPolicySelectables; stays null when the container is constructed without a
     * configuration.
     */
    private List<SelectItem> selectableKeyringPassphraseComplexity;

    private SswConfiguration.ProviderData providerLocal;
    private SswConfiguration.ProviderData providerDropbox;
    private SswConfiguration.ProviderData providerGoogleDrive;
    private SswConfiguration.ProviderData providerMediacenter;
    private SswConfiguration.ProviderData providerOnedrive;
    private SswConfiguration.ProviderData providerDocuments;
    private SswConfiguration.ProviderData providerBox;
    private SswConfiguration.ProviderData providerEgnyte;
    /**
     * The three WebDAV providers are the only ones edited through the provider dialog; each has an
     * error flag that is read and written only through its getter and setter here.
     */
    private SswConfiguration.ProviderData providerWebdav1;
    private boolean providerWebdav1Error;
    private SswConfiguration.ProviderData providerWebdav2;
    private boolean providerWebdav2Error;
    private SswConfiguration.ProviderData providerWebdav3;
    private boolean providerWebdav3Error;
    /**
     * Working copy edited by the provider dialog; it starts blank and is replaced by a blank
     * object after every apply or cancel, so the next dialog never sees stale values.
     */
    private SswConfiguration.ProviderData tmpProvider = new SswConfiguration.ProviderData();
    /**
     * Read by the page through isShowProviderDialog; set by the onEdit methods and cleared by
     * cancel or a successful apply.
     */
    private boolean showProviderDialog;

    /**
     * Slot of the WebDAV provider being edited (1, 2 or 3), set by onEditWebDAV1/2/3 and read by
     * onApplyProvider; null until the first edit.
     */
    private Integer providerToSave;

    /**
     * setConfig runs first so that config is already the copy (or null) when it is tested; a null
     * argument leaves configured false, the selectable list null and every provider field null.
     */
    SswConfigContainer ( SswConfigurationAndroid sswConfig ) {
        setConfig( sswConfig );
        if ( config != null ) {
            initPolicySelectables();
            configured = true;
        }
    }


    /**
     * Each entry's value is the minimum passphrase length as an Integer (4, 6, 8 or 10) and its
     * label comes from a localized message key; the list is rebuilt from scratch on every call.
     */
    void initPolicySelectables() {

        selectableKeyringPassphraseComplexity = new ArrayList<>();
        selectableKeyringPassphraseComplexity.add( new SelectItem( 4, Utilities.getLocalizedMessage( "config_android_editConfiguration_appProtection_pwdComplexity4CharPassword" ) ) );
        selectableKeyringPassphraseComplexity.add( new SelectItem( 6, Utilities.getLocalizedMessage( "config_android_editConfiguration_appProtection_pwdComplexity6CharPassword" ) ) );
        selectableKeyringPassphraseComplexity.add( new SelectItem( 8, Utilities.getLocalizedMessage( "config_android_editConfiguration_appProtection_pwdComplexity8CharPassword" ) ) );
        selectableKeyringPassphraseComplexity.add( new SelectItem( 10, Utilities.getLocalizedMessage( "config_android_editConfiguration_appProtection_pwdComplexity10CharPassword" ) ) );
    }


    /**
     * Replaces config with a new default configuration, discarding whatever setConfig loaded. Each
     * provider object is stored both in its field and in the config's list, so later edits through
     * the field show up in the list. Only local storage and corporate documents start enabled,
     * with every flag on; the other nine are fully disabled. The configured flag and the
     * selectable list are not touched here.
     */
    void initPolicyDefault() {

        config = new SswConfigurationAndroid();
        // The list must exist before the add calls below, which go through getProviders.
        config.setProviders( new ArrayList<SswConfiguration.ProviderData>() );

        // Local storage needs no server, so URL, user, password and upload folder stay null.
        providerLocal = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.local.toString(), // identifier
                true, // enable
                true, // enable offline
                true, // enable open with encrypted
                true, // enable open with plain
                true, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_localStorage" ) ); // display name
        config.getProviders().add( providerLocal );

        providerDropbox = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.dropbox.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_dropbox" ) ); // display name
        config.getProviders().add( providerDropbox );

        providerEgnyte = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.egnyte.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_egnyte" ) ); // display name
        config.getProviders().add(providerEgnyte);

        providerGoogleDrive = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.googledrive.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_googleDrive" ) ); // display name
        config.getProviders().add(providerGoogleDrive);

        providerMediacenter = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.mediacenter.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_mediaCenter" ) ); // display name
        config.getProviders().add(providerMediacenter);

        providerOnedrive = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.onedrive.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_oneDrive" ) ); // display name
        config.getProviders().add(providerOnedrive);

        providerBox = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.box.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_box" ) ); // display name
        config.getProviders().add(providerBox);

        // Corporate documents is the only provider created with non-null URL, user and password
        // values, the fixed %_..._% token strings shown.
        providerDocuments = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.corpdoc.toString(), // identifier
                true, // enable
                true, // enable offline
                true, // enable open with encrypted
                true, // enable open with plain
                true, // enable clipboard
                "%_SME_MCM_URL_%", // url
                "%_SME_MCM_USERNAME_%", // user
                "%_SME_MCM_PASSWORD_%", // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_corpDoc" ) ); // display name
        config.getProviders().add( providerDocuments );

        // The three WebDAV entries share one display-name key and differ only in their identifier.
        providerWebdav1 = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.genericwebdav1.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_webDAV" ) ); // display name
        config.getProviders().add( providerWebdav1 );

        providerWebdav2 = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.genericwebdav2.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_webDAV" ) ); // display name
        config.getProviders().add( providerWebdav2 );

        providerWebdav3 = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.genericwebdav3.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_webDAV" ) ); // display name
        config.getProviders().add( providerWebdav3 );

        // The default minimum of 6 matches one of the values offered by initPolicySelectables, so
        // the select list shows it as chosen.
        config.setPassphraseMinimumLength( 6 );

    }


    /**
     * Resets all eleven provider fields to disabled defaults but, unlike initPolicyDefault, adds
     * none of them to config's list. setConfig calls it before its copy loop so that providers
     * found in the source replace these defaults; a provider the source lacks stays as a default
     * object held only in its field.
     */
    void initProvidersOnLoad () {

        // Do not select any provider
        providerLocal = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.local.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_localStorage" ) ); // display name

        providerDropbox = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.dropbox.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_dropbox" ) ); // display name

        providerEgnyte = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.egnyte.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_egnyte" ) ); // display name

        providerGoogleDrive = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.googledrive.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_googleDrive" ) ); // display name

        providerMediacenter = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.mediacenter.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_mediaCenter" ) ); // display name

        providerOnedrive = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.onedrive.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_oneDrive" ) ); // display name

        providerBox = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.box.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_box" ) ); // display name

        // Corporate documents keeps its URL, user and password token strings even in this
        // all-disabled state.
        providerDocuments = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.corpdoc.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                "%_SME_MCM_URL_%", // url
                "%_SME_MCM_USERNAME_%", // user
                "%_SME_MCM_PASSWORD_%", // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_corpDoc" ) ); // display name

        providerWebdav1 = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.genericwebdav1.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_webDAV" ) ); // display name

        providerWebdav2 = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.genericwebdav2.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_webDAV" ) ); // display name

        providerWebdav3 = new SswConfiguration.ProviderData(
                SswConfiguration.ProviderDataIdentifier.genericwebdav3.toString(), // identifier
                false, // enable
                false, // enable offline
                false, // enable open with encrypted
                false, // enable open with plain
                false, // enable clipboard
                null, // url
                null, // user
                null, // password
                null, // upload folder
                Utilities.getLocalizedMessage( "config_appleiphone_editConfiguration_mobileEncryption_webDAV" ) ); // display name

    }


    /**
     * Counts enabled entries in config's provider list, skipping corporate documents, and returns
     * the localized sentence rather than the number. For a list with local, corporate documents
     * and Dropbox enabled and everything else disabled, the count is 2. config must be non-null,
     * since its list is read directly.
     */
    public String getNumberOfEnabledProviders() {
        int numberOfEnabledProviders = 0;
        for ( SswConfiguration.ProviderData provider : config.getProviders() ) {
            // The identifier comparison uses the enum name as a string, so a provider whose
            // identifier differs in case is counted.
            if ( SswConfiguration.ProviderDataIdentifier.corpdoc.toString().equals( provider.getIdentifier() ) ) // Corporate Documents provider is not counted
                continue;
            if ( provider.getEnable() )
                numberOfEnabledProviders++;
        }
        // The count is passed as the message's only parameter, converted to a string.
        return Utilities.getLocalizedMessage( "config_android_editConfiguration_number_of_enabled_providers",
                new String[]{ String.valueOf( numberOfEnabledProviders ) } );
    }


    // --------------------------------------------------------   Provider: Local storage

    public void onChangeLocalStorageEnable ( AjaxBehaviorEvent e ) {
        // When local storage is switched off, the open-with and clipboard flags are reset to false
        // so that a re-enabled provider starts from them cleared; nothing changes when it is
        // switched on.
        if ( ! providerLocal.getEnable() ) {
            // -------- we disable the further settings and reset them
            providerLocal.setOpenWithEncrypted( false );
            providerLocal.setOpenWithPlain( false );
            providerLocal.setClipboard( false );
        }
    }



    // --------------------------------------------------------   Provider: Corporate documents

    public void onChangeCorporateDocumentsEnable ( AjaxBehaviorEvent e ) {
        // Switching corporate documents off resets offline, both open-with flags and clipboard;
        // its URL and credentials are left as they are.
        if ( ! providerDocuments.getEnable() ) {
            // -------- we disable all further settings and reset them
            providerDocuments.setOffline( false );
            providerDocuments.setOpenWithEncrypted( false );
            providerDocuments.setOpenWithPlain( false );
            providerDocuments.setClipboard( false );
        }
    }



    // --------------------------------------------------------   Provider: Dropbox

    public void onChangeDropboxEnable ( AjaxBehaviorEvent e ) {
        // Same reset as the other cloud providers: only the four dependent flags are cleared, and
        // switching on restores none of them.
        if ( ! providerDropbox.getEnable() ) {
            // -------- we disable all further settings and reset them
            providerDropbox.setOffline( false );
            providerDropbox.setOpenWithEncrypted( false );
            providerDropbox.setOpenWithPlain( false );
            providerDropbox.setClipboard( false );
        }
    }



    // --------------------------------------------------------   Provider: Egnyte

    public void onChangeEgnyteEnable ( AjaxBehaviorEvent e ) {
        // Switching Egnyte off clears its offline, open-with and clipboard flags.
        if ( ! providerEgnyte.getEnable() ) {
            // -------- we disable all further settings and reset them
            providerEgnyte.setOffline( false );
            providerEgnyte.setOpenWithEncrypted( false );
            providerEgnyte.setOpenWithPlain( false );
            providerEgnyte.setClipboard( false );
        }
    }


    // --------------------------------------------------------   Provider: Google Drive

    public void onChangeGoogleDriveEnable ( AjaxBehaviorEvent e ) {
        // Switching Google Drive off clears its offline, open-with and clipboard flags.
        if ( ! providerGoogleDrive.getEnable() ) {
            // -------- we disable all further settings and reset them
            providerGoogleDrive.setOffline( false );
            providerGoogleDrive.setOpenWithEncrypted( false );
            providerGoogleDrive.setOpenWithPlain( false );
            providerGoogleDrive.setClipboard( false );
        }
    }



    // --------------------------------------------------------   Provider: Media Center

    public void onChangeMediaCenterEnable ( AjaxBehaviorEvent e ) {
        // Switching Media Center off clears its offline, open-with and clipboard flags.
        if ( ! providerMediacenter.getEnable() ) {
            // -------- we disable all further settings and reset them
            providerMediacenter.setOffline( false );
            providerMediacenter.setOpenWithEncrypted( false );
            providerMediacenter.setOpenWithPlain( false );
            providerMediacenter.setClipboard( false );
        }
    }



    // --------------------------------------------------------   Provider: One Drive

    public void onChangeOnedriveEnable ( AjaxBehaviorEvent e ) {
        // Switching OneDrive off clears its offline, open-with and clipboard flags.
        if ( ! providerOnedrive.getEnable() ) {
            // -------- we disable all further settings and reset them
            providerOnedrive.setOffline( false );
            providerOnedrive.setOpenWithEncrypted( false );
            providerOnedrive.setOpenWithPlain( false );
            providerOnedrive.setClipboard( false );
        }
    }



    // --------------------------------------------------------   Provider: Box

    public void onChangeBoxEnable ( AjaxBehaviorEvent e ) {
        // Switching Box off clears its offline, open-with and clipboard flags.
        if ( ! providerBox.getEnable() ) {
            // -------- we disable all further settings and reset them
            providerBox.setOffline( false );
            providerBox.setOpenWithEncrypted( false );
            providerBox.setOpenWithPlain( false );
            providerBox.setClipboard( false );
        }
    }



    // --------------------------------------------------------   Provider: WebDAV1

    public void onChangeWebDAV1Enable ( AjaxBehaviorEvent e ) {
        // Only the flags are cleared; the WebDAV URL, user, password and upload folder set through
        // the dialog survive a disable.
        if ( ! providerWebdav1.getEnable() ) {
            // -------- we disable all further settings and reset them
            providerWebdav1.setOffline( false );
            providerWebdav1.setOpenWithEncrypted( false );
            providerWebdav1.setOpenWithPlain( false );
            providerWebdav1.setClipboard( false );
        }
    }

    /**
     * The dialog edits a copy, so providerWebdav1 itself changes only when onApplyProvider
     * succeeds; cancelling leaves it untouched. Slot 1 tells onApplyProvider which field to write
     * back.
     */
    public void onEditWebDAV1() {
        tmpProvider = new SswConfiguration.ProviderData( providerWebdav1 );
        this.providerToSave = 1;
        showProviderDialog = true;
    }



    // --------------------------------------------------------   Provider: WebDAV2

    public void onChangeWebDAV2Enable ( AjaxBehaviorEvent e ) {
        // Switching WebDAV 2 off clears its four dependent flags but keeps its server settings.
        if ( ! providerWebdav2.getEnable() ) {
            // -------- we disable all further settings and reset them
            providerWebdav2.setOffline( false );
            providerWebdav2.setOpenWithEncrypted( false );
            providerWebdav2.setOpenWithPlain( false );
            providerWebdav2.setClipboard( false );
        }
    }

    /**
     * Same as onEditWebDAV1 for the second WebDAV provider, recording slot 2.
     */
    public void onEditWebDAV2() {
        tmpProvider = new SswConfiguration.ProviderData( providerWebdav2 );
        this.providerToSave = 2;
        showProviderDialog = true;
    }



    // --------------------------------------------------------   Provider: WebDAV3

    public void onChangeWebDAV3Enable ( AjaxBehaviorEvent e ) {
        // Switching WebDAV 3 off clears its four dependent flags but keeps its server settings.
        if ( ! providerWebdav3.getEnable() ) {
            // -------- we disable all further settings and reset them
            providerWebdav3.setOffline( false );
            providerWebdav3.setOpenWithEncrypted( false );
            providerWebdav3.setOpenWithPlain( false );
            providerWebdav3.setClipboard( false );
        }
    }

    /**
     * Same as onEditWebDAV1 for the third WebDAV provider, recording slot 3.
     */
    public void onEditWebDAV3() {
        tmpProvider = new SswConfiguration.ProviderData( providerWebdav3 );
        this.providerToSave = 3;
        showProviderDialog = true;
    }




    // -------------------------------------------------------- Provider Dialog

    public void onCancelEditProvider (){
        // Dropping the working copy discards every edit made in the dialog; providerToSave keeps
        // its old value, and the next onEdit call overwrites it.
        tmpProvider = new SswConfiguration.ProviderData();
        showProviderDialog = false;
    }

    /**
     * Writes the dialog's working copy back to the WebDAV field chosen by providerToSave, but only
     * if the URL passes the prefix check; on success the working copy is reset and the dialog
     * closes.
     */
    public void onApplyProvider (){

        // Check URLs start with https
        String serverUrl = tmpProvider.getUrl();
        if ( !serverUrl.startsWith( "https://" ) ) {
            // Flags the URL input of the androidProfileFormV3 form and adds a global error
            // message; returning early keeps the dialog open with tmpProvider intact so the entry
            // can be corrected.
            Utilities.addErrorToComponent( "androidProfileFormV3:providerUrl", "", "", FacesMessage.SEVERITY_ERROR );
            Utilities.addGlobalMessageToContext( "config_general_dalvavioContainer_dalvavioContainerGeneral_ssw_url_prefix_invalid_start",
                    "config_general_dalvavioContainer_dalvavioContainerGeneral_ssw_url_prefix_invalid_start", FacesMessage.SEVERITY_ERROR );
            return;
        }

        // A slot value other than 1, 2 or 3 writes nothing back, yet the dialog still closes
        // below.
        switch ( providerToSave ) {
            case 1:
                // A copy is stored so that resetting tmpProvider just after this leaves the saved
                // provider unaffected.
                providerWebdav1 = new SswConfiguration.ProviderData( tmpProvider );
                break;
            case 2:
                providerWebdav2 = new SswConfiguration.ProviderData( tmpProvider );
                break;
            case 3:
                providerWebdav3 = new SswConfiguration.ProviderData( tmpProvider );
                break;
        }
        tmpProvider = new SswConfiguration.ProviderData();
        showProviderDialog = false;

    }

    /**
     * Builds a new ProviderData and copies each of the eleven properties one by one, so the result
     * shares no ProviderData object with the source, while the string values are shared
     * references. A null argument throws NullPointerException on the first getter.
     */
    private SswConfiguration.ProviderData copyProvider ( SswConfiguration.ProviderData orignal ) {
        SswConfiguration.ProviderData prov = new SswConfiguration.ProviderData();
        prov.setClipboard( orignal.getClipboard() );
        prov.setDisplayName( orignal.getDisplayName() );
        prov.setEnable( orignal.getEnable() );
        prov.setIdentifier( orignal.getIdentifier() );
        prov.setOffline( orignal.getOffline() );
        prov.setOpenWithEncrypted( orignal.getOpenWithEncrypted() );
        prov.setOpenWithPlain( orignal.getOpenWithPlain() );
        prov.setPassword( orignal.getPassword() );
        prov.setUploadFolder( orignal.getUploadFolder() );
        prov.setUrl( orignal.getUrl() );
        prov.setUser( orignal.getUser() );
        return prov;
    }




    // -------------------------------------------------------- Getters / Setters


    public SswConfigurationAndroid getConfig() {
        // After setConfig, each provider field refers to the same object as its matching entry in
        // this configuration's list.
        return config;
    }

    /**
     * Rebuilds config as a copy of the given configuration and re-points the provider fields.
     * Steps must stay in this order: the defaults from initProvidersOnLoad are set first so the
     * loop can replace them with loaded providers; reversing the two would wipe out every loaded
     * provider.
     */
    public void setConfig(SswConfigurationAndroid sswConfig) {
        // With a null argument config stays null and the method ends; the provider fields keep
        // whatever they held before.
        this.config = null;
        if ( sswConfig != null ) {

            this.config = new SswConfigurationAndroid();
            // Only the minimum passphrase length and the providers are carried over into the copy.
            this.config.setPassphraseMinimumLength( sswConfig.getPassphraseMinimumLength() );
            this.config.setProviders( new ArrayList<SswConfiguration.ProviderData>() );
            this.initProvidersOnLoad();

            // A null or empty provider list leaves config with an empty list and all eleven fields
            // at their disabled defaults.
            if ( sswConfig.getProviders() != null && !sswConfig.getProviders().isEmpty() ) {
                for ( SswConfiguration.ProviderData prov : sswConfig.getProviders() ) {
                    // Copying keeps the source configuration's ProviderData objects out of reach
                    // of the form's edits.
                    SswConfiguration.ProviderData provider = copyProvider( prov );
                    this.config.getProviders().add( provider );
                    // valueOf needs an exact enum name; an unknown identifier throws
                    // IllegalArgumentException and a null one NullPointerException, stopping the
                    // load with only the earlier providers copied.
                    SswConfiguration.ProviderDataIdentifier identifier = SswConfiguration.ProviderDataIdentifier.valueOf( provider.getIdentifier() );
                    // Every identifier has a case, so each loaded provider ends up in a field;
                    // when an identifier repeats, both copies go into the list but the field holds
                    // the last one.
                    switch ( identifier ) {
                        case local:
                            providerLocal = provider;
                            break;
                        case dropbox:
                            providerDropbox = provider;
                            break;
                        case googledrive:
                            providerGoogleDrive = provider;
                            break;
                        case egnyte:
                            providerEgnyte = provider;
                            break;
                        case mediacenter:
                            providerMediacenter = provider;
                            break;
                        case onedrive:
                            providerOnedrive = provider;
                            break;
                        case box:
                            providerBox = provider;
                            break;
                        case corpdoc:
                            providerDocuments = provider;
                            break;
                        case genericwebdav1:
                            providerWebdav1 = provider;
                            break;
                        case genericwebdav2:
                            providerWebdav2 = provider;
                            break;
                        case genericwebdav3:
                            providerWebdav3 = provider;
                            break;
                    }
                }
            }
        }
    }

    /**
     * True only when the constructor was given a non-null configuration or setConfigured(true) was
     * called later.
     */
    public boolean isConfigured() {
        return configured;
    }

    /**
     * Overrides the flag the constructor set; config and the selectable list are left as they are.
     */
    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    /**
     * Null when the container was built without a configuration, since the constructor then skips
     * initPolicySelectables.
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

    /**
     * Assigns only the field; config's provider list is not changed here, which holds for every
     * provider setter below.
     */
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

    /**
     * Replaced by a new object on each successful onApplyProvider with slot 1.
     */
    public SswConfiguration.ProviderData getProviderWebdav1() {
        return providerWebdav1;
    }

    public void setProviderWebdav1(SswConfiguration.ProviderData providerWebdav1) {
        this.providerWebdav1 = providerWebdav1;
    }

    /**
     * Replaced by a new object on each successful onApplyProvider with slot 2.
     */
    public SswConfiguration.ProviderData getProviderWebdav2() {
        return providerWebdav2;
    }

    public void setProviderWebdav2(SswConfiguration.ProviderData providerWebdav2) {
        this.providerWebdav2 = providerWebdav2;
    }

    /**
     * Replaced by a new object on each successful onApplyProvider with slot 3.
     */
    public SswConfiguration.ProviderData getProviderWebdav3() {
        return providerWebdav3;
    }

    public void setProviderWebdav3(SswConfiguration.ProviderData providerWebdav3 ) {
        this.providerWebdav3 = providerWebdav3;
    }

    /**
     * Drives whether the provider dialog is rendered; the page may also set it directly through
     * the setter.
     */
    public boolean isShowProviderDialog() {
        return showProviderDialog;
    }

    public void setShowProviderDialog(boolean showProviderDialog) {
        this.showProviderDialog = showProviderDialog;
    }

    /**
     * The dialog's inputs bind to this object, so its values reach a WebDAV field only through
     * onApplyProvider.
     */
    public SswConfiguration.ProviderData getTmpProvider() {
        return tmpProvider;
    }

    /**
     * Replacing the working copy here skips the copy made by the onEdit methods, so later dialog
     * edits go straight to the given object.
     */
    public void setTmpProvider(SswConfiguration.ProviderData tmpProvider) {
        this.tmpProvider = tmpProvider;
    }

    /**
     * Error flag for the first WebDAV provider, changed only through its setter.
     */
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

    /**
     * Assigns only the field, like the other provider setters; the Box entry in config's list is
     * unchanged.
     */
    public void setProviderBox(SswConfiguration.ProviderData providerBox) {
        this.providerBox = providerBox;
    }
}
