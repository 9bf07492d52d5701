/*
 * View-scoped JSF backing bean for the iOS profile list page: it loads the profile list from
 * IosProfileService when created and answers list actions with navigation strings, where "" keeps
 * the current view. Every action first calls a check method, which always returns whether the user
 * may act and, when called from code with methodCallByUi false, also calls
 * SecurityUtilities.rejectRequest on refusal. Deletion takes two requests sharing bean state:
 * onDeleteProfile loads the profile into tmpProfile, gathers blockers and devices, and sets dialog
 * flags. onConfirmDeleteProfile or onCancelDialogAction then consumes that state. After a delete
 * or duplicate, the list is reloaded.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.ios;

import com.dalvavio.mobilecontrol.server.adminui.converters.IosProfileTypeToString;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.core.profileuninstall.ProfileUninstallWizard;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * A managed bean that reflects a ios profile list.
 * 
 */

@Named ("iosProfileListManager")
@ViewScoped
public class IosProfileListManager implements Serializable {
  // View-scoped beans are kept between requests of one view, so the bean and its state must be
  // Serializable.
  private static final long                              serialVersionUID                            = 2298429422375052921L;

  /*******************************************************************************
   * fields
   ******************************************************************************/

  @Inject
  private Logger                                         logger;
  @Inject
  private SessionParams                                  params;
  @Inject
  private SessionInformation                             sessionInfo;
  @Inject
  private IosProfileService                              iosProfileService;
  @Inject
  private ProfileUninstallWizard                         profileUninstallWizard;

  // Rows shown in the list; stays null if loading in init fails and is set to null in destroy.
  private List<IosProfile>                               profiles;
  // Only read and written through its accessors; no method here fills it.
  private List<IosProfile>                               filteredprofiles;
  // Profile carried from onDeleteProfile to onConfirmDeleteProfile, which clears it;
  // onDuplicateProfile also sets it to the source profile and leaves it set.
  private IosProfile                                     tmpProfile;
  // Written by generateNavigationString from the request parameter and read there.
  private IosProfileType                                 iosProfileType;
  // Opens the delete confirmation; set only after both blocker checks in onDeleteProfile pass.
  private boolean                                        showDeleteDialog                            = false;
  // Set when the profile to delete still has assigned objects; cleared by
  // onConfirmNotDeletableDialog.
  private boolean                                        showNotDeletableAssignedObjectsDialog       = false;
  // Set when the profile to delete belongs to a task bundle; cleared by
  // onConfirmNotDeletableDialog.
  private boolean                                        showNotDeletablePartOfTaskBundleDialog      = false;
  // True only when at least one device was found for the profile; reset on confirm and cancel.
  private boolean                                        showAutomaticProfileUpdateDialog;
  // Device ids found for the profile in onDeleteProfile, later passed to the uninstall wizard if
  // tasks are requested.
  private List<Long>                                     devicesForProfileRemoval;
  // Set to false at the start of each delete in onDeleteProfile; only setCreateRemoveTasks can
  // make it true before confirmation.
  private boolean                                        createRemoveTasks;
  // Installed-profile record looked up for tmpProfile, passed to the uninstall wizard together
  // with the device ids.
  private InstalledProfile                               tmpsInstalledProfile;

  // Failures are logged with the user name and shown as a global error message; no exception
  // escapes, and profiles stays null.
  @PostConstruct
  public void init() {
    logger.debug("init()");
    try {
      profiles = iosProfileService.list();
    }
    catch (PersistenceOperationException e) {
      logger.error("could not load ios profiles for " + sessionInfo.getUserName() + " - database error");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
    }
    catch (ConcurrentModificationException e) {
      logger.error("could not load ios profiles for " + sessionInfo.getUserName() + " - concurrency issue");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
    }
  }

  // Drops the list and lets the service release its own resources when the view ends.
  @PreDestroy
  public void destroy() {
    logger.debug("destroy()");
    profiles = null;
    iosProfileService.destroy();
  }

