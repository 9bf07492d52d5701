/*
 * Drives the management phase of a Windows OMA DM session for one device. Each incoming SyncML
 * message is dispatched, by the state kept in a WindowsMdmState, to one annotated handler. That
 * handler reads the device's Status and Results replies, updates the device, its transitions and
 * its installed profiles, has WindowsMdmCommandBuilder add the next commands to the response, and
 * switches to the next state. handlePhaseStart resets the session to STATE_START and closes
 * finished enroll transitions. handlePhaseMessage runs one step and calls handlePhaseEnd in the
 * same call once a handler marks the exchange finished; handlePhaseEnd stamps sync dates, writes
 * back assigned-object changes and checks compliance. Per-call data lives in the windowsMdmParams
 * field, which each entry method creates and sets to null when it is done, so the helpers work
 * only while one of those methods runs.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.management;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.ManagementPhaseState;

import com.dalvavio.mobilecontrol.server.clientapi.backend.DeviceSyncTools;
import com.dalvavio.mobilecontrol.server.clientapi.backend.ProfileTools;
import com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.WindowsMdmState;
import com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.WindowsMdmUtilities;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.DalvavioEnrollmentTokenProvider;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceInformationUpdateDAO;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.CertificateType;
import com.dalvavio.mobilecontrol.server.commons.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.commons.devicemodel.DeviceModel;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevisionService;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicyRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfileRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Payload;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Result;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Scep;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.WindowsConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.windesktop.WindowsDesktopConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.windowsiot.WindowsIotConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.winphone.WindowsPhoneConfig;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommand;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommandParameter;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.IdGenerator;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Data;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Item;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Results;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Status;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncML;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import javax.xml.stream.XMLStreamException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Container-managed bean whose class-wide NOT_SUPPORTED attribute is overridden to MANDATORY on
 * the public entry points and findActiveTransition, so those must be called inside the caller's
 * transaction. Entity changes made through em here join that transaction instead of being saved
 * explicitly.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class ManagementPhaseHandler {

    private static final Logger LOGGER = Logger.getLogger(ManagementPhaseHandler.class);
    /**
     * Log prefix for the action branches of handleStateStart; each caller appends the transition
     * type and a closing quote.
     */
    private static final String FOUND_TRANSITION_OF_TYPE = "found transition of type \"";
    /**
     * Captures one path segment of word characters and hyphens after a slash; it is spliced into
     * the Win32 inventory patterns so that group 1 is the program's inventory id.
     */
    private static final String REGEX_FOR_ID = "/([\\w\\-]*)";
    @PersistenceContext
    private EntityManager em;
    @Inject
    private WindowsPhoneProfileDAO profileGateway;
    @Inject
    private WindowsDesktopProfileDAO profileDesktopGateway;

    @Inject
    private WindowsIotPolicyDAO profileIotPolicyDAO;

    @Inject
    private DalvavioEnrollmentTokenProvider enrollmentTokenProvider;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;
    @Inject
    private ManagedObjectRevisionService managedObjectRevisionService;

    @Inject
    private DeviceInformationUpdateDAO deviceInformationUpdateDAO;


    /**
     * Runs after every transition update made by updateTransition; handlePhaseStart also uses its
     * variant that skips the compliance check.
     */
    @Inject
    private TransitionStateHandler transitionStateHandler;

    @Inject
    private ComplianceCheckerBean complianceCheckerBean;

    @Inject
    private ProfileTools profileTools;

    /**
     * Builds every outgoing command; most calls also receive the session state and the current
     * params.
     */
    @Inject
    private WindowsMdmCommandBuilder windowsMdmCommandBuilder;

    /**
     * Carries the enrollment and unenroll events fired by handlePhaseStart, handleWipeResults and
     * handleUnenrollResults.
     */
    @Inject
    @OnPremEvent
    @CentralEvent
    protected Event<EventData> eventDataEvents;

    /**
     * Scratch data for the call in progress. It is created at the start of handlePhaseStart,
     * handlePhaseMessage and a standalone handlePhaseEnd, and set to null at their end. Any helper
     * that reads it outside those calls would find null.
     */
    protected WindowsMdmParams windowsMdmParams;
    /**
     * Session state handed in by the caller and kept across messages. Its mdm state selects the
     * handler in handlePhaseMessage, its active revision id names the profile the device is taken
     * to have, and its command map links command ids to the OmaDmCommand objects that were sent.
     */
    protected WindowsMdmState windowsMdmState;
    /**
     * Raw content of the first item of result 16, stored by handleGetInformationResults and passed
     * to createAppDetailsCommands. When STATE_START runs, it still holds whatever an earlier call
     * on this instance stored, or null.
     */
    protected String win32Apps;

    /**
     * Resets the session to STATE_START with an empty command map and looks up an enrollment token
     * and the active transition. An open enroll transition is closed here when enrollment counts
     * as finished. The params built here are discarded at the end, so nothing found here carries
     * over into handlePhaseMessage, which looks up the transition again.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePhaseStart(Device device, IdGenerator cmdIdGen, WindowsMdmState windowsMdmState) {

        windowsMdmParams = new WindowsMdmParams();
        windowsMdmParams.setCmdIdGen(cmdIdGen);
        this.windowsMdmState = windowsMdmState;
        // A new command map per phase means that replies in later messages are matched only
        // against commands sent during this phase.
        this.windowsMdmState.setCommandMap(new HashMap<>());

        // init before management phase start
        windowsMdmState.setMdmState(ManagementPhaseState.STATE_START);
        windowsMdmParams.setAet(enrollmentTokenProvider.getToken());
        windowsMdmParams.setActiveTransition(findActiveTransition(device));
        // handle enroll transitions
        if (windowsMdmParams.getActiveTransition() != null) {
            if (TransitionType.enroll.equals(windowsMdmParams.getActiveTransition().getTransitionType())) {
                // the last app sync date marks that the app sync is finished after the enroll transition
                Date lastAppSync = device.getLastAppSyncDate();
                // Enroll counts as complete once an app sync date exists; desktop and IoT devices
                // complete at once without waiting for one.
                if (lastAppSync != null || OsPlatform.windowsdesktop.equals(device.getOs().getPlatform())
                        || device.getOs().isWinIotPlatform()) {
                    // update transition
                    updateTransition(windowsMdmParams.getActiveTransition().getTransitionId(), 100, 0);
                    device.setManagedState(ManagedState.managed);

                    // The transition is loaded again by id after updateTransition, so the second,
                    // compliance-free handler call sees the updated entity.
                    Transition trans = em.find(Transition.class, windowsMdmParams.getActiveTransition().getTransitionId());
                    transitionStateHandler.handleTransitionStateWithoutComplianceCheck(trans);

                    // make sure to send an Enrollment event
                    eventDataEvents.fire(
                            EventGenerator.generateEnrollmentEventData(device, "mdm_agent", true));

                    // we have to refresh the ManagedType here, because maybe we currently are not managed
                    DeviceUtils.refreshManagementType(device);
                }


            }
        }

        windowsMdmParams = null;
    }

    /**
     * checks if there are profiles in device that should not be there and vice versa
     *
     * @param device device
     */
    protected void checkProfilesToSetAndRemove(Device device) {
        // Holds the revision the native client currently has for the object being examined. It is
        // reset for each assigned object, so one object's revision never leaks into the comparison
        // for the next.
        ManagedObjectRevision activeForNativeWindows;
        if (CollectionUtils.isNotEmpty(device.getAssignedObjects())) {
            // handle assigned windows mdm profile objects
            for (AssignedObject assignedObject : device.getAssignedObjects()) {

                // only deal with winphone / windesktop profiles and windows iot policies, skip other profiles
                if (ManagedObjectType.winphoneProfile.equals(assignedObject.getManagedObjectType())
                        || ManagedObjectType.windesktopProfile.equals(assignedObject.getManagedObjectType())
                        || ManagedObjectType.windowsIotPolicy.equals(assignedObject.getManagedObjectType())) {


                    activeForNativeWindows = null;

                    // The keys are checked in phone, desktop, IoT order. If an object carries more
                    // than one native client key, the later check wins, so IoT overrides desktop
                    // and desktop overrides phone.
                    if (assignedObject.getActiveAssignedObjects().containsKey("native windows phone client")) {
                        activeForNativeWindows = assignedObject.getActiveAssignedObjects()
                                .get("native windows phone client").getActive();
                    }

                    if (assignedObject.getActiveAssignedObjects().containsKey("native windows desktop client")) {
                        activeForNativeWindows = assignedObject.getActiveAssignedObjects()
                                .get("native windows desktop client").getActive();
                    }

                    if (assignedObject.getActiveAssignedObjects().containsKey("native windows iot client")) {
                        activeForNativeWindows = assignedObject.getActiveAssignedObjects()
                                .get("native windows iot client").getActive();
                    }

                    // marker to get the last active profile (needed, if its the first run)
                    if (activeForNativeWindows != null) {
                        // Only the first active revision seen is recorded, and because it lives in
                        // the session state it survives into later messages of the same session.
                        if (windowsMdmState.getActiveManagedObjectRevisionId() == null) {
                            windowsMdmState.setActiveManagedObjectRevisionId(activeForNativeWindows.getManagedObjectRevisionId());
                        }
                    }

                    // Three cases follow. No assignment but an active revision means remove. An
                    // assignment with no active revision means install. Both present with
                    // different checksums means replace. Equal checksums, or neither present, need
                    // no action for this object.
                    if (assignedObject.getAssigned() == null && activeForNativeWindows != null) {
                        // handle profiles that will get removed
                        try {
                            // A failed load is only logged; the assigned object is still marked
                            // for deletion, so handlePhaseEnd removes it even when no remove
                            // commands could be built.
                            windowsMdmParams.setWindowsConfigToRemove(
                                    loadWindowsConfigRevision(activeForNativeWindows.getManagedObjectRevisionId(),
                                            device.getOs().getPlatform()));
                        } catch (Exception e) {
                            LOGGER.error(
                                    "could not load profile to remove from object \"" + activeForNativeWindows + "\"",
                                    e);
                        }
                        // Params hold one object per role, so when several objects need action,
                        // the last one reached in the loop is the one acted on.
                        windowsMdmParams.setAssignedObjectToDelete(assignedObject);
                        LOGGER.info("profile \"" + activeForNativeWindows + "\" will be removed");

                    } else if (assignedObject.getAssigned() != null && activeForNativeWindows == null) {
                        // handle new profiles which should be installed
                        try {
                            // Loads the managed object's current file through the DAO for the
                            // device's platform, using the customer of the assignment; the
                            // revision record is fetched separately below.
                            windowsMdmParams.setWindowsConfigToApply(
                                    loadWindowsConfig(assignedObject.getAssigned().getManagedObjectId(),
                                            assignedObject.getAssigned().getCustomer().getCustomerId(),
                                            device.getOs().getPlatform()));
                        } catch (Exception e) {
                            LOGGER.error(
                                    "could not load profile to install from object \"" + assignedObject.getAssigned()
                                            + "\"", e);
                        }
                        // The latest revision supplies the id that handleStateDeleteoldProfile or
                        // handleStateApplyProfile makes active in the session, and that
                        // handlePhaseEnd stores on the assigned object.
                        windowsMdmParams.setProfileRevisionToApply(
                                managedObjectRevisionService.getLastRevision(assignedObject.getAssigned().getManagedObjectId()));

                        windowsMdmParams.setAssignedObjectToUpdate(assignedObject);
                        LOGGER.info("profile \"" + assignedObject.getAssigned() + "\" will be installed");

                    } else if (assignedObject.getAssigned() != null && activeForNativeWindows != null
                            && !assignedObject.getAssigned().getChecksum().equals(activeForNativeWindows.getChecksum())) {
                        // handle existing profiles that were modified
                        try {
                            // Replacement builds the old config for removal and then the new one
                            // to apply. Each load fails on its own, so a failed old load still
                            // lets the new config be applied.
                            windowsMdmParams.setWindowsConfigToRemove(
                                    loadWindowsConfigRevision(activeForNativeWindows.getManagedObjectRevisionId(),
                                            device.getOs().getPlatform()));
                        } catch (Exception e) {
                            LOGGER.error(
                                    "could not load profile to remove from object \"" + activeForNativeWindows + "\"",
                                    e);
                        }
                        try {
                            windowsMdmParams.setWindowsConfigToApply(
                                    loadWindowsConfig(assignedObject.getAssigned().getManagedObjectId(),
                                            assignedObject.getAssigned().getCustomer().getCustomerId(),
                                            device.getOs().getPlatform()));
                        } catch (Exception e) {
                            LOGGER.error(
                                    "could not load profile to install from object \"" + assignedObject.getAssigned()
                                            + "\"", e);
                        }
                        windowsMdmParams.setProfileRevisionToApply(
                                managedObjectRevisionService.getLastRevision(assignedObject.getAssigned().getManagedObjectId()));

                        windowsMdmParams.setAssignedObjectToUpdate(assignedObject);
                        LOGGER.info("assigned and active profiles differ, profile \"" + activeForNativeWindows
                                + "\" will be replaced by \"" + assignedObject.getAssigned() + "\"");
                    }

                    // clear current profiles if there are any, as they will be cleared from the device
                    if (windowsMdmParams.getWindowsConfigToRemove() != null) {
                        // Cleared only when a config to remove was loaded; updateInstalledProfiles
                        // rebuilds the set during the finalize step.
                        if (device.getInstalledProfiles() != null) {
                            LOGGER.debug("clearing currently installedProfiles");
                            device.getInstalledProfiles().clear();
                        }
                    }

                }

            } // end of for each assignedObject
        }
    }

    /**
     * Chained from handlePhaseMessage with true, this reuses that message's params, so the objects
     * chosen during the message are written back. Called alone with false, it starts from empty
     * params. In both cases it then reruns the profile comparison against the current session
     * state, which may replace those fields.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePhaseEnd(Device device, boolean performPhaseEndAfterMdmPhase) {

        if (!performPhaseEndAfterMdmPhase) {
            windowsMdmParams = new WindowsMdmParams();
        }

        windowsMdmParams.setActiveTransition(findActiveTransition(device));

        // update last sync dates
        device.setLastSeenDate(new Date());
        device.setLastNativeSyncDate(new Date());

        checkProfilesToSetAndRemove(device);

        // Assigned-object bookkeeping happens only for managed devices; a device reset to wiped or
        // decommissioned during this message keeps its records as they are here.
        if (device.getManagedState().equals(ManagedState.managed)) {
            if (windowsMdmParams.getAssignedObjectToDelete() != null) {
                // remove assignedObjects that are outdated
                device.getAssignedObjects()
                        .remove(em.getReference(AssignedObject.class,
                                                windowsMdmParams.getAssignedObjectToDelete().getAssignedObjectId()));
            }

            if (windowsMdmParams.getAssignedObjectToUpdate() != null) {
                // update assignedObject to be up to date
                windowsMdmParams.setAssignedObjectToUpdate(
                        em.find(AssignedObject.class, windowsMdmParams.getAssignedObjectToUpdate().getAssignedObjectId()));
                // The revision chosen in checkProfilesToSetAndRemove is stored as active under the
                // client key that matches the platform. checkProfilesToSetAndRemove reads that
                // same key, so on the next sync a matching checksum means no action.
                ManagedObjectRevision reference = em.getReference(ManagedObjectRevision.class,
                                                                  windowsMdmParams.getProfileRevisionToApply()
                                                                          .getManagedObjectRevisionId());
                if (device.getOs().isWinPhonePlatform()) {
                    windowsMdmParams.getAssignedObjectToUpdate()
                            .setActiveRevision("native windows phone client", reference);
                } else if (device.getOs().isWinIotPlatform()) {
                    windowsMdmParams.getAssignedObjectToUpdate()
                            .setActiveRevision("native windows iot client", reference);
                } else {
                    windowsMdmParams.getAssignedObjectToUpdate()
                            .setActiveRevision("native windows desktop client", reference);
                }
            }
        }


        // handle possible active or completed transitions because they might affect compliance
        // if there is any active transition, the transition state handler will check compliance.
        if (windowsMdmParams.getActiveTransition() == null) {
            complianceCheckerBean.checkDeviceCompliance(device);
        }

        //as soon as the management state has changed, we have to refresh the ManagementType. Otherwise the device may report
        //not being managed when receiving the device.
        DeviceUtils.refreshManagementType(device);

        // handlePhaseMessage sets the field to null again after a chained call returns, so no
        // params remain after either path.
        windowsMdmParams = null;

    }

    /**
     * Runs one step of the state machine for one incoming message. It builds fresh params holding
     * the active transition, the command id generator and the OS version, runs the profile
     * comparison, and invokes the handler for the current state. The response starts non-final;
     * only the handlers that end the exchange set it final and mark the params finished, which
     * triggers handlePhaseEnd within this same call.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePhaseMessage(SyncML request, SyncML response, final Device device,
                                   String osVersion, WindowsMdmState windowsMdmState, IdGenerator cmdIdGen)
            throws ClientApiOperationException {

        LOGGER.debug("handlePhaseMessage() for dmSessionId=\"" + request.getSyncHdr().getSessionId() + "\"");
        LOGGER.debug("windowsMdmState: " + windowsMdmState);


        windowsMdmParams = new WindowsMdmParams();
        windowsMdmParams.setActiveTransition(findActiveTransition(device));
        windowsMdmParams.setCmdIdGen(cmdIdGen);
        windowsMdmParams.setOsVersion(osVersion);
        windowsMdmParams.setFinished(false);
        this.windowsMdmState = windowsMdmState;

        // Runs before dispatch, so every state handler sees which configs should be removed or
        // applied for this message.
        checkProfilesToSetAndRemove(device);
        // init response
        response.getSyncBody().setFinal(false);

        // call matching state method via reflection
        Map<ManagementPhaseState, Method> managementStateProcessors = new HashMap<>();

        // The state-to-method table is rebuilt from annotations on every message. It relies on the
        // annotation's RUNTIME retention, and each state must be on at most one method, because a
        // second one would replace the first in the map.
        for (Method m : ManagementPhaseHandler.class.getDeclaredMethods()) {
            ManagementStateHandlerMethod managementProcess = m.getAnnotation(ManagementStateHandlerMethod.class);
            if (managementProcess != null) {
                managementStateProcessors.put(managementProcess.state(), m);
            }
        }

        Method mdmStateMethod;
        // A state with no annotated method, such as STATE_FINISHED, finds nothing. In that case no
        // command is added, the response stays non-final and the phase is not ended.
        mdmStateMethod = managementStateProcessors.get(windowsMdmState.getMdmState());
        if (mdmStateMethod != null) {
            try {
                // Every annotated method must declare the parameters (Device, SyncML request,
                // SyncML response) in this order. An exception thrown inside the handler arrives
                // wrapped by reflection and is rethrown as a client API error carrying a 400
                // response.
                mdmStateMethod.invoke(this, device, request, response);
            } catch (Exception ex) {
                LOGGER.error("could not handle windows mdm " + windowsMdmState.getMdmState() + " for " + device, ex);
                throw new ClientApiOperationException("could not handle windows mdm state for " + device, ex,
                                                      Response.status(Response.Status.BAD_REQUEST).build());
            }
        }

        if (windowsMdmParams.isFinished()) {
            handlePhaseEnd(device, true);
        }

        windowsMdmParams = null;
    }

    /**
     * Sends commands for a pending device action or requests the device information.
     * <p>
     * STATE_START -> STATE_GET_INFORMATION -> STATE_DELETE_OLD_PROFILE / STATE_APPLY_CURRENT_PROFILE -> STATE_FINALIZE
     * -> STATE_FINISHED
     */
    @ManagementStateHandlerMethod(state = ManagementPhaseState.STATE_START)
    private void handleStateStart(final Device device, SyncML request, SyncML response) {

        Transition activeTransition = windowsMdmParams.getActiveTransition();

        // The checks run in order: a decommissioned device is unenrolled before any transition is
        // considered. After that, wipe, decommission, lock, unlock, locate, app uninstall and app
        // install are tried in turn. Only when none applies is the regular information request
        // sent.
        if (ManagedState.decommissioned.equals(device.getManagedState())) {
            // decommission case
            LOGGER.info("device is in state decommissioned, unenrolling MDM agent as well for device \"" + device + "\"");
            createUnenrollCommands(response, device);
            switchState(ManagementPhaseState.STATE_DEVICE_WIPE_OR_UNENROLL);
        } else if (windowsMdmParams.getActiveTransition() != null
                && activeTransition.getTransitionType() == TransitionType.wipe
                && !activeTransition.getStatus().equals(TransitionState.STATE_EXPORTED)) {

            // Except for app install, an action transition is acted on only while its status is
            // not STATE_EXPORTED; app install is skipped instead while its status is
            // STATE_WAITS_FOR_EXECUTION.
            LOGGER.info(FOUND_TRANSITION_OF_TYPE + activeTransition.getTransitionType() + "\"");
            createWipeCommands(response);
            // Every action here writes the intermediate state 7, except app install, which writes
            // 13. The matching STATE_DEVICE_ACTION or wipe/unenroll handler later writes 100 on
            // success or -3 on failure.
            updateTransition(activeTransition.getTransitionId(), 7, 0);
            switchState(ManagementPhaseState.STATE_DEVICE_WIPE_OR_UNENROLL);
        } else if (activeTransition != null
                && activeTransition.getTransitionType() == TransitionType.decommission
                && !activeTransition.getStatus().equals(TransitionState.STATE_EXPORTED)) {

            LOGGER.info(FOUND_TRANSITION_OF_TYPE + activeTransition.getTransitionType() + "\"");

            createUnenrollCommands(response, device);
            updateTransition(activeTransition.getTransitionId(), 7, 0);
            switchState(ManagementPhaseState.STATE_DEVICE_WIPE_OR_UNENROLL);
        } else if (activeTransition != null
                && activeTransition.getTransitionType() == TransitionType.lock &&
                !activeTransition.getStatus().equals(TransitionState.STATE_EXPORTED)) {

            LOGGER.info(FOUND_TRANSITION_OF_TYPE + activeTransition.getTransitionType() + "\"");
            createLockCommands(response);
            updateTransition(activeTransition.getTransitionId(), 7, 0);
            switchState(ManagementPhaseState.STATE_DEVICE_ACTION);
        } else if (activeTransition != null && activeTransition.getTransitionType() == TransitionType.unlock
                && !activeTransition.getStatus().equals(TransitionState.STATE_EXPORTED)) {

            LOGGER.info(FOUND_TRANSITION_OF_TYPE + activeTransition.getTransitionType() + "\"");
            createResetLockCodeCommands(response);
            updateTransition(activeTransition.getTransitionId(), 7, 0);
            switchState(ManagementPhaseState.STATE_DEVICE_ACTION);
        } else if (activeTransition != null && activeTransition.getTransitionType() == TransitionType.locate
                && !activeTransition.getStatus().equals(TransitionState.STATE_EXPORTED)) {
            // check if feature is supported by OS version
            if (DeviceUtils.isWindowsMajorVersionOver10(device)) {

                // Reached only when the version check passes; otherwise no command is added, the
                // state stays STATE_START and this message gets an empty, non-final response.
                LOGGER.info(FOUND_TRANSITION_OF_TYPE + activeTransition.getTransitionType() + "\"");
                createGetRemoteFindCommands(response);
                updateTransition(activeTransition.getTransitionId(), 7, 0);
                switchState(ManagementPhaseState.STATE_DEVICE_ACTION);
            }
        } else if (activeTransition != null && activeTransition.getTransitionType() == TransitionType.uninstall_app
                && !activeTransition.getStatus().equals(TransitionState.STATE_EXPORTED)) {

            LOGGER.info(FOUND_TRANSITION_OF_TYPE + activeTransition.getTransitionType() + "\"");
            createUninstallAppCommands(response);
            updateTransition(activeTransition.getTransitionId(), 7, 0);
            switchState(ManagementPhaseState.STATE_DEVICE_ACTION);
        } else if (activeTransition != null && activeTransition.getTransitionType() == TransitionType.install_app
                && !activeTransition.getStatus().equals(TransitionState.STATE_WAITS_FOR_EXECUTION)) {

            LOGGER.info(FOUND_TRANSITION_OF_TYPE + activeTransition.getTransitionType() + "\"");
            // Loads the revision referenced by the transition as an AppRevision entity by its id,
            // for the install command builder.
            AppRevision revisionObject = em.find(AppRevision.class,
                                                 activeTransition.getManagedObjectRevision().getManagedObjectRevisionId());
            createInstallAppCommands(response, revisionObject);
            updateTransition(activeTransition.getTransitionId(), 13, 0);
            switchState(ManagementPhaseState.STATE_DEVICE_ACTION);
        } else {
            WindowsConfig tmpConfig = null;
            try {
                // The active revision's config, if there is one, goes to the information request
                // builder; a load failure is logged and null is passed instead.
                if (windowsMdmState.getActiveManagedObjectRevisionId() != null) {
                    tmpConfig = this.loadWindowsConfigRevision(windowsMdmState.getActiveManagedObjectRevisionId(),
                                                               device.getOs().getPlatform());
                }
            } catch (Exception ex) {
                LOGGER.error("could not load active profile", ex);
            }
            // initial information request
            createGetInformationCommands(response, device, false, tmpConfig, true);
            // App detail commands are added only for desktop, using win32Apps as it stands when
            // this state runs.
            if (device.getOs().isWinDesktopPlatform()) {
                createAppDetailsCommands(response);
            }

            switchState(ManagementPhaseState.STATE_GET_INFORMATION);
        }

    }

    @ManagementStateHandlerMethod(state = ManagementPhaseState.STATE_GET_INFORMATION)
    private void handleStateGetInformation(final Device device, SyncML request, SyncML response) {

        // Reads the reply to the STATE_START request and then picks the next step: remove an old
        // profile if needed, otherwise apply a new one, otherwise finish at once. Removal and
        // apply never go out in the same response; after a removal, STATE_DELETE_OLD_PROFILE sends
        // the apply commands.
        handleGetInformationResults(request, device);
        // personalize profiles before calculating deltas or installing them
        personalizeProfiles(device);

        // Handle data for installed apps
        handleInstalledAppsResult(request, device);

        // response is already filled with commands if there is a profile which should be removed
        boolean deleteCommandsCreated = createRemoveProfileCommands(response, device);
        if (deleteCommandsCreated) {
            switchState(ManagementPhaseState.STATE_DELETE_OLD_PROFILE);
        } else {
            // personalize profiles before calculating deltas or installing them
            personalizeProfiles(device);
            // response is already filled with commands if there is a profile which should be applied
            boolean applyCommandsCreated = createApplyProfileCommands(response, device);
            if (applyCommandsCreated) {
                switchState(ManagementPhaseState.STATE_APPLY_CURRENT_PROFILE);
            } else {
                switchState(ManagementPhaseState.STATE_FINISHED);
                // With nothing to send, only the SCEP results inside the existing installed
                // profile are refreshed, using the statuses extractScepDataFromResult collected
                // from this message.
                updateInstalledScepProfile(device);

                // finish this interaction
                windowsMdmParams.setFinished(true);
                response.getSyncBody().setFinal(true);
            }
        }

    }

    /**
     * Adds the commands which remove the settings of the profile to be removed
     *
     * @param response response to modify
     * @param device   device
     * @return true if there are new commands for the next sync session
     */
    protected boolean createRemoveProfileCommands(SyncML response, Device device) {
        return windowsMdmCommandBuilder.createRemoveProfileCommands(response, device, windowsMdmState, windowsMdmParams);
    }


    /**
     * Adds the commands which apply the settings of the profile matching the server config
     *
     * @param response response to modify
     * @param device   device
     * @return true if there are new commands for the next sync session
     */
    protected boolean createApplyProfileCommands(SyncML response, Device device) {
        return windowsMdmCommandBuilder.createApplyProfileCommands(response, device, windowsMdmState, windowsMdmParams);
    }

    /**
     * This and the command creators below only forward to WindowsMdmCommandBuilder with the
     * arguments each builder method takes; the result handlers later look up the sent commands in
     * the session's command map by command id.
     */
    protected void createAppDetailsCommands(SyncML response) {
        windowsMdmCommandBuilder.createAppDetailsCommands(response, win32Apps);
    }

    protected void createWipeCommands(SyncML response) {
        windowsMdmCommandBuilder.createWipeCommands(response, windowsMdmState, windowsMdmParams);
    }

    protected void createUnenrollCommands(SyncML response, Device device) {
        windowsMdmCommandBuilder.createUnenrollCommands(response, device, windowsMdmState, windowsMdmParams);
    }

    protected void createLockCommands(SyncML response) {
        windowsMdmCommandBuilder.createLockCommands(response, windowsMdmState, windowsMdmParams);
    }

    protected void createResetLockCodeCommands(SyncML response) {
        windowsMdmCommandBuilder.createResetLockCodeCommands(response, windowsMdmState, windowsMdmParams);
    }

    protected void createGetInformationCommands(SyncML response, Device device, boolean finalize, WindowsConfig tmpConfig,
                                                boolean requestApps) {
        windowsMdmCommandBuilder
                .createGetInformationCommands(response, device, finalize, windowsMdmParams, tmpConfig, requestApps);
    }

    protected void createGetRemoteFindCommands(SyncML response) {
        windowsMdmCommandBuilder.createRemoteFindCommands(response, windowsMdmState, windowsMdmParams);
    }

    protected void createUninstallAppCommands(SyncML response) {
        windowsMdmCommandBuilder.createUninstallAppCommands(response, windowsMdmParams);
    }

    protected void createInstallAppCommands(SyncML response, AppRevision revisionObject) {
        windowsMdmCommandBuilder.createInstallAppCommands(response, windowsMdmParams, revisionObject);
    }

    @ManagementStateHandlerMethod(state = ManagementPhaseState.STATE_DELETE_OLD_PROFILE)
    private void handleStateDeleteoldProfile(final Device device, SyncML request, SyncML response) {
        // Processes the removal reply and then makes the revision about to be applied the active
        // one before the apply commands are built, so the session already points at the new
        // profile while it is installed.
        handleRemoveProfileResults(request, device);

        // update active managedObjectId for ongoing sync processes
        if (windowsMdmParams.getProfileRevisionToApply() != null) {
            windowsMdmState.setActiveManagedObjectRevisionId(windowsMdmParams.getProfileRevisionToApply().getManagedObjectRevisionId());
        }

        // personalize profiles before calculating deltas or installing them
        personalizeProfiles(device);

        // response gets already filled, if there are commands
        boolean commandsCreated = createApplyProfileCommands(response, device);
        if (commandsCreated) {
            switchState(ManagementPhaseState.STATE_APPLY_CURRENT_PROFILE);
        } else {
            // check all profiles that they are correct
            WindowsConfig tmpConfig = null;
            try {
                if (windowsMdmState.getActiveManagedObjectRevisionId() != null) {
                    tmpConfig = this.loadWindowsConfigRevision(windowsMdmState.getActiveManagedObjectRevisionId(),
                                                               device.getOs().getPlatform());
                }
            } catch (Exception ex) {
                LOGGER.error("could not load active profile", ex);
            }
            // With nothing to apply, the phase goes straight to a validation request: finalize is
            // true and apps are not requested, unlike the first request in STATE_START.
            createGetInformationCommands(response, device, true, tmpConfig, false);
            switchState(ManagementPhaseState.STATE_FINALIZE);
        }

    }

    @ManagementStateHandlerMethod(state = ManagementPhaseState.STATE_APPLY_CURRENT_PROFILE)
    private void handleStateApplyProfile(final Device device, SyncML request, SyncML response) {

        handleApplyProfileResults(request, device);
        // The active revision is switched only when an apply config exists; personalizeProfiles
        // sets that config to null on failure. The validation request below then reads the profile
        // that is now active.
        if (windowsMdmParams.getWindowsConfigToApply() != null) {
            windowsMdmState.setActiveManagedObjectRevisionId(
                    windowsMdmParams.getProfileRevisionToApply().getManagedObjectRevisionId());
        }

        // do validation run if all commands are sent out
        WindowsConfig tmpConfig = null;
        try {
            if (windowsMdmState.getActiveManagedObjectRevisionId() != null) {
                tmpConfig = this.loadWindowsConfigRevision(windowsMdmState.getActiveManagedObjectRevisionId(),
                                                           device.getOs().getPlatform());
            }
        } catch (Exception ex) {
            LOGGER.error("could not load active profile", ex);
        }
        createGetInformationCommands(response, device, true, tmpConfig, false);
        switchState(ManagementPhaseState.STATE_FINALIZE);

    }

    @ManagementStateHandlerMethod(state = ManagementPhaseState.STATE_DEVICE_ACTION)
    private void handleStateDeviceAction(final Device device, SyncML request, SyncML response) {

        // Routes the reply to the result handler for the action sent in STATE_START, chosen by
        // transition type. Whatever the outcome, the exchange ends here and handlePhaseEnd runs.
        Transition activeTransition = windowsMdmParams.getActiveTransition();

        if (activeTransition != null && activeTransition.getTransitionType() == TransitionType.lock) {

            handleLockResults(request);

        } else if (activeTransition != null && activeTransition.getTransitionType() == TransitionType.unlock) {

            handleResetLockCodeResults(request, device);
        } else if (activeTransition != null && activeTransition.getTransitionType() == TransitionType.locate) {

            handleRemoteFindResults(request, device);
        } else if (activeTransition != null && activeTransition.getTransitionType() == TransitionType.uninstall_app) {

            handleUninstallAppResults(request, device);
        } else if (activeTransition != null && activeTransition.getTransitionType() == TransitionType.install_app) {

            handleInstallAppResults(request, device);
        }

        // a check or anything else will be done in the matching handle phase end method
        switchState(ManagementPhaseState.STATE_FINISHED);
        // finish this interaction
        response.getSyncBody().setFinal(true);

        windowsMdmParams.setFinished(true);
    }

    @ManagementStateHandlerMethod(state = ManagementPhaseState.STATE_DEVICE_WIPE_OR_UNENROLL)
    private void handleStateDeviceWipeorUnenroll(final Device device, SyncML request, SyncML response) {

        Transition activeTransition = windowsMdmParams.getActiveTransition();

        // A decommissioned device without a decommission transition still reaches the unenroll
        // handler, which accepts a null transition; a wipe reply is evaluated only when a wipe
        // transition is active.
        if (activeTransition != null && activeTransition.getTransitionType() == TransitionType.wipe) {
            handleWipeResults(request, device);
        } else if (activeTransition != null && activeTransition.getTransitionType() == TransitionType.decommission ||
                device.getManagedState() == ManagedState.decommissioned) {
            handleUnenrollResults(request, device);
        }

        // a check or anything, else will be done in the matching handle phase end method
        switchState(ManagementPhaseState.STATE_FINISHED);
        // finish this interaction
        response.getSyncBody().setFinal(true);
        windowsMdmParams.setFinished(true);

    }

    @ManagementStateHandlerMethod(state = ManagementPhaseState.STATE_FINALIZE)
    private void handleStateFinished(final Device device, SyncML request, SyncML response) {

        // Reads the validation reply: device properties and certificates first, then the
        // installed-profile entry, built by comparing the reported node values with the active
        // profile.
        handleFinalizeCommand(request, device);
        // store installed profiles in device
        updateInstalledProfiles(request, device);

        switchState(ManagementPhaseState.STATE_FINISHED);
        // finish this interaction
        response.getSyncBody().setFinal(true);
        windowsMdmParams.setFinished(true);
    }

    /**
     * personalizes profiles in WindowsMdmParams
     *
     * @param device device
     */
    protected void personalizeProfiles(Device device) {
        // Personalization works on text: the config is serialized to XML, profileTools rewrites
        // that text in place for this device and transition, and the result is parsed back for the
        // device's platform.
        if (windowsMdmParams.getWindowsConfigToApply() != null) {
            try {
                String tmp = WindowsConfig.toXml(windowsMdmParams.getWindowsConfigToApply());
                StringBuilder data = new StringBuilder(tmp);
                profileTools.personalizeData(data, device, windowsMdmParams.getActiveTransition());
                windowsMdmParams.setWindowsConfigToApply(
                        WindowsConfig.fromXml(data.toString(), device.getOs().getPlatform()));
            } catch (Exception ex) {
                LOGGER.error(
                        "could not personalize profile to be applied, will not apply any profile changes", ex);
                // Dropping the apply config makes the later apply step find nothing to send, and
                // the active revision is then not switched in handleStateApplyProfile.
                windowsMdmParams.setWindowsConfigToApply(null);
            }
        }

        if (windowsMdmParams.getWindowsConfigToRemove() != null) {
            try {
                String tmp = WindowsConfig.toXml(windowsMdmParams.getWindowsConfigToRemove());
                StringBuilder data = new StringBuilder(tmp);
                profileTools.personalizeData(data, device, windowsMdmParams.getActiveTransition());
                WindowsConfig tmpCfg = WindowsConfig.fromXml(data.toString(), device.getOs().getPlatform());
                windowsMdmParams.setWindowsConfigToRemove(tmpCfg);
            } catch (Exception ex) {
                LOGGER.error("could not personalize profile to be removed, "
                        + "will compare against non-personalized profile", ex);
            }
        }

    }

    protected void handleGetInformationResults(SyncML message, Device device) {
        // Status and Results are indexed by the command id they answer; if a reply holds two
        // entries for the same id, the later one is kept.
        HashMap<String, Status> informationStatus = new HashMap<>();
        for (Status status : message.getSyncBody().getStatusList()) {
            informationStatus.put(status.getCmdRef(), status);
        }
        HashMap<String, Results> informationResults = new HashMap<>();
        for (Results results : message.getSyncBody().getResultList()) {
            informationResults.put(results.getCmdRef(), results);
            // Results are routed by command id: 4 goes to the EAS account scan, 5 to the SCEP
            // status scan, 2 to certificate parsing, 15 to the IMAP account scan, and 16 stores
            // the raw Win32 inventory content.
            if (results.getCmdRef().equals("4")) {
                // flatten eas accounts and check against the ones that should be on the device
                extractEasAccountDataFromResult(results);
                continue;
            } else if (results.getCmdRef().equals("5")) {
                extractScepDataFromResult(results, device);
                continue;
            } else if (results.getCmdRef().equals("2")) {
                // Get Informations certificates
                extractCertificateData(message, device);
                continue;
            } else if (results.getCmdRef().equals("15")) {
                extractImapDataFromResult(results);
                continue;
            } else if (results.getCmdRef().equals("16")) {
                // Only the first item's content is kept.
                win32Apps = results.getItems().get(0).getData().getContent();
            }
        }

        // handle storage card info
        if (!WindowsMdmUtilities.isWinPhone81OrHigher(windowsMdmParams.getOsVersion())) {

            // For older versions, the property stays "unavailable" unless status 3 has the content
            // 200 and its result holds the Storage/Disable node. Boolean.parseBoolean maps "true",
            // in any letter case, to "disabled" and any other text, including "false", to
            // "enabled".
            Status status = informationStatus.get("3");
            String storageCardStatus = "unavailable";
            if (status != null && Integer.toString(200).equals(status.getData().getContent())) {
                Results result = informationResults.get("3");
                List<Item> items = result.getItems();
                for (Item item : items) {
                    if (item.getSource().getLocURI().equals("./Vendor/MSFT/Storage/Disable")) {
                        Boolean currentlySdCardDisabled = Boolean.parseBoolean(item.getData().getContent());
                        if (currentlySdCardDisabled) {
                            storageCardStatus = "disabled";
                        } else {
                            storageCardStatus = "enabled";
                        }
                    }
                }

            }
            device.setProperty("Storage card status", storageCardStatus, DevicePropertyType.device);
        } else {
            // device should not have the property at all now that it is not relevant anymore
            device.removeProperty("Storage card status");
        }

        // handle AET

        if (windowsMdmParams.getAet() != null && OsPlatform.windowsdesktop != device.getOs().getPlatform()) {
            // Runs only when these params hold a token and the device is not desktop. When status
            // 6 has the content 200, the expiry of the token's certificate is stored as epoch
            // milliseconds.
            Status statusAet = informationStatus.get("6");
            if (statusAet != null && Integer.toString(200).equals(statusAet.getData().getContent())) {
                LOGGER.info("successfully replaced old AET, storing valid until timestamp in device \"" + device + "\"");
                device.setProperty("WP AET Expiry",
                                   String.valueOf(windowsMdmParams.getAet().getEnterpriseCertificateInfo().getValidTo().getTime()),
                                   DevicePropertyType.server);
            } else {
                LOGGER.warn("could not replace AET for device \"" + device + "\", status is " + statusAet);
            }
        }

        // handle Push PFN update
        String currentPFN = device.getPropertyValue("Push PFN");
        // Runs only while the stored PFN differs from the configured one; after status 7 reports
        // 200, the stored value matches and later syncs skip this block.
        if (currentPFN == null || !currentPFN.equals(mdmSystemConfiguration.getCoreWinPhonePushPFN())) {
            Status status = informationStatus.get("7");
            if (status != null && Integer.toString(200).equals(status.getData().getContent())) {
                LOGGER.info("successfully replaced old PushPFN, storing it in device \"" + device + "\"");
                device.setProperty("Push PFN", String.valueOf(mdmSystemConfiguration.getCoreWinPhonePushPFN()),
                                   DevicePropertyType.server);
                device.setProperty("Push PFN update date", String.valueOf(System.currentTimeMillis()),
                                   DevicePropertyType.server);
            } else {
                LOGGER.warn("could not replace Push PFN for device \"" + device + "\", status is " + status);
            }
        }

        // Properties from the reply are written before the model and OS updates below, because
        // both read those properties back.
        Transition activeTransition;
        // get informations about the device
        new DeviceInformationHandler().updateDevicePropertiesFromResponse(message, device);

        // handle device model
        updateModelName(device);

        // Each platform keeps its version under its own property key; a phone version starting
        // with "8." selects a different OS prefix in updateDeviceOs.
        if (device.getOs().isWinPhonePlatform()) {
            updateDeviceOs(device, device.getPropertyValue("WinPhoneVersion"));
        } else if (device.getOs().isWinDesktopPlatform()) {
            updateDeviceOs(device, device.getPropertyValue("WinDesktopVersion"));
        } else if (device.getOs().isWinIotPlatform()) {
            updateDeviceOs(device, device.getPropertyValue("WinIotVersion"));
        }

        // handle certificates
        extractCertificateData(message, device);

        // handle Sync Transition
        activeTransition = windowsMdmParams.getActiveTransition();
        // A sync transition counts as complete once this information round has been processed.
        if (activeTransition != null && activeTransition.getTransitionType() == TransitionType.sync) {
            updateTransition(activeTransition.getTransitionId(), 100, 0);
        }

    }

    /**
     * Handle the Results for the Installed Apps
     */
    protected void handleInstalledAppsResult(SyncML message, Device device) {
        // the status for the information in the installed apps/the installed apps themselves
        List<InstalledApp> installedApps = new ArrayList<>();


        // Builds the whole app list from the inventory replies: 16 holds Win32 programs, while 17,
        // 18 and 19 are slash-separated package lists tagged "nonstore", "store" and "system". The
        // combined list is then handed to DeviceSyncTools to reconcile with the device's stored
        // apps.
        for (Results results : message.getSyncBody().getResultList()) {

            if (results.getCmdRef().equals("16")) {

                handleResultForWin32Apps(installedApps, results.getItems());

            } else if (results.getCmdRef().equals("17")) {

                String installedNonStoreApplications = results.getItems().get(0).getData().getContent();
                if (!StringUtils.isEmpty(installedNonStoreApplications)) {
                    // Example: "A_1.0_x64__k/B" splits into "A_1.0_x64__k" and "B", giving apps
                    // named "A" and "B" whose identifiers are the full strings.
                    String[] apps = installedNonStoreApplications.split("/");

                    for (String appString : apps) {
                        installedApps.add(createInstalledAppForAppStore(appString, "nonstore"));
                    }
                }

            } else if (results.getCmdRef().equals("18")) {

                String installedNonStoreApplications = results.getItems().get(0).getData().getContent();
                if (!StringUtils.isEmpty(installedNonStoreApplications)) {
                    String[] apps = installedNonStoreApplications.split("/");

                    for (String appString : apps) {
                        installedApps.add(createInstalledAppForAppStore(appString, "store"));
                    }
                }
            } else if (results.getCmdRef().equals("19")) {

                String installedNonStoreApplications = results.getItems().get(0).getData().getContent();
                if (!StringUtils.isEmpty(installedNonStoreApplications)) {
                    String[] apps = installedNonStoreApplications.split("/");

                    for (String appString : apps) {
                        installedApps.add(createInstalledAppForAppStore(appString, "system"));
                    }
                }
            }
        }

        // synchronize installed apps from system (db) and from the information from the message
        DeviceSyncTools.synchronizeInstalledApps(device, installedApps);
    }

    /**
     * The inventory arrives as one item per property, so the Name, Version and MsiProductCode
     * items of a program are joined by the id segment of their path, in any order. For example,
     * ".../Win32InstalledProgram/p-1/Name" and ".../p-1/Version" fill one app keyed "p-1". Items
     * for other properties are ignored, and the output order follows the HashMap, so it is
     * unspecified.
     */
    private void handleResultForWin32Apps(List<InstalledApp> installedApps, List<Item> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        Map<String, InstalledApp> tmpMap = new HashMap<>();

        //get programm inventory items
        Pattern namePattern = Pattern.compile(".\\/Vendor\\/MSFT\\/Win32AppInventory\\/Win32InstalledProgram" + REGEX_FOR_ID + "\\/Name");
        Pattern versionPattern = Pattern.compile(".\\/Vendor\\/MSFT\\/Win32AppInventory\\/Win32InstalledProgram" + REGEX_FOR_ID + "\\/Version");
        Pattern productIdPattern = Pattern.compile(".\\/Vendor\\/MSFT\\/Win32AppInventory\\/Win32InstalledProgram" + REGEX_FOR_ID + "\\/MsiProductCode");
        for (Item item : items) {
            String locUri = item.getSource().getLocURI();
            Matcher nameMatcher = namePattern.matcher(locUri);
            Matcher versionMatcher = versionPattern.matcher(locUri);
            Matcher productIdMatcher = productIdPattern.matcher(locUri);
            if (nameMatcher.matches()) {
                String id = nameMatcher.group(1);
                if (tmpMap.get(id) != null) {
                    tmpMap.get(id).setName(item.getData().getContent());
                } else {
                    InstalledApp app = new InstalledApp();
                    app.setName(item.getData().getContent());
                    app.setStatus("win32");
                    tmpMap.put(id, app);
                }
            } else if (versionMatcher.matches()) {
                String id = versionMatcher.group(1);
                if (tmpMap.get(id) != null) {
                    tmpMap.get(id).setVersion(item.getData().getContent());
                } else {
                    InstalledApp app = new InstalledApp();
                    app.setVersion(item.getData().getContent());
                    app.setStatus("win32");
                    tmpMap.put(id, app);
                }
            } else if (productIdMatcher.matches()) {
                // The product code is reduced by removeBracesFromProductId, so "{X}" becomes "X";
                // an empty result falls back to the inventory id and marks the app not removable.
                String productId = removeBracesFromProductId(item.getData().getContent());
                String id = productIdMatcher.group(1);
                if (tmpMap.get(id) != null) {
                    // if the product id empty the app is not removable
                    tmpMap.get(id).setIdentifier(StringUtils.isEmpty(productId) ? id : productId);
                    tmpMap.get(id).setManagementFlags(StringUtils.isEmpty(productId) ? InstalledApp.INSTALLED_APP_MANAGEMENT_FLAG_NOT_REMOVABLE : InstalledApp.INSTALLED_APP_MANAGEMENT_FLAG_REMOVABLE);
                } else {
                    InstalledApp app = new InstalledApp();

                    // if the product id empty the app is not removable
                    app.setIdentifier(StringUtils.isEmpty(productId) ? id : productId);
                    app.setManagementFlags(StringUtils.isEmpty(productId) ? InstalledApp.INSTALLED_APP_MANAGEMENT_FLAG_NOT_REMOVABLE : InstalledApp.INSTALLED_APP_MANAGEMENT_FLAG_REMOVABLE);

                    app.setStatus("win32");
                    tmpMap.put(id, app);
                }
            }
        }
        for (Map.Entry<String, InstalledApp> entry : tmpMap.entrySet()) {
            installedApps.add(entry.getValue());
        }
    }

    /**
     * Drops the first and last characters without checking what they are: "{AB}" gives "AB" and
     * "{}" gives "". A one-character value makes substring throw, which is logged and returns
     * null. Null or empty input also returns null.
     */
    protected String removeBracesFromProductId(final String content) {
        if (!StringUtils.isEmpty(content)) {
            try {
                return content.substring(1, content.length() - 1);
            } catch (Exception e) {
                LOGGER.debug("ProductId of the installed app is malformed " + content, e);
                return null;
            }
        }

        return null;
    }

    /**
     * The name is the text before the first underscore, so "Pkg_1.0_x86" gives "Pkg", while the
     * identifier keeps the whole string. Only "store" apps get the removable flag; the others keep
     * InstalledApp's default flags.
     */
    private InstalledApp createInstalledAppForAppStore(String appString, String type) {
        String name = appString;

        if (name.contains("_")) {
            name = appString.split("_")[0];
        }

        InstalledApp app = new InstalledApp();
        app.setIdentifier(appString);
        app.setName(name);
        app.setStatus(type);
        if ("store".equals(type)) {
            app.setManagementFlags(InstalledApp.INSTALLED_APP_MANAGEMENT_FLAG_REMOVABLE);
        }

        return app;
    }

    protected void handleApplyProfileResults(SyncML message, Device device) {
        // The id of the passcode command was stored on the device when the command was built; when
        // that property is absent, the comparison with null below never matches.
        String installPasscodeCommandIdString = device.getPropertyValue("Install passcode sequence command id");

        List<Status> statusList = message.getSyncBody().getStatusList();
        // check if passcode has been set, they have the commandId for easy assignment
        for (Status status : statusList) {
            // Copies each status content onto the command it answers, found through the session's
            // command map, so later steps can see the device's reply per command.
            OmaDmCommand omaDmCommand = windowsMdmState.getCommandMap().get(status.getCmdRef());

            if (omaDmCommand != null) {
                Data data = status.getData();
                if (data != null) {
                    omaDmCommand.setResult(data.getContent());
                }
            }

            if (status.getCmdRef().equals(installPasscodeCommandIdString)) {
                Data data = status.getData();
                // After a 200, the stored command id is removed, so a later reply that reuses the
                // same command id cannot mark the passcode again.
                if (data != null && Integer.toString(200).equals(data.getContent())) {
                    device.setProperty("PasscodePresent", "1", DevicePropertyType.device);
                    device.removeProperty("Install passcode sequence command id");
                }
            }
        }
    }

    protected void handleRemoveProfileResults(SyncML message, Device device) {
        // The stored id of the passcode-removal command; it is matched only when the status is not
        // one of 4, 3 or 15, because those come first in the branch chain.
        String removePasscodeCommandIdString = device.getPropertyValue("Remove passcode sequence command id");

        // extract exchange accounts from message
        List<Status> statusList = message.getSyncBody().getStatusList();

        for (Status status : statusList) {
            if (status.getCmdRef().equals("4")) {
                // The raw statuses and result items for commands 4, 3 and 15 are kept in params,
                // and the EAS, SCEP and IMAP scans run again on this reply; the command map update
                // below runs for every status.
                windowsMdmParams.setStatusForEasAccounts(status);
            } else if (status.getCmdRef().equals("3")) {
                windowsMdmParams.setStatusForRestrictions(status);
            } else if (status.getCmdRef().equals("15")) {
                windowsMdmParams.setStatusForImapAccounts(status);
            } else if (status.getCmdRef().equals(removePasscodeCommandIdString)) {
                // response already got saved in next line
                Data data = status.getData();
                if (data != null && Integer.toString(200).equals(data.getContent())) {

                    device.setProperty("PasscodePresent", "0", DevicePropertyType.device);
                    device.removeProperty("Remove passcode sequence command id");
                }
            }
            OmaDmCommand omaDmCommand = windowsMdmState.getCommandMap().get(status.getCmdRef());

            if (omaDmCommand != null) {
                Data data = status.getData();
                if (data != null) {
                    omaDmCommand.setResult(data.getContent());
                }
            }
        }
        List<Results> resultList = message.getSyncBody().getResultList();
        for (Results results : resultList) {
            if (results.getCmdRef().equals("4")) {
                windowsMdmParams.setResultItemsForEasAccounts(results.getItems());
                // flatten eas accounts and check against the ones that should be on the device
                extractEasAccountDataFromResult(results);
            } else if (results.getCmdRef().equals("5")) {
                extractScepDataFromResult(results, device);
            } else if (results.getCmdRef().equals("3")) {
                windowsMdmParams.setResultItemsForRestrictions(results.getItems());
            } else if (results.getCmdRef().equals("15")) {
                windowsMdmParams.setResultItemsForImapAccounts(results.getItems());
                extractImapDataFromResult(results);
            }
        }

    }

    /**
     * Looks for replies to commands that set the RemoteLock/Lock node. A 200 from any such command
     * counts as success even if another one returned 405. The transition then gets 100, or -3 with
     * error -71 in the 405 case, or -3 with error 0.
     */
    protected void handleLockResults(SyncML message) {
        Transition activeTransition;
        boolean successful = false;
        boolean noPasscode = false;

        List<Status> statusList = message.getSyncBody().getStatusList();

        for (Status status : statusList) {
            OmaDmCommand omaDmCommand = windowsMdmState.getCommandMap().get(status.getCmdRef());

            if (omaDmCommand != null) {
                Data data = status.getData();
                if (data != null) {
                    omaDmCommand.setResult(data.getContent());
                }
                for (OmaDmCommandParameter param : omaDmCommand.getParameter()) {
                    if (param.getNode().equals("./Vendor/MSFT/RemoteLock/Lock")) {
                        if (omaDmCommand.getResult().equals(String.valueOf(200))) {
                            successful = true;
                        } else if (omaDmCommand.getResult().equals(String.valueOf(405))) {
                            // no passcode was defined on device
                            noPasscode = true;
                        }
                    }

                }

            }

        }

        activeTransition = windowsMdmParams.getActiveTransition();
        if (successful) {
            updateTransition(activeTransition.getTransitionId(), 100, 0);
        } else if (noPasscode) {
            // reports, that passcode has not been set inside the OS
            updateTransition(activeTransition.getTransitionId(), -3, -71);
        } else {
            // lock was not successful
            updateTransition(activeTransition.getTransitionId(), -3, 0);
        }
    }

    /**
     * Success needs a 200 on the command that sets LockAndResetPIN. The new PIN is taken from any
     * result item at the NewPINValue node whether or not that command succeeded, and it is stored
     * on the device with a timestamp in the JVM's default time zone. On success it is also copied
     * onto the transition as "unlockPasscode".
     */
    protected void handleResetLockCodeResults(SyncML message, Device device) {
        boolean successful = false;

        List<Status> statusList = message.getSyncBody().getStatusList();

        for (Status status : statusList) {
            OmaDmCommand omaDmCommand = windowsMdmState.getCommandMap().get(status.getCmdRef());
            if (omaDmCommand != null) {
                Data data = status.getData();
                if (data != null) {
                    omaDmCommand.setResult(data.getContent());
                }

                for (OmaDmCommandParameter param : omaDmCommand.getParameter()) {
                    if (param.getNode().equals("./Vendor/MSFT/RemoteLock/LockAndResetPIN")
                            && omaDmCommand.getResult().equals(String.valueOf(200))) {
                        successful = true;
                    }
                }
            }

        }

        // check if we received a lock code with the request
        String newLockCode = null;
        List<Results> resultList = message.getSyncBody().getResultList();
        for (Results results : resultList) {
            for (Item item : results.getItems()) {
                if (item.getSource().getLocURI().equals("./Vendor/MSFT/RemoteLock/NewPINValue")) {

                    // save pin in device
                    LOGGER.debug("received new lock code for device \"" + device + "\"");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    newLockCode = item.getData().getContent();
                    device.setProperty("Passcode reset to", newLockCode,
                                       DevicePropertyType.device);
                    device.setProperty("Passcode reset at", sdf.format(new Date()),
                                       DevicePropertyType.device);
                }
            }
        }

        if (successful) {
            updateTransition(windowsMdmParams.getActiveTransition().getTransitionId(), 100, 0);
            if (newLockCode != null) {
                Transition tmp = em.find(Transition.class, windowsMdmParams.getActiveTransition().getTransitionId());
                tmp.setProperty("unlockPasscode", newLockCode);
            }
        } else {
            // reset was not successful
            updateTransition(windowsMdmParams.getActiveTransition().getTransitionId(), -3, 0);
        }

    }

    /**
     * Accepts 200 or 202 on the command that sets RemoteWipe/doWipe as success. The unenroll event
     * is generated before resetAllDeviceData runs, so it is built from the device as it was before
     * the reset.
     */
    protected void handleWipeResults(SyncML message, Device device) {
        boolean successful = false;

        List<Status> statusList = message.getSyncBody().getStatusList();

        for (Status status : statusList) {
            OmaDmCommand omaDmCommand = windowsMdmState.getCommandMap().get(status.getCmdRef());
            if (omaDmCommand != null) {
                Data data = status.getData();
                if (data != null) {
                    omaDmCommand.setResult(data.getContent());
                }
                for (OmaDmCommandParameter param : omaDmCommand.getParameter()) {
                    if (param.getNode().equals("./Vendor/MSFT/RemoteWipe/doWipe") && (omaDmCommand.getResult()
                            .equals(String.valueOf(200)) || omaDmCommand.getResult()
                            .equals(String.valueOf(202)))) {
                        successful = true;
                    }
                }
            }

        }

        if (successful) {
            updateTransition(windowsMdmParams.getActiveTransition().getTransitionId(), 100, 0);
            eventDataEvents.fire(
                    EventGenerator.generateUnenrollEventData(device, "mdm_agent"));
            DeviceUtils.resetAllDeviceData(device, ManagedState.wiped);

        } else {
            // wipe was not successful
            updateTransition(windowsMdmParams.getActiveTransition().getTransitionId(), -3, 0);
        }
    }

    /**
     * Accepts 200 or 202 on the DMClient/Unenroll command as success. Both outcomes update the
     * transition only when one exists, because a decommissioned device can reach this point
     * without a transition. On success the event is fired before the device data is reset to
     * decommissioned.
     */
    protected void handleUnenrollResults(SyncML message, Device device) {
        boolean successful = false;

        List<Status> statusList = message.getSyncBody().getStatusList();

        for (Status status : statusList) {
            OmaDmCommand omaDmCommand = windowsMdmState.getCommandMap().get(status.getCmdRef());
            if (omaDmCommand != null) {
                Data data = status.getData();
                if (data != null) {
                    omaDmCommand.setResult(data.getContent());
                }
                for (OmaDmCommandParameter param : omaDmCommand.getParameter()) {
                    if (param.getNode().equals("./Vendor/MSFT/DMClient/Unenroll") && (omaDmCommand.getResult()
                            .equals(String.valueOf(200)) || omaDmCommand.getResult()
                            .equals(String.valueOf(202)))) {
                        successful = true;
                    }
                }
            }

        }

        if (successful) {
            // the device may be decommissioned without an active transition
            if (windowsMdmParams.getActiveTransition() != null) {
                updateTransition(windowsMdmParams.getActiveTransition().getTransitionId(), 100, 0);
            }

            eventDataEvents.fire(
                    EventGenerator.generateUnenrollEventData(device, "mdm_agent"));
            DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);
        } else {
            // unenroll was not successful
            if (windowsMdmParams.getActiveTransition() != null) {
                updateTransition(windowsMdmParams.getActiveTransition().getTransitionId(), -3, 0);
            }
        }
    }

    protected void handleRemoteFindResults(SyncML message, Device device) {
        boolean successful = false;

        List<Status> statusList = message.getSyncBody().getStatusList();
        String commandResult = null;
        // Success needs 200 or 202 on the command that sets RemoteFind/Location; commandResult
        // keeps the last such result for logging and for choosing the error code.
        for (Status status : statusList) {
            OmaDmCommand omaDmCommand = windowsMdmState.getCommandMap().get(status.getCmdRef());
            if (omaDmCommand != null) {
                Data data = status.getData();
                if (data != null) {
                    omaDmCommand.setResult(data.getContent());
                }
                for (OmaDmCommandParameter param : omaDmCommand.getParameter()) {
                    if (param.getNode().equals("./Vendor/MSFT/RemoteFind/Location")) {
                        if (omaDmCommand.getResult().equals(String.valueOf(200)) || omaDmCommand.getResult()
                                .equals(String.valueOf(202))) {
                            successful = true;
                        }
                        commandResult = omaDmCommand.getResult();
                    }
                }
            }

        }

        if (successful) {
            updateTransition(windowsMdmParams.getActiveTransition().getTransitionId(), 100, 0);

            String latitude = "";
            String longitude = "";
            String accuracy = "";
            List<Results> resultList = message.getSyncBody().getResultList();
            for (Results results : resultList) {
                // Location values are read from results by command id: 9 is latitude, 10
                // longitude, 12 accuracy and 14 the age; each is taken from the first item.
                if (results.getCmdRef().equals("9")) {
                    // latitude
                    latitude = results.getItems().get(0).getData().getContent();
                }
                if (results.getCmdRef().equals("10")) {
                    // longitude
                    longitude = results.getItems().get(0).getData().getContent();
                }
                if (results.getCmdRef().equals("11")) {
                    // altitude is not evaluated
                }
                if (results.getCmdRef().equals("12")) {
                    // accuracy
                    accuracy = results.getItems().get(0).getData().getContent();
                }
                if (results.getCmdRef().equals("13")) {
                    // speed is not evaluated
                }
                if (results.getCmdRef().equals("14")) {
                    // locationAge
                    Long age = Long.parseLong(results.getItems().get(0).getData().getContent());
                    // The raw age is multiplied by 100 and read as nanoseconds, so it arrives in
                    // 100-nanosecond units: 50000000 becomes 5000000000 ns and is stored as 5000
                    // ms.
                    age = TimeUnit.NANOSECONDS.toMillis(age * 100L);
                    device.setProperty("locationAge", String.valueOf(age),
                                       DevicePropertyType.device);
                }
            }

            // The location is stored only when isLocationValid accepts it; the transition has
            // already been marked successful either way.
            if (isLocationValid(latitude, longitude, accuracy)) {
                device.setProperty("location", latitude + "," + longitude + "(+-" + accuracy + "m)",
                                   DevicePropertyType.device);
                device.setProperty("locationSyncDate",
                                   String.valueOf(System.currentTimeMillis()),
                                   DevicePropertyType.device);
            }

        } else {
            LOGGER.info(
                    "Could not localize device (id=" + device.getId() + "). Command result is: " + commandResult);
            // A 425 result gets error code -117 and any other failure gets -116.
            if (String.valueOf(425).equals(commandResult)) {
                updateTransition(windowsMdmParams.getActiveTransition().getTransitionId(), -3, -117);
            } else {
                updateTransition(windowsMdmParams.getActiveTransition().getTransitionId(), -3, -116);
            }
        }
    }

    /**
     * Needs non-empty latitude and longitude and a whole-number accuracy of at least 0. For
     * example, ("1.5", "2.5", "15") passes, accuracy "0" passes, but "15.5" or "abc" fails
     * parseInt, stays at -1 and is rejected.
     */
    boolean isLocationValid(String latitude, String longitude, String accuracy) {

        int accuracyNumber = -1;
        try {
            accuracyNumber = Integer.parseInt(accuracy);
        } catch (NumberFormatException e) {
            LOGGER.debug("requested accuracy is not a number");
        }

        return !StringUtils.isAnyEmpty(latitude, longitude) && accuracyNumber >= 0;

    }

    protected void handleUninstallAppResults(SyncML message, Device device) {
        // Only the first status for command 21's uninstall counterpart, command 20, is read; 200
        // or 404 counts as success. Without such a status the result stays "unknown" and the
        // transition fails with -3 and -82. On success, the transition is completed here only for
        // apps whose "appType" is "win32".
        boolean successful = false;
        String commandResultStatus = "unknown";

        List<Status> statusList = message.getSyncBody().getStatusList();

        for (Status status : statusList) {
            if (!status.getCmdRef().equals("20")) {
                continue;
            }
            commandResultStatus = status.getData().getContent();

            if (String.valueOf(200).equals(commandResultStatus) || String.valueOf(404).equals(commandResultStatus)) {
                successful = true;
            }
            break;
        }

        if (successful) {
            String appStatus = windowsMdmParams.getActiveTransition().getPropertyValue("appType");
            if ("win32".equals(appStatus)) {
                updateTransition(windowsMdmParams.getActiveTransition().getTransitionId(), 100, 0);
            }
        } else {
            LOGGER.error(
                    "Could not uninstall app on device (id=" + device.getId() + "). Command result is: " + commandResultStatus);
            updateTransition(windowsMdmParams.getActiveTransition().getTransitionId(), -3, -82);
        }
    }

    /**
     * Checks, if the install app command was successfully executed.
     *
     * @param message Response status
     * @param device  Device
     */
    protected void handleInstallAppResults(SyncML message, Device device) {
        // Only the first status for command 21 counts, and only 200 is success. Without such a
        // status the result stays "unknown" and the transition fails with -3 and -82; on success
        // the transition is left as it is here.
        boolean successful = false;
        String commandResultStatus = "unknown";

        List<Status> statusList = message.getSyncBody().getStatusList();

        for (Status status : statusList) {
            if (!status.getCmdRef().equals("21")) {
                continue;
            }

            commandResultStatus = status.getData().getContent();

            if (String.valueOf(200).equals(commandResultStatus)) {
                successful = true;
            }
            break;
        }

        if (!successful) {
            LOGGER.info(
                    "Could not install app ond device (id=" + device.getId() + "). Command exec result is: "
                            + commandResultStatus);
            updateTransition(windowsMdmParams.getActiveTransition().getTransitionId(), -3, -82);
        }
    }

    private void updateModelName(Device device) {
        LOGGER.debug("updateModelName()");

        String manufacturer = device.getPropertyValue("OEM");
        String model = device.getPropertyValue("Model number");

        // Desktop and IoT build the name straight from the reported values. Blank parts become
        // empty strings, so with both blank the model name is a single space.
        if (OsPlatform.windowsdesktop.equals(device.getOs().getPlatform()) || device.getOs().isWinIotPlatform()) {
            manufacturer = StringUtils.isBlank(manufacturer) ? "" : manufacturer;
            model = StringUtils.isBlank(model) ? "" : model;
            device.setModelName(manufacturer + " " + model);
        } else {
            // The other platforms need both values; if either is missing, the model name and the
            // mapper properties are left unchanged.
            if (StringUtils.isAnyEmpty(manufacturer, model)) {
                return;
            } else {
                // Nokia has detailed model numbers for a specific region
                // e.g. RM-1034_EU3_348
                // Here the specific details are cut off.
                if ("nokia".equalsIgnoreCase(manufacturer) && model.startsWith("RM-")) {
                    // Keeps "RM-" and the digits that follow, so "RM-42_X" becomes "RM-42".
                    String modelPattern = "(?<simplified>RM-[0-9]+).*";
                    Matcher matcher = Pattern.compile(modelPattern).matcher(model);
                    if (matcher.matches()) {
                        model = matcher.group("simplified");
                    }
                }
            }

            // store the device model in the order MC used it to map the model to a real model name
            device.setProperty("ModelMapperModel", model, DevicePropertyType.server);
            device.setProperty("ModelMapperManufacturer", manufacturer.toLowerCase(), DevicePropertyType.server);

            try {
                // The lookup passes the manufacturer and model as reported. A known model whose
                // manufacturer and display names are both set yields "manufacturer display name"
                // as the model name. An unknown model is recorded as a new lower-cased DeviceModel
                // row for the windowsphone platform, and errors are only logged.
                TypedQuery<DeviceModel> tq = em
                        .createNamedQuery("DeviceModel.selectByPlatformManufacturerModel", DeviceModel.class);
                tq.setParameter("paramPlat", device.getOs().getPlatform());
                tq.setParameter("paramManu", manufacturer);
                tq.setParameter("paramModel", model);

                List<DeviceModel> result = tq.getResultList();

                if (CollectionUtils.isNotEmpty(result)) {

                /*if the friendly name is known and  not empty set the
                  modelname (Manufacturer + friendlyname) to the device
                 */
                    String manufacturerName = result.get(0).getManufacturerName();
                    String displayName = result.get(0).getDisplayName();
                    if (StringUtils.isNotEmpty(manufacturerName) && StringUtils.isNotEmpty(displayName)) {

                        device.setModelName(manufacturerName + " " + displayName);
                    }
                } else {
                    DeviceModel deviceModel = new DeviceModel();
                    deviceModel.setPlatform(OsPlatform.windowsphone);
                    deviceModel.setManufacturer(manufacturer.toLowerCase());
                    deviceModel.setModel(model.toLowerCase());
                    deviceModel.setInsertedBy("system");
                    deviceModel.setInsertDate(new Date());
                    em.persist(deviceModel);
                }
            } catch (Exception e) {
                LOGGER.error("could not update model name for " + device + " and model " + model, e);
            }
        }
    }

    private void updateDeviceOs(Device device, String version) {
        LOGGER.debug("updateDeviceOs()");

        // The prefix starts as "Windows". Phones get "Windows Mobile", or "Windows Phone" when the
        // version starts with "8.", and IoT gets "Windows IoT"; for example, "8.10.1" on a phone
        // gives "Windows Phone".
        String osPrefix = "Windows";
        if (device.getOs().isWinPhonePlatform()) {
            osPrefix = "Windows Mobile";
            if (version.startsWith("8.")) {
                osPrefix = "Windows Phone";
            }
        }
        if (device.getOs().isWinDesktopPlatform()) {
            osPrefix = "Windows";
        }
        if (device.getOs().isWinIotPlatform()) {
            osPrefix = "Windows IoT";
        }

        deviceInformationUpdateDAO.updateDeviceOs(device, version, osPrefix);
    }

    void updateTransition(Long id, Integer state, Integer errorCode) {
        // A null id makes this a no-op. Otherwise the transition is loaded, its state and error
        // code are updated by "system", and the transition state handler runs on it.
        if (id == null) {
            return;
        }
        Transition tmp = em.find(Transition.class, id);
        LOGGER.info("updating transition \"" + tmp + "\" to state \"" + state + "\" and errorCode \"" + errorCode + "\"");
        tmp.updateTransitionState(state, errorCode, "system");

        transitionStateHandler.handleTransitionState(tmp);
    }

    private void extractCertificateData(SyncML message, Device device) {
        // The hash-to-node map is rebuilt on every call, so it reflects only the certificate
        // result of the current message.
        windowsMdmParams.setCertificateHashToNode(new HashMap<>());

        List<Results> results = message.getSyncBody().getResultList();
        Results certResult = null;
        for (Results result : results) {
            if (result.getCmdRef().equals("2")) {
                certResult = result;
                break;
            }
        }

        Set<InstalledCertificate> parsedCerts = new HashSet<>();

        if (certResult != null) {

            List<Item> items = certResult.getItems();

            for (Item item : items) {

                // remove CetificateStore part
                String locUri = item.getSource().getLocURI()
                        .replace("./Vendor/MSFT/CertificateStore", "");

                // Example: "./Vendor/MSFT/CertificateStore/My/User/H" becomes "/My/User/H", then
                // "/User/H", then "User/H", which has two segments.
                // "./Vendor/MSFT/CertificateStore/CA/H/EncodedCertificate" becomes
                // "CA/H/EncodedCertificate", which has three.
                locUri = locUri.replace("My/User", "User");

                if (locUri.startsWith("/")) {
                    locUri = locUri.substring(1);
                }

                if (locUri.length() == 0) {
                    continue;
                }

                // split - structure is still the same of phase start
                String[] parts = locUri.split("/");

                // Two segments, type and hash, map the hash to the node's full original URI; three
                // segments are a property of that certificate, and only EncodedCertificate is
                // parsed.
                if (parts.length == 2) {
                    windowsMdmParams.getCertificateHashToNode().put(parts[1], item.getSource().getLocURI());
                } else if (parts.length == 3) {
                    // we have a certificate property - parse infos

                    //parts[0] = Type ("CA" or "Common" or "Root" or "User")
                    //parts[1] = Certificate hash
                    String certProperty = parts[2];

                    if ("EncodedCertificate".equals(certProperty)) {
                        String content = item.getData().getContent();
                        try {
                            byte[] certData = Base64.decodeBase64(content);
                            X509Certificate x509 = (X509Certificate) CertTools.getCertFromByteArray(certData);
                            InstalledCertificate installedCert = new InstalledCertificate();

                            // The fingerprint is the SHA-256 hex digest of the DER encoding, and
                            // the same DER bytes are stored as Base64 text.
                            installedCert.setFingerprint(DigestUtils.sha256Hex(x509.getEncoded()));
                            installedCert.setSubjectDN(x509.getSubjectX500Principal().toString());
                            installedCert.setIssuerDN(x509.getIssuerX500Principal().toString());
                            installedCert.setValidFrom(x509.getNotBefore());
                            installedCert.setValidTo(x509.getNotAfter());
                            installedCert.setX509Data(Base64.encodeBase64String(x509.getEncoded()));
                            installedCert.setCommonName(CertTools.getSubjectCommonName(x509));

                            // CertTools decides between identity and root; every certificate that
                            // is not an identity certificate is stored as root.
                            if (CertTools.isIdentityCertificate(x509)) {
                                installedCert.setCertificateType(CertificateType.identity);
                            } else {
                                installedCert.setCertificateType(CertificateType.root);
                            }
                            parsedCerts.add(installedCert);

                        } catch (Exception x) {
                            LOGGER.warn("could not parse certificate data \"" + content + "\" for device \"" + device + "\"", x);
                        }
                    }
                }
            }
        }

        // Called with the parsed set even when the message had no certificate result, so the
        // device is then reconciled against an empty set.
        DeviceSyncTools.synchronizeInstalledCertificates(device, parsedCerts);

    }

    /**
     * Updates the device properties from the response and parses the certificate data.
     */
    protected void handleFinalizeCommand(SyncML message, Device device) {
        // Used by the finalize step. Unlike handleGetInformationResults, it skips the model, OS,
        // token and app handling and only refreshes properties and certificates.
        DeviceInformationHandler deviceInformationHandler = new DeviceInformationHandler();
        deviceInformationHandler.updateDevicePropertiesFromResponse(message, device);

        extractCertificateData(message, device);

    }

    /**
     * extracts value data
     *
     * @param results active sync Accounts data
     */
    private void extractEasAccountDataFromResult(Results results) {
        // Example: ".../ActiveSync/Accounts/%7Babc-1%7D" yields "abc-1", the id between the
        // percent-encoded braces. Deeper account nodes fail matches(), and the set is replaced on
        // each call.
        Pattern pattern = Pattern.compile(".\\/Vendor\\/MSFT\\/ActiveSync\\/Accounts\\/%7B([\\w\\-]*)%7D");
        windowsMdmParams.setDeviceEASAccounts(new HashSet<>());
        List<Item> items = results.getItems();
        for (Item item : items) {
            String locUri = item.getSource().getLocURI();
            Matcher m = pattern.matcher(locUri);
            if (m.matches()) {
                String easGUID = m.group(1);
                windowsMdmParams.getDeviceEASAccounts().add(easGUID);
                LOGGER.debug("found EAS account with guid \"" + easGUID + "\" on device");
            }
        }

    }

    /**
     * extracts value data
     *
     * @param results IMAP accounts data
     */
    protected void extractImapDataFromResult(Results results) {
        // Example: ".../EMAIL2/%7Bx-2%7D" yields "x-2". Deeper nodes fail matches(), and the set
        // is replaced on each call, so it lists only the accounts in this result.
        Pattern pattern = Pattern.compile(".\\/Vendor\\/MSFT\\/EMAIL2\\/%7B([\\w\\-]*)%7D");
        windowsMdmParams.setDeviceImapAccounts(new HashSet<>());
        List<Item> items = results.getItems();
        for (Item item : items) {
            String locUri = item.getSource().getLocURI();
            Matcher m = pattern.matcher(locUri);
            if (m.matches()) {
                String imapGUID = m.group(1);
                windowsMdmParams.getDeviceImapAccounts().add(imapGUID);
                LOGGER.debug("found IMAP account with guid \"" + imapGUID + "\" on device");
            }
        }

    }

    /**
     * extracts value data
     *
     * @param results SCEP data
     */
    protected void extractScepDataFromResult(Results results, Device device) {
        // The SCEP node id must be word characters only; a status node whose id contains a hyphen
        // does not match and is ignored.
        Pattern statusPattern = Pattern.compile(".\\/Vendor\\/MSFT\\/CertificateStore\\/My\\/SCEP\\/([\\w]*)\\/Status");
        windowsMdmParams.setScepStatusById(new HashMap<>());
        List<Item> items = results.getItems();
        for (Item item : items) {
            String locUri = item.getSource().getLocURI();
            Matcher m = statusPattern.matcher(locUri);
            if (m.matches()) {
                // save scep profiles

                List<Scep> sceps = null;
                // The SCEP list comes from the config about to be applied when there is one.
                // Otherwise the active revision is loaded again for every matching item; a load
                // failure is logged and leaves that status unrecorded.
                if (windowsMdmParams.getWindowsConfigToApply() != null) {
                    sceps = windowsMdmParams.getWindowsConfigToApply().getSceps();
                } else {
                    try {
                        WindowsConfig tmpConfig = this.loadWindowsConfigRevision(
                                windowsMdmState.getActiveManagedObjectRevisionId(),
                                device.getOs().getPlatform());
                        sceps = tmpConfig.getSceps();
                    } catch (Exception ex) {
                        LOGGER.error("could not load active profile", ex);
                    }
                }

                if (sceps != null) {
                    for (Scep scep : sceps) {
                        if (scep.getNodeId().equals(m.group(1))) {

                            // The code logs "1" as success and "16" as failure. Any value,
                            // including others, is stored by node id, but only when the config has
                            // a SCEP with that id.
                            if (item.getData().getContent().equals("1")) {
                                LOGGER.info(
                                        "SCEP config \"" + scep.getDisplayName() + "\" was successful for " + device);
                            } else if (item.getData().getContent().equals("16")) {
                                LOGGER.error(
                                        "SCEP config \"" + scep.getDisplayName() + "\" failed for " + device);
                            } else {
                                LOGGER.info(
                                        "SCEP config \"" + scep.getDisplayName() + "\" status is still unknown for "
                                                + device);
                            }

                            windowsMdmParams.getScepStatusById().put(m.group(1), item.getData().getContent());
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Refreshes SCEP results inside the single stored installed profile. The profile is decrypted
     * with the customer-specific key, each SCEP gets a Result from this message's statuses, and
     * the profile is re-encrypted and stored. With zero or several installed profiles nothing
     * happens, and a config without SCEPs is not rewritten.
     */
    protected void updateInstalledScepProfile(Device device) {
        Set<InstalledProfile> installedProfiles = device.getInstalledProfiles();
        if (installedProfiles == null) {
            installedProfiles = new HashSet<>();
        }

        if (installedProfiles.size() == 1) {
            InstalledProfile newProfile = installedProfiles.iterator().next();
            Customer customer = device.getDeviceGroup().getCustomer();

            byte[] encryptionKey = new byte[0];
            try {
                encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());

                String encryptedAndEncodedProfile = newProfile.getPayload();
                WindowsConfig tempCfg = WindowsConfig
                        .fromXml(new String(AES.decodeAndDecrypt(encryptedAndEncodedProfile, encryptionKey),
                                            StandardCharsets.UTF_8), device.getOs().getPlatform());

                if (tempCfg.getSceps() != null) {
                    for (Scep scep : tempCfg.getSceps()) {
                        String scepStatus;
                        try {
                            // If no SCEP status was collected in this message, the map is null and
                            // the NullPointerException path uses "32". That value, like any status
                            // other than "1" or "16", maps to Result(8); "1" maps to Result(0) and
                            // "16" to Result(5).
                            scepStatus = windowsMdmParams.getScepStatusById().get(scep.getNodeId());
                        } catch (NullPointerException ex) {
                            scepStatus = "32";
                        }

                        if ("1".equals(scepStatus)) {
                            scep.setResult(new Result(0));
                        } else if ("16".equals(scepStatus)) {
                            scep.setResult(new Result(5));
                        } else {
                            scep.setResult(new Result(8));
                        }
                    }
                    LOGGER.debug("saving applied profile as installed profile");
                    encryptedAndEncodedProfile = AES.encryptAndEncode(WindowsConfig.toXml(tempCfg).
                            getBytes(StandardCharsets.UTF_8), encryptionKey);
                    newProfile.setPayload(encryptedAndEncodedProfile);
                    installedProfiles.clear();
                    installedProfiles.add(newProfile);
                    device.setInstalledProfiles(installedProfiles);
                }
            } catch (Exception e) {
                LOGGER.error(
                        "could not create InstalledProfile object of winphone or windesktop config for " + device,
                        e);
            } finally {
                //clear the key array
                Arrays.fill(encryptionKey, (byte) 0);
            }
        }
    }

    /**
     * stores payload details of applied profiles into installedProfile table
     */
    protected void updateInstalledProfiles(SyncML message, Device device) {
        // Rebuilds the installed-profile entry from the validation reply when a revision is
        // active; without one, the device's set is stored back unchanged.
        Set<InstalledProfile> installedProfiles = device.getInstalledProfiles();
        if (installedProfiles == null) {
            installedProfiles = new HashSet<>();
        }

        if (windowsMdmState.getActiveManagedObjectRevisionId() != null) {
            // Clears in place, which also empties the device's own set when it had one, before the
            // new entry is built; an early return after a failed load leaves the set empty.
            installedProfiles.clear();

            List<Results> resultList = message.getSyncBody().getResultList();
            Map<String, String> nodeToValueMap = new HashMap<>();
            for (Results result : resultList) {
                List<Item> items = result.getItems();
                for (Item item : items) {
                    Data data = item.getData();
                    // Every reported node value from every result is pooled into one map keyed by
                    // URI; a URI reported twice keeps the last value, and an item without data
                    // maps to null.
                    nodeToValueMap.put(item.getSource().getLocURI(), (data == null) ? null : data.getContent());
                }
            }

            Map<String, Map<String, String>> payloadUuidToNodeToValueMap = new HashMap<>();

            WindowsConfig tmpConfig = null;
            try {
                tmpConfig = this.loadWindowsConfigRevision(
                        windowsMdmState.getActiveManagedObjectRevisionId(),
                        device.getOs().getPlatform());
            } catch (Exception ex) {
                LOGGER.error("could not load active profile", ex);
                return;
            }

            Collection<Payload> payloads = tmpConfig.getAllPayloads();

            for (Payload payload : payloads) {
                Map<String, String> payloadNodes = new HashMap<>();
                // store node values for current payload
                List<OmaDmCommand> omaDmCmds = payload.toOmaDmCommands(device);

                // The expected values are the node/value pairs of the payload's own OMA DM
                // commands for this device; a node listed twice keeps its last value.
                for (OmaDmCommand omaDmCommand : omaDmCmds) {
                    OmaDmCommandParameter[] parameters = omaDmCommand.getParameter();
                    for (OmaDmCommandParameter omaDmCommandParameter : parameters) {
                        String node = omaDmCommandParameter.getNode();
                        String value = omaDmCommandParameter.getValue();
                        payloadNodes.put(node, value);
                    }
                }
                // Payloads are keyed by UUID, so two payloads sharing a UUID leave only the last
                // one's nodes to be checked.
                payloadUuidToNodeToValueMap.put(payload.getPayloadUUID(), payloadNodes);
            }

            Map<String, Integer> payloadStatusMap = new HashMap<>();

            // walk over all payloads and check how many of their nodes got set
            Set<Map.Entry<String, Map<String, String>>> entries = payloadUuidToNodeToValueMap.entrySet();
            for (Map.Entry<String, Map<String, String>> entry : entries) {
                String payloadKey = entry.getKey();
                Map<String, String> payloadNodes = entry.getValue();

                Set<Map.Entry<String, String>> payloadNodeEntries = payloadNodes.entrySet();
                int countSucceeded = payloadNodeEntries.size();
                // start with number of max nodes, which get subtracted on failure
                for (Map.Entry<String, String> nodeEntry : payloadNodeEntries) {
                    String node = nodeEntry.getKey();
                    String deviceNodeValue;

                    // Some nodes are read back from a different place than they are written: the
                    // DeviceEncryption flag from a fixed registry node, PolicyManager/My/ nodes
                    // other than DeviceLock from PolicyManager/Device/, and
                    // Policy/Config/DeviceLock/ nodes from Policy/Result/DeviceLock/.
                    if (node.endsWith("/DeviceEncryption/Enabled")) {
                        deviceNodeValue = nodeToValueMap
                                .get("./Vendor/MSFT/Registry/HKLM/Software/Microsoft/DeviceEncryption/Enabled");
                    } else {
                        if (node.startsWith("./Vendor/MSFT/PolicyManager/My/")
                                && !node.contains("/DeviceLock/")) {
                            // replace "/My/" with "/Device/"
                            deviceNodeValue = nodeToValueMap.get(
                                    node.replace("/PolicyManager/My/",
                                                 "/PolicyManager/Device/"));
                        } else if (node.startsWith("./Device/Vendor/MSFT/Policy/Config/DeviceLock/")) {
                            deviceNodeValue = nodeToValueMap.get(
                                    node.replace("/Policy/Config/DeviceLock/",
                                                 "/Policy/Result/DeviceLock/"));
                        } else {
                            deviceNodeValue = nodeToValueMap.get(node);
                        }
                    }

                    // A node counts as failed when its value is missing or differs, unless
                    // WindowsMdmUtilities says to ignore it for this device.
                    if ((deviceNodeValue == null || !deviceNodeValue.equals(nodeEntry.getValue())) && !WindowsMdmUtilities
                            .isNodeToIgnore(node, device)) {
                        LOGGER.debug(
                                "node \"" + node + "\" should have value \"" + nodeEntry.getValue() + "\" but has \"" + deviceNodeValue + "\"");
                        countSucceeded--;
                    }
                }

                // Example: three nodes with one mismatch leave 2, so the status stays 4; no
                // mismatch gives 0; all mismatched gives 5. A payload with no nodes starts at 0
                // and gets 5, because the <= 0 test comes first.
                int status = 4;

                LOGGER.debug(
                        "total nodes to set: " + payloadNodeEntries.size() + "; successful set nodes " + countSucceeded);

                if (countSucceeded <= 0) {
                    status = 5;
                } else if (countSucceeded == payloadNodeEntries.size()) {
                    status = 0;
                }
                LOGGER.info("setting status \"" + status + "\" for payload with UUID \"" + payloadKey + "\"");
                payloadStatusMap.put(payloadKey, status);
            }

            Collection<Payload> payloadsFromConfig = tmpConfig.getAllPayloads();
            for (Payload payload : payloadsFromConfig) {

                // A payload missing from the status map gets 2, and every Scep payload gets 8
                // whatever its node comparison gave.
                Integer status = payloadStatusMap.get(payload.getPayloadUUID());
                if (status == null) {
                    status = 2;
                }
                // replace status with scep status if payload is a scep payload - ensure scep payload get stored if it could not be checked
                if (payload instanceof Scep) {
                    status = 8;
                }

                Result result = new Result(status);
                payload.setResult(result);
            }

            Customer customer = device.getDeviceGroup().getCustomer();
            byte[] encryptionKey = new byte[0];
            InstalledProfile newProfile = new InstalledProfile();
            try {
                newProfile.setDevice(device);
                newProfile.setUuid(tmpConfig.getPayloadUUID());
                newProfile.setIdentifier(tmpConfig.getPayloadUUID());
                // Name, description and version come from the assigned object chosen in
                // checkProfilesToSetAndRemove. Any exception while building the entry is logged,
                // and the set, already cleared above, stays without a new entry.
                newProfile.setName(windowsMdmParams.getAssignedObjectToUpdate().getAssigned().getName());
                newProfile.setDescription(
                        windowsMdmParams.getAssignedObjectToUpdate().getAssigned().getDescription());
                newProfile.setVersion(windowsMdmParams.getAssignedObjectToUpdate().getAssigned().getVersion());

                // The config, with its results filled in, is stored encrypted with the
                // customer-specific key in the same form that updateInstalledScepProfile decrypts.
                encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
                String encryptedAndEncodedProfile = AES.encryptAndEncode(
                        WindowsConfig.toXml(tmpConfig).getBytes(StandardCharsets.UTF_8), encryptionKey);

                newProfile.setPayload(encryptedAndEncodedProfile);
                installedProfiles.add(newProfile);

                LOGGER.debug("saving applied profile as installed profile " + newProfile);

            } catch (Exception e) {
                LOGGER.error(
                        "could not create InstalledProfile object for config \"" + tmpConfig.getPayloadUUID()
                                + "\"", e);
            } finally {
                //clear the key array
                Arrays.fill(encryptionKey, (byte) 0);
            }

        }

        device.setInstalledProfiles(installedProfiles);
    }

    protected void switchState(ManagementPhaseState newState) {
        // Every transition goes through here, so the log shows each step of the session's state
        // path.
        LOGGER.info(
                "switching " + ManagementPhaseState.class.getSimpleName() + " from " + windowsMdmState.getMdmState() + " to " + newState);
        windowsMdmState.setMdmState(newState);
    }

    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected Transition findActiveTransition(final Device device) {
        LOGGER.debug("findActiveTransition()");
        // Finds transitions for this device and its group's customer that are in one of the active
        // states.
        TypedQuery<Transition> tq = em.createNamedQuery("Transition.find_all_for_device_with_status", Transition.class);
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", device.getDeviceGroup().getCustomer().getCustomerId());
        tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);
        List<Transition> result = tq.getResultList();

        // Only a single match is returned. Zero matches or several matches both yield null, so
        // every handler then behaves as if no transition were active.
        if (result != null && result.size() == 1) {
            return result.get(0);
        } else {
            return null;
        }

    }

    /**
     * Picks the DAO by platform: desktop, IoT, or phone for anything else. It loads the object's
     * current file, decrypts it with a key derived from the customer id argument, and parses it
     * with the config class for that platform.
     */
    protected WindowsConfig loadWindowsConfig(Long managedObjectId, final Long customerId, OsPlatform os)
            throws IOException, XMLStreamException {
        MdmFile mdmFile;
        Customer customer;

        if (OsPlatform.windowsdesktop.equals(os)) {
            // get desktop profile from database
            WindowsDesktopProfile profileDesktop = this.profileDesktopGateway
                    .getByManagedObjectIdAndCustomerIdInAssignedCustomers(managedObjectId, customerId, false, true);

            mdmFile = profileDesktop.getMdmFile();
            customer = profileDesktop.getCustomer();
        } else if (OsPlatform.windowsiot.equals(os)) {

            WindowsIotPolicy iotPolicy = this.profileIotPolicyDAO
                    .getByManagedObjectIdAndCustomerIdInAssignedCustomers(managedObjectId, customerId, false, true);
            mdmFile = iotPolicy.getMdmFile();
            customer = iotPolicy.getCustomer();
        } else {
            // get wp profile
            WindowsPhoneProfile profile = this.profileGateway
                    .getByManagedObjectIdAndCustomerIdInAssignedCustomers(managedObjectId, customerId, false, true);

            mdmFile = profile.getMdmFile();
            customer = profile.getCustomer();
        }

        MdmFileInputStream in = null;

        byte[] decryptionKey = new byte[0];
        try {
            // The whole file is read into memory before the finally block zero-fills the key and
            // closes the stream, so decryption is complete before the key is cleared.
            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);
            in = new MdmFileInputStream(customer, mdmFile, decryptionKey);
            byte[] data = IOUtils.toByteArray(in);

            if (OsPlatform.windowsdesktop.equals(os)) {
                return WindowsDesktopConfig.fromXml(new String(data, StandardCharsets.UTF_8));
            } else if (OsPlatform.windowsiot.equals(os)) {
                return WindowsIotConfig.fromXml(new String(data, StandardCharsets.UTF_8));
            } else {
                return WindowsPhoneConfig.fromXml(new String(data, StandardCharsets.UTF_8));
            }
        } finally {
            //clear the key array
            Arrays.fill(decryptionKey, (byte) 0);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Works like loadWindowsConfig but loads a fixed revision by primary key through em, and
     * derives the key from the revision's own customer instead of an argument.
     */
    protected WindowsConfig loadWindowsConfigRevision(Long managedObjectRevisionId, OsPlatform os)
            throws IOException, XMLStreamException {
        MdmFile mdmFile;
        Customer customer;

        if (OsPlatform.windowsdesktop.equals(os)) {
            // get desktop profile from database
            WindowsDesktopProfileRevision profileDesktop = em
                    .find(WindowsDesktopProfileRevision.class, managedObjectRevisionId);

            mdmFile = profileDesktop.getMdmFile();
            customer = profileDesktop.getCustomer();
        } else if (OsPlatform.windowsiot.equals(os)) {
            // get iot policy
            WindowsIotPolicyRevision iotPolicy = em
                    .find(WindowsIotPolicyRevision.class, managedObjectRevisionId);
            mdmFile = iotPolicy.getMdmFile();
            customer = iotPolicy.getCustomer();
        } else {
            // get wp profile
            WindowsPhoneProfileRevision profile = em
                    .find(WindowsPhoneProfileRevision.class, managedObjectRevisionId);

            mdmFile = profile.getMdmFile();
            customer = profile.getCustomer();
        }

        MdmFileInputStream in = null;

        byte[] decryptionKey = new byte[0];
        try {
            // As in loadWindowsConfig, the data is fully read before the finally block zero-fills
            // the key and closes the stream.
            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
            in = new MdmFileInputStream(customer, mdmFile, decryptionKey);
            byte[] data = IOUtils.toByteArray(in);

            if (OsPlatform.windowsdesktop.equals(os)) {
                return WindowsDesktopConfig.fromXml(new String(data, StandardCharsets.UTF_8));
            } else if (OsPlatform.windowsiot.equals(os)) {
                return WindowsIotConfig.fromXml(new String(data, StandardCharsets.UTF_8));
            } else {
                return WindowsPhoneConfig.fromXml(new String(data, StandardCharsets.UTF_8));
            }
        } finally {
            //clear the key array
            Arrays.fill(decryptionKey, (byte) 0);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Marks a private method as the handler for one ManagementPhaseState. RUNTIME retention is
     * required because handlePhaseMessage finds these methods through reflection on every message.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface ManagementStateHandlerMethod {

        ManagementPhaseState state();
    }

}
