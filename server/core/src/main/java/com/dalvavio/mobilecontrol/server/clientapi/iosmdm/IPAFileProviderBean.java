/*
 * Serves the two downloads of an iOS install_app transition: a plist manifest whose download URL
 * ends in /ipa-file/ plus the transition id, and the IPA file itself. Both public methods look up
 * the transition through findTransition and then load its app revision. findTransition answers 404
 * unless the transition exists, is in an active state, is of type install_app and targets an iOS
 * device. The manifest uses the customer's server name from configuration. The IPA is streamed
 * from the revision's first stored file, decrypted with a key derived from the customer id.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.filesystem.FileSystemDAO;
import com.dalvavio.mobilecontrol.server.tools.IOSIPATools;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class IPAFileProviderBean implements Serializable {

    private static final long serialVersionUID = -2894377948800823817L;

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    FileSystemDAO fileSystemDAO;

    public IPAFileProviderBean() {
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response getIpaManifest(Long transitionId) throws ClientApiOperationException {

        Transition transition = this.findTransition(transitionId);
        AppRevision appRevsion = this.getAppRevisionFromTransition(transition);

        // we replace the server fqdn with the customer specific one

        try {

            IOSIPATools ipaTools = new IOSIPATools();

            Customer customer = transition.getCustomer();

            String customerFqdn = this.config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));

            // the download url refers to the ipa file of this transition

            String ipaUrl = "https://" + customerFqdn + "/client-api/ios-mdm/ipa-file/" + transition.getTransitionId();

            byte[] manifest = ipaTools.createDownloadPlist(ipaUrl, appRevsion.getIdentifier(), appRevsion.getName(), appRevsion.getVersion());

            return Response.ok(manifest, MediaType.APPLICATION_XML_TYPE).build();
        } catch (Exception e) {
            throw new ClientApiOperationException("could not create ipa manifest for " + transition, e, Response.serverError().build());
        }
    }

    /**
     * Streams the revision's first MdmFile. A revision without files takes the IOException path
     * and becomes a 500. The customer key is zeroed in finally on every path, including errors.
     * The opened stream is handed to the response and not closed here.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response getIpaFile(Long transitionId) throws ClientApiOperationException {

        Transition transition = this.findTransition(transitionId);
        AppRevision appRevsion = this.getAppRevisionFromTransition(transition);

        // we need the decryption key for loading the ipa file data

        byte[] decryptionKey = this.config.generateCustomerSpecificKey(appRevsion.getCustomer().getCustomerId());

        try {

            List<MdmFile> files = appRevsion.getMdmFiles();

            if (files == null || files.isEmpty()) {

                throw new IOException("could not find mdm file for app revison " + appRevsion);
            }

            InputStream in = this.fileSystemDAO.openInputStream(files.get(0), decryptionKey);

            CacheControl cacheControl = CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");

            MultivaluedMap<String, Object> headers = new MultivaluedHashMap();

            headers.add("Pragma", "private");
            headers.add("Expires", "0");
            headers.add("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            headers.add("Content-Disposition", "attachment; filename=\"" + files.get(0).getFileName() + "\";");
            headers.add("Content-Transfer-Encoding", "binary");
            headers.add("Content-Length", files.get(0).getSize());

            // replaceAll drops headers already set on the builder, so the identical Cache-Control
            // entry in the map supersedes the one set by cacheControl(). type() is applied after
            // replaceAll, so the content type survives.
            return Response.ok(in).cacheControl(cacheControl).replaceAll(headers).type(MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
        } catch (IOException e) {

            throw new ClientApiOperationException("clould not read ipa file data from " + transition, e, Response.serverError().build());

        } finally {

            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0);
            }
        }
    }

    /**
     * Persistence errors give a 500. A missing transition, one not in
     * TransitionUtils.ACTIVE_TRANSITION_STATES, one of another type, or one for a non-iOS device
     * each gives a 404, checked in that order.
     */
    private Transition findTransition(Long transitionId) throws ClientApiOperationException {

        logger.debug("findTransition()");

        Transition transition = null;

        try {

            transition = this.em.find(Transition.class, transitionId);

        } catch (PersistenceException e) {

            throw new ClientApiOperationException("could not load transition with id " + transitionId, e, Response.serverError().build());
        }

        if (transition == null) {

            throw new ClientApiOperationException("could not find a transition with id " + transitionId, Response.status(Response.Status.NOT_FOUND).build());

        } else if (!TransitionUtils.ACTIVE_TRANSITION_STATES.contains(transition.getStatus())) {

            throw new ClientApiOperationException(transition + " is not in an active state", Response.status(Response.Status.NOT_FOUND).build());

        } else if (transition.getTransitionType() != TransitionType.install_app) {

            throw new ClientApiOperationException(transition + " is not in an install app transition", Response.status(Response.Status.NOT_FOUND).build());

        } else if (!transition.getDevice().getOs().isIosPlatform()) {

            throw new ClientApiOperationException(transition + " is not for an ios device", Response.status(Response.Status.NOT_FOUND).build());
        }

        return transition;
    }

    /**
     * Loads the revision by the id of the transition's managed object revision; persistence errors
     * become a 500.
     */
    private AppRevision getAppRevisionFromTransition(Transition transition) throws ClientApiOperationException {

        logger.debug("getAppRevisionFromTransition()");

        try {

            return this.em.find(AppRevision.class, transition.getManagedObjectRevision().getManagedObjectRevisionId());

        } catch (PersistenceException e) {

            throw new ClientApiOperationException("could not load app revision from " + transition, e, Response.serverError().build());
        }
    }
}
