package com.dalvavio.mobilecontrol.server.clientapi.backend.centralexport;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Stand-in for the central backend's import (version 2) of the customers an on-premises server exports: the import is
 * not part of this server, so every call of an authenticated export session is refused (403).
 */
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class CentralExportInterfaceBeanV2 {

    private static final Logger LOGGER = Logger.getLogger(CentralExportInterfaceBeanV2.class);

    public Response migrateBusinessData(CentralExportSession session, byte[] migrationBlob) {
        return refuse(session);
    }

    public Response pollDeviceGroupIds(CentralExportSession session) {
        return refuse(session);
    }

    private Response refuse(CentralExportSession session) {
        LOGGER.info("no central import on this server, refusing the request for customer " + session.getCustomerUuid());
        return Response.status(Response.Status.FORBIDDEN).build();
    }
}
