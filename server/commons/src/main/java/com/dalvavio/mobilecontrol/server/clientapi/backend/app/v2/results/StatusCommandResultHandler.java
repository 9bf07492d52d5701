/*
 * Turns the v2 result of a device command into transition and device updates. Each handler reads
 * the command's result string through getResultStatus. A status of 0 marks the transition
 * successful, and any other value goes to handleErrorResults, which maps it to a transition state
 * and code. The wipe and decommission handlers first reset all device data with the matching
 * managed state, and the profile handler first inspects the installed profile through
 * handleInstalledProfile. The class-level MANDATORY attribute means every method must run inside
 * the caller's transaction, and handlers answer 200 OK even when the device reports a failure.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v2.results;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v2.Command;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * All actions from results of commands are handled here
 */
@Stateless(name = "AppV2StatusCommandResultHandler")
@TransactionAttribute(TransactionAttributeType.MANDATORY)
@Interceptors({DebugMethodCallInterceptor.class})
public class StatusCommandResultHandler implements Serializable {

	private static final long serialVersionUID = 3329604331638972130L;

	// Injected logger; handleErrorResults and both parse failures write through it.
	@Inject
	private Logger logger;
	
	// Matched to results for command id 1005; on status 0 the device data is reset before the
	// transition is marked successful, so a reset that throws leaves the transition untouched.
	@ResultHandlerMethod(commandId=1005L, commandName="HardReset")
	public Response handleResultWipeTransition(Transition transition, Device device, Command command) throws Exception {
		// Throws CascadedNotRollbackedException before any state changes when the result is not a
		// number.
		Long resultStatus = getResultStatus(command);
		// if wipe result code is 0, it's OK to wipe device data otherwise don't wipe
		if (resultStatus.longValue() == 0l) {
	    	// reset device data and set the managed state
			DeviceUtils.resetAllDeviceData(device, ManagedState.wiped);

	    	transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
	    	logger.info(device + " successfully wiped");
		} else {
			// A non-zero status leaves the device data as it is and only records the failure on
			// the transition.
			handleErrorResults(transition, device, resultStatus);
		}
		
		return Response.ok().build();
	}
	
	// Same flow as the wipe handler, for command id 1004, but the device ends up in the
	// decommissioned managed state.
	@ResultHandlerMethod(commandId=1004L, commandName="Decommission")
	public Response handleResultDecommissionTransition(Transition transition, Device device, Command command) throws Exception {
		Long resultStatus = getResultStatus(command);
    	// if decommission result code is 0, it's OK to delete device data otherwise don't delete
		if (resultStatus.longValue() == 0l) {
	    	// reset device data and set the managed state
			DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);
	    	
	    	transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
	    	logger.info(device + " successfully decommissioned");
		} else {
			handleErrorResults(transition, device, resultStatus);
		}
		
