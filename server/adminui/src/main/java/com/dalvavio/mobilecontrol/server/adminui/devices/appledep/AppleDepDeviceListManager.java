/*
 * Backs the page that lists the session customer's Apple DEP devices and lets the user assign or
 * remove DEP profiles and start a device synchronization. On creation it checks access rights,
 * loads the device list through the gateway and reads the last synchronization time from a
 * customer property. Assigning and removing profiles each take two steps: an action checks the
 * right and sets a dialog flag, then a confirm action sends the selected devices' serial numbers
 * to the webservice, reports devices that failed, stores only the successful ones through the
 * gateway, clears the dialog state and redirects to the list. A new synchronization is allowed
 * only after the configured interval has passed since the stored timestamp.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices.appledep;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.appledep.AppleDepDeviceGateway;
import com.dalvavio.mobilecontrol.server.appledep.AppleDepDeviceSynchronizationService;
import com.dalvavio.mobilecontrol.server.appledep.AppleDepProfileGateway;
import com.dalvavio.mobilecontrol.server.appledep.AppleDepWebserviceInterfaceWithSessionInformation;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepDevice;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepInvalidServerTokenException;
import com.dalvavio.mobilecontrol.server.appledep.exception.AppleDepWebserviceException;
import com.dalvavio.mobilecontrol.server.appledep.json.response.DefineAndAssignProfileResponse;
import com.dalvavio.mobilecontrol.server.appledep.json.response.ProfileResponse;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.CustomerGateway;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * Exposed to the pages under this EL name, with one instance per view, so the selection, filter
 * and dialog flags persist across the ajax requests of a single page.
 */
@Named("appleDepDeviceListManager")
@ViewScoped
public class AppleDepDeviceListManager implements Serializable
{
  /**
   * Serial ID.
   */
  private static final long serialVersionUID = 2958972580902013131L;

  @Inject
  private Logger logger;

  @Inject
  private SessionInformation sessionInformation;

  @Inject
  private AppleDepDeviceGateway appleDepDeviceGateway;

  @Inject
  private AppleDepProfileGateway appleDepProfileGateway;

  @Inject
  private AppleDepWebserviceInterfaceWithSessionInformation appleDepWebservice;

  @Inject
  private AppleDepDeviceSynchronizationService appleDepDeviceSynchronizationService;
  
  @Inject
  private MdmSystemConfiguration config;

  @Inject
  protected FacesContextService facesContextService;

  @EJB
  private CustomerGateway customerGateway;

  /**
   * Devices of the session customer, loaded once in init. It becomes an empty list if loading
   * fails, and stays null if init rejects access; destroy also sets it to null.
   */
  private List<AppleDepDevice> depDevices;
  /**
   * Rows the user selected in the table. Both filter handlers set it to null, so the selection is
   * lost whenever the table is filtered.
   */
  private List<AppleDepDevice> selectedDepDevices;

  /**
   * Filtered subset of the table rows, only stored and returned for the table.
   */
  private List<AppleDepDevice> filteredDepDevices;

  /**
   * holds the currently available profiles to assign
   */
  private List<SelectItem> selectableProfilesToAssign;

  /**
   * True from onHandleDataTableFilter until onDataTableFilter runs.
   */
  private boolean currentlyFiltering;

  /**
   * Set by onAssignProfile only when at least one profile exists; cleared by
   * resetAssignProfileMembers.
   */
  private boolean showAssignProfileDialog;

  /**
   * Set by onRemoveProfileAssignment and cleared by resetRemoveProfileAssignmentMembers.
   */
  private boolean showRemoveProfileAssignmentDialog;

  /**
   * the profile which will be assigned when the dialog is confirmed
   */
  private String selectedProfileToAssign;

  /**
   * Time of last synchronization
   */
  private Date lastSynchronization;
  