  // For example, a user holding IPHONE_PROFILE_TRANSFER while an MTA works in the MTA account gets
  // false; with methodCallByUi false the request is also rejected.
  public boolean checkTransferProfile(boolean methodCallByUi) {
    boolean status = SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_TRANSFER") && !sessionInfo.isMtaWorkingInMtaAccount();

    if (!status && !methodCallByUi) {
      SecurityUtilities.rejectRequest();
    }
    return status;
  }

  // Same pattern as the transfer check, with an extra requirement that the current customer holds
  // an advanced license.
  public boolean checkAssignProfile(boolean methodCallByUi) {
    boolean status = SecurityUtilities.hasUserSufficientRights("IPHONE_POLICY_ASSIGNMENT") &&
                     sessionInfo.getCurrentCustomer().getAdvancedLicense() &&
                     !sessionInfo.isMtaWorkingInMtaAccount();

    if (!status && !methodCallByUi) {
      SecurityUtilities.rejectRequest();
    }
    return status;
  }

  // Repeats the check with methodCallByUi false so a request that bypassed the UI is rejected; ios
  // is stored as the session's profile type before the redirect.
  public String onTransferProfile () {
    logger.debug("onTransferProfile()");
    if (!checkTransferProfile(false)) return "";
    sessionInfo.setProfileType(OsPlatform.ios);
    return "/content/profiles/ios/transferProfile.xhtml?faces-redirect=true";
  }

  // Refusal handling is left to the SecurityUtilities overload that takes the flag.
  public boolean checkShowProfile(boolean methodCallByUi) {
    return SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_SHOW", methodCallByUi);
  }
  
  // The null test comes before getCustomer, so a null profile yields false instead of a
  // NullPointerException; the profile must belong to the session's customer.
  public boolean checkEditProfile(boolean methodCallByUi, IosProfile profile) {
    boolean status = SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_UPDATE") &&
        profile != null && 
        profile.getCustomer().getCustomerId().equals(sessionInfo.getCustomerId());
    
    if (!status && !methodCallByUi) {
      SecurityUtilities.rejectRequest();
    }
    return status;
  }

  public boolean checkCreateProfile(boolean methodCallByUi) {
    return SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_CREATE", methodCallByUi);
  }
  
  // Request parameters are copied into params first because both the editMode flag and the profile
  // type used for navigation are read from there. Without editMode the request is rejected.
  public String onEditProfile (IosProfile profile) {
    logger.debug("onEditProfile()");
    params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
    if ( params.getParamAsBoolean("smc_param_editMode")){
      if (!checkEditProfile(false, profile)) return "";
    } else {
      SecurityUtilities.rejectRequest();
    }
    
    return generateNavigationString();
  }
  
  // The branches are tested in order: createNew needs the create right, editMode without createNew
  // is rejected, and with neither flag the show right is needed. For example, createNew and
  // editMode both true take only the first branch.
  public String onShowProfile () {
    logger.debug("onShowProfile()");
    params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
    if ( params.getParamAsBoolean("smc_param_createNew")){
      if (!checkCreateProfile(false)) {
        return "";
      }
    } else if (params.getParamAsBoolean("smc_param_editMode")){
      SecurityUtilities.rejectRequest();
    } else if ((!params.getParamAsBoolean("smc_param_createNew")) && (!params.getParamAsBoolean("smc_param_editMode"))) {
      if (!checkShowProfile(false)) {
        return "";
      }
    }
    return generateNavigationString();
  }
  
