/*
 * Backs the page that shows a single Apple DEP device. On creation it checks the show right, reads
 * the serialNumber request parameter built by AppleDepDeviceListManager.onShowDepDevice, loads the
 * session customer's devices and keeps the first one with that serial. If there is no match or
 * loading fails, it queues an error and navigates back to the device list, leaving depDevice null.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices.appledep;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.appledep.AppleDepDeviceGateway;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepDevice;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named("appleDepDeviceModelManager")
@ViewScoped
public class AppleDepDeviceModelManager implements Serializable
{
  /**
   * Serial ID.
   */
  private static final long serialVersionUID = 8372996933576747132L;

  @Inject
  private Logger logger;

  @Inject
  private SessionInformation sessionInformation;

  @Inject
  protected FacesContextService facesContextService;

  @Inject
  private AppleDepDeviceGateway appleDepDeviceGateway;

  private AppleDepDevice depDevice;
  
  @PostConstruct
  public void init()
  {
    logger.debug("init()");

    // Uses the same rejection rule as the list page, but with the show right; the early return
    // skips loading entirely.
    if( sessionInformation.isMtaWorkingInMtaAccount() 
        || !SecurityUtilities.hasUserSufficientRights( "APPLE_DEP_DEVICE_SHOW", false ) )
    {
      logger.error( "user has insufficient rights. rejecting access." );
      facesContextService.displayErrorOccuredMessage();
      facesContextService.navigateToPage( "/content/index.xhtml" );
      return;
    }

    try
    {
      // The parameter can be absent, for example when the page is opened directly.
      String requestSerialNumber = facesContextService.getRequestParameter( "serialNumber" );

      // Looks the device up by serial within the customer's own list, so a serial belonging to
      // another customer is not found. A null parameter matches nothing.
      depDevice = appleDepDeviceGateway.list( sessionInformation.getCustomerId() )
                                       .stream()
                                       .filter( device -> requestSerialNumber != null && requestSerialNumber.equals( device.getSerialNumber() ) )
                                       .findFirst()
                                       .orElse( null );

      // Covers both a missing parameter and an unknown serial.
      if( depDevice == null )
      {
        logger.error( "could not find Apple DEP device with serial number " + requestSerialNumber );

        facesContextService.addGlobalMessageToContext( "inv_devices_appleDepDevices_deviceNotFound", FacesMessage.SEVERITY_ERROR );
        facesContextService.navigateToPage( "/content/devices/listAppleDepDevices.xhtml" );
      }
    }
    catch ( PersistenceOperationException e )
    {
      logger.error( "could not load apple dep device entity for " + sessionInformation.getUserName() + " - database error" );
      facesContextService.displayErrorOccuredMessage();
      facesContextService.navigateToPage( "/content/devices/listAppleDepDevices.xhtml" );
    }
    catch(ConcurrentModificationException e)
    {
      logger.error( "could not load apple dep device entity for " + sessionInformation.getUserName() + " - concurrency issue" );
      facesContextService.displayErrorOccuredMessage();
      facesContextService.navigateToPage( "/content/devices/listAppleDepDevices.xhtml" );
    }
  }

  @PreDestroy
  public void destroy()
  {
    logger.debug("destroy()");

    // Drops the loaded entity when the view ends.
    depDevice = null;
  }
  
  /**
   * Redirect outcome back to the DEP device list page.
   */
  public String onBackToAppleDepDevices()
  {
    RequestUrlBuilder rub = new RequestUrlBuilder( "/content/devices/listAppleDepDevices.xhtml" );
    rub.addParameter( "faces-redirect", "true" );
    return rub.buildUrl();
  }

  /**
   * Null whenever init navigated away, so the page must handle a missing device.
   */
  public AppleDepDevice getDepDevice()
  {
    return depDevice;
  }
}
