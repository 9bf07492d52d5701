/*
 * Backs the admin screen where an iOS task bundle is edited, one dialog per task, inside a
 * view-scoped JSF bean. init loads the bundle through the base class, reads the bundle-wide
 * continue-on-failure flag and checks whether Apple DEP profiles reference the bundle. Each edit
 * is a two-step exchange: onShowTaskBundleTask sets selectedTransitionType, creates or loads
 * tmpTask and fills the dropdown lists, preselecting the entry stored in an existing task.
 * onConfirmDialog then validates the choice, writes it into tmpTask, appends a new task to
 * tmpTaskBundle and clears the selection fields, so a show call must come before its confirm call.
 * onSaveTaskbundle copies the continue flag onto every app installation task and then delegates
 * the save to the base class.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskbundle;

import com.dalvavio.mobilecontrol.server.adminui.util.ProfileContainer;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppContainer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.session.service.appledep.AppleDepProfileService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jboss.logging.Logger;

/**
 * The bean lives as long as its JSF view, so the selection fields, selectedTransitionType and
 * tmpTask set by the show request are still there when the confirm request of the same view
 * arrives.
 */
@Named( "iosTaskBundleModelManager" )
@ViewScoped
public class IosTaskBundleModelManager extends AbstractTaskBundleModelManager
{
    private static final long serialVersionUID = 1194473525647773165L;
    private static final Logger LOGGER_SUB = Logger.getLogger( IosTaskBundleModelManager.class );

    @Inject
    protected AppleDepProfileService appleDepProfileService;

    /**
     * Profiles offered for installation. onShowTaskBundleTaskInstallProfile refills this list on
     * each show, either with provisioning profiles only or with configuration types, depending on
     * isIOSProvisioningProfile.
     */
    protected List<IosProfile>        iosProfilesToInstall;
    /**
     * Unique removable profiles of the platform. init fills it first, and each uninstall-profile
     * dialog rebuilds it. getProfileNameByIdentifier also reads it to turn stored identifiers back
     * into names.
     */
    protected List<ProfileContainer>  iosProfilesToRemove;
    /**
     * The four selections below are bound to the dialog dropdowns. Confirming a dialog resets the
     * one it used, so the next dialog does not inherit it.
     */
    protected IosProfile              selectedIosProfileToInstall;
    protected ProfileContainer        selectedIosProfileToRemove;
    protected App                     selectedIOSAppToInstall;
    protected AppContainer            selectedIOSAppToRemove;
    /**
     * True when at least one Apple DEP profile references this bundle; init sets it from the
     * service count.
     */
    protected boolean                 usedAsDEPTaskBundle;
    /**
     * Set again for every opened dialog by hasTaskProvisioningProfile. It switches the profile
     * dialogs between provisioning and configuration lists, labels and description keys, and
     * decides which uninstall flag is stored.
     */
    protected boolean                 isIOSProvisioningProfile = false;
    /**
     * One flag for the whole bundle, although it is stored per task. init derives it from the
     * tasks and onSaveTaskbundle writes it back to every app installation task.
     */
    private boolean                   continueOnAppFailure;

    @PostConstruct
    public void init ()
    {
        LOGGER_SUB.debug( "init()" );
        // Must run before the loop below, because the loop and the DEP count both read
        // tmpTaskBundle.
        this.initializeExistingTaskBundles();

        // The flag only ever goes from false to true here, so one iOS install_app task whose
        // property parses as true is enough to set it for the bundle. After a save, every such
        // task carries the same value.
        for( TaskBundleTask task : this.tmpTaskBundle.getTaskBundleTasks() )
        {
            if( OsPlatform.ios.equals( this.platform ) && TransitionType.install_app.equals( task.getTransitionType() ) )
            {
                if( BooleanParser.isValueTrue( task.getPropertyValue( "continueTaskbundleOnFailure" ) ) )
                    this.continueOnAppFailure = true;
            }
        }

        // Is this taskbundle referenced by an Apple DEP profile
        this.usedAsDEPTaskBundle = false;
        // Built with the provisioning flag false, so it starts with non-provisioning profiles. It
        // lets getNameByIdentifier resolve names before any uninstall dialog has been opened.
        this.iosProfilesToRemove = Utilities.getListOfAllUniqueProfiles( this.deviceService,
                this.androidProfileService,
                this.iosProfileService,
                this.platform,
                false );

        long appleDepProfiles = this.taskBundleService.countProfilesWithReferencedTaskBundle( this.tmpTaskBundle );

        // For example, a count of 0 gives false and a count of 2 gives true.
        this.usedAsDEPTaskBundle = (appleDepProfiles > 0);
    }

