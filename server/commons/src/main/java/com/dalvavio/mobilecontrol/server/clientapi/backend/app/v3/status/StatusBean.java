/*
 * Processes status reports sent by the management app on a device and builds the commands returned
 * to it, as a shared base for platform subclasses that supply request parsing, assignment keys and
 * payload customization. Platform handlers copy push registration, app and device information into
 * device properties, set the managed state, map model and OS names, and close enrollment or
 * reconfigure transitions through the transition state handler. Command building covers applying
 * and removing configuration profiles, commands produced reflectively from pending transitions,
 * and container lock, unlock and password-reset commands. The command pre-processor and transition
 * state handler fields are not injected, so they must be set through their setters before these
 * paths run.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.clientapi.backend.ProfileTools;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.AppBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.CommandPreProcessor;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationAndroidJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationIosJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationWindowsPhoneJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.WindowsMdmUtilities;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.ActiveAssignedObjectError;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ContainerState;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceInformationUpdateDAO;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.devicemodel.DeviceModel;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.MissingPlaceholderValueException;
import com.dalvavio.mobilecontrol.server.commons.exception.PlaceholderFormatException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicyRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevisionService;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.cdi.ServerInformation;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.AppConfigurationContainer;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.TaskBundleWizard;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.MonthDay;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jboss.logging.Logger;

public abstract class StatusBean extends AppBean {

    private static final Logger LOGGER = Logger.getLogger(StatusBean.class);

    /**
     * Supplies the latest revision of an assigned managed object when syncConfigProfiles has to
     * apply it.
     */
    @Inject
    protected ManagedObjectRevisionService managedObjectRevisionService;

    /**
     * Read for the customer-specific decryption key in loadConfigProfile, and for the transitions
     * interval and SaaS flag that getContainerLockState checks.
     */
    @Inject
    protected MdmSystemConfiguration config;

    /**
     * Builds Android profile payloads for the work-profile apply command and fills placeholders in
     * every personalized profile.
     */
    @Inject
    private ProfileTools profileTools;

    @Inject
    protected ServerInformation serverInformation;

    /**
     * Persists OS version changes; updateDeviceOs only delegates to it and logs.
     */
    @Inject
    protected DeviceInformationUpdateDAO deviceInformationUpdateDAO;

    /**
     * Creates the install task-bundle transition for auto-enrolled iOS devices that carry a
     * task-bundle id property.
     */
    @Inject
    protected TaskBundleWizard taskBundleWizard;

    /**
     * Both fields stay null until their setters are called, and every command builder and
     * transition update below dereferences them. commandPreProcessor is also the object on which
     * createCommandList invokes the reflective pre-process methods.
     */
    protected CommandPreProcessor commandPreProcessor;
    protected TransitionStateHandler transitionStateHandler;

    /**
     * Subclasses parse the raw request body for their platform and report failures as
     * ClientApiOperationException, which can carry a ready Response, as the iOS primary-app
     * handler below shows.
     */
    public abstract Response handlePostStatusRequest(Long deviceId,
                                                     String clientVersion,
                                                     byte[] body) throws ClientApiOperationException;

    public abstract Response handlePostServerInformationRequest(Long deviceId,
                                                                String clientVersion,
                                                                byte[] body) throws ClientApiOperationException;

    public abstract List<String> createFeatureList(Device device);

    /**
     * Copies Android push and app-state fields from the request into device properties, then hands
     * over to handleDeviceTransition with the reported fully-managed flag. Each key is prefixed
     * with appPrefix, so several apps on one device keep separate values. getAppData() must be
     * non-null, since it is dereferenced without a check.
     */
    public void handlePostStatusRequestForAndroid(Device device,
                                                  StatusRequestJson<? extends AppDataJson<? extends PushInformationAndroidJson>> statusReqJson,
                                                  TransitionType transitionType,
                                                  String appPrefix,
                                                  boolean isActiveSyncRelevant) throws ClientApiOperationException {
        // The two registration fields are written only when present. An absent value leaves the
        // earlier stored value in place, unlike the alternative push fields below.
        if (statusReqJson.getAppData().getPushInformation() != null &&
                statusReqJson.getAppData().getPushInformation().getRegistrationId() != null) {
            device.setProperty(appPrefix + "GCM Registration ID", statusReqJson.getAppData().getPushInformation().getRegistrationId(), DevicePropertyType.device);
        }

        if (statusReqJson.getAppData().getPushInformation() != null &&
                statusReqJson.getAppData().getPushInformation().getRegistrationStatus() != null) {
            device.setProperty(appPrefix + "GCM Registration Status", statusReqJson.getAppData().getPushInformation().getRegistrationStatus(), DevicePropertyType.device);
        }

        if (statusReqJson.getAppData().getPushInformation() != null) {
            PushInformationAndroidJson pushInformation = statusReqJson.getAppData().getPushInformation();
            // The alternative push channel is stored only as a complete set. If the channel ID,
            // user ID or status is missing, all three stored properties are removed, so a partial
            // registration is not left on the device.
            if (
                    pushInformation.getBaiduChannelId() != null &&
                            pushInformation.getBaiduUserId() != null &&
                            pushInformation.getBaiduRegistrationStatus() != null
                    ) {
                if (pushInformation.getBaiduChannelId() != null) {
                    device.setProperty(appPrefix + "Baidu Push Channel ID", statusReqJson.getAppData().getPushInformation().getBaiduChannelId(), DevicePropertyType.device);
                }

                if (pushInformation.getBaiduUserId() != null) {
                    device.setProperty(appPrefix + "Baidu User ID", statusReqJson.getAppData().getPushInformation().getBaiduUserId(), DevicePropertyType.device);
                }

                if (pushInformation.getBaiduRegistrationStatus() != null) {
                    device.setProperty(appPrefix + "Baidu Push Registration Status", statusReqJson.getAppData().getPushInformation().getBaiduRegistrationStatus(), DevicePropertyType.device);
                }

            } else {
                device.removeProperty(appPrefix + "Baidu Push Channel ID");
                device.removeProperty(appPrefix + "Baidu User ID");
                device.removeProperty(appPrefix + "Baidu Push Registration Status");
            }
        }

        // Runs only for Android-platform devices that sent app information. Each of the four usage
        // and battery flags follows the report: a present value is parsed by
        // BooleanParser.parseStringNumber and stored, and a null value removes the property.
        if (statusReqJson.getAppData().getAppInformation() != null && device.getOs().isAndroidPlatform()) {
            AppDataJson.AppInformationJson informationJson = statusReqJson.getAppData().getAppInformation();

            if (informationJson.isUsageAccessActive() != null) {
                device.setProperty(appPrefix + "usageAccessActive", BooleanParser.parseStringNumber(informationJson.isUsageAccessActive()), DevicePropertyType.device);
            } else {
                device.removeProperty(appPrefix + "usageAccessActive");
            }

            if (informationJson.isUsageAccessRelevant() != null) {
                device.setProperty(appPrefix + "usageAccessRelevant", BooleanParser.parseStringNumber(informationJson.isUsageAccessRelevant()), DevicePropertyType.device);
            } else {
                device.removeProperty(appPrefix + "usageAccessRelevant");
            }

            if (informationJson.isIgnoreBatteryOptimizationActive() != null) {
                device.setProperty(appPrefix + "ignoreBatteryOptimizationActive", BooleanParser.parseStringNumber(informationJson.isIgnoreBatteryOptimizationActive()), DevicePropertyType.device);
            } else {
                device.removeProperty(appPrefix + "ignoreBatteryOptimizationActive");
            }

            if (informationJson.isIgnoreBatteryOptimizationRelevant() != null) {
                device.setProperty(appPrefix + "ignoreBatteryOptimizationRelevant", BooleanParser.parseStringNumber(informationJson.isIgnoreBatteryOptimizationRelevant()), DevicePropertyType.device);
            } else {
                device.removeProperty(appPrefix + "ignoreBatteryOptimizationRelevant");
            }
        }


        // There are three outcomes. A fully managed device with a stored reason has the reason
        // cleared. A device that is not fully managed and sent a reason list stores the reasons
        // joined by commas. Any other combination leaves the property untouched.
        if (statusReqJson.getAppData().isDeviceFullyManaged() &&
                device.getPropertyValue(appPrefix + "unmanaged_reason") != null) {
            device.removeProperty(appPrefix + "unmanaged_reason");
        } else if (!statusReqJson.getAppData().isDeviceFullyManaged() &&
                statusReqJson.getAppData().getUnmanagedReasons() != null) {
            final StringBuilder stringBuilder = new StringBuilder();
            // Example: reasons "a" and "b" build "a,b," and the trailing comma is then deleted,
            // giving "a,b".
            for (String unmanagedReason : statusReqJson.getAppData().getUnmanagedReasons()) {
                stringBuilder.append(unmanagedReason).append(",");
            }
            // Guards deleteCharAt against an empty builder when the reason list has no entries.
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            device.setProperty(appPrefix + "unmanaged_reason", stringBuilder.toString(), DevicePropertyType.device);
        }

        handleDeviceTransition(device, statusReqJson, transitionType, isActiveSyncRelevant, statusReqJson.getAppData().isDeviceFullyManaged());
    }

    /**
     * Settles the device's active transition of the given type from the report, and does nothing
     * when transitionType is null. Device-owner or profile-owner enrollment transitions whose
     * matching DeviceUtils property check fails are marked completely failed with code -115.
     * Otherwise an existing transition on a fully managed device is marked successful and an
     * enrollment event is fired. A missing transition, or a device that is not fully managed,
     * leaves the state as it is.
     */
    public void handleDeviceTransition(
            Device device,
            StatusRequestJson<? extends AppDataJson<? extends PushInformationJson>> statusReqJson,
            TransitionType transitionType,
            boolean isActiveSyncRelevant,
            boolean isFullyManaged) {

        if (transitionType != null) {
            Transition activeTransition = findActiveTransition(device, transitionType);

            if (TransitionUtils.isAfwDeviceOwnerEnrollmentTransition(activeTransition)
                    && !DeviceUtils.isAfwDeviceOwnedEnrolledPropertyCheck(device)) {
                // Updating the transition object does not finish it. Every branch calls
                // handleTransitionState after changing the state.
                activeTransition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -115, "system");
                transitionStateHandler.handleTransitionState(activeTransition);
            } else if (TransitionUtils.isAfwProfileOwnerEnrollmentTransition(activeTransition)
                    && !DeviceUtils.isAfwProfileOwnedEnrolledPropertyCheck(device)) {
                activeTransition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -115, "system");
                transitionStateHandler.handleTransitionState(activeTransition);
            } else {
                if (activeTransition != null && isFullyManaged) {

                    activeTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");

                    // The custom sync ID property is blanked only when the caller marks it
                    // relevant and DeviceUtils asks for a reset. This happens before the state
                    // handler runs.
                    if (isActiveSyncRelevant && DeviceUtils.isActiveSyncIdReset(device)) {
                        device.setProperty("ActiveSync ID", "", DevicePropertyType.custom);
                    }

                    transitionStateHandler.handleTransitionState(activeTransition);
                    // Fired only after the success state has been handled. The event carries the
                    // reporting app's identifier and true.
                    eventDataEvents.fire(EventGenerator.generateEnrollmentEventData(device, statusReqJson.getAppIdentifier(), true));
                }
            }
        }

    }

    /**
     * Applies primary-app details for Android. The managed state follows the reported flag, and on
     * every fully managed report the enrollment date is overwritten with the current time. Model
     * and OS mapping run only when the device already holds the build properties, which this
     * method reads but does not write.
     */
    public void handlePostStatusRequestForAndroidPrimaryEnrolledApp(Device device,
                                                                    StatusRequestJson<? extends AppDataJson<? extends PushInformationAndroidJson>> statusReqJson,
                                                                    TransitionType transitionType,
                                                                    String appPrefix,
                                                                    boolean isActiveSyncRelevant) throws ClientApiOperationException {

        device.setManagedState(statusReqJson.getAppData().isDeviceFullyManaged() ? ManagedState.managed : ManagedState.notManaged);
        if (statusReqJson.getAppData().isDeviceFullyManaged()) {
            device.setProperty("enrollmentDate", String.valueOf(System.currentTimeMillis()), DevicePropertyType.server);
        }

        String modelName = device.getPropertyValue("build_model");
        String deviceName = device.getPropertyValue("build_device");
        String manufacturer = device.getPropertyValue("build_manufacturer");
        // All three build values must be present. Example: build_device "DevX" and build_model
        // "M1" give the model key "devx/m1". That key and the lowercased manufacturer are stored
        // as mapping properties and passed to updateModelName.
        if (modelName != null && manufacturer != null && deviceName != null) {

            modelName = deviceName.toLowerCase() + "/" + modelName.toLowerCase();
            manufacturer = manufacturer.toLowerCase();
            device.setProperty("ModelMapperModel", modelName, DevicePropertyType.server);
            device.setProperty("ModelMapperManufacturer", manufacturer, DevicePropertyType.server);
            updateModelName(device, modelName, manufacturer);
        }

        String osVersion = device.getPropertyValue("build_version_release");
        if (osVersion != null) {
            // Devices on the IoT variant of Android get a different OS name prefix, which is
            // passed with the version to deviceInformationUpdateDAO.
            String osPrefix = device.getOs().isAndroidIotPlatform() ? "Android Things" : "Android";
            updateDeviceOs(device, osVersion, osPrefix);
        }
    }

    /**
     * Stores the iOS push device token under the app's prefix when one is sent. A missing token
     * keeps the earlier value.
     */
    public void handlePostStatusRequestForIos(Device device,
                                              StatusRequestJson<? extends AppDataJson<? extends PushInformationIosJson>> statusReqJson,
                                              String appPrefix) throws ClientApiOperationException {

        if (statusReqJson.getAppData().getPushInformation() != null &&
                statusReqJson.getAppData().getPushInformation().getDeviceToken() != null) {
            device.setProperty(appPrefix + "APNS Device Token", statusReqJson.getAppData().getPushInformation().getDeviceToken(), DevicePropertyType.device);
        }

    }

    /**
     * Sets the managed state for the iOS primary app. A device whose primary app is the container
     * becomes managed at once. Otherwise a wiped or decommissioned device is rejected with a
     * ClientApiOperationException carrying a device-not-found body, which stops all further
     * processing. The auto-enrollment flag then selects one of two branches, and both end by
     * trying to complete a pending reconfigure transition.
     */
    public void handlePostStatusRequestForIosPrimaryEnrolledApp(Device device,
                                                                StatusRequestJson<? extends AppDataJson<? extends PushInformationIosJson>> statusReqJson,
                                                                String appPrefix) throws ClientApiOperationException {

        if (DeviceUtils.isDalvavioContainerPrimaryApp(device)) {
            device.setManagedState(ManagedState.managed);
        } else if (ManagedState.decommissioned.equals(device.getManagedState())
                || ManagedState.wiped.equals(device.getManagedState())) {
            //sending backend error
            Response response = Response.ok(ClientApiError.buildDeviceNotFound(),
                    "application/json").build();

            String errorText = "device with id " + device.getDeviceId() + " seems to be wiped or decommissioned, so status request is not valid";

            throw new ClientApiOperationException(errorText, response);
        }

        // Because the flag property is removed below, this branch runs once per auto-enrolled
        // device. The managed check comes before setManagedState, so it sees the old state: the
        // event gets true on the first move into managed and false when the device already was
        // managed.
        if (BooleanParser.isValueTrue(device.getPropertyValue("iOS auto enrolled device needs smc app"))) {
            LOGGER.info("auto enrolled " + device + " is now managed");

            if (!ManagedState.managed.equals(device.getManagedState())) {
                eventDataEvents.fire(EventGenerator.generateEnrollmentEventData(device, "mdm_agent", true));
            } else {
                eventDataEvents.fire(EventGenerator.generateEnrollmentEventData(device, "mdm_agent", false));
            }

            if (!ManagedState.managed.equals(device.getManagedState())) {
                device.setManagedState(ManagedState.managed);
            }

            device.setProperty("enrollmentDate", String.valueOf(System.currentTimeMillis()), DevicePropertyType.server);
            // Called after the device has been set to managed, so a pending reconfigure transition
            // can be marked successful.
            handleReconfigureSmcAppTransition(device, statusReqJson);
            device.removeProperty("iOS auto enrolled device needs smc app");

            // A task bundle is scheduled only for devices marked for this enrollment type that
            // also carry a bundle id. Any failure, including Long.valueOf throwing on a
            // non-numeric id, is logged and swallowed. The finally block removes the id either
            // way, so creation is attempted only once.
            if (BooleanParser.isValueTrue(device.getPropertyValue("AppleDepEnrollment"))
                    && device.getPropertyValue("AppleDepEnrollmentInstallTaskBundleId") != null) {
                try {
                    Long taskbundleId = Long.valueOf(device.getPropertyValue("AppleDepEnrollmentInstallTaskBundleId"));
                    // Scheduled from the current time for the device's customer, with the system
                    // recorded as creator.
                    taskBundleWizard.createTaskBundleTransitionForDevice(device.getDeviceId(), taskbundleId,
                            new Date(), device.getDeviceGroup().getCustomer().getCustomerId(), "System", TransitionCreator.system);
                } catch (Exception e) {
                    LOGGER.error("could not create task bundle with id "
                            + device.getPropertyValue("AppleDepEnrollmentInstallTaskBundleId")
                            + " for dep device " + device, e);
                } finally {
                    device.removeProperty("AppleDepEnrollmentInstallTaskBundleId");
                }
            }
        } else {

            //normal enrollment, only dalvavio container available
            if (DeviceUtils.isDalvavioContainerPrimaryApp(device)) {
                // Container-primary devices were set to managed above. In this branch the report
                // is therefore treated as fully managed and sync-ID relevant when an enroll
                // transition is closed.
                handleDeviceTransition(device, statusReqJson, TransitionType.enroll, true, true);

                // iOS reports a model identifier. It is stored with a fixed manufacturer value so
                // that updateModelName looks it up the same way as Android models.
                String modelIdentifier = device.getPropertyValue("Model");
                if (modelIdentifier != null) {
                    device.setProperty("ModelMapperModel", modelIdentifier, DevicePropertyType.server);
                    device.setProperty("ModelMapperManufacturer", "apple", DevicePropertyType.server);
                    updateModelName(device, modelIdentifier, "apple");
                }

                String osVersion = device.getPropertyValue("OSVersion");
                if (osVersion != null) {
                    updateDeviceOs(device, osVersion, "iOS");
                }
            }

            // Runs for every device that is not auto-enrolled, but it only succeeds when the
            // device's managed state is already managed.
            handleReconfigureSmcAppTransition(device, statusReqJson);
        }
    }

    /**
     * Stores one Windows push address. The newer channel URI takes precedence, and the older host
     * URI is used only when the first is blank. When both are blank, nothing is stored or removed.
     */
    public void handlePostStatusRequestForWindowsPhone(Device device,
                                                       StatusRequestJson<? extends AppDataJson<? extends PushInformationWindowsPhoneJson>> statusReqJson,
                                                       String appPrefix) throws ClientApiOperationException {

        if (statusReqJson.getAppData().getPushInformation() != null) {

            // save device token if app sends one new
            if (StringUtils.isNotBlank(statusReqJson.getAppData().getPushInformation().getWnsHost())) {
                device.setProperty(
                        appPrefix + "App Push channel URI",
                        statusReqJson.getAppData().getPushInformation().getWnsHost(),
                        DevicePropertyType.device);
            } else if (StringUtils.isNotBlank(statusReqJson.getAppData().getPushInformation().getHost())) {
                device.setProperty(
                        appPrefix + "MPNS Device URI",
                        statusReqJson.getAppData().getPushInformation().getHost(),
                        DevicePropertyType.device);
            }
        }
    }

    /**
     * MANDATORY makes the container reject a call through the bean interface when no transaction
     * is active. A pending reconfigure transition is marked successful only for managed devices.
     * For any other state it stays open for a later status request.
     */
    @TransactionAttribute(value = TransactionAttributeType.MANDATORY)
    public void handleReconfigureSmcAppTransition(Device device, StatusRequestJson<?> statusReqJson) {
        Transition reconfigureTransition = findActiveTransition(device, TransitionType.reconfigure_smc_app);
        if (reconfigureTransition != null &&
                device.getManagedState().equals(ManagedState.managed)) {
            reconfigureTransition.updateTransitionState(TransitionState.STATE_RESULT_SUCCESSFUL, 0, "system");
            transitionStateHandler.handleTransitionState(reconfigureTransition);
            eventDataEvents.fire(EventGenerator.generateEnrollmentEventData(device, statusReqJson.getAppIdentifier(), true));
        }
    }

    /**
     * Thin wrapper that adds a log line after the DAO update.
     */
    public void updateDeviceOs(final Device device, final String version, final String osPrefix) {
        deviceInformationUpdateDAO.updateDeviceOs(device, version, osPrefix);
        LOGGER.info("OS information updated for " + device);
    }

    /**
     * Resolves a display model name from the DeviceModel table by platform, manufacturer and model
     * key. An unknown combination is inserted as a new system-created row and leaves the device's
     * model name unchanged. A known one uses the first matching row. Exceptions raised here are
     * logged and swallowed, so they do not reach the status handlers.
     */
    public void updateModelName(final Device device, final String modelName, final String manufacturer) {
        try {
            final TypedQuery<DeviceModel> tq = em.createNamedQuery("DeviceModel.selectByPlatformManufacturerModel",
                    DeviceModel.class);
            tq.setParameter("paramPlat", device.getOs().getPlatform());
            tq.setParameter("paramManu", manufacturer);
            tq.setParameter("paramModel", modelName);
            final List<DeviceModel> result = tq.getResultList();
            if (!CollectionUtils.isNotEmpty(result)) {
                final DeviceModel deviceModel = new DeviceModel();
                deviceModel.setManufacturer(manufacturer);
                deviceModel.setPlatform(device.getOs().getPlatform());
                deviceModel.setModel(modelName);
                deviceModel.setInsertedBy("system");
                deviceModel.setInsertDate(new Date());
                em.persist(deviceModel);
                LOGGER.info("Recognized a new " + deviceModel);
            } else {
                String manufacturerName = result.get(0).getManufacturerName();
                String displayName = result.get(0).getDisplayName();
                // The name is set only when both parts are non-empty. Example: manufacturer name
                // "Maker" and display name "One" give "Maker One".
                if (StringUtils.isNotEmpty(manufacturerName) &&

                        StringUtils.isNotEmpty(displayName)) {
                    device.setModelName(manufacturerName + " " + displayName);
                }
                LOGGER.info("Model name updated for " + device);
            }
        } catch (Exception e) {
            LOGGER.error("could not update model name for " + device + " and modelName " + modelName, e);
        }
    }

    /**
     * Returns the key under which this app's active state is stored in each assigned object's
     * active map. syncConfigProfiles uses it as is, and with a suffix for revisions still being
     * applied.
     */
    public abstract String getAssignedObjectKey(OsPlatform platform);

    /**
     * When this returns true for an assignment, syncConfigProfiles emits a remove command instead
     * of applying it.
     */
    public abstract boolean checkIfAssignmentShouldBeRemoved(AssignedObject assignedObject);

    /**
     * Filters which assigned managed objects this app applies. Irrelevant ones are skipped without
     * any command.
     */
    public abstract boolean checkIfManagedObjectIsRelevantForApp(ManagedObject managedObject);


    /**
     * Compares each assignment of the device with what the app has active under its key and
     * returns the commands that bring the app in line. Nothing assigned but something active gives
     * a remove command. Nothing assigned and nothing active is skipped. An assignment the subclass
     * wants removed gives a remove command. A relevant assignment with no active revision, or with
     * a different checksum, gives an apply command for the latest revision. Failures while
     * building commands do not stop the loop.
     */
    public List<CommandJson> syncConfigProfiles(Device device) {
        List<CommandJson> commands = new ArrayList<>();

        String assignedObjectKey = getAssignedObjectKey(device.getOs().getPlatform());

        // assignments which needs to be removed or applied
        for (AssignedObject assignedObject : device.getAssignedObjects()) {
            // configs which are assigned to group with status not in group
            if (assignedObject.getAssigned() == null &&
                    assignedObject.getActiveAssignedObjects().get(assignedObjectKey) != null) {

                // After the remove command is added, only the active entry's error is reset. The
                // active revision itself is not cleared here.
                generateRemoveAppConfigAndHandleError(device, commands, assignedObject);
                ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get(assignedObjectKey);
                if (activeAssignedObject != null) {
                    activeAssignedObject.setError(ActiveAssignedObjectError.NO_ERROR);
                }
            } else if (assignedObject.getAssigned() == null) {
                // nothing assigned and nothing active, skip
            } else if (checkIfAssignmentShouldBeRemoved(assignedObject)) {

                generateRemoveAppConfigAndHandleError(device, commands, assignedObject);
                ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get(assignedObjectKey);
                if (activeAssignedObject != null) {
                    activeAssignedObject.setError(ActiveAssignedObjectError.NO_ERROR);
                }
            } else {
                if (checkIfManagedObjectIsRelevantForApp(assignedObject.getAssigned())) {

                    ActiveAssignedObject active = assignedObject.getActiveAssignedObjects().get(assignedObjectKey);

                    // Equal checksums between the active revision and the assigned object mean the
                    // app already holds this configuration, so no command is sent. A missing
                    // active entry or revision always leads to an apply.
                    if (active != null && active.getActive() != null
                            && active.getActive().getChecksum().equals(assignedObject.getAssigned().getChecksum())) {
                        // already applied
                    } else {

                        // apply assigned
                        ManagedObjectRevision toApply = managedObjectRevisionService.getLastRevision(assignedObject.getAssigned().getManagedObjectId());
                        // The command is built first. If building fails, the active entry is left
                        // as it was and only the error is recorded.
                        try {
                            LOGGER.debug("Generating apply command for " + toApply);
                            CommandJson command = generateApplyConfigCommandJson(toApply, device);

                            // reset the active revision
                            assignedObject.setActiveRevision(assignedObjectKey, null, ActiveAssignedObjectError.NO_ERROR);

                            // track the revision under a "currently applying" key instead
                            assignedObject.setActiveRevision(assignedObjectKey + " - currently applying", toApply, ActiveAssignedObjectError.NO_ERROR);
                            // Only a built command is added. With key "K", the main entry now
                            // holds no revision, and the revision being applied sits under "K -
                            // currently applying".
                            commands.add(command);
                        } catch (Exception e) {
                            handlePolicyAssignmentException(assignedObject, toApply, e, assignedObjectKey);
                        }

                    }
                }
            }
        }

        return commands;
    }

    /**
     * Records why an apply command could not be built. If the app has no active entry yet, one is
     * created with a null revision so the error can be stored. The error code comes from the cause
     * of a CascadedNotRollbackedException, as wrapped by personalizeProfile: placeholder format,
     * missing placeholder value and LDAP lookup each get their own code. Every other exception
     * becomes UNKNOWN.
     */
    protected void handlePolicyAssignmentException(AssignedObject assignedObject,
                                                   ManagedObjectRevision toApply,
                                                   Exception e,
                                                   String assignedObjectKey) {
        LOGGER.error("could not generate command to apply managed object revision " + toApply, e);

        ActiveAssignedObject activeAssignedObject = assignedObject.getActiveAssignedObjects().get(assignedObjectKey);
        if (activeAssignedObject == null) {
            assignedObject.setActiveRevision(assignedObjectKey, null);
            activeAssignedObject = assignedObject.getActiveAssignedObjects().get(assignedObjectKey);
        }

        if (e instanceof CascadedNotRollbackedException) {
            if (e.getCause() != null && e.getCause() instanceof PlaceholderFormatException) {
                activeAssignedObject.setError(ActiveAssignedObjectError.FILL_PLACEHOLDERS);
            } else if (e.getCause() != null && e.getCause() instanceof MissingPlaceholderValueException) {
                activeAssignedObject.setError(ActiveAssignedObjectError.MISSING_PLACEHOLDER);
            } else if (e.getCause() != null && e.getCause() instanceof LdapLookupException) {
                activeAssignedObject.setError(ActiveAssignedObjectError.LDAP_LOOKUP);
            } else {
                activeAssignedObject.setError(ActiveAssignedObjectError.UNKNOWN);
            }
        } else {
            activeAssignedObject.setError(ActiveAssignedObjectError.UNKNOWN);
        }
    }

    /**
     * Builds a remove command and adds it to the shared list. A failure is logged and the command
     * is left out, so one bad assignment does not abort the whole sync.
     */
    public void generateRemoveAppConfigAndHandleError(Device device,
                                                      List<CommandJson> commands,
                                                      AssignedObject assignedObject) {
        try {
            CommandJson command = generateRemoveAppConfigCommandJson(assignedObject, device);
            commands.add(command);
        } catch (Exception e) {
            LOGGER.error("could not generate command to remove managed object revision for " + assignedObject, e);
        }
    }

    /**
     * Dispatches on the four supported revision types, each exposing an MdmFile, to the file
     * overload together with the revision's customer. Any other type throws
     * IllegalArgumentException, which is unchecked and is not wrapped in
     * CascadedNotRollbackedException.
     */
    public byte[] loadConfigProfile(ManagedObjectRevision toApply) throws CascadedNotRollbackedException {

        final byte[] returner;

        LOGGER.debug("Loading config profile out of " + toApply);

        if (toApply instanceof AndroidProfileRevision) {
            LOGGER.debug("Type is AndroidProfileRevision");
            returner = loadConfigProfile(((AndroidProfileRevision) toApply).getMdmFile(),
                    toApply.getCustomer());
        } else if (toApply instanceof IosProfileRevision) {
            LOGGER.debug("Type is IosProfileRevision");
            returner = loadConfigProfile(((IosProfileRevision) toApply).getMdmFile(), toApply.getCustomer());
        } else if (toApply instanceof WindowsPhoneProfileRevision) {
            LOGGER.debug("Type is WindowsPhoneProfileRevision");
            returner = loadConfigProfile(((WindowsPhoneProfileRevision) toApply).getMdmFile(),
                    toApply.getCustomer());
        } else if (toApply instanceof AndroidIotPolicyRevision) {
            LOGGER.debug("Type is AndroidIotPolicyRevision");
            returner = loadConfigProfile(((AndroidIotPolicyRevision) toApply).getMdmFile(),
                    toApply.getCustomer());
        } else {
            throw new IllegalArgumentException("not a valid managed object type, " + toApply);
        }

        return returner;
    }

    /**
     * Reads the whole file into memory through MdmFileInputStream, using a key derived for the
     * customer. IOException is wrapped in CascadedNotRollbackedException. Whatever the outcome,
     * the finally block zero-fills the key array and closes the stream.
     */
    public byte[] loadConfigProfile(MdmFile mdmFile, Customer customer) throws CascadedNotRollbackedException {

        LOGGER.debug("Loading config out of mdmfile " + mdmFile + " (customerId: " + customer.getCustomerId() + ")");
        MdmFileInputStream in = null;
        // Starts as an empty array so that the finally block can fill it without error even when
        // key generation throws before assignment.
        byte[] decryptionKey = new byte[]{};
        try {
            decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
            in = new MdmFileInputStream(customer, mdmFile, decryptionKey);
            byte[] data = IOUtils.toByteArray(in);

            return data;
        } catch (IOException ioex) {
            throw new CascadedNotRollbackedException("could not load config profile", ioex);
        } finally {
            Arrays.fill(decryptionKey, (byte) 0);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Subclasses produce the raw profile bytes for their app, and generateApplyConfigCommandJson
     * personalizes them afterwards.
     */
    public abstract byte[] customizePayloadForApp(final ManagedObjectRevision toApply)
            throws CascadedNotRollbackedException;

    /**
     * Builds the apply command for Android profile revisions only; any other type throws
     * IllegalArgumentException. Unlike generateApplyConfigCommandJson, the payload comes from
     * profileTools instead of customizePayloadForApp, under its own fixed command number and name.
     * Both methods then run personalizeProfile.
     */
    public CommandJson generateApplyAfwConfigCommandJson(ManagedObjectRevision toApply, Device device)
            throws IOException, CascadedNotRollbackedException {

        if (!(toApply instanceof AndroidProfileRevision)) {
            throw new IllegalArgumentException();
        }

        CommandJson command = commandPreProcessor.createCommand(toApply.getManagedObjectRevisionId(),
                1027L, "applyAfwConfig");
        LOGGER.debug("Loading payload...");
        byte[] profileData = profileTools.getProfileData((AndroidProfileRevision) toApply);

        profileData = personalizeProfile(profileData, device, toApply);
        command.setCommandPayLoad(profileData);
        LOGGER.debug("Generated apply command for " + command);
        return command;
    }

    public CommandJson generateApplyConfigCommandJson(ManagedObjectRevision toApply, Device device)
            throws IOException, CascadedNotRollbackedException {

        // Creates the command keyed by the revision id, then fills it with the subclass payload
        // after placeholder personalization. Personalization failures propagate as
        // CascadedNotRollbackedException, so handlePolicyAssignmentException can classify them.
        final CommandJson command = commandPreProcessor.createCommand(toApply.getManagedObjectRevisionId(),
                1020L, "applyAppConfig");
        LOGGER.debug("Loading payload...");
        byte[] profileData = customizePayloadForApp(toApply);
        profileData = personalizeProfile(profileData, device, toApply);

        command.setCommandPayLoad(profileData);
        LOGGER.debug("Generated apply command for " + command);
        return command;
    }

    /**
     * The remove command reuses the apply command name with its own fixed number. It is keyed by
     * the assigned object id rather than a revision id and carries an empty JSON object as UTF-8
     * bytes.
     */
    public CommandJson generateRemoveAppConfigCommandJson(AssignedObject assignedObject, Device device) {
        CommandJson command = commandPreProcessor.createCommand(assignedObject.getAssignedObjectId(),
                1025L, "applyAppConfig");
        command.setCommandPayLoad("{}".getBytes(StandardCharsets.UTF_8));
        LOGGER.debug("Generated apply command for " + command);
        return command;
    }

    /**
     * Decodes the payload as UTF-8, lets profileTools replace placeholders in the builder in
     * place, and encodes the result as UTF-8 again. Each of the three checked failures is wrapped
     * in CascadedNotRollbackedException with the original exception as cause, which is what
     * handlePolicyAssignmentException inspects.
     */
    public byte[] personalizeProfile(byte[] profileData, Device device, ManagedObjectRevision toApply)
            throws CascadedNotRollbackedException {

        try {
            StringBuilder profileStringBuilder = new StringBuilder(new String(profileData, StandardCharsets.UTF_8));

            profileTools.personalizeData(profileStringBuilder, device, toApply);

            return profileStringBuilder.toString().getBytes(StandardCharsets.UTF_8);
        } catch (PlaceholderFormatException e) {
            String error = "could not personalize profile, a placeholder is in wrong format";
            throw new CascadedNotRollbackedException(error, e);
        } catch (MissingPlaceholderValueException e) {
            String error = "could not personalize profile, a placeholder value is missing";
            throw new CascadedNotRollbackedException(error, e);
        } catch (LdapLookupException e) {
            String error = "could not look up user details for " + device;
            throw new CascadedNotRollbackedException(error, e);
        }

    }

    /**
     * Builds the command list for a status reply in a fixed order. An optional push unregister
     * command comes first, then commands from the pre-processor methods registered per transition
     * type. Each pre-processor runs only if it applies to the device's platform and a matching
     * transition has not yet been sent to the device.
     */
    public List<CommandJson> createCommandList(Device device, String appPrefix) throws ClientApiOperationException {
        List<CommandJson> commandList = new ArrayList<>();

        // A pending re-registration flag produces an unregister command whose UUID is built from
        // the fixed numbers 0 and 1018, so every such command has the same id. The reference id
        // marks its results to be ignored. The flag is removed at once, so the command goes out
        // only in this reply.
        if (device.getOs().isAndroidPlatform()
                && BooleanParser.isValueTrue(device.getPropertyValue(appPrefix + "GCM Re-registration needed"))) {
            commandList = new ArrayList<>();
            String commandUUID = new UUID(0L, 1018L).toString();
            CommandJson command = new CommandJson();
            command.setCommand("gcmUnregister");
            command.setCommandUuid(commandUUID);
            command.setReferenceId("ignore-results");
            commandList.add(command);
            device.removeProperty(appPrefix + "GCM Re-registration needed");
        }

        if (transitonsPreProcessors != null && transitonsPreProcessors.entrySet() != null && !transitonsPreProcessors.isEmpty()) {
            for (Map.Entry<TransitionType, Method> entry : transitonsPreProcessors.entrySet()) {
                TransitionType transitionType = entry.getKey();
                Method preProcessTransitionMethod = entry.getValue();

                if (isMethodAccessibleForOsPlatform(preProcessTransitionMethod, device.getOs().getPlatform())) {
                    Transition activeTransition = findActiveCommandNotSentToTheDeviceTransition(device, transitionType);
                    if (activeTransition != null) {
                        try {
                            // The method is invoked on commandPreProcessor with the transition and
                            // the device. A single CommandJson is added, and a list contributes
                            // only its CommandJson elements. Null adds nothing. Any other return
                            // type throws and is handled like a failure.
                            Object resultObj = preProcessTransitionMethod.invoke(commandPreProcessor, activeTransition, device);
                            if (resultObj != null) {
                                if (resultObj instanceof CommandJson) {
                                    commandList.add(CommandJson.class.cast(resultObj));
                                } else if (resultObj instanceof List) {
                                    List<?> resultList = List.class.cast(resultObj);
                                    if (!resultList.isEmpty()) {
                                        for (Object commandJson : resultList) {
                                            if (commandJson instanceof CommandJson) {
                                                commandList.add(CommandJson.class.cast(commandJson));
                                            }
                                        }
                                    }
                                } else {
                                    throw new CascadedNotRollbackedException("preProcess method returned unexpected type");
                                }
                            }
                        } catch (Exception e) {
                            // A failure marks the transition completely failed with code -27,
                            // unless it already is. The remaining transitions in the loop are
                            // still processed.
                            LOGGER.error("could not create command for " + device +
                                    " with " + activeTransition + " and transitiontype \"" + transitionType + "\"", e);
                            if (!activeTransition.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
                                activeTransition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27, "system");
                            }
                        } finally {
                            // Runs in finally, so the state handler sees each processed
                            // transition, whether it succeeded, failed or returned no command.
                            transitionStateHandler.handleTransitionState(activeTransition);
                        }
                    }
                }
            }
        }

        // Debug only: each command is serialized to JSON for the log. Serialization errors are
        // logged and do not change the returned list.
        if (LOGGER.isDebugEnabled()) {
            if (!commandList.isEmpty()) {
                ObjectMapper jacksonMapper = new ObjectMapper();
                for (CommandJson command : commandList) {
                    try {
                        LOGGER.debug(jacksonMapper.writeValueAsString(command));
                    } catch (JsonProcessingException e) {
                        LOGGER.debug("debugging command could not be processed", e);
                    }
                }
            } else {
                LOGGER.debug("no commands found to deliver to client side");
            }
        }

        LOGGER.info("created command list for " + device);
        return commandList;
    }

    /**
     * Collects the container commands for the device. Lock or unlock commands are added unless
     * DeviceUtils.isAfwEnrolled is true, and a reset-password command is added when the reset flag
     * property is true. The flag is not removed here, so the reset command is created on every
     * call while it stays set.
     */
    public List<CommandJson> createDalvavioContainerCommandList(final Device device) {

        final List<CommandJson> commandList = new ArrayList<>();

        if (!DeviceUtils.isAfwEnrolled(device)) {
            commandList.addAll(createContainerCommandList(device));
        }

        if (BooleanParser.isValueTrue(device.getPropertyValue("SME reset"))) {

            final CommandJson command = commandPreProcessor.createCommand(device.getDeviceId(),
                    1024L, "containerResetPassword");

            getLogger().info("created reset password for dalvavio container command for " + device);
            commandList.add(command);
        }

        return commandList;
    }

    /**
     * Emits at most one command: lock when the container should be locked but is not, unlock in
     * the opposite case, and nothing when the target and current states agree.
     */
    public List<CommandJson> createContainerCommandList(final Device device) {

        final List<CommandJson> commandList = new ArrayList<>();

        boolean dalvavioContainerShouldBeLocked = getContainerLockState(device);
        boolean dalvavioContainerIsCurrentlyLocked = isDalvavioContainerLocked(device);

        if (dalvavioContainerShouldBeLocked && !dalvavioContainerIsCurrentlyLocked) {
            final CommandJson command = commandPreProcessor.createCommand(device.getDeviceId(), 1022L, "containerLock");
            getLogger().info("created lock container command for " + device);
            commandList.add(command);
        }

        if (!dalvavioContainerShouldBeLocked && dalvavioContainerIsCurrentlyLocked) {
            final CommandJson command = commandPreProcessor.createCommand(device.getDeviceId(), 1023L, "containerUnlock");
            getLogger().info("created unlock container command for " + device);
            commandList.add(command);
        }

        return commandList;
    }

    /**
     * A missing lock-state property counts as unlocked. Any value other than the unlocked marker
     * counts as locked, not only an explicit locked value.
     */
    public boolean isDalvavioContainerLocked(final Device device) {
        return device.getPropertyValue("dalvavioContainer_lockState") != null
                && !"dalvavioContainer_lockState_UNLOCKED".equals(device.getPropertyValue("dalvavioContainer_lockState"));
    }

    /**
     * Decides the target lock state. Denial by an admin or by compliance locks at once. Otherwise
     * the container stays unlocked only if it is available to the customer or the device passes
     * DeviceUtils.isAfwEnrolled, and a transitions interval is configured whose thirty-day grace
     * has not passed. On SaaS or central backends, the customer's valid-until date plus thirty
     * days must also not have passed.
     */
    public boolean getContainerLockState(final Device device) {
        boolean dalvavioContainerShouldBeLocked = ContainerState.DENIED_BY_ADMIN == device.getContainerState()
                || ContainerState.DENIED_BY_COMPLIANCE == device.getContainerState();

        final Customer customer = device.getDeviceGroup().getCustomer();
        if (!dalvavioContainerShouldBeLocked) {
            if (CustomerUtils.isDalvavioContainerAvailable(customer, systemProperties.isCentralBackend()) || DeviceUtils.isAfwEnrolled(device)) {

                final Date today = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
                // 1000 * 60 * 60 * 24 * 30 = 2,592,000,000 ms, which is larger than the int range.
                // The 1000L literal keeps the product in long arithmetic.
                long thirtyDaysInMs = 1000L * 60 * 60 * 24 * 30;

                final Long interval = config.getTransitionsInterval();
                if (interval != null) {
                    // The configured interval value is read here as an epoch-millisecond instant.
                    // With a value V, the container locks once the current time is later than V +
                    // 2,592,000,000.
                    if (today.after(new Date(interval + thirtyDaysInMs))) {
                        dalvavioContainerShouldBeLocked = true;
                    }
                } else {
                    // A missing transitions interval also locks the container.
                    dalvavioContainerShouldBeLocked = true;
                }

                if (!dalvavioContainerShouldBeLocked && (config.getCoreSMCaaS() || systemProperties.isCentralBackend())) {
                    // Customer expiry gets the same thirty-day grace: the lock applies only once
                    // the current time is past validUntil + 2,592,000,000 ms. A null validUntil
                    // does not lock.
                    if (customer.getValidUntil() != null) {
                        if (today.after(new Date(customer.getValidUntil().getTime() + thirtyDaysInMs))) {
                            dalvavioContainerShouldBeLocked = true;
                        }
                    }
                }
            } else {
                // Customers without container availability, on devices that do not pass
                // isAfwEnrolled, are locked.
                dalvavioContainerShouldBeLocked = true;
            }
        }
        return dalvavioContainerShouldBeLocked;
    }

    /**
     * Processes device information before app information, and the caller must already be in a
     * transaction. informationToCheck is an output map that processDeviceInformation fills for the
     * caller.
     */
    @TransactionAttribute(value = TransactionAttributeType.MANDATORY)
    public void processInitialInformationForAllPlatforms(Device device,
                                                         StatusRequestJson<? extends AppDataJson<? extends PushInformationJson>> statusReqJson,
                                                         Map<String, String> informationToCheck,
                                                         String appPrefix) throws ClientApiOperationException {

        processDeviceInformation(device, statusReqJson, informationToCheck);
        processAppInformation(device, statusReqJson, appPrefix);
    }

    /**
     * Maps each reported key, matched case-insensitively, to a device property. Most keys are
     * stored under a readable name. The location key also stamps locationSyncDate with the current
     * time. One license checksum goes into informationToCheck instead of onto the device. The
     * mobile-data counter feeds handleTelecomExpenseManagement, and any unknown key is stored
     * under its own name. A missing information map only logs.
     */
    public void processDeviceInformation(Device device,
                                         StatusRequestJson<? extends AppDataJson<? extends PushInformationJson>> statusReqJson,
                                         Map<String, String> informationToCheck) {

        if (statusReqJson.getDeviceInformation() != null) {

            for (Map.Entry<String, String> entry : statusReqJson.getDeviceInformation().entrySet()) {

                // MAC and MEID-style keys go through the DeviceUtils.setProperty overload without
                // a property type, unlike the fallback at the end.
                if (DeviceUtils.isMacAddressKey(entry.getKey())) {
                    DeviceUtils.setProperty(device, entry.getKey(), entry.getValue());
                } else if ("root_status".equalsIgnoreCase(entry.getKey())) {
                    device.setProperty("Root status", entry.getValue(), DevicePropertyType.device);
                } else if ("side_loading_allowed".equalsIgnoreCase(entry.getKey())) {
                    device.setProperty("Install non-market apps", entry.getValue(), DevicePropertyType.device);
                } else if ("adb_enabled".equalsIgnoreCase(entry.getKey())) {
                    device.setProperty("Android Debug Bridge enabled", entry.getValue(), DevicePropertyType.device);
                } else if ("location".equalsIgnoreCase(entry.getKey())) {
                    device.setProperty("locationSyncDate", String.valueOf(new Date().getTime()), DevicePropertyType.device);
                    device.setProperty(entry.getKey(), entry.getValue(), DevicePropertyType.device);
                } else if ("knox_premium_license_key_checksum".equalsIgnoreCase(entry.getKey())) {
                    informationToCheck.put("knoxPremiumKeyChecksumDevice", entry.getValue());
                } else if ("env_activesyncID".equalsIgnoreCase(entry.getKey())) {
                    device.setProperty("ActiveSync ID", entry.getValue(), DevicePropertyType.custom);
                } else if ("env_activesyncID_knox".equalsIgnoreCase(entry.getKey())) {
                    device.setProperty("ActiveSync ID KNOX", entry.getValue(), DevicePropertyType.custom);
                } else if (DeviceUtils.isMeidOrEmeidKey(entry.getKey())) {
                    DeviceUtils.setProperty(device, entry.getKey(), entry.getValue());
                } else if ("mobile_data_since_last_sync".equalsIgnoreCase(entry.getKey())) {
                    handleTelecomExpenseManagement(device, entry.getValue());
                } else {
                    DeviceUtils.setProperty(device, entry.getKey(), entry.getValue(), DevicePropertyType.device);
                }
            }
        }
        LOGGER.info("updated device information of " + device);
    }

    /**
     * getAppInformation() must be non-null, since it is dereferenced directly. Root status is
     * overwritten on each call, and the app version is stored through setAppVersion at the end.
     */
    public void processAppInformation(Device device,
                                      StatusRequestJson<? extends AppDataJson<? extends PushInformationJson>> statusReqJson,
                                      String appPrefix) {

        device.setProperty("Root status", statusReqJson.getAppData().getAppInformation().getRootStatus(), DevicePropertyType.device);
        // Because && binds tighter than ||, the property is removed for Windows phones at version
        // 10 or higher, for any Windows desktop, or when the app sent no value. Otherwise the
        // parsed value is stored.
        if (device.getOs().isWinPhonePlatform() && WindowsMdmUtilities.isWin10OrHigher(device.getOs().getVersion())
                || device.getOs().isWinDesktopPlatform()
                || statusReqJson.getAppData().getAppInformation().isLocateAllowed() == null) {
            device.removeProperty("locateAllowed");
        } else {
            device.setProperty("locateAllowed", BooleanParser.parseStringNumber(statusReqJson.getAppData().getAppInformation().isLocateAllowed()), DevicePropertyType.device);
        }

        // Set when present and removed when absent, so the stored value follows the latest report.
        if (statusReqJson.getAppData().getAppInformation().isSignificantLocationChangesAvailable() != null) {
            DeviceUtils.setProperty(device, "significantLocationChangesAvailable",
                    BooleanParser.parseStringNumber(statusReqJson.getAppData().getAppInformation().isSignificantLocationChangesAvailable()),
                    DevicePropertyType.device);
        } else {
            device.removeProperty("significantLocationChangesAvailable");
        }

        setAppVersion(device, statusReqJson, appPrefix);

        LOGGER.info("updated smc app information of " + device);
    }

    public CommandPreProcessor getCommandPreProcessor() {
        return commandPreProcessor;
    }

    /**
     * Must be called before any command is built, since nothing in this class assigns the field
     * otherwise.
     */
    public void setCommandPreProcessor(CommandPreProcessor commandPreProcessor) {
        this.commandPreProcessor = commandPreProcessor;
    }

    public TransitionStateHandler getTransitionStateHandler() {
        return transitionStateHandler;
    }

    /**
     * Must be set before any status handling that settles transitions, since nothing in this class
     * assigns the field otherwise.
     */
    public void setTransitionStateHandler(TransitionStateHandler transitionStateHandler) {
        this.transitionStateHandler = transitionStateHandler;
    }


    /**
     * Fills in zero for a missing password age and a missing failed-login limit, but only when
     * password rules exist; values already present are kept. The configuration and its general
     * section must be non-null.
     */
    protected void setGeneralDefaultValues(AppConfigurationContainer<?> customizedConfigJson) {
        if (customizedConfigJson.getConfiguration().getAppConfigurationGeneral().getPasswordRules() != null) {
            if (customizedConfigJson.getConfiguration().getAppConfigurationGeneral().getPasswordRules().getAge() == null) {
                customizedConfigJson.getConfiguration().getAppConfigurationGeneral().getPasswordRules().setAge(0);
            }

            if (customizedConfigJson.getConfiguration().getAppConfigurationGeneral().getPasswordRules().getFailedLoginsUntilLock() == null) {
                customizedConfigJson.getConfiguration().getAppConfigurationGeneral().getPasswordRules().setFailedLoginsUntilLock(0);
            }
        }
    }

    /**
     * Accumulates mobile data usage for the current billing period and fires a threshold event at
     * most once per period. The report is a delta in KB since the last sync, added to the stored
     * period total. Devices without a numeric reset-day property are skipped entirely.
     */
    void handleTelecomExpenseManagement(Device device, String statusVal) {
        if (!StringUtils.isNumeric(device.getPropertyValue("TEM day of monthly reset"))) {
            LOGGER.debug("Telecom Expense Management is not configured for " + device);
            return;
        }

        int dayOfMonthlyReset = Integer.parseInt(device.getPropertyValue("TEM day of monthly reset"));
        // Missing or unparseable numbers fall back to 0 through NumberUtils.toLong. A bad report
        // then adds nothing, and a missing threshold turns the alert off.
        long reportedKB = NumberUtils.toLong(statusVal, 0L); // KB used since last sync, not count of overall traffic volume
        long wholePeriodKB = NumberUtils.toLong(device.getPropertyValue("TEM period value KB"), 0L);
        long planThresholdMB = NumberUtils.toLong(device.getPropertyValue("TEM plan threshold MB"), 0L);

        if (LOGGER.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("TEM parameters: ");
            sb.append("dayOfMonthlyReset=");
            sb.append(dayOfMonthlyReset);
            sb.append(", reportedKB=");
            sb.append(reportedKB);
            sb.append(", wholePeriodKB=");
            sb.append(wholePeriodKB);
            sb.append(", planThresholdMB=");
            sb.append(planThresholdMB);
            LOGGER.debug(sb.toString());
        }

        // All times are taken in UTC, so the reset day starts at UTC midnight. The Math.max bound
        // below also raises a reset day of 0 to the first of the month.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("UTC").normalized());
        // The configured reset day is capped at the current month's actual length, so a reset day
        // of 31 becomes 30 in April.
        MonthDay monthDayOfReset = MonthDay.of(now.getMonth(),
                Math.max(1, Math.min(now.toLocalDate().lengthOfMonth(), dayOfMonthlyReset)));
        final ZonedDateTime lastSync;

        // With no previous sync the epoch is used, which is before any midnight, so a first report
        // on the reset day also resets the period.
        if (device.getLastAppSyncDate() != null) {
            lastSync = ZonedDateTime.ofInstant(Instant.ofEpochMilli(device.getLastAppSyncDate().getTime()), ZoneId.of("UTC").normalized());
        } else {
            lastSync = ZonedDateTime.ofInstant(Instant.ofEpochMilli(0), ZoneId.of("UTC").normalized());
        }

        // if this is the reset day of the month and the last status request was from previous day clear previous period traffic value and flag of the event
        if (now.getMonth().equals(monthDayOfReset.getMonth())
                && now.getDayOfMonth() == monthDayOfReset.getDayOfMonth()
                && lastSync.isBefore(now.withHour(0).withMinute(0).withSecond(0).withNano(0))) {
            // The MonthDay is built from the current month, so only the day comparison can fail.
            // Example: with reset day 15, a report on the 15th at 10:00 after a last sync on the
            // 14th at 23:00 resets the period. A second report on the 15th at 11:00 does not reset
            // it again.
            LOGGER.debug("TEM reset");
            wholePeriodKB = 0L;
            device.removeProperty("TEM event thrown");
        }

        // Example: a stored 100 KB plus a report of 50 KB stores 150 KB. On a reset day the stored
        // value is discarded first, so only the 50 KB remains.
        wholePeriodKB += reportedKB;
        device.setProperty("TEM period value KB",
                String.valueOf(wholePeriodKB), DevicePropertyType.server);

        // The threshold is in MB and the total in KB, so the total is divided by 1024 before
        // comparing. Example: a 500 MB plan fires when the period total reaches 512,000 KB, since
        // 512000 / 1024 = 500. The thrown flag then blocks further events until the next reset
        // removes it.
        if (!BooleanParser.isValueTrue(device.getPropertyValue("TEM event thrown"))
                && planThresholdMB > 0L && planThresholdMB <= (wholePeriodKB / 1024d)) {
            LOGGER.debug("throwing TEM alert");
            eventDataEvents.fire(EventGenerator.generateTelecomExpenseManagementThresholdExceededEvent(device));
            device.setProperty("TEM event thrown", "1", DevicePropertyType.server);
        }
    }
}