  // Enum.valueOf throws IllegalArgumentException for a name that is not a constant and
  // NullPointerException for a missing parameter. Example: "provisioning" leads to
  // showImportProfile.xhtml, the same page as importedConfiguration.
  private String generateNavigationString() {
    iosProfileType = IosProfileType.valueOf(params.getAsStringParam("smc_param_iosProfileType"));
    switch (iosProfileType) {
    case configuration:
      return "/content/profiles/ios/showProfileContainer.xhtml?faces-redirect=true";
    case importedConfiguration:
      return "/content/profiles/ios/showImportProfile.xhtml?faces-redirect=true";
    case provisioning:
      return "/content/profiles/ios/showImportProfile.xhtml?faces-redirect=true";
    case dalvavioContainerConfiguration:
    	return "/content/profiles/ios/sophoscontainer/showDalvavioContainerProfileContainer.xhtml?faces-redirect=true";
    default:
      // Reached only for enum constants not listed above; the method then returns "" and the view
      // stays.
      logger.warn("found unknown ios profile type \"" + iosProfileType + "\"");
    }
    return "";
  }

  // Same conditions as checkEditProfile but with the delete right.
  public boolean checkDeleteProfile(boolean methodCallByUi, IosProfile profile) {
    boolean status = SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_DELETE") &&
                     profile != null && 
                     profile.getCustomer().getCustomerId().equals(sessionInfo.getCustomerId());

    if (!status && !methodCallByUi) {
      SecurityUtilities.rejectRequest();
    }
    return status;
  }

  // First delete phase: it always returns "" so the same view re-renders with whichever dialog
  // flag was set.
  public String onDeleteProfile (Long id){
    logger.debug("onDeleteProfile");
    
    if (id == null) return "";

    try {
      try {
        // The permission check needs the loaded profile's customer, so the load comes first.
        tmpProfile = iosProfileService.get(id);

        if (!checkDeleteProfile(false, tmpProfile)) return "";
      }
      catch (PersistenceOperationException | NonUniqueException e) {
        logger.error("could not load ios profile with id " + id + " - database error");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        return "";
      }
      catch (ConcurrentModificationException e) {
        logger.error("could not load ios profile with id " + id + " - concurrency issue");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        return "";
      }

      // Assigned objects are checked before task bundles, so a profile with both shows only the
      // assigned-objects dialog.
      if (tmpProfile.getAssignedObjects() != null && !tmpProfile.getAssignedObjects().isEmpty()) {
        showNotDeletableAssignedObjectsDialog = true;
        return "";
      }

      if (tmpProfile.getTaskBundles() != null && !tmpProfile.getTaskBundles().isEmpty()) {
        showNotDeletablePartOfTaskBundleDialog = true;
        return "";
      }

      // Device lookup and the task option are prepared only when the session is not an MTA working
      // in the MTA account.
      if (!sessionInfo.isMtaWorkingInMtaAccount()) {
        devicesForProfileRemoval = iosProfileService.getListOfIDevicesForManagedObject(tmpProfile);
        tmpsInstalledProfile = iosProfileService.getInstalledProfileByIdentifier(tmpProfile);
        // Each delete starts with task creation off until the dialog sets it through
        // setCreateRemoveTasks.
        createRemoveTasks = false;
        
        if (devicesForProfileRemoval != null && !devicesForProfileRemoval.isEmpty()) {
          showAutomaticProfileUpdateDialog = true;
        }
      }
      showDeleteDialog = true;
    }
    catch (ObjectNotFoundException e) {
      logger.error("could not find ios profile with id " + id, e);
      Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item",
                                          FacesMessage.SEVERITY_ERROR);
    }

