package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.DeviceServiceQualifier;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.DeviceLocationTools;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestination;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestinationConfiguration;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.inject.Inject;
import org.jboss.logging.Logger;

/**
 * Managed bean for the device view. Holds the device action handlers for
 * decommissioning the Dalvavio container, locating the device, requesting
 * AirPlay mirroring, resetting the app protection password and linking or
 * unlinking LDAP users.
 */
@ManagedBean(name = "deviceModelManager")
@ViewScoped
public class DeviceModelManager implements Serializable
{
  @Inject
  private Logger logger;

  @Inject
  @DeviceServiceQualifier
  private DeviceService deviceService;

  @Inject
  @MdmSystemConfiguration.MDMConfig
  private MdmSystemConfiguration mdmSystemConfig;

  private Device device;

  private boolean editMode;

  /**
   * list with all selectable airplay destination
   */
  private List<SelectItem> selectableAirplayDestination;

  /**
   * selected airplay destination
   */
  private String selectedAirplayDestination;

  /**
   * wenn true, darf ein LDAP Benutzer hinzugefuegt werden
   */
  private boolean addLdapLinkAvailable;

  /**
   * wenn true, darf der LDAP Benutzer entfernt werden
   */
  private boolean removeLdapLinkAvailable;

  /**
   * wenn true, ist ein Standort des Devices vorhanden
   */
  private boolean deviceLocationAvailable;

  /**
   * wenn true, darf der Standort vom Device angefordert werden
   */
  private boolean requestDeviceLocationAvailable;

  /**
   * wenn true, darf AirPlay Mirroring vom Device angefordert werden
   */
  private boolean requestAirPlayMirroringAvailable;

  /**
   * Zeigt auf, ob das Ermitteln des Devicestandortes durch einen Administrator fuer den Kunden erlaubt ist.
   */
  private boolean locateForAdminAllowed;

  private boolean showSearchLdapUser = false;

  private boolean showRemoveLdapLink = false;

  private boolean showLocateDeviceDialog = false;

  private boolean showRequestAirplayMirroring = false;

  private boolean showResetAppProtectionPassword = false;

  private boolean showWizardBack = false;

  private boolean showWizardNext = false;

  private boolean showWizardApply = false;

  private boolean showDecommissionDalvavioContainerDialog = false;

  private String ldapSearchParamUserName;
  private String ldapSearchParamLastName;
  private String ldapSearchParamFirstName;
  private String ldapSearchParamEmailAddress;

  /**
   * selected internal user from dataTable
   */
  private InternalUser selectedInternalLdapUser;

  /**
   * selected external ldap user from dataTable
   */
  private LdapLookupResult selectedExternalLdapUser;

  private LdapServerConfig ldapServerConfig;

  /**
   * Aktuelle Kundendaten
   */
  private Customer customer;

  /**
   * Datum des aktuellen Standorts des Geraets
   */
  private Date locationDate;

  /**
   * Aktuelle Genauigkeit des Standorts
   */
  private String locationLocationAccuracy;

  /**
   * Aktuelle URL des Standorts
   */
  private String locationUrlToGMaps;

  /**
   * Konfiguration von den erlaubten AirPlay-destinationen
   */
  private IOSAirPlayDestinationConfiguration airPlayDestinationConfig;

