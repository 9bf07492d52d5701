package com.dalvavio.mobilecontrol.server.commons.centralexport.devicemapping;

/**
 * Where a device exported to the central backend stands: still to be synchronized by central, or
 * taken over by central (the local server then answers its client with "device migrated").
 */
public enum CentralExportDeviceState {
    WAITING_FOR_CENTRAL_SYNC,
    MIGRATED
}