  @PostConstruct
  public void init()
  {
    logger.debug("init()");

    selectedDepDevices = new ArrayList<AppleDepDevice>();

    currentlyFiltering = false;

    // Access is refused to an MTA working in the MTA account and to users without the browse
    // right. The early return leaves depDevices null and skips reading the timestamp.
    if ( sessionInformation.isMtaWorkingInMtaAccount() || !SecurityUtilities.hasUserSufficientRights( "APPLE_DEP_DEVICE_BROWSE", false ) )
    {
      logger.error( "user has insufficient rights. rejecting access." );
      facesContextService.displayErrorOccuredMessage();
      facesContextService.navigateToPage( "/content/index.xhtml" );
      return;
    }

    try
    {
      // Scoped to the session's customer id, so only that customer's devices are listed.
      depDevices = appleDepDeviceGateway.list( sessionInformation.getCustomerId() );
    }
    catch (PersistenceOperationException e)
    {
      logger.error( "could not load apple dep device list for " + sessionInformation.getUserName() + " - database error" );
      facesContextService.displayErrorOccuredMessage();
      // An empty list lets the table render with no rows after the error message.
      depDevices = new ArrayList<AppleDepDevice>();
    }
    catch(ConcurrentModificationException e)
    {
      logger.error( "could not load apple dep device list for " + sessionInformation.getUserName() + " - concurrency issue" );
      facesContextService.displayErrorOccuredMessage();
      // Same fallback as for the database error.
      depDevices = new ArrayList<AppleDepDevice>();
    }

    
    // The property holds epoch milliseconds as a string. If it is missing or not numeric,
    // Long.parseLong throws, and the catch leaves lastSynchronization null.
    String lastSyncTimestampStr = customerGateway.getCustomerPropertyValue( sessionInformation.getCustomerId(), "apple.dep.deviceSyncLastTimestamp" );
    try{
      lastSynchronization = new Date( Long.parseLong( lastSyncTimestampStr ) );
    }
    catch(Exception e){
      lastSynchronization = null;
    }
  }

  /**
   * Releases the customer gateway and the webservice session when the view ends.
   */
  @PreDestroy
  public void destroy()
  {
    logger.debug("destroy()");

    depDevices = null;
    customerGateway.destroy();
    appleDepWebservice.preDestroy();
  }

  public String onBackToDevices()
  {
    logger.debug("onBackToDevices()");

    RequestUrlBuilder rub = new RequestUrlBuilder( "/content/devices/listDevices.xhtml" );
    rub.addParameter( "faces-redirect", "true" );
    return rub.buildUrl();
  }

  /**
   * Clears the selection and marks filtering as in progress.
   */
  public void onHandleDataTableFilter()
  {
    selectedDepDevices = null;

    currentlyFiltering = true;
  }

  /**
   * Marks filtering as finished and clears the selection again.
   */
  public void onDataTableFilter( AjaxBehaviorEvent event )
  {
    selectedDepDevices = null;

    currentlyFiltering = false;
  }

  /**
   * The methodCallByUi flag is passed on to SecurityUtilities. The action methods call this with
   * false before doing anything.
   */
  public boolean checkAssignProfile( boolean methodCallByUi )
  {
    return SecurityUtilities.hasUserSufficientRights( "APPLE_DEP_DEVICE_DEP_PROFILE_ASSIGNMENT", methodCallByUi );
  }

