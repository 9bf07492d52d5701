/*
 * Runs the per-user side of a native macOS MDM session, where each request carries a user ID. An
 * Idle status opens the session with a profile list command. Later results are routed by the low
 * 64 bits of the command UUID to the profile-list, remove or install handlers. Each handler
 * updates assigned-object state under a component id built from the user id and returns the next
 * command or an empty, session-ending response. A final response persists per-user agent data on
 * the device and queues a daemon trigger, while install commands carry profile data that is
 * personalized (user placeholders resolved for network users) and signed.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.macos;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.exception.PlaceholderReplacementException;
import com.dalvavio.mobilecontrol.server.commons.exception.MissingPlaceholderValueException;
import com.dalvavio.mobilecontrol.server.commons.exception.PlaceholderFormatException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.commons.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.messaging.TriggerMessage;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.clientapi.MissingPlaceholderException;
import com.dalvavio.mobilecontrol.server.clientapi.ProfilePersonalizer;
import com.dalvavio.mobilecontrol.server.commons.user.UserDTO;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.naming.NamingException;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.MapUtils;
import org.jboss.logging.Logger;

/**
 * This class is responsible to handle agent user based sync requests from the native macos mdm sync requests.
 * In general, the agent requests process the same phases as the daemon requests. Due to this fact, the
 * subclass inherits the base class.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
@LocalBean
public class MacOsMdmAgentSyncHandler extends AbstractMacOsMdmSyncHandler {

    private static final Logger LOGGER = Logger.getLogger(MacOsMdmAgentSyncHandler.class);

    /**
     * Used only when a network user's placeholders must be resolved and the customer's user
     * management mode is "external".
     */
    @Inject
    private LdapLookupService ldapLookupService;

    /**
     * MANDATORY requires an active transaction from the caller; MacOsMdmBean.handleMdmRequest
     * opens one with REQUIRES_NEW before calling here.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public MacOsMdmResponse handleMdmAgentRequest(Device device, final NSDictionary dict, final NSString status, final String userId)
            throws ClientApiOperationException {

        LOGGER.trace("handleMdmAgentRequest()");

        // component name under which the user specific assigned object state is tracked
        String messagingUser = "native macos mdm agent: " + userId;

        // Idle means the device has no command result to report, so the session starts by asking
        // for the installed profile list and leaves device state untouched.
        if (nsStringEquals(status, "Idle")) {
            return new MacOsMdmResponse(buildResponseOkMediaTypeApplicationXml(MacOsMdmCommandBuilder.createProfileListCommand()));
        }
        MacOsMdmResponse response = handleCommandResult(device, dict, status.toString(), userId, messagingUser);

        // Last-seen data and the daemon trigger are handled only once the handler chain has ended
        // the session, not on intermediate command rounds.
        if (response.isFinalResponse()) {
            device.setLastSeenDate(new Date());

            // The stored data is a map keyed by user id; this user's entry is fetched, stamped
            // with the current millis and user name, and put back under the same key.
            Map<String, Map> mdmAgentApnsData = DeviceUtils.loadMacOsMdmAgentApnsData(device);
            Map<String, String> userSpecificMdmAgentData = retrieveUserSpecificMdmAgentData(userId, mdmAgentApnsData);

            userSpecificMdmAgentData.put("Last seen", String.valueOf(System.currentTimeMillis()));
            updateMdmAgentUserName(userSpecificMdmAgentData, dict);
            mdmAgentApnsData.put(userId, userSpecificMdmAgentData);

            // The whole multi-user map is re-serialized, so entries for other users on the same
            // device are written back unchanged.
            device.setProperty("MDM agent user data", JSONTools.toJsonString(mdmAgentApnsData), DevicePropertyType.device);

            // Queues a delayed trigger for the daemon side so the device-level sync follows this
            // user sync.
            TriggerMessage triggerMessage = TriggerMessage.buildMacOsMdmDaemonTriggerMessage(device.getDeviceId(), APNS_TRIGGER_DELAY);

            // A messaging failure is only logged, so the already built response is still returned
            // to the device.
            try {
                messagingService.sendTriggerMessage(triggerMessage);
            } catch (MessagingException e) {
                LOGGER.error(String.format("%s: %s", "could not send trigger message to worker for " + device, e.getMessage()));
                LOGGER.debug("Stacktrace of caught error", e);
            }
        }
        return response;
    }

    /**
     * The command UUID encodes two values: its low 64 bits select the command kind and its high 64
     * bits carry an assigned object id. For example, low bits 2001 route to the remove handler. An
     * unknown kind ends the session with an empty response.
     */
    protected MacOsMdmResponse handleCommandResult(Device device, final NSDictionary dict, final String status, final String userId, String messagingUser)
            throws ClientApiOperationException {

        LOGGER.trace("handleCommandResult()");

        NSString commandUuid = getElementFromNsDict(dict, "CommandUUID", NSString.class);

        // Without a CommandUUID the request cannot be matched to a command, so it is rejected with
        // HTTP 400.
        if (commandUuid == null) {
            throw new ClientApiOperationException("could not find command uuid in apple MDM request",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        UUID commandUUID = UUID.fromString(commandUuid.toString());
        long commandId = commandUUID.getLeastSignificantBits();

        if (commandId == 5L) {
            return handleCommandResultProfileList(device, dict, status, userId, messagingUser);
        } else if (commandId == 2001L) {
            return handleCommandResultRemoveAssignedPolicy(device, dict, status, commandUUID, userId, messagingUser);
        } else if (commandId == 2002L) {
            return handleCommandResultInstallAssignedPolicy(device, status, commandUUID, messagingUser);
        } else {
            LOGGER.error("could not handle macOS mdm agent command result with unknown command id " + commandId + ", end sync session");
            return new MacOsMdmResponse();
        }
    }

    /**
     * The reported installed profile ids are reconciled with the assigned objects tracked under
     * this user's component before the remove phase starts.
     */
    protected MacOsMdmResponse handleCommandResultProfileList(Device device, NSDictionary dict, String status, String userId, String messagingUser) {

        LOGGER.trace("handleCommandResultProfileList()");

        List<String> installedProfileIds = parseProfileListCommandResult(dict, status);
        updateAssignedPolicyStatus(device, installedProfileIds, messagingUser);

        return startPhaseRemoveAssignedPolicy(device, userId, messagingUser);
    }

    /**
     * Only one command goes out per round, so at most one policy is removed per response. Its
     * result continues straight into the install phase rather than checking for more removals.
     */
    protected MacOsMdmResponse startPhaseRemoveAssignedPolicy(Device device, String userId, String componentId) {
        Optional<AssignedObject> toRemove = checkAssignedMacOsPolicyToRemove(device, componentId);

        if (toRemove.isPresent()) {
            return createRemoveAssignedObjectCommand(device, toRemove.get(), componentId);
        }
        return startPhaseInstallAssignedPolicy(device, userId, componentId);
    }

    protected MacOsMdmResponse startPhaseInstallAssignedPolicy(Device device, String userId, String componentId) {

        LOGGER.trace("startPhaseInstallAssignedPolicy()");

        // Only user-type macOS policies are considered here; when none is pending, the empty
        // response ends the session.
        Optional<AssignedObject> toInstall = checkAssignedMacOsPolicyToInstall(device, MacOsPolicyType.user, componentId);

        if (toInstall.isPresent()) {
            return createInstallAssignedObjectCommand(device, toInstall.get(), userId, componentId);
        }
        return new MacOsMdmResponse();
    }

    protected MacOsMdmResponse handleCommandResultRemoveAssignedPolicy(final Device device, final NSDictionary dict, final String status,
            final UUID commandUUID, final String userId, final String componentId) {

        LOGGER.trace("handleRemoveAssignedPolicyResult()");

        // -1 is a sentinel for "no error code"; a code is parsed from the result only when the
        // status is Error.
        int errorCode = -1;
        if ("Error".equals(status)) {
            errorCode = extractErrorCodeFromResult(dict);
        }

        // An acknowledgement and error code 12075 are both treated as a successful removal. Any
        // other outcome logs and ends the session, leaving the assigned object as it was.
        if (!("Acknowledged".equals(status) || (12075 == errorCode))) {
            LOGGER.error("could not remove installed macOS policy from " + device + ", status is " + status + ", error code is " + errorCode);
            return new MacOsMdmResponse();
        }

        LOGGER.debug("remove profile command successful for " + device);

        // The high 64 bits of the command UUID are the assigned object id that
        // createRemoveAssignedObjectCommand put into the command.
        Long assignedObjectId = commandUUID.getMostSignificantBits();
        Optional<AssignedObject> toRemove =
                device.getAssignedObjects().stream().filter((ao) -> ao.getAssignedObjectId().equals(assignedObjectId)).findFirst();

        // If the assigned object is no longer on the device, there is nothing to clear and the
        // flow moves on to the install phase.
        if (toRemove.isPresent()) {
            AssignedObject assignedObject = toRemove.get();

            // Only this user's component entry is dropped; the assigned object itself leaves the
            // device only when no component still has it active.
            assignedObject.getActiveAssignedObjects().remove(componentId);

            if (assignedObject.getActiveAssignedObjects().isEmpty()) {
                device.getAssignedObjects().remove(assignedObject);
            }
        }
        return startPhaseInstallAssignedPolicy(device, userId, componentId);
    }

    protected MacOsMdmResponse createInstallAssignedObjectCommand(Device device, AssignedObject toInstall, String userId, String componentId) {

        LOGGER.debug("create install profile command for " + device + " and " + toInstall);

        // Always installs the latest revision of the assigned managed object. A non-macOS-policy
        // revision throws IllegalArgumentException, which this method does not catch.
        ManagedObjectRevision revision = managedObjectRevisionService.getLastRevision(toInstall.getAssigned().getManagedObjectId());

        if (!(revision instanceof MacOsPolicyRevision)) {
            throw new IllegalArgumentException("assigned object revision is not instance of macOS policy revision");
        }

        try {
            byte[] profileData = personalizeAndSignProfileData((MacOsPolicyRevision) revision, device, userId);
            String cmdPlist = MacOsMdmCommandBuilder.createInstallAssignedProfileCommand(toInstall.getAssignedObjectId(), profileData);

            // The revision is marked as being applied under the key componentId + " - currently
            // applying" before the device confirms it; handleInstallAssignedObjectResult resolves
            // that state when the result arrives.
            toInstall.setActiveRevision(componentId + " - currently applying", revision);

            return new MacOsMdmResponse(buildResponseOkMediaTypeApplicationXml(cmdPlist));

        } catch (PlaceholderReplacementException | PlaceholderFormatException | MissingPlaceholderValueException | LdapLookupException | IOException | SignatureException e) {
            // Personalization, lookup or signing failures do not fail the request; an error code
            // is recorded on the assigned object and the session ends.
            getLogger().error("could not generate mobile config to apply macos user policy revision " + toInstall + "[" + e
                    .getMessage() + "]");
            getLogger().debug(e);

            setErrorCodeForAssignedObject(toInstall, componentId, e);
            return new MacOsMdmResponse();
        }
    }

    protected MacOsMdmResponse handleCommandResultInstallAssignedPolicy(final Device device, final String status, final UUID commandUUID,
            final String componentId) {

        LOGGER.trace("handleInstallAssignedPolicyResult()");

        // After an install result the session always ends, so at most one policy is installed per
        // session.
        handleInstallAssignedObjectResult(device, status, commandUUID, componentId);
        return new MacOsMdmResponse();
    }

    /**
     * Order matters: user placeholders are replaced first, then general device and revision
     * placeholders, and only the final UTF-8 bytes are signed, so any later change would
     * invalidate the signature.
     */
    protected byte[] personalizeAndSignProfileData(MacOsPolicyRevision policyRevision, Device device, String userId)
            throws PlaceholderReplacementException, PlaceholderFormatException, MissingPlaceholderValueException, LdapLookupException, IOException, SignatureException {

        byte[] profileData = profileTools.getProfileData(policyRevision);
        StringBuilder data = new StringBuilder(new String(profileData, StandardCharsets.UTF_8));

        // The user-property replacement runs only for users flagged as network users whose profile
        // actually contains the placeholder.
        if (isNetworkUser(device, userId)) {
            if (ProfilePersonalizer.containsUserPropsPlaceholder(data)) {
                replaceUserPlaceholderForNetworkUser(device, userId, data);
            }
        }
        profileTools.personalizeData(data, device, policyRevision);

        profileData = data.toString().getBytes(StandardCharsets.UTF_8);

        return signPolicyData(device, profileData);
    }

    protected void replaceUserPlaceholderForNetworkUser(final Device device, final String userId, final StringBuilder data)
            throws PlaceholderReplacementException, MissingPlaceholderValueException, LdapLookupException {
        // Both values stay empty when the management mode is neither "external" nor "cloud", and
        // the replacement still runs with those empty values.
        String username = "";
        String email = "";

        Customer customer = device.getDeviceGroup().getCustomer();

        if ("external".equals(CustomerUtils.getUserManagementMode(customer))) {

            try {
                // The connection is opened per customer and is always released in the finally
                // block, including when the lookup fails.
                ldapLookupService.connect(customer);
                LdapLookupResult result = ldapLookupService.getDetailedByGuid(userId, null);
                username = result.getUsername();
                email = result.getEmail();
            } catch (NamingException e) {
                // Naming failures are wrapped so callers only handle the declared
                // LdapLookupException.
                throw new LdapLookupException("could not lookup user with guid \"" + userId + "\"", e);
            } finally {
                ldapLookupService.closeQuietly();
            }

        } else if ("cloud".equals(CustomerUtils.getUserManagementMode(customer))) {

            try {
                UserDTO userByGuid = userService.getUserByGuid(customer.getCustomerId(), userId);
                username = userByGuid.getExchangeLogin();
                email = userByGuid.getEmail();
            } catch (ExternalServiceIOException | ExternalServicePreconditionException e) {
                // Cloud user service failures surface as placeholder replacement errors, which
                // createInstallAssignedObjectCommand records on the assigned object.
                throw new PlaceholderReplacementException("Could not query user by guid", e);
            }
        }
        try {
            ProfilePersonalizer.replaceUserPropsPlaceholder(data, username, email);
        } catch (MissingPlaceholderException e) {
            // The device is attached to the exception so the missing value can be tied back to
            // this device.
            throw new MissingPlaceholderValueException(e.getMessage(), e).setDevice(device);
        }
    }

    /**
     * Reads the "Network user" flag from this user's entry in the stored per-user agent data and
     * parses it with BooleanParser.
     */
    @SuppressWarnings("unchecked")
    protected boolean isNetworkUser(Device device, String userId) {
        Map<String, Map> mdmAgentApnsData = DeviceUtils.loadMacOsMdmAgentApnsData(device);
        Map<String, String> userSpecificMdmAgentData = retrieveUserSpecificMdmAgentData(userId, mdmAgentApnsData);
        return BooleanParser.isValueTrue(MapUtils.getString(userSpecificMdmAgentData, "Network user"));
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }
}
