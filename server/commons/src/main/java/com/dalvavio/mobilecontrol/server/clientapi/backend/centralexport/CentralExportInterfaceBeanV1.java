/*
 * Answers each of the nine import calls of version 1 with an empty 403 and logs the session's
 * customer. No argument besides the session is read, so blobs, UUIDs and flags have no effect on
 * the answer.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.centralexport;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Stand-in for the central backend's import (version 1) of the customers an on-premises server exports: the import is
 * not part of this server, so every call of an authenticated export session is refused (403).
 */
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class CentralExportInterfaceBeanV1 {

    private static final Logger LOGGER = Logger.getLogger(CentralExportInterfaceBeanV1.class);

    public Response getImportPreview(CentralExportSession session, byte[] migrationBlob) {
        return refuse(session);
    }

    public Response migrateBusinessData(CentralExportSession session, byte[] migrationBlob) {
        return refuse(session);
    }

    /**
     * index, last and binaryData are ignored too, so no segment is stored and a retry of the same
     * segment gets the same 403.
     */
    public Response migrateBinary(CentralExportSession session, String managedObjectUUID, int index, boolean last, byte[] binaryData) {
        return refuse(session);
    }

    /**
     * Returns no segment index; the caller gets a 403 instead of a number.
     */
    public Response getNextSegmentIndex(CentralExportSession session, String managedObjectUUID) {
        return refuse(session);
    }

    public Response migrateDevice(CentralExportSession session, byte[] devicePayloadData) {
        return refuse(session);
    }

    public Response unlockCustomer(CentralExportSession session, byte[] migrationBlob) {
        return refuse(session);
    }

    public Response pollDepSynchState(CentralExportSession session) {
        return refuse(session);
    }

    public Response confirmFailedBinaries(CentralExportSession session, byte[] failedBinariesBlob) {
        return refuse(session);
    }

    public Response migrateThirdPartyToken(CentralExportSession session, byte[] migrationBlob) {
        return refuse(session);
    }

    /**
     * Needs a non-null session, because getCustomerUuid is called for the log line before the
     * response is built; a null session throws NullPointerException instead of returning 403.
     */
    private Response refuse(CentralExportSession session) {
        LOGGER.info("no central import on this server, refusing the request for customer " + session.getCustomerUuid());
        return Response.status(Response.Status.FORBIDDEN).build();
    }
}
