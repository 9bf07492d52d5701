/*
 * Turns the result plists that iOS devices report for MDM commands into updates of device
 * properties, apps, profiles, certificates and transitions, and chooses the next command plist to
 * send back. At startup, init scans this class for methods marked with ResultHandlerMethod and
 * maps each command id to its method, accepted statuses and command name. handleCommandResult
 * looks up that entry and invokes the handler reflectively, or records an Error or unexpected
 * status on the transition itself. The information handlers chain into one another:
 * DeviceInformation leads, through optional activation-lock steps, to ProfileList,
 * ProvisioningProfileList, CertificateList, Restrictions and SecurityInfo, while
 * InstalledApplicationList leads to ManagedApplicationList and then DeviceInformation. The
 * InstalledApplicationList handler stores the app list as JSON in an InstalledAppInfo row, and the
 * ManagedApplicationList handler reads and then deletes that row, so those two must run in that
 * order.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.clientapi.DeviceInformationUpdateBean;
import com.dalvavio.mobilecontrol.server.clientapi.DeviceSyncTools;
import com.dalvavio.mobilecontrol.server.clientapi.FillPlaceholdersException;
import com.dalvavio.mobilecontrol.server.clientapi.MissingPlaceholderException;
import com.dalvavio.mobilecontrol.server.clientapi.ProfileTools;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.CertificateType;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.devicemodel.DeviceModel;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileRevision;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ExtendedConfiguration;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig.IOSManagedAppConfiguration;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;

/**
 * result handler methods are annotated with {@link ResultHandlerMethod}, the command result handling methods
 * are defined below
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class IOSMDMCommandResultHandler {

    /**
     * Prefix put in front of each key from the device's GlobalRestrictions, so that restriction
     * values are kept as ordinary device properties. The Restrictions handler also uses the prefix
     * to find the ones to delete. For example, restrictedBool key allowCamera is stored as
     * property restriction_allowCamera.
     */
    public static final String GLOBAL_RESTRICTION_PROP_PREFIX = "restriction_";
    /**
     * Prefix for a generated ActiveSync ID. The DeviceInformation handler joins it with the
     * SerialNumber property, so serial ABC123 yields ApplABC123.
     */
    private static final String ACTIVE_SYNC_ID_PREFIX = "Appl";
    /**
     * Error code that the InstallApplication handler compares with extractErrorCodeFromResult. On
     * a match the install command is resent rather than failed at once, up to the limit below.
     */
    private static final int ERROR_CODE_ITUNES_ACCOUNT_NOT_LOGGED_IN = 12040;
    /**
     * Retry limit for that error code. The handler resends while the stored count is at most 4, so
     * counts 0 through 4 each trigger a resend (five resends in all), and the sixth such error is
     * recorded as the final failure.
     */
    private static final int MAX_FAILED_ITUNES_AUTH = 4;

    /**
     * Injected logger. Every handler logs its entry and its outcome here, and dispatch failures
     * are logged with their stack trace.
     */
    @Inject
    private Logger logger;

    /**
     * Container-managed persistence context. It loads and deletes InstalledAppInfo rows, loads
     * AppRevision and IosProfileRevision records, and queries or inserts DeviceModel rows.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * System configuration. It supplies the ManagedButUninstalled timeout in minutes, the
     * customer-specific AES key and the AES init vector used to decrypt managed app settings.
     */
    @Inject
    private MdmSystemConfiguration config;

    /**
     * Decrypts stored iOS profile data for extended settings and fills placeholders in managed app
     * configuration text for a device and transition.
     */
    @Inject
    private ProfileTools profileTools;

    /**
     * Receives the OS version reported in DeviceInformation, together with the platform text iOS.
     */
    @Inject
    private DeviceInformationUpdateBean deviceInformationUpdateBean;

    /**
     * Builds a new install-app command when an InstallApplication reply with the iTunes login
     * error is retried.
     */
    @Inject
    private IOSMDMPreProcessorBean preProcessorBean;

    // stores reference to the annotated methods for the corresponding command id
    private Map<Long, ResultHandlerMethodContainer> resultHandlerMethods;


    /**
     * Called once by the container after injection; it must finish before handleCommandResult
     * runs, since dispatch relies on the populated map. Two handlers with the same commandId would
     * collide: the later put wins, and getDeclaredMethods returns methods in no fixed order.
     */
    @PostConstruct
    protected void init() {
        // A new map per bean instance. It is written only here, so later lookups only read it.
        resultHandlerMethods = new HashMap<>();
        // getDeclaredMethods also returns private methods, which is why every handler below can
        // stay private and still be registered.
        for (final Method m : IOSMDMCommandResultHandler.class.getDeclaredMethods()) {
            // This needs RUNTIME retention on ResultHandlerMethod. Without it, getAnnotation
            // returns null for every method and no handler is registered.
            final ResultHandlerMethod handler = m.getAnnotation(ResultHandlerMethod.class);
            if (handler != null) {
                // Converted to a list so that handleCommandResult can test the reported status
                // with contains. That test is exact and case-sensitive.
                final List<String> handlesStatus = Arrays.asList(handler.handlesStatus());
                resultHandlerMethods.put(handler.commandId(), new ResultHandlerMethodContainer(handlesStatus,
                        handler.commandName(), m));
            }
        }
    }


    /**
     * This method performs state transition and command sending of the current command execution for the given
     * device by dispatching the result to the handler method registered for the {@code commandId}. If the received
     * {@code commandId} is not supported by this implementation, a ClientApiOperationException with HTTP OK
     * response is thrown.
     *
     * @param device       the reporting device
     * @param status       the reported command status
     * @param dict         the command result plist data
     * @param transition   the transition that initiated this command request
     * @param commandId    the command id
     *
     * @return command result response to send a new command to the sender device
     *
     * @throws ClientApiOperationNoRollbackException if the result handler method failed
     * @throws ClientApiOperationException           if there is no result handler for the command id
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public CommandResultResponse handleCommandResult(final Device device, final String status, final NSDictionary dict,
            final Transition transition, final Long commandId)
            throws ClientApiOperationNoRollbackException, ClientApiOperationException {

        // raw response to return
        CommandResultResponse commandResponse = null;

        // check if we have a result handler
        ResultHandlerMethodContainer resultHandler = resultHandlerMethods.get(commandId);

        // An unknown command id is rejected before lastSeenDate is touched, so such a request
        // leaves the device unchanged. The exception carries an HTTP 200 response rather than an
        // error status.
        if (resultHandler == null) {
            // if there is no handler for this command id, we have to reject the request
            logger.error("could not find a result handler for command id " + commandId + " for " + device);
            throw new ClientApiOperationException("could not find a result handler for command id " + commandId
                    + " for " + device, Response.status(Response.Status.OK).build());
        }

        // update last seen date of this device
        device.setLastSeenDate(new Date());

        // check the command status
        if (resultHandler.getHandlesStatus().contains(status)) {
            // Only statuses listed in the handler's handlesStatus reach the handler method. Every
            // other status is dealt with in the two branches below without calling it.
            try {
                // all handler methods share their signature, so we can simply invoke the method here
                final Method m = resultHandler.getMethod();
                // Every handler takes (Device, String, NSDictionary, Transition) and returns
                // CommandResultResponse; a handler with another signature fails here at runtime.
                // The call comes from this class on this instance, so Java's access check admits
                // the private handlers, and it runs within the transaction that
                // handleCommandResult requires.
                final Object resultObj = m.invoke(IOSMDMCommandResultHandler.this, device, status, dict, transition);

                // convert the returned object
                commandResponse = (CommandResultResponse) resultObj;
            } catch (Exception e) {
                // Any exception ends up here. That includes an InvocationTargetException wrapping
                // whatever the handler threw, and a ClassCastException if the handler returned
                // something other than a CommandResultResponse.
                logger.error("could not handle ios mdm result for command " + resultHandler.getCommandName()
                        + " with status \"" + status + "\" from " + device, e);
                // The failure goes back to the caller as an HTTP 500 response, carried by the
                // no-rollback exception type, with the original exception as its cause.
                throw new ClientApiOperationNoRollbackException("could not handle ios mdm request for "
                        + device, e, Response.serverError().build());
            }
        } else if ("Error".equals(status)) {
            // An Error status for a handler that does not list Error: the device's error chain is
            // read from the plist and stored with the command result. InstallApplication and
            // MigrateSswLegacyAppSettings list Error themselves, so their errors go to their
            // handlers instead.
            final String errorChain = IOSMDMTools.readErrorChain(dict);
            logger.error(device + "replied error for command " + resultHandler.getCommandName()
                    + ", reason: " + errorChain);
            // A result is recorded only when a transition exists; with a null transition the
            // outcome is only logged.
            if (transition != null) {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(resultHandler.getCommandName(),
                        status, errorChain, new Date()));
            }
            // This response carries no new command, so the command sequence for this device stops
            // after an error.
            commandResponse = new CommandResultResponse(Response.Status.OK);
        } else {
            // Any other status, for example NotNow for a handler that accepts only Acknowledged,
            // is logged and recorded without an error chain, and again no further command is sent.
            logger.error(device + "replied unexpected status \"" + status + "\" for command "
                    + resultHandler.getCommandName());
            if (transition != null) {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(resultHandler.getCommandName(),
                        status, new Date()));
            }
            commandResponse = new CommandResultResponse(Response.Status.OK);
        }

        return commandResponse;
    }

    /**
     * Handles DeviceInformation. It copies each entry of QueryResponses into a device property,
     * normalising a few keys, and then lets handleNextStepAfterDeviceInformationRequest choose the
     * next command. Any exception while reading records ResultParseError and returns a plain OK
     * with no command; properties already set before the failure remain set.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_DEVICE_INFO_ID,
            commandName = "DeviceInformation", handlesStatus = "Acknowledged")
    private CommandResultResponse handleRequestDeviceInformationResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleRequestDeviceInformationResult()");

        // check if we can read device information
        try {
            // read requested device information
            final NSDictionary queryResponses = (NSDictionary) dict.get("QueryResponses");
            // A missing QueryResponses dictionary makes this loop throw a NullPointerException,
            // which the outer catch treats as a parse error.
            for (final Entry<String, NSObject> entry : queryResponses.entrySet()) {
                // Spaces are stripped and the key is kept as the device spelled it, so a value of
                // "35 123456 789012 3" is stored as 351234567890123.
                if ("IMEI".equalsIgnoreCase(entry.getKey())) {
                    device.setProperty(entry.getKey(), String.valueOf(entry.getValue()).replace(" ", ""),
                            DevicePropertyType.device);
                } else if ("PhoneNumber".equalsIgnoreCase(entry.getKey())) {
                    // Stored under the property name Reported phonenumber rather than under the
                    // plist key.
                    device.setProperty("Reported phonenumber", String.valueOf(entry.getValue()),
                            DevicePropertyType.device);
                } else if ("WiFiMAC".equalsIgnoreCase(entry.getKey())) {
                    // Keeps only letters and digits and upper-cases them, so a4:5e:60:1b:2c:3d
                    // becomes A45E601B2C3D.
                    final String wifiMac = entry.getValue().toString().replaceAll("[^A-Za-z0-9]", "").toUpperCase();
                    device.setProperty("Wi-Fi MAC address", wifiMac, DevicePropertyType.device);
                } else if ("EASDeviceIdentifier".equalsIgnoreCase(entry.getKey())) {
                    // Kept apart from the ActiveSync ID property. The block after the loop fills
                    // that property only when it is empty, so the reported value never replaces
                    // it.
                    device.setProperty("ActiveSync ID reported", entry.getValue().toString(),
                            DevicePropertyType.device);
                } else if ("OSVersion".equalsIgnoreCase(entry.getKey())) {
                    final String version = String.valueOf(entry.getValue());
                    device.setProperty(entry.getKey(), version, DevicePropertyType.device);
                    // Also passes the version to DeviceInformationUpdateBean, so the device's OS
                    // record follows the reported version as well as the property.
                    updateDeviceOs(device, version);
                } else if ("Model".equals(entry.getKey())) {
                    // Model is matched case-sensitively, unlike the other keys. The raw model
                    // string is stored first, then updateModelName maps it to a display name.
                    final String modelName = String.valueOf(entry.getValue());
                    device.setProperty(entry.getKey(), modelName, DevicePropertyType.device);
                    updateModelName(device, modelName);
                } else if ("CellularTechnology".equalsIgnoreCase(entry.getKey())) {
                    // Only the values 1 and 2 are mapped. Any other value, including 0 or a
                    // missing value shown as null, is stored as ---.
                    String value = "---";
                    final String tmpVal = String.valueOf(entry.getValue());
                    if ("1".equals(tmpVal)) {
                        value = "GSM";
                    } else if ("2".equals(tmpVal)) {
                        value = "CDMA";
                    }
                    device.setProperty(entry.getKey(), value, DevicePropertyType.device);
                } else if ("BatteryLevel".equalsIgnoreCase(entry.getKey())) {
                    String batteryLevel = "---";
                    try {
                        // The value is treated as a fraction of one: 0.57 becomes 57%, and 0.999
                        // becomes 99% because the int cast truncates. Negative or unparsable
                        // values keep ---.
                        final Double tmp = Double.valueOf(entry.getValue().toString());
                        if (tmp >= 0) {
                            batteryLevel = (int) (tmp * 100) + "%";
                        }
                    } catch (Exception e) {
                        // ignore this exception
                    }
                    device.setProperty(entry.getKey(), batteryLevel, DevicePropertyType.device);
                } else if ("DeviceName".equalsIgnoreCase(entry.getKey())) {
                    // The reported name is always stored as a property. The device itself is
                    // renamed only when the customer property native.ios.syncDeviceNameEnabled is
                    // true, and the server property below records 1 or 0 for that decision.
                    final String deviceName = String.valueOf(entry.getValue());
                    device.setProperty(entry.getKey(), deviceName, DevicePropertyType.device);
                    // check customer setting to update device name
                    final Customer customer = device.getDeviceGroup().getCustomer();
                    // getDeviceGroup and getCustomer must return non-null here; otherwise the
                    // NullPointerException goes to the parse-error path and the remaining entries
                    // are skipped.
                    if (BooleanParser.isValueTrue(
                            customer.getPropertyValue("native.ios.syncDeviceNameEnabled"))) {
                        device.setName(deviceName);
                        device.setProperty("iOS MDM device name synced", "1",
                                DevicePropertyType.server);
                    } else {
                        device.setProperty("iOS MDM device name synced", "0",
                                DevicePropertyType.server);
                    }
                } else {
                    // Every other key is stored as is, using the text that String.valueOf gives
                    // for the plist object.
                    device.setProperty(entry.getKey(), String.valueOf(entry.getValue()), DevicePropertyType.device);
                }
            }

            // check if we should create the ActiveSync id
            final String checkActiveSyncId = device.getPropertyValue("ActiveSync ID");
            // Generated only once: any non-empty existing value, including one entered by hand, is
            // kept. This runs after the loop, so a SerialNumber reported in this same response is
            // already stored and is used.
            if (checkActiveSyncId == null || checkActiveSyncId.isEmpty()) {
                device.setProperty("ActiveSync ID", ACTIVE_SYNC_ID_PREFIX
                        + device.getPropertyValue("SerialNumber"), DevicePropertyType.custom);
            }
        } catch (Exception e) {
            // Logs and records ResultParseError. Returning a plain OK sends no further command, so
            // a bad DeviceInformation reply ends the sequence.
            logger.error("could not handle device info result from " + device, e);
            if (transition != null) {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult("DeviceInformation",
                        "ResultParseError", new Date()));
            }
            return new CommandResultResponse(Response.Status.OK);
        }

        logger.debug("processed requested device information of " + device);

        // Reached only when the whole response was read; the next command is chosen from the
        // updated properties.
        return handleNextStepAfterDeviceInformationRequest(device, status, transition);
    }


    /**
     * Chooses the command that follows DeviceInformation. For a supervised device whose customer
     * has activation lock bypass activated, it first requests the bypass code if none is stored,
     * then asks to allow activation lock if that is not yet allowed, and only then requests
     * profiles. All other devices go straight to the profile request. It is package-private, so
     * code elsewhere in this package can call it.
     */
    CommandResultResponse handleNextStepAfterDeviceInformationRequest(final Device device,
            final String status, final Transition transition) {

        String commandPlist = null;

        // is activation lock bypass option activated and device is supervised
        if (DeviceUtils.isIosDeviceSupervised(device) && CustomerUtils
                .isActivationLockBypassActivated(device.getDeviceGroup().getCustomer())) {
            // do we already know activation lock bypass code?
            if (device.getPropertyValue("ActivationLockBypassCode") == null
                    || device.getPropertyValue("ActivationLockBypassCode").isEmpty()) {

                // no => means we need to request the code first
                commandPlist = createRequestForActivationLockBypassCode(device, status, transition,
                        "DeviceInformation");
            } else if (!DeviceUtils.isIosDeviceActivationLockAllowed(device)) {
                // check if activation lock is allowed
                commandPlist = createCommandToAllowActivationLock(device, status, transition,
                        "DeviceInformation");
            } else {
                // activation lock is enabled => continue with normal steps of next command
                commandPlist = createRequestForProfiles(device, status, transition,
                        "DeviceInformation");
            }
        } else {
            // Unsupervised devices, and customers without bypass activated, skip both
            // activation-lock steps.
            commandPlist = createRequestForProfiles(device, status, transition,
                    "DeviceInformation");
        }

        // Every branch passes DeviceInformation as the former command, so with a transition the
        // DeviceInformation result is recorded before the next command is built.
        return new CommandResultResponse(commandPlist);
    }


    /**
     * creates a command result response with an allow activation lock command
     *
     * @param device       the reporting device
     * @param status       the status reported by the ios device
     * @param transition   optional transition that initiated this command (may be {@code null})
     *
     * @return command plist
     */
    public String createCommandToAllowActivationLock(final Device device, final String status,
            final Transition transition, String formerCommand) {
        String commandPlist;

        // Without a transition nothing is recorded, and -1 is written into the command as its
        // transition id.
        if (transition == null) {
            commandPlist = IOSMDMTools.createAllowActivationLockCommand(-1L);
        }
        else {
            // Records the status of the command just answered before building the next one, so the
            // transition's result list stays in the same order as the commands.
            IOSMDMTools.addCommandResult(transition,
                    new IOSMDMCommandResult(formerCommand, status, new Date()));
            // The transition id is written into the command, so the device's next reply can be
            // matched to the same transition.
            commandPlist = IOSMDMTools.createAllowActivationLockCommand(transition.getTransitionId());
        }

        logger.debug("created command result response to enable activation lock for " + device);

        return commandPlist;
    }


    /**
     * creates a command result response with an activation lock bypass code request command
     *
     * @param device       the reporting device
     * @param status       the status reported by the ios device
     * @param transition   optional transition that initiated this command (may be {@code null})
     *
     * @return command plist
     */
    public String createRequestForActivationLockBypassCode(final Device device, final String status,
            final Transition transition, String formerCommand ) {
        String commandPlist;

        // Same pattern as the allow-lock builder: -1 as the transition id when there is no
        // transition, and nothing recorded.
        if (transition == null) {
            commandPlist = IOSMDMTools.createRequestActivationLockBypassCodeCommand(-1L);
        }
        else {
            // The former command's result is recorded first, then the bypass code request is built
            // for the same transition.
            IOSMDMTools.addCommandResult(transition,
                    new IOSMDMCommandResult(formerCommand, status, new Date()));
            commandPlist = IOSMDMTools.createRequestActivationLockBypassCodeCommand(transition.getTransitionId());
        }

        logger.debug("created command result response to request activation lock bypass code of " + device);

        return commandPlist;
    }


    /**
     * creates a command result response with an request for device profiles command
     *
     * @param device       the reporting device
     * @param status       the status reported by the ios device
     * @param transition   optional transition that initiated this command (may be {@code null})
     *
     * @return command plist
     */
    public String createRequestForProfiles(final Device device, final String status,
            final Transition transition, String formerCommand) {
        String commandPlist;

        // Shared by several handlers as the step after the activation-lock checks; with no
        // transition it uses -1 as the id and records nothing.
        if (transition == null) {
            commandPlist = IOSMDMTools.createRequestProfilesCommand(-1L);

        }
        else {
            // formerCommand names the command whose result is being recorded, for example
            // DeviceInformation or ActivationLockBypassCode.
            IOSMDMTools.addCommandResult(transition,
                    new IOSMDMCommandResult(formerCommand, status, new Date()));
            commandPlist = IOSMDMTools.createRequestProfilesCommand(transition.getTransitionId());
        }

        logger.debug("created command result response to request profiles of " + device);

        return commandPlist;
    }


    /**
     * Handles the allow-activation-lock reply. The plist holds nothing to read, so Acknowledged
     * alone counts as success: IsActivationLockAllowedForSupervisedDevice is set to the text
     * BooleanParser produces for true, and the sequence continues with the profile request.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.ALLOW_ACTIVATION_LOCK_ID,
            commandName = "AllowActivationLockForSupervisedDevice",
            handlesStatus = "Acknowledged")
    private CommandResultResponse handleAllowActivationLockResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleAllowActivationLockResult()");

        // no result info to read

        logger.debug("processed requested enable activation lock result of " + device);

        device.setProperty(
                "IsActivationLockAllowedForSupervisedDevice",
                BooleanParser.parseStringText(true),
                DevicePropertyType.device);

        // content of command response with request for profiles
        final String commandPlist = createRequestForProfiles(device, status, transition,
                "AllowActivationLockForSupervisedDevice");

        // The AllowActivationLockForSupervisedDevice result is recorded inside
        // createRequestForProfiles, not here.
        return new CommandResultResponse(commandPlist);
    }


    /**
     * Handles the bypass code reply. A code that is present is stored as the device property
     * ActivationLockBypassCode. A missing code is only logged and the sequence continues with
     * profiles; with a code, the allow-lock step follows if activation lock is not yet allowed.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_ACTIVATION_LOCK_BYPASS_CODE_ID,
            commandName = "ActivationLockBypassCode",
            handlesStatus = "Acknowledged")
    private CommandResultResponse handleRequestActivationLockBypassCodeResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleRequestActivationLockBypassCodeResult()");

        logger.debug("processed requested activation lock bypass code result of " + device);

        // dict.get returns null when the key is absent, and that null decides both branches below.
        NSObject bypasscode = dict.get("ActivationLockBypassCode");

        if (bypasscode == null) {
            logger.error("could not parse activation lock bypass code result from " + device);
            // no harm, only continue normally
        }
        else {
            device.setProperty("ActivationLockBypassCode",
                    bypasscode.toString(), DevicePropertyType.device);
        }

        // content of command response
        String commandPlist = null;

        // A code must have been received in this reply before the allow-lock command is sent;
        // without one the profile request follows directly.
        if (bypasscode != null && !DeviceUtils.isIosDeviceActivationLockAllowed(device)) {
            // check if activation lock is allowed
            commandPlist = createCommandToAllowActivationLock(device, status, transition,
                    "ActivationLockBypassCode");
        } else {
            // bypass code unknown or activation lock enabled => continue with normal steps of next command
            commandPlist = createRequestForProfiles(device, status, transition,
                    "ActivationLockBypassCode");
        }

        return new CommandResultResponse(commandPlist);
    }


    /**
     * Handles ManagedApplicationList. It reads the InstalledAppInfo JSON stored by the
     * InstalledApplicationList handler, passes it with the plist to parseManagedAppsResult, checks
     * a pending install_app transition, syncs the settled apps to the device and requests
     * DeviceInformation next. The finally block deletes the InstalledAppInfo row on every exit,
     * including the early returns, so each stored list serves exactly one reply.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_MANAGED_APPS_LIST_ID,
            commandName = "ManagedApplicationList", handlesStatus = "Acknowledged")
    private CommandResultResponse handleRequestManagedAppsResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleRequestManageddAppsResult()");

        InstalledAppInfo appInfo = null;

        try {
            // Keyed by device id. The result is null when no InstalledApplicationList reply was
            // stored before, in which case the empty list is used.
            appInfo = em.find(InstalledAppInfo.class, device.getDeviceId());

            List<InstalledAppInfoEntry> installedAppInfos = Collections.emptyList();

            // Unreadable JSON is only logged; parsing continues with the empty list.
            try {
                if (appInfo != null && !StringUtils.isEmpty(appInfo.getAppInfoJson())) {
                    final ObjectMapper om = new ObjectMapper();
                    // The anonymous TypeReference keeps the generic element type, so Jackson
                    // builds InstalledAppInfoEntry objects rather than plain maps.
                    installedAppInfos = om.readValue(appInfo.getAppInfoJson(), new TypeReference<List<InstalledAppInfoEntry>>() {});
                }
            }
            catch (Exception e) {
                logger.error("could not read installed app info", e);
            }


            // read managed apps
            Map<String, InstalledApp> installedApps = null;
            try {
                installedApps = IOSMDMTools.parseManagedAppsResult(dict, installedAppInfos);
            } catch (ParseException e) {
                // A parse failure records ResultParseError and returns OK with no command; the
                // finally block still deletes the stored row.
                logger.error("could not parse managed apps result from " + device, e);

                if (transition != null) {
                    IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                            "ManagedApplicationList", "ResultParseError", new Date()));
                }

                return new CommandResultResponse(Response.Status.OK);
            }


            // if there is an ongoing install app transition => check if transition is completed or not
            if (transition != null && transition.getTransitionType() == TransitionType.install_app
                    // ignore this step if appinstallsendmanagedsettingsonly
                    && !BooleanParser.isValueTrue(transition.getPropertyValue("appInstallSendManagedSettingsOnly"))) {
                // Only install_app transitions that install the app itself take this path; those
                // flagged appInstallSendManagedSettingsOnly skip the state check. The identifier
                // is the one the InstallApplication handler saved on Acknowledged.
                final String appIdentifer = transition.getPropertyValue("appIdentifier");
                logger.debug(device + " needs to have the app \"" + appIdentifer + "\" installed managed");
                // search for installation state of managed app
                final InstalledApp app = installedApps.get(appIdentifer);

                // check if we have install app transition, but no app is reported
                if (app == null) {
                    // When the app is absent from the reply, the method returns OK without syncing
                    // the app list and without changing the transition.
                    logger.warn(device + " did not reply app status for app with identifer \""
                            + appIdentifer + "\"");
                    return new CommandResultResponse(Response.Status.OK);
                }

                // read the managed installation state
                final String appStatus = app.getStatus();
                logger.debug("the managed installation state for app \"" + appIdentifer + "\" on " + device + " is "
                        + appStatus);
                // The latest managed state is stored on the transition each time, whichever branch
                // follows.
                transition.setProperty("managedState", appStatus);
                // States in INSTALL_APP_IN_PROGRESS_STATES keep the transition open. The response
                // uses the OK form with the flag true, and the app list is not synced in this
                // round.
                if (IOSMDMConstants.INSTALL_APP_IN_PROGRESS_STATES.contains(appStatus)) {
                    logger.debug("app installation with identifier \"" + appIdentifer + "\" for " + device
                            + " is not completed yet");
                    return new CommandResultResponse(Response.Status.OK, true);
                } else if ("ManagedButUninstalled".equals(appStatus)) {
                    // check if we have set the start date of waiting for this state
                    final String managedButUninstalled = transition
                            .getPropertyValue("ManagedButUninstalledState");
                    // The first time ManagedButUninstalled is seen, the current time in
                    // milliseconds is stored; later replies measure the wait from that value.
                    if (managedButUninstalled == null || managedButUninstalled.isEmpty()) {
                        // set timestamp of begin and wait for next iteration
                        transition.setProperty("ManagedButUninstalledState",
                                String.valueOf(System.currentTimeMillis()));

                        logger.debug("app installation with identifier \"" + appIdentifer + "\" for " + device
                                + " is not completed yet");
                        return new CommandResultResponse(Response.Status.OK, true);
                    } else {
                        long managedButUninstalledTimestamp = 0;
                        try {
                            // An unparsable timestamp leaves 0, so the elapsed time equals the
                            // current epoch milliseconds and the wait ends unless the timeout is
                            // even larger.
                            managedButUninstalledTimestamp = Long.parseLong(managedButUninstalled);
                        } catch (NumberFormatException e) {
                            logger.error("could not parse transition property \"ManagedButUninstalledState\" from "
                                    + transition + " to long");
                            // fail install app
                        }

                        long timeout = config.getCoreManagedButUninstalledTimeout();
                        // The timeout is in minutes: 30 becomes 1,800,000 ms, so a state first
                        // seen 20 minutes ago keeps waiting and one first seen 31 minutes ago
                        // falls through.
                        if (System.currentTimeMillis() - managedButUninstalledTimestamp <= timeout * 1000 * 60) {
                            // wait
                            logger.debug("app installation with identifier \"" + appIdentifer + "\" for " + device
                                    + " is not completed yet");
                            return new CommandResultResponse(Response.Status.OK, true);
                        } else {
                            // Past the timeout the code falls through like a final state, and the
                            // transition is moved to STATE_RESULT_RECEIVED after this block.
                            logger.info("app installation \"" + transition + "\" " + "on \""
                                    + device + "\" reported status " + "ManagedButUninstalled" + " for too long, " +
                                    "most likely status will not change anymore. Task will fail.");
                        }
                        // follow through
                    }
                }

                // follow through only if app install is not in progress or bad states for too long
                transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            }

            // remove apps in progress from the map
            final List<String> toRemove = new LinkedList<>();
            // Apps still installing or in ManagedButUninstalled are dropped, so they do not enter
            // the device's installed-app list. The keys are collected first and removed in a
            // second loop, because removing entries while iterating the entry set would throw
            // ConcurrentModificationException with the usual Map implementations.
            for (Entry<String, InstalledApp> entry : installedApps.entrySet()) {
                if (IOSMDMConstants.INSTALL_APP_IN_PROGRESS_STATES.contains(entry.getValue().getStatus())) {
                    toRemove.add(entry.getKey());
                } else if ("ManagedButUninstalled".equals(entry.getValue().getStatus())) {
                    toRemove.add(entry.getKey());
                }
            }
            for (String string : toRemove) {
                installedApps.remove(string);
            }

            // sync everything else
            DeviceSyncTools.synchronizeInstalledApps(device, installedApps.values());

            // By this point the device's app list matches the reply, except for the entries
            // dropped above.
            logger.debug("processed requested installed managed apps result of " + device);

            // content of command response
            String commandPlist = null;

            // DeviceInformation comes next, which closes the loop that began with
            // InstalledApplicationList.
            if (transition == null) {
                commandPlist = IOSMDMTools.createRequestDeviceInformationCommand(-1L);
            }
            else {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "ManagedApplicationList", status, new Date()));
                commandPlist = IOSMDMTools.createRequestDeviceInformationCommand(transition.getTransitionId());
            }

            logger.debug("created command result response to request device information of " + device);

            return new CommandResultResponse(commandPlist);
        }
        finally {
            // drop app info
            if (appInfo != null) {
                // em.remove needs a managed entity, and this one is managed because em.find loaded
                // it during this call.
                em.remove(appInfo);
            }
        }
    }


    /**
     * Handles InstalledApplicationList. It parses the full app list and stores it as JSON in the
     * device's InstalledAppInfo row, creating the row if absent or overwriting its text otherwise,
     * and then requests the managed app list. Parse or JSON failures record ResultParseError and
     * end the sequence.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_INSTALLED_APPS_ID,
            commandName = "InstalledApplicationList", handlesStatus = "Acknowledged")
    private CommandResultResponse handleRequestInstalledAppsResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleRequestInstalledAppsResult()");

        // read installed apps and store them as json
        try {
            List<InstalledAppInfoEntry> installedApps = IOSMDMTools.parseInstalledAppListResult(dict);

            logger.debug(device + " reported " + installedApps.size() + " installed apps");

            InstalledAppInfo appInfo = em.find(InstalledAppInfo.class, device.getDeviceId());
            // persist is needed only for a new entity. A row loaded by find is already managed, so
            // its changed JSON is written with the transaction.
            boolean persist = false;
            if (appInfo == null) {
                appInfo = new InstalledAppInfo();
                appInfo.setDeviceId(device.getDeviceId());
                persist = true;
            }

            ObjectMapper om = new ObjectMapper();
            // handleRequestManagedAppsResult reads this JSON back as List<InstalledAppInfoEntry>,
            // so the entry type must stay serialisable by Jackson in both directions.
            appInfo.setAppInfoJson(om.writeValueAsString(installedApps));

            if (persist) {
                em.persist(appInfo);
            }
        } catch (ParseException e) {
            logger.error("could not parse installed apps result from " + device, e);

            if (transition != null) {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "InstalledApplicationList", "ResultParseError", new Date()));
            }

            return new CommandResultResponse(Response.Status.OK);
        } catch (Exception e) {
            logger.error("could not write installed app info json", e);

            if (transition != null) {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "InstalledApplicationList", "ResultParseError", new Date()));
            }

            return new CommandResultResponse(Response.Status.OK);
        }


        logger.debug("processed requested installed apps result of " + device);


        // content of command response
        String commandPlist = null;

        // transition may be null
        if (transition == null) {
            // ManagedApplicationList comes next, so the stored JSON is used, and then deleted, in
            // the very next step.
            commandPlist = IOSMDMTools.createRequestManagedAppsCommand(-1L);
        } else {
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "InstalledApplicationList", status, new Date()));
            commandPlist = IOSMDMTools.createRequestManagedAppsCommand(transition.getTransitionId());
        }

        logger.debug("created command result response to request managed apps of " + device);

        return new CommandResultResponse(commandPlist);
    }


    /**
     * Handles ProfileList. It parses the installed configuration profiles, syncs them to the
     * device with the flag false (the provisioning handler passes true), and requests provisioning
     * profiles next. A parse error ends the sequence with a plain OK.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_INSTALLED_PROFILES_ID,
            commandName = "ProfileList", handlesStatus = "Acknowledged")
    private CommandResultResponse handleRequestProfilesResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleRequestProfilesResult()");

        // read installed profiles
        List<InstalledProfile> receivedProfiles = null;
        try {
            receivedProfiles = IOSMDMTools.parseInstalledProfileListResult(dict);
        } catch (ParseException e) {
            logger.error("could not handle installed profile result from " + device, e);

            if (transition != null) {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "ProfileList", "ResultParseError", new Date()));
            }

            // No command follows a parse error, so the later profile, certificate and restriction
            // requests are skipped in this round.
            return new CommandResultResponse(Response.Status.OK);
        }

        // sync profile list
        IOSMDMTools.synchronizeInstalledProfiles(device, receivedProfiles, false);

        logger.debug("processed requested installed profiles result of " + device);


        // content of command response
        String commandPlist = null;

        // transition may be null
        if (transition == null) {
            // The next step is the provisioning profile list.
            commandPlist = IOSMDMTools.createRequestProvisioningProfilesCommand(-1L);
        } else {
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "ProfileList", status, new Date()));
            commandPlist = IOSMDMTools.createRequestProvisioningProfilesCommand(transition.getTransitionId());
        }

        logger.debug("created command result response to request provisioning profiles of " + device);

        return new CommandResultResponse(commandPlist);
    }

    /**
     * Handles ProvisioningProfileList. The parsed profiles are synced with the flag true, which
     * separates them from the ordinary profiles synced in the ProfileList handler, and
     * CertificateList is requested next.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_INSTALLED_PROVISIONING_PROFILES_ID,
            commandName = "ProvisioningProfileList", handlesStatus = "Acknowledged")
    private CommandResultResponse handleRequestProvisioningProfilesResult(final Device device,
            final String status, final NSDictionary dict, final Transition transition) {

        logger.debug("handleRequestProvisioningProfilesResult()");

        // read installed provisioning profiles
        List<InstalledProfile> receivedProvisioningProfiles = null;
        try {
            receivedProvisioningProfiles = IOSMDMTools.parseInstalledProvisioningProfileListResult(dict);
        } catch (ParseException e) {
            logger.error("could not handle installed provisioning profile result from " + device, e);

            if (transition != null) {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "ProvisioningProfileList", "ResultParseError", new Date()));
            }

            return new CommandResultResponse(Response.Status.OK);
        }

        // sync provisioning profile list
        IOSMDMTools.synchronizeInstalledProfiles(device, receivedProvisioningProfiles, true);

        logger.debug("processed requested installed provisioning profiles result of " + device);


        // content of command response
        String commandPlist = null;

        // transition may be null
        if (transition == null) {
            // The next step is the certificate list.
            commandPlist = IOSMDMTools.createRequestCertificatesCommand(-1L);
        } else {
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "ProvisioningProfileList", status, new Date()));
            commandPlist = IOSMDMTools.createRequestCertificatesCommand(transition.getTransitionId());
        }

        logger.debug("created command result response to request certificates of " + device);

        return new CommandResultResponse(commandPlist);
    }


    /**
     * Handles CertificateList. Each DER certificate in the list becomes an InstalledCertificate
     * with fingerprint, names, validity, encoded data and type; the list is synced to the device,
     * and Restrictions is requested next.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_INSTALLED_CERTIFICATES_ID,
            commandName = "CertificateList", handlesStatus = "Acknowledged")
    private CommandResultResponse handleRequestCertificatesResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleRequestCertificatesResult()");

        final List<InstalledCertificate> receivedCertificates = new ArrayList<>();

        // read installed certificates
        try {
            // A missing CertificateList, or a value that is not an array, fails the whole reply. A
            // single bad entry only drops that certificate with a warning, because of the inner
            // catch.
            final NSArray certificates = (NSArray) dict.get("CertificateList");
            for (NSObject obj : certificates.getArray()) {
                final NSDictionary certDict = (NSDictionary) obj;
                final NSData certData = (NSData) certDict.get("Data");

                try {
                    final X509Certificate cert = (X509Certificate) CertTools.getCertFromByteArray(certData.bytes());
                    // The fingerprint is SHA-256 over the DER encoding, written as hex; the full
                    // DER encoding is also stored as Base64.
                    final MessageDigest md = MessageDigest.getInstance("SHA-256");
                    md.update(cert.getEncoded());
                    final byte[] fp = md.digest();
                    final InstalledCertificate installedCert = new InstalledCertificate();
                    installedCert.setFingerprint(com.dalvavio.mobilecontrol.server.tools.StringUtils.byteToHexStr(fp));
                    installedCert.setSubjectDN(cert.getSubjectDN().toString());
                    installedCert.setIssuerDN(cert.getIssuerDN().toString());
                    installedCert.setValidFrom(cert.getNotBefore());
                    installedCert.setValidTo(cert.getNotAfter());
                    installedCert.setX509Data(Base64.encodeBase64String(cert.getEncoded()));
                    // A missing CommonName is stored as the text null, since String.valueOf turns
                    // a null object into that text.
                    installedCert.setCommonName(String.valueOf(certDict.get("CommonName")));
                    // IsIdentity true gives the type identity; anything else, including a missing
                    // flag, gives root.
                    final boolean isIdentity = BooleanParser.isValueTrue(
                            String.valueOf(certDict.get("IsIdentity")));
                    if (isIdentity) {
                        installedCert.setCertificateType(CertificateType.identity);
                    } else {
                        installedCert.setCertificateType(CertificateType.root);
                    }

                    receivedCertificates.add(installedCert);
                } catch (Exception e) {
                    logger.warn("could not parse received certificate from " + device, e);
                }
            }

        } catch (Exception e) {
            logger.error("could not handle installed certificate response from " + device, e);

            if (transition != null) {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "CertificateList", "ResultParseError", new Date()));
            }

            return new CommandResultResponse(Response.Status.OK);
        }

        // sync certificate list
        DeviceSyncTools.synchronizeInstalledCertificates(device, receivedCertificates);

        // The sync runs with whatever certificates parsed, so a reply whose entries all failed
        // clears the device's list.
        logger.debug("processed requested installed certificates result of " + device);


        // content of command response
        String commandPlist = null;

        // transition may be null
        if (transition == null) {
            // The next step is the restriction list.
            commandPlist = IOSMDMTools.createRequestRestrictionsCommand(-1L);

        } else {
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "CertificateList", status, new Date()));
            commandPlist = IOSMDMTools.createRequestRestrictionsCommand(transition.getTransitionId());
        }

        logger.debug("created command result response to request restrictions of " + device);

        return new CommandResultResponse(commandPlist);
    }


    /**
     * Handles Restrictions. It mirrors the reported global restrictions into prefixed device
     * properties and deletes previously stored ones that the device no longer reports, then
     * requests SecurityInfo. A failure before the removal loop leaves all old restriction
     * properties in place.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_RESTRICTIONS_ID,
            commandName = "Restrictions", handlesStatus = "Acknowledged")
    private CommandResultResponse handleRequestRestrictionsResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleRequestProvisioningProfilesResult()");


        // read restrictions and set as device properties
        try {
            final Set<String> propsToRemove = new HashSet<>();
            // collect all reported restriction properties, those not reported again get removed
            for (Entry<String, DeviceProperty> entry : device.getDeviceProperties().entrySet()) {
                // Starts from every device-type property with the prefix; each key reported below
                // is taken out of this set, and whatever is left is deleted. For example, with
                // restriction_allowCamera and restriction_allowSafari stored and only allowCamera
                // reported, restriction_allowSafari is removed. Prefixed properties of other types
                // are never removed here.
                if (entry.getKey().startsWith(GLOBAL_RESTRICTION_PROP_PREFIX) && DevicePropertyType.device.equals(
                        entry.getValue().getType())) {
                    propsToRemove.add(entry.getKey());
                }
            }

            // A missing GlobalRestrictions throws a NullPointerException, which goes to the
            // parse-error path.
            final NSDictionary globalRestrictions = (NSDictionary) dict.get("GlobalRestrictions");
            // restrictedBool and restrictedValue are each optional. Every entry is a dictionary
            // whose value key is stored as text.
            if (globalRestrictions.containsKey("restrictedBool")) {
                final NSDictionary restrictedBools = (NSDictionary) globalRestrictions.get("restrictedBool");
                for (Entry<String, NSObject> entry : restrictedBools.entrySet()) {
                    final NSDictionary tmpDict = (NSDictionary) entry.getValue();
                    String key = GLOBAL_RESTRICTION_PROP_PREFIX + entry.getKey();
                    device.setProperty(key, String.valueOf(tmpDict.get("value")), DevicePropertyType.device);
                    propsToRemove.remove(key);
                }
            }

            // Both groups use the same prefix, so a key present in both ends up with the
            // restrictedValue entry, because it is written last.
            if (globalRestrictions.containsKey("restrictedValue")) {
                final NSDictionary restrictedValues = (NSDictionary) globalRestrictions.get("restrictedValue");
                for (Entry<String, NSObject> entry : restrictedValues.entrySet()) {
                    final NSDictionary tmpDict = (NSDictionary) entry.getValue();
                    String key = GLOBAL_RESTRICTION_PROP_PREFIX + entry.getKey();
                    device.setProperty(key, String.valueOf(tmpDict.get("value")), DevicePropertyType.device);
                    propsToRemove.remove(key);
                }
            }

            // Runs only after both groups were read, so a reply that failed part-way deletes
            // nothing.
            for (String propKey : propsToRemove) {
                device.removeProperty(propKey);
            }
        } catch (Exception e) {
            logger.error("could not handle restrictions reponse from " + device, e);

            if (transition != null) {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "Restrictions", "ResultParseError", new Date()));
            }

            return new CommandResultResponse(Response.Status.OK);
        }

        logger.debug("processed requested restrictions result of " + device);


        // content of command response
        String commandPlist = null;

        // transition may be null
        if (transition == null) {
            // SecurityInfo is the last request in this sequence.
            commandPlist = IOSMDMTools.createRequestSecurityInformationCommand(-1L);

        } else {
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "Restrictions", status, new Date()));
            commandPlist = IOSMDMTools.createRequestSecurityInformationCommand(transition.getTransitionId());
        }

        logger.debug("created command result response to request security information of " + device);

        return new CommandResultResponse(commandPlist);
    }


    /**
     * Handles SecurityInfo and also accepts NotNow. On Acknowledged every entry is stored as a
     * device property; NotNow is only recorded. No command plist is returned in any case, so the
     * information sequence ends here.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_SECURITY_INFO_ID,
            commandName = "SecurityInfo", handlesStatus = { "Acknowledged", "NotNow" })
    private CommandResultResponse handleRequestSecurityInformationResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleRequestSecurityInformationResult()");

        // log on success, log on no success
        if ("Acknowledged".equals(status)) {
            // read security info and set as device properties
            try {
                final NSDictionary securityInfo = (NSDictionary) dict.get("SecurityInfo");
                for (Entry<String, NSObject> entry : securityInfo.entrySet()) {
                    // HardwareEncryptionCaps 0 to 3 are mapped to the texts below; any other value
                    // is stored as ---.
                    if ("HardwareEncryptionCaps".equalsIgnoreCase(entry.getKey())) {
                        String value = "---";
                        final String tmpVal = String.valueOf(entry.getValue());
                        if ("0".equals(tmpVal)) {
                            value = "None";
                        } else if ("1".equals(tmpVal)) {
                            value = "Block-level encryption";
                        } else if ("2".equals(tmpVal)) {
                            value = "File-level encryption";
                        } else if ("3".equals(tmpVal)) {
                            value = "Block-level and file-level encryption";
                        }
                        device.setProperty(entry.getKey(), value, DevicePropertyType.device);
                    } else {
                        // Every other security entry is stored as is, under the key the device
                        // reported.
                        device.setProperty(entry.getKey(), String.valueOf(entry.getValue()), DevicePropertyType.device);
                    }
                }
            } catch (Exception e) {
                logger.error("could not handle security info reponse from " + device, e);

                if (transition != null) {
                    IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                            "SecurityInfo", "ResultParseError", new Date()));
                }

                return new CommandResultResponse(Response.Status.OK);
            }

            // transition may be null
            if (transition != null) {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "SecurityInfo", status, new Date()));
            }

            logger.debug("processed requested security information result of " + device);

            // A plain OK: nothing follows SecurityInfo in the sequence.
            return new CommandResultResponse(Response.Status.OK);
        } else if ("NotNow".equals(status)) {
            // NotNow leaves the device properties untouched; only the status is recorded.
            logger.info("could not get security information from " + device + ", status is " + status);

            // transition may be null
            if (transition != null) {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "SecurityInfo", status, new Date()));
            }

            return new CommandResultResponse(Response.Status.OK);
        } else {
            logger.error(device + "replied unexpected status \"" + status + "\" for command "
                        + "SecurityInfo");

            // transition may be null
            if (transition != null) {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "SecurityInfo", status, new Date()));
            }

            return new CommandResultResponse(Response.Status.OK);
        }
    }


    /**
     * Handles DeviceLock. Acknowledged completes the transition with STATE_RESULT_RECEIVED,
     * records the result and starts the information requests again with the command built by
     * getFirstIosDeviceInfoRequestCommand.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.LOCK_DEVICE_ID,
            commandName = "DeviceLock", handlesStatus = "Acknowledged")
    private CommandResultResponse handleLockDeviceResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleLockDeviceResult()");

        logger.debug("processed requested lock result of " + device);

        String commandPlist = null;

        // no transition => only handling result code
        if (transition == null) {
            // Without a transition only the information requests are restarted, using -1 as the
            // id.
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // successful completion of transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "DeviceLock", status, new Date()));
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        }

        logger.debug("created command result response to request device information of " + device);

        return new CommandResultResponse(commandPlist);
    }


    /**
     * Handles InstallProvisioningProfile. Acknowledged completes the transition and restarts the
     * information requests. NotNow moves the transition to STATE_DEVICE_IS_LOCKED and sends the
     * flagged OK with no command.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.INSTALL_PROVISIONING_PROFILE_ID,
            commandName = "InstallProvisioningProfile", handlesStatus = { "Acknowledged", "NotNow" })
    private CommandResultResponse handleInstallProvisiongProfileResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleLockDeviceResult()");

        // on "Acknowledged" => create command result response with next command
        if ("Acknowledged".equals(status)) {
            String commandPlist = null;

            // no transition => only handling result code for logging
            if (transition == null) {
                commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
            } else {
                transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "InstallProvisioningProfile", status, new Date()));
                commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
            }

            logger.info("provisioning profile installed on " + device);
            logger.debug("created command result response to request device information of " + device);

            return new CommandResultResponse(commandPlist);
        } else if ("NotNow".equals(status)) {
            // on "NotNow" => set transition to repeat it later
            logger.info(device + " cannot install ios profile at the moment");
            if (transition != null) {
                // The transition is moved to STATE_DEVICE_IS_LOCKED rather than failed, and NotNow
                // is recorded.
                transition.updateTransitionState(TransitionState.STATE_DEVICE_IS_LOCKED, 0, "system");
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "InstallProvisioningProfile", status, new Date()));
            }
            return new CommandResultResponse(Response.Status.OK, true);
        } else {
            logger.error(device + "replied unexpected status \"" + status + "\" for command "
                    + "InstallProfile");

            // transition may be null
            if (transition != null) {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "InstallProvisioningProfile", status, new Date()));
            }

            return new CommandResultResponse(Response.Status.OK);
        }
    }


    /**
     * Handles RequestMirroring. The transition always completes, but the recorded status is
     * Acknowledged only when the device answered Prompting; otherwise it is the MirroringResult
     * text, and airPlayDestinationResult stores the outcome as a number.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REQUEST_AIRPLAY_ID,
            commandName = "RequestMirroring", handlesStatus = "Acknowledged")
    private CommandResultResponse handleRequestAirPlayResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleRequestAirPlayResult()");

        // save if prompting was recieved
        boolean promptingRecieved = true;
        String airPlayResult = null;

        // read airplay requests
        try {
            // A missing MirroringResult becomes the text null and is treated as not Prompting.
            airPlayResult = String.valueOf(dict.get("MirroringResult"));
            if (!"Prompting".equals(airPlayResult)) {
                logger.warn("getting " + airPlayResult + " result for handle request AirPlay reponse from " + device);
                promptingRecieved = false;
            }
        } catch (Exception e) {
            logger.error("could not handle request AirPlay reponse from " + device, e);

            if (transition != null) {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "RequestMirroring", "ResultParseError", new Date()));
            }

            return new CommandResultResponse(Response.Status.OK);
        }

        logger.debug("processed requested AirPlay result of " + device);

        // content of command response
        String commandPlist = null;

        // no transition => only handling result code
        if (transition == null) {
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            String resultStatus = status;
            if (!promptingRecieved) {
                // The recorded status becomes the device's own MirroringResult text, for example a
                // refusal, instead of Acknowledged.
                resultStatus = airPlayResult;
            }

            // successful completion of transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "RequestMirroring", resultStatus, new Date()));
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());

            // The boolean is stored through BooleanParser.parseStringNumber, so readers of this
            // property see its numeric text form.
            transition.setProperty("airPlayDestinationResult",
                    BooleanParser.parseStringNumber(promptingRecieved));

        }

        logger.debug("created command result response to request device information of " + device);

        return new CommandResultResponse(commandPlist);

    }


    /**
     * Handles RemoveProfile. The reply has no content to read; Acknowledged completes the
     * transition and restarts the information requests, so the profile lists are read again.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REMOVE_PROFILE_ID,
            commandName = "RemoveProfile", handlesStatus = "Acknowledged")
    private CommandResultResponse handleRemoveProfileResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleRemoveProfileResult()");

        logger.debug("processed remove profile result of " + device);

        String commandPlist = null;

        // no transition => only handling result code
        if (transition == null) {
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // successful completion of transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "RemoveProfile", status, new Date()));
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        }

        logger.debug("created command result response to request device information of " + device);

        return new CommandResultResponse(commandPlist);
    }


    /**
     * Handles RemoveProvisioningProfile in the same way as RemoveProfile: it completes the
     * transition, records the result and restarts the information requests.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REMOVE_PROVISIONING_PROFILE_ID,
            commandName = "RemoveProvisioningProfile", handlesStatus = "Acknowledged")
    private CommandResultResponse handleRemoveProvisiongProfileResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleRemoveProfileResult()");

        logger.debug("processed remove provisioning profile result of " + device);

        String commandPlist = null;

        // no transition => only handling result code
        if (transition == null) {
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // successful completion of transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "RemoveProvisioningProfile", status, new Date()));
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        }

        logger.debug("created command result response to request device information of " + device);

        return new CommandResultResponse(commandPlist);
    }


    /**
     * Handles RemoveApplication. It completes the transition and restarts the information
     * requests, whose app lists then reflect the removal on the device.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.REMOVE_APP_ID,
            commandName = "RemoveApplication", handlesStatus = "Acknowledged")
    private CommandResultResponse handleRemoveAppResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleRemoveAppResult()");

        logger.debug("processed remove app result of " + device);

        String commandPlist = null;

        // no transition => only handling result code
        if (transition == null) {
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // successful completion of transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "RemoveApplication", status, new Date()));
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        }

        logger.debug("created command result response to request device information of " + device);

        return new CommandResultResponse(commandPlist);
    }


    /**
     * Handles ClearPasscode. The plist is not read; Acknowledged completes the transition and
     * restarts the information requests.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.CLEAR_PASSCODE_ID,
            commandName = "ClearPasscode", handlesStatus = "Acknowledged")
    private CommandResultResponse handleClearPasscodeResult(final Device device, final String status,
            final NSDictionary unused, final Transition transition) {

        logger.debug("handleClearPasscodeResult()");

        logger.debug("processed clear passcode result of " + device);

        String commandPlist = null;

        // no transition => only handling result code
        if (transition == null) {
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // successful completion of transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "ClearPasscode", status, new Date()));
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        }

        logger.debug("created command result response to request device information of " + device);

        return new CommandResultResponse(commandPlist);
    }

    /**
     * Handles InstallSMCApp. Acknowledged and NotNow are treated alike: nothing is recorded, no
     * transition is changed, and -1 is passed as the id even when a transition exists.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.INSTALL_SMC_APP_ID,
            commandName = "InstallSMCApp",
            handlesStatus = { "Acknowledged", "NotNow" })
    private CommandResultResponse handleInstallSmcAppResult(final Device device, final String status,
            final NSDictionary unused, final Transition transition) {

        logger.debug("handleInstallSmcAppResult()");

        logger.debug("processed install smc app result of device " + device);

        logger.debug("created command result response to request device information of " + device);

        // continue to create result commands
        return new CommandResultResponse(IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L));
    }


    /**
     * Handles EraseDevice. It completes the transition but sends no further command, since the
     * plain OK carries none.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.WIPE_DEVICE_ID,
            commandName = "EraseDevice", handlesStatus = "Acknowledged")
    private CommandResultResponse handleEraseDeviceResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleEraseDeviceResult()");

        // successful completion of all stages
        if (transition != null) {
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "EraseDevice", status, new Date()));
        }

        logger.debug("processed erase device result of " + device);

        return new CommandResultResponse(Response.Status.OK);
    }


    /**
     * Handles InstallApplication for Acknowledged and Error. An Error is either treated as success
     * (app already installed), retried (iTunes login code) or recorded as a failure. Acknowledged
     * moves the transition to waiting, optionally sends managed app settings, or acts on the
     * reported installation state.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.INSTALL_APP_ID,
            commandName = "InstallApplication",
            handlesStatus = { "Acknowledged", "Error" })
    private CommandResultResponse handleInstallAppResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleInstallAppResult()");

        // transition may be null
        if (transition == null) {
            // Without a transition there is nothing to track, so only the information requests
            // restart.
            return new CommandResultResponse(
                    IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L));
        }

        // handle error
        if ("Error".equals(status)) {

            // check for reason "AppAlreadyInstalled"
            final String rejectionReason = IOSMDMTools.extractRejectionReasonFromResult(dict);

            // The app is already on the device: the transition completes with managedState
            // UserInstalledApp instead of failing.
            if ("AppAlreadyInstalled".equalsIgnoreCase(rejectionReason)) {
                logger.info(device + " rejected install app transition " + transition
                        + ", reason: " + rejectionReason);
                // mark the app as user installed
                transition.setProperty("managedState",
                        "UserInstalledApp");

                // The transition is completed before the settings check, so it is closed whether
                // or not settings exist.
                transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");

                // we have to check if we should send a settings app command
                final AppRevision revisionObject = em.find(AppRevision.class,
                        transition.getManagedObjectRevision().getManagedObjectRevisionId());
                // check if we have settings or vpn uuid set
                final String configString = revisionObject
                        .getPropertyValue("iOSManagedAppConfiguration");
                final String vpnUUID = revisionObject.getPropertyValue("iOSManagedAppVpnUUID");

                // send as well, set marker property on transition
                if ((configString != null && !configString.isEmpty())
                        || (vpnUUID != null && !vpnUUID.isEmpty())) {
                    // When the revision has settings or a VPN UUID, the marker property is set and
                    // SendAppSettings is recorded as Error, since no settings command is sent on
                    // this path.
                    transition.setProperty("appInstallSendManagedSettingsAndApp", "1");
                    IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                            "SendAppSettings", "Error", new Date()));
                }
                // follow through

                // continue transition normally, process full result of transition
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "InstallApplication", "Acknowledged", new Date()));

                // Although the device replied Error, InstallApplication was recorded above as
                // Acknowledged because the app is present, and the information requests restart.
                logger.debug("created command result response to request device information of " + device);

                return new CommandResultResponse(
                        IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId()));
            }

            try {
                // Throws ParseException when no code can be read; the catch below records the
                // error chain instead.
                final int errorCode = IOSMDMTools.extractErrorCodeFromResult(dict);
                if (errorCode == ERROR_CODE_ITUNES_ACCOUNT_NOT_LOGGED_IN) {
                    // we can retry the install app command. we only do this for a couple of times
                    int failedItunesAuth = 0;

                    // read current count of failed itunes auth
                    final String failedItunesAuthAsString = transition.getPropertyValue(
                            "appInstallItunesFailedAuthCount");
                    try {
                        if (failedItunesAuthAsString != null && !failedItunesAuthAsString.isEmpty()) {
                            // The count starts at 0, and an unparsable value is logged and counted
                            // as 0. Trace: stored 4 is not above 4, so it becomes 5 and the
                            // command is resent; on the next such error 5 is above 4 and the
                            // failure is recorded.
                            failedItunesAuth = Integer.parseInt(failedItunesAuthAsString);
                        }
                    } catch (NumberFormatException e) {
                        logger.error("could not parse transition property "
                                + "appInstallItunesFailedAuthCount" + " to integer", e);
                    }

                    // check (>) if we can still try a retry
                    if (failedItunesAuth > MAX_FAILED_ITUNES_AUTH) {
                        // we are out of luck: the user is not logged in iTunes/App Store. error but stop here
                        logger.error(device + " replied " + failedItunesAuth
                                + " times with failed itunes authentication for install app command");

                        // failed
                        final String errorChain = IOSMDMTools.readErrorChain(dict);
                        logger.error(device + "replied error for command "
                                + "InstallApplication"
                                + ", reason: " + errorChain);
                        IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                                "InstallApplication",
                                status, errorChain, new Date()));

                        return new CommandResultResponse(Response.Status.OK);
                    } else {
                        // we can retry
                        failedItunesAuth++;
                        // The new count is stored before the command is rebuilt, so it survives
                        // even if building the command fails.
                        transition.setProperty("appInstallItunesFailedAuthCount",
                                String.valueOf(failedItunesAuth));
                        final AppRevision revisionObject = em.find(AppRevision.class,
                                transition.getManagedObjectRevision().getManagedObjectRevisionId());
                        // preProcessorBean builds a new InstallApplication command for the same
                        // transition and revision, and it goes back as the reply to this error.
                        String commandPlist = preProcessorBean.createInstallAppCommand(transition,
                                revisionObject);
                        logger.info("retrying install app for " + "app " + revisionObject + " on " + device);

                        return new CommandResultResponse(commandPlist);
                    }
                } else {
                    // Any other error code is recorded with its error chain, and the code below
                    // returns a plain OK.
                    final String errorChain = IOSMDMTools.readErrorChain(dict);
                    logger.error(device + "replied error (" + errorCode + ") for command "
                            + "InstallApplication"
                            + ", reason: " + errorChain + " (transition is " + transition + ")");
                    IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                            "InstallApplication", status, errorChain, new Date()));
                    // follow through
                }
            } catch (ParseException e) {
                // whatever, we cannot do anything here, nothing that we could log in addition to the stack trace
                final String errorChain = IOSMDMTools.readErrorChain(dict);
                // The error chain is still read and recorded even when the code could not be
                // parsed.
                logger.error("could not parse install app command error chain from " + device, e);
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "InstallApplication", status, errorChain, new Date()));
            }

            // no more commands to this device
            return new CommandResultResponse(Response.Status.OK);
        }
        else if ("Acknowledged".equals(status)) {
            // install app was at least accepted by the device, but is not fully installed
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "InstallApplication", status, new Date()));

            // A missing Identifier or State becomes the text null, which later matches no known
            // state.
            final String identifier = String.valueOf(dict.get("Identifier"));
            final String installationState = String.valueOf(dict.get("State"));

            // save installationState and Identifier
            transition.setProperty("appIdentifier", identifier);
            // The identifier and state saved here are what handleRequestManagedAppsResult later
            // uses to find and check the app.
            transition.setProperty("managedState", installationState);

            // set transition to waiting for event
            transition.updateTransitionState(TransitionState.STATE_WAITS_FOR_USER_INTERACTION, 0, "system");

            // update the last poll date, set this to now
            transition.setProperty("appInstallLastPollAttemptTimestamp",
                    String.valueOf(System.currentTimeMillis()));
            // reset the poll count to 0
            transition.setProperty("appInstallPollCount", "0");

            // check if we have settings/ vpnuuid to send
            final AppRevision revisionObject = em.find(AppRevision.class,
                    transition.getManagedObjectRevision().getManagedObjectRevisionId());
            // check if we have settings or vpn uuid set
            final String configString = revisionObject.getPropertyValue("iOSManagedAppConfiguration");
            final String vpnUUID = revisionObject.getPropertyValue("iOSManagedAppVpnUUID");

            // Settings or a VPN UUID on the revision lead to a settings command; otherwise the
            // reported installation state decides the response.
            if ((configString != null && !configString.isEmpty())
                    || (vpnUUID != null && !vpnUUID.isEmpty())) {
                    // configString may contain invalid key and there for decryption may fail

                transition.setProperty("appInstallSendManagedSettingsAndApp", "1");

                // The key is derived per customer of the revision and is zeroed in the finally
                // block on every exit.
                final byte[] decryptionKey = config
                        .generateCustomerSpecificKey(revisionObject.getCustomer().getCustomerId());

                try {
                    // decrypt managed app configuration
                    final byte[] tmpContent = AES.decodeAndDecrypt(configString, decryptionKey, config.getAesInitVector());
                    // The decrypted bytes are read as UTF-8, placeholders are filled by
                    // ProfileTools, and the result is encoded as UTF-8 again for the configuration
                    // object.
                    final StringBuilder personalized = new StringBuilder(new String(tmpContent, "UTF-8"));

                    // perform value personalization of managed app configuration
                    profileTools.personalizeData(personalized, device, transition);

                    // create command
                    final IOSManagedAppConfiguration appConfig =
                            ManagedObjectUtils.createManagedAppConfigFromProperties(
                                    personalized.toString().getBytes("UTF-8"), vpnUUID);
                    // The settings command carries the revision identifier, so the settings are
                    // tied to that app.
                    final String commandPlist = IOSMDMTools.createSettingsCommandForAppSettings(
                            transition.getTransitionId(), revisionObject.getIdentifier(), appConfig);

                    logger.debug("processed install app result of " + device);
                    logger.debug("created command result response to create app settings of" + device);

                    return new CommandResultResponse(commandPlist);
                } catch (FillPlaceholdersException e) {
                    logger.error("could not personalize managed app settings, a placeholder is in wrong format", e);
                    // Placeholder and LDAP failures fail the transition completely with code -42;
                    // any other failure uses -27. Every path returns the flagged OK with no
                    // command.
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -42, "system");

                    return new CommandResultResponse(Response.Status.OK, true);
                } catch (MissingPlaceholderException e) {
                    logger.error("could not personalize managed app settings, a placeholder value is missing", e);
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -42, "system");

                    return new CommandResultResponse(Response.Status.OK, true);
                } catch (LdapLookupException e) {
                    logger.error("could not look up user details for " + device, e);
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -42, "system");

                    return new CommandResultResponse(Response.Status.OK, true);
                } catch (Exception e) {
                    logger.error("could not read managed app settings", e);
                    transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");

                    return new CommandResultResponse(Response.Status.OK, true);
                } finally {
                    if (decryptionKey != null) {
                        // Runs on every exit from the try, including returns, so the key bytes
                        // never outlive this call.
                        Arrays.fill(decryptionKey, (byte) 0);
                    }
                }
            } else {
                // Still installing: the transition stays in the waiting state and the flagged OK
                // is returned.
                if (IOSMDMConstants.INSTALL_APP_IN_PROGRESS_STATES.contains(installationState)) {
                    logger.info("install app " + transition + " on " + device + " is in progress (current state is " +
                            installationState + ")");
                    return new CommandResultResponse(Response.Status.OK, true);
                }
                else if ("Managed".equals(installationState)) {
                    // A Managed state right after the install command is ignored; the
                    // ManagedApplicationList check decides later.
                    logger.debug(device + " sent state \"" + installationState + "\" for app \"" + identifier
                            + "\" after install app command, ignore this result");
                    return new CommandResultResponse(Response.Status.OK, true);
                }
                else if ("UserInstalledApp".equalsIgnoreCase(installationState)) {
                    // app is installed => complete transition
                    transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
                    // UserInstalledApp completes the transition and restarts the information
                    // requests.
                    logger.info("installed app on " + device);

                    logger.debug("created command result response to request device information of " + device);

                    return new CommandResultResponse(
                            IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId()));
                }
                else if ("ManagedButUninstalled".equals(installationState)) {
                    // the app was uninstalled or is currently installing

                    // check if we have set the start date of waiting for this state
                    final String managedButUninstalled = transition
                            .getPropertyValue("ManagedButUninstalledState");
                    // Same wait logic as in the ManagedApplicationList handler: the first sighting
                    // stores a timestamp, later sightings compare against the timeout in minutes.
                    if (managedButUninstalled == null || managedButUninstalled.isEmpty()) {
                        // set timestamp of begin and wait for next iteration
                        transition.setProperty("ManagedButUninstalledState",
                                String.valueOf(System.currentTimeMillis()));

                        logger.debug("app installation with identifier \"" + installationState + "\" for " + device
                                + " is not completed yet");
                        return new CommandResultResponse(Response.Status.OK, true);
                    } else {
                        long managedButUninstalledTimestamp = 0;
                        try {
                            managedButUninstalledTimestamp = Long.parseLong(managedButUninstalled);
                        } catch (NumberFormatException e) {
                            logger.error("could not parse transition property \"ManagedButUninstalledState\" from "
                                    + transition + " to long");
                            // fail install app
                        }

                        long timeout = config.getCoreManagedButUninstalledTimeout();
                        if (System.currentTimeMillis() - managedButUninstalledTimestamp <= timeout * 1000 * 60) {
                            // wait
                            logger.debug("app installation with identifier \"" + installationState + "\" for " + device
                                    + " is not completed yet");
                            return new CommandResultResponse(Response.Status.OK, true);
                        } else {
                            logger.info("app installation \"" + transition + "\" " + "on \""
                                + device + "\" reported status " + "ManagedButUninstalled" + " for too long, " +
                                "most likely status will not change anymore. Task will fail.");
                            // Past the timeout this path returns a plain OK and leaves the
                            // transition state as it is.
                            return new CommandResultResponse(Response.Status.OK);
                        }
                    }
                }
                else if ("NeedsRedemption".equals(installationState)) {
                    // log text status, add command result and follow through
                    logger.info("install app transition " + transition + " failed because it a license is required for the app");
                    // NeedsRedemption records the state as the command result, so the transition
                    // shows the state text rather than an error chain.
                    IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                            "InstallApplication", installationState, new Date()));
                    return new CommandResultResponse(Response.Status.OK);
                } else {
                    // Any other state is only logged.
                    logger.info("install app transition " + transition
                            + " failed with app installation state " + installationState);
                    return new CommandResultResponse(Response.Status.OK);
                }
            }
        }
        else {
            logger.error(device + "replied unexpected status \"" + status + "\" for command "
                    + "InstallApplication");

            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "InstallApplication", status, new Date()));

            return new CommandResultResponse(Response.Status.OK);
        }
    }


    /**
     * Handles InstallProfile. Acknowledged either builds an extended settings command, when the
     * transition flags profileContainsExtendedSettings, or completes the transition and restarts
     * the information requests. NotNow moves the transition to STATE_DEVICE_IS_LOCKED.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.INSTALL_PROFILE_ID,
            commandName = "InstallProfile", handlesStatus = { "Acknowledged", "NotNow" })
    private CommandResultResponse handleInstallProfileResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleInstallProfileResult()");

        // on "Acknowledged" => create command result response with next command
        if ("Acknowledged".equals(status)) {
            logger.info("installed profile on " + device);
            String commandPlist = null;

            // transition may be null
            if (transition == null) {
                logger.debug("created command result response to request device information of " + device);
                commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
            } else {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "InstallProfile", status, new Date()));

                // handle extended settings
                if (BooleanParser.isValueTrue(transition
                        .getPropertyValue("profileContainsExtendedSettings"))) {

                    // create command with extended settings
                    try {
                        // The revision is loaded again so that its decrypted profile data can be
                        // parsed for the extended configuration.
                        final IosProfileRevision revision = em.find(IosProfileRevision.class,
                                transition.getManagedObjectRevision().getManagedObjectRevisionId());

                        // get the decrypted profile data
                        final byte[] profileDta = profileTools.getProfileData(revision);

                        // de-serialize
                        final MobileConfig mobileConfig = MobileConfig.fromPlist(profileDta);

                        // create commands
                        final ExtendedConfiguration extConfig = mobileConfig.getExtendedConfiguration();
                        // The transition is not completed here; that happens when the
                        // InstallExtendedProfile reply arrives in handleExtendedSettingsResult.
                        commandPlist = IOSMDMTools.createExtendedSettingsCommand(transition.getTransitionId(),
                                extConfig.getDataRoaming(), extConfig.getVoiceRoaming(), extConfig.getPersonalHotspot());

                        logger.debug("created command result response to create extended settings of " + device);
                    } catch (final Exception e) {
                        logger.error("could not create extended settings command from " + transition, e);
                        // A failure returns a plain OK with no command and leaves the transition
                        // state unchanged.
                        return new CommandResultResponse(Response.Status.OK);
                    }
                } else {
                    transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
                    logger.debug("created command result response to request device information of " + device);
                    commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
                }
            }

            return new CommandResultResponse(commandPlist);
        } else if ("NotNow".equals(status)) {
            // on "NotNow" => set transition to repeat it later
            logger.info(device + " cannot install ios profile at the moment");

            if (transition != null) {
                // As with provisioning profiles, NotNow moves the transition to
                // STATE_DEVICE_IS_LOCKED instead of failing it.
                transition.updateTransitionState(TransitionState.STATE_DEVICE_IS_LOCKED, 0, "system");
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "InstallProfile", status, new Date()));
            }

            return new CommandResultResponse(Response.Status.OK, true);
        } else {
            logger.error(device + "replied unexpected status \"" + status + "\" for command "
                    + "InstallProfile");

            // transition may be null
            if (transition != null) {
                IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                        "InstallProfile", status, new Date()));
            }

            return new CommandResultResponse(Response.Status.OK);
        }
    }


    /**
     * Handles InstallExtendedProfile, the step after a profile with extended settings.
     * Acknowledged completes the transition and restarts the information requests.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.MANAGED_SETTINGS_EXTENDED_CONFIG_ID,
            commandName = "InstallExtendedProfile", handlesStatus = "Acknowledged")
    private CommandResultResponse handleExtendedSettingsResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleExtendedSettingsResult()");

        logger.debug("processed extended settings result for " + device);

        String commandPlist = null;

        // no transition => only handling result code
        if (transition == null) {
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {
            // successful completion of transition
            transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "InstallExtendedProfile", status, new Date()));
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        }

        logger.debug("created command result response to request device information of " + device);

        return new CommandResultResponse(commandPlist);
    }


    /**
     * Handles SendAppSettings. A non-empty error message records Error and stops. Otherwise the
     * transition completes only when appInstallSendManagedSettingsOnly is set; install transitions
     * stay open for the ManagedApplicationList check.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.MANAGED_SETTINGS_FOR_APP_ID,
            commandName = "SendAppSettings", handlesStatus = "Acknowledged")
    private CommandResultResponse handleSettingsForAppResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("handleSettingsForAppResult()");

        logger.debug("processed settings for app result of " + device);

        String commandPlist = null;

        // no transition => only handling result code
        if (transition == null) {
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);
        } else {


            // check managed setting command result
            // error element? => if everything is ok, there is no error -> is not contained in the plist object
            try {
                // No error element in the plist means success. A ParseException is only logged and
                // then handled like success.
                String errorMessage = IOSMDMTools.extractErrorMessageFromManagedSettingsForAppResult(dict);

                if (errorMessage != null && !errorMessage.isEmpty()) {
                    logger.info("received errror \"" + errorMessage + "\" for settings command for " + transition);
                    IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                            "SendAppSettings", "Error", errorMessage, new Date()));
                    return new CommandResultResponse(Response.Status.OK);
                }
            } catch (ParseException e) {
                logger.error("could not parse settings result", e);
            }

            // transition already finished? otherwise we have to wait for app installation
            final String settingsOnly = transition.getPropertyValue("appInstallSendManagedSettingsOnly");
            // For install transitions the settings result is recorded but the state is left for
            // the app installation check to close.
            if (BooleanParser.isValueTrue(settingsOnly)) {
                // successfully completed
                transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
            }
            IOSMDMTools.addCommandResult(transition, new IOSMDMCommandResult(
                    "SendAppSettings", status, new Date()));
            commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transition.getTransitionId());
        }

        logger.debug("created command result response to request device information of " + device);

        return new CommandResultResponse(commandPlist);

    }


    /**
     * Handles MigrateSswLegacyAppSettings for Acknowledged and Error. An error is only logged with
     * its reason, code and chain; either way the migration property is removed and the information
     * requests restart without a transition id.
     */
    @ResultHandlerMethod(commandId = IOSMDMCommand.MIGRATE_LEGACY_SSW_MANAGED_SETTINGS_ID,
            commandName = "MigrateSswLegacyAppSettings",
            handlesStatus = { "Acknowledged", "Error" })
    private CommandResultResponse handleRemoveSettingsForSswAppResult(final Device device, final String status,
            final NSDictionary dict, final Transition transition) {

        logger.debug("processed migration of settings for ssw app result of " + device);

        if ("Error".equals(status)) {
            final String rejectionReason = IOSMDMTools.extractRejectionReasonFromResult(dict);
            logger.warn(device + " rejected migration of settings for ssw app, reason: " + rejectionReason);
            try {
                final int errorCode = IOSMDMTools.extractErrorCodeFromResult(dict);
                final String errorChain = IOSMDMTools.readErrorChain(dict);
                logger.warn(device + " replied error (" + errorCode + ") for command "
                        + "MigrateSswLegacyAppSettings"
                        + ", reason: " + errorChain);
            } catch (ParseException e) {
                // whatever, we cannot do anything here, nothing that we could log in addition to the stack trace
                logger.warn("could not parse migration settings for ssw app command error chain from " + device, e);
            }
        }

        // remove the migrate ssw property => only perform migration once
        logger.debug("removing ssw migration device property");
        // Removed whatever the outcome, so the migration is attempted only once per device.
        device.removeProperty("IosMdmMigrateSsw");

        // continue with identify
        String commandPlist = IOSMDMTools.getFirstIosDeviceInfoRequestCommand(-1L);

        logger.debug("created command result response to request device information of " + device);

        return new CommandResultResponse(commandPlist);
    }


    /**
     * updates the operating system information of the given device
     *
     * @param device         target device
     * @param version        os version from ios device
     */
    private void updateDeviceOs(final Device device, final String version) {

        logger.debug("updateDeviceOs()");

        // The platform text iOS is passed with the version.
        deviceInformationUpdateBean.updateDeviceOs(device, version, "iOS");
    }


    /**
     * updates the model name of the given device
     *
     * @param device         target device
     * @param modelName      model name as reported by the device (like «iPhone5,3»)
     */
    private void updateModelName(final Device device, final String modelName) {

        // Derives the model from the reported model name, stores the model and manufacturer as
        // server properties, and looks up a DeviceModel row to build the display name. An unknown
        // model is inserted as a new row for mapping, and any failure is only logged.
        logger.debug("updateModelName()");

        // parse model from modelName
        final String model = IOSMDMTools.getModelFromModelName(modelName);

        // save model and manufacturer for model mapping
        device.setProperty("ModelMapperModel", model, DevicePropertyType.server);
        // Stored before the lookup, so the mapping keys stay on the device even when the lookup
        // fails.
        device.setProperty("ModelMapperManufacturer",
                "apple".toLowerCase(), DevicePropertyType.server);

        try {
            // get model name
            TypedQuery<DeviceModel> tq = em.createNamedQuery("DeviceModel.selectByPlatformManufacturerModel",
                    DeviceModel.class);
            tq.setParameter("paramPlat", device.getOs().getPlatform());
            tq.setParameter("paramManu", "apple");
            tq.setParameter("paramModel", model);
            // Query parameters are the device's OS platform, the manufacturer apple and the
            // derived model.
            List<DeviceModel> result = tq.getResultList();

            // check if a model could be resolved
            if (result != null && !result.isEmpty()) {
                // Only the first matching row is used. Both names must be non-empty, which gives
                // for example "Apple iPhone 5c"; otherwise setSimpleModelName tries the
                // ProductName property.
                final String manufacturerName = result.get(0).getManufacturerName();
                final String displayName = result.get(0).getDisplayName();

                if (manufacturerName != null && !manufacturerName.isEmpty()
                        && displayName != null && !displayName.isEmpty()) {
                    device.setModelName(manufacturerName + " " + displayName);
                } else {
                    setSimpleModelName(device);
                }
            } else {
                // could not find device model => create entry in table, user may create new mapping then
                DeviceModel deviceModel = new DeviceModel();
                // The new row carries platform ios, manufacturer apple, the model and system as
                // inserter, so a mapping can be added to it later.
                deviceModel.setManufacturer("apple");
                deviceModel.setPlatform(OsPlatform.ios);
                deviceModel.setModel(model);
                deviceModel.setInsertedBy("system");
                deviceModel.setInsertDate(new Date());
                em.persist(deviceModel);

                setSimpleModelName(device);
            }
        }
        catch (Exception e) {
            // Any failure leaves the model name unchanged; the properties set above stay.
            logger.error("could not update model name for " + device + " and model " + model, e);
        }
    }

    /**
     * Second lookup that uses the ProductName property as the model key. With no match, or with
     * empty names, the device's model name is left unchanged.
     */
    private void setSimpleModelName(final Device device) {

        // check for ProductName property
        final String productName = device.getPropertyValue("ProductName");
        if (productName != null && !productName.isEmpty()) {
            TypedQuery<DeviceModel> tq = em.createNamedQuery("DeviceModel.selectByPlatformManufacturerModel",
                    DeviceModel.class);
            tq.setParameter("paramPlat", device.getOs().getPlatform());
            tq.setParameter("paramManu", "apple");
            tq.setParameter("paramModel", productName);
            List<DeviceModel> result = tq.getResultList();

            if (result != null && !result.isEmpty()) {
                final String manufacturerName = result.get(0).getManufacturerName();
                final String displayName = result.get(0).getDisplayName();

                if (manufacturerName != null && !manufacturerName.isEmpty()
                        && displayName != null && !displayName.isEmpty()) {
                    device.setModelName(manufacturerName + " " + displayName);
                }
            }
        }
    }


    /**
     * mark method for method command result handling
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface ResultHandlerMethod {
        /**
         * The command id used as the key in resultHandlerMethods.
         */
        long commandId();
        /**
         * Statuses for which handleCommandResult calls this method; Error and other statuses not
         * listed here are handled there.
         */
        String[] handlesStatus();
        /**
         * Name used in log messages and command results for replies that bypass the method.
         */
        String commandName();
    }

    /**
     * container for result handler method binding
     */
    private static class ResultHandlerMethodContainer {

        /**
         * Accepted statuses, command name and method of one handler, filled once in init and only
         * read afterwards.
         */
        private List<String> handlesStatus;
        private String commandName;
        private Method method;


        /**
         * Stores the references given; the status list comes from Arrays.asList and is never
         * modified.
         */
        public ResultHandlerMethodContainer(List<String> handlesStatus, String commandName, Method method) {
            this.handlesStatus = handlesStatus;
            this.commandName = commandName;
            this.method = method;
        }


        public List<String> getHandlesStatus() {
            return handlesStatus;
        }

        public String getCommandName() {
            return commandName;
        }

        public Method getMethod() {
            return method;
        }
    }
}