		return Response.ok().build();
	}

	// Handles command id 1006; on success the profile payload is parsed first, so a payload that
	// cannot be read throws and the transition keeps its previous state.
	@ResultHandlerMethod(commandId=1006L, commandName="applyConfigProfile")
	public Response handleResultInstallProfileTransition(Transition transition, Device device, Command command) throws Exception {
		Long resultStatus = getResultStatus(command);
    	// if result code is 0, the profile was installed
		if (resultStatus.longValue() == 0l) {
			// in case of a SMSec Profile we have to reset the SME unmanage property
			handleInstalledProfile(device, command, transition);
	    	transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
	    	
		} else {
			handleErrorResults(transition, device, resultStatus);
		}
		
		return Response.ok().build();
	}
	
	/**
	 * Handles results of general transition commands.
	 */
	public Response handleResultTransition(Transition transition, Device device, Command command) throws Exception {
		// Carries no ResultHandlerMethod annotation, so it is not matched by command id; it
		// changes only the transition state and leaves the device alone.
		Long resultStatus = getResultStatus(command);
    	// if result code is 0, it's OK
		if (resultStatus.longValue() == 0l) {
	    	transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
		} else {
			handleErrorResults(transition, device, resultStatus);
		}
		
		return Response.ok().build();
	}

	// Maps a non-zero client status onto the transition: each listed negative status becomes
	// STATE_COMPLETELY_FAILED with its own code, for example -4 gives -68 while -28 stays -28.
	private void handleErrorResults(Transition transition, Device device, Long resultStatus) {
		if (resultStatus.longValue() == -1l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -81, "system");
			
		} else if (resultStatus.longValue() == -2l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -82, "system");
			
		} else if (resultStatus.longValue() == -3l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -83, "system");
			
		} else if (resultStatus.longValue() == -4l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -68, "system");
			
		} else if (resultStatus.longValue() == -5l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -84, "system");
			
		} else if (resultStatus.longValue() == -6l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -85, "system");
			
		} else if (resultStatus.longValue() == -11l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -86, "system");
			
		} else if (resultStatus.longValue() == -14l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -87, "system");
			
		} else if (resultStatus.longValue() == -17l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -88, "system");
			
		} else if (resultStatus.longValue() == -18l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -89, "system");
			
		} else if (resultStatus.longValue() == -19l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -90, "system");
			
		} else if (resultStatus.longValue() == -20l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -91, "system");
			
		} else if (resultStatus.longValue() == -21l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -92, "system");
			
		} else if (resultStatus.longValue() == -22l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -93, "system");
			
		} else if (resultStatus.longValue() == -23l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -94, "system");
			
		} else if (resultStatus.longValue() == -28l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -28, "system");
			
		} else if (resultStatus.longValue() == -33l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -73, "system");
			
		} else if (resultStatus.longValue() == -39l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -95, "system");
			
		} else if (resultStatus.longValue() == -46l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -69, "system");
			
		} else if (resultStatus.longValue() == -47l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -80, "system");
			
		} else if (resultStatus.longValue() == -100l) {
			// -100 is the only listed status that does not fail the transition; it moves it to
			// waiting for user interaction with code 0.
			transition.updateTransitionState(TransitionState.STATE_WAITS_FOR_USER_INTERACTION, 0, "system");
			
		} else if (resultStatus.longValue() == -500l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
			
		} else if (resultStatus.longValue() == -30471l) {
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -70, "system");
			
		} else {
			// Any status not listed, a positive one included, is logged and stored with the same
			// code as -500.
			logger.error("delivered result status \"" + resultStatus + "\" is currently unknown and therefore marked as internal error, for " +  transition);
			transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
		}
	}

	// Parses the result as a signed decimal long, e.g. "-5" gives -5, so the returned value is
	// never null; null, empty, non-numeric or out-of-range text raises NumberFormatException,
	// which is logged and rethrown as CascadedNotRollbackedException.
	private Long getResultStatus(Command command) throws CascadedNotRollbackedException {
		String resultStatusStr = command.getResult();
		Long resultStatus = null;
		try{
			resultStatus = Long.parseLong(resultStatusStr);
		}catch(NumberFormatException e){
			String error = "delivered resultStatus is not valid: " + resultStatusStr;
			logger.error(error, e);
			throw new CascadedNotRollbackedException(error, e);
		}
		return resultStatus;
	}

	// Clears the "SME unmanage" server property only when the transition says its profile carries
	// SME settings and the device reported success for the profile's smencPolicy section.
	private void handleInstalledProfile(Device device, Command command,
			Transition transition) throws CascadedNotRollbackedException {
		final Serializer serializer = new Persister();
		final SMCProfile smcProfile;
		try {
			// The command payload holds the profile as XML and is read back into SMCProfile with a
			// new Simple XML Persister; any parse error is logged and wrapped.
			smcProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(command.getCommandPayLoad()));
		} catch (Exception e1) {
			final String error = "delivered command payload could not be parsed";
			logger.error(error, e1);
			throw new CascadedNotRollbackedException(error, e1);
		}
		// The property value is interpreted by BooleanParser; when the flag is not true, the
		// section scan is skipped entirely.
		boolean containsSMESettings = BooleanParser.isValueTrue(transition.getPropertyValue("profileContainsSMESettings"));
		
		if (containsSMESettings) {
			ProfileSection smencSection = null;
			// Only the first section of type smencPolicy is considered.
			for (ProfileSection section : smcProfile.getProfileSections()) {
				if (section.getType().equals("smencPolicy")) {
					smencSection = section;
					break;
				}
			}
			
			//smcProfile was successfully installed
    		//reset SME unmanage on the device
			if ( smencSection != null && smencSection.getResult() != null && smencSection.getResult().getCode() != null && 0 == smencSection.getResult().getCode().intValue()) {
				// A missing section, a missing result or code, or a non-zero code all leave the
				// property unchanged.
				device.setProperty("SME unmanage", "0", DevicePropertyType.server);
			}
		}
	}
}
