package com.dalvavio.mobilecontrol.server.adminui.profiles.android.afwdo;

import com.dalvavio.mobilecontrol.android.profile.AppRuntimePermissions;
import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileBaseBean;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileModelManager;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import org.jboss.logging.Logger;

/**
 * View-scoped backing bean for the Android for Work device owner profile form. It holds the code,
 * app protection, EAS and app runtime permission fields between requests of the same view.
 */
@Named("androidForWorkDeviceOwnerModelManager")
@ViewScoped
public class AndroidForWorkDeviceOwnerModelManager extends AndroidProfileBaseBean implements Serializable {

    private final static Logger LOGGER = Logger.getLogger( AndroidProfileModelManager.class );

    @Inject
    protected FacesContextService facesContextService;

    /**
     * Holder for the profile data behind this form. It is set from outside through the setter
     * below.
     */
    protected SmcProfileContainer smcProfileContainer;

    /**
     * The *Configured flags mark whether each section of the profile has been set up.
     */
    protected boolean codeConfigured;

    // Code settings
    protected String passwordType;
    protected List<SelectItem> selectablePasswordType;

    protected String passwordPolicyMinLength;
    protected List<SelectItem> selectablePasswordPolicyMinLength;

    protected String passwordPolicyMaxInactivity;
    protected List<SelectItem> selectablePasswordPolicyMaxInactivitiy;

    protected String passwordPolicyExpirationTimeInDay;

    protected String passwordPolicyMinLetters;
    protected List<SelectItem> selectablePasswordPolicyMinLetters;

    protected String passwordPolicyMinLowerCase;
    protected List<SelectItem> selectablePasswordPolicyMinLowerCase;

    protected String passwordPolicyMinNonLetter;
    protected List<SelectItem> selectablePasswordPolicyMinNonLetter;

    protected String passwordPolicyMinNumeric;
    protected List<SelectItem> selectablePasswordPolicyMinNumeric;

    protected String passwordPolicyMinSymbol;
    protected List<SelectItem> selectablePasswordPolicyMinSymbol;

    protected String passwordPolicyMinUpperCase;
    protected List<SelectItem> selectablePasswordPolicyMinUpperCase;

    protected String passwordPolicyMinHistoryLength;
    protected List<SelectItem> selectablePasswordPolicyMinHistoryLength;

    protected String passwordPolicyMaxFailedAttempts;
    protected List<SelectItem> selectablePasswordPolicyMaxFailedAttempts;

    /**
     * These flags control which groups of code settings the page shows.
     */
    protected boolean showCodeLength;
    protected boolean showCodeComplex;

    // Restrictions
    protected boolean restrictionsConfigured;

    // App Protection
    protected boolean appProtectionConfigured;

    protected String appProtectionPwdComplexity;
    protected List<SelectItem> selectableAppProtectionPwdComplexity;

    protected String appProtectionMaxGracePeriod;
    protected List<SelectItem> selectableAppProtectionMaxGracePeriod;

    // EAS
    protected String easDisplayName;
    protected String easEmailAddress;
    protected String easUser;
    protected String easServerPassword;
    protected String easDomain;
    protected String easSyncLookback;
    protected String easSyncInterval;
    protected String easSenderName;
    protected String easServerAddress;
    protected String easIdentityCertificate;
    protected boolean easUseSsl;
    protected boolean easUseTls;
    protected boolean easIsDefault;
    protected boolean easAcceptAllCertificates;

    /**
     * Option lists for the EAS sync lookback and sync interval dropdowns. They are not filled in
     * this class.
     */
    protected List<SelectItem> selectableEasSyncLookBacks;
    protected List<SelectItem> selectableEasSyncIntervals;

    // App Runtime Permissions
    protected List<SelectItem> selectableDefaultPermissionPolicy;
    protected List<SelectItem> selectableDefaultAppPermissionState;

    /**
     * Entries are keyed by their identifier. This list is edited in place by the add, edit, apply
     * and remove actions below.
     */
    protected ArrayList<AppRuntimePermissions> appRuntimePermissions;
    /**
     * True while the add or edit permission dialog is open. Apply clears it only on success, so
     * the dialog stays open when a duplicate error is raised.
     */
    protected boolean showPermissionDialog;
    /**
     * Set by the action that opened the dialog. It decides whether apply appends a new entry or
     * updates an existing one.
     */
    private boolean addNewAppRuntimePermission;
    /**
     * Entry being worked on in the dialog. It is reset to null on a successful apply and on
     * cancel.
     */
    protected AppRuntimePermissions tmpAppRuntimePermissions;


