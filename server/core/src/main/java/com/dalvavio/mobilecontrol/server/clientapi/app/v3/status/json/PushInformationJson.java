package com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json;

/**
 * Abstract base class for information about the app push capabilities.
 * 
 */
public abstract class PushInformationJson {

}
