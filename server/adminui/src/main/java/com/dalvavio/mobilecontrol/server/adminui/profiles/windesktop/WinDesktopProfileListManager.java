/*
 * Backs the Windows desktop profile list page as a view-scoped JSF bean. It loads the profiles
 * from WindowsDesktopProfileService when the view is built, checks the user's rights before each
 * action, and returns navigation outcomes, where an empty string keeps the current view. Deleting
 * takes two requests: onDeleteProfile loads the profile into tmpProfile and raises one of four
 * dialog flags, then onConfirmDeleteProfile deletes that same tmpProfile. After a successful
 * delete or duplicate, the list is reloaded from the service. Service exceptions that the methods
 * catch are logged and turned into global faces messages.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.windesktop;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfileService;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.Serializable;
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
 * Each action method uses the same pattern: it calls a check method with methodCallByUi false,
 * which rejects the request itself on denial, and only then calls the service.
 */
@ViewScoped
@Named("winDesktopProfileListManager")
public class WinDesktopProfileListManager implements Serializable
{
   private static final long serialVersionUID = -880839363733437839L;

   @Inject
   private Logger logger;

   // session
   @Inject
   private SessionParams params;

   @Inject
   private SessionInformation sessionInfo;

   // services
   @Inject
   private WindowsDesktopProfileService windowsDesktopProfileService;

   // profiles
   private List<WindowsDesktopProfile> profiles;

   /**
    * Bound by the view through its getter and setter; no method here reads or filters it, and
    * reloading profiles does not reset it.
    */
   private List<WindowsDesktopProfile> filteredprofiles;

   // dialogs
   private WindowsDesktopProfile tmpProfile;

   /**
    * Set only by onDeleteProfile when the profile has no assigned objects, no task bundles and no
    * SSP references; cleared by onConfirmDeleteProfile, onCancelDialogAction and
    * onConfirmNotDeletableDialog.
    */
   private boolean showDeleteDialog = false;

   /**
    * A call to onDeleteProfile that gets past the load and the rights check sets exactly one of
    * the three not-deletable flags or the confirm flag; only onConfirmNotDeletableDialog clears
    * the not-deletable ones.
    */
   private boolean showNotDeletableAssignedObjectsDialog = false;
   private boolean showNotDeletablePartOfTaskBundleDialog = false;

   /**
    * Set when the profile is still referenced by SSP customers; unlike the other not-deletable
    * flags it also has a public setter, so the view can change it directly.
    */
   private boolean showNotDeletablePartOfSspGroupSettingDialog = false;

   /**
    * Holds the customers returned by getListOfSSPCustomerReferences for the profile last chosen
    * for deletion; a non-empty list blocks the delete and is exposed to the view through the
    * getter.
    */
   private List<Customer> referenceCustomers;

   /**
    * Runs once after injection; if loading fails with either caught exception, profiles stays null
    * and a global error message is queued, so the page renders without data.
    */
   @PostConstruct
   public void init()
   {
      logger.debug("init()");
      try
      {
         // load profile list
         profiles = windowsDesktopProfileService.list();
      }
      catch (PersistenceOperationException e)
      {
         logger.error("could not load windows desktop profile list for " + sessionInfo.getUserName()
            + " - database error");
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      }
      catch (ConcurrentModificationException e)
      {
         logger.error("could not load windows desktop profile list for " + sessionInfo.getUserName()
            + " - concurrency issue");
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      }
   }

   /**
    * Drops the list reference when the view ends and passes the end of the view on to the
    * service's destroy.
    */
   @PreDestroy
   public void destroy()
   {
      logger.debug("destroy()");
      profiles = null;

      windowsDesktopProfileService.destroy();
   }

   public List<WindowsDesktopProfile> getProfiles()
   {
      return profiles;
   }

   public void setProfiles(List<WindowsDesktopProfile> profiles)
   {
      this.profiles = profiles;
   }

   /**
    * The show and create checks pass methodCallByUi on to hasUserSufficientRights, whereas the
    * edit, delete, duplicate and assign checks call rejectRequest themselves when a check fails
    * and methodCallByUi is false.
    */
   public boolean checkShowProfile(boolean methodCallByUi)
   {
      return SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_SHOW", methodCallByUi);
   }

   public boolean checkEditProfile(boolean methodCallByUi, WindowsDesktopProfile profile)
   {
      // Requires the update right and that the profile belongs to the session's customer; the &&
      // order means a null profile short-circuits before getCustomer is called. Example: right
      // granted, profile of customer 7, session customer 9 gives false.
      boolean status = SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_UPDATE") &&
         profile != null && profile.getCustomer().getCustomerId().equals(sessionInfo.getCustomerId());
      // Only a server-side action call (methodCallByUi false) turns a denial into rejectRequest;
      // UI callers just get false.
      if (!status && !methodCallByUi)
      {
         SecurityUtilities.rejectRequest();
      }
      return status;
   }

