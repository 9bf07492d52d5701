package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.DeviceServiceQualifier;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupServiceQualifier;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.inject.Inject;
import org.jboss.logging.Logger;

/**
 * View-scoped backing bean for showing and editing one device. It holds the device being edited, a
 * second copy (deviceOriginal) used to restore fields the user may not change, and flags for the
 * confirmation dialogs. It implements Serializable because JSF may store view-scoped beans with
 * the view state, so every field must be serializable as well.
 */
@ManagedBean(name="deviceModelManager")
@ViewScoped
public class DeviceModelManager implements Serializable {
   
   @Inject
   private Logger logger;
   
   @Inject @DeviceServiceQualifier
   private DeviceService deviceService;
   @Inject @DeviceGroupServiceQualifier
   private DeviceGroupService deviceGroupService;
   
   private Device device;
   private Device deviceOriginal;
   private boolean editMode;
   private boolean newDevice;
   private Long tmpDeviceGroupId;
   private Map<String,String> customDevicePropertyCache;
   
   private boolean showDeleteDialog = false;
   private boolean showDecommissionDialog = false;
   private boolean showDecommissionSmSecDialog = false;
   private boolean showDecommissionDalvavioContainerDialog = false;
   
   
   /**
    * Check if it is allowed to switch to edit mode 
    * @return
    */
   public boolean checkSwitchToEditMode(boolean methodCallByUi) {
      // Check permissions. The user then has to have the power to change the device data
      boolean status = !editMode && SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE");
      // Every check method follows the same pattern. Called from a page with methodCallByUi true,
      // it only reports whether a control may be shown. Called from an action with false, a failed
      // check also rejects the request.
      if (!status && !methodCallByUi) {
         //  The permissions are insufficient to switch to edit mode. The only way this
         // method has been called here is by spoofing. So this call gets rejected
         SecurityUtilities.rejectRequest();
      }
      return status;
   }
   

   /**
    * Switches the view to edit mode
    * 
    * @return
    */
   public String onSwitchToEditMode(){
      // This method does not set editMode itself. It redirects to the show page with edit=true,
      // and faces-redirect=true makes JSF send a client redirect instead of a forward.
      logger.debug("onSwitchToEditMode()");
       
      // Do all the permission checks
      if (!checkSwitchToEditMode(false)){
         return "";
      }
      
      RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
      rub.addParameter("id", String.valueOf(device.getDeviceId()));
      rub.addParameter("edit", "true");
      rub.addParameter("faces-redirect", "true");
      return rub.buildUrl();
      
   }
   