    public String onShowTaskBundleTask( String taskType )
    {
        LOGGER_SUB.debug( "onShowTaskBundleTask(" + taskType + ")" );

        // taskType must be the exact name of a TransitionType constant; TransitionType.valueOf
        // throws IllegalArgumentException for any other string.
        this.selectedTransitionType = TransitionType.valueOf( taskType );

        // Determine whether the task concerns a provisioning profile
        this.isIOSProvisioningProfile = this.hasTaskProvisioningProfile( this.selectedTransitionType );

        switch( selectedTransitionType )
        {
            case enroll:

                // Task types that need no selection only get their task created or loaded, with
                // the message key used as the description.
                this.createOrLoadTaskBundleTask( "taskbundles_bundles_typeDescr_enroll",
                        this.selectedTransitionType );
                break;

            case install_profile:

                this.onShowTaskBundleTaskInstallProfile();
                break;

            case uninstall_profile:

                this.onShowTaskBundleTaskUninstallProfile();
                break;

            case reconfigure_smc_app:

                this.createOrLoadTaskBundleTask( "taskbundles_bundles_typeDescr_smcAppReconfigure",
                        this.selectedTransitionType );
                break;

            case install_app:

                this.onShowTaskBundleTaskInstallApp();
                break;

            case uninstall_app:

                this.onShowTaskBundleTaskUninstallApp();
                break;

            case send_msg:

                this.onShowTaskBundleTaskSendMessage();
                break;

            case decommission:

                this.createOrLoadTaskBundleTask( "taskbundles_bundles_typeDescr_decommission",
                        this.selectedTransitionType );
                break;

            case wipe:

                this.createOrLoadTaskBundleTask( "taskbundles_bundles_typeDescr_wipe", this.selectedTransitionType );
                break;

            case schedule_os_update:

                this.createOrLoadTaskBundleTask( "taskbundles_bundles_typeDescr_ios_os_update",
                        this.selectedTransitionType );
                break;

            // Any other type prepares no task, so tmpTask keeps whatever the previous dialog left
            // in it.
            default:
                break;
        }

        // Every path returns the same empty string.
        return "";
    }

    public void onConfirmDialog()
    {
        // Only the install_profile branch can set this to false, when a second container
        // configuration is rejected.
        boolean checkVal = true;

        if( !this.validateSelection() )
        {
            // On a validation failure, showDialog is left untouched and an error message has
            // already been queued.
            return;
        }

        switch( this.selectedTransitionType )
        {
            case enroll:
                this.onConfirmDialogEnroll();
                break;

            case install_profile:
                checkVal = this.onConfirmDialogInstallProfile();
                break;

            case uninstall_profile:
                this.onConfirmDialogUninstallProfile();
                break;

            case reconfigure_smc_app:
                this.onConfirmDialogReconfigureSmcApp();
                break;

            case install_app:
                this.onConfirmDialogInstallApp();
                break;

            case uninstall_app:
                this.onConfirmDialogUninstallApp();
                break;

            case send_msg:
                if( StringUtils.isBlank( this.tmpSendMessage ) )
                {
                    Utilities.addGlobalMessageToContext( "message_empty",
                            FacesMessage.SEVERITY_ERROR );
                    // A blank message returns before showDialog is updated, so no task is added
                    // and the dialog state stays as it was.
                    return;
                }
                else
                {
                    this.onConfirmDialogSendMessage();
                }
                break;

            case decommission:
                this.onConfirmDialogDecommission();
                break;

            case wipe:
                this.onConfirmDialogWipe();
                break;

            case schedule_os_update:
                this.onConfirmDialogOsUpdate();
                break;

            default:
                break;
        }

        // For example, install_profile failing the uniqueness check gives checkVal false and
        // showDialog true, so the dialog stays open. Every other completed branch closes it.
        this.showDialog = !checkVal;
    }

    /**
     * Only position 0 can be locked, and only while usedAsSspEnrollmentPackage is set. Index 0
     * with the flag set gives true; index 1 gives false whatever the flag.
     */
    public boolean isTaskDeleteDisabled( Integer index )
    {
        // The first task must not be removed if the task bundle
        // is used as enrollment package.
        if( (0 == index) && this.usedAsSspEnrollmentPackage )
        {
            return true;
        }

        return false;
    }

    // =========================================================================


    protected void onConfirmDialogWipe()
    {
        // An edited task is left as it is. Only a new one is positioned, appended and recorded in
        // the matching base-class flag.
        if( this.isNewTask )
        {
            this.setPositionForNewTask();
            this.tmpTaskBundle.addTaskBundleTask( this.tmpTask );
            this.isWipeSet = true;
        }
    }


