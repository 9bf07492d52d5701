package com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.status;

import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ClientApiConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandConstants;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.status.json.SswAppResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.status.json.SswSgnKeyringRequestJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.status.json.SswSgnKeyringResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.status.json.SswStatusRequestAndroidJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.status.json.SswStatusRequestIosJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ssw.status.json.SswStatusResponseJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.StatusBean;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.TransitionPreProcessMethod;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.AppDataJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.PushInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.ServerDeviceInformationJson;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.StatusRequestJson;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.customer.sgnconfig.SgnServerConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.sgnintegration.SafeGuardApiClient;
import com.dalvavio.mobilecontrol.server.sgnintegration.api.ExecCommandResponse;
import com.dalvavio.mobilecontrol.server.sophoscontainer.AppConfigurationContainer;
import com.dalvavio.mobilecontrol.server.sophoscontainer.android.AppConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.sophoscontainer.android.AppConfigurationContainerAndroid;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ios.AppConfigurationContainerIos;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ios.AppConfigurationIos;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.transition.TransitionStateHandler;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * Implementation of the SafeWebBean
 */
@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SswBean extends StatusBean implements Serializable {

  private static final long serialVersionUID = 1929705024511414600L;

  /**
   * Prefix for this app's device properties, e.g. "ssw_app.enrolled" and "ssw_app.last_sync". It
   * is also passed to the superclass so its keys use the same namespace.
   */
  private final static String APP_INFORMATION_PREFIX = "ssw_app.";

  @Inject
  private Logger logger;

  @Inject
  private TransitionStateHandler transitionStateHandlerSub;

  @Inject
  private SswCommandPreProcessor sswCommandPreProcessor;

  @Inject
  private SafeGuardApiClient safeGuardApiClient;

  /**
   * Runs after injection and before any request method, so the superclass fields it sets are never
   * null when handlers run. Both assignments must stay here because StatusBean uses those fields
   * instead of its own.
   */
  @PostConstruct
  private void init() {
    logger.debug("init()");
    /* initialize beans of superclass (StatusBean) with local implementation */
    this.transitionStateHandler = transitionStateHandlerSub;
    this.commandPreProcessor = sswCommandPreProcessor;


    /* read and map all methods for pre processing of commands, execute by status string */
    transitonsPreProcessors = new HashMap<>();
    // getMethods returns only public methods, inherited ones included, so CommandPreProcessor
    // methods carrying the annotation are registered too. If two methods share a type(), the later
    // put wins, and getMethods order is not defined.
    for (Method m : SswCommandPreProcessor.class.getMethods()) {
      TransitionPreProcessMethod preProcess = m.getAnnotation(TransitionPreProcessMethod.class);
      if (preProcess != null) {
        transitonsPreProcessors.put(preProcess.type(), m);
      }
    }
  }

  @Override
  public Logger getLogger() {
    return logger;
  }


  /**
   * REQUIRES_NEW gives each status request its own transaction. The MANDATORY helpers below rely
   * on one being active.
   */
  @Override
  @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
  public Response handlePostStatusRequest(Long deviceId, String signature, byte[] data)
      throws ClientApiOperationException {
    validateInput(deviceId, signature, data);
    /* load device object */
    Device device = loadDevice(deviceId);
    /* validate request signature */
    validateSignature(device, data, signature);

    StatusRequestJson<? extends AppDataJson<? extends PushInformationJson>> statusReqJson = null;

    /* parse client request according to os type */
    if (device.getOs().isAndroidPlatform()) {
      statusReqJson = parseData(data, device, SswStatusRequestAndroidJson.class);

    } else if (device.getOs().isIosPlatform()) {
      statusReqJson = parseData(data, device, SswStatusRequestIosJson.class);
    } else {
      // Errors go out as HTTP 200 with an error JSON body carried inside the exception. Clients
      // have to read the body, not the status code.
      Response response =
          Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build();
      throw new ClientApiOperationException("platform not supported", response);
    }
    // Reached when parseData returns null for a supported platform.
    if (statusReqJson == null) {
      Response response =
          Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build();
      throw new ClientApiOperationException("request could not be parsed", response);
    }
    /* mark app as enrolled */
    device.setProperty(APP_INFORMATION_PREFIX + "enrolled",
        BooleanParser.parseStringText(true), DevicePropertyType.server);

    // The casts hold because the request class was chosen by this same platform check above. Any
    // other platform already threw.
    if (device.getOs().isAndroidPlatform()) {
      SswStatusRequestAndroidJson statusReqJsonAnd =
          (SswStatusRequestAndroidJson) statusReqJson;
      handleStatusRequestForAndroidSsw(device, statusReqJsonAnd);
    } else if (device.getOs().isIosPlatform()) {
      SswStatusRequestIosJson statusReqJsonIos = (SswStatusRequestIosJson) statusReqJson;
      handlePostStatusRequestForIosSsw(device, statusReqJsonIos);
    }
    /* construct status response */
    SswStatusResponseJson responseJson = new SswStatusResponseJson();
    /* update app version property */
    setAppVersion(device, statusReqJson, APP_INFORMATION_PREFIX);


    /* update "last sync" within app information */
    device.setProperty(APP_INFORMATION_PREFIX + "last_sync",
        String.valueOf(new Date().getTime()), DevicePropertyType.device);

    responseJson.setDeviceManaged(true);
    /* pass app identifier which is used by client to figure out which response belongs to which
      app */
    responseJson.setAppIdentifier(statusReqJson.getAppIdentifier());
    responseJson.setAppResponse(new SswAppResponseJson());
    responseJson.getAppResponse().setFeatures(createFeatureList(device));
    // Only the device name and the "SMC <version>" string are filled; the two middle fields stay
    // null.
    responseJson.getAppResponse().setServerDeviceInformation(new ServerDeviceInformationJson(device
        .getName(), null, null, "SMC " + serverInformation.getServerVersion()));
    responseJson.setSupportedApiVersions(ClientApiConstants.SUPPORTED_API_VERSIONS);

    /* get list of rootcert config, client cert config, scep config and ssw config and set them
     additionally ssb config */
    List<CommandJson> commandList = new ArrayList<CommandJson>();
    // Config profile commands come first in the list, then pending commands.
    commandList.addAll(syncConfigProfiles(device));

    /* add pending commands to the response */
    commandList.addAll(createCommandList(device, APP_INFORMATION_PREFIX));

    /* set commands of the response */
    responseJson.getAppResponse().setCommands(commandList);

    logger.info("successfully created status response for " + device);
    return Response.ok(responseJson, MediaType.APPLICATION_JSON).build();
  }

  /**
   * MANDATORY applies only to calls through the bean's proxy. The direct call from
   * handlePostStatusRequest is not checked by the container.
   */
  @TransactionAttribute(value = TransactionAttributeType.MANDATORY)
  public void handlePostStatusRequestForIosSsw(final Device device, final
      SswStatusRequestIosJson statusReqJsonIos) throws ClientApiOperationException {
    super.handlePostStatusRequestForIos(device, statusReqJsonIos, APP_INFORMATION_PREFIX);
  }

  @TransactionAttribute(value = TransactionAttributeType.MANDATORY)
  public void handleStatusRequestForAndroidSsw(final Device device, final
      SswStatusRequestAndroidJson statusReqJsonAnd) throws ClientApiOperationException {
    super.handlePostStatusRequestForAndroid(device, statusReqJsonAnd, null, APP_INFORMATION_PREFIX,
            false);
  }

  @Override
  public List<CommandJson> createCommandList(Device device, String appPrefix)
      throws ClientApiOperationException {
    // The decommission command is added on every status request while the property stays true,
    // since nothing here resets it.
    List<CommandJson> commandList = super.createCommandList(device, appPrefix);
    /* add decommission command if it has been triggered for the dalvavio container */
    if (BooleanParser.isValueTrue(device.getPropertyValue(APP_INFORMATION_PREFIX
        + "dalvavioContainer_decommissionTriggered"))) {
      CommandJson command = sswCommandPreProcessor.createCommand(device.getDeviceId(), CommandConstants.COMMAND_DECOMMISSION,
          "Decommission");
      getLogger().info("created decommission ssw command for " + device);
      commandList.add(command);
    }
    commandList.addAll(super.createDalvavioContainerCommandList(device));
    return commandList;
  }

  @Override
  @TransactionAttribute(value = TransactionAttributeType.MANDATORY)
  public Response handlePostServerInformationRequest(Long deviceId, String signature, byte[] data)
      throws ClientApiOperationException {
    return null;
  }

  /**
   * Return the list of feature which are supported by the client for the ssw app
   * 
   * @param device the device the features are created for
   * @return list of feature names
   */
  @Override
  public List<String> createFeatureList(Device device) {
    List<String> features = new ArrayList<String>();

    /* the server sends the request_sgn_keyring feature command to the client if the customer is
     * configured with a sgn server and configured for external user management. In this case the
     * device needs to be connected to an user. */
    Customer customer = device.getDeviceGroup().getCustomer();
    SgnServerConfiguration sgnServerConfig = CustomerUtils.readSgnServerConfiguration(customer);
    // "external".equals(...) treats a null mode as not external.
    boolean isExternaluserManagementMode = "external".equals(
        CustomerUtils.getUserManagementMode(customer));
    
    // These are the same three conditions handleGetSGNKeyringRequest checks. A client that sees
    // the feature passes them, unless the configuration changes in between.
    if (isExternaluserManagementMode && device.getUser() != null && sgnServerConfig != null) {
        features.add("request_sgn_keyring");
    }
    logger.debug("created feature list for " + device);
    return features;
  }

  @Override
  public String getAssignedObjectKey() {
    // Key under which active assignments of this app are looked up. Changing it stops existing
    // assignments from matching.
    return "ssw config profile";
  }

  @Override
  public boolean checkIfManagedObjectIsRelevantForApp(final ManagedObject managedObject) {
    return ManagedObjectUtils.containsDalvavioContainerSswConfig(managedObject);
  }

  /**
   * Removal happens only for an object that is no longer relevant for this app but was assigned
   * under this app's key. Objects never assigned here are left alone.
   */
  @Override
  public boolean checkIfAssignmentShouldBeRemoved(AssignedObject assignedObject) {
    boolean status = false;

    /* Do not remove assignment if it had not been assigned before. The assigned object may be a
       profile with ExchangeConfiguration or anything else. */

    if (!checkIfManagedObjectIsRelevantForApp(assignedObject.getAssigned()) && assignedObject
                .getActiveAssignedObjects().get(getAssignedObjectKey()) != null) {
      status = true;
    }

    return status;
  }

  /**
   * The output holds only six sections copied from the stored profile: general, ssw, ssb, root
   * certificates, client certificates and scep. Anything else in the stored JSON is dropped.
   */
  @Override
  public byte[] customizePayloadForApp(final ManagedObjectRevision toApply) throws Exception {
    byte[] loadedPayload = loadConfigProfile(toApply);
    // Every type other than androidProfile takes the iOS branch.
    if (ManagedObjectType.androidProfile.equals(toApply.getManagedObjectType())) {
      AppConfigurationContainerAndroid customizedConfigJson =
          new AppConfigurationContainerAndroid();
      customizedConfigJson.setConfiguration(new AppConfigurationAndroid());
      AppConfigurationContainerAndroid originalConfigJson = AppConfigurationContainer.fromJson(
          new String(loadedPayload, "UTF-8"), AppConfigurationContainerAndroid.class);

      customizedConfigJson.getConfiguration()
          .setAppConfigurationGeneral(originalConfigJson
              .getConfiguration()
              .getAppConfigurationGeneral());

      customizedConfigJson.getConfiguration()
          .setSswConfiguration(originalConfigJson.getConfiguration()
              .getSswConfiguration());

      customizedConfigJson.getConfiguration()
          .setSsbConfiguration(originalConfigJson.getConfiguration()
              .getSsbConfiguration());

      customizedConfigJson.getConfiguration()
          .setRootCertificates(originalConfigJson.getConfiguration()
              .getRootCertificates());

      customizedConfigJson.getConfiguration()
          .setClientCertificates(originalConfigJson.
              getConfiguration().getClientCertificates());

      customizedConfigJson.getConfiguration()
          .setScep(originalConfigJson.getConfiguration().getScep());

      return customizedConfigJson.toJson().getBytes("UTF-8");
    } else {
      AppConfigurationContainerIos customizedConfigJson = new AppConfigurationContainerIos();
      customizedConfigJson.setConfiguration(new AppConfigurationIos());
      AppConfigurationContainerIos originalConfigJson = AppConfigurationContainer.fromJson(
          new String(loadedPayload, "UTF-8"), AppConfigurationContainerIos.class);
      customizedConfigJson.getConfiguration().setAppConfigurationGeneral(
          originalConfigJson.getConfiguration().getAppConfigurationGeneral
              ());
      customizedConfigJson.getConfiguration().setSswConfiguration(
          originalConfigJson.getConfiguration().getSswConfiguration());
      customizedConfigJson.getConfiguration().setSsbConfiguration(
          originalConfigJson.getConfiguration().getSsbConfiguration());
      customizedConfigJson.getConfiguration().setRootCertificates(
          originalConfigJson.getConfiguration().getRootCertificates());
      customizedConfigJson.getConfiguration().setClientCertificates(
          originalConfigJson.getConfiguration().getClientCertificates());
      customizedConfigJson.getConfiguration().setScep(
          originalConfigJson.getConfiguration().getScep());
      return customizedConfigJson.toJson().getBytes("UTF-8");
    }
  }

  /**
   * Executes a Sgn server request of type get_keyring and returns the
   * response to the client. If an error occurs an internal server error
   * response is returned.
   *
   * If the customer is not configured for external user management a
   * method not acceptable error is returned.
   *
   * If the device is not assigned to a user a
   * method not acceptable error is returned.
   *
   * If the customer is not configured with Sgn server configuration a
   * method not acceptable error is returned.
   *
   * @see SafeGuardApiClient
   * @param deviceId Id of the device
   * @param signature signature of the request, needs to correspond to the signature secret of the device
   * @param data payload, a {@link SswSgnKeyringRequestJson}
   * @return response containing the keyring received from the sgn server
   * @throws ClientApiOperationException if the keyring could not be requested
   */
  @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
  public Response handleGetSGNKeyringRequest(Long deviceId, String signature, final byte[] data)
      throws ClientApiOperationException {

    // The body must parse as a keyring request, but the parsed value is not used.
    Device device = loadDeviceForSgnKeyringRequest(deviceId, signature, data);

    /* check if customer is configured for external user management (not sso) */
    Customer customer = device.getDeviceGroup().getCustomer();
    // Each failed precondition below gives method-not-acceptable (in an HTTP 200 response) rather
    // than a server error.
    if (!"external".equals(CustomerUtils.getUserManagementMode(customer))) {
      String message = "could not request sgn kerying for " + device
          + " because customer does not have external user management mode";
      logger.info(message);
      Response response = Response.ok(ClientApiError.buildMethodNotAcceptable(),
          MediaType.APPLICATION_JSON).build();
      throw new ClientApiOperationException(message, response);
    }

    /* check if customer has sgn server configuration */
    SgnServerConfiguration sgnServerConfig = CustomerUtils.readSgnServerConfiguration(customer);
    if (sgnServerConfig == null) {
      String message = "could not request sgn kerying for " + device
          + " because customer does not have sgn server configured";
      logger.info(message);
      Response response = Response.ok(ClientApiError.buildMethodNotAcceptable(),
          MediaType.APPLICATION_JSON).build();
      throw new ClientApiOperationException(message, response);
    }

    /* check if device is assigned to an external user */
    if (device.getUser() == null) {
      String message = "could not request sgn kerying for " + device
          + " because device is not assigned to an user";
      logger.info(message);
      Response response = Response.ok(ClientApiError.buildMethodNotAcceptable(),
          MediaType.APPLICATION_JSON).build();
      throw new ClientApiOperationException(message, response);
    }

    /* load the external user object */
    ExternalUser user = em.find(ExternalUser.class, device.getUser().getUserId());
    /* load client certificate of device */
    Certificate clientCert = loadClientCertificate(device);

    /* convert external user guid to the expected hex format with 0x prefix and upper case */
    String userGuid = null;
    try {
      // The GUID string becomes bytes, then hex with a "0x" prefix in upper case. For example, if
      // byteToHexStr yields "0aff", the value sent is "0x0AFF".
      byte[] binaryUserGuid = LdapLookupService.convertStringToGuid(user.getGuid());
      userGuid = "0x" + StringUtils.byteToHexStr(binaryUserGuid).toUpperCase();
    } catch (Exception e) {
      String msg = "could not convert guid to binary format";
      logger.error(msg, e);
      Response response = Response.ok(ClientApiError.buildInternalServerError(),
          MediaType.APPLICATION_JSON).build();
      throw new ClientApiOperationException(msg, response);
    }
    /* send sgn keyring request */
    try {
      ExecCommandResponse sgnResponse = safeGuardApiClient.requestKeyring(customer,
          sgnServerConfig, userGuid, clientCert);
      /* handle sgn response error code */
      if (sgnResponse.getErrorCode() != null && sgnResponse.getErrorCode() != 0) {
        // Both branches send the same internal server error; only the log text differs.
        if (sgnResponse.getErrorCode() == 805306373) {
          String msg = "could not request key ring for " + device
              + ", sgn server response error code is " + sgnResponse
                  .getErrorCode()
              + "(user not found)";
          logger.error(msg);
          Response response = Response.ok(ClientApiError.buildInternalServerError(),
              MediaType.APPLICATION_JSON).build();
          throw new ClientApiOperationException(msg, response);
        } else {
          String msg = "could not request key ring for " + device
              + ", sgn server response error code is " + sgnResponse
                  .getErrorCode();
          logger.error(msg);
          Response response = Response.ok(ClientApiError.buildInternalServerError(),
              MediaType.APPLICATION_JSON).build();
          throw new ClientApiOperationException(msg, response);
        }
      }
      /* handle missing exec command result */
      String execCommandResult = sgnResponse.getExecCommandResult();
      // A zero or null error code with an empty result is also treated as a failure.
      if (execCommandResult == null || execCommandResult.isEmpty()) {
        String msg = "could not request key ring for " + device
            + ", sgn server response error code is " + sgnResponse.getErrorCode()
            + "(user not found)";
        logger.error(msg);
        Response response = Response.ok(ClientApiError.buildInternalServerError(),
            MediaType.APPLICATION_JSON).build();
        throw new ClientApiOperationException(msg, response);
      }
      logger.debug("received key ring from sgn server for " + device);
      /* build rest response */
      SswSgnKeyringResponseJson responseJson = new SswSgnKeyringResponseJson();
      // The sgn_keyring_sync flag on the user is set only after a non-empty result has been
      // received.
      responseJson.setStatusCode(200);
      // The result is encoded as UTF-8 bytes and then Base64, so the client must decode in reverse
      // order.
      responseJson.setSgnResponseData(Base64.encodeBase64String(
          org.apache.commons.codec.binary.StringUtils.getBytesUtf8(execCommandResult)));
      /* set sgn_keyring_sync property of the external user */
      user.setProperty("sgn_keyring_sync", "true");
      return Response.ok(responseJson, MediaType.APPLICATION_JSON).build();

    } catch (Exception e) {
      // This also catches the ClientApiOperationExceptions thrown in the try block. They are
      // logged again and replaced by this generic message, still as an internal server error.
      String msg = "could not request keyring from sgn server for " + device;
      logger.error(msg, e);
      Response response =
          Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON)
              .build();
      throw new ClientApiOperationException(msg, response);
    }
  }

  /**
   * Loads and returns the device for a {@link SswSgnKeyringRequestJson}.
   *
   * Handles validation of input parameters.
   *
   * @param deviceId Id of the device
   * @param signature signature of the request
   * @param data payload
   * @return the loaded device
   * @throws ClientApiOperationException if validation or loading fails
   */
  Device loadDeviceForSgnKeyringRequest(Long deviceId, String signature, final byte[] data)
      throws ClientApiOperationException {

    // Validation happens before loading, and signature checking before parsing, so the body is
    // parsed only for a known device with a matching signature.
    validateInput(deviceId, signature, data);

    /* load device object */
    Device device = loadDevice(deviceId);

    /* validate request signature */
    validateSignature(device, data, signature);
    /* validate parseability of data */
    parseData(data, device, SswSgnKeyringRequestJson.class);
    return device;
  }
}