  /**
   * Loads the customer's profiles into select items, with the profile UUID as value and the name
   * as label, and opens the dialog only if there is at least one. Returns an empty outcome so the
   * current view stays open.
   */
  public String onAssignProfile()
  {
    logger.debug( "onAssignProfile()" );

    if ( !checkAssignProfile( false ) )
    {
      return "";
    }

    try
    {
      List<AppleDepProfile> depProfiles = appleDepProfileGateway.list( sessionInformation.getCustomerId() );

      selectableProfilesToAssign = depProfiles.stream()
                                          .map( depProfile -> new SelectItem( depProfile.getProfileUUID(), depProfile.getProfileName() ) )
                                          .collect( Collectors.toCollection( ArrayList::new ) );

      if ( !selectableProfilesToAssign.isEmpty() )
      {
        // Preselects the first profile's UUID so the dialog always opens with a value chosen.
        selectedProfileToAssign = (String) selectableProfilesToAssign.get( 0 ).getValue();

        showAssignProfileDialog = true;
      }
      else
      {   
        facesContextService.addGlobalMessageToContext( "inv_devices_appleDepDevices_assignProfile_noProfileToAssignAvailable", FacesMessage.SEVERITY_ERROR );
      }
    }
    catch ( PersistenceOperationException e )
    {
      facesContextService.addGlobalMessageToContext( "inv_devices_appleDepDevices_assignProfile_couldNotLoadProfileList", FacesMessage.SEVERITY_ERROR );

      logger.error( "database error", e );
    }
    catch ( ConcurrentModificationException e )
    {
      facesContextService.addGlobalMessageToContext( "inv_devices_appleDepDevices_assignProfile_couldNotLoadProfileList", FacesMessage.SEVERITY_ERROR );

      logger.error( "concurrency error", e );
    }

    return "";
  }

  public String onConfirmAssignProfile()
  {
    logger.debug( "onConfirmAssignProfile()" );

    if ( !checkAssignProfile( false ) )
    {
      return "";
    }

    // Serial numbers of the selected rows, in selection order, sent to the webservice in one
    // request.
    List<String> serialNumbers = selectedDepDevices.stream().map( device -> device.getSerialNumber() ).collect( Collectors.toList() );

    try
    {
      DefineAndAssignProfileResponse response = appleDepWebservice.assignProfile( selectedProfileToAssign, serialNumbers );

      // Treats any status other than exactly "SUCCESS", including null, as a failure.
      List<String> serialNumbersOfFailedDevices = response.getStatusBySerialNumber()
                                                          .entrySet()
                                                          .stream()
                                                          .filter( status -> !"SUCCESS".equals( status.getValue() ) )
                                                          .map( status -> status.getKey() )
                                                          .collect( Collectors.toList() );

      if ( !serialNumbersOfFailedDevices.isEmpty() )
      {
        // Builds one readable list for the message argument, for example "C02A, C02B".
        String serialNumbersFailed = serialNumbersOfFailedDevices.stream().collect( Collectors.joining( ", " ) );

        facesContextService.addGlobalMessageToContext( "inv_devices_appleDepDevices_assignProfile_someDevicesFailed",
                                                       new String[] { serialNumbersFailed },
                                                       FacesMessage.SEVERITY_ERROR );

        logger.error( "Could not assign profile to all selected devices. Serial numbers of failed devices: " + serialNumbersFailed );
      }

      // This info message is added whether or not failures were reported, so a partial failure
      // shows both messages.
      facesContextService.addGlobalMessageToContext( "inv_devices_appleDepDevices_assignProfile_success", FacesMessage.SEVERITY_INFO );

      List<String> serialNumbersOfSucceededDevices = response.getStatusBySerialNumber()
                                                             .entrySet()
                                                             .stream()
                                                             .filter( status -> "SUCCESS".equals( status.getValue() ) )
                                                             .map( status -> status.getKey() )
                                                             .collect( Collectors.toList() );

      // Only succeeded serials are recorded with the profile. For example, if three devices are
      // sent and one fails, two are stored, attributed to the current user.
      appleDepDeviceGateway.assignProfileToDevices( selectedProfileToAssign, serialNumbersOfSucceededDevices, sessionInformation.getUserName() );

      // Runs only when everything above succeeded. After an exception the dialog fields keep their
      // values until the redirect replaces the view.
      resetAssignProfileMembers();
    }
    catch ( AppleDepInvalidServerTokenException
            | AppleDepWebserviceException e )
    {
      logger.error( "could not assign DEP profile to selected devices for " + sessionInformation.getUserName() + " - webservice exception" );
      facesContextService.displayErrorOccuredMessage();
    }
    catch ( Exception e )
    {
      logger.error( "could not update database status for selected devices for " + sessionInformation.getUserName(), e );
      facesContextService.displayErrorOccuredMessage();
    }

    // Every path through the confirm step ends with a redirect to the list page, which reloads the
    // devices and shows the updated profile column.
    return navigateToDepDeviceList();
  }