   public boolean checkCreateProfile(boolean methodCallByUi)
   {
      return SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_CREATE", methodCallByUi);
   }

   /**
    * Copies the request parameters into the session params first, since the mode flags read below
    * come from the current request.
    */
   public String onEditProfile(WindowsDesktopProfile profile)
   {
      logger.debug("onEditProfile()");
      // retrieve parameters from the request
      params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

      // The edit rights are checked against the passed profile, and a denial returns an empty
      // outcome so the list page stays; a request without the edit-mode flag is rejected.
      if (params.getParamAsBoolean("smc_param_editMode"))
      {
         if (!checkEditProfile(false, profile))
         {
            return "";
         }
      }
      else
      {
         SecurityUtilities.rejectRequest();
      }

      return "/content/profiles/windesktop/showProfileContainer.xhtml?faces-redirect=true";
   }

   /**
    * Selects the right to check from the request flags: createNew needs the create right, a
    * request carrying editMode is rejected here (editing is handled by onEditProfile), and
    * anything else needs the show right.
    */
   public String onShowProfile()
   {
      logger.debug("onShowProfile()");
      // retrieve parameters from the request
      params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

      // check the rights for the requested mode before navigating to the view
      if (params.getParamAsBoolean("smc_param_createNew"))
      {
         if (!checkCreateProfile(false))
         {
            return "";
         }
      }
      else if (params.getParamAsBoolean("smc_param_editMode"))
      {
         SecurityUtilities.rejectRequest();
      }
      else
      {
         // Reached only when createNew and editMode are both false, so the first two conditions
         // always hold and the outcome depends on checkShowProfile alone.
         if (!params.getParamAsBoolean("smc_param_createNew")
            && !params.getParamAsBoolean("smc_param_editMode")
            && !checkShowProfile(false))
         {
            return "";
         }
      }

      return "/content/profiles/windesktop/showProfileContainer.xhtml?faces-redirect=true";
   }

   /**
    * Same rule as checkEditProfile but with the delete right: the profile must be non-null and
    * belong to the session's customer.
    */
   public boolean checkDeleteProfile(boolean methodCallByUi, WindowsDesktopProfile profile)
   {
      boolean status = SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_DELETE") &&
         profile != null && profile.getCustomer().getCustomerId().equals(sessionInfo.getCustomerId());
      if (!status && !methodCallByUi)
      {
         SecurityUtilities.rejectRequest();
      }
      return status;
   }

   /**
    * delete a profile (first prompt a are you sure dialog to confirm)
    *
    * @param     id  the id of the profile that should be deleted
    * @return    the outcome (navigate) string
    */
   public String onDeleteProfile(Long id)
   {
      logger.debug("onDeleteProfile");
      // A missing id ends the action with no message and no dialog.
      if (id == null)
      {
         return "";
      }

      // load the profile
      try
      {
         // tmpProfile stays set after this call so that onConfirmDeleteProfile, in a later
         // request, deletes exactly this profile; the ownership test runs on the loaded object's
         // stored customer, not on anything sent with the request.
         tmpProfile = windowsDesktopProfileService.get(id);
         if (!checkDeleteProfile(false, tmpProfile))
         {
            return "";
         }
      }
      catch (ObjectNotFoundException e)
      {
         // set error message
         logger.error("could not load windows desktop profile with id " + id);
         Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
         return "";
      }
      catch (PersistenceOperationException | NonUniqueException e)
      {
         logger.error("could not load windows desktop profile with id " + id + " - database error");
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
         return "";
      }
      catch (ConcurrentModificationException e)
      {
         logger.error("could not load windows desktop profile with id " + id + " - concurrency issue");
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
         return "";
      }

      // Looked up only after the rights check; the result drives the third dialog choice below and
      // stays readable through getReferenceCustomers.
      referenceCustomers = windowsDesktopProfileService.getListOfSSPCustomerReferences(tmpProfile);

      // Chooses one dialog in fixed priority: assigned objects, then task bundles, then SSP
      // references, otherwise the confirm dialog. Example: a profile with two assigned objects and
      // one task bundle shows only the assigned-objects dialog. Null collections count as empty.
      if (tmpProfile.getAssignedObjects() != null && !tmpProfile.getAssignedObjects().isEmpty())
      {
         // this profile cannot be deleted because it has assigned objects
         showNotDeletableAssignedObjectsDialog = true;
      }
      else if (tmpProfile.getTaskBundles() != null && !tmpProfile.getTaskBundles().isEmpty())
      {
         // this profile cannot be deleted because it is part of a taskbundle
         showNotDeletablePartOfTaskBundleDialog = true;
      }
      else
      if (!referenceCustomers.isEmpty())
      {
         // this profile cannot be deleted because it is part of a ssp group setting
         showNotDeletablePartOfSspGroupSettingDialog = true;
      }
      else
      {
         // show the 'are you sure?' delete dialog
         showDeleteDialog = true;
      }
      // The outcome is always empty, so the same view re-renders with the flag set and the chosen
      // dialog opens.
      return "";
   }


