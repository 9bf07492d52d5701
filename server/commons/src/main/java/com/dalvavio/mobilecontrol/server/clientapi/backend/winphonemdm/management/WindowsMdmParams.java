package com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.management;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.ApplicationEnrollmentToken;
import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.IdGenerator;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Item;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Status;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.WindowsConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * What the management phase handler collects from the device's messages and hands to the
 * {@link WindowsMdmCommandBuilder} while one response is built.
 */
@Getter
@Setter
public class WindowsMdmParams {

    private IdGenerator cmdIdGen;

    private ApplicationEnrollmentToken aet;

    private Transition activeTransition;

    private String osVersion;

    private boolean finished;

    private WindowsConfig windowsConfigToApply;

    private WindowsConfig windowsConfigToRemove;

    private ManagedObjectRevision profileRevisionToApply;

    private AssignedObject assignedObjectToUpdate;

    private AssignedObject assignedObjectToDelete;

    /** certificate hash to the device's node (LocURI) holding that certificate */
    private Map<String, String> certificateHashToNode;

    /** SCEP node id to the status the device reported for it */
    private Map<String, String> scepStatusById;

    private Set<String> deviceEASAccounts;

    private Set<String> deviceImapAccounts;

    private Status statusForEasAccounts;

    private Status statusForImapAccounts;

    private Status statusForRestrictions;

    private List<Item> resultItemsForEasAccounts;

    private List<Item> resultItemsForImapAccounts;

    private List<Item> resultItemsForRestrictions;
}