    return "";
  }
  
  // Closes every delete-related dialog, including the confirmation, whichever one is open.
  public String onConfirmNotDeletableDialog () {
    logger.debug("onConfirmNotDeletableDialog()");
    showDeleteDialog = false;
    showNotDeletableAssignedObjectsDialog = false;
    showNotDeletablePartOfTaskBundleDialog = false;
    return "";
  }
  
  // Second delete phase, running in a later request on the state left by onDeleteProfile.
  public String onConfirmDeleteProfile () {
    logger.debug("onConfirmDeleteProfile()");
    
    // Dialogs are closed first, so they stay closed even when the permission check or the delete
    // fails.
    showDeleteDialog = false;
    showAutomaticProfileUpdateDialog = false;
    
    // Ownership and rights are checked again, since tmpProfile may have been set by another action
    // such as setTmpProfile.
    if (!checkDeleteProfile(false, tmpProfile)) return "";
    
    if (tmpProfile != null) {
      try {
        iosProfileService.delete(tmpProfile);
      }
      catch (ConcurrentModificationException e) {
        logger.error("could not delete ios profile with id " + tmpProfile.getIosProfileIdentifier() + " - concurrency issue");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        return "";
      }
      catch (PersistenceOperationException | NonUniqueException e) {
        logger.error("could not delete ios profile with id " + tmpProfile.getIosProfileIdentifier() + " - database error");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        return "";
      } catch (ManagedObjectHasAssignedObjectsException e) {
        logger.error("could not delete app with id " + tmpProfile.getName() + " - it has assigned objects");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        return "";
      } catch (ManagedObjectPartOfTaskBundleException e) {
        logger.error("could not delete profile with id " + tmpProfile.getName() + " - it is part of taskbundle");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        return "";
      }
      
      // Uninstall tasks are created only after the delete succeeded, using the device ids and
      // installed profile captured in phase one and the current time.
      if (createRemoveTasks) {
                profileUninstallWizard.uninstallProfileForDevices(devicesForProfileRemoval, tmpsInstalledProfile, new Date(), 
                                                        sessionInfo.getCustomerId(), sessionInfo.getUserName(),
                                                        sessionInfo.getTransitionCreator());
        Utilities.addGlobalMessageToContext("general_tasks_created", "general_task_created", FacesMessage.SEVERITY_INFO);
      }
    }

    // Cleared so a second confirmation cannot act on the already deleted profile.
    tmpProfile = null;

    // Reload failures only add an error message; the deletion message below is still added and the
    // redirect still happens.
    try {
      profiles = iosProfileService.list();
    }
    catch (PersistenceOperationException e) {
      logger.error("could not load ios profiles for " + sessionInfo.getUserName() + " - database error");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
    }
    catch (ConcurrentModificationException e) {
      logger.error("could not load ios profiles for " + sessionInfo.getUserName() + " - concurrency issue");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
    }

    Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted", FacesMessage.SEVERITY_INFO);
    return "/content/profiles/ios/listProfiles.xhtml?faces-redirect=true";
  }
  
  // Duplicating requires only the create right, unlike edit and delete, which also require
  // ownership.
  public boolean checkDuplicateProfile(boolean methodCallByUi) {
    boolean status = SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_CREATE");

    if (!status && !methodCallByUi) {
      SecurityUtilities.rejectRequest();
    }
    return status;
  }

  // The source profile must exist and belong to the session's customer; otherwise the request is
  // rejected after the load.
  public String onDuplicateProfile(Long id) {
    logger.debug("onDuplicateProfile()");

    if (!checkDuplicateProfile(false)) return "";
    
    try {
      tmpProfile = iosProfileService.get(id);
      if (tmpProfile == null ||
          !tmpProfile.getCustomer().getCustomerId().equals(sessionInfo.getCustomerId())) {
        SecurityUtilities.rejectRequest();
        return "";
      }
      IosProfile copied = iosProfileService.duplicate(tmpProfile);
      Utilities.addGlobalMessageToContext("profile_duplicated", "profile_duplicated", new String[] { 
        copied.getName() }, FacesMessage.SEVERITY_INFO);
    }
    catch (NonUniqueException e) {
      logger.error("could not duplicate " + tmpProfile + ": " + e.getMessage());
      Utilities.addGlobalMessageToContext("config_ios_profile_name_version_alreadyExists", 
        "config_ios_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
      return ""; 
    } catch (Exception e) {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("could not duplicate " + tmpProfile + ": " + e.getMessage());
      return "";
    }
    
    // Reached only after a successful copy, so the new profile appears in the list; the method
    // returns "" to stay on the page.
    try {
      profiles = iosProfileService.list();
    } catch (PersistenceOperationException e) {
      logger.error("could not load ios profiles for " + sessionInfo.getUserName() + " - database error");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
    } catch (ConcurrentModificationException e) {
      logger.error("could not load ios profiles for " + sessionInfo.getUserName() + " - concurrency issue");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
    }
    
    return "";
  }

    // Same pattern as the transfer check, using the uninstall right.
    public boolean checkUninstallProfile(boolean methodCallByUi) {
    boolean status = SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_UNINSTALL") && !sessionInfo.isMtaWorkingInMtaAccount();
    if (!status && !methodCallByUi) {
      SecurityUtilities.rejectRequest();
    }
    return status;
  }

    // Like onTransferProfile, it stores ios as the session's profile type and redirects, here to
    // the uninstall page.
    public String onUninstallProfile () {
    logger.debug("onUninstallProfile()");
    if (!checkUninstallProfile(false)) return "";
    sessionInfo.setProfileType(OsPlatform.ios);
    return "/content/profiles/ios/uninstallProfile.xhtml?faces-redirect=true";
  }
  
  
  /**
   * method to cancel the delete dialog
   */
  public void onCancelDialogAction() {
    // tmpProfile, the device list and the not-deletable flags are left as they are; the next
    // onDeleteProfile overwrites the delete state.
    showDeleteDialog = false;
    showAutomaticProfileUpdateDialog = false;
  }

  // A new converter is created per call with null context and component, so the label depends only
  // on type.
  public String iosProfileTypeFilter(IosProfileType type) {
    IosProfileTypeToString converter = new IosProfileTypeToString();
    return converter.getAsString(null, null, type);
  }

  /*******************************************************************************
   * accessor methods
   ******************************************************************************/

  public SessionParams getParams() {
    return params;
  }

  public void setParams(SessionParams params) {
    this.params = params;
  }

  public SessionInformation getSessionInfo() {
    return sessionInfo;
  }

  public void setSessionInfo(SessionInformation sessionInfo) {
    this.sessionInfo = sessionInfo;
  }

  public List<IosProfile> getProfiles() {
    return profiles;
  }

  public void setProfiles(List<IosProfile> profiles) {
    this.profiles = profiles;
  }

  public List<IosProfile> getFilteredprofiles() {
    return filteredprofiles;
  }

  public void setFilteredprofiles(List<IosProfile> filteredprofiles) {
    this.filteredprofiles = filteredprofiles;
  }

  public boolean isShowDeleteDialog() {
    return showDeleteDialog;
  }

  public IosProfile getTmpProfile () {
    return tmpProfile;
  }

  public void setTmpProfile (IosProfile tmpProfile) {
    this.tmpProfile = tmpProfile;
  }
  
  public boolean isShowNotDeletableAssignedObjectsDialog () {
    return showNotDeletableAssignedObjectsDialog;
  }
  
  public boolean isShowNotDeletablePartOfTaskBundleDialog() {
    return showNotDeletablePartOfTaskBundleDialog;
  }
  
  public boolean isShowAutomaticProfileUpdateDialog() {
    return showAutomaticProfileUpdateDialog;
  }

  public boolean isCreateRemoveTasks() {
    return createRemoveTasks;
  }
  
  public List<Long> getDevicesForProfileRemoval() {
    return devicesForProfileRemoval;
  }

  // The only way createRemoveTasks becomes true between onDeleteProfile and
  // onConfirmDeleteProfile.
  public void setCreateRemoveTasks(boolean createRemoveTasks) {
    this.createRemoveTasks = createRemoveTasks;
  }

  public int getDevicesForProfileRemovalCount() {
    // Returns 0 when no device lookup ran, for example for an MTA working in the MTA account.
    if (devicesForProfileRemoval == null) return 0;
    return devicesForProfileRemoval.size();
  }
  
}
