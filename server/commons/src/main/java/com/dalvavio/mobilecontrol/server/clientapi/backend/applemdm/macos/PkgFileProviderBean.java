package com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.macos;

import com.dalvavio.mobilecontrol.server.clientapi.webinterface.download.DownloadBean;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Serves the .pkg of a macOS install app transition. The checksum in the request must be the one of
 * the app revision's file, so only the download url handed out with the install command works.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class PkgFileProviderBean {

    private static final Logger LOGGER = Logger.getLogger(PkgFileProviderBean.class);

    @PersistenceContext
    private EntityManager em;

    @Inject
    private DownloadBean downloadBean;

    /**
     * @return the file stream, or 404 if the transition has no app file with the given checksum (the
     *         download checks that the transition is an active install app transition of the device)
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Response getPkgFile(Long transitionId, Long deviceId, String checksum) {
        Transition transition = em.find(Transition.class, transitionId);
        AppRevision appRevision = transition == null || transition.getManagedObjectRevision() == null ? null
                : em.find(AppRevision.class, transition.getManagedObjectRevision().getManagedObjectRevisionId());
        List<MdmFile> files = appRevision == null ? null : appRevision.getMdmFiles();
        if (files == null || files.isEmpty() || checksum == null || !checksum.equalsIgnoreCase(files.get(0).getChecksum())) {
            LOGGER.warn("no pkg file with checksum " + checksum + " for transition " + transitionId + " of device " + deviceId);
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        try {
            return downloadBean.downloadTransitionData(transitionId, deviceId);
        } catch (ClientApiOperationException e) {
            LOGGER.warn("could not provide pkg file for transition " + transitionId + ": " + e.getMessage());
            return e.getResponse();
        }
    }
}
