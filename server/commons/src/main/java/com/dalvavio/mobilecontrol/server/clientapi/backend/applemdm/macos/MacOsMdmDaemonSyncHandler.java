package com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.macos;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dalvavio.mobilecontrol.server.clientapi.backend.DeviceSyncTools;
import com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.CommandResultHandlerMethod;
import com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.TransitionPostProcessMethod;
import com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.TransitionPreProcessMethod;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceInformationUpdateDAO;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.CertificateType;
import com.dalvavio.mobilecontrol.server.commons.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.exception.PlaceholderReplacementException;
import com.dalvavio.mobilecontrol.server.commons.exception.MissingPlaceholderValueException;
import com.dalvavio.mobilecontrol.server.commons.exception.PlaceholderFormatException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.iosmdm.IOSMDMCommandResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
@LocalBean
public class MacOsMdmDaemonSyncHandler extends AbstractMacOsMdmSyncHandler {

    private static final Logger LOGGER = Logger.getLogger(MacOsMdmDaemonSyncHandler.class);

    public static final Collection<TransitionType> PRIORITIZED_MDM_DAEMON_TRANSITION_TYPES =
            Collections.unmodifiableCollection(Arrays.asList(TransitionType.wipe,
                    TransitionType.decommission, TransitionType.lock));

    public static final Collection<TransitionType> MDM_DAEMON_TRANSITION_TYPES =
            Collections.unmodifiableCollection(Arrays.asList(TransitionType.sync, TransitionType.enroll));

    /**
     * this field is set from the field initialization in the {@link #init()} method. it contains a mapping
     * from transition types {@code TransitionType} to the pre process method, that creates the first
     * command for such a transition. elements are annotated with {@code @TransitionPreProcessMethod}
     */
    protected Map<TransitionType, Method> transitonPreProcessors;

    /**
     * this field is set from the field initialization in the {@link #init()} method. it contains a mapping
     * from command ids (unique identification of an apple mdm command) to the generic method that can
     * handle the command result of such an command. elements are annotated with {@code @CommandResultHandlerMethod}
     */
    protected Map<Long, Method> commandResultHandler;

    /**
     * this field is set from the field initialization in the {@link #init()} method. it contains a mapping
     * from transition types {@code TransitionType} to the post process method, that can handle the collected
     * data for such a transition. elements are annotated with {@code @TransitionPostProcessMethod}
     */
    protected Map<TransitionType, Method> transitionPostProcessors;

    @Inject
    private DeviceInformationUpdateDAO deviceInformationUpdateDAO;

    /**
     * DeviceInformation is handled in method {@link #handleCommandResultDeviceInformation(Device, NSDictionary, String, Transition)}
     */
    public static final List<String> REQUIRED_COMMANDS_FOR_SUCCESSFUL_SYNC = Collections.unmodifiableList(
            Arrays.asList(
                    "InstalledApplicationList",
                    "DeviceInformation",
                    "SecurityInfo",
                    "CertificateList"
            )
    );

    /**
     * this method checks the methods of {@link MacOsMdmDaemonSyncHandler} and initializes the fields
     * {@link #transitonPreProcessors}, {@link #commandResultHandler} and {@link #transitionPostProcessors} from
     * the annotated methods.
     */
    @PostConstruct
    protected void init() {
        // EnumMap keeps the transition keys in enum order. Command ids are plain Long keys that
        // are looked up by the boxed command id.
        this.transitonPreProcessors = new EnumMap<>(TransitionType.class);
        this.commandResultHandler = new HashMap<>();
        this.transitionPostProcessors = new EnumMap<>(TransitionType.class);
        // Only methods declared directly in this class are scanned, so annotated methods in the
        // superclass or a subclass are never registered. If two methods share a type or command
        // id, the later put wins, and getDeclaredMethods returns methods in no fixed order.
        for (Method m : MacOsMdmDaemonSyncHandler.class.getDeclaredMethods()) {
            TransitionPreProcessMethod preProcess = m.getAnnotation(TransitionPreProcessMethod.class);
            if (preProcess != null) {
                this.transitonPreProcessors.put(preProcess.type(), m);
            }
            CommandResultHandlerMethod handler = m.getAnnotation(CommandResultHandlerMethod.class);
            if (handler != null) {
                this.commandResultHandler.put(handler.commandId(), m);
            }
            TransitionPostProcessMethod postProcess = m.getAnnotation(TransitionPostProcessMethod.class);
            if (postProcess != null) {
                this.transitionPostProcessors.put(postProcess.type(), m);
            }
        }
        // make sure that no one can mess up the initialized data
        this.transitonPreProcessors = Collections.unmodifiableMap(this.transitonPreProcessors);
        this.commandResultHandler = Collections.unmodifiableMap(this.commandResultHandler);
        this.transitionPostProcessors = Collections.unmodifiableMap(this.transitionPostProcessors);
    }

