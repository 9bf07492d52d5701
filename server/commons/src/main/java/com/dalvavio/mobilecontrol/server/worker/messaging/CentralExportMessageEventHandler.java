/*
 * Application-scoped CDI observer that receives each fired ExportMessage event and passes it on to
 * CentralExportMessageEventService, which builds, encrypts and stores the export.
 */
package com.dalvavio.mobilecontrol.server.worker.messaging;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.messaging.ExportMessage;

import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@ApplicationScoped
@Interceptors({ DebugMethodCallInterceptor.class })
public class CentralExportMessageEventHandler implements Serializable {

    private static final long serialVersionUID = 3792092115313871740L;

    @Inject
    private CentralExportMessageEventService service;
    
    // Exceptions from onMessage are not caught here, so they propagate out of the observer to
    // whoever fired the event.
    public void handleImportMessage(@Observes final ExportMessage exportMessage) throws Exception {
        service.onMessage(exportMessage);
    }
}
