/*
 * Serves the WebDAV endpoint's lookups of a device's documents, each gated by the same sequence:
 * load the device, check that its customer still has a valid license, then check the Basic
 * authorization header against a key derived for that customer. Listing and single lookups query
 * managed documents by the device's group, so a device sees only its group's documents.
 * getExtendedDocument builds on getDocument and then opens the document's file with a freshly
 * derived key, returning metadata and stream in a DocumentWrapper. Failures travel as
 * ClientApiOperationException carrying a ready HTTP response (403, 404 or 500) that the caller can
 * return directly.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav;

import com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav.authenticator.BasicAuthenticator;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.filesystem.FileSystemDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Retrieves documents for the interface.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = {DebugMethodCallInterceptor.class})
public class WebDAVBean {

    private static final Logger LOGGER = Logger.getLogger(WebDAVBean.class);

    // This logger is only used to register all requests to getExtendedDocument
    private static final Logger webDAVDocumentsLogger = Logger.getLogger(WebDAVDocumentsLogger.class);

    // Derives the customer-specific key used both for credential checks and for opening the stored
    // file.
    @Inject
    private MdmSystemConfiguration config;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private FileSystemDAO fileSystemDAO;

    // Supplies the central-backend flag passed to the license check.
    @Inject
    private SystemProperties systemProperties;

    /**
     * Find and list all documents which will be visible to the device.
     *
     * @param deviceId
     *            id of the device for which to find documents
     * @param authorization
     * @return list of found documents, never null
     * @throws ClientApiOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<ManagedDocument> listDocuments(final Long deviceId, String authorization) throws ClientApiOperationException {

        // loadDevice either returns a device or throws with a 404 response, so the device is
        // non-null below.
        final Device device = loadDevice(deviceId);

        // The license check runs before authentication, so an unlicensed customer gets 403 with a
        // Basic challenge even when the credentials are right.
        if (!CustomerUtils.isDalvavioContainerAvailable(device.getDeviceGroup().getCustomer(), systemProperties.isCentralBackend())) {
            LOGGER.info("customer has no valid advanced license anymore, denied the access to documents" + device);
            Response response = Response.status(Response.Status.FORBIDDEN).header(HttpHeaders.WWW_AUTHENTICATE, "Basic").build();
            throw new ClientApiOperationException("customer has no advanced license \"" + device + "\"", response);
        }

        // A new key is derived for each call and wiped in the finally block whether
        // checkCredentials passes or throws.
        byte[] decryptionKey = config.generateCustomerSpecificKey(device.getDeviceGroup().getCustomer().getCustomerId());
        try {
            BasicAuthenticator.checkCredentials(device, authorization, decryptionKey);
        } finally {
            CommonUtilities.clearByteArrays(decryptionKey);
        }

        // getResultList yields an empty list rather than null when the group has no documents.
        final TypedQuery<ManagedDocument> tq = em.createNamedQuery("ManagedDocument.select_all_for_group", ManagedDocument.class);
        tq.setParameter("param1", device.getDeviceGroup());
        return tq.getResultList();
    }

    /**
     * Find and return a managed document by name which belongs to the device.
     *
     * @param deviceId
     *            id of the device for which to return the document
     * @param authorization
     * @param documentName
     *            name of the document to return
     * @return found document, or null
     * @throws ClientApiOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public ManagedDocument getDocument(final Long deviceId, String authorization, final String documentName) throws ClientApiOperationException {
        // Stays null when no document matches, which the endpoint turns into 404.
        ManagedDocument result = null;

        final Device device = loadDevice(deviceId);

        if (!CustomerUtils.isDalvavioContainerAvailable(device.getDeviceGroup().getCustomer(), systemProperties.isCentralBackend())) {
            LOGGER.info("customer has no valid advanced license anymore, denied the access to documents, " + device);
            Response response = Response.status(Response.Status.FORBIDDEN).header(HttpHeaders.WWW_AUTHENTICATE, "Basic").build();
            throw new ClientApiOperationException("customer has no advanced license \"" + device + "\"", response);
        }

        byte[] decryptionKey = config.generateCustomerSpecificKey(device.getDeviceGroup().getCustomer().getCustomerId());

        try {
            BasicAuthenticator.checkCredentials(device, authorization, decryptionKey);
        } finally {
            CommonUtilities.clearByteArrays(decryptionKey);
        }

        try {
            // A document is matched by both name and device group, so a name that exists only in
            // another group behaves as not found.
            final TypedQuery<ManagedDocument> tq = em.createNamedQuery("ManagedDocument.get_by_name_and_group", ManagedDocument.class);
            tq.setParameter("param1", documentName);
            tq.setParameter("param2", device.getDeviceGroup());
            result = tq.getSingleResult();
        } catch (NoResultException e) {
            LOGGER.error(String.format("%s: %s", "could not find document \"" + documentName + "\" for device \"" + device + "\"", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
        }

        return result;
    }

    /**
     * Find and return a managed document extended with additional information like size, last-modification and
     * an inputstream to access the document's payload.
     *
     * @param deviceId
     *            id of the device for which to retrieve the document
     * @param authorization
     * @param documentName
     *            full name of the document to return
     * @return managed document including additional information and an input stream to access the document's payload
     * @throws ClientApiOperationException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public DocumentWrapper getExtendedDocument(final Long deviceId, String authorization, final String documentName) throws ClientApiOperationException {
        // getDocument already performs the license and credential checks, so they are not repeated
        // here; null means no such document in the device's group.
        final ManagedDocument document = this.getDocument(deviceId, authorization, documentName);

        if (document == null) {
            return null;
        }


        // The device is loaded again here to name it in the download log and to find its customer
        // for the key.
        final Device device = loadDevice(deviceId);
        webDAVDocumentsLogger.info(document + " is being downloaded by " + device);

        // A new key is needed because getDocument wiped the one it used for authentication.
        byte[] decryptionKey = config.generateCustomerSpecificKey(device.getDeviceGroup().getCustomer().getCustomerId());

        try {
            // The returned stream is handed to the wrapper unclosed; the caller of this method
            // must close it.
            InputStream in = fileSystemDAO.openInputStream(document.getCustomer(), document.getMdmFile(), decryptionKey);

            // Last-modified falls back to the insert date: a file inserted but never updated
            // reports its insert date, while an updated one reports its update date.
            return new DocumentWrapper(document.getName(), document.getCategory(), document.getMdmFile().getSize(),
                    document.getMdmFile().getUpdateDate() != null ? document.getMdmFile().getUpdateDate() : document.getMdmFile().getInsertDate(), in);
        } catch (IOException e) {
            // Open failures become an exception carrying a 500 response, so the endpoint returns a
            // server error.
            ExceptionConstants.handleKnownException(LOGGER, e, "could not get file input stream from managed object \"" + document + "\"");
            throw new ClientApiOperationException("could not get file input stream from managed object \"" + document + "\"", e,
                    Response.serverError().build());
        } finally {
            // clear decryption key
            CommonUtilities.clearByteArrays(decryptionKey);
        }
    }

    // Returns a non-null device or throws with a bare 404 response. Both a null result from
    // em.find and an EntityNotFoundException map to the same not-found outcome, so callers need no
    // null check.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    protected Device loadDevice(final Long deviceId) throws ClientApiOperationException {
        Device device = null;

        try {
            device = em.find(Device.class, deviceId);

            if (device == null) {
                LOGGER.debug("could not find device with id " + deviceId);

                Response response = Response.status(Response.Status.NOT_FOUND).build();
                throw new ClientApiOperationException("could not find device with id " + deviceId, response);
            }
        } catch (EntityNotFoundException e) {
            ExceptionConstants.handleKnownException(LOGGER, e, "could not find device with id " + deviceId);

            Response response = Response.status(Response.Status.NOT_FOUND).build();
            throw new ClientApiOperationException("could not find device with id " + deviceId, response);
        }

        return device;
    }
}
