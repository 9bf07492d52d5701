/*
 * Handles results reported by smc clients for wipe, decommission, profile install and app trigger
 * commands. Each public handler carries a ResultHandlerMethod annotation with its command id,
 * which SmcResultsBean reads to build its dispatch map. Transition-based handlers take
 * (transition, device, command) and the app trigger handler takes (device, command). The bean
 * requires a caller's transaction (MANDATORY), so it runs inside the transaction started by the
 * results bean. A status of 0 counts as success; any other value goes to the inherited error
 * handling.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.smc.results;

import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandConstants;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.CommandResultHandler;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.results.ResultHandlerMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.results.json.CommandResultJson;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;

import java.io.ByteArrayInputStream;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * handle status results sent by smc clients
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors({ DebugMethodCallInterceptor.class })
public class SmcCommandResultsHandler extends CommandResultHandler {

  private static final Logger LOGGER = Logger.getLogger(SmcCommandResultsHandler.class);

  /**
   * The device responded to a hard reset command. Handle the result, reset the device data as wiped
   * 
   * @param transition
   * @param device
   * @param command
   * @return HTTP status
   * @throws CascadedNotRollbackedException
   */
  @ResultHandlerMethod(commandId = 1005L, commandName = "HardReset")
  public Response handleResultWipeTransition(Transition transition, Device device, CommandResultJson command) throws CascadedNotRollbackedException {
    Long resultStatus = getResultStatus(command);

    // The Long status is unboxed for this comparison with 0.
    if (resultStatus == 0) {
      // Clears the server-side device data and marks it wiped before the transition is marked
      // successful.
      DeviceUtils.resetAllDeviceData(device, ManagedState.wiped);
      transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");

      // Fires the unenroll event on the general channel and, only for wipes, a DEVICE_WIPED event
      // on the on-premise-only channel.
      eventDataEvents.fire(EventGenerator.generateUnenrollEventData(device, "smc"));
      eventDataEventsOnPremOnly.fire(EventGenerator.generateDeviceEvent(device, EventType.DEVICE_WIPED));
      LOGGER.info(device + " successfully wiped");
    } else {
      handleErrorResults(transition, device, resultStatus);
    }

    // Returns 200 OK in both branches; the results bean does not use the return value of the
    // reflective call.
    return Response.ok().build();
  }

  /**
   * The device responded to a decommission command. Handle the result, i.e. reset the server data
   * when the command was executed successfully
   * 
   * @param transition
   * @param device
   * @param command
   * @return HTTP status
   * @throws CascadedNotRollbackedException
   */
  @ResultHandlerMethod(commandId = 1004L, commandName = "Decommission")
  public Response handleResultDecommissionTransition(Transition transition, Device device, CommandResultJson command) throws CascadedNotRollbackedException {
    Long resultStatus = getResultStatus(command);

    if (resultStatus == 0) {
      // Same flow as the wipe handler but with the decommissioned state and without the
      // DEVICE_WIPED event.
      DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);
      transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");

      eventDataEvents.fire(EventGenerator.generateUnenrollEventData(device, "smc"));
      LOGGER.info(device + " successfully decommissioned");
    } else {
      handleErrorResults(transition, device, resultStatus);
    }

    return Response.ok().build();
  }

  /**
   * The device responded to an apply policy command. Handle the result
   * 
   * @param transition
   * @param device
   * @param command
   * @return HTTP STATUS
   * @throws CascadedNotRollbackedException
   */
  @ResultHandlerMethod(commandId = 1006L, commandName = "applyConfigProfile")
  public Response handleResultInstallProfileTransition(Transition transition, Device device, CommandResultJson command) throws CascadedNotRollbackedException {
    Long resultStatus = getResultStatus(command);

    if (resultStatus == 0) {
      // Runs before the state update, so a payload that fails to parse leaves the transition
      // unmarked here and the exception propagates to the caller.
      handleInstalledProfile(device, command);
      transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
    } else {
      handleErrorResults(transition, device, resultStatus);
    }

    return Response.ok().build();
  }
  
  /**
   * The device responded to an trigger app command. Handle the result
   * 
   * @param device
   * @param command
   * @return HTTP STATUS
   * @throws CascadedNotRollbackedException
   */
  @ResultHandlerMethod(commandId = 1026L, commandName = "triggerDalvavioApp", isTransitionBasedCommand = false)
  public Response handleResultTriggerDalvavioAppCommand(Device device,  CommandResultJson command) throws CascadedNotRollbackedException, ClientApiOperationException {
    Long resultStatus = getResultStatus(command);

    Long appConstant = 0L;
    try {
      // For this command the reference id holds an app constant, not a transition id; a
      // non-numeric or null value is rejected with a bad body parameter response.
      appConstant = Long.parseLong(command.getReferenceId());
    } catch (Exception e) {
      final String message="client side delivered wrong type of reference id, expected Long, received: \""+command.getReferenceId()+"\"";
      LOGGER.error(message);
      Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build();
      // When called reflectively from the results bean, this exception arrives wrapped and is only
      // logged there.
      throw new ClientApiOperationException(message, response);
    }
    String appIdentifier="";
    String devicePropertyKeyForTriggerState="";
    // Maps the constant to an app name and to the device property that flags a pending trigger;
    // any other number is rejected with a reference-not-found response.
    if (CommandConstants.COMMAND_REFERENCE_ID_SSW.equals(appConstant)){
        appIdentifier = "ssw";
        devicePropertyKeyForTriggerState="ssw_app.triggerNeeded";
    }else if(CommandConstants.COMMAND_REFERENCE_ID_SSE.equals(appConstant)){
        appIdentifier= "sse";
        devicePropertyKeyForTriggerState="sse_app.triggerNeeded";
    }else{
        final String message="client side delivered wrong type of reference id, expected Long, received: \""+command.getReferenceId()+"\"";
        LOGGER.error(message);
        Response response = Response.ok(ClientApiError.buildReferenceNotFound(), MediaType.APPLICATION_JSON).build();
        throw new ClientApiOperationException(message, response);
    }

    if (resultStatus == 0) {
        // Success clears the pending-trigger flag by storing the string false as a server
        // property; a failure status leaves the property unchanged.
        device.setProperty(devicePropertyKeyForTriggerState, Boolean.FALSE.toString(), DevicePropertyType.server);
        LOGGER.info(device + " - " + appIdentifier+ " successfully triggered");
    } else {
        LOGGER.info(device + ": could not trigger " + appIdentifier + ", error code delivered by client was \""+resultStatus+"\"");
    }

    return Response.ok().build();
  }
  /**
   * Parse the delivered profile payload to validate it
   * 
   * @param device
   * @param command
   * @throws CascadedNotRollbackedException
   */
  private void handleInstalledProfile(Device device, CommandResultJson command) throws CascadedNotRollbackedException {
    // A Simple XML Persister reads the payload as an SMCProfile only to check that it parses; the
    // parsed object is discarded.
    Serializer serializer = new Persister();
    try {
      // A null payload makes the ByteArrayInputStream constructor throw NullPointerException,
      // which the catch below also turns into a CascadedNotRollbackedException.
      serializer.read(SMCProfile.class, new ByteArrayInputStream(command.getCommandPayLoad()));
    } catch (Exception e) {
      String error = "delivered command payload could not be parsed";
      throw new CascadedNotRollbackedException(error, e);
    }
  }

  @Override
  public Logger getLogger() {
    return LOGGER;
  }

  @Override
  public String getAppIdentifier() {
    return "smc";
  }

  @Override
  public String getAssignedObjectKey(OsPlatform platform) {
    // Only the androidiot platform has an assigned object key; every other platform, and null,
    // gets null.
    return OsPlatform.androidiot.equals(platform) ? "android iot policy" : null;
  }
}