    /**
     * Callers must already run in a transaction, because the class default is NOT_SUPPORTED.
     * Device changes made while handling are part of the caller's transaction.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public MacOsMdmResponse handleMdmDaemonRequest(Device device, NSDictionary dict, NSString status)
            throws ClientApiOperationNoRollbackException, ClientApiOperationException {
        LOGGER.trace("handleMdmDaemonRequest()");

        MacOsMdmResponse response;
        // Every status other than "Idle" is treated as the result of a previously sent command.
        if (nsStringEquals(status, "Idle")) {
            response = handleIdleState(device);
        } else {
            response = handleCommandResult(device, dict, status.toString());
        }
        // Last seen date, native sync date and the compliance check are updated only when the
        // response reports itself as final, not on every intermediate command round trip.
        if (response.isFinalResponse()) {
            device.setLastSeenDate(new Date());
            device.setLastNativeSyncDate(new Date());
            this.complianceCheckerBean.checkDeviceCompliance(device);
        }
        return response;
    }

    protected MacOsMdmResponse handleIdleState(Device device) throws ClientApiOperationNoRollbackException {
        LOGGER.trace("handleIdleState()");

        // first the system checks, if there are pending wipe, decommission or lock transitions. if this is
        // the case, the system executes only the pending transition.
        Transition prioritizedTransition = findActiveTransition(device, PRIORITIZED_MDM_DAEMON_TRANSITION_TYPES);
        if (prioritizedTransition != null) {
            return createResponseFromTransition(prioritizedTransition, device);
        }

        // if there is nothing special, we start our command series with the profile list
        return new MacOsMdmResponse(buildResponseOkMediaTypeApplicationXml(MacOsMdmCommandBuilder.createProfileListCommand()));
    }

    /**
     * The {@link #handleCommandResultProfileList(Device, NSDictionary, String, Transition)} method is calling this method to:
     * <ol>
     * <li>check if an assigned macOS policy has to be removed</li>
     * <li>create the corresponding remove command if this is the case</li>
     * <li>proceed to next stage (install assigned policy) if none of the assigned objects must be removed</li>
     * </ol>
     * @param device current device
     * @return response from this method can either be a remove assigned policy command or a response from the
     * install assigned policy phase
     */
    protected MacOsMdmResponse startPhaseRemoveAssignedPolicy(Device device) throws ClientApiOperationNoRollbackException {
        LOGGER.trace("startPhaseRemoveAssignedPolicy()");
        Optional<AssignedObject> toRemove = checkAssignedMacOsPolicyToRemove(device, "native macos mdm daemon");
        if (toRemove.isPresent()) {
            return createRemoveAssignedObjectCommand(device, toRemove.get(), "native macos mdm daemon");
        } else {
            return startPhaseInstallAssignedPolicy(device);
        }
    }

    /**
     * The {@link #startPhaseRemoveAssignedPolicy(Device)} method is calling this method to:
     * <ol>
     * <li>check if an assigned macOS device policy has to be installed</li>
     * <li>create the corresponding install command if this is the case</li>
     * <li>proceed to next stage (load and execute pending transition) if none of the assigned objects must be installed</li>
     * </ol>
     * @param device current device
     * @return response from this method can either be a install assigned policy command or a response from the
     * load transition phase
     */
    protected MacOsMdmResponse startPhaseInstallAssignedPolicy(Device device) throws ClientApiOperationNoRollbackException {
        LOGGER.trace("startPhaseInstallAssignedPolicy()");
        Optional<AssignedObject> toInstall = checkAssignedMacOsPolicyToInstall(device, MacOsPolicyType.device,
                "native macos mdm daemon");
        if (toInstall.isPresent()) {
            return createInstallAssignedObjectCommand(device, toInstall.get());
        } else {
            return startPhaseNonPrioritizedTransition(device);
        }
    }

    /**
     * The {@link #startPhaseRemoveAssignedPolicy(Device)} and {@link #startPhaseInstallAssignedPolicy(Device)}
     * methods are calling this method to:
     * <ol>
     * <li>check if there are pending transitions for the current device</li>
     * <li>generate a response object from the appropriate generate method if there is a pending transition</li>
     * <li>use the installed application list command as initial command for syncs, if there was non pending transitions</li>
     * </ol>
     * @param device current device
     * @return response for the pending transition or the installed application list command
     */
    protected MacOsMdmResponse startPhaseNonPrioritizedTransition(Device device) throws ClientApiOperationNoRollbackException {
        LOGGER.trace("startPhaseNonPrioritizedTransition()");

        // Sync and enroll transitions are only looked at after both policy phases have nothing
        // left to do.
        Transition transition = findActiveTransition(device, MDM_DAEMON_TRANSITION_TYPES);
        if (transition != null) {
            return createResponseFromTransition(transition, device);
        }

        // initial sync command
        return new MacOsMdmResponse(buildResponseOkMediaTypeApplicationXml(MacOsMdmCommandBuilder.createInstalledApplicationListCommand(null)));
    }