    /**
     * Builds the option lists for the permission policy and permission state dropdowns. Both use
     * the string keys "0", "1" and "2", and list order is display order.
     */
    protected void initAppRuntimePermissionsSelectables() {
        // The capacity of 3 matches the three options added below.
        selectableDefaultPermissionPolicy = new ArrayList<SelectItem>( 3 );
        selectableDefaultPermissionPolicy.add( new SelectItem( "0", Utilities.getLocalizedMessage( "config_android_editConfiguration_afw_restrictions_prompt" ) ) );
        selectableDefaultPermissionPolicy.add( new SelectItem( "1", Utilities.getLocalizedMessage( "config_android_editConfiguration_afw_restrictions_autoAccept" ) ) );
        selectableDefaultPermissionPolicy.add( new SelectItem( "2", Utilities.getLocalizedMessage( "config_android_editConfiguration_afw_restrictions_autoDeny" ) ) );

        selectableDefaultAppPermissionState = new ArrayList<SelectItem>( 3 );
        selectableDefaultAppPermissionState.add( new SelectItem( "0", Utilities.getLocalizedMessage( "config_android_editConfiguration_afw_appPermissions_runtimePermissions_state_selectable" ) ) );
        selectableDefaultAppPermissionState.add( new SelectItem( "1", Utilities.getLocalizedMessage( "config_android_editConfiguration_afw_appPermissions_runtimePermissions_state_granted" ) ) );
        selectableDefaultAppPermissionState.add( new SelectItem( "2", Utilities.getLocalizedMessage( "config_android_editConfiguration_afw_appPermissions_runtimePermissions_state_denied" ) ) );
    }


    /**
     * Commits the dialog entry to the list. In add mode a duplicate identifier is reported on the
     * permissions component and nothing changes. In edit mode the matching entry's fields are
     * overwritten.
     */
    public void onApplyAppPermission() {
        LOGGER.debug( "onApplyAppPermission()" );
        // The duplicate check runs only when adding. An edit keeps its own identifier, so checking
        // it would always find itself.
        boolean exists = addNewAppRuntimePermission && appRuntimePermissionAlreadyInList();
        if ( exists ) {
            // The error is attached to the component id "androidProfileForm:permissionsId", so
            // that id has to stay in step with the page.
            facesContextService.addErrorToComponent( "androidProfileForm:permissionsId", "app_identifier_already_exists" );
        } else {
            // Edit mode: the first entry whose identifier matches is updated. If none matches, the
            // list is left as it is, but the dialog still closes.
            if ( !addNewAppRuntimePermission ) {
                for ( AppRuntimePermissions app : appRuntimePermissions ) {
                    // This match ignores case, while appRuntimePermissionAlreadyInList compares
                    // identifiers exactly.
                    if ( tmpAppRuntimePermissions.getIdentifier().equalsIgnoreCase( app.getIdentifier() ) ) {
                        app.setName( tmpAppRuntimePermissions.getName() );
                        app.setPermissionCalendar( tmpAppRuntimePermissions.getPermissionCalendar() );
                        app.setPermissionCamera( tmpAppRuntimePermissions.getPermissionCamera() );
                        app.setPermissionContacts( tmpAppRuntimePermissions.getPermissionContacts() );
                        app.setPermissionLocation( tmpAppRuntimePermissions.getPermissionLocation() );
                        app.setPermissionMicrophone( tmpAppRuntimePermissions.getPermissionMicrophone() );
                        app.setPermissionPhone( tmpAppRuntimePermissions.getPermissionPhone() );
                        app.setPermissionSensor( tmpAppRuntimePermissions.getPermissionSensor() );
                        app.setPermissionSMS( tmpAppRuntimePermissions.getPermissionSMS() );
                        app.setPermissionSMS( tmpAppRuntimePermissions.getPermissionSMS() );
                        app.setPermissionStorage( tmpAppRuntimePermissions.getPermissionStorage() );
                        // Only the first match is updated.
                        break;
                    }
                }
            } else {
                // Add mode: a new entry is built from the dialog data with an empty name. Only the
                // identifier and the permission fields are taken from the dialog.
                AppRuntimePermissions app = new AppRuntimePermissions( "", tmpAppRuntimePermissions.getIdentifier() );
                app.setPermissionCalendar( tmpAppRuntimePermissions.getPermissionCalendar() );
                app.setPermissionCamera( tmpAppRuntimePermissions.getPermissionCamera() );
                app.setPermissionContacts( tmpAppRuntimePermissions.getPermissionContacts() );
                app.setPermissionLocation( tmpAppRuntimePermissions.getPermissionLocation() );
                app.setPermissionMicrophone( tmpAppRuntimePermissions.getPermissionMicrophone() );
                app.setPermissionPhone( tmpAppRuntimePermissions.getPermissionPhone() );
                app.setPermissionSensor( tmpAppRuntimePermissions.getPermissionSensor() );
                app.setPermissionSMS( tmpAppRuntimePermissions.getPermissionSMS() );
                app.setPermissionSMS( tmpAppRuntimePermissions.getPermissionSMS() );
                app.setPermissionStorage( tmpAppRuntimePermissions.getPermissionStorage() );
                // The new entry goes to the end, so entries keep the order they were added in.
                appRuntimePermissions.add( app );
            }
            // The dialog is closed and the entry dropped only on this success path.
            showPermissionDialog = false;
            tmpAppRuntimePermissions = null;
        }

    }