  /**
   * Clears the dialog state without calling the webservice.
   */
  public String onCancelAssignProfile()
  {
    logger.debug( "onCancelAssignProfile()" );

    resetAssignProfileMembers();

    return "";
  }

  public boolean checkRemoveProfileAssignment( boolean methodCallByUi )
  {
    return SecurityUtilities.hasUserSufficientRights( "APPLE_DEP_DEVICE_DEP_PROFILE_REMOVE_ASSIGNMENT", methodCallByUi );
  }

  /**
   * Only opens the confirmation dialog; nothing changes until onConfirmRemoveProfileAssignment.
   */
  public String onRemoveProfileAssignment()
  {
    logger.debug( "onRemoveProfileAssignment()" );

    if ( !checkRemoveProfileAssignment( false ) )
    {
      return "";
    }

    showRemoveProfileAssignmentDialog = true;

    return "";
  }

  public String onConfirmRemoveProfileAssignment()
  {
    logger.debug( "onRemoveProfileAssignment()" );

    if ( !checkRemoveProfileAssignment( false ) )
    {
      return "";
    }

    // Reads the selection bound from the table. The devices are not reloaded before the request.
    List<String> serialNumbers = getSerialNumbersOfSelectedDevices();

    try
    {
      // The response maps each serial number to its status, and is processed the same way as in
      // the assign flow.
      ProfileResponse response = appleDepWebservice.removeProfile( serialNumbers );

      List<String> serialNumbersOfFailedDevices = response.getStatusBySerialNumber()
                                                          .entrySet()
                                                          .stream()
                                                          .filter( status -> !"SUCCESS".equals( status.getValue() ) )
                                                          .map( status -> status.getKey() )
                                                          .collect( Collectors.toList() );

      if ( !serialNumbersOfFailedDevices.isEmpty() )
      {
        String serialNumbersFailed = serialNumbersOfFailedDevices.stream().collect( Collectors.joining( ", " ) );

        facesContextService.addGlobalMessageToContext( "inv_devices_appleDepDevices_removeProfileAssigment_someDevicesFailed",
                                                       new String[] { serialNumbersFailed },
                                                       FacesMessage.SEVERITY_ERROR );

        logger.error( "Could not remove profile from all selected devices. Serial numbers of failed devices: " + serialNumbersFailed );
      }

      facesContextService.addGlobalMessageToContext( "inv_devices_appleDepDevices_removeProfileAssigment_success", FacesMessage.SEVERITY_INFO );

      List<String> serialNumbersOfSucceededDevices = response.getStatusBySerialNumber()
                                                             .entrySet()
                                                             .stream()
                                                             .filter( status -> "SUCCESS".equals( status.getValue() ) )
                                                             .map( status -> status.getKey() )
                                                             .collect( Collectors.toList() );

      // Clears the stored profile only for devices whose removal succeeded.
      appleDepDeviceGateway.removeProfileFromDevices( serialNumbersOfSucceededDevices, sessionInformation.getUserName() );

      // Hides the dialog only on success. The error paths below rely on the redirect instead.
      resetRemoveProfileAssignmentMembers();
    }
    catch ( AppleDepInvalidServerTokenException
            | AppleDepWebserviceException e )
    {
      logger.error( "could not remove DEP profile from selected devices for " + sessionInformation.getUserName() + " - webservice exception" );
      facesContextService.displayErrorOccuredMessage();
    }
    catch ( Exception e )
    {
      logger.error( "could not update database status for selected devices for " + sessionInformation.getUserName(), e );
      facesContextService.displayErrorOccuredMessage();
    }

    return navigateToDepDeviceList();
  }

