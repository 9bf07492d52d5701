/*
 * Serves one OMA DM (SyncML) management session for a Windows phone or desktop device. Each
 * request body, in XML or WBXML, is parsed into a SyncML graph and the device is loaded. A reply
 * SyncML holding a header status, credentials and commands is then built and serialized, in WBXML
 * once any request of the session came as WBXML and in XML otherwise. Session state lives in the
 * bean's fields between requests: a protocol state (START, INIT, credentials sent or resent,
 * MANAGEMENT), an authentication state, the server auth type, the command ID counter and a pending
 * OS version query. handleMdmRequest first reads the client's header status and any pending
 * results, then dispatches on the protocol state to processInitMessage, processManagementMessage
 * or inline steps. Once the server is accepted, management is delegated to ManagementPhaseHandler,
 * which receives the OS version fetched earlier.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.RequestParseException;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.authenticator.AuthenticationException;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.authenticator.Authenticator;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.authenticator.ClientNonceNotFoundException;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.ManagementPhaseHandler;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.IdGenerator;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.NonceGenerator;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.ProtocolTools;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Alert;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Chal;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Cred;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Data;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Get;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Item;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Meta;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Replace;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Results;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Status;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncBody;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncHdr;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncML;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Target;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;
import org.kxml.io.AbstractXmlWriter;
import org.kxml.io.XmlWriter;
import org.kxml.wap.SyncMLWriter;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Being stateful, one instance keeps authState, currentState, the ID generators, serverAuthType,
 * respondInWbXml and the OS version fields from one request of a session to the next. Methods run
 * without a transaction unless they declare otherwise, as handleMdmRequest and
 * findActiveTransition do.
 */
@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class })
public class WinPhoneMdmBean implements Serializable {

    private static final long serialVersionUID = 5892141942202793110L;

    // Request content types are matched against these case-insensitively in parseSyncMLRequest,
    // and createSyncMLResponse labels the reply with the matching one.
    private static final String CONTENT_TYPE_XML = "application/vnd.syncml.dm+xml";

    private static final String CONTENT_TYPE_WBXML = "application/vnd.syncml.dm+wbxml";

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private ManagementPhaseHandler managementHandler;

    @Inject
    private ComplianceCheckerBean complianceCheckerBean;

    // Holds one of the AuthState constants; processInitMessage dispatches on it, and a 401 or 407
    // header status from the client outside the credentials states resets it to unauthenticated.
    protected int authState = AuthState.AUTH_STATE_UNAUTHENTICATED;

    // Read by the switch in handleMdmRequest after the client's header status has possibly changed
    // it; a session abort alert in START leaves it at START.
    protected ProtocolState currentState = ProtocolState.STATE_START;

    // Auth type used for the server's own credentials; starts as MD5 and is replaced by the type
    // of any challenge the client sends with its SyncHdr status.
    private String serverAuthType = "syncml:auth-md5";

    // Replaced on every request with a generator seeded from the request's MsgID, so the
    // response's MsgID is derived from the client's.
    private IdGenerator msgIdGen = new IdGenerator();

    // Only assigned here, so command IDs keep counting across all messages of the session instead
    // of restarting with each message.
    private IdGenerator cmdIdGen = new IdGenerator();

    private NonceGenerator nonceGen = new NonceGenerator();

    // Set when a request arrives as WBXML and not set back to false in this class, so from then on
    // every response of the session is WBXML.
    private boolean respondInWbXml = false;

    // OS version read from the device's ./DevDetail/SwV results; stays null until such results
    // arrive and is handed to the management handler with every management message.
    protected String osVersion;

    // CmdID of the outstanding Get for ./DevDetail/SwV; the next request's Results are matched
    // against it and it is then cleared, whether the version was found or not.
    protected String commandRefGetOsVersion;

    // Each call runs in a new transaction of its own. Returns 400 for an unparsable body and
    // otherwise the serialized reply from createSyncMLResponse; an unknown device, a missing
    // initiation alert or an invalid auth state throws ClientApiOperationException instead.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleMdmRequest(Long deviceId, byte[] data, String contentType) throws ClientApiOperationException {

        SyncML requestML = null;

