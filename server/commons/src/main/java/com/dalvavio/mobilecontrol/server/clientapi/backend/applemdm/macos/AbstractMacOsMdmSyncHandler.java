/*
 * Shared helpers for macOS MDM sync handlers that turn device replies (profile lists, command
 * statuses, error chains as plist dictionaries) into updates on the device's assigned macOS
 * policies, and that build install and remove commands. Each assigned object keeps a map of active
 * entries keyed by component name. An install in flight is expected under the key componentName +
 * " - currently applying" until handleInstallAssignedObjectResult promotes or drops it. Command
 * history for a transition is kept as a JSON list in the transition property
 * "iosMDMCommandResults", which addCommandResult reads and rewrites.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.macos;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dalvavio.mobilecontrol.server.clientapi.backend.ProfileTools;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.ActiveAssignedObject;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.ActiveAssignedObjectError;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.MissingPlaceholderValueException;
import com.dalvavio.mobilecontrol.server.commons.exception.PlaceholderFormatException;
import com.dalvavio.mobilecontrol.server.commons.iosmdm.IOSMDMCommandResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevisionService;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.inject.Inject;
import javax.persistence.TypedQuery;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base class for macOS MDM sync handlers; it uses the entity manager and logger from
 * AbstractMacOsMdmBean and the injected services below.
 */
public abstract class AbstractMacOsMdmSyncHandler extends AbstractMacOsMdmBean {
	
	public static final int APNS_TRIGGER_DELAY = 10;

	@Inject
	protected ManagedObjectRevisionService managedObjectRevisionService;
	
	@Inject
	protected ProfileTools profileTools;
	
	@Inject
	protected MdmSystemConfiguration mdmSystemConfig;

	@Inject
	protected Messaging messagingService;

	/**
	 * Runs the named query with the device id, the wanted transition types and the active states,
	 * and returns a transition only when exactly one matches. Zero matches and two or more matches
	 * both yield null, so duplicate active transitions are treated like none.
	 */
	protected Transition findActiveTransition(Device device, Collection<TransitionType> transitionTypes) {
		getLogger().trace("findActiveTransition()");

		TypedQuery<Transition> tq = em.createNamedQuery("Transition.find_all_for_device_with_status_and_types", Transition.class);
		tq.setParameter("param1", device.getDeviceId());
		tq.setParameter("param2", transitionTypes);
		tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);

		// we only expect one active transition, null means no transition
		List<Transition> result = tq.getResultList();
		if (CollectionUtils.size(result) == 1) {
			return result.get(0);
		}