  public String onCancelRemoveProfileAssignment()
  {
    logger.debug( "onCancelRemoveProfileAssignment()" );

    resetRemoveProfileAssignmentMembers();

    return "";
  }

  public boolean checkShowDepDevice( boolean methodCallByUi )
  {
    return SecurityUtilities.hasUserSufficientRights( "APPLE_DEP_DEVICE_SHOW", methodCallByUi );
  }

  /**
   * Builds a redirect to the detail page, passing the serial number as a request parameter that
   * AppleDepDeviceModelManager reads in its init.
   */
  public String onShowDepDevice( String serialNumber ) throws IOException
  {
    logger.debug( "onShowDevice()" );

    if ( !checkShowDepDevice( false ) )
    {
      return "";
    }

    RequestUrlBuilder rub = new RequestUrlBuilder( "/content/devices/showAppleDepDevice.xhtml" );
    rub.addParameter( "serialNumber", serialNumber );
    rub.addParameter( "faces-redirect", "true" );
    return rub.buildUrl();
  }
  
  /**
   * Re-reads the timestamp property on each call and also refreshes lastSynchronization. Sync is
   * allowed when no valid timestamp exists or the interval has passed. For example, with an
   * interval of 3600 s (3,600,000 ms) and a last sync 1,800,000 ms ago, 1,800,000 > 3,600,000 is
   * false, so sync is refused.
   */
  public boolean checkSync( boolean methodCallByUi )
  {
    String lastSyncTimestampStr = customerGateway.getCustomerPropertyValue( sessionInformation.getCustomerId(), "apple.dep.deviceSyncLastTimestamp" );
    Long lastSyncTimestamp = null;
    Long currentTimestamp = System.currentTimeMillis();
    // The configured interval is in seconds and is converted here to milliseconds to match
    // System.currentTimeMillis.
    Long interval = config.getCoreAppleDepSyncInterval() * 1000L;
    
    try{
      lastSyncTimestamp = Long.parseLong( lastSyncTimestampStr );
      lastSynchronization = new Date( lastSyncTimestamp );
    }
    catch(Exception e){
      lastSyncTimestamp = null;
      lastSynchronization = null;
    }
    
    return (lastSyncTimestamp == null) || ((currentTimestamp - lastSyncTimestamp) > interval);
  }
  
  /**
   * Converts the configured interval from seconds to whole minutes, rounding down; for example, 90
   * s gives 1. Any exception yields 0.
   */
  public int getSyncIntervalInMinutes()
  {
    Long interval = 0L;
    
    try{
      interval = config.getCoreAppleDepSyncInterval() / 60L;
    }
    catch(Exception e){
      interval = 0l;
    }
    
    return interval.intValue();
  }

  /**
   * Minutes left until checkSync would allow a new sync, never negative. For example, with a
   * 60-minute interval and 25 minutes elapsed it returns 35; with 70 elapsed, -10 is clamped to 0.
   */
  public int getTimeToWaitForNextSynchronizationInMinutes()
  {
    Long timeToWaitInMinutes = 0L;

    try
    {
      // Uses the field last set by init or checkSync, not a fresh read. If it is null, the
      // NullPointerException is caught and 0 is returned.
      Date lastSync = getLastSynchronization();

      long timeElapsedSinceLastSyncInMinutes = (System.currentTimeMillis() - lastSync.getTime()) / 1000 / 60;

      timeToWaitInMinutes = getSyncIntervalInMinutes() - timeElapsedSinceLastSyncInMinutes;

      if( timeToWaitInMinutes < 0 )
        timeToWaitInMinutes = 0L;
    }
    catch ( Exception e )
    {
      timeToWaitInMinutes = 0L;
    }

    return timeToWaitInMinutes.intValue();
  }