    /**
     * this method handles all command results. results of remove and install assigned policy commands are
     * passed to {@link #handleCommandResultRemoveAssignedPolicy(Device, NSDictionary, String, java.util.UUID)} and
     * {@link #handleCommandResultInstallAssignedPolicy(Device, String, java.util.UUID)}, "NotNow" results
     * mark the transition as deferred.
     *
     * @param dict   apple mdm result
     * @param status status field of the apple mdm result
     * @return MdmClientResponse
     */
    protected MacOsMdmResponse handleCommandResult(Device device, NSDictionary dict, String status)
            throws ClientApiOperationException, ClientApiOperationNoRollbackException {
        LOGGER.debug("handleCommandResult()");
        NSString commandUuidNsString = getElementFromNsDict(dict, "CommandUUID", NSString.class);
        if (commandUuidNsString == null) {
            throw new ClientApiOperationException("could not find command uuid in apple MDM request",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        UUID commandUuid = UUID.fromString(commandUuidNsString.toString());
        // The command id is the low 64 bits of the command UUID. For example, UUID
        // 00000000-0000-002a-0000-0000000007d1 gives command id 2001 (0x7d1) and high bits 42. The
        // removal handler reads the high bits as the assigned object id.
        long commandId = commandUuid.getLeastSignificantBits();
        // Ids 2001 and 2002 are checked before the transition lookup and the "NotNow" branch.
        // Results of policy commands, including "NotNow", therefore always go to the policy
        // handlers and never mark a transition.
        if (commandId == 2001L) {
            return handleCommandResultRemoveAssignedPolicy(device, dict, status, commandUuid);
        }
        if (commandId == 2002L) {
            return handleCommandResultInstallAssignedPolicy(device, status, commandUuid);
        }

        Transition transition = loadTransition(commandUuid);
        // A "NotNow" result updates the transition state and stops the command chain for this
        // request. No result handler runs and no follow-up command is sent.
        if ("NotNow".equals(status)) {
            if (transition != null) {
                transition.updateTransitionState(TransitionState.STATE_DEVICE_IS_LOCKED, -46, "system");
            }
            return new MacOsMdmResponse(false);
        }

        Method resultHandler = this.commandResultHandler.get(commandId);
        // An unknown command id is rejected with an HTTP 200 response rather than a client error.
        if (resultHandler == null) {
            throw new ClientApiOperationException("could not find a result handler for command id " + commandId + " for " + device,
                Response.status(Response.Status.OK).build());
        }

        // Every handler registered in commandResultHandler must accept (Device, NSDictionary,
        // String, Transition) and return MacOsMdmResponse. A mismatched signature throws
        // IllegalArgumentException here. A different return type throws ClassCastException at the
        // cast, and that is not caught.
        try {
            Object resultObj = resultHandler.invoke(this, device, dict, status, transition);
            return (MacOsMdmResponse) resultObj;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new ClientApiOperationNoRollbackException("could not handle apple mdm result for command id " + commandId
                + " with status \"" + status + "\" from " + device, e, Response.ok().build());
        }
    }

    protected MacOsMdmResponse handleCommandResultInstallAssignedPolicy(Device device, String status, UUID commandUuid)
            throws ClientApiOperationNoRollbackException {
        LOGGER.trace("handleInstallAssignedPolicyResult()");
        handleInstallAssignedObjectResult(device, status, commandUuid, "native macos mdm daemon");
        return startPhaseNonPrioritizedTransition(device);
    }

    @CommandResultHandlerMethod(commandId = 1L, commandName = "InstalledApplicationList")
    protected MacOsMdmResponse handleCommandResultInstalledApplicationList(Device device, NSDictionary dict, String status, Transition transition) {
        LOGGER.trace("handleCommandInstalledApplicationList()");

        if ("Acknowledged".equals(status)) {
            List<InstalledApp> installedApps = new ArrayList<>();
            NSArray installedApplicationList = getElementFromNsDict(dict, "InstalledApplicationList", NSArray.class);

            for (NSObject obj : installedApplicationList.getArray()) {
                NSDictionary appDict = safeNsObjectCast(obj, NSDictionary.class);
                String appIdentifier = getStringValueFromNsString(
                    getElementFromNsDict(appDict, "Identifier", NSString.class), "?");
                String appVersion = getStringValueFromNsString(
                    getElementFromNsDict(appDict, "ShortVersion", NSString.class), "?");
                String appName = getStringValueFromNsString(
                    getElementFromNsDict(appDict, "Name", NSString.class), "?");
                // The identifier and version fall back to "?" when missing. Only the name has
                // 4-byte characters removed.
                appName = com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.removeFourByteUTF8Characters(appName);
                // there might be names, that contain only one or more 4 byte characters. the content that
                // is left after removing the 4 byte characters, is empty. in this case a question mark is
                // used as app name.
                if (StringUtils.isBlank(appName)) {
                    appName = "?";
                }
                InstalledApp app = new InstalledApp(appIdentifier, appName);
                app.setVersion(appVersion);
                installedApps.add(app);
            }
            DeviceSyncTools.synchronizeInstalledApps(device, installedApps);
        }

        if (transition != null) {
            addCommandResult(transition, "InstalledApplicationList", status, dict);
        }
        // The transition may be null when the chain was started from the idle path without a
        // pending transition. In that case the chain still runs, but no command results are
        // recorded.
        return new MacOsMdmResponse(buildResponseOkMediaTypeApplicationXml(MacOsMdmCommandBuilder.createMdmDaemonDeviceInformationCommand(transition)));
    }

    @CommandResultHandlerMethod(commandId = 2L, commandName = "DeviceInformation")
    protected MacOsMdmResponse handleCommandResultDeviceInformation(Device device, NSDictionary dict, String status, Transition transition) {
        LOGGER.trace("handleCommandResultDeviceInformation()");

        if ("Acknowledged".equals(status)) {
            NSDictionary queryResponses = getElementFromNsDict(dict, "QueryResponses", NSDictionary.class);
            String modelName = null;
            // WiFiMAC, EthernetMACs and OSVersion are matched case-insensitively, while Model and
            // OSUpdateSettings need an exact match. Any other key is stored as a device property
            // under its own name.
            for (Map.Entry<String, NSObject> entry : queryResponses.entrySet()) {
                if ("WiFiMAC".equalsIgnoreCase(entry.getKey())) {
                    DeviceUtils.setProperty(device, "Wi-Fi MAC address", entry.getValue().toString());
                } else if ("EthernetMACs".equalsIgnoreCase(entry.getKey())) {
                    DeviceUtils.setProperty(device, "LAN MAC address", convertEthernetMacs(entry));
                } else if ("OSVersion".equalsIgnoreCase(entry.getKey())) {
                    String version = String.valueOf(entry.getValue());
                    device.setProperty(entry.getKey(), version, DevicePropertyType.device);
                    // The OS version is stored both as a raw property and through the OS update
                    // with platform "macOS".
                    updateDeviceOs(device, version);
                } else if ("Model".equals(entry.getKey())) {
                    modelName = String.valueOf(entry.getValue());
                    device.setProperty(entry.getKey(), String.valueOf(entry.getValue()), DevicePropertyType.device);
                } else if ("OSUpdateSettings".equals(entry.getKey())) {
                    NSDictionary osUpdateSettings = safeNsObjectCast(entry.getValue(), NSDictionary.class);
                    // A missing OSUpdateSettings flag is stored as false rather than left
                    // unchanged.
                    NSNumber automaticSecurityUpdatesEnabled = getElementFromNsDict(osUpdateSettings, "AutomaticSecurityUpdatesEnabled", NSNumber.class);
                    device.setProperty("OSUpdateSettings_AutomaticSecurityUpdatesEnabled",
                        BooleanParser.parseStringNumber(getBooleanValueFromNsNumber(automaticSecurityUpdatesEnabled, false)),
                        DevicePropertyType.device);
                    NSNumber automaticCheckEnabled = getElementFromNsDict(osUpdateSettings, "AutoCheckEnabled", NSNumber.class);
                    device.setProperty("OSUpdateSettings_AutoCheckEnabled",
                        BooleanParser.parseStringNumber(getBooleanValueFromNsNumber(automaticCheckEnabled, false)),
                        DevicePropertyType.device);
                    NSNumber automaticOSInstallationEnabled = getElementFromNsDict(osUpdateSettings, "AutomaticOSInstallationEnabled", NSNumber.class);
                    device.setProperty("OSUpdateSettings_AutomaticOSInstallationEnabled",
                        BooleanParser.parseStringNumber(getBooleanValueFromNsNumber(automaticOSInstallationEnabled, false)),
                        DevicePropertyType.device);
                    NSNumber automaticAppInstallationEnabled = getElementFromNsDict(osUpdateSettings, "AutomaticAppInstallationEnabled", NSNumber.class);
                    device.setProperty("OSUpdateSettings_AutomaticAppInstallationEnabled",
                        BooleanParser.parseStringNumber(getBooleanValueFromNsNumber(automaticAppInstallationEnabled, false)),
                        DevicePropertyType.device);
                } else {
                    device.setProperty(entry.getKey(), String.valueOf(entry.getValue()), DevicePropertyType.device);
                }
            }

            // This is called even when no "Model" key was present, with modelName null.
            deviceInformationUpdateDAO.updateMacOsModelName(device, modelName);
        }

        if (transition != null) {
            addCommandResult(transition, "DeviceInformation", status, dict);
        }

        return new MacOsMdmResponse(buildResponseOkMediaTypeApplicationXml(MacOsMdmCommandBuilder.createCertificateListCommand(transition)));
    }

    @CommandResultHandlerMethod(commandId = 3L, commandName = "CertificateList")
    protected MacOsMdmResponse handleCommandResultCertificateList(Device device, NSDictionary dict, String status, Transition transition) {
        LOGGER.trace("handleCommandResultCertificateList()");

        if ("Acknowledged".equals(status)) {
            List<InstalledCertificate> receivedCertificates = new ArrayList<>();
            NSArray certificates = getElementFromNsDict(dict, "CertificateList", NSArray.class);
            for (NSObject obj : certificates.getArray()) {
                InstalledCertificate installedCert = new InstalledCertificate();
                NSDictionary certDict = safeNsObjectCast(obj, NSDictionary.class);
                NSString commonName = getElementFromNsDict(certDict, "CommonName", NSString.class);
                installedCert.setCommonName(getStringValueFromNsString(commonName, "unknown"));
                NSNumber isIdentity = getElementFromNsDict(certDict, "IsIdentity", NSNumber.class);
                // A missing "IsIdentity" flag makes the certificate a root certificate.
                if (getBooleanValueFromNsNumber(isIdentity, false)) {
                    installedCert.setCertificateType(CertificateType.identity);
                } else {
                    installedCert.setCertificateType(CertificateType.root);
                }
                NSData certData = getElementFromNsDict(certDict, "Data", NSData.class);
                try {
                    X509Certificate cert = (X509Certificate) CertTools.getCertFromByteArray(certData.bytes());
                    // The fingerprint is the SHA-256 of the DER encoding as 64 lowercase hex
                    // characters.
                    installedCert.setFingerprint(DigestUtils.sha256Hex(cert.getEncoded()));
                    installedCert.setSubjectDN(cert.getSubjectX500Principal().toString());
                    installedCert.setIssuerDN(cert.getIssuerX500Principal().toString());
                    installedCert.setValidFrom(cert.getNotBefore());
                    installedCert.setValidTo(cert.getNotAfter());
                    installedCert.setX509Data(Base64.encodeBase64String(cert.getEncoded()));
                    receivedCertificates.add(installedCert);
                } catch (CertificateException e) {
                    LOGGER.warn("could not parse received certificate (" + installedCert.getCommonName() + ") from " + device, e);
                }
            }
            DeviceSyncTools.synchronizeInstalledCertificates(device, receivedCertificates);
        }

        if (transition != null) {
            addCommandResult(transition, "CertificateList", status, dict);
        }
        return new MacOsMdmResponse(buildResponseOkMediaTypeApplicationXml(MacOsMdmCommandBuilder.createSecurityInfoCommand(transition)));
    }

    @CommandResultHandlerMethod(commandId = 4L, commandName = "SecurityInfo")
    protected MacOsMdmResponse handleCommandResultSecurityInfo(Device device, NSDictionary dict, String status, Transition transition) throws ClientApiOperationNoRollbackException {
        LOGGER.trace("handleCommandResultSecurityInfo()");

        if ("Acknowledged".equals(status)) {
            NSDictionary securityInfo = getElementFromNsDict(dict, "SecurityInfo", NSDictionary.class);
            NSNumber fdeEnabled = getElementFromNsDict(securityInfo, "FDE_Enabled", NSNumber.class);
            // The FDE flags are only written when present, so an absent key keeps the previously
            // stored value.
            if (fdeEnabled != null) {
                device.setProperty("FDE_Enabled",
                        BooleanParser.parseStringNumber(getBooleanValueFromNsNumber(fdeEnabled, false)),
                        DevicePropertyType.device);
            }
            NSNumber fdeHasInstitutionalRecoveryKey = getElementFromNsDict(securityInfo, "FDE_HasInstitutionalRecoveryKey", NSNumber.class);
            if (fdeHasInstitutionalRecoveryKey != null) {
                device.setProperty("FDE_HasInstitutionalRecoveryKey",
                        BooleanParser.parseStringNumber(getBooleanValueFromNsNumber(fdeHasInstitutionalRecoveryKey, false)),
                        DevicePropertyType.device);
            }
            NSNumber fdeHasPersonalRecoveryKey = getElementFromNsDict(securityInfo, "FDE_HasPersonalRecoveryKey", NSNumber.class);
            if (fdeHasPersonalRecoveryKey != null) {
                device.setProperty("FDE_HasPersonalRecoveryKey",
                        BooleanParser.parseStringNumber(getBooleanValueFromNsNumber(fdeHasPersonalRecoveryKey, false)),
                        DevicePropertyType.device);
            }
            NSDictionary firmwarePasswordStatus = getElementFromNsDict(securityInfo, "FirmwarePasswordStatus", NSDictionary.class);
            // Unlike the FDE flags, a present FirmwarePasswordStatus dictionary without
            // "PasswordExists" stores false. The same applies to FirewallSettings below.
            if (firmwarePasswordStatus != null) {
                NSNumber firmwarePasswordEnabled = getElementFromNsDict(firmwarePasswordStatus, "PasswordExists", NSNumber.class);
                device.setProperty("FirmwarePasswordStatus_PasswordExists",
                    BooleanParser.parseStringNumber(getBooleanValueFromNsNumber(firmwarePasswordEnabled, false)),
                    DevicePropertyType.device);
            }
            NSDictionary firewallSettings = getElementFromNsDict(securityInfo, "FirewallSettings", NSDictionary.class);
            if (firewallSettings != null) {
                NSNumber firewallEnabled = getElementFromNsDict(firewallSettings, "FirewallEnabled", NSNumber.class);
                device.setProperty("FirewallEnabled",
                    BooleanParser.parseStringNumber(getBooleanValueFromNsNumber(firewallEnabled, false)),
                    DevicePropertyType.device);
            }
        }
        if (transition != null) {
            addCommandResult(transition, "SecurityInfo", status, dict);
            // SecurityInfo is the last command of the sync chain, so the transition is finished
            // here. Without a transition, device data is still updated but nothing is post
            // processed.
            postProcessTransition(transition, device);
        }

        return new MacOsMdmResponse();
    }

    @CommandResultHandlerMethod(commandId = 1002L, commandName = "EraseDevice")
    protected MacOsMdmResponse handleCommandResultEraseDevice(Device device, NSDictionary dict, String status, Transition transition)
            throws ClientApiOperationNoRollbackException {
        LOGGER.trace("handleCommandResultEraseDevice()");

        if ("Acknowledged".equals(status)) {
            // Device data is reset only on "Acknowledged". Any other status leaves the device
            // untouched and is only recorded on the transition.
            DeviceUtils.resetAllDeviceData(device, ManagedState.wiped);
        }

        if (transition != null) {
            if ("Acknowledged".equals(status)) {
                // The stored "wipePin" value is copied as is, not decrypted, and only when the
                // erase was acknowledged.
                device.setProperty("Wipe passcode", transition.getPropertyValue("wipePin"), DevicePropertyType.device);
            }
            addCommandResult(transition, "EraseDevice", status, dict);
            postProcessTransition(transition, device);
        }

        return new MacOsMdmResponse();
    }

    @CommandResultHandlerMethod(commandId = 1001L, commandName = "DeviceLock")
    protected MacOsMdmResponse handleCommandResultDeviceLock(Device device, NSDictionary dict, String status, Transition transition)
            throws ClientApiOperationNoRollbackException {
        LOGGER.trace("handleCommandResultEraseDevice()");

        if (transition != null) {
            if ("Acknowledged".equals(status)) {
                device.setProperty("Unlock passcode", transition.getPropertyValue("lockPin"), DevicePropertyType.device);
            }

            addCommandResult(transition, "DeviceLock", status, dict);
            postProcessTransition(transition, device);
        }

        return new MacOsMdmResponse();
    }

    /**
     * currently, the method handles only the profile list response and update the assigned policy statuses
     * of the device. afterwards {@link #startPhaseRemoveAssignedPolicy(Device)} is called.
     */
    @CommandResultHandlerMethod(commandId = 5L, commandName = "ProfileList")
    protected MacOsMdmResponse handleCommandResultProfileList(Device device, NSDictionary dict, String status, Transition transition)
            throws ClientApiOperationNoRollbackException {
        LOGGER.trace("handleCommandResultProfileList()");
        List<String> installedProfileIds = parseProfileListCommandResult(dict, status);

        updateAssignedPolicyStatus(device, installedProfileIds, "native macos mdm daemon");

        return startPhaseRemoveAssignedPolicy(device);
    }

    protected MacOsMdmResponse handleCommandResultRemoveAssignedPolicy(Device device, NSDictionary dict, String status, UUID commandUUID)
            throws ClientApiOperationNoRollbackException {
        LOGGER.trace("handleRemoveAssignedPolicyResult()");
        int errorCode = -1;
        if ("Error".equals(status)) {
            errorCode = extractErrorCodeFromResult(dict);
        }

        // Removal counts as successful on "Acknowledged" or on an "Error" with code 12075. For
        // every status other than "Error", errorCode stays -1. On failure the install phase is
        // skipped and the flow goes straight to transitions.
        if (!"Acknowledged".equals(status) && 12075 != errorCode) {
            LOGGER.error("could not remove installed macOS policy from " + device + ", status is " + status + ", error code is " + errorCode);
            return startPhaseNonPrioritizedTransition(device);
        } else {
            LOGGER.debug("remove profile command successful for " + device);
            // The assigned object id is carried in the high 64 bits of the command UUID, matching
            // the id passed to the install command builder. If no assigned object matches, nothing
            // is removed and the flow still continues.
            Long assignedObjectId = commandUUID.getMostSignificantBits();
            Optional<AssignedObject> toRemove = device.getAssignedObjects().stream()
                    .filter(ao -> ao.getAssignedObjectId().equals(assignedObjectId)).findFirst();
            if (toRemove.isPresent()) {
                device.getAssignedObjects().remove(toRemove.get());
            }
            // After one successful removal the flow moves on to the install phase, so at most one
            // policy is removed per exchange.
            return startPhaseInstallAssignedPolicy(device);
        }
    }

    protected MacOsMdmResponse createInstallAssignedObjectCommand(Device device, AssignedObject toInstall)
            throws ClientApiOperationNoRollbackException {
        LOGGER.debug("create install profile command for " + device + " and " + toInstall);
        ManagedObjectRevision revision = this.managedObjectRevisionService.getLastRevision(toInstall.getAssigned().getManagedObjectId());
        // A revision of any other type throws IllegalArgumentException, which the catch below does
        // not handle.
        if (!(revision instanceof MacOsPolicyRevision)) {
            throw new IllegalArgumentException("assigned object revision is not instance of macOS policy revision");
        }
        try {
            byte[] profileData = personalizeAndSignProfileData((MacOsPolicyRevision) revision, device);
            String cmdPlist = MacOsMdmCommandBuilder.createInstallAssignedProfileCommand(toInstall.getAssignedObjectId(), profileData);
            // The active revision is marked as being applied before the device reports a result.
            // handleCommandResultInstallAssignedPolicy processes the outcome later.
            toInstall.setActiveRevision("native macos mdm daemon - currently applying", revision);
            return new MacOsMdmResponse(buildResponseOkMediaTypeApplicationXml(cmdPlist));
        } catch (PlaceholderReplacementException | PlaceholderFormatException | MissingPlaceholderValueException | LdapLookupException | IOException | SignatureException e) {
            LOGGER.error("could not generate mobile config to apply macos device policy revision " + toInstall + "[" + e.getMessage() + "]");
            LOGGER.debug(e);
            // If the profile cannot be built, the error is stored on the assigned object and the
            // exchange continues with transitions. No other policy is tried in this round.
            setErrorCodeForAssignedObject(toInstall, "native macos mdm daemon", e);
            return startPhaseNonPrioritizedTransition(device);
        }
    }

    /**
     * this method calls the {@code TransitionPreProcessMethod} (see {@link #init()} and {@link #transitonPreProcessors})
     * that handles the given transition type. {@code TransitionPreProcessMethod} annotated methods returns
     * a JAX-RS response with the first apple mdm command. if the response has an entity and the transition
     * does not wait for a user confirmation, this method sets the transition to the waiting state.
     *
     * @param transition current transition
     * @param device     current device
     * @return response, what we sent to the device
     */
    protected MacOsMdmResponse createResponseFromTransition(Transition transition, Device device) throws ClientApiOperationNoRollbackException {
        LOGGER.trace("createResponseFromTransition()");
        Response response = null;
        try {
            // Every type in PRIORITIZED_MDM_DAEMON_TRANSITION_TYPES and
            // MDM_DAEMON_TRANSITION_TYPES needs a @TransitionPreProcessMethod. The lookup result
            // is invoked without a null check.
            Method preProcessTransitionMethod = this.transitonPreProcessors.get(transition.getTransitionType());
            // the return type of these methods is Response
            Object resultObj = preProcessTransitionMethod.invoke(this, transition, device);
            response = (Response) resultObj;
            // The decommission pre-processor returns a 401 without an entity, so it skips this
            // block and sets state 7 itself.
            if (response.getEntity() != null) {
                // A transition in status 11 keeps its status when its command is sent. Every other
                // status is moved to 7.
                if (11 != transition.getStatus().intValue()) {
                    transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
                }
            }
            LOGGER.info("created " + transition.getTransitionType() + "command for " + device);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            String msg = "could not create response from " + transition + " for " + device;
            LOGGER.error(msg, e);
            throw new ClientApiOperationNoRollbackException(msg, e, Response.serverError().build());
        }
        return new MacOsMdmResponse(response);
    }

    @TransitionPreProcessMethod(type = TransitionType.lock)
    protected Response preProcessLockTransition(Transition transition, Device device) throws DecryptionException {
        LOGGER.debug("preProcessLockTransition()");
        // The stored "lockPin" value is encrypted and is decrypted with the customer-specific key.
        // A DecryptionException reaches createResponseFromTransition wrapped in
        // InvocationTargetException and becomes a server error response.
        String pin = decryptPinCode(transition.getPropertyValue("lockPin"), transition.getCustomer().getCustomerId());
        String cmdPlist = MacOsMdmCommandBuilder.createLockDeviceCommand(transition.getTransitionId(), pin);
        return buildResponseOkMediaTypeApplicationXml(cmdPlist);
    }

    @TransitionPreProcessMethod(type = TransitionType.decommission)
    protected Response preProcessDecommissionTransition(Transition transition, Device device) {
        LOGGER.trace("preProcessDecommissionTransition()");
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        LOGGER.info("created HTTP401 response to decommission " + device);
        return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    @TransitionPreProcessMethod(type = TransitionType.wipe)
    protected Response preProcessWipeTransition(Transition transition, Device device) throws DecryptionException {
        LOGGER.trace("preProcessWipeTransition()");
        String wipePin = decryptPinCode(transition.getPropertyValue("wipePin"), transition.getCustomer().getCustomerId());
        String cmdPlist = MacOsMdmCommandBuilder.createEraseDeviceCommand(transition.getTransitionId(), wipePin);
        return buildResponseOkMediaTypeApplicationXml(cmdPlist);
    }

    @TransitionPreProcessMethod(type = TransitionType.sync)
    protected Response preProcessSyncTransition(Transition transition, Device device) {
        LOGGER.trace("preProcessSyncTransition()");
        return buildResponseOkMediaTypeApplicationXml(MacOsMdmCommandBuilder.createInstalledApplicationListCommand(transition));
    }

    @TransitionPreProcessMethod(type = TransitionType.enroll)
    protected Response preProcessEnrollTransition(Transition transition, Device device) {
        LOGGER.trace("preProcessEnrollTransition()");
        return buildResponseOkMediaTypeApplicationXml(MacOsMdmCommandBuilder.createInstalledApplicationListCommand(transition));
    }

    @TransitionPostProcessMethod(type = TransitionType.enroll)
    protected void postProcessEnrollTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessEnrollTransition");
        // State 8 is set first, then replaced by 100 when all required commands were acknowledged,
        // or by -3 with error -45.
        transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
        if (allDeviceDataRequested(transition)) {
            this.eventDataEvents.fire(EventGenerator.generateEnrollmentEventData(device, "mdm_agent", true));

            device.setManagedState(ManagedState.managed);
            device.setManagementType(ManagementType.FULL_MDM);

            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");

            // if we found a wipe passcode, remove it
            device.removeProperty("Wipe passcode");

            // The ActiveSync id is cleared only when the device is flagged for a reset.
            if (DeviceUtils.isActiveSyncIdReset(device)) {
                device.setProperty("ActiveSync ID", "", DevicePropertyType.custom);
            }

            // inform the mdm agent to collect data. the trigger message is sent to the first user id
            // that has a push token and a push magic in the stored APNS data.
            Map<String, Map> mdmAgentData = DeviceUtils.loadMacOsMdmAgentApnsData(device);
            // The trigger goes to the first user id, in the map's iteration order, whose APNS data
            // holds both a push token and a push magic. If none qualifies, no trigger is sent.
            Optional<String> userIdOptional = mdmAgentData.entrySet().stream()
                    .filter(e -> e.getValue().containsKey("Push token"))
                    .filter(e -> e.getValue().containsKey("Push magic")).map(e -> e.getKey())
                    .findFirst();
            if (userIdOptional.isPresent()) {
                TriggerMessage triggerMessage = TriggerMessage.buildMacOsMdmAgentTriggerMessage(
                        device.getDeviceId(), userIdOptional.get(), APNS_TRIGGER_DELAY);
                try {
                    this.messagingService.sendTriggerMessage(triggerMessage);
                } catch (MessagingException e) {
                    LOGGER.error(String.format("%s: %s", "could not send trigger message to worker for " + device, e.getMessage()));
                    LOGGER.debug("Stacktrace of caught error", e);
                }
            }
        } else {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");
        }
    }

    @TransitionPostProcessMethod(type = TransitionType.sync)
    protected void postProcessSyncTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessSyncTransition");
        transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, 0, "system");
        if (allDeviceDataRequested(transition)) {
            transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
        } else {
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");
        }
    }