   /**
    * Cancels editing a device and leaves the edit page
    * 
    * @return
    */
   public String onCancel(){
      logger.debug("onCancel()");
      
      // The device is cleared before leaving, so nothing from the aborted edit stays on this bean.
      device = null;
      return "/content/devices/listDevices.xhtml?faces-redirect=true";
   }
   
   
   /**
    * Checks whether an attribute may be set or not. The permission depends on the fact
    * if a new device is created or an existing one should be updated. The permission name
    * that has to be given to the user must also be given.
    * 
    * @param methodCallByUi
    * @param right
    * @return
    */
   public boolean checkAttributeSetting(boolean methodCallByUi, String right) {
      boolean status = false;
      // For a new device in edit mode, every attribute may be set without the attribute's own
      // right. For an existing device, the named right is required. Outside edit mode, nothing may
      // be set.
      if (editMode && newDevice) {
         status = true;
      } else if (editMode && !newDevice) {
         if (SecurityUtilities.hasUserSufficientRights(right)) {
            status = true;
         }
      }
      if (!status && !methodCallByUi) {
         // The permissions are insufficient, the only way this method has been called 
         // is by spoofing. So this call gets rejected
         SecurityUtilities.rejectRequest();
      }
      return status;
   }
   
   
   /**
    * Checks whether the name of the device may be set or not
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkSetName(boolean methodCallByUi) {
      return checkAttributeSetting(methodCallByUi, "DEVICE_UPDATE_NAME");
   }
   
   /**
    * Checks whether the description of the device may be set or not
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkSetDescription(boolean methodCallByUi) {
      return checkAttributeSetting(methodCallByUi, "DEVICE_UPDATE_DESCRIPTION");
   }
   
   /**
    * Checks whether the phone number of the device may be set or not
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkSetPhonebumber(boolean methodCallByUi) {
      return checkAttributeSetting(methodCallByUi, "DEVICE_UPDATE_PHONE_NUMBER");
   }
   
   /**
    * Checks whether the email address of the device may be set or not
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkSetEmail(boolean methodCallByUi) {
      return checkAttributeSetting(methodCallByUi, "DEVICE_UPDATE_EMAIL_ADDRESS");
   }
   
   /**
    * Checks whether the device group of the device may be set or not
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkSetDeviceGroup(boolean methodCallByUi) {
      return checkAttributeSetting(methodCallByUi, "DEVICE_UPDATE_DEVICEGROUP");
   }
   
   /**
    * Checks whether the owner of the device may be set or not
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkSetOwner(boolean methodCallByUi) {
      return checkAttributeSetting(methodCallByUi, "DEVICE_UPDATE_OWNER");
   }
   

   /**
    * Check if we are allowed to save the old or the new device.
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkSave(boolean methodCallByUi) {
      boolean status = false;
      // Outside edit mode this stays false, so saving is only possible from the edit view.
      if (editMode && !newDevice) {
         if (!SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE")) {
            status = false;
         } else {
            status = true;
         }
      } else if (editMode && newDevice) {
         if (!SecurityUtilities.hasUserSufficientRights("DEVICE_CREATE")) {
            status = false;
         } else {
            status = true;
         }
      }
      if (!status && !methodCallByUi) {
         // The permissions are insufficient, the only way this method has been called 
         // is by spoofing. So this call gets rejected
         SecurityUtilities.rejectRequest();
      }
      return status;
   }
   
   /**
    * Saves the edited device
    * 
    * @return
    */
   public String onSave(){
      logger.debug("onSave()");

      // Do all the permission checks, although it should not be possible to hit this
      // method when not allowed. If it is, it is only by a sophisticated attack or
      // if the implementation is incorrect
      if (!checkSave(false)) {
         return "";
      }

      // Reset the fields where we are not allowed to access to, this is only
      // possible by spoofing
      if (!checkSetName(true)) {
         // Each field the user may not change is copied back from deviceOriginal. This must happen
         // before deviceService.save; otherwise posted values for those fields would be persisted.
         device.setName(deviceOriginal.getName());
      }
      if (!checkSetDescription(true)) {
         device.setDescription(deviceOriginal.getDescription());
      }
      if (!checkSetPhonebumber(true)) {
         device.setPhonenumber(deviceOriginal.getPhonenumber());
      }
      if (!checkSetEmail(true)) {
         device.setEmail(deviceOriginal.getEmail());
      }
      if (!checkSetDeviceGroup(true)) {
         device.setDeviceGroup(deviceOriginal.getDeviceGroup());
      }
      if (!checkSetOwner(true)) {
         device.setDeviceOwner(deviceOriginal.getDeviceOwner());
      }
      
      RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml"); 
   
      try {
         device.setDeviceGroup(deviceGroupService.get(tmpDeviceGroupId));
         
         List<String> entriesToRemove = new ArrayList<String>();
         // find all custom properties which have been removed by the user
         for( Map.Entry<String, DeviceProperty> propertyEntry : device.getDeviceProperties().entrySet() ) {
            // Only properties of type custom are deletion candidates; other property types are
            // kept even if they are absent from the cache. An empty cache removes every custom
            // property of the device. The cache must not be null.
            if( DevicePropertyType.custom.equals( propertyEntry.getValue().getType() ) ) {
               if( !customDevicePropertyCache.containsKey( propertyEntry.getKey() ) ) {
                  // mark property for deletion
                  // we must not delete the property directly because otherwise we get
                  // concurrent modification exceptions
                  entriesToRemove.add( propertyEntry.getKey() );
               }
            }
         }
         
         // create or update all custom properties
         for( Map.Entry<String, String> propertyEntry : customDevicePropertyCache.entrySet() ) {
            // The keys in entriesToRemove are never keys of the cache, so this loop cannot
            // recreate a property that the delayed delete then removes. The order of the two loops
            // therefore does not matter.
            device.setProperty(propertyEntry.getKey(), propertyEntry.getValue(), DevicePropertyType.custom);
         }
         
         // do the delayed delete of properties
         for( String keyToRemove : entriesToRemove ) {
            device.removeProperty(keyToRemove);
         }
         
         deviceService.save(device);
         
         Utilities.addGlobalMessageToContext("general_modifications_saved",
                  "general_modifications_saved", FacesMessage.SEVERITY_INFO);
                  
      } catch (ConcurrentModificationException cme) {
         
         // This is the service's ConcurrentModificationException, not the java.util one. Unlike
         // the other failures, it does not return. It falls through to the redirect below with
         // edit=true, so the page reloads in edit mode.
         logger.warn("could not save device \"" + device + "\"", cme);
         
         Utilities.addGlobalMessageToContext("could_not_save",
                  "could_not_save", FacesMessage.SEVERITY_ERROR);
                  
         rub.addParameter("edit", "true");
         
      }
      catch ( NonUniqueException nue) {
         
         // The error message takes the device's "serial number" property value as its single
         // argument.
         String[] tmp = { device.getPropertyValue( "serial number" ) };
         
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", tmp,
                  FacesMessage.SEVERITY_ERROR);
                  
         logger.info("could not save device", nue);
         
         // Returning "" gives no redirect, so the current view and the user's unsaved input are
         // kept.
         return "";
      } catch ( PersistenceOperationException poe ) {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                  FacesMessage.SEVERITY_ERROR);
                  