        try {
            // Parsing comes before the device lookup, so a malformed body gets 400 without
            // touching the database.
            requestML = parseSyncMLRequest(data, contentType);
        }
        catch (RequestParseException e1) {
            logger.error("could not parse windows phone mdm request", e1);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        Device device = loadDevice(deviceId);

        logger.info("parsed SyncML request for " + device);

        logger.debug("process windows phone mdm request for " + device);

        SyncHdr reqHdr = requestML.getSyncHdr();

        // A non-numeric MsgID makes parseLong throw NumberFormatException, which is not caught
        // here.
        long msgId = Long.parseLong(requestML.getSyncHdr().getMsgID());

        this.msgIdGen = new IdGenerator(msgId);

        SyncML responseML = new SyncML();
        // The reply mirrors the request: same session ID, source and target swapped through
        // ProtocolTools, and protocol version fixed at DM 1.2.
        SyncHdr respHdr = new SyncHdr("1.2", "DM/1.2", requestML.getSyncHdr().getSessionId(),
                msgIdGen.next().toString(), ProtocolTools.targetFromSource(requestML.getSyncHdr().getSource()),
                ProtocolTools.sourceFromTarget(requestML.getSyncHdr().getTarget()));

        SyncBody respBody = new SyncBody();

        responseML.setSyncHdr(respHdr);
        responseML.setSyncBody(respBody);
        // Final by default; the paths that send further commands and expect another message from
        // the client clear it.
        responseML.getSyncBody().setFinal(true);

        List<Status> statusList = requestML.getSyncBody().getStatusList();

        // check the device's status (OK, needs to send credentials, ...)
        for (Status s : statusList) {
            if (s.getCmd().equals("SyncHdr")) {
                long code = Long.parseLong(s.getData().getContent());
                // Only the client's status for the server's previous SyncHdr is read, and it
                // changes the state before the switch below. 401 or 407 means the client rejected
                // the server credentials: in either credentials state the session moves to
                // RESENDING_CREDENTIALS, anywhere else both states go back to the start. 200 or
                // 212 in a credentials state means the server is accepted, so management begins in
                // this same message and the reply is kept non-final.
                if (code == 407 || code == 401) {
                    // update state
                    if (currentState == ProtocolState.STATE_RESENDING_CREDENTIALS) {
                        switchState(ProtocolState.STATE_RESENDING_CREDENTIALS);
                    }
                    else if (currentState == ProtocolState.STATE_CREDENTIALS_SENT) {
                        switchState(ProtocolState.STATE_RESENDING_CREDENTIALS);
                    }
                    else {
                        // something went wrong, start again from scratch...
                        switchAuthState(AuthState.AUTH_STATE_UNAUTHENTICATED);
                        switchState(ProtocolState.STATE_START);
                    }
                }
                else if ((code == 212 || code == 200)
                        && (currentState == ProtocolState.STATE_RESENDING_CREDENTIALS
                                || currentState == ProtocolState.STATE_CREDENTIALS_SENT)) {
                    switchState(ProtocolState.STATE_MANAGEMENT);
                    logger.debug("dmSessionId: " + requestML.getSyncHdr().getSessionId());
                    respBody.setFinal(false);
                    // start the management phase
                    managementHandler.handlePhaseStart(device, cmdIdGen);
                }

                // A challenge from the client carries the next nonce for the server's MD5
                // credentials; it is stored on the device as OmaDmServerNonce, where
                // createServerCred reads it, and its type replaces serverAuthType.
                Chal chal = s.getChal();
                if (chal != null) {
                    Meta chalMeta = chal.getMeta();
                    String serverNonce = chalMeta.getNextNonce();
                    device.setProperty("OmaDmServerNonce", serverNonce, DevicePropertyType.server);
                    serverAuthType = chalMeta.getType();
                }

                logger.info("processed sync header for " + device);
            }
        }

        // check to see if we have had an os version requested before,
        // if so process.
        if (commandRefGetOsVersion != null) {
            // Runs only when the previous reply sent a Get for the OS version. Example: if that
            // Get had CmdID 5, the Results with CmdRef 5 are searched for an item whose source is
            // ./DevDetail/SwV, and that item's data becomes osVersion.
            List<Results> resultList = requestML.getSyncBody().getResultList();
            for (Results r : resultList) {
                if (r.getCmdRef().equals(commandRefGetOsVersion)) {

                    // we found os version.
                    // save in this class to be used in management phase
                    List<Item> items = r.getItems();
                    for (Item i : items) {
                        if (i.getSource().getLocURI().equals("./DevDetail/SwV")) {
                            logger.info("fetched OS version of " + device);
                            osVersion = i.getData().getContent();
                        }
                    }
                    break; // there is only 1.
                }
            }
            // unset this so we don't keep over-riding osVers.
            commandRefGetOsVersion = null;
        }

        switch (currentState) {
        case STATE_START:

            // A user unenrollment from a desktop platform ends the session at once: an active
            // transition is closed, with state 100 and error code 0 for a decommission and -3 and
            // -55 for any other type, and the device data are reset to decommissioned.
            if (device.getOs().isWinDesktopPlatform() && ProtocolTools.isUserUnenrolledRequest(requestML)) {

                Transition activeTransition = findActiveTransition(device);
                if (activeTransition != null) {
                    if (TransitionType.decommission.equals(activeTransition.getTransitionType())) {
                        updateTransition(activeTransition.getTransitionId(), 100, 0);
                    }
                    else {
                        updateTransition(activeTransition.getTransitionId(), -3, -55);
                    }
                }
                DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);
                respBody.setFinal(true);
                break;
            }

            logger.info("protocol state START for " + device);

            boolean sessionAborted = false;
            // first retrieve alert from client
            Alert initAlert = ProtocolTools.getInitiationAlert(requestML.getSyncBody());

            // Without an initiation alert the message cannot start a session, so the request fails
            // with 400.
            if (initAlert == null) {
                throw new ClientApiOperationException("initiation alert not found in protocol message",
                        Response.status(Response.Status.BAD_REQUEST).build());
            }

            // check if synchronization request was triggered by the server, or
            // by the
            // client
            if (ProtocolTools.isClientTriggered(initAlert)) {
                logger.info("client triggered the synchronisation " + device);
            }
            else if (ProtocolTools.isServerTriggered(initAlert)) {
                logger.info("server triggered the synchronisation" + device);
            }
            else if (ProtocolTools.isSessionAbort(initAlert)) {
                // Only a session abort changes the flow: the reply still acknowledges the alert
                // and the Replace, but INIT is skipped and the reply is final.
                logger.warn("received session abort from client" + device);
                sessionAborted = true;
            }

            // send status alert related to initiation alert
            Status stat = new Status(cmdIdGen.next());
            // The initiation alert is acknowledged with 200, referencing the request's MsgID and
            // the alert's CmdID.
            stat.setCmd("Alert");
            stat.setMsgRef(requestML.getSyncHdr().getMsgID());
            stat.setCmdRef(initAlert.getCmdID().toString());
            stat.setData(new Data(Integer.toString(200)));
            respBody.addCommand(stat);
            stat = null;

            // get DevInfo.Replace from client
            Replace replace = ProtocolTools.getDevInfoReplace(requestML.getSyncBody());
            // The device info Replace is expected; without it a session abort command is added,
            // yet the flow still continues into INIT unless the client aborted.
            if (replace == null) {
                logger.warn("no replace for device information present");
                respBody.addCommand(ProtocolTools.createSessionAbort(cmdIdGen.next()));
            }
            else {
                // send status for DevInfo.Replace
                stat = new Status(cmdIdGen.next());
                stat.setCmd("Replace");
                stat.setCmdRef(replace.getCmdID().toString());
                stat.setMsgRef(requestML.getSyncHdr().getMsgID());
                stat.setData(new Data(Integer.toString(200)));
                respBody.addCommand(stat);
                stat = null;
            }

            if (sessionAborted == false) {
                // START and INIT are handled in the same message: the state moves to INIT and
                // processInitMessage adds the header status and credentials to this same reply.
                switchState(ProtocolState.STATE_INIT);
                // continue directly with the init phase
                logger.info("protocol state INIT for " + device);
                processInitMessage(requestML, responseML, device);
            }
            else {
                respBody.setFinal(true);
            }

            break;

        case STATE_INIT:
            logger.info("protocol state INIT for " + device);
            processInitMessage(requestML, responseML, device);
            break;

        case STATE_RESENDING_CREDENTIALS:
            logger.info("protocol state RESENDING CREDENTIALS for " + device);

            /*
             * Use this one also when resending the server credentials
             */
            Cred sCred = createServerCred(device, serverAuthType);
            // The server credentials are rebuilt with the auth type and nonce taken from the
            // client's latest challenge, so a resend uses the values the client just asked for.
            responseML.getSyncHdr().setCred(sCred);

            // stat is the variable declared in the START case; the cases of a switch share one
            // scope, so it is assigned here before use.
            stat = new Status(cmdIdGen.next());
            stat.setCmd("SyncHdr");
            stat.setCmdRef("0");
            stat.setMsgRef(reqHdr.getMsgID());
            stat.addSourceRef(reqHdr.getTarget().getLocURI());
            stat.addTargetRef(reqHdr.getSource().getLocURI());
            responseML.getSyncBody().addCommand(stat);

            // 212 is sent again, as after the successful login, and a new OS version Get is issued
            // so osVersion is refreshed when the client answers; the reply stays non-final for
            // that answer.
            stat.setData(new Data(Integer.toString(212)));

            // get/check os version while credential resending state.
            Get getCmd = new Get(cmdIdGen.next());
            commandRefGetOsVersion = getCmd.getCmdID().toString();
            Item getItem = new Item();
            getItem.setTarget(new Target("./DevDetail/SwV"));
            getCmd.addItem(getItem);
            responseML.getSyncBody().addCommand(getCmd);

            responseML.getSyncBody().setFinal(false);
            break;

        case STATE_MANAGEMENT:

            logger.info("protocol state MANAGEMENT for " + device);
            processManagementMessage(requestML, responseML, device);
            break;

        // Any other state only logs and still sends the reply built so far, which holds no status
        // for the request's header.
        default:
            logger.error("unknown state: " + this.currentState);
            break;
        }

