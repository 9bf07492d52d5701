package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm;

/**
 * General state of the communication with the windows phone client.
 *
 */
public enum ProtocolState
{

    /**
     * Initial state. 
     */
    STATE_START,
    
    /**
     * Initialization done with first message, no auth provided yet.
     */
    STATE_INIT,
    
    /**
     * Device has sent credentials, but they might be wrong. Need to check if authentication succeeds.
     */
    STATE_CREDENTIALS_SENT,
    
    /**
     * We have returned a 407 status code, but the credentials are still not there. Queue operations but don't return an alert.
     */
    STATE_RESENDING_CREDENTIALS,
    
    /**
     * 
     * Authentication succeeded. We exchange locations and management instruction.
     */
    STATE_MANAGEMENT;
    
}