    protected void onConfirmDialogOsUpdate()
    {
        if( this.isNewTask )
        {
            this.setPositionForNewTask();
            this.tmpTaskBundle.addTaskBundleTask( this.tmpTask );
            this.isOsUpdateSet = true;
        }
    }


    protected void onConfirmDialogDecommission()
    {
        if( this.isNewTask )
        {
            this.setPositionForNewTask();
            this.tmpTaskBundle.addTaskBundleTask( this.tmpTask );
            this.isDecommissionSet = true;
        }
    }


    protected void onConfirmDialogSendMessage()
    {
        // Called for new and edited tasks alike, before the new task is appended.
        this.setSendMsgContent();

        if( this.isNewTask )
        {
            this.setPositionForNewTask();
            this.tmpTaskBundle.addTaskBundleTask( this.tmpTask );
        }

        // Reset send message
        this.tmpSendMessage = null;
    }


    protected void onConfirmDialogUninstallApp()
    {
        // Mode "0" takes the identifier from the chosen app, and validation guarantees that app is
        // not null. Mode "1" takes the typed identifier. Any other mode stores no identifier.
        if( "0".equals( this.selectionType ) )
        {
            this.tmpTask.setProperty( "appIdentifier",
                    this.selectedIOSAppToRemove.getIdentifier(),
                    this.sessionInformation.getLoggedInUserName() );
        }
        else if( "1".equals( this.selectionType ) )
        {
            this.tmpTask.setProperty( "appIdentifier",
                    this.tmpCustomIdentifier,
                    this.sessionInformation.getLoggedInUserName() );
        }

        if( this.isNewTask )
        {
            this.setPositionForNewTask();
            this.tmpTaskBundle.addTaskBundleTask( this.tmpTask );
        }

        // Reset selected app
        this.selectionType = "0";
        this.selectedIOSAppToRemove = null;
        this.tmpCustomIdentifier = null;
    }


    protected void onConfirmDialogInstallApp()
    {
        // validateSelectionInstallApp has already rejected a null app, so the task always receives
        // a managed object here.
        this.tmpTask.setManagedObject( this.selectedIOSAppToInstall );

        if( this.isNewTask )
        {
            this.setPositionForNewTask();
            this.tmpTaskBundle.addTaskBundleTask( this.tmpTask );
        }

        // Reset selected app
        this.selectedIOSAppToInstall = null;
    }


    protected void onConfirmDialogReconfigureSmcApp()
    {
        if( this.isNewTask )
        {
            this.setPositionForNewTask();
            this.tmpTaskBundle.addTaskBundleTask( this.tmpTask );
        }
    }


    protected void onConfirmDialogUninstallProfile()
    {
        // Set property for uninstalling a provisioning profile
        if( this.isIOSProvisioningProfile )
        {
            this.tmpTask.setProperty( "uninstallProvisioningProfile",
                    "1",
                    this.sessionInformation.getLoggedInUserName() );

            // In free-text mode the selection is null, so a provisioning task then gets no
            // provisioningProfileName.
            if( null != this.selectedIosProfileToRemove )
            {
                this.tmpTask.setProperty( "provisioningProfileName",
                        this.selectedIosProfileToRemove.getName(),
                        this.sessionInformation.getLoggedInUserName() );
            }
        }
        else
        {
            this.tmpTask.setProperty( "uninstallProvisioningProfile",
                    "0",
                    this.sessionInformation.getLoggedInUserName() );
        }

        // Mode "0" stores both identifier and name from the chosen profile. Mode "1" stores only
        // the typed identifier, so such tasks have no profileName property.
        if( "0".equals( this.selectionType ) )
        {
            this.tmpTask.setProperty( "profileIdentifier",
                    this.selectedIosProfileToRemove.getIdentifier(),
                    this.sessionInformation.getLoggedInUserName() );

            this.tmpTask.setProperty( "profileName",
                    this.selectedIosProfileToRemove.getName(),
                    this.sessionInformation.getLoggedInUserName() );
        }
        else if( "1".equals( this.selectionType ) )
        {
            this.tmpTask.setProperty( "profileIdentifier",
                    this.tmpCustomIdentifier,
                    this.sessionInformation.getLoggedInUserName() );
        }

        if( this.isNewTask )
        {
            this.setPositionForNewTask();
            this.tmpTaskBundle.addTaskBundleTask( this.tmpTask );
        }

        // Reset selected profile
        this.selectionType = "0";
        this.selectedIosProfileToRemove = null;
        this.tmpCustomIdentifier = null;
    }


