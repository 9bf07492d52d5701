package com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.ProtocolState;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.ManagementPhaseState;
import com.dalvavio.mobilecontrol.server.commons.cache.CacheableAsString;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommand;

import java.util.Map;

/**
 * State object holding information about the oma dm protocol state of a Windows device.
 */
public class WindowsMdmState extends CacheableAsString {
    /**
     * Serial uid.
     */
    private static final long serialVersionUID = 2594064524360836539L;
    /**
     * Starts at 0. Other values are assigned only through setAuthState, so their meaning comes
     * from the callers.
     */
    private int               authState;
    private ProtocolState     protocolState;
    /**
     * Stays null until setMdmState is called. toString then prints "null".
     */
    private ManagementPhaseState mdmState;
    private String            serverAuthType;
    /**
     * This is a Long rather than a long, so null can mean that no revision is active yet.
     */
    private Long              activeManagedObjectRevisionId;
    /**
     * Map holding the command info.
     */
    private Map<String, OmaDmCommand> commandMap;

    /**
     * Constructor initializing default states.
     */
    public WindowsMdmState() {
        // The defaults are auth state 0, STATE_START and MD5 auth. MD5 is the type for which
        // createServerCred substitutes an empty nonce when none is stored. commandMap stays null
        // until it is set.
        this.authState = 0;
        this.protocolState = ProtocolState.STATE_START;
        this.serverAuthType = "syncml:auth-md5";
    }

    /**
     * Returns the auth state.
     *
     * @return the auth state.
     */
    public int getAuthState() {
        return authState;
    }

    /**
     * Sets the auth state.
     *
     * @param authState
     *            the auth state.
     */
    public void setAuthState(final int authState) {
        this.authState = authState;
    }

    /**
     * Returns the state of the processor.
     *
     * @return the state of the processor.
     */
    public ProtocolState getProtocolState() {
        return protocolState;
    }

    /**
     * Sets the state of the processor.
     *
     * @param protocolState the state of the processor.
     */
    public void setProtocolState(final ProtocolState protocolState) {
        this.protocolState = protocolState;
    }

    /**
     * Returns the state of the mdm.
     *
     * @return the state of the mdm.
     */
    public ManagementPhaseState getMdmState() {
        return mdmState;
    }

    /**
     * Sets the state of the mdm.
     *
     * @param mdmState the state of the mdm.
     */
    public void setMdmState(final ManagementPhaseState mdmState) {
        this.mdmState = mdmState;
    }

    /**
     * Returns the server auth type.
     *
     * @return the server auth type.
     */
    public String getServerAuthType() {
        return serverAuthType;
    }

    /**
     * Sets the server auth type.
     *
     * @param serverAuthType the server auth type.
     */
    public void setServerAuthType(final String serverAuthType) {
        this.serverAuthType = serverAuthType;
    }

    /**
     * Returns the command map.
     *
     * @return the command map.
     */
    public Map<String, OmaDmCommand> getCommandMap() {
        // Returns the stored map itself, not a copy, so changes made by the caller show up in this
        // state.
        return commandMap;
    }

    /**
     * Sets the command map.
     *
     * @param commandMap the command map.
     */
    public void setCommandMap(final Map<String, OmaDmCommand> commandMap) {
        // Keeps the given reference as it is. Later changes to the map by the caller are part of
        // this state.
        this.commandMap = commandMap;
    }

    /**
     * Returns the active ManagedObject revision id.
     *
     * @return the active ManagedObject revision id.
     */
    public Long getActiveManagedObjectRevisionId() {
        return activeManagedObjectRevisionId;
    }

    /**
     * Sets the active ManagedObject revision id.
     *
     * @param activeManagedObjectRevisionId the active ManagedObject revision id.
     */
    public void setActiveManagedObjectRevisionId(final Long activeManagedObjectRevisionId) {
        this.activeManagedObjectRevisionId = activeManagedObjectRevisionId;
    }

    @Override
    public String toString() {
        // Only the size of commandMap is printed, never its entries. The part is left out entirely
        // when the map is null.
        return "WindowsMdmState ["
                + "authState=" + authState
                + ", protocolState=" + protocolState
                + ", mdmState=" + mdmState
                + ", serverAuthType=" + serverAuthType
                + ", activeManagedObjectRevisionId=" + activeManagedObjectRevisionId
                + (commandMap != null ? ", commandMap size=" + commandMap.size() : "")
                + "]";
    }
}
