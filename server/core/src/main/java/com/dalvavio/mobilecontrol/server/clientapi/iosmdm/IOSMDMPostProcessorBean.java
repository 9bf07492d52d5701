/*
 * Decides the final state of an iOS MDM transition once the device's command results have arrived.
 * At startup, init scans the class's own methods for the TransitionPostProcessMethod annotation
 * and maps each transition type to its handler. postProcessTransition(Transition, Device) looks up
 * that handler, marks the transition as result-received, invokes the handler reflectively, and
 * then passes the transition to TransitionStateHandler. Most handlers read the command results,
 * which are stored as a JSON list in the transition property iosMDMCommandResults, and set a
 * successful or failed state with an error code. Some handlers also change the device, such as its
 * managed state or, after a wipe, all its data. Any failure is rethrown as a
 * ClientApiOperationNoRollbackException carrying a 500 response.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class IOSMDMPostProcessorBean {

    /**
     * Marks a private handler for one transition type. RUNTIME retention is required because init
     * reads the annotation reflectively. A handler must take exactly (Transition, Device), since
     * it is invoked with those two arguments.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @interface TransitionPostProcessMethod {

        TransitionType type();

    }


    @Inject
    private Logger logger;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    /**
     * Filled once by init and only read afterwards. Transition types with no entry are left
     * completely untouched by postProcessTransition: no state update and no state handler call.
     */
    private Map<TransitionType, Method> transitionPostProcessors;

    public IOSMDMPostProcessorBean() {

    }

    @PostConstruct
    protected void init() {

        transitionPostProcessors = new HashMap<TransitionType, Method>();

        // getDeclaredMethods includes private methods but returns them in no fixed order. If two
        // methods carried the same type, which one ends up in the map would be unspecified.
        for (Method m : IOSMDMPostProcessorBean.class.getDeclaredMethods()) {

            TransitionPostProcessMethod postProcess = m.getAnnotation(TransitionPostProcessMethod.class);

            if (postProcess != null) {
                transitionPostProcessors.put(postProcess.type(), m);
            }
        }
    }


    /**
     * MANDATORY makes the container reject calls made without an active transaction, so the state
     * and device changes made here join the caller's transaction.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void postProcessTransition(Transition transition, Device device) throws ClientApiOperationNoRollbackException {

        try {

            Method postProcessMethod = transitionPostProcessors.get(transition.getTransitionType());

            if (postProcessMethod != null) {

                // mark the transition as running before the type specific post processing sets the final state
                transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, transition.getErrorCode(), "system");
                // Method.invoke wraps a handler's own exception in InvocationTargetException. The
                // catch below turns that, like any other failure, into a no-rollback exception
                // with a 500 response.
                postProcessMethod.invoke(this, new Object[]{transition, device});
                // Runs only after the handler has set the final state, so the state handler sees
                // the outcome rather than the interim result-received state.
                transitionStateHandler.handleTransitionState(transition);
            }

        } catch (Exception e) {
            throw new ClientApiOperationNoRollbackException("could not post process " + transition + " and " + device, e, Response.serverError().build());
        }
    }

    /**
     * Fails with -26 when there are no command results; a failed device details request is only
     * logged. Otherwise, each settings group flagged in the transition properties needs an
     * acknowledged install command, and the first unacknowledged group fails the transition with
     * -45. Example: with profileContainsPlainSettings true and the only InstallProfile result
     * being NotNow, the transition fails with -45. With no flags set and a non-empty result list,
     * it succeeds whatever the results say.
     */
    @TransitionPostProcessMethod(type = TransitionType.install_profile)
    private void postProcessInstallProfileTransition(Transition transition, Device device) {

        logger.debug("postProcessInstallProfileTransition()");

        List<IOSMDMCommandResult> results = this.getIOSMDMCommandResultFromTransition(transition);

        if (results.isEmpty()) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -26, "system");
            return;
        }

        if (!this.isDeviceDetailsRequestSuccesful(results)) {

            // the device details request failed, this is only logged
            logger.warn("could not request device information for " + device + " and " + transition);
        }

        //... let's see if there were some settings that have been updated during the profile installation...

        boolean containsPlainIosSettings = BooleanParser.isValueTrue(transition.getPropertyValue("profileContainsPlainSettings"));
        boolean containsSMESettings = BooleanParser.isValueTrue(transition.getPropertyValue("profileContainsSMESettings"));
        boolean containsExtendedSettings = BooleanParser.isValueTrue(transition.getPropertyValue("profileContainsExtendedSettings"));

        // ...then we have to check that we got an acknowledge for these setting ...

        boolean installProfileAck = false;
        boolean smeSettingsAck = false;
        boolean extSettingsAck = false;

        // When a command name appears more than once, the last matching result in the list decides
        // its acknowledgement flag, because the loop does not break.
        for (IOSMDMCommandResult result : results) {

            if ("InstallProfile".equals(result.getCommandName()) || "InstallProvisioningProfile".equals(result.getCommandName())) {
                installProfileAck = "Acknowledged".equals(result.getResult());
            } else if ("InstallExtendedProfile".equals(result.getCommandName())) {
                extSettingsAck = "Acknowledged".equals(result.getResult());
            }
        }

        // ... and now set the result of the transition

        if (containsPlainIosSettings && !installProfileAck) {

            // no acknowledge result for plain settings -> transition is set to failed
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");
        } else if (containsExtendedSettings && !extSettingsAck) {

            // no acknowledge result for extended settings -> transition is set to failed
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");
        } else if (containsSMESettings && !smeSettingsAck) {

            // no acknowledge result for sme settings -> transition is set to failed
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");

        } else {

            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
        }

    }

    /**
     * The device is marked managed before the results are checked, so it stays managed even when
     * the device details request fails and the transition ends failed with -45. An empty or
     * unreadable result list counts as a failed details request.
     */
    @TransitionPostProcessMethod(type = TransitionType.enroll)
    private void postProcessEnrollTransition(Transition transition, Device device) {

        logger.debug("postProcessEnrollTransition()");

        device.setManagedState(ManagedState.managed);

        List<IOSMDMCommandResult> results = this.getIOSMDMCommandResultFromTransition(transition);

        if (isDeviceDetailsRequestSuccesful(results)) {

            // everything seems to be ok..., the transition is executed successfully

            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
        } else {

            // the device details request failed
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");
        }

        // we mark the ActiveSync ID as empty but not as deleted if we have received
        // the hint that this ID has been reset.

        if (DeviceUtils.isActiveSyncIdReset(device)) {
            device.setProperty("ActiveSync ID", "", DevicePropertyType.custom);
        }

        logger.info("enrollment for " + device + " is finished");

    }

    /**
     * The RESULT_RECEIVED update resets the error code to 0. The outcome then depends only on
     * whether isDeviceDetailsRequestSuccesful accepts the results, failing with -45 otherwise.
     */
    @TransitionPostProcessMethod(type = TransitionType.sync)
    private void postProcessSyncTransition(Transition transition, Device device) {

        logger.debug("postProcessSyncTransition()");

        transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");

        List<IOSMDMCommandResult> results = this.getIOSMDMCommandResultFromTransition(transition);

        if (isDeviceDetailsRequestSuccesful(results)) {

            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
        } else {

            // the device details request failed
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");
        }
    }

    /**
     * Delegates to the shared single-command check for the DeviceLock result.
     */
    @TransitionPostProcessMethod(type = TransitionType.lock)
    private void postProcessLockTransition(Transition transition, Device device) {

        logger.debug("postProcessLockTransition()");

        this.postProcessTransition(device, transition, "DeviceLock");
    }

    /**
     * Unlike the other handlers, it ignores the command results and decides only from the
     * airPlayDestinationResult property. Any value that BooleanParser does not read as true fails
     * the transition with -4.
     */
    @TransitionPostProcessMethod(type = TransitionType.airplay)
    private void postProcessRequestAirPlayTransition(Transition transition, Device device) {

        logger.debug("postProcessRequestAirPlayTransition()");

        boolean successful = BooleanParser.isValueTrue(transition.getPropertyValue("airPlayDestinationResult"));

        if (successful) {
            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
        } else {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -4, "system");
        }

    }

    /**
     * The uninstallProvisioningProfile property selects which command result is checked:
     * RemoveProvisioningProfile when it reads as true, RemoveProfile otherwise.
     */
    @TransitionPostProcessMethod(type = TransitionType.uninstall_profile)
    private void postProcessRemoveProfileTransition(Transition transition, Device device) {

        logger.debug("postProcessRemoveProfileTransition()");

        if (BooleanParser.isValueTrue(transition.getPropertyValue("uninstallProvisioningProfile"))) {

            this.postProcessTransition(device, transition, "RemoveProvisioningProfile");
        } else {

            this.postProcessTransition(device, transition, "RemoveProfile");
        }

    }

    /**
     * Checks the RemoveApplication result through the shared single-command check.
     */
    @TransitionPostProcessMethod(type = TransitionType.uninstall_app)
    private void postProcessRemoveAppTransition(Transition transition, Device device) {

        logger.debug("postProcessRemoveProfileTransition()");

        this.postProcessTransition(device, transition, "RemoveApplication");
    }

    /**
     * Only the first EraseDevice result counts. If it is acknowledged, the transition succeeds and
     * all device data is reset with the managed state set to wiped. Any other result fails the
     * transition with -45 and leaves the device data untouched. No EraseDevice result at all fails
     * it with -26.
     */
    @TransitionPostProcessMethod(type = TransitionType.wipe)
    private void postProcessWipeTransition(Transition transition, Device device) {

        logger.debug("postProcessWipeTransition()");

        // we check for the EraseDevice command result

        List<IOSMDMCommandResult> results = this.getIOSMDMCommandResultFromTransition(transition);

        boolean foundCommand = false;

        for (IOSMDMCommandResult result : results) {

            if ("EraseDevice".equals(result.getCommandName())) {

                foundCommand = true;

                if ("Acknowledged".equals(result.getResult())) {

                    transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");

                    // we delete all device data and set the managed state to "wiped"

                    DeviceUtils.resetAllDeviceData(device, ManagedState.wiped);

                    logger.info(device + " successfully wiped");

                } else {
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");
                }

                break;
            }
        }

        if (!foundCommand) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -26, "system");
        }
    }

    /**
     * The unlock transition type is evaluated from the ClearPasscode command result.
     */
    @TransitionPostProcessMethod(type = TransitionType.unlock)
    private void postProcessClearPasscodeTransition(Transition transition, Device device) {

        logger.debug("postProcessUnlockTransition()");

        this.postProcessTransition(device, transition, "ClearPasscode");
    }

    /**
     * Follows one of three paths. No results at all fails with -26. In settings-only mode, only
     * SendAppSettings is considered. Otherwise the InstallApplication result, together with the
     * managedState property, decides, and SendAppSettings must also be acknowledged when
     * appInstallSendManagedSettingsAndApp is set.
     */
    @TransitionPostProcessMethod(type = TransitionType.install_app)
    private void postProcessInstallAppTransition(Transition transition, Device device) {

        logger.debug("postProcessInstallAppTransition()");

        List<IOSMDMCommandResult> results = this.getIOSMDMCommandResultFromTransition(transition);

        if (results.isEmpty()) {

            logger.error("could not find command results for " + transition + " and " + device);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -26, "system");
            return;
        }

        //... let's see if there were some settings that have been updated during the app installation...

        String settingsOnly = transition.getPropertyValue("appInstallSendManagedSettingsOnly");

        //... if set then we look for the result of "SendAppSettings" only

        if (BooleanParser.isValueTrue(settingsOnly)) {

            // As in the shared single-command check, the first SendAppSettings result decides:
            // success on Acknowledged, -45 otherwise, and -26 when none is present.
            boolean foundCommand = false;

            for (IOSMDMCommandResult result : results) {

                if ("SendAppSettings".equals(result.getCommandName())) {

                    foundCommand = true;

                    if ("Acknowledged".equals(result.getResult())) {
                        transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
                    } else {
                        transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");
                    }

                    break;
                }
            }

            if (!foundCommand) {
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -26, "system");
            }

            return;
        }

        boolean foundInstallResult = false;
        boolean foundSettingsResult = false;

        // flag for waiting for result of send app settings command

        boolean waitingForSettingsCommand = BooleanParser.isValueTrue(transition.getPropertyValue("appInstallSendManagedSettingsAndApp"));

        // The values 100 and -3 are raw states passed straight to updateTransitionState in the
        // last branch below. The MAX_VALUE starting values never reach it: every branch that reads
        // the install values runs only after an InstallApplication result was found, and the
        // settings state is compared only when a SendAppSettings result was found.
        int resultingInstallCommandState = Integer.MAX_VALUE;
        int resultingInstallCommandErrorCode = Integer.MAX_VALUE;

        int resultingSettingsCommandState = Integer.MAX_VALUE;

        // we look for the result of “InstallApplication” and “SendAppSettings”

        for (IOSMDMCommandResult result : results) {

            // There is no break here, so with several InstallApplication results the last one sets
            // the install state and error code.
            if ("InstallApplication".equals(result.getCommandName())) {

                foundInstallResult = true;

                if (!"Acknowledged".equals(result.getResult())) {
                    resultingInstallCommandState = -3;
                    resultingInstallCommandErrorCode = -45;
                    continue;
                }

                // For an acknowledged install, the managedState property picks the outcome.
                // Managed gives 100 with 0, UserInstalledApp gives 100 with -67, and
                // ManagementRejected gives -3 with -67. Any other value, including a missing one,
                // gives -3 with -45.
                String managedState = transition.getPropertyValue("managedState");

                if ("Managed".equals(managedState)) {

                    resultingInstallCommandState = 100;
                    resultingInstallCommandErrorCode = 0;

                } else if ("UserInstalledApp".equals(managedState)) {

                    resultingInstallCommandState = 100;
                    resultingInstallCommandErrorCode = -67;

                } else if ("ManagementRejected".equals(managedState)) {

                    resultingInstallCommandState = -3;
                    resultingInstallCommandErrorCode = -67;

                } else {
                    resultingInstallCommandState = -3;
                    resultingInstallCommandErrorCode = -45;
                }

            } else if ("SendAppSettings".equals(result.getCommandName())) {

                foundSettingsResult = true;

                if ("Acknowledged".equals(result.getResult())) {

                    resultingSettingsCommandState = 100;

                } else {

                    resultingSettingsCommandState = -3;
                }

            }
        }

        // set the transition to the final state

        if (!foundInstallResult) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -26, "system");

        } else if (waitingForSettingsCommand && !foundSettingsResult) {

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -26, "system");

        } else if (waitingForSettingsCommand && foundSettingsResult) {

            // Example: an acknowledged install with managedState UserInstalledApp plus an
            // acknowledged SendAppSettings gives a successful state carrying error code -67. If
            // either state is not 100, the transition fails with -45 and the install's own error
            // code is dropped.
            if (resultingInstallCommandState == 100 && resultingSettingsCommandState == 100) {
                transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, resultingInstallCommandErrorCode, "system");
            } else {
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");
            }

        } else {

            // When no settings result is required, the install outcome is applied as is. For
            // example, ManagementRejected gives state -3 with error code -67.
            transition.updateTransitionState(resultingInstallCommandState, resultingInstallCommandErrorCode, "system");

        }

    }

    /**
     * Shared check for handlers that depend on one command. The first result whose name equals
     * commandName decides: Acknowledged succeeds and anything else fails with -45. If no result
     * matches, including when the list is empty, the transition fails with -26. commandName must
     * not be null, because equals is called on it.
     */
    protected void postProcessTransition(Device device, Transition transition, String commandName) {

        logger.debug("postProcessTransition()");

        // we check that the result of the given command is acknowledge

        List<IOSMDMCommandResult> results;
        boolean foundCommand = false;

        results = this.getIOSMDMCommandResultFromTransition(transition);

        for (IOSMDMCommandResult result : results) {

            if (commandName.equals(result.getCommandName())) {

                foundCommand = true;

                if ("Acknowledged".equals(result.getResult())) {

                    transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");

                } else {

                    logger.info("result for ios command \"" + commandName + "\" is \"" + result.getResult() + "\", set " + transition + " to failed state");

                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");
                }

                break;
            }
        }

        if (!foundCommand) {

            logger.info("could not find result for ios command \"" + commandName + "\", set " + transition + " to failed state");

            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -26, "system");
        }

    }

    /**
     * Accepts the results only if every entry, whatever its command, is Acknowledged, and all
     * eight device detail commands appear at least once. NotNow is tolerated only for
     * SecurityInfo. An empty list therefore returns false. Example: all eight commands
     * acknowledged except SecurityInfo answered NotNow returns true, but one extra InstallProfile
     * entry answered Error makes the result false.
     */
    protected boolean isDeviceDetailsRequestSuccesful(List<IOSMDMCommandResult> results) {

        boolean successful = true;

        boolean foundSecurityInfo = false;
        boolean foundInstalledApplicationList = false;
        boolean foundManagedApplicationList = false;

        boolean foundProfileList = false;
        boolean foundProvisioningProfileList = false;
        boolean foundCertificateList = false;
        boolean foundRestrictions = false;
        boolean foundDeviceInformation = false;

        for (IOSMDMCommandResult result : results) {

            // && binds tighter than ||, so the NotNow exception applies only to SecurityInfo. Once
            // one entry fails, the short-circuit skips this test for later entries, but the loop
            // still collects the found flags.
            successful = successful && ("Acknowledged".equals(result.getResult()) ||
                    "NotNow".equals(result.getResult()) && "SecurityInfo".equals(result.getCommandName()));

            if ("SecurityInfo".equals(result.getCommandName())) {
                foundSecurityInfo = true;
            } else if ("InstalledApplicationList".equals(result.getCommandName())) {
                foundInstalledApplicationList = true;
            } else if ("ManagedApplicationList".equals(result.getCommandName())) {
                foundManagedApplicationList = true;
            } else if ("ProfileList".equals(result.getCommandName())) {
                foundProfileList = true;
            } else if ("ProvisioningProfileList".equals(result.getCommandName())) {
                foundProvisioningProfileList = true;
            } else if ("CertificateList".equals(result.getCommandName())) {
                foundCertificateList = true;
            } else if ("Restrictions".equals(result.getCommandName())) {
                foundRestrictions = true;
            } else if ("DeviceInformation".equals(result.getCommandName())) {
                foundDeviceInformation = true;
            }
        }

        successful = successful && foundSecurityInfo;
        successful = successful && foundInstalledApplicationList;
        successful = successful && foundManagedApplicationList;
        successful = successful && foundProfileList;
        successful = successful && foundProvisioningProfileList;
        successful = successful && foundCertificateList;
        successful = successful && foundRestrictions;
        successful = successful && foundDeviceInformation;

        return successful;
    }

    /**
     * Never returns null. A missing or empty iosMDMCommandResults property yields an empty list,
     * and so does JSON that cannot be read as a list of IOSMDMCommandResult, which is also logged
     * as an error. Callers rely on this and treat an empty list as missing results.
     */
    protected List<IOSMDMCommandResult> getIOSMDMCommandResultFromTransition(Transition transition) {

        logger.debug("getIOSMDMCommandResultFromTransition()");

        try {
            ObjectMapper om = new ObjectMapper();

            List<IOSMDMCommandResult> results = null;

            String resultsJson = transition.getPropertyValue("iosMDMCommandResults");

            if (resultsJson != null && !resultsJson.isEmpty()) {

                results = om.readValue(resultsJson, om.getTypeFactory().constructCollectionType(List.class, IOSMDMCommandResult.class));
                return results;
            }

        } catch (Exception e) {

            logger.error("could not read iOS command result from transition property", e);
        }

        return new ArrayList<IOSMDMCommandResult>();
    }

}