    protected boolean onConfirmDialogInstallProfile()
    {
        // Set before the check because checkAssignmentUniquenessOfContainerPolicies reads the
        // task's managed object. On rejection the task keeps this object until a later confirm
        // overwrites it.
        this.tmpTask.setManagedObject( this.selectedIosProfileToInstall );

        if( this.checkAssignmentUniquenessOfContainerPolicies( this.tmpTask ) )
        {
            if( this.isNewTask )
            {
                this.setPositionForNewTask();
                this.tmpTaskBundle.addTaskBundleTask( this.tmpTask );
            }

            // Reset selected profile
            this.selectedIosProfileToInstall = null;
        }
        else
        {
            Utilities.addGlobalMessageToContext( "taskbundles_bundles_error_multiple_policies_of_same_kind",
                    FacesMessage.SEVERITY_ERROR );
            // The selection is kept on failure, so the user can change it in the still-open
            // dialog.
            return false;
        }

        return true;
    }


    protected void onConfirmDialogEnroll()
    {
        if( this.isNewTask )
        {
            this.setPositionForNewTask();
            this.tmpTaskBundle.addTaskBundleTask( this.tmpTask );

            this.isEnrollSet = true;
        }
    }

    protected void onShowTaskBundleTaskSendMessage()
    {
        this.createOrLoadTaskBundleTask( "taskbundles_bundles_typeDescr_message", this.selectedTransitionType );

        // Don't copy send message from another task
        if( !this.isNewTask )
        {
            this.tmpSendMessage = getSendMsgContent( this.tmpTask );
        }
        else
        {
            this.tmpSendMessage = "";
        }
    }


    protected void onShowTaskBundleTaskUninstallApp()
    {
        this.createOrLoadTaskBundleTask( "taskbundles_bundles_typeDescr_appRemove", this.selectedTransitionType );
        // The item values "0" and "1" are the selectionType values that
        // onConfirmDialogUninstallApp branches on.
        this.selectableAppIdentifierTypes = new ArrayList<>();
        this.selectableAppIdentifierTypes.add( new SelectItem( "0", Utilities.getLocalizedMessage( "general_apps" ) ) );
        this.selectableAppIdentifierTypes.add( new SelectItem( "1", Utilities.getLocalizedMessage( "general_tblhdr_identifier" ) ) );
        this.selectionType = "0";
        this.tmpCustomIdentifier = "";

        // Use union of app identifiers for drop down menu
        List<InstalledApp> installedAps = this.deviceService.listInstalledAppsByPlatform( this.platform );
        // The list must be filled before setSelectedIosAppFromTask runs, because the preselection
        // searches it.
        this.appsToRemove = this.appService.getListOfAllUniqueApps( this.platform, installedAps );

        if( !this.isNewTask )
        {
            this.setSelectedIosAppFromTask();
        }
    }


    protected void onShowTaskBundleTaskInstallApp()
    {
        this.createOrLoadTaskBundleTask( "taskbundles_bundles_typeDescr_appInstall", this.selectedTransitionType );

        // Loaded before the preselection, which matches the task's managed object id against this
        // list.
        this.appsToInstall = this.appService.listByPlatform( this.platform );

        if( !this.isNewTask )
        {
            this.setSelectedIosAppFromTask();
        }
    }


    protected void onShowTaskBundleTaskUninstallProfile()
    {
        // The list and its labels are rebuilt on every show, so the option "1" label follows the
        // current provisioning flag: UUID for provisioning profiles, identifier otherwise.
        this.selectableAppIdentifierTypes = new ArrayList<>();
        this.selectableAppIdentifierTypes.add( new SelectItem( "0", Utilities.getLocalizedMessage( "taskbundles_task_profiles" ) ) );
        this.selectionType = "0";
        this.tmpCustomIdentifier = "";

        // Use union of profile identifiers for drop down menu
        this.iosProfilesToRemove = Utilities.getListOfAllUniqueProfiles( this.deviceService,
                this.androidProfileService,
                this.iosProfileService,
                this.platform,
                this.isIOSProvisioningProfile );

        if( this.isIOSProvisioningProfile )
        {
            this.selectableAppIdentifierTypes.add( new SelectItem( "1", Utilities.getLocalizedMessage( "general_tblhdr_uuid" ) ) );

            this.createOrLoadTaskBundleTask( "taskbundles_bundles_typeDescr_provisioningProfileRemove",
                    this.selectedTransitionType );
        }
        else
        {
            this.selectableAppIdentifierTypes.add( new SelectItem( "1", Utilities.getLocalizedMessage( "general_tblhdr_identifier" ) ) );

            this.createOrLoadTaskBundleTask( "taskbundles_bundles_typeDescr_profileRemove",
                    this.selectedTransitionType );
        }

        // Runs after the list is rebuilt and tmpTask is loaded, because the preselection needs
        // both.
        if( !this.isNewTask )
        {
            this.setSelectedIosProfileFromTask();
        }
    }


