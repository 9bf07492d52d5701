/*
 * Serves REST operations for Windows Phone profiles of the caller's customer: listing all or by
 * one property value, fetching details, downloading the stored file, creating from a multipart
 * upload, updating fields or the file, and deleting. Each operation that takes a token first
 * resolves it to LoginData through LoginBean. It then uses that customer id to scope gateway
 * lookups and to build the result DTOs. Uploaded content is checked by parsing it as a Windows
 * Phone XML config, then encrypted with a customer-specific key and the system AES init vector;
 * downloads decrypt with the same pair. Create and both updates set a checksum and the acting
 * user, check uniqueness, then save through the gateway. Failures are logged and turned into
 * WebApplicationException statuses: 400 for bad input, 404 for not found, 500 for encryption
 * errors, and 409 for conflicts and most other failures.
 */
package com.dalvavio.mobilecontrol.server.rs.winphoneprofile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfileGateway;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfileList;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.OsList;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RSMoProperty;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.WindowsPhoneConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * This class implements the REST service operations for windowsphone profiles.
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSWinphoneProfileBean {

    /**
     * MIME-Type for windowsphone profile files.
     */
    public static final String MIMETYPE_WINPHONEPROFILE = "application/xml";

    /**
     * Name of multipart-formdata part containing the profile file content.
     */
    public static final String MULTIPART_FORM_DATA_CONTENT = "content";

    /**
     * Name of multipart-formdata part containing the profile properties.
     */
    public static final String MULTIPART_FORM_DATA_PROFILE = "profile";

    /**
     * Logger object.
     */
    @Inject
    private Logger logger;

    /**
     *  EntityManager.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * MDM system configuration object.
     */
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    /**
     * List of windowsphone profiles.
     */
    @Inject
    private WindowsPhoneProfileList winphoneProfileList;

    /**
     * Gateway to persist and delete windows phone profiles.
     */
    @EJB
    private WindowsPhoneProfileGateway winphoneProfileGateway;

    /**
     * List of OS objects.
     */
    @Inject
    private OsList osList;

    /**
     * Login bean used to get login data from login token.
     */
    @Inject
    private LoginBean login;

    @PostConstruct
    public void init() {
        logger.debug("init()");
    }

    /**
     * When the container tears this bean down, the gateway's destroy() is called as well, after
     * the debug log.
     */
    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");
        winphoneProfileGateway.destroy();
    }

    /**
     * Retrieves list of Windows Phone profiles.
     * @param  authToken  authentication token
     * @return Windows Phone profiles
     */
    public List<RSWinphoneProfileResult> getList(final String authToken) {
        // The cached login data supplies the caller's customer id, which scopes the lookup and is
        // passed into every result DTO below.
        final LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get list of winphone profiles");

        List<WindowsPhoneProfile> tmpList;

        // Database and concurrency failures are logged and give 409, so a caller can tell
        // "no profiles" from a failed lookup.
        try {
            tmpList = winphoneProfileList.list(loginData.getCustomerId());
        } catch (PersistenceOperationException e) {
            logger.error("a database error occured while retrieving winphoneProfileList", e);
            throw new WebApplicationException(409);
        } catch (ConcurrentModificationException e) {
            logger.error("a concurrency issue occured while retrieving winphoneProfileList", e);
            throw new WebApplicationException(409);
        }
        // The result list is sized to the query result and holds one DTO per profile, in the order
        // the list returned.
        final List<RSWinphoneProfileResult> result = new ArrayList<RSWinphoneProfileResult>(
                tmpList.size());

        for (final WindowsPhoneProfile rcsMoWinphoneProfile : tmpList) {
            result.add(new RSWinphoneProfileResult(rcsMoWinphoneProfile, loginData.getCustomerId()));
        }

        return result;
    }


    /**
     * Retrieves list of Windows Phone profiles having the given property value.
     * @param  authToken  authentication token
     * @param  propName   property name
     * @param  propValue  property value
     * @return Windows Phone profiles
     */
    public List<RSWinphoneProfileResult> getList(final String authToken, final String propName, final String propValue) {
        final LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get list of winphone profiles");

        List<ManagedObject> tmpList;

        // Same error handling as the unfiltered list: failures give 409.
        try {
            // Filters by one property name and value within the customer. The entries come back as
            // ManagedObject, so the ManagedObject constructor of RSWinphoneProfileResult is used
            // below.
            tmpList = winphoneProfileList.listByProperty(loginData.getCustomerId(), propName, propValue);
        } catch (PersistenceOperationException e) {
            logger.error("a database error occured while retrieving winphoneProfileList", e);
            throw new WebApplicationException(409);
        } catch (ConcurrentModificationException e) {
            logger.error("a concurrency issue occured while retrieving winphoneProfileList", e);
            throw new WebApplicationException(409);
        }
        final List<RSWinphoneProfileResult> result = new ArrayList<RSWinphoneProfileResult>(
                tmpList.size());

        for (final ManagedObject managedObjectProfile : tmpList) {
            result.add(new RSWinphoneProfileResult(managedObjectProfile, loginData.getCustomerId()));
        }

        return result;
    }

    /**
     * Retrieves the detailed profile for the given id.
     * @param  authToken  authentication token
     * @param  id         profile identifier
     * @return the profile with the given id
     */
    public RSWinphoneProfileDetailedResult getDetailed(final String authToken, final Long id) {
        final LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get winphone profile with id " + id);

        // Gives 404 when the gateway finds no profile for this id and customer, and 409 on any
        // other lookup failure.
        final WindowsPhoneProfile profile =
                loadOwnedWindowsPhoneProfile(id, loginData.getCustomerId());

        final RSWinphoneProfileDetailedResult result =
                new RSWinphoneProfileDetailedResult(profile, loginData.getCustomerId());
        // The constructor has already filled properties from the same map. With a non-empty map,
        // this replaces that list with one rebuilt from the map values. With an empty map, the
        // constructor's empty list stays.
        if (!profile.getManagedObjectProperties().isEmpty()) {
            result.setProperties(new ArrayList<RSMoProperty>());
            for (ManagedObjectProperty prop: profile.getManagedObjectProperties().values()) {
                RSMoProperty rsProp = new RSMoProperty();
                rsProp.setPropertyKey(prop.getPropertyKey());
                rsProp.setPropertyValue(prop.getValue());
                result.getProperties().add(rsProp);
            }
        }
        return result;
    }


    /**
     * Retrieves the detailed profile file for the given id.
     * @param  loginToken  login token
     * @param  id         profile identifier
     * @return the profile file with the given id
     */
    public Response getDetailedFile(final String loginToken, final Long id) {
        final LoginData loginData = login.retrieveLoginDataFromCache(loginToken);
        logger.info(loginData + " get windowsphone profile file with id " + id);

        InputStream in = null;
        // A fresh customer-specific key is generated per call. The finally block overwrites it
        // with zeros whether the read succeeds or fails.
        final byte[] decryptionKey =
                mdmSystemConfiguration.generateCustomerSpecificKey(loginData.getCustomerId());
        try {
            final WindowsPhoneProfile profile =
                    loadOwnedWindowsPhoneProfile(id, loginData.getCustomerId());

            in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey,
                    mdmSystemConfiguration.getAesInitVector());

            // The MdmFileInputStream above decrypts the stored file with the key and init vector.
            // This loop copies it in 2048-byte chunks until read returns -1, so the whole plain
            // content is in memory and its size is known for Content-Length.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[2048];
            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            // replaceAll at the return drops headers set earlier on the builder, including this
            // cacheControl, which is why the header map repeats the same Cache-Control value.
            final CacheControl cacheControl =
                    CacheControl.valueOf("must-revalidate, post-check=0, pre-check=0");
            final MultivaluedMap<String, Object> headers = new MultivaluedHashMap<String, Object>();
            headers.add("Pragma", "private");
            headers.add("Expires", "0");
            headers.add("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            // The stored file name goes inside the quotes, with control characters, quotes and
            // backslashes replaced.
            headers.add("Content-Disposition", "attachment; filename=\""
                    + String.valueOf(profile.getMdmFile().getFileName()).replaceAll("[\\p{Cntrl}\"\\\\]", "_") + "\";");
            // By the replacement above, a stored name such as a"b.xml is sent as a_b.xml, and a
            // null name as the text null. Content-Length is the byte count of the decrypted
            // content.
            headers.add("Content-Length", out.toByteArray().length);
            // type() is called after replaceAll, so the Content-Type it sets is not overwritten by
            // the header map.
            return Response.ok(out.toByteArray()).cacheControl(cacheControl).replaceAll(headers)
                    .type(RSWinphoneProfileBean.MIMETYPE_WINPHONEPROFILE).build();
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            logger.info("could not get profile file with id " + id, e);
            throw new WebApplicationException(404);
        } finally {
            // closeQuietly also copes with a null stream when the failure happened before the
            // stream was opened.
            Arrays.fill(decryptionKey, (byte) 0x00);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Create a new profile.
     * @param  authToken     authentication token
     * @param  input         profile an file the be uploaded
     * @return the DTO object of the created profile
     */
    public RSWinphoneProfileDetailedResult createWinphoneProfile(final String authToken,
            final MultipartFormDataInput input) {
        final LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " create new windowsphone profile");

        // Profile fields and file content arrive in one multipart request. The profile part must
        // occur exactly once, otherwise the request gets 400.
        final Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
        final List<InputPart> profileInputParts =
                uploadForm.get(RSWinphoneProfileBean.MULTIPART_FORM_DATA_PROFILE);

        if (profileInputParts == null) {
            logger.info("could not find profile parameter in multipartform data request");
            throw new WebApplicationException(400);
        }
        if (profileInputParts.size() != 1) {
            logger.info("found " + profileInputParts.size()
                    + " profile parameter, but should be exactly one");
            throw new WebApplicationException(400);
        }

        RSWinphoneProfile profile = null;
        InputStream profileIn = null;
        try {
            // The single profile part is parsed as JSON into RSWinphoneProfile. Any failure,
            // including malformed JSON, gives 400, and the stream is closed either way.
            profileIn = profileInputParts.get(0).getBody(InputStream.class, null);
            final ObjectMapper om = new ObjectMapper();

            profile = om.readValue(profileIn, RSWinphoneProfile.class);
        } catch (Exception e) {
            logger.info("could not read windowsphone profile from request", e);
            throw new WebApplicationException(400);
        } finally {
            IOUtils.closeQuietly(profileIn);
        }

        // Name and description are required on create, and StringUtils.isBlank rejects null, empty
        // or whitespace-only values. The version is not checked and may be null.
        if (StringUtils.isBlank(profile.getName())) {
            logger.info("given profile has no name");
            throw new WebApplicationException(400);
        }

        if (StringUtils.isBlank(profile.getDescription())) {
            logger.info("given profile has no description");
            throw new WebApplicationException(400);
        }

        Customer customer = null;

        // The customer is loaded through the EntityManager. If it is absent, the 409 thrown inside
        // the try passes unchanged through the WebApplicationException catch.
        try {
            customer = em.find(Customer.class, loginData.getCustomerId());

            if (customer == null) {
                logger.error("Could not find customer " + loginData.getCustomerId());
                throw new WebApplicationException(409);
            }

            final WindowsPhoneProfile newProfile = new WindowsPhoneProfile();
            newProfile.setName(profile.getName());
            newProfile.setVersion(profile.getVersion());
            newProfile.setDescription(profile.getDescription());

            // Properties are optional, and each given key/value pair is copied with setProperty.
            if (profile.getProperties() != null) {

                for (RSMoProperty prop: profile.getProperties()) {
                    newProfile.setProperty(prop.getPropertyKey(), prop.getPropertyValue());
                }
            }

            // The content part is read, validated and encrypted, and it is named after the
            // profile. A 400 or 500 raised there passes through unchanged.
            newProfile.setMdmFile(getMdmFileFromMultipartDataInput(input, loginData,
                    profile.getName()));

            // The owning customer is also the only assigned customer. The profile is linked to
            // whatever OS list osList returns for the windowsphone platform.
            newProfile.setCustomer(customer);
            final List<Customer> assignedCustomers = new ArrayList<Customer>();
            assignedCustomers.add(customer);
            newProfile.setAssignedCustomers(assignedCustomers);
            newProfile.setOss(osList.list(OsPlatform.windowsphone));

            // The checksum is computed once content fields, file, customers and OS list are set,
            // and before insertedBy or updatedBy.
            newProfile.setChecksum(ManagedObjectUtils.calculateObjectChecksum(newProfile));

            // A missing id records the user as inserter, a present one as updater.
            if (newProfile.getManagedObjectId() == null) {
                newProfile.setInsertedBy(loginData.getUserName());
            } else {
                newProfile.setUpdatedBy(loginData.getUserName());
            }

            // Uniqueness is checked before saving. A failure of either step, like any other
            // exception in this try, becomes 409.
            winphoneProfileGateway.validateUniqueness(newProfile);
            winphoneProfileGateway.save(newProfile, loginData.getUserName());

            return new RSWinphoneProfileDetailedResult(newProfile, loginData.getCustomerId());
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            logger.error("could not create windows phone profile", e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * Update an existing profile without profile file.
     * @param  authToken     authentication token
     * @param  id            profile id
     * @param  profile       profile to be updated
     */
    public void updateWinphoneProfile(final String authToken, final Long id,
            final RSWinphoneProfile profile) {
        final LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " update windowsphone profile with id " + id);

        // Unlike create, this update is partial. Blank name or description and a null version keep
        // the stored value, and each sent property is set while others are not touched here. For
        // example, a body with only a version changes the version alone.
        final WindowsPhoneProfile profileLoaded =
                loadOwnedWindowsPhoneProfile(id, loginData.getCustomerId());

        if (StringUtils.isNotBlank(profile.getName())) {
            profileLoaded.setName(profile.getName());
        }
        if (profile.getVersion() != null) {
            profileLoaded.setVersion(profile.getVersion());
        }
        if (StringUtils.isNotBlank(profile.getDescription())) {
            profileLoaded.setDescription(profile.getDescription());
        }
        if (profile.getProperties() != null) {
            for (RSMoProperty prop: profile.getProperties()) {
                profileLoaded.setProperty(prop.getPropertyKey(), prop.getPropertyValue());
            }
        }

        // Same closing steps as create: checksum, acting user, uniqueness check, then save.
        try {
            profileLoaded.setChecksum(ManagedObjectUtils.calculateObjectChecksum(profileLoaded));

            if (profileLoaded.getManagedObjectId() == null) {
                profileLoaded.setInsertedBy(loginData.getUserName());
            } else {
                profileLoaded.setUpdatedBy(loginData.getUserName());
            }

            winphoneProfileGateway.validateUniqueness(profileLoaded);
            winphoneProfileGateway.save(profileLoaded, loginData.getUserName());

        } catch (WebApplicationException e) {
            throw e;
        } catch (ObjectNotFoundException e) {
            logger.error("could not update windows phone profile with id " + id
                    + ", and customer id " + loginData.getCustomerId(), e);
            throw new WebApplicationException(404);
        } catch (Exception e) {
            logger.error("could not update windows phone profile with id " + id
                    + ", and customer id " + loginData.getCustomerId(), e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * Update profile file.
     * @param  authToken      authentication token
     * @param  id             profile id
     * @param  input          file of profile to be updated
     */
    public void updateWinphoneProfileFile(final String authToken, final Long id,
            final MultipartFormDataInput input) {
        final LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " update winphone profile config with id " + id);

        try {
            // Loading here sits inside the try, and its 404 or 409 survives through the
            // WebApplicationException catch. Only the file is replaced, and the new file is named
            // after the current profile name.
            final WindowsPhoneProfile profile =
                    loadOwnedWindowsPhoneProfile(id, loginData.getCustomerId());

            profile.setMdmFile(getMdmFileFromMultipartDataInput(input, loginData, profile.getName()));

            // Same closing steps as the field update: checksum, acting user, uniqueness check,
            // then save.
            profile.setChecksum(ManagedObjectUtils.calculateObjectChecksum(profile));

            if (profile.getManagedObjectId() == null) {
                profile.setInsertedBy(loginData.getUserName());
            } else {
                profile.setUpdatedBy(loginData.getUserName());
            }

            winphoneProfileGateway.validateUniqueness(profile);
            winphoneProfileGateway.save(profile, loginData.getUserName());

        } catch (WebApplicationException e) {
            throw e;
        } catch (ObjectNotFoundException e) {
            logger.error("could not update windows phone profile with id " + id
                    + ", and customer id " + loginData.getCustomerId(), e);
            throw new WebApplicationException(404);
        } catch (Exception e) {
            logger.error("could not update windows phone profile with id " + id
                    + ", and customer id " + loginData.getCustomerId(), e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * Delete the profile for the given id.
     * @param  authToken authentication token
     * @param  id        profile identifier
     */
    public void deleteWinphoneProfile(final String authToken, final Long id) {
        final LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " delete winphone profile with id " + id);

        try {
            // findOwnedProfile is called directly rather than through
            // loadOwnedWindowsPhoneProfile, so its exceptions reach the catches below together
            // with those of delete. Not found gives 404. Database, concurrency, non-unique,
            // task-bundle membership and assigned-object failures each give 409, with the cause
            // logged.
            winphoneProfileGateway.delete(
                    winphoneProfileGateway.findOwnedProfile(id, loginData.getCustomerId()),
                             loginData.getUserName());
        } catch (ObjectNotFoundException e) {
            logger.info("could not delete windowsphone profile with id " + id, e);
            throw new WebApplicationException(404);
        } catch (PersistenceOperationException e) {
            logger.error("could not delete windowsphone profile with id " + id + " - database error", e);
            throw new WebApplicationException(409);
        } catch (ConcurrentModificationException e) {
            logger.error("could not delete windowsphone profile with id " + id + " - concurrency issue", e);
            throw new WebApplicationException(409);
        } catch (NonUniqueException e) {
            logger.error("could not delete windowsphone profile with id " + id + " - conflicting multiple results", e);
            throw new WebApplicationException(409);
        } catch (ManagedObjectPartOfTaskBundleException e) {
            logger.error("could not delete windowsphone profile with id " + id + " - is part of task bundle", e);
            throw new WebApplicationException(409);
        } catch (ManagedObjectHasAssignedObjectsException e) {
            logger.error("could not delete windowsphone profile with id " + id + " - is assigned to a device", e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * Reads the bytestream from a multipart formdata part to generate an MDMfile instance.
     * @param  input            multipartform data part that contains the MDM file content
     * @param  loginData        login data of the user who is uploading the file
     * @param  fileName         file name of the profile
     * @return MDMFile instance of the windows phone profile
     */
    public MdmFile getMdmFileFromMultipartDataInput(final MultipartFormDataInput input,
            final LoginData loginData, final String fileName) {
        // Only the content part is read here, and it must occur exactly once, otherwise the
        // request gets 400.
        final Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
        final List<InputPart> contentInputParts =
                uploadForm.get(RSWinphoneProfileBean.MULTIPART_FORM_DATA_CONTENT);

        if (contentInputParts == null) {
            logger.info("could not find content parameter in multipartform data request");
            throw new WebApplicationException(400);
        }
        if (contentInputParts.size() != 1) {
            logger.info("found " + contentInputParts.size() + " content parameter, but should be exactly one");
            throw new WebApplicationException(400);
        }

        InputStream in = null;
        // The key is overwritten with zeros in the finally block after encryption or on failure.
        final byte[] encryptionKey =
                mdmSystemConfiguration.generateCustomerSpecificKey(loginData.getCustomerId());
        try {
            in =  contentInputParts.get(0).getBody(InputStream.class, null);
            // The upload is buffered in full because a stream can be read only once, and the bytes
            // are needed twice: for the XML check and for encryption.
            final byte[] content = IOUtils.toByteArray(in);
            // The content is decoded as UTF-8 and parsed only to validate it, and the parsed
            // config is discarded. If parsing throws, the generic catch turns it into 400.
            WindowsPhoneConfig.fromXml(new String(content, "UTF-8"));
            // The same validated bytes are encrypted into an MdmFile named fileName with type
            // application/xml.
            return MdmFileUtilities.getMdmFileFromInputStream(new ByteArrayInputStream(content),
                    fileName, MIMETYPE_WINPHONEPROFILE, encryptionKey,
                    mdmSystemConfiguration.getAesInitVector());
        } catch (IOException e) {
            // Read errors give 400, encryption or missing-algorithm errors give 500, and anything
            // else, including failed XML validation, gives 400.
            logger.error("could not read windowsphone profile from multipart form data request", e);
            throw new WebApplicationException(400);
        } catch (EncryptionException | NoSuchAlgorithmException e) {
            logger.error("could not encrypt windowsphone profile file", e);
            throw new WebApplicationException(500);
        } catch (Exception e) {
            logger.error("could not read windowsphone profile from data", e);
            throw new WebApplicationException(400);
        } finally {
            Arrays.fill(encryptionKey, (byte) 0x00);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Loads a windows phone profile for a given id and a customer id.
     * @param  id          id of the profile to load
     * @param  customerId  id of the customer the providing profile
     * @return profile with given id
     */
    public WindowsPhoneProfile loadOwnedWindowsPhoneProfile(final Long id, final Long customerId) {
        // Shared by getDetailed, getDetailedFile and both update methods. Not found maps to 404
        // and any other failure to 409, both logged with id and customer id.
        try {
            return winphoneProfileGateway.findOwnedProfile(id, customerId);
        } catch (ObjectNotFoundException e) {
            logger.error("could not load windows phone profile with id " + id + ", and customer id " + customerId, e);
            throw new WebApplicationException(404);
        } catch (Exception e) {
            logger.error("could not load windows phone profile with id " + id + ", and customer id " + customerId, e);
            throw new WebApplicationException(409);
        }
    }
}
