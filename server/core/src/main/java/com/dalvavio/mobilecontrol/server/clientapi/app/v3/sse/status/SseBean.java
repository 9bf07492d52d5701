/*
 * Serves the sse app's status exchange. A post is checked for input, device and signature, parsed
 * into the Android or iOS request type, and used to update device properties. The response is then
 * filled with features, server device information, supported API versions and commands. The
 * command list places config profile sync commands before the inherited commands, a pending
 * decommission command and container commands. init wires the inherited machinery with this bean's
 * transition handler, command preprocessor and a map of transition preprocessing methods. Config
 * payloads sent to the app are cut down to a fixed set of sections.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3.sse.status;

import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ClientApiConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.sse.status.json.SseAppResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.sse.status.json.SseStatusRequestAndroidJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.sse.status.json.SseStatusRequestIosJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.sse.status.json.SseStatusResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.StatusBean;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.TransitionPreProcessMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.ServerDeviceInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.sophoscontainer.AppConfigurationContainer;
import com.dalvavio.mobilecontrol.server.sophoscontainer.android.AppConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.sophoscontainer.android.AppConfigurationContainerAndroid;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ios.AppConfigurationContainerIos;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ios.AppConfigurationIos;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.transition.TransitionStateHandler;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * With NOT_SUPPORTED as the class default, methods without their own attribute run outside any
 * transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SseBean extends StatusBean implements Serializable {

    private static final long serialVersionUID = -7839693385006103669L;

    /**
     * Prefix for Properties belonging to SSE App.
     */
    private static final String APP_INFORMATION_PREFIX = "sse_app.";

    /**
     * Logger used for tracing.
     */
    @Inject
    private Logger logger;

    /**
     * Injected under its own name and copied into the inherited transitionStateHandler field in
     * init.
     */
    @Inject
    private TransitionStateHandler transitionStateHandlerSub;

    /**
     * Used in three ways: it becomes the inherited commandPreProcessor, its annotated methods fill
     * the transition preprocessor map, and it builds the decommission command in
     * createCommandList.
     */
    @Inject
    private SseCommandPreProcessor sseCommandPreProcessor;

    /**
     * Initializes this EJB.
     */
    @PostConstruct
    private void init() {
        logger.debug("init()");
        this.transitionStateHandler = transitionStateHandlerSub;
        this.commandPreProcessor = sseCommandPreProcessor;
        this.transitonsPreProcessors = new HashMap<>();
        // Maps each public method of SseCommandPreProcessor that carries
        // TransitionPreProcessMethod under its type(). A duplicate type keeps whichever method
        // getMethods returns last.
        for (Method m : SseCommandPreProcessor.class.getMethods()) {
            TransitionPreProcessMethod preProcess = m.getAnnotation(TransitionPreProcessMethod.class);
            if (preProcess != null) {
                this.transitonsPreProcessors.put(preProcess.type(), m);
            }
        }
    }

    /**
     * REQUIRES_NEW gives each status post its own transaction, unlike the class default, so the
     * device property changes below belong to that one transaction.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handlePostStatusRequest(Long deviceId, String signature, byte[] data)
            throws ClientApiOperationException {

        // check input
        validateInput(deviceId, signature, data);

        // load and validate status request
        Device device = loadDevice(deviceId);

        // The signature is checked on the raw bytes, before anything is parsed.
        validateSignature(device, data, signature);

        StatusRequestJson<? extends AppDataJson<? extends PushInformationJson>> statusReqJson = null;

        // The parse target depends on the device OS. Any platform other than Android or iOS is
        // refused with a bad-body-parameter error.
        if (device.getOs().isAndroidPlatform()) {
            statusReqJson = parseData(data, device, SseStatusRequestAndroidJson.class);
        } else if (device.getOs().isIosPlatform()) {
            statusReqJson = parseData(data, device, SseStatusRequestIosJson.class);
        } else {
            // The error goes out as HTTP 200 with a JSON error body rather than an error status
            // code; the thrown exception carries this response.
            Response response = Response.ok(ClientApiError.buildBadBodyParameter(), "application/json").build();
            throw new ClientApiOperationException("platform not supported", response);
        }

        // A null parse result is answered with the same bad-body-parameter response as an
        // unsupported platform.
        if (statusReqJson == null) {
            Response response = Response.ok(ClientApiError.buildBadBodyParameter(), "application/json").build();
            throw new ClientApiOperationException("request could not be parsed", response);
        }

        // mark device as enrolled
        device.setProperty("sse_app.enrolled", BooleanParser.parseStringText(true),
                DevicePropertyType.server);

        // handle platform specific status data
        if (device.getOs().isAndroidPlatform()) {
            // This cast matches the class chosen by the same OS test above, so both if-chains must
            // keep the same conditions.
            SseStatusRequestAndroidJson statusReqJsonAnd = (SseStatusRequestAndroidJson) statusReqJson;
            handlePostStatusRequestForAndroidSse(device, statusReqJsonAnd);
        } else if (device.getOs().isIosPlatform()) {
            SseStatusRequestIosJson statusReqJsonIos = (SseStatusRequestIosJson) statusReqJson;
            handlePostStatusRequestForIosSse(device, statusReqJsonIos);
        }

        // Status post accepted
        SseStatusResponseJson responseJson = new SseStatusResponseJson();

        // Records the request's app version under the sse_app. prefix, after the platform-specific
        // handling has run.
        setAppVersion(device, statusReqJson, APP_INFORMATION_PREFIX);

        // last_sync holds the current epoch milliseconds as a decimal string and is stored as a
        // device-type property, while enrolled above is stored as a server-type property.
        device.setProperty("sse_app.last_sync",
                String.valueOf(new Date().getTime()), DevicePropertyType.device);

        // fill in application status response
        responseJson.setDeviceManaged(true);
        // The response echoes the app identifier sent by the client.
        responseJson.setAppIdentifier(statusReqJson.getAppIdentifier());
        responseJson.setAppResponse(new SseAppResponseJson());
        responseJson.getAppResponse().setFeatures(createFeatureList(device));
        // Only the device name and a version label built from the server version are filled in;
        // the other two fields are null.
        responseJson.getAppResponse()
                .setServerDeviceInformation(new ServerDeviceInformationJson(device.getName(), null, null,
                        "SMC " + serverInformation.getServerVersion()));
        responseJson.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);
        // Config profile sync commands go into the list first, followed by everything
        // createCommandList returns.
        List<CommandJson> commandList = new ArrayList<>();

        // check config profile
        commandList.addAll(syncConfigProfiles(device));

        // check commands
        commandList.addAll(createCommandList(device, APP_INFORMATION_PREFIX));

        responseJson.getAppResponse().setCommands(commandList);

        logger.info("successfully created status response for " + device);

        // Success is also HTTP 200 with a JSON body, the same status as the error paths above.
        return Response.ok(responseJson, "application/json").build();
    }

    /**
     * The MANDATORY attribute is applied only when this is called through the container's bean
     * reference. The direct call from handlePostStatusRequest simply runs inside that method's
     * REQUIRES_NEW transaction.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForIosSse(Device device, SseStatusRequestIosJson statusReqJsonIos)
            throws ClientApiOperationException {
        super.handlePostStatusRequestForIos(device, statusReqJsonIos, APP_INFORMATION_PREFIX);
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForAndroidSse(Device device, SseStatusRequestAndroidJson statusReqJsonAnd)
            throws ClientApiOperationException {
        // The Android path passes null for the third argument and false for the last. The iOS call
        // passes only the device, request and prefix.
        super.handlePostStatusRequestForAndroid(device, statusReqJsonAnd, null, APP_INFORMATION_PREFIX, false);

    }

    @Override
    public List<CommandJson> createCommandList(Device device, String appPrefix) throws ClientApiOperationException {
        // Starts from the inherited command list and appends to it, so base commands come before
        // the sse-specific ones.
        List<CommandJson> commandList = super.createCommandList(device, appPrefix);

        // check for pending decommission (DALVAVIO Container) command
        String decommissionPendingString = device.getPropertyValue("sse_app.dalvavioContainer_decommissionTriggered");
        if (BooleanParser.isValueTrue(decommissionPendingString)) {
            // Create decommission sse command
            CommandJson command = sseCommandPreProcessor.createCommand(device.getDeviceId(),
                    CommandConstants.COMMAND_DECOMMISSION, "Decommission");
            getLogger().info("created decommission sse command for " + device);
            commandList.add(command);
        }

        // Container commands from the base class are appended last.
        commandList.addAll(super.createDalvavioContainerCommandList(device));

        return commandList;
    }

    @Override
    public Response handlePostServerInformationRequest(Long deviceId, String signature, byte[] data)
            throws ClientApiOperationException {
        return null;
    }

    /**
     * Returns a new empty list, so the app is told of no features. The log line still records each
     * call.
     */
    @Override
    public List<String> createFeatureList(Device device) {
        List<String> features = new ArrayList<>();

        logger.info("created feature list for " + device);

        return features;
    }

    /**
     * Same key string that SseCommandResultsHandler returns.
     */
    @Override
    public String getAssignedObjectKey() {
        return "sse config profile";
    }

    /**
     * A managed object counts for this app only when ManagedObjectUtils finds an sse container
     * config in it.
     */
    @Override
    public boolean checkIfManagedObjectIsRelevantForApp(ManagedObject managedObject) {
        return ManagedObjectUtils.containsDalvavioContainerSseConfig(managedObject);
    }

    /**
     * Returns true only when both conditions hold: the assigned object is no longer relevant to
     * this app, and its active map still has an entry under the sse config profile key. A relevant
     * object always yields false, even if that entry exists.
     */
    @Override
    public boolean checkIfAssignmentShouldBeRemoved(AssignedObject assignedObject) {

        boolean status = false;

        if (!checkIfManagedObjectIsRelevantForApp(assignedObject.getAssigned())) {
            if (assignedObject.getActiveAssignedObjects().get(getAssignedObjectKey()) != null) {
                // no longer relevant managed object so it should be removed from the map
                status = true;
            }
        }

        return status;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Builds a new configuration and copies across only the general settings, the sse
     * configuration, root and client certificates, and the SCEP section. Every other section of
     * the loaded profile is left out of what the app receives.
     */
    @Override
    public byte[] customizePayloadForApp(ManagedObjectRevision toApply) throws Exception {

        byte[] loadedPayload = loadConfigProfile(toApply);

        // Only androidProfile takes the Android branch. Any other managed object type is parsed as
        // an iOS container.
        if (ManagedObjectType.androidProfile.equals(toApply.getManagedObjectType())) {
            AppConfigurationContainerAndroid customizedConfigJson = new AppConfigurationContainerAndroid();
            customizedConfigJson.setConfiguration(new AppConfigurationAndroid());

            // The stored payload is decoded as UTF-8 before parsing, and the rebuilt JSON is
            // encoded back to UTF-8 bytes on return.
            AppConfigurationContainerAndroid originalConfigJson = AppConfigurationContainer
                    .fromJson(new String(loadedPayload, "UTF-8"), AppConfigurationContainerAndroid.class);

            // Clear all settings not allowed for app but keep
            customizedConfigJson.getConfiguration()
                    .setAppConfigurationGeneral(originalConfigJson.getConfiguration()
                            .getAppConfigurationGeneral());
            customizedConfigJson.getConfiguration()
                    .setSseConfiguration(originalConfigJson.getConfiguration()
                            .getSseConfiguration());
            customizedConfigJson.getConfiguration()
                    .setRootCertificates(originalConfigJson.getConfiguration()
                            .getRootCertificates());
            customizedConfigJson.getConfiguration()
                    .setClientCertificates(originalConfigJson.getConfiguration()
                            .getClientCertificates());
            customizedConfigJson.getConfiguration()
                    .setScep(originalConfigJson.getConfiguration().getScep());

            return customizedConfigJson.toJson().getBytes("UTF-8");

        } else {
            AppConfigurationContainerIos customizedConfigJson = new AppConfigurationContainerIos();
            customizedConfigJson.setConfiguration(new AppConfigurationIos());

            // Same reduction as the Android branch, using the iOS container and configuration
            // types.
            AppConfigurationContainerIos originalConfigJson = AppConfigurationContainer
                    .fromJson(new String(loadedPayload, "UTF-8"), AppConfigurationContainerIos.class);

            // Clear all settings not allowed for app but keep
            customizedConfigJson.getConfiguration()
                    .setAppConfigurationGeneral(originalConfigJson.getConfiguration()
                            .getAppConfigurationGeneral());
            customizedConfigJson.getConfiguration()
                    .setSseConfiguration(originalConfigJson.getConfiguration()
                            .getSseConfiguration());
            customizedConfigJson.getConfiguration()
                    .setRootCertificates(originalConfigJson.getConfiguration()
                            .getRootCertificates());
            customizedConfigJson.getConfiguration()
                    .setClientCertificates(originalConfigJson.getConfiguration()
                            .getClientCertificates());
            customizedConfigJson.getConfiguration()
                    .setScep(originalConfigJson.getConfiguration().getScep());

            return customizedConfigJson.toJson().getBytes("UTF-8");
        }
    }
}