    protected void onShowTaskBundleTaskInstallProfile()
    {
        List<IosProfileType> types = new ArrayList<>();

        // Provisioning mode offers only provisioning profiles. Otherwise three configuration types
        // are offered, narrowed to Dalvavio Container configurations when such an enrollment
        // exists.
        if( this.isIOSProvisioningProfile )
        {
            this.createOrLoadTaskBundleTask( "taskbundles_bundles_typeDescr_provisioningProfileInstall",
                    this.selectedTransitionType );

            types.add( IosProfileType.provisioning );

            this.iosProfilesToInstall = this.iosProfileService.listByType( types );
        }
        else
        {
            this.createOrLoadTaskBundleTask( "taskbundles_bundles_typeDescr_profileInstall",
                    this.selectedTransitionType );

            types.add( IosProfileType.configuration );
            types.add( IosProfileType.importedConfiguration );
            types.add( IosProfileType.dalvavioContainerConfiguration );

            // Only Dalvavio Container configurations if a Dalvavio Container enrollment exists
            if( !this.isDalvavioContainerEnrollmentExisting() )
            {
                this.iosProfilesToInstall = this.iosProfileService.listByType( types );
            }
            else
            {
                this.iosProfilesToInstall = this.iosProfileService.listByType( Arrays.asList( IosProfileType.dalvavioContainerConfiguration ) );
            }
        }

        if( !this.isNewTask )
        {
            this.setSelectedIosProfileFromTask();
        }
    }

    /**
     * Gives the display text for a stored identifier. Only uninstall types are looked up; any
     * other type, or a lookup that finds nothing, yields the identifier itself.
     */
    @Override
    public String getNameByIdentifier( String type, String identifier )
    {
        // Get profile name by it's identifier
        if( TransitionType.uninstall_profile.toString().equals( type ) )
        {
            return this.getProfileNameByIdentifier( identifier );
        }
        // Get app name by it's identifier
        else if( TransitionType.uninstall_app.toString().equals( type ) )
        {
            return this.getAppNameByIdentifier( identifier );
        }
        else
        {
            return identifier;
        }
    }

    protected String getProfileNameByIdentifier( String key )
    {
        // Searches whichever removal list was built last, by init or by the last uninstall-profile
        // dialog. The first match wins, and an unknown key is returned unchanged.
        Optional<ProfileContainer> result = this.iosProfilesToRemove.stream().filter( prof -> key.equals( prof.getIdentifier() ) ).findFirst();

        if( result.isPresent() )
        {
            return result.get().getName();
        }

        return key;
    }

    protected boolean validateSelection()
    {
        // Only these four types have a selection to check; the rest always pass.
        switch( this.selectedTransitionType )
        {
            case install_profile:
                return this.validateSelectionInstallProfile();

            case uninstall_profile:
                return this.validateSelectionUninstallProfile();

            case install_app:
                return this.validateSelectionInstallApp();

            case uninstall_app:
                return this.validateSelectionUninstallApp();

            default:
                return true;
        }
    }

    protected boolean validateSelectionUninstallApp()
    {
        // In mode "1" the list choice is not needed, so this check passes without looking at the
        // typed identifier.
        if( "0".equals( this.selectionType ) && null == this.selectedIOSAppToRemove )
        {
            Utilities.addGlobalMessageToContext( "app_not_given", FacesMessage.SEVERITY_ERROR );
            return false;
        }
        return true;
    }

    protected boolean validateSelectionInstallApp()
    {
        if( null == this.selectedIOSAppToInstall )
        {
            Utilities.addGlobalMessageToContext( "app_not_given", FacesMessage.SEVERITY_ERROR );
            return false;
        }
        return true;
    }

    protected boolean validateSelectionUninstallProfile()
    {
        if( "0".equals( this.selectionType ) && null == this.selectedIosProfileToRemove )
        {
            Utilities.addGlobalMessageToContext( "profile_not_given", FacesMessage.SEVERITY_ERROR );
            return false;
        }
        return true;
    }

    protected boolean validateSelectionInstallProfile()
    {
        if( null == this.selectedIosProfileToInstall )
        {
            Utilities.addGlobalMessageToContext( "profile_not_given", FacesMessage.SEVERITY_ERROR );
            return false;
        }

        return true;
    }