		return null;
	}

	/**
	 * Collects the PayloadIdentifier of every entry in ProfileList, but only for the status
	 * "Acknowledged". Any other status returns an empty list, and an entry without an identifier
	 * adds "" to the list.
	 */
	protected List<String> parseProfileListCommandResult(final NSDictionary dict, final String status) {
		getLogger().trace("parseProfileListCommandResult()");

		List<String> installedProfileIds = new ArrayList<>();

		if ("Acknowledged".equals(status)) {
			NSArray profileList = getElementFromNsDict(dict, "ProfileList", NSArray.class);

			for ( NSObject obj: getNullSafeNsObjectArray(profileList)) {
				NSDictionary profile = safeNsObjectCast(obj, NSDictionary.class);
				installedProfileIds.add( getStringValueFromNsString(
					getElementFromNsDict( profile, "PayloadIdentifier", NSString.class ), "" )
				);
			}
		}
		return installedProfileIds;
	}

	/**
	 * For every assignment that still points to a macOS policy whose identifier is not in
	 * installedProfileIds, it removes that component's active entry.
	 * checkAssignedMacOsPolicyToInstall then sees no active entry and offers the policy again.
	 * Assignments whose assigned object is null are skipped here and left to
	 * checkAssignedMacOsPolicyToRemove.
	 */
	protected void updateAssignedPolicyStatus(final Device device, final List<String> installedProfileIds, final String componentName) {
		getLogger().trace("updateAssignedPolicyStatus()");

		for (AssignedObject ao : device.getAssignedObjects()) {
			if (ao.getAssigned() == null || !ManagedObjectType.macosPolicy.equals(ao.getManagedObjectType()) || !MacOsPolicy.class.isInstance(ao.getAssigned())) {
				continue;
			}
			MacOsPolicy policy = MacOsPolicy.class.cast(ao.getAssigned());
			if (installedProfileIds.contains(policy.getMacOsPolicyIdentifier())) {
				continue;
			}
			// profile is no longer installed on the device
			ao.getActiveAssignedObjects().remove(componentName);
		}
	}

	/**
	 * Finds an assignment whose policy is gone (assigned is null) but which still has an active
	 * revision for this component, meaning the profile is still on the device. The predicates are
	 * chained with and(), which short-circuits. The get(componentName) in activeRevisionIsNotNull
	 * therefore only runs after containsKey has passed, and reordering them could dereference a
	 * missing entry. Only one candidate is returned per call.
	 */
	protected java.util.Optional<AssignedObject> checkAssignedMacOsPolicyToRemove(final Device device, final String componentName) {
		getLogger().trace("checkAssignedMacOsPolicyToRemove()");

		Set<AssignedObject> assignedObjects = device.getAssignedObjects();

		Predicate<AssignedObject> assignedIsNull = (assignedObject) -> assignedObject.getAssigned() == null;
		Predicate<AssignedObject> assignedTypeIsMacOsPolicy = (assignedObject) -> ManagedObjectType.macosPolicy.equals(assignedObject.getManagedObjectType());
		Predicate<AssignedObject> activeContainsMdmComponent = (assignedObject) -> (assignedObject.getActiveAssignedObjects().containsKey(componentName));
		Predicate<AssignedObject> activeRevisionIsNotNull = (assignedObject) -> (assignedObject.getActiveAssignedObjects().get(componentName).getActive() != null);

		return assignedObjects.stream().filter(assignedIsNull.and(assignedTypeIsMacOsPolicy).and(activeContainsMdmComponent).and(activeRevisionIsNotNull)).findFirst();
	}

	/**
	 * The profile identifier comes from the active revision, because the assigned policy of such
	 * an assignment is null. The entry for componentName must exist and hold a
	 * MacOsPolicyRevision, as checkAssignedMacOsPolicyToRemove ensures.
	 */
	protected MacOsMdmResponse createRemoveAssignedObjectCommand(final Device device, final AssignedObject toRemove, final String componentName) {
		getLogger().debug("create remove profile command for " + device + " and " + toRemove);

		ActiveAssignedObject activeObject = toRemove.getActiveAssignedObjects().get(componentName);
		MacOsPolicyRevision revision = (MacOsPolicyRevision) activeObject.getActive();

		String policyId = revision.getMacOsPolicyIdentifier();
		String cmdPlist = MacOsMdmCommandBuilder.createRemoveAssignedProfileCommand( toRemove.getAssignedObjectId(), policyId );

		return new MacOsMdmResponse(buildResponseOkMediaTypeApplicationXml(cmdPlist));
	}

	/**
	 * Takes the first assignment of a macOS policy of the requested type. It returns that
	 * assignment only if it has no active entry for the component, no active revision, or a
	 * checksum that differs from the assigned policy. For example, assigned "b" against active "a"
	 * is returned, while "a" against "a" gives empty. StringUtils.equals treats two null checksums
	 * as equal. Only the first match is examined.
	 */
	protected java.util.Optional<AssignedObject> checkAssignedMacOsPolicyToInstall(final Device device, MacOsPolicyType type, final String componentName) {
		getLogger().trace("checkAssignedMacOsPolicyToInstall()");

		Predicate<AssignedObject> assignedTypeIsMacOsPolicy = (assignedObject) -> ManagedObjectType.macosPolicy.equals(assignedObject.getManagedObjectType());
		Predicate<AssignedObject> assignedIsNotNull = (assignedObject) -> assignedObject.getAssigned() != null;
		Predicate<AssignedObject> assignedIsInstanceOfMacOsPolicy = (assignedObject) -> MacOsPolicy.class.isInstance(assignedObject.getAssigned());
		// This cast runs only after the isInstance predicate earlier in the and() chain has
		// passed, so it never throws.
		Predicate<AssignedObject> assigendPolicyIsWantedType = (assignedObject) -> type.equals(MacOsPolicy.class.cast(assignedObject.getAssigned()).getMacOsPolicyType());

		java.util.Optional<AssignedObject> matchingAssigendObject = device.getAssignedObjects().stream().filter(assignedIsNotNull.and(assignedTypeIsMacOsPolicy.and(assignedIsInstanceOfMacOsPolicy.and(assigendPolicyIsWantedType)))).findFirst();
		if (matchingAssigendObject.isPresent()) {
			AssignedObject assignedMacOsPolicy = matchingAssigendObject.get();
			ActiveAssignedObject activeMacOsPolicy = assignedMacOsPolicy.getActiveAssignedObjects().get(componentName);
			if (activeMacOsPolicy == null || activeMacOsPolicy.getActive() == null || !StringUtils.equals(assignedMacOsPolicy.getAssigned().getChecksum(), activeMacOsPolicy.getActive().getChecksum())) {
				return matchingAssigendObject;
			}
		}
		return java.util.Optional.empty();
	}


	/**
	 * Derives a customer-specific key from the customer id of the device's group and signs the
	 * profile bytes with that customer's CA. The finally block zeroes the key array whether
	 * signing succeeds or throws.
	 */
	protected byte[] signPolicyData(final Device device, final byte[] profileData) throws SignatureException {

		Customer customer = device.getDeviceGroup().getCustomer();

		byte[] customerKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());

		try {
			return SignatureTools.signDataWithCustomerCa(profileData, customer, customerKey);
		} finally {
			Arrays.fill(customerKey, (byte) 0);
		}

	}
	
	/**
	 * Returns the ErrorCode of the first dictionary in ErrorChain, ignoring any non-dictionary
	 * entries before it. It returns -1 when the chain is missing or contains no dictionary.
	 */
	protected int extractErrorCodeFromResult(NSDictionary dict) {
		NSArray nsErrorChain = getElementFromNsDict(dict, "ErrorChain", NSArray.class );
		if(nsErrorChain == null) {
			getLogger().warn("could not extract error code from Apple MDM command result, could not find error chain element");	
			return -1;
		}
		
		for(NSObject nsObject : getNullSafeNsObjectArray(nsErrorChain)) {
			if(nsObject instanceof NSDictionary) {
				NSDictionary nsError = safeNsObjectCast(nsObject, NSDictionary.class);
				NSNumber nsErrorCode = getElementFromNsDict( nsError, "ErrorCode", NSNumber.class );
				return nsErrorCode.intValue();
			}
		}
		
		getLogger().warn("could not extract error code from Apple MDM command result, could not find error chain element");
		return -1;
	}
	
	/**
	 * Formats every dictionary in ErrorChain as "[code][domain]description " with a trailing
	 * space, e.g. "[12][D]text ". A missing key prints "null" through String.valueOf, and a
	 * missing chain gives "".
	 */
	public String readErrorChain(NSDictionary dict) {
		StringBuilder sb = new StringBuilder();
		
		NSArray nsErrorChain = getElementFromNsDict(dict, "ErrorChain", NSArray.class );
		if(nsErrorChain == null) {
			getLogger().warn("could not extract error chain from Apple MDM command result, could not find error chain element");
			return sb.toString();

		}
		
		for( NSObject obj: getNullSafeNsObjectArray( nsErrorChain ) ) {
			if(obj instanceof NSDictionary) {
				NSDictionary nsError = safeNsObjectCast(obj, NSDictionary.class);
				sb.append("[");
				sb.append(String.valueOf(nsError.get("ErrorCode")));
				sb.append("]");
				sb.append("[");
				sb.append(String.valueOf(nsError.get("ErrorDomain")));
				sb.append("]");
				sb.append(String.valueOf(nsError.get("USEnglishDescription")));
				sb.append(" ");
			}
		}

		return sb.toString();
	}

	/**
	 * Parses the JSON list stored under "iosMDMCommandResults" on the transition.
	 */
	protected List<IOSMDMCommandResult> readCommandResultsFromTranstion(Transition transition) {
		return JSONTools.listFromJson(transition.getPropertyValue("iosMDMCommandResults"), IOSMDMCommandResult.class);
	}

	/**
	 * Does a read-modify-write on the transition's JSON command history: it parses the list,
	 * appends one result stamped with the current time, and stores the list again. An error chain
	 * is recorded only for status "Error"; for other statuses it is null.
	 */
	protected void addCommandResult(final Transition transition, final String commandName, final String status, final NSDictionary dict) {

		List<IOSMDMCommandResult> commandResults = readCommandResultsFromTranstion(transition);

		String errorChain = null;
		if ("Error".equals(status)) {
			errorChain = readErrorChain(dict);
		}
	
		IOSMDMCommandResult commandResult = new IOSMDMCommandResult(commandName, status, errorChain, new Date());
		commandResults.add(commandResult);
		String json = JSONTools.toJsonString(commandResults);
		transition.setProperty("iosMDMCommandResults", json);
	}

	/**
	 * Create a specific failure code depending on the exception.
	 */
	protected ActiveAssignedObjectError determineActiveAssignedObjectErrorCode(Exception e) {
		// The instanceof checks also match subclasses. Any other exception, including null, keeps
		// UNKNOWN; for example, an LdapLookupException maps to LDAP_LOOKUP.
		ActiveAssignedObjectError errorToSet = ActiveAssignedObjectError.UNKNOWN;

		if (e instanceof PlaceholderFormatException) {
			errorToSet = ActiveAssignedObjectError.FILL_PLACEHOLDERS;
		} else if (e instanceof MissingPlaceholderValueException) {
			errorToSet = ActiveAssignedObjectError.MISSING_PLACEHOLDER;
		} else if (e instanceof LdapLookupException) {
			errorToSet = ActiveAssignedObjectError.LDAP_LOOKUP;
		}

		return errorToSet;
	}
	
	/**
	 * If the component already has an entry, only its error is set and its active revision is
	 * kept. Otherwise a new entry with a null revision is created, so
	 * checkAssignedMacOsPolicyToInstall still treats the policy as not installed.
	 */
	protected void setErrorCodeForAssignedObject(AssignedObject toInstall, String componentName, Exception e) {
		ActiveAssignedObjectError errorToSet = determineActiveAssignedObjectErrorCode(e);

		if (toInstall.getActiveAssignedObjects().containsKey(componentName)) {
			toInstall.getActiveAssignedObjects().get(componentName).setError(errorToSet);
		} else {
			toInstall.setActiveRevision(componentName, null, errorToSet);
		}
	}
	

	protected void handleInstallAssignedObjectResult(Device device, String status, UUID commandUUID, String componentName) {

		// The assignment id is taken from the high 64 bits of the command UUID and boxed to Long
		// so it can be compared with equals.
		Long assignedObjectId = commandUUID.getMostSignificantBits();

		Optional<AssignedObject> assigendObjectOptional = device.getAssignedObjects().stream().filter( ao -> ao.getAssignedObjectId().equals(assignedObjectId)).findFirst();
		if(!assigendObjectOptional.isPresent()) {
			// The result cannot be matched once the assignment has been deleted, so this fails
			// instead of updating nothing.
			throw new IllegalArgumentException("the assigned object wich is now installed on the device, was removed from the database");
		}

		AssignedObject assignedObject = assigendObjectOptional.get();

		// On success, the revision from the "currently applying" entry becomes the component's
		// active revision and the error is reset to NO_ERROR. The applying entry must exist here,
		// or getActive() is called on null.
		if ("Acknowledged".equals(status)) {
			getLogger().debug("install profile command successful for " + device);

			ActiveAssignedObject activeApplying = assignedObject.getActiveAssignedObjects().get(componentName + " - currently applying");
			if (assignedObject.getActiveAssignedObjects().containsKey(componentName)) {
				ActiveAssignedObject existingActive = assignedObject.getActiveAssignedObjects().get(componentName);
				existingActive.setActive(activeApplying.getActive());
				existingActive.setError(ActiveAssignedObjectError.NO_ERROR);
			} else {
				assignedObject.setActiveRevision(componentName, activeApplying.getActive());
			}

			assignedObject.getActiveAssignedObjects().remove(componentName + " - currently applying");

		} else if ("NotNow".equals(status)) {
			getLogger().debug("install profile command was not successful for " + device + ", becuse of " + "NotNow");

			assignedObject.getActiveAssignedObjects().remove(componentName + " - currently applying");

		} else {
			getLogger().debug("install profile command was not successful for " + device + ", becuse of error status " + status );

			if (assignedObject.getActiveAssignedObjects().containsKey(componentName)) {
				ActiveAssignedObject existingActive = assignedObject.getActiveAssignedObjects().get(componentName);
				existingActive.setError(ActiveAssignedObjectError.CLIENT_COULD_NOT_APPLY);
			} else {
				assignedObject.setActiveRevision(componentName, null, ActiveAssignedObjectError.CLIENT_COULD_NOT_APPLY);
			}

			assignedObject.getActiveAssignedObjects().remove(componentName + " - currently applying");

		}

	}

}