    @TransitionPostProcessMethod(type = TransitionType.lock)
    protected void postProcessLockTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessLockTransition()");
        defaultTransitionPostProcessor(transition, "DeviceLock");
    }

    @TransitionPostProcessMethod(type = TransitionType.wipe)
    protected void postProcessWipeTransition(Transition transition, Device device) {
        LOGGER.debug("postProcessWipeTransition");
        defaultTransitionPostProcessor(transition, "EraseDevice");
    }

    /**
     * this method puts {@code 100} (successful) in the transition status if a command with expected name
     * has the expected result. otherwise we put {@code -3} (failed) in the transition status.
     *
     * @param transition  transition, we working on
     * @param commandName expected command name
     */
    protected void defaultTransitionPostProcessor(Transition transition, String commandName) {
        LOGGER.debug("postProcessTransition()");
        List<IOSMDMCommandResult> results = readCommandResultsFromTranstion(transition);
        Optional<IOSMDMCommandResult> result = results.stream()
                .filter(cmdResult -> commandName.equals(cmdResult.getCommandName())).findFirst();
        // Only the first recorded result with the given command name is considered. A missing
        // result fails the transition with error -26. A result other than "Acknowledged" fails it
        // with -45.
        if (result.isPresent()) {
            if ("Acknowledged".equals(result.get().getResult())) {
                transition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
            } else {
                LOGGER.info("result for apple mdm command \"" + commandName + "\" is \"" + result.get().getResult()
                        + "\", set " + transition + " to failed state");
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -45, "system");
            }
        } else {
            LOGGER.info("could not find result for apple mdm command \"" + commandName + "\", set " + transition + " to failed state");
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -26, "system");
        }
    }

    /**
     * this method looks for the {@code TransitionPostProcessMethod} (see {@link #init()} and {@link #transitionPostProcessors})
     * that handles the given transition type. if such method exist, it is called.
     *
     * @param transition current transition
     * @param device     current device
     */
    protected void postProcessTransition(Transition transition, Device device) throws ClientApiOperationNoRollbackException {
        LOGGER.debug("postProcessTransition()");
        try {
            Method postProcessMethod = this.transitionPostProcessors.get(transition.getTransitionType());
            if (postProcessMethod != null) {
                // "reset" status, so the post processor can set a new one
                transition.updateTransitionState(TransitionState.STATE_RESULT_RECEIVED, transition.getErrorCode(), "system");
                postProcessMethod.invoke(this, transition, device);
            }
            this.transitionStateHandler.handleTransitionStateWithoutComplianceCheck(transition);
        } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
            throw new ClientApiOperationNoRollbackException("could not post process " + transition + " and " + device, e, Response.ok().build());
        }
    }

    /**
     * this method checks, if all commands in {@link #REQUIRED_COMMANDS_FOR_SUCCESSFUL_SYNC} are acknowledged
     * by the device.
     *
     * @param transition current transition
     * @return <code>true</code> if all required data is collected, otherwise <code>false</code>
     */
    protected boolean allDeviceDataRequested(Transition transition) {
        List<IOSMDMCommandResult> results = readCommandResultsFromTranstion(transition);
        List<String> acknowledgedCommands = results.stream()
                .filter(result -> "Acknowledged".equals(result.getResult()))
                .map(result -> result.getCommandName())
                .collect(Collectors.toList());
        // Order and duplicates do not matter here. Each name in
        // REQUIRED_COMMANDS_FOR_SUCCESSFUL_SYNC only needs one acknowledged result on the
        // transition.
        return acknowledgedCommands.containsAll(REQUIRED_COMMANDS_FOR_SUCCESSFUL_SYNC);
    }

    /**
     * see {@link DeviceInformationUpdateDAO#updateDeviceOs(Device, String, String)}
     *
     * @param device  device we working on
     * @param version new os version
     */
    protected void updateDeviceOs(Device device, String version) {
        LOGGER.trace("updateDeviceOs()");
        this.deviceInformationUpdateDAO.updateDeviceOs(device, version, "macOS");
    }

    /**
     * this method converts an {@code NSArray} with MAC addresses to a human readable string with MAC
     * addresses, seperated by ", "
     *
     * @param entry entry that is recieved through the sync commands (name "EthernetMACs" and mac addresses
     *              as value)
     * @return string with all mac addresses (using the data from the {@code NSArray} seperated by ", "
     */
    protected String convertEthernetMacs(Map.Entry<String, NSObject> entry) {
        NSArray ethernetMACs = safeNsObjectCast(entry.getValue(), NSArray.class);
        StringBuilder lanMacAddress = new StringBuilder();
        for (NSObject obj : ethernetMACs.getArray()) {
            // The separator is added only after some text has been written. For example, ["aa:bb",
            // "cc:dd"] gives "aa:bb, cc:dd", and an empty array gives "".
            if (StringUtils.isNotEmpty(lanMacAddress)) {
                lanMacAddress.append(", ");
            }
            lanMacAddress.append(String.valueOf(obj));
        }
        return lanMacAddress.toString();
    }

    /**
     * this method calls the personalization on the data and signs the personalized data.
     * the result should be used to apply the policy to the device
     *
     * @param policyRevision macOS policy revision
     * @param device         target device
     * @return personalized and signed profile data
     */
    protected byte[] personalizeAndSignProfileData(MacOsPolicyRevision policyRevision, Device device)
            throws PlaceholderReplacementException, PlaceholderFormatException, MissingPlaceholderValueException, LdapLookupException, IOException, SignatureException {

        byte[] profileData = this.profileTools.getProfileData(policyRevision);
        StringBuilder data = new StringBuilder(new String(profileData, StandardCharsets.UTF_8));
        this.profileTools.personalizeData(data, device, policyRevision);

        // Signing runs on the personalized bytes, so any change after this point would no longer
        // match the signature. The profile is read and written as UTF-8 in both directions.
        profileData = data.toString().getBytes(StandardCharsets.UTF_8);

        return signPolicyData(device, profileData);
    }

    /**
     * this will decrypt the data, which is given in the standard base64 encoding.
     *
     * @param encryptedPin encrypted and base64 encoded data
     * @param customerId   customer id, the decryption key is generated from this value
     * @return returns the decrypted value as UTF-8 String
     * @throws DecryptionException in case of decryption error
     */
    protected String decryptPinCode(String encryptedPin, Long customerId) throws DecryptionException {
        byte[] decryptionKey = this.mdmSystemConfig.generateCustomerSpecificKey(customerId);
        try {
            byte[] pinBytes = AES.decodeAndDecrypt(encryptedPin, decryptionKey);
            return new String(pinBytes, StandardCharsets.UTF_8);
        } finally {
            // clear the key material after use
            Arrays.fill(decryptionKey, (byte) 0);
        }
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }
}