    /**
     * Install tasks are matched by their managed object id, uninstall tasks by their stored
     * profileIdentifier property.
     */
    protected void setSelectedIosProfileFromTask()
    {
        LOGGER_SUB.info( "setSelectedIosProfileFromTask()" );

        Long managedObjectId = null;
        if( this.tmpTask.getManagedObject() != null )
        {
            managedObjectId = this.tmpTask.getManagedObject().getManagedObjectId();
        }

        String identifier = this.tmpTask.getPropertyValue( "profileIdentifier" );

        switch( this.selectedTransitionType )
        {
            case install_profile:
                this.selectedIosProfileFromTaskInstallProfile( managedObjectId );
                break;

            case uninstall_profile:
                this.selectedIosProfileFromTaskUninstallProfile( identifier );
                break;

            default:
                break;
        }
    }

    protected void selectedIosProfileFromTaskUninstallProfile( String identifier )
    {
        if( null != identifier )
        {
            // A match puts the dialog in list mode. Otherwise it switches to mode "1" with the
            // stored identifier in the text field, so a typed identifier from an earlier edit
            // reappears.
            Optional<ProfileContainer> result = this.iosProfilesToRemove.stream().filter( prof -> prof.getIdentifier().equals( identifier ) ).findFirst();

            if( result.isPresent() )
            {
                this.selectedIosProfileToRemove = result.get();
                this.selectionType = "0";
            }
            else
            {
                this.selectedIosProfileToRemove = null;
                this.selectionType = "1";
                this.tmpCustomIdentifier = identifier;
            }
        }
        else
        {
            // With no stored identifier, the selection and mode set by the show method stay as
            // they are.
            LOGGER_SUB.error( "identifier for ios remove profile task is null, task bundle task id: " + this.tmpTask.getTaskBundleTaskId() );
        }
    }

    protected void selectedIosProfileFromTaskInstallProfile( Long managedObjectId )
    {
        // If the task's profile is not in the offered list, for example after the container-only
        // filter, or if the id is null, nothing matches and the previous selection is kept.
        Optional<IosProfile> result = this.iosProfilesToInstall.stream().filter( prof -> prof.getManagedObjectId().equals( managedObjectId ) ).findFirst();

        if( result.isPresent() )
        {
            this.selectedIosProfileToInstall = result.get();
        }
    }

    protected void setSelectedIosAppFromTask()
    {
        LOGGER_SUB.info( "setSelectedIosAppFromTask()" );

        // Same lookup scheme as setSelectedIosProfileFromTask, using the appIdentifier property.
        Long managedObjectId = null;
        if( this.tmpTask.getManagedObject() != null )
        {
            managedObjectId = this.tmpTask.getManagedObject().getManagedObjectId();
        }

        String identifier = this.tmpTask.getPropertyValue( "appIdentifier" );

        switch( this.selectedTransitionType )
        {
            case install_app:
                this.selectedIosAppFromTaskInstallApp( managedObjectId );
                break;

            case uninstall_app:
                this.selectedIosAppFromTaskUninstallApp( identifier );
                break;

            default:
                break;
        }
    }

    protected void selectedIosAppFromTaskUninstallApp( String identifier )
    {
        if( null != identifier )
        {
            // A stored identifier not found among the removable apps is shown as typed text in
            // mode "1".
            Optional<AppContainer> result = this.appsToRemove.stream().filter( app -> app.getIdentifier().equals( identifier ) ).findFirst();

            if( result.isPresent() )
            {
                this.selectedIOSAppToRemove = result.get();
                this.selectionType = "0";
            }
            else
            {
                this.selectedIOSAppToRemove = null;
                this.selectionType = "1";
                this.tmpCustomIdentifier = identifier;
            }
        }
        else
        {
            LOGGER_SUB.error( "identifier for ios remove app task is null, task bundle task id: " + this.tmpTask.getTaskBundleTaskId() );
        }
    }

    protected void selectedIosAppFromTaskInstallApp( Long managedObjectId )
    {
        // No match leaves selectedIOSAppToInstall unchanged.
        Optional<App> result = this.appsToInstall.stream().filter( app -> app.getManagedObjectId().equals( managedObjectId ) ).findFirst();

        if( result.isPresent() )
        {
            this.selectedIOSAppToInstall = result.get();
        }
    }

