/*
 * Evaluates the iOS MDM command results stored on a transition and sets the transition's final
 * state and error code. When the bean is created, init scans this class for methods carrying
 * TransitionPostProcessMethod and maps each transition type to its handler. The public
 * postProcessTransition(Transition, Device) then looks up the handler for the transition, marks
 * the transition as result received and calls the handler by reflection. Handlers read the JSON
 * result list through getIOSMDMCommandResultFromTransition, and most of them pass a command name
 * to the shared postProcessTransition(Device, Transition, String). Across the handlers, -26 is set
 * where an expected result is absent and -45 mostly where a result was not acknowledged.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.iosmdm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.iosmdm.IOSMDMCommandResult;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * <p>
 * Contains post process methods for iOS MDM transitions.
 * </p>
 *
 * <p>
 * The methods annotated with {@link TransitionPostProcessMethod} are
 * registered per transition type and evaluate the iOS MDM command results
 * stored in the transition to set its final state.
 * </p>
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({
        DebugMethodCallInterceptor.class
})
public class IOSMDMPostProcessorBean {

    private static final Logger LOGGER = Logger.getLogger(IOSMDMPostProcessorBean.class);

    // Fired only by the enroll handler; the two qualifiers route each enrollment event to
    // observers that declare both of them.
    @Inject
    @OnPremEvent
    @CentralEvent
    protected Event<EventData> eventDataEvents;

    // Filled once in init and only read afterwards; one handler per transition type, so if two
    // methods were annotated with the same type, the one met later in the unordered
    // getDeclaredMethods scan would replace the other.
    private Map<TransitionType, Method> transitionPostProcessors;

    @PostConstruct
    void init() {
        transitionPostProcessors = new EnumMap<>(TransitionType.class);

        // getDeclaredMethods also returns private methods, which is why the handlers can be
        // private; they are invoked from inside this class, so Java's reflective access check
        // admits them without setAccessible.
        for (Method m : IOSMDMPostProcessorBean.class.getDeclaredMethods()) {
            // Found only because the annotation has runtime retention; methods without it return
            // null and are skipped.
            TransitionPostProcessMethod postProcess = m.getAnnotation(TransitionPostProcessMethod.class);
            if (postProcess != null) {
                transitionPostProcessors.put(postProcess.type(), m);
            }
        }
    }

    // Overrides the class-wide NOT_SUPPORTED, so the caller must already be inside a transaction
    // or the container rejects the call.
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void postProcessTransition(Transition transition, Device device) throws ClientApiOperationNoRollbackException {
        try {
            // Transition types without a registered handler pass through with no state change and
            // no exception.
            Method postProcessMethod = transitionPostProcessors.get(transition.getTransitionType());
            if (postProcessMethod != null) {
                // Moves the transition to result received while keeping its current error code;
                // the handler then writes the final state over it.
                transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, transition.getErrorCode(), "system");
                // An exception thrown inside a handler arrives wrapped in an
                // InvocationTargetException and is caught below like any other failure.
                postProcessMethod.invoke(this, transition, device);
            }
        } catch (Exception e) {
            // Every failure, whether in lookup, reflection or the handler itself, is reported with
            // a server-error response attached.
            throw new ClientApiOperationNoRollbackException("could not post process " + transition + " and " + device, e, Response.serverError().build());
        }
    }

    // An empty result list fails with -26; a failed device-details check is only logged and does
    // not affect the outcome, which depends only on the two settings flags and the matching
    // install acknowledgements.
    @TransitionPostProcessMethod(type = TransitionType.install_profile)
    private void postProcessInstallProfileTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessInstallProfileTransition()");

        List<IOSMDMCommandResult> results = getIOSMDMCommandResultFromTransition(transition);
        if (results.isEmpty()) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -26, "system");
            return;
        }

        if (!isDeviceDetailsRequestSuccesful(results)) {
            LOGGER.warn("could not request device information for " + device + " and " + transition);
        }

        boolean containsPlainIosSettings = BooleanParser.isValueTrue(transition.getPropertyValue("profileContainsPlainSettings"));
        boolean containsExtendedSettings = BooleanParser.isValueTrue(transition.getPropertyValue("profileContainsExtendedSettings"));

        boolean installProfileAck = false;
        boolean extSettingsAck = false;

        // If several install results appear, each assignment overwrites the previous one, so the
        // last matching result in the list wins, e.g. InstallProfile Acknowledged followed by
        // InstallProvisioningProfile Error leaves installProfileAck false.
        for (IOSMDMCommandResult result : results) {
            if ("InstallProfile".equals(result.getCommandName())
                    || "InstallProvisioningProfile".equals(result.getCommandName())) {
                installProfileAck = "Acknowledged".equals(result.getResult());
            } else if ("InstallExtendedProfile".equals(result.getCommandName())) {
                // WallpaperResultNotSupervised is accepted the same as Acknowledged for the
                // extended-settings command.
                extSettingsAck = StringUtils.equalsAny(result.getResult(), "WallpaperResultNotSupervised", "Acknowledged");
            }
        }
        
        // Plain settings are checked before extended ones; if neither flag is true, any non-empty
        // result list succeeds with code 0, whatever the commands answered.
        if (containsPlainIosSettings && !installProfileAck) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");

        } else if (containsExtendedSettings && !extSettingsAck) {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");

        } else {
            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
        }
    }

    // The enrollment event is fired and the device marked managed before the command results are
    // read, so both happen even when the device-details check fails.
    @TransitionPostProcessMethod(type = TransitionType.enroll)
    private void postProcessEnrollTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessEnrollTransition()");

        // enrollment or re-enrollment obtained
        if (!ManagedState.managed.equals(device.getManagedState())) {
            eventDataEvents.fire(EventGenerator.generateEnrollmentEventData(device, "mdm_agent", true));

        } else {
            eventDataEvents.fire(EventGenerator.generateEnrollmentEventData(device, "mdm_agent", false));
        }

        device.setManagedState(ManagedState.managed);

        List<IOSMDMCommandResult> results = getIOSMDMCommandResultFromTransition(transition);
        if (isDeviceDetailsRequestSuccesful(results)) {
            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");

        } else {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");
        }

        // reset active sync id after re-enrollment
        if (DeviceUtils.isActiveSyncIdReset(device)) {
            // The property is kept but set to an empty value rather than removed.
            device.setProperty("ActiveSync ID", "", DevicePropertyType.custom);
        }
        
        // remove activation lock bypass code
        device.removeProperty("ActivationLockBypassCode");

        LOGGER.info("enrollment for " + device + " is finished");
    }

    // Unlike the other handlers, this one sets result received again with error code 0, dropping
    // the code the dispatcher carried over before the device-details check decides the final
    // state.
    @TransitionPostProcessMethod(type = TransitionType.sync)
    private void postProcessSyncTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessSyncTransition()");

        transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");

        List<IOSMDMCommandResult> results = getIOSMDMCommandResultFromTransition(transition);
        if (isDeviceDetailsRequestSuccesful(results)) {
            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");

        } else {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");
        }
    }

    @TransitionPostProcessMethod(type = TransitionType.lock)
    private void postProcessLockTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessLockTransition()");
        // Success requires an Acknowledged DeviceLock result; a missing one fails with -26 and any
        // other answer with -45.
        postProcessTransition(device, transition, "DeviceLock");
    }

    // Ignores the stored command results and decides from a single transition property; anything
    // the parser does not accept as true fails with -4.
    @TransitionPostProcessMethod(type = TransitionType.airplay)
    private void postProcessRequestAirPlayTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessRequestAirPlayTransition()");

        boolean successful = BooleanParser.isValueTrue(transition.getPropertyValue("airPlayDestinationResult"));

        if (successful) {
            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");

        } else {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -4, "system");
        }
    }

    @TransitionPostProcessMethod(type = TransitionType.uninstall_profile)
    private void postProcessRemoveProfileTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessRemoveProfileTransition()");

        // The property selects which removal command's result is looked for, since provisioning
        // profiles and configuration profiles are removed by different commands.
        if (BooleanParser.isValueTrue(transition.getPropertyValue("uninstallProvisioningProfile"))) {
            postProcessTransition(device, transition, "RemoveProvisioningProfile");

        } else {
            postProcessTransition(device, transition, "RemoveProfile");
        }
    }

    @TransitionPostProcessMethod(type = TransitionType.uninstall_app)
    private void postProcessRemoveAppTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessRemoveProfileTransition()");
        postProcessTransition(device, transition, "RemoveApplication");
    }

    // Only the first EraseDevice result counts; the break stops at it, and with no such result the
    // transition fails with -26.
    @TransitionPostProcessMethod(type = TransitionType.wipe)
    private void postProcessWipeTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessWipeTransition()");

        boolean foundCommand = false;
        List<IOSMDMCommandResult> results = getIOSMDMCommandResultFromTransition(transition);
        for (IOSMDMCommandResult result : results) {

            if ("EraseDevice".equals(result.getCommandName())) {
                foundCommand = true;

                if ("Acknowledged".equals(result.getResult())) {
                    transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
                    // Device data is reset only after an Acknowledged erase, and the device ends
                    // up in the wiped managed state.
                    DeviceUtils.resetAllDeviceData(device, ManagedState.wiped);
                    LOGGER.info(device + " successfully wiped");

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

    @TransitionPostProcessMethod(type = TransitionType.unlock)
    private void postProcessClearPasscodeTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessUnlockTransition()");
        postProcessTransition(device, transition, "ClearPasscode");
    }

    // Two modes: settings-only transitions look just for SendAppSettings, otherwise an
    // InstallApplication result is required and a SendAppSettings result only when the transition
    // says settings were sent with the app.
    @TransitionPostProcessMethod(type = TransitionType.install_app)
    private void postProcessInstallAppTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessInstallAppTransition()");

        List<IOSMDMCommandResult> results = getIOSMDMCommandResultFromTransition(transition);
        if (results.isEmpty()) {
            LOGGER.error("could not find command results for " + transition + " and " + device);
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -26, "system");
            return;
        }

        // check if transition only installs managed settings
        String settingsOnly = transition.getPropertyValue("appInstallSendManagedSettingsOnly");
        // Settings-only mode mirrors the shared postProcessTransition logic for SendAppSettings:
        // first match decides, none found gives -26.
        if (BooleanParser.isValueTrue(settingsOnly)) {
            // only the first SendAppSettings command result is evaluated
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
        } else {
            boolean foundInstallResult = false;
            boolean foundSettingsResult = false;
            // True when the transition sent managed settings together with the app, which makes a
            // SendAppSettings result mandatory below.
            boolean waitingForSettingsCommand = BooleanParser.isValueTrue(transition.getPropertyValue("appInstallSendManagedSettingsAndApp"));

            int resultingInstallCommandState = Integer.MAX_VALUE;
            int resultingInstallCommandErrorCode = Integer.MAX_VALUE;
            int resultingSettingsCommandState = Integer.MAX_VALUE;

            for (IOSMDMCommandResult result : results) {

                if ("InstallApplication".equals(result.getCommandName())) {
                    foundInstallResult = true;
                    if (!"Acknowledged".equals(result.getResult())) {
                        resultingInstallCommandState = -3;
                        resultingInstallCommandErrorCode = -45;
                    } else {
                        // Compared case-insensitively; a missing or unknown value is treated like
                        // a non-acknowledged install, giving -3 and -45.
                        String managedState = transition.getPropertyValue("managedState");
                        
                        if ("Managed".equalsIgnoreCase(managedState)) {
                            resultingInstallCommandState = 100;
                            resultingInstallCommandErrorCode = 0;
                            
                        } else if ("UserInstalledApp".equalsIgnoreCase(managedState)) {
                            resultingInstallCommandState = 100;
                            resultingInstallCommandErrorCode = -67;
                            
                        } else if ("ManagementRejected".equalsIgnoreCase(managedState)) {
                            resultingInstallCommandState = -3;
                            resultingInstallCommandErrorCode = -67;

                        } else {
                            resultingInstallCommandState = -3;
                            resultingInstallCommandErrorCode = -45;
                        }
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

            // Order matters: a missing install result is reported first, then a missing settings
            // result when one was expected, both with -26.
            if (!foundInstallResult) {
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -26, "system");

            } else if (waitingForSettingsCommand && !foundSettingsResult) {
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -26, "system");

            } else if (waitingForSettingsCommand && foundSettingsResult) {
                // Both commands must reach 100; on success the install's error code is kept, so a
                // user-installed app succeeds with -67 rather than 0.
                if (resultingInstallCommandState == 100
                        && resultingSettingsCommandState == 100) {
                    transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, resultingInstallCommandErrorCode, "system");

                } else {
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");
                }
            } else {
                // Without expected settings, the install values are written unchanged, e.g.
                // ManagementRejected gives state -3 with code -67.
                transition.updateTransitionState(resultingInstallCommandState, resultingInstallCommandErrorCode, "system");
            }
        }
    }

    @TransitionPostProcessMethod(type = TransitionType.schedule_os_update)
    private void postProcessScheduleOsUpdateTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessScheduleOsUpdateTransition()");
        // Shared evaluation on the ScheduleOSUpdate result.
        postProcessTransition(device, transition, "ScheduleOSUpdate");
    }

    @TransitionPostProcessMethod(type = TransitionType.enable_lost_mode)
    private void postProcessEnableLostModeTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessEnableLostModeTransition()");
        // Shared evaluation on the EnableLostMode result.
        postProcessTransition(device, transition, "EnableLostMode");
    }

    @TransitionPostProcessMethod(type = TransitionType.disable_lost_mode)
    private void postProcessDisableLostModeTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessDisableLostModeTransition()");
        // Shared evaluation on the DisableLostMode result.
        postProcessTransition(device, transition, "DisableLostMode");
    }

    @TransitionPostProcessMethod(type = TransitionType.locate)
    private void postProcessLocateTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessLocateTransition()");
        // Shared evaluation on the DeviceLocation result; only the acknowledgement is checked
        // here, not any location data.
        postProcessTransition(device, transition, "DeviceLocation");
    }

    @TransitionPostProcessMethod(type = TransitionType.scream)
    private void postProcessScreamTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessScreamTransition()");
        // Shared evaluation on the PlayLostModeSound result.
        postProcessTransition(device, transition, "PlayLostModeSound");
    }


    // Only the first result whose command name matches decides: Acknowledged gives success with 0,
    // anything else -45, and later duplicates are ignored; for results [RemoveProfile Error,
    // RemoveProfile Acknowledged] the transition fails with -45.
    protected void postProcessTransition(Device device, Transition transition, String commandName) {
        LOGGER.debug("postProcessTransition()");

        boolean foundCommand = false;
        List<IOSMDMCommandResult> results = getIOSMDMCommandResultFromTransition(transition);
        for (IOSMDMCommandResult result : results) {

            if (commandName.equals(result.getCommandName())) {
                foundCommand = true;

                if ("Acknowledged".equals(result.getResult())) {
                    transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");

                } else {
                    LOGGER.info("result for ios command \"" + commandName + "\" is \"" + result.getResult() + "\", set " + transition +
                            " to failed state");
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");
                }

                break;
            }
        }

        if (!foundCommand) {
            LOGGER.info("could not find result for ios command \"" + commandName + "\", set " + transition +
                    " to failed state");
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -26, "system");
        }
    }

    // Succeeds only if every result in the list is Acknowledged, with NotNow also allowed for
    // SecurityInfo, and all seven device-detail commands appear; unrelated commands in the same
    // list count too, and an empty list returns false because no command is found.
    protected boolean isDeviceDetailsRequestSuccesful(List<IOSMDMCommandResult> results) {
        boolean successful = true;
        boolean foundSecurityInfo = false;
        boolean foundInstalledApplicationList = false;
        boolean foundManagedApplicationList = false;
        boolean foundProfileList = false;
        boolean foundProvisioningProfileList = false;
        boolean foundCertificateList = false;
        boolean foundDeviceInformation = false;

        for (IOSMDMCommandResult result : results) {
            // Once false, successful stays false, so one rejected result anywhere, e.g.
            // InstallProfile Error alongside seven Acknowledged detail results, fails the whole
            // check.
            successful = successful && (("Acknowledged".equals(result.getResult()))
                    || (("NotNow".equals(result.getResult())) && ("SecurityInfo".equals(result.getCommandName()))));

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

            } else if ("DeviceInformation".equals(result.getCommandName())) {
                foundDeviceInformation = true;
            }
        }

        // Presence of every detail command is required on top of the acknowledgement check; a list
        // lacking CertificateList fails even if all present results were acknowledged.
        successful = successful && foundSecurityInfo;
        successful = successful && foundInstalledApplicationList;
        successful = successful && foundManagedApplicationList;
        successful = successful && foundProfileList;
        successful = successful && foundProvisioningProfileList;
        successful = successful && foundCertificateList;
        successful = successful && foundDeviceInformation;

        return successful;
    }

    // A missing or empty property yields an empty list, and a parse failure is logged and also
    // yields an empty list, so callers treat unreadable results the same as missing ones.
    @SuppressWarnings("unchecked")
    protected List<IOSMDMCommandResult> getIOSMDMCommandResultFromTransition(
            Transition transition) {
        LOGGER.debug("getIOSMDMCommandResultFromTransition()");

        List<IOSMDMCommandResult> results = new ArrayList<IOSMDMCommandResult>();

        try {
            // A new mapper is built for each call rather than shared between calls.
            ObjectMapper om = new ObjectMapper();

            String resultsJson = transition.getPropertyValue("iosMDMCommandResults");
            if (StringUtils.isNotEmpty(resultsJson)) {
                // The collection type tells Jackson to build IOSMDMCommandResult elements; the
                // cast only satisfies the generic type and is not checked at runtime.
                results = (List<IOSMDMCommandResult>)
                        om.readValue(resultsJson, om.getTypeFactory().constructCollectionType(List.class, IOSMDMCommandResult.class));
            }
        } catch (Exception e) {
            LOGGER.error("could not read iOS command result from transition property", e);
        }

        return results;
    }

    // Runtime retention is required for the getAnnotation lookup in init, and the method target
    // limits the annotation to handler methods.
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @interface TransitionPostProcessMethod {

        // The transition type under which init registers the annotated method, one handler per
        // type.
        TransitionType type();
    }
}