  public String onConfirmDecommissionDalvavioContainer()
  {
    logger.debug("onConfirmDecommissionDalvavioContainer()");

    // Returns before touching the device when the decommission check fails, so nothing is cleared
    // or saved.
    if (!checkDecommissionDalvavioContainer(false))
    {
      return "";
    }

    // hide dialog
    showDecommissionDalvavioContainerDialog = false;

    // Selects which success message is shown after a successful save.
    boolean immediatelyDecommissioned = false;

    // remove the Dalvavio container configuration profiles from the device
    for (AssignedObject assignedObject : device.getAssignedObjects())
    {
      // Only assignments whose object is an AndroidProfile or IosProfile of the Dalvavio container
      // configuration type are cleared. Other assignments stay as they are.
      if (ManagedObjectType.androidProfile.equals(assignedObject.getManagedObjectType())
          && assignedObject.getAssigned() != null && assignedObject.getAssigned() instanceof AndroidProfile)
      {
        AndroidProfile profile = (AndroidProfile) assignedObject.getAssigned();
        if (AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(profile.getAndroidProfileType()))
        {
          assignedObject.setAssigned(null);
        }
        // An Android entry never needs the iOS check below, so the loop moves straight on to the
        // next assignment.
        continue;
      }

      if (ManagedObjectType.iosProfile.equals(assignedObject.getManagedObjectType())
          && assignedObject.getAssigned() != null && assignedObject.getAssigned() instanceof IosProfile)
      {
        IosProfile profile = (IosProfile) assignedObject.getAssigned();
        if (IosProfileType.dalvavioContainerConfiguration.equals(profile.getIosProfileType()))
        {
          assignedObject.setAssigned(null);
        }
      }
    }

    // no container app enrolled: reset immediately, otherwise trigger decommission on the apps
    if (!DeviceUtils.isSseAppEnrolled(device) && !DeviceUtils.isSswAppEnrolled(device))
    {
      // With neither container app enrolled, no app is left to process a decommission. Both the
      // ssw and sse device data are therefore reset at once.
      DeviceUtils.resetDalvavioContainerDeviceData(device, null, "ssw_app.", "ssw", "ssw config profile");
      DeviceUtils.resetDalvavioContainerDeviceData(device, null, "sse_app.", "sse", "sse config profile");
      immediatelyDecommissioned = true;
    }
    else
    {
      // Each enrolled app gets its own trigger flag, so a device with both apps has both flags set
      // to "1".
      if (DeviceUtils.isSseAppEnrolled(device))
      {
        device.setProperty("sse_app.dalvavioContainer_decommissionTriggered", "1", DevicePropertyType.server);
      }

      if (DeviceUtils.isSswAppEnrolled(device))
      {
        device.setProperty("ssw_app.dalvavioContainer_decommissionTriggered", "1", DevicePropertyType.server);
      }

      // Both activation-attempt properties are removed whichever app is enrolled.
      device.removeProperty("sse_app.lastActivationAttempt");
      device.removeProperty("ssw_app.lastActivationAttempt");
    }

    try
    {
      // Nothing above is persisted until this save. Every failure path below leaves the stored
      // device as it was.
      deviceService.save(device);

      if (immediatelyDecommissioned)
      {
        Utilities.addGlobalMessageToContext("inv_devices_dalvavioContainer_decommissionedImmediately",
            "inv_devices_dalvavioContainer_decommissionedImmediately", FacesMessage.SEVERITY_INFO);
      }
      else
      {
        Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
            FacesMessage.SEVERITY_INFO);
      }
    }
    catch (ConcurrentModificationException cme)
    {
      // Unlike the other failures, this one does not return, so the method still goes on to the
      // redirect below.
      logger.warn("could not save device \"" + device + "\"", cme);
      Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
    }
    catch (NoMoreDevicesAllowedException e)
    {
      Utilities.addGlobalMessageToContext("errordescr_server_license_maximum_reached",
          "errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR);
      logger.error("could not save " + device, e);

      return "";
    }
    catch (NonUniqueException nue)
    {
      // The device's serial number is passed as the message parameter, so the error can name the
      // conflicting value.
      String[] tmp = { device.getPropertyValue("serial number") };
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", tmp, FacesMessage.SEVERITY_ERROR);
      logger.info("could not save device", nue);

      return "";
    }
    catch (PersistenceOperationException poe)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("could not save " + device, poe);

      return "";
    }
    catch (OperationFailedException ofe)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("could not save " + device, ofe);

