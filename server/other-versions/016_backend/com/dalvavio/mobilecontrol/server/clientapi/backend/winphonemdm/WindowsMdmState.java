/*
 * Holds the state of one device's OMA-DM session between messages: authentication and protocol
 * progress, the state of the management phase, the server authentication type, the revision of the
 * active managed object, and the map of pending OmaDmCommands. It extends CacheableAsString, which
 * suggests instances are kept in a cache. It is a plain mutable bean with no synchronization. A
 * new instance starts with authState 0, ProtocolState.STATE_START and "syncml:auth-md5", while
 * mdmState, the revision ID and the command map start as null.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.ProtocolState;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.ManagementPhaseState;
import com.dalvavio.mobilecontrol.server.commons.cache.CacheableAsString;
import com.dalvavio.mobilecontrol.server.commons.winphonemdm.OmaDmCommand;

import java.util.Map;

public class WindowsMdmState extends CacheableAsString {
    
    /**
     * Keep this value fixed so that serialized forms stay compatible when fields change.
     */
    private static final long serialVersionUID = 2594064524360836539L;

    /** actual Authentication state */
    private int authState = 0;

    /** actual protocol state */
    private ProtocolState protocolState = ProtocolState.STATE_START;

    /** actual state of MDM-specific parts */
    private ManagementPhaseState mdmState;
    
    /** server Auth type **/
    private String serverAuthType = "syncml:auth-md5";

    /** The revision ID of the currently active ManagedObject. **/
    private Long activeManagedObjectRevisionId;

    /** Is the map with all OmaDmCommands */
    private Map<String, OmaDmCommand> commandMap;

    public int getAuthState() {
        return authState;
    }

    public void setAuthState(int authState) {
        this.authState = authState;
    }

    public ProtocolState getProtocolState() {
        return protocolState;
    }

    public void setProtocolState(ProtocolState protocolState) {
        this.protocolState = protocolState;
    }

    public ManagementPhaseState getMdmState() {
        return mdmState;
    }

    public void setMdmState(ManagementPhaseState mdmState) {
        this.mdmState = mdmState;
    }

    /**
     * createServerCred builds credentials only for "syncml:auth-basic" and "syncml:auth-md5" and
     * returns null for any other type string.
     */
    public String getServerAuthType() {
        return serverAuthType;
    }

    public void setServerAuthType(String serverAuthType) {
        this.serverAuthType = serverAuthType;
    }

    /**
     * Returns the current map with OmaDmCommands.
     * @return the current map with OmaDmCommands.
     */
    public Map<String, OmaDmCommand> getCommandMap() {
        // Returns the stored reference, not a copy, so callers change the state in place. It is
        // null until setCommandMap has been called.
        return commandMap;
    }

    /**
     * Sets the map of currently valid OmaDmCommands.
     * @param commandMap the map to set.
     */
    public void setCommandMap(Map<String, OmaDmCommand> commandMap) {
        // Keeps the caller's map as given, so later changes the caller makes to that map show up
        // here too.
        this.commandMap = commandMap;
    }

    @Override
    public String toString() {
        // Prints only the size of commandMap, never its entries, and leaves the entry out when the
        // map is null. If building the text throws, the catch branch tries again without the
        // revision ID.
        try{
            return "WindowsMdmState [authState=" + authState + ", protocolState=" + protocolState + ", mdmState="
                    + mdmState + ", serverAuthType=" + serverAuthType + ", activeManagedObjectRevisionId="
                    + activeManagedObjectRevisionId
                    + (commandMap != null ? ", commandMap=" + commandMap.size() : "") + "]";
        }
        catch(Exception ex){
            return "WindowsMdmState [authState=" + authState + ", protocolState=" + protocolState + ", mdmState="
                    + mdmState + ", serverAuthType=" + serverAuthType 
                    + (commandMap != null ? ", commandMap=" + commandMap.size() : "") + "]";
        }
    }

    /**
     * @return the activeManagedObjectRevisionId
     */
    public Long getActiveManagedObjectRevisionId() {
        // A boxed Long, so it is null when no managed object revision has been set.
        return activeManagedObjectRevisionId;
    }

    /**
     * @param activeManagedObjectRevisionId
     *            the activeManagedObjectRevisionId to set
     */
    public void setActiveManagedObjectRevisionId(Long activeManagedObjectRevisionId) {
        this.activeManagedObjectRevisionId = activeManagedObjectRevisionId;
    }
}
