/*
 * Serves the app operations of the REST layer for one customer and one OS platform: listing,
 * reading, downloading the stored package, creating, updating, replacing the package and deleting.
 * Each public entry point first resolves the caller's LoginData from the auth token. It then loads
 * the App through the gateway, checks that the app's AppType matches the requested platform and,
 * for changes, checks that the caller's customer owns it. Uploads arrive as multipart form data
 * with a JSON "app" part and an optional binary "content" part; the content is encrypted into an
 * MdmFile with a customer-specific key and, for Android and iOS, parsed for its app identifier,
 * while link apps take their identifier from the store URL. Failures become
 * WebApplicationExceptions, mostly 400 for bad input, 404 for missing objects and 409 for
 * persistence or concurrency problems.
 */
package com.dalvavio.mobilecontrol.server.rs.app;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.appsearch.AppSearchException;
import com.dalvavio.mobilecontrol.server.appsearch.IosAppSearch;
import com.dalvavio.mobilecontrol.server.appsearch.IosResult;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.APKParseException;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.IPAParseException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppGateway;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppList;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRecommendedStatus;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.OsList;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RSMoProperty;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;
import com.dalvavio.mobilecontrol.server.tools.AndroidAPKTools;
import com.dalvavio.mobilecontrol.server.tools.IOSIPATools;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * Stateless session bean whose methods run without a container transaction, since NOT_SUPPORTED
 * suspends any caller transaction; writes go through the AppGateway EJB.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSAppBean
{

    /**
     * Name of the multipart part that holds the packaged app binary; when it is absent, createApp
     * treats the request as a link app built from fileUrl.
     */
    public static final String MULTIPART_FORM_DATA_CONTENT = "content";
    /**
     * Name of the multipart part that holds the app metadata as JSON, which is deserialized into
     * RSApp; createApp requires exactly one such part.
     */
    public static final String MULTIPART_FORM_DATA_APP = "app";

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @EJB
    private AppGateway appGateway;

    @Inject
    private AppList appList;

    @Inject
    private IosAppSearch iosAppSearch;

    @Inject
    private OsList osList;

    @Inject
    private LoginBean login;

    @PostConstruct
    private void init()
    {
        logger.debug("init()");
    }

    /**
     * Calls the gateway's own teardown when the container discards this bean instance.
     */
    @PreDestroy
    private void destroy()
    {
        logger.debug("destroy()");
        appGateway.destroy();
    }


    /**
     * Returns a list of all {@link com.dalvavio.mobilecontrol.server.rs.app.RSApp}.
     *
     * @param authToken the auth-token
     * @param osPlatform given osPlatform
     * @return Returns a list of all {@link com.dalvavio.mobilecontrol.server.rs.app.RSApp}.
     */
    public List<RSAppResult> getList(String authToken, OsPlatform osPlatform)
    {
        // The login data comes from a cache keyed by the token, and its customer id is passed to
        // every lookup below.
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);

        logger.info(loginData + " get list of apps");

        List<App> tmpList;

        try
        {
            // Only apps of the requested platform are listed for the caller's customer.
            tmpList = appList.listByPlatform(loginData.getCustomerId(), osPlatform);
        }
        catch (PersistenceOperationException e)
        {
            logger.error("a database error occured while retrieving appList", e);
            // Database and concurrency failures yield 409, so a caller can tell an error from a
            // customer with no apps.
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (ConcurrentModificationException e)
        {
            logger.error("a concurrency issue occured while retrieving appList", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }

        // The list is presized to the query result, and each App is wrapped together with the
        // caller's customer id, so the order of the query result is kept.
        List<RSAppResult> result = new ArrayList<>(tmpList.size());

        for (App rcsMoApp : tmpList)
        {
            result.add(new RSAppResult(rcsMoApp, loginData.getCustomerId()));
        }

        return result;
    }

    /**
     * Returns an {@link com.dalvavio.mobilecontrol.server.rs.app.RSApp} with given {@code id}.
     *
     * @param authToken the auth-token
     * @param id      managedObjectId of given App
     * @param platform given platform
     * @return The {@link com.dalvavio.mobilecontrol.server.rs.app.RSApp} with given {@code id}
     */
    public RSAppDetailedResult getDetailed(String authToken, Long id, OsPlatform platform)
    {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get app with id " + id);

        // The app is loaded before the platform is checked, so an unknown id gives 404 while the
        // id of another platform's app gives 400.
        App app = loadApp(id, loginData.getCustomerId());
        verifyCorrectPlatform(app, platform);

        return new RSAppDetailedResult(app, loginData.getCustomerId());
    }

    /**
     * Returns an {@link javax.ws.rs.core.Response} containing the MDMFile.
     *
     * @param authToken the auth-token
     * @param id given {@code"mangedObjectId"}
     * @param platform the {@link com.dalvavio.mobilecontrol.server.os.OsPlatform}
     * @return the <b>RAW</b>-Data of the file
     */
    public Response getAppFile(String authToken, Long id, OsPlatform platform)
    {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get app with id " + id);

        App app = loadApp(id, loginData.getCustomerId());
        verifyCorrectPlatform(app, platform);

        InputStream in = null;

        // The key is derived from the owning customer's id rather than the caller's, matching
        // createApp, which encrypts with the key of the customer that becomes the owner.
        byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(app.getCustomer().getCustomerId());

        try
        {
            List<MdmFile> files = app.getMdmFiles();

            // Link apps have no stored file, so an empty or null list is raised as an IOException
            // and ends in the 404 below.
            if (files == null || files.isEmpty())
            {
                throw new IOException("could not find mdm file for app " + app);
            }

            in = new MdmFileInputStream(files.get(0), decryptionKey, mdmSystemConfiguration.getAesInitVector());

            // The whole decrypted file is buffered in memory so that Content-Length can be set
            // exactly.
            byte[] data = IOUtils.toByteArray(in);

            CacheControl cacheControl = CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");

            MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
            headers.add("Pragma", "private");
            headers.add("Expires", "0");
            headers.add("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            // Control characters, double quotes and backslashes in the stored file name become
            // underscores, so a name like my"app.apk is sent as my_app.apk; a null name yields the
            // text null.
            headers.add("Content-Disposition", "attachment" + "; filename=\"" + String.valueOf(files.get(0).getFileName()).replaceAll("[\\p{Cntrl}\"\\\\]", "_") + "\";");
            headers.add("Content-Transfer-Encoding", "binary");
            headers.add("Content-Length", data.length);

            // replaceAll swaps the builder's headers for the map above, and that map carries the
            // same Cache-Control value as the cacheControl call.
            return Response.ok(data).cacheControl(cacheControl).replaceAll(headers).type(MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
        }
        catch (IOException e)
        {
            logger.error("could not find app file fo app with id " + id + ", and customer id " + loginData.getCustomerId() + " - database error", e);
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        finally
        {
            // The key bytes are zeroed whether the download succeeded or failed, and the
            // decrypting stream is closed after them.
            if (decryptionKey != null)
            {
                Arrays.fill(decryptionKey, (byte) 0);
            }

            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Deletes an {@link com.dalvavio.mobilecontrol.server.rs.app.RSApp} with {@code managedObjectId}.
     *
     * @param authToken the auth-token
     * @param id      given {@code"mangedObjectId"}
     * @param platform the {@link com.dalvavio.mobilecontrol.server.os.OsPlatform}
     */
    public void deleteApp(String authToken, Long id, OsPlatform platform)
    {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " delete app with id " + id);

        // Checks run in a fixed order before the gateway is asked to delete: existence gives 404,
        // platform gives 400, then ownership gives 401.
        App app = loadApp(id, loginData.getCustomerId());
        verifyCorrectPlatform(app, platform);
        verifyOwnedApp(app, loginData.getCustomerId());

        try
        {
            appGateway.delete(app, loginData.getUserName());
        }
        catch (ObjectNotFoundException e)
        {
            logger.error("could not delete app with id " + id, e);
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        catch (PersistenceOperationException e)
        {
            logger.error("could not delete app with id " + id + " - database error", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (ConcurrentModificationException e)
        {
            logger.error("could not delete app with id " + id + " - concurrency issue", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (NonUniqueException e)
        {
            logger.error("could not delete app with id " + id + " - conflicting multiple results", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (ManagedObjectPartOfTaskBundleException e)
        {
            // An app that is still in a task bundle, or that is assigned to a device, cannot be
            // deleted and yields 409, the same status as database errors.
            logger.error("could not delete app with id " + id + " - is part of task bundle", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (ManagedObjectHasAssignedObjectsException e)
        {
            logger.error("could not delete app with id " + id + " - is assigned to a device", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
    }


    /**
     * Creates and returns new {@link com.dalvavio.mobilecontrol.server.rs.app.RSApp}
     *
     * @param authToken the auth-token
     * @param input   MIME-Type multipart/form-data data of {@link java.io.InputStream}
     * @param platform the {@link com.dalvavio.mobilecontrol.server.os.OsPlatform}
     * @return Returns the new {@link com.dalvavio.mobilecontrol.server.rs.app.RSApp} as RSAppDetailedResult
     */
    public RSAppDetailedResult createApp(String authToken, MultipartFormDataInput input, OsPlatform platform)
    {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " create new app");

        // The form map is read here for the metadata part and read again inside
        // getAppFileAndIdentifierContainer for the content part.
        Map<String, List<InputPart>> uploadForm = input.getFormDataMap();

        List<InputPart> appInputParts = uploadForm.get(MULTIPART_FORM_DATA_APP);

        // A missing metadata part gives 400, and so does a repeated one below, so exactly one part
        // is accepted.
        if (appInputParts == null)
        {
            logger.info("could not find " + MULTIPART_FORM_DATA_APP
                    + " parameter in multipartform data request");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        if (appInputParts.size() != 1)
        {
            logger.info("found " + appInputParts.size()
                    + " " + MULTIPART_FORM_DATA_APP + " parameter, but should be exactly one");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        RSApp app = null;
        InputStream appIn = null;

        try
        {
            appIn = appInputParts.get(0).getBody(InputStream.class, null);

            // Any failure while reading or mapping the JSON, including malformed input, ends as
            // 400; the part stream is closed either way.
            ObjectMapper om = new ObjectMapper();
            app = om.readValue(appIn, RSApp.class);
        }
        catch (Exception e)
        {
            logger.info("could not read app from request", e);
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        finally
        {
            IOUtils.closeQuietly(appIn);
        }

        // Name, version and category must be non-empty, while the description only has to be
        // present, so an empty description string is accepted.
        if (app.getName() == null || app.getName().isEmpty())
        {
            logger.info("given app has no name");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        if (app.getDescription() == null)
        {
            logger.info("given app has no description");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        if (app.getVersion() == null || app.getVersion().isEmpty())
        {
            logger.info("given app has no version");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        if (app.getCategory() == null || app.getCategory().isEmpty())
        {
            logger.info("given app has no category");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        // The caller's customer becomes the owner and is also the only customer the app is
        // initially assigned to.
        Customer customer = loadCustomer(loginData.getCustomerId());

        App newApp = new App();
        newApp.setName(app.getName());
        newApp.setDescription(app.getDescription());
        newApp.setVersion(app.getVersion());
        newApp.setCustomer(customer);

        List<Customer> assignedCustomers = new ArrayList<>();
        assignedCustomers.add(customer);
        newApp.setAssignedCustomers(assignedCustomers);

        // Both collections start empty so that the later steps have lists to append to.
        newApp.setAssignedRecommendedDeviceGroups(new ArrayList<DeviceGroup>());
        newApp.setMdmFiles(new ArrayList<MdmFile>());

        // APP NEEDS FILE OR URL / LOAD FILE OR URL
        String appIdentifier = null;
        String fileUrl = app.getFileUrl();
        // The content part is read, encrypted and parsed here, before the either/or checks below,
        // so a broken upload fails with 400 even when a fileUrl was also sent.
        RSAppFileAndIdentifierContainer fileAndIdContainer = getAppFileAndIdentifierContainer(input, loginData, app.getName(), platform);

        // Exactly one of fileUrl and content is allowed; sending both, or neither, gives 400.
        if (fileUrl != null && fileAndIdContainer != null)
        {
            logger.info("there should be either fileUrl OR package given, but both have been found");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        if (fileUrl == null && fileAndIdContainer == null)
        {
            logger.info("there should be either fileUrl OR package given, but nothing has been found");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        else if (fileUrl != null)
        {
            // For a Windows Phone link the identifier stays null, because
            // getAppIdentifierFromFileUrl only handles iOS and Android.
            appIdentifier = getAppIdentifierFromFileUrl(fileUrl, platform);
        }
        else if (fileAndIdContainer != null)
        {
            appIdentifier = fileAndIdContainer.getAppIdentifier();
            newApp.setMdmFiles(new ArrayList<MdmFile>());
            newApp.getMdmFiles().add(fileAndIdContainer.getMdmFile());
        }

        newApp.setIdentifier(appIdentifier);
        // On the upload path fileUrl is null, and getAppType below reads that as a file app.
        newApp.setFileUrl(fileUrl);

        newApp.setCategory(app.getCategory());

        // Android apps are always managed and Windows Phone apps never are; on any other platform
        // the client's value is used, defaulting to false when it is omitted.
        if (OsPlatform.android.equals(platform))
        {
            newApp.setManaged(true);
        }
        else if (OsPlatform.windowsphone.equals(platform))
        {
            newApp.setManaged(false);
        }
        else
        {
            newApp.setManaged(app.getManaged() != null ? app.getManaged() : false);
        }

        // Example: platform ios with a fileUrl gives iosLink, while platform android without one
        // gives androidFile.
        newApp.setAppType(getAppType(fileUrl, platform));

        // Windows Phone packages are rejected only at this point, after the content has already
        // been read and encrypted above.
        if (OsPlatform.windowsphone.equals(platform) && AppType.winphoneFile.equals(newApp.getAppType()))
        {
            logger.info("winPhone packages are currently disallowed");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        // SET NEW PROPERTIES AND ADD
        if (app.getProperties() != null)
        {
            // Each sent property is applied by key through setProperty; when no properties are
            // sent, an empty map is set instead.
            for (RSMoProperty prop : app.getProperties())
            {
                newApp.setProperty(prop.getPropertyKey(), prop.getPropertyValue());
            }
        }
        else
        {
            newApp.setManagedObjectProperties(new HashMap<>());
        }

        // Each id is looked up together with the caller's customer id; one unknown id makes
        // loadDeviceGroup throw 400, so nothing is saved.
        if (app.getRecommendedDeviceGroups() != null)
        {
            for (Long deviceGroupId : app.getRecommendedDeviceGroups())
            {
                newApp.getAssignedRecommendedDeviceGroups().add(loadDeviceGroup(deviceGroupId, loginData.getCustomerId()));
            }
        }
        else
        {
            newApp.setAssignedRecommendedDeviceGroups(new ArrayList<DeviceGroup>());
        }

        try
        {
            // The app is linked to the whole OS list returned for the platform.
            newApp.setOss(osList.list(platform));
        }
        catch (PersistenceOperationException e)
        {
            logger.error("database error while retrieving osList", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (ConcurrentModificationException e)
        {
            logger.error("concurrency issue while retrieving osList", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }

        try
        {
            // The checksum is computed from the fully built app; validateUniqueness runs before
            // save, so a NonUniqueException from it ends in 409 before save is called.
            newApp.setChecksum(ManagedObjectUtils.calculateObjectChecksum(newApp));
            newApp.setInsertedBy(loginData.getUserName());

            appGateway.validateUniqueness(newApp);
            appGateway.save(newApp, loginData.getUserName());
        }
        catch (ConcurrentModificationException e)
        {
            logger.error("could not save app", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (NonUniqueException e)
        {
            logger.error("could not save app, an app with the identifier already exists", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (PersistenceOperationException e)
        {
            logger.error("could not persist app", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error("could not persist app", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }

        // The result is built from the in-memory app after save has returned.
        return new RSAppDetailedResult(newApp, loginData.getCustomerId());
    }

    /**
     * Updates an app with given {@code id}
     *
     * @param authToken the auth-token.
     * @param id      {@code "managedObjectId"}.
     * @param app     {@link com.dalvavio.mobilecontrol.server.rs.app.RSApp}.
     * @param platform given {@link com.dalvavio.mobilecontrol.server.os.OsPlatform}.
     */
    public void updateApp(String authToken, Long id, RSApp app, OsPlatform platform)
    {
        // This is a partial update: a null or empty name, version, description, fileUrl or
        // category leaves the stored value unchanged, so none of these fields can be cleared here.
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " update app with id " + id);

        App appLoaded = loadApp(id, loginData.getCustomerId());

        verifyCorrectPlatform(appLoaded, platform);
        verifyOwnedApp(appLoaded, loginData.getCustomerId());

        if (app.getName() != null && !app.getName().isEmpty())
        {
            appLoaded.setName(app.getName());
        }

        if (app.getVersion() != null && !app.getVersion().isEmpty())
        {
            appLoaded.setVersion(app.getVersion());
        }

        if (app.getDescription() != null && !app.getDescription().isEmpty())
        {
            appLoaded.setDescription(app.getDescription());
        }

        if (app.getFileUrl() != null && !app.getFileUrl().isEmpty())
        {
            // A URL cannot be set on an app that was created from an uploaded file; for a link
            // app, a new URL also refreshes the identifier.
            if (AppType.androidFile.equals(appLoaded.getAppType())
                    || AppType.iosFile.equals(appLoaded.getAppType())
                    || AppType.winphoneFile.equals(appLoaded.getAppType()))
            {
                String error = "fileUrl is not allowed for apps of type \"file\"";
                logger.info(error);
                throw new WebApplicationException(error, 400);
            }

            appLoaded.setFileUrl(app.getFileUrl());
            appLoaded.setIdentifier(getAppIdentifierFromFileUrl(app.getFileUrl(), platform));
        }

        if (app.getCategory() != null && !app.getCategory().isEmpty())
        {
            appLoaded.setCategory(app.getCategory());
        }

        // Unlike the text fields, managed is always rewritten, so on iOS an omitted value resets a
        // managed app to false.
        if (OsPlatform.android.equals(platform))
        {
            appLoaded.setManaged(true);
        }
        else if (OsPlatform.windowsphone.equals(platform))
        {
            appLoaded.setManaged(false);
        }
        else
        {
            appLoaded.setManaged(app.getManaged() != null ? app.getManaged() : false);
        }

        // Properties are merged by key, and stored properties that are missing from the request
        // remain.
        if (app.getProperties() != null)
        {
            for (RSMoProperty prop : app.getProperties())
            {
                appLoaded.setProperty(prop.getPropertyKey(), prop.getPropertyValue());
            }
        }

        // A null list keeps the current device groups, while an empty list clears them all.
        if (app.getRecommendedDeviceGroups() != null)
        {
            appLoaded.getAssignedRecommendedDeviceGroups().clear();

            for (Long deviceGroupId : app.getRecommendedDeviceGroups())
            {
                appLoaded.getAssignedRecommendedDeviceGroups().add(loadDeviceGroup(deviceGroupId, loginData.getCustomerId()));
            }
        }

        try
        {
            appLoaded.setChecksum(ManagedObjectUtils.calculateObjectChecksum(appLoaded));

            // A missing id marks the app as new and fills insertedBy; otherwise updatedBy records
            // the user.
            if (appLoaded.getManagedObjectId() == null)
            {
                appLoaded.setInsertedBy(loginData.getUserName());
            }
            else
            {
                appLoaded.setUpdatedBy(loginData.getUserName());
            }

            appGateway.validateUniqueness(appLoaded);

            // The property is removed after the uniqueness check and just before saving, so a
            // client-sent property with this key is never stored. The checksum is then taken again
            // so it matches the stored state.
            appLoaded.removeProperty("AppRecommendedStatus");
            appLoaded.setChecksum(ManagedObjectUtils.calculateObjectChecksum(appLoaded));

            appGateway.save(appLoaded, loginData.getUserName());
        }
        catch (ConcurrentModificationException e)
        {
            logger.error("could not update app", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (NonUniqueException e)
        {
            logger.error("could not update app, a app with the identifier already exists", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (PersistenceOperationException e)
        {
            logger.error("could not persist app", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error("could not persist app - the required checksum algorithm does not exist", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
    }

    /**
     * Updates the AppFile of {@code"managedObjectId"}
     *
     * @param authToken the auth-token
     * @param id      {@code"managedObjectId"}
     * @param input   MIME-Type multipart/form-data data of {@link java.io.InputStream}
     * @param platform given {@link com.dalvavio.mobilecontrol.server.os.OsPlatform}
     */
    public void updateAppFile(String authToken, Long id, MultipartFormDataInput input, OsPlatform platform)
    {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " update app file with id " + id);

        try
        {
            App app = loadApp(id, loginData.getCustomerId());
            verifyCorrectPlatform(app, platform);
            verifyOwnedApp(app, loginData.getCustomerId());

            // Only file apps can receive a new package; any of the three link types gives 400.
            if (AppType.androidLink.equals(app.getAppType())
                    || AppType.iosLink.equals(app.getAppType())
                    || AppType.winphoneLink.equals(app.getAppType()))
            {
                String error = "could not update file for app type \"link\"";
                logger.info(error);
                throw new WebApplicationException(error, 400);
            }

            // The app's name becomes the stored file name, and the package is encrypted with the
            // caller's customer key, which verifyOwnedApp has just shown to be the owner's.
            RSAppFileAndIdentifierContainer fileAndIdContainer = getAppFileAndIdentifierContainer(input, loginData, app.getName(), platform);


            // Unlike createApp, where a missing content part means a link app, a missing file is
            // an error here.
            if (fileAndIdContainer == null || fileAndIdContainer.getMdmFile() == null)
            {
                String error = "requrired file not given";
                logger.info(error);
                throw new WebApplicationException(error, 400);
            }

            // Existing files are cleared before the new one is added, so the app holds exactly one
            // MdmFile afterwards.
            if (app.getMdmFiles() == null)
            {
                app.setMdmFiles(new ArrayList<MdmFile>());
            }

            app.getMdmFiles().clear();
            app.getMdmFiles().add(fileAndIdContainer.getMdmFile());
            // The identifier comes from the new package and may differ from the old one, which is
            // why uniqueness is checked again below; for a Windows Phone package it is null.
            app.setIdentifier(fileAndIdContainer.getAppIdentifier());

            // The checksum is recomputed after the file and identifier change, so it reflects the
            // state that is saved.
            app.setChecksum(ManagedObjectUtils.calculateObjectChecksum(app));

            if (app.getManagedObjectId() == null)
            {
                app.setInsertedBy(loginData.getUserName());
            }
            else
            {
                app.setUpdatedBy(loginData.getUserName());
            }

            appGateway.validateUniqueness(app);

            appGateway.save(app, loginData.getUserName());
        }
        catch (ObjectNotFoundException e)
        {
            logger.error("could not find app with id " + id
                    + ", and customer id " + loginData.getCustomerId(), e);
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        catch (ConcurrentModificationException e)
        {
            logger.error("could not update app", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (NonUniqueException e)
        {
            logger.error("could not update app, a app with the identifier already exists", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (PersistenceOperationException e)
        {
            logger.error("could not persist app", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error("could not persist android profile", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
    }


    /**
     * Finds the app through the gateway by id and customer id and turns each gateway failure into
     * an HTTP status: not found gives 404, while database, concurrency or multiple-match errors
     * give 409.
     */
    public App loadApp(Long id, Long customerId)
    {
        try
        {
            return appGateway.find(id, customerId);
        }
        catch (ObjectNotFoundException e)
        {
            logger.error("could not find app with id " + id
                    + ", and customer id " + customerId, e);
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        catch (PersistenceOperationException e)
        {
            logger.error("could not find app with id " + id
                    + ", and customer id " + customerId + " - database error", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (ConcurrentModificationException e)
        {
            logger.error("could not find app with id " + id
                    + ", and customer id " + customerId + " - concurrency issue", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
        catch (NonUniqueException e)
        {
            logger.error("could not find app with id " + id
                    + ", and customer id " + customerId + " - conflicting multiple results", e);
            throw new WebApplicationException(Response.Status.CONFLICT);
        }
    }

    /**
     * Picks the type from two inputs: a non-null fileUrl means a link app and null means a file
     * app. Android and iOS get their own types, and any other platform, null included, falls to
     * the Windows Phone type; for example (null, ios) gives iosFile.
     */
    public AppType getAppType(String fileUrl, OsPlatform platform)
    {
        AppType appType = null;

        if (fileUrl != null)
        {
            if (OsPlatform.android.equals(platform))
            {
                appType = AppType.androidLink;
            }
            else if (OsPlatform.ios.equals(platform))
            {
                appType = AppType.iosLink;
            }
            else
            {
                appType = AppType.winphoneLink;
            }
        }
        else
        {
            if (OsPlatform.android.equals(platform))
            {
                appType = AppType.androidFile;
            }
            else if (OsPlatform.ios.equals(platform))
            {
                appType = AppType.iosFile;
            }
            else
            {
                appType = AppType.winphoneFile;
            }
        }

        return appType;
    }

    /**
     * For iOS the bundle id is looked up through iosAppSearch using the URL, and for Android it is
     * parsed from the URL itself; any other platform returns null. Lookup failures become 400.
     */
    public String getAppIdentifierFromFileUrl(String fileUrl, OsPlatform platform)
    {
        String appIdentifier = null;

        if (OsPlatform.ios.equals(platform))
        {
            try
            {
                IosResult result = null;

                result = iosAppSearch.getIosResult(fileUrl);

                appIdentifier = result.getBundleId();
            }
            catch (AppSearchException e)
            {
                String error = "could not read ios app identifier from url";
                logger.info(error, e);
                throw new WebApplicationException(error, 400);
            }
        }
        else if (OsPlatform.android.equals(platform))
        {
            appIdentifier = getAndroidAppIdentifierFromUrl(fileUrl);
        }

        return appIdentifier;
    }

    /**
     * Android and Windows Phone match the text against each constant's toString, while other
     * platforms use Enum.valueOf on the constant name. A null status therefore reports
     * differently: on Android every equals check fails and the message says the status is unknown,
     * while on iOS valueOf(null) throws NullPointerException and the message says a status is
     * required.
     */
    public AppRecommendedStatus getAppRecommendedStatus(String status, OsPlatform platform)
    {
        AppRecommendedStatus recommendedStatus = null;

        try
        {
            if (OsPlatform.android.equals(platform) || OsPlatform.windowsphone.equals(platform))
            {
                if (AppRecommendedStatus.recommended.toString().equals(status))
                {
                    recommendedStatus = AppRecommendedStatus.recommended;
                }
                else if (AppRecommendedStatus.required.toString().equals(status))
                {
                    recommendedStatus = AppRecommendedStatus.required;
                }
                else if (AppRecommendedStatus.none.toString().equals(status))
                {
                    recommendedStatus = AppRecommendedStatus.none;
                }
                else
                {
                    // Thrown only to reach the shared catch below, so every unrecognized value
                    // gets the same 400 message.
                    throw new IllegalArgumentException();
                }
            }
            else
            {
                recommendedStatus = AppRecommendedStatus.valueOf(status);
            }
        }
        catch (IllegalArgumentException e)
        {
            String error = "Given app has unknown AppRecommendedStatus";
            logger.info(error);
            throw new WebApplicationException(error, 400);
        }
        catch (NullPointerException e)
        {
            String error = "Given app requires an AppRecommendedStatus";
            logger.info(error);
            throw new WebApplicationException(error, 400);
        }

        return recommendedStatus;
    }

    public Customer loadCustomer(Long customerId)
    {
        Customer customer = null;

        try
        {
            // EntityManager.find returns null when no row matches, and that case is turned into
            // 404 just below.
            customer = em.find(Customer.class, customerId);

            if (customer == null)
            {
                logger.error("could not find customer with id " + customerId);
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
        }
        catch (WebApplicationException e)
        {
            // Rethrown unchanged so that the 404 above is not caught by the generic handler and
            // turned into 500.
            throw e;
        }
        catch (Exception e)
        {
            logger.error("could not find customer with id " + customerId + " - database error", e);
            throw new WebApplicationException(500);
        }

        return customer;
    }

    /**
     * Runs the named query with the group id and the customer id as its two parameters; no row,
     * several rows or any other error all become the same 400.
     */
    public DeviceGroup loadDeviceGroup(Long id, Long customerId)
    {
        try
        {
            TypedQuery<DeviceGroup> tq = em.createNamedQuery("DeviceGroup.get", DeviceGroup.class);
            tq.setParameter("param1", id);
            tq.setParameter("param2", customerId);

            return tq.getSingleResult();
        }
        catch (Exception e)
        {
            String error = "Given app has unknown deviceGroup assigned";
            logger.error(error);
            throw new WebApplicationException(error, 400);
        }
    }

    /**
     * Returns null when there is no content part, which createApp reads as the URL case; more than
     * one part gives 400. Otherwise the upload is buffered, encrypted into an MdmFile named after
     * fileName with the part's media type, and paired with the identifier parsed from the package.
     */
    public RSAppFileAndIdentifierContainer getAppFileAndIdentifierContainer(MultipartFormDataInput input, LoginData loginData, String fileName, OsPlatform platform)
    {
        Map<String, List<InputPart>> uploadForm = input.getFormDataMap();

        List<InputPart> contentInputParts = uploadForm.get(MULTIPART_FORM_DATA_CONTENT);

        if (contentInputParts == null)
        {
            return null;
        }

        if (contentInputParts.size() != 1)
        {
            logger.info("found " + contentInputParts.size()
                    + " " + MULTIPART_FORM_DATA_CONTENT + " parameter, but should be exactly one");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        InputStream in = null;
        // The key is derived from the caller's customer id and is zeroed in the finally block
        // whatever the outcome.
        byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(loginData.getCustomerId());

        try
        {
            in = contentInputParts.get(0).getBody(InputStream.class, null);
            // Buffering the whole upload lets the same bytes be read twice, once for encryption
            // and once for parsing.
            byte[] content = IOUtils.toByteArray(in);
            String contentType = contentInputParts.get(0).getMediaType().toString();

            ByteArrayInputStream bais = new ByteArrayInputStream(content);
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bais, fileName, contentType, encryptionKey, mdmSystemConfiguration.getAesInitVector());

            String appIdentifier = null;

            // Only Android and iOS packages are parsed; for any other platform the identifier
            // stays null.
            if (OsPlatform.android.equals(platform))
            {
                try
                {
                    // reset moves the ByteArrayInputStream back to its start, because no mark was
                    // set and the encryption step may have consumed it.
                    bais.reset();

                    AndroidAPKTools androidAPKTools;

                    androidAPKTools = new AndroidAPKTools();
                    appIdentifier = androidAPKTools.getAppIdentifier(bais);
                }
                catch (APKParseException e)
                {
                    String error = "could not parse APK file";
                    logger.error(error, e);
                    throw new WebApplicationException(error, 400);
                }
            }
            else if (OsPlatform.ios.equals(platform))
            {
                try
                {
                    bais.reset();

                    IOSIPATools ipaTools = new IOSIPATools();
                    appIdentifier = ipaTools.getBundleIdentifierFromIPA(bais);
                }
                catch (IPAParseException e)
                {
                    String error = "could not parse IPA file";
                    logger.error(error, e);
                    throw new WebApplicationException(error, 400);
                }
            }

            return new RSAppFileAndIdentifierContainer(appIdentifier,
                    mdmFile
            );
        }
        catch (IOException e)
        {
            logger.error("could not read app from multipart form data request", e);
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        catch (EncryptionException | NoSuchAlgorithmException e)
        {
            // Encryption and algorithm failures are server-side and give 500, unlike the input
            // errors around them, which give 400.
            logger.error("could not encrypt app file", e);
            throw new WebApplicationException(500);
        }
        catch (Exception e)
        {
            // This also catches the WebApplicationExceptions thrown for APK or IPA parse errors
            // above, so those leave as a plain 400 after being logged here.
            logger.error("could not read app from data", e);
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        finally
        {
            Arrays.fill(encryptionKey, (byte) 0);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Wraps the shared URL parser, and any exception from it becomes 400; the empty-string default
     * is returned only if the parser itself yields it.
     */
    public String getAndroidAppIdentifierFromUrl(String stringUrl)
    {
        String identifier = "";

        try
        {
            identifier = ManagedObjectUtils.getAndroidAppIdentifierFromUrl(stringUrl);
        }
        catch (Exception e)
        {
            String error = "could not read android app identifier from url";
            logger.info(error, e);
            throw new WebApplicationException(error, 400);
        }

        return identifier;
    }

    /**
     * Each platform accepts only its own file and link types; for example, an iosLink app
     * requested as android fails with 400. A platform that matches none of the three branches
     * passes without any check.
     */
    public void verifyCorrectPlatform(App app, OsPlatform platform)
    {
        boolean failure = false;

        if (platform.equals(OsPlatform.android))
        {
            if (!AppType.androidFile.equals(app.getAppType()) && !AppType.androidLink.equals(app.getAppType()))
            {
                failure = true;
            }
        }

        if (platform.equals(OsPlatform.ios))
        {
            if (!AppType.iosFile.equals(app.getAppType()) && !AppType.iosLink.equals(app.getAppType()))
            {
                failure = true;
            }
        }

        if (platform.equals(OsPlatform.windowsphone))
        {
            if (!AppType.winphoneFile.equals(app.getAppType()) && !AppType.winphoneLink.equals(app.getAppType()))
            {
                failure = true;
            }
        }

        if (failure)
        {
            String error = "app not exisiting for given platform";
            logger.info(error);
            throw new WebApplicationException(error, 400);
        }
    }

    /**
     * Compares the caller's customer id with the owner's id, and any other customer gets 401; it
     * relies on loadApp having already returned the app.
     */
    public void verifyOwnedApp(App app, Long customerId)
    {
        if (!customerId.equals(app.getCustomer().getCustomerId()))
        {
            String error = "app not owned, so it can not be modified";
            logger.info(error);
            throw new WebApplicationException(error, 401);
        }
    }
}