    protected boolean hasTaskProvisioningProfile( TransitionType transitionType )
    {
        // Taken from the request parameters, or for an existing task from the task itself.
        boolean taskHasProvisioningProfile = false;

        // The answer comes from the parameters of the current JSF request, so this only works
        // inside a request that carries them.
        Map<String, String> paramMap = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();

        boolean newTask = BooleanParser.isValueTrue( paramMap.get( "createNew" ) );
        // A true profile-type parameter marks provisioning for new and existing tasks alike.
        boolean isProvisioningProfile = BooleanParser.isValueTrue( paramMap.get( "smc_param_iosProfileType" ) );

        if( isProvisioningProfile )
        {
            taskHasProvisioningProfile = true;
        }
        else if( !newTask )
        {
            // NumberUtils.toInt yields 0 for a missing or unparsable value, so the task at
            // position 0 is read then. For example, createNew false, objectId "3" and an
            // install_profile task at 3 holding a provisioning profile give true.
            int index = NumberUtils.toInt( paramMap.get( "smc_param_objectId" ) );
            TaskBundleTask task = this.tmpTaskBundle.getTaskBundleTasks().get( index );

            if( TransitionType.install_profile.equals( transitionType ) )
            {
                // The cast relies on an install_profile task holding an IosProfile as its managed
                // object.
                IosProfile iosProfile = (IosProfile) task.getManagedObject();
                if( IosProfileType.provisioning.equals( iosProfile.getIosProfileType() ) )
                {
                    taskHasProvisioningProfile = true;
                }
            }
            else if( TransitionType.uninstall_profile.equals( transitionType ) &&
                    (null != task.getPropertyValue( "uninstallProvisioningProfile" )) )
            {
                // Only an uninstall task that has the stored flag is read; a new task without the
                // request parameter stays false.
                taskHasProvisioningProfile = BooleanParser.isValueTrue( task.getPropertyValue( "uninstallProvisioningProfile" ) );
            }
        }

        return taskHasProvisioningProfile;
    }

    protected void addReferencedAppleDepProfilesToAutomaticallyAssignedCustomerIdsList()
    {
        List<AppleDepProfile> depProfiles = this.taskBundleService.getListOfAppleDepProfileReferences( this.tmpTaskBundle );
        // Adds the customer id of each Apple DEP profile that references the bundle.
        depProfiles.forEach( set -> this.automaticallyAssignedCustomerIds.add( set.getCustomer().getCustomerId() ) );
    }

    @Override
    protected void loadAvailableCustomersForAssignment()
    {
        // Outside MTA account mode, neither the DEP customers nor the base list are loaded.
        if( !sessionInformation.isMtaWorkingInMtaAccount() ) return;

        // The DEP customers are added first, and then the base method runs.
        addReferencedAppleDepProfilesToAutomaticallyAssignedCustomerIdsList();

        super.loadAvailableCustomersForAssignment();
    }

    @Override
    public String onSaveTaskbundle()
    {
        // Store the continue-on-failure flag on every app installation task
        if( tmpTaskBundle.getTaskBundleTasks() != null )
        {
            // Both true and false are written as strings, so init can read the flag back with
            // BooleanParser on the next load. A null task list skips this step.
            for( TaskBundleTask task : tmpTaskBundle.getTaskBundleTasks() )
            {
                if( TransitionType.install_app.equals( task.getTransitionType() ) )
                {
                    task.setProperty( "continueTaskbundleOnFailure",
                            String.valueOf( continueOnAppFailure ),
                            sessionInformation.getLoggedInUserName() );
                }
            }
        }

        // The DEP customer ids are added again before the base save.
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            addReferencedAppleDepProfilesToAutomaticallyAssignedCustomerIdsList();
        }

