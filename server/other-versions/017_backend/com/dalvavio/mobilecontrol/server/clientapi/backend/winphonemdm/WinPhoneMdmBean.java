/*
 * Handles one SyncML device-management message from a Windows device per call. It parses the XML
 * body, loads the device, and restores that device's session state from a cache. It then
 * dispatches on the protocol state: start, init with authentication, resending credentials, or
 * management. Last, it serializes the SyncML reply. The command id generator, OS version and
 * current state are instance fields reset at the start of handleMdmRequest, and every helper reads
 * them, so the helpers only work after that reset. The state is cached while the reply is not
 * final and removed once it is final or the request fails.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.ProtocolState;

import com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.authenticator.AuthenticationException;
import com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.authenticator.Authenticator;
import com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.authenticator.ClientNonceNotFoundException;
import com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.management.ManagementPhaseHandler;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.ManagementPhaseState;
import com.dalvavio.mobilecontrol.server.commons.cache.Cache;
import com.dalvavio.mobilecontrol.server.commons.cache.CacheContainer;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.commons.exception.RequestParseException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.tools.SecureRandomStringUtils;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.IdGenerator;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.ProtocolTools;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.AbstractCommand;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.Alert;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.Chal;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.Cred;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.Data;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.Meta;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.Status;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.SyncBody;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.SyncHdr;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.elements.SyncML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.ws.rs.core.Response;

import org.apache.commons.net.util.Base64;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Stateless bean with no transaction by default; only handleMdmRequest opens a new one. Its
 * instance fields carry per-request data between methods, so each call depends on handleMdmRequest
 * resetting them first.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class WinPhoneMdmBean {

    private static final Logger LOGGER = Logger.getLogger(WinPhoneMdmBean.class);
    private static final String CONTENT_TYPE_XML = "application/vnd.syncml.dm+xml";
    private static final String CONTENT_TYPE_WBXML = "application/vnd.syncml.dm+wbxml";
    /**
     * Authentication type placed in every nonce challenge and passed when building the server's
     * own credential.
     */
    private static final String serverAuthType = "syncml:auth-md5";

    @PersistenceContext
    private EntityManager em;

    @Inject
    private ManagementPhaseHandler managementHandler;

    @Inject
    private ComplianceCheckerBean complianceCheckerBean;

    @Inject
    private WindowsStateHandler windowsStateHandler;

    @Inject
    private CacheContainer windowsMdmCacheContainer;

    @Inject
    @OnPremEvent
    @CentralEvent
    protected Event<EventData> eventDataEvents;

    /**
     * Keyed by device id, this cache carries a device's protocol and auth state from one message
     * of a SyncML session to the next.
     */
    private Cache<Long, WindowsMdmState> windowsMdmStateCache;

    /**
     * State for the request being handled, taken from the cache or created new in
     * handleMdmRequest.
     */
    protected WindowsMdmState windowsMdmState;

    // command ids
    protected IdGenerator cmdIdGen;

    /**
     * OS version reported in the request's results, or null when the device sent none; handed on
     * to the management handler.
     */
    protected String osVersion;

    @PostConstruct
    public void init() {
        // The named cache must be fetched before any request runs, because handleMdmRequest reads
        // it without a null check.
        windowsMdmStateCache = windowsMdmCacheContainer.getCache("windowsMdmStateCache", WindowsMdmState.class);
    }

    /**
     * Handles a SyncML request of a windows device in a new transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleMdmRequest(Long deviceId, byte[] data, String contentType, int attempts) throws ClientApiOperationException {

        // Any state or data stored in the mdm state must be re-initialized here.
        cmdIdGen = new IdGenerator(100L);
        // Cleared so a value from an earlier request on this bean instance is never passed to the
        // management handler.
        osVersion = null;

        /*
        Clean up mdm state object, it is re-initialized from the cache or with a new object below.
         */
        windowsMdmState = null;

        SyncML requestML = null;
        try {
            // A body that cannot be parsed yields 400 before the device is loaded or the cache is
            // touched.
            requestML = parseSyncMLRequest(data, contentType);
        } catch (RequestParseException e) {
            LOGGER.error("could not parse windows phone mdm request", e);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // load device
        Device device = loadDevice(deviceId);

        LOGGER.debug("initialize windows mdm state cache for deviceId \"" + deviceId + "\"");
        WindowsMdmState state = windowsMdmStateCache.get(deviceId);
        if (state != null) {
            windowsMdmState = state;
        } else {
            windowsMdmState = new WindowsMdmState();
        }

        LOGGER.info("parsed SyncML request for " + device);
        LOGGER.debug("process windows phone mdm request for " + device);

        SyncHdr reqHdr = requestML.getSyncHdr();
        long msgId = Long.parseLong(requestML.getSyncHdr().getMsgID());

        // Seeded with the request's message id; its next value becomes the reply's MsgID.
        IdGenerator msgIdGen = new IdGenerator(msgId);

        SyncML responseML = new SyncML();

        // Reply header keeps the request's session id and swaps its addresses: the request source
        // becomes the reply target and the request target becomes the reply source.
        SyncHdr respHdr = new SyncHdr("1.2", "DM/1.2",
                requestML.getSyncHdr().getSessionId(),
                msgIdGen.next().toString(),
                ProtocolTools.targetFromSource(requestML.getSyncHdr().getSource()),
                ProtocolTools.sourceFromTarget(requestML.getSyncHdr().getTarget()));

        SyncBody respBody = new SyncBody();

        responseML.setSyncHdr(respHdr);
        responseML.setSyncBody(respBody);

        // Final is the default; later steps set it to false when the session must continue, and
        // the flag decides at the end whether the state is cached or dropped.
        responseML.getSyncBody().setFinal(true);

        try {
            osVersion = WindowsMdmUtilities.getOsVersionFromResultList(requestML.getSyncBody().getResultList());
            LOGGER.info("fetched OS version " + osVersion + " of " + device);
            // A cached MANAGEMENT state with no OS version in this request means the previous
            // exchange did not finish, so the session restarts from a fresh state object.
            if (osVersion == null && ProtocolState.STATE_MANAGEMENT.equals(windowsMdmState.getProtocolState())) {
                LOGGER.debug("resetting windows mdm state cache for deviceId \""+deviceId+"\" , because os version is missing, and we are in management state. " +
                        "Last sync was probably not successful.");
                windowsMdmState = new WindowsMdmState();
            }

            // When the state handler returns true, the reply is marked non-final and the
            // management phase starts with the same id generator and state.
            if (windowsStateHandler.handleSyncRequest(requestML, windowsMdmState, device)) {
                respBody.setFinal(false);
                managementHandler.handlePhaseStart(device, cmdIdGen, windowsMdmState);
            }

            // Created once so the same instance can be removed from the command list if the reply
            // ends up final.
            AbstractCommand osVersionCommand = WindowsMdmUtilities.getOsVersionCommnd();
            // On desktop or IoT devices, a user-unenrolled alert during the wipe/unenroll phase
            // forces the START state. The unenroll is then handled by the start and init path,
            // where checkCred fires the event and resets device data.
            if((device.getOs().isWinDesktopPlatform() || device.getOs().isWinIotPlatform())
                    && ProtocolTools.isUserUnenrolledRequest(requestML)
                    && ManagementPhaseState.STATE_DEVICE_WIPE_OR_UNENROLL.equals(windowsMdmState.getMdmState())) {
                windowsMdmState.setProtocolState(ProtocolState.STATE_START);
            }

            switch (windowsMdmState.getProtocolState()) {
                case STATE_START:
                    // The return value says whether START already finished the reply; if not,
                    // authentication runs in the same message.
                    boolean isFinal = windowsStateHandler.protocolStateStart(device, requestML, respBody, windowsMdmState, cmdIdGen);
                    if(!isFinal) {
                        LOGGER.info("protocol state START for " + device + ", processing INIT");
                        processInitMessage(requestML, responseML, device);
                    }
                    break;
                case STATE_INIT:
                    LOGGER.info("protocol state INIT for " + device);
                    processInitMessage(requestML, responseML, device);
                    break;
                case STATE_RESENDING_CREDENTIALS:
                    windowsStateHandler.protocolStateresendingCredentials(device, responseML, reqHdr, cmdIdGen, windowsMdmState);
                    break;
                case STATE_MANAGEMENT:
                    LOGGER.info("protocol state MANAGEMENT for " + device);
                    responseML.getSyncBody().addCommand(osVersionCommand);

                    processManagementMessage(requestML, responseML, device);
                    break;

                default:
                    // An unknown state is only logged; an otherwise empty reply is still
                    // serialized and sent.
                    LOGGER.error("unknown state: " + windowsMdmState.getProtocolState());
                    break;
            }

            // A final reply ends the session: the state is dropped and the OS version query is
            // removed so no request is sent that nobody will answer.
            if (responseML.getSyncBody().isFinal()) {
                /*
               Remove windowsStateCache, because we reached the end of this session
                 */
                LOGGER.debug("removing windows mdm state cache for deviceId \""+deviceId+"\" , because session is finished from our site");
                windowsMdmStateCache.remove(deviceId);

                responseML.getSyncBody().getCommandList().remove(osVersionCommand);
            } else {
                LOGGER.debug("setting windows mdm state cache for deviceId \""+deviceId+"\", "+windowsMdmState);
                // Stored so the next message of this session resumes in the same protocol and auth
                // state.
                windowsMdmStateCache.put(deviceId, windowsMdmState);
            }

            return createSyncMLResponse(responseML, device);
        } catch (ClientApiOperationException caoe) {
            LOGGER.debug("removing windows mdm state cache for deviceId \""+deviceId+"\" , because ClientApiOperationException occured");
            // The failed session's state is discarded and the exception goes on to the caller
            // unchanged.
            windowsMdmStateCache.remove(deviceId);
            throw caoe;
        } catch (Exception e) {
            // The cached state survives only an optimistic lock failure within the retry limit.
            // For example, with attempts equal to MAX_OPTIMISTIC_LOCK_RETRIES the entry stays; one
            // above it is removed.
            if (!OptimisticLockExceptionUtilties.isOptimisticLockException(e)
                    || attempts > OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES) {
                OptimisticLockExceptionUtilties.logPotentialOptimisticLockException(LOGGER, e,
                        "removing windows mdm state cache for deviceId \""+deviceId+"\" , because Exception occured");
                windowsMdmStateCache.remove(deviceId);
            }
            throw e;
        }
    }


    /**
     * Answers the request header with a Status (CmdRef 0 refers to the header) and fills its data
     * according to the stored auth state.
     */
    protected void processInitMessage(SyncML request, SyncML response, Device device) throws ClientApiOperationException {
        LOGGER.debug("processInitMessage()");

        SyncHdr reqHdr = request.getSyncHdr();

        Status stat = new Status(cmdIdGen.next());

        stat.setCmd("SyncHdr");
        stat.setCmdRef("0");
        stat.setMsgRef(reqHdr.getMsgID());
        stat.addSourceRef(reqHdr.getTarget().getLocURI());
        stat.addTargetRef(reqHdr.getSource().getLocURI());

        response.getSyncBody().addCommand(stat);

        Cred cred;
        switch (windowsMdmState.getAuthState()) {
            // First contact: without credentials the device gets a nonce challenge; with
            // credentials they are verified at once.
            case 0: // Start
                cred = reqHdr.getCred();
                if (cred==null) {
                    handleAuthStateWithoutCred(stat, device);
                } else {
                    handleAuthStateCheckCred(stat, device, cred, request, response);
                }
                break;
            // A challenge was already sent; a second message without credentials gets 407 again,
            // and the session is aborted.
            case 407:    // Auth required, no credentials
                cred = reqHdr.getCred();
                if (cred==null) {
                    stat.setData(new Data(Integer.toString(407)));
                    response.getSyncBody().addCommand(ProtocolTools.createSessionAbort(cmdIdGen.next()));
                } else {
                    handleAuthStateCheckCred(stat, device, cred, request, response);
                }
                break;
            // The header status is sent without data, since the earlier 401 ended authentication
            // for this session.
            case 401:
                // unauthorized -> session finished
                break;
            // Already authenticated in this session, so the header is simply acknowledged with
            // 200.
            case 212:    // Auth OK 1st try
                stat.setData(new Data(Integer.toString(200)));
                break;
            default:
                String error = "invalid authentication state: " + windowsMdmState.getAuthState();
                LOGGER.warn(error + device);
                // The 500 response travels as ClientApiOperationException, so handleMdmRequest
                // also drops the cached state.
                throw new ClientApiOperationException(error, Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        }
    }

    /**
     * Verifies the client first, then attaches the server credential to the reply header. If no
     * server credential can be built, the status data is overwritten with 403 and the session is
     * aborted, even when the client login succeeded.
     */
    private void handleAuthStateCheckCred(Status stat, Device device, Cred cred, SyncML request, SyncML response) {
        checkCred(stat, device, cred, request, response);
        Cred serverCred = WindowsMdmUtilities.createServerCred(device, serverAuthType);
        if(serverCred != null){
            response.getSyncHdr().setCred(serverCred);
            LOGGER.info("authenticating against " + device);
        } else { //we no longer have the permission to synchronize
            stat.setData(new Data(Integer.toString(403)));
            response.getSyncBody().addCommand(ProtocolTools.createSessionAbort(cmdIdGen.next()));
            LOGGER.info(device + " no longer has the permission to synchronize with the server");
        }
    }

    private void checkCred(Status stat, Device device, Cred cred, SyncML request, SyncML response) {
        try {
            // The authenticator is chosen from the credential itself.
            Authenticator auth = Authenticator.getInstance(cred);
            if(auth.login(cred, device)){
                LOGGER.debug("client successfully logged in");
                // A successful login moves auth to 212 and the protocol to CREDENTIALS_SENT, so
                // later messages skip the credential check.
                switchAuthState(212);
                switchState(ProtocolState.STATE_CREDENTIALS_SENT);
                stat.setData(new Data(Integer.toString(212)));
                // A user-unenrolled alert from a device already decommissioned is only logged.
                // Otherwise an unenroll event is fired, all device data is reset to checkedOut,
                // and compliance is rechecked. Either way the reply is final, which ends the
                // session.
                if(ProtocolTools.isUserUnenrolledRequest(request)){
                    if(device.getManagedState() == ManagedState.decommissioned){
                        LOGGER.info("received unenrolled alert from device \""+device+"\" as result of the earlier decommission");
                    } else {
                        LOGGER.info("received user-unenrolled alert from device \""+device+"\", setting " +
                                "checked-out state");
                        //send unenroll event
                        eventDataEvents.fire(EventGenerator.generateUnenrollEventData(device, "mdm_agent"));
                        DeviceUtils.resetAllDeviceData(device, ManagedState.checkedOut);
                        complianceCheckerBean.checkDeviceCompliance(device);
                    }
                    response.getSyncBody().setFinal(true);
                } else {
                    // For a normal login the OS version is requested and the device is marked
                    // bootstrapped; a non-final reply keeps the state cached for the next message.
                    response.getSyncBody().addCommand(WindowsMdmUtilities.getOsVersionCommnd());
                    device.setProperty("OmaDmBootstrapped", "1", DevicePropertyType.server);
                    response.getSyncBody().setFinal(false);
                }
            } else {
                LOGGER.debug("client not logged in, credentials are wrong");
                // Wrong credentials set 401 without a session abort, unlike the
                // AuthenticationException path.
                switchAuthState(401);
                stat.setData(new Data(Integer.toString(401)));
            }
        } catch (ClientNonceNotFoundException nfe) {
            // The device's nonce was not found, so a fresh challenge with 407 is issued. The auth
            // state is left unchanged, and the device can answer with new credentials.
            LOGGER.warn(nfe.getMessage());
            Meta m = new Meta();
            m.setType(serverAuthType);
            m.setFormat("b64");
            // Sixteen random alphanumeric characters, Base64-encoded to match the declared "b64"
            // format. The nonce is stored as a server-side device property for the next credential
            // check.
            String nonce = Base64.encodeBase64String(SecureRandomStringUtils.randomAlphanumeric(16).getBytes(StandardCharsets.UTF_8));
            m.setNextNonce(nonce);

            device.setProperty("OmaDmClientNonce", nonce, DevicePropertyType.server);

            Chal chal = new Chal(m);

            stat.setChal(chal);
            stat.setData(new Data(Integer.toString(407)));
        } catch (AuthenticationException e) {
            LOGGER.warn("could not check client credentials " + device, e);
            // A failing check gives 401 and aborts the session, so the cached state is not reused
            // for more tries.
            switchAuthState(401);
            stat.setData(new Data(Integer.toString(401)));
            response.getSyncBody().addCommand(ProtocolTools.createSessionAbort(cmdIdGen.next()));
        }
    }

    /**
     * Moves auth to 407 and challenges the device with a newly stored nonce, the same way
     * checkCred answers a missing client nonce.
     */
    private void handleAuthStateWithoutCred(Status stat, Device device) {
        switchAuthState(407);
        Meta m = new Meta();
        m.setType(serverAuthType);
        m.setFormat("b64");

        String nonce = Base64.encodeBase64String(SecureRandomStringUtils.randomAlphanumeric(16).getBytes(StandardCharsets.UTF_8));
        m.setNextNonce(nonce);

        device.setProperty("OmaDmClientNonce", nonce, DevicePropertyType.server);

        Chal chal = new Chal(m);

        stat.setChal(chal);
        stat.setData(new Data(Integer.toString(407)));
    }


    /**
     * Acknowledges the header with 200 and gives each alert a 200 status. Alert code 1223 instead
     * ends the management phase. The management handler still processes the message afterwards in
     * every case.
     */
    protected void processManagementMessage(SyncML request, SyncML response, Device device) throws ClientApiOperationException {
        SyncHdr reqHdr = request.getSyncHdr();

        Status stat = new Status(cmdIdGen.next());
        stat.setCmd("SyncHdr");
        stat.setCmdRef("0");
        stat.setMsgRef(reqHdr.getMsgID());
        stat.addSourceRef(reqHdr.getTarget().getLocURI());
        stat.addTargetRef(reqHdr.getSource().getLocURI());
        stat.setData(new Data(Integer.toString(200)));

        response.getSyncBody().addCommand(stat);
        List<Alert> alertList = request.getSyncBody().getAlertList();
        for (Alert alert : alertList) {
            if (alert.getData().getContent().equals(Integer.toString(1223))) {
                LOGGER.info("session abort received, ending session..." + device);
                managementHandler.handlePhaseEnd(device, false);
            } else {
                Status alertStatus = ProtocolTools.createStatusForAlert(alert, cmdIdGen.next(), reqHdr.getMsgID(), 200);
                response.getSyncBody().addCommand(alertStatus);
            }
        }
        LOGGER.debug("calling handlePhaseMessage with osVersion " +osVersion);
        managementHandler.handlePhaseMessage(request, response, device, osVersion, windowsMdmState, cmdIdGen);
    }

    /**
     * Load the device referred to by id
     *
     * @param deviceId the id of the device
     * @return the device
     * @throws ClientApiOperationException if the device could not be loaded or does not exist
     */
    private Device loadDevice(Long deviceId) throws ClientApiOperationException {
        LOGGER.debug("loadDevice()");
        Device device = null;
        try {
            // A persistence failure is reported as 500, while an unknown id is reported as 401
            // below.
            device = em.find(Device.class, deviceId);
        } catch (PersistenceException e) {
            LOGGER.error("could not find device with id " + deviceId, e);
            throw new ClientApiOperationException("could not find device with id " + deviceId, Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        }
        if (device == null) {
            LOGGER.error("could not find device with id " + deviceId);
            throw new ClientApiOperationException("could not find device with id " + deviceId, Response.status(Response.Status.UNAUTHORIZED).build());
        }
        return device;
    }

    /**
     * Auth states used in this class are 0 (start), 407 (challenge sent), 401 (rejected) and 212
     * (authenticated).
     */
    protected void switchAuthState(int newState) {
        LOGGER.debug("moving from auth state " + windowsMdmState.getAuthState() + " to " + newState);
        windowsMdmState.setAuthState(newState);
    }

    protected void switchState(ProtocolState newState) {
        LOGGER.debug("moving from protocol state " + windowsMdmState.getProtocolState() + " to " + newState);
        windowsMdmState.setProtocolState(newState);
    }


    protected SyncML parseSyncMLRequest(byte[] data, String mimeType) throws RequestParseException {
        // WBXML is refused outright; any other content type, including null, is parsed as XML.
        if (CONTENT_TYPE_WBXML.equalsIgnoreCase(mimeType)) {
            LOGGER.error("WBXML is no longer supported. Please re-enroll the device.");
            throw new RequestParseException("WBXML is no longer supported. Please re-enroll the device.");
        }
        byte[] msg = data;
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(msg);
            Serializer serializer = new Persister();
            // Any failure of the Simple XML reader is wrapped, which handleMdmRequest turns into a
            // 400 reply.
            SyncML result = serializer.read(SyncML.class, in);
            return result;
        } catch (Exception e) {
            throw new RequestParseException("could not parse windows phone request message", e);
        }
    }

    /**
     * Create an XML Http response
     *
     * @param syncMLGraph The object graph representing the SyncML response
     * @param device the device the response is created for
     * @return the response, or a server error response if serialization fails
     */
    protected Response createSyncMLResponse(SyncML syncMLGraph, Device device) {
        // Always returns a response: serialization failures give 500 rather than an exception, so
        // the cache update already made in handleMdmRequest stands.
        Response response = null;
        try {
            Serializer serializer = new Persister();
            ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
            Writer writer = new OutputStreamWriter(plainOut, StandardCharsets.UTF_8);
            String contentType = CONTENT_TYPE_XML;
            serializer.write(syncMLGraph, writer);
            // Closing the writer flushes its buffered UTF-8 output; without it the byte array
            // could be incomplete.
            writer.close();
            response = Response.ok(plainOut.toByteArray()).type(contentType).build();
            LOGGER.info("successfully created SyncML response for " + device);
            return response;
        } catch (Exception e) {
            LOGGER.error("could not create windows phone mdm response message for " + device, e);
            return Response.serverError().build();
        }
    }

}