  /**
   * Repeats the interval check on the server so an action sent without the button's check is still
   * throttled.
   */
  public String onSync()
  {
    if( !checkSync( false ) )
      return "";

    // The timestamp is stored before the asynchronous sync starts, so checkSync refuses a second
    // start while the first is still running.
    appleDepDeviceSynchronizationService.setLastSyncTimestamp( sessionInformation.getCurrentCustomer() );
    appleDepDeviceSynchronizationService.synchronizeAppleDepDevicesForCustomerAsync( sessionInformation.getCurrentCustomer() );
    
    facesContextService.addGlobalMessageToContext( "inv_devices_appleDepDevices_synchronizationStarted", FacesMessage.SEVERITY_INFO );

    return "";
  }

  /**
   * Returns the name of the related {@link AppleDepProfile} or an empty string.
   *
   * @param depDevice the Apple DEP device
   * @return the profile name or an empty string
   */
  public String getRelatedProfileName( AppleDepDevice depDevice )
  {
    AppleDepProfile depProfile = depDevice.getDepProfile();

    return depProfile != null ? depProfile.getProfileName() : "";
  }

  /**
   * Returns the name of the related {@link Device} or an empty string.
   *
   * @param depDevice the Apple DEP device
   * @return the device name or an empty string
   */
  public String getRelatedDeviceName( AppleDepDevice depDevice )
  {
    Device device = depDevice.getDevice();

    return device != null ? device.getName() : "";
  }

  /**
   * Same mapping as in onConfirmAssignProfile; it fails if the selection was cleared to null by
   * filtering.
   */
  protected List<String> getSerialNumbersOfSelectedDevices()
  {
    return selectedDepDevices.stream().map( device -> device.getSerialNumber() ).collect( Collectors.toList() );
  }

  /**
   * Clears the chosen profile, the option list and the dialog flag together, so the next
   * onAssignProfile starts from scratch.
   */
  protected void resetAssignProfileMembers()
  {
    selectedProfileToAssign = null;
    selectableProfilesToAssign = null;
    showAssignProfileDialog = false;
  }

  protected void resetRemoveProfileAssignmentMembers()
  {
    showRemoveProfileAssignmentDialog = false;
  }

  /**
   * A faces-redirect to the list page makes the browser issue a new request, which creates a new
   * view and so a newly initialized instance of this bean.
   */
  protected String navigateToDepDeviceList()
  {
    RequestUrlBuilder rub = new RequestUrlBuilder( "/content/devices/listAppleDepDevices.xhtml" );
    rub.addParameter( "faces-redirect", "true" );
    return rub.buildUrl();
  }

  public List<AppleDepDevice> getDepDevices()
  {
    return depDevices;
  }

  public List<AppleDepDevice> getSelectedDepDevices()
  {
    return selectedDepDevices;
  }

  public void setSelectedDepDevices( List<AppleDepDevice> selectedDepDevices )
  {
    this.selectedDepDevices = selectedDepDevices;
  }

  public List<AppleDepDevice> getFilteredDepDevices()
  {
    return filteredDepDevices;
  }

  public void setFilteredDepDevices( List<AppleDepDevice> filteredDepDevices )
  {
    this.filteredDepDevices = filteredDepDevices;
  }

  public boolean isCurrentlyFiltering()
  {
    return currentlyFiltering;
  }

  public String getSelectedProfileToAssign()
  {
    return selectedProfileToAssign;
  }

  public void setSelectedProfileToAssign( String selectedProfileToAssign )
  {
    this.selectedProfileToAssign = selectedProfileToAssign;
  }

  public List<SelectItem> getSelectableProfilesToAssign()
  {
    return selectableProfilesToAssign;
  }

  public boolean isShowAssignProfileDialog()
  {
    return showAssignProfileDialog;
  }

  public boolean isShowRemoveProfileAssignmentDialog()
  {
    return showRemoveProfileAssignmentDialog;
  }
  
  public Date getLastSynchronization()
  {
    return lastSynchronization;
  }
}
