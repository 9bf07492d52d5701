/*
 * Turns the plist replies that iOS devices send for MDM commands into device and transition
 * updates, and picks the next command to send back. At startup init scans this class for methods
 * annotated with ResultHandlerMethod and maps each command id to its method, accepted statuses and
 * command name. handleCommandResult looks up that entry, stamps the last-seen date, and either
 * invokes the handler by reflection or records an Error or unexpected status on the transition.
 * Inventory handlers form a chain: device information, optional activation lock steps, profiles,
 * provisioning profiles, certificates, available OS updates when the major OS version is 9 or
 * above, then security information, which answers plain OK. The installed-apps reply leads to a
 * managed-apps request, and the two handlers share the data through an InstalledAppInfo row that
 * the first writes and the second reads and deletes.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.iosmdm;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.clientapi.backend.DeviceSyncTools;
import com.dalvavio.mobilecontrol.server.clientapi.backend.ProfileTools;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceInformationUpdateDAO;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.availableosupdates.AvailableOSUpdate;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.CertificateType;
import com.dalvavio.mobilecontrol.server.commons.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.iosmdm.IOSMDMCommand;
import com.dalvavio.mobilecontrol.server.commons.iosmdm.IOSMDMCommandResult;
import com.dalvavio.mobilecontrol.server.commons.iosmdm.IOSMDMConstants;
import com.dalvavio.mobilecontrol.server.commons.iosmdm.IOSMDMTools;
import com.dalvavio.mobilecontrol.server.clientapi.iosmdm.InstalledAppInfo;
import com.dalvavio.mobilecontrol.server.commons.iosmdm.InstalledAppInfoEntry;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.DeviceLocationTools;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jboss.logging.Logger;

/**
 * command result handler for ios mdm
 */

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class IOSMDMCommandResultHandler {

    private final static Logger LOGGER = Logger.getLogger(IOSMDMCommandResultHandler.class);
    // Prepended to the SerialNumber property to build an ActiveSync ID when the device has none or
    // an empty one; see the end of the device information handler, where serial ABC123 becomes
    // ApplABC123.
    private final static String ACTIVE_SYNC_ID_PREFIX = "Appl";

    // ios mdm error codes
    private final static int ERROR_STOREID_COULD_NOT_BE_VALIDATED = 12023;
    // Together with the other two codes in this group, an InstallApplication error carrying this
    // code re-sends the install command instead of failing the transition, until the retry counter
    // exceeds MAX_FAILED_ITUNES_AUTH.
    private final static int ERROR_CODE_ITUNES_ACCOUNT_NOT_LOGGED_IN = 12040;
    private final static int ERROR_CODE_LICENSE_NOT_FOUND = 12064;

    // Compared with a strict greater-than against the stored retry count, so with 4 the install is
    // re-sent five times: stored counts 0 to 4 each pass the check and are incremented, and the
    // sixth matching error, which reads 5, fails the transition.
    private static final int MAX_FAILED_ITUNES_AUTH = 4;

    // Loads and stores InstalledAppInfo rows and reads AppRevision and IosProfileRevision
    // entities; its writes join the transaction that handleCommandResult requires from its caller.
    @PersistenceContext
    private EntityManager em;

    // Only supplies the ManagedButUninstalled timeout; the value is multiplied by 60000 before it
    // is compared with millisecond timestamps, so it is taken as minutes.
    @Inject
    private MdmSystemConfiguration config;

    // Provides the raw profile bytes that the extended settings step parses into a MobileConfig.
    @Inject
    private ProfileTools profileTools;

    // Receives the OS version and the model name from the device information handler, in addition
    // to the plain device properties that handler writes.
    @Inject
    private DeviceInformationUpdateDAO deviceInformationUpdateDAO;

    // Builds a fresh InstallApplication command when a store, account or license related install
    // error is retried.
    @Inject
    private IOSMDMPreProcessorBean preProcessorBean;

    // Filled once in init and only read afterwards; keyed by the commandId of each annotated
    // handler, so a command id without an annotated method makes handleCommandResult throw.
    private Map<Long, ResultHandlerMethodContainer> resultHandlerMethods;

    /**
     * annotation for ios mdm result command handler methods
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface ResultHandlerMethod {
        /**
         * @return the commandId of the command whose command result this method can handle
         */
        long commandId();

        /**
         * @return the allowed states the command result must have for this method
         */
        String[] handlesStatus();

        /**
         * The name of the command
         *
         * @return
         */
        String commandName();
    }

    // Relies on RUNTIME retention of ResultHandlerMethod, otherwise getAnnotation returns null and
    // the map stays empty. Should two methods declare the same commandId, the one reached last in
    // getDeclaredMethods would win, and Java does not specify that order. The two-argument
    // handleExtendedSettingsResult overload has no annotation and is skipped.
    @PostConstruct
    void init() {
        resultHandlerMethods = new HashMap<>();
        // Only methods declared directly on this class are scanned, private ones included; methods
        // of superclasses or subclasses are not seen.
        for (Method m : IOSMDMCommandResultHandler.class.getDeclaredMethods()) {
            ResultHandlerMethod handler = m.getAnnotation(ResultHandlerMethod.class);
            if (handler != null) {
                // Each handler must take exactly (Device, String, NSDictionary, Transition) and
                // return CommandResultResponse, because handleCommandResult invokes it with that
                // argument list and casts the returned object.
                resultHandlerMethods
                        .put(handler.commandId(), new ResultHandlerMethodContainer(Arrays.asList(handler.handlesStatus()),
                                handler.commandName(), m));
            }
        }
    }

    // MANDATORY overrides the class-wide NOT_SUPPORTED, so the caller must already be inside a
    // transaction or the container rejects the call. Resolution goes: handler lookup by commandId,
    // then membership of the status in that handler's handlesStatus, then the generic Error
    // branch, then the unexpected-status branch. A listed status, including Error for handlers
    // that list it, always goes to the handler itself.
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public CommandResultResponse handleCommandResult(Device device, String status, NSDictionary dict, Transition transition, Long commandId)
            throws ClientApiOperationNoRollbackException, ClientApiOperationException {
        ResultHandlerMethodContainer resultHandler = this.resultHandlerMethods.get(commandId);

        // An unknown command id is raised as an exception that carries a 200 OK response rather
        // than an error status; the last-seen date is not touched in this case.
        if (resultHandler == null) {
            throw new ClientApiOperationException("could not find a result handler for command id " + commandId + " for " + device,
                    Response.status(Response.Status.OK).build());
        }

        // first update last seen
        device.setLastSeenDate(new Date());
        CommandResultResponse commandResponse;
        // contains uses exact, case-sensitive string equality, so a reply status must match the
        // annotation strings character for character, for example Acknowledged.
        if (resultHandler.getHandlesStatus().contains(status)) {
            try {
                Method m = resultHandler.getMethod();
                // The call is made on this directly, so it runs within the current call and
                // transaction and does not pass through the container proxy or its interceptors;
                // any exception the handler throws arrives wrapped in InvocationTargetException.
                Object resultObj = m.invoke(this, device, status, dict, transition);
                commandResponse = (CommandResultResponse) resultObj;
            } catch (Exception e) {
                // Any failure while invoking or casting, wrapped or not, is rethrown as
                // ClientApiOperationNoRollbackException with a server error response and the
                // original exception as cause.
                throw new ClientApiOperationNoRollbackException(
                        "could not handle ios mdm result for command " + resultHandler.getCommandName() + " with status \"" + status + "\" from " +
                                device, e, Response.serverError().build());
            }
        } else if ("Error".equals(status)) {
			// The error chain is read here only for handlers that do not list Error themselves;
			// handlers that accept Error read the chain on their own.
			String errorChain = IOSMDMTools.readErrorChain(dict);
			LOGGER.error(device + "replied error for command " + resultHandler.getCommandName() + ", reason: " + errorChain);
            // Without a transition the error is only logged; in both cases the device receives
            // plain OK and no follow-up command.
            if (transition != null) {
				IOSMDMTools.addCommandResult(transition,
						new IOSMDMCommandResult(resultHandler.getCommandName(), status, errorChain, new Date()));
            }
            commandResponse = new CommandResultResponse(Response.Status.OK);
        } else {
            // not allowed status for this command id
            LOGGER.error(device + "replied unexpected status \"" + status + "\" for command " + resultHandler.getCommandName());
            // Statuses such as NotNow sent for a handler that does not list them land here and are
            // recorded without an error chain.
            if (transition != null) {
                IOSMDMTools.addCommandResult(transition,
                        new IOSMDMCommandResult(resultHandler.getCommandName(), status, new Date()));
            }
            commandResponse = new CommandResultResponse(Response.Status.OK);
        }
        return commandResponse;
    }

    /**
     * parses a request device information result command result
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_DEVICE_INFO_ID, commandName = "DeviceInformation", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleRequestDeviceInformationResult(Device device, String status, NSDictionary dict, Transition transition) {
        // Copies each QueryResponses entry onto the device, mapping some keys to other names or
        // stores, then derives an ActiveSync ID if needed and hands off to
        // handleNextStepAfterDeviceInformationRequest. Any exception in the loop, including a
        // missing QueryResponses entry, stops processing with a ResultParseError record and plain
        // OK, while properties already written in the loop remain set.
        LOGGER.debug("handleRequestDeviceInformationResult()");
        String value;

        // read results from plist
        try {
            @SuppressWarnings("unchecked") NSDictionary queryResponses = (NSDictionary) dict.get("QueryResponses");
            // Keys are handled one at a time in the dictionary's iteration order; most comparisons
            // ignore case, but Model is compared exactly, so a differently cased model key falls
            // through to the generic branch and is stored as a plain property.
            for (Map.Entry<String, NSObject> entry : queryResponses.entrySet()) {
                // MEID-style keys go through DeviceUtils.setProperty instead of
                // device.setProperty, so their stored name and property type are decided in
                // DeviceUtils.
                if (DeviceUtils.isMeidOrEmeidKey(entry.getKey())) {
                    DeviceUtils.setProperty(device, entry.getKey(), String.valueOf(entry.getValue()));
                } else if ("PhoneNumber".equalsIgnoreCase(entry.getKey())) {
                    // The reported number is stored under a display-style property name rather
                    // than under the raw plist key.
                    device.setProperty("Reported phonenumber", String.valueOf(entry.getValue()), DevicePropertyType.device);
                } else if ("WiFiMAC".equalsIgnoreCase(entry.getKey())) {
                    DeviceUtils.setProperty(device, "Wi-Fi MAC address", entry.getValue().toString());
                } else if ("EASDeviceIdentifier".equalsIgnoreCase(entry.getKey())) {
                    // The identifier the device reports is kept apart from the ActiveSync ID
                    // property that may be generated at the end of this method.
                    device.setProperty("ActiveSync ID reported", entry.getValue().toString(), DevicePropertyType.device);
                } else if ("OSVersion".equalsIgnoreCase(entry.getKey())) {
                    String version = String.valueOf(entry.getValue());
                    device.setProperty(entry.getKey(), version, DevicePropertyType.device);
                    // Stored twice: as a device property under the original key and through the
                    // DAO, which also receives the fixed platform name iOS.
                    deviceInformationUpdateDAO.updateDeviceOs(device, version, "iOS");
                } else if ("Model".equals(entry.getKey())) {
                    String deviceModelName = String.valueOf(entry.getValue());
                    // The model is not written as a plain property in this branch; only the DAO
                    // receives it.
                    deviceInformationUpdateDAO.updateIosModelName(device, deviceModelName);
                } else if ("BatteryLevel".equalsIgnoreCase(entry.getKey())) {
                    // Stays --- when the reported value is negative or cannot be parsed as a
                    // number.
                    String batteryLevel = "---";

                    // try to parse the output value as double and convert it to string in %
                    try {
                        Double tmp = Double.valueOf(entry.getValue().toString());

                        // ignore a value of -1.0. use ---
                        if (tmp >= 0) {
                            // Converts the fraction to a percentage by truncation: 0.5 gives 50%
                            // and 1.0 gives 100%, while -1.0 fails the check and keeps ---.
                            batteryLevel = ((int) (tmp * 100)) + "%";
                        }
                    } catch (Exception e) {
                        // could not parse any value, set ---
                    }
                    device.setProperty(entry.getKey(), batteryLevel, DevicePropertyType.device);

                } else if ("DeviceName".equalsIgnoreCase(entry.getKey())) {
                    String deviceName = String.valueOf(entry.getValue());
                    device.setProperty(entry.getKey(), deviceName, DevicePropertyType.device);

                    Customer customer = device.getDeviceGroup().getCustomer();
                    // Renaming the device depends on the customer property
                    // native.ios.syncDeviceNameEnabled; the server-side flag written below records
                    // whether this report renamed the device, 1 for yes and 0 for no.
                    if (BooleanParser.isValueTrue(customer.getPropertyValue("native.ios.syncDeviceNameEnabled"))) {
                        device.setName(deviceName);
                        device.setProperty("iOS MDM device name synced", "1", DevicePropertyType.server);
                    } else {
                        device.setProperty("iOS MDM device name synced", "0", DevicePropertyType.server);
                    }

                    // all other
                } else {
                    // Every other key is stored verbatim as a device property, with String.valueOf
                    // of the plist object as the value.
                    device.setProperty(entry.getKey(), String.valueOf(entry.getValue()), DevicePropertyType.device);
                }
            }

            // generate activesync id if not available
            value = device.getPropertyValue("ActiveSync ID");
			// Only a missing or empty ActiveSync ID is replaced, so an existing one is kept.
			// SerialNumber is read after the loop, so a serial reported in this same response is
			// already used.
			if (StringUtils.isEmpty(value)) {
				device.setProperty("ActiveSync ID", ACTIVE_SYNC_ID_PREFIX + device.getPropertyValue("SerialNumber"),
						DevicePropertyType.custom);
			}
        } catch (Exception e) {
            // something went wrong during parsing the command result
            LOGGER.error("could not handle device info result from " + device, e);
            // No next command is sent after a parse failure, so the inventory chain stops at this
            // step.
            if (transition != null) {
                IOSMDMTools.addCommandResult(transition,
                        new IOSMDMCommandResult("DeviceInformation", "ResultParseError", new Date()));
            }
            return new CommandResultResponse(Response.Status.OK);
        }

        LOGGER.debug("processed requested device information of " + device);
        // The incoming status and transition are passed on so that the chosen next step records
        // the DeviceInformation result on the transition.
        return handleNextStepAfterDeviceInformationRequest(device, status, transition);
    }

    /**
     * find the next step over the requested device information
     * @param device
     * @param status
     * @param transition
     * @return
     */
    CommandResultResponse handleNextStepAfterDeviceInformationRequest(Device device, String status,
            Transition transition) {
        // Package-private so other code in this package can continue the chain after device
        // information. For a supervised device whose customer has activation lock bypass enabled,
        // it first requests the bypass code when none is stored, otherwise the
        // allow-activation-lock command when lock is not yet allowed; every other case goes to the
        // profile list request.
        String commandPlist;

        // The bypass code check comes before the allow check so the code is fetched first; the
        // bypass code handler then decides whether the allow step is still needed.
        if (DeviceUtils.isIosDeviceSupervised(device) && CustomerUtils.isActivationLockBypassActivated(
                device.getDeviceGroup().getCustomer()) &&
                StringUtils.isEmpty(device.getPropertyValue("ActivationLockBypassCode"))) {
            commandPlist = createRequestForActivationLockBypassCode(device, status, transition, "DeviceInformation");

        } else if (DeviceUtils.isIosDeviceSupervised(device) && CustomerUtils.isActivationLockBypassActivated(
                device.getDeviceGroup().getCustomer()) &&
                !DeviceUtils.isIosDeviceActivationLockAllowed(device)) {
            commandPlist = createCommandToAllowActivationLock(device, status, transition, "DeviceInformation");

        } else {
            commandPlist = createRequestForProfiles(device, status, transition, "DeviceInformation");
        }

		return new CommandResultResponse(commandPlist);
    }

	// Records the previous command's result under formerCommand, then builds the
	// allow-activation-lock command tied to the transition id, or to -1 when there is no
	// transition, in which case nothing is recorded. Called from the device information step and
	// from the bypass code handler.
	public String createCommandToAllowActivationLock(Device device, String status, Transition transition,
                                                   String formerCommand) {
         String commandPlist;

         /**
          * ensure the order: device information request, activation lock bypass code request, enable activation lock
         */
         if (transition == null) {
             // command is not associated with a transition
             commandPlist = IOSMDMTools.createAllowActivationLockCommand(-1L);

         } else {
             // The former command's result is recorded here instead of by the caller, which is why
             // callers pass their own status and command name through.
             IOSMDMTools.addCommandResult(transition,
                 new IOSMDMCommandResult(formerCommand, status, new Date()));
            commandPlist = IOSMDMTools.createAllowActivationLockCommand( transition.getTransitionId());
         }
         LOGGER.debug("created command result response to enable activation lock for " + device);
         return commandPlist;
     }

	// Same pattern for the bypass code request: record formerCommand with its status when a
	// transition exists, then build the request with the transition id or -1.
	public String createRequestForActivationLockBypassCode(Device device, String status, Transition transition,
                                                      String formerCommand) {
        String commandPlist;

        /**
         * request device information, activation lock bypass code request, enable activation lock
        */
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.createRequestActivationLockBypassCodeCommand(-1L);

        } else {
            IOSMDMTools.addCommandResult(transition,
                    new IOSMDMCommandResult(formerCommand, status, new Date()));
            commandPlist = IOSMDMTools.createRequestActivationLockBypassCodeCommand( transition.getTransitionId());
        }
        LOGGER.debug("created command result response to request activation lock bypass code of " + device);
    	return commandPlist;
    	}

	// Shared exit of every branch of the activation lock steps: records formerCommand when a
	// transition exists, then asks for the installed profile list, whose handler continues the
	// inventory chain.
	public String createRequestForProfiles(Device device, String status, Transition transition, String formerCommand) {
		String commandPlist;
		if (transition == null) {
			// command is not associated with a transition
            commandPlist = IOSMDMTools.createRequestProfilesCommand(-1L);
        } else {
            IOSMDMTools.addCommandResult(transition,
                    new IOSMDMCommandResult(formerCommand, status, new Date()));
            commandPlist = IOSMDMTools.createRequestProfilesCommand(transition.getTransitionId());
        }
        LOGGER.debug("created command result response to request profiles of " + device);
        return commandPlist;
    }

    /**
	 * parses a allow activation lock command result, then creates the request for the installed profiles
     *
     * @param device
     * @param status
	 * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.ALLOW_ACTIVATION_LOCK_ID, commandName = "AllowActivationLockForSupervisedDevice",
    		handlesStatus = { "Acknowledged" })
	private CommandResultResponse handleAllowActivationLockResult(Device device, String status, NSDictionary dict,
			Transition transition) {
        LOGGER.debug("handleAllowActivationLockResult()");
        LOGGER.debug("processed requested enable activation lock result of " + device);
        // The flag is set from the acknowledgement alone, without waiting for a new device report,
        // and the chain then continues with the profile list request.
        device.setProperty("IsActivationLockAllowedForSupervisedDevice",
                BooleanParser.parseStringText(true),
                DevicePropertyType.device);

        String commandPlist = createRequestForProfiles(device, status, transition, "AllowActivationLockForSupervisedDevice");

        return new CommandResultResponse(commandPlist);
    }

    /**
     * parses a request activation lock bypass code command result, then creates a response with the cmd to allow
     * activation lock if needed, otherwise with the request for the installed profiles
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_ACTIVATION_LOCK_BYPASS_CODE_ID, commandName = "ActivationLockBypassCode",
            handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleRequestActivationLockBypassCodeResult(Device device, String status,
                                                                             NSDictionary dict, Transition transition) {
        LOGGER.debug("handleRequestActivationLockBypassCodeResult()");
        LOGGER.debug("processed requested activation lock bypass code result of " + device);
        String commandPlist;

        // A missing code is only logged and the chain still moves on to profiles; the property
        // stays empty, so the device information step can request the code again on a later pass.
        NSObject bypasscode = dict.get("ActivationLockBypassCode");
        if (bypasscode == null) {
            LOGGER.error("could not parse activation lock bypass code result from " + device);
        } else {
			// Stored as the toString of the plist value under the same key the device information
			// step checks.
			device.setProperty("ActivationLockBypassCode", bypasscode.toString(),
                    DevicePropertyType.device);
        }
        // The allow step is reached only together with a freshly received code, so activation lock
        // is not allowed in a pass where the code could not be read.
        if (bypasscode != null && !DeviceUtils.isIosDeviceActivationLockAllowed(device)) {
            commandPlist = createCommandToAllowActivationLock(device, status, transition, "ActivationLockBypassCode");
        } else {
            commandPlist = createRequestForProfiles(device, status, transition, "ActivationLockBypassCode");
        }

        return new CommandResultResponse(commandPlist);

    }

    /**
     * parses a request managed apps command result, then starts the request device information command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_MANAGED_APPS_LIST_ID, commandName = "ManagedApplicationList", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleRequestManagedAppsResult(Device device, String status, NSDictionary dict, Transition transition) {
        // Merges the managed app list with the installed app details saved by the installed-apps
        // handler, drives install_app transitions that are polling for completion, syncs the
        // remaining apps and asks for device information next. The body sits in try/finally so the
        // saved InstalledAppInfo row is removed on every exit, including the early returns for
        // parse errors and pending installs.
        LOGGER.debug("handleRequestManageddAppsResult()");
        
        InstalledAppInfo appInfo = null;
        
        try {
	        // read info from db
	        appInfo = em.find(InstalledAppInfo.class, device.getDeviceId());
	        
	        // Falls back to an empty list when no row exists, the JSON is empty or it cannot be
	        // read, so parsing continues without the extra installed app details.
	        List<InstalledAppInfoEntry> installedAppInfos = Collections.emptyList();
	        
	        try {
	                
	            if (appInfo != null && !StringUtils.isEmpty(appInfo.getAppInfoJson())) {
	                ObjectMapper om = new ObjectMapper();
	                // The anonymous TypeReference keeps the generic element type, so Jackson
	                // builds InstalledAppInfoEntry objects instead of plain maps.
	                installedAppInfos = om.readValue(appInfo.getAppInfoJson(), new TypeReference<List<InstalledAppInfoEntry>>() {});
	            }
	        } catch (Exception e) {
	            // Read failures are only logged; a broken row is still deleted in the finally
	            // block.
	            LOGGER.error("could not read installed app info", e);
	        }
	
	        // read results from plist
	        Map<String, InstalledApp> installedApps = null;
	        try {
	            // The second argument supplies the installed app details; the resulting map is
	            // keyed by app identifier, which the install_app check below uses for its lookup.
	            installedApps = IOSMDMTools.parseManagedAppsResult(dict, installedAppInfos);
	        } catch (ParseException e) {
	            LOGGER.error("could not parse managed apps result from " + device, e);
	            if (transition != null) {
					IOSMDMTools.addCommandResult(transition,
							new IOSMDMCommandResult("ManagedApplicationList", "ResultParseError", new Date()));
	            }
	            return new CommandResultResponse(Response.Status.OK);
	        }
	        
	        // Only install_app transitions that install the app itself are checked here;
	        // settings-only installs skip straight to syncing.
	        if (transition != null && transition.getTransitionType() == TransitionType.install_app
	                && !BooleanParser.isValueTrue(transition.getPropertyValue("appInstallSendManagedSettingsOnly"))) {
	            // heavy logic to check if the app with the given identifier has been successfully installed or not
	            String appIdentifer = transition.getPropertyValue("appIdentifier");
	            LOGGER.debug(device + " needs to have the app \"" + appIdentifer + "\" installed managed");
	            // A missing entry means the device reported no status for the app; the transition
	            // is left unchanged and the reply is plain OK without a next command.
	            InstalledApp app = installedApps.get(appIdentifer);
	            if (app == null) {
	                LOGGER.warn(device + " did not reply app status for app with identifer \"" + appIdentifer + "\"");
	                return new CommandResultResponse(Response.Status.OK);
	            }
	            String appStatus = app.getStatus();
	            LOGGER.debug("the managed installation state for app \"" + appIdentifer + "\" on " + device + " is " + appStatus);
	            // Overwritten with each polled status, so managedState holds the latest status
	            // reported in a managed-apps reply.
	            transition.setProperty("managedState", appStatus);
	            List<String> installAppInProgressStatesLowerCase = IOSMDMConstants.INSTALL_APP_IN_PROGRESS_STATES_LOWER_CASE;
	            // In-progress states return OK with the second flag set, like every wait branch in
	            // this method, and leave the transition state untouched.
	            if (installAppInProgressStatesLowerCase.contains(appStatus)) {
	                // installation is still in progress , do nothing here.
	                LOGGER.debug("app installation with identifier \"" + appIdentifer + "\" for " + device +
	                        " is not completed yet");
	                return new CommandResultResponse(Response.Status.OK, true);
	            } else if (IOSMDMConstants.INSTALL_APP_STATE_MANAGED_BUT_UNINSTALLED_LOWER_CASE.equals(appStatus)) {
	                // this status might change after a short (?) time to installed. do nothing here, wait for another poll
	                String managedButUninstalled = transition.getPropertyValue("ManagedButUninstalledState");
	                // The first sighting of ManagedButUninstalled stores the current epoch
	                // milliseconds on the transition; later polls measure elapsed time from that
	                // stamp.
	                if (StringUtils.isEmpty(managedButUninstalled)) {
	                    transition.setProperty("ManagedButUninstalledState", String.valueOf(System.currentTimeMillis()));
	                    LOGGER.debug("app installation with identifier \"" + appIdentifer + "\" for " + device + " is not completed yet");
	                    return new CommandResultResponse(Response.Status.OK, true);
	                } else {
	                    long managedButUninstalledTimestamp = 0;
	                    try {
	                        // An unparseable stamp leaves 0, which makes the elapsed time larger
	                        // than any timeout, so the timeout branch runs at once.
	                        managedButUninstalledTimestamp = Long.parseLong(managedButUninstalled);
	                    } catch (NumberFormatException e) {
	                        LOGGER.error(
	                                "could not parse transition property \"ManagedButUninstalledState\" from " + transition
	                                        + " to long");
	                    }
	                    // With a configured value of 10 the limit is 10 * 1000 * 60 = 600000 ms,
	                    // so a stamp older than ten minutes falls through to the result-received
	                    // update below instead of waiting.
	                    if (System.currentTimeMillis() - managedButUninstalledTimestamp >
	                            config.getCoreManagedButUninstalledTimeout() * 1000L * 60L) {
	                        // we have this state for too long - looks like the app will never be installed managed
	                        LOGGER.info("app installation \"" + transition + "\" on \"" + device + "\" reported status " +
	                                "ManagedButUninstalled" +
	                                " for too long, most likely status will not change anymore. Task will fail.");
	                    } else {
	                        // return ok and wait for another poll
	                        LOGGER.debug("app installation with identifier \"" + appIdentifer + "\" for " + device +
	                                " is not completed yet");
	                        return new CommandResultResponse(Response.Status.OK, true);
	                    }
	                }
	            }
	            // Reached for every status that is neither in progress nor a still-waiting
	            // ManagedButUninstalled, so the transition leaves its waiting state whatever final
	            // value managedState holds.
	            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
	        }
	            
	        /**
	         * Remove the apps whose installation is still in progress or which are managed but uninstalled
	         * from the managed apps list before synchronizing it.
	         */
	        List<String> toRemove = new LinkedList<String>();
	        // Keys are collected first and removed in a second loop, because removing entries
	        // while iterating the entrySet would break the iteration for the usual map types; the
	        // removed apps are left out of the set handed to synchronizeInstalledApps.
	        for (Map.Entry<String, InstalledApp> entry : installedApps.entrySet()) {
	            if (IOSMDMConstants.INSTALL_APP_IN_PROGRESS_STATES_LOWER_CASE.contains(entry.getValue().getStatus())) {
	                toRemove.add(entry.getKey());
	            } else if (IOSMDMConstants.INSTALL_APP_STATE_MANAGED_BUT_UNINSTALLED_LOWER_CASE
	                    .equals(entry.getValue().getStatus())) {
	                toRemove.add(entry.getKey());
	            }
	        }
	        for (String string : toRemove) {
	            installedApps.remove(string);
	        }
	        // synchronize installed apps to this repo
	        DeviceSyncTools.synchronizeInstalledApps(device, installedApps.values());
	
	        LOGGER.debug("processed requested installed managed apps result of " + device);
	        String commandPlist = null;
	        // Managed apps is the last step of the app inventory; device information comes next,
	        // whose handler leads into the profile and certificate chain.
	        if (transition == null) {
	            // command is not associated with a transition
	            commandPlist = IOSMDMTools.createRequestDeviceInformationCommand(-1L);
	        } else {
	            // add command result to transition
	            IOSMDMTools.addCommandResult(transition,
	                    new IOSMDMCommandResult("ManagedApplicationList", status, new Date()));
	            commandPlist = IOSMDMTools.createRequestDeviceInformationCommand(transition.getTransitionId());
	        }
	
	        LOGGER.debug("created command result response to request device information of " + device);
	        return new CommandResultResponse(commandPlist);
        } finally {
	        // Runs on every return path. The row only carries data from the installed-apps reply
	        // to this one, so a later managed-apps reply without a new installed-apps reply parses
	        // with an empty list.
	        if (appInfo != null) {
	            // remove entry from db because it is not needed any longer
	            em.remove(appInfo);
	        }
        }
    }

    /**
     * parses a request installed apps command result, then starts the request managed apps command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_INSTALLED_APPS_ID, commandName = "InstalledApplicationList", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleRequestInstalledAppsResult(Device device, String status, NSDictionary dict, Transition transition) {
        // Parses the installed app list and keeps it as JSON in an InstalledAppInfo row keyed by
        // device id, then requests the managed app list, whose handler reads and deletes that row.
        LOGGER.debug("handleRequestInstalledAppsResult()");

        // read results from plist
        try {
            List<InstalledAppInfoEntry> installedApps = IOSMDMTools.parseInstalledAppListResult(dict);
            
            LOGGER.debug(device + " reported " + installedApps.size() + " installed apps");
            
            // save info in db
        	InstalledAppInfo appInfo = em.find(InstalledAppInfo.class, device.getDeviceId());
        	
        	// A new row must be persisted explicitly; a row found by em.find is already managed,
        	// so setting its JSON is enough for the change to be written with the transaction.
        	boolean persist = false;
        	
        	if (appInfo == null) {
        		appInfo = new InstalledAppInfo();
        		appInfo.setDeviceId(device.getDeviceId());
        		persist = true;
        	}
        	
            ObjectMapper om = new ObjectMapper();            
            appInfo.setAppInfoJson(om.writeValueAsString(installedApps));
            
            if (persist) {
                em.persist(appInfo);
            }
            
        } catch (ParseException e) {
            // ParseException is caught ahead of the general Exception only to get its own log
            // text; both end with a ResultParseError record and plain OK without a next command.
            LOGGER.error("could not parse installed apps result from " + device, e);
            if (transition != null) {
				IOSMDMTools.addCommandResult(transition,
						new IOSMDMCommandResult("InstalledApplicationList", "ResultParseError", new Date()));
            }
            return new CommandResultResponse(Response.Status.OK);
        } catch (Exception e) {
        	LOGGER.error("could not write installed app info json", e);
        	if (transition != null) {
        		IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("InstalledApplicationList", "ResultParseError", new Date()));
        	}
        	return new CommandResultResponse(Response.Status.OK);
        }

        LOGGER.debug("processed requested installed apps result of " + device);
        String commandPlist;
        // The managed app list request always follows, so the two app replies arrive in this order
        // and share the stored row.
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.createRequestManagedAppsCommand(-1L);
        } else {
            // add command result to transition
            IOSMDMTools.addCommandResult(transition,
                    new IOSMDMCommandResult("InstalledApplicationList", status, new Date()));
            commandPlist = IOSMDMTools.createRequestManagedAppsCommand(transition.getTransitionId());
        }

        LOGGER.debug("created command result response to request managed apps of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * This method parses a request profiles command result, then starts the request installed provisiong profiles command
     * with the result handler method
     * This method itself is never directly called from the server-core, only indirectly via the handleCommandResult
     * method
     *
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_INSTALLED_PROFILES_ID, commandName = "ProfileList", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleRequestProfilesResult(Device device, String status, NSDictionary dict, Transition transition) {
        // Parses the profile list, syncs it into the device's installed profiles with the
        // provisioning flag false, and asks for provisioning profiles next; a parse error stops
        // the chain with ResultParseError and plain OK.
        LOGGER.debug("handleRequestProfilesResult()");

        // read results from plist
        List<InstalledProfile> receivedProfiles = null;
        try {
            receivedProfiles = IOSMDMTools.parseInstalledProfileListResult(dict);
        } catch (ParseException e) {
            LOGGER.error("could not handle installed profile result from " + device, e);
            if (transition != null) {
				IOSMDMTools.addCommandResult(transition,
						new IOSMDMCommandResult("ProfileList", "ResultParseError", new Date()));
            }
            return new CommandResultResponse(Response.Status.OK);
        }
        // synchronize installed profiles to this repo
        IOSMDMTools.synchronizeInstalledProfiles(device, receivedProfiles, false);

        LOGGER.debug("processed requested installed profiles result of " + device);
        String commandPlist;
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.createRequestProvisioningProfilesCommand(-1L);
        } else {
            // add command result to transition
            IOSMDMTools.addCommandResult(transition,
                    new IOSMDMCommandResult("ProfileList", status, new Date()));
            commandPlist = IOSMDMTools.createRequestProvisioningProfilesCommand(transition.getTransitionId());
        }

        LOGGER.debug("created command result response to request provisioning profiles of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * parses a provisionig profile list command result, then starts the request certificates command result handler
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_INSTALLED_PROVISIONING_PROFILES_ID, commandName = "ProvisioningProfileList", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleRequestProvisioningProfilesResult(Device device, String status, NSDictionary dict, Transition transition) {
        // Mirrors the profile handler but syncs with the provisioning flag true, keeping both
        // kinds of profile apart, and continues with the certificate list request.
        LOGGER.debug("handleRequestProvisioningProfilesResult()");

        // read results from plist
        List<InstalledProfile> receivedProvisioningProfiles = null;
        try {
            receivedProvisioningProfiles = IOSMDMTools.parseInstalledProvisioningProfileListResult(dict);
        } catch (ParseException e) {
            LOGGER.error("could not handle installed provisioning profile result from " + device, e);
            if (transition != null) {
				IOSMDMTools.addCommandResult(transition,
						new IOSMDMCommandResult("ProvisioningProfileList", "ResultParseError", new Date()));
            }
            return new CommandResultResponse(Response.Status.OK);
        }

        // synchronize installed provisioning profiles to this repo
        IOSMDMTools.synchronizeInstalledProfiles(device, receivedProvisioningProfiles, true);

        LOGGER.debug("processed requested installed provisioning profiles result of " + device);
        String commandPlist;
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.createRequestCertificatesCommand(-1L);
        } else {
            // add command result to transition
			IOSMDMTools.addCommandResult(transition,
					new IOSMDMCommandResult("ProvisioningProfileList", status, new Date()));
            commandPlist = IOSMDMTools.createRequestCertificatesCommand(transition.getTransitionId());
        }

        LOGGER.debug("created command result response to request certificates of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * parses a request certificates command, then requests the available os updates on iOS 9 or greater,
     * otherwise the security information.
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_INSTALLED_CERTIFICATES_ID, commandName = "CertificateList", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleRequestCertificatesResult(Device device, String status, NSDictionary dict, Transition transition) {
        // Builds InstalledCertificate objects from the certificate data in each CertificateList
        // entry, syncs them to the device, then picks the OS update request or the security
        // information request by major OS version.
        LOGGER.debug("handleRequestCertificatesResult()");

        // read results from plist
        List<InstalledCertificate> receivedCertificates = new ArrayList<InstalledCertificate>();
        try {
            // A missing CertificateList or a value of another plist type fails the whole reply in
            // the outer catch, with ResultParseError and plain OK.
            NSArray certificates = (NSArray) dict.get("CertificateList");
            for (NSObject obj : certificates.getArray()) {
                NSDictionary certDict = (NSDictionary) obj;
                NSData certData = (NSData) certDict.get("Data");
                // The inner try skips only the certificate that cannot be read, so one bad entry
                // does not drop the others from the sync.
                try {
                    X509Certificate cert = (X509Certificate) CertTools.getCertFromByteArray(certData.bytes());
                    InstalledCertificate installedCert = new InstalledCertificate();
                    // The fingerprint is the SHA-256 of the encoded certificate as lower-case hex,
                    // 64 characters long.
                    installedCert.setFingerprint(DigestUtils.sha256Hex(cert.getEncoded()));
                    installedCert.setSubjectDN(cert.getSubjectX500Principal().toString());
                    installedCert.setIssuerDN(cert.getIssuerX500Principal().toString());
                    installedCert.setValidFrom(cert.getNotBefore());
                    installedCert.setValidTo(cert.getNotAfter());
                    // The encoded certificate bytes are kept as Base64 text on the installed
                    // certificate.
                    installedCert.setX509Data(Base64.encodeBase64String(cert.getEncoded()));
                    // String.valueOf turns a missing CommonName into the text null.
                    installedCert.setCommonName(String.valueOf(certDict.get("CommonName")));
                    // Any value that BooleanParser does not read as true, including a missing
                    // IsIdentity, makes the certificate type root.
                    boolean isIdentity = BooleanParser.isValueTrue(String.valueOf(certDict.get("IsIdentity")));
                    if (isIdentity) {
                        installedCert.setCertificateType(CertificateType.identity);
                    } else {
                        installedCert.setCertificateType(CertificateType.root);
                    }
                    receivedCertificates.add(installedCert);
                } catch (Exception e) {
                    LOGGER.warn("could not parse received certificate from " + device, e);
                }
            }
        } catch (Exception e) {
            LOGGER.error("could not handle installed certificate response from " + device, e);
            if (transition != null) {
				IOSMDMTools.addCommandResult(transition,
						new IOSMDMCommandResult("CertificateList", "ResultParseError", new Date()));
            }
            return new CommandResultResponse(Response.Status.OK);
        }

        // synchronize installed certificates to this repo
        DeviceSyncTools.synchronizeInstalledCertificates(device, receivedCertificates);

        LOGGER.debug("processed requested installed certificates result of " + device);

        // -1 marks a command not tied to a transition; the same variable serves both possible next
        // commands below.
        long transitionId = -1L;

        // add command result to transition
        if (transition != null) {
			IOSMDMTools.addCommandResult(transition,
					new IOSMDMCommandResult("CertificateList", status, new Date()));
            transitionId = transition.getTransitionId();
        }

        // A major version of 9 or above first asks for available OS updates, whose handler then
        // requests security information; a major version of 8 goes straight to security
        // information.
        boolean isIos9orGreater = DeviceUtils.getOsMajorVersion(device) >= 9;
        String commandPlist;
		if (isIos9orGreater) {
			commandPlist = IOSMDMTools.createRequestAvailableOsUpdateCommand(transitionId);
            LOGGER.debug("created command result response to request available os updates for " + device);
        } else {
            commandPlist = IOSMDMTools.createRequestSecurityInformationCommand(transitionId);
            LOGGER.debug("created command result response to request security information of " + device);
        }

        return new CommandResultResponse(commandPlist);
    }

    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_AVAILABLE_OS_UPDATES_ID, commandName = "AvailableOSUpdates", handlesStatus = { "Acknowledged", "Error" })
    protected CommandResultResponse handleRequestAvailableOsUpdateResult(Device device, String status, NSDictionary dict, Transition transition) {
        // Protected rather than private, and it lists Error as a handled status, so error replies
        // come here instead of the generic branch in handleCommandResult. Both paths end with the
        // security information request, so the chain continues after a failed update check.
        LOGGER.debug("handleRequestAvailableOsUpdateResult()");
        String commandPlist;
        if ("Acknowledged".equals(status)) {
            // A successful reply clears any earlier failure flag before the new list is stored.
            device.removeProperty("osUpdateListRefreshFailed");
            List<AvailableOSUpdate> osUpdates = IOSMDMTools.parseAvailableOSUpdatesResult(dict);
            // An empty list removes the stored property instead of saving an empty JSON array.
            if (osUpdates.isEmpty()) {
                device.removeProperty("availableOsUpdateList");
            } else {
                // store the available os updates in a json string as device property
                String jsonData = JSONTools.toJsonString(osUpdates);
                device.setProperty("availableOsUpdateList", jsonData, DevicePropertyType.device);
            }

            if (transition == null) {
                commandPlist = IOSMDMTools.createRequestSecurityInformationCommand(-1L);
            } else {
                IOSMDMTools.addCommandResult(transition,
                        new IOSMDMCommandResult("AvailableOSUpdates", status, new Date()));
				commandPlist = IOSMDMTools.createRequestSecurityInformationCommand(transition.getTransitionId());
            }
        } else {
            // error
            int errorCode = 0;
            try {
                // If the code cannot be read it stays 0, which matches neither accepted code, so
                // the failure flag is set below.
                errorCode = IOSMDMTools.extractErrorCodeFromResult(dict);
            } catch (ParseException e) {
                LOGGER.error("could not extract error code from result dict. " + e.getMessage());
                LOGGER.debug(e);
            }
            // check if this is a no os updates error, then clear the available os list property
            // otherwise set an os list refresh failed property
            if (errorCode == 12048 || errorCode == 2213) {
                // For these two codes both properties are removed, the same outcome as an empty
                // successful list.
                device.removeProperty("osUpdateListRefreshFailed");
                device.removeProperty("availableOsUpdateList");
            } else {
                // Any other code marks the device with osUpdateListRefreshFailed and leaves the
                // previously stored update list as it was.
                device.setProperty("osUpdateListRefreshFailed", "1", DevicePropertyType.server);
            }


            if (transition == null) {
                commandPlist = IOSMDMTools.createRequestSecurityInformationCommand(-1L);
            } else {
                // change status to acknowledged if this is a no os updated error or some other error did occur
                if (errorCode == 12048 || errorCode == 2213) {
                    // Both kinds of error are recorded as Acknowledged; only the branch for other
                    // codes attaches the error chain, so this step is stored as acknowledged
                    // whatever the code.
                    IOSMDMTools.addCommandResult(transition,
                            new IOSMDMCommandResult("AvailableOSUpdates", "Acknowledged", new Date()));
                } else {
                    LOGGER.warn(device + " was not able to check for os updates");
					String errorChain = IOSMDMTools.readErrorChain(dict);
					IOSMDMTools.addCommandResult(transition,
							new IOSMDMCommandResult("AvailableOSUpdates", "Acknowledged", errorChain, new Date()));
                }
				commandPlist = IOSMDMTools.createRequestSecurityInformationCommand(transition.getTransitionId());
            }
        }

        LOGGER.debug("created command result response to request security information of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * parses a request security information command result
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_SECURITY_INFO_ID, commandName = "SecurityInfo", handlesStatus = { "Acknowledged", "NotNow" })
    private CommandResultResponse handleRequestSecurityInformationResult(Device device, String status, NSDictionary dict, Transition transition) {
        // Last step of the inventory chain: every branch answers plain OK and sends no next
        // command. NotNow is listed among the handled statuses, so it reaches its own branch below
        // instead of the generic handling.
        LOGGER.debug("handleRequestSecurityInformationResult()");

        if ("Acknowledged".equals(status)) {

            // read results from plist
            try {
                NSDictionary securityInfo = (NSDictionary) dict.get("SecurityInfo");
                // A missing SecurityInfo dictionary is not treated as an error; the result is
                // still recorded with the reply status.
                if (securityInfo != null) {
                    for (Map.Entry<String, NSObject> entry : securityInfo.entrySet()) {
                        // Only these two keys are copied to the device; any other security fields
                        // in the reply are ignored.
                        if ("HardwareEncryptionCaps".equalsIgnoreCase(entry.getKey())) {
                            // interpret value of Hardware encryption
                            String value = "---";
                            // Each numeric capability value maps to a text: 3 gives Block-level
                            // and file-level encryption, and any value outside 0 to 3 stays ---.
                            if ("0".equals(String.valueOf(entry.getValue()))) {
                                value = "None";
                            } else if ("1".equals(String.valueOf(entry.getValue()))) {
                                value = "Block-level encryption";
                            } else if ("2".equals(String.valueOf(entry.getValue()))) {
                                value = "File-level encryption";
                            } else if ("3".equals(String.valueOf(entry.getValue()))) {
                                value = "Block-level and file-level encryption";
                            }
                            device.setProperty(entry.getKey(), value, DevicePropertyType.device);
                        } else if ("PasscodePresent".equalsIgnoreCase(entry.getKey())) {
                            device.setProperty(entry.getKey(), String.valueOf(entry.getValue()), DevicePropertyType.device);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("could not handle security info reponse from " + device, e);
                if (transition != null) {
					IOSMDMTools.addCommandResult(transition,
							new IOSMDMCommandResult("SecurityInfo", "ResultParseError", new Date()));
                }
                return new CommandResultResponse(Response.Status.OK);
            }

            // add command result to transition
            if (transition != null) {
				IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("SecurityInfo", status, new Date()));
            }
            LOGGER.debug("processed requested security information result of " + device);
            return new CommandResultResponse(Response.Status.OK);
        } else if ("NotNow".equals(status)) {
            LOGGER.info("could not get security information from " + device + ", status is " + status);
            if (transition != null) {
				IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("SecurityInfo", status, new Date()));
            }
            return new CommandResultResponse(Response.Status.OK);
        } else {
            LOGGER.error(device + "replied unexpected status \"" + status + "\" for command " + "SecurityInfo");
            if (transition != null) {
				IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("SecurityInfo", status, new Date()));
            }
            return new CommandResultResponse(Response.Status.OK);
        }
    }

    /**
     * parses a lock device command result, then starts the request device information command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.LOCK_DEVICE_ID, commandName = "DeviceLock", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleLockDeviceResult(Device device, String status, NSDictionary dict, Transition transition) {
        // Marks the transition result received before recording DeviceLock, then replies with the
        // command from getFirstIosDeviceInfoRequestCommand, the same tail that most action
        // handlers below use.
        LOGGER.debug("handleLockDeviceResult()");
        LOGGER.debug("processed requested lock result of " + device);
        String commandPlist;
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // add command result to transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("DeviceLock", status, new Date()));
			commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
		}

        LOGGER.debug("created command result response to request device information of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * parses an install provisioning profile command result, then starts the request device information command 
     * result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.INSTALL_PROVISIONING_PROFILE_ID, commandName = "InstallProvisioningProfile", handlesStatus = { "Acknowledged", "NotNow" })
    private CommandResultResponse handleInstallProvisiongProfileResult(Device device, String status,
            NSDictionary dict, Transition transition) {
        LOGGER.debug("handleLockDeviceResult()");
        // Acknowledged finishes the transition and continues with the command from
        // getFirstIosDeviceInfoRequestCommand; NotNow moves the transition to
        // STATE_DEVICE_IS_LOCKED and answers OK with the second flag set, sending nothing new.
        if ("Acknowledged".equals(status)) {
            String commandPlist;
            if (transition == null) {
                // command is not associated with a transition
                commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
            } else {
                // add command result to transition
                transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
				IOSMDMTools.addCommandResult(transition,
						new IOSMDMCommandResult("InstallProvisioningProfile", status, new Date()));
				commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
			}
            LOGGER.info("provisioning profile installed on " + device);
            LOGGER.debug("created command result response to request device information of " + device);
            return new CommandResultResponse(commandPlist);
        } else if ("NotNow".equals(status)) {
            if (transition != null) {
                transition.updateTransitionState(TransitionState.STATE_DEVICE_IS_LOCKED, 0, "system");
            }
            LOGGER.info(device + " cannot install ios profile at the moment");
            if (transition != null) {
                IOSMDMTools.addCommandResult(transition,
                        new IOSMDMCommandResult("InstallProvisioningProfile", status, new Date()));
            }
            return new CommandResultResponse(Response.Status.OK, true);
        } else {
            LOGGER.error(device + "replied unexpected status \"" + status + "\" for command " + "InstallProfile");
            if (transition != null) {
				IOSMDMTools.addCommandResult(transition,
						new IOSMDMCommandResult("InstallProvisioningProfile", status, new Date()));
            }
            return new CommandResultResponse(Response.Status.OK);
        }
	}

    /**
	 * parses a request airplay command result, then starts the request device information command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_AIRPLAY_ID, commandName = "RequestMirroring", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleRequestAirPlayResult(Device device, String status, NSDictionary dict, Transition transition) {
        // The device acknowledges this command whatever happens, so success is judged from
        // MirroringResult, where only the exact value Prompting counts.
        LOGGER.debug("handleRequestAirPlayResult()");

        boolean promptingRecieved = true;
        String airPlayResult = null;
        // read results from plist
        try {
            // A missing MirroringResult becomes the text null and is treated as not prompting, not
            // as a parse error.
            airPlayResult = String.valueOf(dict.get("MirroringResult"));
            if (!"Prompting".equals(airPlayResult)) {
                LOGGER.warn("getting " + airPlayResult + " result for handle request AirPlay reponse from " + device);
                promptingRecieved = false;
            }
        } catch (Exception e) {
            LOGGER.error("could not handle request AirPlay reponse from " + device, e);
            if (transition != null) {
				IOSMDMTools.addCommandResult(transition,
						new IOSMDMCommandResult("RequestMirroring", "ResultParseError", new Date()));
            }
            return new CommandResultResponse(Response.Status.OK);
        }

        LOGGER.debug("processed requested AirPlay result of " + device);
        String commandPlist;
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // transition success if AirPlay is prompting, otherwise fail transition
            String resultStatus = status;
            // status must be present otherwise transition will not end and the history page is broken
            // but status comes not from result dictionary so we have to set the status by airPlayResult
            if (!promptingRecieved) {
                // A non-prompting reply records the MirroringResult value as the command status in
                // place of Acknowledged.
                resultStatus = airPlayResult;
            }
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition,
                    new IOSMDMCommandResult("RequestMirroring", resultStatus, new Date()));

            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());

            // Written as a numeric boolean string derived from promptingRecieved, after the state
            // update and the command result.
            transition.setProperty("airPlayDestinationResult",
                    BooleanParser.parseStringNumber(promptingRecieved));
        }

        LOGGER.debug("created command result response to request device information of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * parses a remove profile command result, then starts the request device information command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REMOVE_PROFILE_ID, commandName = "RemoveProfile", handlesStatus = { "Acknowledged", "Error" })
    private CommandResultResponse handleRemoveProfileResult(Device device, String status, NSDictionary dict, Transition transition) {
        // Lists Error as a handled status so one specific error code can be treated like success;
        // every other error is recorded with its chain and answered with plain OK.
        LOGGER.debug("handleRemoveProfileResult()");
        LOGGER.debug("processed remove profile result of " + device);
        String commandPlist;

        // Starts at -1 so that an Acknowledged reply or an error code that cannot be read never
        // matches 12075.
        int errorCode = -1;

        if ("Error".equals(status)) {
            // If device replied an error read the error code, error code 12075
            // is handled as acknowledged.
            try {
                errorCode = IOSMDMTools.extractErrorCodeFromResult(dict);
            } catch (ParseException e) {
                LOGGER.error("could not read error code from RemoveProfile command for " + device);
                LOGGER.debug(e);
            }
        }

        // Check whether the device "acknowledged" or replied the error code 12075.
        if ("Acknowledged".equals(status) || 12075 == errorCode) {
			if (transition == null) {
				// command is not associated with a transition
				commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
            } else {
                // add command result to transition
                transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
                // Always recorded as Acknowledged, including when the device sent the accepted
                // error code instead.
                IOSMDMTools.addCommandResult(transition,
                        new IOSMDMCommandResult("RemoveProfile", "Acknowledged", new Date()));
				commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
            }

            LOGGER.debug("created command result response to request device information of " + device);
            return new CommandResultResponse(commandPlist);
        } else {
            LOGGER.debug("failed to remove profile on " + device);
			// Reached for Error replies with any other code, including when the code could not be
			// parsed and stayed -1.
			String errorChain = IOSMDMTools.readErrorChain(dict);
			LOGGER.error(device + "replied error for command " + "RemoveProfile" + ", reason: " + errorChain);
            if (transition != null) {
				IOSMDMTools.addCommandResult(transition,
						new IOSMDMCommandResult("RemoveProfile", status, errorChain, new Date()));
            }
            return new CommandResultResponse(Response.Status.OK);
        }
    }


    /**
     * parses a remove provisionig profile command result, then starts the request device information command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REMOVE_PROVISIONING_PROFILE_ID, commandName = "RemoveProvisioningProfile", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleRemoveProvisiongProfileResult(Device device, String status, NSDictionary dict, Transition transition) {
        LOGGER.debug("handleRemoveProfileResult()");
        LOGGER.debug("processed remove provisioning profile result of " + device);
        String commandPlist;
        // Same acknowledge-and-continue pattern as the other action handlers: result received,
        // command result stored, then the command from getFirstIosDeviceInfoRequestCommand.
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // add command result to transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition,
                    new IOSMDMCommandResult("RemoveProvisioningProfile", status, new Date()));

			commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
		}

        LOGGER.debug("created command result response to request device information of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * parses a remove app command result, then starts the request device information command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REMOVE_APP_ID, commandName = "RemoveApplication", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleRemoveAppResult(Device device, String status, NSDictionary dict, Transition transition) {
        LOGGER.debug("handleRemoveAppResult()");
        LOGGER.debug("processed remove app result of " + device);
        String commandPlist;
        // Without a transition nothing is recorded; the reply still carries the follow-up command
        // built with id -1.
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // add command result to transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition,
                    new IOSMDMCommandResult("RemoveApplication", status, new Date()));

			commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
		}

        LOGGER.debug("created command result response to request device information of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * parses a clear passcode command result, then starts the request device information command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.CLEAR_PASSCODE_ID, commandName = "ClearPasscode", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleClearPasscodeResult(Device device, String status, NSDictionary dict, Transition transition) {
        LOGGER.debug("handleClearPasscodeResult()");
        LOGGER.debug("processed clear passcode result of " + device);
        String commandPlist;
        // Only an Acknowledged status reaches this method; any other status is handled in
        // handleCommandResult.
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // add command result to transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("ClearPasscode", status, new Date()));
			commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
		}

        LOGGER.debug("created command result response to request device information of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * parses a install smc command result, then starts the request device information command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.INSTALL_SMC_APP_ID, commandName = "InstallSMCApp",
            handlesStatus = { "Acknowledged", "NotNow" })
    private CommandResultResponse handleInstallSmcAppResult(Device device, String status, NSDictionary dict, Transition transition) {
        LOGGER.debug("handleInstallSmcAppResult()");

        LOGGER.debug("processed install smc app result of device " + device);

        LOGGER.debug("created command result response to request device information of " + device);
        // Acknowledged and NotNow get the same reply, and the follow-up command is always built
        // with id -1, so any given transition is left untouched here.
        return new CommandResultResponse(IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L));
    }

    /**
     * parses a enable lost mode command result, then starts the request device information command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = 1017, commandName = "EnableLostMode", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleEnableLostModeResult(Device device, String status, NSDictionary dict, Transition transition) {
        LOGGER.debug("handleEnableLostModeResult()");
        String commandPlist;
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
            // this means we don't know if the cmd was successfully - remove property anyway
            device.removeProperty("LostMode recover");
        } else {
            // add command result to transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            // With a transition the LostMode recover property is left as it is; only the branch
            // without a transition removes it.
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("EnableLostMode", status, new Date()));
			commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        }

        LOGGER.debug("created command result response to request device information of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * parses a disable lost mode command result, then starts the request device information command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = 1018, commandName = "DisableLostMode", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleDisableLostModeResult(Device device, String status, NSDictionary dict, Transition transition) {
        LOGGER.debug("handleDisableLostModeResult()");
        String commandPlist;
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // add command result to transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("DisableLostMode", status, new Date()));
			commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        }

        LOGGER.debug("created command result response to request device information of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * parses a request device location command result, then starts the request device information command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = 1019, commandName = "DeviceLocation", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleDeviceLocationResult(Device device, String status, NSDictionary dict, Transition transition) {
        // Location data is read only when a transition exists; without one the reply is
        // acknowledged and the coordinates in it are not stored.
        LOGGER.debug("handleDeviceLocationResult()");
        String commandPlist;
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // add command result to transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("DeviceLocation", status, new Date()));

            // The casts expect numeric Latitude, Longitude and HorizontalAccuracy values; a
            // missing key or another type throws, which handleCommandResult turns into a
            // no-rollback exception after the transition was already marked result received.
            double latitude = ((NSNumber) dict.get("Latitude")).doubleValue();
            double longitude = ((NSNumber) dict.get("Longitude")).doubleValue();
            double accuracy = ((NSNumber) dict.get("HorizontalAccuracy")).doubleValue();
            String timestamp = String.valueOf(dict.get("Timestamp"));

            // Age stays 0 when the timestamp cannot be parsed, so an unparseable time is stored as
            // an age of zero seconds.
            long age = 0;

            // parse ISO 8601 timestamp with time zone offset
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            // The XXX pattern accepts offsets such as +02:00 or Z; a fix taken two minutes earlier
            // gives 120000 ms of difference.
            try {
                Date locationDate = sdf.parse(timestamp);
                age = System.currentTimeMillis() - locationDate.getTime();
                // Integer division converts to whole seconds and drops the remainder: 120000 ms
                // gives 120, and 1999 ms gives 1.
                age = (age / 1000);
            } catch (java.text.ParseException e) {
                LOGGER.warn("could not parse location timestamp \"" + timestamp + "\"", e);
            }
            device.setProperty("location",
                    DeviceLocationTools.locationStringFromIosResponse(latitude, longitude, accuracy),
                    DevicePropertyType.device);
            device.setProperty("locationAge", String.valueOf(age), DevicePropertyType.device);
            // The sync date is server time in epoch milliseconds, unlike locationAge, which is
            // stored in seconds.
            device.setProperty("locationSyncDate",
                    String.valueOf(System.currentTimeMillis()), DevicePropertyType.device);

			commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        }

        LOGGER.debug("created command result response to request device information of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * parses a play lost mode sound command result, then starts the request device information command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = 1020, commandName = "PlayLostModeSound", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handlePlayLostModeSoundResult(Device device, String status, NSDictionary dict, Transition transition) {
        LOGGER.debug("handlePlayLostModeSoundResult()");
        String commandPlist;
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // add command result to transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            // Only an Acknowledged status reaches this method, so the stored status is always
            // Acknowledged here.
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("PlayLostModeSound", status, new Date()));
			commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        }

        LOGGER.debug("created command result response to request device information of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * parses an erase device command result
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.WIPE_DEVICE_ID, commandName = "EraseDevice", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleEraseDeviceResult(Device device, String status, NSDictionary dict, Transition transition) {
        LOGGER.debug("handleEraseDeviceResult()");

        // No follow-up command is sent after the erase acknowledgement; the reply is plain OK with
        // or without a transition.
        if (transition != null) {
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("EraseDevice", status, new Date()));
        }

        LOGGER.debug("processed erase device result of " + device);
        return new CommandResultResponse(Response.Status.OK);
    }

    /**
     * parses an install app command result, then starts the request device information command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.INSTALL_APP_ID, commandName = "InstallApplication", handlesStatus = { "Acknowledged", "NotNow", "Error" })
    private CommandResultResponse handleInstallAppResult(Device device, String status, NSDictionary dict, Transition transition) {
        // Accepts Acknowledged, NotNow and Error. Error covers an app already installed by the
        // user, store, account or license errors that are retried, and all other errors;
        // Acknowledged starts the polling of the installation state, using appIdentifier and
        // managedState, which the managed-apps handler also reads.
        LOGGER.debug("handleInstallAppResult()");
        // Without a transition every status gets the same follow-up command built with -1 and
        // nothing is recorded.
        if (transition == null) {
            // command is not associated with a transition
            return new CommandResultResponse(IOSMDMTools.getFirstIosDeviceInfoRequestCommand( -1L));
        } else if ("Error".equals(status)) {
            // a user installed instance of the app may be already present, check this
            String rejectionReason = IOSMDMTools.extractRejectionReasonFromResult(dict);
            // Compared ignoring case; this path records the install as Acknowledged instead of
            // failing the transition.
            if ("AppAlreadyInstalled".equalsIgnoreCase(rejectionReason)) {
                LOGGER.info(device + " rejected install app transition " + transition + ", reason: " + rejectionReason);
                transition.setProperty("managedState", "UserInstalledApp");
                transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
                // The revision is loaded to see whether a managed configuration or a VPN UUID must
                // still be delivered for the app.
                AppRevision revisionObject =
                        em.find(AppRevision.class, transition.getManagedObjectRevision().getManagedObjectRevisionId());

                String configString = revisionObject.getPropertyValue("iOSManagedAppConfiguration");
                String vpnUUID = revisionObject.getPropertyValue("iOSManagedAppVpnUUID");
                if (StringUtils.isNotEmpty(configString) || StringUtils.isNotEmpty(vpnUUID)) {
                    // we must additionally send the app settings command
                    transition.setProperty("appInstallSendManagedSettingsAndApp", "1");
                    // A SendAppSettings result with status Error is recorded without any command
                    // being sent, alongside the appInstallSendManagedSettingsAndApp flag set just
                    // before.
                    IOSMDMCommandResult simulatedCommandResult = new IOSMDMCommandResult("SendAppSettings", "Error", new Date());
                    IOSMDMTools.addCommandResult(transition, simulatedCommandResult);
                }

                // The install itself is then recorded as Acknowledged, after the optional settings
                // record.
                IOSMDMTools.addCommandResult(transition,
                        new IOSMDMCommandResult("InstallApplication", "Acknowledged", new Date()));

                LOGGER.debug("created command result response to request device information of " + device);
                return new CommandResultResponse(IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId()));
            }

            try {
				// A ParseException from reading the code skips the retry logic and lands in the
				// catch below, which records the error chain instead.
				int errorCode = IOSMDMTools.extractErrorCodeFromResult(dict);
                if (errorCode == ERROR_CODE_ITUNES_ACCOUNT_NOT_LOGGED_IN ||
                        errorCode == ERROR_STOREID_COULD_NOT_BE_VALIDATED ||
						errorCode == ERROR_CODE_LICENSE_NOT_FOUND) {
					String failedItunesAuthAsString = transition.getPropertyValue("appInstallItunesFailedAuthCount");
					// A missing or non-numeric stored count is read as 0.
					int failedItunesAuth = NumberUtils.toInt(failedItunesAuthAsString, 0);

					// With MAX_FAILED_ITUNES_AUTH at 4, stored counts 0 to 4 lead to a retry and
					// an incremented count; a stored 5 records the error chain and ends with plain
					// OK.
					if (failedItunesAuth > MAX_FAILED_ITUNES_AUTH) {
						LOGGER.error(device + " replied " + failedItunesAuth
								+ " times with failed itunes authentication, store lookup, or license check error for install app command");
						String errorChain = IOSMDMTools.readErrorChain(dict);
						LOGGER.error(device + "replied error for command " + "InstallApplication" + ", reason: " + errorChain);
						IOSMDMTools.addCommandResult(transition,
								new IOSMDMCommandResult("InstallApplication", status, errorChain, new Date()));
						return new CommandResultResponse(Response.Status.OK);
                    } else {
                        // retry install app command
						failedItunesAuth++;
						transition.setProperty("appInstallItunesFailedAuthCount", String.valueOf(failedItunesAuth));
						LOGGER.info("retrying install app for app " + transition.getManagedObjectRevision() + " on " + device);
						String installCmd = this.preProcessorBean.createInstallAppCommand(transition, device);
						// A blank command means none could be built; the reply is then plain OK
						// and the incremented counter is kept.
						if (StringUtils.isBlank(installCmd)) {
							return new CommandResultResponse(Response.Status.OK);
                        }
                        return new CommandResultResponse(installCmd);
                    }

                }
				// Every other error code ends here with the error chain recorded against
				// InstallApplication.
				String errorChain = IOSMDMTools.readErrorChain(dict);
				LOGGER.error(device + "replied error (" + errorCode + ") for command " + "InstallApplication"
						+ ", reason: " + errorChain + " (transition is " + transition + ")");
				IOSMDMTools.addCommandResult(transition,
						new IOSMDMCommandResult("InstallApplication", status, errorChain, new Date()));

            } catch (ParseException e) {
				String errorChain = IOSMDMTools.readErrorChain(dict);
				LOGGER.error("could not parse install app command error chain from " + device, e);
				IOSMDMTools.addCommandResult(transition,
						new IOSMDMCommandResult("InstallApplication", status, errorChain, new Date()));
            }

            // finally return without result
            return new CommandResultResponse(Response.Status.OK);
        } else if ("Acknowledged".equals(status)) {
            // The acknowledgement is recorded first; the State value in the reply then decides
            // whether to wait or finish.
            IOSMDMTools.addCommandResult(transition,
                    new IOSMDMCommandResult("InstallApplication", status, new Date()));

            // String.valueOf turns a missing Identifier or State into the text null, which is then
            // stored on the transition as is.
            String identifier = String.valueOf(dict.get("Identifier"));
            String installationState = String.valueOf(dict.get("State"));
            transition.setProperty("appIdentifier", identifier);
            transition.setProperty("managedState", installationState);

            // this is a long running task, the installation state is polled afterwards
            transition.updateTransitionState(TransitionState.STATE_WAITS_FOR_USER_INTERACTION, 0, "system");
            // Polling bookkeeping starts here: the time of the last attempt in epoch milliseconds
            // and a poll count reset to 0.
            transition.setProperty("appInstallLastPollAttemptTimestamp", String.valueOf(System.currentTimeMillis()));
            transition.setProperty("appInstallPollCount", "0");

            // check the download (and first install) state of the app
            if (IOSMDMConstants.INSTALL_APP_IN_PROGRESS_STATES.contains(installationState)) {
                LOGGER.debug("install app " + transition + " on " + device + " is in progress (current state is " + installationState + ")");
                return new CommandResultResponse(Response.Status.OK, true);
            } else if ("Managed".equals(installationState)) {
                // just log and ignore this result, the managed state is handled with the managed apps result
                LOGGER.debug(device + " sent state \"" + installationState + "\" for app \"" + identifier + "\" after install app command, ignore this result");
                // Managed is left for the managed-apps reply, which compares the polled status
                // with the in-progress and ManagedButUninstalled states.
                return new CommandResultResponse(Response.Status.OK, true);
            } else if ("UserInstalledApp".equalsIgnoreCase(installationState)) {
                // this means the app is already user installed
                transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
                LOGGER.info("installed app on " + device);

                LOGGER.debug("created command result response to request device information of " + device);
                return new CommandResultResponse(IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId()));
            } else if ("ManagedButUninstalled".equals(installationState)) {
                // Same timeout rule as in the managed-apps handler, except that NumberUtils reads
                // a bad stamp as 0 instead of throwing, with the same effect: the timeout counts
                // as passed.
                String managedButUninstalled = transition.getPropertyValue("ManagedButUninstalledState");
                if (StringUtils.isEmpty(managedButUninstalled)) {
                    transition.setProperty("ManagedButUninstalledState", String.valueOf(System.currentTimeMillis()));
                    LOGGER.debug("app installation with identifier \"" + installationState + "\" for " + device + " is not completed yet");
                    return new CommandResultResponse(Response.Status.OK, true);
                } else {
                    long managedButUninstalledTimestamp = NumberUtils.toLong(managedButUninstalled, 0L);
                    if (System.currentTimeMillis() - managedButUninstalledTimestamp >
                            config.getCoreManagedButUninstalledTimeout() * 1000L * 60L) {
                        // we have this state for too long - looks like the app will never be installed managed
                        LOGGER.info("app installation \"" + transition + "\" on \"" + device + "\" reported status " +
                                "ManagedButUninstalled" +
                                " for too long, most likely status will not change anymore. Task will fail.");
                    } else {
                        // return ok and wait for another poll
                        LOGGER.debug("app installation with identifier \"" + installationState + "\" for " + device + " is not completed yet");
                        return new CommandResultResponse(Response.Status.OK, true);
                    }
                }
            } else if ("NeedsRedemption".equals(installationState)) {
                // The state itself is recorded as the command result status, so the transition
                // history shows NeedsRedemption.
                LOGGER.error("install app transition " + transition +
                        " failed because a license is required for the app");
                IOSMDMTools.addCommandResult(transition,
                        new IOSMDMCommandResult("InstallApplication", installationState, new Date()));
            } else {
                // Other states, like an expired ManagedButUninstalled wait, are only logged and
                // answered with plain OK, leaving the transition in
                // STATE_WAITS_FOR_USER_INTERACTION.
                LOGGER.info("install app transition " + transition +
                        " failed with app installation state " + installationState);
            }

            return new CommandResultResponse(Response.Status.OK);

        } else if ("NotNow".equals(status)) {
			LOGGER.info(device + " cannot install app at the moment");
            // NotNow parks the transition in STATE_DEVICE_IS_LOCKED and answers OK with the second
            // flag set, sending no new command.
            transition.updateTransitionState(TransitionState.STATE_DEVICE_IS_LOCKED, 0, "system");
            IOSMDMTools.addCommandResult(transition,
                    new IOSMDMCommandResult("InstallApplication", status, new Date()));
            return new CommandResultResponse(Response.Status.OK, true);
        } else {
            LOGGER.error(device + "replied unexpected status \"" + status + "\" for command " + "InstallApplication");
            IOSMDMTools.addCommandResult(transition,
                    new IOSMDMCommandResult("InstallApplication", status, new Date()));
            return new CommandResultResponse(Response.Status.OK);
        }
    }

    /**
     * parses an install profile command result, then starts the request device information command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.INSTALL_PROFILE_ID, commandName = "InstallProfile", handlesStatus = { "Acknowledged", "NotNow" })
    private CommandResultResponse handleInstallProfileResult(Device device, String status, NSDictionary dict, Transition transition) {
        LOGGER.debug("handleInstallProfileResult()");
        if ("Acknowledged".equals(status)) {
            LOGGER.info("installed profile on " + device);

            String commandPlist;
            if (transition == null) {
                // command is not associated with a transition
                LOGGER.debug("created command result response to request device information of " + device);
                commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);

            } else {
                // add command result to transition
                // then either send the extended profile settings or finish the transition
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("InstallProfile", status, new Date()));

                // When the profile carries extended settings the transition is not finished here;
                // handleExtendedSettingsResult sends a second command, and the
                // InstallExtendedProfile result handler marks the transition result received.
                if (BooleanParser.isValueTrue(transition.getPropertyValue("profileContainsExtendedSettings"))) {
                    return handleExtendedSettingsResult(device, transition);
                }

                transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");

                LOGGER.debug("created command result response to request device information of " + device);
                commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
            }

            return new CommandResultResponse(commandPlist);
        } else if ("NotNow".equals(status)) {
            LOGGER.info(device + " cannot install ios profile at the moment");
            if (transition != null) {
                transition.updateTransitionState(TransitionState.STATE_DEVICE_IS_LOCKED, 0, "system");
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("InstallProfile", status, new Date()));
            }
            return new CommandResultResponse(Response.Status.OK, true);
        } else {
            LOGGER.error(device + "replied unexpected status \"" + status + "\" for command " + "InstallProfile");
            if (transition != null) {
                // state: do nothing
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("InstallProfile", status, new Date()));
            }
            return new CommandResultResponse(Response.Status.OK);
        }
    }

    /**
     * send install command for extended profile settings
     * @param device
     * @param transition
     * @return
     */
    private CommandResultResponse handleExtendedSettingsResult(Device device, Transition transition) {
        // check if there are wallpaper settings to add
        try {
            // Reloads the profile revision of the transition and parses its stored data again to
            // find the wallpaper and the extended configuration.
            IosProfileRevision revision = em.find(IosProfileRevision.class,
                    transition.getManagedObjectRevision().getManagedObjectRevisionId());
            byte[] profileDta = profileTools.getProfileData(revision);
            MobileConfig mobileConfig = MobileConfig.fromPlist(profileDta);

            boolean isSupervised = BooleanParser.isValueTrue(device.getPropertyValue("IsSupervised"));
            // Wallpaper is only sent to a supervised device; otherwise it is recorded as
            // WallpaperResultNotSupervised, and when no extended configuration remains the reply
            // is the follow-up command, with the transition state left unchanged.
            if (!isSupervised && mobileConfig.getWallpaper() != null) {
                IOSMDMTools.addCommandResult(transition,
                        new IOSMDMCommandResult("InstallExtendedProfile", "WallpaperResultNotSupervised", new Date()));
                if (mobileConfig.getExtendedConfiguration() == null) {
                    return new CommandResultResponse(IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId()));
                }
            }
            LOGGER.debug("created command result response to create extended settings of " + device);
            // The command carries the transition id, so its acknowledgement reaches the
            // InstallExtendedProfile handler with the same transition.
            return new CommandResultResponse(IOSMDMTools.createExtendedSettingsCommand(transition.getTransitionId(),
                            mobileConfig.getExtendedConfiguration(), mobileConfig.getWallpaper()));
        } catch (Exception e) {
            // Any failure while loading, parsing or building is only logged and answered with
            // plain OK, leaving the transition as it was after InstallProfile was recorded.
            LOGGER.error("could not create extended settings command from " + transition, e);
        }
        return new CommandResultResponse(Response.Status.OK);
    }

    /**
     * parses the result of an extended settings install command, then starts the request device information command result handler method
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.MANAGED_SETTINGS_EXTENDED_CONFIG_ID, commandName = "InstallExtendedProfile", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleExtendedSettingsResult(Device device, String status, NSDictionary dict, Transition transition) {
        // Only this overload is annotated and reached through handleCommandResult; the
        // two-argument overload is called directly from the InstallProfile handler.
        LOGGER.debug("handleExtendedSettingsResult()");
        LOGGER.debug("processed extended settings result for " + device);
        String commandPlist;
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // add command result to transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition,
                    new IOSMDMCommandResult("InstallExtendedProfile", status, new Date()));
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        }

        LOGGER.debug("created command result response to request device information of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * parses a settings for app command result, then starts the request device information command result handler method
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.MANAGED_SETTINGS_FOR_APP_ID, commandName = "SendAppSettings", handlesStatus = { "Acknowledged" })
    private CommandResultResponse handleSettingsForAppResult(Device device, String status, NSDictionary dict, Transition transition) {
        LOGGER.debug("handleSettingsForAppResult()");
        LOGGER.debug("processed settings for app result of " + device);
        String commandPlist;
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            try {
                // An error message is read from the reply even though the status is Acknowledged;
                // a non-empty message records Error with that message and ends with plain OK.
                String errorMessage = IOSMDMTools.extractErrorMessageFromManagedSettingsForAppResult(dict);
                if (StringUtils.isNotEmpty(errorMessage)) {
                    LOGGER.info("received errror \"" + errorMessage + "\" for settings command for " + transition);
                    IOSMDMTools.addCommandResult(transition,
                            new IOSMDMCommandResult("SendAppSettings", "Error", errorMessage, new Date()));
                    return new CommandResultResponse(Response.Status.OK);
                }
            } catch (ParseException e) {
                // A reply that cannot be parsed is logged and then handled as a success.
                LOGGER.error("could not parse settings result", e);
            }

            // add command result to transition
            String settingsOnly = transition.getPropertyValue("appInstallSendManagedSettingsOnly");

            // Only settings-only installs are finished here; otherwise the transition state is not
            // changed by this handler.
            if (BooleanParser.isValueTrue(settingsOnly)) {
                transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            }
            IOSMDMTools.addCommandResult(transition,
                    new IOSMDMCommandResult("SendAppSettings", status, new Date()));
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        }

        LOGGER.debug("created command result response to request device information of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * handles the result of the migrate ssw settings command
     *
     * @param device
     *            the {@link Device}
     * @param status
     *            the command result status
     * @param dict
     *            the result dict
     * @param transition
     *            the transition
     * @return the {@link CommandResultResponse}
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.MIGRATE_LEGACY_SSW_MANAGED_SETTINGS_ID, commandName = "MigrateSswLegacyAppSettings", handlesStatus = { "Acknowledged", "Error" })
    private CommandResultResponse handleRemoveSettingsForSswAppResult(Device device, String status, NSDictionary dict,
            Transition transition) {
        // Does not use the transition, and removes IosMdmMigrateSsw after both Acknowledged and
        // Error, so the flag is cleared whatever the outcome.
        LOGGER.info("processed migration of settings for ssw app result of " + device);

        if ("Error".equals(status)) {
            String rejectionReason = IOSMDMTools.extractRejectionReasonFromResult(dict);
            LOGGER.warn(device + " rejected migration of settings for ssw app, reason: " + rejectionReason);
            // Error details are read only for logging; a ParseException here changes nothing else.
            try {
                int errorCode = IOSMDMTools.extractErrorCodeFromResult(dict);
                String errorChain = IOSMDMTools.readErrorChain(dict);
                LOGGER.warn(device + " replied error (" + errorCode + ") for command " +
                        "MigrateSswLegacyAppSettings" + ", reason: " + errorChain);
            } catch (ParseException e) {
                LOGGER.warn(
                        "could not parse migration settings for ssw app command error chain from " + device, e);
            }
        }

        // even if we got an error, we just ignore it and remove the "IosMdmMigrateSsw" here.
        LOGGER.debug("removing ssw migration device property");
        device.removeProperty("IosMdmMigrateSsw");

        String commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        LOGGER.debug("created command result response to request device information of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * parses a scheduleOsUpgrade command result, then starts the request device information command result handler method
     *
     * @param device
     * @param status
     * @param dict
     * @param transition
     * @return
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_SCHEDULE_OS_UPDATE_ID, commandName = "ScheduleOSUpdate", handlesStatus = { "Acknowledged" })
    protected CommandResultResponse handleScheduleOsUpdate(Device device, String status, NSDictionary dict, Transition transition) {
        // Collects the status strings from the reply, stores them joined on the transition, and
        // fails the step with an Error record when checkScheduleOsResult rejects them.
        LOGGER.debug("handleScheduleOsUpdate()");
        LOGGER.info("handleScheduleOsUpdate result of " + device);
        String commandPlist;
        if (transition == null) {
            // command is not associated with a transition
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // add command result to transition
            try {
                List<String> statusResultList = IOSMDMTools.extractStatusResultFromScheduleOsUpdateResult(dict);
                if (statusResultList.isEmpty() == false) {
                    // The map(s -> s) step passes each string through unchanged; joining the list
                    // [A, B] gives A, B.
                    String statusResult = statusResultList.stream().map(s -> s).collect(Collectors.joining(", "));
                    LOGGER.info("received status result \"" + statusResult + "\" for schedule os update command for " + transition);
                    transition.setProperty("scheduleUpdateStatus", statusResult);
                }
                // An empty list skips the check and is handled as a success.
                if (statusResultList.isEmpty() == false && IOSMDMTools.checkScheduleOsResult(statusResultList) == false) {
                    IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("ScheduleOSUpdate", "Error", status, new Date()));
                    return new CommandResultResponse(Response.Status.OK);
                }
            } catch (ParseException e) {
                // A reply that cannot be parsed is logged and the step is then handled as a
                // success.
                LOGGER.error("could not parse status result", e);
            }
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("ScheduleOSUpdate", status, new Date()));
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        }

        LOGGER.debug("created command result response to request device information of " + device);
        return new CommandResultResponse(commandPlist);
    }

    /**
     * container to store the method result handler metadata for the ios command id
     */
    private static class ResultHandlerMethodContainer {
        /**
         * Statuses the handler accepts, taken from the annotation at startup; handleCommandResult
         * checks membership with exact string matches.
         */
        private List<String> handlesStatus;
        /**
         * Used as the command name in log lines and in the generic Error and unexpected-status
         * records.
         */
        private String commandName;
        /**
         * The reflective handle that handleCommandResult invokes for every accepted status.
         */
        private Method method;

        /**
         * constructor
         *
         * @param handlesStatus
         * @param commandName
         * @param method
         */
        public ResultHandlerMethodContainer(List<String> handlesStatus, String commandName, Method method) {
            this.handlesStatus = handlesStatus;
            this.commandName = commandName;
            this.method = method;
        }

        /**
         * @return the handlesStatus
         */
        public List<String> getHandlesStatus() {
            return handlesStatus;
        }

        /**
         * @return the commandName
         */
        public String getCommandName() {
            return commandName;
        }

        /**
         * @return the method
         */
        public Method getMethod() {
            return method;
        }
    }
}