        return createSyncMLResponse(responseML, device);
    }

    // Adds the status for the request's SyncHdr (CmdRef 0) and fills it according to authState:
    // 407 with a challenge when credentials are missing, 212 when they are accepted, 401 when
    // rejected, 403 when no server credentials exist. Only the unauthenticated case also attaches
    // the server's credentials to the reply header.
    protected void processInitMessage(SyncML request, SyncML response, Device device)
            throws ClientApiOperationException {
        logger.debug("processInitMessage()");

        SyncHdr reqHdr = request.getSyncHdr();

        Status stat = new Status(cmdIdGen.next());
        stat.setCmd("SyncHdr");
        stat.setCmdRef("0");
        stat.setMsgRef(reqHdr.getMsgID());
        stat.addSourceRef(reqHdr.getTarget().getLocURI());
        stat.addTargetRef(reqHdr.getSource().getLocURI());
        response.getSyncBody().addCommand(stat);

        switch (authState) {
        case AuthState.AUTH_STATE_UNAUTHENTICATED:
            Cred cred = reqHdr.getCred();
            // First contact without credentials: a fresh client nonce is stored on the device as
            // OmaDmClientNonce and sent in a Chal with 407, and the auth state records that
            // credentials were requested.
            if (cred == null) {
                switchAuthState(AuthState.AUTH_STATE_MISSING_CREDENTIALS);
                // set next nonce
                Meta m = new Meta();
                m.setType("syncml:auth-md5");
                m.setFormat("b64");
                String nonce = nonceGen.nextAsBase64();
                m.setNextNonce(nonce);

                device.setProperty("OmaDmClientNonce", nonce, DevicePropertyType.server);

                Chal chal = new Chal(m);
                stat.setChal(chal);
                stat.setData(new Data(Integer.toString(407)));
            }
            else {
                // check credentials
                try {
                    // An authenticator is obtained for these credentials and its login decides
                    // acceptance. On success the session waits for the client's verdict on the
                    // server credentials in CREDENTIALS_SENT.
                    Authenticator auth = Authenticator.getInstance(cred);
                    if (auth.login(cred, device) == true) {
                        logger.debug("client successfully logged in");
                        switchAuthState(AuthState.AUTH_STATE_AUTHENTICATED);
                        switchState(ProtocolState.STATE_CREDENTIALS_SENT);

                        stat.setData(new Data(Integer.toString(212)));

                        // An unenrollment message ends the session once logged in: a device
                        // already decommissioned is only logged, any other is reset to checked-out
                        // and its compliance is checked again.
                        if (ProtocolTools.isUserUnenrolledRequest(request)) {
                            if (device.getManagedState() == ManagedState.decommissioned) {
                                logger.info("received unenrolled alert from device \"" + device
                                        + "\" as result of the earlier decommission");
                            }
                            else {
                                logger.info("received user-unenrolled alert from device \"" + device
                                        + "\", setting checked-out state");
                                DeviceUtils.resetAllDeviceData(device, ManagedState.checkedOut);
                                complianceCheckerBean.checkDeviceCompliance(device);
                            }
                            response.getSyncBody().setFinal(true);
                        }
                        else {
                            // request the os version
                            Get getCmd = new Get(cmdIdGen.next());
                            // Remembering the Get's CmdID lets handleMdmRequest find the matching
                            // Results in the next message; OmaDmBootstrapped is set to 1 and the
                            // reply is kept non-final so the client answers.
                            commandRefGetOsVersion = getCmd.getCmdID().toString();
                            Item getItem = new Item();
                            getItem.setTarget(new Target("./DevDetail/SwV"));
                            getCmd.addItem(getItem);
                            response.getSyncBody().addCommand(getCmd);

                            device.setProperty("OmaDmBootstrapped", "1", DevicePropertyType.server);
                            response.getSyncBody().setFinal(false);
                        }

                    }
                    else {
                        logger.debug("client not logged in, credentials are wrong");
                        switchAuthState(AuthState.AUTH_STATE_INVALID_CREDENTIALS);
                        stat.setData(new Data(Integer.toString(401)));
                    }
                }
                catch (ClientNonceNotFoundException nfe) {
                    // The client's nonce was not found, so, as on first contact, a new nonce is
                    // stored and sent with 407; the auth state stays unauthenticated, so the next
                    // message goes through this case again.
                    logger.warn(nfe.getMessage());

                    // set next nonce
                    Meta m = new Meta();
                    m.setType("syncml:auth-md5");
                    m.setFormat("b64");
                    String nonce = nonceGen.nextAsBase64();
                    m.setNextNonce(nonce);

                    device.setProperty("OmaDmClientNonce", nonce, DevicePropertyType.server);

                    Chal chal = new Chal(m);
                    stat.setChal(chal);
                    stat.setData(new Data(Integer.toString(407)));
                }
                catch (AuthenticationException e) {
                    // An authentication error also aborts the session in this reply, besides
                    // answering 401.
                    logger.warn("could not check client credentials " + device, e);
                    switchAuthState(AuthState.AUTH_STATE_INVALID_CREDENTIALS);
                    stat.setData(new Data(Integer.toString(401)));

                    // create and send session abort...
                    response.getSyncBody().addCommand(ProtocolTools.createSessionAbort(cmdIdGen.next()));
                }
            }
            // Runs after every branch of the unauthenticated case. If no server credentials can be
            // built, the header status is overwritten with 403, whatever was set above, and a
            // session abort is added.
            Cred serverCred = createServerCred(device, serverAuthType);
            if (serverCred != null) {
                response.getSyncHdr().setCred(serverCred);

                logger.info("authenticating against " + device);
            }
            else {

                stat.setData(new Data(Integer.toString(403)));

                // create and send session abort...
                response.getSyncBody().addCommand(ProtocolTools.createSessionAbort(cmdIdGen.next()));

                logger.info(device + " no longer has the permission to synchronize with the server");
            }
            break;

        case AuthState.AUTH_STATE_MISSING_CREDENTIALS:
            // credentials were requested before, abort if they are still missing
            Cred cred2 = reqHdr.getCred();
            // A second message without credentials after the challenge gets 407 plus a session
            // abort. With credentials the check matches the unauthenticated case, except that no
            // server credentials are attached and there is no separate catch for a missing client
            // nonce.
            if (cred2 == null) {
                stat.setData(new Data(Integer.toString(407)));
                response.getSyncBody().addCommand(ProtocolTools.createSessionAbort(cmdIdGen.next()));
            }
            else {
                // check credentials
                try {
                    Authenticator auth = Authenticator.getInstance(cred2);
                    if (auth.login(cred2, device) == true) {
                        logger.debug("client successfully logged in");
                        switchAuthState(AuthState.AUTH_STATE_AUTHENTICATED);
                        switchState(ProtocolState.STATE_CREDENTIALS_SENT);
                        stat.setData(new Data(Integer.toString(212)));

                        if (ProtocolTools.isUserUnenrolledRequest(request)) {
                            if (device.getManagedState() == ManagedState.decommissioned) {
                                logger.info("received unenrolled alert from device \"" + device
                                        + "\" as result of the earlier decommission");
                            }
                            else {
                                logger.info("received user-unenrolled alert from device \"" + device
                                        + "\", setting checked-out state");
                                DeviceUtils.resetAllDeviceData(device, ManagedState.checkedOut);
                                complianceCheckerBean.checkDeviceCompliance(device);
                            }
                            response.getSyncBody().setFinal(true);
                        }
                        else {
                            Get getCmd = new Get(cmdIdGen.next());
                            commandRefGetOsVersion = getCmd.getCmdID().toString();
                            Item getItem = new Item();
                            getItem.setTarget(new Target("./DevDetail/SwV"));
                            getCmd.addItem(getItem);
                            response.getSyncBody().addCommand(getCmd);

                            device.setProperty("OmaDmBootstrapped", "1", DevicePropertyType.server);
                            response.getSyncBody().setFinal(false);
                        }
                    }
                    else {
                        logger.debug("client not logged in, credentials are wrong");
                        switchAuthState(AuthState.AUTH_STATE_INVALID_CREDENTIALS);
                        stat.setData(new Data(Integer.toString(401)));
                    }
                }
                catch (AuthenticationException e) {
                    logger.warn("could not check client credentials", e);
                    switchAuthState(AuthState.AUTH_STATE_INVALID_CREDENTIALS);
                    stat.setData(new Data(Integer.toString(401)));

                    // create and send session abort...
                    response.getSyncBody().addCommand(ProtocolTools.createSessionAbort(cmdIdGen.next()));
                }
            }
            break;

        // In these states the header status is sent without data.
        case AuthState.AUTH_STATE_AUTHENTICATED:
        case AuthState.AUTH_STATE_INVALID_CREDENTIALS:
            // nothing to do here...
            break;
        default:
            // Any other value is treated as an internal error and fails the request with 500.
            final String str = "invalid authentication state: " + authState;
            logger.warn(str + device);
            throw new ClientApiOperationException(str,
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        }
    }

    // Acknowledges the header with 200 and every alert with 200, except alert 1223, which ends the
    // management phase through the handler and gets no status. The handler then adds its own
    // commands for the message, using osVersion, which is null if the OS version was never
    // received.
    protected void processManagementMessage(SyncML request, SyncML response, Device device)
            throws ClientApiOperationException {

        SyncHdr reqHdr = request.getSyncHdr();

        Status stat = new Status(cmdIdGen.next());
        stat.setCmd("SyncHdr");
        stat.setCmdRef("0");
        stat.setMsgRef(reqHdr.getMsgID());
        stat.addSourceRef(reqHdr.getTarget().getLocURI());
        stat.addTargetRef(reqHdr.getSource().getLocURI());
        stat.setData(new Data(Integer.toString(200)));
        response.getSyncBody().addCommand(stat);

        // check the alert
        List<Alert> alertList = request.getSyncBody().getAlertList();
        for (Alert a : alertList) {
            if (a.getData().getContent().equals(Integer.toString(1223))) {
                // 1223 is session abort alert, end management phase
                logger.info("session abort received, ending session..." + device);
                managementHandler.handlePhaseEnd(true, device);
                continue;
            }
            Status alertStatus = ProtocolTools.createStatusForAlert(a, cmdIdGen.next(), reqHdr.getMsgID(), 200);
            response.getSyncBody().addCommand(alertStatus);
        }

        logger.debug("calling handlePhaseMessage with osVersion " + osVersion);
        managementHandler.handlePhaseMessage(request, response, device, osVersion);
    }

    protected Cred createServerCred(Device device, String type) {
        try {
            logger.debug("createServerCred()");

            // Without a stored server ID and password no credentials can be built, and the null
            // return makes processInitMessage answer 403.
            String username = device.getPropertyValue("OmaDmServerId");
            String password = device.getPropertyValue("OmaDmServerPassword");

            if (username == null || username.length() == 0 || password == null || password.length() == 0) {
                logger.info("no server credentials stored for device \"" + device + "\"");
                return null;
            }

            // A missing server nonce counts as empty for MD5, so the second digest is then taken
            // over the first part and the colon alone.
            String value = device.getPropertyValue("OmaDmServerNonce");
            if (value == null && type.equals("syncml:auth-md5")) {
                value = "";
            }

            byte[] nonce = Base64.decodeBase64(value);

            logger.debug("username: " + username);
            logger.debug("nonce: " + value);

            // Basic: the credential is b64 of username:password, with the bytes taken in the
            // platform default charset.
            if (type.equals("syncml:auth-basic")) {
                logger.debug("using authentication type: " + type);
                String content = username + ":" + password;
                content = Base64.encodeBase64String(content.getBytes());

                Meta meta = new Meta();
                meta.setType(type);
                meta.setFormat("b64");

                return new Cred(meta, new Data(content));
            }
            if (type.equals("syncml:auth-md5")) {
                logger.debug("using authentication type: " + type);

                // MD5 credential: data = b64(MD5(b64(MD5(username:password)) + ":" + nonce)),
                // where nonce is the decoded bytes of OmaDmServerNonce. Example: with first hash
                // string B and nonce bytes N, completed holds the UTF-8 bytes of B, then ':', then
                // N. digest() resets the MessageDigest, so the same instance serves both hashes.
                MessageDigest md5 = MessageDigest.getInstance("MD5");

                byte[] userAndPwd = (username + ":" + password).getBytes("UTF-8");

                // part 1: b64(H(username:password))
                byte[] userAndPwdHashB64 = ((Base64.encodeBase64String(md5.digest(userAndPwd))) + ":")
                        .getBytes("UTF-8");
                // part 2: next nonce
                byte[] completed = new byte[userAndPwdHashB64.length + nonce.length];

                System.arraycopy(userAndPwdHashB64, 0, completed, 0, userAndPwdHashB64.length);
                System.arraycopy(nonce, 0, completed, userAndPwdHashB64.length, nonce.length);

                String data = Base64.encodeBase64String(md5.digest(completed));

                Meta meta = new Meta();
                meta.setType(type);
                meta.setFormat("b64");

                return new Cred(meta, new Data(data));
            }
            // Any other auth type yields null, as does any exception, and either leads
            // processInitMessage to answer 403.
            return null;
        }
        catch (Exception e) {
            logger.warn("could not query server credentials from database for " + device, e);
            return null;
        }
    }

    // A lookup failure gives 500, while an unknown ID gives 401.
    private Device loadDevice(Long deviceId) throws ClientApiOperationException {
        logger.debug("loadDevice()");

        Device device = null;
        try {
            device = em.find(Device.class, deviceId);
        }
        catch (PersistenceException e) {
            logger.error("could not find device with id " + deviceId, e);
            throw new ClientApiOperationException("could not find device with id " + deviceId,
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).build());
        }
        if (device == null) {
            logger.error("could not find device with id " + deviceId);
            throw new ClientApiOperationException("could not find device with id " + deviceId,
                    Response.status(Response.Status.UNAUTHORIZED).build());
        }
        return device;
    }

    // All auth state changes pass through here so that each one is logged with its old and new
    // value.
    protected void switchAuthState(int newState) {
        logger.debug("moving from auth state " + authState + " to " + newState);
        authState = newState;
    }

    protected void switchState(ProtocolState newState) {
        logger.debug("moving from protocol state " + currentState + " to " + newState);
        currentState = newState;
    }

    // Conversion to XML lets both encodings share one Simple XML parse into SyncML; a WBXML
    // request also switches the session's replies to WBXML. Failures at either step become
    // RequestParseException, which handleMdmRequest answers with 400.
    protected SyncML parseSyncMLRequest(byte[] data, String mimeType) throws RequestParseException {
        SyncML result = null;
        byte[] msg = null;

        if (CONTENT_TYPE_WBXML.equalsIgnoreCase(mimeType)) {
            respondInWbXml = true;
            logger.debug("converting from wbxml to xml");
            try {
                msg = wbxmlToXml(data);
            }
            catch (Exception e) {
                logger.error("could not convert from wbxml to xml", e);
                throw new RequestParseException("could not convert from wbxml to xml", e);
            }
        }
        else {
            msg = data;
        }

        try {
            ByteArrayInputStream in = new ByteArrayInputStream(msg);
            Serializer serializer = new Persister();
            result = serializer.read(SyncML.class, in);
        }
        catch (Exception e1) {
            throw new RequestParseException("could not parse windows phone request message", e1);
        }

        return result;
    }

    // The graph writes itself to a WBXML writer for DM 1.2 or to a UTF-8 XML writer; closing the
    // writer before taking the bytes lets buffered output reach the byte stream. Any failure
    // yields a 500 response instead of an exception.
    protected Response createSyncMLResponse(SyncML syncMLGraph, Device device) {
        Response response = null;
        try {
            byte[] content = null;

            String contentType;
            if (respondInWbXml) {
                AbstractXmlWriter abstractXmlWriter = new SyncMLWriter("1.2");
                contentType = CONTENT_TYPE_WBXML;
                syncMLGraph.toXml(abstractXmlWriter);
                abstractXmlWriter.close();
                content = ((SyncMLWriter) abstractXmlWriter).getBytes();
            }
            else {
                ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
                Writer writer = new OutputStreamWriter(plainOut, "UTF-8");
                AbstractXmlWriter abstractXmlWriter = new XmlWriter(writer);
                contentType = CONTENT_TYPE_XML;
                syncMLGraph.toXml(abstractXmlWriter);
                abstractXmlWriter.close();
                content = plainOut.toByteArray();
            }
            response = Response.ok(content).type(contentType).build();
            logger.info("successfully created SyncML response for " + device);
        }
        catch (Exception e) {
            logger.error("could not create windows phone mdm response message for " + device, e);
            response = Response.serverError().build();
        }
        return response;
    }

    private byte[] wbxmlToXml(byte[] wbxml) throws XmlPullParserException, IOException {
        // Parses the WBXML with the DM code pages into a kDOM document and writes it back as UTF-8
        // XML text for the common parse path.
        XmlPullParser parser = org.kxml2.wap.syncml.SyncML.createDMParser();
        parser.setInput(new ByteArrayInputStream(wbxml), "UTF-8");
        Document doc = new Document();
        doc.parse(parser);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer serializer = new KXmlSerializer();
        serializer.setOutput(out, "UTF-8");
        doc.write(serializer);
        return out.toByteArray();
    }

    // Ending the stateful session also lets the management handler release its own session state.
    @Remove
    public void destroy() {
        managementHandler.destroy();
    }

    // Requires a running transaction. Returns the device's transition in an active state, queried
    // by device and customer, and null when none or more than one matches.
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public Transition findActiveTransition(Device device) {
        logger.debug("findActiveTransition()");

        TypedQuery<Transition> tq = em.createNamedQuery("Transition.find_all_for_device_with_status", Transition.class);
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", device.getDeviceGroup().getCustomer().getCustomerId());
        tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);

        List<Transition> result = tq.getResultList();
        if (result == null || result.size() != 1) {
            return null;
        }
        return result.get(0);
    }

    // A null ID is ignored; otherwise the transition is loaded and its state and error code are
    // updated, with "system" passed as the third argument.
    public void updateTransition(Long id, Integer state, Integer errorCode) {
        if (id == null) {
            return;
        }
        final Transition tmp = em.find(Transition.class, id);
        logger.info("updating transition \"" + tmp + "\" to state \"" + state + "\" and errorCode \"" + errorCode
                + "\"");
        tmp.updateTransitionState(state, errorCode, "system");
    }
}