         logger.error("could not save " + device, poe);
         
         return "";
      } catch ( ObjectNotFoundException onfe ) {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                  FacesMessage.SEVERITY_ERROR);
                  
         logger.error("could not save " + device, onfe);
         
         return "";
      } catch ( OperationFailedException ofe) {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                  FacesMessage.SEVERITY_ERROR);
                  
         logger.error("could not save " + device, ofe);
         
         return "";
      } catch( NoMoreDevicesAllowedException e) {
         Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
                  "errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
         
         logger.error("could not save " + device, e);

         return "";
      }
      
      // This point is reached both on success and after a concurrent modification.
      rub.addParameter("id", String.valueOf(device.getDeviceId()));
      rub.addParameter("faces-redirect", "true");
      return rub.buildUrl();
   }
   
   /**
    * Checks if the user has the permission to duplicate a device
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkDuplicateDevice(boolean methodCallByUi) {
      // Duplicating is refused while editing, so a device with unsaved changes is never copied.
      boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_DUPLICATE")
      && !editMode;
      if (!status && !methodCallByUi) {
         // The user has not the permission to duplicate the device. 
         // So reject the request
         SecurityUtilities.rejectRequest();
      }
      return status;
   }
   
   /**
    * Duplicates the editing device and returns to the device list.
    * 
    * @return
    */
   public String onDuplicateDevice()
   {
      logger.debug("onDuplicateDevice()");
      
      // Do all the permission checks. Do they even show the button, this method
      // should only be called if the permissions are sufficient. 
      if (!checkDuplicateDevice(false)) {
         return "";
      }
      
      try
      {
         Device copied = deviceService.duplicate(device);
         // The success message names the copy, not the source device.
         Utilities.addGlobalMessageToContext("device_duplicated", "device_duplicated", new String[] { copied.getName() },
                  FacesMessage.SEVERITY_INFO);
                  
         return "/content/devices/listDevices.xhtml?faces-redirect=true";
      }
      catch (NonUniqueException nue)
      {
         String[] tmp = { device.getPropertyValue( "serial number" ) };
         
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", tmp,
                  FacesMessage.SEVERITY_ERROR);
                  
         logger.info("could not save device", nue);
         
         // Every failure returns to the show page of the source device, while success goes to the
         // device list.
         RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
         rub.addParameter("id", String.valueOf(device.getDeviceId()));
         rub.addParameter("faces-redirect", "true");
         
         return rub.buildUrl();
      } catch (NoMoreDevicesAllowedException e) {
         Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
                  "errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);

         logger.error("could not save " + device, e);

         RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
         rub.addParameter("id", String.valueOf(device.getDeviceId()));
         rub.addParameter("faces-redirect", "true");

         return rub.buildUrl();

      } catch (Exception e)
      {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                  FacesMessage.SEVERITY_ERROR);
         logger.error("could not save device", e);
         
         RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
         rub.addParameter("id", String.valueOf(device.getDeviceId()));
         rub.addParameter("faces-redirect", "true");
         
         return rub.buildUrl();
      }
   }
   
   /**
    * Checks if the user has the permission to delete the device
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkDeleteDevice(boolean methodCallByUi) {
      boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_DELETE")
      && device.getDeviceId() != null;
      if (!status && !methodCallByUi) {
         // The user has not the permission to delete the device. 
         // So reject the request
         SecurityUtilities.rejectRequest();
      }
      return status;
   }
   
   /**
    * Confirms deleting the device
    * 
    * @return
    */
   public String onConfirmDeleteDevice(){
      logger.debug("onConfirmDeleteDevice()");
      
      // The dialog flag is cleared before the permission check, so the dialog closes even when the
      // request is rejected.
      showDeleteDialog = false;
      
      // Do all the permission checks
      if (!checkDeleteDevice(false)) {
         return "";
      }
      
      try {
         deviceService.delete(device);
      }
      catch (ConcurrentModificationException cme) {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
         logger.error("the device is already deleted by another transaction", cme);
      }
      catch (PersistenceOperationException poe) {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
         logger.error("database error", poe);
      } catch (OperationFailedException e) {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
         logger.error(e);
      } catch (ObjectNotFoundException e) {
         Utilities.addGlobalMessageToContext("could_not_delete", "could_not_delete", FacesMessage.SEVERITY_ERROR);
         logger.error("Object could not be deleted. Most likely it has been modified or deleted in the meantime.", e);
      }
      
      // The user is sent to the device list whether or not the deletion succeeded. Any error is
      // reported only through the message added above.
      return "/content/devices/listDevices.xhtml?faces-redirect=true";
   }
   
   /**
    * Shows the delete dialog
    * 
    * @return
    */
   public String onDeleteDevice()
   {
      logger.debug("onDeleteDevice()");
      
      // Do all the permission checks. Do they even show the button, this method
      // should only be called if the permissions are sufficient. 
      if (!checkDeleteDevice(false)) {
         return "";
      }
      
      // This only opens the dialog. The deletion happens in onConfirmDeleteDevice, which checks
      // the permission again.
      showDeleteDialog = true;
      return "";
   }

   /**
    * Checks if the user has the permission to decommission the device
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkDecommissionDevice(boolean methodCallByUi) {
      boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_DECOMMISSION")
      && isDeviceManaged();
      if (!status && !methodCallByUi) {
         // The user has not the permission to decommission the device. 
         // So reject the request
         SecurityUtilities.rejectRequest();
      }
      return status;
   }

   
   /**
    * Shows the decommission dialog
    */
   public String onDecommissionDevice(){
      logger.debug("onDecommissionDevice()");
      
      // Do all the permission checks. Do they even show the button, this method
      // should only be called if the permissions are sufficient. 
      if (!checkDecommissionDevice(false)) {
         return "";
      } 
      
      showDecommissionDialog = true;
      
      return "";
   }
   
   /**
    * Confirms decommissioning the device and creates the decommission task
    * 
    * @return
    */
   public String onConfirmDecommissionDevice(){
      logger.debug("onConfirmDecommissionDevice()");
      
      // Do all the permission checks
      if (!checkDecommissionDevice(false)) {
         return "";
      }
      
      // Unlike onConfirmDeleteDevice, the dialog flag is cleared only after the check passes.
      showDecommissionDialog = false;
      
      try {
         // This creates a decommission task instead of decommissioning directly, so the redirect
         // below opens the task tab.
         deviceService.decommissionDeviceNow(device.getDeviceId());
         Utilities.addGlobalMessageToContext("general_task_created", "general_task_created",
                  FacesMessage.SEVERITY_INFO);
      } catch (PersistenceOperationException e) {
         Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
         logger.error("could not create decomission transisition for " + device, e);
         return "";
      }
      
      RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
      rub.addParameter("id", String.valueOf(device.getDeviceId()));
      rub.addParameter("faces-redirect", "true");
      rub.addParameter("tab", "task");
      return rub.buildUrl();
   }
   
   /**
    * Checks if the user has the permission to decommission SMSec on the device
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkDecommissionSMSec(boolean methodCallByUi) {
      
      // If we either have a config profile for SMSec or the app is enrolled, 
      // we allow to decommission it
      boolean enrolledOrPolicyAssigned = false;
      // An enrolled SMSec app is enough; the assigned objects are scanned only when no app is
      // enrolled.
      if (DeviceUtils.isSmsecAppEnrolled(device)) {
         enrolledOrPolicyAssigned = true;
      } else {
         for (AssignedObject ao : device.getAssignedObjects() ) {
            // An entry without an assigned object is matched by the "smsec config profile" key in
            // its active objects. An entry with an assigned object is matched by inspecting that
            // object. The first match ends the scan.
            if (ao.getAssigned() == null 
                     && ao.getActiveAssignedObjects() != null 
                     && ao.getActiveAssignedObjects().get("smsec config profile") != null) {
               enrolledOrPolicyAssigned = true;
               break;
            } else if (ao.getAssigned() != null 
                     && ManagedObjectUtils.containsSmsecConfiguration(ao.getAssigned())) {
               enrolledOrPolicyAssigned = true;
               break;
            }
         }
      }
      
      boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_DECOMMISSION_SMSEC")
      && enrolledOrPolicyAssigned;
      
      if (!status && !methodCallByUi) {
         // The user has not the permission to decommission SMSec. 
         // So reject the request
         SecurityUtilities.rejectRequest();
      }
      return status;
   }
   
   /**
    * Shows the SMSec decommission dialog
    */
   public String onDecommissionSMSec(){
      logger.debug("onDecommissionSMSec()");
      
      // Do all the permission checks. Do they even show the button, this method
      // should only be called if the permissions are sufficient. 
      if (!checkDecommissionSMSec(false)) {
         return "";
      } 
      
      showDecommissionSmSecDialog = true;
      
      return "";
   }
   
   /**
    * Confirms decommissioning SMSec. Without an enrolled app the SMSec data is reset
    * immediately, otherwise a decommission task is created.
    * 
    * @return
    */
   public String onConfirmDecommissionSMSec(){
      logger.debug("onConfirmDecommissionSMSec()");
      
      // Do all the permission checks
      if (!checkDecommissionSMSec(false)) {
         return "";
      }
      
      showDecommissionSmSecDialog = false;
      
      RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
      
      // Without an enrolled app there is nothing to send a task to, so the SMSec data is reset
      // locally and saved at once. With an enrolled app, a decommission task is created instead.
      if (!DeviceUtils.isSmsecAppEnrolled(device)) {
         try {
            DeviceUtils.resetSMSecDeviceData(device, null);
            deviceService.save(device);
            Utilities.addGlobalMessageToContext("inv_devices_smsec_decommissionedImmediately",
                     "inv_devices_smsec_decommissionedImmediately", FacesMessage.SEVERITY_INFO);
         } catch (ConcurrentModificationException cme) {
            logger.warn("could not save device \"" + device + "\"", cme);
            Utilities.addGlobalMessageToContext("could_not_save",
                     "could_not_save", FacesMessage.SEVERITY_ERROR);
         } catch ( NonUniqueException nue) {
            String[] tmp = { device.getPropertyValue( "serial number" ) };
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", tmp,
                     FacesMessage.SEVERITY_ERROR);
            logger.info("could not save device", nue);
            return "";
         } catch ( PersistenceOperationException poe ) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                     FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, poe);
            return "";
         } catch ( ObjectNotFoundException onfe ) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                     FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, onfe);
            return "";
         } catch ( OperationFailedException ofe) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                     FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, ofe);
            return "";
         } catch( NoMoreDevicesAllowedException e) {
            Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
                     "errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
            logger.error("could not save " + device, e);
            return "";
         }
      } else {
         try {
            deviceService.decommissionSMSecNow(device.getDeviceId());
            Utilities.addGlobalMessageToContext("general_task_created", "general_task_created",
                     FacesMessage.SEVERITY_INFO);
         } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not create decomission SMSec transisition for " + device, e);
            return "";
         }
      }
      
      // Both branches end on the task tab of the same device, even when the reset was applied
      // immediately.
      rub.addParameter("id", String.valueOf(device.getDeviceId()));
      rub.addParameter("faces-redirect", "true");
      rub.addParameter("tab", "task");
      return rub.buildUrl();
   }
   
   /**
    * Checks if the user has the permission to decommission the Dalvavio container
    * 
    * @param methodCallByUi
    * @return
    */
   public boolean checkDecommissionDalvavioContainer(boolean methodCallByUi) {
      
      // If we either have a config profile for sse or ssw or the app is enrolled, 
      // we allow to decommission it
      boolean enrolledOrPolicyAssigned = false;
      // Either an enrolled SSE app or an enrolled SSW app is enough; the assigned objects are
      // scanned only when neither is enrolled.
      if (DeviceUtils.isSseAppEnrolled(device)) {
         enrolledOrPolicyAssigned = true;
      } else if (DeviceUtils.isSswAppEnrolled(device)) {
         enrolledOrPolicyAssigned = true;
      } else {
         for (AssignedObject ao : device.getAssignedObjects() ) {
            // Each assigned object is tested for an SSE profile first and then for an SSW one,
            // using the same null and non-null split as in checkDecommissionSMSec. Any single
            // match allows the decommission.
            if (ao.getAssigned() == null 
                     && ao.getActiveAssignedObjects() != null 
                     && ao.getActiveAssignedObjects().get("sse config profile") != null) {
               enrolledOrPolicyAssigned = true;
               break;
            } else if (ao.getAssigned() != null 
                     && ManagedObjectUtils.containsDalvavioContainerSseConfig(ao.getAssigned())) {
               enrolledOrPolicyAssigned = true;
               break;
            } else if (ao.getAssigned() == null 
                     && ao.getActiveAssignedObjects() != null 
                     && ao.getActiveAssignedObjects().get("ssw config profile") != null) {
               enrolledOrPolicyAssigned = true;
               break;
            } else if (ao.getAssigned() != null 
                     && ManagedObjectUtils.containsDalvavioContainerSswConfig(ao.getAssigned())) {
               enrolledOrPolicyAssigned = true;
               break;
            }
         }
      }
      
      boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_DECOMMISSION_DALVAVIO_CONTAINER")
      && enrolledOrPolicyAssigned;
      
      if (!status && !methodCallByUi) {
         // The user has not the permission to decommission the device. 
         // So reject the request
         SecurityUtilities.rejectRequest();
      }
      return status;
   }
   
   /**
    * Shows the Dalvavio container decommission dialog
    */
   public String onDecommissionDalvavioContainer(){
      logger.debug("onDecommissionDalvavioContainer()");
      
      // Do all the permission checks. Do they even show the button, this method
      // should only be called if the permissions are sufficient. 
      if (!checkDecommissionDalvavioContainer(false)) {
         return "";
      } 
      
      // This only opens the dialog; no decommission action for the container follows in this bean.
      showDecommissionDalvavioContainerDialog = true;
      
      return "";
   }

}
