package com.dalvavio.mobilecontrol.server.clientapi.webinterface.download;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevisionService;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.filesystem.FileSystemDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.commons.tools.IOSIPATools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Download service bean.
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class DownloadBean
{
    /**
     * The logger.
     */
    private static final Logger LOGGER = Logger.getLogger(DownloadBean.class);
    /**
     * Response string for managed installs.
     */
    public static final String RESP_MANAGED_INSTALL_QUEUED = "Installation has been queued.";
    public static final String RESP_MANAGED_INSTALL_FAILED = "Installation has failed.";
    public static final String RESP_MANAGED_INSTALL_ALREADY_QUEUED = "Installation is already queued.";
    /**
     * The file system DAO.
     */
    @Inject
    FileSystemDAO fileSystemDAO;
    /**
     * The entity manager to directly query the database.
     */
    @PersistenceContext
    EntityManager em;
    /**
     * The revision service for app revisions.
     */
    @Inject
    ManagedObjectRevisionService revisionService;
    /**
     * Configuration for the MDM system.
     */
    @Inject
    MdmSystemConfiguration config;

    /**
     * Read and decrypt transition data.<br>
     *
     * The transition has to be an active install app transition belonging to the given device.
     *
     * @param transitionId Id of the transition.
     * @param deviceId     Id of the device.
     * @return A response with the transition data stream or an error.
     * @throws ClientApiOperationException Raised if something went wrong.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response downloadTransitionData(final Long transitionId, final Long deviceId)
        throws ClientApiOperationException
    {
        LOGGER.debug("downloadTransitionData()");
        Transition transition = null;
        try
        {
            transition = em.find(Transition.class, transitionId);
        }
        catch (javax.persistence.EntityNotFoundException e)
        {
            throw new ClientApiOperationException(
                "could not find transition with id " + transitionId,
                Response.status(javax.ws.rs.core.Response.Status.NOT_FOUND).build());
        }

        if (transition == null)
        {
            throw new ClientApiOperationException("could not find transition with id " + transitionId,
                Response.status(javax.ws.rs.core.Response.Status.NOT_FOUND).build());
        }
        if (!TransitionUtils.ACTIVE_TRANSITION_STATES.contains(transition.getStatus()))
        {
            throw new ClientApiOperationException(transition + " is not active",
                Response.status(javax.ws.rs.core.Response.Status.NOT_FOUND).build());
        }
        if (!TransitionType.install_app.equals(transition.getTransitionType()))
        {
            throw new ClientApiOperationException(transition + " is not an install app transition",
                Response.status(javax.ws.rs.core.Response.Status.NOT_FOUND).build());
        }
        if (!transition.getDevice().getDeviceId().equals(deviceId))
        {
            throw new ClientApiOperationException(transition + " does not belong to device with id " + deviceId,
                Response.status(javax.ws.rs.core.Response.Status.NOT_FOUND).build());
        }
        // load app revision
        AppRevision appRevision = null;
        try
        {
            appRevision = em.find(AppRevision.class, transition.getManagedObjectRevision().getManagedObjectRevisionId());
        }
        catch (javax.persistence.EntityNotFoundException e)
        {
            throw new ClientApiOperationException(
                "could not find app revision object for " + transition,
                Response.serverError().build());
        }

        if (appRevision == null)
        {
            throw new ClientApiOperationException("could not find app revision object for " + transition,
                Response.serverError().build());
        }
        // load decryption key for customer
        byte[] decryptionKey = config.generateCustomerSpecificKey(appRevision.getCustomer().getCustomerId());
        try
        {
            final List<MdmFile> files = appRevision.getMdmFiles();
            if (CollectionUtils.isEmpty(files))
            {
                throw new IOException("could not find mdm file for " + appRevision);
            }
            // create data stream
            final InputStream in = this.fileSystemDAO.openInputStream(appRevision.getCustomer(),
                files.get(0), decryptionKey);
            // modify response with additional information and attach stream as file
            CacheControl cacheControl = CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");
            MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
            headers.add("Pragma", "private");
            headers.add("Expires", "0");
            headers.add("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            headers.add("Content-Disposition", "attachment; filename=\"" + files.get(0).getFileName() + "\";");
            headers.add("Content-Transfer-Encoding", "binary");
            headers.add("Content-Length", files.get(0).getSize());
            return Response.ok(in)
                .cacheControl(cacheControl)
                .replaceAll(headers)
                .type(MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
        }
        catch (IOException e)
        {
            throw new ClientApiOperationException(
                "could not handle download transition data request for " + transition, e,
                Response.serverError().build());
        }
        finally
        {
            // clear key
            CommonUtilities.clearByteArrays(decryptionKey);
        }
    }

    /**
     * Send an app in binary format to a mobile device.
     *
     * @param appId    Identifies the app to be downloaded.
     * @param deviceId Identifies the device to which the app has to be send.
     * @param token    A token used for security checks for the given device id.
     * @return The app binary data assigned to the given app id.
     * @throws ClientApiOperationException Raised if the app can not be loaded.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response downloadApp(final Long appId, final Long deviceId, final String token)
        throws ClientApiOperationException
    {
        LOGGER.debug("downloadApp()");
        this.validateInput(appId, deviceId, token);
        // load device
        Device device = this.loadDevice(deviceId, token);
        // search app
        App app = this.loadApp(appId);
        // check if app is assigned to the customer of the device
        if (app.getAssignedCustomers().stream()
            .noneMatch(c -> c.getCustomerId().equals(device.getCustomer().getCustomerId())))
        {
            throw new ClientApiOperationException("could not find app with id " + appId + " for device " +
                device, Response.status(Response.Status.NOT_FOUND).build());
        }
        // load decryption key for customer
        byte[] decryptionKey = config.generateCustomerSpecificKey(app.getCustomer().getCustomerId());
        try
        {
            final Set<MdmFile> files = app.getMdmFiles();
            if (CollectionUtils.isEmpty(files))
            {
                throw new IOException("could not find mdm file for " + app);
            }
            MdmFile mdmFile = null;
            for (MdmFile tmpMdmFile : files)
            {
                // the last iterated item is used
                mdmFile = tmpMdmFile;
            }
            // create data stream
            final InputStream in = this.fileSystemDAO.openInputStream(app.getCustomer(),
                mdmFile, decryptionKey);
            // modify response with additional information and attach stream as file
            CacheControl cacheControl = CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");
            MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
            headers.add("Pragma", "private");
            headers.add("Expires", "0");
            headers.add("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            headers.add("Content-Disposition", "attachment; filename=\"" + mdmFile.getFileName() + "\";");
            headers.add("Content-Transfer-Encoding", "binary");
            headers.add("Content-Length", mdmFile.getSize());
            return Response.ok(in)
                .cacheControl(cacheControl)
                .replaceAll(headers)
                .type(MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
        }
        catch (IOException e)
        {
            throw new ClientApiOperationException("clould not read data from " + app, e,
                Response.serverError().build());
        }
        finally
        {
            // clear key
            CommonUtilities.clearByteArrays(decryptionKey);
        }
    }

    /**
     * Sends an app specific plist manifest file in binary format to a mobile device. The transmission of a plist
     * is needed for iPhone specific installation of iOS *.ipa files with remote sources.
     *
     * @param appId    Identifies the app for which the manifest has to be created.
     * @param deviceId Identifies the device which is addressed to download the app.
     * @param token    A token used for security checks for the given device id.
     * @return A manifest for the app assigned to the given app id or null.
     * @throws ClientApiOperationException Raised if the manifest can not be created.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response downloadManifest(final Long appId, final Long deviceId, final String token)
        throws ClientApiOperationException
    {
        LOGGER.debug("downloadManifest()");
        this.validateInput(appId, deviceId, token);
        // load device
        Device device = this.loadDevice(deviceId, token);
        // search app
        App app = this.loadApp(appId);
        // check if app is assigned to the customer of the device
        if (app.getAssignedCustomers().stream()
            .noneMatch(c -> c.getCustomerId().equals(device.getCustomer().getCustomerId())))
        {
            throw new ClientApiOperationException("could not find app with id " + appId + " for device " +
                device, Response.status(Response.Status.NOT_FOUND).build());
        }
        // create manifest if app is an IOS ipa file
        if (AppType.iosFile.equals(app.getAppType()))
        {

            try
            {
                final IOSIPATools ipaTools = new IOSIPATools();
                Customer customer = device.getDeviceGroup().getCustomer();
                String customerFqdn = config.getCustomerizedServerUrl(
                    customer.getPropertyValue("core.ServerFqdn"));
                String ipaUrl = "https://" + customerFqdn
                    + "/client-api/download/app/" + app.getManagedObjectId()
                    + "?deviceId=" + deviceId + "&deviceToken=" + token;
                final byte[] manifest = ipaTools.createDownloadPlist(ipaUrl, app.getIdentifier(),
                    app.getName(), app.getVersion());
                CacheControl cacheControl = CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");
                MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
                headers.add("Pragma", "private");
                headers.add("Expires", "0");
                headers.add("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
                headers.add("Content-Disposition", "attachment; filename=\"" + app.getManagedObjectId() + ".plist\";");
                headers.add("Content-Transfer-Encoding", "binary");
                headers.add("Content-Length", manifest.length);
                return Response.ok(manifest)
                    .cacheControl(cacheControl)
                    .replaceAll(headers)
                    .type(MediaType.TEXT_XML_TYPE).build();
            }
            catch (Exception e)
            {
                throw new ClientApiOperationException("could not create ipa manifest for "
                    + app, e, Response.serverError().build());
            }
        }
        else
        {
            // no manifest for other app types
            return null;
        }
    }

    /**
     * Queues an install app transition for the last revision of an app on the given device, unless an
     * installation of it is already queued, and returns an OK status.
     *
     * @param appId    The managed object id of the app.
     * @param deviceId The id of the received device.
     * @param token    The security token to check the authentication.
     * @return An OK response.
     * @throws ClientApiOperationException If some errors occur.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response downloadManagedApp(final Long appId, final Long deviceId, final String token)
        throws ClientApiOperationException
    {
        LOGGER.debug("downloadManagedApp()");
        this.validateInput(appId, deviceId, token);
        // load device
        Device device = this.loadDevice(deviceId, token);
        // get the last revision of the app
        ManagedObjectRevision appRevision = revisionService.getLastRevision(appId);
        if(appRevision == null)
        {
            throw new ClientApiOperationException("could not find an app revision for app with id " +
                appId, Response.status(Response.Status.NOT_FOUND).build());
        }
        // search app
        App app = this.loadApp(appRevision.getManagedObjectId());
        // check if app is assigned to the customer of the device
        if (app.getAssignedCustomers().stream()
            .noneMatch(c -> c.getCustomerId().equals(device.getCustomer().getCustomerId())))
        {
            throw new ClientApiOperationException("could not find app with id " + appId + " for device " +
                device, Response.status(Response.Status.NOT_FOUND).build());
        }

        // get all already queued install transitions for this device
        TypedQuery<Transition> tq = em.createNamedQuery(
            "Transition.selectByDeviceAndTypeAndStatus", Transition.class);
        tq.setParameter("param1", deviceId);
        tq.setParameter("param2", TransitionType.install_app);
        tq.setParameter("param3", TransitionUtils.ACTIVE_TRANSITION_STATES);
        final List<Transition> result = tq.getResultList();
        // don't queue a new installation if an identical is already queued
        for (Transition activeTransition : result)
        {
            if (isAppInstallationAlreadyQueued(activeTransition, appRevision))
            {
                return Response.ok(RESP_MANAGED_INSTALL_ALREADY_QUEUED).build();
            }
        }
        Transition transition = TransitionUtils.createInstallAppTransition(device, appRevision, false, new Date(),
            "system", TransitionCreator.client);
        transition.updateTransitionState(TransitionState.STATE_NEW, 0, "system");

        em.persist(transition);

        return Response.ok(RESP_MANAGED_INSTALL_QUEUED).build();
    }

    protected boolean isAppInstallationAlreadyQueued(final Transition activeTransition,
        final ManagedObjectRevision appManagedObjectRevision)
    {
        return activeTransition.getManagedObjectRevision() != null
            && activeTransition.getManagedObjectRevision().getManagedObjectId() != null
            && activeTransition.getManagedObjectRevision().getManagedObjectId().equals(
            appManagedObjectRevision.getManagedObjectId());
    }

    /**
     * Validate the input parameters.
     *
     * @param appId    Identifies the app to be downloaded.
     * @param deviceId Identifies the device to which the app has to be send.
     * @param token    A token used for security checks for the given device id.
     * @throws ClientApiOperationException Raised if an parameter does not match the requirements.
     */
    protected void validateInput(final Long appId, final Long deviceId, final String token)
        throws ClientApiOperationException
    {
        LOGGER.debug("validateInput()");
        if (appId == null)
        {
            throw new ClientApiOperationException("could not handle download request, app id is missing",
                Response.status(Response.Status.BAD_REQUEST).build());
        }
        if (deviceId == null)
        {
            throw new ClientApiOperationException("could not handle download request, device id is missing",
                Response.status(Response.Status.BAD_REQUEST).build());
        }
        if (StringUtils.isEmpty(token))
        {
            throw new ClientApiOperationException("could not handle download request, token is missing",
                Response.status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * Loads a device and check it's security token.
     *
     * @param deviceId The id of the device to be loaded.
     * @param token    The security token to be checked.
     * @return The reference to the existing device object.
     * @throws ClientApiOperationException Raised if a device can not be found or the security token does not match.
     */
    protected Device loadDevice(final Long deviceId, final String token) throws ClientApiOperationException
    {
        LOGGER.debug("loadDevice()");
        // search device
        Device device = null;
        try
        {
            device = em.find(Device.class, deviceId);
        }
        catch (PersistenceException e)
        {
            throw new ClientApiOperationException("could not load device with id " + deviceId,
                Response.serverError().build());
        }
        if (device == null)
        {
            throw new ClientApiOperationException("could not find device with id " + deviceId,
                Response.status(Response.Status.UNAUTHORIZED).build());
        }
        // check security token
        if (!token.equals(device.getPropertyValue("appDownloadSecurtiyToken")))
        {
            throw new ClientApiOperationException("download token of " + device
                + " does not match to \"" + token + "\"",
                Response.status(Response.Status.UNAUTHORIZED).build());
        }
        return device;
    }

    /**
     * Loads an app.
     *
     * @param appId The id of the app to be loaded.
     * @return The reference to the existing app object.
     * @throws ClientApiOperationException Raised if a app can not be found.
     */
    protected App loadApp(final Long appId) throws ClientApiOperationException
    {
        LOGGER.debug("loadApp()");
        // search app
        App app = null;
        try
        {
            app = em.find(App.class, appId);
        }
        catch (PersistenceException e)
        {
            throw new ClientApiOperationException("could not load app with id " + appId,
                Response.serverError().build());
        }
        if (app == null)
        {
            throw new ClientApiOperationException("could not find app with id " + appId,
                Response.status(Response.Status.NOT_FOUND).build());
        }
        return app;
    }
}
