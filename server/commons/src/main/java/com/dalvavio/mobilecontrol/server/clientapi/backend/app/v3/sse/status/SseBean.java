/*
 * Answers status posts from the SSE app on a managed device. The request is validated and parsed
 * by platform, enrollment and sync state are recorded as device properties under the "sse_app."
 * prefix, and a JSON status response is built with features, server device information and pending
 * commands. It builds on StatusBean: init fills that class's handler, preprocessor and
 * transition-map fields with SSE-specific ones. The overrides decide which managed objects the app
 * cares about and the key its assignments live under. They also trim config payloads down to the
 * keys the app reads.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.sse.status;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiConstants;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.sse.status.json.SseAppResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.sse.status.json.SseStatusRequestAndroidJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.sse.status.json.SseStatusRequestIosJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.sse.status.json.SseStatusResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.StatusBean;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.TransitionPreProcessMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.status.json.ServerDeviceInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.AppConfigurationContainer;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.android.AppConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.android.AppConfigurationContainerAndroid;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ios.AppConfigurationContainerIos;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ios.AppConfigurationIos;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Transactions are off by default for this bean, so each method that needs one opts in: the entry
 * point starts its own, and the two platform handlers demand one already exists.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SseBean extends StatusBean {

    private static final Logger LOGGER = Logger.getLogger(SseBean.class);
    /**
     * Prefix for every device property this bean reads or writes, so "sse_app." + "enrolled"
     * becomes the key "sse_app.enrolled".
     */
    private static final String APP_INFORMATION_PREFIX = "sse_app.";

    /**
     * Injected under its own field name and copied into the inherited handler field in init.
     */
    @Inject
    private TransitionStateHandler transitionStateHandlerSub;

    @Inject
    private SseCommandPreProcessor sseCommandPreProcessor;

    /**
     * Runs once after injection, before any business method, so the inherited fields are set by
     * the time a request arrives.
     */
    @PostConstruct
    private void init() {
        LOGGER.debug("init()");
        transitionStateHandler = transitionStateHandlerSub;
        commandPreProcessor = sseCommandPreProcessor;
        transitonsPreProcessors = new EnumMap<>(TransitionType.class);
        // getMethods lists public methods only, inherited ones included. Only those carrying
        // TransitionPreProcessMethod are mapped by their declared type. Two methods with the same
        // type leave whichever getMethods returns last, and that order is unspecified.
        for (Method m : SseCommandPreProcessor.class.getMethods()) {
            TransitionPreProcessMethod preProcess = m.getAnnotation(TransitionPreProcessMethod.class);
            if (preProcess != null) {
                transitonsPreProcessors.put(preProcess.type(), m);
            }
        }
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handlePostStatusRequest(Long deviceId, String signature, byte[] data)
            throws ClientApiOperationException {

        // The signature is checked against the loaded device before the body is parsed, so a badly
        // signed body is never parsed.
        validateInput(deviceId, signature, data);
        Device device = loadDevice(deviceId);

        validateSignature(device, data, signature);
        StatusRequestJson<?extends AppDataJson<?extends PushInformationJson>> statusReqJson = null;

        // The device's OS picks the JSON class to parse into. Any other platform is rejected with
        // a bad-body error response wrapped in the thrown exception.
        if (device.getOs().isAndroidPlatform()) {
            statusReqJson = parseData(data, device, SseStatusRequestAndroidJson.class);
        } else if (device.getOs().isIosPlatform()) {
            statusReqJson = parseData(data, device, SseStatusRequestIosJson.class);
        } else {
            Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build();
            String msg = "platform not supported";
            LOGGER.error(msg);
            throw new ClientApiOperationException(msg, response);
        }

        // A null parse result gets the same bad-body error response as an unsupported platform.
        if (statusReqJson == null) {
            Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build();
            String msg = "request could not be parsed";
            LOGGER.error(msg);
            throw new ClientApiOperationException(msg, response);
        }

        // The enrollment event fires only while the flag is not yet true. Setting it right after
        // means repeated status posts fire it once, on the first post.
        if (!BooleanParser.isValueTrue(device.getPropertyValue(APP_INFORMATION_PREFIX + "enrolled"))) {
            eventDataEvents.fire(EventGenerator.generateEnrollmentEventData(device, "sse", false));
        }
        device.setProperty(APP_INFORMATION_PREFIX + "enrolled", BooleanParser.parseStringText(
            true), DevicePropertyType.server);
        // Container activity is recomputed on every post, so it reflects the latest enrollment
        // state of any container on the device.
        device.setContainerActive(DeviceUtils.isAnyDeviceContainerEnrolled(device));
        
        // These casts cannot fail because the same platform test chose the parse class above.
        if (device.getOs().isAndroidPlatform()) {
            SseStatusRequestAndroidJson statusReqJsonAnd = (SseStatusRequestAndroidJson) statusReqJson;
            handlePostStatusRequestForAndroidSse(device, statusReqJsonAnd);
        } else if (device.getOs().isIosPlatform()) {
            SseStatusRequestIosJson statusReqJsonIos = (SseStatusRequestIosJson) statusReqJson;
            handlePostStatusRequestForIosSse(device, statusReqJsonIos);            
        }

        SseStatusResponseJson responseJson = new SseStatusResponseJson();

        setAppVersion(device, statusReqJson, APP_INFORMATION_PREFIX);
        // One timestamp feeds both the stored sync time and the last-seen date, so they always
        // agree. The property holds epoch milliseconds as text, e.g. "1700000000000".
        Date lastSeen = new Date();
        device.setProperty(APP_INFORMATION_PREFIX + "last_sync",
                String.valueOf(lastSeen.getTime()),
                DevicePropertyType.device);
        device.setLastSeenDate(lastSeen);

        // Every response that reaches this point reports the device as managed.
        responseJson.setDeviceManaged(true);
        responseJson.setAppIdentifier(statusReqJson.getAppIdentifier());
        responseJson.setAppResponse(new SseAppResponseJson());
        responseJson.getAppResponse().setFeatures(createFeatureList(device));
        // The name and the locked flag come from the device. The second and third arguments are
        // left null, and the fourth is "SMC " followed by the server version.
        responseJson.getAppResponse().setServerDeviceInformation(
                new ServerDeviceInformationJson(device.getName(), null, null, "SMC " + serverInformation.getServerVersion(),
                        DeviceUtils.isContainerLocked(device)));
        responseJson.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);
        // Config profile sync commands come first in the list, then the app commands from
        // createCommandList.
        List<CommandJson> commandList = new ArrayList<>();
        commandList.addAll(syncConfigProfiles(device));
        commandList.addAll(createCommandList(device, APP_INFORMATION_PREFIX));
        responseJson.getAppResponse().setCommands(commandList);

        // Runs after every property change above, so the management type is derived from the final
        // state of this request.
        DeviceUtils.refreshManagementType(device);
        LOGGER.info("successfully created status response for " + device);
        return Response.ok(responseJson, MediaType.APPLICATION_JSON).build();
    }
    
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForIosSse(Device device, SseStatusRequestIosJson statusReqJsonIos)
            throws ClientApiOperationException {
        // Delegates to the shared iOS handler with this app's property prefix.
        super.handlePostStatusRequestForIos(device, statusReqJsonIos, APP_INFORMATION_PREFIX);
    }
    
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePostStatusRequestForAndroidSse(Device device, SseStatusRequestAndroidJson statusReqJsonAnd)
            throws ClientApiOperationException {
        // Delegates to the shared Android handler with this app's prefix, passing null and false
        // for its third and fifth parameters.
        super.handlePostStatusRequestForAndroid(device, statusReqJsonAnd, null, APP_INFORMATION_PREFIX, false);
    }

    @Override
    public List<CommandJson> createCommandList(Device device, String appPrefix) throws ClientApiOperationException {
        // Builds on the inherited command list. A decommission command is appended when the
        // trigger property is true, and container commands go last.
        List<CommandJson> commandList = super.createCommandList(device, appPrefix);

        if (BooleanParser.isValueTrue(
                device.getPropertyValue(APP_INFORMATION_PREFIX + "dalvavioContainer_decommissionTriggered"))) {
            // The command is built for this device with the fixed id 1004 and the name
            // "Decommission". The trigger property is not cleared here, so every later post adds
            // the command again while it stays true.
            CommandJson command = sseCommandPreProcessor.createCommand(device.getDeviceId(), 1004L, "Decommission");
            getLogger().info("created decommission sse command for " + device);
            commandList.add(command);
        }
        commandList.addAll(super.createDalvavioContainerCommandList(device));
        return commandList;
    }

    @Override
    public Response handlePostServerInformationRequest(Long deviceId, String signature, byte[] data)
        throws ClientApiOperationException {
        return null;
    }

    @Override
    public List<String> createFeatureList(Device device) {
        // A fresh, empty list on every call, so the response's feature list is always empty.
        List<String> features = new ArrayList<String>();

        LOGGER.info("created feature list for " + device);
        return features;
    }

    @Override
    public String getAssignedObjectKey(OsPlatform platform) {
        // The same key for every platform, so Android and iOS assignments for this app share one
        // entry.
        return "sse config profile";
    }
    
    @Override
    public boolean checkIfManagedObjectIsRelevantForApp(ManagedObject managedObject) {
        // Relevance is decided only by whether the managed object holds a container config
        // relevant to SSE.
        return ManagedObjectUtils.containsDalvavioContainerConfigRelevantToSse(managedObject);
    }
    
    @Override
    public boolean checkIfAssignmentShouldBeRemoved(AssignedObject assignedObject) {
        // Defaults to false, so relevant objects, and objects with no active assignment under this
        // app's key, are kept.
        boolean status = false;
        
        // If a profile is not relevant anymore for the SSE App, the corresponding assignment should be removed,
        // but only if an active assignment exists under the app's assigned object key.
        if (!checkIfManagedObjectIsRelevantForApp(assignedObject.getAssigned())
                && assignedObject.getActiveAssignedObjects().get(getAssignedObjectKey(assignedObject.getDevice().getOs().getPlatform())) != null) {
            status = true;
        }
        
        return status;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
    
    @Override
    public byte[] customizePayloadForApp(ManagedObjectRevision toApply) throws CascadedNotRollbackedException {
        // The stored profile is parsed and rebuilt with only five top-level keys. Anything else in
        // the original configuration is left out of the payload sent to the app.
        byte[] loadedPayload = loadConfigProfile(toApply);
        // Only androidProfile takes the Android path. Every other managed object type is parsed as
        // an iOS container.
        if (ManagedObjectType.androidProfile.equals(toApply.getManagedObjectType())) {
            AppConfigurationContainerAndroid customizedConfigJson = new AppConfigurationContainerAndroid();
            customizedConfigJson.setConfiguration(new AppConfigurationAndroid());
            AppConfigurationContainerAndroid originalConfigJson = AppConfigurationContainer.fromJson(new String(loadedPayload, StandardCharsets.UTF_8), AppConfigurationContainerAndroid.class);
            // Set first level of keys that are included in a given SSE customized App config.
            customizedConfigJson.getConfiguration().setAppConfigurationGeneral(originalConfigJson.getConfiguration().getAppConfigurationGeneral());
            customizedConfigJson.getConfiguration().setSseConfiguration(originalConfigJson.getConfiguration().getSseConfiguration());
            customizedConfigJson.getConfiguration().setRootCertificates(originalConfigJson.getConfiguration().getRootCertificates());
            customizedConfigJson.getConfiguration().setClientCertificates(originalConfigJson.getConfiguration().getClientCertificates());
            customizedConfigJson.getConfiguration().setScep(originalConfigJson.getConfiguration().getScep());
            // Defaults are applied to the trimmed container after the copied keys are in place,
            // then serialized back to UTF-8 bytes.
            setGeneralDefaultValues(customizedConfigJson);
            return customizedConfigJson.toJson().getBytes(StandardCharsets.UTF_8);
        } else {
            AppConfigurationContainerIos customizedConfigJson = new AppConfigurationContainerIos();
            customizedConfigJson.setConfiguration(new AppConfigurationIos());
            // Mirrors the Android branch field for field, using the iOS container and
            // configuration classes.
            AppConfigurationContainerIos originalConfigJson = AppConfigurationContainer.fromJson(new String(loadedPayload, StandardCharsets.UTF_8), AppConfigurationContainerIos.class);
            // Set first level of keys that are included in a given SSE customized App config.
            customizedConfigJson.getConfiguration().setAppConfigurationGeneral(originalConfigJson.getConfiguration().getAppConfigurationGeneral());
            customizedConfigJson.getConfiguration().setSseConfiguration(originalConfigJson.getConfiguration().getSseConfiguration());
            customizedConfigJson.getConfiguration().setRootCertificates(originalConfigJson.getConfiguration().getRootCertificates());
            customizedConfigJson.getConfiguration().setClientCertificates(originalConfigJson.getConfiguration().getClientCertificates());
            customizedConfigJson.getConfiguration().setScep(originalConfigJson.getConfiguration().getScep());
            setGeneralDefaultValues(customizedConfigJson);
            return customizedConfigJson.toJson().getBytes(StandardCharsets.UTF_8);
        }
    }
}