      return "";
    }
    catch (ObjectNotFoundException onfe)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("could not save " + device, onfe);

      return "";
    }

    // build url to redirect
    RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
    rub.addParameter("id", String.valueOf(device.getDeviceId()));
    // faces-redirect=true makes JSF answer with a redirect, so the page is reloaded with the saved
    // device state.
    rub.addParameter("faces-redirect", "true");

    return rub.buildUrl();
  }

  /**
   * Requires an existing stored location, not just permission to request one. It reads flags last
   * refreshed by checkLocateDevice and does not recompute them.
   */
  public boolean checkConfirmLocateDevice(boolean methodCallByUi)
  {
    boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_LOCATE") && isLocateForAdminAllowed() && isDeviceLocationAvailable();

    // Action handlers pass false, so an action fired without permission is rejected. UI rendering
    // passes true to get only the boolean.
    if (!status && !methodCallByUi)
    {
      SecurityUtilities.rejectRequest();
    }

    return status;
  }

  public void onConfirmLocateDevice()
  {
    logger.debug("onConfirmLocateDevice()");

    // Passing true means a failure only produces an error message here, never a rejected request.
    if (!checkLocateDevice(true))
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("user has insufficient rights, action not allowed.");

      return;
    }

    // hide dialog
    showLocateDeviceDialog = false;

    // wenn URL gesetzt
    if (locationUrlToGMaps != null)
    {
      // redirect to google-maps
      try
      {
        FacesContext.getCurrentInstance()
            .getExternalContext()
            .redirect(locationUrlToGMaps);
      }
      catch (IOException e)
      {
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        logger.error("redirect to google-maps failed for " + device + " with URL " + locationUrlToGMaps, e);
      }
    }
    else
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("redirect to google-maps failed for " + device + ", because URL could not be generated");
    }
  }

  /**
   * Refreshes the three availability flags that the other locate checks also read. It must run
   * before them in the same view for their values to be current.
   */
  public boolean checkLocateDevice(boolean methodCallByUi)
  {
    this.locateForAdminAllowed = BooleanParser.isValueTrue(this.customer.getPropertyValue("general.allowAdminLocate"));
    this.deviceLocationAvailable = DeviceLocationTools.getLocation(this.device) != null && DeviceLocationTools.getLocationDate(this.device) != null;
    this.requestDeviceLocationAvailable = BooleanParser.isValueTrue(this.device.getPropertyValue("locateAllowed"));

    // Permitted when either a stored location exists or a new one may be requested from the
    // device.
    boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_LOCATE") && isLocateForAdminAllowed() && (isDeviceLocationAvailable() || isRequestDeviceLocationAvailable());

    if (!status && !methodCallByUi)
    {
      SecurityUtilities.rejectRequest();
    }

    return status;
  }

  public String onLocateDevice()
  {
    logger.debug("onLocateDevice()");

    if (!checkLocateDevice(false))
    {
      return "";
    }

    // show dialog
    showLocateDeviceDialog = true;

    // standort einlesen
    this.locationDate = DeviceLocationTools.getLocationDate(this.device);
    this.locationLocationAccuracy = DeviceLocationTools.getLocationAccuracy(this.device);
    this.locationUrlToGMaps = DeviceLocationTools.getUrlForLocation(this.device);

    // gelesene Standortdaten pruefen
    if (this.deviceLocationAvailable)
    {
      // Each missing value hides the dialog and adds its own message. If both are missing, two
      // error messages are shown.
      if (this.locationDate == null)
      {
        showLocateDeviceDialog = false;

        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        logger.error("onLocateDevice() failed for " + this.device + ", because locationDate could not be read");
      }

      if (this.locationLocationAccuracy == null)
      {
        showLocateDeviceDialog = false;

        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        logger.error("onLocateDevice() failed for " + this.device + ", because locationLocationAccuracy could not be read");
      }
    }

    return "";
  }

  public boolean checkRequestLocationDevice(boolean methodCallByUi)
  {
    // Relies on locateForAdminAllowed and requestDeviceLocationAvailable as last set by
    // checkLocateDevice.
    boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_LOCATE") && isLocateForAdminAllowed() && isRequestDeviceLocationAvailable();

    if (!status && !methodCallByUi)
    {
      SecurityUtilities.rejectRequest();
    }

    return status;
  }

  public String onConfirmRequestLocationDevice()
  {
    logger.debug("onConfirmRequestLocationDevice()");

    if (!checkRequestLocationDevice(false))
    {
      return "";
    }

    // hide dialog
    this.showLocateDeviceDialog = false;

    // create transition to load the geo location
    try
    {
      // Only creates a task for the device. The new location is not available until the device
      // reports back, so the redirect below opens the task tab.
      this.deviceService.locateDeviceNow(this.device.getDeviceId());

      Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
    }
    catch (PersistenceOperationException e)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("could not create locate transisition for " + this.device, e);

      return "";
    }

    // build url to redirect
    RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
    rub.addParameter("id", String.valueOf(this.device.getDeviceId()));
    rub.addParameter("tab", "task");
    rub.addParameter("faces-redirect", "true");

    return rub.buildUrl();
  }

  public boolean checkRequestAirplayMirroring(boolean methodCallByUi)
  {
    // requestAirPlayMirroringAvailable is read as stored and is not recomputed here.
    boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_REQUESTMIRRORING") && requestAirPlayMirroringAvailable && isDeviceManaged();

    if (!status && !methodCallByUi)
    {
      SecurityUtilities.rejectRequest();
    }

    return status;
  }

  public String onRequestAirplayMirroring()
  {
    logger.debug("onRequestAirplayMirroring()");

    if (!checkRequestAirplayMirroring(false))
    {
      return "";
    }

    // show dialog
    this.showRequestAirplayMirroring = true;

    // init variables
    this.selectableAirplayDestination = new ArrayList<>();

    try
    {
      // get and build destinations
      String tmpConfigString = this.customer.getPropertyValue("apple.airplay.destinations");

      this.airPlayDestinationConfig = null;
      // A missing customer property leaves the configuration null and the list empty. A parse
      // failure does the same after logging.
      if (tmpConfigString != null)
      {
        this.airPlayDestinationConfig = IOSAirPlayDestinationConfiguration.readFromBytes(StringUtils.getBytesUtf8(tmpConfigString));
      }

      // build select items
      if (this.airPlayDestinationConfig != null && !this.airPlayDestinationConfig.getParams()
          .isEmpty())
      {
        for (IOSAirPlayDestination destination : this.airPlayDestinationConfig.getParams())
        {
          this.selectableAirplayDestination.add(new SelectItem(destination.getDeviceName(), destination.getDeviceName()));
        }

        // apply first as default
        this.selectedAirplayDestination = this.selectableAirplayDestination.get(0)
            .getValue()
            .toString();
        // selectedAirplayDestination is only set inside this branch. With no destinations it keeps
        // any earlier value.
        Collections.sort(this.selectableAirplayDestination, new SelectItemComparator());
      }
    }
    catch (ParseException e)
    {
      logger.error("could not parse AirPlay destination json for customer with id=" + this.customer.getCustomerId() + ", reason: " + e.getMessage());
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
    }

    return "";
  }

  public String onConfirmRequestAirplayMirroring()
  {
    logger.debug("onConfirmRequestAirplayMirroring()");

    if (!checkRequestAirplayMirroring(false))
    {
      return "";
    }

    // hide dialog
    this.showRequestAirplayMirroring = false;

    // get selected destination
    IOSAirPlayDestination airPlayDestination = null;

    // Uses the configuration loaded by onRequestAirplayMirroring in this view. Matching is by
    // device name, and if several destinations share a name the last one wins.
    for (IOSAirPlayDestination destination : this.airPlayDestinationConfig.getParams())
    {
      if (this.selectedAirplayDestination.equals(destination.getDeviceName()))
      {
        airPlayDestination = destination;
      }
    }

    // sanity check
    if (airPlayDestination == null)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.info("could not request AirPlay mirroring for " + this.device + ", because airPlayDestination could not be found");
      return "";
    }

    // create request AirPlay Transitions
    try
    {
      // The chosen destination is sent to the task as its JSON form. UnknownException comes from
      // that conversion.
      this.deviceService.requestAirPlayMirroringNow(this.device.getDeviceId(), airPlayDestination.toJsonString());

      Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
    }
    catch (PersistenceOperationException e)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("could not request AirPlay mirroring for " + this.device, e);

      return "";
    }
    catch (UnknownException e)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("could not read destination json string", e);

      return "";
    }

    // build url to redirect
    RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
    rub.addParameter("tab", "task");
    rub.addParameter("id", String.valueOf(this.device.getDeviceId()));
    rub.addParameter("faces-redirect", "true");

    return rub.buildUrl();
  }

  public boolean checkResetAppProtectionPassword(boolean methodCallByUi)
  {
    // Available only on managed Android devices.
    boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_RESETAPPPROTECTIONPASSWORD") && isAndroidDevice() && isDeviceManaged();

    if (!status && !methodCallByUi)
    {
      SecurityUtilities.rejectRequest();
    }

    return status;
  }

  public String onResetAppProtectionPassword()
  {
    logger.debug("onResetAppProtectionPassword()");

    if (!checkResetAppProtectionPassword(false))
    {
      return "";
    }

    // show dialog
    this.showResetAppProtectionPassword = true;

    return "";
  }

  public String onConfirmResetAppProtectionPassword()
  {
    logger.debug("onConfirmResetAppProtectionPassword()");

    if (!checkResetAppProtectionPassword(false))
    {
      return "";
    }

    // hide dialog
    this.showResetAppProtectionPassword = false;

    // create transition to reset the app protection password
    try
    {
      // Creates a task for the device rather than resetting the password directly.
      this.deviceService.resetAppProtectionPasswordNow(this.device.getDeviceId());

      Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
    }
    catch (PersistenceOperationException e)
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("could not request AirPlay mirroring for " + this.device, e);

      return "";
    }

    // build url to redirect
    RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
    rub.addParameter("tab", "task");
    rub.addParameter("id", String.valueOf(this.device.getDeviceId()));
    rub.addParameter("faces-redirect", "true");

    return rub.buildUrl();
  }

  /**
   * ermittelt ob aktueller Benutzer die noetigen Rechte hat um LDAP Benutzer zuzuweisen
   *
   * @param methodCallByUi wenn false, wird die Anfrage bei fehlenden Rechten abgewiesen
   * @return true, wenn die Aktion erlaubt ist
   */
  public boolean checkSearchLdapUser(boolean methodCallByUi)
  {
    // Linking is only offered while no user is linked, which makes it mutually exclusive with
    // checkRemoveLdapLink.
    boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_LDAP") && this.addLdapLinkAvailable && this.editMode && device.getUser() == null;

    if (!status && !methodCallByUi)
    {
      SecurityUtilities.rejectRequest();
    }

    return status;
  }

  public void onSearchLdapUser()
  {
    logger.debug("onSearchLdapUser()");

    if (!checkSearchLdapUser(true))
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("user has insufficient rights, action not allowed.");

      return;
    }

    // The wizard opens on its first step, so only Next is shown.
    showSearchLdapUser = true;
    showWizardApply = false;
    showWizardBack = false;
    showWizardNext = true;

    // clear search params
    ldapSearchParamEmailAddress = null;
    ldapSearchParamFirstName = null;
    ldapSearchParamLastName = null;
    ldapSearchParamUserName = null;
    selectedInternalLdapUser = null;
    selectedExternalLdapUser = null;

    // lade ldapServerConfig des Kunden

    byte[] aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());

    try
    {
      ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey, mdmSystemConfig.getAesInitVector());
    }
    finally
    {
      // Zeroing in finally wipes the key bytes even when reading the configuration throws.
      Arrays.fill(aesKey, (byte) 0);
      aesKey = null;
    }
  }

  /**
   * ermittelt ob aktueller Benutzer die noetigen Rechte hat um LDAP Benutzer zu entfernen
   *
   * @param methodCallByUi wenn false, wird die Anfrage bei fehlenden Rechten abgewiesen
   * @return true, wenn die Aktion erlaubt ist
   */
  public boolean checkRemoveLdapLink(boolean methodCallByUi)
  {
    // Removal is only offered while a user is linked, the opposite condition of
    // checkSearchLdapUser.
    boolean status = SecurityUtilities.hasUserSufficientRights("DEVICE_UPDATE_LDAP") && this.removeLdapLinkAvailable && this.editMode && device.getUser() != null;

    if (!status && !methodCallByUi)
    {
      SecurityUtilities.rejectRequest();
    }

    return status;
  }

  public void onConfirmRemoveLdapLink()
  {
    logger.debug("onConfirmRemoveLdapLink()");

    // Passing true means missing rights only produce an error message here, not a rejected
    // request.
    if (!checkRemoveLdapLink(true))
    {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      logger.error("user has insufficient rights, action not allowed.");

      return;
    }

    showRemoveLdapLink = true;
  }
}