    /**
     * Reports whether the dialog entry's identifier already appears in the list, comparing
     * case-sensitively. For example, "com.a" and "com.A" count as different. It expects both
     * appRuntimePermissions and tmpAppRuntimePermissions to be non-null.
     */
    protected boolean appRuntimePermissionAlreadyInList() {
        for ( AppRuntimePermissions app : appRuntimePermissions ) {
            if ( tmpAppRuntimePermissions.getIdentifier().equals( app.getIdentifier() ) ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Closes the dialog without touching the list. In edit mode, though, the dialog entry is the
     * list element itself, so any change already made to it stays.
     */
    public void onCancelAppPermission() {
        LOGGER.debug( "onCancelAppPermission()" );
        showPermissionDialog = false;
        tmpAppRuntimePermissions = null;
    }


    /**
     * Opens the dialog in edit mode for the entry with the given identifier. The identifier must
     * not be null.
     */
    public void onEditAppPermission( String identifier ) {
        LOGGER.debug( "onEditAppPermission()" );
        showPermissionDialog = true;
        addNewAppRuntimePermission = false;
        for ( AppRuntimePermissions app : appRuntimePermissions ) {
            if ( identifier.equals( app.getIdentifier() ) ) {
                // This is a reference to the stored element, not a copy, so setters called on it
                // change the list entry directly.
                tmpAppRuntimePermissions = app;
                // If no entry matches, tmpAppRuntimePermissions keeps its previous value even
                // though the dialog is shown.
                break;
            }
        }
    }


    /**
     * Opens the dialog in add mode with a fresh, empty entry.
     */
    public void onAddAppPermission() {
        LOGGER.debug( "onAddAppPermission()" );
        showPermissionDialog = true;
        addNewAppRuntimePermission = true;
        tmpAppRuntimePermissions = new AppRuntimePermissions();
    }


    /**
     * Removes the first entry with the given identifier, comparing case-sensitively. The
     * identifier must not be null.
     */
    public void onRemoveAppPermission( String identifier ) {
        LOGGER.debug( "onRemoveAppPermission()" );
        AppRuntimePermissions toremove = null;
        for ( AppRuntimePermissions app : appRuntimePermissions ) {
            if ( identifier.equals( app.getIdentifier() ) ) {
                toremove = app;
                break;
            }
        }
        // If nothing matched, toremove is null. ArrayList.remove(null) then removes nothing unless
        // the list holds a null element.
        appRuntimePermissions.remove( toremove );
    }

    /**
     * The profile of AndroidForWork device owner can not be deleted.
     */
    public boolean checkDeleteConfig(String templateFile) {
        return !"afw_do".equals(templateFile);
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

    public void setSelectablePasswordPolicyMinLength(List<SelectItem> selectablePasswordPolicyMinLength) {
        this.selectablePasswordPolicyMinLength = selectablePasswordPolicyMinLength;
    }

    public List<SelectItem> getSelectablePasswordPolicyMaxInactivitiy() {
        return selectablePasswordPolicyMaxInactivitiy;
    }

    public void setSelectablePasswordPolicyMaxInactivitiy(List<SelectItem> selectablePasswordPolicyMaxInactivitiy) {
        this.selectablePasswordPolicyMaxInactivitiy = selectablePasswordPolicyMaxInactivitiy;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinLetters() {
        return selectablePasswordPolicyMinLetters;
    }

    public void setSelectablePasswordPolicyMinLetters(List<SelectItem> selectablePasswordPolicyMinLetters) {
        this.selectablePasswordPolicyMinLetters = selectablePasswordPolicyMinLetters;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinLowerCase() {
        return selectablePasswordPolicyMinLowerCase;
    }

    public void setSelectablePasswordPolicyMinLowerCase(List<SelectItem> selectablePasswordPolicyMinLowerCase) {
        this.selectablePasswordPolicyMinLowerCase = selectablePasswordPolicyMinLowerCase;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinNonLetter() {
        return selectablePasswordPolicyMinNonLetter;
    }

    public void setSelectablePasswordPolicyMinNonLetter(List<SelectItem> selectablePasswordPolicyMinNonLetter) {
        this.selectablePasswordPolicyMinNonLetter = selectablePasswordPolicyMinNonLetter;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinNumeric() {
        return selectablePasswordPolicyMinNumeric;
    }

    public void setSelectablePasswordPolicyMinNumeric(List<SelectItem> selectablePasswordPolicyMinNumeric) {
        this.selectablePasswordPolicyMinNumeric = selectablePasswordPolicyMinNumeric;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinSymbol() {
        return selectablePasswordPolicyMinSymbol;
    }

    public void setSelectablePasswordPolicyMinSymbol(List<SelectItem> selectablePasswordPolicyMinSymbol) {
        this.selectablePasswordPolicyMinSymbol = selectablePasswordPolicyMinSymbol;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinUpperCase() {
        return selectablePasswordPolicyMinUpperCase;
    }

    public void setSelectablePasswordPolicyMinUpperCase(List<SelectItem> selectablePasswordPolicyMinUpperCase) {
        this.selectablePasswordPolicyMinUpperCase = selectablePasswordPolicyMinUpperCase;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinHistoryLength() {
        return selectablePasswordPolicyMinHistoryLength;
    }

    public void setSelectablePasswordPolicyMinHistoryLength(List<SelectItem> selectablePasswordPolicyMinHistoryLength) {
        this.selectablePasswordPolicyMinHistoryLength = selectablePasswordPolicyMinHistoryLength;
    }

    public List<SelectItem> getSelectablePasswordPolicyMaxFailedAttempts() {
        return selectablePasswordPolicyMaxFailedAttempts;
    }

    public void setSelectablePasswordPolicyMaxFailedAttempts(List<SelectItem> selectablePasswordPolicyMaxFailedAttempts) {
        this.selectablePasswordPolicyMaxFailedAttempts = selectablePasswordPolicyMaxFailedAttempts;
    }

    public boolean isShowCodeLength() {
        return showCodeLength;
    }

    public void setShowCodeLength( boolean showCodeLength ) {
        this.showCodeLength = showCodeLength;
    }

    public boolean isShowCodeComplex() {
        return showCodeComplex;
    }

    public void setShowCodeComplex( boolean showCodeComplex ) {
        this.showCodeComplex = showCodeComplex;
    }

    public boolean isCodeConfigured() {
        return codeConfigured;
    }

    public void setCodeConfigured( boolean codeConfigured ) {
        this.codeConfigured = codeConfigured;
    }

    public boolean isRestrictionsConfigured() {
        return restrictionsConfigured;
    }

    public void setRestrictionsConfigured( boolean restrictionsConfigured ) {
        this.restrictionsConfigured = restrictionsConfigured;
    }

    public boolean isAppProtectionConfigured() {
        return appProtectionConfigured;
    }

    public void setAppProtectionConfigured( boolean appProtectionConfigured ) {
        this.appProtectionConfigured = appProtectionConfigured;
    }

    public String getAppProtectionPwdComplexity() {
        return appProtectionPwdComplexity;
    }

    public void setAppProtectionPwdComplexity(String appProtectionPwdComplexity) {
        this.appProtectionPwdComplexity = appProtectionPwdComplexity;
    }

    public List<SelectItem> getSelectableAppProtectionPwdComplexity() {
        return selectableAppProtectionPwdComplexity;
    }

    public void setSelectableAppProtectionPwdComplexity(List<SelectItem> selectableAppProtectionPwdComplexity) {
        this.selectableAppProtectionPwdComplexity = selectableAppProtectionPwdComplexity;
    }

    public String getAppProtectionMaxGracePeriod() {
        return appProtectionMaxGracePeriod;
    }

    public void setAppProtectionMaxGracePeriod(String appProtectionMaxGracePeriod) {
        this.appProtectionMaxGracePeriod = appProtectionMaxGracePeriod;
    }

    public List<SelectItem> getSelectableAppProtectionMaxGracePeriod() {
        return selectableAppProtectionMaxGracePeriod;
    }

    public void setSelectableAppProtectionMaxGracePeriod(List<SelectItem> selectableAppProtectionMaxGracePeriod) {
        this.selectableAppProtectionMaxGracePeriod = selectableAppProtectionMaxGracePeriod;
    }

    public String getEasDisplayName() {
        return easDisplayName;
    }

    public void setEasDisplayName(String easDisplayName) {
        this.easDisplayName = easDisplayName;
    }

    public String getEasEmailAddress() {
        return easEmailAddress;
    }

    public void setEasEmailAddress(String easEmailAddress) {
        this.easEmailAddress = easEmailAddress;
    }

    public String getEasUser() {
        return easUser;
    }

    public void setEasUser(String easUser) {
        this.easUser = easUser;
    }

    public String getEasServerPassword() {
        return easServerPassword;
    }

    public void setEasServerPassword(String easServerPassword) {
        this.easServerPassword = easServerPassword;
    }

    public String getEasDomain() {
        return easDomain;
    }

    public void setEasDomain(String easDomain) {
        this.easDomain = easDomain;
    }

    public String getEasSyncLookback() {
        return easSyncLookback;
    }

    public void setEasSyncLookback(String easSyncLookback) {
        this.easSyncLookback = easSyncLookback;
    }

    public String getEasSyncInterval() {
        return easSyncInterval;
    }

    public void setEasSyncInterval(String easSyncInterval) {
        this.easSyncInterval = easSyncInterval;
    }

    public String getEasSenderName() {
        return easSenderName;
    }

    public void setEasSenderName(String easSenderName) {
        this.easSenderName = easSenderName;
    }

    public String getEasServerAddress() {
        return easServerAddress;
    }

    public void setEasServerAddress(String easServerAddress) {
        this.easServerAddress = easServerAddress;
    }

    public String getEasIdentityCertificate() {
        return easIdentityCertificate;
    }

    public void setEasIdentityCertificate(String easIdentityCertificate) {
        this.easIdentityCertificate = easIdentityCertificate;
    }

    public boolean isEasUseSsl() {
        return easUseSsl;
    }

    public void setEasUseSsl(boolean easUseSsl) {
        this.easUseSsl = easUseSsl;
    }

    public boolean isEasUseTls() {
        return easUseTls;
    }

    public void setEasUseTls(boolean easUseTls) {
        this.easUseTls = easUseTls;
    }

    public boolean isEasIsDefault() {
        return easIsDefault;
    }

    public void setEasIsDefault(boolean easIsDefault) {
        this.easIsDefault = easIsDefault;
    }

    public boolean isEasAcceptAllCertificates() {
        return easAcceptAllCertificates;
    }

    public void setEasAcceptAllCertificates(boolean easAcceptAllCertificates) {
        this.easAcceptAllCertificates = easAcceptAllCertificates;
    }

    public List<SelectItem> getSelectableEasSyncLookBacks() {
        return selectableEasSyncLookBacks;
    }

    public void setSelectableEasSyncLookBacks(List<SelectItem> selectableEasSyncLookBacks) {
        this.selectableEasSyncLookBacks = selectableEasSyncLookBacks;
    }

    public List<SelectItem> getSelectableEasSyncIntervals() {
        return selectableEasSyncIntervals;
    }

}