        return super.onSaveTaskbundle();
    }

    // =====================================================================================

    @Override
    protected boolean checkTaskbundleConsistency()
    {
        // Without a Dalvavio Container enrollment, the task list is not constrained here and the
        // check always passes.
        boolean status = true;

        // If Dalvavio Container enrollment existing check new list of tasks if they are valid for it.
        if( this.isDalvavioContainerEnrollmentExisting() )
        {
            status = this.checkTaskbundleConsistencyForDalvavioContainerEnrollment();
        }

        return status;
    }

    @Override
    public boolean isDalvavioContainerPolicyAssignmentExisting()
    {
        // True as soon as any task matches the iOS container-policy predicate.
        return tmpTaskBundle.getTaskBundleTasks().stream().anyMatch( TransitionUtils.IS_DALVAVIO_CONTAINER_POLICY_ASSIGNMENT_IOS );
    }

    @Override
    protected boolean isTaskInvalidForDalvavioContainerEnrollment( TaskBundleTask task )
    {
        // A task is invalid if either its transition type or its iOS object matches one of the two
        // incompatibility predicates.
        return TransitionUtils.IS_DALVAVIO_CONTAINER_INCOMPATIBLE_TASK.test( task ) ||
                TransitionUtils.IS_DALVAVIO_CONTAINER_INCOMPATIBLE_OBJECT_IOS.test( task );
    }


    /**
     * Permits at most one Dalvavio Container configuration install per bundle. An iOS profile of any
     * other type returns true at once. A container configuration, or a managed object that is not
     * an iOS profile, returns false as soon as another task installs a container configuration.
     * Entries equal to the checked task are skipped, so re-confirming an edited task does not
     * clash with itself. Tasks without a managed object, or with another transition type, always
     * pass.
     */
    @Override
    boolean checkAssignmentUniquenessOfContainerPolicies( TaskBundleTask task )
    {
        ManagedObject taskObj = task.getManagedObject();
        // Only installation of a profile
        if( taskObj != null && TransitionType.install_profile.equals( task.getTransitionType() ) )
        {

            // ok if not dalvavio container configuration
            if( ManagedObjectType.iosProfile.equals( taskObj.getManagedObjectType() ) &&
                    !IosProfileType.dalvavioContainerConfiguration.equals( ((IosProfile) taskObj).getIosProfileType() ) )
                return true;

            for( TaskBundleTask t : this.tmpTaskBundle.getTaskBundleTasks() )
            {
                ManagedObject oldObj = t.getManagedObject();
                // The cast is reached only after the object type has been checked as an iOS
                // profile. For example, with task A already installing a container configuration,
                // confirming a new task B with another one returns false.
                if( oldObj != null &&
                        ManagedObjectType.iosProfile.equals( oldObj.getManagedObjectType() ) &&
                        IosProfileType.dalvavioContainerConfiguration.equals( ((IosProfile) oldObj).getIosProfileType() ) &&
                        !task.equals( t ) )
                    return false;
            }
        }

        return true;
    }

    // =========================================================================

    public List<IosProfile> getIosProfilesToInstall ()
    {
        return this.iosProfilesToInstall;
    }

    public void setIosProfilesToInstall ( List<IosProfile> iosProfilesToInstall )
    {
        this.iosProfilesToInstall = iosProfilesToInstall;
    }

    public List<ProfileContainer> getIosProfilesToRemove ()
    {
        return this.iosProfilesToRemove;
    }

    public void setIosProfilesToRemove ( List<ProfileContainer> iosProfilesToRemove )
    {
        this.iosProfilesToRemove = iosProfilesToRemove;
    }

    public IosProfile getSelectedIosProfileToInstall ()
    {
        return this.selectedIosProfileToInstall;
    }

    public void setSelectedIosProfileToInstall ( IosProfile selectedIosProfileToInstall )
    {
        this.selectedIosProfileToInstall = selectedIosProfileToInstall;
    }

    public ProfileContainer getSelectedIosProfileToRemove ()
    {
        return this.selectedIosProfileToRemove;
    }

    public void setSelectedIosProfileToRemove ( ProfileContainer selectedIosProfileToRemove )
    {
        this.selectedIosProfileToRemove = selectedIosProfileToRemove;
    }

    public App getSelectedIOSAppToInstall ()
    {
        return this.selectedIOSAppToInstall;
    }

    public void setSelectedIOSAppToInstall ( App selectedIosAppToInstall )
    {
        this.selectedIOSAppToInstall = selectedIosAppToInstall;
    }

    public AppContainer getSelectedIOSAppToRemove ()
    {
        return this.selectedIOSAppToRemove;
    }

    public void setSelectedIOSAppToRemove ( AppContainer selectedIosAppToRemove )
    {
        this.selectedIOSAppToRemove = selectedIosAppToRemove;
    }

    public boolean isUsedAsDEPTaskBundle ()
    {
        return this.usedAsDEPTaskBundle;
    }

    public void setUsedAsDEPTaskBundle ( boolean usedAsDEPTaskBundle )
    {
        this.usedAsDEPTaskBundle = usedAsDEPTaskBundle;
    }

    /**
     * The getter and setter names follow the bean property naming that the view binds to.
     */
    public boolean isIOSProvisioningProfile ()
    {
        return this.isIOSProvisioningProfile;
    }

    public void setIOSProvisioningProfile( boolean isIOSProvisioningProfile )
    {
        this.isIOSProvisioningProfile = isIOSProvisioningProfile;
    }

    /**
     * A change made in the view takes effect only when onSaveTaskbundle copies it onto the
     * install_app tasks.
     */
    public boolean isContinueOnAppFailure ()
    {
        return continueOnAppFailure;
    }

    public void setContinueOnAppFailure ( boolean continueOnAppFailure )
    {
        this.continueOnAppFailure = continueOnAppFailure;
    }
}
