package com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.macos;

import com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.AbstractAppleMdmBean;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionStateHandler;
import com.dalvavio.mobilecontrol.server.commons.user.BasicUserService;
import com.dalvavio.mobilecontrol.server.commons.user.UserService;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.enterprise.event.Event;
import javax.inject.Inject;

/**
 * Base of the macOS MDM sync handlers: services they share and the transition lookup by command
 * UUID.
 */
public abstract class AbstractMacOsMdmBean extends AbstractAppleMdmBean {

    @Inject
    protected ComplianceCheckerBean complianceCheckerBean;

    @Inject
    protected Event<EventData> eventDataEvents;

    @Inject
    protected TransitionStateHandler transitionStateHandler;

    /** user directory of the central management, for users of customers with "cloud" user management */
    @Inject
    @BasicUserService
    protected UserService userService;

    /**
     * Commands of a transition carry its id in the upper 64 bits of the CommandUUID; commands
     * without a transition carry 0. Returns null if there is no such transition.
     */
    protected Transition loadTransition(UUID commandUuid) {
        long transitionId = commandUuid.getMostSignificantBits();
        if (transitionId <= 0) {
            return null;
        }
        Transition transition = em.find(Transition.class, transitionId);
        if (transition == null) {
            getLogger().warn("could not find transition with id " + transitionId);
        }
        return transition;
    }

    /**
     * The agent data of one user out of the device's "MDM agent user data" (keyed by agent user
     * id); a new map if the user has none yet.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, String> retrieveUserSpecificMdmAgentData(String userId, Map<String, Map> mdmAgentApnsData) {
        Map<String, String> userData = mdmAgentApnsData.get(userId);
        return userData != null ? userData : new HashMap<>();
    }

    /** Takes over the user names an agent request carries (UserShortName, UserLongName). */
    protected void updateMdmAgentUserName(Map<String, String> userSpecificMdmAgentData, NSDictionary dict) {
        NSString shortName = getElementFromNsDict(dict, "UserShortName", NSString.class);
        if (shortName != null) {
            userSpecificMdmAgentData.put("User short name", shortName.getContent());
        }
        NSString longName = getElementFromNsDict(dict, "UserLongName", NSString.class);
        if (longName != null) {
            userSpecificMdmAgentData.put("User long name", longName.getContent());
        }
    }
}
