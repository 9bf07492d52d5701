package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management;

import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.DeviceInformationUpdateBean;
import com.dalvavio.mobilecontrol.server.clientapi.DeviceSyncTools;
import com.dalvavio.mobilecontrol.server.clientapi.ProfileTools;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.ApplicationEnrollmentToken;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.DalvavioEnrollmentTokenProvider;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.IdGenerator;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.AbstractCommand;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Add;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Atomic;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Data;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Delete;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Exec;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Get;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Item;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.ItemizedCommand;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Meta;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Replace;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Results;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Sequence;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Status;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncBody;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncML;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Target;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.CertificateType;
import com.dalvavio.mobilecontrol.server.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.devicemodel.DeviceModel;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevisionService;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfileGateway;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfileRevision;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfileGateway;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfileRevision;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.configuration.windesktopconfig.WindowsDesktopConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.AppRestrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.PasswordPolicy;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Payload;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Restrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Result;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Scep;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Wifi;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.WindowsConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.WindowsPhoneConfig;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.Serializable;
import java.security.MessageDigest;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.util.IOUtils;
import org.jboss.logging.Logger;

/**
 * Stateful session bean that runs the Management Phase for a Windows phone / desktop device.<br/>
 * <br>
 * handlePhaseStart() prepares the phase, handlePhaseMessage() is called for each individual message exchange and
 * drives the state machine, and handlePhaseEnd() is called when the phase is finished.<br/>
 * Commands for the device are added to the SyncBody object of the response message.
 */