   /**
    * Closes whichever dialog onDeleteProfile opened by clearing all four flags; tmpProfile and
    * referenceCustomers are left unchanged.
    */
   public String onConfirmNotDeletableDialog()
   {
      logger.debug("onConfirmNotDeletableDialog()");
      showDeleteDialog = false;
      showNotDeletableAssignedObjectsDialog = false;
      showNotDeletablePartOfTaskBundleDialog = false;
      showNotDeletablePartOfSspGroupSettingDialog = false;
      return "";
   }

   /**
    * Hiding the dialog comes first so it is closed on every return path, including a denied check
    * or a failed delete.
    */
   public String onConfirmDeleteProfile()
   {
      logger.debug("onConfirmDeleteProfile()");

      // hide the 'are you sure?' delete dialog
      showDeleteDialog = false;

      // Rights are checked again on the stored tmpProfile, since it was chosen in an earlier
      // request and the public setter can replace it; a null tmpProfile fails this check.
      if (!checkDeleteProfile(false, tmpProfile))
      {
         return "";
      }

      // delete the selected profile from the DB
      if (tmpProfile != null)
      {
         // The service can still raise assigned-objects or task-bundle exceptions, each caught
         // below; on any failure tmpProfile is kept and an empty outcome keeps the page open with
         // an error message.
         try
         {
            windowsDesktopProfileService.delete(tmpProfile);
         }
         catch (ConcurrentModificationException e)
         {
            logger.error("could not delete windows desktop profile with name " + tmpProfile.getName()
               + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
         }
         catch (PersistenceOperationException | NonUniqueException e)
         {
            logger.error("could not delete windows desktop profile with name " + tmpProfile.getName()
               + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
         }
         catch (ManagedObjectHasAssignedObjectsException e)
         {
            logger.error("could not delete app with id " + tmpProfile.getName() + " - it has assigned objects");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
         }
         catch (ManagedObjectPartOfTaskBundleException e)
         {
            logger.error("could not delete profile with id " + tmpProfile.getName() + " - it is part of taskbundle");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
         }
      }
      // Cleared only after a successful delete, so a repeated confirm then fails the rights check
      // on null instead of deleting again.
      tmpProfile = null;

      // loading the profiles again
      try
      {
         // load profile list
         profiles = windowsDesktopProfileService.list();
      }
      catch (PersistenceOperationException e)
      {
         logger.error("could not load windows desktop profile list for " + sessionInfo.getUserName()
            + " - database error");
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      }
      catch (ConcurrentModificationException e)
      {
         logger.error("could not load windows desktop profile list for " + sessionInfo.getUserName()
            + " - concurrency issue");
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      }
      // Reached only after a successful delete, so the info message is queued even when the reload
      // above failed; the redirect then opens the list page.
      Utilities.addGlobalMessageToContext("general_object_deleted",
         "general_object_deleted",
         FacesMessage.SEVERITY_INFO);

      // navigate to the profile list
      return "/content/profiles/windesktop/listProfiles.xhtml?faces-redirect=true";
   }

   /**
    * Checks only the create right; ownership of the source profile is tested in onDuplicateProfile
    * once the profile is loaded.
    */
   public boolean checkDuplicateProfile(boolean methodCallByUi)
   {
      boolean status = SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_CREATE");

      if (!status && !methodCallByUi)
      {
         SecurityUtilities.rejectRequest();
      }
      return status;
   }

   public String onDuplicateProfile(Long id)
   {
      logger.debug("onDuplicateProfile()");

      // The rights check runs before the load, so a user without the create right causes no
      // database read.
      if (!checkDuplicateProfile(false))
      {
         return "";
      }

      try
      {
         tmpProfile = windowsDesktopProfileService.get(id);
         // A profile that is missing, has no customer or belongs to another customer is rejected;
         // the null check on getCustomer comes first so getCustomerId is never called on null.
         if (tmpProfile == null || tmpProfile.getCustomer() == null
            || !tmpProfile.getCustomer().getCustomerId().equals(sessionInfo.getCustomerId()))
         {
            SecurityUtilities.rejectRequest();
            return "";
         }

         // The name of the copy, as returned by the service, fills the placeholder of the
         // profile_duplicated message.
         WindowsDesktopProfile copied = windowsDesktopProfileService.duplicate(tmpProfile);

         // display an info message that the profile has been duplicated successfully
         Utilities.addGlobalMessageToContext("profile_duplicated", "profile_duplicated",
            new String[] { copied.getName() }, FacesMessage.SEVERITY_INFO);
      }
      catch (NonUniqueException e)
      {
         // Raised when the copy clashes on uniqueness; it gets a dedicated name/version message
         // rather than the generic error, and the list is not reloaded.
         logger.error("could not duplicate " + tmpProfile + ": " + e.getMessage());
         Utilities.addGlobalMessageToContext("config_windowsphone_profile_name_version_alreadyExists",
            "config_windowsphone_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
         return "";
      }
      catch (Exception e)
      {
         // Any other failure from get or duplicate ends with the generic error and leaves the list
         // as it was.
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
         logger.error("could not duplicate " + tmpProfile + ": " + e.getMessage());
         return "";
      }

      // loading the profiles again
      try
      {
         // load profile list
         profiles = windowsDesktopProfileService.list();
      }
      catch (PersistenceOperationException e)
      {
         logger.error("could not load windows desktop profile list for " + sessionInfo.getUserName()
            + " - database error");
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      }
      catch (ConcurrentModificationException e)
      {
         logger.error("could not load windows desktop profile list for " + sessionInfo.getUserName()
            + " - concurrency issue");
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      }
      // Stays on the list page without a redirect; the reloaded profiles include the new copy.
      return "";
   }

   public boolean checkAssignProfile(boolean methodCallByUi)
   {
      // Both conditions must hold: the transfer right, and isMtaWorkingInMtaAccount being false
      // for the session.
      boolean status = SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_TRANSFER") &&
         !sessionInfo.isMtaWorkingInMtaAccount();

      if (!status && !methodCallByUi)
      {
         SecurityUtilities.rejectRequest();
      }
      return status;
   }

   public String onAssignProfile()
   {
      logger.debug("onAssignProfile()");
      if (!checkAssignProfile(false))
      {
         return "";
      }
      // The transfer page is a separate view, so the platform goes through the session info rather
      // than this view-scoped bean.
      sessionInfo.setProfileType(OsPlatform.windowsdesktop);
      return "/content/profiles/windesktop/transferProfile.xhtml?faces-redirect=true";
   }

   // action methods of the dialog

   public void onCancelDialogAction()
   {
      // Only the confirm dialog is closed; the not-deletable flags are cleared by
      // onConfirmNotDeletableDialog instead.
      showDeleteDialog = false;
   }

   // getter and setter

   public List<WindowsDesktopProfile> getFilteredprofiles()
   {
      return filteredprofiles;
   }

   public void setFilteredprofiles(List<WindowsDesktopProfile> filteredprofiles)
   {
      this.filteredprofiles = filteredprofiles;
   }

   /**
    * tmpProfile holds the profile last loaded by onDeleteProfile or onDuplicateProfile; after
    * duplicating, it still refers to the source profile, not the copy.
    */
   public WindowsDesktopProfile getTmpProfile()
   {
      return tmpProfile;
   }

   public void setTmpProfile(WindowsDesktopProfile tmpProfile)
   {
      this.tmpProfile = tmpProfile;
   }

   public boolean isShowDeleteDialog()
   {
      return showDeleteDialog;
   }

   public boolean isShowNotDeletableAssignedObjectsDialog()
   {
      return showNotDeletableAssignedObjectsDialog;
   }

   public boolean isShowNotDeletablePartOfTaskBundleDialog()
   {
      return showNotDeletablePartOfTaskBundleDialog;
   }

   public boolean isShowNotDeletablePartOfSspGroupSettingDialog()
   {
      return showNotDeletablePartOfSspGroupSettingDialog;
   }

   public void setShowNotDeletablePartOfSspGroupSettingDialog(boolean showNotDeletablePartOfSsp)
   {
      this.showNotDeletablePartOfSspGroupSettingDialog = showNotDeletablePartOfSsp;
   }

   public List<Customer> getReferenceCustomers()
   {
      return referenceCustomers;
   }

   public void setReferenceCustomers(List<Customer> referenceCustomers)
   {
      this.referenceCustomers = referenceCustomers;
   }
}
