/*
 * Drives the server side of a Windows device-management SyncML session. It reads the device's
 * status for the sync header to tell whether the server's credentials were accepted, answers the
 * session-opening message, and matches app install and uninstall result alerts against the
 * device's one active transition. Protocol and authentication progress live in the caller-supplied
 * WindowsMdmState, which is changed only through switchState and switchAuthState. Responses are
 * built by appending commands to the passed SyncBody or SyncML, with command ids drawn from the
 * shared IdGenerator. Unenrollment and alert handling end in updateTransition, which loads the
 * transition, writes its new state and error code, and passes it to TransitionStateHandler.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.ProtocolState;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols.AlertContainer;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.IdGenerator;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.ProtocolTools;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Alert;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Chal;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Data;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Meta;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Replace;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Status;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncBody;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncHdr;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncML;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Bundles the windows specific protocol state handling.
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class WindowsStateHandler {
    private static final Logger LOGGER = Logger.getLogger(WindowsStateHandler.class);
    /**
     * Container-injected entity manager used both for the named query that finds active
     * transitions and for loading AppRevision and Transition entities by id.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Fires the unenroll event in protocolStateStart; the two qualifiers decide which observers
     * receive it.
     */
    @Inject
    @OnPremEvent
    @CentralEvent
    protected Event<EventData> eventDataEvents;
    /**
     * Receives every transition changed by updateTransition so that follow-up handling of the new
     * state happens outside this class.
     */
    @Inject
    private TransitionStateHandler transitionStateHandler;

   
    /**
     * Scans the client's statuses and returns true only when a SyncHdr status shows the server's
     * credentials were accepted while credentials were pending. In that case it moves to
     * STATE_MANAGEMENT and stops scanning. Otherwise it returns false after updating state and any
     * challenge data for each SyncHdr status found.
     */
    public boolean handleSyncRequest(SyncML requestML, WindowsMdmState windowsMdmState, Device device) {
        List<Status> statusList = requestML.getSyncBody().getStatusList();
        for (Status status : statusList) {
            // Only the status answering the sync header matters here; statuses for other commands
            // are skipped.
            if (status.getCmd().equals("SyncHdr")) {
                // The status content must be numeric text, otherwise Long.parseLong throws and the
                // whole request fails.
                long code = Long.parseLong(status.getData().getContent());
                boolean doAuth = true;
                // doAuth becomes false only when the code is 200 or 212 and credentials were sent
                // or are being resent. Example: state STATE_CREDENTIALS_SENT with code 212 leads
                // to STATE_MANAGEMENT, while code 200 in STATE_INIT keeps doAuth true.
                if (code != 407 && code != 401) {
                    if (windowsMdmState.getProtocolState() == ProtocolState.STATE_RESENDING_CREDENTIALS
                            || windowsMdmState.getProtocolState() == ProtocolState.STATE_CREDENTIALS_SENT) {
                        if (code == 212 || code == 200) {
                            doAuth = false;
                        }
                    }
                }
                if (!doAuth) {
                    // Returning here skips the challenge below, so a nonce arriving with an
                    // accepted status is not stored.
                    switchState(ProtocolState.STATE_MANAGEMENT, windowsMdmState);
                    LOGGER.debug("dmSessionId: " + requestML.getSyncHdr().getSessionId());
                    return true;
                }
                if (code == 407
                        || code == 401) {
                    // For 401 or 407, a resend already in progress stays in
                    // STATE_RESENDING_CREDENTIALS. Credentials just sent move to that state. Any
                    // other state resets the auth state to 0 and restarts at STATE_START.
                    if (windowsMdmState.getProtocolState() == ProtocolState.STATE_RESENDING_CREDENTIALS) {
                        switchState(ProtocolState.STATE_RESENDING_CREDENTIALS, windowsMdmState);
                    } else if (windowsMdmState.getProtocolState() != ProtocolState.STATE_CREDENTIALS_SENT) {
                        switchAuthState(0, windowsMdmState);
                        switchState(ProtocolState.STATE_START, windowsMdmState);
                    } else {
                        switchState(ProtocolState.STATE_RESENDING_CREDENTIALS, windowsMdmState);
                    }
                }
                // Runs for every SyncHdr status not accepted above, including codes other than 401
                // or 407, so a challenge is recorded whenever one is present.
                Chal chal = status.getChal();
                if (chal != null) {
                    Meta chalMeta = chal.getMeta();
                    String serverNonce = chalMeta.getNextNonce();
                    // The nonce is saved as a server property of the device so later credential
                    // building can read it, and the challenge's auth type is kept in the session
                    // state.
                    device.setProperty("OmaDmServerNonce", serverNonce, DevicePropertyType.server);
                    windowsMdmState.setServerAuthType(chalMeta.getType());
                }
                LOGGER.info("processed sync header for " + device);
            }
        }
        // Also reached when the message carries no SyncHdr status at all.
        return false;
    }

    /**
     * Handles the protocol state START.
     *
     * @param device
     *            The {@link Device} entity representing the device.
     * @param requestML
     *            The {@link SyncML} containing the message/request from the
     *            client.
     * @param respBody
     *            The {@link SyncBody} which will be modified and send to the
     *            device.
     * @param windowsMdmState
     *            The {@link WindowsMdmState} instance.
     * @param cmdIdGen
     *            The {@link IdGenerator} for the command-IDs.
     * @return if <code>true</code> then all needed changes are made. Otherwise
     *         other protocol handlers needed to be execute.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public boolean protocolStateStart(final Device device, final SyncML requestML, final SyncBody respBody,
            final WindowsMdmState windowsMdmState, final IdGenerator cmdIdGen) throws ClientApiOperationException {
        // Desktop and IoT devices report user unenrollment in this message. The active transition
        // is closed first: a decommission gets state 100 with error 0, and any other transition
        // gets state -3 with error -55. Then the unenroll event fires and the device data is reset
        // to decommissioned.
        if ((device.getOs().isWinDesktopPlatform()
                || device.getOs().isWinIotPlatform()) && ProtocolTools.isUserUnenrolledRequest(requestML)) {
            Transition activeTransition = findActiveTransition(device);
            if (activeTransition != null) {
                if (TransitionType.decommission.equals(activeTransition.getTransitionType())) {
                    updateTransition(activeTransition.getTransitionId(), 100,
                            0);
                } else {
                    // User unenrolled while another transition was active
                    updateTransition(activeTransition.getTransitionId(),
                            -3,
                            -55);
                }
            }

            //set device to decommissioned
            eventDataEvents.fire(EventGenerator.generateUnenrollEventData(device, "mdm_agent"));

            //clean up
            DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);

            // Marking the body final ends the session, and returning true tells the caller no
            // further protocol handling is needed.
            respBody.setFinal(true);
            return true;
        }
        // Each result-alert check returns true as soon as its alert type is present, even when no
        // transition matched. Only the first alert type found in this order is consumed, and the
        // session then ends.
        if (checkForInstallWin32AppAlert(device, requestML.getSyncBody())) {
            respBody.setFinal(true);
            return true;
        }

        if (checkForInstallAppStoreAlert(device, requestML.getSyncBody())) {
            respBody.setFinal(true);
            return true;
        }

        if (checkForUninstallAppAlert(device, requestML.getSyncBody())) {
            respBody.setFinal(true);
            return true;
        }

        LOGGER.info("protocol state START for " + device);
        boolean sessionAborted = false;
        // The initiation alert is mandatory; its absence makes the request fail with HTTP 400.
        Alert initAlert = ProtocolTools.getInitiationAlert(requestML.getSyncBody());
        if (initAlert == null) {
            throw new ClientApiOperationException("initiation alert not found in protocol message",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }
        // Client and server triggers are only logged. A session abort sets the flag that ends the
        // session after the acknowledgements below are built.
        if (ProtocolTools.isClientTriggered(initAlert)) {
            LOGGER.info("client triggered the synchronisation " + device);
        } else if (ProtocolTools.isServerTriggered(initAlert)) {
            LOGGER.info("server triggered the synchronisation" + device);
        } else if (ProtocolTools.isSessionAbort(initAlert)) {
            LOGGER.warn("received session abort from client" + device);
            sessionAborted = true;
        }
        // Acknowledges the initiation alert with status 200. The status references the request's
        // message id and the alert's command id so the client can pair them.
        Status stat = new Status(cmdIdGen.next());
        stat.setCmd("Alert");
        stat.setMsgRef(requestML.getSyncHdr().getMsgID());
        stat.setCmdRef(initAlert.getCmdID().toString());
        stat.setData(new Data(Integer.toString(200)));
        respBody.addCommand(stat);

        // The device-info Replace is acknowledged with 200 when present. Without it the server
        // appends a session abort, yet the state still advances to STATE_INIT unless the client
        // itself aborted.
        Replace replace = ProtocolTools.getDevInfoReplace(requestML.getSyncBody());
        if (replace == null) {
            LOGGER.warn("no replace for device information present");
            // we must cancel the session if we can't get the
            // device info
            respBody.addCommand(ProtocolTools.createSessionAbort(cmdIdGen.next()));
        } else {
            stat = new Status(cmdIdGen.next());
            stat.setCmd("Replace");
            stat.setCmdRef(replace.getCmdID().toString());
            stat.setMsgRef(requestML.getSyncHdr().getMsgID());
            stat.setData(new Data(Integer.toString(200)));
            respBody.addCommand(stat);
        }
        // A client abort gets the acknowledgements and a final body instead of a move to
        // STATE_INIT.
        if (!sessionAborted) {
            switchState(ProtocolState.STATE_INIT, windowsMdmState);
        } else {
            respBody.setFinal(true);
            return true;
        }
        // False tells the caller that further handlers must still add to this response.
        return false;
    }

    /**
     * The store-install result is matched to the active install_app transition when the alert's
     * LocURI contains the revision's WindowsFamilyName property. The alert's data then sets the
     * transition result through setTransitionStatus.
     */
    protected boolean checkForInstallAppStoreAlert(final Device device, final SyncBody syncBody) {
        // check for Alerts
        AlertContainer installAppStoreAlertData = AlertContainer.getAlertForType(syncBody,
                "Reversed-Domain-Name:com.microsoft.mdm.EnterpriseStoreAppInstall.result");

        if (installAppStoreAlertData != null) {
            try {
                // Get the active transition of the device.
                Transition activeTransition = findActiveTransition(device);

                // Check if an install-app transition is active
                if (activeTransition != null
                        && TransitionType.install_app.equals(activeTransition.getTransitionType())) {

                    // Assumes the active transition's managed object revision is an AppRevision.
                    // Any failure in this lookup or the match is logged and swallowed by the catch
                    // below.
                    AppRevision revisionObject = em.find(AppRevision.class,
                            activeTransition.getManagedObjectRevision().getManagedObjectRevisionId());

                    // check if data is for Id
                    if (installAppStoreAlertData.getLocURI()
                            .contains(revisionObject.getPropertyValue("WindowsFamilyName"))) {
                        setTransitionStatus(installAppStoreAlertData.getData(), activeTransition.getTransitionId());
                    }
                }
            } catch (Exception e) {
                LOGGER.info("Could not verify app store install result alert for device " + device, e);
            }
            // True even when nothing matched or an exception was caught, so the alert counts as
            // consumed.
            return true;
        }
        return false;
    }

    /**
     * The uninstall result is matched to the active uninstall_app transition by the app identifier
     * stored as a transition property.
     */
    protected boolean checkForUninstallAppAlert(final Device device, final SyncBody syncBody) {
        // check for Alerts
        AlertContainer unInstallAppAlertData = AlertContainer.getAlertForType(syncBody,
                "Reversed-Domain-Name:com.microsoft.mdm.EnterpriseAppUninstall.result");

        if (unInstallAppAlertData != null) {
            try {
                // Get the active transition of the device.
                Transition activeTransition = findActiveTransition(device);

                // Check if an uninstall-app transition is active
                if (activeTransition != null
                        && TransitionType.uninstall_app.equals(activeTransition.getTransitionType())) {

                    // check if data is for Id
                    String appId = activeTransition.getPropertyValue(
                            "appIdentifier");

                    // use only the part before the first underscore as name
                    String name = appId;
                    // For example, "App_1.0_x64" becomes "App", and the alert matches when its
                    // LocURI contains "App". A null identifier throws here and is caught below.
                    if (name.contains("_")) {
                        name = appId.split("_")[0];
                    }
                    if (unInstallAppAlertData.getLocURI().contains(name)) {
                        setTransitionStatus(unInstallAppAlertData.getData(), activeTransition.getTransitionId());
                    }
                }
            } catch (Exception e) {
                LOGGER.info("Could not verify app uninstall result alert for device " + device, e);
            }
            return true;
        }
        return false;
    }

    /**
     * Same flow as the store-install check, but the alert's LocURI is compared against the
     * AppRevision identifier instead of a family-name property.
     */
    protected boolean checkForInstallWin32AppAlert(final Device device, final SyncBody syncBody) {
        // check for Alerts
        AlertContainer installAppAlertData = AlertContainer.getAlertForType(syncBody,
                "Reversed-Domain-Name:com.microsoft.mdm.win32csp_install");

        if (installAppAlertData != null) {
            try {
                // Get the active transition of the device.
                Transition activeTransition = findActiveTransition(device);

                // Check if an install-app transition is active
                if (activeTransition != null
                        && TransitionType.install_app.equals(activeTransition.getTransitionType())) {

                    // A missing revision or a transition of another type leaves the transition
                    // untouched, but the alert is still consumed.
                    AppRevision revisionObject = em.find(AppRevision.class,
                            activeTransition.getManagedObjectRevision().getManagedObjectRevisionId());

                    // check if data is for Id
                    if (installAppAlertData.getLocURI().contains(revisionObject.getIdentifier())) {
                        setTransitionStatus(installAppAlertData.getData(), activeTransition.getTransitionId());
                    }
                }
            } catch (Exception e) {
                LOGGER.info("Could not verify app install win32 result alert for device " + device, e);
            }
            return true;
        }
        return false;
    }

    /**
     * Maps the result code of an app alert to a transition state and error code.
     */
    private void setTransitionStatus(String code, Long id) {
        // The string comparison means a null code falls through to the unknown branch. Example:
        // "0" gives state 100 with error 0, while "12345" gives state -3 with error -90.
        if ("0".equals(code)) {
            updateTransition(id, 100, 0);
        } else if ("-2145844844".equals(code)) {
            updateTransition(id, -3,
                    -81);
        } else if ("-2147023277".equals(code)) {
            updateTransition(id, -3,
                    -120);
        } else {
            LOGGER.info("Unknown errorcode " + code + " for install app result");
            // unknown error
            updateTransition(id, -3,
                    -90);
        }
    }

    /**
     * Handles the protocol state RESENDING CREDENTIALS.
     *
     */
    public void protocolStateresendingCredentials(Device device, SyncML responseML, SyncHdr reqHdr,
            IdGenerator cmdIdGen, WindowsMdmState windowsMdmState) {
        // Answers the client's sync header with status 212 and attaches fresh server credentials
        // built for the auth type recorded from the last challenge.
        LOGGER.info("protocol state RESENDING CREDENTIALS for " + device);
        responseML.getSyncHdr().setCred(WindowsMdmUtilities.createServerCred(device, windowsMdmState.getServerAuthType()));
        Status stat = new Status(cmdIdGen.next());
        stat.setCmd("SyncHdr");
        // Command ref "0" points at the request's header. Source and target refs are swapped
        // relative to the request's header, because the response runs in the opposite direction.
        stat.setCmdRef("0");
        stat.setMsgRef(reqHdr.getMsgID());
        stat.addSourceRef(reqHdr.getTarget().getLocURI());
        stat.addTargetRef(reqHdr.getSource().getLocURI());
        responseML.getSyncBody().addCommand(stat);
        // The data is set after the status is added; the OS-version command follows, and
        // setFinal(false) keeps the session open for another round.
        stat.setData(new Data(Integer.toString(212)));
        responseML.getSyncBody().addCommand(WindowsMdmUtilities.getOsVersionCommnd());
        responseML.getSyncBody().setFinal(false);
    }

    /**
     * Changes the authentication state into another state.
     *
     */
    protected void switchAuthState(final int newState, final WindowsMdmState windowsMdmState) {
        // Auth state is a plain int; handleSyncRequest sets it to 0 when authentication restarts
        // from STATE_START.
        LOGGER.debug("moving from auth state " + windowsMdmState.getAuthState() + " to " + newState);
        windowsMdmState.setAuthState(newState);
    }

    /**
     * Changes the protocol state into another state.
     *
     */
    protected void switchState(final ProtocolState newState, final WindowsMdmState windowsMdmState) {
        // All protocol state changes in this class go through here, so each move is logged with
        // its old and new state.
        LOGGER.debug("moving from protocol state " + windowsMdmState.getProtocolState() + " to " + newState);
        windowsMdmState.setProtocolState(newState);
    }

    /**
     * Finds the currently active, i.e. non-finished, transition.
     *
     * @param device
     *            The device for which the transition shall be found.
     * @return The {@link Transition} or <code>null</code> of no unique
     *         transition could be determined.
     */
    Transition findActiveTransition(final Device device) {
        LOGGER.debug("findActiveTransition()");
        // Parameters are the device id, the customer id reached through the device group, and the
        // set of states that count as active.
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.find_all_for_device_with_status", Transition.class);
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", device.getDeviceGroup().getCustomer().getCustomerId());
        tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);
        List<Transition> result = tq.getResultList();
        // Check for error: If I got another transition than one I would not know how to handle the alert!
        if (result != null && result.size() == 1) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Updates the {@link Transition} with the given id with the new state and
     * errorCode.
     *
     */
    void updateTransition(Long id, Integer state, Integer errorCode) {
        // Protocol callers pass a transition's own id; a null id makes the update a no-op.
        if (id == null) {
            return;
        }

        Transition tmp = em.find(Transition.class, id);
        LOGGER.info("updating transition \"" + tmp + "\" to state \"" + state + "\" and errorCode \"" + errorCode + "\"");
        // The change is attributed to "system" and then handed to the state handler, which acts on
        // the new state.
        tmp.updateTransitionState(state, errorCode, "system");

        transitionStateHandler.handleTransitionState(tmp);
    }
}