@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class ManagementPhaseHandler implements Serializable {
    private static final long serialVersionUID = -2813886037623826158L;

    // Meta format for character data. It has the same value as FORMAT_CHR, and the two constants
    // are used interchangeably on Replace items such as EntDMID and the app restriction list.
    private static final String PARM_DATATYPE_CHARACTER = "chr";

    // Node names that isUserConfiguredItems treats as owned by the user on an existing EAS
    // account, so update commands never overwrite them. ContentTypes is matched anywhere in a URI;
    // the other three only at its end.
    private static final String EAS_USER_CONFIGURED_NODE_CONTENT_TYPES = "ContentTypes";

    private static final String EAS_USER_CONFIGURED_NODE_LOGGING = "Logging";

    private static final String EAS_USER_CONFIGURED_NODE_MAILAGEFILTER = "MailAgeFilter";

    private static final String EAS_USER_CONFIGURED_NODE_SCHEDULE = "Schedule";

    // Appended to a node URI in a Get so that the device lists the subtree's nodes together with
    // their data. The certificate, EAS account and policy parsers rely on receiving that flat list
    // of child LocURIs as separate items.
    private static final String NODE_QUERY_STRUCTDATA = "?list=StructData";

    // Parent of the per-server provider nodes. Every use appends the device's "OmaDmServerId"
    // property and a child name, e.g. .../Provider/<id>/Push/PFN or .../Provider/<id>/EntDMID.
    private static final String NODE_VENDOR_MSFT_DM_CLIENT_PROVIDER = "./Vendor/MSFT/DMClient/Provider";

    private static final String NODE_VENDOR_MSFT_ACTIVE_SYNC_ACCOUNTS = "./Vendor/MSFT/ActiveSync/Accounts";

    private static final String NODE_VENDOR_MSFT_ENTERPRISE_APP_MANAGEMENT = "./Vendor/MSFT/EnterpriseAppManagement";

    private static final String NODE_VENDOR_MSFT_DEVICE_LOCK_PROVIDER = "./Vendor/MSFT/DeviceLock/Provider";

    private static final String NODE_VENDOR_MSFT_DEVICE_LOCK = "./Vendor/MSFT/DeviceLock";

    private static final String NODE_VENDOR_MSFT_CERTIFICATE_STORE = "./Vendor/MSFT/CertificateStore";

    private static final String NODE_VENDOR_MSFT_CERTIFICATE_STORE_CA = "./Vendor/MSFT/CertificateStore/CA";

    private static final String NODE_VENDOR_MSFT_CERTIFICATE_STORE_ROOT = "./Vendor/MSFT/CertificateStore/ROOT";

    private static final String NODE_VENDOR_MSFT_CERTIFICATE_STORE_MY_USER = "./Vendor/MSFT/CertificateStore/My/User";

    // Unlike the other store nodes this one ends with a slash, so callers append a SCEP node id
    // directly: id "abc" gives ./Vendor/MSFT/CertificateStore/My/SCEP/abc, and adding "/Status"
    // gives the node whose value extractScepDataFromResult reads.
    public static final String NODE_VENDOR_MSFT_CERTIFICATE_STORE_MY_SCEP =
            "./Vendor/MSFT/CertificateStore/My/SCEP/";

    // Boolean node behind the SD-card restriction. On 8.0 devices it is read in the information
    // round to fill the "Storage card status" property, and it is written during apply, removal
    // and unenrollment.
    public static final String NODE_VENDOR_MSFT_STORAGE_DISABLE = "./Vendor/MSFT/Storage/Disable";

    // Registry node read in the information round on 8.0 devices. updateInstalledProfiles checks
    // any payload node ending in /DeviceEncryption/Enabled against the value returned for this
    // node instead of against the payload's own node.
    private static final String NODE_VENDOR_MSFT_REGISTRY_HKLM_SOFTWARE_MICROSOFT_DEVICE_ENCRYPTION_ENABLED =
            "./Vendor/MSFT/Registry/HKLM/Software/Microsoft/DeviceEncryption/Enabled";

    // Exec and Get targets for device actions. The result handlers find the status of their
    // command by comparing the node stored in the command's tracked parameters with these exact
    // strings.
    private static final String NODE_VENDOR_MSFT_REMOTE_WIPE = "./Vendor/MSFT/RemoteWipe/doWipe";

    private static final String NODE_VENDOR_MSFT_REMOTE_LOCK = "./Vendor/MSFT/RemoteLock/Lock";

    private static final String NODE_VENDOR_MSFT_REMOTE_LOCK_LOCKANDRESET =
            "./Vendor/MSFT/RemoteLock/LockAndResetPIN";

    private static final String NODE_VENDOR_MSFT_REMOTE_LOCK_NEWPINVALUE =
            "./Vendor/MSFT/RemoteLock/NewPINValue";

    private static final String NODE_VENDOR_MSFT_DM_CLIENT_UNENROLL = "./Vendor/MSFT/DMClient/Unenroll";

    // PolicyManager/Device areas queried with StructData on 8.1 and later. updateInstalledProfiles
    // reads the device value of a PolicyManager/My node from the matching path under
    // PolicyManager/Device.
    private static final String NODE_POLICY_MANAGER_DEVICE_WIFI = "./Vendor/MSFT/PolicyManager/Device/WiFi";

    private static final String NODE_POLICY_MANAGER_DEVICE_SYSTEM = "./Vendor/MSFT/PolicyManager/Device/System";

    private static final String NODE_POLICY_MANAGER_DEVICE_CAMERA = "./Vendor/MSFT/PolicyManager/Device/Camera";

    private static final String NODE_POLICY_MANAGER_DEVICE_SEARCH = "./Vendor/MSFT/PolicyManager/Device/Search";

    private static final String NODE_POLICY_MANAGER_DEVICE_BROWSER = "./Vendor/MSFT/PolicyManager/Device/Browser";

    private static final String NODE_POLICY_MANAGER_DEVICE_ACCOUNTS =
            "./Vendor/MSFT/PolicyManager/Device/Accounts";

    private static final String NODE_POLICY_MANAGER_DEVICE_SECURITY =
            "./Vendor/MSFT/PolicyManager/Device/Security";

    private static final String NODE_POLICY_MANAGER_DEVICE_ABOVELOCK =
            "./Vendor/MSFT/PolicyManager/Device/AboveLock";

    private static final String NODE_POLICY_MANAGER_DEVICE_EXPERIENCE =
            "./Vendor/MSFT/PolicyManager/Device/Experience";

    private static final String NODE_POLICY_MANAGER_DEVICE_DEVICE_LOCK =
            "./Vendor/MSFT/PolicyManager/Device/DeviceLock";

    private static final String NODE_POLICY_MANAGER_DEVICE_CONNECTIVITY =
            "./Vendor/MSFT/PolicyManager/Device/Connectivity";

    private static final String NODE_POLICY_MANAGER_DEVICE_APPMANAGEMENT =
            "./Vendor/MSFT/PolicyManager/Device/ApplicationManagement";

    private static final String NODE_POLICY_MANAGER_DEVICE_SETTINGS =
            "./Vendor/MSFT/PolicyManager/Device/Settings";

    // Replaced with an empty string during unenrollment, which clears the list of managed
    // application restrictions.
    private static final String NODE_APP_RESTRICTIONS =
            "./Vendor/MSFT/PolicyManager/My/ApplicationManagement/ApplicationRestrictions";

    // Lower-case operation names that createScepPolicyCommands expects in a SCEP parameter's type
    // field. The match is case-sensitive; any other value is logged and that parameter is skipped.
    private static final String CMD_EXEC = "exec";

    private static final String CMD_ADD = "add";

    private static final String CMD_REPLACE = "replace";

    // Meta format "chr" used for the AET and push PFN Replace items.
    private static final String FORMAT_CHR = "chr";

    @Inject
    private Logger logger;

    // Looks up revisions, transitions and assigned objects by id, runs the named queries and
    // persists new DeviceModel rows. The public entry points are marked MANDATORY, so a caller's
    // transaction must already be active.
    @PersistenceContext
    private EntityManager em;

    // The phone and desktop gateways are picked by platform in loadWindowsConfig and are both
    // closed in destroy().
    @Inject
    private WindowsPhoneProfileGateway profileGateway;

    @Inject
    private WindowsDesktopProfileGateway profileDesktopGateway;

    // Asked once per phase in handlePhaseStart; the token it returns decides whether
    // createGetInformationCommands sends an AET Replace.
    @Inject
    private DalvavioEnrollmentTokenProvider enrollmentTokenProvider;

    // Supplies the per-customer AES key, the AES init vector and the configured push PFN.
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private ManagedObjectRevisionService managedObjectRevisionService;

    @Inject
    private DeviceInformationUpdateBean deviceInformationUpdateBean;

    @Inject
    private TransitionStateHandler transitionStateHandler;

    @Inject
    private ComplianceCheckerBean complianceCheckerBean;

    @Inject
    private ProfileTools profileTools;

    // Needed to generate command ids; provided by calling class so that we
    // can start with last currently used id
    IdGenerator cmdIdGen;

    // Additional state variables. Needed by several handlePhase...() calls

    /**
     * maps the command id of a sent command to the OmaDmCommand it was created from, so that the status returned by
     * the device can be assigned to it.
     */
    Map<String, OmaDmCommand> commandMap;

    // Null until handlePhaseStart sets STATE_START. handlePhaseMessage switches on it, so start
    // must run before the first message is handled.
    protected ManagementPhaseState state; // Management Phase state architecture

    // Fetched at phase start; when it is null, no AET Replace is sent.
    protected ApplicationEnrollmentToken aet;

    // Set only when handlePhaseStart finds a running transition. While it is null,
    // updateTransition does nothing, and handlePhaseEnd runs the compliance check instead of the
    // transition state handler.
    protected Long transitionId;

    // Chooses the branch taken in STATE_START and which result handler runs afterwards.
    // handlePhaseMessage overwrites it with decommission when the device is already
    // decommissioned.
    TransitionType transitionType;

    // Set by handlePhaseStart and used by handlePhaseEnd only on success: the object to update
    // gets profileRevisionToApply as its active revision, and the object to delete is removed from
    // the device. Each field holds a single object, so if several profile assignments need
    // changes, the last one handled in the loop wins.
    protected AssignedObject assignedObjectToUpdate;
    protected AssignedObject assignedObjectToDelete;
    protected ManagedObjectRevision profileRevisionToApply;

    /**
     * contains information about the current active profile. can be either the old profile at the device, if the new
     * one could not be applied or the profile that is currently applied.
     */
    protected WindowsConfig activeWindowsConfig;

    /**
     * contains information about the profile currently assigned to the device and to be applied, <code>null</code> if
     * there is no profile to be applied.
     */
    WindowsConfig windowsConfigToApply;

    /**
     * contains information about the profile currently applied to the device and to be removed, <code>null</code> if
     * there is no profile to be removed.
     */
    WindowsConfig windowsConfigToRemove;

    /**
     * contains the information results of the information commands (getInformation(), Finalize operation, see
     * handleGetInformationResults())
     */
    protected Map<String, Results> informationResults;

    /**
     * contains the information status of the information commands (getInformation(), Finalize operation)
     */
    protected Map<String, Status> informationStatus;

    /**
     * list of GUIDs of EAS accounts already available on the device. See: extractEasAccountDataFromResult().
     */
    Set<String> deviceEASAccounts;

    /**
     * maps from certificate hash (node name) to device node ( LocUri )
     */
    protected Map<String, String> certificateHashToNode;

    /**
     * maps SCEP node id to the resulting status of the individual SCEP request
     */
    protected Map<String, String> scepStatusById;

    // Set at the top of every handlePhaseMessage call. isWinPhone81OrHigher and isWin10OrHigher
    // test it by prefix, so it must be set before any command builder runs.
    String osVersion;

    // CmdID of the certificate-store Get, overwritten in every information round.
    // extractCertificateData takes the Results element whose CmdRef equals it.
    private String commandRefGetCertificateStore;

    // required to be able to parse the results for command refs

    /**
     * required to be able to handle Results of getRestrictions() operations
     */
    protected String commandRefGetRestrictions;

    /**
     * required to be able to handle Results of getEasAccounts() operations
     */
    protected String commandRefGetEasAccounts;

    // Set only when a SCEP status Get was sent. handleGetInformationResults compares each Results
    // CmdRef with it to decide whether to parse SCEP status.
    private String commandRefGetSceps;

    // Each of these refs is checked in handleGetInformationResults when it is non-null. The device
    // property behind it changes only after the device returns status 200 for that Replace.
    private String commandRefReplaceAET;

    private String commandRefReplacePushPFN;

    private String commandRefReplaceServiceAddress;

    /**
     * stores the current running transition if any.
     */
    private Transition activeTransition;

    /**
     * Checks for a running transition and determines which profiles have to be applied or removed.
     *
     * @param device
     * @param cmdIdGen
     *
     * @throws ClientApiOperationException
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePhaseStart(Device device, IdGenerator cmdIdGen) throws ClientApiOperationException {

        // Every phase starts in STATE_START with an empty command map, so status lookups in later
        // messages only see commands created in this session.
        this.cmdIdGen = cmdIdGen;
        this.commandMap = new HashMap<>();
        this.state = ManagementPhaseState.STATE_START;

        // The token is fetched on every phase start, not cached across sessions.
        this.aet = enrollmentTokenProvider.getToken();

        // findActiveTransition returns a transition only when exactly one active transition exists
        // for the device; otherwise transitionId and transitionType stay as they are.
        activeTransition = findActiveTransition(device);
        if (null != activeTransition) {
            transitionId = activeTransition.getTransitionId();
            transitionType = activeTransition.getTransitionType();

            switch (transitionType) {
                case enroll: // enrollment
                    // after device has been enrolled and received at least one application
                    // event the enrollment is considered successful
                    Date lastAppSync = device.getLastAppSyncDate();

                    // note: Windows desktop devices skip this check
                    if (lastAppSync != null || OsPlatform.windowsdesktop.equals(device.getOs().getPlatform())) {
                        // The enrollment transition gets state 100 with error code 0 and the
                        // device becomes managed. A phone with no recorded app sync is left alone,
                        // so a later session retries this check.
                        updateTransition(transitionId, 100, 0);

                        device.setManagedState(ManagedState.managed);
                    }
                    break;
                case wipe: // wipe command
                case lock: // lock command
                case unlock: // password reset command
                case decommission: // decommission command
                case sync: // sync command
                    break; // nothing special here
                default:
                    // unsupported command type
                    logger.error(
                            "transition type \"" + transitionType + "\" is unsupported for Windows Phone or Desktop devices");
                    // Clearing activeTransition keeps it away from personalizeData, but
                    // transitionId and transitionType stay set. The type therefore falls through
                    // to the information branch in STATE_START, and handlePhaseEnd still passes
                    // the transition to the state handler.
                    activeTransition = null;
                    break;
            }
        }

        //
        // now check for assigned profiles vs. device profiles
        //
        if (device.getAssignedObjects() != null && !device.getAssignedObjects().isEmpty()) {
            // Only phone and desktop profile assignments count. Each one is judged by the revision
            // that is active for the native client, compared with what is now assigned.
            for (AssignedObject assignedObject : device.getAssignedObjects()) {
                if (!ManagedObjectType.winphoneProfile.equals(assignedObject.getManagedObjectType()) &&
                        !ManagedObjectType.windesktopProfile.equals(assignedObject.getManagedObjectType()))
                    continue;

                ManagedObjectRevision activeForNativeWindows = null;
                // The desktop key is checked second, so if an assignment has both keys, the
                // desktop client's active revision is the one used.
                if (assignedObject.getActiveAssignedObjects().containsKey("native windows phone client")) {
                    activeForNativeWindows = assignedObject.getActiveAssignedObjects()
                            .get("native windows phone client").getActive();
                }

                if (assignedObject.getActiveAssignedObjects()
                        .containsKey("native windows desktop client")) {
                    activeForNativeWindows = assignedObject.getActiveAssignedObjects()
                            .get("native windows desktop client").getActive();
                }

                if (activeForNativeWindows != null) {
                    try {
                        // activeWindowsConfig is loaded before the case split, so it describes
                        // what the device holds even when nothing changes. The SCEP status Get in
                        // the first information round depends on it. A load failure is only logged
                        // and keeps the previous value.
                        this.activeWindowsConfig = loadWindowsConfigRevision(
                                activeForNativeWindows.getManagedObjectRevisionId(),
                                device.getOs().getPlatform());
                    } catch (Exception e) {
                        logger.error("could not load profile to remove from object \"" + activeForNativeWindows + "\"",
                                e);
                    }
                }

                // Three cases, decided by assigned versus active: assigned null with something
                // active means remove; assigned with nothing active means install; both set with
                // different checksums means replace. Both set with equal checksums, or both null,
                // changes nothing.
                if (assignedObject.getAssigned() == null && activeForNativeWindows != null) {
                    //
                    // remove case
                    //

                    // load profile to remove
                    try {
                        this.windowsConfigToRemove = loadWindowsConfigRevision(
                                activeForNativeWindows.getManagedObjectRevisionId(),
                                device.getOs().getPlatform());
                    } catch (Exception e) {
                        logger.error("could not load profile to remove from object \"" + activeForNativeWindows + "\"",
                                e);
                    }
                    // Recorded so that handlePhaseEnd removes this assignment from the device once
                    // the phase succeeds.
                    this.assignedObjectToDelete = assignedObject;

                    logger.info("profile \"" + activeForNativeWindows + "\" will be removed");

                } else if (assignedObject.getAssigned() != null && activeForNativeWindows == null) {
                    //
                    // assignment case
                    //

                    // load profile to assign
                    try {
                        // The config to install is read from the managed object's current file
                        // through the gateway, while profileRevisionToApply is its last revision.
                        // handlePhaseEnd later marks that revision as active.
                        this.windowsConfigToApply = loadWindowsConfig(
                                assignedObject.getAssigned().getManagedObjectId(),
                                assignedObject.getAssigned().getCustomer().getCustomerId(),
                                device.getOs().getPlatform());
                    } catch (Exception e) {
                        logger.error("could not load profile to install from object \"" + assignedObject.getAssigned()
                                + "\"", e);
                    }

                    // Taken even if loading the config failed above. In that case
                    // windowsConfigToApply stays null and no apply commands are built.
                    this.profileRevisionToApply = this.managedObjectRevisionService.getLastRevision(
                            assignedObject.getAssigned().getManagedObjectId());

                    this.assignedObjectToUpdate = assignedObject;

                    logger.info("profile \"" + assignedObject.getAssigned() + "\" will be installed");

                } else if (assignedObject.getAssigned() != null && activeForNativeWindows != null &&
                        !assignedObject.getAssigned().getChecksum().equals(activeForNativeWindows.getChecksum())) {

                    //
                    // updated active revision
                    //

                    // load profile to remove
                    try {
                        // Both configs are loaded for a replace so that the apply and remove
                        // builders can compare them payload by payload and leave unchanged
                        // payloads alone on the device.
                        this.windowsConfigToRemove = loadWindowsConfigRevision(
                                activeForNativeWindows.getManagedObjectRevisionId(),
                                device.getOs().getPlatform());
                    } catch (Exception e) {
                        logger.error("could not load profile to remove from object \"" + activeForNativeWindows + "\"",
                                e);
                    }

                    // load profile to assign
                    try {
                        this.windowsConfigToApply = loadWindowsConfig(
                                assignedObject.getAssigned().getManagedObjectId(),
                                assignedObject.getAssigned().getCustomer().getCustomerId(),
                                device.getOs().getPlatform());
                    } catch (Exception e) {
                        logger.error("could not load profile to install from object \"" + assignedObject.getAssigned()
                                + "\"", e);
                    }

                    this.profileRevisionToApply = this.managedObjectRevisionService.getLastRevision(
                            assignedObject.getAssigned().getManagedObjectId());

                    this.assignedObjectToUpdate = assignedObject;

                    logger.info("assigned and active profiles differ, profile \"" + activeForNativeWindows +
                            "\" will be replaced by \"" + assignedObject.getAssigned() + "\"");
                }

                //
                // empty installed profiles if we have a remove operation
                //
                if (this.windowsConfigToRemove != null && device.getInstalledProfiles() != null) {
                    // Once a remove is pending, the device's installed profile list is emptied.
                    // updateInstalledProfiles rebuilds it in the finalize step. The check runs
                    // inside the loop, so it also fires on later iterations after an earlier one
                    // found something to remove.
                    logger.debug("clearing currently installedProfiles");
                    device.getInstalledProfiles().clear();
                }
            }
        }
    }

    // Reads a profile's current encrypted file and parses it as a desktop or phone config,
    // depending on the platform. The customer key is zeroed in the finally block even when parsing
    // throws, and a failure to close the stream is only logged. Errors from lookup, decryption or
    // parsing reach the caller, which in handlePhaseStart logs them and leaves the config null.
    protected WindowsConfig loadWindowsConfig(Long managedObjectId, Long customerId, OsPlatform os) throws Exception {
        MdmFile mdmFile;

        if (OsPlatform.windowsdesktop.equals(os)) {
            WindowsDesktopProfile profileDesktop = profileDesktopGateway.find(managedObjectId, customerId);
            mdmFile = profileDesktop.getMdmFile();
        } else {
            WindowsPhoneProfile profile = profileGateway.find(managedObjectId, customerId);
            mdmFile = profile.getMdmFile();
        }

        MdmFileInputStream in = null;
        // Starts as an empty array so that the finally block can always zero it, even when key
        // generation throws.
        byte[] decryptionKey = new byte[0];

        try {
            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);
            in = new MdmFileInputStream(mdmFile, decryptionKey, mdmSystemConfiguration.getAesInitVector());
            // Reads the whole stream, opened with the customer key and the configured IV, into
            // memory; the bytes are then decoded as UTF-8 XML.
            byte[] data = IOUtils.toByteArray(in);

            if (OsPlatform.windowsdesktop.equals(os)) {
                return WindowsDesktopConfig.fromXml(new String(data, "UTF-8"));
            } else {
                return WindowsPhoneConfig.fromXml(new String(data, "UTF-8"));
            }
        } finally {
            // Zeroing the key right after use keeps it from lingering in this method's array after
            // the config is parsed.
            Arrays.fill(decryptionKey, (byte) 0);

            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.warn("could not close input stream ", e);
                }
            }
        }
    }

    // Same decrypt-and-parse path as loadWindowsConfig, but reads a stored revision by its id
    // through the entity manager and takes the customer from the revision itself rather than from
    // the caller. handlePhaseStart uses it for the revision that is active on the device.
    protected WindowsConfig loadWindowsConfigRevision(Long managedObjectRevisionId, OsPlatform os) throws Exception {
        MdmFile mdmFile;
        Long customerId;

        if (OsPlatform.windowsdesktop.equals(os)) {
            WindowsDesktopProfileRevision profileDesktop = em
                    .find(WindowsDesktopProfileRevision.class, managedObjectRevisionId);
            mdmFile = profileDesktop.getMdmFile();
            // The key must belong to the revision's customer, because files are encrypted with a
            // key derived from the customer id.
            customerId = profileDesktop.getCustomer().getCustomerId();
        } else {
            WindowsPhoneProfileRevision profile = em
                    .find(WindowsPhoneProfileRevision.class, managedObjectRevisionId);
            mdmFile = profile.getMdmFile();
            customerId = profile.getCustomer().getCustomerId();
        }

        MdmFileInputStream in = null;
        byte[] decryptionKey = new byte[0];

        try {
            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);
            in = new MdmFileInputStream(mdmFile, decryptionKey, mdmSystemConfiguration.getAesInitVector());
            byte[] data = IOUtils.toByteArray(in);

            if (OsPlatform.windowsdesktop.equals(os)) {
                return WindowsDesktopConfig.fromXml(new String(data, "UTF-8"));
            } else {
                return WindowsPhoneConfig.fromXml(new String(data, "UTF-8"));
            }
        } finally {
            Arrays.fill(decryptionKey, (byte) 0);

            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    logger.warn("could not close input stream ", e);
                }
            }
        }
    }

    // Ends the phase. It timestamps the device and, only when success is true, applies the
    // assignment changes decided at start. A transition found at start is then handed to the
    // transition state handler; otherwise the device's compliance is checked.
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePhaseEnd(boolean success, Device device) {
        //
        // progress Active object
        //
        device.setLastSeenDate(new Date());
        device.setLastNativeSyncDate(new Date());
        if (success) {
            // we were successful in Management Phase, so remove unwanted object
            // and set active profile to newly assigned object.....
            if (assignedObjectToDelete != null) {
                // The assigned objects came from handlePhaseStart, which may have run in an
                // earlier transaction, so they are resolved again by id through the entity manager
                // before use.
                device.getAssignedObjects().remove(em.getReference(
                        AssignedObject.class,
                        this.assignedObjectToDelete.getAssignedObjectId()));
            }

            if (assignedObjectToUpdate != null) {
                // The update case reloads the assigned object so that the change to its active
                // revision is made on a managed entity.
                this.assignedObjectToUpdate = em.find(AssignedObject.class,
                        this.assignedObjectToUpdate.getAssignedObjectId());
                // The active revision is stored under the same client key, phone or desktop, that
                // handlePhaseStart reads when it decides the next session's work.
                if (device.getOs().isWinPhonePlatform()) {
                    this.assignedObjectToUpdate.setActiveRevision(
                            "native windows phone client", em.getReference(
                            ManagedObjectRevision.class,
                            this.profileRevisionToApply.getManagedObjectRevisionId()));
                } else {
                    this.assignedObjectToUpdate.setActiveRevision("native windows desktop client",
                            em.getReference(ManagedObjectRevision.class,
                                    this.profileRevisionToApply.getManagedObjectRevisionId()));
                }
            }
        }

        // let the transition state handler process a running transition, otherwise check compliance
        if (null != transitionId) {
            // The transition is looked up again by id, because the bean keeps only the id between
            // messages.
            Transition trans = em.find(Transition.class, transitionId);
            transitionStateHandler.handleTransitionState(trans);
        } else {
            // Compliance is checked only when no transition was found; with a transition, the
            // state handler takes over.
            complianceCheckerBean.checkDeviceCompliance(device);
        }

    }

    /**
     * Implements the state machine of the Management Phase. Switch(state){...}
     *
     * @param request the current SyncML request of the device
     * @param response the current SyncML response to the device
     * @param device the device
     * @param osVersion the OS version of the device
     * @throws ClientApiOperationException in case of errors
     *
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handlePhaseMessage(SyncML request, SyncML response, Device device, String osVersion)
            throws ClientApiOperationException {
        logger.debug("handlePhaseMessage() for dmSessionId=\"" + request.getSyncHdr().getSessionId() + "\"");

        // save osVersion and set into class variable
        this.osVersion = osVersion;

        // set to true when the phase is finished, so that handlePhaseEnd() is called at the end of this method
        boolean finished = false;
        boolean success = true;

        // finite state machine
        switch (this.state) {
            // Order of checks: a decommissioned device is unenrolled even if a wipe transition is
            // pending. Wipe, decommission, lock and unlock send their command and wait one message
            // for its status. Every other case, including sync, enroll and no transition, starts
            // the information round.
            case STATE_START: { // initial state after handlePhaseStart() has been successfully called.

                if (ManagedState.decommissioned.equals(device.getManagedState())) {
                    // if the device is in state decommissioned, we can still unenroll the mdm
                    // client
                    // so we ignore the other options and send an unenroll command

                    logger.info("device is in state decommissioned, unenrolling MDM agent as well for device \"" +
                            device + "\"");

                    // Forcing the type is needed because createUnenrollCommands emits nothing for
                    // any other type, and STATE_DEVICE_WIPE_OR_UNENROLL picks the unenroll handler
                    // by this type.
                    this.transitionType = TransitionType.decommission;

                    createUnenrollCommands(response, device);
                    this.switchState(ManagementPhaseState.STATE_DEVICE_WIPE_OR_UNENROLL);
                } else if (this.transitionType == TransitionType.wipe) { // execute the wipe or unenroll command
                    logger.info("found transition of type \"" + transitionType + "\"");
                    createWipeCommands(response);

                    // Progress 7 with error code 0 is recorded as soon as the command is sent; the
                    // final state follows when the device's status arrives. Without a transition
                    // id the call does nothing.
                    updateTransition(transitionId, 7, 0);

                    this.switchState(ManagementPhaseState.STATE_DEVICE_WIPE_OR_UNENROLL);
                } else if (this.transitionType == TransitionType.decommission) {
                    logger.info("found transition of type \"" + transitionType + "\"");
                    createUnenrollCommands(response, device);

                    updateTransition(transitionId, 7, 0);

                    this.switchState(ManagementPhaseState.STATE_DEVICE_WIPE_OR_UNENROLL);
                } else if (this.transitionType == TransitionType.lock) {
                    logger.info("found transition of type \"" + transitionType + "\"");
                    createLockCommands(response);

                    updateTransition(transitionId, 7, 0);

                    this.switchState(ManagementPhaseState.STATE_DEVICE_ACTION);
                } else if (this.transitionType == TransitionType.unlock) {
                    logger.info("found transition of type \"" + transitionType + "\"");
                    createResetLockCodeCommands(response);

                    updateTransition(transitionId, 7, 0);

                    this.switchState(ManagementPhaseState.STATE_DEVICE_ACTION);
                } else { // execute the get(information) command.
                    // First initial step of Management Phase communication
                    createGetInformationCommands(response, device, false);
                    this.switchState(ManagementPhaseState.STATE_GET_INFORMATION);
                }
                break;
            }
            // The device's answer to the information Gets is processed first, because
            // personalization, the SD-card checks and the EAS and certificate comparisons in the
            // builders below all read what it stores.
            case STATE_GET_INFORMATION: { // Step two -- first Server-generated step
                handleGetInformationResults(request, device);

                // replace placeholders in the profiles with device specific data
                personalizeProfiles(device);

                // Removal comes before application. If anything is removed, the apply commands
                // wait for the next message; apply commands are tried now only when nothing needs
                // removing.
                boolean deleteCommandsCreated = createRemoveProfileCommands(response, device);

                if (deleteCommandsCreated) { // third step
                    this.switchState(ManagementPhaseState.STATE_DELETE_OLD_PROFILE);
                } else { // if no delete commands were created, try apply commands
                    boolean applyCommandsCreated = createApplyProfileCommands(response, device);
                    if (applyCommandsCreated) {
                        this.switchState(ManagementPhaseState.STATE_APPLY_CURRENT_PROFILE);
                    } else { // update finished
                        // Nothing to change, so the phase ends with this message. The SCEP
                        // statuses parsed in this round are written into the stored profile, and
                        // no finalize round is requested.
                        this.switchState(ManagementPhaseState.STATE_FINISHED);
                        // update SCEP profiles according to current status of scep profile certificate
                        // installation
                        updateInstalledScepProfile(response, device);

                        finished = true;

                        // Marks the response as the last package of the session, so the device
                        // expects no further commands in this phase.
                        response.getSyncBody().setFinal(true);

                    }
                }

                break;
            }
            case STATE_DELETE_OLD_PROFILE: {
                // Removal statuses are stored on their tracked commands before the phase moves on.
                handleRemoveProfileResults(request);

                // The config to apply becomes the active one. It is null when only a removal was
                // pending, and updateInstalledProfiles then finds no active config and keeps the
                // installed list it cleared at start.
                this.activeWindowsConfig = windowsConfigToApply;

                boolean commandsCreated = createApplyProfileCommands(response, device);

                if (commandsCreated) { // fourth step
                    this.switchState(ManagementPhaseState.STATE_APPLY_CURRENT_PROFILE);
                } else {// we MUST send an updated inventory directly, otherwise service settings
                    // are not updated in the database and the server will always
                    // try to resend the profiles

                    createFinalizeCommands(response, device);

                    // fifth step
                    this.switchState(ManagementPhaseState.STATE_FINALIZE);
                }

                break;
            }
            case STATE_APPLY_CURRENT_PROFILE: {
                // Status codes from the device are attached to the commands in commandMap; the
                // state then always moves on to the finalize round.
                handleApplyProfileResults(request);

                if (this.windowsConfigToApply != null) {
                    this.activeWindowsConfig = windowsConfigToApply;
                }

                // we MUST send an updated inventory directly, otherwise service settings
                // are not updated in the database and the server will always
                // try to resend the profiles

                createFinalizeCommands(response, device);
                this.switchState(ManagementPhaseState.STATE_FINALIZE);
                break;
            }
            // Lock and unlock end after one status round. The result handlers set the transition
            // state before handlePhaseEnd runs at the end of this method.
            case STATE_DEVICE_ACTION: {
                if (transitionType == TransitionType.lock) {
                    handleLockResults(request, device);
                } else if (transitionType == TransitionType.unlock) {
                    handleResetLockCodeResults(request, device);
                }
                this.switchState(ManagementPhaseState.STATE_FINISHED);
                response.getSyncBody().setFinal(true);
                finished = true;
                break;
            }
            // Wipe and decommission also end after one status round; on success their handlers
            // reset the device data and set the managed state.
            case STATE_DEVICE_WIPE_OR_UNENROLL: {
                if (transitionType == TransitionType.wipe) {
                    handleWipeResults(request, device);
                } else if (transitionType == TransitionType.decommission) {
                    handleUnenrollResults(request, device);
                }
                this.switchState(ManagementPhaseState.STATE_FINISHED);
                response.getSyncBody().setFinal(true);
                finished = true;
                break;
            }
            // The finalize round reads a second inventory. Device properties and certificates are
            // refreshed, and then the installed profiles are rebuilt by comparing the node values
            // each payload expects with what the device now reports.
            case STATE_FINALIZE: {
                handleFinalizeCommand(request, device);

                // update installed profiles in device.installedProfiles
                this.updateInstalledProfiles(request, device);
                // STATE_FINISHED ignores later messages, so handlePhaseEnd runs only once per
                // phase.
                this.switchState(ManagementPhaseState.STATE_FINISHED);
                response.getSyncBody().setFinal(true);
                finished = true;
                break;
            }
            // Any message after the end leaves the response untouched.
            case STATE_FINISHED:
                // Ignore all messages
                break;
            default: {
                // Unknown state!
                logger.error("encountered unrecognized management phase state \"" + this.state + "\"");
                break;
            }
        }

        // handlePhaseEnd is called from here and not from each state, so every terminal branch
        // shares the same end-of-phase handling.
        if (finished) {
            this.handlePhaseEnd(success, device);
        }
    }

    /**
     * replace all known placeholders in profile content with device specific information. This modifies the windows
     * configs directly!
     *
     * @param device
     */
    protected void personalizeProfiles(Device device) {
        // convert the windows config to an xml representation we can safely modify, then restore it

        if (this.windowsConfigToApply != null) {
            // The config goes through XML so that profileTools can replace placeholders in the
            // text; the WindowsConfig is then rebuilt for the device's platform. If personalizing
            // the config to apply fails, it is dropped, so createApplyProfileCommands builds
            // nothing.
            try {
                String tmp = WindowsConfig.toXml(this.windowsConfigToApply);
                StringBuilder data = new StringBuilder(tmp);
                profileTools.personalizeData(data, device, activeTransition);
                this.windowsConfigToApply = WindowsConfig.fromXml(
                        data.toString(), device.getOs().getPlatform());
            } catch (Exception e) {
                logger.error("could not personalize profile to be applied, will not apply any profile changes", e);
                this.windowsConfigToApply = null;
            }
        }

        // If personalizing the config to remove fails, the unpersonalized config is kept.
        // Comparisons against the config to apply may then find differences that personalization
        // would have removed.
        if (this.windowsConfigToRemove != null) {
            try {
                String tmp = WindowsConfig.toXml(this.windowsConfigToRemove);
                StringBuilder data = new StringBuilder(tmp);
                profileTools.personalizeData(data, device, activeTransition);
                WindowsConfig tmpCfg = WindowsConfig.fromXml(
                        data.toString(), device.getOs().getPlatform());
                this.windowsConfigToRemove = tmpCfg;
            } catch (Exception e) {
                logger.error(
                        "could not personalize profile to be removed, will compare against non-personalized profile", e);
            }
        }
    }

    // Adds one Exec on the remote wipe node and tracks it in commandMap by its CmdID, with the
    // node as its only parameter. handleWipeResults finds its status through that parameter.
    // Nothing is emitted for any other transition type.
    protected void createWipeCommands(SyncML response) {
        SyncBody respBody = response.getSyncBody();

        // WIPE command
        if (transitionType == TransitionType.wipe) {
            Exec wipeCommand = new Exec(cmdIdGen.next());
            wipeCommand.addItem(new Item(new Target(NODE_VENDOR_MSFT_REMOTE_WIPE)));
            respBody.addCommand(wipeCommand);

            OmaDmCommand omaCmd = new OmaDmCommand();
            OmaDmCommandParameter[] omaParams = new OmaDmCommandParameter[1];
            omaParams[0] = new OmaDmCommandParameter();
            omaParams[0].setNode(NODE_VENDOR_MSFT_REMOTE_WIPE);
            omaCmd.setParameter(omaParams);

            // The key is the CmdID as a string, matching the CmdRef strings the device returns in
            // its Status elements.
            commandMap.put(wipeCommand.getCmdID().toString(), omaCmd);
        }
    }

    // Adds a single Exec on the remote lock node and tracks it the same way as the wipe command;
    // handleLockResults reads its status.
    protected void createLockCommands(SyncML response) {
        SyncBody respBody = response.getSyncBody();

        // LOCK command
        if (transitionType == TransitionType.lock) {
            Exec lockCommand = new Exec(cmdIdGen.next());
            lockCommand.addItem(new Item(new Target(NODE_VENDOR_MSFT_REMOTE_LOCK)));
            respBody.addCommand(lockCommand);

            OmaDmCommand omaCmd = new OmaDmCommand();
            OmaDmCommandParameter[] omaParams = new OmaDmCommandParameter[1];
            omaParams[0] = new OmaDmCommandParameter();
            omaParams[0].setNode(NODE_VENDOR_MSFT_REMOTE_LOCK);
            omaCmd.setParameter(omaParams);

            commandMap.put(lockCommand.getCmdID().toString(), omaCmd);
        }
    }

    // Wraps an Exec of LockAndResetPIN and a Get of NewPINValue in a Sequence, so the device runs
    // them in order and the new PIN is read only after the reset. Both children are tracked in
    // commandMap; the Sequence itself is not, so its own status is ignored.
    protected void createResetLockCodeCommands(SyncML response) {

        SyncBody respBody = response.getSyncBody();

        if (transitionType == TransitionType.unlock) {
            // The Sequence draws its id before its children, so the ids follow the order Sequence,
            // Exec, Get.
            Sequence sequence = new Sequence(cmdIdGen.next());

            // lock the device and reset the PIN, then fetch the new PIN
            Exec lockCommand = new Exec(cmdIdGen.next());
            lockCommand.addItem(new Item(new Target(NODE_VENDOR_MSFT_REMOTE_LOCK_LOCKANDRESET)));
            sequence.addCommand(lockCommand);

            Get newPinGet = new Get(cmdIdGen.next());
            newPinGet.addItem(new Item(new Target(NODE_VENDOR_MSFT_REMOTE_LOCK_NEWPINVALUE)));
            sequence.addCommand(newPinGet);

            respBody.addCommand(sequence);

            OmaDmCommand omaCmd = new OmaDmCommand();
            OmaDmCommandParameter[] omaParams = new OmaDmCommandParameter[1];
            omaParams[0] = new OmaDmCommandParameter();
            omaParams[0].setNode(NODE_VENDOR_MSFT_REMOTE_LOCK_LOCKANDRESET);
            omaCmd.setParameter(omaParams);
            // Both the Exec and the Get are tracked, but only the Exec's node decides success in
            // handleResetLockCodeResults; the PIN value is read from the Results element.
            commandMap.put(lockCommand.getCmdID().toString(), omaCmd);

            OmaDmCommand omaCmdGet = new OmaDmCommand();
            OmaDmCommandParameter[] omaParamsGet = new OmaDmCommandParameter[1];
            omaParamsGet[0] = new OmaDmCommandParameter();
            omaParamsGet[0].setNode(NODE_VENDOR_MSFT_REMOTE_LOCK_NEWPINVALUE);
            omaCmdGet.setParameter(omaParamsGet);
            commandMap.put(newPinGet.getCmdID().toString(), omaCmdGet);
        }
    }

    // Builds one Sequence that undoes what the single installed profile set up and then unenrolls
    // the client. The installed profile's payload is decrypted with the customer key to learn what
    // to remove. With no profile, more than one, or a payload that fails to decrypt or parse, only
    // the final Unenroll Exec is sent. Only that Exec is tracked, so handleUnenrollResults judges
    // success from it alone.
    protected void createUnenrollCommands(SyncML response, Device device) {
        SyncBody respBody = response.getSyncBody();

        if (transitionType == TransitionType.decommission) {
            Sequence sequence = new Sequence(cmdIdGen.next());

            List<InstalledProfile> installedProfiles = device.getInstalledProfiles();

            // More than one installed profile is treated as an inconsistent record, and no
            // settings are removed rather than guessing which profile applies.
            if (installedProfiles.size() > 1) {
                //
                // something bad happened here.
                //
                logger.error("device \"" + device + "\" has " + installedProfiles.size() +
                        " profiles installed, but should be at most one. Will not remove any settings during unenrollment.");
            } else if (installedProfiles.size() == 1) {
                //
                // normal state available
                //

                // parse windows config from payload of installed profile
                Customer customer = device.getDeviceGroup().getCustomer();
                // Starts empty so the finally block can always zero it, even if key generation
                // throws.
                byte[] decryptionKey = new byte[0];
                WindowsConfig config = null;

                try {
                    decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());

                    // The installed profile stores its config AES-encrypted and encoded; it is
                    // decoded with the same customer key and IV that wrote it.
                    byte[] decryptedPayload = AES
                            .decodeAndDecrypt(installedProfiles.get(0).getPayload(), decryptionKey, mdmSystemConfiguration
                                    .getAesInitVector());
                    config = WindowsConfig.fromXml(new String(decryptedPayload, "UTF-8"),
                            device.getOs().getPlatform());
                } catch (Exception e) {
                    logger.error("could not parse WindowsPhoneConfig or WindowsDesktopConfig from installed profile \"" +
                            installedProfiles.get(0) + "\" for device \"" + device +
                            "\". Will not remove any settings during unenrollment.", e);
                } finally {
                    // Zeroed whether or not decryption succeeded.
                    Arrays.fill(decryptionKey, (byte) 0);
                }

                if (config != null) {
                    // EAS accounts, the passcode provider node and the SD-card switch are removed
                    // only on 8.0 devices; app restrictions, SCEP profiles and root certificates
                    // are removed on every version.
                    if (!isWinPhone81OrHigher()) {
                        // remove EAS accounts
                        List<EasAccount> easAccounts = config.getEasAccounts();
                        if (easAccounts != null) {
                            for (EasAccount eas : easAccounts) {
                                Delete delete = new Delete(cmdIdGen.next());
                                // Account nodes use the payload UUID wrapped in URL-encoded
                                // braces: UUID 1234-AB gives .../Accounts/%7B1234-AB%7D, the same
                                // form that extractEasAccountDataFromResult parses.
                                Item item = new Item(
                                        new Target(NODE_VENDOR_MSFT_ACTIVE_SYNC_ACCOUNTS + "/%7B" + eas
                                                .getPayloadUUID() +
                                                "%7D"));
                                delete.addItem(item);
                                sequence.addCommand(delete);
                            }
                        }

                        // remove passcode policy
                        if (config.getPasswordPolicy() != null) {
                            Delete delete = new Delete(cmdIdGen.next());
                            // The passcode policy lives under a provider node named after this
                            // server's id, so deleting that node removes only this server's
                            // policy.
                            Item item = new Item(new Target(
                                    NODE_VENDOR_MSFT_DEVICE_LOCK_PROVIDER + "/" +
                                            device.getPropertyValue("OmaDmServerId")));
                            delete.addItem(item);
                            sequence.addCommand(delete);
                        }

                        // re-enable SD card (if it is available)
                        if (config.getRestrictions() != null &&
                                config.getRestrictions().getAllowStorageCard() != null &&
                                !config.getRestrictions().getAllowStorageCard()) {
                            // The SD card is re-enabled only when the profile disabled it and the
                            // last information round recorded the card as "disabled". A status of
                            // "unavailable" or "enabled", or a missing property, sends nothing.
                            boolean storageCardDisabled = false;
                            boolean storageCardUnavailable = false;

                            String storageCardStatus = device.getPropertyValue("Storage card status");
                            if (storageCardStatus != null) {
                                storageCardUnavailable = storageCardStatus.equals("unavailable");
                                if (!storageCardUnavailable) {
                                    storageCardDisabled = storageCardStatus.equals("disabled");
                                }
                            }

                            if (storageCardDisabled) {
                                Replace replace = new Replace(cmdIdGen.next());
                                Item item = new Item(new Target(NODE_VENDOR_MSFT_STORAGE_DISABLE));
                                // Writes the string "false" with format bool to the
                                // Storage/Disable node, which turns the storage card back on.
                                item.setData(new Data("false"));
                                Meta meta = new Meta();
                                meta.setFormat("bool");
                                item.setMeta(meta);
                                replace.addItem(item);
                                sequence.addCommand(replace);
                            }
                        }
                    }

                    // remove all managed apps
                    if (config.getAppRestrictions() != null) {
                        // An empty character value replaces the whole restriction list instead of
                        // deleting nodes one by one.
                        Replace replace = new Replace(cmdIdGen.next());
                        Item item = new Item(new Target(NODE_APP_RESTRICTIONS));
                        item.setData(new Data(""));
                        Meta meta = new Meta();
                        meta.setFormat(PARM_DATATYPE_CHARACTER);
                        item.setMeta(meta);
                        replace.addItem(item);
                        sequence.addCommand(replace);
                    }

                    // delete SCEP profiles
                    List<Scep> sceps = config.getSceps();
                    if (sceps != null) {
                        for (Scep scep : sceps) {
                            // Each SCEP profile is deleted through its node under My/SCEP, keyed
                            // by the payload's node id.
                            Delete delete = new Delete(cmdIdGen.next());
                            Item item = new Item(
                                    new Target(NODE_VENDOR_MSFT_CERTIFICATE_STORE_MY_SCEP + scep.getNodeId()));
                            delete.addItem(item);
                            sequence.addCommand(delete);
                        }
                    }

                    // delete root certificates
                    List<RootCertificate> rootCertificates = config.getRootCertificates();
                    // Each root certificate is deleted from both the ROOT and CA stores under the
                    // same hash-named node, with the ROOT delete first.
                    if (config.getRootCertificates() != null) {
                        for (RootCertificate cert : rootCertificates) {
                            Delete deleteRoot = new Delete(cmdIdGen.next());
                            Item itemRoot = new Item(
                                    new Target(NODE_VENDOR_MSFT_CERTIFICATE_STORE_ROOT + "/" +
                                            cert.getCertificateHash()));
                            deleteRoot.addItem(itemRoot);
                            sequence.addCommand(deleteRoot);

                            // Same hash under CA; the unenroll path does not check which of the
                            // two stores actually holds the certificate.
                            Delete deleteCa = new Delete(cmdIdGen.next());
                            Item itemCa = new Item(
                                    new Target(NODE_VENDOR_MSFT_CERTIFICATE_STORE_CA + "/" +
                                            cert.getCertificateHash()));
                            deleteCa.addItem(itemCa);
                            sequence.addCommand(deleteCa);
                        }
                    }
                }
            }

            // Finally remove device management
            Exec unenrollCommand = new Exec(cmdIdGen.next());
            // Unenroll is added last, so the Sequence runs every removal before the client
            // unenrolls. Its data is the server id, which names the provider to drop.
            Item item = new Item();
            item.setTarget(new Target(NODE_VENDOR_MSFT_DM_CLIENT_UNENROLL));
            item.setData(new Data(device.getPropertyValue("OmaDmServerId")));
            unenrollCommand.addItem(item);
            sequence.addCommand(unenrollCommand);

            respBody.addCommand(sequence);

            // The tracked parameter keeps the server id as its value in addition to the node,
            // although handleUnenrollResults matches on the node only.
            OmaDmCommand omaCmd = new OmaDmCommand();
            OmaDmCommandParameter[] omaParams = new OmaDmCommandParameter[1];
            omaParams[0] = new OmaDmCommandParameter();
            omaParams[0].setNode(NODE_VENDOR_MSFT_DM_CLIENT_UNENROLL);
            omaParams[0].setValue(device.getPropertyValue("OmaDmServerId"));
            omaCmd.setParameter(omaParams);

            commandMap.put(unenrollCommand.getCmdID().toString(), omaCmd);
        }
    }

    // Builds an inventory round: a multi-item Get for device details, provider Gets for push and
    // exchange data, a certificate-store Get, an EAS account Get, OS-dependent policy Gets,
    // optional SCEP status Gets, and Replaces for the AET, the EntDMID and the push PFN. It runs
    // with finalize false at the start of the phase and again with true from
    // createFinalizeCommands. Each run overwrites the commandRef fields it sets, so only the
    // latest round's results are matched.
    protected void createGetInformationCommands(SyncML response, Device device, boolean finalize) {
        SyncBody respBody = response.getSyncBody();

        // General device info
        String[] targets = {
                "./DevDetail/Ext/Microsoft/DeviceName",
                "./DevDetail/Ext/Microsoft/CommercializationOperator",
                "./DevDetail/Ext/Microsoft/LocalTime",
                "./DevDetail/Ext/Microsoft/MobileID",
                "./DevDetail/Ext/WLANMACAddress",
                "./DevDetail/SwV",
                "./DevDetail/OEM",
                "./DevDetail/DevTyp",
                "./DevInfo/Lang",
                "./DevInfo/DevId"
        };

        // All detail nodes go into one Get, so their values come back together in a single Results
        // element.
        Get getCommand = new Get(cmdIdGen.next());
        for (String target : targets) {
            Item targetItem = new Item();
            targetItem.setTarget(new Target(target));
            getCommand.addItem(targetItem);
        }

        // Windows Desktop specific details + Windows Defender health
        if (device.getOs().isWinDesktopPlatform()) {
            // Desktops are also asked for network identifiers, edition, Defender health and
            // encryption compliance; phones never get these items.
            String[] targetsDesktop = {
                    "./Vendor/MSFT/DeviceStatus/NetworkIdentifiers?list=StructData",
                    "./Vendor/MSFT/WindowsLicensing/Edition",
                    "./Vendor/MSFT/Defender/Health/ComputerState",
                    "./Vendor/MSFT/Defender/Health/DefenderEnabled",
                    "./Vendor/MSFT/Defender/Health/SignatureOutOfDate",
                    "./Vendor/MSFT/DeviceStatus/Compliance/EncryptionCompliance",
                    "./Vendor/MSFT/Defender/Health?list=StructData"
            };

            for (String target : targetsDesktop) {
                Item targetItem = new Item();
                targetItem.setTarget(new Target(target));
                getCommand.addItem(targetItem);
            }
        }

        respBody.addCommand(getCommand);

        // fetch device management data
        String providerId = device.getPropertyValue("OmaDmServerId");

        // Four single-item Gets under this server's provider node read the exchange id and the
        // push channel URI, PFN and status.
        Get getDMClientConfigCommand1 = new Get(cmdIdGen.next());
        getDMClientConfigCommand1.addItem(new Item(
                new Target(NODE_VENDOR_MSFT_DM_CLIENT_PROVIDER + "/" + providerId + "/ExchangeID")));
        respBody.addCommand(getDMClientConfigCommand1);

        Get getDMClientConfigCommand2 = new Get(cmdIdGen.next());
        getDMClientConfigCommand2.addItem(new Item(
                new Target(NODE_VENDOR_MSFT_DM_CLIENT_PROVIDER + "/" + providerId + "/Push/ChannelURI")));
        respBody.addCommand(getDMClientConfigCommand2);

        Get getDMClientConfigCommand3 = new Get(cmdIdGen.next());
        getDMClientConfigCommand3.addItem(new Item(
                new Target(NODE_VENDOR_MSFT_DM_CLIENT_PROVIDER + "/" + providerId + "/Push/PFN")));
        respBody.addCommand(getDMClientConfigCommand3);

        Get getDMClientConfigCommand4 = new Get(cmdIdGen.next());
        getDMClientConfigCommand4.addItem(new Item(
                new Target(NODE_VENDOR_MSFT_DM_CLIENT_PROVIDER + "/" + providerId + "/Push/Status")));
        respBody.addCommand(getDMClientConfigCommand4);

        // fetch certificate store
        Get getCertsCommand = new Get(cmdIdGen.next());
        // extractCertificateData finds this Get's Results through this ref. The three store
        // queries share one command, so they share one CmdRef.
        commandRefGetCertificateStore = getCertsCommand.getCmdID().toString();

        getCertsCommand.addItem(new Item(new Target(NODE_VENDOR_MSFT_CERTIFICATE_STORE_ROOT + NODE_QUERY_STRUCTDATA)));
        getCertsCommand.addItem(new Item(new Target(NODE_VENDOR_MSFT_CERTIFICATE_STORE_CA + NODE_QUERY_STRUCTDATA)));
        getCertsCommand
                .addItem(new Item(new Target(NODE_VENDOR_MSFT_CERTIFICATE_STORE_MY_USER + NODE_QUERY_STRUCTDATA)));

        respBody.addCommand(getCertsCommand);


        // get EAS accounts
        Get getExchangeAccountsCommands = new Get(cmdIdGen.next());
        // The Results of this Get fill deviceEASAccounts and are read again by
        // createExchangePolicyCommands when it compares node values.
        commandRefGetEasAccounts = getExchangeAccountsCommands.getCmdID().toString();

        getExchangeAccountsCommands
                .addItem(new Item(new Target(NODE_VENDOR_MSFT_ACTIVE_SYNC_ACCOUNTS + NODE_QUERY_STRUCTDATA)));
        respBody.addCommand(getExchangeAccountsCommands);

        // fetch restrictions only for Windows Phone 8.0 devices
        if (!isWinPhone81OrHigher()) {
            // get passcode policy
            Get getDeviceLockCommand = new Get(cmdIdGen.next());
            // On 8.0, the legacy DeviceLock tree, the SD-card switch and the encryption registry
            // value are read; 8.1 and later get the PolicyManager areas instead. The version test
            // is a prefix check on osVersion, so "8.0.10211" counts as 8.0 while "8.1" and "10.0"
            // do not.
            getDeviceLockCommand.addItem(new Item(new Target(NODE_VENDOR_MSFT_DEVICE_LOCK + NODE_QUERY_STRUCTDATA)));
            getDeviceLockCommand.addItem(new Item(new Target(
                    NODE_VENDOR_MSFT_DEVICE_LOCK_PROVIDER + NODE_QUERY_STRUCTDATA)));
            respBody.addCommand(getDeviceLockCommand);

            Get getRestrictionCommand = new Get(cmdIdGen.next());
            // Only this Get's Status and Results are used for the SD-card state, so it requests
            // the Storage/Disable node alone.
            commandRefGetRestrictions = getRestrictionCommand.getCmdID().toString();  // is needed to process result

            getRestrictionCommand.addItem(new Item(new Target(NODE_VENDOR_MSFT_STORAGE_DISABLE)));
            respBody.addCommand(getRestrictionCommand);

            // query encryption requirements
            Get getDeviceEncryptionCommands = new Get(cmdIdGen.next());
            getDeviceEncryptionCommands.addItem(new Item(new Target(
                    NODE_VENDOR_MSFT_REGISTRY_HKLM_SOFTWARE_MICROSOFT_DEVICE_ENCRYPTION_ENABLED)));
            respBody.addCommand(getDeviceEncryptionCommands);
        }

        // query client configuration
        if (isWinPhone81OrHigher()) {

            // One Get covers all PolicyManager/Device areas; updateInstalledProfiles reads
            // PolicyManager/My values from these results.
            String[] policyManagerTargets = {
                    NODE_POLICY_MANAGER_DEVICE_ABOVELOCK + NODE_QUERY_STRUCTDATA,
                    NODE_POLICY_MANAGER_DEVICE_ACCOUNTS + NODE_QUERY_STRUCTDATA,
                    NODE_POLICY_MANAGER_DEVICE_APPMANAGEMENT + NODE_QUERY_STRUCTDATA,
                    NODE_POLICY_MANAGER_DEVICE_BROWSER + NODE_QUERY_STRUCTDATA,
                    NODE_POLICY_MANAGER_DEVICE_CAMERA + NODE_QUERY_STRUCTDATA,
                    NODE_POLICY_MANAGER_DEVICE_CONNECTIVITY + NODE_QUERY_STRUCTDATA,
                    NODE_POLICY_MANAGER_DEVICE_DEVICE_LOCK + NODE_QUERY_STRUCTDATA,
                    NODE_POLICY_MANAGER_DEVICE_EXPERIENCE + NODE_QUERY_STRUCTDATA,
                    NODE_POLICY_MANAGER_DEVICE_SEARCH + NODE_QUERY_STRUCTDATA,
                    NODE_POLICY_MANAGER_DEVICE_SECURITY + NODE_QUERY_STRUCTDATA,
                    NODE_POLICY_MANAGER_DEVICE_SYSTEM + NODE_QUERY_STRUCTDATA,
                    NODE_POLICY_MANAGER_DEVICE_WIFI + NODE_QUERY_STRUCTDATA,
                    NODE_POLICY_MANAGER_DEVICE_SETTINGS + NODE_QUERY_STRUCTDATA,
            };

            Get getPolicyManagerDevice = new Get(cmdIdGen.next());
            for (String target : policyManagerTargets) {
                Item targetItem = new Item();
                targetItem.setTarget(new Target(target));
                getPolicyManagerDevice.addItem(targetItem);
            }
            respBody.addCommand(getPolicyManagerDevice);

            // SCEP profiles have to be requested, to set status
            if (!finalize && this.activeWindowsConfig != null && this.activeWindowsConfig.getSceps() != null &&
                    !this.activeWindowsConfig.getSceps().isEmpty()) {
                // In the first round SCEP status is requested for the active config's SCEP nodes;
                // in the finalize round, for the config just applied. handleGetInformationResults
                // parses the first-round results through this ref.
                Get getScepCommands = new Get(cmdIdGen.next());
                this.commandRefGetSceps = getScepCommands.getCmdID().toString(); // is needed to process result

                // fetch SCEP status
                for (Scep s : this.activeWindowsConfig.getSceps()) {
                    getScepCommands.addItem(new Item(
                            new Target(NODE_VENDOR_MSFT_CERTIFICATE_STORE_MY_SCEP + s.getNodeId() + "/Status")));
                }

                respBody.addCommand(getScepCommands);
            } else if (finalize && this.windowsConfigToApply != null && this.windowsConfigToApply.getSceps() != null &&
                    !this.windowsConfigToApply.getSceps().isEmpty()) {
                // The finalize variant uses windowsConfigToApply because, after apply, those are
                // the SCEP nodes whose enrollment outcome is of interest.
                Get getScepCommands = new Get(cmdIdGen.next());
                this.commandRefGetSceps = getScepCommands.getCmdID().toString(); // is needed to process result

                // fetch SCEP status
                for (Scep s : this.windowsConfigToApply.getSceps()) {
                    getScepCommands.addItem(new Item(
                            new Target(NODE_VENDOR_MSFT_CERTIFICATE_STORE_MY_SCEP + s.getNodeId() + "/Status")));
                }

                respBody.addCommand(getScepCommands);
            }

        }

        // create commands to replace AET on device
        if (this.aet != null && OsPlatform.windowsdesktop != device.getOs().getPlatform()) {
            // The AET is handled only on non-desktop platforms. Without certificate info in the
            // token, nothing is sent.
            CertInfo certInfo = this.aet.getEnterpriseCertificateInfo();
            if (certInfo == null) {
                logger.warn("could not load certificate info from AET");
            } else {

                // replace the token if its expiry differs from the one stored for the device
                String validTo = device.getPropertyValue("WP AET Expiry");

                // The token is resent when the expiry stored on the device is missing or differs
                // from the token certificate's expiry. Both are compared as epoch milliseconds
                // written as decimal strings, so any new token with a different expiry triggers a
                // Replace.
                if ((validTo == null) ||
                        (!validTo.equals(String.valueOf(certInfo.getValidTo().getTime())))) {
                    logger.info(
                            "AET for device \"" + device + "\" needs to be replaced, " + "found a newer token " +
                                    "(device has \"" + validTo + "\", token has \"" +
                                    certInfo.getValidTo().getTime() + "\")");

                    // handleGetInformationResults stores the new expiry only after the device
                    // returns status 200 for this Replace.
                    Replace replaceAetCommand = new Replace(cmdIdGen.next());

                    // create reference to identify AET replaced command result. Is needed
                    // to process result in handleGetInformationResults()
                    this.commandRefReplaceAET = replaceAetCommand.getCmdID().toString();

                    Item item = new Item();
                    Meta meta = new Meta();
                    meta.setFormat(FORMAT_CHR);
                    item.setMeta(meta);
                    item.setTarget(new Target(NODE_VENDOR_MSFT_ENTERPRISE_APP_MANAGEMENT + "/" +
                            this.aet.getEnterpriseId() + "/EnrollmentToken"));
                    item.setData(new Data(this.aet.getEnrollmentToken()));
                    replaceAetCommand.addItem(item);

                    respBody.addCommand(replaceAetCommand);
                }
            }
        }

        // update device MDM ID (EntDMID)
        Replace replaceEntDMID = new Replace(cmdIdGen.next());
        Item entDMIdItem = new Item();
        Meta entDMIdMeta = new Meta();
        entDMIdMeta.setFormat(PARM_DATATYPE_CHARACTER);
        entDMIdItem.setMeta(entDMIdMeta);
        entDMIdItem.setTarget(new Target(NODE_VENDOR_MSFT_DM_CLIENT_PROVIDER + "/" +
                device.getPropertyValue("OmaDmServerId") + "/EntDMID"));
        // Example: device id 42 is sent as the character data "42".
        entDMIdItem.setData(new Data(String.valueOf(device.getDeviceId())));
        replaceEntDMID.addItem(entDMIdItem);
        respBody.addCommand(replaceEntDMID);

        // replace push PFN when it was previously sent differently
        if (isWinPhone81OrHigher() && mdmSystemConfiguration.getCoreWinPhonePushPFN() != null &&
                !mdmSystemConfiguration.getCoreWinPhonePushPFN().isEmpty()) {

            // when a device has already enrolled at MDM service, then updates the OS,
            // the WP8 push data has to be removed so that the fresh
            // WNS push data can be enrolled
            if (isWin10OrHigher() && device.getOs().getVersion().startsWith("8.")) {
                // The stored OS version still starts with "8." while the current osVersion starts
                // with "10.", so the device upgraded since it was last seen. Dropping the push
                // properties makes the PFN check below find null and send a fresh Replace.
                logger.info("device \"" + device + "\" has just updated from " + device.getOs()
                        .getVersion() + " to " + osVersion + ", recreating WNS push data");
                device.removeProperty("Push PFN");
                device.removeProperty("Push status");
                device.removeProperty("Push channel URI");
            }

            // The Replace is sent when no PFN is recorded or the recorded one differs from the
            // configured one; the property is updated only after a 200 status.
            String currentPFN = device.getPropertyValue("Push PFN");

            if (currentPFN == null ||
                    !currentPFN.equals(mdmSystemConfiguration.getCoreWinPhonePushPFN())) {
                logger.info("Push PFN for device \"" + device + "\" needs to be replaced");

                Replace replacePushPFNCommand = new Replace(cmdIdGen.next());

                // create reference to identify PushPFN replaced command result. Is needed
                // to process result in handleGetInformationResults()
                this.commandRefReplacePushPFN = replacePushPFNCommand.getCmdID().toString();

                Item item = new Item();
                Meta meta = new Meta();
                meta.setFormat(FORMAT_CHR);
                item.setMeta(meta);
                item.setTarget(new Target(NODE_VENDOR_MSFT_DM_CLIENT_PROVIDER + "/" +
                        device.getPropertyValue("OmaDmServerId") + "/Push/PFN"));

                item.setData(new Data(mdmSystemConfiguration.getCoreWinPhonePushPFN()));
                replacePushPFNCommand.addItem(item);

                respBody.addCommand(replacePushPFNCommand);
            }
        }
    }

    /**
     * get results of the inventory. Parses device properties and values and stores them in the device properties.
     *
     * @param message
     * @param device
     */
    protected void handleGetInformationResults(SyncML message, Device device) {
        // extract status codes from message body, to determine success of update and delete commands
        if (this.informationStatus == null) {
            this.informationStatus = new HashMap<>();
        }
        // Statuses and results are collected across rounds, keyed by CmdRef, so a later round's
        // entry with the same CmdRef replaces the earlier one.
        for (Status status : message.getSyncBody().getStatusList()) {
            this.informationStatus.put(status.getCmdRef(), status);
        }

        // handle result data
        if (this.informationResults == null) {
            this.informationResults = new HashMap<>();
        }
        // Every Results element is stored for later lookups; only the EAS account and SCEP status
        // Gets are parsed right here.
        for (Results results : message.getSyncBody().getResultList()) {
            this.informationResults.put(results.getCmdRef(), results);

            if (results.getCmdRef().equals(commandRefGetEasAccounts)) {
                // search for old EAS accounts and parse their guids
                this.extractEasAccountDataFromResult(results);
            } else if (results.getCmdRef().equals(commandRefGetSceps)) {
                this.extractScepDataFromResult(results, device);
            }
        }

        // get SD card restriction status
        if (!isWinPhone81OrHigher()) {
            // On 8.0 the SD-card state is derived from the Storage/Disable Get. Without a 200
            // status the card counts as "unavailable". With 200, an item value of "true" (any
            // case) gives "disabled" and anything else gives "enabled".
            Status status = this.informationStatus.get(commandRefGetRestrictions);

            String storageCardStatus = "unavailable";

            if (status != null && Integer.toString(200)
                    .equals(status.getData().getContent())) {

                Results result = this.informationResults.get(commandRefGetRestrictions);

                List<Item> items = result.getItems();

                // only the status of one item is requested (NODE_VENDOR_MSFT_STORAGE_DISABLE)
                for (Item item : items) {
                    if (item.getSource().getLocURI().equals(NODE_VENDOR_MSFT_STORAGE_DISABLE)) {
                        // parseBoolean treats only "true", ignoring case, as true, so an empty or
                        // unexpected value counts as an enabled card.
                        Boolean currentlySdCardDisabled = Boolean.parseBoolean(item.getData().getContent());
                        if (currentlySdCardDisabled) {
                            storageCardStatus = "disabled";
                        } else {
                            storageCardStatus = "enabled";
                        }
                    }
                }
            }

            // set the status of the SD card restriction to a device property
            device.setProperty("Storage card status", storageCardStatus,
                    DevicePropertyType.device);
        } else {
            // delete status of SD card property for newer OS versions
            device.removeProperty("Storage card status");
        }

        // check if AET has been replaced and also if Push PFN has been replaced.
        if (this.commandRefReplaceAET != null) {
            // The AET expiry is stored as a server-side property only on status 200, so a failed
            // Replace is retried in the next session because the values still differ.
            Status status = this.informationStatus.get(commandRefReplaceAET);
            if (status != null && Integer.toString(200)
                    .equals(status.getData().getContent())) {
                logger.info("successfully replaced old AET, storing valid until " +
                        "timestamp in device \"" + device + "\"");
                // The stored value uses the same millisecond form that
                // createGetInformationCommands compares against.
                device.setProperty("WP AET Expiry",
                        String.valueOf(this.aet.getEnterpriseCertificateInfo().getValidTo().getTime()),
                        DevicePropertyType.server);
            } else {
                logger.warn("could not replace AET for device \"" + device + "\", status is " +
                        status);
            }
        }

        // The PFN is stored only on status 200; otherwise the comparison in the next session
        // triggers another Replace.
        if (this.commandRefReplacePushPFN != null) {
            Status status = this.informationStatus.get(commandRefReplacePushPFN);
            if (status != null && Integer.toString(200)
                    .equals(status.getData().getContent())) {
                logger.info("successfully replaced old PushPFN, storing it in device \"" + device + "\"");
                device.setProperty("Push PFN",
                        String.valueOf(mdmSystemConfiguration.getCoreWinPhonePushPFN()),
                        DevicePropertyType.server);
            } else {
                logger.warn("could not replace Push PFN for device \"" + device + "\", status is " +
                        status);
            }
        }

        // On success the "legacyWinPhoneMdmEnrolled" marker is removed from the device.
        if (this.commandRefReplaceServiceAddress != null) {
            Status status = this.informationStatus.get(commandRefReplaceServiceAddress);
            if (status != null && Integer.toString(200)
                    .equals(status.getData().getContent())) {
                logger.info(
                        "successfully replaced old management service address, removing " +
                                "legacy indicator in device \"" + device + "\"");
                device.removeProperty("legacyWinPhoneMdmEnrolled");

            } else {
                logger.warn("could not replace management service address for device \"" + device +
                        "\", status is " + status);
            }
        }

        // Updates device properties from OS response
        new DeviceInformationHandler().updateDevicePropertiesFromResponse(message, device);

        // update the model name for windows desktop too
        updateModelName(device);
        // update OS Version, so the UI can show appropriate info
        if (device.getOs().isWinPhonePlatform()) {
            // The version property used to name the OS depends on the platform.
            updateDeviceOs(device, device.getPropertyValue("WinPhoneVersion"));
        } else {
            updateDeviceOs(device, device.getPropertyValue("WinDesktopVersion"));
        }

        // Rebuilds certificateHashToNode and syncs the installed certificates before any remove
        // builder reads that map.
        extractCertificateData(message, device);

        // A sync transition is done once the inventory has been processed, so it gets state 100
        // here rather than at the end of the phase.
        if (this.transitionType == TransitionType.sync) {
            updateTransition(transitionId, 100, 0);
        }
    }

    /**
     * check for profiles to be installed.
     *
     * @param response
     * @param device
     *
     * @return true if any commands were created
     */
    protected boolean createApplyProfileCommands(SyncML response, Device device) {
        boolean commandsCreated = false;

        // Without a config to apply, the caller falls back to finalizing or ending the phase.
        if (this.windowsConfigToApply == null) {
            logger.info("no profile to apply for device \"" + device + "\", skipping");
            return false;
        }

        SyncBody respBody = response.getSyncBody();

        // the command creation methods test whether a payload is like in the old configuration and avoid
        // creating commands in that case:

        Sequence passcodeCommands = createPasscodePolicyCommands(device);
        // All builders run before anything is added, so CmdIDs are drawn in builder order
        // (passcode, restrictions, certificates, app restrictions, EAS, Wi-Fi, SCEP). The body
        // receives the commands in a different order: SCEP before EAS and Wi-Fi, and app
        // restrictions last.
        Sequence restrictionCommands = createRestrictionPolicyCommands(device);
        Sequence installCertificateCommands = createCertificatePolicyCommands(device);

        List<AbstractCommand> appRestrictionCommands = createAppRestrictionsPolicyCommands(device);
        List<AbstractCommand> exchangeAccountCommands = createExchangePolicyCommands(device);
        List<AbstractCommand> wifiCommands = createWifiPolicyCommands(device);
        List<AbstractCommand> scepCommands = createScepPolicyCommands(device);

        // Each builder returns null or an empty list when it has nothing to send; any non-empty
        // result sets the flag that moves the state machine to STATE_APPLY_CURRENT_PROFILE.
        if (passcodeCommands != null) {
            respBody.addCommand(passcodeCommands);
            commandsCreated = true;
        }

        if (restrictionCommands != null) {
            respBody.addCommand(restrictionCommands);
            commandsCreated = true;
        }

        if (installCertificateCommands != null) {
            respBody.addCommand(installCertificateCommands);
            commandsCreated = true;
        }

        for (AbstractCommand scepCommand : scepCommands) {
            // scep profiles are sent before exchange accounts and wifi profiles
            respBody.addCommand(scepCommand);
            commandsCreated = true;
        }

        for (AbstractCommand exchangeCommands : exchangeAccountCommands) {
            respBody.addCommand(exchangeCommands);
            commandsCreated = true;
        }

        for (AbstractCommand wifiCommand : wifiCommands) {
            respBody.addCommand(wifiCommand);
            commandsCreated = true;
        }

        for (AbstractCommand appRestrictionCommand : appRestrictionCommands) {
            respBody.addCommand(appRestrictionCommand);
            commandsCreated = true;
        }

        return commandsCreated;
    }

    protected void handleApplyProfileResults(SyncML message) {
        // store the returned status of each sent command
        List<Status> statusList = message.getSyncBody().getStatusList();
        for (Status status : statusList) {
            // Statuses for container commands and unknown CmdRefs have no entry in commandMap and
            // are skipped; Data-less statuses leave the stored result unchanged.
            OmaDmCommand omaDmCommand = commandMap.get(status.getCmdRef());
            if (omaDmCommand != null) {
                Data data = status.getData();
                if (data != null) {
                    omaDmCommand.setResult(status.getData().getContent());
                }
            }
        }
    }

    /**
     *
     * @param device
     *
     * @return the sequence of passcode commands, or null if there is nothing to apply
     */
    protected Sequence createPasscodePolicyCommands(Device device) {
        // retrieve passcode policy payload from profile
        PasswordPolicy payload = this.windowsConfigToApply.getPasswordPolicy();

        // continue only if not null
        if (payload != null) {
            // Skipped when the config being replaced carries an equal policy.
            // createPasscodePolicyRemoveCommand applies the mirror test, so an unchanged policy is
            // neither deleted nor sent again.
            if (this.windowsConfigToRemove != null && payload.equals(
                    this.windowsConfigToRemove.getPasswordPolicy())) {
                logger.info("passcode policy is the same as in the old policy, skipping configuration");
                return null;
            }

            // The Sequence makes the device apply the passcode settings in the order the payload
            // lists them.
            Sequence sequence = new Sequence(cmdIdGen.next());
            List<OmaDmCommand> omaDmCommands = payload.toOmaDmCommands(device);
            for (OmaDmCommand omaDmCommand : omaDmCommands) {
                // each command is sent as a single Replace of its first parameter
                OmaDmCommandParameter[] params = omaDmCommand.getParameter();
                // Only params[0] of each command becomes the Replace; the whole OmaDmCommand is
                // tracked under the Replace's CmdID so its status can be recorded.
                Replace replace = new Replace(cmdIdGen.next());
                Item item = new Item();
                Meta meta = new Meta();
                meta.setFormat(params[0].getFormat());
                item.setMeta(meta);
                item.setTarget(new Target(params[0].getNode()));
                item.setData(new Data(params[0].getValue()));
                replace.addItem(item);
                sequence.addCommand(replace);

                commandMap.put(replace.getCmdID().toString(), omaDmCommand);
            }

            // check for non-empty sequence.
            if (sequence.getCommandCount() > 0) {
                return sequence;
            }
        }

        return null;
    }

    // Adds the config's root certificates that the device does not already hold. Each payload's
    // certificate hash is checked against SHA-1 hex digests of the Base64-decoded X.509 data of
    // the device's installed certificates. Each OmaDmCommand becomes one Add whose items carry all
    // of its parameters, and empty values are sent without a Data element.
    protected Sequence createCertificatePolicyCommands(Device device) {
        // fingerprints of the certificates currently installed on the device
        Set<String> installedCertificateHashes = new HashSet<>();

        List<InstalledCertificate> installedCertificates = device.getInstalledCertificates();
        for (InstalledCertificate installedCertificate : installedCertificates) {
            // sha1Hex produces lower-case hex and Set.contains is case-sensitive, so a payload
            // hash matches only when written in lower case.
            installedCertificateHashes.add(DigestUtils.sha1Hex(Base64.decodeBase64(installedCertificate.getX509Data())));
        }

        // The Sequence's id is drawn even if nothing is added and null is returned, so CmdIDs may
        // skip numbers.
        Sequence sequence = new Sequence(cmdIdGen.next());

        // create new root certificates when not exists at device
        List<RootCertificate> rootCertificatesToApply = this.windowsConfigToApply
                .getRootCertificates();
        Set<String> fingerprintsToRemove = new HashSet<>();

        if (rootCertificatesToApply != null) {
            for (RootCertificate payload : rootCertificatesToApply) {
                // dont delete that certificate
                fingerprintsToRemove.remove(payload.getCertificateHash());

                List<OmaDmCommand> omaDmCommands = payload.toOmaDmCommands(device);

                // A root certificate is skipped when one of the device's installed certificates
                // already has a SHA-1 thumbprint equal to its hash.
                if (installedCertificateHashes.contains(payload.getCertificateHash())) {
                    // already installed certificates are skipped
                    logger.debug("root certificate with SHA1-1 fingerprint \"" + payload.getCertificateHash() +
                            "\" is already installed on the device");
                    // Skipping an installed certificate avoids sending an Add for a node the
                    // device already has.
                    continue;
                }

                for (OmaDmCommand omaDmCommand : omaDmCommands) {
                    OmaDmCommandParameter[] params = omaDmCommand.getParameter();
                    // Each OmaDmCommand becomes a single Add, and all of its parameters become
                    // items of that Add rather than separate commands.
                    ItemizedCommand command = new Add(cmdIdGen.next());
                    for (OmaDmCommandParameter omaDmCommandParameter : params) {
                        Item item = new Item();
                        Meta meta = new Meta();
                        item.setMeta(meta);
                        item.setTarget(new Target(omaDmCommandParameter.getNode()));
                        meta.setFormat(omaDmCommandParameter.getFormat());
                        String dataContent = omaDmCommandParameter.getValue();
                        // A null or empty value produces an item with a target and format but no
                        // Data.
                        if (!(dataContent == null || dataContent.length() == 0)) {
                            item.setData(new Data(omaDmCommandParameter.getValue()));
                        }
                        command.addItem(item);
                    }
                    sequence.addCommand(command);
                    commandMap.put(command.getCmdID().toString(), omaDmCommand);
                }
            }
        }

        // delete old certificates of old configuration that are not in new configuration
        for (String fingerPrint : fingerprintsToRemove) {
            String locUri = this.certificateHashToNode.get(fingerPrint);
            if (locUri == null) {
                logger.warn("Could not find node for certificate \"" + fingerPrint + "\"");
            } else {
                Delete delete = new Delete(cmdIdGen.next());
                delete.addItem(new Item(new Target(locUri)));

                OmaDmCommand omaDmCmd = new OmaDmCommand();
                OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
                params[0] = new OmaDmCommandParameter();
                params[0].setNode(locUri);
                params[0].setType("Delete");
                omaDmCmd.setParameter(params);

                sequence.addCommand(delete);
                commandMap.put(delete.getCmdID().toString(), omaDmCmd);
            }
        }

        // check for non-empty sequence.
        if (sequence.getCommandCount() > 0) {
            return sequence;
        } else {
            return null;
        }
    }

    // On 8.1 and later, sends the app restrictions as one Atomic of Replace commands typed
    // text/plain, so the device applies them all or none. If the config being replaced has an
    // equal payload, nothing is sent. The method returns an empty list, never null, so the
    // caller's loop needs no null check.
    protected List<AbstractCommand> createAppRestrictionsPolicyCommands(Device device) {
        // not supported on WP8.0
        if (!isWinPhone81OrHigher()) {
            return new ArrayList<>();
        }

        List<AbstractCommand> policySequences = new ArrayList<>();
        AppRestrictions payload = this.windowsConfigToApply.getAppRestrictions();

        // continue only if not null
        if (payload != null) {
            if (this.windowsConfigToRemove != null && payload.equals(
                    this.windowsConfigToRemove.getAppRestrictions())) {
                logger.info("app restrictions ares the same as in the old policy, skipping configuration");
                return new ArrayList<>();
            }

            // Atomic is the SyncML container whose children succeed or fail together.
            Atomic container = new Atomic(cmdIdGen.next());

            List<OmaDmCommand> omaDmCommands = payload.toOmaDmCommands(device);
            for (OmaDmCommand omaDmCommand : omaDmCommands) {
                // each command is sent as a single Replace of its first parameter
                OmaDmCommandParameter[] params = omaDmCommand.getParameter();
                Replace replace = new Replace(cmdIdGen.next());
                Item item = new Item();
                Meta meta = new Meta();
                meta.setFormat(params[0].getFormat());
                // The restriction list is sent as text with an explicit text/plain type next to
                // the parameter's format.
                meta.setType("text/plain");
                item.setMeta(meta);
                item.setTarget(new Target(params[0].getNode()));
                item.setData(new Data(params[0].getValue()));
                replace.addItem(item);
                container.addCommand(replace);

                commandMap.put(replace.getCmdID().toString(), omaDmCommand);
            }

            policySequences.add(container);
        }

        return policySequences;
    }

    protected List<AbstractCommand> createWifiPolicyCommands(Device device) {
        // not supported on WP8.0
        if (!isWinPhone81OrHigher()) {
            return new ArrayList<>();
        }

        List<AbstractCommand> policySequences = new ArrayList<>();
        List<Wifi> wifis = this.windowsConfigToApply.getWifis();
        Map<String, Wifi> wifisToRemove = new HashMap<>();

        if (wifis != null) {
            for (Wifi wifi : wifis) {
                Wifi onPhone = wifisToRemove.get(wifi.getWlanProfile().getName());

                // if we find a wifi profile with same data, we do not update, otherwise update
                if (onPhone != null && wifi.equals(onPhone)) {
                    // the new profile is the same we have on phone, do not update
                    wifisToRemove.remove(wifi.getWlanProfile().getName());
                    continue;
                }

                // Each Wi-Fi payload gets its own Atomic, so one network's commands succeed or
                // fail together without affecting the others.
                Atomic accountContainer = new Atomic(cmdIdGen.next());

                // if we update an existing wifi profile, we first have to delete the old one
                if (onPhone != null) {
                    List<OmaDmCommand> removeCommands = wifi.toOmaDmRemoveCommands(device);
                    for (OmaDmCommand omaDmCommand : removeCommands) {

                        Delete deleteCommand = new Delete(cmdIdGen.next());

                        for (OmaDmCommandParameter omaDmCommandParameter : omaDmCommand.getParameter()) {
                            Item item = new Item();
                            item.setTarget(new Target(omaDmCommandParameter.getNode()));
                            deleteCommand.addItem(item);
                        }

                        accountContainer.addCommand(deleteCommand);
                        commandMap.put(deleteCommand.getCmdID().toString(), omaDmCommand);
                    }
                }

                List<OmaDmCommand> omaDmCommands = wifi.toOmaDmCommands(device);
                for (OmaDmCommand omaDmCommand : omaDmCommands) {
                    // each parameter generates a single OMA-DM command
                    OmaDmCommandParameter[] params = omaDmCommand.getParameter();
                    ItemizedCommand command = null;

                    // Each parameter gets its own Replace and CmdID, and all of them map to the
                    // same OmaDmCommand, so the status handled last for any of them is the one
                    // stored.
                    for (OmaDmCommandParameter param : params) {

                        // all commands are replacements
                        command = new Replace(cmdIdGen.next());

                        Item item = new Item();
                        Meta meta = new Meta();
                        item.setMeta(meta);
                        item.setTarget(new Target(param.getNode()));
                        meta.setFormat(param.getFormat());
                        item.setData(new Data(param.getValue()));
                        command.addItem(item);

                        accountContainer.addCommand(command);
                        commandMap.put(command.getCmdID().toString(), omaDmCommand);
                    }
                }

                // Containers that end up empty are dropped, although their ids were already drawn.
                if (accountContainer.getCommandCount() > 0) {
                    policySequences.add(accountContainer);
                }

            }
        }

        // delete wifi profiles that are no longer needed
        for (Wifi toRemove : wifisToRemove.values()) {
            List<OmaDmCommand> removeCommands = toRemove.toOmaDmRemoveCommands(device);
            for (OmaDmCommand omaDmCommand : removeCommands) {

                Delete deleteCommand = new Delete(cmdIdGen.next());

                for (OmaDmCommandParameter omaDmCommandParameter : omaDmCommand.getParameter()) {
                    Item item = new Item();
                    item.setTarget(new Target(omaDmCommandParameter.getNode()));
                    deleteCommand.addItem(item);
                }

                policySequences.add(deleteCommand);
                commandMap.put(deleteCommand.getCmdID().toString(), omaDmCommand);
            }
        }

        return policySequences;
    }

    // On 8.1 and later, turns each SCEP payload into an Atomic whose children follow the operation
    // named in each parameter's type: exec, add or replace. Exec items carry no Meta; the others
    // get the parameter's format. Data is set only for non-null values. The result list is never
    // null.
    protected List<AbstractCommand> createScepPolicyCommands(Device device) {
        // SCEP profiles are not supported on WP8.0
        if (!isWinPhone81OrHigher()) {
            return new ArrayList<>();
        }

        List<AbstractCommand> policySequences = new ArrayList<>();
        List<Scep> sceps = this.windowsConfigToApply.getSceps();
        Map<String, Scep> scepsToRemove = new HashMap<>();

        if (sceps != null) {
            for (Scep scep : sceps) {
                Scep onPhone = scepsToRemove.get(scep.getPayloadUUID());

                // if we find an SCEP profile with same data, we do not update, otherwise update
                if (onPhone != null && onPhone.getPayloadUUID()
                        .equals(scep.getPayloadUUID()) &&
                        onPhone.getCaThumbprint().equals(scep.getCaThumbprint()) &&
                        onPhone.getHashAlgorithm().equals(scep.getHashAlgorithm()) &&
                        onPhone.getKeyLength() == scep.getKeyLength() &&
                        onPhone.getKeyProtection() == scep.getKeyProtection() &&
                        onPhone.getKeyUsage() == scep.getKeyUsage() &&
                        onPhone.getRetryCount() == scep.getRetryCount() &&
                        onPhone.getRetryDelay() == scep.getRetryDelay() &&
                        onPhone.getServerURL().equals(scep.getServerURL()) &&
                        equalsScepSubjectAlternativeNames(onPhone, scep) &&
                        onPhone.getSubjectName().equals(scep.getSubjectName())) {
                    // the new profile is the same we have on phone, do not update
                    scepsToRemove.remove(scep.getPayloadUUID());
                    continue;
                }

                // One Atomic per SCEP payload keeps its Add, Replace and Exec steps together.
                Atomic accountContainer = new Atomic(cmdIdGen.next());

                // if we update an existing SCEP profile, we first have to delete the old one
                if (onPhone != null) {
                    List<OmaDmCommand> removeCommands = scep.toOmaDmRemoveCommands(device);
                    for (OmaDmCommand omaDmCommand : removeCommands) {

                        Delete deleteCommand = new Delete(cmdIdGen.next());

                        for (OmaDmCommandParameter omaDmCommandParameter : omaDmCommand.getParameter()) {
                            Item item = new Item();
                            item.setTarget(new Target(omaDmCommandParameter.getNode()));
                            deleteCommand.addItem(item);
                        }

                        accountContainer.addCommand(deleteCommand);
                        commandMap.put(deleteCommand.getCmdID().toString(), omaDmCommand);
                    }
                }

                // The order of the payload's commands is kept, which matters when later nodes
                // depend on earlier ones under the same SCEP node.
                List<OmaDmCommand> omaDmCommands = scep.toOmaDmCommands(device);

                // create OMA-DM commands from the Scep Profile
                for (OmaDmCommand omaDmCommand : omaDmCommands) {
                    // each parameter generates a single OMA-DM command
                    OmaDmCommandParameter[] params = omaDmCommand.getParameter();
                    ItemizedCommand command = null;

                    // The matching is case-sensitive, unlike the EAS builder's equalsIgnoreCase,
                    // so a type of "Add" is logged as unexpected here and skipped.
                    for (OmaDmCommandParameter param : params) {

                        // the TYPE field of the OMA-DM parameter holds the ADD/REPLACE/EXEC
                        // command information
                        if (param.getType().equals(CMD_EXEC)) {
                            command = new Exec(cmdIdGen.next());
                        } else if (param.getType().equals(CMD_ADD)) {
                            command = new Add(cmdIdGen.next());
                        } else if (param.getType().equals(ManagementPhaseHandler.CMD_REPLACE)) {
                            command = new Replace(cmdIdGen.next());
                        } else {
                            logger.error("encountered unexpected operation type " + param.getType() +
                                    " for SCEP policy creation");
                            continue;
                        }

                        Item item = new Item();
                        item.setTarget(new Target(param.getNode()));

                        // Exec items are sent without Meta, since only the node to execute is
                        // needed.
                        if (!(command instanceof Exec)) {
                            Meta meta = new Meta();
                            meta.setFormat(param.getFormat());
                            item.setMeta(meta);
                        }

                        // A null value leaves the item without Data, while an empty string is
                        // still sent as empty Data.
                        if (param.getValue() != null) {
                            item.setData(new Data(param.getValue()));
                        }
                        command.addItem(item);

                        accountContainer.addCommand(command);
                        commandMap.put(command.getCmdID().toString(), omaDmCommand);
                    }
                }

                if (accountContainer.getCommandCount() > 0) {
                    policySequences.add(accountContainer);
                }
            }
        }

        // delete SCEP profiles that are no longer needed
        for (Scep toRemove : scepsToRemove.values()) {
            List<OmaDmCommand> removeCommands = toRemove.toOmaDmRemoveCommands(device);
            for (OmaDmCommand omaDmCommand : removeCommands) {

                Delete deleteCommand = new Delete(cmdIdGen.next());

                for (OmaDmCommandParameter omaDmCommandParameter : omaDmCommand.getParameter()) {
                    Item item = new Item();
                    item.setTarget(new Target(omaDmCommandParameter.getNode()));
                    deleteCommand.addItem(item);
                }

                policySequences.add(deleteCommand);
                commandMap.put(deleteCommand.getCmdID().toString(), omaDmCommand);
            }
        }

        return policySequences;
    }



    // Builds one Atomic per EAS account of the config to apply. For an account already on the
    // device, each parameter is compared with the value the device returned for the same LocURI,
    // and a Replace is sent only where they differ, skipping user-configured nodes and passwords.
    // For a new account, each parameter is sent as Add or Replace according to its type.
    // Containers that end up empty are dropped.
    protected List<AbstractCommand> createExchangePolicyCommands(Device device) {
        List<AbstractCommand> policySequences = new ArrayList<>();
        List<EasAccount> accounts = this.windowsConfigToApply.getEasAccounts();
        Set<String> easGuidsToRemove = new HashSet<>();

        if (accounts != null) {
            for (EasAccount easAccount : accounts) {
                easGuidsToRemove.remove(easAccount.getPayloadUUID());
                // The container's id is drawn before the commands inside it, even if the container
                // is dropped as empty.
                Atomic accountContainer = new Atomic(cmdIdGen.next());

                List<OmaDmCommand> omaDmCommands = easAccount.toOmaDmCommands(device);

                // deviceEASAccounts is filled only by extractEasAccountDataFromResult(). That
                // method runs when the Get for ActiveSync accounts returned Results in the
                // information round; without them it stays null and the account is created.
                if (this.deviceEASAccounts != null && this.deviceEASAccounts.contains(easAccount.getPayloadUUID())) {
                    // the account exists, only update the nodes whose value differs
                    logger.debug("EAS account \"" + easAccount.getPayloadUUID() +
                            "\" already exists on device; generating update commands");

                    for (OmaDmCommand omaDmCommand : omaDmCommands) {
                        OmaDmCommandParameter[] params = omaDmCommand.getParameter();

                        ItemizedCommand command = null;

                        for (OmaDmCommandParameter param : params) {

                            // The device's values come from the EAS account Get of the information
                            // round. Only a 200 status lets values be compared; otherwise nothing
                            // is sent for an existing account.
                            Status status = this.informationStatus.get(commandRefGetEasAccounts);

                            if (status != null && Integer.toString(200)
                                    .equals(status.getData().getContent())) {
                                Results result = this.informationResults.get(commandRefGetEasAccounts);

                                // results contain all nodes under "../ActiveSync/Accounts"
                                List<Item> items = result.getItems();

                                // Items are matched by exact LocURI. Nodes the device did not
                                // return produce no command.
                                for (Item itemResult : items) {
                                    if (itemResult.getSource().getLocURI().equals(param.getNode()) &&
                                            !isUserConfiguredItems(itemResult.getSource().getLocURI())) {

                                        // and replace it when the data from server item is different
                                        // from the new definition
                                        if (!param.getValue().equals(itemResult.getData().getContent())) {

                                            // A differing password node never gets a Replace on an
                                            // existing account; it is sent only when the account
                                            // is created.
                                            if (param.getNode().endsWith("/Password")) {
                                                command = null;
                                            } else {

                                                // all commands are replacements
                                                command = new Replace(cmdIdGen.next());

                                                Item item = new Item();
                                                Meta meta = new Meta();
                                                item.setMeta(meta);
                                                item.setTarget(new Target(param.getNode()));
                                                meta.setFormat(param.getFormat());
                                                String dataContent = param.getValue();
                                                if (!(dataContent == null || dataContent.length() == 0)) {
                                                    item.setData(new Data(param.getValue()));
                                                }
                                                command.addItem(item);
                                            }
                                        }
                                    }
                                }
                            }

                        }

                        // Only a non-null command is added and tracked.
                        if (command != null) {
                            accountContainer.addCommand(command);
                            commandMap.put(command.getCmdID().toString(), omaDmCommand);
                        }
                    }
                } else {
                    // the account does not exist, create it
                    logger.debug("EAS account \"" + easAccount.getPayloadUUID() +
                            "\" does not exist on device; generating create commands");

                    for (OmaDmCommand omaDmCommand : omaDmCommands) {
                        OmaDmCommandParameter[] params = omaDmCommand.getParameter();

                        for (OmaDmCommandParameter param : params) {
                            ItemizedCommand command;
                            // Any type other than "Add" in any case, including none, produces a
                            // Replace.
                            if ("Add".equalsIgnoreCase(param.getType())) {
                                command = new Add(cmdIdGen.next());
                            } else {
                                command = new Replace(cmdIdGen.next());
                            }

                            // The tracked parameter's type is rewritten to the name of the command
                            // actually created, so commandMap reflects what was sent.
                            param.setType(command.getCommandName());

                            Item item = new Item();
                            Meta meta = new Meta();
                            item.setMeta(meta);
                            item.setTarget(new Target(param.getNode()));
                            meta.setFormat(param.getFormat());
                            String dataContent = param.getValue();
                            if (!(dataContent == null || dataContent.length() == 0)) {
                                item.setData(new Data(param.getValue()));
                            }

                            // password should not be kept in the tracked command
                            if (param.getNode().endsWith("/Password")) {
                                // The Item already holds the real value at this point, so the
                                // device still receives the password; only the tracked parameter
                                // in commandMap is masked.
                                param.setValue("*****");
                            }

                            command.addItem(item);
                            accountContainer.addCommand(command);

                            commandMap.put(command.getCmdID().toString(), omaDmCommand);
                        }
                    }
                }

                // An existing account with no differing nodes leaves the container empty, and then
                // nothing is sent for it.
                if (accountContainer.getCommandCount() > 0) {
                    policySequences.add(accountContainer);
                }
            }
        }

        // delete EAS accounts that are no longer needed
        for (String guid : easGuidsToRemove) {
            String node = NODE_VENDOR_MSFT_ACTIVE_SYNC_ACCOUNTS + "/%7B" + guid + "%7D";
            Delete command = new Delete(cmdIdGen.next());
            Item item = new Item();
            item.setTarget(new Target(node));
            command.addItem(item);

            OmaDmCommand omaDmCmd = new OmaDmCommand();
            OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
            params[0] = new OmaDmCommandParameter();
            params[0].setNode(node);
            params[0].setType("Delete");
            omaDmCmd.setParameter(params);

            policySequences.add(command);
            commandMap.put(command.getCmdID().toString(), omaDmCmd);
        }

        return policySequences;
    }

    // A finalize round is a second inventory: the same Gets and Replaces, with finalize true,
    // which only changes which config's SCEP nodes are queried. Its results are read in
    // STATE_FINALIZE.
    protected void createFinalizeCommands(SyncML response, Device device) {
        this.createGetInformationCommands(response, device, true);
    }

    // Example: .../Accounts/%7BG%7D/Options/ContentTypes/Mail matches through contains, and
    // .../Schedule through endsWith; such nodes keep whatever the user set on the device.
    private boolean isUserConfiguredItems(String uri) {
        if (uri.endsWith(EAS_USER_CONFIGURED_NODE_SCHEDULE) ||
                uri.endsWith(EAS_USER_CONFIGURED_NODE_MAILAGEFILTER) ||
                uri.endsWith(EAS_USER_CONFIGURED_NODE_LOGGING) ||
                uri.contains(EAS_USER_CONFIGURED_NODE_CONTENT_TYPES)) {
            return true;
        }

        return false;
    }

    // Counterpart of createApplyProfileCommands for the config being removed. Each builder leaves
    // out payloads that appear unchanged in the config to apply. All builders run first, and the
    // body then receives passcode, restrictions, EAS, Wi-Fi, SCEP, certificate and, last, app
    // restriction commands.
    protected boolean createRemoveProfileCommands(SyncML response, Device device) {
        boolean commandsCreated = false;
        if (this.windowsConfigToRemove == null) {
            logger.info("no profile to remove for device \"" + device + "\", skipping");
            return false;
        }

        SyncBody respBody = response.getSyncBody();

        // The remove builders read windowsConfigToRemove without a null check, so they are only
        // called after the early return above.
        Atomic passcodeCommand = createPasscodePolicyRemoveCommand(device);
        Atomic appRestrictionsCommand = createAppRestrictionsPolicyRemoveCommand(device);
        Sequence restrictionCommand = createRestrictionsPolicyRemoveCommand(device);
        Sequence removeCertificateCommands = createCertificatePolicyRemoveCommand(device);

        List<AbstractCommand> exchangeAccountCommands = createExchangePolicyRemoveCommands(device);
        List<AbstractCommand> wifiCommands = createWifiPolicyRemoveCommands(device);
        List<AbstractCommand> scepCommands = createScepPolicyRemoveCommands(device);

        // Any non-empty result sets the flag that makes the state machine wait in
        // STATE_DELETE_OLD_PROFILE before applying.
        if (passcodeCommand != null) {
            respBody.addCommand(passcodeCommand);
            commandsCreated = true;
        }

        if (restrictionCommand != null) {
            respBody.addCommand(restrictionCommand);
            commandsCreated = true;
        }

        for (AbstractCommand exchangeCommands : exchangeAccountCommands) {
            respBody.addCommand(exchangeCommands);
            commandsCreated = true;
        }

        for (AbstractCommand wifiCommand : wifiCommands) {
            respBody.addCommand(wifiCommand);
            commandsCreated = true;
        }

        for (AbstractCommand scepCommand : scepCommands) {
            respBody.addCommand(scepCommand);
            commandsCreated = true;
        }

        if (removeCertificateCommands != null) {
            respBody.addCommand(removeCertificateCommands);
            commandsCreated = true;
        }

        if (appRestrictionsCommand != null) {
            // remove all managed apps
            respBody.addCommand(appRestrictionsCommand);
            commandsCreated = true;
        }

        return commandsCreated;
    }

    // Records the status code of each tracked removal command; statuses without Data or without a
    // commandMap entry are skipped and do not block the next step.
    protected void handleRemoveProfileResults(SyncML message) {
        List<Status> statusList = message.getSyncBody().getStatusList();
        for (Status status : statusList) {
            OmaDmCommand omaDmCommand = commandMap.get(status.getCmdRef());
            if (omaDmCommand != null) {
                Data data = status.getData();
                if (data != null) {
                    omaDmCommand.setResult(status.getData().getContent());
                }
            }
        }
    }

    // Decides the lock transition from the status of the tracked RemoteLock Exec. Status 200 sets
    // state 100; status 405 is flagged as noPasscode and sets state -3 with error code -71; any
    // other code, or no status at all, sets state -3 with error code 0.
    protected void handleLockResults(SyncML message, Device device) {
        boolean successful = false;
        boolean noPasscode = false;

        List<Status> statusList = message.getSyncBody().getStatusList();
        for (Status status : statusList) {
            OmaDmCommand omaDmCommand = commandMap.get(status.getCmdRef());
            if (omaDmCommand != null) {
                Data data = status.getData();
                if (data != null) {
                    omaDmCommand.setResult(status.getData().getContent());
                }

                // Only the tracked parameter's node tells which command a status belongs to;
                // statuses of other tracked commands are stored but ignored.
                for (OmaDmCommandParameter param : omaDmCommand.getParameter()) {
                    if (param.getNode().equals(NODE_VENDOR_MSFT_REMOTE_LOCK)) {
                        if (omaDmCommand.getResult().equals(String.valueOf(200))) {
                            successful = true;
                        } else if (omaDmCommand.getResult().equals(String.valueOf(405))) {
                            noPasscode = true;
                        }
                    }
                }
            }
        }

        // Success wins over noPasscode if both were somehow seen, since success is tested first.
        if (successful) {
            // we received a success for the lock command, so everything is ok
            updateTransition(transitionId, 100, 0);
        } else if (noPasscode) {
            updateTransition(transitionId, -3, -71);
        } else {
            updateTransition(transitionId, -3, 0);
        }
    }

    // Success depends only on a 200 status for the LockAndResetPIN Exec. The new PIN is taken from
    // any Results item whose source is NewPINValue and stored on the device with a timestamp, even
    // if the Exec did not report success. On success it is also stored on the transition as
    // "unlockPasscode".
    protected void handleResetLockCodeResults(SyncML message, Device device) {
        boolean successful = false;

        List<Status> statusList = message.getSyncBody().getStatusList();
        for (Status status : statusList) {
            OmaDmCommand omaDmCommand = commandMap.get(status.getCmdRef());
            if (omaDmCommand != null) {
                Data data = status.getData();
                if (data != null) {
                    omaDmCommand.setResult(status.getData().getContent());
                }

                for (OmaDmCommandParameter param : omaDmCommand.getParameter()) {
                    if (param.getNode().equals(NODE_VENDOR_MSFT_REMOTE_LOCK_LOCKANDRESET)) {
                        // Status 202 does not count here, unlike in the wipe and unenroll
                        // handlers.
                        if (omaDmCommand.getResult().equals(String.valueOf(200))) {
                            successful = true;
                        }
                    }
                }
            }
        }

        String newLockCode = null;
        // Results are scanned independently of the statuses, so the PIN is recorded whenever the
        // device returned it.
        for (Results results : message.getSyncBody().getResultList()) {
            for (Item item : results.getItems()) {
                if (item.getSource().getLocURI().equals(NODE_VENDOR_MSFT_REMOTE_LOCK_NEWPINVALUE)) {
                    logger.debug("received new lock code for device \"" + device + "\"");
                    // The timestamp uses the server's default time zone and a 24-hour clock, e.g.
                    // "2000-01-31 13:05:09" in this format.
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
            // we received a success for the reset command, so everything is ok
            updateTransition(transitionId, 100, 0);

            // also store new unlock code to transition
            if (newLockCode != null) {
                // The transition is looked up again by id, because the bean keeps only the id
                // between messages.
                Transition tmp = em.find(Transition.class, transitionId);
                tmp.setProperty("unlockPasscode", newLockCode);
            }
        } else {
            updateTransition(transitionId, -3, 0);
        }
    }

    // Accepts 200 or 202 for the wipe Exec; 202 is the SyncML status for a command accepted for
    // later execution. On success the transition gets state 100 and all device data is reset with
    // the state wiped; otherwise the transition gets state -3.
    protected void handleWipeResults(SyncML message, Device device) {
        boolean successful = false;

        List<Status> statusList = message.getSyncBody().getStatusList();
        for (Status status : statusList) {
            OmaDmCommand omaDmCommand = commandMap.get(status.getCmdRef());
            if (omaDmCommand != null) {
                Data data = status.getData();
                if (data != null) {
                    omaDmCommand.setResult(status.getData().getContent());
                }

                for (OmaDmCommandParameter param : omaDmCommand.getParameter()) {
                    if (param.getNode().equals(NODE_VENDOR_MSFT_REMOTE_WIPE)) {
                        // 202 counts as success because a wipe may only be queued when the device
                        // reports back.
                        if (omaDmCommand.getResult().equals(String.valueOf(200)) ||
                                omaDmCommand.getResult().equals(String.valueOf(202))) {
                            successful = true;
                        }
                    }
                }
            }
        }

        if (successful) {
            // we received a success for the wipe command, so everything is ok
            updateTransition(transitionId, 100, 0);

            // The reset happens only after a positive status, so a device that rejected the wipe
            // keeps its recorded data.
            DeviceUtils.resetAllDeviceData(device, ManagedState.wiped);
        } else {
            updateTransition(transitionId, -3, 0);
        }
    }

    /**
     * update the state of a transition.
     *
     * @param id id of transition
     * @param state new state
     * @param errorCode if applicable the error code.
     */
    public void updateTransition(Long id, Integer state, Integer errorCode) {
        // A null id returns at once, which lets callers report results without checking whether a
        // transition exists.
        if (id == null) {
            return;
        }
        Transition tmp = em.find(Transition.class, id);
        logger.info("updating transition \"" + tmp + "\" to state \"" + state + "\" and errorCode \"" + errorCode +
                "\"");
        // Every change made here is attributed to "system".
        tmp.updateTransitionState(state, errorCode, "system");
    }

    // Mirrors handleWipeResults for the Unenroll Exec: 200 or 202 completes the transition and
    // resets the device data with the state decommissioned, and anything else sets state -3.
    protected void handleUnenrollResults(SyncML message, Device device) {

        boolean successful = false;

        List<Status> statusList = message.getSyncBody().getStatusList();
        for (Status status : statusList) {
            OmaDmCommand omaDmCommand = commandMap.get(status.getCmdRef());
            if (omaDmCommand != null) {
                Data data = status.getData();
                if (data != null) {
                    omaDmCommand.setResult(status.getData().getContent());
                }

                for (OmaDmCommandParameter param : omaDmCommand.getParameter()) {
                    // The match is on the node alone; the server id stored as the parameter's
                    // value is not compared.
                    if (param.getNode().equals(NODE_VENDOR_MSFT_DM_CLIENT_UNENROLL)) {
                        if (omaDmCommand.getResult().equals(String.valueOf(200)) ||
                                omaDmCommand.getResult().equals(String.valueOf(202))) {
                            successful = true;
                        }
                    }
                }
            }
        }

        if (successful) {
            // we received a success for the unenroll command, so everything is ok
            updateTransition(transitionId, 100, 0);

            DeviceUtils.resetAllDeviceData(device, ManagedState.decommissioned);
        } else {
            updateTransition(transitionId, -3, 0);
        }
    }

    // Deletes the old passcode policy nodes inside an Atomic unless the config to apply has an
    // equal policy. Each Delete targets the first parameter's node of one remove command.
    protected Atomic createPasscodePolicyRemoveCommand(Device device) {
        // retrieve passcode policy payload from profile
        PasswordPolicy payload = this.windowsConfigToRemove.getPasswordPolicy();

        // continue only if not null
        if (payload != null) {
            // Leaving an equal policy alone keeps the device from dropping a passcode rule that
            // the apply step would otherwise have to restore.
            if (this.windowsConfigToApply != null && payload
                    .equals(this.windowsConfigToApply.getPasswordPolicy())) {
                logger.info("passcode policy is the same as in the new policy, leaving it as is");
                return null;
            }

            // The variable is named sequence but is an Atomic, so the deletes succeed or fail
            // together.
            Atomic sequence = new Atomic(cmdIdGen.next());
            List<OmaDmCommand> omaDmCommands = payload.toOmaDmRemoveCommands(device);
            for (OmaDmCommand omaDmCommand : omaDmCommands) {
                OmaDmCommandParameter[] params = omaDmCommand.getParameter();
                Delete delete = new Delete(cmdIdGen.next());
                Item item = new Item();
                item.setTarget(new Target(params[0].getNode()));
                delete.addItem(item);
                sequence.addCommand(delete);

                commandMap.put(delete.getCmdID().toString(), omaDmCommand);
            }

            // check for non-empty sequence.
            if (sequence.getCommandCount() > 0) {
                return sequence;
            }
        }

        return null;
    }

    // App restrictions are removed with Replace, not Delete: the payload's remove commands give
    // the node and value to write, sent as text/plain inside an Atomic. An equal payload in the
    // config to apply sends nothing.
    protected Atomic createAppRestrictionsPolicyRemoveCommand(Device device) {
        AppRestrictions payload = this.windowsConfigToRemove.getAppRestrictions();
        if (payload != null) {
            if (this.windowsConfigToApply != null &&
                    payload.equals(this.windowsConfigToApply.getAppRestrictions())) {
                logger.info(
                        "app restrictions are the same as in the new policy, leaving it as is");
                return null;
            }

            Atomic sequence = new Atomic(cmdIdGen.next());
            List<OmaDmCommand> omaDmCommands = payload.toOmaDmRemoveCommands(device);
            for (OmaDmCommand omaDmCommand : omaDmCommands) {
                OmaDmCommandParameter[] params = omaDmCommand.getParameter();

                // Using Replace overwrites the restriction list with the value from the remove
                // command instead of deleting the node.
                Replace replace = new Replace(cmdIdGen.next());
                Item item = new Item();
                Meta meta = new Meta();
                meta.setFormat(params[0].getFormat());
                meta.setType("text/plain");
                item.setMeta(meta);
                item.setTarget(new Target(params[0].getNode()));
                item.setData(new Data(params[0].getValue()));
                replace.addItem(item);
                sequence.addCommand(replace);

                commandMap.put(replace.getCmdID().toString(), omaDmCommand);

            }

            // check for non-empty sequence.
            if (sequence.getCommandCount() > 0) {
                return sequence;
            }
        }

        return null;
    }

    /**
     * When we update the config, only those nodes which are different are installed.
     */
    protected Sequence createRestrictionPolicyCommands(Device device) {
        // retrieve restrictions payload from profile
        Restrictions payload = this.windowsConfigToApply.getRestrictions();

        // continue only if not null
        if (payload != null) {
            // Skipped when the config being replaced has equal restrictions; the remove builder
            // applies the mirror test.
            if (windowsConfigToRemove != null && payload.equals(this.windowsConfigToRemove.getRestrictions())) {
                logger.info("restrictions payload is the same as in the old policy, skipping configuration");
                return null;
            }
            Sequence sequence = new Sequence(cmdIdGen.next());

            List<OmaDmCommand> omaDmCommands = payload.toOmaDmCommands(device);
            for (OmaDmCommand omaDmCommand : omaDmCommands) {
                OmaDmCommandParameter[] params = omaDmCommand.getParameter();
                // all restrictions have exactly one URI and one value
                if (params.length != 1) {
                    logger.warn("found command with " + params.length + " parameters. Skipping this because " +
                            "it must be exactly one param for command \"" + omaDmCommand + "\"");
                    continue;
                }

                // get the OMA-DM node and the new value from the WinPhoneConfiguration
                String locUri = params[0].getNode();
                // Restrictions are sent as a single Replace per node, so only params[0] matters
                // once the count check above has passed.
                String newValue = params[0].getValue();

                // before adding the SetRestrictions command we must check if the URI
                // is "./Vendor/MSFT/Storage/Disable" and if restrictions is changed
                if (!isWinPhone81OrHigher() && locUri.equals(NODE_VENDOR_MSFT_STORAGE_DISABLE)) {
                    // On 8.0 the SD-card node is sent only when a card exists and the wanted value
                    // differs. Status "enabled" with value "true" sends the Replace; status
                    // "disabled" with "true" is skipped; "unavailable" is always skipped; a
                    // missing property is treated like "enabled".
                    boolean storageCardDisabled = false;
                    boolean storageCardUnavailable = false;

                    String storageCardStatus = device.getPropertyValue("Storage card status");
                    if (storageCardStatus == null) {
                        logger.warn(
                                "could not find property \"Storage card status\" for device \"" + device + "\"");
                    } else {
                        storageCardUnavailable = storageCardStatus
                                .equals("unavailable");

                        if (!storageCardUnavailable) {
                            storageCardDisabled = storageCardStatus
                                    .equals("disabled");
                        }
                    }

                    if (storageCardUnavailable) {
                        // skip URI if SD card is unavailable completely
                        logger.debug(
                                "skipping storage restriction because the device does not support sdcards");
                        continue;
                    } else {
                        // skip URI if the update value is already set on the device
                        if (Boolean.valueOf(newValue).equals(storageCardDisabled)) {
                            logger.debug("skipping storage restriction because the restriction value (" +
                                    storageCardDisabled + ") is already set on the device");
                            continue;
                        }
                    }
                }

                // Each remaining restriction becomes its own Replace inside the Sequence, tracked
                // under its CmdID.
                Replace replace = new Replace(cmdIdGen.next());
                Item item = new Item();
                Meta meta = new Meta();

                meta.setFormat(params[0].getFormat());
                item.setMeta(meta);
                item.setTarget(new Target(locUri));
                item.setData(new Data(newValue));
                replace.addItem(item);
                sequence.addCommand(replace);

                commandMap.put(replace.getCmdID().toString(), omaDmCommand);
            }

            // check for non-empty sequence.
            if (sequence.getCommandCount() > 0) {
                return sequence;
            }
        }
        return null;
    }

    // The SD-card state here comes straight from the stored Storage/Disable Get rather than from
    // the device property: a 200 status means a slot exists, and the item's value is the current
    // state. Without a 200 status for that Get, the SD-card node is skipped. Other restriction
    // nodes are deleted one by one.
    protected Sequence createRestrictionsPolicyRemoveCommand(Device device) {
        // retrieve restrictions payload from profile
        Restrictions payload = this.windowsConfigToRemove.getRestrictions();

        // continue only if not null
        if (payload != null) {
            // Equal restrictions in the config to apply mean nothing is removed, matching the skip
            // in createRestrictionPolicyCommands.
            if (this.windowsConfigToApply != null &&
                    payload.equals(this.windowsConfigToApply.getRestrictions())) {
                logger.info("restrictions payload is the same as in the new policy, leaving it as is");
                return null;
            }

            // determine whether the device has an sd card slot and whether it is currently disabled
            boolean hasSdCardSlot = false;
            // Starts as false, so a slot whose item was not returned counts as currently enabled.
            Boolean currentlySdCardDisabled = false;

            // A null ref, as on 8.1 and later, finds no status here unless a status with no CmdRef
            // was stored.
            Status status = this.informationStatus.get(commandRefGetRestrictions);

            if (status != null && Integer.toString(200)
                    .equals(status.getData().getContent())) {
                hasSdCardSlot = true;

                Results result = this.informationResults.get(commandRefGetRestrictions);

                List<Item> items = result.getItems();

                // only the status of one item is requested (NODE_VENDOR_MSFT_STORAGE_DISABLE)
                for (Item item : items) {
                    if (item.getSource().getLocURI().equals(NODE_VENDOR_MSFT_STORAGE_DISABLE)) {
                        currentlySdCardDisabled = Boolean.parseBoolean(item.getData().getContent());
                    }
                }
            }

            // Each remaining node becomes a Delete inside this Sequence; the Sequence is returned
            // only if it is non-empty.
            Sequence sequence = new Sequence(cmdIdGen.next());
            List<OmaDmCommand> omaDmCommands = payload.toOmaDmRemoveCommands(device);

            for (OmaDmCommand omaDmCommand : omaDmCommands) {
                OmaDmCommandParameter[] params = omaDmCommand.getParameter();

                // get the OMA-DM node and the new value from the WinPhoneConfiguration
                String locUri = params[0].getNode();
                String newValue = params[0].getValue();

                // The SD-card node is handled specially because deleting it on a device without a
                // slot, or one that already has that value, would be pointless.
                if (locUri.equals(NODE_VENDOR_MSFT_STORAGE_DISABLE)) {
                    if (!hasSdCardSlot) {
                        logger.debug(
                                "skipping storage restriction because the device does not support sdcards");
                        continue;
                    } else {
                        // skip URI if the update value is already set on the device
                        if (currentlySdCardDisabled.equals(Boolean.valueOf(newValue))) {
                            // Example: current value false with a remove value of "false" sends no
                            // Delete.
                            logger.debug(
                                    "skipping storage restriction because the restriction value " +
                                            "(" + currentlySdCardDisabled +
                                            ") is already set on the device");
                            continue;
                        }
                    }
                }

                // Restriction nodes are removed one at a time, each with its own tracked Delete.
                Delete delete = new Delete(cmdIdGen.next());
                Item item = new Item();
                item.setTarget(new Target(locUri));
                delete.addItem(item);
                sequence.addCommand(delete);

                commandMap.put(delete.getCmdID().toString(), omaDmCommand);
            }

            // check for non-empty sequence.
            if (sequence.getCommandCount() > 0) {
                return sequence;
            }
        }
        return null;
    }

    // Removes the old config's root certificates that the last certificate-store Get reported. A
    // hash counts as reported when it is a key in certificateHashToNode, whichever store listed
    // it; unreported hashes are only logged. Each certificate is deleted from the CA store first
    // and then from ROOT, with paths built from the hash.
    protected Sequence createCertificatePolicyRemoveCommand(Device device) {
        List<RootCertificate> certificates = this.windowsConfigToRemove.getRootCertificates();
        if (certificates != null) {
            Sequence sequence = new Sequence(cmdIdGen.next());
            for (RootCertificate rootCertificate : certificates) {
                // The map is filled by extractCertificateData during the information round, which
                // runs before this builder.
                String locUri = this.certificateHashToNode.get(rootCertificate.getCertificateHash());
                if (locUri == null) {
                    logger.warn(
                            "Could not find node for certificate \"" + rootCertificate.getCertificateHash() +
                                    "\"");
                } else {
                    // delete certificates in CA store before ROOT store
                    Delete delete = new Delete(cmdIdGen.next());
                    // Every Delete gets a tracked single-parameter command with type "Delete", so
                    // its status can be recorded like any other.
                    delete.addItem(new Item(new Target(NODE_VENDOR_MSFT_CERTIFICATE_STORE_CA +
                            "/" + rootCertificate.getCertificateHash())));

                    OmaDmCommand omaDmCmd = new OmaDmCommand();
                    OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
                    params[0] = new OmaDmCommandParameter();
                    params[0].setNode(NODE_VENDOR_MSFT_CERTIFICATE_STORE_CA + "/" +
                            rootCertificate.getCertificateHash());
                    params[0].setType("Delete");
                    omaDmCmd.setParameter(params);

                    commandMap.put(delete.getCmdID().toString(), omaDmCmd);
                    sequence.addCommand(delete);

                    // The second Delete reuses the variable, so the CA delete is tracked before it
                    // is added, while the ROOT delete is added before it is tracked; both end up
                    // in the Sequence and in commandMap.
                    delete = new Delete(cmdIdGen.next());
                    delete.addItem(new Item(new Target(NODE_VENDOR_MSFT_CERTIFICATE_STORE_ROOT + "/" +
                            rootCertificate.getCertificateHash())));

                    omaDmCmd = new OmaDmCommand();
                    params = new OmaDmCommandParameter[1];
                    params[0] = new OmaDmCommandParameter();
                    params[0].setNode(NODE_VENDOR_MSFT_CERTIFICATE_STORE_ROOT + "/" +
                            rootCertificate.getCertificateHash());
                    params[0].setType("Delete");
                    omaDmCmd.setParameter(params);

                    sequence.addCommand(delete);

                    commandMap.put(delete.getCmdID().toString(), omaDmCmd);
                }
            }

            if (sequence.getCommandCount() > 0) {
                return sequence;
            }
        }
        return null;
    }

    // Keeps a Wi-Fi payload when the config to apply has one with the same UUID and the same WLAN
    // profile name. Every other old payload becomes an Atomic of Deletes, one per remove command,
    // with an item for each parameter node.
    protected List<AbstractCommand> createWifiPolicyRemoveCommands(Device device) {
        List<AbstractCommand> policySequences = new ArrayList<>();
        List<Wifi> accounts = this.windowsConfigToRemove.getWifis();

        if (accounts != null) {
            for (Wifi wifi : accounts) {
                // we remove ALL wifi profiles we had previously that are not also available in
                // the current profile

                boolean doNotRemove = false;

                // Without a config to apply, or with no Wi-Fi payloads in it, every old Wi-Fi
                // payload is removed.
                if (this.windowsConfigToApply != null && this.windowsConfigToApply.getWifis() != null &&
                        !this.windowsConfigToApply.getWifis().isEmpty()) {
                    for (Wifi acc : this.windowsConfigToApply.getWifis()) {
                        if (acc.getPayloadUUID()
                                .equals(wifi.getPayloadUUID()) &&
                                acc.getWlanProfile().getName().equals(wifi.getWlanProfile().getName())) {
                            doNotRemove = true;
                        }
                    }
                }
                if (doNotRemove) {
                    logger.debug("Wifi \"" + wifi + "\" is also contained in the config to apply, skipping removal");
                    continue;
                }

                // One Atomic per network keeps that network's deletes together.
                Atomic accountContainer = new Atomic(cmdIdGen.next());

                List<OmaDmCommand> omaDmCommands = wifi.toOmaDmRemoveCommands(device);
                for (OmaDmCommand omaDmCommand : omaDmCommands) {

                    OmaDmCommandParameter[] params = omaDmCommand.getParameter();

                    // Every remove command becomes a Delete, whatever type its parameters carry.
                    ItemizedCommand command = new Delete(cmdIdGen.next());

                    for (OmaDmCommandParameter omaDmCommandParameter : params) {
                        Item item = new Item();
                        item.setTarget(new Target(omaDmCommandParameter.getNode()));
                        command.addItem(item);
                    }

                    accountContainer.addCommand(command);
                    commandMap.put(command.getCmdID().toString(), omaDmCommand);
                }

                if (accountContainer.getCommandCount() > 0) {
                    policySequences.add(accountContainer);
                }
            }
        }
        return policySequences;
    }

    // Accounts are compared on UUID, e-mail address, user name, server name and SSL only. A change
    // to any other field keeps the account, and the update is left to
    // createExchangePolicyCommands, which replaces differing nodes.
    protected List<AbstractCommand> createExchangePolicyRemoveCommands(Device device) {
        List<AbstractCommand> policySequences = new ArrayList<>();
        List<EasAccount> accounts = this.windowsConfigToRemove.getEasAccounts();
        if (accounts != null) {
            for (EasAccount easAccount : accounts) {
                // we remove ALL accounts we had previously that are not also available in
                // the current profile; accounts are compared by their unchangeable properties only

                boolean doNotRemove = false;

                // Without a config to apply, or with no accounts in it, every old account is
                // removed.
                if (this.windowsConfigToApply != null && this.windowsConfigToApply.getEasAccounts() != null &&
                        !this.windowsConfigToApply.getEasAccounts().isEmpty()) {
                    for (EasAccount acc : this.windowsConfigToApply.getEasAccounts()) {
                        if (acc.getPayloadUUID()
                                .equals(easAccount.getPayloadUUID()) &&
                                acc.getEmailAddress().equals(easAccount.getEmailAddress()) &&
                                acc.getUserName().equals(easAccount.getUserName()) &&
                                acc.getServerName().equals(easAccount.getServerName()) &&
                                acc.isUseSSL() == easAccount.isUseSSL()) {
                            doNotRemove = true;
                        }
                    }
                }
                if (doNotRemove) {
                    logger.debug("EAS account \"" + easAccount + "\" (with the unchangeable properties being " +
                            "identical) is also contained in the config to apply, skipping removal");
                    continue;
                }

                // One Atomic per account keeps that account's deletes together.
                Atomic accountContainer = new Atomic(cmdIdGen.next());

                List<OmaDmCommand> omaDmCommands = easAccount.toOmaDmRemoveCommands(device);
                for (OmaDmCommand omaDmCommand : omaDmCommands) {

                    OmaDmCommandParameter[] params = omaDmCommand.getParameter();

                    ItemizedCommand command = new Delete(cmdIdGen.next());

                    for (OmaDmCommandParameter omaDmCommandParameter : params) {
                        Item item = new Item();
                        item.setTarget(new Target(omaDmCommandParameter.getNode()));
                        command.addItem(item);
                    }

                    accountContainer.addCommand(command);
                    commandMap.put(command.getCmdID().toString(), omaDmCommand);
                }

                if (accountContainer.getCommandCount() > 0) {
                    policySequences.add(accountContainer);
                }
            }
        }
        return policySequences;
    }

    // Keeps an old SCEP payload only when the config to apply has one equal in UUID, CA
    // thumbprint, hash algorithm, key length, key protection, key usage, retry count and delay,
    // server URL, subject alternative names and subject name. Every other old payload is deleted
    // in its own Atomic.
    protected List<AbstractCommand> createScepPolicyRemoveCommands(Device device) {
        List<AbstractCommand> policySequences = new ArrayList<>();
        List<Scep> sceps = this.windowsConfigToRemove.getSceps();
        if (sceps != null) {
            for (Scep scep : sceps) {
                // we remove ALL SCEP payloads we had previously that are not also available in
                // the current profile

                boolean doNotRemove = false;

                // Without a config to apply, or with no SCEP payloads in it, every old SCEP
                // payload is removed.
                if (this.windowsConfigToApply != null && this.windowsConfigToApply.getSceps() != null &&
                        !this.windowsConfigToApply.getSceps().isEmpty()) {
                    for (Scep s : this.windowsConfigToApply.getSceps()) {
                        if (s.getPayloadUUID()
                                .equals(scep.getPayloadUUID()) &&
                                s.getCaThumbprint().equals(scep.getCaThumbprint()) &&
                                s.getHashAlgorithm().equals(scep.getHashAlgorithm()) &&
                                s.getKeyLength() == scep.getKeyLength() &&
                                s.getKeyProtection() == scep.getKeyProtection() &&
                                s.getKeyUsage() == scep.getKeyUsage() &&
                                s.getRetryCount() == scep.getRetryCount() &&
                                s.getRetryDelay() == scep.getRetryDelay() &&
                                s.getServerURL().equals(scep.getServerURL()) &&
                                equalsScepSubjectAlternativeNames(s, scep) &&
                                s.getSubjectName().equals(scep.getSubjectName())) {
                            doNotRemove = true;
                        }
                    }
                }
                if (doNotRemove) {
                    logger.debug("SCEP payload \"" + scep + "\" (with the unchangeable properties being " +
                            "identical) is also contained in the config to apply, skipping removal");
                    continue;
                }

                // One Atomic per SCEP payload keeps its deletes together.
                Atomic accountContainer = new Atomic(cmdIdGen.next());

                List<OmaDmCommand> omaDmCommands = scep.toOmaDmRemoveCommands(device);
                for (OmaDmCommand omaDmCommand : omaDmCommands) {

                    OmaDmCommandParameter[] params = omaDmCommand.getParameter();

                    ItemizedCommand command = new Delete(cmdIdGen.next());

                    for (OmaDmCommandParameter omaDmCommandParameter : params) {
                        Item item = new Item();
                        item.setTarget(new Target(omaDmCommandParameter.getNode()));
                        command.addItem(item);
                    }

                    accountContainer.addCommand(command);
                    commandMap.put(command.getCmdID().toString(), omaDmCommand);
                }

                if (accountContainer.getCommandCount() > 0) {
                    policySequences.add(accountContainer);
                }
            }
        }
        return policySequences;
    }

    // Null-aware comparison: two nulls are equal, exactly one null is unequal, and otherwise the
    // values' equals method decides.
    private boolean equalsScepSubjectAlternativeNames(Scep s1, Scep s2) {
        if (s1.getSubjectAlternativeNames() == null && s2.getSubjectAlternativeNames() != null) {
            return false;
        } else if (s1.getSubjectAlternativeNames() != null && s2.getSubjectAlternativeNames() == null) {
            return false;
        } else if (s1.getSubjectAlternativeNames() == null && s2.getSubjectAlternativeNames() == null) {
            return true;
        }

        return s1.getSubjectAlternativeNames().equals(s2.getSubjectAlternativeNames());
    }

    // On desktops, the model name is manufacturer plus model, with blank parts turned into empty
    // strings. On phones, both values must be non-empty: the model may be shortened, both are
    // stored as ModelMapper properties, and the pair is looked up in the DeviceModel table. A
    // match with both names sets the model name; no match inserts a new DeviceModel row; errors
    // are only logged.
    private void updateModelName(Device device) {
        logger.debug("updateModelName()");
        final String manufacturer = device.getPropertyValue("OEM");
        String model = device.getPropertyValue("Model number");

        // model name for windows desktop = manufacturer + model!
        if (OsPlatform.windowsdesktop.equals(device.getOs().getPlatform())) {
            // Example: OEM "O1" with no model gives "O1 " with a trailing space, and no OEM with
            // model "M2" gives " M2".
            String m = model;
            String mf = manufacturer;
            m = StringUtils.isBlank(m) ? "" : m;
            mf = StringUtils.isBlank(mf) ? "" : mf;
            device.setModelName(mf + " " + m);
        }
        // model name for windows phone = Special treatment for model name.
        else if (manufacturer != null && !manufacturer.isEmpty() && model != null && !model.isEmpty()) {
            // specific handling for Nokia RM values
            // client sends string like "RM-825_nam_att_100"
            if ("nokia".equalsIgnoreCase(manufacturer) && model.startsWith("RM-")) {
                // The named group keeps "RM-" plus the digits, so the example above becomes
                // "RM-825". A value with no digit right after "RM-" does not match and is kept as
                // sent.
                String modelPattern = "(?<simplified>RM-[0-9]+).*";
                Pattern pattern = Pattern.compile(modelPattern);
                Matcher matcher = pattern.matcher(model);

                // when string matches, then replace the model string
                if (matcher.matches()) {
                    model = matcher.group("simplified");
                }
            }

            // The manufacturer is stored in lower case in its property, while the model keeps its
            // case.
            device.setProperty("ModelMapperModel", model,
                    DevicePropertyType.server);
            device.setProperty("ModelMapperManufacturer",
                    manufacturer.toLowerCase(), DevicePropertyType.server);

            try {
                // The query passes manufacturer and model as received, while a new row stores both
                // in lower case.
                TypedQuery<DeviceModel> tq = em.createNamedQuery("DeviceModel.selectByPlatformManufacturerModel",
                        DeviceModel.class);
                tq.setParameter("paramPlat", device.getOs().getPlatform());
                tq.setParameter("paramManu", manufacturer);
                tq.setParameter("paramModel", model);

                List<DeviceModel> result = tq.getResultList();
                // Only the first match is used, and the model name is changed only when both its
                // manufacturer name and display name are non-empty.
                if (result != null && !result.isEmpty()) {
                    String manufacturerName = result.get(0).getManufacturerName();
                    String displayName = result.get(0).getDisplayName();

                    if (manufacturerName != null && !manufacturerName.isEmpty() && displayName != null &&
                            !displayName.isEmpty()) {
                        device.setModelName(manufacturerName + " " + displayName);
                    }
                } else {
                    DeviceModel deviceModel = new DeviceModel();
                    // Rows inserted here always carry the phone platform; this branch is reached
                    // only for non-desktop devices.
                    deviceModel.setPlatform(OsPlatform.windowsphone);
                    deviceModel.setManufacturer(manufacturer.toLowerCase());
                    deviceModel.setModel(model.toLowerCase());
                    deviceModel.setInsertedBy("system");
                    deviceModel.setInsertDate(new Date());
                    em.persist(deviceModel);
                }
            } catch (Exception e) {
                logger.error("could not update model name for " + device + " and model " + model, e);
            }
        }
    }

    // Chooses the OS name prefix. Desktops get "Windows Desktop"; phones get "Windows Phone" for
    // versions starting with "8." and "Windows Mobile" otherwise; any other platform keeps
    // "Windows". The prefix and version are passed on to deviceInformationUpdateBean.
    private void updateDeviceOs(Device device, String version) {
        logger.debug("updateDeviceOs()");
        String osPrefix = "Windows";
        if (device.getOs().isWinPhonePlatform()) {
            osPrefix = "Windows Mobile";
            if (version.startsWith("8.")) {
                osPrefix = "Windows Phone";
            }
        }
        // Checked after the phone test, so a platform that reports both would end up as "Windows
        // Desktop".
        if (device.getOs().isWinDesktopPlatform()) {
            osPrefix = "Windows Desktop";
        }
        deviceInformationUpdateBean.updateDeviceOs(device, version, osPrefix);
    }

    /**
     * maps the certificate node names to their nodes in the certificateHashToNode map and synchronizes the
     * certificates reported by the device (with SHA-256 fingerprints) into the device's installed certificates.
     *
     * @param message
     * @param device
     */
    private void extractCertificateData(SyncML message, Device device) {
        // The map is rebuilt from scratch each call, so it holds only nodes reported in this
        // message.
        this.certificateHashToNode = new HashMap<>();

        List<Results> results = message.getSyncBody().getResultList();
        Results certResult = null;
        for (Results result : results) {
            // Only the Results element answering this round's certificate-store Get is parsed;
            // other Results are ignored here.
            if (result.getCmdRef().equals(commandRefGetCertificateStore)) {
                certResult = result;
                break;
            }
        }

        // A Set collects the certificates, so duplicates collapse only as far as
        // InstalledCertificate's equality allows.
        Set<InstalledCertificate> parsedCerts = new HashSet<>();

        if (certResult != null) {
            /*
             * Locuris should look like this They always start with
             * ./Vendor/MSFT/CertificateStore/ROOT/5FDA953F[...]
             * ./Vendor/MSFT/CertificateStore/CA/00255294[...]
             * ./Vendor/MSFT/CertificateStore/My/User/00404290[...]
             */

            List<Item> items = certResult.getItems();

            for (Item item : items) {

                // Example: ./Vendor/MSFT/CertificateStore/ROOT/AB12 becomes ROOT/AB12, two parts,
                // and AB12 is mapped to the full URI. .../My/User/CD34/EncodedCertificate becomes
                // User/CD34/EncodedCertificate, three parts, and is parsed as a certificate. The
                // My/User rewrite keeps user certificates at the same depth as ROOT and CA.
                String locUri = item.getSource().getLocURI().replace("./Vendor/MSFT/CertificateStore", "");
                locUri = locUri.replace("My/User", "User");
                // remove leading / in locUri
                if (locUri.startsWith("/")) {
                    locUri = locUri.substring(1);
                }

                // test again, if there is anything left (not in the case of ../CertificateStore directly)
                if (locUri.length() == 0) {
                    // The store node itself leaves nothing after the prefix is stripped and is
                    // skipped.
                    continue; // certstore HEAD node
                }

                String[] parts = locUri.split("/");

                // Any other depth, such as a store name alone, is neither mapped nor parsed.
                if (parts.length == 2) {
                    this.certificateHashToNode.put(parts[1], item.getSource().getLocURI());

                } else if (parts.length == 3) {
                    String certProperty = parts[2];

                    // Other properties at depth three are ignored; only the encoded certificate
                    // node carries the data needed to build an InstalledCertificate.
                    if ("EncodedCertificate".equals(certProperty))
                    {
                        String content = item.getData().getContent();

                        try {
                            // the content parameter stores base64 coded certificate data
                            byte[] certData = Base64.decodeBase64(content);
                            // A value that is not a valid certificate throws, is logged with its
                            // content, and leaves that entry out of the set.
                            X509Certificate x509 = (X509Certificate) CertTools.getCertFromByteArray(certData);
                            // The fingerprint is the SHA-256 digest of the DER encoding, as a hex
                            // string.
                            MessageDigest md = MessageDigest.getInstance("SHA-256");
                            // Hashing x509.getEncoded() rather than the received bytes gives a
                            // fingerprint that does not depend on how the device encoded its
                            // answer.
                            md.update(x509.getEncoded());
                            byte[] fp = md.digest();
                            InstalledCertificate installedCert = new InstalledCertificate();
                            installedCert.setFingerprint(
                                    com.dalvavio.mobilecontrol.server.tools.StringUtils.byteToHexStr(fp));
                            installedCert.setSubjectDN(x509.getSubjectDN().toString());
                            installedCert.setIssuerDN(x509.getIssuerDN().toString());
                            installedCert.setValidFrom(x509.getNotBefore());
                            installedCert.setValidTo(x509.getNotAfter());
                            installedCert.setX509Data(Base64.encodeBase64String(x509.getEncoded()));
                            installedCert.setCommonName(CertTools.getCommonName(x509));
                            // CertTools decides between identity and root; anything not classed as
                            // identity is stored as a root certificate.
                            if (CertTools.isIdentityCertificate(x509)) {
                                installedCert.setCertificateType(CertificateType.identity);
                            } else {
                                installedCert.setCertificateType(CertificateType.root);
                            }

                            parsedCerts.add(installedCert);

                        } catch (Exception e) {
                            logger.warn(
                                    "could not parse certificate data \"" + content + "\" for " +
                                            "device \"" + device + "\"", e);
                        }
                    }
                }
            }
        }

        // Called even when no certificate Results arrived, in which case the parsed set is empty.
        DeviceSyncTools.synchronizeInstalledCertificates(device, parsedCerts);
    }

    /**
     * updates the device properties and certificate data from the final response of the device.
     *
     * @param message the current message from the device
     */
    protected void handleFinalizeCommand(SyncML message, Device device) {

        // Refreshes the device properties and the installed certificates from the finalize round's
        // answers before updateInstalledProfiles reads the same message.
        DeviceInformationHandler deviceInformationHandler = new DeviceInformationHandler();
        deviceInformationHandler.updateDevicePropertiesFromResponse(message, device);

        // release the handler reference
        deviceInformationHandler = null;

        extractCertificateData(message, device);
    }

    // Collects the GUIDs of account nodes directly under the Accounts node. The pattern must match
    // the whole LocURI, so child nodes such as .../%7BG%7D/ServerName are not counted. Each call
    // replaces the previous set.
    private void extractEasAccountDataFromResult(Results results) {

        // example for locUri: ./Vendor/MSFT/ActiveSync/Accounts/%7B03070A67-AAD1-4B39-08CB-726C2CAD76E8%7D
        Pattern pattern = Pattern.compile(NODE_VENDOR_MSFT_ACTIVE_SYNC_ACCOUNTS + "/%7B([\\w\\-]*)%7D");

        // initial list of EAS accounts
        this.deviceEASAccounts = new HashSet<>();

        // Only account root nodes add entries; duplicates collapse because the result is a Set.
        List<Item> items = results.getItems();
        for (Item item : items) {
            String locUri = item.getSource().getLocURI();
            Matcher m = pattern.matcher(locUri);
            if (m.matches()) {
                String easGUID = m.group(1);
                this.deviceEASAccounts.add(easGUID);
                logger.debug("found EAS account with guid \"" + easGUID + "\" on device");
            }
        }
    }

    // Records the Status value of each returned SCEP node, keyed by node id, for SCEP payloads of
    // the config to apply or, when there is none, of the active config. Values "1" and "16" are
    // logged as success and failure and anything else as pending; ids not found in the config are
    // not stored. The id group allows only word characters, so ids containing hyphens do not
    // match.
    protected void extractScepDataFromResult(Results results, Device device) {
        // example for locUri: ./Vendor/MSFT/CertificateStore/My/SCEP/ThisIsANalea412063/Status
        Pattern statusPattern = Pattern.compile(
                NODE_VENDOR_MSFT_CERTIFICATE_STORE_MY_SCEP + "([\\w]*)/Status");

        // initial list of SCEP profile statuses
        this.scepStatusById = new HashMap<>();

        List<Item> items = results.getItems();
        for (Item item : items) {
            String locUri = item.getSource().getLocURI();
            Matcher m = statusPattern.matcher(locUri);
            if (m.matches()) {

                List<Scep> sceps;

                // The config to apply takes precedence because, after an apply, its SCEP nodes are
                // the ones the device is enrolling.
                if (this.windowsConfigToApply != null) {
                    sceps = this.windowsConfigToApply.getSceps();
                } else {
                    sceps = this.activeWindowsConfig.getSceps();
                }

                if (sceps != null) {
                    for (Scep scep : sceps) {
                        if (scep.getNodeId().equals(m.group(1))) {
                            if (item.getData().getContent().equals("1")) {
                                logger.info("SCEP config \"" + scep.getDisplayName() + "\" was " +
                                        "successful for " + device);
                            } else if (item.getData().getContent().equals("16")) {
                                logger.error("SCEP config \"" + scep.getDisplayName() + "\" failed for " +
                                        device);
                            } else {
                                logger.info("SCEP config \"" + scep.getDisplayName() + "\" status is still " +
                                        "unknown for " + device);
                            }

                            // The raw status string is stored, and updateInstalledScepProfile maps
                            // it to a Result later.
                            this.scepStatusById.put(m.group(1), item.getData().getContent());
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * updates the SCEP results stored in the installed profile
     *
     * @param message
     * @param device
     */
    protected void updateInstalledScepProfile(SyncML message, Device device) {
        // Rewrites the SCEP results inside the single installed profile. It decrypts the payload
        // with the customer key, sets each SCEP's Result from scepStatusById ("1" gives 0, "16"
        // gives 5, anything else 8), and stores the payload encrypted again. With zero or several
        // installed profiles nothing changes, and with no SCEPs nothing is written back.
        List<InstalledProfile> installedProfiles = device.getInstalledProfiles();
        if (installedProfiles == null) {
            installedProfiles = new ArrayList<>();
        }

        // Exactly one installed profile is required, because a single WindowsConfig is decrypted
        // and written back.
        if (installedProfiles.size() == 1) {
            InstalledProfile newProfile = installedProfiles.get(0);

            Customer customer = device.getDeviceGroup().getCustomer();
            byte[] encryptionKey = new byte[0];
            try {
                // The same customer key both decrypts and re-encrypts the payload, and the finally
                // block zeroes it.
                encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());

                String encryptedAndEncodedProfile = newProfile.getPayload();
                WindowsConfig tempCfg = WindowsConfig.fromXml(new String(
                        AES.decodeAndDecrypt(encryptedAndEncodedProfile,
                                encryptionKey, this.mdmSystemConfiguration.getAesInitVector()), "UTF-8"),
                        device.getOs().getPlatform());

                // iterate over the scep configuration items stored within the Windows configuration
                // payload and set the correct status code for each of them
                if (tempCfg.getSceps() != null) {
                    for (Scep scep : tempCfg.getSceps()) {
                        String scepStatus;
                        // When no SCEP Results were parsed in this session, scepStatusById is
                        // still null and the lookup throws; that case falls back to "32", as a
                        // missing id does.
                        try {
                            scepStatus = this.scepStatusById.get(scep.getNodeId());
                        } catch (NullPointerException e) {
                            // unknown status when no SCEP status was received
                            scepStatus = "32";
                        }
                        if (scepStatus == null) {
                            // unknown status when the status does not contain our SCEP config ID
                            scepStatus = "32";
                        }

                        // status value of 1 indicates success
                        // status value of 16 indicates failure
                        if (scepStatus.equals("1")) {
                            // certificate request was successful
                            scep.setResult(new Result(0));
                        } else if (scepStatus.equals("16")) {
                            // certificate request has failed
                            scep.setResult(new Result(5));
                        } else {
                            // status is unknown or not available, assume pending status
                            scep.setResult(new Result(8));
                        }
                    }

                    // store the updated SCEP results in the installed profile
                    logger.debug("saving applied profile as installed profile");
                    // The updated config is serialized, UTF-8 encoded, encrypted and encoded
                    // again, the same form that createUnenrollCommands and this method read back.
                    encryptedAndEncodedProfile = AES.encryptAndEncode(WindowsConfig.toXml(tempCfg)
                                    .getBytes("UTF-8"),
                            encryptionKey, this.mdmSystemConfiguration.getAesInitVector());
                    newProfile.setPayload(encryptedAndEncodedProfile);

                    // The list is rebuilt with the same profile object and set back on the device,
                    // so the change is tracked on the device's collection.
                    installedProfiles.clear();
                    installedProfiles.add(newProfile);

                    device.setInstalledProfiles(installedProfiles);
                }
            } catch (Exception e) {
                logger.error("could not create InstalledProfile object of winphone or windesktop " +
                        "config for " + device, e);
            } finally {
                Arrays.fill(encryptionKey, (byte) 0);
            }
        }
    }

    /**
     * updates the InstalledProfiles of the device after a successful Get Inventory operation
     */
    protected void updateInstalledProfiles(SyncML message, Device device) {
        // Rebuilds the device's installed profile from the active config after the finalize round.
        // Each payload's expected node values are compared with the values the device returned,
        // giving a per-payload Result, and the config with those Results is stored encrypted as
        // the only installed profile.
        List<InstalledProfile> installedProfiles = device.getInstalledProfiles();
        if (installedProfiles == null) {
            installedProfiles = new ArrayList<>();
        }

        // Without an active config the list is only set back on the device unchanged.
        if (this.activeWindowsConfig != null) {
            installedProfiles.clear();

            // create map of all available LocURI/value combinations from summarized inventory results.
            List<Results> resultList = message.getSyncBody().getResultList();
            // Flattens every Results item of the finalize message into LocURI to value. A later
            // item with the same URI overwrites an earlier one, and items without Data map to
            // null.
            Map<String, String> nodeToValueMap = new HashMap<>();
            for (Results result : resultList) {
                List<Item> items = result.getItems();
                for (Item item : items) {
                    Data data = item.getData();

                    nodeToValueMap.put(item.getSource().getLocURI(),
                            data == null ? null : data.getContent());
                }
            }

            // now convert all payloads into their OMA-DM presentations,
            // so we can get from UUID -> payload -> map<nodeURI -> value>
            Map<String, Map<String, String>> payloadUuidToNodeToValueMap = new HashMap<>();

            // The expected values come from toOmaDmCommands, the same source the apply builders
            // use, so each node is checked against the value that was written.
            Collection<Payload> payloads = this.activeWindowsConfig.getAllPayloads();
            for (Payload payload : payloads) {
                Map<String, String> payloadNodes = new HashMap<>();

                // Nodes repeated within one payload keep only the last value, since the map is
                // keyed by node.
                List<OmaDmCommand> omaDmCmds = payload.toOmaDmCommands(device);
                for (OmaDmCommand omaDmCommand : omaDmCmds) {
                    OmaDmCommandParameter[] parameters = omaDmCommand.getParameter();
                    for (OmaDmCommandParameter omaDmCommandParameter : parameters) {
                        String node = omaDmCommandParameter.getNode();
                        String value = omaDmCommandParameter.getValue();
                        payloadNodes.put(node, value);
                    }
                }

                payloadUuidToNodeToValueMap.put(payload.getPayloadUUID(), payloadNodes);
            }

            // compare the nodes we want to install with the nodes and values we currently have on device
            Map<String, Integer> payloadStatusMap = new HashMap<>();

            Set<Map.Entry<String, Map<String, String>>> entries = payloadUuidToNodeToValueMap.entrySet();
            for (Map.Entry<String, Map<String, String>> entry : entries) {
                String payloadKey = entry.getKey();
                Map<String, String> payloadNodes = entry.getValue();
                Set<Map.Entry<String, String>> payloadNodeEntries = payloadNodes.entrySet();
                // Counting starts at the number of nodes and goes down once for each real
                // mismatch.
                int countSucceeded = payloadNodeEntries.size();

                for (Map.Entry<String, String> nodeEntry : payloadNodeEntries) {
                    String node = nodeEntry.getKey();

                    String deviceNodeValue;

                    // some nodes are read from a different node than they are written to
                    if (node.endsWith("/DeviceEncryption/Enabled")) {
                        deviceNodeValue = nodeToValueMap.get(
                                NODE_VENDOR_MSFT_REGISTRY_HKLM_SOFTWARE_MICROSOFT_DEVICE_ENCRYPTION_ENABLED);
                    } else if (node.startsWith("./Vendor/MSFT/PolicyManager/My/")) {
                        // nodes in the PolicyManager/My subtree are read from PolicyManager/Device
                        deviceNodeValue = nodeToValueMap.get(
                                node.replace("/PolicyManager/My/", "/PolicyManager/Device/"));
                    } else {
                        deviceNodeValue = nodeToValueMap.get(node);
                    }

                    // A node that the device did not return counts as a mismatch unless
                    // isNodeToIgnore exempts it.
                    if (deviceNodeValue == null || !deviceNodeValue.equals(nodeEntry.getValue())) {

                        // we have exceptions in initial value vs write value:
                        if (isNodeToIgnore(node, device)) {
                            continue;
                        }

                        logger.debug(
                                "node \"" + node + "\" should have value \"" + nodeEntry.getValue() + "\" " +
                                        "but has \"" +
                                        deviceNodeValue + "\"");
                        // Ignored nodes do not lower the count, so a payload made only of ignored
                        // nodes counts as fully applied.
                        countSucceeded--;
                    }
                }

                // some nodes were set
                int status = 4;

                logger.debug(
                        "total nodes to set: " + payloadNodeEntries.size() + "; successful set " +
                                "nodes " +
                                countSucceeded);

                // Worked example: 4 nodes with one real mismatch leave countSucceeded at 3 and
                // status 4; 4 matching or ignored nodes give 0; no matching nodes give 5. A
                // payload with no nodes has count 0 and therefore status 5.
                if (countSucceeded <= 0) {
                    // no nodes for a payload were accepted by the device
                    status = 5;
                } else if (countSucceeded == payloadNodeEntries.size()) {
                    // all nodes were accepted
                    status = 0;
                }

                logger.info("setting status \"" + status + "\" for payload with UUID \"" + payloadKey +
                        "\"");

                payloadStatusMap.put(payloadKey, status);
            }

            Collection<Payload> payloadsFromConfig = this.activeWindowsConfig.getAllPayloads();
            for (Payload payload : payloadsFromConfig) {
                // Status 2 is the fallback for a payload that has no entry in the status map.
                Integer status = payloadStatusMap.get(payload.getPayloadUUID());

                if (status == null) {
                    // payload without a status yet
                    status = 2;
                }

                // SCEP payloads always get 8 here, whatever the node comparison found, since their
                // outcome is tracked through the SCEP status nodes.
                if (payload instanceof Scep) {
                    // SCEP status is unknown at this point
                    status = 8;
                }

                Result result = new Result(status);
                payload.setResult(result);
            }

            // The installed profile is built from the active config, using the name, description
            // and version of the assigned object being updated, and is encrypted with the customer
            // key. If any step fails, the list stays empty because it was cleared above.
            Customer customer = device.getDeviceGroup().getCustomer();
            byte[] encryptionKey = new byte[0];

            InstalledProfile newProfile = new InstalledProfile();

            try {

                // save the profile that the device has applied as installed profile.
                logger.debug("saving applied profile as installed profile");

                newProfile.setDevice(device);
                newProfile.setUuid(this.activeWindowsConfig.getPayloadUUID());
                newProfile.setIdentifier(this.activeWindowsConfig.getPayloadUUID());
                // These values come from the object being updated; if that object is missing, the
                // exception is caught below and no profile is added.
                newProfile.setName(this.assignedObjectToUpdate.getAssigned().getName());
                newProfile.setDescription(this.assignedObjectToUpdate.getAssigned().getDescription());
                newProfile.setVersion(this.assignedObjectToUpdate.getAssigned().getVersion());

                encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());

                // The config now carries the Results set above, so the stored profile records each
                // payload's outcome.
                String encryptedAndEncodedProfile = AES.encryptAndEncode(WindowsConfig.toXml(this.activeWindowsConfig)
                                .getBytes("UTF-8"),
                        encryptionKey, this.mdmSystemConfiguration.getAesInitVector());
                newProfile.setPayload(encryptedAndEncodedProfile);

                installedProfiles.add(newProfile);
            } catch (Exception e) {
                logger.error("could not create InstalledProfile object for winphone or windesktop " +
                        "config \"" + this.activeWindowsConfig.getPayloadUUID() + "\"", e);
            } finally {
                Arrays.fill(encryptionKey, (byte) 0);
            }
        }

        // Always set back, so the device ends with either the rebuilt single profile, an emptied
        // list, or the list it had.
        device.setInstalledProfiles(installedProfiles);
    }

    /**
     * some nodes cannot be compared, because the value read from the device differs from the written value or the
     * node is not readable.
     */
    protected boolean isNodeToIgnore(String node, Device device) {
        // Example: an EAS .../Password node is ignored everywhere, and an .../AccountType node
        // only on desktops, so such mismatches do not lower the count in updateInstalledProfiles.
        return
                // node contains number, but number may vary when user added EAS account more than once
                (node.contains("/Options/ContentTypes/")) ||

                // not readable value
                node.endsWith("/Password") ||

                // read value differs from written value
                node.endsWith("/RequireDeviceEncryption") ||

                // wlan profiles are altered by the operating system
                node.endsWith("/WlanXml") ||

                // SCEP is handled separately
                node.contains("/My/SCEP/") ||
                node.endsWith("/EncodedCertificate") ||

                // Win Desktop device returns a different account type than the one we send
                (node.endsWith("/AccountType") && device.getOs().isWinDesktopPlatform())
        ;
    }

    // All state changes go through here, so every change is logged with its old and new state.
    protected void switchState(ManagementPhaseState newState) {
        logger.info("switching ManagementPhaseState from " + this.state + " to " + newState);
        this.state = newState;
    }

    /**
     * @return true, if not Windows Phone 8.0
     */
    private boolean isWinPhone81OrHigher() {
        // Any version not starting with "8.0" counts, so desktops reporting "10.0" take the
        // 8.1-and-later paths as well.
        return !this.osVersion.startsWith("8.0");
    }

    /**
     * @return true, if Windows 10, else false
     */
    private boolean isWin10OrHigher() { return this.osVersion.startsWith("10."); }

    // Queries this device's transitions, for the device group's customer, whose status is one of
    // the active states. Exactly one result is returned; none or several give null, and the phase
    // then runs without a transition.
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    private Transition findActiveTransition(Device device) {
        logger.debug("findActiveTransition()");
        // check for running transitions.
        TypedQuery<Transition> tq = em
                .createNamedQuery("Transition.find_all_for_device_with_status", Transition.class);
        // Both the device id and the customer id are bound, so the query is scoped to the
        // customer.
        tq.setParameter("param1", device.getDeviceId());
        tq.setParameter("param2", device.getDeviceGroup().getCustomer().getCustomerId());
        tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);
        List<Transition> result = tq.getResultList();
        // Several active transitions are treated like none, so no action runs until only one
        // remains.
        if (result != null && result.size() == 1) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Cleanup: destroys the profile gateways.
     */
    @Remove
    public void destroy() {
        // Called when the stateful bean is removed; both gateways are closed, and the bean must
        // not be used afterwards.
        this.profileGateway.destroy();
        this.profileDesktopGateway.destroy();
    }
}
